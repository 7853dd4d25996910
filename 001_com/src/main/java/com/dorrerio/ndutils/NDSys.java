package com.dorrerio.ndutils;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.logs.NDAppLogHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;

public class NDSys {
  /**
   * Holds a resource's rID together with the time it was last inserted; its natural ordering is by
   * that time alone.
   */
  public static class NDResourceDetails implements Comparable<NDResourceDetails> {
    private long rID;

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
     * Orders entries by lastInsertTime, oldest first; rID plays no part, so two entries with equal
     * times compare as 0 even when their rIDs differ.
     */
    @Override
    public int compareTo(NDResourceDetails ndResourceDetailss) {
      // Comparing the long values directly, instead of subtracting, avoids overflow when the two
      // times are far apart.
      NDResourceDetails ndResourceDetails = ndResourceDetailss;
      if (lastInsertTime > ndResourceDetails.lastInsertTime) {
        return 1;
      } else if (lastInsertTime < ndResourceDetails.lastInsertTime) {
        return -1;
      } else {
        return 0;
      }
    }
  }

  public static int bciTraceLevel = 0;
  private static int dataFlushInterval = 0;

  //ND exception tag variables.
  static class NDExceptionListFields {
    //Variables for mentioned in keyword <exception tag value="">
    private int generateExceptionPct = 0;
    private String methodForException = "";
    private int exceptionType = 0;
    private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

    public int getgenerateExceptionPct() {
      return generateExceptionPct;
    }

    public void setgenerateExceptionPct(int generateExceptionPct) {
      this.generateExceptionPct = generateExceptionPct;
    }

    public String getmethodForException() {
      return methodForException;
    }

    public void setmethodForException(String methodForException) {
      this.methodForException = methodForException;
    }

    public int getexceptionType() {
      return exceptionType;
    }

    public void setexceptionType(int exceptionType) {
      this.exceptionType = exceptionType;
    }

    public String getexceptionMessage() {
      return exceptionMessage;
    }

    public void setexceptionMessage(String exceptionMessage) {
      this.exceptionMessage = exceptionMessage;
    }
  }
  private static final char FORCE_FP_COMPLETE_CHAR  = 'F';
  private static final char FORCE_FP_CHAR   = 'f';
  private static FileHandler fh = null;
  static Socket clientSocket = null;
  static Thread bciDataThread = null;
  static Thread appLogThread = null;
  static Thread bciNDNFDataThread = null;
  static Thread asThread =  null;

  /**
   * Both the instrumentation minimum and the buffer size default to 128 KiB (131072 bytes).
   */
  private static final int INSTR_MEM_MIN_SIZE = 131072;
  private static final int INSTR_MEM = 0;
  public static int instrMemMinSize = INSTR_MEM_MIN_SIZE;
  public static int instrMem = INSTR_MEM;
  private static int bufferSize = 131072;
  static BufferedOutputStream outToServer = null;
  private static BufferedReader br = null;
  public static ClassFileTransformer agentTransformer = null;

  private static boolean enableStatusCodeErrorDetection = false;

  //NDCIP and NDLHOST
  private static String NDCIP = "NA";
  private static String NDLHOST = "NA";
  //Backend IP, Port and KW Set
  private static String NDAIP = "NA";
  private static int NDAPORT = 0;
  private static int NDCPORT = 0;
  private static int BCIPORT = 0;
  //App Name
  private static String AppName = null;
  //Encoded App Name
  private static String EncodedAppName = null;

  //PAM DC IP & PORT
  private static String CONNECTIP = "NA";
  private static int CONNECTPORT = 0;

  private static String strStartMsg = " ";
  private static String startMsg = "";
  private static String strStartMsgForAppLog = "";

  /**
   * flowPathInstanceInitialID sets only the second-highest bit of a long, and timeStampMask keeps
   * the low 38 bits. seqNumMask keeps the low 8 bits, so sequence numbers wrap within 0..255.
   */
  static long flowPathInstanceInitialID = 0x4000000000000000L, timeStampMask = 0x3FFFFFFFFFL, seqNoDigits = 8, seqNumMask = 255;
  public static String JavaxOrJakarta = "javax";


  static int tierIndex = 0;
  static int serverIndex = 0;
  static int appIndex = 0;


  private static int DCID = 0;
  private static int AppID = 0;

