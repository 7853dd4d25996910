package com.dorrerio.ndutils;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Field;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Iterator;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import java.util.List;
import java.util.regex.Pattern;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Optional;
import com.dorrerio.commons.agent.impl.ConnectionInfo;
import com.sun.management.GarbageCollectionNotificationInfo;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ForkJoinTask;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;
import com.dorrerio.ndutils.plugins.NDPluginJarLoader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

//Do not change name of the methods of this file
@SuppressWarnings({"unchecked", "rawtypes"})
public class NDSysEx {
	
	// Upper bound on asynDataMap entries; checkAndRemoveAsyncDataBean prunes the map once its size
	// reaches this value. It is also the map's initial capacity, read once when the class
	// initialises, so a later setmaxAsyncDetailMapSize call changes only the prune threshold.
	public static int maxAsyncDetailMapSize = 1000000;
	// Countdown of how many more stack traces printSocketStackTrace logs before it turns
	// enableSocketStackTrace off again; it goes back to 100 whenever it runs out or the keyword is
	// parsed.
	public static int socketStackTraceSize = 100;
	public static String SPANNER_BACKEND_NAME = "SPANNER";
	// The three Spanner fields are filled together by fetchSpannerBackendName from segments 1, 3
	// and 5 of a database path. They stay null until a path with more than five segments is seen,
	// and because they are shared statics, the last path parsed on any thread wins.
	public static String SPANNER_PROJECT = null ;    //project name for spanner 
	public static String SPANNER_INSTANCE = null;   // instance name for spanner
	public static String SPANNER_DATABASE = null;   // database name for spanner
	// Written by parseAndSetEnableJdbcInterfaceCapturing, which also retransforms the JDBC classes
	// so already loaded classes pick up the new value.
	public static boolean isJdbcInterfaceCapturingEnabled = true; // this will be by default true 
	// Written by parseAndSetEnableJmsInterfaceCapturing, which retransforms the JMS classes after
	// changing it.
	public static boolean isJmsInterfaceCapturingEnabled = false;//by default its value should be false

	// Set from the first token of the keyword by setEnableSocketStackTrace, and cleared again by
	// printSocketStackTrace once socketStackTraceSize runs out.
	public static boolean enableSocketStackTrace = false;//by default its value should be false
	// Method name whose method id callInitMethod and callExitMethod use for the dummy entry and
	// exit records written around Undertow and Netty requests.
	private static final String DUMMY_METHOD_NAME = "JavaAgentProfiler.Dorrerio.BeginRequest";
	private static String dummyMethodName = DUMMY_METHOD_NAME;
	// Set to true only when setThreadIDInSeqblob parses the value 1.
	public static boolean dumpThreadIDInSeqBlob = false;
	// Written by both setEnableMergeThreadCallouts and setEnableMergeThreadsCallout; each maps 1
	// to true and any other integer to false.
	public static boolean enableMergeThreadCallouts = false;
	// Gates dumpStackTracedebug100Record; set from the first %20-separated token of the keyword by
	// setEnableCaptureDataOutsideTxn.
	public static boolean enableCaptureDataOutsideTxn = false;
	// Set from the second token of the same keyword; when true, dumpStackTracedebug100Record also
	// writes a "100" stack trace record.
	public static boolean dumpDebugRecord = false;


      // Play framework version as major and minor digits, e.g. 28 for 2.8. It is volatile because
      // findPlayVersionAtLoadTime and checkPlayVersion28OrAbove may write it from one thread while
      // request threads read it. playVersionCheck probes the request object only while this holds
      // -1, so with the starting value of 28 it returns 28 without probing.
      public static volatile int play_version = 28;
  
  // Becomes true only after findPlayVersionAtLoadTime has parsed a version from the Play runtime.
  public static volatile boolean isPlayVersionSetAtStartup = false;
	
	// Parsed by setThreadCalloutThresholdDDepth; a value that fails to parse leaves the previous
	// depth in place.
	private static int threadCalloutDepth = 0;
	// Only meaningful while enableChildFpFilter is true; setThresholdToDumpChildFp writes both,
	// and updates this one only for positive values.
	public static long thresholdToDumpChildFp = 0;
	public static boolean enableChildFpFilter = false;
	public static boolean gcMonitoringEnable=false;
	// Set from the optional second token of the GC notification keyword in
	// setEnableGcNotification.
	public static int alltrancThreadsMapThresholdValue = 10000;
	public static boolean isAutoDetectionOfThreadEnable = true;
	public static boolean enableUpdateContextInJMS = true;
	// Null means no logger type is configured; setLoggerType stores null for null, blank or "-"
	// input.
	public static String loggerType = null;

  /** Whether reactor support is enabled for external libraries */
  public static boolean enableReactorLibSupport = false;
	
	// Global instrumentation level as a bit mask: 16 (0x10), 32 (0x20), 64 (0x40), or 112 for all
	// three. The starting value 1 carries none of those bits until setInstrumentationLevelMethod
	// runs.
	private static byte instrumentationLevelMethod = 1;
	
	// Global level consulted by compareMethodInsrLevel when the request's own level does not
	// already cover the method.
	public static byte  getInstrumentationLevelMethod()
	{
		return instrumentationLevelMethod;
	}
	
	public static NDGlobalData globalData = new NDGlobalData();
	public static NDGlobalData getGlobalData() 
	{
		   return globalData;
	}
	
	// The message is enqueued only when the source-code configuration exists, a log queue exists,
	// the message is non-null, exception capture is enabled and the log buffer size is positive;
	// otherwise it is dropped silently. Configuration is tested for null first so the later calls
	// on it cannot throw.
	public static void addLogInBuffer(String message) {
		if(NDSourceCodeManager.configuration != null && getGlobalData().getLogQueue() != null && message != null && NDSourceCodeManager.configuration.isEnableExceptionCapture() && NDSourceCodeManager.configuration.getlogBufferSize() > 0) {
			getGlobalData().getLogQueue().enQueue(message);
		}
	}
	
	// Maps the user keyword 1..4 to the level bit masks 16, 32, 64 and 112. For example "3" gives
	// 64 and "4" gives 112, while "7" or "-1" fall to the default of 16. Text that is not a number
	// throws in parseInt and is caught, which also leaves 16.
	public static void setInstrumentationLevelMethod(String instrLevelMethod)
	{
		// -1 or any other key specified other than 1, 2 3                            will be consider Method Level Instrumentation
		// -2 is for Method Execution Time 
		// -3 is for Method Call Count
		// -4 for Method Call Count and Execution Time both
		
		try
		{
			// A null or non-numeric value throws here, before any branch runs, so the catch block
			// decides the level.
			int instrLevel= Integer.parseInt(instrLevelMethod);
			
			// Only the exact keywords 1 to 4 select a specific level; every other integer drops to
			// the else branch.
			if(instrLevel == 1)
				instrumentationLevelMethod = 16;
			else if (instrLevel == 2)
				instrumentationLevelMethod = 32;
			else if (instrLevel == 3)
				instrumentationLevelMethod = 64;
			else if(instrLevel == 4)
				instrumentationLevelMethod = 112;
			else 
			{
				instrumentationLevelMethod = 16;
			}
			
			// Traces the level chosen for the global field at BCI trace level above 2.
			if(NDSys.getBCITrace() > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setInstrumentationLevelMethod , instrumentationLevelMethod is-- "+instrumentationLevelMethod);
			
		}
		catch(Exception ex)
		{
			//in failure cases ,instr level is method
			instrumentationLevelMethod = 16;
			if(NDSys.getEnableBCIErrorlog() > 0 )
				NDListener.logBCIError(Server.TestRunIDValue,"setInstrumentationLevelMethod| Getting Exception: pass value by user" + instrLevelMethod);
		}
	}
	
	
	// Same mapping as setInstrumentationLevelMethod, but the level is written to the current
	// thread's transaction context rather than to the global field, so it applies only to the
	// request in progress. If getting the context throws, the context keeps its previous level and
	// the error is logged only when error logging is above 1.
	public static void setInstrLevelFromConf(int instrLevel)
	{
		// -1 or any other key specified other than 1, 2                           will be consider Method Level Instrumentation
		// -2 is for Method Execution Time 
		// -3 is for Method Call Count
		// -4 for Method Call Count and Execution Time both
		
		try
		{
			if(instrLevel == 1)
				NDTransactionManager.getContext().setInstrLevelMethod((byte) 16);
			else if (instrLevel == 2)
				NDTransactionManager.getContext().setInstrLevelMethod((byte) 32);
			else if (instrLevel == 3)
				NDTransactionManager.getContext().setInstrLevelMethod((byte) 64);
			else if(instrLevel == 4)
				NDTransactionManager.getContext().setInstrLevelMethod((byte) 112);
			else 
			{
				NDTransactionManager.getContext().setInstrLevelMethod((byte) 16);
			}
		}
		catch(Exception ex)
		{
			if(NDSys.getEnableBCIErrorlog() > 1 )
				NDListener.logBCIError(Server.TestRunIDValue,"setInstrLevelFromConf| Getting Exception: pass value by user" + instrLevel);
		}
    }
	
	/*
	 * Reads the trace field: bits 1-2 select request/response capturing,
	 * bits 3-6 select the instrumentation level of the request.
	 */
    public static void setInstrLevelFromNVHeader(String trace)
    {
    	// The trace value selects request or response capturing and one instrumentation level for
    	// the current request only; any parse failure leaves the context unchanged and is logged
    	// at error level above 1.
    	try
		{
    		if(NDSys.getBCITrace() > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setInstrLevelFromNVHeader , Trace field is " + trace);
    		
    		// A non-numeric trace header throws here, so none of the settings below are applied.
    		int traceField = Integer.parseInt(trace);
    		
    		boolean isRequestCapturing = NDSys.isKthBitSet(traceField,1);
    		boolean isResponseCapturing = NDSys.isKthBitSet(traceField,2);
    		// Each capture flag calls setTraceRequestFromCavNV in turn, so the later call
    		// overwrites the earlier one.
    		if(isRequestCapturing)
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(1);
    		if(isResponseCapturing)
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(2);
    		// When both flags are set this third call leaves the final value at 3, which combines
    		// request and response capturing.
    		if(isRequestCapturing && isResponseCapturing)
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(3);
    		
    		// The level bits are tested in order 3, 4, 5, 6 and the first bit found decides; if
    		// none is set, the context keeps its current level.
    		if(NDSys.isKthBitSet(traceField,3))
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 16);
    		else if(NDSys.isKthBitSet(traceField,4))
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 32);
    		else if(NDSys.isKthBitSet(traceField,5))
    		{
    			// Level 64 also forces request and response capturing on, overriding whatever the
    			// flags above chose.
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 64);
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(3);
    		}
    		else if(NDSys.isKthBitSet(traceField,6))
    		{
    			// Level 112 forces capturing to 3 in the same way as level 64.
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 112);
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(3);
    		}
    		
