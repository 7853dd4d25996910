/*
 * Turns thrown exceptions and logged errors into comma-separated exception records and hands them,
 * with their meta records, to NDDataDispatcher. The entry points dumpExceptionRecord,
 * dumpUnhandledExceptionRecord, dumpErrorRecord and dumpExceptionRecordlogger first check the
 * exception type, capture mode, monitoring flag, test run and flowpath state. Surviving input
 * reaches handleExceptionParameters or handleErrorParameters, which apply the class filters,
 * update NDExceptionMonitor counts and map each text to a numeric ID. The first time a text gets
 * an ID, a meta record pairing the ID with the text is dumped, so it goes out before the main
 * record that refers to it; dumpCachedExceptionStats can replay them all. IDs are issued inside
 * class-synchronized methods, and both record writers reuse the buffers from NDSys.methodRecord
 * and NDSys.byteArray.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.exception.NDExceptionManager;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDExceptionStats{

  /**
   * Leading field of each meta record written by dumpExceptionMetaRecord; each text map is paired
   * with one of these values, so a newly seen exception class name goes out as a line starting
   * with 32, then its ID, then the name.
   */
  private static final int EXCEPTION_CLASS_RECORD_ID    = 32;
  private static final int THROWING_CLASS_RECORD_ID     = 33;
  private static final int THROWING_METHOD_RECORD_ID    = 34;
  private static final int EXCEPTION_MESSAGE_RECORD_ID  = 35;
  private static final int EXCEPTION_CAUSE_RECORD_ID    = 36;
  private static final int STACK_TRACE_RECORD_ID        = 37;

  /*Constant for def Values*/
  private static final int MAX_LENGTH_VALUE_STR = 64;
  /**
   * Appended after a value cut to MAX_LENGTH_VALUE_STR characters, so a 100-character value keeps
   * its first 64 characters plus these three dots before it is encoded.
   */
  private static final String CONST_THREE_DOT = "...";
  private static final String CONST_BLANK  = "";
  /**
   * CONST_COMMA and CONST_COLLON are what URLEncoder produces for a comma and a colon. They
   * separate captured variables and the parts of one variable, and a trailing CONST_COMMA, three
   * characters long, is cut with length()-3 once a list is built. The _OBJ forms separate the
   * fields of a nested object, and the _VALUE_REPLACE forms are written by handleLargerStrings
   * wherever an encoded comma or colon appears inside a value.
   */
  private static final String CONST_COMMA  = "%2C";
  private static final String CONST_COMMA_OBJ  = "%2Y";
	private static final String CONST_COMMA_VALUE_REPLACE = "%2Z";
  /**
   * Wrap the nested-object text from handleInnerObjValues when it is appended after a variable's
   * own value.
   */
  private static final String CONST_OBJ_START = "(";
  private static final String CONST_OBJ_END = ")";
  private static final String CONST_COLLON = "%3A";
  private static final String CONST_COLLON_OBJ = "%3Y";
	private static final String CONST_COLLON_VALUE_REPLACE = "%3Z";
  
  /*Constants for threadLocalVar search*/
  private static final String CLASS_THREAD_LOCAL                          = "threadLocals";
  /**
   * Names used with reflection by handleThreadLocals: the threadLocals field of Thread, the map
   * class and its entry class, and the table and value fields. The class objects are resolved once
   * and then kept in NDSourceCodeManager.classNameToLoaderMap.
   */
  private static final String CLASS_THREAD_LOCAL_MAP                      = "java.lang.ThreadLocal$ThreadLocalMap";
  private static final String CLASS_THREAD_LOCAL_MAP_ENTRY                = "java.lang.ThreadLocal$ThreadLocalMap$Entry";
  private static final String FIELD_TABLE                                 = "table";
  private static final String FIELD_VALUE                                 = "value";

  /*Constants for Exception record for type of context variable*/
  private static final String TYPE_THREAD_LOCAL_VARS                      = "%44";
  /**
   * Section markers in the stack trace text: TYPE_STACK_TRACE ends each frame, TYPE_JUID_STR
   * precedes a frame's JUID, and the others open the class-variable, method-argument,
   * local-variable and thread-local sections that getWholeStackTrace and its helpers append after
   * that JUID.
   */
  private static final String TYPE_LOCAL_VARS                             = "%43";
  private static final String TYPE_METHOD_ARGS                            = "%42";
  private static final String TYPE_CLASS_VAR                              = "%41";
  private static final String TYPE_JUID_STR                               = "%40";
  private static final String TYPE_STACK_TRACE                            = "%7C";

	/*Replacements for the context variable type markers when they occur inside values*/
  private static final String TYPE_THREAD_LOCAL_VARS_REPLACE                      = "%4z";
  /**
   * Written by handleLargerStrings in place of a marker sequence found inside an encoded value, so
   * value text cannot be read as the start or end of a section.
   */
  private static final String TYPE_LOCAL_VARS_REPLACE                             = "%3z";
  private static final String TYPE_METHOD_ARGS_REPLACE                            = "%2z";
  private static final String TYPE_CLASS_VAR_REPLACE                              = "%1z";
  private static final String TYPE_JUID_STR_REPLACE                             	  = "%0z";
  private static final String TYPE_STACK_TRACE_REPLACE                            = "%7z";

 /*Constants for data type object types*/
  private static final String CONST_BOOLEAN               = "Boolean";
  private static final String CONST_CHARACTER             = "Character";
  private static final String CONST_BYTE                  = "Byte";
  private static final String CONST_SHORT                 = "Short";
  private static final String CONST_INTEGER               = "Integer";
  private static final String CONST_LONG                  = "Long";
  private static final String CONST_DOUBLE                = "Double";
  private static final String CONST_STRING                = "String";  
  /**
   * Prefix for array type names; handleDataType puts it in front of the code it finds, so an array
   * of String yields [7 rather than 7.
   */
  private static final String CONST_ARRAY                 = "[";
  private static final String CONST_STRING_BUILDER        = "StringBuilder"; 
  private static final String CONST_LOW_BOOLEAN           = "boolean";
  private static final String CONST_LOW_CHARACTER         = "char";
  private static final String CONST_LOW_BYTE              = "byte";
  private static final String CONST_LOW_SHORT             = "short";
  private static final String CONST_LOW_INTEGER           = "int";
  private static final String CONST_LOW_LONG              = "long";
  private static final String CONST_LOW_DOUBLE            = "double";

  /*Constant for data type id replace for above object type*/
  private static final String CONST_BOOLEAN_ID               = "0";
  private static final String CONST_CHARACTER_ID             = "1";
  private static final String CONST_BYTE_ID                  = "2";
  private static final String CONST_SHORT_ID                 = "3";
  private static final String CONST_INTEGER_ID               = "4";
  private static final String CONST_LONG_ID                  = "5";
  private static final String CONST_DOUBLE_ID                = "6";
  private static final String CONST_STRING_ID                = "7";
  private static final String CONST_STRING_BUILDER_ID        = "8";     //StringBuilder

  /**
   * Substrings matched against the class of the top stack frame, or against the fixed
   * throwing-class text of logged errors; any hit drops the record. Unlike exceptionFilterList,
   * this check runs whether or not filtering is enabled.
   */
  public static Set<String> exceptionThrowingClasseFilterList = new HashSet<String>();
  
  /**
   * Cap on the message text used for message IDs; with the default of 50, a 120-character message
   * keeps only its first 50 characters.
   */
  private static int maxExceptionMessageLength = 50;
  /**
   * When true, each captured exception bumps NDSys.seqNum, appends an e<seq>_ entry to the
   * flowpath sequence blob and puts that number in the record instead of the caller's sequence.
   */
  private static boolean enableExceptionInSeqBlob = false;
  
  //INFO:  enableExceptionInSeqBlob =  0 --> Disable (Default)
  //INFO:  enableExceptionInSeqBlob =  1 --> Enable
  
  private static int captureErrorLogs = 0;

  //INFO:  captureErrorLogs =     0 --> Disable (Default)
  //INFO:  captureErrorLogs =     1 --> capture logged error only
  //INFO:  captureErrorLogs =     2 --> capture all error
  
  public static void setMaxExceptionMessageLength(String max_exception_length)
  {
    // A value that fails to parse is logged and the previous limit stays; a parsed number is
    // stored as given, with no range check.
    try{
      int value = Integer.parseInt(max_exception_length);
      maxExceptionMessageLength = value;
    }  catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "set_max_exception_message_length", "Error in setting max_length_for_exception ", e);
    } 
  }

  /**
   * Only the text 1 turns the flag on; any other integer turns it off, and text that does not
   * parse leaves it unchanged.
   */
  public static void setEnableExceptionInSeqBlob(String keyword_val)
  {
    try{
      int value = Integer.parseInt(keyword_val);
      if(1 == value ) 
        enableExceptionInSeqBlob = true;
      else 
        enableExceptionInSeqBlob = false;

    } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "setEnableExceptionInSeqBlob", "Error in setting enableExceptionInSeqBlob value  ", e);
    } 
  }

  /**
   * Stores the parsed mode as is; dumpErrorRecord acts on 1 and 2 only, so 0 and any other number
   * mean no logged-error records. Text that does not parse leaves the old mode.
   */
  public static void setCaptureErrorLogs(String keyword_val)
  {
    try{
      captureErrorLogs = Integer.parseInt(keyword_val);
    } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "setEnableExceptionInSeqBlob", "Error in setting enableExceptionInSeqBlob value  ", e);
    } 
  }

  // caches for unique Id assignment of exception meta data
  public static ConcurrentHashMap<String, Integer> exceptionClassIdMap = new ConcurrentHashMap<String, Integer>(500);
  /**
   * Each map pairs a text with the ID handed out by the matching getIDAndDump method and is read
   * back by dumpCachedExceptionRecords; the capacity of 500 only sizes the initial table.
   */
  public static ConcurrentHashMap<String, Integer> throwingClassIdMap = new ConcurrentHashMap<String, Integer>(500);
  public static ConcurrentHashMap<String, Integer> throwingMethodIdMap = new ConcurrentHashMap<String, Integer>(500);

   public static ConcurrentHashMap<String, Integer> exceptionMessageIdMap = new ConcurrentHashMap<String, Integer>(500);
  private static ConcurrentHashMap<String, Integer> exceptionCauseIdMap = new ConcurrentHashMap<String, Integer>(500);
  /**
   * Keyed by array identity, since Java arrays keep Object's equals and hashCode; within this
   * class it is only read, by dumpCachedStackTrace.
   */
  private static ConcurrentHashMap<StackTraceElement[], Integer> stackTraceIdMap = new ConcurrentHashMap<StackTraceElement[], Integer>(500);

  /**
   * Last ID issued for each map. Each is pre-incremented under the class lock, so the first ID is
   * 1 and -1 is free to mean absent. Locals with the same names in the handle methods hold
   * per-record IDs, not these counters.
   */
  private static int exceptionClassId = 0;
  private static int throwingClassId = 0;
  private static int throwingMethodId = 0;

  private static int exceptionMessageId = 0;
  private static int exceptionCauseId = 0;
  private static int stackTraceId = 0;


  //Flag to determine whether monitoring is enabled
  public static boolean isMonitoringEnabled = false;

  //Flag to determine whether filtering is enabled
  public static boolean isFilteringEnabled = false;
 
  //List containing exception class names to be filtered
  public static ArrayList<String> exceptionFilterList = new ArrayList<String>();

  /**
   * Number of exception records the current thread has written, read by getExceptionCount; it
   * starts at 0 on each thread and is raised by setExceptionCount only while the FP header setting
   * is on.
   */
  public static ThreadLocal<Short> tlExceptionCount = new ThreadLocal<Short>() {
     @Override protected Short initialValue() {
       return 0;
     }
  };

  public static boolean checkIfMonitoringIsEnabled(){
    return isMonitoringEnabled;
  }

  public static boolean checkIfFilteringIsEnabled(){
    return isFilteringEnabled;
  }

  public static void setMonitoringEnabled(boolean enableMonitoring){
    isMonitoringEnabled = enableMonitoring;
  }

  public static void setFilteringEnabled(boolean enableFiltering){
    isFilteringEnabled = enableFiltering;
  }


  /**
   * Entry for caught exceptions: only exception types 1, 3 and 4 pass, and they go on with backend
   * -1, sequence 0, type -1 and subtype -1.
   */
  public static void dumpExceptionRecord(long startTime, Throwable throwableObj){

  if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecord() called.");
    }

    if((NDSettings.ndExceptionCaptureSettings.getExceptionType() == 1) || (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 3)|| (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 4) ) {  
      handleCapturingAndMonitoringType(startTime, throwableObj, -1, 0, -1, -1);
    }
  }

  /**
   * Passes the throwable to dumpExceptionRecord first, whatever the level. Then, only for level
   * ERROR with exception type 1, 3 or 4 and a capture mode above 0, it writes a separate
   * logged-error record. With captureErrorLogs 1 that record is written only when the log call
   * carried no throwable, and dumpExceptionRecord writes nothing for a null throwable, so one call
   * never yields both; with 2 it is written in every case.
   */
  public static void dumpErrorRecord(long startTime, String level, String Message,Throwable throwableObj){

     if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpErrorRecord() called.");
     }
     dumpExceptionRecord(startTime,throwableObj);

    // Exact, case-sensitive match on ERROR; WARN or error returns here after the throwable has
    // already been handled.
    if(!"ERROR".equals(level)){
      if (NDSys.getBCITrace() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Level of logs is not ERROR So returning and not dumping Exception records");
      }
         return;
    } else if( (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 1) || (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 3)|| (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 4)){
      if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() > 0){	
         if((captureErrorLogs == 1) && (null == throwableObj)){  
            handleErrorCapturingCase(startTime,Message);
         } else if(captureErrorLogs == 2){
            handleErrorCapturingCase(startTime,Message);
         }
      }
    }
  }

  /**
   * Applies the same test run and flowpath checks as handleOnlyCapturingCase before passing the
   * message to handleErrorParameters.
   */
  private static void handleErrorCapturingCase(long startTime,String Message){
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleErrorCapturingCase method called.");
      }

      // A thread still tagged with an older test run number writes nothing.
      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number="+NDSys.getCurrentTestRun()+" localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        }
        return;
      }
      // Modes 1 and 3 need a complete flowpath; modes 2 and 4 also accept a level-one flowpath
      // method. Both need a service method depth of at least 1. Any other mode value falls through
      // with no check.
      switch(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode()){      
        case 1:
        case 3:
           if(!NDSys.getThreadLocalLogCompleteFlowPath() || (NDSys.tlServiceMethodDepth.get()< 1)){   
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 1 and current flow path is not complete flow path.");
            }
            return;
          }
          break;
        case 2:
        case 4:
          if((!NDSys.getThreadLocalLogCompleteFlowPath() && !NDSys.isLogLevelOneFpMethod()) || (NDSys.tlServiceMethodDepth.get()< 1)){
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 2 and current flow path is neither complete flow path nor level one flow path.");
            }                        
            return;
          }
          break;
        }  
    handleErrorParameters(startTime, Message);
  }

  /**
   * Builds a logged-error record from a log message. The exception class is the fixed text Logged
   * Error and the throwing class the fixed text Logback ERROR Message, so both filter lists are
   * tested against those texts. The message ID comes from the cut message, but the record tail
   * carries the full original message. No stack trace, line number, cause or real throwing method
   * ID is written.
   */
  public static void handleErrorParameters(long startTime, String message){

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleWithMonitoringAndCapturing method called.");
      }

      if(null == message){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as Message is found null");
        }
        return;
      }

      String exceptionClassName = "Logged Error";

      String exceptionMessage = message;
		
      // The null test above already returned, so only the length matters; a 200-character message
      // keeps its first maxExceptionMessageLength characters, 50 by default.
      if((exceptionMessage != null) && (exceptionMessage.length() > maxExceptionMessageLength)){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Before truncation exception message ." + exceptionMessage);
         }
			
        exceptionMessage = exceptionMessage.substring(0, maxExceptionMessageLength);
			
         if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Exception message has been truncated as exception Message length is greater than configured value." + exceptionMessage);
         }
      }
      // Substring match, so a filter entry such as Error also drops these records.
      if(checkIfFilteringIsEnabled()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filterList size = " + exceptionFilterList.size() + "filterList = " + exceptionFilterList.toString());
        }
        for (int i = 0; i < exceptionFilterList.size(); i++){
          if(exceptionClassName.contains(exceptionFilterList.get(i).toString())){
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList, so ignoring for processing.Exception class: " + exceptionClassName + " filter element : " + exceptionFilterList.get(i).toString());
            }
            return;
          }     
        }
      }

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
      }
	
      String throwingClassName = "Logback ERROR Message";

      // Applies the throwing-class filter to the fixed text even when filtering is off.
      Iterator <String> itr = exceptionThrowingClasseFilterList.iterator();
	
      while(itr.hasNext()){
        if(throwingClassName.contains(itr.next())){
           if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current exception class is specified in filterList of throwing class, so ignoring for processing.Exception class: " + throwingClassName);
            }
            return;
        }
      }

      // Counts the occurrence in NDExceptionMonitor under the NDExceptionManager ID, which is
      // numbered separately from the exception class ID fetched next.
      int id = checkAndgenerateIDForDiscoveredExceptions(exceptionClassName);
      NDExceptionMonitor.updateCumCount(Thread.currentThread().getId(),id,exceptionClassName);


      //******getting Id and dumping other records for exceptionRecord 
      int exceptionClassId = getIDAndDumpExceptionClassName(exceptionClassName);

      // Each getIDAndDump call may write a meta record through the shared record buffer, so all of
      // them must finish before dumpExceptionRecords starts filling that buffer.
      int throwingClassId = getIDAndDumpThrowingClassName(throwingClassName);

      String throwingMethodName = "";
      int exceptionMessageId = -1;

      if (null != exceptionMessage) {
        exceptionMessageId = getIDAndDumpExceptionMessage(exceptionMessage);
      }

      int exceptionCauseId = -1;
      
      // With the sequence blob on, the throwing method field is -1 and the sequence is the new
      // seqNum; otherwise the method field is 0 and the sequence 0. Backend, type and subtype are
      // -1 either way, and the cause field stays empty.
      if(enableExceptionInSeqBlob){
        // Incremented before the append so the blob entry and the record carry the same number.
        NDSys.seqNum.set(NDSys.seqNum.get() + 1);
        appendExceptionRecordInSeqBlob();
        dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, -1, exceptionMessageId, exceptionCauseId, null, -1 , NDSys.seqNum.get() , -1 , -1,message,false);
      } else { 
        dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, 0, exceptionMessageId, exceptionCauseId, null, -1 , 0 , -1, -1,message,false);
      }
  } 

  /**
   * Adds e<seq>_ for the current sequence number, e.g. e12_ when seqNum is 12, then lets
   * NDFlowpathGenerator decide whether the blob must be flushed.
   */
  public static void appendExceptionRecordInSeqBlob(){

    StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
    sb.append('e');
    sb.append(NDSys.seqNum.get());
    sb.append('_');
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);

  }

  /**
   * Entry for unhandled exceptions: exception types 0, 3 and 4 pass, and the caller's backend ID,
   * sequence, type and subtype go into the record.
   */
  public static void dumpUnhandledExceptionRecord(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype){

  if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpUnhandledExceptionRecord() called.");
    }

    if((NDSettings.ndExceptionCaptureSettings.getExceptionType() == 0) || (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 3)|| (NDSettings.ndExceptionCaptureSettings.getExceptionType() == 4))
    handleCapturingAndMonitoringType(startTime, throwableObj, backendId, seqNumber, type, subtype);

  }

  
  /**
   * Picks the path from monitoring and capture mode: capture only when monitoring is off and mode
   * is above 0, monitoring only when mode is 0 and monitoring is on, and the combined path
   * otherwise, including the case where both are off, which that path ends at its mode check. Any
   * exception is logged here and does not reach the caller.
   */
  private static void handleCapturingAndMonitoringType(long startTime, Throwable throwableObj,int backendId,long seqNumber,  int type, long subtype){

    try{
      if(!checkIfMonitoringIsEnabled() && NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() > 0){
         handleOnlyCapturingCase(startTime, throwableObj, backendId, seqNumber, type, subtype);
      }else if((NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 0) && checkIfMonitoringIsEnabled()){
         handleOnlyMonitoringCase(startTime, throwableObj);
      }else{
         handleWithMonitoringAndCapturing(startTime, throwableObj, backendId, seqNumber, type, subtype);
      }

    }catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecord", "Exception occured in dumpExceptionRecord.....", e);
    }

  }


  /**
   * Capture without monitoring counts: the test run and flowpath checks, then the full record
   * path.
   */
  private static void handleOnlyCapturingCase(long startTime, Throwable throwableObj,int backendId,long seqNumber,  int type, long subtype){
 
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleOnlyCapturingCase method called.");
      }

      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number="+NDSys.getCurrentTestRun()+" localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        }
        return;
      }

      switch(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode()){      
        case 1:
        case 3:
           if(!NDSys.getThreadLocalLogCompleteFlowPath() || (NDSys.tlServiceMethodDepth.get()< 1)){   
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 1 and current flow path is not complete flow path.");
            }
            return;
          }
          break;
        case 2:
        case 4:
          if((!NDSys.getThreadLocalLogCompleteFlowPath() && !NDSys.isLogLevelOneFpMethod()) || (NDSys.tlServiceMethodDepth.get()< 1)){
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 2 and current flow path is neither complete flow path nor level one flow path.");
            }                        
            return;
          }
          break;
        }  

  handleExceptionParameters(startTime, throwableObj,backendId,seqNumber,type,subtype);

  }
  


  /**
   * Reached when monitoring and capture are both on, and also when both are off; the mode 0 check
   * below is what ends the second case.
   */
  private static void handleWithMonitoringAndCapturing(long startTime, Throwable throwableObj,int backendId,long seqNumber,  int type, long subtype){
 
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleWithMonitoringAndCapturing method called.");
      }

      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number="+NDSys.getCurrentTestRun()+" localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        }
        return;
      }

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
      }

      if((NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 0)){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out dumping exception record, as mode is disable");
        }
        return;
      }

      switch(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode()){      
        case 1:
        case 3:
           if(!NDSys.getThreadLocalLogCompleteFlowPath() || (NDSys.tlServiceMethodDepth.get()< 1)){   
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 1 and current flow path is not complete flow path.");
            }
            return;
          }
          break;
        case 2:
        case 4:
          if((!NDSys.getThreadLocalLogCompleteFlowPath() && !NDSys.isLogLevelOneFpMethod()) || (NDSys.tlServiceMethodDepth.get()< 1)){
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 2 and current flow path is neither complete flow path nor level one flow path.");
            }                        
            return;
          }
          break;
        }  

  handleExceptionParameters(startTime, throwableObj,backendId,seqNumber,type,subtype);

  }

  
  /**
   * Turns one throwable into an exception record. It drops null throwables, plain
   * java.lang.Throwable instances without a message, classes matching exceptionFilterList when
   * filtering is on, throwables without stack frames, and those whose top frame's class matches
   * exceptionThrowingClasseFilterList. Otherwise it counts the exception for monitoring, gets or
   * creates IDs for class, throwing class, throwing method, message and, if cause capture mode is
   * 1, the cause text, then writes the record.
   */
  public static void handleExceptionParameters(long startTime, Throwable throwableObj,int backendId,long seqNumber,  int type, long subtype){

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleWithMonitoringAndCapturing method called.");
      }

      if(null == throwableObj){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as Throwable object is found null");
        }
        return;
      }

      String exceptionClassName = throwableObj.getClass().getName();

      String exceptionMessage = throwableObj.getMessage();

      // equalsIgnoreCase on the exact class name, so a subclass without a message still passes.
      if(("java.lang.Throwable".equalsIgnoreCase(exceptionClassName)) && (null == exceptionMessage)){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 2) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception is Throwable and corresponding exception message is null."); 
        }
           return;
      }

      // Only the message ID uses the cut text; for exceptions the record tail holds the stack
      // trace, not the message.
      if((exceptionMessage != null) && (exceptionMessage.length() > maxExceptionMessageLength)){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Before truncation exception message ." + exceptionMessage);
         }
			
        exceptionMessage = exceptionMessage.substring(0, maxExceptionMessageLength);
			
         if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Exception message has been truncated as exception Message length is greater than configured value." + exceptionMessage);
         }
      }
		
      if(checkIfFilteringIsEnabled()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filterList size = " + exceptionFilterList.size() + "filterList = " + exceptionFilterList.toString());
        }
        for (int i = 0; i < exceptionFilterList.size(); i++){
          if(exceptionClassName.contains(exceptionFilterList.get(i).toString())){
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList, so ignoring for processing.Exception class: " + exceptionClassName + " filter element : " + exceptionFilterList.get(i).toString());
            }
            return;
          }     
        }
      }
	                
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
      }	
	
      // The top frame, index 0, supplies the throwing class, method name and line number.
      StackTraceElement[] stackTraceArr = throwableObj.getStackTrace();
      
      if ((null != stackTraceArr) && stackTraceArr.length != 0) {

        String throwingClassName = stackTraceArr[0].getClassName();
				
        Iterator <String> itr = exceptionThrowingClasseFilterList.iterator();
				
        while(itr.hasNext()){
          if(throwingClassName.contains(itr.next())){
             if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current exception class is specified in filterList of throwing class, so ignoring for processing.Exception class: " + throwingClassName);
             } 
            return;
          }
        }

        int id = checkAndgenerateIDForDiscoveredExceptions(exceptionClassName);
        NDExceptionMonitor.updateCumCount(Thread.currentThread().getId(),id,exceptionClassName);


        //******getting Id and dumping other records for exceptionRecord 
        int exceptionClassId = getIDAndDumpExceptionClassName(exceptionClassName);

        int throwingClassId = getIDAndDumpThrowingClassName(throwingClassName);

         String throwingMethodName = stackTraceArr[0].getMethodName();

          
        int throwingMethodId = getIDAndDumpThrowingMethodName(throwingMethodName);


        int exceptionMessageId = -1;

        if (null != exceptionMessage) {

          exceptionMessageId = getIDAndDumpExceptionMessage(exceptionMessage);

        }

        int exceptionCauseId = -1;
        
        // Only mode 1 captures causes; a throwable without a cause leaves the field empty in
        // either mode.
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCauseCaptureMode() == 1)
        {
            if (null != throwableObj.getCause()) {
              // Throwable.toString gives the class name plus the message when there is one; this
              // text is not cut, so every distinct cause text takes its own ID.
              String exceptionCause = throwableObj.getCause().toString();
              exceptionCauseId = getIDAndDumpExceptionCause(exceptionCause);
            }
          } else {
              if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: not capturing exception cause, as capturing of cause is disable.");
            }
        }

		   

        // In sequence-blob mode the caller's seqNumber is ignored and the new seqNum is used
        // instead.
        if(enableExceptionInSeqBlob){
          NDSys.seqNum.set(NDSys.seqNum.get() + 1);
          appendExceptionRecordInSeqBlob();
          dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, throwingMethodId, exceptionMessageId, exceptionCauseId, stackTraceArr, backendId , NDSys.seqNum.get() , type , subtype,null,true);
        } else {
          dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, throwingMethodId, exceptionMessageId, exceptionCauseId, stackTraceArr, backendId , seqNumber , type, subtype,null,true);
        }
        

      } else {

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as stack trace is not found");
      }

   }    
  } 


  /**
   * Writes one record line: 38, flowpath ID, start time in seconds after Server.cavEpochDiffTime,
   * backend ID, sequence, type, subtype, the three name IDs, the top frame's line number, message
   * ID and cause ID (each empty when -1), then the stack trace text for exceptions or the raw
   * message for logged errors. isException true needs a non-empty stackTraceArr, which both
   * callers check first.
   */
  private static void dumpExceptionRecords(long startTime, int exceptionClassId, int throwingClassId, int throwingMethodId, int exceptionMessageId, 
              int exceptionCauseId, StackTraceElement[] stackTraceArr, int backendId, long seqNumber, int type, long subtype,String exceptionMessage,boolean isException){

    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecords() called.");
    }
  
    try {

      // The per-thread exception count moves only while this HTTP setting is on.
      if(NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep())
        setExceptionCount();
        
      StringBuilder sb = NDSys.methodRecord.get();
      // The builder may still hold the last meta record, so it is emptied before the record
      // starts.
      sb.setLength(0);
      sb.append("38,");
      sb.append(NDSys.getTrxId());
      sb.append(',');
      // Integer division drops the remainder: 1500999 ms after the epoch difference gives 1500.
      sb.append((startTime - Server.cavEpochDiffTime) / 1000);
      sb.append(',');
      sb.append(backendId);

      sb.append(',');      
      sb.append(seqNumber);

      sb.append(',');
      sb.append(type);

      sb.append(',');
      sb.append(subtype);

      sb.append(',');
      sb.append(exceptionClassId);
      
      sb.append(',');
      sb.append(throwingClassId);
      
      sb.append(',');
      sb.append(throwingMethodId);
      
      // Logged errors leave the line number field empty.
      sb.append(',');
      if(isException){
        sb.append(stackTraceArr[0].getLineNumber());
      }
      

      sb.append(',');
      if (exceptionMessageId != -1)
        sb.append(exceptionMessageId);

      sb.append(',');
      if (exceptionCauseId != -1)
        sb.append(exceptionCauseId);

		
      sb.append(',');
      // The byte buffer's length caps the whole record, and getWholeStackTrace stops adding frames
      // once the text passes it.
      byte[] byteRecord = NDSys.byteArray.get(); //buffer for record
        if(isException){
              //*****get stack Trace*****//
        if(getWholeStackTrace(sb,stackTraceArr,byteRecord.length)){
          // On true, frames were written, each ending in TYPE_STACK_TRACE, and dropping three
          // characters removes the last marker. On false nothing was appended and the record ends
          // with the comma.
          sb.setLength(sb.length() - 3);
        }

        } else {
          sb.append(exceptionMessage);
        }

      
      // Keeps one byte for the newline: with a 4096-byte buffer and 5000 characters, 4095
      // characters are copied and count ends at 4096.
      int len = sb.length();
      if (len >= byteRecord.length)
        len = byteRecord.length - 1;

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Dumping 38 Record : " + sb.toString());
      }
        
      int count = 0;
      for (int i = 0; i < len; i++, count++) {
          // Each char is cast to a byte, keeping only its low 8 bits; the encoded parts are ASCII,
          // but characters of a raw message above 255 lose their high bits.
          byteRecord[i] = (byte)sb.charAt(i);
      }
      byteRecord[len] = '\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
    }catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecords", "Exception occured in dumpExceptionRecords.....", e);
    } 
  }   

  /**
   * Monitoring without capture: the test run, null, plain Throwable, class and throwing-class
   * checks, then only NDExceptionMonitor counts are updated. No ID, meta record or record is
   * written, and the message is not cut.
   */
  private static void handleOnlyMonitoringCase(long startTime, Throwable throwableObj){
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleOnlyMonitoringCase method called.");
      }

      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number="+NDSys.getCurrentTestRun()+" localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        }
        return;
      }

      if(null == throwableObj){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as Throwable object is found null");
        }
        return;
      }

      String exceptionClassName = throwableObj.getClass().getName();

      String exceptionMessage = throwableObj.getMessage();

      if(("java.lang.Throwable".equalsIgnoreCase(exceptionClassName)) && (null == exceptionMessage)){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 2) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception is Throwable and corresponding exception message is null."); 
        }
           return;
      }

      if(checkIfFilteringIsEnabled()){
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filterList size = " + exceptionFilterList.size() + "filterList = " + exceptionFilterList.toString());
        }
        for (int i = 0; i < exceptionFilterList.size(); i++){
          if(exceptionClassName.contains(exceptionFilterList.get(i).toString())){
            if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList, so ignoring for processing.Exception class: " + exceptionClassName + " filter element : " + exceptionFilterList.get(i).toString());
            }
            return;
          }     
        }
      }

      StackTraceElement[] stackTraceArr = throwableObj.getStackTrace();
      
      if ((null != stackTraceArr) && stackTraceArr.length != 0) {

        String throwingClassName = stackTraceArr[0].getClassName();
				
        Iterator <String> itr = exceptionThrowingClasseFilterList.iterator();
				
        while(itr.hasNext()){
          if(throwingClassName.contains(itr.next())){
             if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current exception class is specified in filterList of throwing class, so ignoring for processing.Exception class: " + throwingClassName);
             } 
            return;
          }
        }
			
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
        }

        int id = checkAndgenerateIDForDiscoveredExceptions(exceptionClassName);
        NDExceptionMonitor.updateCumCount(Thread.currentThread().getId(),id,exceptionClassName);
      
      } else {

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as stack trace is not found");
      }

      }    

  }

   
  /**
   * Returns the NDExceptionManager ID for an exception class. When there is none, the manager
   * assigns one, registers the class at discovery with its own name as display name, and its
   * properties are stored under that name. An exception from the lookup is treated the same as not
   * found.
   */
  private static int checkAndgenerateIDForDiscoveredExceptions(String exceptnName) {

      Integer idObj = null;
      try {
        idObj = NDExceptionManager.getExceptionID(exceptnName);
      } catch (Exception e) {
      }

      int id = -1;

      if (null == idObj) {
        id = NDExceptionManager.setExceptionID(exceptnName);

      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting property and creating evalution model for current Exception at run time: " + exceptnName +" display name : "+exceptnName);
      }

        NDExceptionManager.addExceptionAtDiscovery(exceptnName, exceptnName, id, (byte) 0);
        NDExceptionManager.currentExceptionsPropMap.put(exceptnName, NDExceptionManager.getExceptionPropertiesObj(id));

      } else {
        id = (int) idObj;
      }
      return id;
  }

  /**
   * ++ on a short wraps, so a count of 32767 becomes -32768.
   */
  private static void setExceptionCount() {
    short exceptionCount = tlExceptionCount.get();
    tlExceptionCount.set(++exceptionCount);
  }

  /**
   * Returns the count for the calling thread only; it is never reset here.
   */
  public static short getExceptionCount() {
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: tlExceptionCount.get(): " + tlExceptionCount.get() + " fpid: " + NDSys.getTrxId());  
    }
    
    return tlExceptionCount.get();
  }  

  /**
   * Class-synchronized, so the map check, counter increment and put act as one step and these
   * methods never give one name two IDs. The meta record for a new name is written inside the
   * lock, before the ID is returned. The other four getIDAndDump methods follow the same pattern
   * with their own map, counter and record ID.
   */
  private static synchronized int getIDAndDumpExceptionClassName(String exceptionClassName) {
    int Id = -1;
    Integer exceptionClassNameID = exceptionClassIdMap.get(exceptionClassName);
    if (null != exceptionClassNameID) {
      Id = (int) exceptionClassNameID;
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: exceptionClassName Id is found in the map, hence returning the id. Value = " + Id);
      }
      return Id;      
    }

    // E.g. with the counter at 4, a new name gets 5 and a meta record starting 32,5.
    Id = ++exceptionClassId;
    exceptionClassIdMap.put(exceptionClassName, exceptionClassId);
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for exceptionClassName = " + exceptionClassName + ". Id = " + exceptionClassId);
    }
    dumpExceptionMetaRecord(EXCEPTION_CLASS_RECORD_ID, exceptionClassName, Id);
    return Id;
  }

  private static synchronized int getIDAndDumpThrowingClassName(String throwingClassName) {
    int Id = -1;
    Integer throwingClassNameID = throwingClassIdMap.get(throwingClassName);
    if (null != throwingClassNameID) {
      Id = (int) throwingClassNameID;
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: throwingClassName Id is found in the map, hence returning the id. Value = " + Id);
      }
      return Id;
    }

    Id = ++throwingClassId;
    throwingClassIdMap.put(throwingClassName, throwingClassId);
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for throwingClassName = " + throwingClassName + ". Id = " + throwingClassId);
    }
    dumpExceptionMetaRecord(THROWING_CLASS_RECORD_ID, throwingClassName, Id);
    return Id;
  }

  private static synchronized int getIDAndDumpThrowingMethodName(String throwingMethodName) {
    int Id = -1;
    Integer throwingMethodNameID = throwingMethodIdMap.get(throwingMethodName);
    if (null != throwingMethodNameID) {
      Id = (int) throwingMethodNameID;
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: throwingMethodName Id is found in the map, hence returning the id. Value = " + Id);
      }
      return Id;
    }

    Id = ++throwingMethodId;
    throwingMethodIdMap.put(throwingMethodName, throwingMethodId);
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for throwingMethodName = " + throwingMethodName + ". Id = " + throwingMethodId);
    }
    dumpExceptionMetaRecord(THROWING_METHOD_RECORD_ID, throwingMethodName, Id);
    return Id;
  }

  private static synchronized int getIDAndDumpExceptionMessage(String exceptionMessage) {
    int Id = -1;
    Integer exceptionMessageID = exceptionMessageIdMap.get(exceptionMessage);
    if (null != exceptionMessageID) {
      Id = (int) exceptionMessageID;
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: exceptionMessage Id is found in the map, hence returning the id. Value = " + Id);
      }
      return Id;
    }

    Id = ++exceptionMessageId;
    exceptionMessageIdMap.put(exceptionMessage, exceptionMessageId);
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for exceptionMessage = " + exceptionMessage + ". Id = " + exceptionMessageId);
    }
    dumpExceptionMetaRecord(EXCEPTION_MESSAGE_RECORD_ID, exceptionMessage, Id);
    return Id;
  }

   private static synchronized int getIDAndDumpExceptionCause(String exceptionCause) {
    int Id = -1;
    Integer exceptionCauseID = exceptionCauseIdMap.get(exceptionCause);
    if (null != exceptionCauseID) {
      Id = (int) exceptionCauseID;
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: exceptionCauseID Id is found in the map, hence returning the id. Value = " + Id);
      }
      return Id;
    }

    Id = ++exceptionCauseId;
    exceptionCauseIdMap.put(exceptionCause, exceptionCauseId);
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for exceptionCause = " + exceptionCause + ". Id = " + exceptionCauseId);
    }
    dumpExceptionMetaRecord(EXCEPTION_CAUSE_RECORD_ID, exceptionCause, Id);
    return Id;
  }
  
   /**
    * Appends up to the configured number of frames as class.method(file:line), each followed by
    * TYPE_STACK_TRACE and, for classes with a JUID, the JUID and the enabled variable sections.
    * Returns false when stack trace capture is off or an exception occurs; true otherwise,
    * including when it stops early because the text outgrew the record buffer.
    */
   private static boolean getWholeStackTrace(StringBuilder sb , StackTraceElement[] stackTraceArr, int byteRecordLength){
    String clasName="";
    String methodName="";
    int maxDepth = 0;
    String juid = null;
    try{

      
      // False tells dumpExceptionRecords not to cut anything, leaving the field empty.
      if (!NDSourceCodeManager.isStackTraceCapturingEnabled()) {
          return false;
      }

      // Depth is the smaller of the configured maximum and the frame count, e.g. a limit of 10 on
      // a 4-frame trace writes 4 frames.
      if(NDSettings.ndExceptionCaptureSettings.getStackTraceMaxDepth() > stackTraceArr.length){
        maxDepth = stackTraceArr.length;
      } else {
        maxDepth = NDSettings.ndExceptionCaptureSettings.getStackTraceMaxDepth();
      }
      for(int i=0; i <maxDepth ; i++){
        clasName=stackTraceArr[i].getClassName();
        methodName=stackTraceArr[i].getMethodName();
        juid = null;

      sb.append(clasName);
      sb.append('.');
      sb.append(methodName);
      sb.append('(');
      // StringBuilder writes null when the file name is unknown, and the line number can be
      // negative for frames without line data.
      sb.append(stackTraceArr[i].getFileName());
      sb.append(':');
      sb.append(stackTraceArr[i].getLineNumber());
      sb.append(')');
      // A JUID exists only when code capture is on and NDSourceCodeManager returns one for the
      // class; only then are class variables, method arguments and thread locals added for that
      // frame.
      if (NDSourceCodeManager.isCodeCapturingEnabled() ) {
          juid = NDSourceCodeManager.getJUIDForCurrentClass(clasName);
      }
      if (null != juid) {
           if (NDSourceCodeManager.exSrcTraceLevel > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: JUID : " + juid + " className : " + clasName);
            }
          sb.append(TYPE_JUID_STR);
          sb.append(juid);
          if (NDSourceCodeManager.isCodeCapturingForClassVarEnabled()) {
             //capture class variables and method arguments
            handleClassLocalVarsAndMethodParameters(sb, clasName, methodName);
          }  
          if (NDSourceCodeManager.isCodeCapturingForThreadLocalsEnabled()) {
      	    //Capture ThreadLocal
            handleThreadLocals(sb);
          }       
        }	
      sb.append(TYPE_STACK_TRACE);
      // Tested after each full frame, so the text can pass the byte buffer by up to one frame
      // before the loop stops; dumpExceptionRecords cuts off the rest.
      if(sb.length() > byteRecordLength){
        return true;
      }
      }
    }catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "getWholeStackTrace", "Exception occured in getWholeStackTrace.....", e);
          return false;
    }
      return true;
   }

   /**
    * Reads the current thread's ThreadLocal table by reflection and appends TYPE_THREAD_LOCAL_VARS
    * followed by [entries], each entry typeCode, CONST_COLLON, encoded value and length, plus the
    * nested fields in parentheses for unmapped classes when inside-object capture is on. Only
    * slots holding an entry with a non-null value count; with none, nothing is appended. Any
    * failure, including refused reflective access, is swallowed and adds nothing.
    */
   private static void handleThreadLocals(StringBuilder sb) {
    try {
        if (NDSourceCodeManager.exSrcTraceLevel > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleThreadLocals called.");
        }
        Class localMapClass = null;
        Class localMapEntryClass = null;

        // A failing lookup is ignored, and a missing class is loaded with Class.forName and stored
        // for the next call.
        try {
            localMapClass = (Class) NDSourceCodeManager.classNameToLoaderMap.get(CLASS_THREAD_LOCAL_MAP);
        } catch (Exception e) {}
        if (null == localMapClass) {
            localMapClass = Class.forName(CLASS_THREAD_LOCAL_MAP);
            NDSourceCodeManager.classNameToLoaderMap.put(CLASS_THREAD_LOCAL_MAP, localMapClass);
        }
        try {
            localMapEntryClass = (Class) NDSourceCodeManager.classNameToLoaderMap.get(CLASS_THREAD_LOCAL_MAP_ENTRY);
        } catch (Exception e) {}
        if (null == localMapEntryClass) {
            localMapEntryClass = Class.forName(CLASS_THREAD_LOCAL_MAP_ENTRY);
            NDSourceCodeManager.classNameToLoaderMap.put(CLASS_THREAD_LOCAL_MAP_ENTRY, localMapEntryClass);
        }

        Field field = Thread.class.getDeclaredField(CLASS_THREAD_LOCAL);
        field.setAccessible(true);

        Field valueField = localMapEntryClass.getDeclaredField(FIELD_VALUE);
        valueField.setAccessible(true);

        // A thread that has never used a ThreadLocal can have a null map; then table.get throws
        // and the whole method adds nothing.
        Object map = field.get(Thread.currentThread());
        Field table = localMapClass.getDeclaredField(FIELD_TABLE);
        table.setAccessible(true);
        Object tbl = table.get(map);
       
        // The table is a sparse hash array, so many slots are null and are skipped.
        int length = Array.getLength(tbl);
        int count = 0;
        String name = "";
        for (int i = 0; i < length; i++) {
            Object entry = Array.get(tbl, i);
            Object value = null;
           String valueClass = null;
                if (entry != null) {
                  value = valueField.get(entry);
                  if(value != null){
                    valueClass = value.getClass().getName();
                    String valueClassID = handleDataType(valueClass);
                    String innerObjStrs = CONST_BLANK;
                    if(NDSourceCodeManager.isCodeCapturingForInsideObjectsEnabled()){
                      // Codes from handleDataType are one or two characters; anything longer is a
                      // class name it did not map, and only those get their fields expanded.
                      if(valueClassID.length() > 2){
                        try {                         
                          innerObjStrs =  handleInnerObjValues(valueClassID, valueClass, value, false, null);
                        }catch (Exception e) {}
                      }
                    }
                    // value now holds the encoded, possibly cut text followed by CONST_COLLON and
                    // the original length.
                    value = handleLargerStrings(value.toString());
                    if(innerObjStrs.equals(CONST_BLANK))
                      name += valueClassID + CONST_COLLON + value + CONST_COMMA;
                    else{
                      name += valueClassID + CONST_COLLON + value+ CONST_COLLON+ CONST_OBJ_START+ innerObjStrs+ CONST_OBJ_END+ CONST_COMMA;
                    }
                    count++;  
                  }
                }
        }
        if (count > 0) {
          sb.append(TYPE_THREAD_LOCAL_VARS);
          sb.append('[');
          // Drops the trailing CONST_COMMA, three characters, after the last entry.
          sb.append(name.substring(0,name.length()-3));  
          sb.append(']');
          name = "";
        } 
    } catch (Exception es) {}     
  } 

  /**
   * Renders the declared fields of an object, or of each element of an object array, as name, type
   * code and value joined by the _OBJ separators. Classes whose names start with java., sun.,
   * com.sun. or weblogic., and arrays of java. classes, are not expanded and come back as Name{}.
   * A field whose value cannot be read is left out.
   */
  private static String handleInnerObjValues(String valueClassID, String valueClass, Object value,boolean useDeclaredType,Class declaredType) throws IllegalArgumentException, IllegalAccessException, Exception {
    Object currObj = null;
    String result = CONST_BLANK;

  if (!(valueClass.startsWith("java.") || valueClass.startsWith("sun.") || valueClass.startsWith("com.sun.") || valueClass.startsWith("weblogic.") || valueClass.startsWith("[Ljava."))) {
      if (valueClass.startsWith("[")){
          // Strips the leading [L and trailing ; of an object array name, e.g. [Lcom.x.Item; gives
          // com.x.Item.
          String elementClass = valueClass.substring(2,valueClass.length()-1);
          int length = Array.getLength(value);
          int cnt = 0;
          if(NDSourceCodeManager.exSrcTraceLevel > 2) {    
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "current Array object is : "+elementClass+ " length : "+ length);
          }
          for (int i = 0; i < length; i++) {
                  currObj = Array.get(value , i);                            
                  if(null == currObj)
                    continue;
            try {
                  // Each non-null element opens with its element class, index and array length,
                  // e.g. com.x.Item_2_5{ for the third of five elements, and closes with }%2X.
                  result += elementClass+"_"+i+"_"+length+"{";
                  Field[] allFields = currObj.getClass().getDeclaredFields();
                  int j = 0;
                  int ant = 0;
                  for (Field each : allFields) {                    
                    each.setAccessible(true);
                    try {
                   result += each.getName()+CONST_COLLON_OBJ+handleDataType(each.getType().getName())+CONST_COLLON_OBJ+handleLargerStrings(findValue(currObj, currObj.getClass(), each.getType().getName(), each, each.getName()), CONST_COLLON_OBJ)+CONST_COMMA_OBJ;
                    ant++;
                   } catch (Exception e) {}

                  j++;
                 }
                // ant counts fields that rendered; when at least one did, the trailing
                // three-character CONST_COMMA_OBJ is removed before the brace.
                if(ant > 0) 
                  result = result.substring(0, result.length() - 3) + "}%2X";
                else
                  result += "}%2X";
                cnt++;
          } catch(Exception e8) {
          
          }            
           
          
          }
        // Cuts the final three-character element separator; when no element completed, the text
        // built so far, empty if all elements were null, is returned unchanged.
        if(cnt>0)
          return result.substring(0,result.length()-3);

    } else {
        try {
          result = valueClass+ "{";
          Field[] allFields = null;
          // For thread-local values the runtime class supplies the field list.
          if(!useDeclaredType)
            allFields = value.getClass().getDeclaredFields();
          else
            allFields = declaredType.getDeclaredFields();
          int j = 0;
          int ant = 0;
          for (Field each : allFields) {                    
            each.setAccessible(true);
            try {
              result += each.getName()+CONST_COLLON_OBJ+handleDataType(each.getType().getName())+CONST_COLLON_OBJ+handleLargerStrings(findValue(value, value.getClass(), each.getType().getName(), each, each.getName()), CONST_COLLON_OBJ)+CONST_COMMA_OBJ;
              ant++; 
            } catch (Exception e) {}

            j++;
          }
          if(ant > 0) 
              result = result.substring(0, result.length() - 3) + "}";
            else
              result += "}";
         } catch (Exception e9) {}

    }
  } else {

    if(NDSourceCodeManager.exSrcTraceLevel > 2){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring current class : "+valueClass);
     }
     // Nothing is read from the skipped object; only its class name and empty braces are kept.
     result = valueClass+"{}";
  }

  if(NDSourceCodeManager.exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returnig object values: "+result);

  return result; 
}
  
  /**
   * Maps a class name to a short type code by substring search in the order shown, with [ in front
   * for names starting with [. E.g. java.lang.Integer and int give 4, [Ljava.lang.String; gives
   * [7, and com.x.Order, matching nothing, comes back unchanged. Because matching is by substring,
   * a class name containing one of these words, such as com.x.LongTask, gets that word's code,
   * here 5.
   */
  private static String handleDataType(String valueClass){
    if(NDSourceCodeManager.exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDataType called.");
      String rID = CONST_BLANK;
      if(valueClass.startsWith(CONST_ARRAY))
        rID = CONST_ARRAY;
      if(valueClass.indexOf(CONST_BOOLEAN) != -1 || valueClass.indexOf(CONST_LOW_BOOLEAN) != -1)
          return rID + CONST_BOOLEAN_ID ;
      else if(valueClass.indexOf(CONST_CHARACTER) != -1 || valueClass.indexOf(CONST_LOW_CHARACTER) != -1)
          return rID + CONST_CHARACTER_ID ;
      else if(valueClass.indexOf(CONST_BYTE) != -1 || valueClass.indexOf(CONST_LOW_BYTE) != -1)
          return rID + CONST_BYTE_ID ;
      else if(valueClass.indexOf(CONST_INTEGER) != -1 || valueClass.indexOf(CONST_LOW_INTEGER) != -1)
          return rID + CONST_INTEGER_ID ;
      else if(valueClass.indexOf(CONST_SHORT) != -1 || valueClass.indexOf(CONST_LOW_SHORT) != -1)
          return rID + CONST_SHORT_ID ;
      else if(valueClass.indexOf(CONST_LONG) != -1 || valueClass.indexOf(CONST_LOW_LONG) != -1)
          return rID + CONST_LONG_ID ;
      else if(valueClass.indexOf(CONST_DOUBLE) != -1 || valueClass.indexOf(CONST_LOW_DOUBLE) != -1)
          return rID + CONST_DOUBLE_ID ;
      else if(valueClass.indexOf(CONST_STRING_BUILDER) != -1)
         return rID + CONST_STRING_BUILDER_ID;
      else if(valueClass.indexOf(CONST_STRING) != -1)
         return rID + CONST_STRING_ID ;
      else 
        return valueClass;
  }

  /**
   * Cuts values over MAX_LENGTH_VALUE_STR to 64 characters plus three dots, URL-encodes the result
   * with the platform default charset, rewrites encoded commas and colons and any section marker
   * into their replacement forms, and appends CONST_COLLON and the original length. E.g. a
   * 100-character value gives its encoded first 64 characters with dots, then %3A100, and abc
   * gives abc%3A3.
   */
  private static String handleLargerStrings(String value){

    int length = value.length();
    if(length > MAX_LENGTH_VALUE_STR)
      value = value.substring(0, MAX_LENGTH_VALUE_STR)+CONST_THREE_DOT;

    // replaceAll treats each pattern as a regular expression; these patterns hold no special
    // characters, so they match literally.
    value=URLEncoder.encode(value).replaceAll(CONST_COMMA, CONST_COMMA_VALUE_REPLACE).replaceAll(CONST_COLLON, CONST_COLLON_VALUE_REPLACE).replaceAll(TYPE_STACK_TRACE, TYPE_STACK_TRACE_REPLACE).replaceAll(TYPE_CLASS_VAR, TYPE_CLASS_VAR_REPLACE).replaceAll(TYPE_LOCAL_VARS, TYPE_LOCAL_VARS_REPLACE).replaceAll(TYPE_METHOD_ARGS, TYPE_METHOD_ARGS_REPLACE).replaceAll(TYPE_THREAD_LOCAL_VARS, TYPE_THREAD_LOCAL_VARS_REPLACE).replaceAll(TYPE_JUID_STR, TYPE_JUID_STR_REPLACE);

    return value+CONST_COLLON+length;

  }

  /**
   * Same as the one-argument form but puts the given separator before the length, e.g. 12 after
   * CONST_COLLON_OBJ for a nested field.
   */
  private static String handleLargerStrings(String value, String Seperator){

    int length = value.length();
    if(length > MAX_LENGTH_VALUE_STR)
      value = value.substring(0, MAX_LENGTH_VALUE_STR)+CONST_THREE_DOT;

    value=URLEncoder.encode(value).replaceAll(CONST_COMMA, CONST_COMMA_VALUE_REPLACE).replaceAll(CONST_COLLON, CONST_COLLON_VALUE_REPLACE).replaceAll(TYPE_STACK_TRACE, TYPE_STACK_TRACE_REPLACE).replaceAll(TYPE_CLASS_VAR, TYPE_CLASS_VAR_REPLACE).replaceAll(TYPE_LOCAL_VARS, TYPE_LOCAL_VARS_REPLACE).replaceAll(TYPE_METHOD_ARGS, TYPE_METHOD_ARGS_REPLACE).replaceAll(TYPE_THREAD_LOCAL_VARS, TYPE_THREAD_LOCAL_VARS_REPLACE).replaceAll(TYPE_JUID_STR, TYPE_JUID_STR_REPLACE);

    return value+Seperator+length;

  }

   /**
    * Appends, after a frame's JUID, TYPE_CLASS_VAR with name, type code, value and length for each
    * declared field of the object stored in classNameToLoaderMap under the frame's class name,
    * then method argument types and a bare TYPE_LOCAL_VARS marker when those options are on.
    * Slashes in the name become dots before the lookup. A missing map entry makes o.getClass()
    * throw, and the section is silently left out.
    */
   private static void handleClassLocalVarsAndMethodParameters( StringBuilder sb, String clasName, String methodName ) {

    try {
    clasName = clasName.replaceAll("/",".");    
    Object o = NDSourceCodeManager.classNameToLoaderMap.get(clasName);
    // The fields listed are those of o's runtime class, and their values are read from o itself.
    Class c = o.getClass();
    
    if(NDSourceCodeManager.exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat : Class loading is success, class : "+clasName); 

      Field[] fobjs = c.getDeclaredFields();

      if(NDSourceCodeManager.exSrcTraceLevel > 2)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat : number of fields available : "+ fobjs.length); 

      String name = CONST_BLANK;
      int count = 0;
      for (Field curr : fobjs) {
        try {
        curr.setAccessible(true);
        String clsID = handleDataType(curr.getType().getName());

        String innerObjStrs = CONST_BLANK;
        try {
          if(NDSourceCodeManager.isCodeCapturingForInsideObjectsEnabled()){
            // Same length rule as for thread locals: only class names that handleDataType could
            // not shorten are expanded.
            if(clsID.length() > 2){
              // With useDeclaredType true, the fields come from declaredType, the field's declared type.
              innerObjStrs =  handleInnerObjValues(clsID, curr.getType().getName(), curr.get(o), true, curr.getType());
            }
          }
        } 
          catch(Exception e) {}

        // The field also carries its nested form in parentheses when handleInnerObjValues returned
        // text.
        if(innerObjStrs.equals(CONST_BLANK))
          name += curr.getName() + CONST_COLLON +  clsID + CONST_COLLON + handleLargerStrings(findValue(o, c, curr.getType().getName(), curr, curr.getName()))+CONST_COMMA;
        else 
          name += curr.getName() + CONST_COLLON +  clsID + CONST_COLLON + handleLargerStrings(findValue(o, c, curr.getType().getName(), curr, curr.getName()))+ CONST_COLLON+ CONST_OBJ_START+ innerObjStrs +CONST_OBJ_END+CONST_COMMA;
        if(NDSourceCodeManager.exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat :  updated fields : "+ name); 
        } catch (Exception e2) {}
        // count rises for every field visited, whether or not its entry was added to name; it is
        // zero only for a class with no declared fields.
        count++;
      }
      if(count > 0){
      sb.append(TYPE_CLASS_VAR);
      sb.append(name.substring(0,name.length()-3));
      name = "";
      }

      if (NDSourceCodeManager.isCodeCapturingForArgumentsEnabled()) {
          handleMethodArguments(c, methodName, sb);
      }

     // Only the marker is written; no local variable values follow it here.
     if (NDSourceCodeManager.isCodeCapturingForLocalVarsEnabled()) {
        sb.append(TYPE_LOCAL_VARS);
      }

    }catch (Exception e) {
  }
}

/**
 * Finds a declared method with the frame's method name that has parameters and appends
 * TYPE_METHOD_ARGS with their type codes, e.g. (String, int) becomes 7, CONST_COMMA, 4. Only types
 * are captured, not argument values. getDeclaredMethods gives no fixed order, so with several
 * overloads the one chosen can vary; constructors are not among these methods, so their frames get
 * no section.
 */
private static void handleMethodArguments(Class c, String methodName, StringBuilder sb){
  Method[] mthds = c.getDeclaredMethods();
  String name = CONST_BLANK;
  int count = 0;
  if(NDSourceCodeManager.exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat : Number of method for current class : "+mthds.length); 

  for(Method m :mthds){
    if(methodName.equals(m.getName())){

      if(NDSourceCodeManager.exSrcTraceLevel > 2)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat :  targeted method for fetching parameters. methodName : "+ methodName); 
        Class[] allParameterTypes = m.getParameterTypes();

      for(Class c1 : allParameterTypes){
          name += handleDataType(c1.getName()) + CONST_COMMA;
          count++;
        }
        // stop at the first overload with parameters; otherwise keep searching
        if(count > 0){
          sb.append(TYPE_METHOD_ARGS);
          // True whenever count is above 0, since each parameter adds a non-empty code plus three
          // separator characters.
          if(name.length() > 3)
            sb.append(name.substring(0,name.length()-3));
          name = CONST_BLANK;
          return;
        }
    }
  }

}

/**
 * Reads the named field from o and returns its value as text: long, short, int, boolean, float,
 * double and char through the typed getters, everything else through toString. The field is looked
 * up again on c by name, so the name must be declared on c itself. A null object value makes
 * toString throw, which the callers catch to skip that field.
 */
private static String findValue( Object o, Class c, String fieldValType, Field f, String fieldName ) throws Exception {
  
  if(NDSourceCodeManager.exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "The type : "+fieldValType);

      if (fieldValType.equals(CONST_LOW_LONG)) {
       Field f2 = c.getDeclaredField(fieldName);
       f2.setAccessible(true);
       long val = f2.getLong(o);
       if(NDSourceCodeManager.exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
          return val+CONST_BLANK;
      } else if (fieldValType.equals(CONST_LOW_SHORT)) {
       Field f2 = c.getDeclaredField(fieldName);
       f2.setAccessible(true);
       short val = f2.getShort(o);
       if(NDSourceCodeManager.exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
        return val+CONST_BLANK;
      } else if (fieldValType.equals(CONST_LOW_INTEGER)) {
       Field f2 = c.getDeclaredField(fieldName);
       f2.setAccessible(true);
       int val = f2.getInt(o);
       if(NDSourceCodeManager.exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
        return val+CONST_BLANK;
      } else if (fieldValType.equals(CONST_LOW_BOOLEAN)) {
         Field f2 = c.getDeclaredField(fieldName);
         f2.setAccessible(true);
         boolean val = f2.getBoolean(o);
         if(NDSourceCodeManager.exSrcTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
        return val+CONST_BLANK;
      } else if (fieldValType.equals("float")) {
         Field f2 = c.getDeclaredField(fieldName);
         f2.setAccessible(true);
         float val = f2.getFloat(o);
         if(NDSourceCodeManager.exSrcTraceLevel > 2)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
        return val+CONST_BLANK;
} else if (fieldValType.equals(CONST_LOW_DOUBLE)) {
         Field f2 = c.getDeclaredField(fieldName);
         f2.setAccessible(true);
         double val = f2.getDouble(o);
         if(NDSourceCodeManager.exSrcTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
        return val+CONST_BLANK;
} else if (fieldValType.equals(CONST_LOW_CHARACTER)) {
         Field f2 = c.getDeclaredField(fieldName);
         f2.setAccessible(true);
         char val = f2.getChar(o);
         if(NDSourceCodeManager.exSrcTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
      return val+CONST_BLANK;
} else if (fieldValType.equals("java.lang.String")) {
         Field f2 = c.getDeclaredField(fieldName);
         f2.setAccessible(true);
         String val = f2.get(o).toString();
         if(NDSourceCodeManager.exSrcTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
      return val+CONST_BLANK;
} else {
         Field f2 = c.getDeclaredField(fieldName);
         f2.setAccessible(true);
         String val = f2.get(o).toString();
         if(NDSourceCodeManager.exSrcTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : "+val); 
      return val+CONST_BLANK;
}
}

/**
 * Only traces the method name at source trace level above 2; it writes no record.
 */
public static void dumpExceptionMethodsName(String methodName){

  if(NDSourceCodeManager.exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats : related methods for exception record, methodName : " + methodName);

}


  /**
   * Writes an exception record for a failed backend callout and updates that backend's counters,
   * using the callout details held by NDSys for the current thread, then clears them. The duration
   * is measured from startTime to now, and HTTP and non-HTTP callouts take different paths.
   */
  public static void dumpExceptionRecordlogger(long startTime, Throwable throwableObj) {

    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecordlogger() called.");
    }

    // Returns with no effect when no tier backend name is set for the thread.
    if ("".equals(NDSys.tlTierBackendName.get()) || (null == NDSys.tlTierBackendName.get()))
      return;
       
    try {
      // Elapsed milliseconds since startTime, cast to int.
      int duration = (int) (System.currentTimeMillis() - startTime);
      String backendName = NDSys.tlTierBackendName.get();
      if (NDSys.isHttpCallOut.get()) {    
        // Coherence and NoSQLDB_Cloudant callouts, compared ignoring case, are counted in their
        // ThreadBackendCounters object, whose first use marks the start of that backend in the
        // flowpath; the record uses the stored callout sequence number as is.
        if (backendName.equalsIgnoreCase("Coherence")) {
          ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
          if(cbdObj.isFirstTime){
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
          }
          handleExceptionParameters(startTime, throwableObj,NDBackendMonitor.getBackendMetaId(NDSys.tlTierBackendName.get()),NDSys.tlSeqNumberForTierCallOut.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
          cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(),duration, true);  
        } else if (backendName.equalsIgnoreCase("NoSQLDB_Cloudant")) {
          ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
          if(cbdObj.isFirstTime){
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
          }
          handleExceptionParameters(startTime, throwableObj,NDBackendMonitor.getBackendMetaId(NDSys.tlTierBackendName.get()),NDSys.tlSeqNumberForTierCallOut.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
          cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(),duration, true);  
        } else { 
          // Other HTTP callouts update backend monitoring and, when no callout sequence number is
          // set, take the current seqNum before the record is written.
          NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);
          if(NDSys.tlSeqNumberForTierCallOut.get()==0){
            NDSys.tlSeqNumberForTierCallOut.set(NDSys.seqNum.get());
          }
          handleExceptionParameters(startTime, throwableObj,NDBackendMonitor.getBackendMetaId(NDSys.tlTierBackendName.get()),NDSys.tlSeqNumberForTierCallOut.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
          NDSys.appendBackendCallOutInfoIn2RecordError(backendName, duration, NDSys.tlTierBackendType.get(), -1, NDSys.tlTierStartTime.get(), 0);
        }
      } else {  
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for DB Callout is " + backendName);
        }
        NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);
        // Non-HTTP callouts are treated as DB calls: the callout start minus the epoch difference
        // minus the flowpath start, in milliseconds, then whole seconds, e.g. 7500 ms gives 7. The
        // record uses the current seqNum.
        long relativeStartTime = ((NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime)) - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
        int relativeStartTimeInSec = (int) relativeStartTime / 1000;
        NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(backendName, relativeStartTimeInSec, duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get()); 
        handleExceptionParameters(startTime, throwableObj,NDBackendMonitor.getBackendMetaId(backendName), NDSys.seqNum.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
      }
      // Reached only when no exception was thrown, after the record and callout data are written.
      NDSys.clearAllCalloutThreadLocals();
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecordLogger", "dumping E record for the Integration point", e);
    }
  }

  /**
   * Writes recordId, ID and the text passed through NDSys.escapeHTML as one line, e.g. 33,2
   * followed by the class name for a new throwing class. It uses the same record and byte buffers
   * as dumpExceptionRecords, so it must not run while such a record is being built. The length is
   * capped to leave room for the newline.
   */
  private static void dumpExceptionMetaRecord(int recordId, String exceptionRecord, int exceptionStatId) {

    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionMetaRecord called. recordId: "+ recordId + " exceptionStat: " + exceptionRecord + " exceptionStatId: " + exceptionStatId );
    }
    try {
      StringBuilder sb = NDSys.methodRecord.get();
      sb.setLength(0);
      sb.append(recordId);
      sb.append(',');
      sb.append(exceptionStatId);
      sb.append(',');
      NDSys.escapeHTML(sb, exceptionRecord);
	
      int len = sb.length();
      if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Dumping exception meta record for " + recordId + ": " + sb.toString());
      } 
      byte[] byteRecord = NDSys.byteArray.get();
      if (len >= byteRecord.length)
        len = byteRecord.length - 1;
      int count = 0;
      for (int i = 0; i < len; i++, count++) {
        byteRecord[i] = (byte)sb.charAt(i);
      }

      byteRecord[len] = '\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionMetaRecord", "Exception occured in dumpExceptionMetaRecord.....", e);
    } 	
  }
  
  /**
   * Sends every cached meta record of the five text maps again; the stack trace map is not
   * included.
   */
  static void dumpCachedExceptionStats() {
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpCachedExceptionStats() called.");
    }
    dumpCachedExceptionRecords(EXCEPTION_CLASS_RECORD_ID, exceptionClassIdMap);
    dumpCachedExceptionRecords(THROWING_CLASS_RECORD_ID, throwingClassIdMap);
    dumpCachedExceptionRecords(THROWING_METHOD_RECORD_ID, throwingMethodIdMap);
    dumpCachedExceptionRecords(EXCEPTION_MESSAGE_RECORD_ID, exceptionMessageIdMap);
    dumpCachedExceptionRecords(EXCEPTION_CAUSE_RECORD_ID, exceptionCauseIdMap);
  }
  
  private static void dumpCachedExceptionRecords(int recordId, ConcurrentHashMap<String, Integer> exceptionStatMap) {
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpCachedExceptionRecords() called, recordId: " + recordId);
    }
    try {
      if (null == exceptionStatMap)
        return;
  
      // ConcurrentHashMap iterators allow concurrent puts, so an ID added during the loop may or
      // may not be sent.
      Iterator i = exceptionStatMap.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry me = (Map.Entry)i.next();
        dumpExceptionMetaRecord(recordId, String.valueOf(me.getKey()), (int)me.getValue());
      }
    }catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpCachedExceptionRecords", "Exception occured in dumpCachedExceptionRecords.....", e);
    } 
  }

  /**
   * Same loop as dumpCachedExceptionRecords for the array-keyed map; String.valueOf on an array
   * key gives its type and identity hash, not its frames.
   */
  private static void dumpCachedStackTrace(int stackTraceRecordId, ConcurrentHashMap<StackTraceElement[], Integer> stackTraceIdMap) {
    if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpCachedStackTrace() called, recordId: " + stackTraceRecordId);
    }
    try {
      if (null == stackTraceIdMap)
        return;
  
      Iterator i = stackTraceIdMap.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry me = (Map.Entry)i.next();
        dumpExceptionMetaRecord(stackTraceRecordId, String.valueOf(me.getKey()), (int)me.getValue());
      }
    }catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpCachedStackTrace", "Exception occured in dumpCachedStackTrace.....", e);
    } 
  }

}