  public static Set<String> dump91RecordSet = new HashSet<String>();
  /**
   * Plain HashSet, which is not thread-safe; updates from several threads need outside
   * synchronization.
   */
  public static HashSet<String> doNotDumpMethods = new HashSet<String>();

  public static String getEncodedAppName() {
    return EncodedAppName;
  }

  public static void setEncodedAppName(String encodedAppName) {
    EncodedAppName = encodedAppName;
  }


  public static String getEncodedTierName() {
    return EncodedTierName;
  }

  public static void setEncodedTierName(String encodedTierName) {
    EncodedTierName = encodedTierName;
  }

  public static String getEncodedAppServerName() {
    return EncodedAppServerName;
  }

  public static void setEncodedAppServerName(String encodedAppServerName) {
    EncodedAppServerName = encodedAppServerName;
  }

  private static String AppServerName = "NA";
  private static int AppServerID = 0;
  private static String TierName = "NA";
  private static int TierID = 0;
  private static String EncodedTierName = "NA";
  private static String EncodedAppServerName = "NA";

  public static int loggerCountIO = 0;

  public static int loggerCountEx = 0;
  private static String correlationIdHeader = "NA";

  public static boolean captureCorrelationEnabled = false;

  NDDataDispatcher ndDataDispatcher = new NDDataDispatcher();


  private static int ndcBciDataConnectionHeartBeat = 0;

  public static int enableAutoInstrumentation = 1;

  public static boolean enableErrorRedirectionPage = false;

  public static boolean enableExecuteBatch = false;

  public static boolean isTransformThreadSubClass = true;

  public NDDataDispatcher getNdDataDispatcher() {
    return ndDataDispatcher;
  }

  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();

  public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();

  static NDNFDataDispatcher ndnfDataDispatcher = new NDNFDataDispatcher();

  private static boolean dumpFileOption = false;
  private static boolean dumpSocketOption = true;

  //Global object by which we can access the instrumentation object in agent
  public static Instrumentation instrumentation = null;


  private static UUID jvmUUid;
  public static boolean fileSystemEnable = false;

  private static boolean bci_dumpOnSocket_enabled = true;


  /**
   * Atomic counter, so threads can take sequence values without a lock.
   */
  static AtomicInteger rSeq = new AtomicInteger(0);

  private static String newline;
  private static String data_dir;
  private static final int INST_CPU_TIME = 0;
  private static final int INSTR_LEVEL_ALL  = 9;
  private static final int DUMP_SQL_QUERY  = 0;
  private static final int LOG_INSTR_CODE = 0;
  private static final int ENABLE_UNTRUSTED_CERTIFICATE  = 1;
  private static final int FP_ACTIVE_VALUE  = 0;
  private static final int BCI_URI_LOG_LEVEL = 0;
  private static final int ENABLE_WAIT_SYNC_QUEUE_TIME  = 1;
  private static int enableWaitSyncQueueTime = ENABLE_WAIT_SYNC_QUEUE_TIME;
  private static int instrLevel = INSTR_LEVEL_ALL;
  private static int instrCpuTime = INST_CPU_TIME;
  static int dumpSqlQuery = DUMP_SQL_QUERY;
  private static int logInstrCode = LOG_INSTR_CODE;
  private static int enableUntrustedCertificate = ENABLE_UNTRUSTED_CERTIFICATE;
  public static int logNonNSFlowpath = 0;
  public static int fpCounter = 0;
  private static String ndAgentJar = " ";
  static Thread ddThread = null;
  public static NDDynamicDiagnostics ndDynamicDiagnostics = new NDDynamicDiagnostics();
  private static int bciUriMaxLength = 1024;

  // If this level is 0, log reference url in NetDiagnostic flowpath
  // If this level is 1. log reference url in NetDiagnostic BCIError log
  private static int bciUriLogLevel = BCI_URI_LOG_LEVEL;
  public static int urlReqLogLevel = BCI_URI_LOG_LEVEL;
  private static String pathTODumpByteCode = "/opt/dorrerio/netdiagnostics/InsClassInByteCode/";
  private static int SQLQueryCaching = 1;

  /**
   * Concurrent map, so it can be read and updated from several threads without extra locking.
   */
  public static final ConcurrentHashMap<Long, String>  BCIFlowpathInstanceIDMap= new ConcurrentHashMap<Long, String>();

  private static int bciMaxServiceMethodsPerFP = 100;

  public static int bciMaxNonServiceMethodsPerFP = 5000;
  private static int fpMaxAllowedAgeInMS = 300000;