    		if(NDSys.getBCITrace() > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setInstrLevelFromNVHeader request capturing " + isRequestCapturing + "Response capturing"  + isResponseCapturing + " InstrLevel"+ NDTransactionManager.getContext().getInstrLevelMethod());
		}
		catch(Exception ex)
		{
			if(NDSys.getEnableBCIErrorlog() > 1 )
				NDListener.logBCIError(Server.TestRunIDValue,"setInstrLevelFromNVHeader| Getting Exception: pass value by user" + trace);
		}
    }

    /*
     * Returns false if the xml method trace level is less than or equal to the request
     * or global trace level, true otherwise.
     */
    public static boolean compareMethodInsrLevel( int mid)
    {
    	try
		{
    		// An out-of-range method id throws ArrayIndexOutOfBoundsException, which the catch
    		// turns into the same true result as a missing entry.
    		MethodPropProperties mobj = NDMethodManager.methodPropArrList[mid];
            
            if( mobj != null ) 
			{
    			// Coverage by either the request's level or the global level is enough. For
    			// example, a method level of 32 with request level 16 and global level 112 is
    			// covered because 32 <= 112.
    			if(mobj.getInstrLevel() <=  NDTransactionManager.getContext().getInstrLevelMethod() || mobj.getInstrLevel() <= getInstrumentationLevelMethod())
    			{
    				if(NDSys.getBCITrace() > 2 )
    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareMethodInsrLevel: "+ "method id -"+ mid + " xml method level is less than or equal to request tarce level- xml method trace level " +mobj.getInstrLevel() + " trace level  of request  "+ NDTransactionManager.getContext().getInstrLevelMethod() + "global trace request." + getInstrumentationLevelMethod());
    				return false;
    			}
    				
    			else
    			{
    				if(NDSys.getBCITrace() > 2 )
    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareMethodInsrLevel--" + "method id -"+ mid +"  xml method level is greater than  request tarce level- xml method trace level " +mobj.getInstrLevel() + " trace level  of request  "+ NDTransactionManager.getContext().getInstrLevelMethod() + " / global trace request."+getInstrumentationLevelMethod());
    			}
				 				
			}
            else
            {
            	if(NDSys.getBCITrace() > 2 )
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareMethodInsrLevel--"+ "method id -"+ mid + "method object is null" );
            }
          
		}
		catch(Exception ex)
		{
			if(NDSys.getEnableBCIErrorlog() > 1 )
				NDListener.logBCIError(Server.TestRunIDValue,"compareMethodInsrLevel| Getting Exception: pass method id:" + mid);
		}
    	
    	// Reached when the method's level is above both limits, when the array holds no entry for
    	// the id, or after an exception.
    	return true;
    }
    
    /*
     * mid:  method id
     * return : method instr level
     */
    public static byte getMethodLevelFromInstrMap(int mid)
    {   
    		// Looks up the method's full signature by id, then checks the instrumentation map
    		// first by that exact key and then by the name alone. For example, "com.a.B.run(I)V"
    		// is also tried as "com.a.B.run".
    		try
    		{
    			String fqm = NDHelper.mlookup.get(mid);
    			// Everything before the first '(' is the method name without its descriptor. A
    			// signature with no '(' makes indexOf return -1, substring throws, and the catch
    			// returns 16; the same happens when the lookup returns null.
    			String fqm_Method = fqm.substring(0, fqm.indexOf('(') );
    			
    			
    			// An exact signature entry takes priority over a name-only entry, so overloads can
    			// carry different levels.
    			if(NDInstrumentManager.currInstrMethodMap.get(fqm) != null)
    			{
    				if(NDSys.getBCITrace() > 2 )
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getMethodLevelFromInstrMap:  "+  "xml method trace level " +NDInstrumentManager.currInstrMethodMap.get(fqm) + " trace level  of request  "+ NDTransactionManager.getContext().getInstrLevelMethod());
    				return getInstrLevelFromMap( fqm );
    			}
    			else if(NDInstrumentManager.currInstrMethodMap.get(fqm_Method) == null)
    					return 16;
    			else
    			{
    				if(NDSys.getBCITrace() > 2 )
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getMethodLevelFromInstrMap--  "+  "xml method trace level " +NDInstrumentManager.currInstrMethodMap.get(fqm_Method) + " trace level  of request  "+ NDTransactionManager.getContext().getInstrLevelMethod());
    				return getInstrLevelFromMap(fqm_Method );
    			}
    		}
    		catch(Exception ex)
    		{
    			//in failure cases ,instr level is method
    			if(NDSys.getEnableBCIErrorlog() > 1 )
    				NDListener.logBCIError(Server.TestRunIDValue,"getMethodLevelFromInstrMap| Getting Exception: pass method id:" + mid);
    			// Any lookup failure counts as level 16, matching the default used elsewhere in
    			// this class.
    			return 16;
    		}
    }
    
    /*
     * fqm:  method name
     * return : method instr level
     */
    public static byte getInstrLevelFromMap(String fqm )
    {   
    	try
		{
    		 
    		// A missing key makes byteValue throw a NullPointerException, which the catch turns
    		// into 16.
    		byte instrField = NDInstrumentManager.currInstrMethodMap.get(fqm).byteValue();
    		
    		if(NDSys.getBCITrace() > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getInstrLevelFromMap , pass value is" + fqm + "level:" + instrField);
    		
    		// All three bits together give 112; otherwise the lowest set bit wins, in the order
    		// 0x10, 0x20, 0x40. For example, 0x60 gives 32, 0x30 gives 16, and 0 gives the default
    		// 16.
    		if((instrField & 0x10) != 0 && (instrField & 0x20) != 0 && (instrField & 0x40) != 0)
    			return 112;
    		else if ((instrField & 0x10) != 0)
                return 16;
    		else if((instrField & 0x20) != 0)
    			return 32;
    		else if((instrField & 0x40) != 0)
    			return 64;
    		else
    			return 16;
		}
		catch(Exception ex)
		{
			//in failure cases ,instr level is method
			if(NDSys.getEnableBCIErrorlog() > 1 )
				NDListener.logBCIError(Server.TestRunIDValue,"getInstrLevelFromMap| Getting Exception: pass method name:" + fqm);
			
			return 16;
		}
    }

	// Runs the command and returns everything it wrote to standard output as one string; any
	// failure prints the stack trace and returns "". Standard error is never read, only closed in
	// the finally block.
	public static String getCommandOutput(String command)
{
		try
		{
             // Runtime.exec(String) splits the command at whitespace, so arguments containing
             // spaces cannot be passed through this method.
             Process process = Runtime.getRuntime().exec(command);
             try {
         
             InputStream inputStream = process.getInputStream();
             BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
             String line = "";
             String output = "";
         
             // readLine drops line terminators, so the lines are joined with nothing between them;
             // output "a\nb" comes back as "ab".
             while((line = bufferedReader.readLine()) != null)
               output += line;
         
             // The process is waited for only after its output has been read to the end, and its
             // exit code is ignored.
             process.waitFor();
             return output;
             } finally {
               // All three process streams are closed whether reading succeeded or threw, so the
               // pipes are released either way.
               process.getInputStream().close();
               process.getErrorStream().close();
               process.getOutputStream().close();
             }
         }
		catch(Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
     } //method getCommandOutput()

	  
	 public static String getLoggerType() {
		return loggerType;
	}

	// Does nothing unless capture outside transactions is enabled. printSocketStackTrace then
	// applies its own flag, and a "100" record for the current thread is written only when
	// dumpDebugRecord is also set.
	public static void dumpStackTracedebug100Record(){

	   		try {

	   			if(isEnableCaptureDataOutsideTxn()) {
	   				
	   				if (NDSys.getBCITrace() > 2)
	   					NDListener.logBCITrace(Server.TestRunIDValue, "", "","dumping Stacktrace");

	   			        printSocketStackTrace();
	   					
		           if(dumpDebugRecord) {

		        	   if (NDSys.getBCITrace() > 2)
		   				NDListener.logBCITrace(Server.TestRunIDValue, "", "","dump 100 record ");

		           				// Builds the "100" record from the current thread's stack and
		           				// passes it to the data dispatcher.
		           				appendDebugRecordInFile(Thread.currentThread());
		           }
	   			}

			} catch(Exception ex) {
			// Errors from either step are logged only when error logging is above 1, and the
			// caller continues as if nothing happened.
			if(NDSys.getEnableBCIErrorlog() > 1 )
			NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","dumpStackTracedebug100Record","Exception occured -in dumpiing 100 record  ", ex);
			}
		}
	 
	 public static void setLoggerType(String loggerType) {
			// Null, blank or "-" all mean "no logger type" and store null; any other value is
			// stored exactly as given, without trimming.
			if(null == loggerType || "".equals(loggerType.trim()) || "-".equals(loggerType.trim())) {
				NDSysEx.loggerType = null;
			} else {
				NDSysEx.loggerType = loggerType;
			}
		}
	 


 	public static boolean isAutoDetectionOfThreadEnable() {
		return isAutoDetectionOfThreadEnable;
	}

    public static int getAlltrancThreadsMapThresholdValue() {
		return alltrancThreadsMapThresholdValue;
	}

	public static void setAlltrancThreadsMapThresholdValue(int alltrancThreadsMapThresholdValue) {
		NDSysEx.alltrancThreadsMapThresholdValue = alltrancThreadsMapThresholdValue;
	}
	
 	public static boolean isGcMonitoringEnable() {
		return gcMonitoringEnable;
	}


	public static void setGcMonitoringEnable(boolean gcMonitoringEnable) {
		NDSysEx.gcMonitoringEnable = gcMonitoringEnable;
	}

	public static long getThresholdToDumpChildFp() {
		return thresholdToDumpChildFp;
	}


	// Parses the child flowpath threshold. The filter is switched off first, so a null,
	// unparseable or non-positive value leaves it off. For example, "500" turns the filter on with
	// a threshold of 500, while "0" turns it off and keeps the previous threshold value.
	public static void setThresholdToDumpChildFp(String value) {

	    long threshold = 0;
	    // Cleared before parsing so that any failure below leaves the filter disabled rather than
	    // in its previous state.
	    enableChildFpFilter = false;

        try {
            if(null != value) {
                threshold = Long.parseLong(value);

                // Only a positive threshold is stored, so thresholdToDumpChildFp keeps its old
                // value whenever the filter ends up off.
                if(threshold > 0){
                    enableChildFpFilter = true;
                    thresholdToDumpChildFp = threshold;
                }
            }
        } catch(Exception e) {
            if(NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","setThresholdToDumpChildFp","Exception occured while parsing enableChildFPFilter keyword, value passed is ",e);
        }
    }


    public static boolean isEnableCaptureDataOutsideTxn() {
		return enableCaptureDataOutsideTxn;
	}


	// Logs the throwable's message when error logging is above 1 and then returns normally; unlike
	// handleExceptionInAsyncCallouts it does not rethrow, even though it declares Throwable.
	public static void handleExceptionInCallouts(Throwable throwableObj) throws Throwable {

		try {	
				// A null throwable only produces a trace line, gated by the error-log level, and
				// nothing else happens.
				if( null == throwableObj) {
					if(NDSys.getEnableBCIErrorlog() > 1 )
						NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning as Throwable object is found null");
						return;
				}
				if(NDSys.getEnableBCIErrorlog() > 1 )
					NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","handleExceptionInAsyncCallouts","Exception in Async Callout is : "+throwableObj.getMessage()+" "+throwableObj.getStackTrace());
				
				}catch(Exception e) {
					if(NDSys.getEnableBCIErrorlog() > 1 )
						NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","handleExceptionInAsyncCallouts","Exception handling exception object in callout",e);
				}
			}




	// The keyword holds one or two integers separated by an encoded space, "%20". For example,
	// "1%201" turns on both capture outside transactions and the debug record, while "1" sets only
	// the capture flag and leaves dumpDebugRecord unchanged.
	public static void setEnableCaptureDataOutsideTxn(String enableCaptureDataOutsideTxn) {
	
		try {
            
			// A literal "%20" decides between the two-token form and the single-integer form.
			int idx = enableCaptureDataOutsideTxn.indexOf("%20");
			
			if(-1 != idx){
				
				// split takes a regular expression, but "%20" contains no special characters, so
				// it matches the three characters literally.
				String arr[] = enableCaptureDataOutsideTxn.split("%20");
				
				// The first flag is assigned before the second token is parsed, so a bad second
				// token still leaves the first flag changed when the exception is caught.
				NDSysEx.enableCaptureDataOutsideTxn = Integer.parseInt(arr[0]) == 1;
				// When "%20" is the last thing in the value, split drops the trailing empty token
				// and arr[1] throws; the catch logs it.
				dumpDebugRecord = Integer.parseInt(arr[1]) == 1;

			}else
			{
				// Without a separator the whole value is the capture flag, and only the value 1
				// turns it on.
				NDSysEx.enableCaptureDataOutsideTxn = Integer.parseInt(enableCaptureDataOutsideTxn) == 1;
			}
			
			
			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Value set for keyword enableCaptureDataOutsideTxn" + NDSysEx.enableCaptureDataOutsideTxn +" Value for dumping Debug record  "+ dumpDebugRecord);
            
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, " NDSysEx", "setEnableCaptureDataOutsideTxn" , "Exception occured while parsing enableCaptureDataOutsideTxn keyword, value passed is ", e);

        }


	}


	// Maps the hash code of a future, callback or command object to the AsyncDataBean captured
	// when its callout started. updateAsyncMap inserts entries, the end handlers remove them, and
	// checkAndRemoveAsyncDataBean prunes the oldest half once the size limit is reached. Two
	// different objects with equal hash codes share one slot.
	public static ConcurrentHashMap<Integer, AsyncDataBean> asynDataMap = new ConcurrentHashMap<Integer, AsyncDataBean>(maxAsyncDetailMapSize);

// Maps a prepared statement object to its SQL text. The keys are held weakly, so an entry goes
// away once its statement is garbage collected, and the map is wrapped for synchronized access
// from many threads.
public static Map<Object,String> queryMap = Collections.synchronizedMap(new WeakHashMap<Object,String>());
  // Undertow request handler classes already retransformed, so a class is not retransformed repeatedly.
  public static Map<String, Object> UnderTowClassMap = Collections.synchronizedMap(new WeakHashMap<String, Object>());
public static Set<String> underTowSet = new HashSet<String>();


	// Only the integer 1 enables merging; any other integer disables it, and text that is not a
	// number leaves the current value unchanged.
	public static void setEnableMergeThreadCallouts(String value){
		
		try {
			
			enableMergeThreadCallouts = Integer.parseInt(value) == 1;

			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","setEnableMergeThreadCallouts : value for enableMergeThreadCallouts is "+  enableMergeThreadCallouts);
			
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, " NDSysEx", "setEnableMergeThreadCallouts" , "Exception occured while parsing enableMergeThreadCallouts keyword, value passed is "+ value, e);
		}
	}

	// Same parsing rule as setEnableMergeThreadCallouts, applied to dumpThreadIDInSeqBlob.
	public static void setThreadIDInSeqblob(String value){
		
		try {
			
			dumpThreadIDInSeqBlob = Integer.parseInt(value) == 1;

			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","setThreadIDInSeqblob : value for dumpThreadIDInSeqBlob is "+  dumpThreadIDInSeqBlob);
			
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, " NDSysEx", "setThreadIDInSeqblob" , "Exception occured while parsing dumpThreadIDInSeqBlob keyword, value passed is "+ value, e);
		}
	}
	
	
	public static boolean isEnableMergeThreadCallouts() {
		return enableMergeThreadCallouts;
	}

	
	// Delegates to java.lang.instrument.Instrumentation.getObjectSize, which gives the JVM's
	// approximate shallow size of the object and does not follow its references.
	public static long getObjectSize(Object obj) {
		
		return NDSys.instrumentation.getObjectSize(obj);
	}

    // The new limit is not range-checked and becomes the prune threshold from the next insert on.
    // A parse failure is logged regardless of the error-log level and keeps the old limit.
    public static void setmaxAsyncDetailMapSize(String maxAsyncMapSize) {
		try {
			int value = Integer.parseInt(maxAsyncMapSize);
			maxAsyncDetailMapSize = value;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setmaxAsyncDetailMapSize","Error in setting size of Async detail map size ", e);
		}
	}

     // Logs the current thread's context at BCI trace level above 5 only; it changes nothing.
     public static void showContext(){
			if(NDSys.getBCITrace() > 5 ) 
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDSysEx: AsyncContextImpl method called ,Context Object is:"+NDTransactionManager.getContext());
	 }

	// Reads host and port from the URL-like object through its public getHost and getPort methods
	// and uses its toString as the URL. It then returns the tier call transaction id from
	// handleHTTPAsyncBackendCall, or null if reflection fails.
	public static String handleJdkHttpClientBackendCall(long startTime, long startTimeInNano , Object urlObj){

		String host = null;
		String url = null;
		int port = -1;
		String tierCalltrxID = null;

		try{

			Method getHost = urlObj.getClass().getMethod("getHost");

			host = ((String)getHost.invoke(urlObj)) ;

			Method getPort = urlObj.getClass().getMethod("getPort");

			// Method.invoke boxes a primitive int return value, so the cast to Integer works
			// whether the method is declared to return int or Integer.
			port = ((Integer)getPort.invoke(urlObj)) ;

			url = (urlObj.toString());


			// The URL is never null here, so handleHTTPAsyncBackendCall uses it rather than the
			// host as the resource URL.
			tierCalltrxID = handleHTTPAsyncBackendCall(startTime , startTimeInNano , host , port , url , null);

			return tierCalltrxID;

		}catch(Exception e){

			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","handleJdkHttpClientBackendCall","Exception Occured while getting HOST ,PORT ,URL: ",e);
		}
		return null;
	}

	// Only the value 1 enables context updates in JMS; a parse failure is logged at error level
	// above 0 and keeps the old value.
	public static void setEnableUpdateContextInJMS(String value){
		try {
			enableUpdateContextInJMS = Integer.parseInt(value) == 1;
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setEnableUpdateContextInJMS", "Error in setEnableUpdateContextInJMS ", e);
		}
	}

	// Reads the target host and port from getTarget() and the request URI from
	// generateRequest().getRequestLine().getUri(), all through reflection. If the target is null,
	// the host stays null and the port -1. If the request is null, the URL stays null and the host
	// becomes the resource URL downstream.
	public static String handleHttpAsyncRequestProducerObject(long startTime, long startTimeInNano, Object asyncRequestProducerobj) {
		
		String httpHost = null;
		String url = null;
		int httpPort = -1;
		String tierCalltrxID = null;

		try{
			
			Method getTarget = asyncRequestProducerobj.getClass().getMethod("getTarget");
			
			Object httpHostObj = getTarget.invoke(asyncRequestProducerobj);
			
			if(null != httpHostObj)
			{
				Method getHostName = httpHostObj.getClass().getMethod("getHostName");
				
				httpHost = (String)getHostName.invoke(httpHostObj);
				
				Method getPort = httpHostObj.getClass().getMethod("getPort");
				
				httpPort = (Integer)getPort.invoke(httpHostObj);
			}
			
			// generateRequest is invoked on the producer object itself to reach the request line,
			// since the URI is taken from the request it produces.
			Method getRequest = asyncRequestProducerobj.getClass().getMethod("generateRequest");
			
			Object obj = getRequest.invoke(asyncRequestProducerobj);
			
			if(null != obj)
			{
				Method getRequestLine = obj.getClass().getMethod("getRequestLine");
				obj = getRequestLine.invoke(obj);
				if(null != obj)
				{
					Method getUri = obj.getClass().getMethod("getUri");
					url = (String)getUri.invoke(obj);
				}
			}
			
			// Every value read above, including any left null or -1, is passed on; null is
			// returned only if an exception interrupts the reflection.
			tierCalltrxID = handleHTTPAsyncBackendCall(startTime , startTimeInNano , httpHost , httpPort , url , null);
			return tierCalltrxID;
		}
    	catch(Exception e)
    	{
			if(NDSys.getEnableBCIErrorlog() > 0) 
			NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","handleHttpAsyncRequestProducerObject","Exception Occured while getting HOST ,PORT ,URL: " , e);
    	}
		return null;
	}


	// Registers a Kafka send as a backend callout of type 23 and returns the tier call transaction
	// id, or null when the flowpath conditions fail or an exception occurs.
	public static String handleHTTPAsyncKafkaBackendCall(long startTime, long startTimeInNano, String remoteAddress, String topicName, Object callback)
	{
		String tierCalltrxID = null;

		// The validity check runs first, so nothing is recorded outside a flowpath that should be
		// captured.
		boolean isValidCondition = NDSys.validateCondition();
		if(!isValidCondition)
		{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPAsyncKafkaBackendCall called. Returning as conditions are failed.");
			return tierCalltrxID;
		}

		try
		{
			// The backend name combines the fixed vendor "KAFKA" with the remote address and
			// topic.
			String backendname = NDBackendManager.generateJMSBackendName("KAFKA", remoteAddress, topicName);

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx| handleHTTPAsyncKafkaBackendCall | Start Time  : " + startTime + ", Start Time in NANO : " + startTimeInNano + "topicName is -" +  topicName + " ,remoteAddress : " + remoteAddress +  ", Backend name : " + backendname);

			// Stores the backend name, the start times and type 23 in the thread locals; the tier
			// call transaction id is read from there immediately afterwards.
			NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 23);
			tierCalltrxID = NDSys.getTierCallTrxId();

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPAsyncKafkaBackendCall called. tierCalltrxID: " + tierCalltrxID);

			// With a callback present, the callback's class is added to the Kafka producer entry
			// map and then retransformed. The order matters: the retransformation runs with the
			// map already holding the class name.
			if(callback != null)
			{
				try
				{
					NDEntryPointsProcessor.addOrRemoveFromMaps("KafkaCallback",
							1, callback.getClass().getName(),
							NDClassTypeConfig.KafkaProducerClassEntryMap);
					NDSys.instrumentation.retransformClasses(callback.getClass());
				}
				catch (Exception e)
				{
					// A retransformation failure is only logged; the transaction id obtained above
					// is still returned.
					if(NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHTTPAsyncKafkaBackendCall", "Exception occurred while retransforming callback class ", e);
				}
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHTTPAsyncKafkaBackendCall", "Exception occured while handling Asynchronous backend kafka callout ", e);
			return null;
		}
		return tierCalltrxID;
	}

	// Builds "100,<trxId>,<frames>" in the context's reusable StringBuilder, copies it byte by
	// byte into the context's byte buffer followed by '\n', and hands that many bytes to the data
	// dispatcher. The thread argument is not read; the trace always comes from the current thread.
	public static void appendDebugRecordInFile(Thread thread)
	{
		try
		{
			StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
			// The StringBuilder belongs to the context and is reused, so it is emptied before the
			// new record is written.
			sb.setLength(0);
			sb.append("100").append(",");
			sb.append(NDSys.getTrxId()).append(",");
			// If no trace could be built, this returns null, and append then writes the text
			// "null".
			String stacktrace = printStacktraceforThread();
			sb.append(stacktrace);

			byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
			int len = sb.length();
			// Truncates to leave one byte for the newline. For example, with a 1024-byte buffer a
			// 1500-character record keeps 1023 characters, the newline goes to index 1023, and
			// 1024 bytes are dispatched.
			if (len >= byteRecord.length)
				len = byteRecord.length - 1;// minus 1 for \n

			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx:  appendDebugRecordInFile ,Dumping 100 Record  length: " + sb.length());
			if(NDSys.getBCITrace() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx:  appendDebugRecordInFile ,Dumping 100 Record : " + sb.toString());
			
			int j = 0;
			// Casting a char to byte keeps only its low 8 bits, so characters outside Latin-1 are
			// not copied unchanged; j counts the bytes written.
			for (int i = 0; i < len; i++, j++)
				byteRecord[i] = (byte) sb.charAt(i);
			// After the loop, j equals len, so the increment makes it cover the newline as well.
			byteRecord[len] = '\n';
			j++;

			// The dispatcher handles writing the record out
			NDDataDispatcher.dumpData(byteRecord, j);
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "appendDebugRecordInFile", "Exception occured in dumping Debug record", e);
		}
	}

	// Joins every frame's toString, each followed by ':', into one line. Frames for getStackTrace
	// and for this method itself are included. Null is returned only when there are no frames or
	// an exception occurs.
	public static String printStacktraceforThread()
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			StackTraceElement[] stk = Thread.currentThread().getStackTrace();
			for (StackTraceElement stacktrace : stk)
			{
				sb.append(stacktrace.toString());
				sb.append(":");
			}

			if(sb.length() <= 0)
				return null;
			else
				return sb.toString();
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "printStacktraceforThread", "Exception occured ", e);
		}
		return null;
	}

	// Logs the current thread's stack and transaction context while enableSocketStackTrace is on,
	// counting down socketStackTraceSize. For example, with a size of 3, three calls log: the
	// first two decrement to 2 and 1, and the third resets the size to 100, clears the flag and
	// still logs its trace. The output goes through logBCIError regardless of the error-log level.
	public static void printSocketStackTrace()
	{
		try
		{
			if(isEnableSocketStackTrace())
			{
				// The countdown stops at 1 instead of 0, so the configured size equals the number
				// of traces logged.
				if(socketStackTraceSize > 1)
				{
					socketStackTraceSize--;
				}
				else
				{
					// Resetting to 100 here means the next enable without an explicit count starts
					// from 100 again.
					socketStackTraceSize = 100;
					enableSocketStackTrace=false;
				}
				StringBuilder sb = new StringBuilder();
					StackTraceElement[] stk = Thread.currentThread().getStackTrace();
				for (StackTraceElement stacktrace : stk)
				{
					sb.append(stacktrace.toString());
					sb.append("\n");
				}
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "printStackTrace", "This is not exception/error,Capturing Thread StackTrace for debugging ---   \n  " + sb.toString() + "\nTransaction context : " + NDTransactionManager.getContext().toString());
			}
		}
		catch(Exception ex)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "printStackTrace", "excpetion in printSocketStackTrace", ex);
		}
	}
	// The value is "<flag>" or "<flag>%20<count>". For example, "1%2010" enables 10 traces and "1"
	// enables the default 100. The flag is applied and the count reset before the second token is
	// parsed, so a bad count leaves tracing on with 100.
	public static void setEnableSocketStackTrace(String value)
	{
		try
		{
			String[] valueParts = value.split("%20");
			// split always returns at least one element, so this holds even for an empty value;
			// parseInt on "" then throws and the catch logs it.
			if(valueParts.length >= 1)
			{
				enableSocketStackTrace = Integer.parseInt(valueParts[0]) == 1 ? true:false;
				socketStackTraceSize = 100;
			}

			if(valueParts.length >= 2)
			{
				socketStackTraceSize = Integer.parseInt(valueParts[1]);
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setEnableSocketStackTrace", "Error in parsing keyword setEnableSocketStackTrace  ", e);
		}
	}	
	public static boolean isEnableSocketStackTrace()
	{
		return enableSocketStackTrace;
	}

	// Registers an async HTTP callout of type 1 and returns its tier call transaction id, or null
	// when the flowpath conditions fail or an exception occurs. The URL, or the host when the URL
	// is null, becomes the resource whose id is stored as the tier backend URL.
	public static String handleHTTPAsyncBackendCall(long startTime, long startTimeInNano, String host, int port, String url, String methodName)
	{
		String tierCalltrxID = null;

		boolean isValidCondition = NDSys.validateCondition();
		if(!isValidCondition)
		{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApacheHTTPBackendCall called. Returning as conditions are failed.");
			return tierCalltrxID;
		}

		try
		{
			// The host is the fallback resource when the client gives no URL.
			String backendResourceURL = host;

			if (null != url)
			{
				backendResourceURL = url;
			}

			long resourceID = 0;
			// The context's SQL StringBuilder is borrowed as scratch space and emptied before and
			// after use, so other users of the same buffer never see leftover URL text.
			StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
			sbb.setLength(0);
			Encoding.escapeHTML(sbb, backendResourceURL);

			String escapeURL = sbb.toString();

			// The escaped URL is turned into a numeric resource id, and that id, not the text, is
			// what the transaction stores.
			resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
			sbb.setLength(0);
			//add this resource id into transaction's backend URL
			NDTransactionManager.getContext().setTierBackendURL(resourceID);

			// The backend name is the generated HTTP name with the prefix "HTTP_".
			String backendname = "HTTP_" + NDBackendManager.generateHttpBackendName(url, host, port, methodName);

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx| handleHTTPAsyncBackendCall | Start Time  : " + startTime + ", Start Time in NANO : " + startTimeInNano + ", Host :" + host + ", Port : " + port + " ,URL : " + url +  ", Backend name : " + backendname + ", resourceID : " + resourceID);

			// Type 1 marks an HTTP backend; the thread locals saved here are what later start
			// hooks read through getTierBackendName and getTierStartTime.
			NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1);
			tierCalltrxID = NDSys.getTierCallTrxId();

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPAsyncBackendCall called. tierCalltrxID: " + tierCalltrxID);
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHTTPAsyncBackendCall", "Exception occured while handling Asynchronous backend callout ", e);
			return null;
		}
		return tierCalltrxID;
	}

	/**
	 * Processes the start of an async tier callout, using the hash code of the "future" held by the wrapper object.
	 * @param futureWrapperObj , object holding the "future" field.
	 * @param fqm , Fully Qualified Method.
	 */
	public static void processAsyncTierCalloutStart(Object futureWrapperObj,String fqm)
	{
		// Stays -1 when the wrapper has no "future" field or the field is null. updateAsyncMap
		// then stores nothing for it, although a start record is still appended, so no end hook
		// can match this callout.
		int objHashCode=-1;

		try 
		{
			// getDeclaredField looks only at the wrapper's own class, not at its superclasses.
			Field future =futureWrapperObj.getClass().getDeclaredField("future");
			future.setAccessible(true);
			Object futureObj=future.get(futureWrapperObj);
			if(null != futureObj)
			{
				// Calling hashCode reflectively gives the same value as futureObj.hashCode(); that
				// value is the key later used by the end hooks.
				Method getAsyHashCode = futureObj.getClass().getMethod("hashCode");
				objHashCode =(Integer)getAsyHashCode.invoke(futureObj);			
			}
					
		}
		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncTierCalloutStart", "Exception Occured While handling FutureWrapper object", e);
		}
		// Runs even after a reflection failure, using the -1 default.
		processAsyncTierCallStart(objHashCode,fqm);
	}

	// A null object writes no start record at all, unlike the int overload given a hash code of
	// -1.
	public static void processAsyncTierCallStart(Object obj, String fqm) {
		if(obj == null) return;
		processAsyncTierCallStart(obj.hashCode(), fqm);
	}

	// Writes the async start record for the current tier callout and keys its AsyncDataBean by
	// objHashCode. The callout thread locals are cleared afterwards on every path that passes the
	// start check.
	public static void processAsyncTierCallStart(int objHashCode, String fqm) {
		try 
		{
			// Checks the async start condition; when it fails, nothing is recorded and the thread
			// locals are left untouched.
			boolean isValidStartCondition = NDSys.validateAsyncStartCondition();
			if (!isValidStartCondition) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"processAsyncTierCalloutStart called. Returning as conditions are failed.");
				}
				return;
			}

			String backendName = NDTransactionManager.getContext().getTierBackendName();

			// Passes the backend name to NDSys.showStackTrace before the backend id is looked up.
			NDSys.showStackTrace(backendName);
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Generated vector for HTTP Callout is " + backendName);
			// Returns the numeric id for the backend name, writing the backend's meta record when
			// required.
			int backendId = NDSys.getIDAndDumpBackendMetaRecord(backendName);

			// The tier start time is moved onto the same epoch as the flowpath and made relative
			// to the flowpath's start. For example, a tier start of 9000, an epoch difference of
			// 2000 and a flowpath timestamp of 6500 give 500.
			long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime
					- NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			int mid = NDHelper.getMethodId(fqm);

			int statusCode = 0;  

			AsyncDataBean asyncDataBean = asynDataMap.get(objHashCode);

			boolean isMapUpdated;

			// A failed marker means exitOnFailedCall recorded this hash code before start
			// processing ran. The start record is then written with status -1 and the marker is
			// removed, so no bean is left waiting for an end hook.
			if (null != asyncDataBean && asyncDataBean.isFailed())
			{
				statusCode = -1;
				isMapUpdated = true;
				asynDataMap.remove(objHashCode);
			} else {
				// A subtype of -1 is written as "-" in the start record.
				isMapUpdated = updateAsyncMap(objHashCode, backendId, relativeStartTime, -1);
			}

			// A hash code that was already mapped gives false, so a future reused across several
			// async stages produces only one start record.
			if (isMapUpdated) {
				appendAsyncCallOutStartInfoIn4Record(backendId, NDTransactionManager.getContext().getTierBackendType(),
						-1, relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), statusCode, 1, mid);
			}
			// Clears the callout thread locals once the start has been recorded or skipped, so the
			// next callout on this thread starts from empty values.
			NDSys.clearAllCalloutThreadLocals();
		} 
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncTierCalloutStart",
						"Exception Occured While handling Asynchronous callout Start", e);
		}
	}

	// Shortcut for the complete case that always counts the future as completed.
	public static void processAsyncCalloutEndCompleteCase(int hashCode, Object obj, String fqm) {
		processAsyncCalloutEndCompleteCase(hashCode, true, obj, fqm);
	}

	// Finishes a callout that completed normally. It reads an HTTP status code when the result is
	// an Apache BasicHttpResponse or an okhttp3 Response, records the duration and success in the
	// backend statistics, may write the end record, and removes the map entry. Any other result
	// type keeps status 0.
	public static void processAsyncCalloutEndCompleteCase(int hashCode, boolean isCompleted, Object obj, String fqm) {
		int statusCode = 0;
		try 
		{
			// Keys of 0 or below are never stored by updateAsyncMap, so there is nothing to look
			// up.
			if (hashCode <= 0) {
				if (NDSys.bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"Since Hash Code was found 0 or less than 0 ,So returning from processAsyncCalloutEndCompleteCase ....");
				return;
			}
			if (NDSys.bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Hash Code of Future at completed : " + hashCode + " Flag Value : " + isCompleted);
			AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
			// Without a start entry, or when isCompleted is false, the call does nothing and
			// leaves the map as it is.
			if (null != asyncDataBean && isCompleted) {

				try
				{
					// The result type is matched by class name and read through reflection, so
					// neither HTTP client library has to be present for this class to load.
					if(obj.getClass().getName().contains("org.apache.http.message.BasicHttpResponse"))
					{
						Method getStatusLine = obj.getClass().getMethod("getStatusLine");
						obj = getStatusLine.invoke(obj);
						if (null != obj)
						{					
							Method getStatusCode = obj.getClass().getMethod("getStatusCode");
							statusCode = (Integer) getStatusCode.invoke(obj);
						}
					}
					else if(obj.getClass().getName().contains("okhttp3.Response"))
					{

						// okhttp3's Response exposes its status through code() rather than through
						// a status line.
						Method getStatusCode = obj.getClass().getMethod("code");
						statusCode=(Integer) getStatusCode.invoke(obj);	
					}

				} 
				catch (Exception e) 
				{
					if (NDSys.getEnableBCIErrorlog() > 0)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncCalloutEndCompleteCase",
								"Exception occured while getting status code ", e);
				}

				if (NDSys.bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Status Code at processAsyncCalloutEndCompleteCase : " + statusCode);
				// Converts nanoseconds to milliseconds with three decimals: the value is truncated
				// to whole microseconds and then divided by 1000. For example, 12,345,678 ns
				// becomes 12345 µs and then 12.345 ms.
				double duration = (double)(System.nanoTime() - asyncDataBean.getStartTimeInNano());
				duration = (long)(duration / 1000.00) / 1000.00;	
				int mid = NDHelper.getMethodId(fqm);
				// The status code indexes the configured error-code table; a status that is not
				// flagged there counts as success. Both branches update the same backend
				// statistics, differing only in the success flag.
				boolean isSuccess = false;

				//status codes not flagged as error codes are treated as success
				if(!NDBTManager.arrErrorCodes[statusCode])
				{
					isSuccess = true;
					NDBackendMonitor.updateBackendMonitoringData(asyncDataBean.getBackendName(), duration, isSuccess);
				}
				else
				{
					NDBackendMonitor.updateBackendMonitoringData(asyncDataBean.getBackendName(), duration, isSuccess);
				}

				// The end record is written only when the parent logs its complete flowpath or one
				// of the duration thresholds is reached; the statistics above are updated
				// regardless.
				if(checkToDumpAsyncChildCallout(asyncDataBean))
					NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, statusCode, duration, 1, mid);
				
				// Removing the entry after handling means a second completion with the same hash
				// code finds nothing and does nothing.
				asynDataMap.remove(hashCode);
			}
		} 
		catch (Exception e) 
		{
			// The entry is also removed when handling fails, so a broken callout does not stay in
			// the map until pruning.
			asynDataMap.remove(hashCode);
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncCalloutEndCompleteCase",
						"Exception occured while handling Complete case ");
		}
	}	

	public static void handleTcpBackendName(String socketAddress, long startTime, long startTimeInNano) {
		try {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"handleTcpBackendName called. socketAddress=" + socketAddress + " LogCompleteFlowPath= "
								+ NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= "
								+ NDSys.currentTestRun + ", LocalTestRun= "
								+ NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID="
								+ NDTransactionManager.getContext().getTrxId());

			boolean isValidCondition = NDSys.validateCondition();
			if (!isValidCondition) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"handleTcpBackendName called. Returning as conditions are failed.");
				return;
			}

			// A start time of 0 means no start was captured for this call, and a null address has
			// nothing to parse, so both return early.
			if (startTime == 0 || socketAddress == null) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"handleTcpBackendName called. Returning as startTime is found 0. LogCompleteFlowPath= "
									+ NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= "
									+ NDSys.currentTestRun + ", LocalTestRun= "
									+ NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID="
									+ NDTransactionManager.getContext().getTrxId());
				return;
			}
				
			String host = "";
			int port = 0;
			try {			
				String[] hostAndPort;
				// With a '/', only the text after the first '/' is split at ':'.
				if (socketAddress.contains("/")) {
					String[] slashParts = socketAddress.split("/");
					hostAndPort = slashParts[1].split(":");
				} else {
					hostAndPort = socketAddress.split(":");
				}
				host = hostAndPort[0];
				// If the port is missing or not a number, this throws, and the catch keeps host as
				// set so far and port 0.
				port = Integer.parseInt(hostAndPort[1]);

			} catch (Exception ex) {
				// This message is logged regardless of the error-log level, and the callout is
				// still registered with whatever host and port were parsed.
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleTcpBackendName",
						"Number format exception is coming ", ex);
			}
			
			// Called even after a parse failure, in which case the host may be "" and the port 0.
			NDSys.handleSocketBackendCall(startTime, startTimeInNano, host, port);
			     
		} catch (Exception ex) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleTcpBackendName",
						"Ignoring current TCP_Net Callout, due to exception coming.", ex);
		}
	}

	// Shortcut for the failed case that always counts the future as completed.
	public static void processAsyncCalloutEndFailedCase(int hashCode, Throwable throwableObj, String fqm) {
		processAsyncCalloutEndFailedCase(hashCode, true, throwableObj, fqm);
	}

	// Finishes a callout that failed. It records the failure in the backend statistics and the
	// exception statistics, writes the end record with status -1 when the dump check allows it,
	// and removes the entry.
	public static void processAsyncCalloutEndFailedCase(int hashCode, boolean isCompleted, Throwable throwableObj, String fqm) {
		try
		{

			if (hashCode <= 0) {
				if (NDSys.bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"Since Hash Code was found 0 or less than 0 ,So returning from processAsyncCalloutEndFailedCase....");
				return;
			}
			if (NDSys.bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Hash Code of Future at Failed : " + hashCode + " Flag Value : " + isCompleted);
			AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
			// Failed markers placed by checkAndPutInMap are skipped here; they carry no backend
			// data and are consumed by the start hook instead.
			if (null != asyncDataBean && isCompleted && !asyncDataBean.isFailed) {

				double duration = (double)(System.nanoTime() - asyncDataBean.getStartTimeInNano());
				duration = (long)(duration / 1000.00) / 1000.00;

				int mid = NDHelper.getMethodId(fqm);
				NDBackendMonitor.updateBackendMonitoringData(asyncDataBean.getBackendName(), duration, false);

				// Exception statistics are attributed to the parent's backend id, sequence number
				// and backend types captured at start, not to the current thread's context.
				NDExceptionStats.handleExceptionParameters(asyncDataBean.getStartTime(), throwableObj, asyncDataBean.getParentBackendId(), asyncDataBean.getParentSeqNumber(), asyncDataBean.getBackendType(), asyncDataBean.getBackendSubType(), true);

				if(checkToDumpAsyncChildCallout(asyncDataBean))
					NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, -1, duration, 1, mid);

				asynDataMap.remove(hashCode);
			} 
		}
		catch (Exception e)
		{
			asynDataMap.remove(hashCode);
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncCalloutEndFailedCase",
						"Exception occured while handling Complete case ");

		}
	}
	
	// Decides whether an async end record should be written. It is written when the parent logs
	// its complete flowpath, when the callout lasted at least the slow threshold, or when the time
	// from the parent flowpath's start to now reaches that threshold. For example, with a
	// threshold of 3000, a 120 ms callout that ends 3500 ms after the parent started passes the
	// last check. Any exception gives false.
	public static boolean checkToDumpAsyncChildCallout(AsyncDataBean asyncDataBean) 
	{
		if (NDSys.getBCITrace() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkToDumpAsyncChildCallout, value of LogCompleteFlowPath is : " + asyncDataBean.isParentLogCompleteFlowPath());
		
		try {
			// Milliseconds with three decimals, computed the same way as in the end handlers.
			double totalCalloutDuration = System.nanoTime() - asyncDataBean.getStartTimeInNano();   
		      totalCalloutDuration = (long)(totalCalloutDuration / 1000.00) / 1000.00;
			      
		    // Measured on the same epoch as relativeStartTime, so it is the callout's end relative
		    // to the parent flowpath's start.
		    double relativeCalloutEndDuration = System.currentTimeMillis() - Server.cavEpochDiffTime  - asyncDataBean.getParentFPStartTime();
		     
		    if(asyncDataBean.isParentLogCompleteFlowPath())
		    {
		    	return true;
		    }
		    if(checkThresholdToDumpCallout(totalCalloutDuration))
			{
		    	return true;
			}
		    else if(checkThresholdToDumpCallout(relativeCalloutEndDuration))
			{
		    	return true;
			}  
		} catch (Exception e) {
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkToDumpAsyncChildCallout", "Exception occured while checking to dump async child callout", e );
		}

		return false;
	}

  // Compares a duration against the slow threshold taken from the current thread's business
  // transaction, or from the default configuration, or 3000 if neither exists. A duration equal to
  // the threshold counts as slow, and an exception gives false.
  public static boolean checkThresholdToDumpCallout(double duration)
  {
    int slowThresold = 3000;

    try
    {
      // Reads the context of the thread that calls this method, which for an end hook may be the
      // thread that completed the callout rather than the one that started it.
      if(null != (NDTransactionManager.getContext().getBTObj()))
      {
        slowThresold = NDTransactionManager.getContext().getBTObj().getThresholds().getSlowThresholds();
      }
      else if(null != (NDBTConfigModel.default_threshold))
      { 
        slowThresold = NDBTConfigModel.default_threshold.getThresholds().getSlowThresholds();
      }

      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","checkThresholdToDumpCallout Threshold is  : " + slowThresold + " Current duration : " + duration);  

      if(duration < slowThresold)
        return false;
      else
        return true;
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkThresholdToDumpCallout", "Exception occured while checking threshold to dump async child callout", e); 
    }
    return false;
  }

  // An unparseable depth is ignored without logging, and the previous depth stays in effect.
  public static void setThreadCalloutThresholdDDepth(String depth)
  {
    try
    {
     threadCalloutDepth  = Integer.parseInt(depth);
    }
    catch(Exception e)
    {
    }
  }

  public static int getThreadCalloutThresholdDepth()
  {
   return threadCalloutDepth;
  }

  // Logs the exception, when error logging is above 1, and then always rethrows the same throwable
  // from the finally block, so the instrumented code still sees the original exception.
  public static void handleExceptionInAsyncCallouts(Throwable throwableObj) throws Throwable
  {
    try
    {
      if(null == throwableObj)
      {
        if(NDSys.bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Returning as Throwable object is found null");

        return;
      }
      else if(NDSys.getEnableBCIErrorlog() > 1)
      {
        // Arrays.toString prints every stack frame, so the log shows the full trace rather than an
        // array reference.
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleExceptionInAsyncCallouts", "Exception in Async Callout is : " + throwableObj.getLocalizedMessage() + " "  + Arrays.toString(throwableObj.getStackTrace()));
      }
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleExceptionInAsyncCallouts", "Exception handling exception object in callout", e);
    
    }
    finally
    {
      // Because the throw is in finally, it also runs after the early return for a null throwable.
      throw throwableObj;
    }
  }
  
  // Copies everything the end record needs from the current thread's context into a new bean, so
  // the end handler can run on another thread without the parent context. startTimeInNano is used
  // for the duration and startTime for pruning and exception statistics.
  public static AsyncDataBean newAsyncDataBeanInstance(int backendId, long relativeStartTime, long backendSubType)
  {
    AsyncDataBean asyncDataBean = new AsyncDataBean();
    // The tier start time in nanoseconds is the base for every duration computed later from this
    // bean.
    asyncDataBean.setStartTimeInNano(NDTransactionManager.getContext().getTierStartTimeInNano()); // setting start time in ns for completiontime calculation.
    String seq; 
    // In a thread-callout context the current thread sequence is used, otherwise the flowpath's
    // sequence prefix.
    if(NDTransactionManager.getContext().getStatusCode() == ThreadCallOutHandler.THREAD_CALL_INDEX) 
      seq = NDTransactionManager.getContext().getCurrThreadSeq();
    else
      seq = NDTransactionManager.getContext().getSeqPfx();
    
    asyncDataBean.setParentFPSeqNum(seq); //getting flowpath sequence number  value.
    // The sequence number assigned to this tier callout becomes the parent sequence number that
    // links the end record to its start.
    asyncDataBean.setParentSeqNumber(NDTransactionManager.getContext().getSeqNumberForTierCallOut());
    asyncDataBean.setParentBackendId(backendId);
    asyncDataBean.setParentTrnxId(NDTransactionManager.getContext().getTrxId());
    asyncDataBean.setBackendType(NDTransactionManager.getContext().getTierBackendType());
    asyncDataBean.setBackendName(NDTransactionManager.getContext().getTierBackendName());
    asyncDataBean.setRelativeStartTime(relativeStartTime);
    asyncDataBean.setStartTime(NDTransactionManager.getContext().getTierStartTime());
    asyncDataBean.setBackendSubType(backendSubType);
    asyncDataBean.setResourceID(NDTransactionManager.getContext().getTierBackendURL());
    
    // The root flowpath id is copied only when non-empty, so the bean keeps null when there is no
    // root.
    if(!NDTransactionManager.getContext().getFirstTierFPIDSys().equals(""))
      asyncDataBean.setRootFPId(NDTransactionManager.getContext().getFirstTierFPIDSys());
    
    // Without a main flowpath id, the callout's own transaction id is used as the main id.
    if(!(NDTransactionManager.getContext().getMainFPTranxID().equals("")))
      asyncDataBean.setMainFPId(NDTransactionManager.getContext().getMainFPTranxID());
    else
      asyncDataBean.setMainFPId(NDTransactionManager.getContext().getTrxId());
    
    asyncDataBean.setParentLogCompleteFlowPath(NDTransactionManager.getContext().isLogCompleteFlowPath());
    // Lets checkToDumpAsyncChildCallout measure the callout's end relative to the parent
    // flowpath's start.
    asyncDataBean.setParentFPStartTime(NDTransactionManager.getContext().getFlowPathTimeStampInMS()); // start time of flowpath
    
    return asyncDataBean;
  }
  

  // Maps the given hash code to a new AsyncDataBean; returns false if it was already mapped.
  // Hash codes of zero or below are not stored, since the end handlers never look them up.
  public static boolean updateAsyncMap(int hashCode, int backendId, long relativeStartTime, long backendSubType)
  {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code of Future : " + hashCode);

    try
    {
      // Returning true here still lets the caller append the start record, even though nothing is
      // stored.
      if(hashCode <= 0)
        return true;
      // This first lookup runs without the lock, so the common already-mapped case avoids
      // synchronising.
      AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
      
      //if async data bean instance is found in map, then simply return. This case comes when user used same future instance in multiple Async Stage. 
      if(null != asyncDataBean)
           return false;
      
      // Lock and re-check so two threads starting callouts with the same hash code cannot both
      // insert; readers of the ConcurrentHashMap still do not lock. Pruning runs before the put,
      // so the new entry cannot be removed by its own insertion.
      synchronized (asynDataMap)
      {
          asyncDataBean = asynDataMap.get(hashCode);
          if(null != asyncDataBean)
             return false;
          
        // creating new instance of AsyncDataBean which will contain all required data to dump our async CallOut exit data in log file.
        asyncDataBean = newAsyncDataBeanInstance(backendId, relativeStartTime, backendSubType);
        // checking timestamps of future map instances and clearing them accordingly
        checkAndRemoveAsyncDataBean();
        // adding asyn data bean instance into map
        asynDataMap.put(hashCode, asyncDataBean);
        
         if(NDSys.bciTraceLevel > 4)
         NDListener.logBCITrace(Server.TestRunIDValue, "","","AsyncDataBean content : " + asynDataMap.get(hashCode).toString());
      }
      return true;
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "updateAsyncMap",
            "Exception occured while updating Async Data map ", e);
      }
    }
    // After an exception nothing was stored, and false stops the caller from writing a start
    // record.
    return false;
  }
  

  // Reads the connection object's public backendName field, which generateRedisAsyncBackendName
  // fills in. Only public fields, including inherited ones, are found by getField. "REDIS" is
  // returned when the field is missing or cannot be read, and null if the field holds null.
  public static String getRedisBackendName(Object connobj){
    String backendName = "REDIS";
    try
    { 

      java.lang.reflect.Field field = connobj.getClass().getField("backendName");
      field.setAccessible(true);
      backendName = (String) field.get(connobj);
    }
    catch(Exception e)
    { 
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getBackendName", "Error in getting backend name field from class " , e);
    } 
    return backendName;
  }

  // Builds a Redis backend name from the URI's host and port and stores it in the connection's
  // public backendName field for getRedisBackendName to read later. A failure to read the host or
  // port still produces a name, using "" and -1.
  public static void generateRedisAsyncBackendName(Object connobj, Object redisUri){
    String host = "";
    int port = -1;

    try{ 
      Method getHost = redisUri.getClass().getMethod("getHost");
      host = (String) getHost.invoke(redisUri);

      Method getPort = redisUri.getClass().getMethod("getPort");
      port = (Integer) getPort.invoke(redisUri);

      if(NDSys.bciTraceLevel > 2) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","Host is : "+host +" Port is : "+port + " Class name of conn obj : "+connobj.getClass().getName());
      }
    } catch(Exception e){ 
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "generateRedisAsyncBackendName", "Error in  getting Host and Port", e);
    } 
    try
    {
      // Prefixing with "" turns a null result into the string "null" rather than storing null in
      // the field.
      String backendName = ""+NDBackendManager.generateRedisBackendName(host, port);
      if(NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","At generateRedisAsyncBackendName, Backend name : " + backendName + " ,Conn obj is : "+connobj.getClass().getName());

      java.lang.reflect.Field field = connobj.getClass().getField("backendName");
      field.setAccessible(true);
      field.set(connobj, backendName);
    }
    catch(Exception e)
    {   
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "generateRedisAsyncBackendName", "Error in  setting backend name field in class " , e);

    }
  }

  // Starts a Redis command as a backend callout of type 16 at the first dispatch level only. A
  // null backend name becomes "REDIS", commands in the prepared-query filter list are skipped, and
  // the command name is turned into a SQL id.
  public static void handleRedisAsyncBackendCallAtDispatch(String cmdName, String backEndName)
  {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","At dispatch entry, command : " + cmdName + ", BackendName : " + backEndName);

    try
    {
      if(backEndName == null)
      {
        backEndName = "REDIS";
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleRedisAsyncBackendCallAtDispatch", "Backend Name was null,hence set to NA");
      }

      // Database conditions are checked before the depth counter is touched, so a rejected call
      // does not change the depth.
      if(!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      // The pre-increment stores the new depth, so the first dispatch sees 1 and nested dispatches
      // see 2 or more and return early.
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      // if depth after increment is not 1 then return. We will fetch DB query only at depth 1.
      if(dbCallDepth != 1)
        return;

      // Filtered commands return after the depth was already increased.
      if(NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(cmdName))
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Pepared Redis query filtered. Query/Method Name = " + cmdName);
        return;
      }

      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" +NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue +" Local TR="+ NDTransactionManager.getContext().getTestRunNumber());


      // Stays 1 when there is no command name.
      long sqlID = 1; 
      if(null != cmdName)
      {
        StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
        sb.setLength(0);
        // Upper-casing before escaping means "get" and "GET" get the same SQL id.
        Encoding.escapeHTML(sb, cmdName.toUpperCase());  
        String escapeNoSql = sb.toString();
        sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);
      }


      handleRedisCallOutCase(startTime, startTimeInNano, sqlID, backEndName); 
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleRedisAsyncBackendCallAtDispatch", "Error in handleRedisAsyncBackendCallAtDispatch." , e);
    }

  }
  
  
  // Saves the Redis callout in the SQL thread locals and assigns the next thread sequence number
  // to it, for processRedisStart to use when it writes the start record.
  private static void handleRedisCallOutCase(long startTime, long startTimeInNano, long sqlId, String backendName)
  {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","handleRedisCallOutCase called." );
      
      // The backend info is saved first and the sequence number assigned second;
      // appendAsyncCallOutStartInfoIn4Record later reads that number and resets it to 0.
      try
      {
      // saving Thread Local for Callouts. As we are not dumping our exit record here so will be saving thread local for Exit Dump
      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 16, sqlId);

      // increment and get thread local sequence number
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDSys.IncreamentAndGetThreadLocalSeqNumber());

      if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","handleRedisCallOutCase called save threadlocal having value" + NDTransactionManager.getContext().getTierBackendName());
      }
      catch(Exception e)
      {
         if(NDSys.getEnableBCIErrorlog() > 0 )
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleRedisCallOutCase", "Exception occurred while handling  callout case." , e);
      }
  }

