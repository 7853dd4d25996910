package com.dorrerio.ndutils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class NDSys {
  
  public static boolean enableCaptureNetDelay = false;
  public static boolean exceptionInNetDelay = false;

  public static long currentTestRun = 0;
  
  static long flowPathInstanceInitialID = 4611686018427387904L;
  /**
   * The shift width for the sequence part. It must match seqNumMask: 8 bits hold values 0..255.
   */
  static long seqNoDigits = 8L; // max seq no is 255

  /* Set through parseAndSetExecuteBatchFlag, default value is false */
  public static boolean enableExecuteBatch = false;

  /**
   * Shared counter for segment ids. incrementAndGet keeps it unique across threads, and the mask
   * wraps it every 256 calls.
   */
  static AtomicInteger rSeq = new AtomicInteger(0);

  /**
   * Positions of the fields in the underscore-split flowpath instance header. HEADER_TOTAL_FIELDS
   * is the count of fields, not an index.
   */
  public enum RequestHeaderFieldsEnum {
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0), HEADER_TRANSACTION_ID_INDEX(1), HEADER_SEQPREFIX_NUM_INDEX(2), HEADER_BACKENDNAME_INDEX(
        3), HEADER_STARTTIME_INDEX(4), HEADER_TRACEFIELD_INDEX(5), HEADER_TIERNAME_INDEX(6), HEADER_SERVERNAME_INDEX(
            7), HEADER_INSTANCENAME_INDEX(8), HEADER_TOTAL_FIELDS(9);

    public int value;

    RequestHeaderFieldsEnum(int value) {
      this.value = value;
    }
  }

  /**
   * Method used to dump mbean details into file.
   */
  public static void fetchAndDumpMbeanDetails() {
    //Taking complete method in try catch block so that no exception is thrown to the caller.
    try{
      if (getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchAndDumpMbeanDetails method calls");
      }
      // The platform MBean server is dumped after the WebSphere admin service beans, both into one
      // file.
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      String currFile = getNDHome() + File.separator
          + "logs" + File.separator + "MbeanInfo_" + getTierName() + "_"
          + getAppServerName() + "_" + getAppName() + ".txt";

      File file = new File(currFile);
      // Any earlier dump for this tier, server and app is deleted, so the file holds only this
      // run's output.
      if (file.exists()) {
        if (getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "File already exits - hence removing" + currFile);
        }
        file.delete();
      }

      if (getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File Name for MbeanInfo file is:" + currFile);
      }

      file = new File(currFile);
      // FileWriter truncates the file too, so the delete above is not needed for correctness.
      BufferedWriter filewriter = new BufferedWriter(new FileWriter(currFile));

      try {
        // Dump the Mbeans of the admin service first
        getAdminServiceSet(filewriter);

        if (null != server) {
          //Adding all mbeans to a set
          Set<ObjectInstance> beans = server.queryMBeans(null, null);

          //writing all mbean details into a file
          for (ObjectInstance object : beans) {
            // One bean that fails throws out of the loop. The rest of the platform beans are then
            // skipped, but the writer is still flushed and closed.
            writeMbeans(object, server, filewriter);
          } 
        } else {
          if (getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MBeanServer object is found null, Hence not able to dump file");
          }
        }
      } catch (Exception e) {
        if (getBCITrace() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception in calling writeMbeans method ", e);
        }
      } finally {
        if (null != filewriter) {
          try {
            filewriter.flush();
            filewriter.close();
          } catch (IOException e) {
            if (getEnableBCIErrorlog() > 0) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchAndDumpMbeanDetails", "Exception in closing the fileWriter obj", e);
            }
          }
        }
      }

    }catch(Exception e){
      if (getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchAndDumpMbeanDetails", "Exception in fetchAndDumpMbeanDetails method ", e);
      }
    }
  }

  /**
   * Method for writing Mbean Name, it's Attributes and value into a file.
   * @param object
   * @param server
   * @param writer
   * @throws Exception
   */
  public static void writeMbeans(ObjectInstance object, MBeanServer server, BufferedWriter writer) throws Exception{
    try {
      ObjectName obj = object.getObjectName();
      MBeanInfo info = server.getMBeanInfo(obj);
      MBeanAttributeInfo[] attrInfo = info.getAttributes();
            
      writer.write("Mbean\n");
      writer.write("ObjectName :" + obj + "\n");
      writer.write("Attributes\n");
      for(MBeanAttributeInfo mBeanAttributeInfo:attrInfo){
        writer.write("Name - " + mBeanAttributeInfo.getName() + ", type - " + 
            mBeanAttributeInfo.getType()+ " , value - " + mBeanAttributeInfo);
        writer.write("\n");
      }  
      printPMIStats(obj, server, writer);
              
      writer.write("\n");
      writer.write("\n");

    } 
    catch (Exception e) {
      // The cause is dropped, so callers see only this message.
      throw new Exception("Error in writing Mbean Info!");
    }
  }
  
  private static void printPMIStats(ObjectName obj,MBeanServer server, BufferedWriter writer) {
    //invoke getstats object
    try{
      // Reads a "stats" attribute. Beans that lack it throw, and the error is logged here without
      // stopping the dump.
      Object statImpl = server.getAttribute(obj, "stats");
      if(statImpl != null){
        // getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
        // ones. Otherwise this throws and gets logged.
        Method getStatistics = statImpl.getClass().getDeclaredMethod("getStatistics");
        getStatistics.setAccessible(true);
        Object[] stts = (Object[])getStatistics.invoke(statImpl);
        if(stts != null){
          writer.write("\n");
          writer.write("Objectstats - " + "\n");
          for(int i=0; i < stts.length; i++){
            writer.write(" stat - " + i + "  " + stts[i].toString());
            writer.write("\n");
          }
        }
        else {
          writer.write("Objectstats is null -  ");
          writer.write("\n");
        }
      } else{
        writer.write("\n");
        writer.write("statImpl value is null - ");
        writer.write("\n");
      }
    } catch (Exception e) {
        if(getEnableBCIErrorlog() > 1){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "printPMIStats", "Exception in ObjectName " + obj + "Exception  ", e);
        }
    }     
  }

  /**
   * Method for writing Mbean Name, it's Attributes and value into a file.
   * @param object
   * @param server
   * @param writer
   * @throws Exception
   */
  public static void writeMbeans(ObjectInstance object, Object server, BufferedWriter writer) throws Exception{
    try {
      ObjectName obj = object.getObjectName();
      ObjectName perfMBean = null;
      // Every call queries for the first type=Perf bean. If none matches, perfMBean stays null and
      // the stats call below fails and is logged.
      ObjectName queryName = new ObjectName("WebSphere:*,type=Perf");
      // The admin service is reached only through reflection, so this class loads without
      // WebSphere classes on the classpath.
      Method queryMBeans1 = server.getClass().getDeclaredMethod("queryNames",ObjectName.class, QueryExp.class);
      queryMBeans1.setAccessible(true);
      Set s = (Set)queryMBeans1.invoke(server,queryName, null);
      if(!s.isEmpty()){
        perfMBean = (ObjectName)s.iterator().next();
      }
      
      Method getMBeanInfo = server.getClass().getDeclaredMethod("getMBeanInfo",ObjectName.class);
      getMBeanInfo.setAccessible(true);
      MBeanInfo info = (MBeanInfo)getMBeanInfo.invoke(server, obj);
      MBeanAttributeInfo[] attrInfo = info.getAttributes();
      
      writer.write("Mbean\n");
      writer.write("ObjectName :" + obj + "\n");
      writer.write("Attributes\n");
      for(MBeanAttributeInfo mBeanAttributeInfo:attrInfo){
        writer.write("Name - " + mBeanAttributeInfo.getName() + ", type - " + 
            mBeanAttributeInfo.getType()+ " , value - " + mBeanAttributeInfo);
        writer.write("\n");
      }     
      printPMIStats(obj, server, perfMBean, writer);

      writer.write("\n");
      writer.write("\n");

    } catch (Exception e) {
      throw new Exception("Error in writing Mbean Info!");
    }
  }
  
  
  private static void printPMIStats(ObjectName objectName,Object server,ObjectName perfMBean,BufferedWriter writer) {
    //invoke getstats object
    try{
      
      String[] signature = new String[]{"javax.management.ObjectName", "java.lang.Boolean"};
      // These arguments match the getStatsObject(ObjectName, Boolean) signature given just above.
      Object[] params = new Object[]{objectName, true};
      
      Method getAdminService1 = server.getClass().getDeclaredMethod("invoke",ObjectName.class, String.class,Object[].class,String[].class);
      getAdminService1.setAccessible(true);
      Object statImpl = getAdminService1.invoke(server,perfMBean, "getStatsObject", params, signature);
      
      if(statImpl != null){
        Method getStatistics = statImpl.getClass().getDeclaredMethod("getStatistics");
        getStatistics.setAccessible(true);
        Object[] stts = (Object[])getStatistics.invoke(statImpl);
        if(stts != null){
          writer.write("\n");
          writer.write("Objectstats - " + "\n");
          for(int i=0; i < stts.length; i++){
            writer.write(" stat - " + i + "  " + stts[i].toString());
            writer.write("\n");
          }
        }
        else {
          writer.write("Objectstats is null -  ");
          writer.write("\n");
        }
      } else{
        writer.write("\n");
        writer.write("statImpl value is null - ");
        writer.write("\n");
      }
    } catch (Exception e) {
      // This logs without checking the error log level, unlike the platform-server variant.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "printPMIStats", "Exception in ObjectName " + objectName + "Exception  ", e);
    }     
  }

  /**
   * Method for getting Admin Service Factory class from requested class loader.
   * @param writer
   */
  public static void getAdminServiceSet(BufferedWriter writer) {
    try{
      
      if(getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | getAdminServiceSet |  Loader : " + adminSerivceFactoryClassLoader);
      }
      // The loader must be assigned elsewhere before use. While it is null, the admin service dump
      // is skipped quietly.
      if(NDSys.adminSerivceFactoryClassLoader == null) {
        if(getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | getAdminServiceSet | adminSerivceFactoryClassLoader is null");
        }
        return ;
      }

      // initialize=false loads the class without running its static initializers at this point.
      Class adminServiceFactory =
              Class.forName("com.ibm.websphere.management.AdminServiceFactory", false,
                  adminSerivceFactoryClassLoader);

      Set<ObjectInstance> beans = null;
      if(null != adminServiceFactory){
        if(getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | getAdminServiceSet | Class found,Invoking getAdminService().");
        }
        Method getAdminService = adminServiceFactory.getDeclaredMethod("getAdminService");      
        getAdminService.setAccessible(true);
        // A static method is invoked; the target argument is ignored for static methods.
        Object server = getAdminService.invoke(adminServiceFactory);
        
        if(getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | getAdminServiceSet | Invoking queryMBeans().");
        }
        Method queryMBeans = server. getClass().getDeclaredMethod("queryMBeans",ObjectName.class,QueryExp.class);
        queryMBeans.setAccessible(true);
        beans = (Set)queryMBeans.invoke(server,null,null);
        
        if(null != beans){
          if(getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | getAdminServiceSet | Bean set is not null writing in Mbean Info file.");
          }
          for(ObjectInstance o : beans){
            writeMbeans(o,server,writer);
          }
        }  
      }      
    }
    catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getAdminServiceSet", "Exception in getAdminServiceSet method ", e);
    }
  }

  /** 
   * Utility method for calculating delay happed in network transmission of data from client to backend server.
   * 
   * @param responseStartTimeHeader
   * @param requestDelayHeader
   */
  public static void handleRequestResponseDelay(Object responseStartTimeHeader, Object requestDelayHeader) {
    long requestDelay = 0L;
    long responseStartTime = 0L;
    String reqDelay = null;
    String resStartTime = null;
    Method response = null;
    Method req = null;
    try {

      // Both delays start at 0, so any failure below leaves zero on the context instead of stale
      // values.
      NDTransactionManager.getContext().setNetworkDelayInResponse(0L);
      NDTransactionManager.getContext().setNetworkDelayInRequest(0L);
      /**
       * We used 0 as default value for request and response delay
       * */ 
      //calculating request delay from client to server
      if(requestDelayHeader != null) {
        requestDelay = 0L;
        // Header objects are read through a reflective getValue() that returns a String. Any other
        // return type throws and is caught by the outer handler.
        req = requestDelayHeader.getClass().getMethod("getValue");
        reqDelay = (String)req.invoke(requestDelayHeader); 
        try {
          requestDelay = Long.parseLong(reqDelay); 
        }
        catch(Exception e) {
          if(getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRequestResponseDelay", "exception in parsing request header value"+ e);
          }
          // A value that cannot be parsed counts as no delay, and it is still stored.
          requestDelay = 0L;
        } 
        NDTransactionManager.getContext().setNetworkDelayInRequest(requestDelay);  
        if(NDSys.bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "request Delay in network :" + requestDelay);
        }
      }
      else {
        if(getEnableBCIErrorlog() > 2) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRequestResponseDelay", "requestDelayHeader is not set : "+ requestDelayHeader); 
        }
        NDTransactionManager.getContext().setNetworkDelayInRequest(0L);  
      }  
     
      //calculating response delay from server to client
      
      if(responseStartTimeHeader != null) {
        responseStartTime = 0L;
        response = responseStartTimeHeader.getClass().getMethod("getValue");
        resStartTime = (String)response.invoke(responseStartTimeHeader);
        try {
          responseStartTime = Long.parseLong(resStartTime);
        }
        catch(Exception e) {
          if(getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRequestResponseDelay", "exception in parsing request header value"+ e);
          }
          responseStartTime = 0L;
        }
        // The client's send time is compared with the local receive time on the same adjusted
        // epoch. For example, 1500 - 1200 gives a response delay of 300.
        long responseRecieveTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
        long responseNetworkDelay = responseRecieveTime - responseStartTime ;
        // Only positive delays are stored. Zero or negative results keep the 0 set at the start.
        if(responseNetworkDelay > 0L) {
          NDTransactionManager.getContext().setNetworkDelayInResponse(responseNetworkDelay);
        }
        if(NDSys.bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys : handleRequestResponseDelay, response start time header :"+responseStartTimeHeader + "response recieve time :"+responseRecieveTime+" Response Delay :" + responseNetworkDelay);
        }
      }  
      else {
        if(getEnableBCIErrorlog() > 2) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRequestResponseDelay", "responseStartTimeHeader is not set "+ responseStartTimeHeader);
        }
        NDTransactionManager.getContext().setNetworkDelayInResponse(0L);
      }  
    }
    catch(Exception e) {
      if(getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "responseHeaderValue", "exception in parsing response header value"+ e);
      }
    }
  }
  
  /**
   * Set Request delay(calaculated as diff between server start time and recieve time) as Response header 
   * @param HttpResponseservletObject
   * @param cavNDFPInstanceHeader
   */

  public static void setRequestDelay(Object HttpResponseservletObject, String cavNDFPInstanceHeader) {
    long requestStartTime = 0;
    String requestHeader = "";
    long requestDelay = 0L;
    Method reqDelay = null;
    String[] cavNDFPInstance = null;
    if (cavNDFPInstanceHeader != null)    	{
    	cavNDFPInstance = cavNDFPInstanceHeader.split("_");
    }
    if(getBCITrace() > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setRequestDelay  header " + cavNDFPInstanceHeader);
    }
    
    try {
      // Reset first, so an early return or an error leaves 0 rather than the previous request's
      // value on this thread's context.
      NDTransactionManager.getContext().setNetworkDelayInRequest(0L); 
      if(cavNDFPInstanceHeader != null && enableCaptureNetDelay && null!=HttpResponseservletObject) {
        // The start time sits at index 4, so the header needs at least 5 parts. For example,
        // "a_b_c_d" splits into 4 parts and is skipped.
        if(cavNDFPInstanceHeader.equals("") || cavNDFPInstance.length < RequestHeaderFieldsEnum.HEADER_STARTTIME_INDEX.value +1){
          if(getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setRequestDelay", " startTime not found in the header , header = " + cavNDFPInstanceHeader);
          }
          return;
        }
        // "NA" as the start time turns into "0". The delay then equals the whole adjusted receive
        // time, not a real network delay.
        if("NA".equals(cavNDFPInstance[RequestHeaderFieldsEnum.HEADER_STARTTIME_INDEX.value])) {
          requestHeader = "0";
        }
        else {
          requestHeader = cavNDFPInstance[RequestHeaderFieldsEnum.HEADER_STARTTIME_INDEX.value];
        }
        if(getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setRequestDelay  startTimeValue " + requestHeader);
        }
        // The receive time is shifted by cavEpochDiffTime so it uses the same epoch as the start
        // time sent in the header.
        long requestRecieveTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
        requestDelay = 0L;
        requestStartTime = 0L;
        try {
          requestStartTime = Long.parseLong(requestHeader);
          if(getBCITrace() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setRequestDelay after parsing startTimeValue " + requestHeader);
          }
        }
        catch(Exception e) { 
          requestStartTime = 0L;
          if(getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setRequestDelay", "Error in parsing request start time : "+e);
          }
          // A start time that cannot be parsed ends the call. The response header is not set, and
          // the delay stays 0.
          return;
        }

        requestDelay = requestRecieveTime - requestStartTime;
        // Clock skew between hosts can make the delay negative. It is clamped to 0 so a negative
        // value is never stored or sent back.
        if (requestDelay < 0)
          requestDelay = 0L;  
        NDTransactionManager.getContext().setNetworkDelayInRequest(requestDelay);  
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys : setRequestDelay , startTime :" + requestHeader + " recieve time :" + requestRecieveTime
              +"calculated :" + requestDelay );
        }
        try {
          // setHeader is found through reflection, so any response object with setHeader(String,
          // String) works without a compile-time servlet dependency.
          reqDelay = HttpResponseservletObject.getClass().getMethod("setHeader",String.class,String.class);
          reqDelay.invoke(HttpResponseservletObject,NDHelper.cavRequestNetDelayHeader,Long.toString(NDTransactionManager.getContext().getNetworkDelayInRequest()));
        }
        catch(Exception e) {
          if (getEnableBCIErrorlog() > 2 || NDSys.exceptionInNetDelay) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setRequestDelay", "cavRequestNetDelayHeader not set  : "+ e);
          }
          // The flag makes only the first such failure log at lower trace levels. Later failures
          // log only when the error log level is above 2.
          NDSys.exceptionInNetDelay = false;
        } 
      }
      else {
        if (getEnableBCIErrorlog() > 2) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setRequestDelay", " Header is not set : " + cavNDFPInstanceHeader);
        }
      }
    } 
    catch(Exception e) {
      if (getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setRequestDelay", "Exception in setting request delay header : "+ e);
      }

    }
  }


  /**
   * The default is already in milliseconds (30 minutes), even though the name says seconds.
   */
  private static long ndSessionIdleTimeOutSecs = 1800000; // defaults to 30 mins
  public static void setNdSessionIdleTimeOutSecs(String ndSessionIdleTimeOutSecs){
    try{
      // The input is in seconds and is stored in milliseconds. For example, "60" becomes 60000.
      // Input that cannot be parsed keeps the old value.
      NDSys.ndSessionIdleTimeOutSecs = Long.parseLong(ndSessionIdleTimeOutSecs) * 1000;
    }catch(Exception ex){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Keyword parsing fail for ndSessionIdleTimeOutSecs - ", ex);
    }
  }

  private static int maxFPCountInSession = 1000;

  public static int getMaxFPCountInSession() {
    return maxFPCountInSession;
  }

  public static void setMaxFPCountInSession(String maxFPCountInSession) {
    try{
      // Blank, "-" and "NA" mean keep the current value. Other input is parsed without trimming,
      // so a value with spaces around it fails and is logged.
      if (!("".equals(maxFPCountInSession.trim())) && !"-".equals(maxFPCountInSession.trim()) && !"NA".equals(maxFPCountInSession.trim())) {
        NDSys.maxFPCountInSession = Integer.parseInt(maxFPCountInSession);  
      }
    }catch(Exception ex){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setMaxFPCountInSession", "Keyword parsing fail for MaxFPCountInSession - ", ex);
    }
  }

  private static boolean runTimeUpgradationProgress = false;

  /**
   * Synchronized on the class, though it resets only the current thread's context fields.
   */
  public static synchronized void clearAllCalloutThreadLocalsInNoSQLDBCase(){
    NDTransactionManager.getContext().setTierStartTime(0L);
    NDTransactionManager.getContext().resetTierBackendName();
    NDTransactionManager.getContext().setTierBackendType(0);
    NDTransactionManager.getContext().resetBackendSubType();
  }

  public static void parseAndSetExecuteBatchFlag(String mode) {
    try {
      // Only 1 turns the flag on. Any other number, or input that cannot be parsed, turns it off.
      int value = Integer.parseInt(mode.trim());
      if (value == 1)
        enableExecuteBatch = true;
      else
        enableExecuteBatch = false;
    } catch (Exception ex) {
      if (bciTraceLevel > 1) {
        NDListener.logBCIError("NA", "Inalid Value provided for enableExecuteBatch flag in nd.conf. BCI will ignore this");
      }
      enableExecuteBatch = false;
    }
  }

  private static int bciUriMaxLength = 1024;

  public static void setBCIURIMaxLen(int bciUriMaxLength){
    NDSys.bciUriMaxLength = bciUriMaxLength;
  }

  /**
   * Limits how many bits of the timestamp go into the segment id before the shift.
   */
  static long timeStampMask = 274877906943L;

  /**
   * Builds a segment id by adding three parts: the fixed initial id, the masked timestamp shifted
   * left by seqNoDigits, and the masked sequence number.
   */
  public static String getSegmentFPId() {
    //Segment id = initial id + (masked time stamp shifted past the sequence bits) + masked local sequence
    long currTime = System.currentTimeMillis() - Server.originalCavEpochDiffTime;
    // Time is measured against originalCavEpochDiffTime, not cavEpochDiffTime, so ids follow the
    // original epoch offset even if the current one changes.
    final String segId = flowPathInstanceInitialID + ((currTime & timeStampMask) << (int) seqNoDigits)
        + (rSeq.incrementAndGet() & seqNumMask) + "";
    return segId;
  }

  /**
   * Keeps only the low 8 bits of the counter. For example, 300 & 255 = 44. Changing it without
   * changing seqNoDigits makes the sequence and time bits overlap.
   */
  static long seqNumMask = 255L;

  private static Long maxSeqNumberForEveryFlowpath = 10000L;
  public static Integer enableForcedFlowpathChainMode = 1;
  private static long totalNewFlowpathCount =0;
  public static String tierServerAppString;

  public static int bciTraceLevel;

  public static ClassLoader adminSerivceFactoryClassLoader = null;
}