  private static String targetInstrumentationList = "";

  public static long metadataTimeStamp = 0;

  /**
   *
   * Variables defined here for use for generation of Flow Path Internal Errors(category Other)
   * for different log levels
   */
  public static final int GENERIC_EXCEPTION = 0;
  public static final int NULL_POINTER = 1;
  public static final int ARRAY_INDEX_OUT_OF_BOUND = 2;
  public static final int CLASS_CAST_EXCEPTION = 3;
  public static final int ARITHMETIC_EXCEPTION = 4;
  public static final int ILLEGAL_EXCEPTION = 5;

  /**
   *
   * Type of flow path.
   */
  public static final int FLOWPATH_TYPE_SERVICE = 1;
  public static final int FLOWPATH_TYPE_GENERIC = 2;
  public static final int FLOWPATH_TYPE_THREAD = 3;
  public static final int FLOWPATH_TYPE_ERROR = 4; // if exception is thrown
  public static final int FLOWPATH_DISPATCHER_TYPE_ASYNC = 5;
  public static final int FLOWPATH_TYPE_TIMEOUT = 12;


  //used to store Exception fields in example generateExceptionPct, methodForException, exceptionType, messageToReturnException etc.
  public static HashMap< String, NDExceptionListFields >  exceptionListFields = new HashMap< String, NDExceptionListFields >();
  private static int generateExceptionPct = 0;
  private static String methodForException = "";
  private static int exceptionType = 0;
  private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";

  //these variables are to delay FP by ms for testing
  private static long delayTimeInMethod = 0;
  private static String methodForDelay = "";

  private static boolean firstSend = false;

  public static boolean appLogCon = false;

  private static final byte NORMAL_FP_CATEGORY = 10;

  public static final String REQUEST_LENGTH = "Content-Length";

  //flag for configurable header setting support
  private static boolean isHdrSettingEnable = false;

  //number of processors
  private static int noOfProcessor = 0;

  //running JVM details
  private static String archType = "NA";
  private static String version = "NA";
  private static String vmName = "NA";
  private static String vmVendor = "NA";
  private static String osName = "NA";
  private static String osVesion = "NA";

  //CSV encoding values
  public static final String ENCODED_VAL_COMMA = "&#044;";
  public static final String ENCODED_VAL_NEW_LINE = "&#010;";
  public static final String ENCODED_VAL_SINGLE_QUOTE = "&#039;";
  public static final String ENCODED_VAL_DOUBLE_QUOTE = "&#034;";
  public static final String ENCODED_VAL_BACKSLASH = "&#092;";
  public static final String ENCODED_VAL_PIPE_SYMBOL = "&#124;";
  public static final String ENCODED_VAL_DOT_SYMBOL = "&#46;";
  public static final String ENCODED_VAL_COLON_SYMBOL = "&#58;";
  public static final String ENCODED_VAL_CARRIAGE_RETURN = "&#011;";
  public static final String ENCODED_VAL_TO_SPACE = " ";
  public static final String ENCODED_VAL_CARRIAGE_RETURN2 = "&#013;";
  public static final String ENCODED_VAL_AMPERSTAND = "&#038;";
  public static final String ENCODED_VAL_CIRCUMFLEX = "&#094;";
  public static final String ENCODED_VAL_TO_SPACE_FOR_QUERIES = "&#032;";
  public static final String ENCODED_VAL_UNDERSCORE = "&#95;";
  public static final String ENCODED_VAL_HORIZONTAL_TAB = "&#09;";

  public static final String CONST_NA = "NA";

  private static int unhandledMinExpectedStatusCode = 200;
  private static int unhandledStatusCode = 500;

  private static int backendErrorDetectionMode = 3;

  private static boolean enableLogger = true;
  private static boolean enableTrycatch = true;

  // captureDocumentForMongodbMode (keyword To enable MongoDb $out stage change tracking)
  private static int captureDocumentForMongodbMode = 0;
  public static boolean captureDocumentForMongodb = false;

  //newThreadDumpFormat keyword support in NDExtMonitor
  public static boolean newThreadDumpFormat = false;

  private static int waitTimeInSecs = 120;

  //maxResourceDetailMapSize keyword controls max resource map size
  private static long resourceID = 0;
  /**
   * This value is read once when resourceIDLookup is created, so changes made afterwards apply
   * only to code that reads the field itself.
   */
  public static int maxResourceDetailMapSize = 1000000;

  private static boolean captureMethodForAllFP = false;