// Keys the Mongo callout by the callback's hash code. A null callback throws a
// NullPointerException from hashCode straight to the caller, as nothing here catches it.
public static void processMongoAsyncStart(Object callback ,String fqm){
 processRedisStart(callback.hashCode(),fqm);
}

// With a callback, the send becomes an async callout keyed by the callback's hash code. Without
// one, the backend call is finished right away through the synchronous exit path.
public static void processKafkaSendAsyncStart(Object callback ,String fqm){
	    try {
	    	if (callback != null) {
	    	processRedisStart(callback.hashCode(),fqm);
	    	if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
	            NDListener.logBCITrace(Server.TestRunIDValue, "","","|NDSysEx|processKafkaSendAsyncStart|-- hashcode is "+ callback.hashCode() + "class name is "+callback.getClass().getName());
	  } else { 
		    // no callback: finish the backend call right away
		    NDSys.exitOnBackendCall();
		    // Updates the HTTP backend monitor right after exitOnBackendCall, completing the
		    // synchronous path.
		    NDSys.handleHTTPBackendCallMonitor();
		   }
	    }catch(Exception e){
	      if(NDSys.getEnableBCIErrorlog() > 0 )
		    NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processKafkaSendAsyncStart", "Error in processRedisStart", e);
	    }
	}

// Keys the callout by the hash code of the object's declared "result" field. When that field is
// null, -1 is used, so a start record is written but nothing is mapped.
public static void processAsyncStart(Object obj ,String fqm){
  int hashCode = -1;
  try{
    java.lang.reflect.Field f = obj.getClass().getDeclaredField("result");
    f.setAccessible(true);
    Object object = f.get(obj);
    if (object != null) {

      hashCode = object.hashCode();
    }
    // Called with -1 when the field is null, and skipped entirely if reading the field throws.
    processRedisStart(hashCode,fqm);
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","|NDSysEx|processAsyncStart|-- hashcode is "+hashCode + "classs name is "+obj.getClass().getName()); 
  }catch(Exception e){
    if(NDSys.getEnableBCIErrorlog() > 0 )
      NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisStart", "Error in processRedisStart", e);
  }
}
// Prints a line to standard output on every call, whatever the trace level, and then completes the
// callout keyed by the callback's hash code. A null callback throws a NullPointerException to the
// caller.
public static void processAsyncComplete(Object  callback,String fqm){
  System.out.println("Inside processAsyncComplete "+ callback.getClass().getName()+ " hashcode "+ callback.hashCode());
  processAsyncComplete(callback.hashCode(), fqm);
}

// Completion here always counts as success, through processRedisComplete.
public static void processAsyncComplete(int resultHashcode,String fqm){
  if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
   NDListener.logBCITrace(Server.TestRunIDValue, "","","|NDSysEx|processAsyncComplete|--hashcode is -- " + resultHashcode + "fqm is- "+fqm); 
	processRedisComplete(resultHashcode,true,fqm);
}

   // Ends a dispatch and writes the async start record for the current callout, keyed by hashCode.
   // Only the outermost dispatch exit proceeds, and only when a tier start time was saved. The
   // callout thread locals are cleared once the record step has run.
   public static void processRedisStart(int hashCode, String fqm)
  {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code at processStart: At dispatch exit " + hashCode);
    
    try
    {
      if(!NDSQLProcessor.validateDBConditions())
        return;

      // Adjusts the backend call depth for the exit, so the depth check below sees the level left
      // after this exit.
      NDSQLProcessor.handleDepthAtDBCallExit();
      // A positive depth means this exit belongs to a nested dispatch, and the outer exit will
      // record the callout instead.
      if(NDTransactionManager.getContext().getBackendCallDepth() > 0){
        return;
      }
      // A tier start time of 0 means no backend info was saved for this callout, so there is
      // nothing to record.
      if(NDTransactionManager.getContext().getTierStartTime() == 0)
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisStart", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return;
      }

      // The tier start time is moved onto the Dorrerio epoch and made relative to the flowpath
      // start. For example, tier 5000, epoch diff 1000 and flowpath 3000 give 1000.
      long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      String backendName = NDTransactionManager.getContext().getTierBackendName();
      // Returns the id for the backend name, writing its meta record when required, so the start
      // record can refer to the backend by number.
      int backendId = NDSys.getIDAndDumpBackendMetaRecord(backendName);
      // Both the stored bean and the start record use the context's backend subtype here, where
      // the tier-callout start hook passes -1.
      int mid = NDHelper.getMethodId(fqm);
      // mapping future instance, will be used later to dump future complete/completed exceptionally data ......
      boolean isMapUpdated = updateAsyncMap(hashCode, backendId, relativeStartTime, NDTransactionManager.getContext().getBackendSubType());
      // appending async callout start info only for a newly mapped future
      if(isMapUpdated)
        appendAsyncCallOutStartInfoIn4Record(backendId, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), 0, 1,mid);
       // Runs whether or not the map was updated, so a reused future still leaves clean thread
       // locals.
       NDSys.clearAllCalloutThreadLocals();
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisStart", "Error in processRedisStart", e);
    }
  }

