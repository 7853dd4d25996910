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

public class NDSysEx {
	
	public static int maxAsyncDetailMapSize = 1000000;
	public static int socketStackTraceSize = 100;
	public static String SPANNER_BACKEND_NAME = "SPANNER";
	public static String SPANNER_PROJECT = null ;    //project name for spanner 
	public static String SPANNER_INSTANCE = null;   // instance name for spanner
	public static String SPANNER_DATABASE = null;   // database name for spanner
	public static boolean isJdbcInterfaceCapturingEnabled = true; // this will be by default true 
	public static boolean isJmsInterfaceCapturingEnabled = false;//by default its value should be false

	public static boolean enableSocketStackTrace = false;//by default its value should be false
	private static final String DUMMY_METHOD_NAME = "JavaAgentProfiler.Dorrerio.BeginRequest";
	private static String dummyMethodName = DUMMY_METHOD_NAME;
	public static boolean dumpThreadIDInSeqBlob = false;
	public static boolean enableMergeThreadCallouts = false;
	public static boolean enableCaptureDataOutsideTxn = false;
	public static boolean dumpDebugRecord = false;
	public static volatile int play_version = 28;
	public static volatile boolean isPlayVersionSetAtStartup=false;
	
	private static int threadCalloutDepth = 0;
	public static long thresholdToDumpChildFp = 0;
	public static boolean enableChildFpFilter = false;
	public static boolean gcMonitoringEnable=false;
	public static int alltrancThreadsMapThresholdValue = 10000;
	public static boolean isAutoDetectionOfThreadEnable = true;
	public static boolean enableUpdateContextInJMS = true;
	public static String loggerType = null;
	public static boolean enableReactorLibSupport = false ;
	
	private static byte instrumentationLevelMethod = 1;
	
	public static byte  getInstrumentationLevelMethod()
	{
		return instrumentationLevelMethod;
	}
	
	public static NDGlobalData globalData = new NDGlobalData();
	public static NDGlobalData getGlobalData() 
	{
		   return globalData;
	}
	
	public static void addLogInBuffer(String message) {
		// A message is queued only when a configuration and a queue both exist, exception capture
		// is on, and the buffer size is positive. Otherwise it is dropped without notice.
		if(NDSourceCodeManager.configuration != null && getGlobalData().getLogQueue() != null && message != null && NDSourceCodeManager.configuration.isEnableExceptionCapture() && NDSourceCodeManager.configuration.getlogBufferSize() > 0) {
			getGlobalData().getLogQueue().enQueue(message);
		}
	}
	
