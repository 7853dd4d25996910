/*
 * Holds agent-wide state as static fields, plus per-thread flowpath context in ThreadLocals: the
 * flowpath type, category, first-tier id, session ids and service-method depth. Keyword strings
 * are parsed into settings such as the URL capture window, the resource map limit and the
 * capture-all-methods flag, and later calls read those values. checkAndProcessResourceURl turns a
 * resource URL into a numeric id: it trims the URL with the values set by
 * parseFormatIPResourceURL, looks it up in resourceIDLookup, and on a miss takes a new id from
 * generateNextResourceID. Before inserting the new entry it prunes the map through
 * checkAndRemoveResourceURl. getXHeaderValue builds the outgoing correlation header from the
 * calling thread's ThreadLocals.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;

public class NDSys {
  
  /**
   * Pairs a resource id with the time it was inserted. Its natural order is by lastInsertTime
   * alone, oldest first, so sorting an array of these yields ascending insert age; two entries
   * with equal times compare as 0 whatever their ids.
   */
  public static class NDResourceDetails implements Comparable<NDResourceDetails> {
    private long rID ;
    private long lastInsertTime;
    
    public long getrID() {
      return rID;
    }

    public void setrID(long rID) {
      this.rID = rID;
    }

    public long getLastInsertTime() {
      return lastInsertTime;
    }

    public void setLastInsertTime(long lastInsertTime) {
      this.lastInsertTime = lastInsertTime;
    }
    
    /**
     * Compares by timestamp only, e.g. times 100 vs 250 return -1, and 250 vs 100 return 1; the
     * explicit comparisons avoid the overflow a subtraction of two longs could cause.
     */
    public int compareTo( NDResourceDetails ndResourceDetailss){
        NDResourceDetails ndResourceDetails = ndResourceDetailss;
        if (lastInsertTime > ndResourceDetails.lastInsertTime) {
            return 1;
        }
        else if (lastInsertTime < ndResourceDetails.lastInsertTime) {
            return -1;
        }
        else {
            return 0;
        }
    }
  }
  
  /** Keeps count of calls to service methods. based on this count level of FP is determined. */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>(){
	  // Evaluated lazily, the first time each thread calls get, so a thread sees whatever
	  // fpCounter holds at that moment rather than its value at class load.
	  protected Integer initialValue() {
		  return fpCounter;
	  }
  };
  
  
  /* Keep fields related to exception list as per keywords*/
  static class NDExceptionListFields {
	private int generateExceptionPct = 0; //generate Exception percentage
	private String methodForException = "";
	private int exceptionType = 0;	
	private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

	public int getgenerateExceptionPct(){
		return generateExceptionPct;
	}
	
	public void setgenerateExceptionPct(int generateExceptionPct){
		this.generateExceptionPct = generateExceptionPct;
	}
	
	public String getmethodForException(){
		return methodForException;
	}
	
	public void setmethodForException(String methodForException){
		this.methodForException = methodForException;
	}
	
	public int getexceptionType(){
		return exceptionType;
	}
	
	public void setexceptionType(int exceptionType){
		this.exceptionType = exceptionType;
	}
	
	public String getexceptionMessage(){
		return exceptionMessage;
	}
	
	public void setexceptionMessage(String exceptionMessage){
		  this.exceptionMessage = exceptionMessage;
	}
  }
  
  /**
   * Used by getXHeaderValue in place of trxId when the thread's flowpath type is
   * FLOWPATH_TYPE_ERROR.
   */
  public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };
  
  /**
   * Sent as the last header field, 1 for true and 0 for false.
   */
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
    protected Boolean initialValue() {
      return false;
    }
  };
  
  public static int bciTraceLevel = 0;
  private static final char FORCE_FP_COMPLETE_CHAR = 'F';
  private static final char FORCE_FP_CHAR = 'f';
  
  private static FileHandler fh;
  
  /**
   * Creates one thread to send BCI data heavy weight to NDC by thread
   */
  static Socket clientSocket = null;
  static Thread bciDataThread = null;
  static Thread appLogThread = null;
  static Thread asThread = null;
  
  /**
   * 131072 is 128 * 1024 bytes; bufferSize and instrMemMinSize start from this value.
   */
  private static final int INSTR_MEM_MIN_SIZE = 131072;
  private static final int INSTR_MEM = 0;

  public static int instrMemMinSize = INSTR_MEM_MIN_SIZE;
  public static int instrMem = INSTR_MEM;
  private static int bufferSize = INSTR_MEM_MIN_SIZE; //for array 
  static BufferedOutputStream outToServer = null; 
  private static BufferedReader br = null;
  
  private static boolean enableStatusCodeErrorDetection = false;
  
  private static String NDCIP = "NA";
  private static String NDLHOST = "NA";
  
  private static String NDAIP = "NA";
  private static int NDAPORT = 0;
  private static int NDCPORT = 0;
  private static int BCIPORT = 0;
  
  private static String AppName = null;
  private static String CONNECTIP = "NA";
  private static int CONNECTPORT = 0;
  
  private static String strStartMsg = " ";
  private static String startMsg = "";
  private static String strStartMsgForAppLog = "";
  
  /**
   * The initial id sets only bit 62; (1l<<38)-1 keeps the low 38 bits of a value, and with
   * seqNoDigits at 8 the sequence mask is 255, the low 8 bits.
   */
  private static long flowPathInstanceInitialID = 0x4000000000000000L;
  private static long timeStampMask = (1l<<38)-1;
  private static long seqNoDigits = 8;
  private static long seqNumMask = (1l<<seqNoDigits)-1;

  static int tierIndex = 0;
  static int serverIndex = 0;
  static int appIndex  = 0;
  
  private static int DCID =0;
  private static int AppID =0;
  private static String AppServerName = "NA";
  private static int AppServerID =0;
  private static String TierName = "NA";
  private static int TierID = 0;
  
  public static int loggerCountIO = 0;
  public static int loggerCountEx = 0;
  
  private static String correlationIdHeader = "NA";
  public static boolean captureCorrelationEnabled = false;
  
  
  //////////Data Dispatcher Class Object///////////
  NDDataDispatcher ndDataDispatcher = new NDDataDispatcher();

  public static int enableAutoInstrumentation = 1;
  public static boolean enableErrorRedirectionPage = false;
  public static boolean enableExecuteBatch = false;
  public static boolean isTransformThreadSubClass = true;

  public NDDataDispatcher getNdDataDispatcher() 
  {
      return ndDataDispatcher;
  }
  
  //////////////////////////////////////////////////
  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();
  public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
 
  private static boolean dumpFileOption = false;
  
  private static boolean dumpSocketOption = true;
  
  public static Instrumentation instrumentation = null;

  private static UUID jvmUUid = null;
  public static boolean fileSystemEnable = false;
  
  private static int ndcBciDataConnectionHeartBeat = 0; 
  private static boolean bci_dumpOnSocket_enabled = true;
  
  private static AtomicInteger rSeq = new AtomicInteger(0);
  private static String newline;
  
  private static String data_dir; // for storing temporary data and logs files
  
  private static final int INST_CPU_TIME = 0;
  private static final int INSTR_LEVEL_ALL = 9;
  private static final int DUMP_SQL_QUERY = 0;
  private static final int LOG_INSTR_CODE = 0;
  private static final int FP_ACTIVE_VALUE = 0;
  private static final int BCI_URI_LOG_LEVEL = 0;
  
  private static int instrLevel   = INSTR_LEVEL_ALL;
  private static int instrCpuTime = INST_CPU_TIME;

  static int dumpSqlQuery = DUMP_SQL_QUERY;

  private static int logInstrCode = LOG_INSTR_CODE; 
  
  public static int logNonNSFlowpath = FP_ACTIVE_VALUE;
  public static int fpCounter = 0;

  private static String ndAgentJar = " ";

  private static int bciUriMaxLength = 1024;
  private static int bciUriLogLevel = BCI_URI_LOG_LEVEL;
  public static int urlReqLogLevel = 0;
  private static String pathTODumpByteCode = "/opt/dorrerio/netdiagnostics/InsClassInByteCode/";
  
  private static int SQLQueryCaching = 1;
  
  private static final HashMap<Object, List<String>> HashCodeParamMap = new HashMap<Object, List<String>>();
  
  public static final ConcurrentHashMap<Long, String> BCIFlowpathInstanceIDMap = new ConcurrentHashMap <Long, String>();
  private static String parameterValue = "";
  
  private static int bciMaxServiceMethodsPerFP = 100;
  public static int bciMaxNonServiceMethodsPerFP = 5000;
  /**
   * 300000 ms is 5 minutes.
   */
  private static int fpMaxAllowedAgeInMS = 300000;
  
  private static String targetInstrumentationList = "";
  public static long metadataTimeStamp = 0;
  
  //////// Exception Linked list
  public static final int GENERIC_EXCEPTION = 0;
  public static final int NULL_POINTER = 1;
  public static final int ARRAY_INDEX_OUT_OF_BOUND = 2;
  public static final int CLASS_CAST_EXCEPTION = 3;
  public static final int ARITHMETIC_EXCEPTION = 4;
  public static final int ILLEGAL_EXCEPTION = 5;
  public static final int FLOWPATH_TYPE_SERVICE = 1;
  public static final int FLOWPATH_TYPE_GENERIC = 2;
  public static final int FLOWPATH_TYPE_THREAD = 3;
  public static final int FLOWPATH_TYPE_ERROR = 4;
  
  public static HashMap<String, NDExceptionListFields> exceptionListFields = new HashMap<String, NDExceptionListFields>();
  private static int generateExceptionPct = 0; //generate Exception percentage
  private static String methodForException = "";
  private static int exceptionType = 0;	//0-null, 1-NullPointerException, 2-IndexOutOfBound, 3-ClassCastException, 4 - ArithmeticException,
  										//5-IllegalArgumentException
  private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";
  
  private static long delayTimeInMethod = 0;
  private static String methodForDelay = "";
  
  private static boolean firstSend = false;
  public static boolean appLogCon = false;
  private static final byte NORMAL_FP_CATEGORY = 10;
  public static final String REQUEST_LENGTH = "Content-Length";
  
  private static boolean isHdrSettingEnable = false;
  
  
  /* BCI Hardware values*/
  private static int noOfProcessor = 0; // core 
  private static String archType = "NA"; 
  private static String version = "NA"; 
  private static String vmName = "NA";
  private static String vmVendor = "NA";
  private static String osName = "NA"; 
  private static String osVesion = "NA";    
  
  /**
   * Each value is the decimal HTML numeric character reference for the character its name gives,
   * e.g. 44 is a comma and 124 a pipe; the dot and colon forms omit the leading zero, which
   * decodes the same.
   */
  public static final String ENCODED_VAL_COMMA = "&#044;"; 
  public static final String ENCODED_VAL_NEW_LINE = "&#010;";
  public static final String ENCODED_VAL_SINGLE_QUOTE = "&#039;";
  public static final String ENCODED_VAL_DOUBLE_QUOTE = "&#034;";
  public static final String ENCODED_VAL_BACKSLASH = "&#092;";
  public static final String ENCODED_VAL_PIPE_SYMBOL = "&#124;";
  public static final String ENCODED_VAL_DOT_SYMBOL = "&#46;";
  public static final String ENCODED_VAL_COLON_SYMBOL = "&#58;";
  public static final String ENCODED_VAL_TO_SPACE = " "; // same as space
  public static final String CONST_NA = "NA";
  
  private static int unhandledMinExpectedStatusCode = 200;
  private static int unhandledStatusCode = 500;
  private static int backendErrorDetectionMode = 3;
  private static boolean enableLogger = true;
  private static boolean enableTrycatch = true;
  private static int captureDocumentForMongodbMode = 0;
  public static boolean captureDocumentForMongodb = false;
  public static boolean newThreadDumpFormat = false;
  
  public static ThreadLocal<String> tlNdSid = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };  
  /* Corresponds to a Session in the Flowpath Generator*/
  public static ThreadLocal<String> tlNVSid = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };
  
  /** Holds the flowpath type of the current thread. 1. service, 2. generic, 3. thread, 4. error */  
  public static ThreadLocal<Integer> tlFlowpathType = new ThreadLocal<Integer>(){
    // A thread that has not set a type is treated as a service flowpath.
    protected Integer initialValue() {
      return FLOWPATH_TYPE_SERVICE;
    }
  };
  
  public static ThreadLocal<Short> tlNVPid = new ThreadLocal<Short>() {
    protected Short initialValue() {
      return (short) 0;
    }
  };
  
  /**
   * This parameter is used to count session's flowpath number inside the agent for the current thread 
   */
  public static ThreadLocal<Integer> tlNDSessionFPCount = new ThreadLocal<Integer>(){
	  protected Integer initialValue() {
		  return 0;
	  } 
  };  
  
  /**
   * This parameter is used to store flowpath category
   */
  public static ThreadLocal<Byte> tlBtCategory = new ThreadLocal<Byte>(){
	  // Default category 9, which differs from NORMAL_FP_CATEGORY (10); getXHeaderValue writes it
	  // as a plain number.
	  protected Byte initialValue() {
		  return (byte) 9;
    }
  };
  
  /**
   * This parameter is used to check that send fp sequence to NC is increased or not if applicable.
   */
  public static ThreadLocal<Boolean> isSeqIncreased = new ThreadLocal<Boolean>(){
    protected Boolean initialValue() {
      return false;
    }
  };
  
  private static boolean captureMethodForAllFP = false;

  public static boolean isCaptureMethodForAllFP() {
	return captureMethodForAllFP;
  }

  public static void setCaptureMethodForAllFP(String CaptureMethodForAllFP) {
	try {
		// Only a value that parses to exactly 1 turns the flag on; any other integer turns it off.
		// A null or non-numeric string throws, the error is logged, and the previous setting is
		// kept.
		captureMethodForAllFP = Integer.parseInt(CaptureMethodForAllFP) == 1;
	} catch (Exception ex) {
		NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Keyword parsing fail for CaptureMethodForAllFP - ", ex);
	}
  }
  public static int formatIPResourceURLCaptureMode = 0;
  public static int urlOffsetValue = 0;
  public static int maxURLChar = 256;

  public static void parseFormatIPResourceURL(String val) {

    try {
      // Values are separated by the literal text "%20". Integer.decode accepts "0x" hex and
      // leading-zero octal, so "010" is read as 8.
      String[] allValues = val.split("%20");
      formatIPResourceURLCaptureMode = Integer.decode(allValues[0]);

      // With three or more values the window is offset..offset+length, e.g. "1%2010%2050" gives
      // mode 1, offset 10 and maxURLChar 60. With only two values, as in "1%205", the second is
      // ignored and the offset and limit reset to 0 and 256.
      if(allValues.length > 2){
        urlOffsetValue = Integer.decode(allValues[1]);
        // A negative offset ignores the given length and falls back to 256 characters.
        if (urlOffsetValue >= 0) {
          maxURLChar = urlOffsetValue + Integer.decode(allValues[2]);
        } else {
          maxURLChar = 256;
        }
      } else {
        urlOffsetValue = 0;
        maxURLChar = 256;
      }

      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for formatIPResourceURL :  fomatIPResourceURLCaptureMode :- " + formatIPResourceURLCaptureMode);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for formatIPResourceURL :  offset :- " + urlOffsetValue);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for formatIPResourceURL :   maxURLChar:- " + maxURLChar);
      }
      
    } catch (Exception e) {

      // A bad value part-way through leaves the fields that were already assigned, such as the
      // mode, at their new values.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable formatIPResourceURL due to invalid value : " + val, e);
    }
  }
  
  /**
   * Changes only the pruning threshold; the map's initial capacity was fixed from the default
   * 1000000 when the class initialised.
   */
  public static void setMaxResourceDetailMapSize(String maxResourceDetailMapSize) {
    try {
      int value = Integer.parseInt(maxResourceDetailMapSize);
      NDSys.maxResourceDetailMapSize = value ;
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setMaxResourceDetailMapSize", "Error in setting size of Resource detail map size ",e);
    }
  }
  
  public static int maxResourceDetailMapSize = 1000000;
  public static ConcurrentHashMap<String, NDResourceDetails> resourceIDLookup = new ConcurrentHashMap<String, NDResourceDetails>(maxResourceDetailMapSize);
  
  public static final int RESOURCE_URL_RECORD_ID = 26;
  

  //SOme method needs these fixed for timing info as we will be using doing that for them 
  public static final long CPU_TIME_FOR_TERMINATE_CASE = -99;
  public static final long WAIT_TIME_FOR_TERMINATE_CASE = -99;
  public static final long SYNC_TIME_FOR_TERMINATE_CASE = -99;
  
 
  
  public static long checkAndProcessResourceURl(String resourceStr) {
    
    // Returning 0 means no id; generated ids start at 1, so 0 never collides with a real one.
    if (NDSQLProcessor.enableCheckResourceURL == false)
      return 0;// dont want rId when check in url disabled

    try {
       int startParamIdx = -1;
      // When capture mode is positive, the query string is dropped, e.g. "/a/b?x=1" becomes
      // "/a/b". startParamIdx stays -1 when there is no '?' or the mode is 0.
      if (formatIPResourceURLCaptureMode > 0) {
        startParamIdx = resourceStr.indexOf("?");
        if (-1 != startParamIdx) {
          resourceStr = resourceStr.substring(0, startParamIdx);
        }
      }
      // The end index is min(maxURLChar, length). With the defaults (offset 0, limit 256), a
      // 300-character URL keeps characters 0..255.
      int endIndex = maxURLChar;
      if (endIndex > resourceStr.length()) {
        endIndex = resourceStr.length();
      }
      resourceStr = ((maxURLChar > 0) ? resourceStr.substring(urlOffsetValue, endIndex) : resourceStr.substring(urlOffsetValue));
      // "..." is added whenever a query was stripped or the limit is not the default 256, even if
      // nothing was cut, e.g. "/a/b?x=1" becomes "/a/b...". Both keying and the dumped record use
      // this marked form.
      if (-1 != startParamIdx || maxURLChar != 256) {
        resourceStr += "...";
      }
    } catch (Exception e) {
      // If the offset is past the end index, substring throws and the string as it stood at that
      // point, possibly already query-stripped, is used as the key.
      if (NDSys.bciTraceLevel > 0) {
      	NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveResourceURl called", "Error in formatting url." + e);
      }
    }
    
    // Lock-free fast path for known URLs. The re-check under the map lock below makes two threads
    // racing on the same new URL get one id and one dumped meta record.
    NDResourceDetails ndResourceDetails = resourceIDLookup.get(resourceStr);
    long resource_id =0;
    
    if(null != ndResourceDetails ){
      return ndResourceDetails.getrID();
    }
    
    synchronized (resourceIDLookup) {
    	
    	ndResourceDetails = resourceIDLookup.get(resourceStr);
    	
    	if(null != ndResourceDetails ){
    		return ndResourceDetails.getrID();
    	}
    	ndResourceDetails = new NDResourceDetails();

    	resource_id = generateNextResourceID();
    	ndResourceDetails.setrID(resource_id);
    	
    	//getting lastInsertTime in cavogenic format
    	long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
    	ndResourceDetails.setLastInsertTime(lastInsertTime);
    	// Pruning runs inside the same lock before the put, so the new entry is never a candidate
    	// for removal.
    	checkAndRemoveResourceURl(resourceIDLookup);
    	
    	resourceIDLookup.put(resourceStr, ndResourceDetails);
    	// The meta record is dumped once per id, while the lock is still held, right after the
    	// entry becomes visible in the map.
    	dumpResourceMetaRecord(resource_id,resourceStr,RESOURCE_URL_RECORD_ID);
    	return resource_id;
	}
  }
  
  public static void checkAndRemoveResourceURl(ConcurrentHashMap<String, NDResourceDetails> map ){
    
    NDResourceDetails ndResourceDetails = null;
    // The size check reads the passed map, while the sort and removal act on resourceIDLookup
    // directly.
    int size = map.size();
    try{
      // Triggers once the map holds at least maxResourceDetailMapSize entries; the size != 0 test
      // keeps an empty map from entering when the limit is 0 or less.
      if ( maxResourceDetailMapSize <= size && size != 0 ) {
        Object[] ndResourcelist = new ArrayList <>(resourceIDLookup.values()).toArray();
        
        // Uses NDResourceDetails.compareTo, so index 0 is the oldest insert.
        Arrays.sort(ndResourcelist);
        
        // The element at index max/2 is the pivot, e.g. a limit of 1000000 with 1000000 entries
        // picks the 500000th oldest. Entries strictly older than it are removed, about half the
        // map; ties with the pivot stay.
        ndResourceDetails = (NDResourceDetails) ndResourcelist[maxResourceDetailMapSize/2];
        
        Iterator<Map.Entry<String, NDResourceDetails>> it = resourceIDLookup.entrySet().iterator();
        
        while (it.hasNext()) {
          Map.Entry<String, NDResourceDetails> me = it.next();
          
          if (ndResourceDetails.getLastInsertTime() > me.getValue().getLastInsertTime()){
            String strKey = me.getKey();
            // Removing from a ConcurrentHashMap while iterating it does not throw
            // ConcurrentModificationException; its iterator is weakly consistent.
            resourceIDLookup.remove(strKey);
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0) {
      	 NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveResourceURl called", "Error in removing Url from the Map." + e);
      }
    }
    return;
  }
  
  private static long resourceID = 0;
  
  public static long getresourceID() {
	return resourceID;
}

/**
 * Synchronized on the class so concurrent callers never get the same id. The pre-increment makes
 * the first id 1, and ids are not reused after pruning.
 */
public static synchronized long generateNextResourceID(){
	return ++resourceID;
}

public static void setresourceID(long resourceID) {
	// The next generated id is one above this value, e.g. after setresourceID(41) the next id is
	// 42; resetresourceID makes it 1.
	NDSys.resourceID = resourceID;
}

public static void resetresourceID() {
	NDSys.resourceID = 0;
}
  private static int waitTimeInSecs = 120;  /*default value for wait time in second, After whoch record object is freed*/
  
  /**
   * 30 * 60 * 1000 evaluates to 1,800,000, which is 30 minutes counted in milliseconds.
   */
  private static long ndSessionIdleTimeOutSecs = 30 * 60 * 1000;
  private static int maxFPCountInSession = 1000;
  public static int coookiecorruptCount = 0;
  /**
   * Generated once when the class initialises, so getAgentUUID returns the same value for as long
   * as the class stays loaded.
   */
  private static final String agentUUID = UUID.randomUUID().toString();
  public static String getAgentUUID(){
    return agentUUID;
  }
  
  
  private static String getCookieValue (Object cookie){
    try {
      Class cookieClass = cookie.getClass();
      // Looks up a public no-argument getValue on the runtime class, so any cookie type with that
      // method works without a compile-time dependency on it.
      Method getValue = cookieClass.getMethod("getValue");
      return (String) getValue.invoke(cookie);
    } catch (Exception ex) {
      if(NDSys.getEnableBCIErrorlog() > 0){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValue ","Exception: " , ex);
      }
    }
    // Reached on any failure, including a null cookie, a missing method or a non-String result;
    // the failure is logged only when the BCI error log level is above 0.
    return null;
  }
  


  //path is from the base directory 
  private static String cmonWorkPath = null;
  public static String getCmonWorkPath() {
    // The path is recomputed on every call and overwrites the cached field. A CAV_MON_HOME system
    // property always wins; otherwise Windows uses the parent of user.dir, e.g. "C:\app\bin\..\",
    // and other systems use getNDHome() + "/../monitors".
    String osname = System.getProperty("os.name").trim().toLowerCase();
    cmonWorkPath = System.getProperty("CAV_MON_HOME");
    if (cmonWorkPath == null) {
      if (osname.startsWith("win")) {
        String userDir = System.getProperty("user.dir");
        cmonWorkPath = userDir+"\\..\\";
      } else {
        cmonWorkPath = getNDHome() + "/../monitors";
      }
    }
    return cmonWorkPath;
  }
  
  //~ Functions ------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * This function returns the custom header to send to next application server
   */
  public static String getXHeaderValue(Object httpServletRespObj, int setCookieMode)
  {
    try
    {
      // Builds "<id>_<testRunId>_<category>_<0|1>", e.g. trxId "123", test run 4567, category 9
      // and incomplete logging give "123_4567_9_0".
      StringBuilder sb = new StringBuilder();
      //append flowpath instance information
      if(tlFlowpathType.get().intValue() == NDSys.FLOWPATH_TYPE_ERROR)
      {
        // An error flowpath carries the first tier's flowpath id instead of the current
        // transaction id.
        sb.append(NDSys.tlFirstTierFPID.get());
      }
      else
      {
        sb.append(NDSys.trxId.get());
      }
      
      sb.append('_');
      //append test id
      sb.append(Server.TestRunIDValue);
      sb.append('_');
      //append category
      sb.append(tlBtCategory.get());
      sb.append('_');
      sb.append(tlLogCompleteFlowPath.get() ? 1 : 0);
      
      // Only trace levels above 4 log the built value, the service-method depth and the URL
      // ThreadLocal.
      if (NDSys.bciTraceLevel > 4) {
    	 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getXHeaderValue called. sb: " + sb.toString() + " depth: " + tlServiceMethodDepth.get() +" url: " + NDFlowpathGenerator.tlURL);
      }

      return sb.toString();
    }
    catch(Exception ex)
    {
      // Any exception, such as an unset ThreadLocal value, yields null instead of a partial
      // header.
      if(NDSys.getEnableBCIErrorlog() > 0){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getXHeaderValue ", "Exception in appendig CavNV FP with previous request.", ex);
      }
    }
    return null;
  }
}