// Completes the callout keyed by hashCode as a success.
public static void processAsyncCallComplete(int hashCode, String fqm)
{ 
   processRedisComplete(hashCode, true,fqm); 
  
}
  
  // Finishes a callout that completed normally, always as a success with status 0. It updates the
  // backend statistics, may write the end record, and removes the entry. Keys of 0 or below and
  // missing entries are ignored.
  public static void processRedisComplete(int hashCode, boolean isCompleted,String fqm)
  {
    try
    {       

      if(hashCode <= 0)
      {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Since Hash Code was found 0 or less than 0 ,So returning from processRedisComplete ....");

        return;
      }
      
      if(NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code of Future at completed : " + hashCode + " Flag Value : " + isCompleted);

      AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
      if(null != asyncDataBean && isCompleted)
      {
       // Milliseconds with three decimals: 2,500,900 ns becomes 2500 µs and then 2.5 ms.
       double duration = (System.nanoTime() - asyncDataBean.getStartTimeInNano());
        duration = ((long)(duration / 1000.0)) / 1000.0;
        
        int mid=NDHelper.getMethodId(fqm);
        NDBackendMonitor.updateBackendMonitoringData( asyncDataBean.getBackendName(), duration, true);

        // dumping Async Child Callout data only if the check allows it
        if(checkToDumpAsyncChildCallout(asyncDataBean))  
           NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, 0 /*for success*/,duration,1,mid);
        // Removing the entry after handling means a second completion for the same key does
        // nothing.
        asynDataMap.remove(hashCode);
      }
    }
    catch (Exception e)
    {
      // The entry is dropped even when handling fails.
      asynDataMap.remove(hashCode);
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisComplete",
            "Exception occured while handling Complete case ");
      }
    }
  }

  // Finishes a callout that completed exceptionally. It records failure statistics and the
  // exception, then writes the end record with status -1 when the dump check allows it. Unlike
  // processAsyncCalloutEndFailedCase, it takes no completion flag and does not check isFailed.
  public static void processCompleteExceptionally(int hashCode, Throwable throwableObj,String fqm){
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code at processCompleteExceptionally" + hashCode);
    
    try
    {
      if(hashCode <= 0)
      {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Since Hash Code was found 0 or less than 0 ,So returning from processCompleteExceptionally ....");

        return;
      }
      // A missing entry means the start was never mapped or was already finished or pruned, and
      // nothing is recorded.
      AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
      if(null != asyncDataBean)
      {
        double duration = (System.nanoTime() - asyncDataBean.getStartTimeInNano());
        duration = ((long)(duration / 1000.0)) / 1000.0;

        int mid=NDHelper.getMethodId(fqm);
        NDBackendMonitor.updateBackendMonitoringData( asyncDataBean.getBackendName(), duration, false);

        // async call completed exceptionally, so its exception is recorded
        NDExceptionStats.handleExceptionParameters(asyncDataBean.getStartTime(), throwableObj, asyncDataBean.getParentBackendId(), asyncDataBean.getParentSeqNumber(), asyncDataBean.getBackendType(), asyncDataBean.getBackendSubType(), true);

        if(checkToDumpAsyncChildCallout(asyncDataBean))
           NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, -1 /*for error*/,duration,1,mid); // duration in ms
        // Removing the entry after handling means a repeated exceptional completion does nothing.
        asynDataMap.remove(hashCode);

      }
    }
    catch (Exception e)
    {
      asynDataMap.remove(hashCode);
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processCompleteExceptionally",
            "Exception occured while handling CompleteExceptionally case ");
      }
    }
  }


	/**
	 * This functions appends the current record with the required information corresponding to the Async Call Out happened
	 */
	public static void appendAsyncCallOutStartInfoIn4Record(int backendId, int typeBackend, long id, long startTimeForRelativeTime, long resourceID, int statusCode, int isAsyncCall, int mid){
		// Appends one async start record to the context's local blob. For example, sequence 7,
		// async flag 1, backend id 12, type 1, id -1, relative start 250, status 0, resource 3 and
		// method id 40 give "a7::1::12::1:-:250:0:3:::40_" outside exit-only mode.
		try{
			// No record is written for an invalid context, and the callout count is not increased.
			if(!NDTransactionManager.getContext().isValidContext()){
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
				}
				return;
			}

			// Each start record written increases the transaction's callout count by one.
			NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount()+1);		//increamenting backendCalloutCount

			StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
			sb.append('a'); 
			sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); 		//Seq Number for Call Out
			// Reset after use so a later record on this thread cannot reuse the same callout
			// sequence number.
			NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
			sb.append(':'); 		//Parent Sub Trnx Id
			sb.append(':'); 	
			sb.append(isAsyncCall); 		//Calling Method  
			sb.append(':'); 		//Backend Textual Name
			sb.append(':'); 
			sb.append(backendId); 		//Backend Id
			sb.append(':'); 		//Backend Operation
			sb.append(':'); 
			// A negative backend type leaves this field empty.
			if(typeBackend > -1)
			sb.append(typeBackend); 		//Backend Operation
			// A negative id is written as "-", which is how the tier-callout start hook's -1
			// appears in the record.
			if(id >= 0)
			{
				sb.append(':'); 		//Backend Instance Id
				sb.append(id);
			}
			else
			{
				sb.append(":-"); 		//Backend Instance Id
			}

			sb.append(':'); 		//In case of error e.g. Timeout, Trnx Id
			sb.append(startTimeForRelativeTime); 
			sb.append(':'); 		//	Basic Status
			sb.append(statusCode);
			sb.append(':'); 		//	Basic Status
			sb.append(resourceID); 
			sb.append(':'); 
			sb.append(':');
			sb.append(':');
			sb.append(mid);

			// In exit-only mode the record carries the call depth plus one and ends with '|';
			// otherwise it ends with '_'.
			if(NDSys.isDumpOnlyMethodExitInFP)
			{
				sb.append(':'); 		//Parent Trnx Id
				sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);		//callStackDepth
				sb.append('|');
			}
			else
				sb.append('_');
			
			//checking for thread local buffer full then transfer the records.
			NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "appendAsyncCallOutStartInfoIn4Record", "Exception occured while appending Async Callout Start Record ", e);
		}
	}


	/**
	 * This functions builds the record with the required information corresponding to the completed Async Call Out.
	 * Returns null in case of exception.
	 */
	public static String appendAsyncCallOutCompleteInfoIn80Record(AsyncDataBean asyncDataBean, int statusCode, double duration, int isAsyncCall, int mid){
		// Builds the async end record from the bean captured at start, taking a fresh sequence
		// number on the current thread. For example, sequence 9, parent sequence 7, async flag 1,
		// parent transaction "T1", backend 12, duration 12.345, type 1, subtype -1, relative start
		// 250, status 200, resource 3 and method id 40 give
		// "A9:7:1:T1:12:12.345:1:-:250:200:3:::40". Unlike the start record, no terminator
		// character is added.
		try{
			StringBuilder sb = new StringBuilder();
			
			sb.append('A');
			// The end record takes the next thread sequence number and then resets it to 0, like
			// the start record.
			NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDSys.IncreamentAndGetThreadLocalSeqNumber());
			sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); 		//Seq Number for Call Out
			NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
			sb.append(':'); 		//Parent Sub Trnx Id
			sb.append(asyncDataBean.getParentSeqNumber()); 
			sb.append(':'); 		 
			sb.append(isAsyncCall); 		//Calling Method  
			sb.append(':'); 
			sb.append(asyncDataBean.getParentTrnxId()); 
			sb.append(':'); 		//Backend Textual Name
			sb.append(asyncDataBean.getParentBackendId()); 		//Backend Id
			sb.append(':'); 
			// The duration is a double, so it appears with its decimal point, e.g. 12.345.
			sb.append(duration); 		//Backend Operation
			sb.append(':'); 
			if(asyncDataBean.getBackendType() > -1)
			sb.append(asyncDataBean.getBackendType()); 		//Backend Operation
			// A negative subtype is written as "-", as in the start record.
			if(asyncDataBean.getBackendSubType() >= 0)
			{
				sb.append(':');
				sb.append(asyncDataBean.getBackendSubType()); 		//Backend Instance Id
			}
			else
			{
				sb.append(":-"); 		//Backend Instance Id
			}
			sb.append(':'); 		//	In case of error e.g. Timeout, Trnx Id
			sb.append(asyncDataBean.getRelativeStartTime()); 
			sb.append(':'); 		//	Basic Status
			sb.append(statusCode);
			sb.append(':'); 		//	Basic Status
			sb.append(asyncDataBean.getResourceID()); 
			sb.append(':'); 
			sb.append(':');
			sb.append(':');
			sb.append(mid);
			
			if(NDSys.isDumpOnlyMethodExitInFP)
			{
				sb.append(':'); 		//Parent Trnx Id
				sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);		//callStackDepth
			}

			return sb.toString();

		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "appendAsyncCallOutCompleteInfoIn4Record", "Exception occured while appending Async Callout End Record ", e);
			return null;
		}
	}

	// Increases the failed-call depth and records the new depth as the maximum, so the deepest
	// entry in a nest sets the maximum.
	public static void entryOnFailedCall() {
		NDTransactionManager.getContext().setFailedCallCurrDepth(NDTransactionManager.getContext().getFailedCallCurrDepth() + 1);
		NDTransactionManager.getContext().setFailedCallMaxDepth(NDTransactionManager.getContext().getFailedCallCurrDepth());

	}

	// Only the innermost exit of a nest, where the current depth still equals the maximum, marks
	// the hash code as failed. For example, entries take the depth to 2, the inner exit marks and
	// drops to 1, and the outer exit at 1 does not match 2. The maximum is reset only by the next
	// entry.
	public static void exitOnFailedCall(int hashCode) {
		if (NDTransactionManager.getContext().getFailedCallCurrDepth() == NDTransactionManager.getContext().getFailedCallMaxDepth()) {
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Depth Equal for hash code : " + hashCode);
			}
			checkAndPutInMap(hashCode);
		}
		NDTransactionManager.getContext().setFailedCallCurrDepth(NDTransactionManager.getContext().getFailedCallCurrDepth() - 1);

	}

	// Adds a placeholder bean flagged as failed, unless the hash code is already mapped. Its
	// startTime is the current wall-clock time, so pruning treats it as recent.
	// processAsyncTierCallStart consumes the placeholder and writes status -1.
	public static void checkAndPutInMap(int hashCode) {
		AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
		if (null == asyncDataBean) {
			asyncDataBean = new AsyncDataBean();
			asyncDataBean.setFailed(true);
			asyncDataBean.setStartTime(System.currentTimeMillis());
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In Failed case bean was not found so adding with true value for the hash code  : " + hashCode);
			}
			asynDataMap.put(hashCode, asyncDataBean);
		}
	}

	/**
	 * This function check the size of the map which contains the details of the async calls.
	 * if map size has reached a predefined size then it removes the oldest callouts data from map. 
	 */
	public static void checkAndRemoveAsyncDataBean() {
		// Once the map holds maxAsyncDetailMapSize entries, removes every bean whose start time is
		// strictly earlier than that of the bean at index maxAsyncDetailMapSize/2 after sorting by
		// start time. For example, with a limit of 1,000,000, index 500,000 becomes the cutoff and
		// about the oldest half is removed; beans with the same start time as the cutoff are kept.
		AsyncDataBean asyncDataBean = null;
		int size =asynDataMap.size();
		try{
			if(maxAsyncDetailMapSize <= size && size != 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx|checkAndRemoveAsyncDataBean| Map was full removing entries from it");
				// Works on a copied array so the sort does not touch the live map.
				Object[] asyncDataBeanList = new ArrayList<AsyncDataBean>(asynDataMap.values()).toArray(); 		//Converting the values of map to array
				Arrays.sort(asyncDataBeanList);		//sorting the array to get the middle element
				// The index comes from the limit rather than from the current size; because this
				// runs only when the size is at least the limit, the index is always in range.
				asyncDataBean = (AsyncDataBean) asyncDataBeanList[maxAsyncDetailMapSize /2];	//after sorting the middle entry will have the median of start time

				//removing entry from map which have startTime less than the asyncDataBean's start time
				Iterator<Map.Entry<Integer, AsyncDataBean>> it = asynDataMap.entrySet().iterator(); 
				while (it.hasNext()) 
				{
					Map.Entry<Integer, AsyncDataBean> me = it.next();
					// ConcurrentHashMap iterators never throw ConcurrentModificationException, so
					// removing through the map while iterating is allowed.
					if(asyncDataBean.getStartTime() > me.getValue().getStartTime())
					{
						int strKey = me.getKey();
						asynDataMap.remove(strKey);
					}
				}
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkAndRemoveAsyncDataBean", "Error in removing AsyncDataBean from the Map."+ e);
		}
	}

	/**
	 * This function fetches the query from the sql field of the given statement object.
	 */
	public static String fetchSpannerQuery(Object obj) {
		// Reads the "sql" field declared on the statement object's own class, making it accessible
		// first. A null object, or a class that does not declare the field, gives null.
		try {
			if (null == obj) {
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerQuery | Object of statement class is null, hence returning query null. ");
				return null;
			}
			String query = null;
			Field f = obj.getClass().getDeclaredField("sql");
			f.setAccessible(true);
			query = (String) f.get(obj);

			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerQuery | Query fetched : " + query);
			return query;
		}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "fetchSpannerQuery", "Error in fetching query, hence returning null." +e);
			return null;
		}
	}

	/**
	 * This function fetches the project id, instance id and database id from the string form of the given object.
	 */
	public static void fetchSpannerBackendName(Object obj) {
		// Takes the database path from the object's own declared toString and stores its project,
		// instance and database segments in the shared Spanner fields. A null object, or a path
		// with six or fewer segments, leaves the fields as they were.
		try {
			if (null == obj) {
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerBackendName | Object of statement class is null, hence setting backend name as SPANNER.");
				return;
			}	
			// getDeclaredMethod finds toString only when the object's own class declares it; an
			// inherited one throws and is caught.
			Method method = obj.getClass().getDeclaredMethod("toString");
			String databasePath = (String) method.invoke(obj);
			if (NDSys.bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerBackendName | String for backend name : " + databasePath);

			// For example, "projects/p/instances/i/databases/d" splits into six parts, so indexes
			// 1, 3 and 5 give "p", "i" and "d".
			String [] ids = databasePath.split("/");	
			if(ids.length > 5)
			{
				SPANNER_PROJECT = ids[1];
				SPANNER_INSTANCE = ids[3];
				SPANNER_DATABASE = ids[5];
			}
			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerBackendName | Strings fetched for backend names are :  ProjectId : "+ SPANNER_PROJECT+ " InstanceId : "+SPANNER_INSTANCE+ " DatabaseId : "+SPANNER_DATABASE);
			}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "fetchSpannerBackendName", "Error in fetching string for backend name." + e);
		}
	}
	

	/**
	 * This function creates the query to be filled in sql block in case of spanner read. "READ_<table_name>"
	 */
	public static String createReadQuery(String tableName) {
		// Builds the SQL text for a Spanner read, e.g. "READ_Users" for table "Users". A null
		// table name is only traced, and string concatenation then produces "READ_null".
		try {
			// Without braces the second if nests inside the first, so only the trace line depends
			// on the null check.
			if (null == tableName)
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createReadQuery | Table name is null.");
				
			
			String query = "READ_";
			query += tableName; 
			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createReadQuery | Query fetched : " + query);
			return query;
		}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "createReadQuery", "Error in fetching query, hence returning null." +e);
			return null;


		}
	}

	/**
	 * This function creates the query to be filled in sql block in case of spanner write.
	 * "<TYPE> INTO <table_name> (<columns>); COUNT <value>", or "WRITE" if the details cannot be fetched.
	 */
	public static String createWriteQuery(Object obj) {
		// Builds the SQL text for a Spanner write from its mutations. Only the first mutation
		// shapes the text; the rest are only counted. For example, two inserts on table T with
		// columns a and b give "INSERT INTO T (a,b); COUNT 2", and a delete gives "DELETE INTO T;
		// COUNT 1". A null object, or a reflection failure part way through, returns "WRITE".
		try {

			String query = "WRITE";
			StringBuilder sb = new StringBuilder();
			if (null != obj) {
				try {
					Method method1, method2, method3;
					Iterator<?> itr, itr2;
					Iterable<?> iterable;
					String operation, tableName, prefix;
					method1 = method2 = method3 = null;
					itr = null;
					itr2 = null;
					operation = "";
					prefix = "";
					int count;
					count = 0;
					try {
						// The iterator is looked for first on the object's own class, then, if
						// that throws, on its direct superclass.
						method1 = obj.getClass().getDeclaredMethod("iterator");
						itr = (Iterator<?>) method1.invoke(obj);
					} 
					catch (Exception e) {
						// fall back to the iterator declared in the parent class
						method1 = obj.getClass().getSuperclass().getDeclaredMethod("iterator");
						// Uses the iterator method found on the superclass when the object's own
						// class does not declare one.
						itr = (Iterator<?>) method1.invoke(obj);
					} 
					if (null != itr)
						while (itr.hasNext()) {
							count++;
							Object mutation = itr.next();
							if (NDSys.bciTraceLevel > 3)
								NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createWriteQuery | Iterating mutation object : " + mutation.toString());

							// The operation, table and columns come from the first mutation alone.
							if (count == 1) {
								method2 = mutation.getClass().getDeclaredMethod("getOperation");
								operation = method2.invoke(mutation).toString();
								sb.append(operation); // <TYPE>
								sb.append(" INTO "); // <TYPE> INTO
								method3 = mutation.getClass().getDeclaredMethod("getTable");
								tableName = (String) method3.invoke(mutation);
								sb.append(tableName); // <TYPE> INTO <table name>
								// Deletes have no column list, so the parentheses are left out.
								if (!operation.equalsIgnoreCase("delete")) {
									sb.append(" ("); // <TYPE> INTO <table name> (
									method3 = mutation.getClass().getDeclaredMethod("getColumns");
									iterable = (Iterable<?>) method3.invoke(mutation);
									itr2 = iterable.iterator();
									// The separator starts empty and becomes "," after the first
									// column, so there is no leading or trailing comma.
									prefix = ""; // <TYPE> INTO <table name> (column names comma separated)
									while (itr2.hasNext()) {
										sb.append(prefix);
										prefix = ",";
										sb.append((itr2.next().toString()));
									}
									sb.append(")");
								}
							}
						}
					if (NDSys.bciTraceLevel > 3)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createWriteQuery |  mutation object count : " + count);
					// Every mutation seen is counted, including the first; an empty iterator gives
					// "; COUNT 0".
					sb.append("; COUNT " + count);
					// Only a fully built text replaces "WRITE"; an exception above leaves the
					// default in place.
					query = sb.toString();
				}
				catch (Exception e) {
					if (NDSys.getEnableBCIErrorlog() > 0)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "createWriteQuery", "Error in fetching table name, operation and columns. Hence setting default value in write query." +e+" cause "+e.getCause());
				}
			}
			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createWriteQuery | Query fetched : " + query);
			return query;

		}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "createWriteQuery", "Error in fetching query, hence returning null." +e);
			return null;


		}
	}
	
	/**
	 * This function will add the query and the corresponding object to the map. If query is null or empty then UNKNOWN will be saved for the object.
	 * We keep the track of all the queries during execution.
	 * @param ps : object of prepared statement
	 * @param sql : query of prepared statement.
	 */
	public static void saveQueryInMap(Object ps, String sql){
		// Records the SQL text for a prepared statement and registers a SQL id for it straight
		// away. Null or blank SQL is stored as "UNKNOWN", and a null statement is ignored.
		try{
			if(sql == null || sql.trim().equals(""))	sql = "UNKNOWN";
			if(null != ps && null != sql){
				// The map holds its keys weakly, so the mapping disappears once the statement is
				// garbage collected.
				queryMap.put(ps, sql);
				//genrate sql id for prepared sql
				generateSQLId(sql);
				
			}
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "saveQueryInMap", "Error in mapping prepapred statement to the respective query."+e);
		}
	}
	
	/**
	 * This function will return query for a prepared statement.
	 * @param ps : Prepared statement for a query
	 */
	public static String getQueryFromMap(Object ps){
		// Returns the SQL text saved by saveQueryInMap, or null for a null or unknown statement.
		if(null == ps){
			return null;
		}
		try{
			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx|getQueryFromMap| Query fetched from map is : "+queryMap.get(ps));
			return queryMap.get(ps);

		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getQueryFromMap", "Error in mapping prepapred statement to the respective query."+e);
			return null;
		}
	}
	
	/**
	 * This function escapes the given query and returns the sql id generated for it, or -1 if none.
	 */
	public static long generateSQLId(String sql){
		// Trims, upper-cases and HTML-escapes the SQL and asks the SQL processor for its id, so
		// "select 1" and "SELECT 1 " share one id. Null SQL, or a failure, gives -1.
		long sqlID = -1;
		try{
			if(null != sql){
				// The context's SQL StringBuilder is reused as scratch space and emptied first.
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				//Escaping the given SQL
				sb.setLength(0);
				Encoding.escapeHTML(sb, sql.trim().toUpperCase());
				String escapeNoSql = sb.toString(); 

				sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);
			}

			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx|generateSQLId| SQL id  : "+sqlID);
			return sqlID;

		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "generateSQLId", "Error in generating sql id."+e);
			return sqlID;
		}
	}
	
	
	/**
	 * This function will return Jdbc connection object from the statement object if it has getConnection function defined
	 * @param obj : statement object
	 */
	public static Object getConnectionObject(Object obj){
		// Looks for a getConnection method declared on the object's class and then on its
		// superclasses, up to 10 levels, and invokes the first one found. For example, if only the
		// grandparent declares it, the search goes child, parent, grandparent and stops there.
		// Errors other than a missing method end the search with null.
		try{
			Object con = null;
			Class<?> classObj = obj.getClass();
			int count = 0;
			// A hierarchy shorter than 10 levels ends when getSuperclass returns null; the loop
			// also stops once a method is found, even if it returned null.
			do{
				if(classObj == null)
					break;
				try{
					Method method = classObj.getDeclaredMethod("getConnection");
					method.setAccessible(true);
					con = method.invoke(obj);
					break;
				}catch(NoSuchMethodException e){
					if(NDSys.bciTraceLevel > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx | getConnectionObject | Not able to find connection object in child class, now finding connection object in  the parent class."+classObj.getSuperclass());
					// Only a missing declaration moves the search up a level; any other exception
					// breaks out.
					classObj = classObj.getSuperclass();
					count++;
					if(count == 10 && NDSys.getEnableBCIErrorlog() > 2){
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getConnectionObject", "Threashold value breach for checking connection object ");
					}
				}catch(Exception e){
					if (NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getConnectionObject", "Error in fetching connection object."+e);
					break;
				}
			}while(con == null && count < 10);

			return con;
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getConnectionObject", "Error in fetching connection object."+e);
			return null;
		}
	}
	
	public static void parseAndSetEnableJdbcInterfaceCapturing(String value){
		try{
			// Only the value 1 enables capture. The JDBC classes are retransformed afterwards so
			// already loaded ones reflect the change; a parse failure skips both steps.
			isJdbcInterfaceCapturingEnabled = ((Integer.parseInt(value) == 1) ? true : false);
			NDEntryPointsProcessor.retransformJdbcClasses();
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx | parseAndSetEnableJdbcInterfaceCapturing | Unable to set parseAndSetDumpOnlyMethodExitInFP mode. Passed value by user : "+value);
		}
	}
	
	public static void parseAndSetEnableJmsInterfaceCapturing(String value){
		try{
			// Same as the JDBC version, applied to the JMS capture flag and the JMS classes.
			isJmsInterfaceCapturingEnabled = ((Integer.parseInt(value) == 1) ? true : false);
			NDEntryPointsProcessor.retranformJmsClasses();
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx | parseAndSetEnableJmsInterfaceCapturing | Unable to set parseAndSetEnableJmsInterfaceCapturing mode. Passed value by user : "+value);
		}
	}
	
	public static String getQueueNameForJMS(String url){
		String queueName = "NA";
	    try{
	    	if(null != url && url.length() > 0){
	    		int startIdx = url.indexOf(":");
	    		if(startIdx != -1){
		    		 // substring throws when fewer than three characters follow the ':', leaving
		    		 // queueName at "NA".
		    		 queueName = url.substring(startIdx + 3); // +3 to skip the ://
		    	}else{
		    		queueName = url;
		    	}
	    	}
	     } catch(Exception ex) {
	          if(NDSys.getEnableBCIErrorlog() > 0)
					NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getQueueNameForJMS", "Getting error in fetching queue name from url" ,ex);
	     }
	    return queueName;
    }
	
	// Registers a JMS send or receive as a backend callout. The vendor comes from the
	// destination's class name and the sub-id from its string form; a null destination gives "NA"
	// for both.
	public static void handleGenericJmsCalls(Object destination, long starttime, long starttimeInNano) {
		// The condition is checked before the try, so nothing is computed for flowpaths that are
		// not being captured.
		if (!NDSys.validateCondition())
		{
    		if(NDSys.getBCITrace() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericJmsCalls called. Returning as conditions are failed.");
			return;
		}
		try
		{
	        String vendorName = "NA";
	        String subId = "NA";
	        if(destination != null)
	        {
				vendorName =  NDBackendManager.getVendorName(destination.getClass().getName());
	        	subId = getQueueNameForJMS(destination.toString());
	        }
	        // The backend type is derived from the vendor name, so different JMS providers are
	        // reported as different backend types.
	        int backendType =  NDBackendManager.getBackendType(vendorName);
	        // The host part of the JMS backend name is always "NA" on this path.
	        String backendName = NDBackendManager.generateJMSBackendName(vendorName, "NA", subId);
	        if(NDSys.getBCITrace() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleGenericJmsCalls , Encoded backed name : "+ backendName); 
	        // Saves the callout's start data in the thread locals under this backend name and
	        // type.
	        NDSys.saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendName, backendType);
	        if(NDSys.getBCITrace() > 1)
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleGenericJmsCalls , The destination returned is null" + destination);
		}catch(Exception e)
		{
			// Logged regardless of the error-log level.
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleGenericJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
		}
	}
  
  /** Gets the destination (queue/topic) by calling getDestination, walking up the superclass chain.
   * @param obj  - JMS object
   * @return        destination, or null if not found
   */
  public static Object getDestinationName(Object obj) {
    // Walks the class and its superclasses, up to 10 levels, for a declared getDestination method
    // and invokes the first found. Returns null when none is found or any other error occurs.
    try {
      Object desination = null;
      Class<?> classObj = obj.getClass();
      int count = 0;
      // The loop ends on a null superclass, after 10 misses, or at the first declaration found.
      while (classObj != null && count < 10) {
        try {
          Method method = classObj.getDeclaredMethod("getDestination");
          method.setAccessible(true);
          desination = method.invoke(obj);
          // getDestination was found; stop even if it returned null
          break;
        } catch (NoSuchMethodException e) {
            if(NDSys.bciTraceLevel > 2) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx | getDestinationName | Not able to find destination name in child class, now finding destination name in  the parent class." + classObj.getSuperclass());
          classObj = classObj.getSuperclass();
          count++;
          if(count == 10 && NDSys.getEnableBCIErrorlog() > 2)
          {
              NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getDestinationName", "Threashold value breach for checking connection object ");
          }
        } catch (Exception e) {
            if(NDSys.getEnableBCIErrorlog() > 1)
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getDestinationName", "Error in fetching destination name.", e);
            }
            break;
        }

      }
      return desination;
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getDestinationName", "Error in fetching connection object.", e);
        }
      return null;
    }
  }

  /*
   * Checks if given class contains jms interfaces.
   */
  public static boolean isClassContainsJmsIntefaces(String className, Class clazz, ClassNode cNode) {

    // With a loaded Class, checks its directly implemented interfaces and their direct
    // superinterfaces against the JMS producer, consumer and listener interfaces. Without one, it
    // checks the ASM class node's direct interface names. Interfaces of superclasses are not
    // inspected, and both arguments null give false.
    try {

      if(null != clazz){
         Class<?>[] interfaceArr = clazz.getInterfaces();

        for (Class<?> interfaceName : interfaceArr) {
          // Names are compared in binary form with dots, as Class.getName returns them.
          if (interfaceName.getName().equals("javax.jms.MessageProducer") || interfaceName.getName().equals("javax.jms.QueueSender") || interfaceName.getName().equals("javax.jms.TopicPublisher") || interfaceName.getName().equals("javax.jms.JMSProducer") || interfaceName.getName().equals("javax.jms.MessageConsumer") || interfaceName.getName().equals("javax.jms.MessageListener") || interfaceName.getName().equals("javax.jms.JMSConsumer")) {
        	if(NDSys.getBCITrace() > 1)
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJmsIntefaces | JMS packaging : " + interfaceName + " Class matched with jms package : " + className);
        	return true;
          }
          // Checks one level up from each direct interface; deeper levels are not searched.
          Class<?>[] superInterfaces = interfaceName.getInterfaces();

          for (Class<?> superInterfaceName : superInterfaces) {
            if (superInterfaceName.getName().equals("javax.jms.MessageProducer") || superInterfaceName.getName().equals("javax.jms.QueueSender") || superInterfaceName.getName().equals("javax.jms.TopicPublisher") || superInterfaceName.getName().equals("javax.jms.JMSProducer") ||  superInterfaceName.getName().equals("javax.jms.MessageConsumer") || superInterfaceName.getName().equals("javax.jms.MessageListener") || superInterfaceName.getName().equals("javax.jms.JMSConsumer")) {
            	if(NDSys.getBCITrace() > 1)
            		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJmsIntefaces | JMS packaging : " + interfaceName + " Class matched with jms package : " + className);
            	return true;
            }
          }
        }
        return false;
      }else{
        // The class node path is used for classes not yet loaded.
        if(null == cNode)
        return false;

        return isJmsInterfaceMatch(cNode, className);

      }


    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isClassContainsJmsIntefaces", "Error in checking jms class, hence returning false." + e);
      return false;
    }


  }
  
  /*
   * Checks if given class contains jdbc interfaces.
   */
  public static boolean isClassContainsJdbcIntefaces(String className, Class clazz, ClassNode cNode) {
  
   // Same two-level check as the JMS version, against java.sql.Connection, PreparedStatement and
   // Statement.
   try {

            if(null != clazz){
                Class<?>[] interfaceArr = clazz.getInterfaces();

            for (Class<?> interfaceName : interfaceArr) {
                if (interfaceName.getName().equals("java.sql.Connection") || interfaceName.getName().equals("java.sql.PreparedStatement") || interfaceName.getName().equals("java.sql.Statement")) {
                if(NDSys.getBCITrace() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJdbcIntefaces | Interface name : " + interfaceName.getName() + " Class contains interface : " + className);
                return true;
                }
                Class<?>[] superInterfaces = interfaceName.getInterfaces();

                for (Class<?> superInterfaceName : superInterfaces) {
                if (superInterfaceName.getName().equals("java.sql.Connection") || superInterfaceName.getName().equals("java.sql.PreparedStatement") || superInterfaceName.getName().equals("java.sql.Statement")) {
                  if(NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJdbcIntefaces | Interface name : " + interfaceName + " Class contains interface : " + className);
                  return true;
                }
                }
            }
            return false;
            }else{
            if(null == cNode)
            return false;

            return isJDBCInterfaceMatch(cNode, className);

            }


        } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isClassContainsJdbcIntefaces", "Error in checking jms class, hence returning false." + e);
        return false;
        }
  
  }

  /*
   * check whether class implements okhttp3.Callback.
   */
  public static boolean isClassContainsOkHttp3CallbackIntefaces(String className, Class clazz, ClassNode cNode) {
  
   // Same two-level check, for okhttp3.Callback.
   try {

      if(null != clazz){
        Class<?>[] interfaceArr = clazz.getInterfaces();

        for (Class<?> interfaceName : interfaceArr) {
         
          if (interfaceName.getName().equals("okhttp3.Callback")) {
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsOkHttp3CallbackIntefaces | Interface name : " + interfaceName.getName() + " Class contains interface : " + className);
            return true;
          }
          Class<?>[] superInterfaces = interfaceName.getInterfaces();

          for (Class<?> superInterfaceName : superInterfaces) {
            if (superInterfaceName.getName().equals("okhttp3.Callback")) {
                if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsOkHttp3CallbackIntefaces | Interface name : " + interfaceName + " Class contains interface : " + className);
              return true;
            }
          }
        }
        return false;
      }else{
       if(null == cNode)
        return false;

        return isInterfaceMatch(cNode, className);

      }


    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isClassContainsOkHttp3CallbackIntefaces", "Error in checking jms class, hence returning false." + e);
      return false;
    }
  
  }

  // ASM's ClassNode.interfaces holds internal names with '/' separators, so the okhttp3 callback
  // is matched as "okhttp3/Callback". Only directly declared interfaces are checked.
  private static boolean isInterfaceMatch(ClassNode cn, String className) {
    try {
      List<String> interfaces = cn.interfaces;
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | " + interfaces.toString());
        if (interfaces.contains("okhttp3/Callback")) {
            if(NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | true " + interfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " +"com/amazonaws/services/lambda/runtime/RequestHandler");
          return true;
        }
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
    }
    return false;

  }
  
  // Class node check for the three JDBC interfaces, using internal names with slashes.
  private static boolean isJDBCInterfaceMatch(ClassNode cn, String className) {
    try {
      List<String> interfaces = cn.interfaces;
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | " + interfaces.toString());
      if (interfaces.contains("java/sql/Connection") || interfaces.contains("java/sql/PreparedStatement") || interfaces.contains("java/sql/Statement")) {
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | true " + interfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " +"com/amazonaws/services/lambda/runtime/RequestHandler");
          return true;
        }
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
    }
    return false;

  }

  // Class node check for the JMS interfaces, using internal names with slashes.
  private static boolean isJmsInterfaceMatch(ClassNode cn, String className) {
    try {
      List<String> interfaces = cn.interfaces;
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | " + interfaces.toString());
        if (interfaces.contains("javax/jms/MessageProducer") || interfaces.contains("javax/jms/QueueSender") || interfaces.contains("javax/jms/TopicPublisher") || interfaces.contains("javax/jms/JMSProducer") || interfaces.contains("javax/jms/MessageConsumer") || interfaces.contains("javax/jms/MessageListener") || interfaces.contains("javax/jms/JMSConsumer")) {
            if(NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | true " + interfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " +"com/amazonaws/services/lambda/runtime/RequestHandler");
          return true;
        }
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
    }
    return false;

  }
  
  // True as soon as any pattern matches the whole element; matches() needs the full string, so
  // "foo" does not match "xfoo". An empty list gives false, and a null list or element throws and
  // is caught as false.
  public static boolean checkRegExFilterList(String matchElement, List<Pattern> patternfilterList) {
	    try 
		{	
	      for (Pattern currPattern : patternfilterList)
	      {
	  		if(NDSys.getBCITrace() > 2) 
	  			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkRegExFilterList || patternfilterList  >> " + patternfilterList + " || currPattern >> " + currPattern);
	
	        if (currPattern.matcher(matchElement).matches())
	        {
	          return true;
	        }
	      }
	      
	      return false;
	    }
	    catch(Exception e)
	    {
	    	if(NDSys.getEnableBCIErrorlog() > 0)
	    	{
	    		NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkRegexFilterList ", "Exception - in  " + matchElement + " ", e);
	    	}
	      	return false;
	    }
	  }

  // Retransforms the listener's class so the instrumentation can act on it. Both Exception and
  // Error are caught, so a class the JVM refuses to change cannot break the caller; the message is
  // logged as a trace line regardless of level.
  public static void retranformMessageListener(Object obj) {
    if(obj == null)
      return;
    try {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retranformMessageListener | Retranforming message listner class name : " +obj.getClass());
      NDSys.instrumentation.retransformClasses(obj.getClass());
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + obj.getClass() +" Exception - " + e);
    } catch (Error e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + obj.getClass() +" Error - " + e);
    }

  }
  
  // Retransforms each Undertow handler or runnable class at most once, recording its class name in
  // UnderTowClassMap first. It does nothing unless Server.InstrumentationBusy is true.
  public static void retranformHttpHandlerOrRunnable(Object obj) {
    if(obj == null)
      return;
    try {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retranformHttpHandlerOrRunnable | Retranforming HttpHandler or runnable class name : " +obj.getClass());
      if(!Server.InstrumentationBusy)
        return;
      String classname = obj.getClass().getName();
      // A class name already in the map is skipped, so repeated requests through the same handler
      // do not retransform it again.
      if(null == UnderTowClassMap.get(classname)){
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retranformHttpHandlerOrRunnable | Saving in Map HttpHandler or runnable class name : " + obj.getClass().getName());
          UnderTowClassMap.put(classname, obj);
          NDSys.instrumentation.retransformClasses(obj.getClass());
      }
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + obj.getClass() +" Exception - " + e);
    } catch (Error e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + obj.getClass() +" Error - " + e);
    }

  }

  // Clears the object's declared cavTransactionContext field and then resets the thread's context.
  // The field is not made accessible, so a private field makes set throw; the catch still resets
  // the thread's context.
  public static void resetTransactionContext(Object contextObj) {
      try {
          Field field = contextObj.getClass().getDeclaredField("cavTransactionContext");
          if(NDSys.getBCITrace() > 4)
          {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext | Setting transaction context to null.");
          }
          field.set(contextObj, null);
          Object transxContext = field.get(contextObj);
          if(NDSys.getBCITrace() > 4)
          {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext , VALUE:" + transxContext + " Threadlocal context :  " + NDTransactionManager.getContext());
          }
          NDTransactionManager.reset();
      } catch (Exception ex) {
        if(NDSys.getEnableBCIErrorlog() > 0)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
        }
        NDTransactionManager.reset();
      }
    }
  
  // Writes a dummy method entry record, with the start time now, under the method id of the dummy
  // name, so a flowpath started by a framework hook has an entry method; callExitMethod writes the
  // matching exit.
  public static void callInitMethod() {
	    try
		{
          if(NDSys.getBCITrace() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx: callInitMethod for undertow Entry method");

			int dummyEntryMethodId = NDHelper.getMethodId(dummyMethodName);
			Thread.currentThread().getId();
			long startTime = System.currentTimeMillis();
			ThreadCallOutHandler.dumpThreadPoolExecutorDummyInitMethod(dummyEntryMethodId, 0L, startTime);
	    }
	    catch(Exception e)
	    {
	    	if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "callInitMethod",
	    				"Exception in calling callInitMethod");
	    }
  }
  
  // Only traces the current thread's id and name, at BCI trace level above 2.
  public static void printLogForDispatcherHandlerhandleResult() 
  {
    if(NDSys.getBCITrace() > 2)
    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | printLogForDispatcherHandlerhandleResult |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
  }

  // Writes the dummy exit record matching callInitMethod, using the same method id.
  public static void callExitMethod()
  {
	  try
		{
          if(NDSys.getBCITrace() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx: callExitMethod for undertow Entry method");

			int dummyExitMethodId = NDHelper.getMethodId(dummyMethodName);
			Thread.currentThread().getId();
			ThreadCallOutHandler.dumpThreadPoolExecutorDummyExitMethod(dummyExitMethodId, 0L);
	    }
	    catch(Exception e)
	    {
	        if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "callExitMethod",
	    				"Exception in calling callExitMethod");
	    }
  }

  // Adopts the context stored in the object's public cavTransactionContext field for the current
  // thread. A null object or an empty field leaves the thread's context unchanged, and a value
  // that is not a transaction context fails the cast and is caught.
  public static void getAndSetTranxContext(Object obj) {
      if(NDSys.getBCITrace() > 3)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
      }
      if(obj == null)
      {
      	if(NDSys.getBCITrace() > 1)
      	{
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | returning object is null");
      	}
        return;
      }
      String className = obj.getClass().getName();

      try {
        if(NDSys.getBCITrace() > 2)
      	{
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | Getting field cavTransactionContext from the exchange object. For Class Name : " + className);
      	}
        // getField finds only public fields, including inherited ones, unlike the declared-field
        // lookups used elsewhere in this class.
        Field field = obj.getClass().getField("cavTransactionContext");
        field.setAccessible(true);
        Object transxContext = field.get(obj);
        if (null == transxContext){
          if(NDSys.getBCITrace() > 1)
        	{
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | returning cavTransactionContext is null For Class Name : " + className);
        	}
          return;
        }

        if(NDSys.getBCITrace() > 2)
      	{
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | Setting context of transaction manager with the field cavTransactionContext :" + transxContext.toString() + " For Class Name : " + className);
      	}
        NDTransactionManager.setContext((NDTransactionContext) transxContext);
        if(NDSys.getBCITrace() > 2)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | After setting value of transaction context in thread local test run number is : " + NDTransactionManager.getContext().getTestRunNumber() + " Seq Blob : " + NDTransactionManager.getContext().getSequenceBlob());
        }
      } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx","getAndSetTranxContext", "Error in getting and setting transaction context in thread local." + e);
        }
      }

    }
  
  
  // Fetches the current Undertow HttpServerExchange through ServletRequestContext.current() and
  // getExchange(), returning null on any failure. Its trace lines are written regardless of level.
  public static Object getExchangeObject() {
    try {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getExchangeObject | Getting exchnage object.");

        Class<?> contextClass = Class.forName("io.undertow.servlet.handlers.ServletRequestContext");
        Method method = contextClass.getDeclaredMethod("current");
        method.setAccessible(true);
        // current() is static, so the class passed as receiver is ignored by Method.invoke; if it
        // returns null, the next getClass call throws and null is returned.
        Object obj = method.invoke(contextClass);

        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getExchangeObject | Able to get ServletRequestContext context from ServletRequestContext by executing current method.");
        
        Method methodex = obj.getClass().getDeclaredMethod("getExchange");
        methodex.setAccessible(true);
        Object exchangeObject = methodex.invoke(obj);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getExchangeObject | Able to get exchnage object from ServletRequestContext getExchange method.");

        return exchangeObject;
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
      {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getExchangeObject", "Error in getting HttpServerExchange object." + e);
      }
      return null;
    }
      
  }

  // When the object already carries a context, the thread adopts it; otherwise the thread's
  // current context is stored on the object. Unlike setTransactionContext, the thread locals are
  // not reset and the Undertow flag is not set.
  public static void setTransactionContextWebFlux(Object contextObj) {
   try{
       if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " +
                Thread.currentThread().getName() + " object name: " + contextObj.getClass().getName());
       }
         Field field = contextObj.getClass().getDeclaredField("cavTransactionContext");
         field.setAccessible(true);
         if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux | Setting transaction context.");
         }

        Object transxContext = field.get(contextObj);
        
        if(null != transxContext){          
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux | Setting Old Context Current transaction context." + transxContext + "   Threadlocal context:  " + NDTransactionManager.getContext());
            }

            NDTransactionManager.setContext((NDTransactionContext) transxContext);
        }else{
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux |Setting New Context , Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
            field.set(contextObj, NDTransactionManager.getContext());            
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux |AFTER reset, Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
        }
    }catch(Exception ex){
       if(NDSys.getEnableBCIErrorlog() > 0){ 
        NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setTransactionContextWebFlux", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
       }
    }
  }
  
  // Same adopt-or-store logic for Undertow objects. When the object had no context, the thread's
  // context is stored on it and the thread locals are reset. In both cases the resulting context
  // is marked as an Undertow service entry. The field is not made accessible first.
  public static void setTransactionContext(Object contextObj) {
   try{
         Field field = contextObj.getClass().getDeclaredField("cavTransactionContext");
          if (NDSys.getBCITrace() > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext | Setting transaction context.");
          }
        Object transxContext = field.get(contextObj);
        
        if(null != transxContext){          
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext | Setting Old Context Current transaction context." + transxContext + "   Threadlocal context:  " + NDTransactionManager.getContext());
            }
            NDTransactionManager.setContext((NDTransactionContext) transxContext);
        }else{
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext |Setting New Context , Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
            field.set(contextObj, NDTransactionManager.getContext());
            // resetting all thread locals
            NDSys.resetAllThreadLocals();
            // resetting all special locals
            NDSys.resetSpecialLocals();
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext |AFTER reset, Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
        }
        // Runs on both branches, so it marks whichever context the thread ends up with.
        NDTransactionManager.getContext().setUnderTowServiceEntryEnable(true);
    }catch(Exception ex){
       if(NDSys.getEnableBCIErrorlog() > 0){ 
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
       }
    }
  }
  
  // Only traces that no context was set, at BCI trace level above 3.
  public static void transactionContextDisabled(){
    if (NDSys.getBCITrace() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | transactionContextDisabled | NOT set context.");
    }
  }
  
  // True when the object's declared cavTransactionContext field holds a value; a missing field or
  // any error gives false.
  public static boolean isCavTransactionContextSet(Object obj){
       try{
            Field field = obj.getClass().getDeclaredField("cavTransactionContext");
            if (null == field.get(obj)){
             if (NDSys.getBCITrace() > 4) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionContextSet | cavTransactionContext is not set hence returning false.");
             }
              return false;
            }
            if (NDSys.getBCITrace() > 4) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionContextSet | cavTransactionContext is set hence returning true.");
            }
            return true;
       }catch(Exception e){
           if(NDSys.getEnableBCIErrorlog() > 0){
            NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "isCavTransactionContextSet", "Error in checking whether cavTransactionContext is set or not hence returning false."+e);
           }
           return false;
       }
  }
  
  // Decreases the service method depth only while it is positive, so it never goes below 0.
  public static void handleServiceDepthForUderTow(){

        if(NDTransactionManager.getContext().getServiceMethodDepth() > 0)
        {
           NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() - 1);
           if (NDSys.getBCITrace() > 4) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | handleServiceDepthForUderTow | After Decreasing depth. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
           }
        }
  }
  
  // Retransforms the JAX-WS callback's class; Exception and Error are both caught and logged as
  // trace lines.
  public static void retransformJaxwsClientCallback(Object obj){
    
    if (obj == null)
        return;
    try{
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retransformJaxwsClientCallback |Retransforming JaxwsClientCallback class name : " + obj.getClass());
      }
        NDSys.instrumentation.retransformClasses(obj.getClass());
    }catch(Exception e){
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : "+obj.getClass() + " Exception - " + e);
       
    }catch(Error e){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  "+obj.getClass() + " Error - " + e);
    }        
  }
  
  // Invokes the object's declared isAsync(Method) with asyncMethod. An argument that is not a
  // Method makes invoke throw, and the catch returns false, as it does for a null object.
  public static boolean checkIsAsync(Object obj, Object asyncMethod){
    
    if (obj == null)
        return false;
    try{
      Method method = obj.getClass().getDeclaredMethod("isAsync", Method.class);
      method.setAccessible(true);
      boolean isAsync = (boolean)method.invoke(obj, asyncMethod);
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | checkIsAsync | isAsync : " + isAsync + " for class Name : " + obj.getClass());
      }
      return isAsync;
    }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkIsAsync", "Error while invoking method isAsync. ClassName : "+obj.getClass() + " Exception - " + e);
       }
    }
    return false;
    
  }
  
  // Returns -1 for a null object, the same value that the map and end handlers treat as "no key".
  public static int getHashCode(Object obj){
    
    if (obj == null)
        return -1;
    try{
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHashCode | HashCode : " + obj.hashCode() + " class name : " + obj.getClass());
      }      
      return obj.hashCode();
    }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHashCode", "Error while invoking method hashCode. ClassName : "+obj.getClass() + " Exception - " + e);
       }
    }
    return -1;
    
  }
  
  // Returns the hash code of the object returned by its declared getHandler(); a null handler
  // throws and gives -1.
  public static int getCallbackHashCode(Object obj){
    
    if (obj == null)
        return -1;
    try{
      Method method = obj.getClass().getDeclaredMethod("getHandler");
      method.setAccessible(true);
      Object callbackHashCode = method.invoke(obj);
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getCallbackHashCode | HashCode : " + callbackHashCode.hashCode() + " class name : " + callbackHashCode.getClass());
      }
      return callbackHashCode.hashCode();
    }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getCallbackHashCode", "Error while invoking method getCallbackHashCode. ClassName : "+obj.getClass() + " Exception - " + e);
       }
    }
    return -1;
    
  }
  
  // Registers a Play WS call as a generic HTTP callout and adds the tier call transaction id as a
  // request header through the request's addHeader method. A null URL leaves the resource id at 0.
  public static void handleHttpPlayAsyncCallout(String url, Object obj)
  {
    try
    {
     if (!NDSys.validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericCallout called. Returning as conditions are failed.");
        }
        return;
     }
     if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpPlayAsyncCallout called.");
     }     
     long startTime = System.currentTimeMillis();
     long startTimeInNano = System.nanoTime();
     // Stays 0 when there is no URL, so the transaction's backend URL is 0 for such calls.
     long resourceID = 0;
     if(null != url){
                String backendResourceURL = url;

                StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
                sbb.setLength(0);
                NDSys.escapeHTML(sbb,backendResourceURL);
                String escapeURL = sbb.toString();
                resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
                sbb.setLength(0);
     }
     NDTransactionManager.getContext().setTierBackendURL(resourceID);
     String backendName = NDBackendManager.generateHTTPBackendName(url);
     // handleGenericCallout validates the conditions again and ignores a start time of 0; here the
     // start time is always the current time.
     handleGenericCallout(backendName, startTime, startTimeInNano);
     
     String tierCalltrxID = NDSys.getTierCallTrxId();
     // The header is added only when a transaction id exists, so requests outside a captured
     // flowpath are not changed.
     if(tierCalltrxID != null) {
       Method addHeader = obj.getClass().getMethod("addHeader", String.class, String.class);
       addHeader.invoke(obj, NDHelper.headerName, tierCalltrxID);                
     }            
    }
    catch (Exception ex)
    {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpPlayAsyncCallout", "Exception occured while handling Asynchronous backend callout ", ex);
      }
    }
  }
  
  // Reads the host and port from the request's getUri() result and the URL from getUrl(),
  // registers the callout, and sets the tier call transaction id on getHeaders(). A null request
  // is logged and then throws on getClass, and the catch handles that.
  public static void handleHttpAsyncCallout(long startTime, long startTimeInNano, Object requestObj){

    String httpHost = "";
    String url = "";
    int httpPort = 0;
    String tierCalltrxID = null;

    try{
        if(requestObj == null && NDSys.getEnableBCIErrorlog() > 1){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpAsyncCallout", " requestObj receving http assync call null");
        }
        Method getUri = requestObj.getClass().getMethod("getUri");
        Object httpHostObj = getUri.invoke(requestObj);

        if(null != httpHostObj) {
           Method getHostName = httpHostObj.getClass().getMethod("getHost");
           httpHost =(String) getHostName.invoke(httpHostObj);
           Method getPort = httpHostObj.getClass().getMethod("getPort");
           httpPort =(int)getPort.invoke(httpHostObj);
        }
        // The URL is read only when getUri returned an object, so otherwise "" is passed.
        if(null != httpHostObj){
           Method getUrl = requestObj.getClass().getMethod("getUrl");
           url = (String)getUrl.invoke(requestObj);
         }



        tierCalltrxID = handleHTTPAsyncBackendCall(startTime, startTimeInNano, httpHost, httpPort, url, null);
        Method getHeaders = requestObj.getClass().getMethod("getHeaders");
        Object setobj = getHeaders.invoke(requestObj);
        Method setHeader = setobj.getClass().getMethod("set", String.class, Object.class);
        // The header is set even when handleHTTPAsyncBackendCall returned null, in which case a
        // null value is passed to set.
        setHeader.invoke(setobj, NDHelper.headerName, tierCalltrxID);

        if(NDSys.getEnableBCIErrorlog() > 4){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpAsyncCallout", " Host Name :"+httpHost+ "Port Name :"+httpPort+"url name"+url );
        }                      
    }catch(Exception e){
        if(NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpAsyncRequestProducerObject", "Exception Occured while getting HOST ,PORT ,URL: ", e);
        }
    }
  }
  
  // Saves a generic type 1 callout in the thread locals under the given backend name. It returns
  // early when conditions fail or the start time is 0.
  public static void handleGenericCallout (String backendName, long startTime, long startTimeInNano)
  {
    try
    {
      if (!NDSys.validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericCallout called. Returning as conditions are failed.");
        }
        return;
      }
      if (startTime == 0L)
      {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericCallout called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
        }
        return;
      }
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    }
    catch (Exception ex)
    {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleGenericCallout", "Exception occured while handling Asynchronous backend callout ", ex);
      }
    }
  }
  
  
  // Writes value into the object's declared cavTransactionType field. Both branches perform the
  // same set and differ only in what they trace. The first trace line is written regardless of
  // level.
  public static void setTransactionType(Object contextObj, int value)
  {
         try
         {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType | " + value + " contextObj hashcode " + contextObj.hashCode() + " context " + NDTransactionManager.getContext() + " thread id " + Thread.currentThread().getId());
           if (NDSys.getBCITrace() > 2) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
           }
           Field field = contextObj.getClass().getDeclaredField("cavTransactionType");
           if (NDSys.getBCITrace() > 2) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType | Setting transaction context.");
           }
           Object transxContext = field.get(contextObj);
        
           if (null != transxContext)
           {
             if (NDSys.getBCITrace() > 3) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType | Setting Old Context Current cavTransactionType" + transxContext + "   Threadlocal context:  " + NDTransactionManager.getContext());
             }
             field.set(contextObj, value);
           }
           else
           {
             if (NDSys.getBCITrace() > 3) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType |Setting New Context , Current cavTransactionType" + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
             }
             field.set(contextObj, value);          
             if (NDSys.getBCITrace() > 2) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType |AFTER reset, Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
             }
           }
         }
         catch (Exception ex)
         {
           if (NDSys.getEnableBCIErrorlog() > 1) {
             NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setTransactionType", "Unable to set cavTransactionType in Transaction Manager context.", ex);
           }
         }
         
  }
  
  // True only when the declared cavTransactionType field is non-null and equals value as an
  // Integer; a missing field gives false.
  public static boolean isCavTransactionType(Object obj, int value)
  {       
         try{
              Field field = obj.getClass().getDeclaredField("cavTransactionType");
              if (null == field.get(obj))
              {
                if (NDSys.getBCITrace() > 4) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionType | cavTransactionType is not set hence returning false.");
                }
                return false;
              }
              // The comparison boxes value as an Integer, so a field holding another numeric type
              // never matches.
              if (!Integer.valueOf(value).equals(field.get(obj))) {
                             return false;
               }
               if (NDSys.getBCITrace() > 4) {
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionType | cavTransactionType is set hence returning true.");
               }
               return true;
         }
         catch (Exception e)
         {
           if (NDSys.getEnableBCIErrorlog() > 1) {
             NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isCavTransactionType", "Error in checking whether cavTransactionType is set or not hence returning false." + e);
           }
           return false;
         }       
  }
  
  // Returns the 1-based position of the first ';'-separated argument containing param, or -1
  public static int checkPlayMethodHasRequestParam(String fqm, String param)
  {
    // For example, "m(Ljava/lang/String;Lplay/mvc/Http$Request;)V" with "Http$Request" splits into
    // three parts and returns 2.
    int index = 0;
    String[] args = fqm.split(";");
    for (String arg : args)
    {
      if (arg.contains(param))
      {
        index++;
        return index;
      }
      index++;
    }
    return -1;
  }

    // Returns 28, and sets play_version to 28, when play.mvc.Http$Context cannot be loaded from
    // the controller's class loader; otherwise it returns -1 and leaves play_version unchanged.
    // The class is looked up without being initialised.
    public static int checkPlayVersion28OrAbove(Object controller) {
        int version = -1;
        try {
            Class clasObj = controller.getClass();
            Class contextClass = Class.forName("play.mvc.Http$Context", false, clasObj.getClassLoader());
            if (contextClass == null) {
                version = 28;
                play_version = 28;
            }
        } catch(Exception e) {
            version = 28;
            play_version = 28;
        }
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | checkPlayVersion28OrAbove | version : " + version);
        }
         return version;
    }
    
  // Returns play_version when it is set. Only when it is -1 does it probe the request: a public
  // getHeader(String) means 25, and its absence means 26. The first trace line is written
  // regardless of level.
  public static int playVersionCheck(Object playReqObj)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | playVersionCheck " + play_version);
    if (play_version != -1) {
      return play_version;
    }
    try
    {
      playReqObj.getClass().getMethod("getHeader", new Class[] { String.class });

      play_version = 25;
    }
    catch (Exception e)
    {
      play_version = 26;
    }
    if (NDSys.getBCITrace() > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "playVersionCheck called....");
    }
    return play_version;
  }

  public static int getPlay_version()
  {
    return play_version;
  }
  
  
  
  // Reads PlayVersion.current() through the given class loader and keeps the major and minor parts
  // as a number, e.g. "2.6.25" becomes 26. A version whose first two parts are not digits fails to
  // parse, leaving play_version unchanged.
  public static void findPlayVersionAtLoadTime(ClassLoader playLoader)
  {
  
    try
    {

      // Loading with initialize true runs the class's static initialiser before current() is
      // called.
      Class<?> playVerCls = Class.forName("play.core.PlayVersion", true, playLoader);
      Method currentm = playVerCls.getDeclaredMethod("current", new Class[0]);
      Object obj = currentm.invoke(playVerCls, new Object[0]);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime obj class " + obj);
      
      String[] ver = obj.toString().split("[.]");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime version array " + Arrays.toString(ver));
      // Builds the version number from the major and minor parts, e.g. "2.8.x" -> 28
      String v = "0";
      // Starting from "0" keeps the text parseable for a one-part version: "3" becomes "03" and
      // then 3.
      int j = 0;
      for (j = 0; j < ver.length; j++)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime index value " + ver[j]);
        if (j < 2) {
          v = v + ver[j];
        } else {
          break;
        }
      }
      play_version = Integer.parseInt(v);
      // The startup flag is set only after a successful parse.
      isPlayVersionSetAtStartup = true;
      
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime version =" + play_version);
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "findPlayVersionAtLoadTime", "Error in findPlayVersionAtLoadTime " + e);
      }
    }
  }


  // For a play.mvc.Result, reads the status, adds the flowpath cookie and records the status and
  // response. Other types are ignored, and any failure records status 999.
  public static void getStatusCodeForPlayAsyncCall(Object obj) {
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeForPlayAsyncCall started");
    }

    Method method;
    int statCode = 0;
    Object resp = obj;
    try {
      if (obj == null)
        return;

      if (resp != null) {
        if (resp.getClass().getName().contains("play.mvc.Result")) {
          method = resp.getClass().getDeclaredMethod("status");
          Object statusCode = method.invoke(resp);
          if (null != statusCode) {
            // The reflective result is an Integer, so this cast unboxes it.
            statCode = (int) statusCode;
            if (NDSys.getBCITrace() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeForPlayAsyncCall | Status Code Value : " + statCode);
            }
          }
          // The result object is passed twice, so setCookieInResponseObjectForPlay also tries to
          // write into a "result" field on it; if that write fails, the cookie-carrying copy is
          // still returned.
          Object res = NDSysEx.setCookieInResponseObjectForPlay(resp, obj);

          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeForPlayAsyncCall Cookie set complete");
          }
          NDHttpCapture.dumpHttpResponseStatusCodeForPlay(statCode);
          // The response with the cookie is recorded when one was built; otherwise the original
          // result is recorded.
          if (res != null) {
            NDHttpCapture.dumpHttpResponseForPlay2_6(res);
          } else {
            NDHttpCapture.dumpHttpResponseForPlay2_6(resp);

          }
        }

      }
    } catch (Exception e) {
      // 999 marks that the status could not be read.
      NDHttpCapture.dumpHttpResponseStatusCodeForPlay(999);

      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getStatusCodeValue", "Error while invoking method getStatusCodeValue. Exception - " + e);
      }

    }
  }

  // Same as the two-argument form, with no holder object to update.
  public static Object setCookieInResponseObjectForPlay(Object result) {
    return setCookieInResponseObjectForPlay(result, null);
  }

  // When cookie setting is allowed, builds a Play cookie named after the flowpath header, with max
  // age 1000, path "/", the configured domain, and not secure or HTTP-only. It calls withCookies
  // on the result and optionally withHeader, and returns the resulting object, or null when no
  // cookie was added.
  public static Object setCookieInResponseObjectForPlay(Object result, Object obj) {

    Object res = null;

    boolean isMethodFound = false;
    if (NDSys.getBCITrace() > 1){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | Cookie entered");
    }

    if(NDHttpCapture.checkConditionsForCookieSettingInResponse(1) == true) {
      if (NDSys.getBCITrace() > 1){
     NDListener.logBCITrace(Server.TestRunIDValue, "", "",
     "NDSysEx | setCookieInResponseObjectForPlay | Cookie METHOD_EXIT_MODE true");
     }
    if (result != null) {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay |" + "result not null");
      if (result.getClass().getName().contains("play.mvc.Result")) {
        ClassLoader clload = result.getClass().getClassLoader();
        try {
          // Loads play.mvc.Http through the result's own class loader, with initialisation, before
          // the nested Cookie class is loaded there.
          Class.forName("play.mvc.Http", true, clload);
          Class<?> cookie = Class.forName("play.mvc.Http$Cookie", true, clload);
          if (NDSys.getBCITrace() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDSysEx | setCookieInResponseObjectForPlay | " + cookie.getName() + "<<< name");
          }
          Object cookieObj;
          // The eight-argument constructor with a SameSite value exists only from Play 2.6 on;
          // when it is missing, the catch uses the seven-argument constructor.
          try {// Play  2.6 onwards
            if (NDSys.getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDSysEx | setCookieInResponseObjectForPlay | >= 2.6 constructor called");
            }
            @SuppressWarnings("unchecked")
            Class<Enum> sameSite = (Class<Enum>) Class.forName("play.mvc.Http$Cookie$SameSite", true, clload);

          if (NDSys.getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDSysEx | setCookieInResponseObjectForPlay | " + sameSite.getName() + "<<< same site name");
          }
          @SuppressWarnings("unchecked")
          Constructor<?> construct = cookie.getConstructor(String.class, String.class, Integer.class, String.class, String.class, boolean.class, boolean.class,
            sameSite);
          // SameSite is set to LAX through Enum.valueOf on the class loaded from the application's
          // loader.
          cookieObj = construct.newInstance(NDSys.getFPHeaderName(), NDSys.getCookieValueWithSessionId(null, 1), 1000, "/", NDSys.getCookieDomainName(), false, false,
            Enum.valueOf(sameSite, "LAX"));
        } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDSysEx | setCookieInResponseObjectForPlay |" + "< 2.6 constructor called");
        }
          // prior to Play 2.6
          @SuppressWarnings("unchecked")
          Constructor<?> construct = cookie.getConstructor(String.class, String.class, Integer.class, String.class, String.class, boolean.class, boolean.class);
          cookieObj = construct.newInstance(NDSys.getFPHeaderName(), NDSys.getCookieValueWithSessionId(null, 1), 1000, "/", NDSys.getCookieDomainName(), false, false);
        }

            // Array.newInstance gives a real Cookie[] so it matches the varargs parameter of
            // withCookies; a plain Object[] would fail the argument type check in invoke.
            Object[] cookieArr = (Object[]) Array.newInstance(cookie, 1);
            cookieArr[0] = cookieObj;
            Method[] method = result.getClass().getDeclaredMethods();
            for (Method m : method) {
              if (m.getName().equals("withCookies")) {
                // Wrapping in Object[] makes invoke pass the cookie array as a single argument
                // instead of spreading its elements.
                res = m.invoke(result, new Object[] {cookieArr});
                isMethodFound = true;
                break;
              }
            }

            if (isMethodFound) { 
        if (NDSys.getBCITrace() > 1){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | Cookie set");
             }
           } else {
         if (NDSys.getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | Cookie not set");
          }
          }

        // The extra header is added only to a result that already carries the cookie, and only
        // when the X header is enabled.
        if (res != null && NDSys.isXheaderSet()) {
         if (NDSys.getBCITrace() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | isXheaderSet true");
          }

                String headName = NDSys.getXHeaderName();
                String headValue = NDSys.getXHeaderValue(res, 1);
                if (NDSys.getBCITrace() > 1){
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | head Name " + headName + " head Value " + headValue);
                 }
                Method m = res.getClass().getDeclaredMethod("withHeader", String.class, String.class);
                res = m.invoke(res, headName, headValue);

              } else {
                if (NDSys.getBCITrace() > 1){
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | isXheaderSet false");
                 }
              }
         // Writes the cookie-carrying result back into the holder's declared "result" field, so
         // code that reads the holder sees it.
         if (obj != null && res != null) {
            Field fresult = obj.getClass().getDeclaredField("result");
            fresult.setAccessible(true);
            fresult.set(obj, res);
              }
        } catch (Exception e) {  
          if (NDSys.getEnableBCIErrorlog() > 0) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setCookieInResponseObjectForPlay",
       "Error while during method setCookieInResponseObjectForPlay. Exception - " + e);
      }

        }
      } else {
       if (NDSys.getBCITrace() > 1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
        "NDSysEx | setCookieInResponseObjectForPlay | recieved object class name --- " + result.getClass().getName());
      }
      }
    } else {
       if (NDSys.getBCITrace() > 1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | result null");
    }
    }
    if(NDSys.getBCITrace() > 1){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | done");
    }
   }
    return res;
  }

  /**
   * Marks the current transaction as a blocking Play transaction and starts the flowpath.
   *
   * @param nsFlowpathInstanceIDOpt - optional flowpath instance header value; empty if the header is absent
   * @param httpMethod - The HTTP request verb eg. GET
   * @param parameters - URI's query string parameters
   * @param uri - The HTTP resource that is being serviced
   * @param correlationIdHeaderOpt - optional correlation ID header value; empty if the header is absent
   * @param BTHeaderOpt - optional BT header value; empty if the header is absent
   * @throws Exception
   */
  public static void initOnServiceMethodEntryForPlayOptionalBlocking(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) throws Exception {
    // Type 1 is written to the context current before the flowpath starts.
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForPlayOptionalBlocking", "Inside initOnServiceMethodEntryForPlayOptionalBlocking Parameters " + parameters + " URI " + uri);
    // Hands the optional headers over for unwrapping and the flowpath start.
    NDTransactionManager.getContext().setPlayTransactionType(1);
    initOnServiceMethodEntryForPlayOptional(nsFlowpathInstanceIDOpt, httpMethod, parameters, uri, correlationIdHeaderOpt, BTHeaderOpt);
  }

  /**
   * Marks the current transaction as a non-blocking Play transaction and starts the flowpath.
   *
   * @param nsFlowpathInstanceIDOpt - optional flowpath instance header value; empty if the header is absent
   * @param httpMethod - The HTTP request verb eg. GET
   * @param parameters - URI's query string parameters
   * @param uri - The HTTP resource that is being serviced
   * @param correlationIdHeaderOpt - optional correlation ID header value; empty if the header is absent
   * @param BTHeaderOpt - optional BT header value; empty if the header is absent
   * @throws Exception
   */
  public static void initOnServiceMethodEntryForPlayOptionalNonBlocking(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) throws Exception {
    // Type 2 is written to the context current before the flowpath starts.
    NDTransactionManager.getContext().setPlayTransactionType(2);
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForPlayOptionalNonBlocking", "Inside initOnServiceMethodEntryForPlayOptionalNonBlocking Parameters " + parameters + " URI " + uri);
    initOnServiceMethodEntryForPlayOptional(nsFlowpathInstanceIDOpt, httpMethod, parameters, uri, correlationIdHeaderOpt, BTHeaderOpt);
  }

  /**
   * Unwraps the optional header values and passes them to initOnServiceMethodEntryForPlay.
   *
   * @param nsFlowpathInstanceIDOpt - optional flowpath instance header value; empty if the header is absent
   * @param httpMethod - The HTTP request verb eg. GET
   * @param parameters - URI's query string parameters
   * @param uri - The HTTP resource that is being serviced
   * @param correlationIdHeaderOpt - optional correlation ID header value; empty if the header is absent
   * @param BTHeaderOpt - optional BT header value; empty if the header is absent
   * @throws Exception
   */
  public static void initOnServiceMethodEntryForPlayOptional(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) throws Exception {
    // Each Optional must itself be non-null, or isPresent throws to the caller; an absent value is
    // passed on as null.
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntryForPlayOptional called....");
    String nsFlowpathInstanceID = null;
    String correlationIdHeader = null;
    String BTHeader = null;
    if (nsFlowpathInstanceIDOpt.isPresent()) {
      nsFlowpathInstanceID = nsFlowpathInstanceIDOpt.get();
    }
    if (correlationIdHeaderOpt.isPresent()) {
      correlationIdHeader = correlationIdHeaderOpt.get();
    }
    if (BTHeaderOpt.isPresent()) {
      BTHeader = BTHeaderOpt.get();
    }
    NDSys.initOnServiceMethodEntryForPlay(nsFlowpathInstanceID, httpMethod, parameters, uri, correlationIdHeader, BTHeader);
  }

  /**
   * Reads the status code via getResponse().getStatusCode().value().
   *
   * @param obj - object whose getResponse() method supplies the response
   * @return the status code, or 0 if it could not be read
   */
  public static int getStatusCodeValue(Object obj) {
    // Follows getResponse() on the object's class, getStatusCode() declared on the response's
    // superclass, and value() on the status object. Returns 0 when the object is null, the
    // response is null, or any step fails.
    Method method;
    int statCode = 0;
    try {
      if (obj == null)
        return 0;

      method = obj.getClass().getDeclaredMethod("getResponse");
      Object resp = method.invoke(obj);

      if (resp != null) {
        method = resp.getClass().getSuperclass().getDeclaredMethod("getStatusCode");
        Object statusCode = method.invoke(resp);
        if (null != statusCode) {
          method = statusCode.getClass().getDeclaredMethod("value");
          Object statusCodeValue = method.invoke(statusCode);
          statCode = (int) statusCodeValue;
          if (NDSys.getBCITrace() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeValue | Status Code Value : " + statCode);
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getStatusCodeValue", "Error while invoking method getStatusCodeValue. Exception - " + e);
      }
    }
    return statCode;
  }

  /**
   * Returns the map's string form without the enclosing braces.
   *
   * @param params - Map of name and value
   * @return the parameters, or "NA" if they could not be read
   */
  public static String getParameters(Map params) {
    // Strips the first and last characters of the map's string form, e.g. "{a=1, b=2}" becomes
    // "a=1, b=2" and "{}" becomes "". A null map throws and gives "NA".
    String parameters;
    String param = "NA";

    try {
      parameters = params.toString();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getParameters | Parameters from NDSysEx : " + parameters);
      }
      int length = parameters.length();
      if (length > 1) {
        param = parameters.substring(1, length - 1);
      }
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getParameters | Parameters from NDSysEx : " + param);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getParameters", "Error while invoking method getParameters. Exception - " + e);
      }
    }

    return param;
  }

  /**
   * Invokes getFieldValues(String) on the given object to extract the Correlation ID header.
   *
   * @param obj - object providing getFieldValues(String)
   * @return the header value, or "NA" if it could not be read
   */
  public static String getCorrelationHeader(Object obj) {
    // Calls the object's declared getFieldValues with the configured correlation header name and
    // returns the result as a string; a null result or any failure gives "NA".
    String correlationHeader = "NA";
    try {
      String header = NDSys.getCorrelationIdHeader();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getCorrelationHeader | Correlation Header from NDSys : " + header);
      }
      Method method = obj.getClass().getDeclaredMethod("getFieldValues", String.class);
      method.setAccessible(true);
      Object correlation = method.invoke(obj, header);
      correlationHeader = correlation.toString();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getCorrelationHeader | Correlation Header from Header : " + correlationHeader);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getCorrelationHeader", "Error while invoking method getCorrelationHeader. ClassName : " + obj.getClass() + " Exception - " + e);
      }
    }
    return correlationHeader;
  }
  /**
   * Invokes getFieldValues(String) on the given object to extract the BT header.
   *
   * @param obj - object providing getFieldValues(String)
   * @param btHeader - name of the BT header
   * @return the header value, or "NA" if it could not be read
   */
  public static String getHeaderForBT(Object obj, String btHeader) {
    // Same as getCorrelationHeader, but with the header name passed in.
    String btheader = "NA";
    try {
      String header = btHeader;
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHeaderForBT | btHeader from NDSys : " + header);
      }
      Method method = obj.getClass().getDeclaredMethod("getFieldValues", String.class);
      method.setAccessible(true);
      Object btHead = method.invoke(obj, header);
      btheader = btHead.toString();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHeaderForBT | btHeader from Header : " + btheader);
       }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHeaderForBT", "Error while invoking method getHeaderForBT. ClassName : " + obj.getClass() + " Exception - " + e);
      }
   }
    return btheader;
 }

  /**
   * Builds a Spring ResponseCookie and adds it through the addCookie method of the response object's superclass.
   *
   * @param respObj - response object whose superclass declares addCookie
   * @param webexchangobj - object whose class loader is used to load ResponseCookie
   * @param cookieName - name of the cookie
   * @param cookieValue - value of the cookie
   */
  public static void setCookieForSpringWebflux(Object respObj, Object webexchangobj, String cookieName, String cookieValue) {
    // Builds a Spring ResponseCookie through ResponseCookie.from(name, value) with path "/" and,
    // if configured, a domain, then adds it through the addCookie method declared on the
    // response's superclass. ResponseCookie is loaded, without initialisation, from the exchange's
    // class loader.
    Method method;
    Object respCookieobj = null;
    try {
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieForSpringWebflux | Invoking method setCookieForSpringWebflux");
      }
     Class clasObj = webexchangobj.getClass();
      Class responseCookieClass = Class.forName("org.springframework.http.ResponseCookie", false, clasObj.getClassLoader());
      method = responseCookieClass.getDeclaredMethod("from", String.class, String.class);
      Object respcookiebuilder = method.invoke(responseCookieClass,cookieName, cookieValue);

      Method cookiePath = respcookiebuilder.getClass().getDeclaredMethod("path", String.class);
      cookiePath.setAccessible(true);
      // The builder's return value is not kept, so the path reaches the cookie only through the
      // builder object itself.
      cookiePath.invoke(respcookiebuilder,"/");

      String cookieDomainName = NDSys.getCookieDomainName();
      // Both branches build the cookie and call addCookie; they differ only in whether a domain is
      // set first.
      if (cookieDomainName != null) {
        if (NDSys.getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieForSpringWebflux | Cookie Domain Name : " + cookieDomainName);
        }

        Method cookieDomain = respcookiebuilder.getClass().getDeclaredMethod("domain", String.class);
        cookieDomain.setAccessible(true);
        cookieDomain.invoke(respcookiebuilder, cookieDomainName);

         method = respcookiebuilder.getClass().getDeclaredMethod("build");
        method.setAccessible(true);
        respCookieobj = method.invoke(respcookiebuilder);

        method = respObj.getClass().getSuperclass().getDeclaredMethod("addCookie",responseCookieClass);
        method.invoke(respObj, respCookieobj);

      } else {

         method = respcookiebuilder.getClass().getDeclaredMethod("build");
        method.setAccessible(true);
        respCookieobj = method.invoke(respcookiebuilder);

        method = respObj.getClass().getSuperclass().getDeclaredMethod("addCookie",responseCookieClass);
        method.invoke(respObj, respCookieobj);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setCookieForSpringWebflux", "Error while invoking method setCookieForSpringWebflux. Exception - " + e);
      }
    }

  }

  /**
   * Adds the tier call transaction header to the headers of the given properties object
   * by replacing its headers field with a copy that contains the header.
   *
   * @param AMQBasicPropObj - properties object with getHeaders() and a headers field
   */
  public static void setRabbitMQHeaders(Object AMQBasicPropObj) {
    // Copies the message properties' headers into a new map, adds the tier call transaction id
    // under the agent's header name, and writes that map into the declared "headers" field,
    // replacing the old map. A null properties object only logs.
    Method method;
    Field field;
    Map headers;

    if (null == AMQBasicPropObj) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setRabbitMQHeaders", "Returning as AMQBasicPropObj is null");
      }
      return;
    }
    try {
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setRabbitMQHeaders | Invoking method setRabbitMQHeaders");
      }
      final String headerValue = NDSys.getTierCallTrxId();
      // ConcurrentHashMap rejects null keys and values, so a null header value makes put or putAll
      // throw. The catch logs it and the object's headers stay as they were.
      Map<String, Object> headersMap = new ConcurrentHashMap<String, Object>();

      method = AMQBasicPropObj.getClass().getDeclaredMethod("getHeaders");
      headers = (Map) method.invoke(AMQBasicPropObj);

      if (headers != null) {
        headersMap.putAll(headers);
      }
      headersMap.put(NDHelper.headerName, headerValue);
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setRabbitMQHeaders | Header Map : " + headersMap);
      }

      field = AMQBasicPropObj.getClass().getDeclaredField("headers");
      field.setAccessible(true);
      field.set(AMQBasicPropObj, headersMap);

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setRabbitMQHeaders", "Error while invoking method setRabbitMQHeaders. Exception - ", e);
      }
    }
  }