  /**
   * Given the field name, this value is in seconds; 1800000 seconds is 500 hours.
   */
  private static long ndSessionIdleTimeOutSecs = 1800000;
  //flowpath timeOut count in session default 1000
  private static int maxFPCountInSession = 1000;
  //for checking corrupt cockie
  public static int  coookiecorruptCount=0;

  private static int getdispatcherExceCount = 0;// this attribute define if exception is due to corruption of cookie
  private static boolean isQueueTimeMethodcheckedOnce = false;
  private static boolean isQueueTimeMethodAvailable = false;

  //Support of Class level global flag for instrumentation
  public static HashSet<String> autoGlobalInstrClassList = new HashSet<String>();
  private static boolean removeRetainchanges = false;
  /**
   * Generated once per class load, so every caller in this JVM sees the same value until the class
   * is loaded again.
   */
  private static final String agentUUID = UUID.randomUUID().toString();
  private static String cmonWorkPath = null;

  public static boolean addObjectInQueryForClodant = false;

  public static boolean isDumpOnlyMethodExitInFP = false;
  
  public static boolean isMethodResponseTimeFilter = false;
  private static int normalResponseTimeFilter = 1;
  private static int slowVerySlowResponseTimeFilter = 20;
  
  public static boolean isMethodCallStackTrace = false;
  private static int methodCallStackTraceThreshold = 5;//ms
  public static int methodCallStackTraceCount = 5;
  public static int maxStackTracePerTranx = 5;
  public static  int maxDurationBetweenStackTrace = 10; // in minutes

  public static boolean dumpCalloutMethodOnly = false;
  
  // Support of play framework 
  public static boolean enableAutoDetectPlayEntryPoint = false;
  /**
   * Plain ArrayList, which is not thread-safe; updates from several threads need outside
   * synchronization.
   */
  public static List<String> playEntryPoints =new ArrayList<String>();
  public static boolean isruntimechangeforplay = false;
  public static  boolean isretransform = true;

  public static boolean statusCodeAccessible = true;

  //Need support to capture net delay for socket connection
  public static boolean enableCaptureNetDelay = false;

  // Support of net exception At DBCall point
  public static boolean exceptionInNetDelay = false;
  
  public static boolean captureJMXMbeanInfo = false;
  
  public static int ndHeartBeatThreshold = 900000;
  
  //maxBufferCount & flushInterval keyword for NDNF Api
  private static int dataNDNFBuffMaxCount = 50;
  private static long dataNDNFFlushInterval = 300000; 
  private static int bciNDNFDataBufferMaxSize = 256000;

  
  /**
   * DateFormat instances are not thread-safe; this shared instance needs outside synchronization
   * if several threads format with it.
   */
  static DateFormat df = DateFormat.getDateTimeInstance();

  public static boolean isNativeAgentEnabledAtStartup = false;
  
  private static boolean isEnableNewThreadCallout = true;
  private static boolean isEnableTrxCtxRestore = true;

  private static boolean isEnableOtelAgentMode = false;

  public static boolean isEnableOtelAgentMode() {
    return isEnableOtelAgentMode;
  }

  public static void setEnableOtelAgentMode(boolean isEnableOtelAgentMode) {
    NDSys.isEnableOtelAgentMode = isEnableOtelAgentMode;
  }

  public static boolean isEnableNewThreadCallout() {
    return isEnableNewThreadCallout;
  }

  public static void setEnableNewThreadCallout(boolean isEnableNewThreadCallout) {
    NDSys.isEnableNewThreadCallout = isEnableNewThreadCallout;
  }

  public static boolean isEnableTrxCtxRestore() {
    return isEnableTrxCtxRestore;
  }

  public static void setEnableTrxCtxRestore(boolean isEnableTrxCtxRestore) {
    NDSys.isEnableTrxCtxRestore = isEnableTrxCtxRestore;
  }
  
  /**
   * The constant names are used as written elsewhere, so renaming one changes every reference and
   * any stored or parsed name.
   */
  public enum BCIPctOption {
    FORCEFUL,
    PERCENT100,
    INCLUDE,
    EXCULED,
    LEVELONE,
    NVREQ,
    CHILDFP,
    NONE;
  }