	public static void setInstrumentationLevelMethod(String instrLevelMethod)
	{
		// -1 or any other key specified other than 1, 2 3                            will be consider Method Level Instrumentation
		// -2 is for Method Execution Time 
		// -3 is for Method Call Count
		// -4 for Method Call Count and Execution Time both
		
		try
		{
			// Values 1 to 4 map to the bit levels 16, 32, 64 and 112 (all three bits). Any other
			// number, or text that does not parse, gives 16.
			int instrLevel= Integer.parseInt(instrLevelMethod);
			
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
	
	
	public static void setInstrLevelFromConf(int instrLevel)
	{
		// -1 or any other key specified other than 1, 2                           will be consider Method Level Instrumentation
		// -2 is for Method Execution Time 
		// -3 is for Method Call Count
		// -4 for Method Call Count and Execution Time both
		
		try
		{
			// This uses the same 1..4 to 16/32/64/112 mapping as setInstrumentationLevelMethod,
			// but it sets the current transaction context and not the global level.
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
    	try
		{
    		if(NDSys.getBCITrace() > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setInstrLevelFromNVHeader , Trace field is " + trace);
    		
    		int traceField = Integer.parseInt(trace);
    		
    		boolean isRequestCapturing = NDSys.isKthBitSet(traceField,1);
    		boolean isResponseCapturing = NDSys.isKthBitSet(traceField,2);
    		// These three calls run in order and each overwrites the last, so with both bits set
    		// the final value is 3 and not 2.
    		if(isRequestCapturing)
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(1);
    		if(isResponseCapturing)
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(2);
    		if(isRequestCapturing && isResponseCapturing)
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(3);
    		
    		// Only the lowest set bit among 3 to 6 picks the level, since this is an else-if
    		// chain. Levels 64 and 112 also force request and response capturing (3), overriding
    		// what bits 1 and 2 chose.
    		if(NDSys.isKthBitSet(traceField,3))
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 16);
    		else if(NDSys.isKthBitSet(traceField,4))
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 32);
    		else if(NDSys.isKthBitSet(traceField,5))
    		{
    			NDTransactionManager.getContext().setInstrLevelMethod((byte) 64);
    			NDTransactionManager.getContext().setTraceRequestFromCavNV(3);
    		}
    		else if(NDSys.isKthBitSet(traceField,6))
    		{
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
    		MethodPropProperties mobj = NDMethodManager.methodPropArrList[mid];
            
            if( mobj != null ) 
			{
    			// A method is kept (false) when its level is at or below either the per-request
    			// level or the global level. Null entries and exceptions, including an
    			// out-of-range id, fall through to true.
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
    	
    	return true;
    }
    
    /*
     * mid:  method id
     * return : method instr level
     */
    public static byte getMethodLevelFromInstrMap(int mid)
    {   
    		try
    		{
    			String fqm = NDHelper.mlookup.get(mid);
    			// This throws when the name has no '(' or the lookup gives null. The catch then
    			// returns level 16.
    			String fqm_Method = fqm.substring(0, fqm.indexOf('(') );
    			
    			
    			// The full signature is looked up first and the bare method name second. When
    			// neither is in the map the level is 16.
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
    		 
    		// This throws when fqm is not in the map. The catch turns that into level 16.
    		byte instrField = NDInstrumentManager.currInstrMethodMap.get(fqm).byteValue();
    		
    		if(NDSys.getBCITrace() > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getInstrLevelFromMap , pass value is" + fqm + "level:" + instrField);
    		
    		// Bits 0x10, 0x20 and 0x40 match the levels 16, 32 and 64; only all three together
    		// give 112, and a value with none of them falls back to 16. For example 0x30 returns
    		// 16, because the 0x10 check comes before 0x20.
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

	public static String getCommandOutput(String command)
{
		try
		{
             Process hostanme = Runtime.getRuntime().exec(command);
         
             InputStream inputStream = hostanme.getInputStream();
             BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
             String s = "";
             String ans = "";
         
             // The lines are joined without separators, so output on several lines becomes one
             // string. Only stdout is read, and on any failure the result is "".
             while((s = bufferedReader.readLine()) != null)
               ans += s;
         
             return ans;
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

	public static void dumpStackTracedebug100Record(){

	   		try {

	   			// The stack trace and debug record are dumped only when capture outside a
	   			// transaction is enabled. The debug record also needs dumpDebugRecord.
	   			if(isEnableCaptureDataOutsideTxn()) {
	   				
	   				if (NDSys.getBCITrace() > 2)
	   					NDListener.logBCITrace(Server.TestRunIDValue, "", "","dumping Stacktrace");

	   			        printSocketStackTrace();
	   					
		           if(dumpDebugRecord) {

		        	   if (NDSys.getBCITrace() > 2)
		   				NDListener.logBCITrace(Server.TestRunIDValue, "", "","dump 100 record ");

		           				appendDebugRecordInFile(Thread.currentThread());
		           }
	   			}

			} catch(Exception ex) {
			if(NDSys.getEnableBCIErrorlog() > 1 )
			NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","dumpStackTracedebug100Record","Exception occured -in dumpiing 100 record  ", ex);
			}
		}
	 
	 public static void setLoggerType(String loggerType) {
			// Null, blank and "-" all mean that no logger type is configured.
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


	public static void setThresholdToDumpChildFp(String value) {

	    long threshold = 0;
	    // The filter is turned off first, so a null, non-positive or unparsable value leaves it
	    // disabled. The earlier threshold stays stored but has no effect.
	    enableChildFpFilter = false;

        try {
            if(null != value) {
                threshold = Long.parseLong(value);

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


	public static void handleExceptionInCallouts(Throwable throwableObj) throws Throwable {

		try {	
				// A null throwable is logged at trace level and then ignored. Nothing is rethrown
				// in any case.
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




	public static void setEnableCaptureDataOutsideTxn(String enableCaptureDataOutsideTxn) {
	
		try {
            
			// The value may hold two numbers joined by an encoded space, e.g. "1%202". Then arr[0]
			// enables capture outside a transaction and arr[1] enables debug record dumping, here
			// false because it is not 1.
			int idx = enableCaptureDataOutsideTxn.indexOf("%20");
			
			if(-1 != idx){
				
				// A missing second token throws after the first flag is already set, so that flag
				// stays updated while dumpDebugRecord does not change.
				String arr[] = enableCaptureDataOutsideTxn.split("%20");
				
				NDSysEx.enableCaptureDataOutsideTxn = Integer.parseInt(arr[0]) == 1;
				dumpDebugRecord = Integer.parseInt(arr[1]) == 1;

			}else
			{
				// Without a second token, dumpDebugRecord keeps its previous value.
				NDSysEx.enableCaptureDataOutsideTxn = Integer.parseInt(enableCaptureDataOutsideTxn) == 1;
			}
			
			
			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Value set for keyword enableCaptureDataOutsideTxn" + NDSysEx.enableCaptureDataOutsideTxn +" Value for dumping Debug record  "+ dumpDebugRecord);
            
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, " NDSysEx", "setEnableCaptureDataOutsideTxn" , "Exception occured while parsing enableCaptureDataOutsideTxn keyword, value passed is ", e);

        }


	}


	/**
	 * The capacity is read once, when the class initializes. A later setmaxAsyncDetailMapSize call
	 * does not resize this map.
	 */
	public static ConcurrentHashMap<Integer, AsyncDataBean> asynDataMap = new ConcurrentHashMap<Integer, AsyncDataBean>(maxAsyncDetailMapSize);

/**
 * With weak keys, entries go away once the key object is no longer reachable. The wrapper
 * serializes access, but iteration still needs a manual lock on the map.
 */
public static Map<Object,String> queryMap = Collections.synchronizedMap(new WeakHashMap<Object,String>());
public static Map<String,Object> UnderTowClassMap = Collections.synchronizedMap(new WeakHashMap<String,Object>());
/**
 * This is a plain HashSet and is not synchronized for concurrent writers.
 */
public static Set<String> underTowSet = new HashSet<String>();


	public static void setEnableMergeThreadCallouts(String value){
		
		try {
			
			// Only the exact value 1 enables the flag. Any other number disables it, while text
			// that does not parse leaves the old value.
			enableMergeThreadCallouts = Integer.parseInt(value) == 1;

			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","setEnableMergeThreadCallouts : value for enableMergeThreadCallouts is "+  enableMergeThreadCallouts);
			
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, " NDSysEx", "setEnableMergeThreadCallouts" , "Exception occured while parsing enableMergeThreadCallouts keyword, value passed is "+ value, e);
		}
	}

	public static void setThreadIDInSeqblob(String value){
		
		try {
			
			// Only 1 enables the flag. Text that does not parse leaves the previous value.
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

	
	public static long getObjectSize(Object obj) {
		
		return NDSys.instrumentation.getObjectSize(obj);
	}

    /**
     * Only the size value is stored. asynDataMap is already built and keeps its original capacity.
     */
    public static void setmaxAsyncDetailMapSize(String maxAsyncMapSize) {
		try {
			int value = Integer.parseInt(maxAsyncMapSize);
			maxAsyncDetailMapSize = value;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setmaxAsyncDetailMapSize","Error in setting size of Async detail map size ", e);
		}
	}

     public static void showContext(){
			if(NDSys.getBCITrace() > 5 ) 
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDSysEx: AsyncContextImpl method called ,Context Object is:"+NDTransactionManager.getContext());
	 }

	public static String handleJdkHttpClientBackendCall(long startTime, long startTimeInNano , Object urlObj){

		String host = null;
		String url = null;
		int port = -1;
		String tierCalltrxID = null;

		try{

			// The host and port are read by reflection, so any object with getHost() and getPort()
			// works. Any reflection failure returns null with no backend call recorded.
			Method getHost = urlObj.getClass().getMethod("getHost");

			host = ((String)getHost.invoke(urlObj)) ;

			Method getPort = urlObj.getClass().getMethod("getPort");

			// Unboxing throws when getPort returns null, and the catch then returns null.
			port = ((Integer)getPort.invoke(urlObj)) ;

			url = (urlObj.toString());


			tierCalltrxID = handleHTTPAsyncBackendCall(startTime , startTimeInNano , host , port , url , null);

			return tierCalltrxID;

		}catch(Exception e){

			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx","handleJdkHttpClientBackendCall","Exception Occured while getting HOST ,PORT ,URL: ",e);
		}
		return null;
	}

	public static void setEnableUpdateContextInJMS(String value){
		try {
			// Only 1 keeps context updates in JMS on. Any other number turns them off, and text
			// that does not parse keeps the old value.
			enableUpdateContextInJMS = Integer.parseInt(value) == 1;
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setEnableUpdateContextInJMS", "Error in setEnableUpdateContextInJMS ", e);
		}
	}

	public static String handleHttpAsyncRequestProducerObject(long startTime, long startTimeInNano, Object asyncRequestProducerobj) {
		
		String httpHost = null;
		String url = null;
		int httpPort = -1;
		String tierCalltrxID = null;

		try{
			
			Method getTarget = asyncRequestProducerobj.getClass().getMethod("getTarget");
			
			Object httpHostObj = getTarget.invoke(asyncRequestProducerobj);
			
			// A null target leaves the host null and the port -1, and the backend call is still
			// recorded.
			if(null != httpHostObj)
			{
				Method getHostName = httpHostObj.getClass().getMethod("getHostName");
				
				httpHost = (String)getHostName.invoke(httpHostObj);
				
				Method getPort = httpHostObj.getClass().getMethod("getPort");
				
				httpPort = (Integer)getPort.invoke(httpHostObj);
			}
			
			// The URL is the request line's URI, taken from generateRequest(). If any step returns
			// null, url stays null.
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



}