/**
 * Starts a flowpath for a Netty request with the given URI.
 * 
 * @param uri
 */
  public static void initOnServiceMethodEntryForNetty(String uri){
    // Starts a flowpath for a Netty connection with only its URI. Errors are logged only when
    // trace level is above 3 and instrumentation is busy.
    try{
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNetty | Now calling  initOnServiceMethodEntryForPlay for creating flowpath. URI : " + uri);
      NDSys.initOnServiceMethodEntryForPlay(null, null, null, uri, null, null);
     }
    catch(Exception e){
      if(NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calling method initOnServiceMethodEntryForNetty", e);
     }
   }

  /** Invokes the pipeline method declared in the superclass of the given object to get the pipeline object.
   *
   * @param obj object whose superclass declares pipeline().
   * @return the pipeline object, or null if it could not be read.
   */
  public static Object getPipelineObjectNetty(Object obj){
      // Calls pipeline() declared on the superclass of the handler context and returns null on
      // failure or for a null argument.
      if(null == obj) {
        if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getPipelineObjectNetty | Pipeline object is null hence returning null.");
        return null;
      }
      try {
        Method method = obj.getClass().getSuperclass().getDeclaredMethod("pipeline");
        method.setAccessible(true);
        Object pipelineObject = method.invoke(obj);
        if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getPipelineObjectNetty | Returning pipeline object. Hashcode of pipeline object : " + pipelineObject.hashCode());
        return pipelineObject;
      } catch(Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getPipelineObjectNetty", "Error while getting pipeline object. Exception - " + e);
        return null;
      }
     }


  /***************************** Netty codes added here ***************************************************/

  /**
   * This method is used to get socket URI for netty transaction.
   * 
   * @param obj - netty channel handler context object.
   * @return - returns socket URI
   */
  public static String getSocketUriNetty(Object obj) {

    // Returns the remote host of the context's channel, taken from channel() on the context's
    // superclass and remoteAddress() on the channel's class or its ancestors, or "TCP" if none is
    // found.
    String uri = "TCP";
    Object channelObject = null;
    Object socketObject = null;

    if (null == obj) {
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getSocketUriNetty | Channel object is null hence returning default uri value : " + uri);
      return uri;
    }

    try {

      // getting channel object.
      Method method = obj.getClass().getSuperclass().getDeclaredMethod("channel");
      method.setAccessible(true);
      channelObject = method.invoke(obj);

      // Check for the socket object at most 10 times.
      if (null != channelObject) {
        int count = 0;
        Class<?> channelClass = channelObject.getClass();
        // If remoteAddress returns null, the next superclass is tried, at most 10 times; an
        // exception ends the search straight away.
        do {
          if (count >= 10)
            break;

          try {

            // Fetch socket object
            Method method1 = channelClass.getDeclaredMethod("remoteAddress");
            method1.setAccessible(true);
            socketObject = method1.invoke(channelObject);

          } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Error in fetching socket uri.", e);
            break;
          }

          if (null == socketObject) {
            // In some case like postgres, remoteAddress method is in super class.
            channelClass = channelClass.getSuperclass();
            count++;
          }

          // if count is 10 then make an log entry of threashold breach.
          if (count == 10 && NDSys.getEnableBCIErrorlog() > 2)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Threashold value breach for checking socket object");

        } while (socketObject == null);
      }

      try {
        if (null != socketObject) {

          // Fetching socket hostnsme.
          Method method2 = socketObject.getClass().getDeclaredMethod("getHostString");
          method2.setAccessible(true);
          uri = (String) method2.invoke(socketObject);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getSocketUriNetty | Returning uri value : " + uri);
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Error while getting URI. Exception - " + e);

      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Error while getting URI. Exception - " + e);
    }

    return uri;
  }

  /**
   * This method is used to get and set transaction context in thread local.
   * 
   * @param pipelineObj - netty pipeline object.
   * @param uri - URI value.
   */
  public static void setTransactionContextNetty(Object pipelineObj, String uri) {
    // If the pipeline already carries a context, the thread adopts it. Otherwise a flowpath is
    // started for the URI, the dummy entry method is written, and the new context is stored on the
    // pipeline. A null pipeline does nothing, and the field is not made accessible first.
    try {

      if (null == pipelineObj)
        return;

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDSysEx | setTransactionContextNetty |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
      // get the transactionContext object
      Field field = pipelineObj.getClass().getDeclaredField("cavTransactionContext");

      // set the transactionContext object in the threadlocal
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty | Setting transaction context.");

      Object transxContext = field.get(pipelineObj);
      if (null != transxContext) {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty | Setting Old Context Current transaction context." + transxContext
              + "   Threadlocal context:  " + NDTransactionManager.getContext());
        NDTransactionManager.setContext((NDTransactionContext) transxContext);
      }

      else {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty |Setting New Context , Current transaction context." + transxContext
              + "    Threadlocal context:    " + NDTransactionManager.getContext());
        // The flowpath is started before the dummy entry method, so the entry record belongs to
        // the new flowpath.
        initOnServiceMethodEntryForNetty(uri);
        callInitMethod();
        // The entry starts its flowpath in a new thread-local context; that one is stored on the
        // pipeline, so later calls on the same pipeline take the branch above and reuse it.
        field.set(pipelineObj, NDTransactionManager.getContext());

        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty |AFTER reset, Current transaction context." + transxContext
              + "    Threadlocal context:    " + NDTransactionManager.getContext());
      }

    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setTransactionContextNetty", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
    }
  }

  /**
   * This method is used to initialize for netty.
   */
  public static void initOnServiceMethodEntryForNettyHttp(Object msg, String headerName) {
    // Handles only messages whose class name contains DefaultHttpRequest. It reads the URI, query
    // string, HTTP method and the named header, resets the service method depth to 0, and starts
    // the flowpath. A null message throws at getClass and is caught.
    if (null == msg && NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Message object is null");

    String parameters = null;
    String uri = null;
    String headerValue = null;
    String methodName = null;
    try {

      String msgClassName = msg.getClass().getName();
      if (msgClassName.contains("io.netty.handler.codec.http.DefaultHttpRequest")) {

        // Fetching URI and parameter if present.
        try {
          Method getUri = msg.getClass().getDeclaredMethod("getUri");
          getUri.setAccessible(true);
          uri = (String) getUri.invoke(msg);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | URI and Parameter : " + uri);

          if (null != uri && uri.length() > 0 && uri.contains("?")) {
            // Splits at the first '?' only: "/a/b?x=1&y=2" gives URI "/a/b" and parameters
            // "x=1&y=2".
            String tempUri[] = uri.split("\\?", 2);
            uri = tempUri[0];
            parameters = tempUri[1];

            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | URI : " + uri + " Parameters : " + parameters);

          }

        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error while getting URI and Parameters. Exception - " + e);
        }

        try {

          Method getMethodName = msg.getClass().getDeclaredMethod("method");
          getMethodName.setAccessible(true);
          Object methodNameObject = getMethodName.invoke(msg);

          Method method = methodNameObject.getClass().getDeclaredMethod("toString");
          method.setAccessible(true);
          methodName = (String) method.invoke(methodNameObject);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Method : " + methodName);

        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error while getting method. Exception - " + e);
        }

        // Get the header value.
        try {

          // fetching header object.
          Method getHeaderObject = msg.getClass().getSuperclass().getDeclaredMethod("headers");
          getHeaderObject.setAccessible(true);
          Object headerObject = getHeaderObject.invoke(msg);

          // fetching header.
          Method headers = headerObject.getClass().getDeclaredMethod("get", String.class);
          headers.setAccessible(true);
          headerValue = (String) headers.invoke(headerObject, headerName);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Header : " + headerValue);
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error while getting " + headerName + " header. Exception - " + e);
        }

        String btHeader = NDSys.getBTHeader(methodName, parameters, uri);
        // Resetting the depth to 0 first makes the flowpath start treat this message as a new
        // top-level request.
        NDTransactionManager.getContext().setServiceMethodDepth(0); // reset service method depth

        // The method name, query string and URI read above are passed on, along with the
        // configured correlation header and the business transaction header just computed.
        NDSys.initOnServiceMethodEntryForPlay(headerValue, methodName, parameters, uri, NDSys.getCorrelationIdHeader(), btHeader);
        callInitMethod();
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error in initOnServiceMethodEntryForNettyHttp." + e);
    }
  }

  /**
   * This method is used to set status code for netty http.
   */
  public static void setStatusCodeForNettyHttp(Object msg) {

    // Reads a Netty response's status, either from the superclass for a full response or from its
    // own class, and takes the leading number of its text, e.g. "200 OK" gives 200, as the
    // thread's status code. Other message types are ignored.
    if (null == msg && NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setStatusCodeForNettyHttp | Message object is null");

    try {

      String msgClassName = msg.getClass().getName();
      Method getStatusCode = null;

      if (msgClassName.contains("io.netty.handler.codec.http.DefaultFullHttpResponse")) {
        getStatusCode = msg.getClass().getSuperclass().getDeclaredMethod("status");
      } else if (msgClassName.contains("io.netty.handler.codec.http.DefaultHttpResponse")) {
        getStatusCode = msg.getClass().getDeclaredMethod("status");
      }

      if (null != getStatusCode) {
        getStatusCode.setAccessible(true);
        Object statusObject = getStatusCode.invoke(msg);

        Method method = statusObject.getClass().getDeclaredMethod("toString");
        method.setAccessible(true);
        String status = (String) method.invoke(statusObject);

        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Status : " + status);

        Integer statusCode = 0;
        if (null != status) {

          String tempStatus[] = status.split(" ");
          if (null != tempStatus && tempStatus.length > 0) {
            // The text before the first space must be an integer; otherwise parseInt throws, is
            // caught, and no status is set.
            statusCode = Integer.parseInt(tempStatus[0]);
          }
        }

        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Setting Status code : " + statusCode);

        NDFlowpathGenerator.setTloclStatusCode(statusCode);
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setStatusCodeForNettyHttp", "Error in setting status code for netty http." + e);
    }
  }

  /**
   * This method is used to set transaction on netty entry.
   */
  public static void processNettyAtEntry(Object handlerContext, Object msg, String header) {

    // The socket entry runs first; for an HTTP request the HTTP entry below then starts the
    // request's own flowpath, and its context replaces the socket entry's on the pipeline.
    if (null != handlerContext) {
      try {

        // The socket-level context is set up only when the handler context yields a pipeline.
        Object pipeline = getPipelineObjectNetty(handlerContext);
        if (null != pipeline) {
          String socketUri = getSocketUriNetty(handlerContext);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtEntry | Setting transaction context and calling initOnServiceMethodEntryForNetty");
          setTransactionContextNetty(pipeline, socketUri);
        }

      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtEntry", "Error in setting status code for netty http." + e);
      }
    }

    // header must be non-null whenever msg is non-null, because length() is called outside any
    // try.
    if (null != msg && header.length() > 0) {
      try {
        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtEntry | Calling initOnServiceMethodEntryForNettyHttp");
        initOnServiceMethodEntryForNettyHttp(msg, header);
        // The HTTP entry starts its flowpath in a new thread-local context too; the pipeline carries
        // that one to the exit.
        Object pipeline = getPipelineObjectNetty(handlerContext);
        // The pipeline is fetched again here; with a null handler context it is null, and the new
        // context is kept only in the thread.
        if (null != pipeline)
          pipeline.getClass().getDeclaredField("cavTransactionContext").set(pipeline, NDTransactionManager.getContext());
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtEntry", "Error in setting status code for netty http." + e);
      }
    }
  }

  /**
   * This method is used to dump the record at exit for netty.
   */
  public static void processNettyAtExit(Object pipeline) {
    if (null != pipeline) {
      try {

        // The pipeline's public context field is adopted first, so the exit works on the flowpath
        // started at entry.
        getAndSetTranxContext(pipeline);

        // Nothing is written or reset for an invalid context, and the pipeline keeps its field.
        if (NDTransactionManager.getContext().isValidContext()) {

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtExit | Dumping record or reseting the thread local and transaction context.");

          // The dummy exit is written before the transaction id is reset, so it is still recorded
          // under the running flowpath.
          callExitMethod();

          NDSys.resetTrxId();

          // for netty we will put context as null for every response.
          resetTransactionContext(pipeline);
          // resetTransactionContext has already reset the thread's context, so this call repeats
          // that step.
          NDTransactionManager.reset();

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtExit | Record dumped and Reseting done.");
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtExit", "Error while dumping record or reseting the thread local and transaction context." + e);
      }
    }
  }

  /**
   * This method is used to dump the record at exit for netty.
   */
  public static void processNettyAtExitForWrite(Object handlerContext) {
    // Same as processNettyAtExit, starting from the handler context instead of the pipeline.
    if (null != handlerContext) {
      try {

        Object pipeline = getPipelineObjectNetty(handlerContext);
        if (null != pipeline) {
          processNettyAtExit(pipeline);
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtExitForWrite", "Error while dumping record or reseting the thread local and transaction context." + e);
      }
    }
  }

  /**
   * This method is used to remove the transaction context.
   */
  public static void removeTransactionContextForNetty(Object handlerContext) {

    // Clears only the thread's context; any context stored on the pipeline stays.
    if (null != handlerContext) {
      try {

        Object pipeline = getPipelineObjectNetty(handlerContext);
        if (null != pipeline) {
          NDTransactionManager.reset();

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | removeTransactionContextForNetty | Context removed from thread local");
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtExitForWrite", "Error while removing the transaction context." + e);
      }
    }
  }

  /******************************* Reactor codes added here ****************************************************/
  /**
   * This method returns if reactor is enable or not from settings file
   */
  public static boolean isReactorEnable() {

    // True only for the setting value 1.
    if (NDSettings.ndBCISettings.getEnableReactor() == 1)
      return true;
    return false;
  }

  public static boolean checkIfContextValid() {
    // Lets instrumented code check whether the current thread's context is valid.
    return NDTransactionManager.getContext().isValidContext();
  }

  /**
   * This setter sets value of reactor support to true or false based user input.
   * 
   * @param value passed by user.
   */
  public static void parseAndSetEnableReactorLibSupport(String value) {
    try {
      // Only the value 1 enables support; an unparseable value skips the retransformation.
      enableReactorLibSupport = Integer.parseInt(value) == 1;
      // Retransform already loaded classes so that the new value takes effect.
      retransformReactorClasses();
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx | parseAndSetEnableReactorLibSupport | Unable to set parseAndSetEnableReactorLibSupport. Passed value by user : " + value);
    }
  }

  /**
   * This method is to retransform the classes that are already loaded.
   */
  public static void retransformReactorClasses() {
    // Get all loaded classes
    Class[] c = NDSys.instrumentation.getAllLoadedClasses();

    // Every loaded class is examined, so the cost grows with the number of classes in the JVM.
    for (int i = 0; i < c.length; i++) {
      // If the class is a reactor class and not a lambda, retransform it
      if (isReactorClass(c[i].getName())) {
        // Lambda proxy classes are skipped because the JVM does not allow them to be
        // retransformed.
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retransformReactorClasses | transforming class: " + c[i].getName());
        if (!c[i].getName().contains("$$Lambda")) {
          try {
            if (NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retransformReactorClasses | Retranforming class name : " + c[i].getName());

            // Each class is retransformed on its own, so one failure does not stop the rest.
            NDSys.instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
        }
      }
    }

  }

  /**
   * This method check className is null or contains reactor.core.publisher
   *
   * @param className
   * @return true if className is not null and contains reactor.core.publisher or reactor.core., or starts with rx.
   */
  public static boolean isReactorClass(String className) {
    // rx.* classes are handled as reactor classes too.
    if ((className != null) && (className.contains("reactor.core.publisher") || className.contains("reactor.core.") || className.startsWith("rx.")))
      return true;
    else
      return false;
  }

  /******************************* Response codes added here ****************************************************/
  public static void reactiveRedisForExit(Object command, String fqm) {
    // Completes, always as a success, the callout that reactiveRedisForEntry started under the
    // same command's hash code.
    processRedisComplete(command.hashCode(), true, fqm);
  }

  /**
   * This method is used to reset the transaction context to null
   * 
   * @param contextObj - context object.
   */
  public static void resetTransactionContextForResponse(Object contextObj) {
    try {

      // get the transactionContext object
      Field field = contextObj.getClass().getSuperclass().getDeclaredField("cavTransactionContext");

      // reset the transactionContext object
      if (NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext | Setting transaction context to null.");

      // Clears the field declared on the superclass without resetting the thread's context. The
      // field is not made accessible, so a private field throws and is caught.
      field.set(contextObj, null);
      Object transxContext = field.get(contextObj);

      if (NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext , VALUE:" + transxContext + "" + " Threadlocal context :  " + NDTransactionManager.getContext());

    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
    }
  }

  // Adopts the context stored on the response's superclass field when one is present; an empty
  // field leaves the thread's context unchanged.
  public static void setThreadLocalInResponse(Object response) {
    try {
      Field field = response.getClass().getSuperclass().getDeclaredField("cavTransactionContext");
      field.setAccessible(true);

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setThreadLocalInResponse | Setting transaction context in thread local.");

      Object transxContext = field.get(response);
      if (null != transxContext) {

        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setThreadLocalInResponse | Setting Old Context Current transaction context." + transxContext
              + "   Threadlocal context:  " + NDTransactionManager.getContext());
        NDTransactionManager.setContext((NDTransactionContext) transxContext);

      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setAbstractResponse", "Error in setting transaction context." + e);
    }
  }

    // Reads the Redis command type's name as bytes through supplier.get().getType().getBytes() and
    // starts the callout at dispatch under the fixed name "REDIS". A null command only traces, and
    // a null supplier throws and is caught.
    public static void reactiveRedisForEntry(Object redisCommand, Object supplier) {

      if (null == redisCommand) {
        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHashCodeOfRedisCommand | Pipeline object is null hence returning null.");
        return;
      }
  
      try {
        String backendName = "REDIS";
        // "NA" is replaced as soon as the protocol bytes are read.
        byte[] protocol = "NA".getBytes();
        
        Method method = supplier.getClass().getDeclaredMethod("get");
        method.setAccessible(true);
        Object command = method.invoke(supplier);
        
        Method getType = command.getClass().getDeclaredMethod("getType");
        getType.setAccessible(true);
        Object protocolKeyword = getType.invoke(command);
        
        Method name = protocolKeyword.getClass().getDeclaredMethod("getBytes");
        name.setAccessible(true);
        protocol = (byte[]) name.invoke(protocolKeyword);

        //Reading the connection field of the command
        Field channelWriter = redisCommand.getClass().getSuperclass().getDeclaredField("connection");
        channelWriter.setAccessible(true);
        channelWriter.get(redisCommand);
       
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHashCodeOfRedisCommand | Protocol name : " + protocol + " Backend name : " + backendName);
        // new String(byte[]) decodes with the platform default charset, which is sufficient for
        // ASCII command names.
        handleRedisAsyncBackendCallAtDispatch(new String(protocol), backendName);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHashCodeOfRedisCommand", "Error while getting redisCommand object. Exception - " + e);
      }
    }


  // Starts the Redis callout keyed by the command's hash code; reactiveRedisForExit must receive
  // the same object so the hash codes match.
  public static void reactiveRedisForEntry(Object command, String fqm) {

    if (null == command) {
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | reactiveRedisForEntry | Pipeline object is null hence returning null.");
      return;
    }

    try {
      processRedisStart(command.hashCode(), fqm);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHashCodeOfRedisCommand", "Error while getting redisCommand object. Exception - " + e);
    }
  }

  // end Reactor apis

  public static void setTransactionContextInResponse(Object serverWebExchange)
  
  {
       // Stores the thread's context on the response's superclass field when the field is empty.
       // An existing value is left in place and is not adopted by the thread.
       try {
           Method getResponse  = serverWebExchange.getClass().getDeclaredMethod("getResponse");
           getResponse.setAccessible(true);
           Object obj  = getResponse.invoke(serverWebExchange);
           if(NDSys.getBCITrace() > 2)
             NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
           Field field = obj.getClass().getSuperclass().getDeclaredField("cavTransactionContext");
           field.setAccessible(true);
           if(NDSys.getBCITrace() > 2)
             NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse | Setting transaction context.");
           Object transxContext =  field.get(obj);
           if(null != transxContext) {
               if(NDSys.getBCITrace() > 3)
                 NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse | Setting Old Context Current transaction context." + transxContext  +   "   Threadlocal context:  "+NDTransactionManager.getContext());
           }
           else {
                if(NDSys.getBCITrace() > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse |Setting New Context , Current transaction context." + transxContext  +   "    Threadlocal context:    "+NDTransactionManager.getContext());
                field.set(obj, NDTransactionManager.getContext());   
                Object object = field.get(obj);
                if(NDSys.getBCITrace() > 2)
                  NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse |After setting response object from thread local, Current transaction context." + object.toString()  +   "    Threadlocal context:    "+NDTransactionManager.getContext());
           }
       } catch (Exception e) {
           if (NDSys.getEnableBCIErrorlog() > 1)
               NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setAbstractResponse", "Error in setting transaction context." + e);
        }
    }

  // True when the class name is in the special entry point set.
  public static  boolean isSpecialEntryPointEnabled(String  class_name) {
       if(NDSys.getBCITrace() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | isSpecialEntryPointEnabled | " + class_name + "  " +  NDEntryPointsProcessor.specialNDEntryPoints.contains(class_name) );
       if(NDEntryPointsProcessor.specialNDEntryPoints.contains(class_name))
          return true;
    
      else
          return false;
  }
  
    // Everything an async end handler needs, copied from the parent context at callout start, so
    // the end can be recorded on any thread. Beans sort by startTime, which
    // checkAndRemoveAsyncDataBean relies on to find the oldest half.
    public static class AsyncDataBean implements Comparable<AsyncDataBean> {
    /**
     * Nanosecond start, used only to compute durations.
     */
    long startTimeInNano = 0;
    long parentSeqNumber = 0;
    int parentBackendId = 0;
    String backendName = "";
    String parentTrnxId = null;
    int backendType = 0;
    /**
     * Start relative to the parent flowpath, written into the end record.
     */
    long relativeStartTime = 0;
    /**
     * Millisecond start: the tier start time for normal beans, or the wall-clock time for failed
     * markers. It is used for ordering and exception statistics.
     */
    long startTime = 0;
    long backendSubType = 0;
    long resourceID = 0;
    /**
     * True only for markers from checkAndPutInMap, which carry no backend data.
     */
    boolean isFailed = false;
    
    String rootTranxFPId = null;
    String mainTranxFPId = null;
    String parentFPSeqNum = "";
    /**
     * When true, the end record is written whatever the callout's duration.
     */
    boolean isParentLogCompleteFlowPath = false;
    long parentFPStartTime = 0;
    
    public long getParentFPStartTime() {
        return parentFPStartTime;
    }

    public void setParentFPStartTime(long parentFPStartTime) {
        this.parentFPStartTime = parentFPStartTime;
    }
        
    public boolean isParentLogCompleteFlowPath() {
        return isParentLogCompleteFlowPath;
    }

    public void setParentLogCompleteFlowPath(boolean isParentLogCompleteFlowPath) {
        this.isParentLogCompleteFlowPath = isParentLogCompleteFlowPath;
    }
    
        public String getParentFPSeqNum() {
        return parentFPSeqNum;
    }

    public void setParentFPSeqNum(String parentFPSeqNum) {
        this.parentFPSeqNum = parentFPSeqNum;
    }

    
    public String getMainFPId() {
        return mainTranxFPId;
    }

    public void setMainFPId(String mainFPId) {
        this.mainTranxFPId = mainFPId;
    }

    public String getRootFPId() {
        return rootTranxFPId;
    }

    public void setRootFPId(String rootFPId) {
        this.rootTranxFPId = rootFPId;
    }

        
        
    public long getStartTimeInNano() {
            return startTimeInNano;
    }

    public void setStartTimeInNano(long startTimeInNano) {
            this.startTimeInNano = startTimeInNano;
    }

    public long getParentSeqNumber() {
            return parentSeqNumber;
    }

    public void setParentSeqNumber(long parentSeqNumber) {
            this.parentSeqNumber = parentSeqNumber;
    }

    public int getParentBackendId() {
            return parentBackendId;
    }

    public void setParentBackendId(int parentBackendId) {
            this.parentBackendId = parentBackendId;
    }

    public String getBackendName() {
            return backendName;
    }

    public void setBackendName(String backendName) {
            this.backendName = backendName;
    }

    public String getParentTrnxId() {
            return parentTrnxId;
    }

    public void setParentTrnxId(String parentTrnxId) {
            this.parentTrnxId  = parentTrnxId;
    }

    public int getBackendType() {
            return backendType;
    }

    public void setBackendType(int backendType) {
            this.backendType = backendType;
    }

    public long getRelativeStartTime() {
            return relativeStartTime;
    }

    public void setRelativeStartTime(long relativeStartTime) {
            this.relativeStartTime = relativeStartTime;
    }

    public long getStartTime() {
            return startTime;
    }

    public void setStartTime(long startTime) {
            this.startTime = startTime;
    }

    public long getBackendSubType() {
            return backendSubType;
    }

    public void setBackendSubType(long backendSubType) {
            this.backendSubType = backendSubType;
    }

    public long getResourceID() {
            return resourceID;
    }

    public void setResourceID(long resourceID) {
            this.resourceID = resourceID;
    }

    public boolean isFailed() {
            return isFailed;
    }

    public void setFailed(boolean isFailed) {
            this.isFailed = isFailed;
    }

    @Override
    public String toString() {
            return "AsyncDataBean [startTimeInNano=" + startTimeInNano + ", parentSeqNumber=" + parentSeqNumber
                            + ", parentBackendId=" + parentBackendId + ", parentTrnxId=" + parentTrnxId + ", backendType="
                            + backendType + ", backendName=" + backendName + ", relativeStartTime=" + relativeStartTime
                            + ", startTime=" + startTime + ", backendSubType=" + backendSubType + ", resourceID=" + resourceID
                            + "]";
    }

    /**
     * Orders beans by start time alone, so beans that are otherwise different compare as equal
     * when their start times match.
     */
    @Override
    public int compareTo(AsyncDataBean asyncDataBean) 
    {
      if (startTime > asyncDataBean.startTime) 
      {
        return 1;
      } else if (startTime < asyncDataBean.startTime) 
      {
        return -1;
      }
    
      return 0;
    }
  }

  // Gives an advanced custom callout the next flowpath sequence number when backend monitoring is
  // on, conditions hold and a start time exists.
  public static void handleAdvanceCustomCallout(long startTime) 
  {
    if(!NDBackendManager.isBackendMonitorEnabled())
       return;
        
    if (!NDSys.validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleAdvanceCustomCallout called. Returning as conditions are failed.");
      }
      return;
    }
    
    if (startTime == 0) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleAdvanceCustomCallout called. Returning as startTime is found 0. It means exit record is called twice."+ " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +", currentTestRun= "+ NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }
    
    // The new sequence number is also stored as the tier callout's number, for the record written
    // later.
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()+1);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum()); 
   
  }
    
    // True when the method is configured to capture its return value; an unknown method gives
    // false.
    public static boolean checkCaptureReturnType(String fqm) {
            try{
                    NDEntryPointsProcessor.AdvCustomCalloutMapProperties p = NDClassTypeConfig.advCustomCalloutMap.get(fqm);
                    if(null == p)
                            return false;
                    return p.isReturnType();
            }catch(Exception e){
                    if (NDSys.getEnableBCIErrorlog() > 1)
                            NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "checkCaptureReturnType", "Exception in checking return type."+e);
                    return false; 
            }
    }
    // Builds the backend name for an advanced custom callout by appending "_" plus the captured
    // argument and/or return value to the configured name. For example, base "Pay" with argument
    // "visa card" gives "Pay_visa-card". An unconfigured method throws and is caught, and nothing
    // is saved.
    public static void updateAdvCustomCalloutBackendName(String fqm, long startTime, long startTimeInNano,String argumentValue, String retValue) {
          try{
                  String backendName = "advCustomCallout"; // Set default name if not found
                  NDEntryPointsProcessor.AdvCustomCalloutMapProperties p = NDClassTypeConfig.advCustomCalloutMap.get(fqm);
                  //if both value is empty
                  if(retValue == null && argumentValue == null){
                          // With no captured values, the configured name is used as it is.
                          backendName = p.getBackendName();
                  }else if(retValue != null && argumentValue != null){
                          //if both value is present
                          backendName = p.getBackendName() + "_" + argumentValue + "_" + retValue;
                  }else if(retValue != null){
                          backendName = p.getBackendName() + "_" + retValue;
                  }else if(argumentValue != null){
                          backendName = p.getBackendName() + "_" + argumentValue;
                  }else if(null != p.getBackendName()){
                          backendName = p.getBackendName();
                  }   
                  // spaces are not allowed in backend names
                  if(backendName.contains(" "))
                  {
                    // Every space becomes '-', so the name stays a single token.
                    backendName=backendName.replaceAll(" ","-");
                  }
                  // Type 8 marks advanced custom callouts.
                  NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 8);
          }catch(Exception e){
                  if (NDSys.getEnableBCIErrorlog() > 1)
                          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "updateAdvCustomCalloutBackendName", "Exception in updating backendName."+e);
          	}
          }
  

    // True when the method is configured and set to capture an argument.
    public static boolean checkCaptureArgument(String fqname) {
          try{
                  if(!NDClassTypeConfig.advCustomCalloutMap.containsKey(fqname))
                          return false;
                  return NDClassTypeConfig.advCustomCalloutMap.get(fqname).isArgumentIndex();
          }catch(Exception e){
                  if (NDSys.getEnableBCIErrorlog() > 1)
                          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "checkCaptureArgument", "Exception in check capture argument"+e);
                   return false;
          }
    }

          
          
    // Value type 0 captures the argument's toString; any other type captures its simple class
    // name, e.g. "java.lang.Integer" gives "Integer". A null argument or unconfigured method gives
    // null.
    public static String captureValueForMethod(Object argument, String fqm){
          try{
                  NDEntryPointsProcessor.AdvCustomCalloutMapProperties p = NDClassTypeConfig.advCustomCalloutMap.get(fqm);
                  if(p.getValue_Type() == 0){
                          return argument.toString();
                  }
                  String fqc = argument.getClass().getName();
                  // For a class in the default package, lastIndexOf returns -1, so the whole name
                  // is kept.
                  return fqc.substring(fqc.lastIndexOf(".")+1, fqc.length());
          }catch(Exception e){
                  if (NDSys.getEnableBCIErrorlog() > 1)
                          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "captureValueForMethod", "Exception in checking toStringCaptureArg"+e);
                   return null;
          }
  }

  // Returns 25 when the descriptor's return type is an object type and 0 otherwise. For example,
  // "(I)Ljava/lang/String;" gives 25, while "(I)V" and array returns starting with '[' give 0.
  public static int returnOpertionType(String fqname){
      try{
              // object return types in the descriptor start with 'L'
              String rt = fqname.substring(fqname.indexOf(")")+1, fqname.length());
              // Object return types in descriptors begin with 'L'; primitives, void and arrays do
              // not.
              if(!rt.startsWith("L")){
                      return 0;
              }else{
                      return 25;
              }
      }catch(Exception e){
              if (NDSys.getEnableBCIErrorlog() > 1)
                      NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "returnOpertionType", "Exception in checking returnOpertionType"+e);
              return 0;
      }

  }
    
    // Same parsing as setEnableMergeThreadCallouts, but a failure is logged regardless of level.
    public static void setEnableMergeThreadsCallout(String strKeywordValue){
           try{
                  enableMergeThreadCallouts = Integer.parseInt(strKeywordValue) == 1;
           }catch(Exception e){
                  NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setEnableMergeThreadsCallout", "Exception in parsing enable Merge thread callout keyeord"+e);
           }
    }
    
     // Gives the LDAP call the next sequence number and saves it as a type 24 callout under the
     // generated name.
     public static void handleHttpBackendCallForLdap(long startTime, long startTimeInNano, String host, int port, String methodName){
            try{
                    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()+1);
                    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
                    String backendname = NDBackendManager.generateLdapBackendName(host, port, methodName);
                    NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 24);
            }catch(Exception ex){
                    NDListener.logBCIError(Server.TestRunIDValue,"NDSys", "handleHttpBackendCallForLdap","Ignoring current HTTP Callout, due to exception coming.", ex);
            }
    }
    
    // Fills in the connection info with the tier attributes query parameter, the tier, server and
    // endpoint prefix, the agent name "nd" and the application name.
    public static void setConnectionUrlAttribute(ConnectionInfo conInfo)
    {
        //add the TierAttributes,Tier,Application and Server Name in the conInfo,so when new connect call will come it will pass the URL
        //if any new attribute came in setting,add the change here also.
        try {
              String tierAtrributes = "tierAttributes=" + NDSettings.ndBCISettings.getTierAttributes();
              conInfo.addURLQueryParam(tierAtrributes);   
              conInfo.setTier(NDSettings.ndBCISettings.getTierName());
              conInfo.setServerName(NDSettings.ndBCISettings.getAppServerName());
              conInfo.setAgentName("nd");
              conInfo.setEndpointPrefix(NDSettings.ndBCISettings.getEndpointPrefix());
              
                // The application name is put through Encoding.replaceSpecialCharWithUnderscore before
                // it is set; the other values are passed as they are.
                String appName = Encoding.replaceSpecialCharWithUnderscore(NDSettings.ndBCISettings.getApplicationName());    
                // The application name is passed through Encoding.replaceSpecialCharWithUnderscore
                // before it is set.
                conInfo.setAppName(appName);
        } catch(Exception ex){
                 NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setConnectionUrlAttribute","Exception in set connection attribute",ex);
        }
    }

        //find appName
    private static String getApplicationName(String applicationName) {
      // "NA" means no name is configured, so the system property nd.applicationName is tried, then
      // the environment variable ND_APPLICATION_NAME, and finally "Default". A null argument
      // throws and also gives "Default".
      try{
              if(!applicationName.equals("NA"))
                      return applicationName;

              //get Name of the application form using system property.
              //NOTE: - keyword must be key of system variable or system property
              String appName = System.getProperty("nd.applicationName");

              //if user not provide appName in system property then find appName into System Env
              if (appName == null) {             
              appName = System.getenv("ND_APPLICATION_NAME");
              }

              //if user not provied appName into property, env store default appName
               if (appName == null) {           
                       return "Default";         
               } 
               if(NDSys.getBCITrace() > 2)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | appName  | " + "Application name : "+ appName);
 
            return appName;
      } catch(Exception e){
              NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "appName", "Exception in finding appName", e);
      }
      return "Default";
  }
    
    // The handler is retransformed only when the exchange already carries a context; otherwise it
    // is only traced.
    public static void cavTransactionContextSetWrapper(Object httpServerExchangeObject,Object httpHandlerObject)
    {
           try {
                boolean isCavTransactionContextSet =  isCavTransactionContextSet(httpServerExchangeObject);
                if(isCavTransactionContextSet){
                  retranformHttpHandlerOrRunnable(httpHandlerObject);
                } 
                else {
                   transactionContextDisabled();
                }
            }
       
            catch(Exception e) {
              NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "cavTransactionContextSetWrapper", "Exception in cavTransactionContextSetWrapper", e);
            }
    }
    
    // JMX listener that marks every tracked transaction thread's context with the duration of each
    // major garbage collection.
    static class NotificationListener implements javax.management.NotificationListener 
    {

       /**
        * Created on first use by notificationListener and then reused, so removal targets the same
        * instance that was registered.
        */
       private static NotificationListener notificationListenerinstance = null;

       public static NotificationListener notificationListener()
        {
          if(notificationListenerinstance == null)
          {
            notificationListenerinstance = new NotificationListener();
          }
          return notificationListenerinstance;
        } 
        
        @Override
        public void handleNotification(Notification notification, Object handback)
        {
            try {
                // Only garbage collection notifications are handled; other notification types are
                // ignored.
                if (notification.getType()
                        .equals(com.sun.management.GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                    GarbageCollectionNotificationInfo info
                            = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());

                    // GcInfo.getDuration reports the collection's elapsed time in milliseconds.
                    long duration = info.getGcInfo().getDuration();
                    String gctype = info.getGcAction();
                    if (NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | handleNotification | gctype " + gctype + " duration " + duration + " NDAutoSensorUsingStackTrace.alltrancThreadsMap Size " + NDAutoSensorUsingStackTrace.alltrancThreadsMap.size());
                    // Only collections whose action is "end of major GC" mark the threads; minor
                    // collections are ignored.
                    if (gctype.equalsIgnoreCase("end of major GC")) {

                        Set<Map.Entry<Thread, NDTransactionThreadDetails>> entries = NDAutoSensorUsingStackTrace.alltrancThreadsMap.entrySet();

                        for (Map.Entry<Thread, NDTransactionThreadDetails> mapping : entries) {
                            // The lock is taken before the try, so the finally block unlocks only
                            // a lock this thread actually holds.
                            mapping.getValue().getNdTransactionContext().getLock().lock();
                            try {
                                mapping.getValue().getNdTransactionContext().setGcOccured(true);
                                // Each context gets this collection's duration, replacing the
                                // value it had.
                                mapping.getValue().getNdTransactionContext().setTotalGCInvokeTime(duration);
                             } catch (Exception e) {
                                NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleNotification", "Exception in taking lock on  handleNotification", e);

                            } finally {
                                mapping.getValue().getNdTransactionContext().getLock().unlock();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "handleNotification", "Exception in handleNotification", e);
            }

        }
    }
    
    // The value is "<flag>" or "<flag>%20<threshold>", e.g. "1%205000" enables GC monitoring and
    // sets the thread map threshold to 5000. Enabling when already enabled does nothing. A value
    // below 1 while enabled removes the listener, and a value of 1 or more while disabled
    // registers it on every garbage collector bean.
    public static void setEnableGcNotification(String value)
    {
        try 
        {
            String[] keywordValue = value.split("%20");
            int parseInt = Integer.parseInt(keywordValue[0]);
            // The threshold is applied before the enable checks, so it changes even when the early
            // return below is taken.
            if(keywordValue.length >1 )
            setAlltrancThreadsMapThresholdValue(Integer.parseInt(keywordValue[1]));
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setEnableGcNotification | value    "+value);
            // The shared instance is used both for registration and for removal, which JMX matches
            // by listener object.
            javax.management.NotificationListener notificationListener = NotificationListener.notificationListener();
            if(isGcMonitoringEnable() && parseInt>0)
                return;   // already registered for GC notifications, no need to register again
            else if(isGcMonitoringEnable() && parseInt<1)
            {
              removeNotificationListener(notificationListener);
              setGcMonitoringEnable(false);
            }
            else if(isGcMonitoringEnable() || (parseInt>=1))
            {
              // Only reached with monitoring off, so a value of 1 or more registers; the flag is
              // set inside the loop, so with no garbage collector beans it stays false.
              for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) 
              {
                NotificationEmitter emitter = (NotificationEmitter) gcBean;
                emitter.addNotificationListener(notificationListener, null, null);
                setGcMonitoringEnable(true);
              }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) {
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setEnableGcNotification", "Exception in setEnableGcNotification ", e);
            }
        }
    }

    private static void removeNotificationListener(javax.management.NotificationListener notificationListener) 
    {
        // The three-argument remove must match the listener, filter and handback used at
        // registration, here the listener with null filter and handback. An exception on one bean
        // stops the loop.
        try 
        {
            for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) 
            {
                NotificationEmitter emitter = (NotificationEmitter) gcBean;
                emitter.removeNotificationListener(notificationListener, null,null);
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) 
            {
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "removeNotificationListener", "Exception in removeNotificationListener ", e);
            }
        }
    }
    
    // Only the value 1 enables automatic thread detection; a parse failure is logged regardless of
    // level.
    public static void setEnableAutoDetectionOfThread(String value) {
      try {
          isAutoDetectionOfThreadEnable = Integer.parseInt(value) == 1;
      } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setEnableAutoDetectionOfThread", "Exception in setEnableAutoDetectionOfThread ", e);
      }
  }
  // Keyed by the current thread's id. When the thread callout data says the flowpath should be
  // dumped, the exit method record is written. In every case the saved transaction context for
  // that id is restored. Returns that flag, or true on an exception.
  public static boolean checkResetTrxidForRun() {
    try {
        long id = Thread.currentThread().getId();
        boolean result = checkTrxid(id);
        if (result == true) {
            ThreadCallOutHandler.dumpExitMethod();
        }
        ThreadCallOutHandler.restoreTransactionContext(id);
        return result;
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForRun", "Exception in checkResetTrxidForRun ", e);
        }
        return true;
    }

  }
  // Records the exception, runs the normal exit logic, then rethrows the original throwable so the
  // application still sees it.
  public static void checkResetTrxidForRun(Throwable throwable) throws Throwable 
  {
      try 
      {
          NDExceptionStats.dumpExceptionRecord(throwable);
          checkResetTrxidForRun();

      } catch (Exception e) 
      {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "checkResetTrxidForRun", "Exception in checkResetTrxidForRun ", e);
      }
      throw throwable;
 }
  // Same as checkResetTrxidForRun, keyed by the task's hash code instead of the thread id.
  public static boolean checkResetTrxid(ForkJoinTask runnable) {
    try {
        int id = runnable.hashCode();
        boolean result = checkTrxid(id);
        if (result == true) {
            ThreadCallOutHandler.dumpExitMethod();
        }
        ThreadCallOutHandler.restoreTransactionContext(id);
        return result;
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxid", "Exception in checkResetTrxid ", e);
        }
        return true;
    }

  }


  // Records the exception and runs the task exit logic before rethrowing the original throwable.
  public static void checkResetTrxid(Throwable throwable, ForkJoinTask forkJoin) throws Throwable {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);

      checkResetTrxid(forkJoin);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxid", "Exception in checkResetTrxid ", e);
    }
    throw throwable;
  }

  // Same exit logic, keyed by an id the caller supplies.
  public static boolean checkResetTrxidForTibco(int id) {
    try {
      boolean result = checkTrxid(id);
      if (result) {
        ThreadCallOutHandler.dumpExitMethod();
      }
      ThreadCallOutHandler.restoreTransactionContext(id);
      return result;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {  
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForTibco", "Exception in checkResetTrxidForTibco ", e);
      }
      return true;
    }
  }

  // Records the exception, runs the exit logic for the id, and rethrows the throwable.
  public static void checkResetTrxidForTibco(int id, Throwable throwable) throws Throwable {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);
      checkResetTrxidForTibco(id);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForTibco", "Exception in checkResetTrxidForTibco ", e);
      }
    }
    throw throwable;
  }

  // Reads the dump-flowpath flag saved for the id. A null map or a missing entry gives false, and
  // an exception gives true.
  private static boolean checkTrxid(long id) {
    try {
      if (null == ThreadCallOutHandler.threadLocalsMap)
        return false;
      ThreadCallOutHandler.ThreadCallOutData threadCallOutData = ThreadCallOutHandler.threadLocalsMap.get(id);
      if (threadCallOutData == null) {
        return false;
      }
      return threadCallOutData.isdumpFlowpath;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkTrxid", "Exception in checkTrxid ", e);
      }
      return true;
    }

  }

  // Exit logic for a thread-pool runnable, keyed by its hash code; nothing is returned.
  public static void checkResetTrxidForThreadPoolExecutor(Runnable runnable) {
    try {
      int id = runnable.hashCode();
      boolean isdumpMethodExit = checkTrxid(id);
      if (isdumpMethodExit) {
        ThreadCallOutHandler.dumpExitMethod();
      }
      ThreadCallOutHandler.restoreTransactionContext(id);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutor", "Exception in checkTrxid ", e);
      }
    }
  }

  // Same exit logic for a callable, keyed by its hash code.
  public static void checkResetTrxidForThreadPoolExecutor(Callable callable) {
    try {
      int id = callable.hashCode();
      boolean isdumpMethodExit = checkTrxid(id);
      if (isdumpMethodExit) {
        ThreadCallOutHandler.dumpExitMethod();
      }
      ThreadCallOutHandler.restoreTransactionContext(id);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutor", "Exception in checkTrxid ", e);
      }
    }
  }

  // Records the exception, runs the runnable exit logic, and rethrows the throwable.
  public static void checkResetTrxidForThreadPoolExecutor(Throwable throwable, Runnable runnable) throws Throwable {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);
      checkResetTrxidForThreadPoolExecutor(runnable);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutor", "Exception in checkTrxid ", e);
      }
    }
    throw throwable;
  }

  // Writes the exit record and restores the context from the given thread callout data, with no
  // flag check.
  public static void checkResetTrxidForThreadPoolExecutorWrapper(ThreadCallOutHandler.ThreadCallOutData threadCallOutData) {
    try {
      ThreadCallOutHandler.dumpExitMethod();
      ThreadCallOutHandler.restoreTransactionContext(threadCallOutData);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutorWrapper", "Exception ", e);
      }
    }
  }

  // Records the exception, runs the wrapper exit logic, and rethrows the same exception.
  public static void checkResetTrxidForThreadPoolExecutorWrapper(ThreadCallOutHandler.ThreadCallOutData threadCallOutData, Exception throwable) throws Exception {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);
      checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutorWrapper", "Exception ", e);
      }
    }
    throw throwable;
  }

  // When body capture is enabled, wraps the HTTP client's serverOutput print stream, declared on
  // the superclass, so the output can be captured. The class name check stops a stream that is
  // already wrapped from being wrapped again. A null field value throws and is caught.
  public static void setPrintStream(Object httpClientObj) {
    try {
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        return;
      }
      Field serverOutput = httpClientObj.getClass().getSuperclass().getDeclaredField("serverOutput");
      serverOutput.setAccessible(true);
      Object serverOutputValue = serverOutput.get(httpClientObj);
      if (!serverOutputValue.getClass().getName().equalsIgnoreCase("com.dorrerio.ndutils.NDDorrerioPrintStream")) {
        NDDorrerioPrintStream stream = new NDDorrerioPrintStream((PrintStream) serverOutputValue);
        serverOutput.set(httpClientObj, stream);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setPrintStream", "Exception Occured while setting print stream: ", e);
      }
    }
  }

  // Same as setPrintStream for the serverInput input stream.
  public static void setInputStream(Object httpClientObj) {
    try {
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        return;
      }
      Field serverInput = httpClientObj.getClass().getSuperclass().getDeclaredField("serverInput");
      serverInput.setAccessible(true);
      Object serverInputValue = serverInput.get(httpClientObj);
      if (!serverInputValue.getClass().getName().equalsIgnoreCase("com.dorrerio.ndutils.NDDorrerioInputStream")) {
        NDDorrerioInputStream stream = new NDDorrerioInputStream((InputStream) serverInputValue);
        serverInput.set(httpClientObj, stream);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setInputStream", "Exception Occured while setting print stream: ", e);
      }
    }
  }

  // Keeps the newest numberOfFilesPerSession × 3 files that start with the prefix and deletes the
  // rest, oldest first. For example, 10 files at 2 per session keep 6 and delete 4. A missing
  // directory makes listFiles return null, and nothing happens.
  public static void deleteFileFromLogs(String filePath, final String filePrefix, final int numberOfFilesPerSession) {
    try {
      int numberOfSession = 3;
      File folder = new File(filePath);
      File[] files = folder.listFiles(new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith(filePrefix);
        }
      });
      if (files != null) {
        // Sorted oldest first by modification time, so the leading part of the array is what gets
        // deleted.
        Arrays.sort(files, new Comparator<java.io.File>() {
          @Override
          public int compare(File f1, File f2) {
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
          }
        });

        // Zero when there are no more files than the limit, so copyOf gives an empty array.
        int newLength = (files.length > numberOfFilesPerSession * numberOfSession) ? files.length - numberOfFilesPerSession * numberOfSession : 0;
        File[] filesToDelete = Arrays.copyOf(files, newLength);

        for (File file : filesToDelete) {
          if (!file.delete()) {
            if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | deleteFileFromLogs | can not be deleted: " + file);
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {  
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "deleteFileFromLogs", "Exception occurred while deleting log files at " + filePath + File.separator + filePrefix, e);
      }
    }
  }

  // Deletes entries in <home>/logs last modified more than seven days ago (604,800,000 ms), except
  // the current debug, error and rtc logs. Those are compared by full path, so logFile must be the
  // same path prefix the directory listing produces.
  public static void deleteOldFileFromLogs(String logFile) {
    File directoryLog = new File(NDSys.getNDHome() + File.separator + "logs");
    File[] contents = directoryLog.listFiles();
    if (contents == null) {
      return;
    }

    long currTime = new Date().getTime();

    // delete files older than seven days, except the current log files
    for (int i = 0; i < contents.length; i++) {
      // The product 7·24·60·60·1000 fits in an int, so the threshold does not overflow.
      long timeDiff = currTime - contents[i].lastModified();
      if (timeDiff > 7 * 24 * 60 * 60 * 1000) {
        // File.delete removes a directory only when it is empty, so non-empty old directories
        // stay.
        if (!contents[i].toString().contentEquals(logFile + "_debug.log") && !contents[i].toString().contentEquals(logFile + "_error.log") && !contents[i].toString().contentEquals(logFile + "_rtc.log"))
          contents[i].delete();
      }
    }
  }

  public static void processLambdaFunctionRequestEvent(Object obj, Object ctx) {
    try {

      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processLambdaFunctionRequestEvent called   " + obj.getClass().getName());

      ClassLoader contextCL = obj.getClass().getClassLoader();
      // A JDK event (String, Map) has no loader: take the handler's, the class that called in.
      if (contextCL == null) contextCL = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader();
      // The plugin jar is loaded into that class loader before the processor class is looked up
      // there.
      NDPluginJarLoader.loadAwsLambdPlugin(contextCL, obj);
      // Loaded through the same class loader the plugin jar was just added to, so the processor's
      // dependencies resolve there.
      Class lambda = contextCL.loadClass("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor");
      Method findRequestEventType = lambda.getMethod("findRequestEventType", Object.class, Object.class);
      // The method is static, so the class passed as receiver is ignored by invoke.
      findRequestEventType.invoke(lambda, obj, ctx);
      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " findRequestEventType invoke successfully "); 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processLambdaFunctionRequestEvent", "exception occured ", e);
    }

  }

  public static void processLambdaFunctionResponseEvent(Object obj) throws Exception {
    try {
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processLambdaFunctionResponseEvent called   " + obj.getClass().getName());
      ClassLoader contextCL = obj.getClass().getClassLoader();
      // A JDK response (String, Map) has no loader: take the handler's, the class that called in.
      if (contextCL == null) contextCL = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader();
      // No plugin jar is loaded here, so if the class is not found in this loader the
      // ClassNotFoundException is caught and logged.
      Class lambda = contextCL.loadClass("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor");
      Method findResponseEventType = lambda.getMethod("findResponseEventType", Object.class);
      findResponseEventType.invoke(lambda, obj);
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " findResponseEventType invoke successfully "); 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processLambdaFunctionResponseEvent", "exception occured ", e);
    }
  }

  public static void processAmazonHttpClient(Object obj) throws Exception {
    try {
      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processLambdaFunctionRequestEvent called   " + obj.getClass().getName());
      ClassLoader contextCL = obj.getClass().getClassLoader();
      NDPluginJarLoader.loadAwsLambdPlugin(contextCL, obj);
      Class lambda = contextCL.loadClass("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor");
      // Looked up alone: getMethod would resolve every method of the class, and those of the Lambda
      // events are missing where the application is no Lambda function.
      java.lang.invoke.MethodHandles.publicLookup().findStatic(lambda, "handleAmazonHttpClient",
          java.lang.invoke.MethodType.methodType(void.class, Object.class)).invoke(obj);
      // invokeExact is not used, so invoke adapts the call to the handle's type.
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleAmazonHttpClient invoke successfully "); 
    } catch (Throwable e) {
      // Throwable is caught because MethodHandle.invoke declares it; a non-Exception is wrapped
      // for the logger's Exception parameter.
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAmazonHttpClient", "exception in due to invoking handleAmazonHttpClient", e instanceof Exception ? (Exception) e : new Exception(e));
    }
  }

  public static void initOnPlayServiceForBlocking(String genericServiceMethodFqm) throws Exception {
    if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnPlayServiceForBlocking called   " + genericServiceMethodFqm);
    // Type 1 marks a blocking Play transaction; resetTransactionForPlay then resets depth and
    // transaction id directly. It is set once the flowpath has started, as starting one gives the
    // thread a new context.
    NDSys.initOnGenericEntryMethod(genericServiceMethodFqm);
    // Set after initOnGenericEntryMethod, so it lands on the context the new flowpath uses.
    NDTransactionManager.getContext().setPlayTransactionType(1);
  }

  public static void initOnPlayServiceForNonBlocking(String genericServiceMethodFqm) throws Exception {
    if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnPlayServiceForNonBlocking called   " + genericServiceMethodFqm);
    // Type 2 marks a non-blocking Play transaction; on reset the context is moved to the WebFlux
    // object instead. It is set once the flowpath has started, as for the blocking type.
    NDSys.initOnGenericEntryMethod(genericServiceMethodFqm);
    NDTransactionManager.getContext().setPlayTransactionType(2);
  }

  // Finishes a Play request by its recorded type. 0 does nothing, 1 resets the service method
  // depth and transaction id, and 2 moves the context onto obj and marks its transaction type 1.
  // An invalid context returns first.
  public static void resetTransactionForPlay(Object obj) throws Exception {
    if (!NDTransactionManager.getContext().isValidContext()) { // no dumping for an invalid context
      return;
    }

    if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionForPlay called   " + obj.getClass().getName());
    if (NDTransactionManager.getContext().getPlayTransactionType() == 0) { // Unidentified transaction type
      return;
    } else if (NDTransactionManager.getContext().getPlayTransactionType() == 1) { // Blocking transaction type
      NDSys.resetServiceMethodDepthForPlay();
      NDSys.resetTrxId();
    }
    else if (NDTransactionManager.getContext().getPlayTransactionType() == 2) { // Non-blocking transaction type
      setTransactionContextWebFlux(obj);
      setTransactionType(obj, 1);
    }
  }

  // Starts an async HTTP callout keyed by the CompletableFuture's hash code and attaches
  // completion handlers that finish it as a success. When the stage is not exactly a
  // CompletableFuture, or reflection fails, the callout is keyed by the callback's hash code and
  // no completion handler is attached here.
  public static void startAsyncHttpCallout(Object ret, Object cb, String fqmName) {
    try {
      String res = null;
      Method getobj = ret.getClass().getMethod("toCompletableFuture");
      Object future = getobj.invoke(ret);
      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "startAsyncHttpCallout", " NDSysEx startAsyncHttpCallout " + ret.getClass().getName());
      // The class name must equal CompletableFuture exactly, so subclasses take the callback path.
      if (future.getClass().getName().equals("java.util.concurrent.CompletableFuture")) {
        CompletableFuture cl = (java.util.concurrent.CompletableFuture) future;
        processRedisStart(cl.hashCode(), fqmName);
        // exceptionally is attached to the stage thenRun returns, so it runs when either the
        // future or the thenRun action fails; both paths complete the same key.
        cl.thenRun(() -> {
          if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "startAsyncHttpCallout", " Inside thenRun  ");
          //API Call Complete. Object is known. if found, Add Complete record        
          processAsyncCallComplete(cl.hashCode(), fqmName);

        }).exceptionally(ex -> {
          if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "startAsyncHttpCallout", " Inside exceptionally  " + ex);
          NDExceptionStats.dumpExceptionRecord((Exception) ex);
          //API Call Complete. Object is known. if found, Add Complete record        
          processAsyncCallComplete(cl.hashCode(), fqmName);
          return null;
        });

      } else {
        int hashCode = getHashCode(cb);
        processRedisStart(hashCode, fqmName);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAmazonHttpClient", "exception in due to invoking handleAmazonHttpClient", e);
      }
      int hashCode = getHashCode(cb);
      processRedisStart(hashCode, fqmName);
    }
  }

  // Starts a Play WS callout and ends it from the stage's callbacks with the bean returned at
  // start. The bean never enters asynDataMap, so no hash key is needed. Success and failure both
  // end with status 0.
  public static void processPlayWSHttpCallout(CompletionStage cs, String Fqm) {
    try {
      if (!NDSys.validateAsyncStartCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processAsyncTierCalloutStart called. Returning as conditions are failed.");
        return;
      }

      // The context is captured in a local so both callbacks log the request's context whatever
      // thread they run on.
      NDTransactionContext context = NDTransactionManager.getContext();

      AsyncDataBean dataBean = beginAsyncTierCallWithCTX(context, Fqm);

      // exceptionally hangs off the thenRun stage, so a failure ends the callout through that
      // path.
      cs.thenRun(() -> {
        if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "Inside thenRun processPlayWSHttpCallout", "setTransactionContextPlay  Inside thenRun  Context = " + context.toString());
        //API Call Complete. Add Complete record        
        endAsyncTierCallWithCTX(dataBean, Fqm, 0);
        }).exceptionally(ex -> {
          if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "Inside exceptionally processPlayWSHttpCallout", "setTransactionContextPlay  Inside exceptionally ");
          //API Call Complete. Add Complete record        
          endAsyncTierCallWithCTX(dataBean, Fqm, 0);
          return null;
        });
    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processPlayWSHttpCallout", "Exception occured in processPlayWSHttpCallout.", e);
    }
  }

  // Same gates and start record as processRedisStart, but the bean is returned instead of stored.
  // null means no callout was started, and endAsyncTierCallWithCTX then does nothing.
  public static AsyncDataBean beginAsyncTierCallWithCTX(NDTransactionContext ctx, String fqm) {
    if (NDSys.bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " beginAsyncTierCallWithCTX: At dispatch exit fqm " + fqm);
    }
    AsyncDataBean asyncDataBean = null;
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return null;
      }

      // Adjusts the backend call depth for this exit, so nested exits return before recording.
      NDSQLProcessor.handleDepthAtDBCallExit();

      // return from here if currentDepth greater than 0 
      if (NDTransactionManager.getContext().getBackendCallDepth() > 0) {
        return null;
      }

      // no record is dumped while the tier start time is 0
      if (NDTransactionManager.getContext().getTierStartTime() == 0l) {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "beginAsyncTierCallWithCTX", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return null;
      }

      // Same relative start as in processRedisStart: tier start minus the epoch difference minus
      // the flowpath timestamp.
      long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

      String backendName = NDTransactionManager.getContext().getTierBackendName();

      int backendId = NDSys.getIDAndDumpBackendMetaRecord(backendName);

      asyncDataBean = newAsyncDataBeanInstance(backendId, relativeStartTime, NDTransactionManager.getContext().getBackendSubType());
      int mid = NDHelper.getMethodId(fqm);

      appendAsyncCallOutStartInfoIn4Record(backendId, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), 0, 1, mid);
      // Clears the callout thread locals after the start record is written.
      NDSys.clearAllCalloutThreadLocals();
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "beginAsyncTierCallWithCTX", "Error in processRedisStart", e);
    }
    return asyncDataBean;
  }

  // Records the duration as a success and writes the end record when the dump check allows it; a
  // null bean does nothing.
  public static void endAsyncTierCallWithCTX(AsyncDataBean dataBean, String fqm, int statusCode) {
    try {
      if (null != dataBean) {
        int mid = NDHelper.getMethodId(fqm);
        double duration = System.nanoTime() - dataBean.getStartTimeInNano();
        // Truncating to whole microseconds before dividing by 1000 leaves milliseconds with three
        // decimals, e.g. 4,567,891 ns gives 4.567.
        duration = (long) (duration / 1000);
        duration = duration / 1000;
        NDBackendMonitor.updateBackendMonitoringData(dataBean.getBackendName(), duration, true); 
        if (checkToDumpAsyncChildCallout(dataBean))
          NDFlowpathGenerator.dumpAsyncEndRecord(dataBean, statusCode, duration, 1, mid);
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "endAsyncTierCallWithCTX", "Exception occured while handling Complete case ");
    }
  }

  // Builds "ApplicationAttributes_<tier>_<server>_<app>.json" in the home directory and creates
  // the file if it is missing. The path is returned even when creation fails; null is returned
  // only if building the name throws.
  public static String getFilePath() {
    String filePath = null;
    try {
      String fileName = "ApplicationAttributes_" + NDSettings.ndBCISettings.getTierName() + "_" + NDSettings.ndBCISettings.getAppServerName() + "_" + NDSettings.ndBCISettings.getAppName() + ".json";
      filePath = NDSys.getNDHome() + File.separator + fileName;
      File file = new File(filePath);
      // createNewFile returns false for a file that already exists, and that result is ignored, so
      // an existing file is kept as it is.
      file.createNewFile();
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getFilePath", "Exception occured while getting file path ", e);
    }
    return filePath;
  }
}