  /**
   * Each value is a position within a request header. HEADER_TOTAL_FIELDS is the field count (9),
   * one past the last index, not a field of its own.
   */
  public enum RequestHeaderFieldsEnum {
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),
    HEADER_TRANSACTION_ID_INDEX(1),
    HEADER_SEQPREFIX_NUM_INDEX(2),
    HEADER_BACKENDNAME_INDEX(3),
    HEADER_STARTTIME_INDEX(4),
    HEADER_TRACEFIELD_INDEX(5),
    HEADER_TIERNAME_INDEX(6),
    HEADER_SERVERNAME_INDEX(7),
    HEADER_INSTANCENAME_INDEX(8),
    HEADER_TOTAL_FIELDS(9);
    public int value;

    RequestHeaderFieldsEnum(int value) {
      this.value = value;
    }
  }

  /**
   * The numeric values are fixed explicitly, so reordering the constants does not change them.
   */
  public static enum DeployementEnum {
    SERVER(0), KUBERNATES(1), AWS_LAMBDA(2), DOCKER(3);
    public int value;

    private DeployementEnum(int value) {
      this.value = value;
    }
  }


  //To dump Network pay load
  public static boolean startDumpingNFData = false;
  public static ClassLoader adminSerivceFactoryClassLoader = null;
  
  //getter setter for flag used by NDNFDataDispatcher
  public static boolean isStartDumpingNFData() {
    return startDumpingNFData;
  }
  
  public static void setStartDumpingNFData(boolean startDumpingNFData) {
    NDSys.startDumpingNFData = startDumpingNFData;
  }
  
  public static void setBciNDNFDataBufferMaxSize(int bciNDNFDataBufferMaxSize) {
    NDSys.bciNDNFDataBufferMaxSize = bciNDNFDataBufferMaxSize;
  }
  public static int getBciNDNFDataBufferMaxSize() {
    return bciNDNFDataBufferMaxSize;
  }
  
  public static int getDataNDNFBuffMaxCount() {
    return dataNDNFBuffMaxCount;
  }
  
  public static void setDataNDNFBuffMaxCount(int dataNDNFBuffMaxCount)
  {
    NDSys.dataNDNFBuffMaxCount = dataNDNFBuffMaxCount;
  }

  public static long getDataNDNFFlushInterval() {
    return dataNDNFFlushInterval;
  }
  
  /**
   * Values below 100 are raised to 100, so the flush interval is never shorter than 100. A null
   * argument throws on unboxing, is caught, and leaves the previous interval unchanged.
   */
  public static void setDataNDNFFlushInterval(Long ndnfLogFlushInterval) {
    try {
    if(ndnfLogFlushInterval <  100l) {
      dataNDNFFlushInterval = 100l;
    }else {
      dataNDNFFlushInterval = ndnfLogFlushInterval;
    }
    }catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDataNDNFFlushInterval", "Exception occured while setting flushInterval" + e);
    }
  }

  public static void setDataFlushInterval(int dataFlushInterval) {

    NDSys.dataFlushInterval =dataFlushInterval;
  }

  public static boolean isEnableCaptureNetDelay() {
    return enableCaptureNetDelay;
  }

  public static int maxAsyncMapSize = 10000;
  /**
   * The initial capacity comes from maxAsyncMapSize at class initialization; changing
   * maxAsyncMapSize afterwards has no effect on this map, and the capacity does not limit how many
   * entries it can hold.
   */
  public static ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap = new ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData>(maxAsyncMapSize);

public static String getAgentUUID() {
  return agentUUID;
}
  /**
   * Reads the flag from the current thread's transaction context, so the result depends on which
   * thread calls it.
   */
  public static boolean isNvTagInjectEnableForReq() {
    return NDTransactionManager.getContext().isNvTagInjectingEnable();

  }


  public static boolean isCaptureMethodForAllFP() {
    return captureMethodForAllFP;
  }

  /**
   * Only the string "1" enables capture; any other number disables it. Text that is not a number
   * is logged and leaves the previous setting in place.
   */
  public static void setCaptureMethodForAllFP(String CaptureMethodForAllFP) {
    try {
      captureMethodForAllFP = (Integer.parseInt(CaptureMethodForAllFP) == 1);
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Keyword parsing fail for CaptureMethodForAllFP - ", ex);
    }
  }
  public static int formatIPResourceURLCaptureMode = 0;
  public static int urlOffsetValue = 0;
  public static int maxURLChar = 50;
  /**
   * Parses a "%20"-separated value: mode, then optional offset and length. With "1%2010%2030",
   * mode is 1, offset is 10 and maxURLChar is 10 + 30 = 40. With fewer than three parts, offset
   * resets to 0 and maxURLChar to 50.
   */
  public static void parseFormatIPResourceURL(String val) {
    int maxUrlLength = 0; 
    try {
    String[] allValues = val.split("%20");
    //mode = 0 default mode will be for index or mode = 1 for called from application
    formatIPResourceURLCaptureMode = Integer.decode(allValues[0]);
    // A value with exactly two parts falls to the else branch, so a lone offset is ignored and
    // reset to 0.
    if (allValues.length > 2) {
      urlOffsetValue = Integer.decode(allValues[1]);
      maxUrlLength = Integer.decode(allValues[2]);
      // A zero or negative length keeps the parsed offset but falls back to 50 characters in total
      // rather than offset plus length.
      if (maxUrlLength > 0) {
        maxURLChar = urlOffsetValue + maxUrlLength;
      }else {
          maxURLChar = 50;
        }
   }else {
     urlOffsetValue = 0;
     maxURLChar = 50;
   }
    
   if(bciTraceLevel > 0) {
     NDListener.logBCITrace(Server.TestRunIDValue, "", "",
         "Value set for formatIPResourceURL :  fomatIPResourceURLCaptureMode :- " + formatIPResourceURLCaptureMode);
     NDListener.logBCITrace(Server.TestRunIDValue, "", "",
         "Value set for formatIPResourceURL :  offset :- " + urlOffsetValue);
     NDListener.logBCITrace(Server.TestRunIDValue, "", "",
         "Value set for formatIPResourceURL :   maxURLChar:- " + maxURLChar);
   }
  }catch(Exception e) {
    NDListener.logBCIError(Server.TestRunIDValue, "", "",
        "Unable to set Enable formatIPResourceURL due to invalid value : " + val,e);
  }
  }

  /**
   * Updates only the field; the resourceIDLookup map already created keeps its original capacity.
   * Text that is not a number is logged and leaves the old size in place.
   */
  public static void setMaxResourceDetailMapSize(String maxResourceDetailMapSize) {
    try {
      int value = Integer.parseInt(maxResourceDetailMapSize);
      NDSys.maxResourceDetailMapSize = value;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setMaxResourceDetailMapSize", "Error in setting size of Resource detail map size ", e);
    }
  }

  /**
   * Returns free memory as a percentage of the heap the JVM has currently committed (totalMemory),
   * not of the maximum heap. For example, 64 MB free of 256 MB gives 25. Integer division
   * truncates, so 99.9% reports as 99.
   */
  public static int freeHeapPercent() {
    int freePercent = 100;
    try {
      Runtime runtime = Runtime.getRuntime();
      long freeMemory = runtime.freeMemory();
      long totalMemory = runtime.totalMemory();
      freePercent = (int) (freeMemory * 100 / totalMemory);
    } catch (Exception e) {
      // On failure the method reports all memory as free, so callers that throttle work on low
      // memory keep running instead of holding back.
      freePercent = 100; // if exception , assume 100% memory is free
    }
    return freePercent;
  }

  /**
   * Only 1 makes the status code accessible. A value that cannot be parsed keeps the previous
   * setting, and the error is logged only when BCI error logging is on.
   */
  public static void setEnableAccessibilityForBTStatusCode(String value) {
    try {
      statusCodeAccessible = (Integer.parseInt(value) == 1);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableAccessibilityForBTStatusCode", "Error in parsing keyword enableAccessibilityForBTStatusCode  ", e);
      }
    }
  }

  /**
   * Sized from maxResourceDetailMapSize once, when the class initializes, so a later
   * setMaxResourceDetailMapSize call does not resize this map; the value passed here is only an
   * initial capacity, not a cap on entries.
   */
  public static ConcurrentHashMap <String, NDResourceDetails> resourceIDLookup = new ConcurrentHashMap<String, NDResourceDetails>(maxResourceDetailMapSize);
  public static final int RESOURCE_URL_RECORD_ID = 26;


  /**
   * -99 marks a terminated case, because 0 is a valid measured CPU, wait or sync time.
   */
  public static final long CPU_TIME_FOR_TERMINATE_CASE = -99; // Because 0 should be allow for CPU_TIME
  public static final long WAIT_TIME_FOR_TERMINATE_CASE = -99; // Because 0 should be allow for WAIT_TIME
  public static final long SYNC_TIME_FOR_TERMINATE_CASE = -99; // Because 0 should be allow for SYNC_TIME
}
