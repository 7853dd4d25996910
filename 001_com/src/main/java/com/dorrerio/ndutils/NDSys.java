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

import com.dorrerio.commons.monitors.jmxmon.utils.MbeanLoader;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import javax.management.MBeanServer;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.URL;
import java.io.CharArrayWriter;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import java.lang.reflect.Field;
import java.rmi.Remote;
import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;
import java.util.Collection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.dorrerio.commons.Decoding;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.lang.management.RuntimeMXBean;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import com.dorrerio.ndutils.tool.NDClientManager;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.ndutils.dynamicDiagnostics.NDAutoInstrumentCollection;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Time;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.dorrerio.ndutils.file.NDAutoDiscoveryHandler;
import java.lang.management.ThreadInfo;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Static state of the agent, helpers that save backend callout information into
 * the thread-local context, and parsers for runtime configuration strings.
 *
 * Entry points that start or continue a flowpath on each request, tracked per thread through
 * NDTransactionManager's context and its service method depth.
 *
 * Static entry points called from instrumented code to record method exits and prepared-statement
 * parameters for the current thread's flowpath context. Every method catches its own exceptions so
 * a failure here never reaches the instrumented application.
 */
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
  
  //this field is used to decide the depth of log with in bci, its values can be 0, 1, 2,...
  public static int bciTraceLevel = 0;
  private static int dataFlushInterval = 0;
	
	/**
	 * Per-instance holder for the same exception-generation settings that also exist as static
	 * fields in the enclosing class.
	 */
	static class NDExceptionListFields{
		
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
   private static  String NDLHOST = "NA";// IP of BCI Agent
  //Backend IP, Port and KW Set
  private static String NDAIP = "NA";

   private static  int NDAPORT = 0; //NDAgant port
   private static  int NDCPORT = 0; //NDCollector Port
   private static  int BCIPORT = 0; //BCI Port for Agent

   private static  String AppName = null;  // App name (use n BCI Agent Stats)
  //Encoded App Name
  private static String EncodedAppName = null;

  //PAM DC IP & PORT
  private static String CONNECTIP = "NA";
  private static int CONNECTPORT = 0;

  // variables related to connection
  private static  String strStartMsg = " ";
  private static String startMsg = "";
  private static String strStartMsgForAppLog = "";

  /**
   * flowPathInstanceInitialID sets only the second-highest bit of a long, and timeStampMask keeps
   * the low 38 bits. seqNumMask keeps the low 8 bits, so sequence numbers wrap within 0..255.
   */
  static long flowPathInstanceInitialID = 0x4000000000000000L, timeStampMask = 0x3FFFFFFFFFL, seqNoDigits = 8, seqNumMask = 255;
  public static String JavaxOrJakarta = "javax";
  
  static  int tierIndex   = 0;  // Storing Tier ID
  static  int serverIndex = 0;  // Storing Server ID
  static  int appIndex    = 0;  // Storing App ID

  // Data Center ID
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
  private static String EncodedTierName = "NA";		// Encoded Tier Name for URL
  private static String EncodedAppServerName = "NA";		// Encoded Server Name for URL

  public static int loggerCountIO = 0;

  public static int loggerCountEx = 0;
  private static String correlationIdHeader = "NA";

  public static boolean captureCorrelationEnabled = false;

  NDDataDispatcher ndDataDispatcher = new NDDataDispatcher();


  private static int ndcBciDataConnectionHeartBeat = 0;

  public static int enableAutoInstrumentation = 1;

  public static boolean enableErrorRedirectionPage = false;

  /* Set through parseAndSetExecuteBatchFlag, default value is false */
  public static boolean enableExecuteBatch = false;

  public static boolean isTransformThreadSubClass = true;

  public NDDataDispatcher getNdDataDispatcher() {
    return ndDataDispatcher;
  }

  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();

  public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();

  static NDNFDataDispatcher ndnfDataDispatcher = new NDNFDataDispatcher();

  // By default, dumping goes to the socket
  private static boolean dumpFileOption = false;
  private static boolean dumpSocketOption = true;

  //Global object by which we can access the instrumentation object in agent
  public static Instrumentation instrumentation = null;


  private static UUID jvmUUid;
  public static boolean fileSystemEnable = false;
  private static boolean bci_dumpOnSocket_enabled = true;	// To check if dump on socket is enabled or not

  /**
   * Shared counter for segment ids. incrementAndGet keeps it unique across threads, and the mask
   * wraps it every 256 calls.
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

  
  /**
   * ###################
   * # Static Property #
   * ###################
   */
  //Log non NetStorm flow path.
  public static int logNonNSFlowpath = 0;
  public static int fpCounter = 0;

  private static String ndAgentJar = " ";	// Existance of the file along with path 
  static Thread ddThread = null;
  public static NDDynamicDiagnostics ndDynamicDiagnostics = new NDDynamicDiagnostics();
  private static int bciUriMaxLength = 1024;

  // If this level is 0, log reference url in NetDiagnostic flowpath
  // If this level is 1. log reference url in NetDiagnostic BCIError log
  private static int bciUriLogLevel = BCI_URI_LOG_LEVEL;
  public static int urlReqLogLevel = BCI_URI_LOG_LEVEL;
  
  private static String pathTODumpByteCode = "/opt/dorrerio/netdiagnostics/InsClassInByteCode/"; 	// It points to path where raw binary byte code is dumped 
  private static int SQLQueryCaching = 1;

  /**
   * Concurrent map, so it can be read and updated from several threads without extra locking.
   */
  public static final ConcurrentHashMap<Long, String>  BCIFlowpathInstanceIDMap= new ConcurrentHashMap<Long, String>();
  
  /**
   * Once a flowpath holds this many service methods, further entries are not dumped.
   */
  private static int bciMaxServiceMethodsPerFP = 100; // Max service methods which should be part of a flowpath

  /**
   * Limit on non-service methods per flowpath. Exits are suppressed while the context count is
   * above it.
   */
  public static int bciMaxNonServiceMethodsPerFP = 5000; 
  
  /**
   * Longest a running flowpath may live before a new entry on the same thread ends it and starts a
   * new one. 300000 ms is 5 minutes.
   */
  private static int fpMaxAllowedAgeInMS = 300000;  //5 minutes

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

  /**
   * Single-method injection settings, used only for methods without an entry in
   * exceptionListFields.
   */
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
  /**
   * Starts at 3 so that logging and try/catch are both enabled until a mode is parsed.
   */
  private static int backendErrorDetectionMode = 3;

  private static boolean enableLogger = true;
  private static boolean enableTrycatch = true;

  // captureDocumentForMongodbMode (keyword To enable MongoDb $out stage change tracking)
  private static int captureDocumentForMongodbMode = 0;
  /**
   * Public and mutable, so it can be read directly; it changes only through
   * parseAndSetCaptureDocumentForMongo for the values 0 and 1.
   */
  public static boolean captureDocumentForMongodb = false;

  //newThreadDumpFormat keyword support in NDExtMonitor
  public static boolean newThreadDumpFormat = false;

  private static int waitTimeInSecs = 120;


  /****************** NetDiagnostic fields **************************************************************************************/
  
  private static long resourceID = 0;
  /**
   * This value is read once when resourceIDLookup is created, so changes made afterwards apply
   * only to code that reads the field itself.
   */
  public static int maxResourceDetailMapSize = 1000000;

  private static boolean captureMethodForAllFP = false;


  /**
   * The default is already in milliseconds (30 minutes), even though the name says seconds.
   */
  private static long ndSessionIdleTimeOutSecs = 1800000; // defaults to 30 mins
  //flowpath timeOut count in session default 1000
  private static int maxFPCountInSession = 1000;
  //for checking corrupt cockie
  public static int  coookiecorruptCount=0;

  private static int getdispatcherExceCount = 0;// this attribute define if exception is due to corruption of cookie

  /**
   * The request class is scanned only once for the queue time method getTimeStamp()J,
   * so these flags mark whether the scan was done and whether the method was found.
   */
  private static boolean isQueueTimeMethodcheckedOnce = false;
  private static boolean isQueueTimeMethodAvailable = false;

  //Support of Class level global flag for instrumentation
  public static HashSet<String> autoGlobalInstrClassList = new HashSet<String>();
	// True only when the configured value is 1.
	// Default it is false.
	private static boolean removeRetainchanges = false;
  /**
   * Generated once per class load, so every caller in this JVM sees the same value until the class
   * is loaded again.
   */
  private static final String agentUUID = UUID.randomUUID().toString();
  private static String cmonWorkPath = null;
	// True only when the configured value is 1.
	// Default it is false.
	public  static boolean addObjectInQueryForClodant = false;
	
	// True only when the configured value is 1.
	// Default it is false.
	public  static boolean isDumpOnlyMethodExitInFP = false;
	 
	// True only when the configured value is 1.
	// Default it is false.
	public  static boolean isMethodResponseTimeFilter = false;
  /**
   * Duration threshold in ms for the response-time filter, compared with <=.
   */
  private static int normalResponseTimeFilter=1; //msec
  private static int slowVerySlowResponseTimeFilter = 20;
	
		// True only when the configured value is 1.
		// Default it is false.
		public  static boolean isMethodCallStackTrace = false;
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
  
  /**
   * Maximum size of the async global map
   */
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
  public static int urlOffsetValue = 0; // offset value for URL
  public static int maxURLChar = 50; // max character for URL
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
    
  /**
   * Maps a resource URL to a numeric id, assigning a new id and dumping a meta record the first
   * time a URL is seen. Returns 0 when URL checking is disabled. When
   * formatIPResourceURLCaptureMode > 0 the query string is dropped first. The kept text runs from
   * urlOffsetValue up to maxURLChar characters, and "..." is appended if anything was cut.
   */
  public static long checkAndProcessResourceURl(String resourceStr){
    if(!NDSQLProcessor.enableCheckResourceURL)
      return 0;  
    boolean isUrlTruncated = false;
    try{
      int startParamIdx = -1;
      if(formatIPResourceURLCaptureMode > 0 ){
        startParamIdx = resourceStr.indexOf("?");
        if(-1 != startParamIdx){
          resourceStr = resourceStr.substring(0,startParamIdx);
          isUrlTruncated = true;
        }
      }
      // Example: with maxURLChar 50 and a 30-character URL, endIndex becomes 30 and nothing is
      // marked truncated. A 70-character URL is cut to 50 characters plus "...".
      int endIndex = maxURLChar;
      if(endIndex > resourceStr.length()){
        endIndex = resourceStr.length();
      }
      else{
        isUrlTruncated = true;
      }
      // A maxURLChar of 0 or less means no upper limit, so only the offset is applied.
      if(maxURLChar > 0){
        resourceStr = resourceStr.substring(urlOffsetValue,endIndex);
      }
      else{
        resourceStr = resourceStr.substring(urlOffsetValue);
      }    
      if(isUrlTruncated){
        resourceStr+="...";
      }    
    }
    catch(Exception e){
        if(bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveResourceURl called", "Error in formatting url." + e);
    }
    
    // find a resource id, if found then no need to synchronize else synchronize
    NDResourceDetails ndResourceDetails = resourceIDLookup.get(resourceStr);
    long resource_id = 0;
    // Lock-free fast path: a URL that already has an id needs no synchronization.
    if ( null != ndResourceDetails) return ndResourceDetails.getrID();
     
    // Double-checked lookup under the map lock, so two threads racing on the same new URL get one
    // id and one meta record.
    synchronized(resourceIDLookup) {
      // if found then return ID
      ndResourceDetails = resourceIDLookup.get(resourceStr);
      if (null != ndResourceDetails) {
        return ndResourceDetails.getrID();
      }
      
      ndResourceDetails = new NDResourceDetails();
      // generate the ID and added to Map
      resource_id = generateNextResourceID();
      ndResourceDetails.setrID(resource_id);
      
      // added last insert time
      long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
      ndResourceDetails.setLastInsertTime(lastInsertTime);

      //--check map size and remove if map size exceed the max size
      checkAndRemoveResourceURl(resourceIDLookup);

      resourceIDLookup.put(resourceStr, ndResourceDetails);

      //generate meta and dumping into data tx.
      dumpResourceMetaRecord(resource_id, resourceStr, RESOURCE_URL_RECORD_ID);
    
      return resource_id;
    }
  }

  // when the map is full, removes the URLs inserted before the middle one
  public static void checkAndRemoveResourceURl(ConcurrentHashMap<String, NDResourceDetails> map) {
        
    NDResourceDetails ndResourceDetails = null;
    int size = map.size();

    try{
      if ( maxResourceDetailMapSize <= size && size != 0) {
        //Get all values into a list then sort it for getting centre value
        Object[] ndResourcelist = new ArrayList(resourceIDLookup.values()).toArray();
        // Sorting relies on NDResourceDetails.compareTo, which orders by lastInsertTime ascending.
        Arrays.sort(ndResourcelist);

        ndResourceDetails = (NDResourceDetails) ndResourcelist[maxResourceDetailMapSize/2]; // get the centre value

        // iterate the map and each element last insert time compare with centre value
        Iterator<Map.Entry<String, NDResourceDetails>> it = resourceIDLookup.entrySet().iterator();
        while (it.hasNext()) { 
          Map.Entry<String, NDResourceDetails> me = it.next();
          if(ndResourceDetails.getLastInsertTime() > me.getValue().getLastInsertTime()){
            // if last insert time is less than centre value's insertTime then remove
            String strKey = me.getKey();
            // Removal while iterating is allowed because ConcurrentHashMap iterators are weakly
            // consistent and do not throw ConcurrentModificationException.
            resourceIDLookup.remove(strKey);
          }
        }
      } 
    }
    catch(Exception e){
        if(bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveResourceURl called", "Error in removing Url from the Map." + e);
    } 
  }

    /**
     * Synchronized so ids are unique and increasing, starting at 1.
     */
    public static synchronized long generateNextResourceID() {
        return ++resourceID;
    }

    
  /**
   * Resolves the monitor home. It uses the CAV_MON_HOME system property if set, otherwise the
   * parent of user.dir on Windows, otherwise the "monitors" folder beside the ND home. The result
   * is also cached in cmonWorkPath.
   */
  public static String getCmonWorkPath() {
    String osname = System.getProperty("os.name").trim().toLowerCase();

    cmonWorkPath = System.getProperty("CAV_MON_HOME");
    if (cmonWorkPath == null) {
      if (osname.startsWith("win")) {
        String userDir = System.getProperty("user.dir");
        cmonWorkPath = userDir + "\\..\\";
      } else {
        cmonWorkPath = NDSys.getNDHome() + "/../monitors";
      } 
    }
    return cmonWorkPath;
  }
  
  /**
   * Builds the header value as id_testRun_btCategory_completeFlag. For flowpath type 4 the first
   * tier's flowpath id is used instead of the transaction id. The completeFlag is 1 or 0. Returns
   * null if any part of the context lookup fails.
   */
  public static String getXHeaderValue(Object httpServletRespObj, int setCookieMode) {
    try {
      
      StringBuilder sb = new StringBuilder();
      if(NDTransactionManager.getContext().getFlowpathType() == 4)
        sb.append(NDTransactionManager.getContext().getFirstTierFPIDSys());
      else
        sb.append(NDTransactionManager.getContext().getTrxId());
      sb.append('_').append(Server.TestRunIDValue).append('_');
      sb.append(NDTransactionManager.getContext().getBtCategory());
      sb.append('_').append(NDTransactionManager.getContext().isLogCompleteFlowPath() ? 1 : 0);

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getXHeaderValue called. sb: " + sb.toString() + 
                " depth: " + NDTransactionManager.getContext().getServiceMethodDepth() + " url: " + NDTransactionManager.getContext().getURL());
      return sb.toString();
    } catch(Exception ex) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getXHeaderValue ", "Exception in appendig CavNV FP with previous request.", ex);
    }
         return null;
  }
    
  /**
   * Read through reflection so no compile-time dependency on a servlet Cookie class is needed.
   * Returns null on any failure.
   */
  private static String getCookieValue(Object cookie) {
    try {
      Method getValue = cookie.getClass().getMethod("getValue");
      return (String) getValue.invoke(cookie);
    } catch(Exception ex) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValue ", "Exception: ", ex);
    }
    return null;
  }
  
  /**
   * Scans the cookies and returns the value of the cookie named by getFPHeaderName, or the last
   * such one if it repeats. It also stores the NV session id and page id found in the other
   * configured cookies into the current transaction context. Returns null for null cookies or on
   * any error.
   */
  private static String fetchCavNvCookieValue(Object[] cookies) {
    try {
      String CavNVCookeValue = null;

      String name ;
      String value = null;
      int dashIdx;
      if(cookies != null) {
        for(Object cookie : cookies) {
          Method getName = cookie.getClass().getMethod("getName");
          name = (String)getName.invoke(cookie);
          if(null != name) {
            if(name.equals(NDSys.getFPHeaderName())) {
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
              CavNVCookeValue = value;
            }else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVSidCookie())){
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue, Cookie having name: " + name + ", value: " + value);
              // The session id is the part before the first dash, or the whole value when there is
              // no dash.
              dashIdx = value.indexOf("-");
              if(dashIdx == -1)
                dashIdx = value.length();
              value = value.substring(0,dashIdx);
              NDTransactionManager.getContext().setNVSid(value);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue, Cookie having name: " + name + ", Sid value: " + value);              
            }else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVPidCookie())){
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
              try {
                NDTransactionManager.getContext().setNVPid(Short.parseShort(value));
              }catch(Exception ex) {
                // Logging of corrupt cookies is capped at 100 messages in total; parse failures
                // beyond that are silent.
                if(NDSys.getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100 ) {
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.", ex);
                  coookiecorruptCount++;
                }
              }
            }else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVCookie())){
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
              try {
                // The combined cookie is expected as sid-pid. A missing second part or a non-short
                // pid lands in the catch, after the sid may already have been set.
                String[] tmpNVC = value.split("-");
                NDTransactionManager.getContext().setNVSid(tmpNVC[0]);
                NDTransactionManager.getContext().setNVPid(Short.parseShort(tmpNVC[1]));
              }catch(Exception ex) {
                if(NDSys.getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100 ) {
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.", ex);
                  coookiecorruptCount++;
                }
              }
            }
          }
        }
      }
      return CavNVCookeValue;
        
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100 ) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Exception : ", e);
        coookiecorruptCount++;
      }
    }
    return null;
  }

  /**
   * Writes "metaRecordId,resourceId,URL\n" into the context's shared byte buffer and dispatches
   * count bytes. Characters are narrowed to one byte each, so only the low 8 bits of non-Latin-1
   * characters are written. A resourceID of -1 writes nothing. A record longer than the buffer
   * throws and is only logged.
   */
  public static void dumpResourceMetaRecord(long resourceID, String escapeURL, int metaRecordId) {
 
    try {
      //Write the resource meta record and dump it.
      //Format: recordId,resourceId,URL
      if(resourceID == -1)
        return;
      byte [] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0, i = 0;
      String metaRecordIdStr = "" +metaRecordId;
      for(i = 0 ; i < metaRecordIdStr.length() ; i++){
        byteRecord[count] = (byte)metaRecordIdStr.charAt(i);
        count++;
      }
      byteRecord[count]=(byte)',';
      count++;
      
      String idStr = "" + resourceID;
      for(i = 0 ; i < idStr.length() ; i++){
        byteRecord[count] = (byte)idStr.charAt(i);
        count++;
      }
      byteRecord[count]=(byte)',';
      count++;
      for(i = 0 ; i < escapeURL.length() ; i++){
        byteRecord[count] = (byte)escapeURL.charAt(i);
        count++;
      }
      byteRecord[count]=(byte)'\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
    }
    catch(Exception e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpResourceMetaRecord", "Error in dumping Resource meta record.", e);
    }
  }

  /**
   * Any integer other than 1 disables the flag. Non-numeric input leaves the previous value and
   * logs an error.
   */
  public static void parseAndSetEnableErrorRedirectionPageValue(String value) {  
    try {
      //0 means false and 1 means true
      NDSys.enableErrorRedirectionPage = (1 == Integer.parseInt(value))? true : false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetEnableErrorRedirectionPageValue"
        + " | Unable to set parseAndSetEnableErrorRedirectionPageValue mode."
        + " Passed value by user : " + value);
    }
  }
  
  public static void parseAndSetTransformThreadSubClass(String value) {  
    try {
      //0 means false and 1 means true
      NDSys.isTransformThreadSubClass = (1 == Integer.parseInt(value))? true : false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetTransformThreadSubClass"
        + " | Unable to set parseAndSetTransformThreadSubClass mode."
        + " Passed value by user : " + value);
    }
  }

  public static int getWaitTimeInSecs() {
    return waitTimeInSecs;
  }

  /**
   * An unparsable value resets the wait time to the 120-second default rather than keeping the
   * previous value.
   */
  public static void setWaitTimeInSecs(String waitTimeInSecs) {
    try {
      NDSys.waitTimeInSecs = Integer.parseInt(waitTimeInSecs);
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ASThread max restart wait time has been modified to - " + NDSys.waitTimeInSecs);
    } catch (Exception ex) {
       NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDSys", "setWaitTimeInSecs", 
               "Exception while setting max wait time while restarting AS Threads - ", ex);
      NDSys.waitTimeInSecs = 120;
    }
  }

    public static int getEnableWaitSyncQueueTime() {
        return enableWaitSyncQueueTime;
    }

    public static void setEnableWaitSyncQueueTime(String enableWaitSyncQueueTime) {
        try {
            int value = Integer.parseInt(enableWaitSyncQueueTime);
            NDSys.enableWaitSyncQueueTime = value;
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "setEnableWaitSyncQueueTime"
                    + "| Unable to set EnableWaitSyncQueueTime mode."
                    + " Passed value by user : " + enableWaitSyncQueueTime);
        }
    }
    
      /**
       * Expects two integers separated by a literal "%20", such as "200%20500". Any parse failure,
       * or a missing second value, restores both codes to 200 and 500.
       */
      public static void setUnhandleExceptionStatusConf(String unhandleExceptionStatusConf) {
        try {
          String[] arrValue = unhandleExceptionStatusConf.split("%20");
          unhandledMinExpectedStatusCode = Integer.parseInt(arrValue[0]);
          unhandledStatusCode = Integer.parseInt(arrValue[1]);
        } catch(Exception e) {
          unhandledMinExpectedStatusCode = 200;
          unhandledStatusCode = 500;
        }
    }
      public static int getLogNonNSFlowpath() {
        return logNonNSFlowpath;
    }
            
      public static int getBCIURILogLevel() {
        return bciUriLogLevel;
    }

    public static void setBCIURILogLevel(int bciUriLogLevel) {
        NDSys.bciUriLogLevel = bciUriLogLevel;
    }

    public static int getBCIURIMaxLen() {
        return bciUriMaxLength;
    }
    
     public static long getNdSessionIdleTimeOutSecs() {
        return ndSessionIdleTimeOutSecs;
    }

    /**
     * An unparsable value resets the threshold to its default of 900000.
     */
    public static void setThresholdForHeartBeat(String value) {
        try {
            NDSys.ndHeartBeatThreshold = Integer.parseInt(value);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setThresholdForHeartBeat", "Error in parsing keyword setThresholdForHeartBeat  ", e);
            }
            NDSys.ndHeartBeatThreshold = 900000;
        }
    }
    
    public static void setEnableCaptureNetDelay(String value) {
        try {
            NDSys.enableCaptureNetDelay = (1 == Integer.parseInt(value))? true : false;
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableAccessibilityForBTStatusCode", "Error in parsing keyword enableAccessibilityForBTStatusCode  ", e);
            }
        }
    }
  
  /**
   * When the flag is turned on, MBean details are dumped and the JSON file is written at once,
   * during keyword parsing.
   */
  public static void setEnableMbeanInfo(String value)
  {
    try{
      NDSys.captureJMXMbeanInfo = (1 == Integer.parseInt(value))? true : false;
      if(NDSys.captureJMXMbeanInfo)
      {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JSON File for MBean is going to create....");
        NDSys.fetchAndDumpMbeanDetails();
        
        NDSys.createJsonFileforMbean();
        
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "JSON File for MBean is created!!");
      }
    }
    catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableMbeanInfo", "Error in parsing keyword enableAccessibilityForBTStatusCode  ", e);
      }
    }
  }
  
  /**
   * Loads platform MBean data and writes it to the file chosen by getMbeanFilePath. Returns that
   * path, or null if no writable file was found or an exception occurred. If loading fails, it
   * returns null without writing.
   */
  public static String createJsonFileforMbean(){
    
    /*** fetching mbean server ***/
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    NDListener ndListener = new NDListener();
    String filePath = null;
    MbeanLoader mbeanLoader = new MbeanLoader(server, ndListener);
    if (mbeanLoader == null) return null;
    
    boolean isloaded = mbeanLoader.loadMbeanData();
    
    try{
      if(isloaded){
        filePath = getMbeanFilePath();
        if(bciTraceLevel > 4)  
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getMbeanLoadedFileForJavaAgent() method is getting called.");
        
        if(null != filePath){
          mbeanLoader.getMbeanLoadedFileForJavaAgent(filePath);
        }
        return filePath;
      }
      return filePath;
    }
    catch(Exception e){
      if (getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "createJsonFileforMbean", "Exception occured while creating Json File for Mbean. Exception is:", e);
      }
      return null;
    }
  }
  
  /**
   * Picks MbeanInfo_tier_server_app.json under ND home/logs, creating the file if absent. It falls
   * back to java.io.tmpdir when that file can't be written. Returns null if neither location is
   * writable. If an exception is thrown, it returns whichever path was being tried at the time.
   */
  public static String getMbeanFilePath(){
    String filePath = null;
    String fileName = "MbeanInfo_" + NDSettings.ndBCISettings.getTierName() +"_"+NDSettings.ndBCISettings.getAppServerName() +"_"+
            NDSettings.ndBCISettings.getAppName()+ ".json";
        
    try{
      filePath = getNDHome()+File.separator+"logs"+File.separator + fileName;
      File file = new File(filePath);
      boolean result = file.createNewFile();  // if file already exists will do nothing 
      if(result || file.canWrite()) { // file created now or already writable
        return filePath;
      }
      else {
        // if not allowed to write into a file
        filePath = System.getProperty("java.io.tmpdir") + File.separator + fileName;
        file=new File(filePath);
        result = file.createNewFile();
        if(result || file.canWrite()) {
          return filePath;
        }
        else {
          if(getBCITrace() > 0){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Not able to dump MBean Info File");
          }
          return null;
        }
      }
    }
    catch (Exception e) {
      if (getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getMbeanFilePath", "Exception occured while checking file write access", e);
    }
    return filePath;
  }
  

  /**
   * ###################
   * # Local Variables #
   * ###################
   */
  
  /**
   * Local copy of test run number, to know if test has been shutdown/rollover'd
   */
  public static long currentTestRun = 0;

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
      Method queryNames = server.getClass().getDeclaredMethod("queryNames",ObjectName.class, QueryExp.class);
      queryNames.setAccessible(true);
      Set perfMBeanNames = (Set)queryNames.invoke(server,queryName, null);
      if(!perfMBeanNames.isEmpty()){
        perfMBean = (ObjectName)perfMBeanNames.iterator().next();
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
      
      Method invokeMethod = server.getClass().getDeclaredMethod("invoke",ObjectName.class, String.class,Object[].class,String[].class);
      invokeMethod.setAccessible(true);
      Object statImpl = invokeMethod.invoke(server,perfMBean, "getStatsObject", params, signature);
      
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
  public static void setNdSessionIdleTimeOutSecs(String ndSessionIdleTimeOutSecs){
    try{
      // The input is in seconds and is stored in milliseconds. For example, "60" becomes 60000.
      // Input that cannot be parsed keeps the old value.
      NDSys.ndSessionIdleTimeOutSecs = Long.parseLong(ndSessionIdleTimeOutSecs) * 1000;
    }catch(Exception ex){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Keyword parsing fail for ndSessionIdleTimeOutSecs - ", ex);
    }
  }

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

  public static void setBCIURIMaxLen(int bciUriMaxLength){
    NDSys.bciUriMaxLength = bciUriMaxLength;
  }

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
	 * Default cap of 10000 sequence numbers per flowpath.
	 */
	private static Long maxSeqNumberForEveryFlowpath = 10000L;
  public static Integer enableForcedFlowpathChainMode = 1; // 0 or less disables forced chaining, 1 marks the FP with 'f', above 1 with 'F'
  private static long totalNewFlowpathCount =0;
  public static String tierServerAppString;
	private static boolean autoSensorUpgradationAtRunTime;
	public static boolean DumpSQLAtRunTimeFlag;
	private static String ndHomePath;
	private static String jbossDeployDir;
	public static float bciInstrSessionPctVal;
	private static int nextFpActiveRef;
	private static int nextDBSqlRef;
	private static int bciTraceMaxSize;
	private static int bciTraceMaxCount;
	public static boolean connectionClosed;
	/**
	 * Stored as 9999 when set to 0, so it is never 0 after going through the setter.
	 */
	private static int entryMethodMaxDepth; // 9999 when set to 0
	private static boolean logLevelOneFpMethod;
	public static long targetIdleCountOnControlConnection;
	private static int bciStartupDelay;
	private static int bciDataBufferMaxSize;
	private static int dataBufferINC;
	private static int dataBuffMaxCount;
	private static int fpTraceLevel;
	private static long slowVrySlowFPCounts;
	private static long doNotDiscardFPCounts;
	private static long discardedFPCounts;
	private static long completeFPCounts;
	private static long httpConditionFPCounts;
	private static long forcedFPCounts;
	public static long bciLogSleepInterval;
	public static long targetInstrrofileContentTimeOut;
	private static ClassLoader classLoader;
	private static String ndBuild;
	private static String latestBuild;
	private static int enableBCIErrorlog;
	private static int enableBCIErrorStackDepth;
	private static long bciStartUpTime;
	private static int cloudantBackendMode;
	private static int heartbeatLogMode;
	public static ThreadMXBean threadMXBeanObj;

  // Flowpath CPU time mode, parsed by parseFlowpathCPUTimeMode
  public static int enableFPCpuTime;

  // CPU time mode, parsed by parseEnableCPUTime
  public static int enableCpuTime;

  //Whether BT CPU time taken by a child flowpath due to thread callout is to be updated or not.
  public static boolean captureChildFPCPUTime;

  // Method breakdown time mode, parsed by parseEnableMethodBreakDownTime
  public static int enableMethodBreakDownTime;
	public static int enableFPMethodBreakDownTime;
	public static boolean captureChildFPMethodBreakDownTime;
	public static List<NDLoggerInfo> logInfoList;
	
	static {
		// A random id is generated once per class load, so it identifies this agent instance
		// within the JVM.
		jvmUUid = UUID.randomUUID();
		newline = System.getProperty("line.separator");
		tierServerAppString = "NA,NA,NA";
		DumpSQLAtRunTimeFlag = true;
		bciInstrSessionPctVal = 100.0F;
		bciTraceLevel = 1;
		// 10485760 bytes is 10 MB.
		bciTraceMaxSize = 10485760;
		bciTraceMaxCount = 5;
		entryMethodMaxDepth = 9999;
		logLevelOneFpMethod = false;
		targetIdleCountOnControlConnection = 10L;
		// 120000 ms is two minutes.
		bciStartupDelay = 120000;
		bciDataBufferMaxSize = 10240;
		dataBufferINC = 0;
		dataBuffMaxCount = 1000;
		dataFlushInterval = 2000;
		fpTraceLevel = 0;
		slowVrySlowFPCounts = 0L;
		doNotDiscardFPCounts = 0L;
		discardedFPCounts = 0L;
		completeFPCounts = 0L;
		httpConditionFPCounts = 0L;
		forcedFPCounts = 0L;
		bciLogSleepInterval = 300L;
		targetInstrrofileContentTimeOut = 1L;
		ndBuild = "NA";
		enableBCIErrorlog = 1;
		enableBCIErrorStackDepth = 9999;
		bciStartUpTime = 0L;
		cloudantBackendMode = 2;
		heartbeatLogMode = 0;
		threadMXBeanObj = ManagementFactory.getThreadMXBean();
		enableFPCpuTime = 0;
		enableCpuTime = 0;
		captureChildFPCPUTime = false;
		enableMethodBreakDownTime = 0;
		enableFPMethodBreakDownTime = 0;
		captureChildFPMethodBreakDownTime = false;
		logInfoList = new ArrayList<NDLoggerInfo>();
	}
	
	public static Long getMaxSeqNumberForEveryFlowpath() {
		return maxSeqNumberForEveryFlowpath;
	}

	public static void setMaxSeqNumberForEveryFlowpath(Long maxSeqNumberForEveryFlowpath) {
		NDSys.maxSeqNumberForEveryFlowpath = maxSeqNumberForEveryFlowpath;
	}
	/**
	 * The resource id stays 0 when the URI is null. Otherwise the escaped URL text is registered
	 * and its id is stored with the callout.
	 */
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, URI uri){
		try {
			String backendResourceURL = null;
			
			String backendName = prefix + NDBackendManager.generateHttpBackendName(uri);
			if(uri != null){
				backendResourceURL = uri.toString();
			}
			long resourceID = 0;
			if (null != backendResourceURL) {
				// Reuses the context's SQL record builder as scratch space, so it is cleared
				// before use and its prior content is lost.
				StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
				sbb.setLength(0);
				com.dorrerio.commons.Encoding.escapeHTML(sbb, backendResourceURL);
				String escapeURL = sbb.toString();
				resourceID = checkAndProcessResourceURl(escapeURL);
			}
			// Any exception, including one from name generation, drops this callout and logs it;
			// nothing is saved.
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID,backendType, backendName);

			
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception in generating backendName.", e);
		}

	}

    /**
     * Saves the callout first, then sets the subtype on the same thread context.
     */
    private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, int type,
            long subType) {
        saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, type);
        NDTransactionManager.getContext().setBackendSubType(subType);
    }

	/**
	 * The prefix is prepended to the backend name before delegating; a null prefix gives a name
	 * starting with "null".
	 */
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String backendName) {
		
		try {
			backendName = prefix + backendName;
			
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
		}
		
	}

	
	private static void saveBackendInfoInThreadLocalAtExit(long startTime, long startTimeInNano, String prefix, int backendType, String backendName) {
		try {
			backendName = prefix + backendName;
			 saveBackendInfoInThreadLocalAtExit(startTime, startTimeInNano, backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
		}
		
	}
	
	private static void saveBackendInfoInThreadLocal( String prefix, int backendType, String backendName) {
		
		try {
			backendName = prefix + backendName;
			
			saveBackendInfoInThreadLocal(backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
		}
		
	}
	
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String host, int port) {
		try {
			String backendName = prefix + NDBackendManager.generateHttpBackendName(host, port);
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving threadLocal with host,port,start time and backendType.", e);
		}

	}
	
	/**
	 * Builds the URL from scheme, host and port, then names the backend from it. When the URL is
	 * null, the resource id stays 0.
	 */
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String host, int port, String scheme) {
		try {
			String url = convertToURLFromHostAndPort(scheme, host, port);
			String backendName = prefix + NDBackendManager.generateHttpBackendName(url, host, port);
			long resourceID = 0;
			if (null != url) {
				StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
				sbb.setLength(0);
				com.dorrerio.commons.Encoding.escapeHTML(sbb,url);
				String escapeURL = sbb.toString();
				resourceID = checkAndProcessResourceURl(escapeURL);
			}
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving threadLocal with host,port,scheme and prefix.", e);
		}

	}
	
	/**
	 * Only the integer 1 enables the flag. A non-numeric value leaves the previous setting and
	 * logs an error.
	 */
	public static void parseAndSetAddObjectInQueryForCloudant(String value) {
      try{
    	  addObjectInQueryForClodant = Integer.parseInt(value) == 1;
      }catch (Exception e){
    	  NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetAddObjectInQueryForCloudant | Unable to set parseAndSetAddObjectInQueryForCloudant mode. Passed value by user : " + value);
      }
	}

	public static void parseAndSetDumpOnlyMethodExitInFP(String value) {
		try {
			isDumpOnlyMethodExitInFP = Integer.parseInt(value) == 1;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetDumpOnlyMethodExitInFP | Unable to set parseAndSetDumpOnlyMethodExitInFP mode. Passed value by user : " + value);
		}
	}
	
	public static void parseAndSetRemoveRetainChanges(String value) {
		try{
    	     removeRetainchanges = Integer.parseInt(value) == 1;
    	     if (getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys : parseAndSetRemoveRetainChanges, autoGlobalInstrClassList ,Size before transforming : " + autoGlobalInstrClassList.size());	
    	     // Classes are retransformed only when the flag is 1 and the set is non-empty. The set
    	     // is replaced afterwards, so the same classes are not retransformed again.
    	     if (autoGlobalInstrClassList.size() > 0 && removeRetainchanges) {
    	    	 NDAutoInstrumentation.retransformClasses(autoGlobalInstrClassList);
    	    	 if (getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "NDSys : parseAndSetRemoveRetainChanges, Retransform classes from autoGlobalInstrClassList ,Total Classes retransformed " + autoGlobalInstrClassList.size());	
    	    	 autoGlobalInstrClassList = new HashSet<String>();
    	     }
	    }catch (Exception e){
	    	  NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetRemoveRetainChanges | Unable to set parseAndSetRemoveRetainChanges mode. Passed value by user : " + value);
	      }
	}

	public static void parseAndSetMethodResponseTimeFilter(String value) {
		try{
			 	// Expects three fields separated by "%20": enable flag, normal threshold,
			 	// slow/very-slow threshold. Example: "1%2010%2050" enables the filter with 10 and
			 	// 50.
			 	String[] arrValue = value.split("%20");
	    	     isMethodResponseTimeFilter = Integer.parseInt(arrValue[0]) == 1;
	    	     normalResponseTimeFilter = Integer.parseInt(arrValue[1]);
	    	     slowVerySlowResponseTimeFilter = Integer.parseInt(arrValue[2]);
	    	     // The slow threshold must not be below the normal one. When it is, both revert to
	    	     // 1 and 20, but the enable flag parsed above stays as set.
	    	     if(slowVerySlowResponseTimeFilter < normalResponseTimeFilter){
	    	    	 NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetMethodResponseTimeFilter | slowVerySlowResponseTimeFilter can not be less than normalResponseTimeFilter, Unable to set parseAndSetMethodResponseTimeFilter mode. Passed value by user : " + value);
	    	     normalResponseTimeFilter = 1;
				 slowVerySlowResponseTimeFilter = 20;    	    	     
	    	     }
		    }catch (Exception e){
		    	 // A missing field or a non-number resets both thresholds to their defaults. The
		    	 // enable flag keeps whatever was parsed before the failure.
		    	 if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetMethodResponseTimeFilter | Unable to set parseAndSetMethodResponseTimeFilter mode. Passed value by user : " + value);
		    	 normalResponseTimeFilter = 1;
				 slowVerySlowResponseTimeFilter = 20;
		      } 
		}
	
	public static void parseAndSetMethodCallStackTrace(String value) {
		try{
			  // Six "%20"-separated fields are read. split always returns at least one element, so
			  // the length check never fails; a shorter string throws on a missing index after
			  // earlier fields are already assigned.
			  String[] arrValue = value.split("%20");
			  if(arrValue.length > 0){	
	    	     isMethodCallStackTrace = Integer.parseInt(arrValue[0]) == 1;
	    	     methodCallStackTraceThreshold = Integer.parseInt(arrValue[1]);
	    	     methodCallStackTraceCount = Integer.parseInt(arrValue[2]);
	    	     
	    	     maxStackTracePerTranx = Integer.parseInt(arrValue[3]);
	    	     maxDurationBetweenStackTrace = Integer.parseInt(arrValue[4]);
	    	     dumpCalloutMethodOnly = Integer.parseInt(arrValue[5]) == 1;
			  }
		    }catch (Exception e){
		    	 if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetMethodCallStackTrace | Unable to set parseAndSetMethodCallStackTrace mode. Passed value by user : " + value);
		      } 
		}
		
		/* Set Auto Detectable "PlayEntryPoint" */
	    
		public static void parseAndSetAutoDetectPlayEntryPoint(String value) {
		    try {
			   // Only the first field is required. The retransform flag, the play version and the
			   // entry point list are each read only when present.
			   String[] t = value.split("%20");
		       enableAutoDetectPlayEntryPoint = Integer.parseInt(t[0]) == 1;
		       
		       if (t.length > 1)
			       { isretransform = Integer.parseInt(t[1]) == 1;}
		      
		       if (t.length > 2) 
		    	  { NDSysEx.play_version = Integer.parseInt(t[2]);}
                    
		       
		       if (t.length > 3) {
			      // A list given at runtime replaces the previous list. Each class name is stored
			      // twice, in dotted form and in slash form, so both name formats match.
			      playEntryPoints.clear();
			      String[] c = t[3].split(",");
			      for (int i=0; i<c.length; i++) {
				     playEntryPoints.add(c[i].replace(".", "/"));
				     playEntryPoints.add(c[i]);
			      }
		       }
		       StringBuilder sb = new StringBuilder();    
		       NDEntryPointsProcessor.retransformForPlay();
		       
		       isruntimechangeforplay = false;
		    }  catch (Exception e) {
			   // On failure, retransform goes back to its default of true.
			   isretransform = true;
			   isruntimechangeforplay = false;
			   if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "parseAndSetAutoDetectPlayEntryPoint", "exception occured while retransforming the class " + e);
		     }
	    }
		
		
	    private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, URL urlObj ) {
		    try {
		        long resourceID = 0;
		        String backendName = prefix + NDBackendManager.generateHttpBackendName(urlObj);
		        if(null != urlObj) {
	                String backendResourceURL = urlObj.toString();
	                StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
	                sbb.setLength(0);
	                com.dorrerio.commons.Encoding.escapeHTML(sbb, backendResourceURL);
	                String escapeURL = sbb.toString();
                    resourceID = checkAndProcessResourceURl(escapeURL);
                    // The shared builder is cleared again after use, unlike the URI variant.
                    sbb.setLength(0);
            	}
		        saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName);
		    } catch (Exception e) {
		        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception coming.", e);
		    }
	    }
	    	
	   /**
	    * Closes any callout still open on this thread before starting a new one: if a tier backend
	    * name is set, its duration is recorded, the callout thread locals are cleared, and only
	    * then are the new start times stored. Reordering this would overwrite the previous start
	    * time before its duration is computed.
	    */
	   private static void saveBackendInfoInThreadLocal(long startTime, Long startTimeInNano) {    		
    		// Both the empty and the null backend name skip the closing step, so a first callout
    		// on a thread only records its start.
    		if(!"".equals(NDTransactionManager.getContext().getTierBackendName())  && null != NDTransactionManager.getContext().getTierBackendName() ) {
    		try {
    			double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();    			
    			// Nanoseconds to milliseconds, truncated to whole microseconds
        	    duration = ((long)(duration / 1000)) / 1000.0;
        	    
    			// An open HTTP callout is closed here only for the Coherence and CouchDB names;
    			// any other name is logged as an incomplete callout and its duration is not
    			// recorded.
    			if(NDTransactionManager.getContext().isHttpCallOut()) {
                    if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
                        ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
                        // The per-flowpath start handler runs once per counter object, on the
                        // first update; the flag is cleared before the call so it is not repeated.
                        if(cbdObj.isFirstTime) {
                            cbdObj.isFirstTime = false;
                            NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
                        }
                        cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),duration, true);
                    } else if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_CouchDB")) {
                        ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
                        if(cbdObj.isFirstTime) {
                            cbdObj.isFirstTime = false;
                            NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
                        }
                        cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),duration, true);
                    }else { 
                        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated backend name for the Callout " + NDTransactionManager.getContext().getTierBackendName());
                        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString() + " TierBackName is : " + NDTransactionManager.getContext().getTierBackendName() + " BackendName is : " + NDTransactionManager.getContext().getBackendName());
                    }

    			}
    			else {
    				if (NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated Vector is " + NDTransactionManager.getContext().getTierBackendName());
    				NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);
    				
                    // Start time relative to the flowpath timestamp
                    long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
                    // The cast to int truncates, so an offset beyond the int range wraps around.
                    int relativeStartTimeInMs = (int) relativeStartTime;
                    
                    // Cassandra backend type
                    if (NDTransactionManager.getContext().getTierBackendType() == 9){
                        // The prefix is applied to the stored name before the call below, so the
                        // sequence blob sees the prefixed name.
                        NDTransactionManager.getContext().setTierBackendName("CASSANDRA_" + NDTransactionManager.getContext().getTierBackendName());
                    }
                    
                    NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), relativeStartTimeInMs, duration,
                            NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), 0);
    				}
    			
    				//Clears out the ThreadLocal as all DB information has been updated
    				clearAllCalloutThreadLocals();
    			} catch (Exception e) {
    				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
    			}
    		}
    		
    		NDTransactionManager.getContext().setTierStartTime(startTime);
    		NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    		// Every new callout started through this method is marked as HTTP, which decides which
    		// branch closes it later.
    		NDTransactionManager.getContext().setHttpCallOut(true);
    		
    		if(NDSys.getBCITrace() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name "+ NDTransactionManager.getContext().getHost());
    		
 		  // Any exception from the outbound delay is swallowed so the callout itself is never
 		  // interrupted.
 		  try{
 	          com.dorrerio.ndutils.NDNetHavocMonitor.applyNetHavocOutbound(com.dorrerio.ndutils.NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName() ,NDTransactionManager.getContext().getHost());
 		  }catch (Exception e){
 			  
 		  }
    	}

  public static String updateWeblogicAccessLog()
  {
     // If NF validation fails, an empty string is returned and nothing is added.
     if(!NDAppLogHandler.validationNF()){
      return "";
    }
    String message = "";
    try
    {
      message = NDAppLogHandler.NF_TOPO_MSG;
      message = message + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" 
      + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid() + "]";
      if(ndAppLogHandler.appendNewLineAtContainerLog)
        message = message + '\n';
    }catch(Exception e)
    {
       // On failure the message may hold only the part built so far, possibly just the TOPO
       // prefix.
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in updateWeblogicAccessLog unable to update message for custom logger");
    }
    return message;
  }

  public static String updateJettyLogbackAccessLog(String message)
  {
     if(!NDAppLogHandler.validationNF()){
      return message;
    }
    // A message that already has a [TOPO tag is returned unchanged, so the tag is never added
    // twice.
    if(null != message && message.indexOf("[TOPO") != -1)
        return message;
    try
    {
      String topoMessage = NDAppLogHandler.NF_TOPO_MSG;
      topoMessage = topoMessage + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" 
      + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid() + "]";
      // The message is trimmed before the tag is added, so trailing whitespace or a newline does
      // not split the line. A null message throws here, the error is logged, and null is returned.
      message = message.trim();
      message = message + topoMessage;
      if(ndAppLogHandler.appendNewLineAtContainerLog)
        message = message + '\n';
    }catch(Exception e)
    {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in updateJettyLogbackAccessLog unable to update message for custom logger");
    }
    return message;
  }

  public static void updateTomcatAccessLog(CharArrayWriter message)
  {
     if(!NDAppLogHandler.validationNF()) {
      return;
    }
    // The check reads the whole buffer, so a tag added earlier in the same writer stops a second
    // one.
    if(null!=message && message.toString().indexOf("[TOPO")!=-1)
        return;
    try
    {
      if(NDTransactionManager.getContext().isValidContext() && getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | updateJettyLogbackAccessLog isValidContext checked pass ");
      }
      String topoMessage = NDAppLogHandler.NF_TOPO_MSG;
      topoMessage = topoMessage + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" 
      + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid() + "]";
      if(ndAppLogHandler.appendNewLineAtContainerLog)
        topoMessage = topoMessage + '\n';
      // The tag is built in full before it is appended, so a failure while building it leaves the
      // writer unchanged.
      message.append(topoMessage);
    }catch(Exception e)
    {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in updateTomcatAccessLog unable to update message for custom logger");
    }
  }

  public static long getMethodEntrySeqNum(int methodID)  
  {
  // A sequence number is given only when the context belongs to the current test run and has a BT
  // object; otherwise the result is -1.
  if (currentTestRun == NDTransactionManager.getContext().getTestRunNumber() && (NDTransactionManager.getContext().getBTObj() != null)) {
      if (NDMethodManager.isMethodForFp(methodID)) {
        // If the sequence number was already raised elsewhere, it is not raised again. The flag is
        // then reset, so the next entry raises it.
        if (!NDTransactionManager.getContext().isSeqIncreased()) {
          NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
        }
        NDTransactionManager.getContext().setSeqIncreased(false);
      } else {
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + methodID + "is only added for monitoring. Hence this method will not come in flowpath ");
        }
        // A method tracked only for monitoring gets -1 and leaves the sequence number unchanged.
        return -1;
      }
        return NDTransactionManager.getContext().getSeqNum();
    } else
    {
     if(bciTraceLevel > 4 && Server.InstrumentationBusy) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning from Dumping Method entry Record . LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= "+ currentTestRun+ ", LocalTestRun= "+ NDTransactionManager.getContext().getTestRunNumber()+", flowpathInstanceID="+NDTransactionManager.getContext().getTrxId());
     }
      return -1;
    }
  }

  /**
   * Each call raises the thread's depth by one and returns the new value. Nothing here lowers it.
   */
  public static long getCallStackDepth()
  {
    NDTransactionManager.getContext().setCallStackDepth(NDTransactionManager.getContext().getCallStackDepth() + 1);
    return NDTransactionManager.getContext().getCallStackDepth();
  }

  private static void saveBackendInfoInThreadLocal(String callchain, int icalltype)
  {
    NDTransactionManager.getContext().setTierBackendName(callchain);
    NDTransactionManager.getContext().setTierBackendType(icalltype);

    try
    {
      if (getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
      
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                              NDTransactionManager.getContext().getTierBackendName(), 
                                              NDTransactionManager.getContext().getHost());
    } catch (Exception Ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
    }
  }

  

   /**
    * Closes any callout still pending on this thread, then stores the new callout's start times,
    * name and type for use at call exit. The new values are written even if closing the old one
    * throws.
    */
   public static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String callchain, int icalltype) 
  {
    // A blank backend name means the previous callout has already been recorded for the current flowpath
    if(!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName())
    {
      try
      {
        double backENDTime = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
        // The nanosecond difference is truncated to whole microseconds, then divided to give
        // milliseconds with three decimals: 2,345,678 ns becomes 2345 µs, then 2.345 ms.
        backENDTime = (long)(backENDTime / 1000.0) / 1000.0;
        if(NDTransactionManager.getContext().isHttpCallOut())  {
           	   if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
                                ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
		                // The first Coherence call in a flowpath clears isFirstTime and reports
		                // the backend ID once; later calls only update the counter at the backend
		                // subtype index.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
                } 
	        else if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_CouchDB")) {
				ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
		                // This follows the same once-per-flowpath rule as Coherence, using the
		                // CouchDB counters and the Cloudant start handler.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
		} else {
				if(NDBackendMonitor.getBackendMonTraceLevel()>1){
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout "+NDTransactionManager.getContext().getTierBackendName());
				}
			// A pending HTTP callout whose name matches neither handled backend is logged as an
			// error and is not counted.
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString()+" TierBackName is : "+NDTransactionManager.getContext().getTierBackendName()+" BackendName is : "+NDTransactionManager.getContext().getBackendName());
		}
         }else {
            if(NDBackendMonitor.getBackendMonTraceLevel()>1){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is "+NDTransactionManager.getContext().getTierBackendName());
            }
            NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), backENDTime, false);

          // Note- here we always consider db Callout...
          long backStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
          int backStTime = (int) backStartTime;
          // backend type 9 is Cassandra
          if(NDTransactionManager.getContext().getTierBackendType() == 9)
          {
            // The CASSANDRA_ prefix is written back into the context, so the SQL record below gets
            // the prefixed name.
            NDTransactionManager.getContext().setTierBackendName("CASSANDRA_"+NDTransactionManager.getContext().getTierBackendName());
          }

          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), backStTime, backENDTime, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(),0);
        }

        // The callout values are cleared only after a pending callout has been recorded, so the
        // same callout is not counted again when the next one starts.
        clearAllCalloutThreadLocals();

      }catch (Exception Ex)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
      }
    }
    // For current callout save callout information in ThreadLocal so it can be used at Call_Exit.
    NDTransactionManager.getContext().setTierStartTime(startTime);
    NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    NDTransactionManager.getContext().setTierBackendName(callchain);
    NDTransactionManager.getContext().setTierBackendType(icalltype);
    // The HTTP callout flag is always set here, so the next pending callout is closed through the
    // HTTP branch above.
    NDTransactionManager.getContext().setHttpCallOut(true);

    if (getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
    try
    {
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                              NDTransactionManager.getContext().getTierBackendName(), 
                                              NDTransactionManager.getContext().getHost());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Same as the public overload, but also stores resourceID as the tier backend URL, and takes the
   * name from backendname.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, long resourceID, int icalltype, String backendname)
  {
    // A blank backend name means the previous callout has already been recorded for the current flowpath
    if(!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName())
    {
      try
      {
        double backENDTime = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
        // The nanosecond difference is truncated to whole microseconds, then divided to give
        // milliseconds with three decimals: 2,345,678 ns becomes 2345 µs, then 2.345 ms.
        backENDTime = (long)(backENDTime / 1000.0) / 1000.0;
        if(NDTransactionManager.getContext().isHttpCallOut())  {
           	   if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
                                ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
		                // The first Coherence call in a flowpath clears isFirstTime and reports
		                // the backend ID once; later calls only update the counter at the backend
		                // subtype index.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
                }
                else if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_CouchDB")) {
				ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
		                // This follows the same once-per-flowpath rule as Coherence, using the
		                // CouchDB counters and the Cloudant start handler.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
		} else {
				if(NDBackendMonitor.getBackendMonTraceLevel()>1){
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout "+NDTransactionManager.getContext().getTierBackendName());
				}
			// A pending HTTP callout whose name matches neither handled backend is logged as an
			// error and is not counted.
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString()+" TierBackName is : "+NDTransactionManager.getContext().getTierBackendName()+" BackendName is : "+NDTransactionManager.getContext().getBackendName());
		}
         }else {
            if(NDBackendMonitor.getBackendMonTraceLevel()>1){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is "+NDTransactionManager.getContext().getTierBackendName());
            }
            NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), backENDTime, false);

          // Note- here we always consider db Callout...
          long backStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
          int backStTime = (int) backStartTime;
          // backend type 9 is Cassandra
          if(NDTransactionManager.getContext().getTierBackendType() == 9)
          {
            // The CASSANDRA_ prefix is written back into the context, so the SQL record below gets
            // the prefixed name.
            NDTransactionManager.getContext().setTierBackendName("CASSANDRA_"+NDTransactionManager.getContext().getTierBackendName());
          }

          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), backStTime, backENDTime, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(),0);
        }

        // The callout values are cleared only after a pending callout has been recorded, so the
        // same callout is not counted again when the next one starts.
        clearAllCalloutThreadLocals();

      }catch (Exception Ex)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
      }
    }
    // For current callout save callout information in ThreadLocal so it can be used at Call_Exit.
    NDTransactionManager.getContext().setTierStartTime(startTime);
    NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    NDTransactionManager.getContext().setTierBackendName(backendname);
    NDTransactionManager.getContext().setTierBackendType(icalltype);
    NDTransactionManager.getContext().setTierBackendURL(resourceID);
    NDTransactionManager.getContext().setHttpCallOut(true);

    if (getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
    try
    {
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                              NDTransactionManager.getContext().getTierBackendName(), 
                                              NDTransactionManager.getContext().getHost());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

// Method to store backend callout info in thread local 
private static void saveBackendInfoInThreadLocalAtExit(long startTime, long startTimeInNano, String backendName, int backendType)
  {
    // Unlike the entry methods, this one overwrites the callout values only when a callout is
    // already pending, and it records nothing for the earlier one.
    if(!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName())
    {
      try
      {
        NDTransactionManager.getContext().setTierStartTime(startTime);
        NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
        NDTransactionManager.getContext().setTierBackendName(backendName);
        NDTransactionManager.getContext().setTierBackendType(backendType);
               
        NDTransactionManager.getContext().setHttpCallOut(true);
        
        if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocalAtExit", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
        
        NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                                NDTransactionManager.getContext().getTierBackendName(), 
                                                NDTransactionManager.getContext().getHost());
      } catch (Exception Ex)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocalAtExit", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
      }
    }
  }

   public static void appendBackendCallOutInfoIn2RecordError(String BackendName, int duration, int typeBackend, long id, long startTime, int statusCode)  
  {
     // The last argument is passed as 0L for callers that do not supply it.
     appendBackendCallOutInfoIn2RecordError(BackendName,duration,typeBackend,id,startTime,statusCode,0L);
  }

/* This Method is used for appending entry Error parameters in SEQ blob */
  public static void appendBackendCallOutInfoIn2RecordError(String BackendName, double duration, int typeBackend, long id, long startTime, int statusCode, long resourceID)
  { 
    if(!NDTransactionManager.getContext().isValidContext())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
      return;
    }
    NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);
    // The start time is shifted by Server.cavEpochDiffTime and made relative to the flowpath
    // timestamp. The error record therefore carries an offset, unlike the 'T' record, which
    // appends startTime unchanged.
    long relativeStartTime = startTime - Server.cavEpochDiffTime -NDTransactionManager.getContext().getFlowPathTimeStampInMS(); 
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    // E - Backend Error
    sb.append('E').append(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); 
    // The tier callout sequence number is cleared once it is written into the 'E' record. Later
    // callouts start from 0, and the exception path then assigns a fresh sequence from
    // getSeqNum().
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);	//reset
    sb.append(':').append(NDBackendMonitor.getBackendMetaId(BackendName)).append(':').append(duration);//Backend metaid
    sb.append(':');
    // A negative backend type leaves this field empty but keeps its ':' separator, so the field
    // positions stay fixed for parsing.
    if(typeBackend > -1)
    sb.append(typeBackend);
    
    // A negative id is written as "-" so the field is never empty.
    if(id >= 0)
      sb.append(':').append(id);
    else
      sb.append(":-");

    sb.append(':').append(relativeStartTime);
    sb.append(':');
    // A status code of zero or less leaves the field empty, and the separator is still kept.
    if(statusCode > 0)
      sb.append(statusCode); 
    else
      sb.append("");
    
    sb.append(':').append(resourceID);
    
    // When network delay capture is off, two empty fields are still written, so the record layout
    // does not depend on this flag.
    if(enableCaptureNetDelay) 
      sb.append(':').append(NDTransactionManager.getContext().getNetworkDelayInRequest()).append(':').append(NDTransactionManager.getContext().getNetworkDelayInResponse());
    else
      sb.append(":").append(":");
    
    // In method-exit-only mode the record carries the call depth plus one and ends with '|'.
    // Otherwise it ends with '_' and has no depth field.
    if(isDumpOnlyMethodExitInFP)
    {
      sb.append(':').append(NDTransactionManager.getContext().getCallStackDepth() + 1);
      sb.append('|');
    }
    else
    {
      sb.append('_');
    }
    
    // The blob is handed on after every record, so the flowpath sequence may be flushed at this
    // point.
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
  public static void handleIntegrationPointMonitorExceptionCase(Throwable th) throws Throwable
  {
    String backendName;
    double duration;
    long startTime;
    
    try
    {
      if(!validateCondition())
       {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIntegrationPointMonitorExceptionCase called. Returning as Validation condition failed.");
         return;
       }
      startTime = NDTransactionManager.getContext().getTierStartTime();
      // A zero tier start time means the exit for this callout was already handled, because
      // clearAllCalloutThreadLocals ran earlier. Without this check the same callout would be
      // recorded twice.
      if(startTime == 0)
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIntegrationPointMonitorExceptionCase called. Returning as startTime is found 0. It means exit record is called twice."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun 
            + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
         return;
        }

      //Getting duration in millisec.
      duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      // Truncates the nanosecond difference to whole microseconds and then divides by 1000, so
      // duration is in milliseconds with at most three decimals. For example, 2,345,678 ns becomes
      // 2345 µs, which gives 2.345 ms.
      duration = ((long)(duration / 1000)) / (double)1000; 

      backendName = NDTransactionManager.getContext().getTierBackendName();
      // An empty backend name means the callout was not set up through
      // saveBackendInfoInThreadLocal at entry. Such callouts are skipped instead of being recorded
      // under an empty name.
      if("".equals(backendName))
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIntegrationPointMonitorExceptionCase called. Returning as backend name is not set at init time. It means current callout is not as new backend design,"
          + " new design is not applied to Coherence, cloudant and memecache callouts."
          + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
          + ", currentTestRun= " + currentTestRun
          + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
          + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
        return;
      }
      
      showStackTrace(backendName);
      
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is "+backendName);

      if(NDTransactionManager.getContext().isHttpCallOut()) 
      {
        // Coherence and CouchDB callouts update per-thread counters instead of appending an 'E'
        // record. The first exception in a flowpath also signals the start of that backend's
        // calls, and isFirstTime is cleared before that signal is sent.
        if(backendName.equalsIgnoreCase("Coherence"))
        {
          ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
          if(cbdObj.isFirstTime)
          {
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
          }
          NDExceptionStats.handleExceptionParameters(startTime, th, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
          cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true); 
        }
        else if(backendName.equalsIgnoreCase("NoSQLDB_CouchDB"))
        {
          ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
          if(cbdObj.isFirstTime)
          {
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
          }
          NDExceptionStats.handleExceptionParameters(startTime, th, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
          cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true); 
        }
        else
        {
          NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);
          
          // A sequence number is assigned only if none was set yet, so the exception stats and the
          // 'E' record share the same number. The exception stats are handled first, because
          // appendBackendCallOutInfoIn2RecordError resets the sequence to 0.
          if(NDTransactionManager.getContext().getSeqNumberForTierCallOut() == 0)
          {
            NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
          }
          NDExceptionStats.handleExceptionParameters(startTime, th, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
          // The id is -1, so the id field becomes "-". The status code is 0, so the status field
          // stays empty.
          appendBackendCallOutInfoIn2RecordError(backendName, duration, NDTransactionManager.getContext().getTierBackendType(), -1, NDTransactionManager.getContext().getTierStartTime(), 0, NDTransactionManager.getContext().getTierBackendURL());
        }
        
      }
      // Thread locals are cleared only on the normal path. If an exception is caught here, they
      // remain set.
      clearAllCalloutThreadLocals();
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleIntegrationPointMonitorExceptionCase", "Ignoring current HTTP Callout, due to exception coming.", ex);
    }
    finally
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " value of AWS_SERVER : " + DeployementEnum.AWS_LAMBDA.value);
      // The original throwable is rethrown unless running on AWS Lambda
      if(NDTransactionManager.getContext().getDeployementMod() == DeployementEnum.AWS_LAMBDA.value)
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleIntegrationPointMonitorExceptionCase", " value of AWS_SERVER : " + DeployementEnum.AWS_LAMBDA.value);
      }
      else
      {
        throw th;
      }
    }
  }
  
  public static void handleHTTPMemcachedBackendCallExit()
  {
    double duration;
    
    try
    {
      if(!validateCondition())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
        return;
      }
      
      //Getting duration in millisec.
      duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      // Same millisecond conversion as in the exception path: whole microseconds divided by 1000.
      duration = ((long)(duration / 1000)) / (double)1000; 
     
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Memecached Callout is MemCache");
     
      NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);

      appendBackendCallOutInfoIn2Record(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierStartTime(), NDTransactionManager.getContext().getTierBackendURL());
      // Clears the callout thread locals after the record is written, so a repeated exit finds no
      // state.
      clearAllCalloutThreadLocals();
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPMemcachedBackendCallExit", "Ignoring current HTTP Callout, due to exception coming.", ex);
    }
  }
  
  public static String handleHTTPBackendCall(URL urlObj, long startTime, long startTimeInNano)
  {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as conditions are failed.");
      // Returns null when validation fails, so callers must accept a null correlation id.
      return null;
    }
    
    // "HTTP_" and type 1 identify this callout as HTTP. The saved start times are what the exit
    // handlers later measure against.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, urlObj);
    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    
    return tierCalltrxID;
  }
  
  public static void appendBackendCallOutInfoIn2RecordWithStatusCode(String BackendName, double duration, long id, int typeBackend, long startTime, long resourceID, int statusCode)
  {
    if(!NDTransactionManager.getContext().isValidContext())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
      return;
    }
    
    NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    //T - Backend Call
    sb.append('T').append(NDTransactionManager.getContext().getSeqNumberForTierCallOut());//store seq num of Tier callout
    // When body capture is enabled, the current sequence number is stored to mark where
    // request-side response body checks stop for this callout.
    if(!ReqResBodyProcessor.IscaptureBodyDisable())
    {
      //below line is added to mark the seq. before whom Res and Res headers needs to check on request side backend callout 
      NDTransactionManager.getContext().setTierCalloutSeqForReqResBodyCapture(NDTransactionManager.getContext().getSeqNum());
    }
    sb.append(':').append(NDBackendMonitor.getBackendMetaId(BackendName)).append(':').append(duration);
    sb.append(':');
    if(typeBackend > -1)
    sb.append(typeBackend);
    
    if(id >= 0)
      sb.append(':').append(id);
    else
      sb.append(":-");

    // Here startTime is appended as given, unlike the 'E' record, which makes it relative.
    sb.append(':').append(startTime);
    sb.append(':').append(resourceID);
    if(enableCaptureNetDelay) 
      sb.append(':').append(NDTransactionManager.getContext().getNetworkDelayInRequest()).append(':').append(NDTransactionManager.getContext().getNetworkDelayInResponse());
    else
      sb.append(":").append(":");
    // In this record the status code comes after the network delay fields; in the 'E' record it
    // comes before resourceID. Keep each order as it is.
    sb.append(':');
    if(statusCode > 0)
      sb.append(statusCode);
    else
      sb.append("");	
    if(isDumpOnlyMethodExitInFP)
    {
      sb.append(':').append(NDTransactionManager.getContext().getCallStackDepth() + 1);
      sb.append('|');
    }
    else
    {
      sb.append('_');
    }
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }

  
  /**
   * Records an FTP callout.
   * @param host Host name of the FTP server.
   * @param url URL which is to be accessed.
   * @param port Port number of the FTP server.
   * @param command FTP command to be performed on the URL.
   * @param argument Argument of the FTP command.
   */
  public static void handleFTPBackendCall(String host, String url, int port, String command, String argument)
  {
    // A null host or url ends the call before any depth or thread-local change.
    if((null == host) || (null == url))
    {
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleFTPBackendCall , url or host name for ftp callout is null." + "Hence returning");
      return;
    }
    if (bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Command : " + command + " Argument : " + argument + " URL : " + url + " Hostname : " + host + " Port : " + port);
    // A null argument becomes "NA", so the query never contains "null".
    if(argument == null)
      argument = "NA";
    String query = command + " " + argument;
    try
    {
      if(!NDSQLProcessor.validateDBConditions())
        return;
      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      // The depth is incremented before the check. Nested calls return without recording, and only
      // the outermost call (depth 1) is recorded.
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      
      if(dbCallDepth != 1)
        return;
      
      // This filter is matched against the raw, unescaped query text.
      if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(query))
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared FTP query filtered. Query/Method Name = " + query);
        return;
      }
      long startTime = System.currentTimeMillis();    // start time in mili sec
      long startTimeInNano  = System.nanoTime();      // start time in nano sec
      
      if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth()
                  + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath()
                  + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="
                  + NDTransactionManager.getContext().getTestRunNumber());
      // Defaults to 1 if the query cannot be processed. The query is never null here, because it
      // is built by concatenation.
      long sqlID = 1;
      
      String escapeNoSql = null;   
      if(null != query)
      {
        StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
        sb.setLength(0);
        // The query is upper-cased and HTML-escaped before prepared-query lookup, so lookups
        // ignore case.
        Encoding.escapeHTML(sb, query.toUpperCase());    //HTML entity encoding of the query
        escapeNoSql = sb.toString();
        sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);    //check if it is prepared query, process and get the ID of the query
      }
      // The start times are taken before escaping and lookup, so that processing time is included
      // in the callout duration.
      handleFTPCallOutCase(startTime, startTimeInNano, sqlID, url, host, port);
    }
    catch(Exception ex2)
    {
      if(bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleFTPBackendCall", "Error in dumping call out record.", ex2);    
    }
  }
  
  /**
   * Generates the FTP backend name and saves the callout info in thread locals.
   */
  public static void handleFTPCallOutCase(long startTime, long startTimeInNano, long sqlId, String url, String host, int port) 
  { 
    String backendName = "";
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleFTPCallOutCase called.");
    try
    {
      backendName = NDBackendManager.generateFtpBackendName(url, host, port);
      // 22 - FTP backend type
      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 22, sqlId);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleFTPCallOutCase called save threadlocal having value" +  NDTransactionManager.getContext().getTierBackendName());                                    
    }
    catch(Exception ex)
    {
      if(bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleFTPCallOutCase","Exception occurred while handling  callout case.", ex);                                      
    }
  }
  
  public static void handleHTTPBackendCallForWeblogicSaaj(Object urlObj, long startTime, long startTimeInNano)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallForWeblogicSaaj");

    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall1 called. Returning as conditions are failed.");
      return;
    }

    if(startTime == 0 || urlObj == null)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return;
    }

    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "HTTP_", 1, urlObj);
    
   
  }
  
  
  /**
   * Common step for URL based callouts: escape the URL text, map it to a resource id and hand off
   * to the overload that stores the backend info in the thread context. The shared SQL
   * StringBuilder from the context is reset before use, and its contents are overwritten.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano,  String prefix, int backendType, Object urlObj)
  {
    long resourceID = 0;
    String backendName = null;
    try
    {
       // Throws NullPointerException when urlObj is null. The catch below logs the error and
       // records nothing for this callout.
       String uri = urlObj.toString();
       backendName = NDBackendManager.generateHTTPBackendName(uri);
       String backendResourceURL = uri.toString();
       if(null != backendResourceURL)
       {
         StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
         sbb.setLength(0);
         Encoding.escapeHTML(sbb, backendResourceURL);
         String escapeURL = sbb.toString();
         // When the URL string is null, resourceID stays 0 and the backend is still saved under
         // its generated name.
         resourceID = checkAndProcessResourceURl(escapeURL);
       }
       saveBackendInfoInThreadLocal(startTime, startTimeInNano,  resourceID, backendType, backendName);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception in generating backendName.", e);
    }
  }
   
  /**
   * Exit hook for an FTP callout. Monitors are updated for every outermost exit that passes the
   * checks below, whether the status code marks success or error, and then either a grouped
   * counter, a success record or an error record is written.
   */
  public static void dumpCallOutRecordForFTPExit(int statusCode)
  {
    if(bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","inside dumpCallOutRecordForFTPExit, Status Code : " + statusCode);
    try
    {
      //Check if backend instrumentation busy then return.
      if(!NDSQLProcessor.validateDBConditions())
        return;
      
      // The depth has to be lowered before it is tested on the next line. Otherwise the outermost
      // exit would still see depth one and return without writing anything.
      NDSQLProcessor.handleDepthAtDBCallExit();
      
      // Nested callouts raise the backend call depth. Only the outermost exit, at depth zero,
      // records the call, so one FTP operation is never counted twice.
      if(NDTransactionManager.getContext().getBackendCallDepth() > 0)
        return;

      if(NDTransactionManager.getContext().getTierStartTime() == 0)
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpCallOutRecordForFTPExit", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return;
      }
      
      // Measured against the tier start time in nanoseconds kept in the thread context, so this
      // only means something after a matching entry set that value; a zero millisecond start time
      // is rejected just above for that reason.
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      
      //Converting nano(10 raised to power 9) second into millisecond so divide by 10 raised to power 6
      // Rounding up to 3 digit after . and combining us with milli sec
      duration = (long)(duration/1000.0)/1000.0;
      
      //tell monitor FTP Callout call complete
     
      boolean isSuccess = false ;
      
      // statusCode is used directly as an index, so a negative value or one past the table length
      // throws ArrayIndexOutOfBoundsException, which the catch below turns into a logged error
      // with no record written.
      if(!NDBTManager.arrErrorCodes[statusCode])  
      {
        isSuccess = true ;
        NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, isSuccess);
       
      }
      else
      {
      //Monitors are updated for error status codes too, with isSuccess as false
        NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, isSuccess);
      }
         
      // Start offset of this callout within the flowpath: tier start minus the epoch difference
      // minus the flowpath timestamp, all in milliseconds. For example 10,500 - 10,000 - 300 gives
      // 200 ms into the flowpath.
      long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      
      //If duration/response time is less than grouping threshold then increment counter else dump record
      if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
      {	
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "return groupedQueryThreshold");
      	NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
        String backendName = NDTransactionManager.getContext().getTierBackendName();
        // The first grouped call on this thread creates the counters and writes a header record.
        // Later fast calls only update the counters held in the context.
        if(null == groupedQueryObj)
        {
          	int bID = NDBackendMonitor.getBackendMetaId(backendName);
          	int backendtype = NDTransactionManager.getContext().getTierBackendType();
          	groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);
          	NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
          	// The counter object is stored in the context before the header record is appended, so
          	// the next fast call finds it and does not append the header a second time.
          	NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), 7L, relativeStartTime, 0L);
        }
       
        //As this queries have to be grouped because it responsetime is less then grouping threshold
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
       
      }
      else if(!NDBTManager.arrErrorCodes[statusCode])
      {	
    	  appendBackendCallOutInfoIn2RecordWithStatusCode(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, 0, statusCode);
      }
      else  
      {	
    	  appendBackendCallOutInfoIn2RecordError(NDTransactionManager.getContext().getTierBackendName(),  duration, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierStartTime(), statusCode, 0);
      }
    
      // Runs only after a record or counter update has been made. Any early return above leaves
      // the callout thread locals as they are.
      clearAllCalloutThreadLocals();
      }
      catch(Exception e)
      {
        if(bciTraceLevel > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpCallOutRecordForFTPExit", "Error in dumping method exit.", e);
      }

  } 
  
  public static String handleHTTPSpringRestTemplateBackendCall()
  {
    // No header value is produced outside a traced target method (depth 0) or when the context
    // belongs to an older test run. Callers then get null and add no correlation header.
    if(NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
         if (Server.InstrumentationBusy)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPSpringRestTemplateBackendCall called. Returning null. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }

    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPSpringRestTemplateBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }

  /*
   * This function is being used to parse the auto instrumentation mode
   *  
   * parseAndSetAutoInstrumentationMode
   * @param mode
   */
  public static void parseAndSetAutoInstrumentationMode(String mode)
  {
    try
    {
      // A null mode throws inside the try and is only logged. enableAutoInstrumentation keeps its
      // previous value on any parse failure, while every numeric value other than 1 turns it off.
      int value = Integer.parseInt(mode.trim());
      if(value == 1)
      {
        enableAutoInstrumentation = 1;
      }
      else
      {
        enableAutoInstrumentation = 0;
      }
    }
    catch(Exception ex)
    {
      if(bciTraceLevel > 1)
        NDListener.logBCIError("NA", "Inalid Value provided for autoInstrumentation flag in nd.conf. BCI will ignore this");
    }
    
    
  }
  
  public static int getEnableAutoInstrumentation(){
    return enableAutoInstrumentation;
  }
 
  public static void handleHTTPBackendCallWithoutHeaders(URL urlObj, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall1 called. Returning as conditions are failed.");
      return;
    }

    if(startTime == 0)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return;
    }
    // Call the utility method
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, urlObj);
  }
  
  public static String getTierCalloutHeaderValue(){
    // Same gate as handleHTTPSpringRestTemplateBackendCall. Null means no tier callout header
    // value is available.
    if(NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      { 
        if (Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHessianBackendCall called. Returning null. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }

    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHessianBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }

  public static void handleHazelCastBackendCall(String collectionName, String serviceName, long startTime, long startTimeInNano)   
  {
    try
    {
      // The context sequence number is bumped before the backend is saved, so this callout gets
      // its own tier callout sequence number. No validateCondition check is done here.
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
      // Generate backendName
      String backendname = NDBackendManager.generateHazelCastBackendName(collectionName, serviceName);
      saveBackendInfoInThreadLocal(startTime, startTimeInNano,  backendname,  17);
    }
    catch(Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApacheCxfCallMethodCall", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  public static void handleFeignClientCallout(String url, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleFeignClientCallout called. Returning as conditions are failed.");
      return;
    }

    if(startTime == 0)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleFeignClientCallout called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return;
    }

    // Generate backendName for HTTP
    String backendName = NDBackendManager.generateHTTPBackendName(url);
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  backendName, 1);
  }

  public static void handleHessianBackendCall(long startTime, long startTimeInNano, URL urlObj)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHessianBackendCall called. Returning as conditions are failed.");
      return;
    }
    
    // Only the logged text differs between these two branches. A null urlObj throws
    // NullPointerException here, since this method has no catch.
    if(null != urlObj.getQuery())
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Hessian Callout occurs Here. Where URL = "+urlObj.toString()+ " Host : "+urlObj.getHost()+ " Port : "+urlObj.getPort()+ " Query : "+ urlObj.getQuery());
    }
    else
    {
       if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Hessian Callout occurs Here. Where URL = "+urlObj.toString()+ " Host : "+urlObj.getHost()+ " Port : "+urlObj.getPort()+ " Query : NotAvailable");
    }

    // Runs before the backend info is saved, using the full URL text.
    showStackTrace(urlObj.toString());
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "HTTP_", 1, urlObj);
  }

  public static String handleApacheHTTPBackendCall(long startTime, long startTimeInNano, String host, int port, Object urlObj)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApacheHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }

    long resourceID = 0;
    // Falls back to the host alone when no URL object is given, so both the resource id and the
    // backend name are built from the host.
    String backendResourceURL = host;
    if(null != urlObj)
    {
      backendResourceURL = urlObj.toString();
    }
    
    
    StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
    sbb.setLength(0);
    Encoding.escapeHTML(sbb, backendResourceURL);
    String escapeURL = sbb.toString();
    resourceID = checkAndProcessResourceURl(escapeURL);
    // The shared buffer is cleared again after use, so no URL text is left behind for the next
    // user of the context's SQL record.
    sbb.setLength(0);
    
    NDTransactionManager.getContext().setTierBackendURL(resourceID);
    
    // Call the utility method
    String backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(backendResourceURL, host, port);
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  backendName, 1);
    
    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApacheHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }
  
  public static String handleIBMHTTPAdapterBackendCall(String host, int port, String scheme, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIBMHTTPAdapterBackendCall called. Returning as conditions are failed.");
      return null;
    }

    // Call the utility method
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, host, port, scheme);
    
    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIBMHTTPAdapterBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }
  
  public static String handleForceFullyHTTPSpringRestTemplateBackendCall()
  {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleForceFullyHTTPSpringRestTemplateBackendCall called. NDTransactionManager.getContext().tlSeqNumberForTierCallOut: " + NDTransactionManager.getContext().getSeqNumberForTierCallOut());
    
    // Resetting the tier callout sequence number to 0 comes before the header lookup, so the value
    // returned is built from a zeroed sequence number. It is still null under the depth and test
    // run gate.
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
    return getTierCalloutHeaderValue();
  }

  public static void handleHTTPClientJdk11(URI uri, long startTime, long startTimeInNano)
  {
    try
    {
      String url = uri.toString();
      // Exceptions from URI handling or from saving the backend are logged here and never reach
      // the instrumented HTTP client call.
      String tierCalltrxID = handleHTTPBackendCallWithHeaders(uri, startTime, startTimeInNano);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPClientJdk11 called for URI: " + url + ", tierCalltrxID: " + tierCalltrxID);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPClientJdk11", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }

  public static String handleHTTPBackendCallWithHeaders(URI uriObj, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJCHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }

    // A zero start time means the entry timing was never captured. Null is returned so that no
    // correlation header is added.
    if(startTime == 0)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJCHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return null;// returing will return the null value in case when start time is 0
    }
    
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "HTTP_", 1, uriObj);

    String tierCalltrxID = getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJCHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }

  public static void handleHttpKafkabackendCall(String topicName, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as conditions are failed.");
      return;
    }

    // Kafka callouts take a new sequence number before saving, as the Hazelcast, NuData and Spring
    // WS handlers do. The HTTP URL handlers leave the sequence number unchanged.
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

    // Call the utility method
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "KAFKA_", 23, topicName);
  }

  public static void handleHttpNudataBackendCall(String url, long startTime, long startTimeInNano) 
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpNudataBackendCall called. Returning as conditions are failed.");
      return;
    }

    try 
    {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
      // Generate backendName
      String backendName = NDBackendManager.generateBackendNameForNuDataEndPointAddress(url);

      long resourceID = 0;
      // A null url leaves resourceID at 0, but the call is still saved under the backend name
      // generated for it.
      if(null != url)
      {
         StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
         sbb.setLength(0);
         Encoding.escapeHTML(sbb, url);
         String escapeURL = sbb.toString();
         resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);  
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpNudataBackendCall", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
  /**
   * HTTP Based Callout using Spring WS framework.
   */
  public static void handleHTTPSpringWSbackendcall(String url, long startTime, long startTimeInNano) 
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPSpringWSbackendcall called. Returning as conditions are failed.");
      return;
    }

    try 
    {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

      // Generate backendName for HTTP
      String backendName = NDBackendManager.generateHTTPBackendName(url);
      long resourceID = 0;
      if(null != url)
      {
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        // Uses this class's own escapeHTML rather than Encoding.escapeHTML, which the other
        // handlers call.
        escapeHTML(sbb, url);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPSpringWSbackendcall", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
  
  public static String handleENHTTPBackendCallNonEndeca(String hostName, int port, String url, long startTime, long startTimeInNano) {
    long resourceID = 0;
    // All hooks first check validateCondition(); when it fails, they return without touching
    // thread-local state.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }
    
    // A zero start time means no entry timing was captured for this call, so nothing is recorded
    // and null is returned instead of an ID.
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }
    
    try
    {
      String backendResourceURL = url;
      // In this overload the backend name is built without the HTTP method; the overload below
      // passes methodName through.
      String backendName = "HTTP_" +  NDBackendManager.generateHttpBackendName(url, hostName, port);
      
      if (null != backendResourceURL) {
        // The per-context StringBuilder is cleared before escaping so the escaped URL contains
        // only this call's URL.
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        Encoding.escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        // A null url leaves resourceID at 0.
        resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
      }
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  public static String handleENHTTPBackendCallNonEndeca(String hostName, int port, String url, long startTime, long startTimeInNano, String methodName) {
    long resourceID = 0;
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }
    
    try
    {
      String backendResourceURL = url;
      // Same flow as the overload above, except the HTTP method becomes part of the generated
      // backend name.
      String backendName = "HTTP_" +  NDBackendManager.generateHttpBackendName(url, hostName, port, methodName);
      
      if (null != backendResourceURL) {
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
      }
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  
  //This method will get called for http blocking calls Ex. Apache http client
  public static void handleApache5BlockingHttpCall(Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    // Passing a null host makes the wrapper name the backend from the request URI alone.
    handleApache5BlockingHttpCallWrapper(null, ClassicHttpRequest, startTime, startTimeInNano);
  }
  
  
  /**
   * Reads host, URI and method by reflection and sets the tier-call ID header on the request.
   */
  public static void handleApache5BlockingHttpCallWrapper(Object HttpHost, Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    long resourceID = 0;
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning from validateCondition.");
      }
      return;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning as startTime is found 0. LogCompleteFlowPath= " +
            NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    String hostName = null;
    int port = 0;
    String uriString = null;
    String method = null;
    String tierCalltrxID = null;
    try
    {
      if (HttpHost != null) {
        try {
          // Reflection is used so the agent does not need the client library on its own classpath;
          // any object exposing getHostName() works.
          Method getHostNameMethod = HttpHost.getClass().getMethod("getHostName");
          hostName = (String) getHostNameMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating hostName name ", e);
        }
        
        try {
          Method getPortMethod = HttpHost.getClass().getMethod("getPort");
          // The port comes back boxed and is unboxed here; a failure leaves port at 0 and is only
          // logged.
          port = (Integer) getPortMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating port name ", e);
        }
      }
      if (ClassicHttpRequest != null) {
    	try {
          // This is the 5.x accessor name; the 4.x wrapper below looks up getURI instead.
          Method getUriMethod = ClassicHttpRequest.getClass().getMethod("getUri");
          URI uri = (URI) getUriMethod.invoke(ClassicHttpRequest);
          // When getUri() yields null, the request path alone is used to build the URI, so
          // uriString then holds a relative path with no host.
          if (uri == null) {
            Method getPath = ClassicHttpRequest.getClass().getMethod("getPath");
            String path = (String)getPath.invoke(ClassicHttpRequest);
            uri = new URI(path);
          }
          uriString = uri.toString();
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating uri name ", e);
        }
        
        try {
          Method getMethod = ClassicHttpRequest.getClass().getMethod("getMethod");
          method = (String) getMethod.invoke(ClassicHttpRequest);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating method name ", e);
        }
      }

      try
      {
        String backendName, backendResourceURL;
        
        // A host from the HttpHost gives a backend name with the "HTTP_" prefix that includes
        // host, port and method. Without one, the name is derived from the URI string alone.
        if (hostName != null) {
          backendResourceURL = uriString;
          backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(uriString, hostName, port, method);
        }
        else {
          backendResourceURL = uriString;
          backendName = NDBackendManager.generateHTTPBackendName(uriString);
        }
        if (null != backendResourceURL) {
          // The context's StringBuilder is reused per call, so it is emptied first; otherwise the
          // previous record's text would be prepended to this URL.
          StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
          sbb.setLength(0);
          escapeHTML(sbb, backendResourceURL);
          String escapeURL = sbb.toString();
          // resourceID stays 0 when there is no URI, and that 0 is what gets saved with the
          // backend info.
          resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
        }
        // Backend info is saved before the tier-call ID is fetched; the ID is requested only after
        // this call has been recorded.
        NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating backend name for Endeca. Ex - ", e);
      }

      tierCalltrxID = NDSys.getTierCallTrxId();
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. tierCalltrxID: " + tierCalltrxID);
      }

      // The header is set only when an ID was produced. A null ID leaves the outgoing request
      // unchanged.
      if(tierCalltrxID != null) {    
        // The lookup needs the exact (String, Object) signature; a request class without it
        // throws, and the outer catch logs that.
        Method setHeader = ClassicHttpRequest.getClass().getMethod("setHeader", String.class, Object.class);
        setHeader.invoke(ClassicHttpRequest, NDHelper.headerName, tierCalltrxID);
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. Transaction ID set in header:: " + setHeader);
        }
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating handleApache5BlockingHttpCallWrapper name ", e);
    }
    
    return;
  }
  
  
  //This method will get called for http blocking calls Ex. Apache http client
  public static void handleApache45BlockingHttpCall(Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    // Same as the 5.x entry point: no host is passed, so the backend is named from the URI only.
    handleApache45BlockingHttpCallWrapper(null, ClassicHttpRequest, startTime, startTimeInNano);
  }
  
  
  /**
   * Reads host, URI and method by reflection and sets the tier-call ID header on the request.
   */
  public static void handleApache45BlockingHttpCallWrapper(Object HttpHost, Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    long resourceID = 0;
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning from validateCondition.");
      }
      return;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning as startTime is found 0. LogCompleteFlowPath= " +
            NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    String hostName = null;
    int port = 0;
    String uriString = null;
    String method = null;
    String tierCalltrxID = null;
    try
    {
      if (HttpHost != null) {
        try {
          Method getHostNameMethod = HttpHost.getClass().getMethod("getHostName");
          hostName = (String) getHostNameMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating hostName name ", e);
        }
        
        try {
          Method getPortMethod = HttpHost.getClass().getMethod("getPort");
          port = (Integer) getPortMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating port name ", e);
        }
      }
      if (ClassicHttpRequest != null) {
    	try {
          // Here the 4.x accessor name getURI is used, and there is no path fallback: a null URI
          // leaves uriString null, so no resource ID is computed.
          Method getUriMethod = ClassicHttpRequest.getClass().getMethod("getURI");
          URI uri = (URI) getUriMethod.invoke(ClassicHttpRequest);
          if (uri != null) uriString = uri.toString();
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating uri name ", e);
        }
        
        try {
          Method getMethod = ClassicHttpRequest.getClass().getMethod("getMethod");
          method = (String) getMethod.invoke(ClassicHttpRequest);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating method name ", e);
        }
      }

      try
      {
        String backendName, backendResourceURL;
        
        if (hostName != null) {
          backendResourceURL = uriString;
          backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(uriString, hostName, port, method);
        }
        else {
          backendResourceURL = uriString;
          backendName = NDBackendManager.generateHTTPBackendName(uriString);
        }
        if (null != backendResourceURL) {
          StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
          sbb.setLength(0);
          escapeHTML(sbb, backendResourceURL);
          String escapeURL = sbb.toString();
          resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
        }
        NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating backend name for Endeca. Ex - ", e);
      }

      tierCalltrxID = NDSys.getTierCallTrxId();
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. tierCalltrxID: " + tierCalltrxID);
      }

      if(tierCalltrxID != null) {    
        Method setHeader = ClassicHttpRequest.getClass().getMethod("setHeader", String.class, Object.class);
        setHeader.invoke(ClassicHttpRequest, NDHelper.headerName, tierCalltrxID);
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. Transaction ID set in header:: " + setHeader);
        }
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating handleApache5BlockingHttpCallWrapper name ", e);
    }
    
    return;
  }
  
  
  /**
   * Hook for HTTP callouts; any exception is logged and the callout is ignored.
   */
  public static void handleHttpBackendCall(long startTime, long startTimeInNano, String host, int port) {
    // Wraps the Endeca-style handler so an exception never reaches the instrumented code; the
    // returned ID is discarded.
    try {
      handleENHTTPBackendCall(host, port, startTime, startTimeInNano); 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpBackendCall", "Ignoring current HTTP Callout, due to exception occurred." , e);
    }
  }
  
  public static String handleENHTTPBackendCall(String hostName, int port, long startTime, long startTimeInNano) {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }
    
    try
    {
      // This variant keys the backend only on host and port and saves no resource ID.
      String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  /**
   * Exit-side counterpart of handleENHTTPBackendCall: it uses the same guards and the same backend
   * name, but stores through the at-exit save and returns no ID.
   */
  public static void handleENHTTPBackendCallAtExit(String hostName, int port, long startTime, long startTimeInNano) {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCallAtExit called. Returning as conditions are failed.");
      }
      return;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCallAtExit called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }
    
    try
    {
      String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
      NDSys.saveBackendInfoInThreadLocalAtExit(startTime, startTimeInNano, backendName, 1);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCallAtExit", "Exception while generating backend name for Endeca. Ex - ", e);
    }
  }
  
  /**
   * Any integer above 0 enables detection, so 1 and 5 both turn it on. Zero, negatives and
   * unparsable text turn it off.
   */
  public static void parseAndSetStatusCodeErrorDetectionMode(String value) {
    try {
      int param  = Integer.parseInt(value);
      if(param > 0) {
        enableStatusCodeErrorDetection = true;
      }
      else {
        enableStatusCodeErrorDetection = false;
      } 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetStatusCodeErrorDetectionMode | Unable to set parseAndSetStatusCodeErrorDetectionMode mode. Passed value by user : " + value);
      enableStatusCodeErrorDetection = false; 
    }

  }

  /**
   * Mode maps to two flags: 0 turns both off, 1 enables logging only, 2 enables try/catch only,
   * and 3 enables both.
   */
  public static void parseAndSetBackendErrorDetectionMode(String value) {
    try {
      backendErrorDetectionMode = Integer.parseInt(value);
      switch(backendErrorDetectionMode) {
        case 0: {
          enableLogger = false;
          enableTrycatch = false;
          break;
        }
        case 1: {
          enableLogger = true;
          enableTrycatch = false;
          break;
        }
        case 2: {
          enableLogger = false;
          enableTrycatch = true;
          break;
        }
        case 3: {
          enableLogger = true;
          enableTrycatch = true;
          break;
        }
        // Other integers are stored as the mode but leave both flags at their previous values.
        default:
          // Do nothing
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetBackendErrorDetectionMode | Unable to set parseAndSetBackendErrorDetection mode. Passed value by user : " + value);
      // On a parse failure the mode is reset to 3; the two flags are not changed here.
      backendErrorDetectionMode = 3;
    }

  }


  /**
   * 0 disables and 1 enables document capture. Other integers are stored as the mode without
   * changing the flag.
   */
  public static void parseAndSetCaptureDocumentForMongo(String value) {
	  try {
		  captureDocumentForMongodbMode = Integer.parseInt(value); 
		  switch(captureDocumentForMongodbMode) {
		  case 0: {
			  captureDocumentForMongodb = false;
			  break;
		  }
		  case 1: {
			  captureDocumentForMongodb = true;
			  break;
		  }
		  default:
			  // Do nothing
		  }
	  } catch (Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetCaptureDocumentForMongo | Unable to set parseAndSetCaptureDocumentForMongo mode. Passed value by user : " + value);
		  // A parse failure resets the mode to 0 but leaves captureDocumentForMongodb as it was.
		  captureDocumentForMongodbMode = 0;
	  }

  }
  
  
  public static void parseAndSetThreadDumpFormatValue(String value) {
    try {
        // Only exactly 1 selects the new format; every other integer selects the old one.
        // Unparsable text leaves the current setting unchanged.
        newThreadDumpFormat = (Integer.parseInt(value) == 1) ? true : false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetThreadDumpFormatValue | Unable to set parseAndSetThreadDumpFormatValue mode. Passed value by user : " + value);
    }

  }


  public static boolean isEnableStatusCodeErrorDetection() {
    return enableStatusCodeErrorDetection;
  }

  public static boolean isEnableLoggerMode() {
    return enableLogger;
  }

  public static boolean isEnableTrycatchMode() {
    return enableTrycatch;
  }
  
  
  public static String handleSOAPHTTPBackendCall() 
  {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSOAPHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }

    String tierCalltrxID = getTierCallTrxId();
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSOAPHTTPBackendCall called. tierCalltrxID: "  + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  public static void handleHbaseBackendCall(String tableName, long startTime, long startTimeInNano)
  {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHbaseBackendCall called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHbaseBackendCall called. Returning as startTime is found 0." +
                                                        " LogCompleteFlowPath= " +NDTransactionManager.getContext().isLogCompleteFlowPath() +
                                                        ", currentTestRun= " + currentTestRun + ", LocalTestRun= "+ 
                                                        NDTransactionManager.getContext().getTestRunNumber()+ 
                                                        ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    //increase global seq id by 1
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);

    //setting the sequence number to the current sequence id
    NDTransactionManager.getContext().setSeqNumberForTierCallOut (NDTransactionManager.getContext().getSeqNum());

    //generate the backedName by taking the hbaseTable name as the prefix 
    String backeName = NDBackendManager.generateHbaseBackendName(tableName);
    
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backeName, 7);
  }

  public static void parseForcedFPChainMode(String val){
    try {
                 // Integer.decode also accepts hex and octal forms such as "0x2". On bad input the
                 // previous mode is kept, and only the error is logged.
                 enableForcedFlowpathChainMode = Integer.decode(val);
                 if (bciTraceLevel > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableForceDumpModeForFP " + enableForcedFlowpathChainMode);
                 }
    } catch (Exception e) {
                 NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set FORCE DUMP FLOWPATHS due to invalid value : " + val, e);
    }
  }

  public static void parseFPTraceLevel(String val){
    try {
              // On a parse failure fpTraceLevel keeps its previous value.
              fpTraceLevel = Integer.decode(val);
              if (bciTraceLevel > 0) {
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for fpTraceLevel " + fpTraceLevel);
              }
    } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set FORCE DUMP FLOWPATHS due to invalid value : " + val, e);
    }
  }
  
  /**
   * Marks the first tier flowpath id as forced: 'F' is appended when the forced chain
   * mode is above 1, 'f' otherwise. Returns false when forcing is disabled, the id is
   * null or blank, or an exception occurs.
   */
  public static boolean setForceFPChain(String fpID) {
    // Zero or a negative value disables forcing. The Integer is unboxed here, so it must not be
    // null.
    if (enableForcedFlowpathChainMode <= 0) {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Still ForceDumpFP is disbled so returning false.");
      }
      return false;
    }
    if (fpID == null || fpID.equals("")) {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Unable to process for firstFP, as it is either null of blank yet.");
      }
      return false;
    }
    try {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before setting First Tier ID is " + NDTransactionManager.getContext().getFirstTierFPIDSys());
      }
      // The mode value picks the suffix. Mode 1 gives, for example, "123f", and mode 2 or higher
      // gives "123F".
      if (enableForcedFlowpathChainMode > 1) {
        NDTransactionManager.getContext().setFirstTierFPIDSys(fpID + 'F'); 
      } else {
        NDTransactionManager.getContext().setFirstTierFPIDSys(fpID + 'f'); 
      }
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After setting First Tier ID is " + NDTransactionManager.getContext().getFirstTierFPIDSys());
      }
      return true;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ndsYS", "checkIfForceFlowpathDump",
          "Unable to checkAndSetForceFPChain due to exception.", e);
      return false;
    }
  }

  public static boolean checkFpIsAlreadyForced(String fpID) 
  {
    try 
    {
      // A null or empty id throws here and is reported as not forced.
      int lastIndex = fpID.length() - 1;
      char lastChar = fpID.charAt(lastIndex);
      return (lastChar == 'f' || lastChar == 'F');
    }
    catch (Exception e) {
      return false;
    }
  }
  
  public static boolean checkFpIsForcedForComplete(String fpID) 
  {
    try 
    {
      // Only an uppercase 'F' suffix, set when the chain mode is above 1, counts as forced for
      // complete dump. A lowercase 'f' does not.
      int lastIndex = fpID.length() - 1;
      char lastChar = fpID.charAt(lastIndex);
      return (lastChar == 'F');
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the trace id passed to a called tier:
   *
   * <firstTierFPID or NA>_<trxId>_<seqPrefix or prevTierSeq>.<seqNumber>_<backendName>_<startTime>_<traceField>_<tierName>_<serverName>_<appName>
   *
   * Returns null when a tier callout sequence number is already set.
   */

  public static String getTierCallTrxId() 
  {
    try 
    {
      // Start -- check and set for ForceDumpFlowpath 
      try {
        // Forcing is attempted only once per flowpath. After setForceFPChain appends 'f' or 'F',
        // this check stays true and the duration test is skipped. A null or empty first-tier id
        // also reads as not forced.
        if (!checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys())) {
          handleForcedFPChain(); 
        }
      } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getTierCallTrxID",
                                        "Exception occured from handleForceDumpFlowpathCase.", e);
      }
    //End -- done check and set for ForceDumpFlowpath 
    
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getTierCallTrxId called. Backend depth: " + NDTransactionManager.getContext().getBackendCallDepth() 
                                        + " tier seq number: " + NDTransactionManager.getContext().getSeqNumberForTierCallOut() 
                                        + " seq number: " + NDTransactionManager.getContext().getSeqNum());
      }

      // A nonzero callout sequence means an outer call in this flowpath already produced an id and
      // has not yet been closed by appendBackendCallOutInfoIn2Record, which resets it to 0.
      // Returning null here keeps nested callout layers from issuing a second id for the same
      // outgoing request.
      if (NDTransactionManager.getContext().getSeqNumberForTierCallOut() != 0) {
        return null;
      }
      // If seqNumberTierCallOut is 0. It means the current method is at tier call out level
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());// saving current seq number in thread local
      // Stays 0 in the emitted id unless network delay capture is on, so the receiver sees "_0_"
      // in that position.
      long requestStartTime = 0; // only used for network request delay calculation
  
      if (enableCaptureNetDelay) 
      { //check if reqStartTime for network Delay is enable
        // Shifted by cavEpochDiffTime so it is on the same time base as the other flowpath
        // timestamps.
        requestStartTime = (System.currentTimeMillis() - Server.cavEpochDiffTime);
        if (bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Start time of request in case of capturing network request delay : " + requestStartTime);
        }
      }

      // An empty previous-tier sequence is treated as the root-tier case. The global sequence is
      // bumped and the id uses the local prefix, e.g. seqPfx "1" and seqNum 4 give "1.5". With a
      // previous-tier sequence the current seqNum is used unchanged, e.g. "2.3" and 7 give
      // "2.3.7".
      if (NDTransactionManager.getContext().getPrevTierSeq().equals("")) 
      {
        NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
        NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
        // An empty first-tier id is written as "NA", so the first field is never blank and the '_'
        // separated layout keeps its field count.
        if (NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {
          return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getSeqPfx() + "." 
                       + NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) 
                       + "_" + requestStartTime + "_" + NDTransactionManager.getContext().getTraceField()+ "_"  
                       + EncodedTierName + "_" + EncodedAppServerName + "_" + EncodedAppName;
        }
        return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + NDTransactionManager.getContext().getTrxId() +
               "_" + NDTransactionManager.getContext().getSeqPfx() + "." + NDTransactionManager.getContext().getSeqNum() + "_" 
               + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime 
               + "_" + NDTransactionManager.getContext().getTraceField() + "_" + EncodedTierName  
               + "_" + EncodedAppServerName + "_" + EncodedAppName;
      }

      if (NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {
        return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + "." + 
               NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + 
               "_" + requestStartTime + "_" + NDTransactionManager.getContext().getTraceField()
               + "_" + EncodedTierName + "_" + EncodedAppServerName + "_" + EncodedAppName;
      }
      return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + 
                                   NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + 
                                   "." + NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + 
                                   "_" + requestStartTime + "_" + NDTransactionManager.getContext().getTraceField()
                                   + "_" + EncodedTierName + "_" + EncodedAppServerName + "_" + EncodedAppName;
     }
     catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getTierCallTrxId",
                                        "Retruning null, due to exception coming.", e);
     }
    return null;
  }
  
  /**
   *  This method checks if the current flowpath time has exceeded the slow thresold value,
   *  if yes then calls setForceFPChain to mark that flowpath as 'f' or 'F'.
   */
  public static void handleForcedFPChain() 
  {
    if (bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting handleForcedFPChain process.");
    }
    //Start -- Get current flowPath duration in ms
    long nowInMS = System.currentTimeMillis() - Server.cavEpochDiffTime;
    long currFPDurInMS = nowInMS - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
    // 3000 ms is the fallback whenever the flowpath has no BT object or reading its thresholds
    // fails.
    long slowThresold = 3000;
    // Now from this check if fpDuration is more than slow thresholds and it the yes,
    // then call method setForceFPChain and mark that flowpath as 'f'
    if (null != NDTransactionManager.getContext().getBTObj()) {
      try {
        slowThresold = NDTransactionManager.getContext().getBTObj().getThresholds().getSlowThresholds();
      } catch (Exception e) {
        // keep the default slow thresold
      }
    }

    if (bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After geeting thresold values, slowthresold is found as " + slowThresold);
    }

    // The comparison is inclusive, so a duration exactly equal to the threshold already triggers
    // forcing.
    if (currFPDurInMS >= slowThresold) {
      // this means we exceeded slow thresold, this flowpath should be considered for Forced chaining
      if (bciTraceLevel > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since current fp duration is more than slow "
                                             + "thresold value : " + slowThresold + " , moving for "
                                             + "checkAndSetForcedFPChain method.");
      NDSys.setForceFPChain(NDTransactionManager.getContext().getFirstTierFPIDSys());
    }
  }
  
   /**
   * Returns the BT header name for the current request, or "NA" if none is found.
   */
  public static String getBTHeader(String httpMethod, String parameters, String uri) {
      try {
          String btHeaderName = null;
          // The BT object is cleared only at the root service method. Nested calls keep the object
          // that the root assigned.
          if(0 == NDTransactionManager.getContext().getServiceMethodDepth()) //Only reset else BT Object will be null for non-root methods
              NDTransactionManager.getContext().resetBTObj();//Reset thread local BTObject

          // While instrumentation is not busy, the result is "NA" even though the reset above has
          // already run.
          if(!Server.InstrumentationBusy)
              return "NA";

          if(NDBTRuleExecutor.isPatternBasedNamingOn)
          {
              // Pattern-based lookup and threshold assignment happen only at root depth. Deeper
              // calls reuse that result or fall back to "NA".
              if (NDTransactionManager.getContext().getServiceMethodDepth() == 0) 
              {
                  checkFPGenMode(uri, parameters);

                  //This method is to be called at root method only. We will assign the thresold object from here
                  int id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(NDTransactionManager.getContext().getURL(), NDTransactionManager.getContext().getURLParameters(), httpMethod);
                  NDBTConfigModel.BTThreashold btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);
                  NDTransactionManager.getContext().setBTObj(btObj);
              }
              // If no name was found return "NA", else return determined btheader
              if(NDTransactionManager.getContext().getBTObj() == null || NDTransactionManager.getContext().getBTObj().getBtHeaderName() == null)
                  btHeaderName = "NA";
              else
                  btHeaderName = NDTransactionManager.getContext().getBTObj().getBtHeaderName();
          }
          else //Constant naming is ON
              btHeaderName = NDBTRuleExecutor.getGlobalRule().getBtHeader();

          return btHeaderName;

      } catch (Exception ex) {
          if (bciTraceLevel > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getBTHeader", "getting...error in getBTHeader", ex);
      }
      return "NA";
  }

  public static void appendBackendCallOutInfoIn2Record(String BackendName, double duration, int typeBackend, long id, long startTime, long resourceID) 
  {
    if (!NDTransactionManager.getContext().isValidContext()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
      }
      return;
    }

    NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);

    //we would write startTime of CallOut relative to flowpathTimeStamp. Hence, we need to subtract flowpathTimeStamp from startTime
    startTime = startTime - Server.cavEpochDiffTime;
    startTime = startTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

    // Record layout is T<seq>:<backendId>:<duration>:<type>:<id or
    // ->:<start>:<resourceID>:<reqDelay>:<resDelay> followed by either ":<depth>|" or "_".
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    sb.append('T');
    sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut());

    if(!ReqResBodyProcessor.IscaptureBodyDisable())
      NDTransactionManager.getContext().setTierCalloutSeqForReqResBodyCapture(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); // Save callout sequence number for body capture

    // This reset is what lets the next getTierCallTrxId call issue a new id. It must come after
    // the sequence number was appended and saved for body capture above.
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);// Reset thread local callout sequence number

    sb.append(':');
    sb.append(NDBackendMonitor.getBackendMetaId(BackendName));
    sb.append(':');
    sb.append(duration);
    sb.append(':');
    //we should not append anything is typeBackeny is less than 0
    if (typeBackend > -1) 
    {
       sb.append(typeBackend);
    }
    if (id >= 0) // Append id when given, otherwise append "-" 
    {
      sb.append(':');
      sb.append(id);
    } 
    else 
    {
      sb.append(":-");
    }
    sb.append(':');
    sb.append(startTime);
    sb.append(':');
    sb.append(resourceID);// append resourceIDs

    if (enableCaptureNetDelay) 
    { //check if reqStartTime for network Delay is enable
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getNetworkDelayInRequest());//append networkDelay in Reqrequest
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getNetworkDelayInResponse()); //append networkDelay in Response
    } else {
      // The two delay fields stay present but empty, so readers can parse the record at a fixed
      // field count.
      sb.append(":");
      sb.append(":");
    }
    if (isDumpOnlyMethodExitInFP) 
    {
      sb.append(':');
      // Depth is written one deeper than the current call stack, because the callout sits beneath
      // the calling method.
      sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);
      sb.append('|');
    } 
    else
    sb.append('_');
    
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
  public static int getIDAndDumpBackendMetaRecord(String backendName) 
  {
    // The name is HTML-escaped before its id is looked up, so the same raw name always maps
    // through the same escaped key.
    String encodedBackendName = Encoding.escapeHTMLForBackend(backendName);
    return NDHelper.getMethodId(encodedBackendName);
  }
  
  public static void handleHTTPBackendCallMonitor() {
    try {
      if (!validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
        }
        return;
      }

      long startTime = NDTransactionManager.getContext().getTierStartTime();
      // A zero start time means the tier start was already consumed and cleared, so a repeated
      // exit does not record a duplicate callout.
      if (startTime == 0) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as startTime is found 0."
                                                               + " It means exit record is called twice. LogCompleteFlowPath= " + 
                                                              NDTransactionManager.getContext().isLogCompleteFlowPath()+ 
                                                              ", currentTestRun= " + 
                                                              currentTestRun + 
                                                              ", LocalTestRun= " + 
                                                              NDTransactionManager.getContext().getTestRunNumber() + 
                                                              ", flowpathInstanceID=" + 
                                                              NDTransactionManager.getContext().getTrxId());
        }
        return;
      }

      // Nanoseconds are cut to whole microseconds, then expressed in milliseconds. For example,
      // 2,345,678 ns becomes 2345 µs, which is 2.345 ms, so at most three decimals are recorded.
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      duration = (long) (duration / 1000.0);
      duration = duration / 1000.0;

      String backendName = NDTransactionManager.getContext().getTierBackendName();

      showStackTrace(backendName);

      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);
      }

      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

      // Passing -1 as the id makes the record write "-" in the id field.
      appendBackendCallOutInfoIn2Record(backendName, duration, NDTransactionManager.getContext().getTierBackendType(), -1, startTime, NDTransactionManager.getContext().getTierBackendURL());

      //Clear thread locals
      clearAllCalloutThreadLocals();

    } catch (Exception e) {

      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPBackendCallMonitor",
                               "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  public static void handleHttpTransportBackendCall(URL urlObj, long startTime, long startTimeInNano) {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpTransportBackendCall called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpTransportBackendCall called. Returning as startTime is found 0."
                                                              + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                                                              + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + 
                                                              NDTransactionManager.getContext().getTestRunNumber() + 
                                                              ", flowpathInstanceID=" + 
                                                              NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    try {
      String backendName = NDBackendManager.generateBackendNameForEndPointAddress(urlObj.toString());
      String backendResourceURL = urlObj.toString();
      // A resource id of 0 is saved when no URL string is available.
      long resourceID = 0;
      if(null != backendResourceURL ) {
        // The thread's SQL record buffer is reused as scratch space. It is cleared first so that
        // leftover SQL text does not end up in the escaped URL.
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();//reuse for html encoding of the URL
        sbb.setLength(0);
        Encoding.escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpTransportBackendCall",
                               "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
  
  /**
   * Below method is for apache cxf client jaxws method call
   */
  public static void handleApacheCxfCallMethodCall(String endpoint, Method method, long startTime, long startTimeInNano) {
    try {
      //increase global seq id by 1
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);

      //setting the sequence number to the current sequence id
      NDTransactionManager.getContext().setSeqNumberForTierCallOut (NDTransactionManager.getContext().getSeqNum());

      //generating backendName from the service endpoint
      String backendname =  NDBackendManager.generateCXFBackendNameWithService(endpoint);
      
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApacheCxfCallMethodCall",
                               "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /**
   * Below method is to handle Cloudant Db call monitoring
   */
  public static void handleCloudantDbCallMonitor(URI urlObj, long startTime) {
   // When backend monitoring is off, this returns silently before any condition check or trace
   // output.
   if(!NDBackendManager.isBackendMonitorEnabled())
      return;

    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantDbCallMonitor called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantDbCallMonitor called. Returning as startTime is found 0."
                                                               + " It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                                                               + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                                                               + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }
    //duration in milliseconds
    int duration = (int) (System.currentTimeMillis() - startTime);

    handleCloudantDbCallout(duration, urlObj, "NoSQLDB_Cloudant_");
  }

  /**
  * This function takes a URI object without headers and also sets the
  * sequence number for the tier callout.
  * 
  * @param uriObj
  * @param startTime
  * @param startTimeInNano
  */
 public static void handleHTTPBackendCallWithoutHeadersAsync(URI uriObj, long startTime, long startTimeInNano){
   // Returns without saving anything when the context check fails or no start time was passed, so
   // the exit handler later sees a zero tier start time.
   boolean debugCondition =  validateCondition();
   if (!debugCondition) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as conditions are failed.");
     return;
   }else if (startTime == 0){
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " +currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
     return;
   }
   // Backend name prefix "HTTP_" and type 1 are stored with the start times so the exit handler
   // can read them from the context.
   saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, uriObj);
   // Unlike the synchronous variant, the async path also stamps the tier callout with the next
   // thread-local sequence number, after the backend info is saved.
   NDTransactionManager.getContext().setSeqNumberForTierCallOut(IncreamentAndGetThreadLocalSeqNumber());
   return;
 }
 
 /**
 * This function takes a URI object without headers.
 * 
 * @param uriObj
 * @param startTime
 * @param startTimeInNano
 */
public static void handleHTTPBackendCallWithoutHeaders(URI uriObj, long startTime, long startTimeInNano){
   boolean debugCondition =  validateCondition();
   if (!debugCondition) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as conditions are failed.");
     return;
   }else if (startTime == 0){
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " +currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
     return;
   }
  saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, uriObj);
  return;
}

/****************************************
* savingStatusCode() : In this function, we are saving status code in thread local POJO
* @param statusCode
******************************************/
public static void savingStatusCode(int statusCode) {
  NDTransactionManager.getContext().setIntegrationPointStatusCode(statusCode);
}

/**************************************************
* statusCodeCapture() : it returns the status code saved in threadLocal
* @return
***************************************************/
public static int statusCodeCapture() {
  return NDTransactionManager.getContext().getIntegrationPointStatusCode();
}

/**
 * This is method to get End state of HTTP call.
 * @param statusCode
 */
public static void handleHTTPBackendCallMonitor(int statusCode){
  if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called status code is-" + statusCode);

  boolean debugCondition =  validateCondition();
  if (!debugCondition) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
    return;
  }
  long startTime = NDTransactionManager.getContext().getTierStartTime();
  // A zero tier start time means the matching entry was never recorded or the exit was already
  // handled, so the call is ignored.
  if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  // Tier start time in nanoseconds is subtracted from now, so the result is nanoseconds; 2,500,000
  // ns gives 2.5 after the two steps below.
  double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
  // Nanoseconds are first truncated to whole microseconds by the long cast, then divided to
  // milliseconds, keeping three decimals: 2,345,678 ns becomes 2345 then 2.345 ms.
  duration = (long) (duration / 1000.0) / 1000.0;
  handleURLInCaseOfHTTPCallout( statusCode, duration);
}

private static void handleURLInCaseOfHTTPCallout(int statusCode, double duration){
  String vector;
  try {
   
    long id = -1;
    
    // Start time relative to the flow path: tier start minus the epoch difference minus the flow
    // path timestamp, all in milliseconds.
    long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime()) - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
    vector = NDTransactionManager.getContext().getTierBackendName();
      
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Generated vector for HTTP Callout is " + vector + "status code is " + statusCode);
    }
    // handling of error call out 
    boolean isSuccess = false;
    // The status code indexes the error table directly, so a code outside the table's range throws
    // and is caught below, dropping this callout.
    if(!NDBTManager.arrErrorCodes[statusCode]){
      isSuccess = true;
      NDBackendMonitor.updateBackendMonitoringData(vector, duration, isSuccess);
      appendBackendCallOutInfoIn2RecordWithStatusCode(vector, duration, id, NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), statusCode);
    } else {
      NDBackendMonitor.updateBackendMonitoringData(vector, duration, isSuccess);
      appendBackendCallOutInfoIn2RecordError(vector, duration, NDTransactionManager.getContext().getTierBackendType(), id, NDTransactionManager.getContext().getTierStartTime(), statusCode,  NDTransactionManager.getContext().getTierBackendURL());
    }
    // clear backend call out related thread local variable now 
    clearAllCalloutThreadLocals();
  } catch (Exception e) {
    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    return;
  }
}

/**
 * we are going to extract reponseCode from inner variable in  this function.
 * @param httpURLConnection
 * @return
 */
public static int getResponseCodeFromSunHttpURLConnection(Object httpURLConnection){
  try{
    // The responseCode field is looked up on the superclass of the runtime class, so this only
    // works when the object is a direct subclass of the class declaring that field.
    Field responseCodeField = httpURLConnection.getClass().getSuperclass().getDeclaredField("responseCode");
    responseCodeField.setAccessible(true);
    return (Integer)responseCodeField.get(httpURLConnection);
  }catch(Exception e){
    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getResponseCodeFromSunHttpURLConnection", "failed to extract responseCode", e);
  }
  // Returns 0 when the field cannot be read, which callers cannot tell apart from a real code.
  return 0;
}


public static void handleRabbitmqCallEntry(String destination, int port, long starttime, long starttimeInNano){
  String vendorName = "RABBITMQ";
  String brokerID = destination+":"+port;
  String subID  = "NA";
  
 // On failed conditions the entry returns before any sequence number or backend info is saved.
 if(!validateCondition() ){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleRabbitmqCallEntry called. Returning as conditions are failed.");
     return;
   }
  try {
   String backendname  = NDBackendManager.generateJMSBackendName(vendorName, brokerID, subID);
   // The sequence number is assigned before the backend info is saved, the reverse of the async
   // HTTP path.
   NDTransactionManager.getContext().setSeqNumberForTierCallOut(IncreamentAndGetThreadLocalSeqNumber());
   // The backend name is built from the vendor, a host:port broker id and subscriber "NA"; type 13
   // is stored with it.
   saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendname, 13);
   if(getBCITrace()>2){
     NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "in handleRabbitmqCallEntry", "The destination for the jms callout:"+destination.toString());
   }
  }catch (Exception e) {
  
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRabbitmqCallEntry", "Ignoring current HTTP Callout, due to exception coming.", e);
   }
  
}

public static void handleHTTPCoherenceBackendCallMonitor(String methodName, long startTime){
  
  if(!NDBackendManager.isBackendMonitorEnabled())
    return;
 
  boolean status = validateCondition();
  if(!status){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPCoherenceBackendCallMonitor called. Returning as conditions are failed.");
     return;
  }
  if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPCoherenceBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  // Duration is wall-clock milliseconds since the passed start time, cast to int.
  int duration =  (int)(System.currentTimeMillis() - startTime);
  showStackTrace(methodName);
  int sub_type_id = -1;
  // Method names map to fixed sub-type ids, case-insensitive; any other name keeps -1. A null
  // method name throws here.
  if(methodName.equalsIgnoreCase("get")){
    sub_type_id = 2;
  }else if(methodName.equalsIgnoreCase("getAll")){
    sub_type_id = 3;
  }else if(methodName.equalsIgnoreCase("put")){
    sub_type_id = 0;
  }else if(methodName.equalsIgnoreCase("putAll")){
    sub_type_id = 1;
  }else if(methodName.equalsIgnoreCase("remove")){
    sub_type_id = 4;
  }
  String backendName = "Coherence";
 if( NDBackendMonitor.getBackendMonTraceLevel() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Coherence Callout is " + backendName);

  NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
  // Type 3 marks this as a Coherence callout; the Memcached handler uses 5.
  appendBackendCallOutInfoIn2Record(backendName, duration, 3, sub_type_id, NDTransactionManager.getContext().getTierStartTime(), NDTransactionManager.getContext().getTierBackendURL());
  return;
}

public static void handleCustomCallout(String methodName, long startTime, long startTimeInNano) {
  if(!NDBackendManager.isBackendMonitorEnabled())
    return;
     
  boolean status = validateCondition();
  if(!status){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCustomCallout called. Returning as conditions are failed.");
    return;
  }else if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCustomCallout called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  
  String backendName = methodName;
  try{
    // Falls back to the method name itself when the configured lookup throws.
    backendName = NDClassTypeConfig.getCustomCalloutBackendName(methodName);
  }catch(Exception e){
    if(getBCITrace() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleCustomCallout", "Unable to set backendName for Custom Call out", e);
  }
  
  // The context sequence number is incremented in place and reused for this tier callout.
  NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
  NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
  // Type 8 is stored for custom callouts.
  saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 8);
  
}

 public static String handleCustomLogUpdation(String logMessage) {
    // Buffer the message for other log modules
    NDSysEx.addLogInBuffer(logMessage);
    if(!NDAppLogHandler.enableUpdateLogMsgForNF){
      return logMessage;
    }
    // The TOPO tag is only added when the current test run matches the context's NF test run
    // number.
    if (NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumberNF()) {
      try {
        //If it has [TOPO] in logMessage then return
        if(null != logMessage && logMessage.indexOf("[" + "TOPO") != -1) {
          return logMessage;
        } else {
          logMessage = logMessage + " "+ "[" + "TOPO"+":"+ NDTransactionManager.getContext().getTestRunNumber() + ":" + NDSettings.ndBCISettings.getTierName() + ":" + NDSettings.ndBCISettings.getAppServerName() + ":" + NDSettings.ndBCISettings.getAppName()+"]";
        }
      }catch (Exception e){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleCustomLogUpdation unable to update message for custom logger");
      }
    }
    // Outside a tracked flow path the message is returned with at most the TOPO tag, without the
    // FP tag.
    if (NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Returning updateLogMessage. LogCompleteFlowPath= "
                + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= "
                + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
                + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return logMessage;
    }
    try {
      String nvSid = NDTransactionManager.getContext().getNVSid();
      try {
        // A numeric session id is normalised through long parsing, which drops leading zeros, e.g.
        // "007" becomes "7"; a non-numeric id is kept as is.
        long sid = Long.parseLong(nvSid);
        nvSid = sid + "";
      } catch (Exception e) {
        if (NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while converting session Id to long", e);
        }
      }
  
      // FP tag fields in order: test run, transaction id, first tier flow path id, ND session id,
      // NV session id, NV page id.
      logMessage += " " + "[" + "FP" + ":"
            + NDTransactionManager.getContext().getTestRunNumber() + ":" + NDSys.getTrxId() + ":"
            + NDTransactionManager.getContext().getFirstTierFPIDSys() + ":" + NDTransactionManager.getContext().getNdSid()
            + ":" + nvSid + ":" + NDTransactionManager.getContext().getNVPid() + "]";
        // The newline is added only after the FP tag, so messages without it never get the
        // newline.
        if (NDAppLogHandler.appendNewLineAtApplicationLog)
          logMessage += '\n';
      } catch (Exception e) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleCustomLogUpdation unable to update message for custom logger");
      }
   
      return logMessage;
  }
 
 public static void handleHTTPMemcachedBackendCallMonitor(String methodName, long startTime){
  
  if(!NDBackendManager.isBackendMonitorEnabled()){
    return;
  }
  boolean status = validateCondition();
  if(!status){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as conditions are failed.");    
    return;
  }
  if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  
  // Duration is wall-clock milliseconds since the passed start time, cast to int.
  int duration =  (int)(System.currentTimeMillis() - startTime);
  showStackTrace(methodName);
  //taking default sub-type as -1.
  int sub_type_id = -1;
  //for handling get and fetch create sub-type id as same.
  if(methodName.equalsIgnoreCase("get0") || methodName.equalsIgnoreCase("fetch0")){
    //2 stands for get cache operation.
    sub_type_id = 2;
  }else if(methodName.equalsIgnoreCase("getMulti0")){
    sub_type_id = 3;
  }else if(methodName.equalsIgnoreCase("add0")){
    sub_type_id = 0;
  }else if(methodName.equalsIgnoreCase("delete0")){
    sub_type_id = 4;
  }else if(methodName.equalsIgnoreCase("replace")){
    sub_type_id = 5;
  }
  String backendName = "MemCache";
 if( NDBackendMonitor.getBackendMonTraceLevel() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Memecached Callout is " + backendName);
  NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
  appendBackendCallOutInfoIn2Record(backendName, duration, 5, sub_type_id, NDTransactionManager.getContext().getTierStartTime(), NDTransactionManager.getContext().getTierBackendURL());
  return;
}
 /**
  * validating asynch method - 
  * checking that the context is valid or not
  * 
  * @return
  */
 static boolean validateAsyncStartCondition() {
   
   // Same checks as validateCondition limited to context validity; invalid context here returns
   // false.
   NDSysEx.dumpStackTracedebug100Record();
   if (!NDTransactionManager.getContext().isValidContext()) {

     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
     NDSysEx.printSocketStackTrace();
     return false;
   }
   return true;
 }
 
 

 /**
  * validating pojo is in healthy condition or not, like
  * 1. context on 
  * 2. BTObj not null
  * 3. backend call depth is 0
  * 
  * @return
  */
 static boolean validateCondition() {
   NDSysEx.dumpStackTracedebug100Record();
   if (!NDTransactionManager.getContext().isValidContext()) {

     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
     NDSysEx.printSocketStackTrace();
     // When the context is not valid this returns true, not false, so callers go on to record the
     // callout; validateAsyncStartCondition returns false for the same case.
     return true;
   }
   // A target depth of 0 or a test run that differs from the current one means this thread is not
   // inside a tracked flow path, so no callout is recorded.
   if (NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
     NDSysEx.printSocketStackTrace();
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1  && Server.InstrumentationBusy) 
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
     return false;
   } else{
     if(null ==  NDTransactionManager.getContext().getBTObj()){
       NDSysEx.printSocketStackTrace();
       if(getBCITrace()>2){
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validateCondition :  BT Object is coming null, so returning" +  NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun="+NDSys.currentTestRun + " LocalTestrun="+ NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
       }
       return false;
     }
     // A nonzero backend call depth means the thread is already inside a backend call, so nested
     // callouts are not recorded a second time.
     if(NDTransactionManager.getContext().getBackendCallDepth()!= 0){
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false as current thread's backend depth is not 0. NDTransactionManager.getContext().getBackendCallDepth(): " + NDTransactionManager.getContext().getBackendCallDepth()); 
       return false;
     }
   }
   return true;
 }
  
 
  /*
   * Records an HTTP callout identified by host, port, URI and query
   */
  private static void handleURLInCaseOfHTTPCallout(String host, int port, int statusCode,String URI, String query, int duration, String prefix)
  {
    try
    {
      showStackTrace(URI);

      String backendName = prefix + NDBackendManager.generateApacheHttpBackendName(host, port, URI, query);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);

      boolean isSuccess = false;
      // Only status 200 counts as success; any other code, including other 2xx codes, is recorded
      // as a failure.
      if(statusCode == 200) isSuccess = true;
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, isSuccess);
      // Backend type 1 is the one used for HTTP callouts, as in the host-and-port handler.
      appendBackendCallOutInfoIn2Record(backendName,duration, 1, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  // Start of an RMI Registry callout: advance the sequence number and save the start time
  public static void handleRMIRegStartTime(long startTime, long startTimeInNano)
  {
    // Every callout takes the next sequence number, and the tier callout records that same number
    // so the callout can be matched to it.
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

    saveBackendInfoInThreadLocal(startTime, startTimeInNano);
  }

  /*
   * Handling of Callout for special case of RMI Registry
   */
  public static void handleRMIRegBackendName(String host, int port)
  {
    // The registry backend is named from host and port, e.g. host "h" and port 1099 give
    // "RMI_REG_h_1099".
    String strRMIBack = "RMI_REG_" + host + "_" + port;
    saveBackendInfoInThreadLocal(strRMIBack, 4);
  }

  /*
   * Handling of Callout for Validating and enriching the Naming for RMI
   */
  public static void handleRMIBackendName(Remote remote, Method method, long startTime, long startTimeInNano)
  {
    try
    {
      String host = null;
      String port = null;
      String remoteObject = remote.toString();
      int chr = remoteObject.indexOf("endpoint");
      // The endpoint text starts 10 characters after "endpoint", skipping the word and the two
      // characters that follow it, and runs up to the next "]"; if "endpoint" is absent, indexOf
      // gives -1 and the substring starts at offset 9, so a wrong host or an exception follows.
      String url = remoteObject.substring(chr + 10, remoteObject.indexOf("]", chr));
      if (url.indexOf(":") == -1) host = url;
      else
      {
        host = url.substring(0,url.indexOf(":"));
        port = url.substring(url.indexOf(":") + 1);
      }
      String methodObject = method.toString();
      // Keeps the method signature up to its closing parenthesis and takes the last
      // space-separated token, so the return type and modifiers are dropped and only the qualified
      // name with parameter types remains.
      String first = methodObject.substring(0, methodObject.indexOf(")") + 1);

      String serviceNname = first.substring(first.lastIndexOf(" ") + 1);
      String strRMIBack = "RMI_" + NDBackendManager.generateRMIBackendName(host, port, serviceNname);

      // This local shadows the static resourceID field; it stays 0 when there is no URL.
      long resourceID = 0; //init it to 0.

      if (null != url)
      {
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        Encoding.escapeHTML(sbb, url);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 4, strRMIBack);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "generateBackendName for RMI", "Rmi handleRMIBackendName exiting , due to exception coming.", e);
    }
  }

  /*
   * Method used to process and record an HTTP callout for the given URL
   */
  private static void handleURLInCaseOfHTTPCallout(int duration, URL urlObj, String Prefix)
  {
    try
    {
      if(null != urlObj.getQuery())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HTTP Callout occurs Here. Where URL = " + urlObj.toString() + " Host : "
                                 + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + urlObj.getQuery());
      }
      else if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HTTP Callout occurs Here. Where URL = " + urlObj.toString() + " Host : "
                               + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : NotAvailable");

      showStackTrace(urlObj.toString());

      String backendName = Prefix + NDBackendManager.generateHttpBackendName(urlObj);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);

      // This URL form has no status code, so every callout is counted as a success.
      NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
      appendBackendCallOutInfoIn2Record(backendName,duration, 1, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
 
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  private static void handleCloudantDbCallout(int duration, URI urlObj, String Prefix)
  {
    try
    {
      if(null != urlObj.getQuery())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Cloudant Database occurs Here. Where URL = " + urlObj.toString() + " Host : "
                                 + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + urlObj.getQuery());
      }
      else if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Cloudant Database occurs Here. Where URL = " + urlObj.toString() + " Host : "
                               + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : NotAvailable");

      showStackTrace(urlObj.toString());

      String backendName = Prefix + NDBackendManager.generateHttpBackendName(urlObj);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Cloudant Database  is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
      // Cloudant callouts are recorded under backend type 6, unlike HTTP's 1.
      appendBackendCallOutInfoIn2Record(backendName,duration, 6, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  private static void handleHostAndPortInCaseOfENHTTPCallout(String hostName, int port, int duration, String Prefix)
  {
    try
    {
			showStackTrace(hostName);

    	// get clean host name hostName=" https://host.example:8090/sv"
      int hostStartIdx = hostName.indexOf("/");
    	String backendName;

      if (-1 != hostStartIdx)
      {
    	  hostStartIdx +=2;
        int hostEndIdx = hostName.indexOf("/", hostStartIdx);
        // With no path after the host, the name runs to the end of the string.
        if (hostEndIdx == -1) hostEndIdx = hostName.length();
        backendName = hostName.substring(hostStartIdx, hostEndIdx);
        backendName = backendName.replace(":", "_");
      }
      else
      {
        backendName = NDBackendManager.generateHttpBackendName(hostName, port);
      }

      backendName = Prefix + backendName;
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
      // here tier CallOut is similar to URL (HTTP_URL)
      // 1 is the backend type for HTTP callouts
      appendBackendCallOutInfoIn2Record(backendName,duration, 1, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /*
   * Take scheme, host and port and returns URL string by appending //host:port
   */
  private static String convertToURLFromHostAndPort(String scheme, String host, int port)
  {
    // The 7 extra characters cover "://" (3), ':' (1) and a port of up to 3 digits; longer ports
    // just make the builder grow.
    StringBuilder buffer = new StringBuilder(scheme.length() + host.length() + 7);
    try
    {
      buffer.append(scheme);
      buffer.append("://");
      buffer.append(host);

      // A port of -1 means none was given, so no ":port" is added.
      if (port != -1)
      {
        buffer.append(':');
        buffer.append(Integer.toString(port));
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","convertToURLFromHostAndPort", "Ignoring current HTTP Callout, due to exception coming.", e);
    }

    return buffer.toString();
  }

	public static void showStackTrace(String name)
  {
    try
    {
      // Stack traces are logged only above trace level 7, since every callout would otherwise log
      // the whole stack.
      if (NDBackendMonitor.getBackendMonTraceLevel() <= 7) return;

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Showing Stacktrace for name : " + name + " flowpathID : " + getTrxId());
      logStackTrace(name);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints", "Exception occured while showing stacktrace of HTTP Call out with destination URL : ", e);
    }
  }
	
  public static void logStackTrace(String name)
  {
    try
    {
      int i = 0;
      // Frames are numbered from 0 in stack order; the first ones belong to getStackTrace and this
      // logging code.
      for (StackTraceElement s : Thread.currentThread().getStackTrace())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "[" + i + "] : " + s.toString());
        i++;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints", "Exception occured while showing stacktrace of HTTP Call out with destination URL : ", e);
    }
  }

  // Entry point for JMX: starts a new flowpath at depth 0, replaces a flowpath older than the max age,
  // otherwise continues the current flowpath one level deeper
  public static void initOnEntryPointMethodJMX(Object sessionObj, Object messageObj) throws Exception
  {
    if(bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnEntryPointMethodJMX called. thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() +
          ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
          ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId());

    // Does nothing unless instrumentation is active, so depth and flowpath state stay untouched.
    if (!Server.InstrumentationBusy)
      return;

    if (0 == NDTransactionManager.getContext().getServiceMethodDepth())
    {
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");

      // Thread locals are kept when the Undertow service entry is enabled; otherwise state left by
      // an earlier request is cleared before the new flowpath begins.
      if (!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        resetAllThreadLocals();
        resetSpecialLocals();
      }
      checkFPGenMode(null, null);
      generateNewFlowpath(null, null, null, null, null);
    }
    else
    {
      // Age is measured on the agent clock, shifted by Server.cavEpochDiffTime so it matches the
      // stored flowpath timestamp; a zero timestamp means none was recorded and is never treated
      // as stale.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      // A nonzero depth normally means a nested entry call on the same flowpath; only when the
      // flowpath is older than fpMaxAllowedAgeInMS (300000 ms, five minutes) is it assumed to have
      // been left open and is replaced.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " + NDTransactionManager.getContext().getServiceMethodDepth() +
            ",  Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +
            "ms). So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());
        // The old flowpath must be terminated before new locals are set up, or its data would be
        // mixed with the new flowpath.
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(null, null);
        generateNewFlowpath(null, null, null, null, null);
      }
      else
      {
        if(bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath , Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() +
              ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() +
              ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());

        // Continues the existing flowpath: each nested entry adds one to the depth.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);

        if(bciTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() +
              ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
      }
    }
  }

  // This Method is used to Update Flow Path ID for JMS consumer
  public static void updateFlowpathIdForJMSConsumer(String nsFlowpathInstanceID)
  {
    try
    {
      if(bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateFlowpathIdForJMSConsumer called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", So it has tier callout information.");

      if (null != nsFlowpathInstanceID && nsFlowpathInstanceID.indexOf("_") != -1)
      {
        // An ID with three or more parts gives the first tier flowpath in part 0 and the sequence
        // prefix in part 2; with only two parts the prefix is part 1. For example "11_22_33" gives
        // prefix "33" and first flowpath "11".
        String trxComp[] = nsFlowpathInstanceID.split("_");
        if(trxComp.length > 2)
          {
            NDTransactionManager.getContext().setSeqPfx(trxComp[2]);
            String firstFP = trxComp[0];
            NDTransactionManager.getContext().setFirstTierFPIDSys(firstFP);
            // Check need to Make this CompleteFlowpath or not
            if (checkFpIsForcedForComplete(firstFP)) 
              makeCompleteFlowpath(BCIPctOption.FORCEFUL);
            
          }
          else
            NDTransactionManager.getContext().setSeqPfx(trxComp[1]);

          // The sequence restarts under the new prefix so callouts on this consumer are numbered
          // from the start.
          NDTransactionManager.getContext().resetSeqNum();
        String fpSequence;
        if(trxComp.length > 2)
          fpSequence = NDTransactionManager.getContext().getTrxId() + ":" + trxComp[0] + ":" + trxComp[1] + ":";
        else
          fpSequence = NDTransactionManager.getContext().getTrxId() + ":" + trxComp[0] + ":" + ":";

        NDTransactionManager.getContext().setFPInstanceForFPHdr(fpSequence);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "updateFlowpathIdForJMSConsumer", "Exception occured in updating bt name in JMS.", e);
    }
  }

  //This Method is used to Update BusinessTransaction for JMS Consumer
  public static void updateBusinessTransactionForJMSConsumer(String btName)
  {
    try
    {
      // The BT is left unchanged when the flowpath is not being traced (target depth 0) or belongs
      // to a different test run than the current one.
      if (NDTransactionManager.getContext().getTargetDepth() == 0 || currentTestRun !=  NDTransactionManager.getContext().getTestRunNumber())
      {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            "Returning false. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + 
            ", currentTestRun= " + currentTestRun + ", LocalTestRun= " +  NDTransactionManager.getContext().getTestRunNumber() + 
            ", flowpathInstanceID=" +  NDTransactionManager.getContext().getTrxId());
      return;
    }
    // The BT object is replaced only when one is already set; a thread with no BT gets none here.
    if(NDTransactionManager.getContext().getBTObj() != null)
      NDTransactionManager.getContext().setBTObj(NDBTManager.getIDObjectOfBT(btName));
    
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "updateBusinessTransactionForJMSConsumer", "Exception occured in updating bt name in JMS.", e);
    }
  }
  
  /**
   * Kafka consumer entry point. Depth 0 starts a new flowpath from the incoming header; a deeper
   * call only increments depth, unless the current flowpath is older than fpMaxAllowedAgeInMS.
   * Every exception is swallowed here and logged only above trace level 3.
   */
  public static void initOnServiceMethodEntryForKafka(String nsFlowpathInstanceID, String remoteAddress, String topicName) throws Exception {
    try {
      if(bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntryForKafka , values found  ndFlowpathInstance " + nsFlowpathInstanceID + " , remoteAddress  " + remoteAddress + ", topicName is " + topicName);
      }

      if(!Server.InstrumentationBusy) {
        return;
      }

      // An empty header is treated like no header so generateNewFlowpath gets null. A null
      // nsFlowpathInstanceID throws here; the outer catch swallows it and no flowpath is started.
      if (nsFlowpathInstanceID.equals("")) {
        nsFlowpathInstanceID = null;
      }
      
      String Uri = "";
      try {   
        if(nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
          String[] ndFlowpath = nsFlowpathInstanceID.split("_");
          try {
            // The trace field is at index 5, so the header needs at least 6 "_"-separated parts.
            // For example "a_b_c_d_e_T" has 6 parts and gives "T".
            if(ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value+1) {
              String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
              NDSysEx.setInstrLevelFromNVHeader(traceField);
            }
          } catch(Exception ex) {
            if (getEnableBCIErrorlog() > 2) NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
          }
        }
        // Uri stays "" if building the backend name fails. The code below still runs with the
        // empty name.
        Uri = NDBackendManager.generateJMSBTName("KAFKA",remoteAddress, topicName);
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property .", e);
      }

      if(bciTraceLevel > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID); 
      }
      if(bciTraceLevel > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka", "  called The backend name set for the JMS IBM MQ is: " + Uri);
      }

      if(bciTraceLevel > 2) {
       NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka","thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= "+ logNonNSFlowpath + " entryMethodMaxDepth= "+ entryMethodMaxDepth + " threadID= "+ Thread.currentThread().getId());
      }

      // Depth 0 means no flowpath is open on this thread, so this call starts one.
      if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
        if(bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");
        }
        // With Undertow service entry enabled, the context is kept rather than reset. That service
        // entry path has presumably already set it up for this request.
        if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
          //If depth 0 enters means previous context might have been dirty, hence validity should be false in isValidContext method. If valid context found means
          //no termination was done, so do termination now as minimum things.
          if(NDTransactionManager.getContext().isValidContext()) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntryForKafka | Valid context found at Trxn start " + NDTransactionManager.getContext().toString() );
          }
          // The context and thread locals must be cleared before checkFPGenMode and
          // generateNewFlowpath. Otherwise state left by a request that never terminated would
          // leak into this one.
          NDTransactionManager.reset();
          resetAllThreadLocals();//Clear old thread local
          resetSpecialLocals();
        }

        NDTransactionManager.getContext().setInBoundBackendName(Uri);
        if(bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getInBoundBackendName());
        }
        checkFPGenMode(Uri, null);
        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      }
      // Recursive calls
      else {
        // For a nested consumer call, the existing flowpath is updated with this message's backend
        // and id, but only when enableUpdateContextInJMS is set.
        if(NDSysEx.enableUpdateContextInJMS) {
          NDTransactionManager.getContext().setInBoundBackendName(Uri);
          updateFlowpathIdForJMSConsumer(nsFlowpathInstanceID);
          updateBusinessTransactionForJMSConsumer(Uri);
        }  
        // Check flowpath age
        long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        // A zero timestamp means none was recorded, so the age check is skipped and the call is
        // treated as nested.
        if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " +  NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge +  "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());
  
          // A stale flowpath is closed before the new one is generated, so the two never share the
          // thread context.
          terminateFlowPath();
          resetSpecialLocals();
          NDTransactionManager.getContext().setTierBackendName(Uri);
          if(bciTraceLevel > 2){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());
          }
          checkFPGenMode(Uri, null);
          generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
        } else {
          if(bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
          }
          // Nested entry. Only the depth is raised, and the matching exit is expected to lower it.
          NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
          if(bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
          }
        }
      }
    }  catch (Exception e) {
      if(bciTraceLevel > 3 &&  Server.InstrumentationBusy) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calling method initOnServiceMethodEntryForKafka", e);
      }
    }
  }

  /**
   * HTTP service entry. At depth 0 it either hands off to redirection handling or starts a new
   * flowpath. At a deeper level it increments depth, unless the flowpath has gone stale. Unlike
   * the Kafka variant, exceptions here propagate to the caller.
   */
  public static void initOnServiceMethodEntry(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader, Object[] cookies, Object reqObj, int hashCode,Object resObj) throws Exception {
    if(bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntry called. nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= "+ logNonNSFlowpath + " entryMethodMaxDepth= "+ entryMethodMaxDepth + " query parameters : "+ parameters + " url "+uri + ", threadID : "+ Thread.currentThread().getId() + " timeStamp: " + NDTransactionManager.getContext().getFlowPathTimeStampInMS());
    }
    
    if(!Server.InstrumentationBusy ) {
      return;
    }
    
    if(nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
      String[] ndFlowpath = nsFlowpathInstanceID.split("_");
      try {
        if(ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value+1) {
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
          NDSysEx.setInstrLevelFromNVHeader(traceField);
        }
      } catch(Exception ex) {
        if (getEnableBCIErrorlog() > 2) NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
       }
    }
    String requestLength = "0"; 
    
    //This is for replacing special characters to urlencoded
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
    // If current depth is zero then new flowpath you need to start from this point
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
      String headerValue = null;
      // A value in the response-side header means this request continues an existing flowpath,
      // such as a forward or redirect. Its id is the part before the first ":".
      headerValue = getHeaderFromResObj(resObj);
     
      if(bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      }

      setDispatcherType(reqObj,hashCode);
      if(headerValue != null && !headerValue.trim().isEmpty()) {
        // An id without "_" is not a full header, so it is dropped before the redirection path.
        if(nsFlowpathInstanceID != null && !nsFlowpathInstanceID.contains("_") ) {
          nsFlowpathInstanceID = null;
        }
       // Type 5 flowpaths skip the redirection shortcut. They are linked to their parent through
       // asynGlobalMap further down.
       if(NDTransactionManager.getContext().getFlowpathType() != FLOWPATH_DISPATCHER_TYPE_ASYNC) {
         NDTransactionManager.getContext().setTrxId(headerValue.split(":")[0]);
         NDTransactionManager.getContext().setPrevFPID(headerValue.split(":")[0]);
         initOnRedirectionMethodEntry(nsFlowpathInstanceID, httpMethod, parameters, uri, correlationIdHeader,BTHeader);
         return;
      }
      }
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        // If depth 0 enters means previous context might have been dirty, hence validity should be false in isValidContext method. If valid context found means
        // no termination was done, so do termination now as minimum things.
        if(NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntry | Valid context found at Trxn start "+ NDTransactionManager.getContext().toString());
        }
        NDTransactionManager.reset();
        resetAllThreadLocals(); // Clear old thread local
        resetSpecialLocals();
      }
      
      // Must run only at transaction start and before generateNewFlowpath, which relies on the
      // filter result it sets.
      checkFPGenMode(uri, parameters); // Check Filter to see if flowpath should be generated or not. Should be called only at Trx start.   
      String ndHeaderlogLevel = checkForndHeader(reqObj);  // to set every trx for diff level of logging
      String CavNVCookie= null;
      if(NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()) {
          CavNVCookie = fetchCavNvCookieValue(cookies);
      }
      String btLogLevel = null;
      if(NDTransactionManager.getContext().getBTObj() != null)
        btLogLevel = NDTransactionManager.getContext().getBTObj().getThresholds().getLogLevel();
      
      // The log level is chosen from the ndHeader value, the CavNV cookie and the BT threshold.
      // The BT level is read from the context before it is reset by the new flowpath.
      setPerReqLogLevel(ndHeaderlogLevel, CavNVCookie,btLogLevel);  // Setting log level  as per BT/cookie/hedaer
     
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength,BTHeader,CavNVCookie);
      // setDispatcherType is called again after generateNewFlowpath, presumably because that call
      // rebuilds context state the first call had set.
      setDispatcherType(reqObj,hashCode);
      // An async (type 5) flowpath is re-attached to its parent when an entry keyed by the
      // response object's hashCode exists. It takes over the parent's id and start time, and is
      // marked as type 1 with its header already dumped. resObj must not be null here.
      if(NDTransactionManager.getContext().getFlowpathType() == FLOWPATH_DISPATCHER_TYPE_ASYNC) {
       ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = asynGlobalMap.get(resObj.hashCode());
       if(null != baseReqBeanObj){
         NDTransactionManager.getContext().setTrxId(baseReqBeanObj.getParentFlowpath().split(":")[0]);
         NDTransactionManager.getContext().setFlowPathTimeStampInMS(baseReqBeanObj.getParentFPStartTime());
         NDTransactionManager.getContext().setFPHeaderDumped(true);
         NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_SERVICE);
       } 
    }
      
      setReqResBodyFlag(reqObj);
      if(NDNVTagInjectProcessor.isEnableNVInjectViaJavaAgent()) {
        boolean isEnableInjectNVTag = NDNVTagInjectProcessor.checkRuleForinjectngNVTag(reqObj); 
        NDTransactionManager.getContext().setNvTagInjectingEnable(isEnableInjectNVTag);
        if(getBCITrace() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "rule match for injecting NV Tag" + isEnableInjectNVTag);
        }    
      }

      // The id is written only after any async re-parenting above, so the header carries the final
      // transaction id.
      setHeaderValueforFP(resObj , NDTransactionManager.getContext().getTrxId());
      tagResolverFromQueryParamResolver(parameters);
    }
    //  Recursive calls
    else {
      // Check if flowpath age has exceeded max flowpath age
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      // Same staleness rule as the Kafka entry. An over-age flowpath is terminated and a fresh one
      // is started from this request.
      if(NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Warning: New flow path started with service method depth not 0. Depth = " +  NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" +  fpMaxAllowedAgeInMS + " ms). So terminating old flowpath with FlowPathInstance = " +  NDTransactionManager.getContext().getTrxId() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
        
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(uri, parameters);
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        // A null cookie is passed on restart, so the per-request cookie log level is not reapplied
        // here.
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength,BTHeader, null);
        setDispatcherType(reqObj,hashCode);
      } else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", HeaderRecieved ="+ nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath() + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " +  NDTransactionManager.getContext().getTrxId());
        }
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount +  ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
        }
      }
    }
  }
  
  /**
   * Reads the flowpath header through reflection, because the request type is not known at compile
   * time. Catalina's ApplicationHttpRequest is recognised by its toString() prefix, and its
   * superclass's getHeader is used. Other types try their own class first, then the direct
   * superclass. Any failure, or a null resObj, returns null.
   */
  public static String getHeaderFromResObj(Object resObj) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Method getHeader = null;
    String headerValue = null;
    try {
      if(resObj != null) {
        if(resObj.toString().startsWith("org.apache.catalina.core.ApplicationHttpRequest")){
          getHeader = resObj.getClass().getSuperclass().getDeclaredMethod("getHeader", String.class);
        } else {
          try {
            getHeader = resObj.getClass().getDeclaredMethod("getHeader", String.class);
          } catch(NoSuchMethodException e) {
            getHeader = resObj.getClass().getSuperclass().getDeclaredMethod("getHeader", String.class);
          }
        }     
        // setAccessible is needed because getDeclaredMethod can return a method that is not
        // public.
        getHeader.setAccessible(true);
        headerValue = (String) getHeader.invoke(resObj, NDHelper.cavRequestNetFPHeader);
      }
    } catch (Exception e){
      if (getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSys | getHeaderFromResObj | exception occured " + e);
    }
    return headerValue;
  }

  /**
   * Maps URL query parameters to transaction tags in the url-query-param namespace. queryParams
   * must not be null. Pairs without "=" are ignored, and when a key repeats, the last value wins.
   * For example, "a=1&b&a=2" gives {a=2}.
   */
  private static void resolveTrxTagsFromQueryParam(String queryParams, ArrayList<NDTag> listOfTags) {
    Map<String, String> query_pairs_Map = new LinkedHashMap<String, String>();
    String[] pairs = queryParams.split("&");
    for (String pair : pairs) {
      int idx = pair.indexOf("=");
      try{
        if(idx != -1) // if = sign found 
          query_pairs_Map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
      } catch(Exception e){
         if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "resolveTrxTagsFromQueryParam| getting Exception in parsing query params : " + queryParams);
      }
    }
    try {
        for(int i = 0 ; i < listOfTags.size() ; i++) {
          NDTag ndTag = listOfTags.get(i);
          // The namespace is stored as a string. A non-numeric one throws and ends the whole tag
          // loop through the outer catch, so later tags are not resolved.
          int nameSpace = Integer.parseInt(ndTag.getNamespace());
          if(nameSpace == NDTag.TagNameSpace.namespace_http_url_query_param.value) {
            String fieldName = ndTag.getValue(); //getting fileds value for cavmsg_xx means queryParamName
            // The tag's value holds the query parameter name to look up, not the resolved value.
            if(query_pairs_Map.containsKey(fieldName)) {
              ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
              resolvedTag.setKey(ndTag.getKey()); //cavmsg_xx
              resolvedTag.setValue(query_pairs_Map.get(fieldName));
              NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
          }
        }
         if(getBCITrace() > 1) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | resolveTrxTagsFromQueryParam  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags() + " : listOfTags of btPatternRule = " + listOfTags + " : globalTagList : " + NDTransactionTagsManager.globalTag);
          }
    } catch(Exception e) {
      if (getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "resolveTrxTagsFromQueryParam| getting Exception in resolving transaction tags from query parameters : "  + e); 
    }
  }


/**
 * Adds a resolved tag for each tag in the request-header namespace whose value names this header,
 * compared case-insensitively. A single header value wins over the collection. With neither
 * present, the tag is still added with no value.
 */
public static void resolveTxTagsFromRequestHeader(String headerName, String headerValue, Collection<String> headerValues, ArrayList<NDTag> listOfTags) {
    try{
        for(int i=0 ; i<listOfTags.size() ; i++){
            NDTag ndTag = listOfTags.get(i);
            String fieldName = ndTag.getValue();
            // A non-numeric namespace throws here, and the exception aborts the remaining tags
            // through the catch.
            int nameSpace = Integer.parseInt(ndTag.getNamespace());
            if(nameSpace == NDTag.TagNameSpace.namespace_http_request_headers.value && fieldName.equalsIgnoreCase(headerName)){
                ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
                resolvedTag.setKey(ndTag.getKey());
                if(headerValue != null){
                    resolvedTag.setValue(headerValue);
                }
                else if(headerValues != null && headerValues.size() > 0){
                    resolvedTag.setValue(headerValues.toString());
                }
                NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
        }
       if(getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | resolveTxTagsFromRequestHeader  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags()+" : listOfTags = " + listOfTags+" : globalTagList : "+NDTransactionTagsManager.globalTag);

   }
 catch(Exception e){
     if(getEnableBCIErrorlog() > 1)
     NDListener.logBCIError(Server.TestRunIDValue, "resolveTxTagsFromRequestHeader| getting Exception in resolving transaction tags from request headers : " + e);
 }
}

/**
 * Same as the request-header variant, except that the header name match is case-sensitive.
 */
public static void resolveTxTagsFromResponseHeader(String headerName, String headerValue, Collection<String> headerValues, ArrayList<NDTag> listOfTags) {
    try{
        for(int i=0 ; i<listOfTags.size() ; i++){
            NDTag ndTag = listOfTags.get(i);
            String fieldName = ndTag.getValue();
            int nameSpace = Integer.parseInt(ndTag.getNamespace());
            if(nameSpace == NDTag.TagNameSpace.namespace_http_response_headers.value && fieldName.equals(headerName)){
                ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
                resolvedTag.setKey(ndTag.getKey());
                if(headerValue != null){
                    resolvedTag.setValue(headerValue);
                }
                else if(headerValues != null && headerValues.size() > 0){
                    resolvedTag.setValue(headerValues.toString());
                }
                NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
        }
       if(getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | resolveTxTagsFromResponseHeader  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags() +" : listOfTags = " + listOfTags+" : globalTagList : "+NDTransactionTagsManager.globalTag);

 }
 catch(Exception e){
     if(getEnableBCIErrorlog() > 1)
     NDListener.logBCIError(Server.TestRunIDValue, "resolveTxTagsFromResponseHeader| getting Exception in resolving transaction tags from response headers : " + e);
 }
}

 /**
  * Inline tags carry their own value, so they are resolved without any request data.
  */
 public static void resolveInlineTags(ArrayList<NDTag> listOfTags) {
    try{
        for(int i=0 ; i<listOfTags.size() ; i++){
            NDTag ndTag = listOfTags.get(i);
            int nameSpace = Integer.parseInt(ndTag.getNamespace());
            if(nameSpace == NDTag.TagNameSpace.namespace_inline.value){
                ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
                resolvedTag.setKey(ndTag.getKey());
                resolvedTag.setValue(ndTag.getValue());
                NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
        }
       if(getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | resolveInlineTags  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags()+" : listOfTags of btPatternRule = " + listOfTags+" : globalTagList : "+NDTransactionTagsManager.globalTag);

    }
    catch(Exception e){
         if(getEnableBCIErrorlog() > 1)
         NDListener.logBCIError(Server.TestRunIDValue, "resolveInlineTags| getting Exception in getting tags inline: " + e);
     }
 }

private static String checkForndHeader(Object reqObj) {
    try {
        Method getHeader = null;
        String headerValue = null;
        // For a Tomcat request wrapper, getHeader is looked up on the superclass.
        // getDeclaredMethod only sees methods declared on the exact class.
        if (reqObj.toString().startsWith("org.apache.catalina.core.ApplicationHttpRequest")) {
            getHeader = reqObj.getClass().getSuperclass().getDeclaredMethod("getHeader", String.class);
        } else {
            getHeader = reqObj.getClass().getDeclaredMethod("getHeader", String.class);
        }

        getHeader.setAccessible(true);

        headerValue = (String) getHeader.invoke(reqObj, "ndHeader");
       
        // OTel headers are parsed even when ndHeader is absent, so this runs before the null
        // return.
        if(NDOtelStandardSetting.isOTELStandardEnabled){
			NDOtelStandardSetting.parseOtlHeaders(reqObj, getHeader, "other");
        }

        if (headerValue == null) {
            return null;
        }
        // ndHeader has the form "trace[:logLevel]". The first part sets the instrumentation level
        // and trace field, and the second part, when present, is returned as the per-request log
        // level digit.
        String[] value = headerValue.split(":");
        NDSysEx.setInstrLevelFromNVHeader(value[0]);
        NDTransactionManager.getContext().setTraceField(value[0]);
        if (value.length > 1) {
            return value[1];
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in ndHeader : " + e);
        }
    }
    return null;
}

private static void setPerReqLogLevel(String ndHeaderlogLevel, String cavNVCookie, String btLogLevel) {
    try {
        String logLevel = logLevelForRequest(ndHeaderlogLevel, cavNVCookie, btLogLevel);
        if (NDSys.bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setPerReqLogLevel called. logLevel= " + logLevel);
        }
        setLogLevel(logLevel);
    } catch (Exception e) {
    }
}

/**
 * Precedence: the ndHeader level, then the level carried in the cav NV cookie, then the
 * BT-configured level. The result is null when none applies or the BT level is "none".
 */
private static String logLevelForRequest(String ndHeaderlogLevel, String cavNVCookie, String BTlogLevel) {
    try {
        if (ndHeaderlogLevel != null) {
            return logLevel(ndHeaderlogLevel);
        } else {
            if (cavNVCookie != null) {
                // The cookie is dash-separated, and field 10 holds "x:level". For example,
                // "...-...-3:2" yields level "2", which maps to DEBUG.
                String[] tmpStr = cavNVCookie.split("-");

                if (tmpStr.length > 10) {
                    String traceField = tmpStr[10].trim();
                    String[] value = traceField.split(":");

                    if (value.length > 1) {
                        NDTransactionManager.getContext().setTransactionLogLevel(value[1]);
                        return logLevel(value[1]);
                    }
                }
            }
            //no need to check BT config if trace is enabled.
            if (null == BTlogLevel || BTlogLevel.equalsIgnoreCase("none")) {
                return null;
            } else {
                return BTlogLevel;
            }
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "logLevelForRequest| getting Exception in logLevelForRequest : " + e);
        }
    }
    return null;
}

/**
 * Maps the numeric level "0".."5" to a log level name. Any other value, including one outside that
 * range, returns null, which leaves the log level unchanged.
 */
private static String logLevel(String ndHeaderlogLevel) {
    try {
        switch (ndHeaderlogLevel) {
            case "0":
                return "none";
            case "1":
                return "TRACE";
            case "2":
                return "DEBUG";
            case "3":
                return "INFO";
            case "4":
                return "WARN";
            case "5":
                return "ERROR";
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "logLevel| getting Exception in finding log level : " + e);
        }
    }
    return null;
}

/**
 * Each registered class is called reflectively as a static map, remove then put, on key
 * X_Cav_Log_Level. Null, "none" or an empty list returns early, so an existing level is kept.
 */
public static void setLogLevel(String logLevel) {
    try {
        if (logInfoList.size() == 0 || logLevel == null || logLevel.equalsIgnoreCase("none")) {
            return;
        }
        for (int i = 0; i < logInfoList.size(); i++) {
            Class clazz = logInfoList.get(i).getClazz();
            if (clazz == null) {
                // The class is loaded without initialisation, through the recorded loader, when
                // only its name is stored.
                clazz = Class.forName(logInfoList.get(i).getClname(), false, logInfoList.get(i).getLoader());
            }
            Method method = clazz.getDeclaredMethod("remove", String.class);
            method.setAccessible(true);
            method.invoke(clazz, "X_Cav_Log_Level");

            // Always true after the early return above, so every class receives the new level.
            if (!logLevel.equalsIgnoreCase("none")) {
                Method putmethod = clazz.getDeclaredMethod("put", String.class, String.class);
                putmethod.setAccessible(true);
                putmethod.invoke(clazz, "X_Cav_Log_Level", logLevel);
            }
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "setLogLevel| getting Exception in setting log level : " + e);
        }
    }
}

/**
 * The content type is captured only when body capture is enabled.
 */
private static void setReqResBodyFlag(Object reqObj) {
    try {
        if (!ReqResBodyProcessor.IscaptureBodyDisable()) {
            Method method = reqObj.getClass().getMethod("getContentType");

            method.setAccessible(true);

            String contentType = (String) method.invoke(reqObj);
            NDTransactionManager.getContext().setRequestContentType(contentType);
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception in method setReqResBodyFlag", e);
        }
    }
}

/**
 * Only a thread without a BT object starts a flowpath and dumps the request. Otherwise the call is
 * nested, so only the service method depth is raised.
 */
public static void initOnServiceMethodEntryForUnderTow(String ndFlowpathInstance, String uri, String parameters,String httpMethod,Object httpExchange,long startTime){
    try{
        if(NDSys.bciTraceLevel > 2){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForUnderTow , values found "+" ndFlowpathInstance "+ndFlowpathInstance+" , uri "+uri+",  httpMethod "+httpMethod);
        }

        NDTransactionManager.getContext().setUnderTowServiceEntryEnable(true);
        if(NDOtelStandardSetting.isOTELStandardEnabled){
                Method getRequestHeaders = httpExchange.getClass().getMethod("getRequestHeaders");
                Object headerMapReq = getRequestHeaders.invoke(httpExchange);
                Method get = headerMapReq.getClass().getMethod("get", String.class);
        NDOtelStandardSetting.parseOtlHeaders(headerMapReq, get, "undertow");
        }
        if(null == NDTransactionManager.getContext().getBTObj()){
            if(NDSys.bciTraceLevel > 3){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForUnderTow , Going to create new flowpath for Undertow");
            }
            initOnServiceMethodEntryForPlay(ndFlowpathInstance, httpMethod, parameters, uri, null, null);
            NDHttpCapture.dumpHttpRequest(startTime, uri, parameters,httpExchange);
        }else{
            if(NDSys.bciTraceLevel > 3){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForUnderTow , Not going  to create new flowpath for Undertow");
            }
            NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
        }
        // The flag is set again after flowpath creation, since the Play entry path may reset the
        // context and drop the earlier value.
        NDTransactionManager.getContext().setUnderTowServiceEntryEnable(true);
        if(NDNVTagInjectProcessor.isEnableNVInjectViaJavaAgent()){
                   boolean isEnableInjectNVTag = NDNVTagInjectProcessor.checkRuleForinjectngNVTagJBoss(httpExchange);
                   NDTransactionManager.getContext().setNvTagInjectingEnable(isEnableInjectNVTag);
                   if(NDSys.getBCITrace() > 1)
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "","rule match for injecting NV Tag"+isEnableInjectNVTag);
            }
    }catch(Exception e){
        if(NDSys.getEnableBCIErrorlog() > 0){
            NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while calling method initOnServiceMethodEntryForUnderTow",e);
        }
    }
}



/**
 * Netty has no parameters, cookies or request object, so it delegates with nulls.
 */
public static void initOnServiceMethodEntryForNetty(String ndFlowpathInstance, String uri, String httpMethod){

    try{
        if(NDSys.bciTraceLevel > 2){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForNetty , values found "+" ndFlowpathInstance "+ndFlowpathInstance+" , uri "+uri+",  httpMethod "+httpMethod);
        }
        initOnServiceMethodEntryForPlay(ndFlowpathInstance,httpMethod,null,uri,null,null);
    }catch(Exception e){
        // Errors are logged only when tracing is above 3 and instrumentation is active.
        if(NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy){
            NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while calling method initOnServiceMethodEntryForNetty",e);
        }
    }
}

 public static void initOnServiceMethodEntryForSpringWebflux(String nsFlowpathInstanceID,String httpMethod,String parameters,String uri,String correlationIdHeader,String BTHeader, Object[] cookies,Object reqObj) throws Exception {
	try{
        if (NDSys.bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForSpringWebflux called. nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth()
                   + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                   + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth
                   + " query parameters : " + parameters + " url " + uri + ", threadID : " +  Thread.currentThread().getId() + " timeStamp: " + NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        }

        // Nothing is recorded until instrumentation is active.
        if (!Server.InstrumentationBusy) {
            return;
        }
        String[] ndFlowpath;
        
        // The flowpath header is an underscore-separated list whose positions follow
        // RequestHeaderFieldsEnum. The trace field is read only when the header reaches index 5,
        // that is, at least 6 parts.
        if (nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {

            ndFlowpath = nsFlowpathInstanceID.split("_");
            try {
                if (ndFlowpath.length >= NDSys.RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1) {
                    String traceField = ndFlowpath[NDSys.RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
                    NDSysEx.setInstrLevelFromNVHeader(traceField);
                }
            } catch (Exception ex) {
                if (NDSys.getEnableBCIErrorlog() > 2) {
                    NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
                }
            }
        }
        
        String CavNVCookie = null;
        String contentLength = "0";
        String requestLength = contentLength;
        
        correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
        // Depth 0 means no service method is active on this thread, so this call starts a new
        // flowpath. Any greater depth means a nested or re-entered call.
        if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
            if (NDSys.bciTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
            }

            // When Undertow entry has already marked this context, the reset is skipped so the
            // state set by the Undertow hook survives. Otherwise any leftover context from an
            // earlier request on this thread is cleared first.
            if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){ 
            	if (NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1) {
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntryForSpringWebflux | Valid context found at Trxn start " + NDTransactionManager.getContext().toString());
                  }
                  NDTransactionManager.reset();
                  resetAllThreadLocals();
                  resetSpecialLocals();
              }
           checkFPGenMode(uri, parameters);
           
           // the cav NV cookie is only read when the flowpath header is to be sent back in the response
           if (NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()) {
                  CavNVCookie = fetchCavNvCookieValue(cookies);
           }
           NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
          
           generateNewFlowpath(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,CavNVCookie);
           tagResolverFromQueryParamResolver(parameters);
           
      } 
	else {
               // Age of the current flowpath in ms, with the epoch offset removed. For example,
               // now=1000500, offset=500 and stored start=700000 give 300000 ms, which is still
               // exactly at the limit and so is reused.
               long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

               // A stored timestamp of 0 means no start time was ever recorded, so the flowpath is
               // always reused rather than treated as stale. Only a flowpath older than
               // fpMaxAllowedAgeInMS (300000 ms = 5 min) is terminated and replaced.
               if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() == 0 || fpCurrentAge <= fpMaxAllowedAgeInMS) {
                  if (NDSys.bciTraceLevel > 2) {
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "","Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", HeaderRecieved ="
                                 + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth="
                                 + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath="
                                 + NDTransactionManager.getContext().isLogCompleteFlowPath() + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + NDTransactionManager.getContext().getTrxId());
                   }
                   NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
                  
                   if (NDSys.bciTraceLevel > 3) {
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "","Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth()
                                 + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
                   }
               } else {
                   if (getBCITrace() > 2) {
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "","Warning: New flow path started with service method depth not 0. Depth = " 
                                 + NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + " ms). So terminating old flowpath with FlowPathInstance = " 
                                 + NDTransactionManager.getContext().getTrxId()  + ". New FlowpathInstanceID Header = "
                                 + nsFlowpathInstanceID);
                   }
                   // The old flowpath is terminated before new state is generated. Reversing the
                   // order would close the newly created flowpath instead of the stale one.
                   terminateFlowPath();
                   resetSpecialLocals();
                   checkFPGenMode(uri, parameters);
                   NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
                   // Unlike the depth-0 path, the cookie is passed as null here, so no
                   // cookie-based trace level is applied to a replacement flowpath.
                   generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
               }
           }
	  }
     catch (Exception e) {
         NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while calling method initOnServiceMethodEntryForSpringWebflux",e);
       }
      
   }
 
 /**
  * The status code is stored in thread-local flowpath state for the current request.
  */
 public static void dumpStatusCodeForUnderTow(int statusCode) {
	if (NDSys.bciTraceLevel > 2) {
   		 NDListener.logBCITrace(Server.TestRunIDValue, "", "","dumpStatusCodeForUnderTow , status code found "+statusCode);
   	}
	NDFlowpathGenerator.setTloclStatusCode(statusCode);
	}

 public static void dumpStatusCodeForSpringWebflux(int statusCode) {
   	  if (NDSys.bciTraceLevel > 2) {
    		 NDListener.logBCITrace(Server.TestRunIDValue, "", "","dumpStatusCodeForSpringWebflux , status code found "+statusCode);
    	}
      NDFlowpathGenerator.setTloclStatusCode(statusCode);
 }
  public static void initOnServiceMethodEntryForPlay(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader) throws Exception {

String requestLength = "0";


    if (bciTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntry called. nsFlowpathInstanceID= " 
                                                            + nsFlowpathInstanceID + ", thrdLocalFpActive= " 
                                                            + NDTransactionManager.getContext().getServiceMethodDepth() 
                                                            + ", threadLocalLogCompleteFlowPath= " 
                                                            + NDTransactionManager.getContext().isLogCompleteFlowPath() 
                                                            + ", threadTargetDepth= "                                                            
                                                            + NDTransactionManager.getContext().getTargetDepth()
                                                            + ", logNonNSFlowpath= "
                                                            + logNonNSFlowpath
                                                            + " entryMethodMaxDepth= "
                                                            + entryMethodMaxDepth
                                                            + " query parameters : "
                                                            + parameters
                                                            + " url "
                                                            + uri 
                                                            +", threadID : "
                                                            + Thread.currentThread().getId()
                                                            +" timeStamp: "
                                                            + NDTransactionManager.getContext().getFlowPathTimeStampInMS()   //Adding for debug purpose.
                                                            ); 
    // When instrumentation is not on, nothing is tracked for this request, so the depth is not
    // raised and no context is touched.
    if(!Server.InstrumentationBusy){
      return;
    }

    //Getting URI without query string
    String url=null;
    // Keeps only the part before the first "?", so "/a/b?x=1" becomes "/a/b". A URI that starts
    // with "?" gives an empty string.
    if(uri != null)
      url=uri.split("\\?")[0];

    if(url != null)
      uri = url;

   //Set the instrumentation level from the trace field of the header
   if(nsFlowpathInstanceID!=null && nsFlowpathInstanceID.contains("_") ){  
    String[] ndFlowpath = nsFlowpathInstanceID.split("_");     
      try {   
       // Needs at least 6 parts to read index 5. Shorter headers leave the instrumentation level
       // unchanged.
       if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)
       {      
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];       
          NDSysEx.setInstrLevelFromNVHeader(traceField);
       }               
      } catch (Exception ex) {
        // A bad trace field must not stop the request, so errors from reading it are only logged.
        if (getEnableBCIErrorlog() > 2) 
          NDListener.logBCIError(Server.TestRunIDValue,"initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);                       
      }
   }
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader); 
     // Depth 0 means no flowpath is running on this thread, so a new one is started. A depth above
     // 0 means this entry is nested inside one.
     if (0 == NDTransactionManager.getContext().getServiceMethodDepth() )
    {
      if (bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      //As for each service when Towserviceentry comes it triggered then requirement to clear the cache 
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        if(NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntryForPlay | Valid context found at Trxn start " + NDTransactionManager.getContext().toString() );
        // Clears context left by an earlier request on a pooled thread so that it does not leak
        // into this flowpath. This is skipped under a Tow service entry, whose context must be
        // kept.
        NDTransactionManager.reset();
        resetAllThreadLocals();
        resetSpecialLocals();
      } 
      // Type 1 marks a service entry flowpath. The redirection entry uses type 4.
      NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_SERVICE);
      NDTransactionManager.getContext().setInBoundBackendName(uri);
      // Runs before generateNewFlowpath, which depends on the mode and status code set here.
      checkFPGenMode(uri, parameters);//Checking Fpmode.. whether we have to generate fp or not  
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);

      // Query parameter tags are resolved after the flowpath exists so that they attach to it.
      tagResolverFromQueryParamResolver(parameters);
      
    } else { 
        //At depth =0, we should have started a new flow path but the flow path with
        //flowpathInstance was already being processed.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();  //Flowpath age is calculated on the basis of cavEpochDiffTime 
      // A running flowpath found at entry counts as stale only when its start time is known and
      // its age is over fpMaxAllowedAgeInMS. Example: started 400000 ms ago gives an age of
      // 400000, more than 300000, so it is ended and a new one begins. At 0 timestamp the flowpath
      // is never treated as stale and is always nested instead.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) { // a zero timestamp means the flowpath start time is not known
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = "
                + NDTransactionManager.getContext().getServiceMethodDepth()
                + ", Flowpath duration ("+fpCurrentAge+" ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +" ms)."
                + " So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
                + ". New FlowpathInstanceID Header = "
                + nsFlowpathInstanceID);
        // The old flowpath must be terminated before the new one is generated, or the new trxId
        // would replace the old one's state before that state is written out.
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(uri, parameters);  //Checking Fpmode.. whether we have to generate fp or not         
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader,null);
      }  else {
        if (bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = "
            + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", HeaderRecieved =" + nsFlowpathInstanceID
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath()
            + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
            + ". New FlowpathInstanceID Header = "
            + nsFlowpathInstanceID
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
        //Increment the depth counter of the running flowpath
        NDTransactionManager.getContext().setServiceMethodDepth( NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= "
            + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth()
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
      }
    }
  }

  /**
   * Same as the Play entry, but a new flowpath at depth 0 is created as a redirection flowpath
   * (type 4) and only the thread locals are reset. The stale-flowpath path still calls the plain
   * generateNewFlowpath.
   */
  public static void initOnRedirectionMethodEntry(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader) throws Exception {

    if (bciTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnRedirectionMethodEntry called. nsFlowpathInstanceID= " 
                                                            + nsFlowpathInstanceID + ", thrdLocalFpActive= " 
                                                            + NDTransactionManager.getContext().getServiceMethodDepth() 
                                                            + ", threadLocalLogCompleteFlowPath= " 
                                                            + NDTransactionManager.getContext().isLogCompleteFlowPath() 
                                                            + ", threadTargetDepth= "                                                            
                                                            + NDTransactionManager.getContext().getTargetDepth()
                                                            + ", logNonNSFlowpath= "
                                                            + logNonNSFlowpath
                                                            + " entryMethodMaxDepth= "
                                                            + entryMethodMaxDepth
                                                            + " query parameters : "
                                                            + parameters
                                                            + " url "
                                                            + uri 
                                                            +", threadID : "
                                                            + Thread.currentThread().getId()
                                                            +" timeStamp: "
                                                            + NDTransactionManager.getContext().getFlowPathTimeStampInMS()
                                                            ); 
    if(!Server.InstrumentationBusy){
      return;
    }

   //Set the instrumentation level from the trace field of the header
   if(nsFlowpathInstanceID!=null && nsFlowpathInstanceID.contains("_") ){  
    String[] ndFlowpath = nsFlowpathInstanceID.split("_");     
      try {   
       if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)
       {      
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];       
          NDSysEx.setInstrLevelFromNVHeader(traceField);
       }               
      } catch (Exception ex) {
        if (getEnableBCIErrorlog() > 2) 
          NDListener.logBCIError(Server.TestRunIDValue,"initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);                       
      }
   }
    String requestLength = "0";
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader); 
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth() )
    {
      if (bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        // resetSpecialLocals and NDTransactionManager.reset are not called on this path, unlike
        // the service entry.
        resetAllThreadLocals();
      } 
      NDTransactionManager.getContext().setFlowpathType(4);
      checkFPGenMode(uri, parameters);//Checking Fpmode.. whether we have to generate fp or not  
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      NDSys.generateNewFlowpathForRedirectionCase(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);

      tagResolverFromQueryParamResolver(parameters);
      
    } else { 
      // Age uses the same epoch shift (cavEpochDiffTime) as the stored start time, so both values
      // are on one clock before they are subtracted.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) { // a zero timestamp means the flowpath start time is not known
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = "
                + NDTransactionManager.getContext().getServiceMethodDepth()
                + ", Flowpath duration ("+fpCurrentAge+" ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +" ms)."
                + " So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
                + ". New FlowpathInstanceID Header = "
                + nsFlowpathInstanceID);
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(uri, parameters);
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader,null);
      }  else {
        if (bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = "
            + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", HeaderRecieved =" + nsFlowpathInstanceID
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath()
            + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
            + ". New FlowpathInstanceID Header = "
            + nsFlowpathInstanceID
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
        //Increment the depth counter of the running flowpath
        NDTransactionManager.getContext().setServiceMethodDepth( NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= "
            + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth()
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
      }
    }
  }
  
  /**
   * Starts a new flowpath or continues the running one for a Jersey service entry.
   */
  public static void initOnJerseyServiceMethodEntry(String nsFlowpathInstanceID, String httpMethod, String param, String URL , String correlationIdHeader, String BTHeader) throws Exception {

    String requestLength = "0";

 
    if (bciTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnJerseyServiceMethodEntry called. nsFlowpathInstanceID= " 
                                                            + nsFlowpathInstanceID + ", thrdLocalFpActive= " 
                                                            + NDTransactionManager.getContext().getServiceMethodDepth() 
                                                            + ", threadLocalLogCompleteFlowPath= " 
                                                            + NDTransactionManager.getContext().isLogCompleteFlowPath() 
                                                            + ", threadTargetDepth= "                                                            
                                                            + NDTransactionManager.getContext().getTargetDepth()
                                                            + ", logNonNSFlowpath= "
                                                            + logNonNSFlowpath
                                                            + " entryMethodMaxDepth= "
                                                            + entryMethodMaxDepth 
                                                            + " threadID= " + Thread.currentThread().getId()
                                                            ); 
    if(!Server.InstrumentationBusy){
      return;
    }

   //Set the instrumentation level from the trace field of the header
   if(nsFlowpathInstanceID!=null && nsFlowpathInstanceID.contains("_") ){  
    String[] ndFlowpath = nsFlowpathInstanceID.split("_");     
      try {   
       if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)
       {      
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];       
          NDSysEx.setInstrLevelFromNVHeader(traceField);
       }               
      } catch (Exception ex) {
        if (getEnableBCIErrorlog() > 2) 
          NDListener.logBCIError(Server.TestRunIDValue,"initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);                       
      }
   }
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader); 
    
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth() )
    {
      if (bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
     //As for each service when Towserviceentry comes it triggered then requirement to clear the cache 
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {        
        resetAllThreadLocals();  
        resetSpecialLocals();
      }  
      NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_SERVICE);
      checkFPGenMode(URL, param);//Checking Fpmode.. whether we have to generate fp or not 
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength,BTHeader, null);
      
      tagResolverFromQueryParamResolver(param);
    } else { 
        //At depth =0, we should have started a new flow path but the flow path with
        //flowpathInstance was already being processed.
        long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();  //Flowpath age is calculated on the basis of cavEpochDiffTime 
        if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) { // a zero timestamp means the flowpath start time is not known
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = "
                + NDTransactionManager.getContext().getServiceMethodDepth()
                + ", Flowpath duration ("+fpCurrentAge+"ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + "ms)."
                + "been exceeded. So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(URL, param);  //Checking Fpmode.. whether we have to generate fp or not    
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader,null);
      }  else {
        if (bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = "
            + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", HeaderRecieved =" + nsFlowpathInstanceID
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath()
            );
        //Increment the depth counter of the running flowpath
        NDTransactionManager.getContext().setServiceMethodDepth( NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= "
            + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth() );
      }
    }
  
  }


  
  /**
   * The status code is reset to 0 before each decision so that a value from a previous flowpath on
   * this thread is not reused.
   */
  private static void checkFPGenMode(String uri, String parameters) {
    NDFlowpathGenerator.setTloclStatusCode(0);
    NDFlowpathGenerator.handleNewFlowpath(uri, parameters);
  }
 
  /**
   * Escapes the correlation id before it is stored in the context. Null stays null.
   */
  private static String replaceSpecialCharsToCoRelID(String correlationIdHeader) {
    if(null!= correlationIdHeader) {      
      if (fpTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before encoding special characters : " + correlationIdHeader);
      correlationIdHeader = Encoding.escapeHTMLForCorrID(correlationIdHeader);
      return correlationIdHeader;
    }else
      return null;
  }

  
  /**
   * Appends the flowpath topology details to the message held in a WebSphere log buffer.
   * @param WsByteBuffer buffer whose superclass holds the ByteBuffer field "oByteBuffer"
   */
  public static void updateWebSphereLogbackAccessLog(Object WsByteBuffer) {  
    try {

      if(getBCITrace() > 2)
      {    
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx:updateWebSphereLogbackAccessLog  method" + " called ....");
      }
      
      if(!NDAppLogHandler.validationNF()){            // Check if it valid to logFlowpathDetails and set the variables
        return ;
      }
     
      if(null == WsByteBuffer) {
        return; 
      }
      // The field is declared on the direct superclass, so a deeper hierarchy fails here with
      // NoSuchFieldException, which is caught below.
      Field oByteBufferField =  WsByteBuffer.getClass().getSuperclass().getDeclaredField("oByteBuffer");
      oByteBufferField.setAccessible(true);
  
      ByteBuffer oByteBuffer =  (ByteBuffer)oByteBufferField.get(WsByteBuffer);
      String orginalMessage;

     //Read the current message from the buffer
     byte[] data = oByteBuffer.array();
     StringBuilder originalMessageBuilder = new StringBuilder();
     // Reads remaining() bytes starting from array index 0, not from position(). Each byte becomes
     // one char, so non-ASCII text is not decoded.
     for(int i = 0; i < oByteBuffer.remaining() ; i++) {
       originalMessageBuilder.append( (char) data[i]);     
     }  
     orginalMessage =  originalMessageBuilder.toString();


   
   String logMessage = NDAppLogHandler.NF_TOPO_MSG;
   
   //Skip messages that already carry the topology details
   if(orginalMessage.toString().indexOf("[TOPO")!=-1)
     return;
   
   // The suffix holds trxId, first tier FP id, ND sid, NV sid and NV pid, separated by ":" and
   // closed with "]".
   logMessage = logMessage + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() +":" + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid()+ "]";

 
   orginalMessage = orginalMessage.trim(); //trimming to remove any space at begin and last
   orginalMessage = orginalMessage + logMessage;
   if(NDAppLogHandler.appendNewLineAtContainerLog)
     orginalMessage = orginalMessage + '\n';

    byte[] newByteArray = orginalMessage.getBytes();
    // The buffer cannot grow, so a message that would overflow is left untouched rather than cut
    // off.
    if(newByteArray.length > oByteBuffer.capacity()) {
      if (getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "updateWebSphereLogbackAccessLog", "new length is greater than buffer capacity ");
      return;
    }
    // The order clear, put, then flip leaves position at 0 and limit at the new length, so readers
    // see exactly the new message.
    oByteBuffer.clear();
    oByteBuffer.put(newByteArray);
    oByteBuffer.flip(); // Flip - Used to toggle between Read and Write mode.
            
 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "updateWebSphereLogbackAccessLog", "Exception in injecting TOPO FP in Websphere Log ", e);
    }
 
  }
                                                        // 2 - On at all levels;  3 - On at both levels

  
  public static String updateLoggerAccessLog(String message, String logMethod){
    
    NDSysEx.addLogInBuffer(message);
    
    // Only when NF validation passes is the message tagged and sent on. Otherwise it is returned
    // unchanged.
    if(!NDAppLogHandler.validationNF()){
      return message;
    }
    
    // A message already carrying a "[TOPO" tag is returned as is, so the key is never appended
    // twice.
    if( null != message && message.indexOf("[TOPO") != -1){
      return message;
    }
    try {
      
      // The key lists transaction id, first-tier flowpath id, ND session id, NV session id and NV
      // page id, separated by ':'.
      String nfKey = NDAppLogHandler.NF_TOPO_MSG+ NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId()
                                                                                      + ":"+NDTransactionManager.getNFContext().getFirstTierFPIDSys()
                                                                                      + ":"+NDTransactionManager.getNFContext().getNdSid() 
                                                                                      + ":"+NDTransactionManager.getNFContext().getNVSid() 
                                                                                      + ":"+NDTransactionManager.getNFContext().getNVPid() + "]";
      message = message.trim();
      message +=  nfKey;
       
      // Dump the message as JSON to the NF data dispatcher
      if(isStartDumpingNFData()){
          String jasonMessage = makejasonObjectOfMessage(message, logMethod);
          // Encoded as UTF-8, the charset NDNFDataDispatcher decodes with.
          byte[] byteArr  = jasonMessage.getBytes(java.nio.charset.StandardCharsets.UTF_8);
          int count = byteArr.length;
          if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"dumping NF Log Data................");
          }
          NDNFDataDispatcher.dumpData(byteArr, count);
          
      }
      
      // The newline is added after the JSON dump, so dumped data never carries it.
      if(NDAppLogHandler.appendNewLineAtContainerLog){
        message += '\n';
      }
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"in updateJettyLogbackAccessLog unable to update message for custom logger");
    }
    return message;
     
  }
  
  /**
   * Calls the no-arg method named statusLine on the response, then the no-arg method named
   * statusApI on its result. It returns 0 on a null response or on any reflection failure.
   */
  public static int getStatusCodeForApache(Object responseObject, String statusApI,String statusLine){
    Object responseStatusObject = null;
    int statusCode = 0;
    try{
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStatusCodeForApache--"+statusApI+"--"+ statusLine);
    }
  
    if(null != responseObject){
      Method method = responseObject.getClass().getMethod(statusLine);
      if(!method.isAccessible()){
         method.setAccessible(true);
       }
      responseStatusObject =  method.invoke(responseObject);
      statusCode = getStatusCode(responseStatusObject , statusApI);
    }
    }catch(Exception ex){
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "getStatusCodeForApache--"+statusApI+"--"+ statusLine , ex);
    }
    return statusCode;
  }
   
  public static int getStatusCode(Object responseStatusObject,String statusApI){
    int statusCode = 0;
    try{
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStatusCode method--"+statusApI);
    }
    if(responseStatusObject != null){
      Method method = responseStatusObject.getClass().getMethod( statusApI);
      if(!method.isAccessible()){
         method.setAccessible(true);
       }
      // The method must return an Integer. Any other type or a null result throws, is logged, and
      // gives 0.
      statusCode = (Integer)method.invoke(responseStatusObject);
    }
    }catch(Exception ex){
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "getStatusCodeFor--"+statusApI , ex);
    }
    return statusCode;
  }
  
  private static String makejasonObjectOfMessage(String message,String type){
    try{
       StringBuilder sb = new StringBuilder();
       // replacing " by %22
       if(message.indexOf("\"") != -1){
         message = message.replaceAll("\"", "%22");
       }
       
       //replacing \n by space
       if(message.indexOf("\n") != -1){
         message = message.replaceAll("\n", " ");
       }
     
       sb.append("{\"message\": \""+message+"\",");
       sb.append("\"type\": \""+type+"\",");
       // This replaces the shared static df, so any other user of df sees this pattern afterwards.
       df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
       String timestampAsString = df .format(new Date());
       // Each record ends with a trailing comma so that records can be joined one after another.
       sb.append("\"@timestamp\":\""+timestampAsString+"\"},");
       return sb.toString();
    }catch(Exception e){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unable to make jason for message in taranfer data from ND to NF"+e);
    }
    return message;
  }
  
  
  public static void initOnGenericEntryMethod(String genericServiceMethodFqm) throws Exception {
    if (bciTraceLevel > 2) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,
               "initOnNoParamEntryMethod called.  thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth()
                       + ", threadLocalLogCompleteFlowPath= " +  NDTransactionManager.getContext().isLogCompleteFlowPath()
                       + ", threadTargetDepth= " +   NDTransactionManager.getContext().getTargetDepth()
                       + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth
                       + " threadID= " + Thread.currentThread().getId());
     }
     
     // Nothing is tracked unless instrumentation is active.
     if(!Server.InstrumentationBusy) return;
    
    // Depth 0 means no flowpath is open on this thread, so thread-local state is reset and a new
    // flowpath begins.
    if (0 ==  NDTransactionManager.getContext().getServiceMethodDepth()) {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "New flow path starts with service method depth 0.");

      }
     
      NDTransactionManager.getContext().resetBTObj();
      NDTransactionManager.getContext().setReqQueueTime(-1L);
      // Thread locals are kept when the Undertow service entry is enabled.
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
        resetAllThreadLocals();
        NDSys.resetSpecialLocals();
      }
      NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_GENERIC);
      checkFPGenMode(NDClassTypeConfig.getPatternForGenericEntry(genericServiceMethodFqm), null);
      generateNewFlowpath(null, null, null, null, null);
    } else {
      // Kill old flow path if flowpath age has exceeded limit
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime) - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      // A timestamp of 0 means none was ever set, so age is not checked. Otherwise a flowpath
      // older than 300000 ms (5 min) is treated as stale, ended and replaced. A younger one is
      // treated as a nested entry and only its depth is raised.
      if (0 != NDTransactionManager.getContext().getFlowPathTimeStampInMS() && fpCurrentAge > fpMaxAllowedAgeInMS) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Warning: New flow path started with service method depth not 0. Depth = " + NDTransactionManager.getContext().getServiceMethodDepth()
                                                     + ", Flowpath duration (" +  fpCurrentAge + "ms) has exceeded max flow path age ("
                                                     + fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = "
                                                     + NDTransactionManager.getContext().getTrxId());
        terminateFlowPath();
        NDSys.resetSpecialLocals();
        checkFPGenMode(null, null);
        generateNewFlowpath(null, null, null, null, null);
      } else {
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Processing Old flowpath, Current depth = "
        		  + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount
                            + ", NDTransactionManager.getContext().tlTargetDepth=" +  NDTransactionManager.getContext().getTargetDepth()
                            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" +  NDTransactionManager.getContext().isLogCompleteFlowPath());
        }
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
        if (bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth()
                            + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
        }
      }
    }
  }
  
  
  private static void generateNewFlowpath(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader, String cavNVCookie) throws Exception {
    
    // The counter is not synchronized, so under concurrent threads it is approximate.
    totalNewFlowpathCount++;
    // On new flowpath, get and store current CPU time
    if (isCpuAtFlowpathLevel()) {
      checkAndGetFPCPUTime(false);
    }
    // On new flowpath, get and store current method break down time
    if (isMethodBreakDownAtFlowpathLevel()) {
      checkAndGetFPWaitTime(false);
      checkAndGetFPSyncTime(false);
    }
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,
              "generateNewFlowpath method called. Where fpID = " + nsFlowpathInstanceID  + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
    // Completeness and target depth are reset before the sampling decision, which may set them
    // again.
    NDTransactionManager.getContext().setLogCompleteFlowPath(false,BCIPctOption.NONE);
    NDTransactionManager.getContext().setTargetDepth(entryMethodMaxDepth);
    NDTransactionManager.getContext().setNonServiceMethodCount(0);
    NDTransactionManager.getContext().setServiceMethodCount(0);
    NDTransactionManager.getContext().resetSeqPfx();
    NDTransactionManager.getContext().resetSeqNum();
    NDTransactionManager.getContext().setFPHeaderDumped(false);
    handleNewFlowpathNonNS(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,cavNVCookie);
    
    if(null != NDTransactionManager.getContext().getBTObj()){
      String url = NDTransactionManager.getContext().getURL();
      if(null != url){
        // The parameters are appended only when a URL exists. A null parameter string would throw
        // here.
        url = url.concat("?").concat(NDTransactionManager.getContext().getURLParameters());
      }
      NDNetHavocMonitor.applyNetHavocInbound(NDNetHavocMonitor.HavocType.InBoundService_Failure, NDTransactionManager.getContext().getBTObj().getBtName(), url);
    }
    
    NDTransactionManager.getContext().setThreadId(Thread.currentThread().getId());
    NDTransactionManager.getContext().setThreadName(Thread.currentThread().getName());
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Processing for New flowpath completed. where flowpathInstanceID = " + 
      		NDTransactionManager.getContext().getTrxId()
                        + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
  }
  
  
  private static void generateNewFlowpathForRedirectionCase(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    
    totalNewFlowpathCount++;
    // On new flowpath, get and store current CPU time
    if (isCpuAtFlowpathLevel()) {
      checkAndGetFPCPUTime(false);
    }
    // On new flowpath, get and store current method break down time
    if (isMethodBreakDownAtFlowpathLevel()) {
      checkAndGetFPWaitTime(false);
      checkAndGetFPSyncTime(false);
    }
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"generateNewFlowpathForRedirectionCase method called. Where fpID = " + nsFlowpathInstanceID
                                                                                           + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
   
    // Unlike the normal path, this one keeps the current completeness flag and target depth across
    // the redirect.
    NDTransactionManager.getContext().setNonServiceMethodCount(0);
    NDTransactionManager.getContext().setServiceMethodCount(0);
    NDTransactionManager.getContext().resetSeqPfx();
    NDTransactionManager.getContext().resetSeqNum();
    NDTransactionManager.getContext().setFPHeaderDumped(false);
    handleNewFlowpathNonNSForRedirectionCase(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader);
    
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Processing for New flowpath completed. where flowpathInstanceID = " + NDTransactionManager.getContext().getTrxId()
                            + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
  }  
  


  // Decides whether CPU time is to be measured at flowpath level
  public static boolean isCpuAtFlowpathLevel() {
    // Levels 1 and 3 measure at flowpath level and levels 2 and 3 at method level, so 3 turns both
    // on. Any other value turns both off.
    if (enableCpuTime != 1 && enableCpuTime != 3) {
      return false;
    }
    return true;
  }

  // Decides whether CPU time is to be measured at every method within flowpath
  public static boolean isCpuAtMethodLevel() {
    if (enableCpuTime != 2 && enableCpuTime != 3) {
      return false;
    }
    return true;
  }

  // Decides whether method break down is to be measured at flowpath level
  public static boolean isMethodBreakDownAtFlowpathLevel() {
    if (enableMethodBreakDownTime != 1 && enableMethodBreakDownTime != 3) {
      return false;
    }
    return true;
  }

  // Decides whether method break down is to be measured at every method within flowpath
  public static boolean isMethodBreakDownAtMethodLevel() {
    if (enableMethodBreakDownTime != 2 && enableMethodBreakDownTime != 3) {
      return false;
    }
    return true;
  }
    
  private static void handleNewFlowpathNonNS(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader,String cavNVCookie){
    
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"handleNewFlowpathNonNS method called.");
    }
    
    long prevFPStartTime = 0L;
    boolean flagSesInstr = false;
    boolean flagSesExpire = false;
    int totalFPCountInSession = 0;
    
    if(null == cavNVCookie){
      NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
    } else {
      try {
        // A comma means the cookie is not in the expected single-record format, so the session
        // falls back to the current transaction id instead of being parsed.
        if (cavNVCookie.contains(",")) {
          if (bciTraceLevel > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNs", "Invalid format for cavNVCookie - " + cavNVCookie);
          }
          NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
        } else {
          // The cookie is read as dash-separated fields: index 0 is the session id, 2 the previous
          // flowpath start time, 3 the instrumented flag ("1" means instrumented), 6 the flowpath
          // count in the session and 10 an optional trace field. A cookie with fewer than 7 fields
          // throws here and falls to the outer catch, which starts a fresh session id from the
          // current transaction id.
          String tmpStr[] = cavNVCookie.split("-");
          String ndSessionId = tmpStr[0].trim();
          // A blank session id also falls back to the transaction id, so the context never holds
          // an empty session id.
          NDTransactionManager.getContext().setNdSid("".equals(ndSessionId.trim()) ? NDTransactionManager.getContext().getTrxId() : ndSessionId);
          
          // Start time of the previous flowpath of this session
          prevFPStartTime = Long.parseLong(tmpStr[2].trim());
          flagSesInstr = "1".equals(tmpStr[3].trim());
          long idleTime = (System.currentTimeMillis() - Server.cavEpochDiffTime) - prevFPStartTime;
          totalFPCountInSession = Integer.parseInt(tmpStr[6].trim());
          // A timeout of 0 disables idle expiry. An expired session gets a new id, its count
          // restarts at 0 and the cookie is dropped, so the percentage logic below treats it as a
          // new session.
          if (idleTime > NDSys.ndSessionIdleTimeOutSecs && NDSys.ndSessionIdleTimeOutSecs != 0) {
            NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
            flagSesExpire = true;
            totalFPCountInSession = 0;
            cavNVCookie = null;
          }
          // A limit of 0 disables this check. Reaching the limit restarts the session the same way
          // idle expiry does, e.g. with a limit of 50 and a count of 50, the stored count goes
          // back to 1.
          if(totalFPCountInSession >= NDSys.getMaxFPCountInSession() && 0 != NDSys.getMaxFPCountInSession()){
            NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
            flagSesExpire = true;
            totalFPCountInSession = 0;
            cavNVCookie = null;
          }
          // The stored count includes the current flowpath, so a cookie count of 4 becomes 5.
          NDTransactionManager.getContext().setNDSessionFPCount(totalFPCountInSession+1);
          
          // Optional trace field of the cookie sets the instrumentation level
          try {
            // The trace field is optional, so only cookies with at least 11 fields have one. Its
            // part before the first ':' sets the instrumentation level. Its own catch keeps a bad
            // trace field from discarding the session already parsed.
            if (tmpStr.length > 10) {
              String traceField = tmpStr[10].trim();
              String[] traceNLog = traceField.split(":");
              NDTransactionManager.getContext().setTraceField(traceNLog[0]);
              NDSysEx.setInstrLevelFromNVHeader(traceNLog[0]);
      
            }
          } catch (Exception e) {
            if (getEnableBCIErrorlog() > 2) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNS", "Exception in checking Request Response flag in cavNVcooke", e);
            }
          }
        }
      } catch (Exception ex) {
        // Logging of corrupt cookies is capped at 100 entries so that a flood of bad cookies
        // cannot flood the log. The fallback to a new session id still happens every time.
        if (bciTraceLevel > 0 && coookiecorruptCount < 100) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNs",
                  "Exception in parsing cavNVCookie from request. Cooke :" + cavNVCookie, ex);
          coookiecorruptCount += 1;
        }
        NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
      }
    }
    
    
    // The flowpath id "f" (any case) marks a synthetic monitor request. Its first-tier id becomes
    // the current transaction id with the marker appended.
    if("f".equalsIgnoreCase(nsFlowpathInstanceID)){
      
      NDTransactionManager.getContext().setSyntheticMonitor(true);     
      String currFP=NDTransactionManager.getContext().getTrxId();
      NDTransactionManager.getContext().setFirstTierFPIDSys(currFP + nsFlowpathInstanceID);
      // A forced flowpath is made complete and its header written straight away. The early return
      // skips the percentage sampling below.
      if(checkFpIsForcedForComplete(nsFlowpathInstanceID)) {
        
        makeCompleteFlowpath(BCIPctOption.FORCEFUL);
        NDTransactionManager.getContext().resetSeqNum();
        setFlowPathInstanceId(currFP);
        NDTransactionManager.getContext().setFlowPathTimeStampInMS((System.currentTimeMillis() - Server.cavEpochDiffTime));
        NDFlowpathGenerator.setFPHeaderValues((currFP+":::"), httpMethod, requestLength, BTHeader);
        
        return;
      }
      // From here on a synthetic flowpath is sampled under its own transaction id, not under the
      // marker.
      nsFlowpathInstanceID=currFP;
      
    }
   
    // An exact 100 instruments everything, a value strictly between 0 and 100 samples by session,
    // and anything else, including 0 or negative values, excludes everything.
    if (100.0 == NDSys.bciInstrSessionPctVal) {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where bciInstrSessionPctVal= " + NDSys.bciInstrSessionPctVal);
      }
      // All flow paths should be instrumented
      handleIncludedFlowPaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.PERCENT100);
    } else if (0.0 < (NDSys.bciInstrSessionPctVal) && 100.0 > (NDSys.bciInstrSessionPctVal)) {	  
      // An instrumented session that has expired is sampled again as a new session. One that is
      // still live keeps being instrumented.
      if (flagSesInstr) {
        if (flagSesExpire) {
          if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is instrumented and expired " + NDSys.bciInstrSessionPctVal);
          }
          handleIncludeAndExcludeCase(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader);
        } else {
          // Instrument this flowpath too
          if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is instrumented " + NDSys.bciInstrSessionPctVal);
          }
          handleIncludedFlowPaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.NVREQ);
        }
      }else if (null == cavNVCookie) {
        // New or expired session: include or exclude it according to bciInstrSessionPctVal
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is instrumented and expired " + NDSys.bciInstrSessionPctVal);
        }
        handleIncludeAndExcludeCase(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader);
      }else {
        // Session is not instrumented, so this flowpath is excluded too
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is not instrumented" + NDSys.bciInstrSessionPctVal);
        }
        handleExcludedFlowpaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.EXCULED);
      }
    } else {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where bciInstrSessionPctVal= " + NDSys.bciInstrSessionPctVal);
      }
      // No flow paths should be instrumented
     handleExcludedFlowpaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.EXCULED);
    }
  }
  
  public static boolean isKthBitSet(int trcData, int k) {
    try {
      // k is 1-based: k = 1 tests the lowest bit, e.g. trcData 5 (binary 101) with k = 3 is true.
      // Java masks the shift count, so k = 0 or k > 32 does not throw.
      if (((trcData >> (k - 1)) & 1) == 1)
        return true;
    } catch (Exception e) {
      if (getEnableBCIErrorlog() > 2) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "isKthBitSet", "Exception in checking cavNVCooke bit", e);
      }
    }
 
    return false;
  }
	
	/**
	 * Selects between the include and exclude paths based on whether complete flowpath logging was
	 * already chosen for this thread's context.
	 */
	private static void handleNewFlowpathNonNSForRedirectionCase(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader)
	{


          if (bciTraceLevel > 2 ) {
		        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleNewFlowpathNonNSForRedirectionCase method called.");
		   }

		//already previously included
		if (NDTransactionManager.getContext().isLogCompleteFlowPath())
		{
            if (bciTraceLevel > 2 ) {
			        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
			        }
			handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.INCLUDE);	
		}
		else
		{
			if (bciTraceLevel > 2 ) {
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
			}

			//not previously included
			handleExcludedFlowpaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.EXCULED);
		}	
	
	}

  private static void handleExcludedFlowpaths(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader, BCIPctOption bciPctOption) {
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleExcludedFlowpaths called." + "nsFlowpathInstanceID= " + nsFlowpathInstanceID);
    }
    // Excluded flowpaths are still logged at depth 1 when level-one logging, forced chain mode or
    // a synthetic monitor applies. Only otherwise is the flowpath fully dropped.
    if (logLevelOneFpMethod || enableForcedFlowpathChainMode > 0 || NDTransactionManager.getContext().isSyntheticMonitor()) {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since logLevelOneFpMethod = " + logLevelOneFpMethod + " targetLocalDepth= " + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
      }

      enableL1Flowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    } else {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleExcludedFlowpaths called." + "nsFlowpathInstanceID= " + nsFlowpathInstanceID);
      }

      NDTransactionManager.getContext().setLogCompleteFlowPath(false, bciPctOption);
      NDTransactionManager.getContext().setTargetDepth(0);

      NDTransactionManager.getContext().resetBTObj();
      // With logging disabled, no ids are generated and only the service method depth is advanced,
      // matching the increment done at the end of the non-NS path.
      if (NDSettings.ndGLCS.isLoggingEnabled()) {
        checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
      }
      else {
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
      }
    }
  }

  private static void enableL1Flowpath(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    NDTransactionManager.getContext().setLogCompleteFlowPath(false, BCIPctOption.LEVELONE);
    NDTransactionManager.getContext().setTargetDepth(1);
    checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
  }

	private static void handleIncludeAndExcludeCase(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader)
	{

		// Math.random() is scaled to an integer 0..9999 and then divided by 100, so the draw has
		// two decimals in the range 0.00..99.99. Example: 0.73456 gives 7345 and then 73.45. With
		// bciInstrSessionPctVal at 100 every flowpath is included, and with 0 only a draw of
		// exactly 0.00 is included.
		float curRandomNumber =(int)( Math.random()*10000) / 100f;

		if (curRandomNumber <= bciInstrSessionPctVal)
		{
			//include this percetage of flowpaths
			handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.INCLUDE);	
		}
		else
		{
			//dont log this flowpath
			handleExcludedFlowpaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.EXCULED);
		}	
	}

  /*
   * This function sets the flag tl to true and target depth to entryMethodMaxDepth
   */
  private static void handleIncludedFlowPaths(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader, BCIPctOption bciPctOption) {
    if (bciTraceLevel > 2 ) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIncludedFlowPaths called. nsFlowpathInstanceID= " + nsFlowpathInstanceID +
          " Since all urls needed to be in included list so making NDTransactionManager.getContext().tlLogCompleteFlowPath and tlLogServiceMethod are set to true." +
          NDTransactionManager.getContext().isLogCompleteFlowPath() 
          + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth());
    }

    NDTransactionManager.getContext().setLogCompleteFlowPath(true, bciPctOption);
    NDTransactionManager.getContext().setTargetDepth(entryMethodMaxDepth);

    checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
  }

  //called when flowpath is detected
  private static void checkAndSetFlowpathInstanceIDS(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. nsFlowpathInstanceID= " + nsFlowpathInstanceID);
    }
    if (nsFlowpathInstanceID != null) {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. Here nsFlowpathInstanceID= " + nsFlowpathInstanceID);
      }

      //ns client is involved case
      handleAndSetFPInstanceIDForNSUrl(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    } 
    else {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. No NS headers found so generating BCI IDs.");
      }
      //normal case with apache dont handle new client
      handleAndSetFPInstcanceIDForNonNSUrl(httpMethod, requestLength, BTHeader);
    }
  }

  /* This function sets following values using nsFlowpathInstanceID received in the header
   * 1. seqPfx
   * 2. firstTierFPID
   * 3. trxID
   * 4. timeStamp
   */
  private static void handleAndSetFPInstanceIDForNSUrl(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    try {
    
      if (bciTraceLevel > 2 ) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID);
      }
      if (nsFlowpathInstanceID.indexOf("_") == -1) {
        if (bciTraceLevel > 2 ) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID);
        }
        //flow path call from chain mode
        setFlowPathInstanceId(nsFlowpathInstanceID);
        NDTransactionManager.getContext().setFlowPathTimeStampInMS(System.currentTimeMillis() - Server.cavEpochDiffTime);
        
        // No seqPfx and seqNum so Setting no delimeter in last two positions
        NDFlowpathGenerator.setFPHeaderValues(nsFlowpathInstanceID + ":::", httpMethod, requestLength, BTHeader);
      }
      else {  
        if (bciTraceLevel > 2 ) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", So it has tier callout information.");
        }
        
        // Header fields are positional and use the RequestHeaderFieldsEnum indexes. Field 0 is the
        // first tier id, 1 the transaction id and 2 the sequence prefix. Fields 3 to 8 (backend,
        // start time, trace, tier, server, instance) are present only in the full form.
        String[] trxComp = nsFlowpathInstanceID.split("_"); 
       
        if (getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | handleAndSetFPInstanceIDForNSUrl  value of header coming " + Arrays.toString(trxComp));
                
        // With three or more fields the sequence prefix comes from index 2 and the first tier id
        // from index 0. With exactly two fields the transaction id at index 1 is used as the
        // prefix instead.
        if(trxComp.length > 2) {
         NDTransactionManager.getContext().setSeqPfx(trxComp[RequestHeaderFieldsEnum.HEADER_SEQPREFIX_NUM_INDEX.value]);

          String firstFP = trxComp[RequestHeaderFieldsEnum.HEADER_FIRSTTIER_TRANSACTION_ID_INDEX.value];

          // "NA" marks that no first tier id exists, so an empty id is stored instead of the
          // literal text.
          if (firstFP.equals("NA")) {
            NDTransactionManager.getContext().setFirstTierFPIDSys("");
          }
          else {
            NDTransactionManager.getContext().setFirstTierFPIDSys(firstFP);
          }
          
          if(checkFpIsForcedForComplete(firstFP))
            makeCompleteFlowpath(BCIPctOption.FORCEFUL);
        } 
        else {
          // The single-field case cannot reach here, because a value with no "_" takes the chain
          // mode branch above.
          NDTransactionManager.getContext().setSeqPfx(trxComp[RequestHeaderFieldsEnum.HEADER_TRANSACTION_ID_INDEX.value]);
        }
        
        NDTransactionManager.getContext().resetSeqNum();
        
        if(NDTransactionManager.getContext().getFlowpathType() == 4)
          NDTransactionManager.getContext().resetTrxId();
        
        setFlowPathInstanceId(NDTransactionManager.getContext().getTrxId());
        
        
        NDTransactionManager.getContext().setFlowPathTimeStampInMS(System.currentTimeMillis() - Server.cavEpochDiffTime);

        String fpSequence;

        // fpSequence always has four ':'-separated slots: own trxId, first tier id, caller
        // transaction id, and an empty last slot. When the first tier is "NA" it shifts to
        // trxId:callerTrxId:: with the first tier slot dropped.
        if (!trxComp[RequestHeaderFieldsEnum.HEADER_FIRSTTIER_TRANSACTION_ID_INDEX.value].equals("NA")) {
            fpSequence = (NDTransactionManager.getContext().getTrxId()) + (":") + trxComp[RequestHeaderFieldsEnum.HEADER_FIRSTTIER_TRANSACTION_ID_INDEX.value] + (":") + trxComp[RequestHeaderFieldsEnum.HEADER_TRANSACTION_ID_INDEX.value] + (":");
        } else {
            fpSequence = (NDTransactionManager.getContext().getTrxId()) + (":") + trxComp[RequestHeaderFieldsEnum.HEADER_TRANSACTION_ID_INDEX.value] + (":") + (":");
        }
        //dump the 91 record only if it has not been dumped already
        if (trxComp.length >= RequestHeaderFieldsEnum.HEADER_TOTAL_FIELDS.value) {
          String backendNameKeyFor91 = trxComp[RequestHeaderFieldsEnum.HEADER_BACKENDNAME_INDEX.value] + trxComp[RequestHeaderFieldsEnum.HEADER_TIERNAME_INDEX.value] + trxComp[RequestHeaderFieldsEnum.HEADER_SERVERNAME_INDEX.value] + trxComp[RequestHeaderFieldsEnum.HEADER_INSTANCENAME_INDEX.value];
          if (bciTraceLevel> 2 ) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | handleAndSetFPInstanceIDForNSUrl : backendNameKeyFor91 created : " + backendNameKeyFor91);
          
          // Only the hash of the joined names is stored, so two different name combinations with
          // the same hashCode share one entry and the second is never dumped. Joining without a
          // separator also lets "ab"+"c" and "a"+"bc" give the same key.
          String hashcodeOfBackendRecordKey = backendNameKeyFor91.hashCode()+"";
          // Set.add returns false for a key already present, so each backend/tier/server/instance
          // combination is dumped once per JVM. The shared HashSet is not synchronized.
          if (hashcodeOfBackendRecordKey != null && dump91RecordSet.add(hashcodeOfBackendRecordKey)) {
              String backendname = trxComp[RequestHeaderFieldsEnum.HEADER_BACKENDNAME_INDEX.value];
              String decodedBackendName = Decoding.decodeForTierCalls(backendname);
              String decodedPrevTierName = Decoding.decodeForTierCalls(trxComp[RequestHeaderFieldsEnum.HEADER_TIERNAME_INDEX.value]);
              String decodedPrevServerName = Decoding.decodeForTierCalls(trxComp[RequestHeaderFieldsEnum.HEADER_SERVERNAME_INDEX.value]);
              String decodedPrevInstanceName = Decoding.decodeForTierCalls(trxComp[RequestHeaderFieldsEnum.HEADER_INSTANCENAME_INDEX.value]);
             
              NDFlowpathGenerator.dump91Record(decodedBackendName, decodedPrevTierName, decodedPrevServerName, decodedPrevInstanceName);
          }
        }

        NDFlowpathGenerator.setFPHeaderValues(fpSequence, httpMethod, requestLength, BTHeader);
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleAndSetFPInstanceIDForNSUrl", "Exception occured in handleAndSetFPInstanceIDForNSUrl :", e);
    }
  }
    
  /*
   * This function handles the case of normal url not involving NS and sets
   * testRunNumber, firstTierFPID, trxID and timeStamp
   */
  // called when non ns and non redirection request
  private static void handleAndSetFPInstcanceIDForNonNSUrl(String httpMethod, String requestLength, String BTHeader) {
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setTrxIDForNonNSUrl called. No headers found");
    }
  
    NDTransactionManager.getContext().setTestRunNumber(currentTestRun);
    NDTransactionManager.getContext().setTestRunNumberNF(currentTestRun);

    // For flowpath type 4, the previous trxId with an 'f' appended becomes the first tier id
    // before a fresh trxId is taken. The order matters: resetting first would lose the old id.
    if(NDTransactionManager.getContext().getFlowpathType() == 4) {
      NDTransactionManager.getContext().setFirstTierFPIDSys(NDTransactionManager.getContext().getTrxId() + 'f');
      
      // Resetting trx id
      NDTransactionManager.getContext().resetTrxId();
    }

    NDTransactionManager.getContext().setTrxId(NDTransactionManager.getContext().getTrxId());

    //get time stamp to set in thread memory
    NDTransactionManager.getContext().setFlowPathTimeStampInMS(System.currentTimeMillis() - Server.cavEpochDiffTime);

    NDFlowpathGenerator.setFPHeaderValues(NDTransactionManager.getContext().getTrxId() + ":::", httpMethod, requestLength, BTHeader);
    
    // Hotspot headers are applied only when thread sampling is on and the summary report option is
    // enabled. Mode 1 pushes and mode 2 pulls; any other value does nothing.
    if((NDSettings.ndASSettings.getThreadSampleInterval() > 0) && NDSettings.ndASSettings.isASEnableFPInSummaryReport()) {
      if(1 == NDSettings.ndASSettings.getEnableFPInSummaryReport())
        applyPushingHeadersForHotspots(NDTransactionManager.getContext().getTrxId(), 1);
      else if(2 == NDSettings.ndASSettings.getEnableFPInSummaryReport())
        applyPullingHeadersForHotspots(NDTransactionManager.getContext().getTrxId(), 1);
    }
    NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
  }

	
  
  /**
   * Writes only the raw message followed by newline, with no level or timestamp, so records stay
   * in plain line format.
   */
  static class MyFormatter extends Formatter 
  {
      @Override
  	public String format(LogRecord record) 
      {
          return (record.getMessage() + newline);
      }
  }

  private static void cleanupFiles(String folder)
  {
    File dir = new File(folder);
    
    if (dir.isDirectory()) {
      FileFilter filter = new FileFilter()
      {
        public boolean accept(File file) {
          
          if (file.isFile() && (!file.isDirectory())) {
            String filename = file.getName();
            
            // Files matching netdiagout* are deleted except netdiagout_0*, which the new
            // FileHandler has just opened as generation 0. Rotated files from earlier runs are
            // removed.
            if ((filename.startsWith("netdiagout")) && (!filename.startsWith("netdiagout_0"))) {
              return true;
            }
            return false;
          }
          
          return false;
        }
      };
      // listFiles returns null if the directory cannot be read, which would throw in the loop
      // below.
      File[] fileNames = dir.listFiles(filter);
      
      for (File file : fileNames) {
        file.delete();
      }
    }
  }

  public static void setDataDir(String dataDir, int filesize, int rot_count)
  {
    data_dir = dataDir;
    try
    {
      // %g is replaced by the FileHandler with the rotation generation number. rot_count files of
      // up to filesize bytes each are kept.
      fh = new FileHandler(data_dir + "/netdiagout_%g.txt", filesize, rot_count);
      fh.setFormatter(new MyFormatter());
      
      cleanupFiles(dataDir);
      
      setFileSystemFlag(true);
    } 
    catch (FileNotFoundException e) {}
    catch (IOException e) {}
    finally
    {
      RuntimeMXBean rMxb = ManagementFactory.getRuntimeMXBean();
      String jvmRec = "6," + jvmUUid.toString() + ",JVM:" + rMxb.getName();
      
      dumpRecMetaData(jvmRec);
    }
  }
  
  /**
   * These flags are read and written under the class lock so that other threads see updates.
   */
  public static synchronized boolean isAutoSensorUpgradationAtRunTime()
  {
      return autoSensorUpgradationAtRunTime;
  }
  
  public static synchronized void setAutoSensorUpgradationAtRunTime(boolean autoSensorUpgradationAtRunTime)
  {
      NDSys.autoSensorUpgradationAtRunTime = autoSensorUpgradationAtRunTime;
  }
  
  public static synchronized boolean isRunTimeUpgradationProgress()
  {
      return runTimeUpgradationProgress;
  }
  
  public static synchronized void setRunTimeUpgradationProgress(boolean runTimeUpgradationProgress)
  {
      NDSys.runTimeUpgradationProgress = runTimeUpgradationProgress;
  }
  
  public void setServerNameAndPortForDataConn( String ndaIP, 
		  									   int ndaPort,
		  									   String serverHost,
                                               int port,
                                               String ndlHost,
                                               int bciPort,
                                               String appName,
                                               int app_id,
                                               String serverName,
                                               int serverId,
                                               String tierName,
                                               int tierID) {
    NDAIP = ndaIP;
    NDAPORT = ndaPort;
    NDCIP = serverHost;
    NDCPORT = port;
    NDLHOST = ndlHost;
    BCIPORT = bciPort;
    AppName = appName;
    AppID = app_id;
    AppServerName = serverName;
    AppServerID = serverId;
    TierName = tierName;
    TierID = tierID;

    EncodedTierName = Encoding.encodeForTierCalls(TierName);		// Encoded Tier Name for URL
    EncodedAppServerName = Encoding.encodeForTierCalls(AppServerName);	// Encoded Server Name for URL
    EncodedAppName = Encoding.encodeForTierCalls(AppName);
    tierIndex = TierID;
    serverIndex = AppServerID;
    appIndex = AppID;
    startMsg = "appName=" + AppName + ";appID=" + AppID + ";ndAppServerID=" + AppServerID + ";ndAppServerHost="
      + AppServerName + ";tierName=" + TierName + ";tierID=" + TierID + ";NDCollectorIP="
      + NDCIP + ";NDCollectorPort=" + NDCPORT + ";testIdx=" + Server.TestRunIDValue +";" + '\n';
      

    strStartMsg = "nd_data_msg_req:" + startMsg;
    
    strStartMsgForAppLog = "app_log_data_req:" + startMsg;
    
    // Throws NumberFormatException if the test run ID is not a decimal long, and that stops all
    // the connection setup below.
    currentTestRun = Long.parseLong(Server.TestRunIDValue);
    
    // Base ID with bit 62 set; DCID's low 4 bits go to bits 56-59 and AppID's low 10 bits to bits
    // 46-55. For example, DCID=0 and AppID=5 give 0x4000000000000000 + (5 << 46) =
    // 0x4001400000000000. The int shift on DCID is done before widening to long.
    flowPathInstanceInitialID = 4611686018427387904L + ((DCID & 0x0F) << 56) + (((long)(AppID & 0x03FF)) << 46 );
    
    // The defaults are reapplied here so that masks set by an earlier call do not carry over when
    // no override is configured.
    timeStampMask = 0x0000003F_FFFFFFFFL;
    
    seqNoDigits = 8;								   
    seqNumMask =  0x000000FFL;
    
    // Runs after the defaults so that a configured mask string replaces all four values, including
    // the DCID/AppID-derived initial ID.
    if( ! "NA".equalsIgnoreCase(Server.ndFlowpathMasks) ) {
    	handleFPMasksForFlowpathGen(false, "");
    }
    
    tierServerAppString = tierIndex + "," + serverIndex + "," + appIndex;
    
    totalNewFlowpathCount = 0;
      
    // Target choice: with both agent IP and port set, connect to the agent. With only an agent
    // port, connect to the agent on loopback. Otherwise connect straight to the collector.
    if(NDAIP.equals("NA") || NDAPORT == 0) {
      //Set No ND Agent was Started    	  
      if(NDAIP.equals("NA") && NDAPORT != 0) {
        CONNECTIP = "127.0.0.1";
        CONNECTPORT = NDAPORT;
      }
      else {
    	CONNECTIP = NDCIP;
        CONNECTPORT = NDCPORT;
      }
    } else {
    	CONNECTIP = NDAIP;
    	CONNECTPORT = NDAPORT;
    }
    
    if(bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to Connect with IP = "+CONNECTIP+" CONNECTport = "+CONNECTPORT);
    
    if(dumpSocketOption) {
      // The instrumentation_profile reply is sent only when the profile was not judged unchanged.
      // The start_instrumentation reply is always sent, before the data connection is attempted.
      if(!Server.sameLmdNameSizeOfInstProfileFlag){
        Server.sendOutput("nd_control_rep:action=instrumentation_profile;status="+Server.statusValue+";result=Ok"+'\n');
        NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=instrumentation_profile;status="+Server.statusValue+";result=Ok"+'\n', "");
      }
      Server.sendOutput("nd_control_rep:action=start_instrumentation;status="+Server.statusValue+";result=Ok;" + '\n');
      NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=start_instrumentation;status="+Server.statusValue+";result=Ok;" + '\n', "");
      // This returns true once the dispatcher thread has started, not once a socket is connected.
      // The follow-up records and connections below therefore run even if the dispatcher later
      // fails to connect.
      boolean conScces=initiateDataConnection();
      if(bciTraceLevel > 1)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data connection started with =====CONNECTIP= "+CONNECTIP+" CONNECTPORT"+CONNECTPORT);
      
      if(conScces)
      {
        dumpNewConnectionRecord();
        checkAndStartAppLogConnection();
        checkAndStartAutoSensor();
        checkAndStartDynamicDiagnostics();
        // Cleared only on a successful start, so a failed start leaves the runtime-start flag set.
        NDListener.startInstrAtRunTime = false;
        if(bciTraceLevel > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Making startInstrumentation flag to false.");
        }
        try
        {
          // A failure while sending metadata is logged and does not stop the tag and attribute
          // records below.
          sendMetaDataToNDCollector();
        }
        catch(Exception e)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setServerNameAndPortForDataConn", "Exception occured in sendMetaDataToNDCollector :", e);
        }

        // Tag attributes related changes
        if(NDBCISettings.getTags() != "{}")
          NDFlowpathGenerator.dumpConnectionTimeRecForTags();

        if(NDBCISettings.getAttributes() != "{}")
          NDFlowpathGenerator.dumpConnectionTimeRecForAttributes();
      }
      else
      {
        if(bciTraceLevel > 0){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to establish DataConnection with NDCollector whose IP="+CONNECTIP+" PORT="+CONNECTPORT);
        }
         Server.sendOutput("nd_control_rep:action=start_instrumentation;status="+Server.statusValue+";result=Error<Unable to establish DataConnection with NDCollector whose IP="+CONNECTIP+" PORT="+CONNECTPORT+'\n');
      }
    } // end dumpSocketOption is true
    
  }
  
  
  public static void handleFPMasksForFlowpathGen( boolean isRunTime, String strKeywordValue ) {
	  try {
			// At runtime the new keyword value is stored globally first, so the parse below always
			// reads Server.ndFlowpathMasks.
			if(isRunTime)
				Server.ndFlowpathMasks = strKeywordValue;
			
			// Four fields separated by %20: initial ID, timestamp mask, sequence digits, sequence mask
			String allFields[] = Server.ndFlowpathMasks.split("%20");
	
		    NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleFPMasksForFlowpathGen",  "Recieved flowpath Masks " +  Server.ndFlowpathMasks + " before  flowpath masks set, Initial ID " + flowPathInstanceInitialID + 
		    	  			   " timestampMask " +timeStampMask + " seqNo Digits " + seqNoDigits + " seq No. Masks " + seqNumMask);
	
			if(allFields.length != 4) {
			    NDListener.logBCIError(Server.TestRunIDValue, "Not able to set FlowpathMasks for geerating flowpath. Invalid number of fields  : "+  Server.ndFlowpathMasks);			
			}
			
			// The four fields are decoded even after the length check has failed. Fewer than four
			// fields throws ArrayIndexOutOfBoundsException, which the catch logs. Any fields
			// beyond four are ignored. Long.decode accepts "0x", "#" and leading-zero octal forms.
			flowPathInstanceInitialID = Long.decode(allFields[0].toString());
			timeStampMask = Long.decode(allFields[1].toString());
			seqNoDigits = Long.decode(allFields[2].toString());
			seqNumMask = Long.decode(allFields[3].toString());

			NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleFPMasksForFlowpathGen",  "After flowmasks set, Initial ID " + flowPathInstanceInitialID + 
					   " timestampMask " +timeStampMask + " seqNo Digits " + seqNoDigits + " seq No. Masks " + seqNumMask + " isRunTime "+isRunTime);
	  } catch(Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue, "Not able to set FlowpathMasks for geerating flowpath. Invalid number of fields  : "+  Server.ndFlowpathMasks);
	  }
  }
  
  public static String getStartMsg() {
	  return startMsg;
  }
 
  /*
  * Starts AppLog Connection with NDCollector
   */
  public void checkAndStartAppLogConnection() {
    
	  if(!NDSettings.ndGLCS.isLoggingEnabled()) {
		  NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "checkAndStartAppLogConnection",  "AppLog connection is not started as it is disabled. Logging flag: "+NDSettings.ndGLCS.isLoggingEnabled());
		  return;
	  }
	  
      appLogCon = startNDAppLogConnection();

      
      if(!appLogCon){
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "checkAndStartAppLogConnection", "AppLog connection Could not established with NDCollector. Where NDCollector IP=" + CONNECTIP + ", NDCollector Port=" +CONNECTPORT);
        // Logging was enabled at the method's start, so the error reply is sent whenever the
        // connection fails.
        Server.sendOutput("nd_control_rep:action=start_instrumentation;status=" + Server.statusValue + ";result=Error<Unable to establish appLogConnection with NDCollector whose IP=" + CONNECTIP + " PORT=" + CONNECTPORT + '\n');
      }
    
  }

  /* Starts the AutoSensor/Monitor thread */
  public static synchronized boolean checkAndStartAutoSensor() {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting AutoSensor/Monitor Thread. ASSample Interval = " + NDSettings.ndASSettings.getThreadSampleInterval());
    startAutoSensor();
    return true;
  }
  
  /*
  * Setters storing the values received from the Server class
   */

  public static  void setEnableUntrustedCertificate( int installUntrustedCertificateValue){
    enableUntrustedCertificate = installUntrustedCertificateValue;
  }
  public static int getEnableUntrustedCertificate(){
    return enableUntrustedCertificate;
  }
  
   public static  void setBufferSize(String bufSize){
    // The value is in kilobytes. For example, "64" gives 65536 bytes. Non-numeric input throws
    // NumberFormatException. The default is 128 KB.
    bufferSize = Integer.parseInt(bufSize) * 1024;
  }
  
  public static  void setFileSystemFlag(boolean flag){
     fileSystemEnable = flag;
   }
   
   public static  void setDumpOnSocketFlag(boolean flag){
     // The argument is ignored, so dump-on-socket always stays enabled.
     bci_dumpOnSocket_enabled = true;
   }
   
   public static  void setInstrLevel(String strInstrLevel){
     instrLevel = Integer.parseInt(strInstrLevel);
   }
   
   public static  void setInstrCpuTime(String strInstrCpuTime){
     instrCpuTime = Integer.parseInt(strInstrCpuTime);
   }
   
   public static  void setDumpSQLQuery(String strDumpSqlQuery){
     dumpSqlQuery = Integer.parseInt(strDumpSqlQuery);
   }
   
   public static  void setLogInstrValuAndPath(int logInstrVale, String strDumpPath){
     logInstrCode = logInstrVale;
     pathTODumpByteCode = strDumpPath;
   }
   
   public static void setLogInstrValuAndPath(String ndHomePath) {
	  // The trailing slash is kept so callers can append a file name directly.
	  pathTODumpByteCode = ndHomePath + "/InsClassInByteCode/"; 
   }
   
   public static  void setNDAgentJar(String strNDAgentJar){
     ndAgentJar = strNDAgentJar;
   }
   
   public static  void setLogNonNSFlowpath(String strFPActive){
     logNonNSFlowpath = Integer.parseInt(strFPActive);
   }

   
   // End
   
/* method returns stored values for future referance*/  

   public static  int getInstrCpuTime(){
     return (instrCpuTime);
   }
   
   public static  int getInstrLevel(){
     return (instrLevel);
   }
   
   public static  int getDumpSqlQuery(){
     return (dumpSqlQuery);
   }
   
   public static  int getLogInstrCodeValue(){
     return (logInstrCode);
   }
   
   public static  String getPathTODumpByteCode(){
     return (pathTODumpByteCode);
   }
      
   public static  String getNDAgentJar(){
     return ndAgentJar;
   }
   
   public static  boolean getDumpOnSocketFlag(){
     return bci_dumpOnSocket_enabled;
   }

   public static String getBCIAgentIP(){
     return NDLHOST;
   }
   
   public static int getBCIAgentPort(){
     return BCIPORT;
   }
   
   public static String getNDAgentIP(){
     return NDAIP;
   }
   
   public static int getNDAgentPort(){
     return NDAPORT;
   }
   
   public static String getNDCollectorIP(){
     return NDCIP;
   }

   public static int getNDCollectorPort(){
     return NDCPORT;
   }
   
   public static String getNDConnectorIP(){
     return CONNECTIP;
   }

   public static int getNDConnectorPort(){
     return CONNECTPORT;
   }

   public static String getAppName(){
     return AppName;
   }
   
   public static int getAppID(){
     return AppID;
   }
   
   public static String getAppServerName(){
     return AppServerName;
   }
   
   public static int getAppServerID(){
     return AppServerID;
   }
   
   public static String getTierName(){
     return TierName;
   }

   public static int getTierID(){
     return TierID;
   }

   // End
   
   /* Starts the data dispatcher thread towards CONNECTIP and CONNECTPORT */
   
  public boolean initiateDataConnection(){
    try{    
      // Any earlier dispatcher thread's socket is closed before a new one starts, so repeated
      // calls do not leave two senders on the same dispatcher object.
      if(bciDataThread != null){
        closeDataSocket();
      }
      
      // Clears the stop flag so the new connection may dump stack traces again after an earlier
      // shutdown.
      Server.stopDumpingStackTrace = false;

      ndDataDispatcher.init(CONNECTIP, CONNECTPORT, strStartMsg);
      bciDataThread = new Thread(ndDataDispatcher,"NDDataDispatcher");
      // As a daemon thread, the dispatcher does not keep the JVM alive at shutdown.
      bciDataThread.setDaemon(true);
      bciDataThread.start();
      return true;
    }
    catch(Exception e){  
       NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initiateDataConnection", "Error in initiating connection", e);
      // The socket is closed on failure so a half-initialised dispatcher is not left holding it.
      closeDataSocket();
      return false;
    }  
  }



  public static void initOnServiceMethodEntryForAWS(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader, List<String> cookie)throws Exception
  {
    
    if(bciTraceLevel > 2){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                             "initOnServiceMethodEntry called. nsFlowpathInstanceID= "+nsFlowpathInstanceID+
                             ", thrdLocalFpActive= "+ NDTransactionManager.getContext().getServiceMethodDepth()+
                             ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                             ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
                             ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth +
                             " query parameters : "+ parameters +  " url " + uri + ", threadID : " + Thread.currentThread().getId()  + " timeStamp: " + NDTransactionManager.getContext().getFlowPathTimeStampInMS());
    }

    // No flowpath work is done while instrumentation is not active.
    if(!Server.InstrumentationBusy)
      return;
    
    // The header is split on "_" using the RequestHeaderFieldsEnum positions. The trace field at
    // index 5 exists only when there are at least 6 parts. A shorter header skips the level
    // override, and a malformed trace field is logged only at error-log level above 2.
    if(nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
	    String[] ndFlowpath =nsFlowpathInstanceID.split("_");
	    try {
	    	 if(ndFlowpath.length >= (RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1))
		      	{
		           String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
		         	NDSysEx.setInstrLevelFromNVHeader(traceField);
		      	}
	    }catch(Exception ex)
	    {
	    	if(getEnableBCIErrorlog() > 2) {
	    		 NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
	    	}
	    }
	 
	  }
    // The request length is not known at this entry point, so "0" is passed.
    String requestLength="0";
    
   correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
  
      
    // Depth 0 means this thread has no active flowpath, so this call starts a new one.
    if(0 == NDTransactionManager.getContext().getServiceMethodDepth()) // No flowpath active, start a new one
    {
      
    
      if(bciTraceLevel > 1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
 			                    "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID );                             
      }

      // Thread-local state is reset only when no Undertow service entry is already in progress, so
      // that entry's context is not wiped.
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        if(NDTransactionManager.getContext().isValidContext()) {
          if(getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | initOnServiceMethodEntryForAWS | Valid context found at Trxn start "+NDTransactionManager.getContext().toString());
        }
        
        NDTransactionManager.reset();
        resetAllThreadLocals();
        resetSpecialLocals();
      }
       
      // Set after the reset so the new context keeps the type and inbound name.
      NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_SERVICE);
     
      NDTransactionManager.getContext().setInBoundBackendName(uri);
      
      checkFPGenMode(uri, parameters);

      String CavNVCookie = null;
      // The NV cookie is read only when flowpath headers in replies are enabled.
      if(cookie != null && NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()) {
        CavNVCookie = fetchCavNvCookieValueForAWS(cookie);
      }

      // The correlation ID must be in the context before generateNewFlowpath reads it.
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, CavNVCookie);
      
      tagResolverFromQueryParamResolver(parameters);
    
    } // end new flow path
    
    else // A flowpath is already active
    {
      // Flowpath age is measured against the adjusted epoch. A timestamp of 0 means none was
      // recorded, and such a flowpath is never treated as stale.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      // With the default of 300000 ms, a thread still inside a service method after 5 minutes is
      // taken to have leaked its flowpath. That flowpath is ended and a fresh one is generated,
      // without a cookie.
      if((NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS) )  // old flowpath is too old, terminate it and start a new one
      {
        
      
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                               "Warning: New flow path started with service method depth not 0." +
                               " Depth = " + NDTransactionManager.getContext().getServiceMethodDepth() +
                               ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + " ms)." +
                               " So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() +
                               ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
      
       
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(uri, parameters);
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
        
        
      }
      else
      {
      
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                                 "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() +
                                 ", HeaderRecieved =" + nsFlowpathInstanceID  +
                                 ", Total new flowpaths= " + totalNewFlowpathCount +
                                 ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() +
                                 ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                                 " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() +
                                 ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + NDTransactionManager.getContext().getTrxId());
        }
        // A nested service entry on a live flowpath only raises the depth, so the matching exit
        // can unwind to 0.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);


         if(bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                                   "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() +
                                   ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" 
                                   + NDTransactionManager.getContext().getServiceMethodDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());     
        }
       }

    }
    
  }

    
    /**
     * Returns the value of the cookie named by getFPHeaderName(), or null when the list is null,
     * no such cookie is present, or any exception escapes the loop. The sid, pid and combined NV
     * cookies are not returned; they are stored on the current transaction context as a side
     * effect.
     */
    private static String fetchCavNvCookieValueForAWS(List<String> cookies)
    {
      try
      {
        String CavNVCookeValue = null;
        String name = null, value = null;
  
        if (cookies == null) {
          return CavNVCookeValue;
        }
  
        for (String cookie : cookies) {
          // Each entry is split on every "=", so only the text between the first and second "="
          // becomes the value. An entry with no "=" has no arr[1], and the outer catch then
          // returns null for the whole list, even if the header cookie was matched earlier.
          String[] arr = cookie.split("=");
          name = arr[0];
          value = arr[1];

          if (null == name)
            continue;

          // The branches are checked in this order and the first matching name wins, so a name
          // that equals more than one setting is only handled by the earliest branch.
          if (name.equals(NDSys.getFPHeaderName())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            CavNVCookeValue = value;
          }
          else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVSidCookie())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue, Cookie having name: " + name + ", value: " + value);
            //Keep only the part of the sid before the first - (dash)
  
            int dashIdx = value.indexOf("-");
            // With no dash the whole value is kept as the sid. For example, "abc-12" gives "abc"
            // and "abc" stays "abc".
            if (dashIdx == -1) {
              dashIdx = value.length();
            }
            value = value.substring(0, dashIdx);
    
            NDTransactionManager.getContext().setNVSid(value);
    
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue, Cookie having name: " + name + ", Sid value: " + value);
          }
          else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVPidCookie())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            try {
              // The pid must parse as a Java short (-32768 to 32767). A value outside that range
              // or non-numeric leaves the pid unset and is only logged.
              NDTransactionManager.getContext().setNVPid(Short.parseShort(value));
            } catch (Exception ex) {
              // coookiecorruptCount is static and never reset here, so at most 100 cookie errors
              // are logged over the whole process lifetime, shared by all branches and the outer
              // catch.
              if (NDSys.getEnableBCIErrorlog() > 0 && NDSys.coookiecorruptCount < 100) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.",ex);
                NDSys.coookiecorruptCount++;
              }
            }
          }
          else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVCookie())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            try {
              // Expects "sid-pid", for example "abc-12" sets sid "abc" and pid 12. If there is no
              // dash, tmpNVC[1] throws after the sid has already been set, so the sid is kept and
              // the pid is not.
              String[] tmpNVC = value.split("-");
              NDTransactionManager.getContext().setNVSid(tmpNVC[0]);
              NDTransactionManager.getContext().setNVPid(Short.parseShort(tmpNVC[1]));
            } catch (Exception ex) {
              if (NDSys.getEnableBCIErrorlog() > 0 && NDSys.coookiecorruptCount < 100) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.",ex);
                NDSys.coookiecorruptCount++;
              }
            }
          }
        }
        return CavNVCookeValue;
      }
      catch (Exception e)
      {
        if (getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Exception : ", e);
          coookiecorruptCount++;
        }
        return null;
      }
    }
    
    /**
     * The handler thread is stored in a static field, so calling this again first stops the
     * previous thread before a new one is created for the same shared ndAppLogHandler.
     */
    public boolean startNDAppLogConnection() {
        try {
            if (appLogThread != null) {
                stopNDAppLogHandler();
            }

            //this parameter should be false to start dumping stack trace.
            Server.stopDumpingStackTrace = false;
            ndAppLogHandler.init(CONNECTIP, CONNECTPORT, strStartMsgForAppLog);
            appLogThread = new Thread(ndAppLogHandler, "NDAppLogHandler");
            // Daemon, so a running log handler never keeps the JVM alive on shutdown.
            appLogThread.setDaemon(true);
            appLogThread.start();
            return true;
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "startNDAppLogConnection", "Error in initiating connection", e);
            stopNDAppLogHandler();
            return false;
        }
    }

     public static void stopAutoSensor() {
        try {
            if (asThread != null) {
              // The labelled block lets the wait loop jump past the "not stopping" error once the
              // thread has cleared its stop flag.
              waitForStop:
              if(asThread.isAlive())
              {
                 NDListener.logBCITrace(Server.TestRunIDValue, "","", "stopAutoSensor() - Waiting for 1 minute for AutoSensor thread to stop");
                 NDListener.logBCITrace(Server.TestRunIDValue, "","", "stopAutoSensor() - max AS Thread restart wait time - " +getWaitTimeInSecs());
                 ndAutoSensorUsingStackTrace.setToStopThread(true);  
                 int waitCount = getWaitTimeInSecs();
                 int stuckCheckPoint = 0;
                 // The do-while checks the flag waitCount + 1 times, roughly one second apart,
                 // before giving up.
                 do {
                    if (!ndAutoSensorUsingStackTrace.getToStopThread()) {
                       // stopped in time, skip the error log below
                       break waitForStop;
                    }
                    try {
                        Thread.sleep(1 * 1000L);
                        // waitCount counts down, so a stack dump is taken about every 10 seconds.
                        // stuckCheckPoint counts those dumps and "0" is appended to it, so a value
                        // of 2 prints as "20 secs".
                        if(waitCount%10 == 0)
                        {
                          StackTraceElement[] stackTrace = asThread.getStackTrace();
                          StringBuilder sb = new StringBuilder();
                          sb.append("AutoSensor Thread is not stopped and  stucked for past "+stuckCheckPoint+"0 secs. \n");
                          for (int i = 0; i < stackTrace.length; i++) 
                          {
                            sb.append(stackTrace[i]+"\n");
                          }
                          if(bciTraceLevel > 0)
                            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", sb.toString());
                          stuckCheckPoint++;
                        }

                    } catch (Exception ex) {//ignore
                    }
                } while (waitCount-- > 0);
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor","Error: stopAutoSensor() - AutoSensor is not stopping");
              }
                    
                // The reference is dropped even if the thread never stopped. A later start
                // therefore runs alongside a thread that may still be alive.
                asThread = null;
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", "Error in starting AS connection.", e);
        }
    }
     
    public static boolean startAutoSensor() {
        try {
            if (asThread != null) {
                stopAutoSensor();
            }  
            // init is static and runs before the new instance is made. The fresh instance replaces
            // the old one, so the stop flag set on the old instance is not carried over.
            NDAutoSensorUsingStackTrace.init(CONNECTIP, CONNECTPORT);
            ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
            asThread = new Thread(ndAutoSensorUsingStackTrace, "NDAutoSensor");
            asThread.setDaemon(true);
            asThread.start();
            return true;
        } catch (Exception e) {
            // After a failure, asThread may still hold the thread that was just started, and this
            // stops it.
            stopAutoSensor();
            return false;
        }
    }


    public static long getDiscardedFPCounts() {
        return discardedFPCounts;
    }

    /**
     * Takes an int although the counter is a long, so the value is widened on store.
     */
    public static void setDiscardedFPCounts(int discardedFPCounts) {
        NDSys.discardedFPCounts = discardedFPCounts;
    }

    public static int getFpTraceLevel() {
        return fpTraceLevel;
    }

    public static void setFpTraceLevel(int fpTraceLevel) {
        NDSys.fpTraceLevel = fpTraceLevel;
    }
    public static void resetAllFPCounters()
    {
        // All five flowpath counters are zeroed together so the values read back by the getters
        // come from the same period.
        completeFPCounts = 0;slowVrySlowFPCounts=0;doNotDiscardFPCounts = 0;forcedFPCounts=0;
        discardedFPCounts = 0;
    }
    public static long getSlowVrySlowFPCounts()
    {
        return slowVrySlowFPCounts;
    }
    public static long getDoNotDiscardFPCounts()
    {
        return doNotDiscardFPCounts;
    }
    public static long getCompleteFPCounts()
    {
        return completeFPCounts;
    }
    public static long getForcedFPCounts()
    {
        return forcedFPCounts;
    }
    public static synchronized int getDataFlushInterval() {
        return dataFlushInterval;
    }

    public static long getTargetIdleCountOnControlConnection() {
        return targetIdleCountOnControlConnection;
    }

    public static void setTargetIdleCountOnControlConnection(long targetTime) {
        targetIdleCountOnControlConnection = targetTime;
    }

    private void sendMetaDataToNDCollector() throws Exception {
        NDHelper.dump_metadata();
    }

    
    public static void closeDataSocket() {
        try {
            //this parameter should be true which is used to stop dumping stack trace in file at the time of clossing the socket.
            Server.stopDumpingStackTrace = true;
            if (bciDataThread != null) 
            {
              waitForStop:
              if(bciDataThread.isAlive())
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "CloseDataSocket() - Waiting for 1 minute for NDDataDispatcher thread to stop");
                NDDataDispatcher.setToStopThread(true);
                // With the do-while this allows up to 61 checks, about one minute. The dispatcher
                // clears its own stop flag to signal that it has finished.
                int waitCount = 60;//give 1 minute for stopping the connection
                do {
                    if (!NDDataDispatcher.getToStopThread()) {
                        break waitForStop;
                    }

                    try {
                        Thread.sleep(1 * 1000L);
                    } catch (Exception ex) {//ignore
                    }
                } while (waitCount-- > 0);
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error: CloseDataSocket() - NDDataDispatcher is not stopping");
              }
                    
                // Cleared whether or not the dispatcher actually stopped.
                bciDataThread = null;
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "closeDataSocket", "Error in closing data connection.", e);
        }
    }

    public static void stopNDAppLogHandler() {
        try {
            Server.stopDumpingStackTrace = true;//this parameter should be true which is used to stop dumping stack trace in file at the time of clossing the socket.
            appLogCon = false;
            // Logging is disabled and appLogCon is cleared before the wait, so no new log traffic
            // is queued while the thread drains.
            NDSettings.ndGLCS.setLoggingEnabled(false);
            if (appLogThread != null) {
              waitForStop:
              if(appLogThread.isAlive())  
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler","Waiting for 1 minute for NDAppLogHandler thread to stop");
                NDAppLogHandler.setToStopThread(true);
                int waitCount = 60;//give 1 minute for stopping the connection
                do {
                    if (!NDAppLogHandler.getToStopThread()) {
                        break waitForStop;
                    }

                    try {
                        Thread.sleep(1 * 1000L);
                    } catch (Exception ex) {//ignore
                    }
                } while (waitCount-- > 0);
                NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler","Error:- NDAppLogHandler is not stopping");
              }
              appLogThread = null;    
           }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler", "Error in closing appLog connection.", e);
        }
    }

    public static int dumpRecMetaData(String msg) {
        // A newline is appended so each record ends a line. The length passed is the character
        // count of the string.
        msg += '\n';

        return NDDataDispatcher.dumpData(msg.getBytes(), msg.length());
    }

    public static void dump11Record(String typeOfMetaRecord, boolean toCaptureMetadataTimeStamp) {
        // The time is taken relative to Server.cavEpochDiffTime, not the Unix epoch. The record
        // has the form "11,<time>,<type>" and ends in a newline.
        metadataTimeStamp = System.currentTimeMillis() - Server.cavEpochDiffTime;

        String msg = "11," + metadataTimeStamp + "," + typeOfMetaRecord + '\n';

        NDDataDispatcher.dumpData(msg.getBytes(), msg.length());

        // Only callers that ask for it move the client manager's last-sent metadata time. The
        // static metadataTimeStamp is always updated.
        if (toCaptureMetadataTimeStamp) {
            NDClientManager.lastSentMetadataTimeStamp = metadataTimeStamp;
        }
    }
    
    /**
     * Returns -1 when no entry is recorded for the flowpath. Otherwise it returns the thread CPU
     * time at method start for the matching exit to use. Trace point methods bypass the first
     * test-run and BT checks.
     */
    public static long dumpMethodEntry(int mid, long tid, long startTime) throws Exception {
        if (NDSys.getBCITrace() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDSys | dumpMethodEntry ");
        }
        String mName = NDHelper.mlookup.get(mid);
        String displayName = NDMethodManager.getMethodDisplayName(mid);
        NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
        try {
            // An entry is skipped when the flowpath is not logged completely (unless capture for
            // all FPs is on), when the context belongs to another test run, or when there is no BT
            // object.
            if (((!NDTransactionManager.getContext().isLogCompleteFlowPath() && isCaptureMethodForAllFP() == false) || (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) || NDTransactionManager.getContext().getBTObj() == null) && !TracePointProcessor.isTracePointMethod(mName)) {
                if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Returning from Dumping Method entry Record . LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
                }
                return -1;
            }
            if (!NDMethodManager.isMethodForFp(mid)) {
                if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
                }
                // Methods added only for monitoring still get a CPU start time here, unlike
                // dumpMethodEntryForThread, which returns -1 for them.
                return getThreadCPUTimeOnMethodStart();
            }
            if(NDSysEx.compareMethodInsrLevel(mid))
            {
              if (NDMethodMonitor.ndMethodMonTraceLevel > 4) 
              {
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              }
              return -1;
            }
            // This matters for trace point methods, which pass the earlier check even with a null
            // BT object.
            if (null == NDTransactionManager.getContext().getBTObj()) {
                if (NDSys.getBCITrace() > 2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "dumpMethodEntry :  BT Object is coming null, so returning" + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
                }
                return -1;
            }

            // The count is stored before the limit check, so once it is over
            // bciMaxNonServiceMethodsPerFP (5000 by default) every later entry in the same
            // flowpath is also rejected.
            int nonServiceMethodCount = NDTransactionManager.getContext().getNonServiceMethodCount() + 1;
            NDTransactionManager.getContext().setNonServiceMethodCount(nonServiceMethodCount);

            if (nonServiceMethodCount > bciMaxNonServiceMethodsPerFP) {
                if (NDSys.bciTraceLevel > 2 && Server.InstrumentationBusy) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping  Method entry Record. nonServiceMethodCount (" + nonServiceMethodCount + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
                }
                // The entry is dropped, so the sequence number is stepped back by one.
                NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()-1);
                return -1;
            }

            try {
                // When only exits are recorded, no entry record is written, but the CPU start time
                // is still returned.
                if (!isDumpOnlyMethodExitInFP) {
                    if(NDSysEx.dumpThreadIDInSeqBlob)
                        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, -1, -2, -2,tid);
                    else
                        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, -1, -2, -2);

               }
            } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntry", "Error in dumping method entry. Method : " + mid, e);
            }
            return getThreadCPUTimeOnMethodStart();
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntry", "error in whole method entry:",ex);
            return -1;
        }
    }
    
    
    /**
     * Same as dumpMethodEntry, but without the complete-flowpath, instrumentation-level, net havoc
     * and second BT checks. Monitoring-only methods return -1 here.
     */
    public static long dumpMethodEntryForThread(int mid, long tid,long startTime)  {
        try
        {
          String mName = NDHelper.mlookup.get(mid);
          if (((currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) || NDTransactionManager.getContext().getBTObj() == null) && !TracePointProcessor.isTracePointMethod(mName)){
              if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Returning from Dumping Method entry Record . LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
              }
              return -1;
          }
          if (!NDMethodManager.isMethodForFp(mid)) {
              if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              }
              return -1;
          }
          int nonServiceMethodCount = NDTransactionManager.getContext().getNonServiceMethodCount()+1;
          NDTransactionManager.getContext().setNonServiceMethodCount(nonServiceMethodCount);
          if(nonServiceMethodCount > bciMaxNonServiceMethodsPerFP)
          {
              if((NDSys.bciTraceLevel > 2 && Server.InstrumentationBusy))
              { 
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping  Method entry Record. nonServiceMethodCount ("+nonServiceMethodCount+") is more than bciMaxNonServiceMethodsPerFP ("+bciMaxNonServiceMethodsPerFP+"). LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()
                      + ", currentTestRun= "+ currentTestRun+ ", LocalTestRun= "+ NDTransactionManager.getContext().getTestRunNumber()
                      + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId()+", NDTransactionManager.getContext().getServiceMethodDepth() = "+NDTransactionManager.getContext().getServiceMethodDepth()+", NDTransactionManager.getContext().getTargetDepth() = "+NDTransactionManager.getContext().getTargetDepth());
              }
              NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()-1);
              return -1;
          }
          try
          {
              if (!isDumpOnlyMethodExitInFP)  
              { 
                  if(NDSysEx.dumpThreadIDInSeqBlob)
                      NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(),0, mid,startTime,0,-1,-2,-2,tid);
                  else
                      NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid,startTime,0,-1,-2,-2);
              }
          }
          catch(Exception e)
          {
              // Unlike dumpMethodEntry, this error is only logged when BCI error logging is
              // enabled.
              if (NDSys.getEnableBCIErrorlog() > 0)
              {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntryForThread", "Error in dumping method entry. Method : " + mid, e);
              } 
          }
          return getThreadCPUTimeOnMethodStart();
        }
        catch(Exception ex)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntryForThread", "error in whole method entry:",ex);
            return -1;
        }
    }

	/**
	 * This does no test-run, monitoring, count or depth check of its own; the page-name callers do
	 * those before calling it. The page id is always -1 here.
	 */
	public static void dumpServiceMethodEntry(int mid, long tid, long entryTime) throws Exception {

		if (bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record without page name. LogCompleteFlowPath= "
			    + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= "
			    + NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= "
			    + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

    // The failure injection runs before any check and outside any try, so its exception reaches
    // the caller. In the page-name variants it also reaches methods that the test-run or depth
    // checks would have skipped.
    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);

		// Exit-only mode writes the new format only at depth 1. At other depths nothing is
		// written. Otherwise the regular entry record is written with the thread id. Errors here
		// are logged and not rethrown.
		try {
			// Inject HAVOC method call delay
			if(NDTransactionManager.getContext().getServiceMethodDepth() <= 1)
				NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Delay, mName, displayName);

			// Call API to update Blob and dump flowpath
			if (isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1) {// If we want to skip entry, only depth 1 is dumped
				NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(), 0, mid, entryTime, 0L, -1L, -2L, -2L);
			} else if(!isDumpOnlyMethodExitInFP) {// If we dont want to skip entry then we can direct dump the entry of method
				NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, -1L, -2L, -2L, tid);
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntry", "Error in dumping service method entry. Method : " + mid, e);
		}

  }

  public static void dumpJMSCallEntry(int mid, long tid, long entryTime) {
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping JMS call entry Record without page name. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
              + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth()
              + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

    try {
      // There is no depth-1 new-format branch here, so in exit-only mode no JMS entry is written
      // at any depth. The thread id is not passed on.
      if (!isDumpOnlyMethodExitInFP) {
        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, -1L, -2L, -2L);
      }
    } catch (Exception e) {
      // This logs under the service method entry name, so search for that text when tracing JMS
      // entry errors.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntry", "Error in dumping service method entry. Method : " + mid, e);
    }
  }

  /**
   * Returns -1 whenever the entry is skipped. Otherwise it returns the CPU start time from
   * getThreadCPUTimeOnMethodStart, even when dumping failed and was only logged.
   */
  public static long dumpServiceMethodEntryWithPageName(int mid, long tid, long entryTime, Object URI) throws Exception {

    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
    
    // Check for Testrun matching
    if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
      // -1 tells the caller no entry was recorded for this method.
      return -1;
    }

    // Skip methods that are only added for monitoring
    if (!NDMethodManager.isMethodForFp(mid)) {
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return -1;
    }

    // Counting happens after the test-run and monitoring-only checks, so skipped methods never use
    // up the per-flowpath budget.
    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);

    // The count is raised before this check and never lowered here, so once the limit is passed
    // every later method in the same flowpath is refused too. With the default of 100, the 101st
    // method and all after it return -1.
    if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }

      // To get same Sequence Number for granted Method
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1;
    }

    // Dump only within the target depth or for trace point methods
    if (NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()
            || TracePointProcessor.isTracePointMethod(mName)) {
      
       // Reached when the depth is from 1 to the target depth, or the method is a trace point. &&
       // binds before ||, so a trace point method passes at any depth, including 0. Only depth 1
       // stores the service method id.
       if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
          
          if (bciTraceLevel > 5) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          }
          NDTransactionManager.getContext().setServiceMethodId(mid);
        }
      
      // With URI logging off, the entry is dumped with no page, so pageID is -1.
      if (getBCIURILogLevel() <= 0) {// work as old and call old method
        dumpServiceMethodEntry(mid, tid, entryTime);
        return getThreadCPUTimeOnMethodStart();
      }

      try {
        // A null URI throws here, and the outer catch logs it. No entry is dumped, but the CPU
        // start time is still returned.
        String pageName = URI.toString();

        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                  + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth()
                  + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

        // Call API to update Blob and dump flowpath
        long pageID = -1;
        
        // Page name is the part before "@", after the last "." if there is one
        try {
          // The page name is the text between the last "." and the first "@". For
          // "com.foo.Bar@1a2b" the dot is at 7 and "@" at 11, so substring(8, 11) gives "Bar". If
          // there is no "@", or it is the first character, pageID stays -1.
          int indexOfDot = pageName.lastIndexOf(".");
          int indexOfAtTheRate = pageName.indexOf("@"); // find  "@"
          if((indexOfDot>=0) && (indexOfAtTheRate>0))
          {
            String page = pageName.substring(indexOfDot + 1, indexOfAtTheRate); // + 1: removing "."
            // set page name id only when there is instance of @
            pageID = NDFlowpathGenerator.checkAndSetInPageCollection(page);
          }
          else if (indexOfAtTheRate > 0)
          {
            String page = pageName.substring(0, indexOfAtTheRate);
            pageID = NDFlowpathGenerator.checkAndSetInPageCollection(page);
          }
        } catch (Exception e) {
          // Page-name failures are logged only when enableBCIErrorlog is above 2. The dump still
          // goes ahead without a page.
          if (enableBCIErrorlog > 2)
            NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page ... " + pageName);
        }
        
        // Exit-only mode writes the new format only at depth 1. Deeper methods get no entry record
        // at all.
        if(isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1)// If we want to skip entry, only depth 1 is dumped
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(),0, mid, entryTime, 0L, pageID, -2L, -2L);
        else if(!isDumpOnlyMethodExitInFP)// If we dont want to skip entry then we can direct dump the entry of method
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, pageID, -2L, -2L, tid);
        
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntryWithPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }

      return getThreadCPUTimeOnMethodStart();
    } else {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
      return -1;
    }
  }

  /**
   * Same checks as the page-name variant, but it always dumps through dumpServiceMethodEntry. The
   * page id is -1 whatever the URI log level.
   */
  public static long dumpServiceMethodEntryWithoutPageNameForUnderTow(int mid, long tid, long entryTime) throws Exception {

    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
    
    // Check for Testrun matching
    if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
      return -1;
    }

    // Skip methods that are only added for monitoring
    if (!NDMethodManager.isMethodForFp(mid)) {
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return -1;
    }

    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);

    if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }

      // To get same Sequence Number for granted Method
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1;
    }

    // Dump only within the target depth or for trace point methods
    if (NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()
            || TracePointProcessor.isTracePointMethod(mName)) {
      
       if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
          
          if (bciTraceLevel > 5) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          }
          NDTransactionManager.getContext().setServiceMethodId(mid);
        }

      dumpServiceMethodEntry(mid, tid, entryTime);

      return getThreadCPUTimeOnMethodStart();
    } else {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
      return -1;
    }
  }

  /**
   * Same checks as the page-name variant, but the page name comes from
   * NDClassTypeConfig.MethodEntryMap under classNameHashKey instead of a URI object.
   */
  public static long dumpServiceMethodEntryWithoutPageName(int mid, long tid, long entryTime, String classNameHashKey) throws Exception {

    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
    
    // Check for Testrun matching
    if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
      return -1;
    }

    // Skip methods that are only added for monitoring
    if (!NDMethodManager.isMethodForFp(mid)) {
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return -1;
    }

    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);

    if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }

      // To get same Sequence Number for granted Method
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1;
    }

    // Dump only within the target depth or for trace point methods
    if (NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()
            || TracePointProcessor.isTracePointMethod(mName)) {
      
       if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
          
          if (bciTraceLevel > 5) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          }
          NDTransactionManager.getContext().setServiceMethodId(mid);
        }

      if (getBCIURILogLevel() <= 0) {// work as old and call old method
        dumpServiceMethodEntry(mid, tid, entryTime);
        return getThreadCPUTimeOnMethodStart();
      }

      try {

        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name:  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                  + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth()
                  + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

        // Call API to update Blob and dump flowpath
        long pageID = -1;
        try {    
          // The page name is everything after the first ':'. For "x:Home" that is "Home". With no
          // ':', indexOf gives -1, +1 makes 0, and the whole value is used. A missing key gives
          // null; the catch keeps pageID at -1 and the entry is still dumped.
          String genericEntryValue = (String) NDClassTypeConfig.MethodEntryMap.get(classNameHashKey); // get pagename from hashkey
          String pageName = genericEntryValue.substring(genericEntryValue.indexOf(':') + 1);// part after ':'
          pageID = NDFlowpathGenerator.checkAndSetInPageCollection(pageName);
        } catch (Exception e) {
          if (enableBCIErrorlog > 2)
            NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page ... " + classNameHashKey);
        }
        
        // As in the URI variant, exit-only mode writes only depth 1, in the new format.
        if(isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1)// If we want to skip entry, only depth 1 is dumped
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(),0, mid, entryTime, 0L, pageID, -2L, -2L);
        else if(!isDumpOnlyMethodExitInFP) // If we dont want to skip entry then we can direct dump the entry of method
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, pageID, -2L, -2L, tid);
        
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntryWithoutPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }

      return getThreadCPUTimeOnMethodStart();
    } else {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
      return -1;
    }
  }

  /**
   * The int field is boxed on return, so this never returns null.
   */
  public static Integer getEntryMethodMaxDepth() {
    return entryMethodMaxDepth;
  }

  public static void setEntryMethodMaxDepth(Integer entryMethodMaxDepth) {
    
    // A null argument throws on unboxing here, before any assignment.
    if (entryMethodMaxDepth == 0)// a depth of zero is replaced by 9999
      NDSys.entryMethodMaxDepth = 9999;
    else
      NDSys.entryMethodMaxDepth = entryMethodMaxDepth;
  }
    
    /**
     * Called from BT Service Method Exit
     */
    public static void dumpServiceMethodExit(int mid, long tid, long startCpuTime, long startTime, long startWaitTime, long startSyncTime, long callStackDepth, long entrySeq) 
    {
      // A start time of 0 means this exit was already handled, so returning early keeps the same
      // exit from being dumped twice.
      if (startTime == 0) 
      {
        if(bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "dumpServiceMethodExit called. startTime is found 0. It means exit record is called twice. Hence returning.");        
        return;
      }

      String mName = NDHelper.mlookup.get(mid);
      String displayName = NDMethodManager.getMethodDisplayName(mid);

      try
      {
        // The delay is applied only at depth 1 or below, so a nested service method does not add
        // the delay again. A failure here is logged and does not stop the exit processing.
        if(NDTransactionManager.getContext().getServiceMethodDepth() <= 1) //Apply delay if serviceMethodDepth is less than or equal to 1, since the method call is not nested
          NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Delay, mName, displayName);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodExit", "Error occured while applying delay");
      }

      // The duration is in ms and is narrowed to int. For example, a start time of 1000 and a
      // current time of 1250 give 250.
      int duration = (int) (System.currentTimeMillis() - startTime);
      
      int monitoringMethodID = NDMethodManager.getMethodMonitorId(mid);
      
      long cpuTime = getTotalMethodCPUTime(startCpuTime);
      long  waitTime = getTotalMethodWaitTime(startWaitTime,  tid,  mid);
      long syncTime = getTotalMethodSyncTime(startSyncTime,  tid,  mid);
      
      
      //if monitoringMethodID is -1 then it mean this method is not added in method monitor and nothing need to be done here for method monitor
      if(monitoringMethodID != -1) 
      {
          // Method monitor stats are updated before the test run and flowpath checks, so monitored
          // methods are counted even when no flowpath record is written.
          NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration, cpuTime);
      }

      // A request that started under an earlier test run keeps its old run number, so its exit is
      // dropped rather than written into the new run.
      if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
      {
        if((bciTraceLevel > 2) && (Server.InstrumentationBusy == true))
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method exit because of Testrun not matched with localTestrun of currentReq. LocalTR= " + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun + " trxid: " + NDTransactionManager.getContext().getTrxId());
        return;
      }
      
      if (!NDMethodManager.isMethodForFp(mid)) 
      {
        if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return;
      }

      // A method reaches the flowpath only when the service depth lies in 1..targetDepth, or when
      // it is a trace point method, which bypasses the depth window entirely.
      if (((NDTransactionManager.getContext().getServiceMethodDepth() >= 1) && (NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth())) || TracePointProcessor.isTracePointMethod(mName))
      {
        if (NDTransactionManager.getContext().getServiceMethodCount() > bciMaxServiceMethodsPerFP) 
        {
          if ((bciTraceLevel > 2) && (Server.InstrumentationBusy == true)) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method exit Record . serviceMethodCount (" + NDTransactionManager.getContext().getServiceMethodCount() + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                    + "). LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId()
                          + ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
          // The count is stepped back by one so that a method skipped for being over the cap does
          // not keep adding to the count that later exits compare against.
          NDTransactionManager.getContext().setServiceMethodCount(NDTransactionManager.getContext().getServiceMethodCount() - 1);
          return;
        }
        else 
        {
          if (bciTraceLevel > 4) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping service method exit because of CurrentDepth= " + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
          // Terminating Coherence if ServiceMethodDepth is 1
          if ((NDTransactionManager.getContext().getServiceMethodDepth() == 1) || (startCpuTime == CPU_TIME_FOR_TERMINATE_CASE) || (startWaitTime == WAIT_TIME_FOR_TERMINATE_CASE) || (startSyncTime == SYNC_TIME_FOR_TERMINATE_CASE))
            NDThreadBackendCalloutManager.handleExitOfCoherenceCallForCurrFlowpath();
          // Terminating Group Query if ServiceMethodDepth is 1
          if ((NDTransactionManager.getContext().getServiceMethodDepth() == 1) || (startCpuTime == CPU_TIME_FOR_TERMINATE_CASE) || (startWaitTime == WAIT_TIME_FOR_TERMINATE_CASE) || (startSyncTime == SYNC_TIME_FOR_TERMINATE_CASE))
            NDSQLProcessor.handleExitOfGroupedQueryForCurrFlowpath();
            //Terminate all callout thread local if incomplete transaction get exit
            if((NDTransactionManager.getContext().getServiceMethodDepth() == 1) && (!("").equals(NDTransactionManager.getContext().getTierBackendName())) && (null != NDTransactionManager.getContext().getTierBackendName()))
            { // that means incomplete transaction has completed or terminated. clear callout threadlocal.
              if(NDTransactionManager.getContext().getTierStartTime() > 0) 
              {
                int calloutDuration =(int)( System.currentTimeMillis() - NDTransactionManager.getContext().getTierStartTime());
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodExit", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString() + " TierBackName is : " + NDTransactionManager.getContext().getTierBackendName() + " BackendName is : " + NDTransactionManager.getContext().getBackendName());
              }
              clearAllCalloutThreadLocals();
            }
            dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime, callStackDepth, entrySeq);
       // apply application kill havoc
          NDNetHavocMonitor.applyApplicationKillHavoc(NDNetHavocMonitor.HavocType.JVM_Kill, mName, displayName, 1);
      }
    }
    else {
      if ((bciTraceLevel > 2) && (Server.InstrumentationBusy == true))
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method exit because of CurrentDepth= " + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
    }
    }

    /**
        * gives actual ExitEntryRecord in case condition like servicemethodDepth,pcapture ertc are satisfied
     */
    private static void dumpMethodExitRecord(int mid, long tid, long cpuTime, int duration, long startTime, long waitTime, long syncTime, long callStackDepth, long entrySeq)
    {
      try {
        // In debug session mode, each method with a parameter list gets a counter for calls and
        // total duration. A counter is created the first time its method name is seen.
        if (NDSettings.ndASSettings.isDebugSessionMode()) {
          try {
          	 String fqm = NDHelper.mlookup.get(mid);
            NDAutoInstrumentation autoInstrumentation = ndAutoSensorUsingStackTrace.getAutoInstrumentation();
            if (null != autoInstrumentation) { 
              // Names without '(' are not counted. Any exception in this block is logged, and the
              // blob write below still goes ahead.
              int idxMethodParams = fqm.indexOf('(');
              if (idxMethodParams != -1) {
                NDAutoInstrumentCollection ndcollection = autoInstrumentation.ndAutoInstrumentCollection;
                NDAutoInstrumentCollection.Counter countObj = ndcollection.autoFlowpathInstrMap.get(fqm);
                if (countObj == null) {
                  countObj = new NDAutoInstrumentCollection.Counter(fqm);
                  ndcollection.autoFlowpathInstrMap.put(fqm, countObj);
                  if (NDAutoInstrumentation.getAutoInstrTraceLevel() > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Object New :" + countObj.getFqm() + " count :" + countObj.getCount() + " duration  :" + countObj.getDuration() + " added in the autoFlowpathInstrMap" );
                  } 
                  countObj.setAddedTimeStamp(System.currentTimeMillis()/1000);
                }   
              countObj.incrementCount();
              countObj.addDuration(duration);
            } else {
              if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitRecord | not able to put Fqm in autoFlowpathInstrMap for Debug Session");  
            }
          }
          }
          catch(Exception e) 
          {    
            if(getBCITrace() > 0)         
              NDListener.logBCIError(Server.TestRunIDValue,  "NDSys", "dumpMethodExitRecord",  "Exception in auto-instrumentation block", e);
            
          }
        }

        // This block keeps per-method counters for the current dynamic diagnostics session name. A
        // missing collection for that name is only traced.
        if(NDDynamicDiagnostics.enableDDAI)
        {
          try {
            String fqm = NDHelper.mlookup.get(mid);
		
            int idxMethodParams = fqm.indexOf('(');
            if (idxMethodParams != -1) {
            
             String sessionAIname = NDDynamicDiagnostics.ddAISessionName;
            NDAutoInstrumentCollection ndcollection = ndDynamicDiagnostics.btAutoInstrMap.get(sessionAIname);
             if (null != ndcollection) {
               NDAutoInstrumentCollection.Counter countObj = ndcollection.autoFlowpathInstrMap.get(fqm);
               if (countObj == null) {
                  countObj = new NDAutoInstrumentCollection.Counter(fqm);
                  ndcollection.autoFlowpathInstrMap.put(fqm, countObj);
                  if (NDAutoInstrumentation.getAutoInstrTraceLevel() > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Object New :" + countObj.getFqm() + " count :" + countObj.getCount() + " duration  :" + countObj.getDuration() + " added in the autoFlowpathInstrMap" );
                  } 
                  countObj.setAddedTimeStamp(System.currentTimeMillis()/1000);
                }   
              countObj.incrementCount();
              countObj.addDuration(duration);
            }
             else{
              if(getBCITrace() > 1)         
                NDListener.logBCITrace(Server.TestRunIDValue,  "", "",  "NDSys : dumpMethodExitRecord : Dynamic Diagnostics Block : ndCollection associated with btname is null" +fqm );
             }
           } else {
              if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitRecord | not able to put Fqm in autoFlowpathInstrMap for Dynamic Diagnostics");  
            }
          }
           catch(Exception e) 
          {  
            if(getBCITrace() > 1)         
              NDListener.logBCIError(Server.TestRunIDValue,  "NDSys", "dumpMethodExitRecord",  "Exception in dynamic Diagnostics block", e);
        
        }
      }
      // The sequence number is advanced before any blob is written, so every exit record gets its
      // own number. This also happens when the stack trace step below returns early.
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      if (isDumpOnlyMethodExitInFP) 
      {
         // The literals 1, -2 and -1 are passed the same way in all three blob calls. This variant
         // also carries the call stack depth and the entry sequence.
         NDFlowpathGenerator.updateOnlyMethodExitFPSeqBlob(getTrxId(), duration, mid, startTime, 1, -2, cpuTime, -1, waitTime, syncTime, callStackDepth, entrySeq);
      }
      else if (isDumpOnlyMethodExitInFP == false) 
      {
        if(NDSysEx.dumpThreadIDInSeqBlob) 
        {
          NDFlowpathGenerator.updateFPSeqBlob(getTrxId(), duration, mid, startTime, 1, -2, cpuTime, -1, waitTime, syncTime, tid);
        }
        else 
        {
          NDFlowpathGenerator.updateFPSeqBlob(getTrxId(), duration, mid, startTime, 1, -2, cpuTime, -1, waitTime, syncTime);
        }
      }
      // A stack trace is captured only when the duration reaches the threshold. For example, with
      // the default of 5, a 5 ms method qualifies and a 4 ms method does not.
      if(isMethodCallStackTrace && duration >= methodCallStackTraceThreshold) 
      {
          NDClassTypeConfig.NDAgentFlags ndAgentFlags = NDClassTypeConfig.isMethodEntry(NDHelper.mlookup.get(mid));
          // An early return here also skips the flowpath age check below, so a service entry point
          // never triggers the age rollover.
          if(ndAgentFlags.isServiceEntryPoint)
    	  {
          	return;
    	  }
          //with DumpCalloutMethodOnly, only HTTP, Custom and other callouts get a call stack trace
          if(dumpCalloutMethodOnly && !(ndAgentFlags.httpCallOut || ndAgentFlags.customCallOut || ndAgentFlags.playEntryPoint || ndAgentFlags.jerseyCall || ndAgentFlags.jmsCall || ndAgentFlags.hessianCallOut || ndAgentFlags.customErrorLogger || ndAgentFlags.customLogger || ndAgentFlags.FtpCallout))
          {
          	return;
          }
          NDFlowpathGenerator.updateFPMethodCallStackTrace();
      }
      //* If flowpath age is more than fpMaxAllowedAgeInMS (5 min by default) then terminate this flowpath
      //* and generate new flowpath.
      //* Below check will return false if flowpath timestamp is already 0
      // This is computed in ms. Current age can be negative also. That is why check is only for max age
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime  - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      
      if((NDTransactionManager.getContext().isThreadCallout()))
      {
          if(bciTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue,"","","dumpMethodExitRecord called.--in thread callout");
            String uri = null;
        // A timestamp of 0 means no flowpath is active, so no rollover happens. With the default
        // limit of 300000 ms, an age of 300001 ms ends the flowpath.
        if((NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS))
      {
            uri =NDTransactionManager.getContext().getURL();
            if(bciTraceLevel > 1)
               NDListener.logBCITrace(Server.TestRunIDValue,  "",  "",  "Warning:  DumpMethodExitRecord is called, Flowpath duration (" +
        fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +
        " ms). So terminating old flowpath with FlowPathInstance = " +
        NDTransactionManager.getContext().getTrxId() + " the uri is" + uri);
           // The order matters here. The old flowpath is ended and its locals are reset before the
           // URL read earlier is used to choose the mode and start the new flowpath.
           terminateFlowPath();
        // Also cleanup the leftovers
           resetSpecialLocals();
        checkFPGenMode(uri, null);
          generateNewFlowpath(null, null, null,null, null);
        }
      }
      }catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExitRecord", "Error in dumping method exit. Method : " + mid, e);
        
      }
    }
      /**
       * BT Method Exit
       */
    public static void dumpMethodExit(int mid, long tid, long startCpuTime, long startTime, long startWaitTime, long startSyncTime, long callStackDepth, long entrySeq) 
    {
        try
        {
            if (startTime == 0) 
            {
              if(bciTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "dumpMethodExit called. startTime is found 0. It means exit record is called twice. Hence returning.");        
              return;
            }
      
            String mName = NDHelper.mlookup.get(mid);
            String displayName = NDMethodManager.getMethodDisplayName(mid);

            NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Delay, mName, displayName);

            long cpuTime = getTotalMethodCPUTime(startCpuTime);
            long  waitTime = getTotalMethodWaitTime(startWaitTime,  tid,  mid);
            long syncTime = getTotalMethodSyncTime(startSyncTime,  tid,  mid);

            // Here the duration is taken after the delay and the CPU, wait and sync times are
            // read, while the service exit takes it before them. An applied delay is therefore
            // counted in this duration.
            int duration = (int) (System.currentTimeMillis() - startTime);
            
            int monitoringMethodID = NDMethodManager.getMethodMonitorId(mid);
            
            //if monitoringMethodID is -1 then it mean this method is not added in method monitor and nothing need to be done here for method monitor
            if(monitoringMethodID != -1) 
            {
                NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration, cpuTime);
            }
            
            if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
            {
            if((bciTraceLevel > 1) && (Server.InstrumentationBusy == true)) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
            return;
            }

            // Ignore fast methods when the response time filter is on
            if( isDumpOnlyMethodExitInFP && isMethodResponseTimeFilter && (duration <= normalResponseTimeFilter) ) 
            {
            if((bciTraceLevel > 1) && (Server.InstrumentationBusy == true)) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
            return;
            }

            // Without complete flowpath logging and without capture for all flowpaths, or without
            // a BT object, only trace point methods pass this check. Other methods are kept only
            // in exit-only mode with the filter on, when a BT object is present and the duration
            // exceeds 20 by default.
            if((!NDTransactionManager.getContext().isLogCompleteFlowPath() && !isCaptureMethodForAllFP() || (null == NDTransactionManager.getContext().getBTObj())) && !TracePointProcessor.isTracePointMethod(mName))
            {
            if(isDumpOnlyMethodExitInFP)
            {
                if(isMethodResponseTimeFilter && (null != NDTransactionManager.getContext().getBTObj())) // duration > normalResponseTimeFilter 
                {
                  if(duration <= slowVerySlowResponseTimeFilter)  // slow and very slow
                  {
                    if((bciTraceLevel > 4) && (Server.InstrumentationBusy == true)) 
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." +
                        NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + 
                        " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" + 
                        NDTransactionManager.getContext().getTrxId());
                    return;
                  }
                }
                else
                {
                  return;
                }
            }
            else 
            {      
              return;
            }
            }
      
            //only dump method exit for MethodChain methods
            if (!NDMethodManager.isMethodForFp(mid)) 
            {
              if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              return;
            }

            //check this method's insertion level
            if (NDSysEx.compareMethodInsrLevel(mid)) 
            {
              if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              return;
            }

            // This check repeats a null BT object test, because a trace point method can reach
            // this point without a BT object.
            if (null == NDTransactionManager.getContext().getBTObj()) 
            {
              if (getBCITrace() > 2) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExit :  BT Object is coming null, so returning" + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber()
                                           + ", flowpathInstanceID=" + getTrxId());
              return;
            }

            if(NDTransactionManager.getContext().getNonServiceMethodCount() > bciMaxNonServiceMethodsPerFP)
            {
              if((bciTraceLevel > 2) && (Server.InstrumentationBusy == true)) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping  Method exit Record . nonServiceMethodCount (" + NDTransactionManager.getContext().getNonServiceMethodCount() + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + 
              NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId()
                        + ", NDTransactionManager.getContext().getServiceMethodDepth() = " + 
              NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
              // The non-service count is stepped back for the same reason, so that a skipped
              // method leaves the running count as it was before its entry.
              NDTransactionManager.getContext().setNonServiceMethodCount(NDTransactionManager.getContext().getNonServiceMethodCount() - 1);
              return;
            }          
            dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime, callStackDepth, entrySeq);
        // apply application kill havoc
        NDNetHavocMonitor.applyApplicationKillHavoc(NDNetHavocMonitor.HavocType.JVM_Kill, mName, displayName, 1);
      }
        catch(Exception e)
        {
          // Any failure in the exit path is logged here, so the instrumented method never sees an
          // exception from it.
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExit", "whole error in method exit record:" + e);
        }
    }


  public static void dumpMethodExitForThread(int mid, long tid, long startCpuTime, long startTime,  long startWaitTime, long startSyncTime, long callStackDepth, long entrySeq) {
    try {
      // A startTime of 0 marks an exit already recorded for this call, so a second exit call
      // returns before any timing or monitor update is done.
      if (startTime == 0) {
        if (bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitForThread called. startTime is found 0. It means exit record is called twice. Hence returning.");
        }
        return;
      }

      // CPU, wait and sync totals are taken before any early return. The monitor update below
      // needs them even when no exit record is written.
      long cpuTime = getTotalMethodCPUTime(startCpuTime);
      long waitTime = getTotalMethodWaitTime(startWaitTime, tid, mid);
      long syncTime = getTotalMethodSyncTime(startSyncTime, tid, mid);
      // Elapsed wall time is cut to int. This holds up to about 24.8 days (2^31 ms); longer spans
      // wrap to a wrong value.
      int duration = (int) (System.currentTimeMillis() - startTime);

      //update the timing of the monitoring method
      int monitoringMethodID = NDMethodManager.getMethodMonitorId(mid);
      // The monitor is updated before the flowpath checks below. A method kept only for
      // monitoring, or one in a flowpath that is skipped, still has its duration and CPU time
      // counted.
      if (monitoringMethodID != -1) {
        NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration, cpuTime);
      }
      // Exits are dropped when the context belongs to a different test run than the current one,
      // or has no BT object. Such records would attach to a flowpath that is not being captured.
      if ((currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) || (null == NDTransactionManager.getContext().getBTObj())) {
        if (bciTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" +NDTransactionManager.getContext().getTrxId());
        return;
      }

      // All three conditions must hold to skip an exit. With the default filter of 1 ms, a method
      // taking 0 or 1 ms is dropped, and a 2 ms method is kept.
      if (isDumpOnlyMethodExitInFP && isMethodResponseTimeFilter && duration <= normalResponseTimeFilter) {
        if (bciTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" +NDTransactionManager.getContext().getTrxId());
        return;
      }

      // A method instrumented only for monitoring has already had its timing recorded above, so it
      // ends here and never appears in the flowpath.
      if (!NDMethodManager.isMethodForFp(mid)) {
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
        }
        return;
      }

      //skip the exit record once the non-service method limit is exceeded
      if (NDTransactionManager.getContext().getNonServiceMethodCount() > bciMaxNonServiceMethodsPerFP) {
        if(bciTraceLevel > 2 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping  Method exit Record . nonServiceMethodCount (" + NDTransactionManager.getContext().getNonServiceMethodCount() + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() +
                                         ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth()+
                                         ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());

        // Each skipped exit lowers the count by one. Once the count falls back to the limit, later
        // exits are dumped again.
        NDTransactionManager.getContext().setNonServiceMethodCount(NDTransactionManager.getContext().getNonServiceMethodCount() -1);
        return;
      }

      // This is reached only after every filter above has passed.
      dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime, callStackDepth, entrySeq);
    } catch (Exception e) {
      // Any exception is caught and logged so the instrumented method's own exit is never
      // disturbed.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExitForThread", "whole error in method exit record:" + e);
    }
  }

  /**
   * All dump*SQLParameter methods follow the same pattern. They return at once unless
   * parameter-value capture is on, key the value by the statement object's hash, and store it as
   * "index,value" in the thread's context.
   */
  public static void dumpIntegerSQLParameter(int index, int parameter, Object dumpSQLParameterhashcode)
  {
    // Capture is off unless this flag is set, so nothing is stored and the hash is never computed.
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      // Masking with 0xffffffffL turns the signed int hash into its unsigned 32-bit value as a
      // long. For example, a hash of -1 becomes 4294967295, so every key is non-negative.
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The stored string is the parameter index, a comma, and the value. Index 3 with value 42
      // gives "3,42".
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash , parameterValue);
    }
    catch(Exception e)
    {
      // Failures are logged only when the BCI error log level is above 1. Otherwise they are
      // silently ignored.
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpIntegerSQLParameter", "Exception occured in " +
                                                                          "dumpIntegerSQLParameter", e);
    }
  }

  public static void dumpStringSQLParameter(int index, String parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Semicolons and commas in the value become underscores, because the comma separates index
      // from value in the stored string. For example, "a,b;c" at index 2 is stored as "2,a_b_c".
      // Only strings are sanitised this way. A null string throws here and nothing is stored.
      parameter = parameter.replace(";", "_").replace(",", "_");
      String parameterValue = index + "," + parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash, parameterValue);
    } catch (Exception e) {
      if (getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpStringSQLParameter", "Exception occured in " +
                                                                          "dumpStringSQLParameter", e);
    }
  }

  public static void dumpLongSQLParameter(int index, long parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index +","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpLongSQLParameter", "Exception occured in " +
                                                                          "dumpLongSQLParameter", e);
    }
  }

  public static void dumpFloatSQLParameter(int index, float parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpFloatSQLParameter", "Exception occured in " +
                                                                          "dumpFloatSQLParameter", e);
    }
  }

  public static void dumpBooleanSQLParameter(int index, boolean parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpBooleanSQLParameter", "Exception occured in " +
                                                                          "dumpBooleanSQLParameter", e);
    }
  }

  public static void dumpDateSQLParameter(int index, java.sql.Date parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Concatenation turns a null Date into the text "null", so a null value is still recorded.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpDateSQLParameter", "Exception occured in " +
                                                                          "dumpDateSQLParameter", e);
    }
  }

  public static void dumpTimeStampSQLParameter(int index, Timestamp parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // A null Timestamp is recorded as "null" in the same way as a null Date.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpTimeStampSQLParameter", "Exception occured in " +
                                                                          "dumpTimeStampSQLParameter", e);
    }
  }

  public static void dumpDoubleSQLParameter(int index, Double parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The Double is boxed, so a null value is recorded as "null" rather than throwing.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpDoubleSQLParameter", "Exception occured in " +
                                                                          "dumpDoubleSQLParameter", e);
    }
  }

  public static void dumpSqlNullParameter(int index, int parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The second number is the value passed in for the null parameter, not a parameter value.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSqlNullParameter", "Exception occured in " +
                                                                          "dumpSqlNullParameter", e);
    }
  }

  public static void dumpBigDecimalSQLParameter(int index, BigDecimal parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // A BigDecimal is written using its toString form, which may use exponent notation for some
      // scales.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpBigDecimalSQLParameter", "Exception occured in " +
                                                                          "dumpBigDecimalSQLParameter", e);
    }
  }

  public static void dumpObjectSQLParameter(int index, Object parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // toString is called directly, so a null parameter throws inside the try and no value is
      // stored for that index.
      String parameterValue = index+","+parameter.toString();
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpObjectSQLParameter", "Exception occured in " +
                                                                          "dumpObjectSQLParameter", e);
    }
  }

  public static void dumpByteSQLParameter(int index, byte parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpByteSQLParameter", "Exception occured in " +
                                                                          "dumpByteSQLParameter", e);
    }
  }

  public static void dumpBytesSQLParameter(int index, byte[] parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Only a type marker is stored, not the array contents. The bytes are never read or copied.
      String parameterValue = index+","+"[B";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpBytesSQLParameter", "Exception occured in " +
                                                                          "dumpBytesSQLParameter", e);
    }
  }

  public static void dumpSetCharacterStreamSQLParameter(int index, java.io.Reader parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The Reader is not read, so it is not consumed before the driver uses it. Only its type
      // name is stored.
      String parameterValue = index+","+"java.io.Reader";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetCharacterStreamSQLParameter", "Exception occured in " +
                                                                          "dumpSetCharacterStreamSQLParameter", e);
    }
  }

  public static void dumpSetArraySQLParameter(int index, java.sql.Array parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Array contents are not fetched, and only the type name is stored.
      String parameterValue = index+","+"java.sql.Array";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetArraySQLParameter", "Exception occured in " +
                                                                          "dumpSetArraySQLParameter", e);
    }
  }

  public static void dumpSetAsciiStreamSQLParameter(int index, java.io.InputStream parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The stream is left unread so the driver still receives all of its data. Only the type name
      // is stored.
      String parameterValue = index+","+"java.io.InputStream";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetAsciiStreamSQLParameter", "Exception occured in " +
                                                                          "dumpSetAsciiStreamSQLParameter", e);
    }
  }

  public static void dumpSetBlobSQLParameter(int index, java.sql.Blob parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Blob content is never accessed. The type name stands in for the value.
      String parameterValue = index+","+"java.sql.Blob";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetBlobSQLParameter", "Exception occured in " +
                                                                          "dumpSetBlobSQLParameter", e);
    }
  }

  public static void dumpSetClobSQLParameter(int index, java.sql.Clob parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Clob content is never accessed. The type name stands in for the value.
      String parameterValue = index+","+"java.sql.Clob";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetClobSQLParameter", "Exception occured in " +
                                                                          "dumpSetClobSQLParameter", e);
    }
  }

  public static void dumpSetNClobSQLParameter(int index, java.sql.NClob parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // NClob content is never accessed. The type name stands in for the value.
      String parameterValue = index+","+"java.sql.NClob";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetNClobSQLParameter", "Exception occured in " +
                                                                          "dumpSetNClobSQLParameter", e);
    }
  }

  public static void dumpSetRefSQLParameter(int index, java.sql.Ref parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The Ref is not dereferenced, and only the type name is stored.
      String parameterValue = index+","+"java.sql.Ref";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetRefSQLParameter", "Exception occured in " +
                                                                          "dumpSetRefSQLParameter", e);
    }
  }

  public static void dumpSetRowIdSQLParameter(int index, java.sql.RowId parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Only the type name is stored, not the row id bytes.
      String parameterValue = index+","+"java.sql.RowId";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetRowIdSQLParameter", "Exception occured in " +
                                                                          "dumpSetRowIdSQLParameter", e);
    }
  }

  public static void dumpSetShortSQLParameter(int index, short parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // A short is widened in concatenation, so -5 at index 1 gives "1,-5".
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetShortSQLParameter", "Exception occured in " +
                                                                          "dumpSetShortSQLParameter", e);
    }
  }

  public static void dumpSetSQLXMLSQLParameter(int index, java.sql.SQLXML parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The XML content is not read, so the SQLXML object stays usable by the driver. Only the
      // type name is stored.
      String parameterValue = index+","+"java.sql.SQLXML";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetSQLXMLSQLParameter", "Exception occured in " +
                                                                          "dumpSetSQLXMLSQLParameter", e);
    }
  }

  /**
   * Records one SQL parameter as "index,value" for the statement keyed by its hash code. Does
   * nothing unless parameter value capture is on; failures are logged at error level above 1 and
   * swallowed so the application call is never affected.
   */
  public static void dumpSetTimeSQLParameter(int index, Time parameter, Object dumpSQLParameterhashcode)
  {
    if (!NDSQLProcessor.dbQueryParamValue) return;
    try {
      // Masking with 0xFFFFFFFFL widens the int hash as unsigned, so a hash of -1 becomes
      // 4294967295 instead of a negative key.
      long UnSignedhash = dumpSQLParameterhashcode.hashCode() & 0xFFFFFFFFL;
      String parameterValue = index + "," + parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash, parameterValue);
    } catch (Exception e) {
      if ((NDSys.getEnableBCIErrorlog() > 1))
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetTimeSQLParameter", "Exception occured in dumpSetTimeSQLParameter", e);     
    }
  }

  /**
   * Same as dumpSetTimeSQLParameter, for a URL parameter; the value is stored with the URL's
   * string form.
   */
  public static void dumpSetURLSQLParameter(int index,URL parameter,Object dumpSQLParameterhashcode)
  {
    if (!NDSQLProcessor.dbQueryParamValue) return;
    try {
      long UnSignedhash = dumpSQLParameterhashcode.hashCode() & 0xFFFFFFFFL;
      String parameterValue = index + "," + parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash, parameterValue);
    } catch (Exception e) {
      if ((NDSys.getEnableBCIErrorlog() > 1))
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetURLSQLParameter", "Exception occured in dumpSetURLSQLParameter", e);      
    }
  }

  /**
   * Appends msgData to sb with the field separators and quoting characters replaced by numeric
   * character references, so the value cannot split a record. A null msgData throws; an empty one
   * appends nothing.
   */
  public static void escapeHTML(StringBuilder sb, String msgData)
  {
    int n = msgData.length();
    char c;
    for (int i = 0; i < n; i++)
    {
      c = msgData.charAt(i);
      switch(c)
      {
        case '|' :
          sb.append("&#124;");
          break;
        case ',' :
          sb.append("&#044;");
          break;
        case '"' :
          sb.append("&#034;");
          break;
        case '\'' :
          sb.append("&#039;");
          break;
        // 0x5C is the backslash character.
        case 0x5C :
          sb.append("&#092;");
          break;
        case '\n' :
          sb.append("&#010;");
          break;
        default:
          sb.append(c);
      }
    }
  }

  /**
   * Sets where dumps go; by default only the socket is used.
   */
  public static void setDumpOptions(boolean dumpInFile, boolean dumpOnSocket)
  {
    dumpFileOption = dumpInFile;
    dumpSocketOption = dumpOnSocket;
  }

  public static boolean getDumpFileOption()
  {
    return dumpFileOption;
  }

  public static boolean getDumpSocketOption()
  {
    return true;
  }

  public static String getTrxId()
  { 
    return NDTransactionManager.getContext().getTrxId();
  }

  /**
   * Returns the service method depth; a value above 0 means a flowpath is active on this thread.
   */
  public static int getFpActive()
  {
    return NDTransactionManager.getContext().getServiceMethodDepth();
  }

  public static long getCurrentTestRun()
  {
    return currentTestRun;
  }

  public static long getThreadLocalTestRunNumber()
  {
    return NDTransactionManager.getContext().getTestRunNumber();
  }

  public static int getThreadLocalServiceMethodDepth()
  {
    return NDTransactionManager.getContext().getServiceMethodDepth();
  }

  public static int getThreadLocalTargetDepth()
  {
    return NDTransactionManager.getContext().getTargetDepth();
  }

  public static boolean getThreadLocalLogCompleteFlowPath()
  {
    return NDTransactionManager.getContext().isLogCompleteFlowPath();
  }

  public static long getThreadLocalSeqNumber()
  {
    return NDTransactionManager.getContext().getSeqNum();
  }


  /**
   * Increments the thread's sequence number and returns the new value, so the first call after a
   * reset to 0 returns 1.
   */
  public static long IncreamentAndGetThreadLocalSeqNumber()
  {
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
    return NDTransactionManager.getContext().getSeqNum();
  }

  public static String getThreadLocalSeqPrefix()
  {
    return NDTransactionManager.getContext().getSeqPfx();
  }

  public static String getThreadLocalPrevTierSeqNumber()
  {
    return NDTransactionManager.getContext().getPrevTierSeq();
  }

  /**
   * Exit path used when a service method ends through an unhandled throwable. It writes the exit
   * record, runs the normal reset and then rethrows the same throwable so the application still
   * sees it; a null throwable returns normally.
   */
  public static void resetTrxId(int methodID, Throwable throwableObj) throws Throwable {
    //log the start time of the tier

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "printing values of the threadlocal,NDTransactionManager.getContext().tlTierStartTime =" + NDTransactionManager.getContext().getTierStartTime() + "NDTransactionManager.getContext().tlTierBackendName=" + NDTransactionManager.getContext().getTierBackendName() + "NDTransactionManager.getContext().tlTierBackendType=" + NDTransactionManager.getContext().getTierBackendType());
    }

    if (bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetTrxId called via unhandled G case. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " throwableObj: " + throwableObj);
    }
      // The record start time is the flowpath timestamp moved by Server.cavEpochDiffTime so it is
      // on the same time base as other records.
      long startTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS() + Server.cavEpochDiffTime;
      // Only the outermost service method, depth 1, dumps the unhandled-exception record, so a
      // throwable passing through nested service methods is recorded once.
      if (getThreadLocalServiceMethodDepth() == 1) {
        long exceptionStartTime = System.currentTimeMillis();
        NDExceptionStats.dumpUnhandledExceptionRecord(exceptionStartTime, throwableObj, -1, 0L, -1, -1L);
      }
      // For an NDHavocException an entry record is written first so the exit written next has a
      // matching entry.
      if (throwableObj instanceof NDHavocException) {
        dumpServiceMethodEntry(methodID, Thread.currentThread().getId(), startTime);
      }
      dumpServiceMethodExit(methodID, Thread.currentThread().getId(), 0L,
              startTime, 0L, 0L, 1L, 0L);

      if (throwableObj instanceof NDHavocException) {
        // The status code is set after the exit record is written, so it only affects what the
        // later reset dumps.
        NDTransactionManager.getContext().setStatusCode(500);
      }

      // Depth is decremented inside this call, after the depth-1 check above has used the old
      // value.
      resetTrxId(); 

    if (throwableObj == null) {
      return;
    }
    throw throwableObj;
  }

  /**
   * Same depth and test-run checks as resetTrxId, but resetAll runs even when depth is still above
   * 0 and the merged-callout branch is not taken.
   */
  public static void resetTrxIdForUnderTow() {
    try {
      if (bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetTrxId called.NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
    }
      if (NDTransactionManager.getContext().getServiceMethodDepth() > 0) {
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() - 1);
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decreasing depth. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      }

      // if the testrun has changed, leave the thread locals untouched
      if (currentTestRun != getThreadLocalTestRunNumber()) {
        if (bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from resetTrxId, as current test run value is not similar to threadLocal testrun value ");
        }
        return;
      }

      if (bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since depth found as 0, so Removing all set local thrd vars. where Before resetting to default, NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID + " trxid: " + NDTransactionManager.getContext().getTrxId());
      }
      resetAll();
    } catch (Exception e) {
      if ((NDSys.getEnableBCIErrorlog() > 0))
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetTrxIdForUnderTow", "Exception occured in reserTrxId", e);
    }
  }

    /**
     * Finishes the current flowpath: flushes pending header and sequence records, closes out any
     * async parent request, drops per-thread diagnostic and hotspot tracking, resets the
     * business-transaction object under its lock, then clears all thread locals. Errors are logged
     * and never rethrown.
     */
    public static void resetAll() {
        // The previous context is read before anything is reset, because resetAllThreadLocals
        // below can clear what getContext returns; it is restored at the end only when context
        // restore is enabled.
        NDTransactionContext prevContext = NDTransactionManager.getContext().getPrevContext();
        try {
            if (NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0) {
                NDHttpCapture.dump17Record();
                NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
            }

            dumpHeaderAndCompleteSeqBlob();
            NDTransactionManager.getContext().setSyntheticMonitor(false);
            // Async dispatch: finish the parent request's records
            if (NDTransactionManager.getContext().getFlowpathType() == FLOWPATH_DISPATCHER_TYPE_ASYNC) {
                if (bciTraceLevel > 3)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition Satisfied For current request  Dispatcher type is Async ," + "Value of Hashcode : " + NDTransactionManager.getContext().getReqHashCode());
                // A hash code of -1 means no parent request was recorded, so the map is not
                // consulted.
                if (-1 != NDTransactionManager.getContext().getReqHashCode() && null != asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode())) {
                    int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
                    ThreadCallOutHandler.ThreadCallOutData parentReqBean = asynGlobalMap.get(reqHashCode);
                    if (null != parentReqBean) {
                        parentReqBean.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
                        if (bciTraceLevel > 2) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to dump 4 records and monitoring records for base " + "request object... ");
                        }
                        // Parent records are dumped here only when this thread is not the parent's
                        // own thread; in either case the map entry is removed so the parent is
                        // completed at most once.
                        if (Thread.currentThread().getId() != parentReqBean.getParentThreadID()) {
                            dumpCompleteSeqBlobForAsync(parentReqBean);
                        }
                        asynGlobalMap.remove(reqHashCode);
                    }
                }
            }
            if (NDDynamicDiagnostics.enableDDAI && null != ndDynamicDiagnostics && NDSettings.ndDynamicSettings != null) {
                long threadId = Thread.currentThread().getId();
                ndDynamicDiagnostics.removeTranscationThreadForDD(threadId);
            }

            if (NDSettings.ndASSettings.isEnableTransactionHotspot()) {
                long  threadId = Thread.currentThread().getId();
                if (NDSettings.ndASSettings.getAutoSensorTraceLevel() > 4) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : ResetTrxId " + threadId);
                }
                ndAutoSensorUsingStackTrace.removeTranscationThreadForHotpot(Thread.currentThread());
            }

            //Setting Default category for the transaction
            NDTransactionManager.getContext().getLock().lock();
            try {
                try {
                    if (NDTransactionManager.getContext().getBTObj() != null) {
                        // Category 10 is written into the business-transaction object before it is
                        // reset; the queue time goes back to -1 along with it.
                        NDTransactionManager.getContext().getBTObj().setbtCategory((byte) 10);
                        NDTransactionManager.getContext().resetBTObj();
                        NDTransactionManager.getContext().setReqQueueTime(-1L);
                    }
                } catch (Exception e) {
                    if (bciTraceLevel > 4) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception generated in resetTrxIdT() while assigning default category to the tlbtobj" + NDTransactionManager.getContext().getBTObj().getbtcategory() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun);
                    }
                }
            } catch (Exception e) {
                if (getEnableBCIErrorlog() > 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "resetAll", "Exception occured in while reseting All ThreadLocals....", e);
                }
            } finally {
                NDTransactionManager.getContext().getLock().unlock();
                resetAllThreadLocals();
            }
        } catch (Exception e) {
            if ((NDSys.getEnableBCIErrorlog() > 0))
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetAll", "Exception occured in reserTrxId", e);
        }
        // Restoring the previous context makes the enclosing transaction current again once this
        // nested one has ended.
        if (prevContext != null) {
            if ((NDSys.getEnableBCIErrorlog() > 0))
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetAll", "prevcontext is not null" + prevContext);
            if (isEnableTrxCtxRestore()) {
                NDTransactionManager.setContext(prevContext);
            }
        }
    }

    /**
     * Called at each service method exit. Depth is decremented first; thread locals are cleared
     * only when depth reaches 0 and the thread's test run still matches the current one.
     */
    public static void resetTrxId()
  {
    try {
      if (bciTraceLevel > 4)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","resetTrxId called.NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      }
      if (NDTransactionManager.getContext().getServiceMethodDepth() > 0)
      {
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() - 1);
        if (bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "","After Decreasing depth. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      }
      // if the testrun has changed, leave the thread locals untouched

      if (currentTestRun != getThreadLocalTestRunNumber())
      {
        if (bciTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning from resetTrxId, as current test run value is not similar to threadLocal testrun value ");
        }
        return;
      }
      
      // If the local servicemethod-depth is not zero, then dont remove the just set thread locals
      if (getThreadLocalServiceMethodDepth() > 0)
      {
        return;
      }

     // With merged thread callouts under an Undertow service entry, only the IP context and transaction are reset
      if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        // In this mode the full resetAll is skipped, so header, sequence and async parent records
        // are not dumped here.
        NDTransactionManager.resetIPContext();
        NDTransactionManager.reset();
        if(bciTraceLevel > 4)
         NDListener.logBCITrace(Server.TestRunIDValue, "","", "Returning from resetTrxID for fp : "+ getTrxId() + " ,Flag Value : " + NDTransactionManager.getContext().isUnderTowServiceEntryEnable());
        return;
      } 

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "","", "Since depth found as 0, so Removing all set local thrd vars. where Before resetting to default, NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID + " trxid: " + NDTransactionManager.getContext().getTrxId());
      resetAll();
    } catch (Exception e) {
      if((NDSys.getEnableBCIErrorlog() > 0))
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetTrxId", "Exception occured in reserTrxId", e);
      
    }

    if(bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","", "Since depth was found 0, so Removing all set local thrd vars. where After resetting to default, NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID);
  }

    /**
     * Writes one diagnostic line to standard output with the time, thread and current transaction
     * context.
     */
    public static void consoleLog(String fqm, String message)
    {
        System.out.println(" Timestamp | "+new Timestamp(System.currentTimeMillis())+" Thread name - "+ Thread.currentThread().getName()+" , Thraed Id -"+Thread.currentThread().getId() + " | fqm "+fqm + "  | context - "+NDTransactionManager.getContext().toString() + " | "+"message - "+message );
    }

    /**
     * Same as consoleLog, with the current thread's full stack trace appended.
     */
    public static void consoleLogwithStack(String fqm, String message)
    {
        System.out.println(" Timestamp | "+new Timestamp(System.currentTimeMillis())+" Thread name - "+ Thread.currentThread().getName()+" , Thraed Id -"+Thread.currentThread().getId() + " | fqm "+fqm + "  | context - "+NDTransactionManager.getContext().toString() + " | "+"message - "+message +" Stack Trace : " + Arrays.toString(Thread.currentThread().getStackTrace()));
    }

    /**
     * Synchronized so concurrent callers start dynamic diagnostics one at a time; it always
     * returns true.
     */
    public synchronized static boolean checkAndStartDynamicDiagnostics() {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "------Starting Dynamic Diagnostics Thread -----");
        NDSys.startDynamicSession();
        return true;
    }

  public static boolean startDynamicSession()
  {
    try
    {    
      // A running session is stopped first so at most one dynamic diagnostics thread exists.
      if(ddThread != null)
        stopDynamicSession();

      ndDynamicDiagnostics = new NDDynamicDiagnostics();    
      ddThread = new Thread(ndDynamicDiagnostics, "NDDynamicThread");
      // Daemon so this thread cannot keep the JVM alive.
      ddThread.setDaemon(true);
      ddThread.start();
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DD Thread state " + ddThread.isAlive());
      return true;
    }
    catch(Exception e)
    {
      // Cleans up a thread that may have been partly started.
      stopDynamicSession();
      return false;
    }
  }

  public static void stopDynamicSession()
  {
    try
    {
      if(ddThread != null)
      {
        if(ddThread.isAlive())
        {

          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "stopDynamicSession() - Waiting for 1 minute for Dynamic thread to stop");
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "stopDynamicSession() - max Thread restart wait time - " + NDSys.getWaitTimeInSecs());

          // The worker is told to stop and is expected to clear the flag itself; the loop below
          // polls that flag.
          ndDynamicDiagnostics.setToStopThread(true);
          // Waits about one second per unit of getWaitTimeInSecs, plus one extra pass because the
          // post-decrement test runs once more at zero.
          int waitCount = NDSys.getWaitTimeInSecs();
          int stuckCheckPoint = 0;
          do
          {
            if(!ndDynamicDiagnostics.getToStopThread())
              break;
            else
            {
              try
              {
                Thread.sleep(1000);
                // Every 10 seconds the thread's stack is logged to show where it is stuck;
                // stuckCheckPoint counts those tens of seconds.
                if(waitCount % 10 == 0)
                {
                  StackTraceElement[] stackTrace = ddThread.getStackTrace();

                  StringBuilder sb = new StringBuilder();
                  sb.append("Dynamic Thread is not stopped and  stucked for past " + stuckCheckPoint + "0 secs. \n");
                  for(int i=0; i < stackTrace.length; i++)
                    sb.append(stackTrace[i] + "\n");

                  if(bciTraceLevel > 0)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopDynamicSession", sb.toString());
                  stuckCheckPoint++;
                }
              }
              catch(Exception se)
              {
                if(NDSys.getEnableBCIErrorlog() > 0)
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopDynamicSession", "Error in stopDynamicSession", se);
              }
            }

          }while(waitCount-- > 0);
        }
        // Cleared even if the thread never stopped, so the next start creates a new thread without
        // waiting on the old one.
        ddThread = null;
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopDynamicSession", "Error in starting Dynamic Session.", e);
    }
  }  

  /**
   * This method decides whether to drop completed transaction or not.
   */
  private static void dumpHeaderAndCompleteSeqBlob()
  {
    try
    {
      // A flowpath begun under an earlier test run is dropped without touching BT counters or
      // writing any record.
      if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
        return;

      if(Server.InstrumentationBusy == false)
        return;

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpHeaderAndCompleteSeqBlob called. trxID: " + NDTransactionManager.getContext().getTrxId());

      long currTime = System.currentTimeMillis();

      // Flowpath start time is on the shifted epoch, so Server.cavEpochDiffTime is removed from
      // the wall clock first; the long difference is cast to int and can wrap for spans beyond
      // about 24.8 days.
      int fpDuration = (int) (currTime - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
    
      // Category stays 9 when the context has no BT object; that value then reaches the rejection
      // record below.
      byte category = NDBTManager.CATEGORY_TRANSACTION_UNKNWON;
      // Don't proceed if child fp filter is on and its duration doesn't exceed the threshold
      if( NDSysEx.enableChildFpFilter && NDTransactionManager.getContext().isThreadCallout() && (NDTransactionManager.getContext().getCalloutCount() == 0)) {
        if(bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpHeaderAndCompleteSeqBlob called For fp : " + NDTransactionManager.getContext().getTrxId() + " ,CalloutCount : " +  NDTransactionManager.getContext().getCalloutCount());

        if (fpDuration <= NDSysEx.thresholdToDumpChildFp)
           return;
      }

      if(null != NDTransactionManager.getContext().getBTObj())
      {
        category = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, NDTransactionManager.getContext().getStatusCode());

        long fpCPUTime = 0, fpWaitTime = 0, fpSyncTime = 0, fpQueueTime = 0;
        fpQueueTime = NDTransactionManager.getContext().getReqQueueTime();
        // A negative queue time is clamped so it cannot lower the BT's queue totals.
        if(fpQueueTime < 0)
          fpQueueTime = 0;

        if (isCpuAtFlowpathLevel()) 
        {
          // CPU Time of the flow path
           fpCPUTime = checkAndGetFPCPUTime(true);
        }

        if (isMethodBreakDownAtFlowpathLevel()) 
        {
          // Wait and sync time of the flow path
           fpWaitTime = checkAndGetFPWaitTime(true);
           fpSyncTime = checkAndGetFPSyncTime(true);
        }         

        int btID = NDTransactionManager.getContext().getBTObj().getBtId();

        // Trace for bt with -ve duration
        if(fpDuration < 0)
        {
          if(NDSys.getBCITrace() > 0)
          {
            // Trace for bt with -ve duration
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flowpath Duration is less then 0 ms. so making it zero." + 
                " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + ", bt id : " + btID + ", flowpathStartTime : " 
                + NDTransactionManager.getContext().getFlowPathTimeStampInMS() + ", currTimeStamp : " + currTime + ", cavEpochDiffTime : " + Server.cavEpochDiffTime + ",  btCatagory : " + category);
          }

          // If fp duration is less than zero, making fp duration as zero and updating bt with bt ID having this fp-
          fpDuration = 0;
        }

        // Only flowpaths that are not status -3, have a type below 3 and are not in tranx state 1
        // add a count and duration to their BT; the rest may add CPU time alone, via the branch
        // below.
        if((NDTransactionManager.getContext().getStatusCode() != ThreadCallOutHandler.THREAD_CALL_INDEX) && (NDTransactionManager.getContext().getFlowpathType() < 3) && (NDTransactionManager.getContext().getTranxState() != 1))
        {
          NDBTMonitor.updateCounterAndDurationForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime); // Update counter for BT and increment response TIme for BT
        }
        else if(captureChildFPCPUTime)
        {
          if(fpCPUTime > 0)
          {
            if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating BT CPU Time taken by child flowpath due to thread callout." + 
                                                            " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + 
                                                            " is of thread callout case, where tID : " + Thread.currentThread().getId()  +
                                                            " , taking cpu time : " + fpCPUTime + " ," +
                                                            " so updating only cpu time for it's parent BT, whre bt id : " + btID);

            NDBTMonitor.updateChildFPCPUTimeForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime);
          }
        }

        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bt Stats:- btID: " + NDTransactionManager.getContext().getBTObj().getBtId() + " fpDuration: " 
                                                               + fpDuration + " category: " + category + " trxId: " + NDTransactionManager.getContext().getTrxId() 
                                                               + " NDTransactionManager.getContext().isLogCompleteFlowPath(): "  
                                                               + NDTransactionManager.getContext().isLogCompleteFlowPath() + " target depth: " + NDTransactionManager.getContext().getTargetDepth());

        //Complete flow path has to be dumped for complete logging, trace point or request trace
        if (NDTransactionManager.getContext().isLogCompleteFlowPath() || NDTransactionManager.getContext().isTracePointFP() || getTraceRequestForFp()) 
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total complete flowpaths : " + ++completeFPCounts);
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;     
        } 
        else if (category != NORMAL_FP_CATEGORY) 
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total slow/verySlow/Error flowpaths : " + ++slowVrySlowFPCounts);         
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
 
          return;
        } 
        else if (NDTransactionManager.getContext().isLogHttpConditionFlowpath()) 
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total httpCondition normal category flowpaths : " + ++httpConditionFPCounts);
          // Http Condition for the flow path is matched, hence dumping complete sequence blob
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;
        } 
        else if (checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()))
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record."+ " FirstFP : " + NDTransactionManager.getContext().getFirstTierFPIDSys() + " . Total Forced flowpaths : " + ++forcedFPCounts);
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;
        } 
        else if (NDBTMonitor.isNotToDisacrdAnyTransaction())
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total doNotDiscard flowpaths : " + ++doNotDiscardFPCounts);
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;
        } 
        else if( NDTransactionManager.getContext().getTranxState() == 1 && category == NORMAL_FP_CATEGORY )
        {		      
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , Handling flowpath for Async Case. " );
     
          handleDonotDiscardFPForAsync(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
        else
        {
          if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , discarding 4 record. Total discarded flowpaths : " + ++discardedFPCounts);
        }
      }

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flow path is level1 normal flow path. Hence rejecting the flowpath. trxId: " + NDTransactionManager.getContext().getTrxId());
      // Here we should check if sequence blob already dumped
      if (NDTransactionManager.getContext().isFPHeaderDumped()) 
      {
        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since partial sequence blob already dumped, dumping rejection record. trxId: " + NDTransactionManager.getContext().getTrxId());
        NDFlowpathGenerator.dumpL1RejectedFlowpath(category);
      }
    }
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpHeaderAndCompleteSeqBlob", "Error in dumpHeaderAndCompleteSeqBlob", e);
    }
  }


  /**
   * Checks whether the flowpath trace request bit is set in the flow path context.
   */
  private static boolean getTraceRequestForFp() 
  {
    try
    {
      // Only bit 2 of the trace-request mask (trace_request_flowpath) is tested; an exception
      // reading it counts as not requested.
      if((NDTransactionManager.getContext().getTraceRequest() & 2) != 2) //checking only for trace_request_flowpath
        return false;
      else
        return true;
    }
    catch(Exception ex)
    {
      return false;
    }
  }



  /**
   * This method decides whether to drop completed transaction or not.
   */
  public static void dumpCompleteSeqBlobForAsync(ThreadCallOutHandler.ThreadCallOutData parentReqBean)
  {
    try
    {
      if(Server.InstrumentationBusy == false)
        return;

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpCompleteSeqBlobForAsync called. trxID: " + NDTransactionManager.getContext().getTrxId());

      long currTime = System.currentTimeMillis();

      // Duration is measured from the parent flowpath's start time held in parentReqBean, not from
      // the current thread's context.
      int fpDuration = (int) (currTime - Server.cavEpochDiffTime - parentReqBean.getParentFPStartTime());
    
      byte category = NDBTManager.CATEGORY_TRANSACTION_UNKNWON;

      if (null != parentReqBean.getBtObj()) 
      {
        category = NDBTManager.findCategoryOfBT(parentReqBean.getBtObj(), fpDuration, parentReqBean.getParentStatusCode());

        long fpCPUTime = 0, fpWaitTime = 0, fpSyncTime = 0, fpQueueTime = 0;
        // Unlike the synchronous path, a negative queue time is not clamped here.
        fpQueueTime = NDTransactionManager.getContext().getReqQueueTime();

        int btID = parentReqBean.getBtObj().getBtId();

        // Trace for bt with -ve duration
        if(fpDuration < 0)
        {
          if(NDSys.getBCITrace() > 0)
          {
            // Trace for bt with -ve duration
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flowpath Duration is less then 0 ms. so making it zero." + 
                " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + ", bt id : " + btID + ", flowpathStartTime : " 
                + parentReqBean.getParentFPStartTime() + ", currTimeStamp : " + currTime + ", cavEpochDiffTime : " + Server.cavEpochDiffTime + ",  btCatagory : " + category);
          }

          // If fp duration is less than zero, making fp duration as zero and updating bt with bt ID having this fp-
          fpDuration = 0;
        }
      
        // The parent's BT is always updated here, with no status or flowpath-type filter.
        NDBTMonitor.updateCounterAndDurationForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime); // Update counter for BT and increment response TIme for BT

       
        // fpCPUTime is still 0 at this point, so this update never runs on this path.
        if(captureChildFPCPUTime)
        {  
          if(fpCPUTime > 0)
          {
            if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating BT CPU Time taken by child flowpath due to thread callout." + 
                                                            " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + 
                                                            " is of thread callout case, where tID : " + Thread.currentThread().getId()  +
                                                            " , taking cpu time : " + fpCPUTime + " ," +
                                                            " so updating only cpu time for it's parent BT, whre bt id : " + btID);

            NDBTMonitor.updateChildFPCPUTimeForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime);
          }
        }   

        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bt Stats:- btID: " + parentReqBean.getBtObj().getBtId() + " fpDuration: " + fpDuration + " category: " + category + " trxId: " + parentReqBean.getParentFlowpath() + " NDTransactionManager.getContext().isLogCompleteFlowPath(): " + parentReqBean.isCompleteFlowPath() + " target depth: " + parentReqBean.getTargetDepth());

        if (parentReqBean.isCompleteFlowPath()) {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " , dumping 4 record. Total complete flowpaths : " + ++completeFPCounts);
          
          NDFlowpathGenerator.dumpCompleteFlowpathSeqBlockForAsync(category, fpCPUTime,fpDuration, fpWaitTime, fpSyncTime, parentReqBean);
          return;     
        } 
        else if (category != NORMAL_FP_CATEGORY) {

          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " , dumping 4 record. Total slow/verySlow/Error flowpaths : " + ++slowVrySlowFPCounts);         

          // The parent header is written first when missing, so the sequence block always follows
          // a header.
          if (!parentReqBean.isParentFPHeaderDumped) {
             NDFlowpathGenerator.dumpFPHeaderAndSeqBlobForAsync(parentReqBean);    
          }
          NDFlowpathGenerator.dumpCompleteFlowpathSeqBlockForAsync(category, fpCPUTime,fpDuration, fpWaitTime, fpSyncTime, parentReqBean);
          return;
        }
        else if (category == NORMAL_FP_CATEGORY) {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " is in normal case." );
          //dump only when the parent header was already dumped
          if(parentReqBean.isParentFPHeaderDumped){
            parentReqBean.setParentStatusCode(-99);
            NDFlowpathGenerator.dumpCompleteFlowpathSeqBlockForAsync(category, fpCPUTime,fpDuration, fpWaitTime, fpSyncTime, parentReqBean);
          } 
        }
        else {
          if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " , discarding 4 record. Total discarded flowpaths : " + ++discardedFPCounts);
        }
      }

      if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flow path is level1 normal flow path. Hence rejecting the flowpath. trxId: " + NDTransactionManager.getContext().getTrxId());
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpCompleteSeqBlobForAsync", "Error in dumpHeaderAndCompleteSeqBlob", e);
    }
  }//end of function

  /**
   * Writes a kept flowpath: header if missing, bodies and the complete sequence block for
   * synchronous flowpaths, or hands the blob to the async parent entry for thread-callout ones.
   */
  private static void handleDonotDiscardFP(byte category, long fpCPUTime, int fpDuration, long fpWaitTime, long fpSyncTime)
  {
    // Consume a token from the leaky bucket
    if(!NDTransactionManager.getContext().isLogCompleteFlowPath())
      Server.bciLeakyBucket.reduceToken();

    // The header must be written before any sequence block so readers can match them.
    if (!NDTransactionManager.getContext().isFPHeaderDumped()) 
    {
      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flow path header is not dumped yet. Hence dumping. trxId: " + NDTransactionManager.getContext().getTrxId());
 
      NDFlowpathGenerator.dumpFPHeaderRecord();
    }

    if(bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : handleDoNotDiscard - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid() + ", category - " + category);

    NDTransactionManager.getContext().setBtCategory(category);

    // The synchronous path applies when the flowpath is not in tranx state 1 and its BT is not
    // async, or when status is -3 or the flowpath type is 5.
    if ((NDTransactionManager.getContext().getTranxState() != 1 && !NDTransactionManager.getContext().getBTObj().isTranxAsync())
              || NDTransactionManager.getContext().getStatusCode() == ThreadCallOutHandler.THREAD_CALL_INDEX || NDTransactionManager.getContext().getFlowpathType() == FLOWPATH_DISPATCHER_TYPE_ASYNC){   
      ReqResBodyProcessor.dumpRequestBody();
      ReqResBodyProcessor.dumpResponseBody();
      try
      {
        // this check is required so that default counter not get decreamented.
        if((NDTransactionManager.getContext().getTraceRequest() & 2) == 2 && NDTransactionManager.getContext().getTraceRequestFromCavNV() == 0)
        {
          NDTransactionManager.getContext().getBTObj().getThresholds().decrimentRequestResponseCounter();
        }
      }
      catch(Exception ex)
      {
        // do nothing
      }

      NDFlowpathGenerator.dumpCompleteFlowpathSeqBlock(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
    }
    else {
      //AUT has thread callout send parent record and update in global map by key FP	  
      if ((-1 != NDTransactionManager.getContext().getReqHashCode()) && (null != asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode()))) {
        ThreadCallOutHandler.ThreadCallOutData reqBeanObj = asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode());
        // Parent status and times are stored so the later async completion reports the parent's
        // values and knows its header was written.
        reqBeanObj.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
        reqBeanObj.setParentCPUTime(fpCPUTime);
        reqBeanObj.setParentSyncTime(fpSyncTime);
        reqBeanObj.setParentWaitTime(fpWaitTime);
        reqBeanObj.setParentFPHeaderDumped(true);  
        String sb = "";
        // The blob is copied and cleared under the context lock so other threads appending to it
        // neither lose data nor have it written twice.
        NDTransactionManager.getContext().getLock().lock();
        try
        {
          StringBuilder sharedSb = NDTransactionManager.getContext().getSequenceBlob();
          sb = sharedSb.toString();
          sharedSb.setLength(0);
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleDonotDiscardFP", "Exception occured while copying sequence blob", e);
        }
        finally
        {
          NDTransactionManager.getContext().getLock().unlock();
        }

        // Written after the lock is released; if copying failed, sb is still empty.
        NDFlowpathGenerator.dumpIncompleteFlowpathSeqBlock(sb); 
          
      }
    }//end of else
  }//end of handleDonotDiscardFP
	/**
	 * Stores the parent flowpath's status, CPU, sync and wait times in the async bean keyed by the
	 * request hash code. It works in one of two ways, depending on whether the flowpath header has
	 * already been dumped.
	 */
	private static void handleDonotDiscardFPForAsync(byte category, long fpCPUTime, int fpDuration, long fpWaitTime, long fpSyncTime)
	{
		if(bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : handleDonotDiscardFPForAsync - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid() + ", category - " + category);
		NDTransactionManager.getContext().setBtCategory(category);
		
		if(!NDTransactionManager.getContext().isFPHeaderDumped()){
			if (bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flow path header is not dumped yet. Hence storing it in Async bean map. trxId: "+ NDTransactionManager.getContext().getTrxId());
			// Returns when no request hash code was recorded (-1 is the reset value) or no bean is
			// stored under it. The parent's timings then have nowhere to go, and the header is not
			// dumped.
			if ((-1 == NDTransactionManager.getContext().getReqHashCode()) || (null == asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode())))
				return;
			ThreadCallOutHandler.ThreadCallOutData reqBeanObj = asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode());
			reqBeanObj.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
			reqBeanObj.setParentCPUTime(fpCPUTime);
			reqBeanObj.setParentSyncTime(fpSyncTime);
			reqBeanObj.setParentWaitTime(fpWaitTime);
      // Copies the header record and the incomplete sequence block into the bean because the
      // header has not been dumped yet. Whoever later picks up the bean can then emit them
      // together with the parent data.
      NDFlowpathGenerator.copyFPHeaderRecordInBean(reqBeanObj);
			NDFlowpathGenerator.copyIncompleteFlowpathSeqBlockInBean(reqBeanObj);
		}
		
		else if ((NDTransactionManager.getContext().getTranxState() == 1 || NDTransactionManager.getContext().getBTObj().isTranxAsync()) && (NDTransactionManager.getContext().getStatusCode() != ThreadCallOutHandler.THREAD_CALL_INDEX) && (NDTransactionManager.getContext().getFlowpathType() !=  FLOWPATH_DISPATCHER_TYPE_ASYNC)){
			if(-1 == NDTransactionManager.getContext().getReqHashCode() || (null == asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode())))
				return;
      ThreadCallOutHandler.ThreadCallOutData reqBeanObj = asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode());
      reqBeanObj.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
      reqBeanObj.setParentCPUTime(fpCPUTime);
      reqBeanObj.setParentSyncTime(fpSyncTime);
      reqBeanObj.setParentWaitTime(fpWaitTime);
      // Marks the header as already dumped so the bean's user does not emit it again.
      reqBeanObj.setParentFPHeaderDumped(true);
      String sb = "";
      
      // The sequence blob is read and cleared under the context lock. Another thread holding the
      // same context then cannot append between the read and the clear, which would lose or
      // duplicate data.
      NDTransactionManager.getContext().getLock().lock();
      try{//to discard any exception came while accessing thread local string builder
    	  StringBuilder sharedSb = NDTransactionManager.getContext().getSequenceBlob();
    	  sb = sharedSb.toString();
    	  // Clearing the shared builder after copying means the same records are not dumped twice.
    	  sharedSb.setLength(0); 
      }catch(Exception e){
    	  if(getEnableBCIErrorlog() > 0)
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleDonotDiscardFP" , "Exception occured while copying sequence blob", e);
      }finally{
    	  NDTransactionManager.getContext().getLock().unlock();
      }
      // Runs outside the lock so the lock is not held during dispatch. If the copy failed, sb is
      // still the empty string.
      NDFlowpathGenerator.dumpIncompleteFlowpathSeqBlock(sb);
		}
	}
	
	/**
	 * Returns every per-thread flowpath field to its start value so a pooled thread does not carry
	 * state into the next request. Any exception is logged only when the error log level is above
	 * 1. NDTransactionManager.reset() in finally runs even if a reset step throws.
	 */
	public static void resetAllThreadLocals()
	{
	  try
	  {
	    if(getBCITrace() > 1)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | resetAllThreadLocals | StackTrace " + NDSysEx.printStacktraceforThread());
	    //reseting other thread - local
	    NDTransactionManager.getContext().resetStatusCode();
	    NDTransactionManager.getContext().resetURL();
	    NDTransactionManager.getContext().resetURLParameters();
	    NDTransactionManager.getContext().setFPHeaderDumped(false);
	    NDTransactionManager.getContext().resetSequenceBlob();
	    NDTransactionManager.getContext().resetPrevStackTraceTime();
	    NDTransactionManager.getContext().resetStackTracePerTranxCount();
	    NDTransactionManager.getContext().resetPrevMethodName();

	    NDTransactionManager.getContext().setThreadFromPool(false);
	    NDTransactionManager.getContext().resetCurrThreadSeq();
	    NDTransactionManager.getContext().setExceptionCount((short)0);
	    NDTransactionManager.getContext().setBackendCallDepth(0);
	    NDTransactionManager.getContext().setServiceMethodCount(0);
	    NDTransactionManager.getContext().setNonServiceMethodCount(0);
	    NDTransactionManager.getContext().setTargetDepth(0);
	    NDTransactionManager.getContext().resetSeqNum();
	    NDTransactionManager.getContext().resetSeqPfx();
	    NDTransactionManager.getContext().resetFPInstanceForFPHdr();
	    NDTransactionManager.getContext().resetPrevTierSeq();
	    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
	    NDTransactionManager.getContext().setUnCaughtExceptionCount((short)0);
	    NDTransactionManager.getContext().setServiceMethodId(0);
	    NDTransactionManager.getContext().resetLogHttpConditionFlowpath();
	    NDTransactionManager.getContext().setTierStartTime(0);
	    NDTransactionManager.getContext().setTierStartTimeInNano(0);
	    NDTransactionManager.getContext().resetTierBackendName();
	    NDTransactionManager.getContext().setTierBackendType(0);

	    // Sub type -1 and HTTP callout true are the start values, matching
	    // clearAllCalloutThreadLocals.
	    NDTransactionManager.getContext().setBackendSubType(-1);
	    NDTransactionManager.getContext().setHttpCallOut(true);
	    NDTransactionManager.getContext().setBitFlags(0);
	    NDTransactionManager.getContext().setOverrideWithParentId(false);
	    NDTransactionManager.getContext().resetInBoundBackendName();
	    NDTransactionManager.getContext().setTierBackendURL(0);
	    
      NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_SERVICE);
      NDTransactionManager.getContext().setCallStackDepth(0);
      // -1 means no async request bean is linked. handleDonotDiscardFPForAsync relies on this
      // value to skip the map lookup.
      NDTransactionManager.getContext().setReqHashCode(-1);
      NDTransactionManager.getContext().setTranxState(0);
      
      NDTransactionManager.getContext().resetByteArrayOfHtmlContent();
      NDTransactionManager.getContext().setPatternFound(false);
      
      NDTransactionManager.getContext().resetThreadCallout();
      
      NDTransactionManager.getContext().resetIsMainTranx();
      NDTransactionManager.getContext().resetMainFPTranxID();
      
      NDTransactionManager.getContext().setCorrelationIdHeader(null);
      
      NDTransactionManager.getContext().resetGroupedQueryObj();
      NDTransactionManager.getContext().setUnderTowServiceEntryEnable(false);
      
      NDTransactionManager.getContext().setTestRunNumber(0);
      NDTransactionManager.getContext().setThreadCalloutDepth(0);
      NDTransactionManager.getContext().setCalloutCount(0);
      NDTransactionManager.getContext().setGcOccured(false);
      NDTransactionManager.getContext().setTotalGCInvokeTime(0L);
      NDTransactionManager.getContext().setCapturedResponseBody(null);
      NDTransactionManager.getContext().setCapturedRequestBody(null);
      NDTransactionManager.getContext().setSequenceOf45Record(0);
      NDTransactionManager.getContext().setSequenceOf46Record(0);
      NDTransactionManager.getContext().setCaptureBodySizeOfRes(0L);
      NDTransactionManager.getContext().setCaptureBodySizeOfReq(0L);
      NDTransactionManager.getContext().setTraceRequest(0);
      NDTransactionManager.getContext().setTierCalloutSeqForReqResBodyCapture(0L);
      NDTransactionManager.getContext().setTraceRequestFromCavNV(0);
      NDTransactionManager.getContext().setIsDyanmicLogFP((byte) 0);
      // Cleared in place rather than replaced, so the same collection object is reused.
      NDTransactionManager.getContext().getResolvedTrxTags().clear();
      NDTransactionManager.getContext().setMetaId(-1);
      //Reset All IP Related Threadlocal
      NDTransactionManager.resetIPContext();
      // 16 is the start value for the method instrumentation level.
      NDTransactionManager.getContext().setInstrLevelMethod((byte) 16);
      NDTransactionManager.getContext().setDeployementMod(0);
      
    //Reset threads related thread local
      NDTransactionManager.getContext().setThreadCallout(false);
      NDTransactionManager.getContext().setThreadId(0L);
      NDTransactionManager.getContext().setThreadName("");
      
    //clear map for new flowpath, it is for DB params
      NDTransactionManager.getContext().getDbQueryParams().clear();
	  }
	  catch (Exception e)
	  {
	    if (NDSys.getEnableBCIErrorlog() > 1)
	    {
	      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetAllThreadLocals", "Exception occurred ", e);
	    }  
	  }
      finally
      {
        NDTransactionManager.reset();
      }
	}
	
	/**
	 * Resets only the per-callout fields so the next backend call on this thread starts clean. The
	 * flowpath fields are left untouched.
	 */
	public static void clearAllCalloutThreadLocals()
	{
		NDTransactionManager.getContext().setTierStartTime(0L);
		NDTransactionManager.getContext().setTierStartTimeInNano(0L);
		NDTransactionManager.getContext().resetTierBackendName();
		
		NDTransactionManager.getContext().setTierBackendType(0);
		NDTransactionManager.getContext().resetBackendSubType();
		NDTransactionManager.getContext().setHttpCallOut(true);
		NDTransactionManager.getContext().setNetworkDelayInRequest(0L);
		NDTransactionManager.getContext().setNetworkDelayInResponse(0L);
		NDTransactionManager.getContext().setTierBackendURL(0L);
		NDTransactionManager.getContext().setHost(null);
		// -1 marks the port as unknown.
		NDTransactionManager.getContext().setPort(-1);
	}

	/**
	 * Records a memcached backend call on the current flowpath. It returns early if backend
	 * monitoring is off, validateCondition fails, or startTime is 0. A startTime of 0 indicates
	 * the exit record is being handled a second time.
	 */
	public static void handleHTTPMemcachedBackendCall(String methodName, long startTime, long startTimeInNano){
		
		if(!NDBackendManager.isBackendMonitorEnabled()){
			return;
		}

		if(!validateCondition()){
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as conditions are failed.");
			return;
		}
		if (startTime == 0)	{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= "
					+ NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
			return;
		}
		showStackTrace(methodName);

		// Map the memcached operation to its backend sub type
		int sub_type_id = -1;
		
		if(methodName.equalsIgnoreCase("get0") || methodName.equalsIgnoreCase("fetch0")){
			sub_type_id = 2;
		}else if(methodName.equalsIgnoreCase("getMulti0")){
			sub_type_id = 3;
		}else if(methodName.equalsIgnoreCase("add0")){
			sub_type_id = 0;
		}else if(methodName.equalsIgnoreCase("delete0")){
			sub_type_id = 4;
		} else if(methodName.equalsIgnoreCase("replace")){
			sub_type_id = 5;
		}
		String backendName = "MemCache";
		// The sequence number is incremented first, and the new value is saved as the tier callout
		// sequence. The backend record and the flowpath then share the same position.
		NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
		NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

		// 5 is the backend type passed for memcached.
		saveBackendInfoInThreadLocal(startTime,  startTimeInNano,  backendName, 5, sub_type_id);

	}


	/**
	 * Closes a flowpath that timed out. It writes a service method exit, with -99 in the fields
	 * whose values are not known, or a dummy thread-pool exit when the status code is -3. It then
	 * sets type 12, dumps the header and blob, and resets all per-thread state.
	 */
	private static void terminateFlowPath()
	{
	   if (bciTraceLevel > 1 && Server.InstrumentationBusy)
	   {
	     NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Time out occurred. Resetting All. Before ReSetting flowpathID=" + NDTransactionManager.getContext().getTrxId() + ", depth= " + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
	   }
	   
	   // The flowpath start time is shifted by Server.cavEpochDiffTime before being passed as the
	   // exit start time.
	   long startTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS() + Server.cavEpochDiffTime;

     if(NDTransactionManager.getContext().getStatusCode() != ThreadCallOutHandler.THREAD_CALL_INDEX)
     {
       // The sequence number passed is one past the current one, so this exit record follows the
       // last record written.
       dumpServiceMethodExit(NDTransactionManager.getContext().getServiceMethodId(), Thread.currentThread().getId(), CPU_TIME_FOR_TERMINATE_CASE, startTime, WAIT_TIME_FOR_TERMINATE_CASE, SYNC_TIME_FOR_TERMINATE_CASE, 1, NDTransactionManager.getContext().getSeqNum() + 1);
     }
     else
     { 
       ThreadCallOutHandler.dumpThreadPoolExecutorDummyExitMethod(NDTransactionManager.getContext().getServiceMethodId(), Thread.currentThread().getId());
     }
	   NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_TIMEOUT);
     // This must run before resetAllThreadLocals, which clears the header flag and the sequence
     // blob this dump reads.
     dumpHeaderAndCompleteSeqBlob();
     resetAllThreadLocals();
     NDTransactionManager.getContext().resetBTObj();
     NDTransactionManager.getContext().setReqQueueTime(-1);
     // Depth is set to 0 after the general reset, which does not touch service method depth.
     NDTransactionManager.getContext().setServiceMethodDepth(0);
	   if (bciTraceLevel > 1 && Server.InstrumentationBusy)
	   {
	     NDListener.logBCITrace(Server.TestRunIDValue, "", "", " terminateFlowPath called. After ReSetting flowpathID=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID);
	   }
	}
	
	/**
	 * Binds the current thread's context to the given flowpath instance ID and test run. It also
	 * increases the service method depth by one, so each call must be paired with a matching
	 * decrease.
	 */
	private static void setFlowPathInstanceId(String nsFlowpathInstanceID)
	{
	   NDTransactionManager.getContext().setTestRunNumber(currentTestRun);
	   NDTransactionManager.getContext().setTestRunNumberNF(currentTestRun);
	   NDTransactionManager.getContext().setTrxId(nsFlowpathInstanceID);
	   NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
      
      //Hotspot flowpath correlation: 1 pushes the header, 2 pulls it
      if(NDSettings.ndASSettings.getThreadSampleInterval() > 0 && NDSettings.ndASSettings.isASEnableFPInSummaryReport())
        {
          if(NDSettings.ndASSettings.getEnableFPInSummaryReport() == 1)
          {
            applyPushingHeadersForHotspots(nsFlowpathInstanceID, 0);
          }
          else if(NDSettings.ndASSettings.getEnableFPInSummaryReport() == 2)
          {
            applyPullingHeadersForHotspots(nsFlowpathInstanceID, 0);
          }
        }
	}
	

	/**
	 * isFromBCI only chooses the trace text: 0 is NS-generated and 1 is BCI-generated. The ID is
	 * stored only if the thread already has a hotspot entry.
	 */
	private static void applyPushingHeadersForHotspots(String header, int isFromBCI)
	{
	  if(null != NDAutoSensorUsingStackTrace.getCurrentStackTraceCollection().get(Thread.currentThread().getId()))
	  {
	    if(0 == isFromBCI)
	    {
	      if(bciTraceLevel > 2)
	           NDListener.logBCITrace(Server.TestRunIDValue, "", "" , " Pushing NS Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for hotspot Thread ID : " + Thread.currentThread().getId());
	    }
	    else if(1 == isFromBCI)
	    {
        if(bciTraceLevel > 2)
             NDListener.logBCITrace(Server.TestRunIDValue, "", "" , " Pushing BCI Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for hotspot Thread ID : " + Thread.currentThread().getId());
	    }
	    NDAutoSensorUsingStackTrace.getCurrentStackTraceCollection().get(Thread.currentThread().getId()).setFlowPathInstanceID(header);
	  }
	  else
	  {
	    if(bciTraceLevel > 2)
	         NDListener.logBCITrace(Server.TestRunIDValue, "", "" , " Not Pushing BCI Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for Thread ID : " + Thread.currentThread().getId() + ", Because of current thread does not contain any hotspots inside the hotspot collection.");
	  }
	}

	/**
	 * The map is keyed by thread ID, so a later flowpath on the same thread replaces the earlier
	 * ID.
	 */
	private static void applyPullingHeadersForHotspots(String header, int isFromBCI)
	{
	  BCIFlowpathInstanceIDMap.put(Thread.currentThread().getId(), header); 
	  if(0 == isFromBCI)
	  {
	    if(bciTraceLevel > 2)
	         NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Putting NS Generated flowpathInstanceID inside FPInstanceIDCollection. Where FPID : " +  header + " And Thread Name : " + Thread.currentThread().getName() + ", having ThreadID : " + Thread.currentThread().getId() + ", And Total Size of Collection Is : " + BCIFlowpathInstanceIDMap.size());
	  }
	  else if(1 == isFromBCI)
	  {
      if(bciTraceLevel > 2)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Putting BCI Generated flowpathInstanceID inside FPInstanceIDCollection. Where FPID : " + header + " And Thread Name : " + Thread.currentThread().getName() + ", having ThreadID : " + Thread.currentThread().getId() + ", And Total Size of Collection Is : " + BCIFlowpathInstanceIDMap.size());
	  }
	}

	private static void setMDCValueForLog4J() 
	{
	}

	public static void dumpMethodLastRecord(int num)
	{
		
		// The record is the number followed by a comma and a newline. For example, 10 becomes
		// "10,\n", which is 4 bytes. The length is taken from the string, which matches the byte
		// count for these ASCII characters.
		String tenRecord = num + "," + '\n' + "";
		try {


			NDDataDispatcher.dumpData( tenRecord.getBytes(), tenRecord.length());
		}catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodLastRecord", "Error in dumping 10 record.", e);
		}
	}
	public static void setInstrMem(String strKeywordValue)
	{
	    // Throws NumberFormatException on text that is not a number. Unlike the session percentage
	    // and sleep interval setters, there is no catch here.
	    instrMem = Integer.parseInt(strKeywordValue);
	}

	public static void setInstrMemMinSize(String strKeywordValue)
	{
	    instrMemMinSize = Integer.parseInt(strKeywordValue);
	}
	public static int getUrlReqLogLevel()
	{
		return urlReqLogLevel;
	}
	public static void  setUrlReqLogLevel(int urlReqLogLevel)
	{
		NDSys.urlReqLogLevel = urlReqLogLevel;
	}
	
  public static void setNDHome(String ndHome)
  {
    ndHomePath = checkndhomepath(ndHome);
  }
  
  public static String getNDHome()
  {
    return ndHomePath;
  }

	/**
	 * Returns ndHome/java if that directory exists, otherwise ndHome/Java, otherwise ndHome
	 * unchanged. Lowercase is checked first.
	 */
	public static String checkndhomepath(String ndHome)
	{
		File f1 = new File(ndHome + File.separator + "java");
		File f2 = new File(ndHome + File.separator + "Java");
		if(f1.exists() && f1.isDirectory())
			return f1.getPath();
		else if(f2.exists() && f2.isDirectory())
			return f2.getPath();
		else
			return ndHome;
	}


  public static String getJbossDeployDir()
  {
	return jbossDeployDir;
  }
  public static void setJbossDeployDir(String jbossDeployDir)
  {
    NDSys.jbossDeployDir = jbossDeployDir;
  }
  
  public static void setBCIInstrumentSessionPct(String strKeywordValue)
  {
    try
    {
      // On a parse failure the error is logged and the previous percentage is kept.
      float pctval = Float.parseFloat(strKeywordValue);
      bciInstrSessionPctVal = pctval;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setBCIInstrumentSessionPct", "Unable to Parse the modify message for bciInstrSessionPct argument." + strKeywordValue, e);
      return;
    }
  }
  
  public static float getBCIInstrumentSessionPct()
  {
    return bciInstrSessionPctVal;
  }

	public static void setNextFpActiveRef(int val)
	{
		nextFpActiveRef = val;
	}
	
	public static int getNextFpActiveRef()
	{
		return nextFpActiveRef;
	}
	public static void setNextDBRef(int val)
	{
		nextDBSqlRef = val;
	}
	
	public static int getNextDBRef()
	{
		return nextDBSqlRef;
	}
	
    public static int getBCITrace()
    {
      return bciTraceLevel;
    }
    public static void setBCITrace(int bciTrace)
    {
        bciTraceLevel = bciTrace;
    }
    
    public static void setBCILogSleepInterval(String logSleepInterval)
    {
      try 
      {
        // On a parse failure the previous interval is kept, and the value is not included in the
        // error message.
        bciLogSleepInterval=Long.parseLong(logSleepInterval);
      } 
      catch (Exception ex) 
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setBCILogSleepInterval", "bciLogSleepInterval|error in parsing values for NDHelper ");
      }
    }
    public static long getBCILogSleepInterval()
    {
      return bciLogSleepInterval;
    } 
    
    public static int getBCITraceFileSize()
    {
        return bciTraceMaxSize;
    }

    public static void setBCITraceFileSize(int size)
    {
        bciTraceMaxSize = size;
    }

	static public void setBCITraceFileCount(int count)
	{
		bciTraceMaxCount = count;
	}

	static public int getBCITraceFileCount()
	{
		return  bciTraceMaxCount;
	}

	static public void setLogLevelOneFpMethod(int depth1fpMethod)
	{
		// Any positive depth turns this on; zero or a negative value turns it off.
		if(0 < depth1fpMethod)
			logLevelOneFpMethod = true;
		else
			logLevelOneFpMethod = false;
	}

	static public boolean isLogLevelOneFpMethod()
	{
		return logLevelOneFpMethod;
	}

	static public int getSQLQueryCaching()
	{
		return SQLQueryCaching;
	}

	public static void setSQLQueryCaching(int SQLQueryCachingValue)
	{
		NDSys.SQLQueryCaching = SQLQueryCachingValue;
	}

	static public int getDataBuffMaxCount()
	{
		return dataBuffMaxCount;
	}

	static public void setDataBufferMaxCount(int count)
	{
		dataBuffMaxCount = count;
	}

	static public void setBCIStartUpDelay(int delayTime)
	{
		// Stored in milliseconds. Example: 30 seconds is stored as 30000.
		bciStartupDelay = delayTime*1000;    //convert seconds into milisecond
	}

	static public int getBCIStartUpDelay()
	{
		return bciStartupDelay;
	}

	static public void setDataBufferIncreament(int incrment)
	{
		dataBufferINC = incrment;
	}

	static public int getDataBufferIncreament()
	{
		return dataBufferINC;
	}

	static public void setDataBufferMaxSize(int maxSize)
	{
		bciDataBufferMaxSize = maxSize;
	}

	static public int getDataBufferMaxSize()
	{
		return bciDataBufferMaxSize;
	}

	synchronized public static void setDataFlushInterval(String strKeywordValue)
	{
		// A value that is not a number throws NumberFormatException back to the caller.
		NDSys.dataFlushInterval = Integer.parseInt(strKeywordValue);
	}

	/**** this data member applies on service methods ****/

	public static int getBciMaxServiceMethodsPerFP() {
		return bciMaxServiceMethodsPerFP;
	}

	public static void setBciMaxServiceMethodsPerFP(int bciMaxServiceMethodsPerFP) {
		NDSys.bciMaxServiceMethodsPerFP = bciMaxServiceMethodsPerFP;
	}

	/**** this data member applies on NON-service methods ****/

	public static int getBciMaxNonServiceMethodsPerFP() {
		return bciMaxNonServiceMethodsPerFP;
	}

	public static void setBciMaxNonServiceMethodsPerFP(int bciMaxNonServiceMethodsPerFP) {
		NDSys.bciMaxNonServiceMethodsPerFP = bciMaxNonServiceMethodsPerFP;
	}

	static public int getFPMaxAllowedAgeInMS()
	{
		return fpMaxAllowedAgeInMS;
	}

	public static void setFPMaxAllowedAgeInMS(int FPMaxAllowedAgeInSec)
	{
		// The argument is in seconds and stored in milliseconds; the 5-minute default equals 300
		// seconds.
		NDSys.fpMaxAllowedAgeInMS = FPMaxAllowedAgeInSec * 1000;
	}

	/**
	 * This method is used to read Instrumentation data from the given profile under instrprof and store it in String Buffer.
	 *
	 * @param fileName- profile name
	 */
	public static void readInstrumentationFile(String fileName)
	{
		try
		{
			// The profile is always looked up under the instrprof directory of the ND home path; a
			// missing file is logged and nothing else changes.
			String filePath = NDHelper.ND_HOME_PATH+"/instrprof/"+ fileName;
			File fileObj = new File(filePath);        //Container for fileName.

			if(!fileObj.exists()) //if file not exists
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "File not exists. File = "+fileObj.getName());
				return;
			}

			FileInputStream fis = new FileInputStream(fileObj);    //object fis for read data from file.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis)); //For reading data line by line.
			long currentFileSize = fileObj.length();  //get the file size

			StringBuffer xmlData = new StringBuffer(); //xmlData is for read and write Instrumentation data.
			String resLine = ""; //Is for read Instrumentation data line by line.
			int receivedBytes = 0; //Is for total bytes read data from files.

			// The byte count assumes one byte per character and a one-byte line ending, so
			// multi-byte text or CRLF endings make it miss the file length; the null check on
			// readLine is what actually ends the loop in that case.
			while(!(receivedBytes == currentFileSize))  //Is condition for reading all data from profile.
			{
			   try
			   {	
			   		resLine = br.readLine();  //Read instrumentation data (line by line) from buffer(br).
			   		if(resLine == null) //end of file reached
			   			break;
		            xmlData.append(resLine); //Write profile data (line by line) into decalred String xmlData.
		            // The +1 counts the newline that readLine strips. Example: lines "ab" and "cd"
		            // in a 6-byte file give 3 + 3 = 6, which matches the file length.
		            receivedBytes = receivedBytes+ resLine.length() +1; //Received bytes are sum with length of resLine.+1 for add (/n)newline on second last line in received bytes.
		       }
		       catch(Exception e)
		       {
		       		if(NDSys.getBCITrace()> 0)
		 	   			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "Error in reading instrument profile. "+ fileName, e);
				}
			}

			// A profile without the closing root tag is treated as incomplete and is skipped
			// without being parsed or logged; both branches still close the streams.
			if(xmlData.toString().contains("</instrumentationprofile>"))
			{
				br.close(); //close buffer.
				fis.close();	//after receiving all data, close the stream fis.
				setFileInSchema(xmlData.toString());   //set file in schema
			}
			else
			{
				br.close(); //close buffer.
				fis.close();	//after receiving all data, close the stream fis.
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "Error in reading instrument profile. "+ fileName, e);
		}
	}
	
	/**
	 * This method is used to set the data into schema.
	 * 
	 * @param xmlData
	 */
	private static void setFileInSchema(String xmlData)
	{	
		NDHelper ndhelper = new NDHelper();
		
		try
		{	
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		    Schema myschema = schemaFactory.newSchema(new File(NDHelper.ND_HOME_PATH + "/config/NDProfileSchema.xml")); 
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            docBuilderFactory.setValidating(true);
            docBuilderFactory.setSchema(myschema);
            //do not resolve external entities of the profile
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = null;
            Document doc2 = null;
            StringReader reader = new StringReader(xmlData.toString());
            // The profile is checked against the schema once on its own and once more by the
            // schema-aware builder below; a schema error in either throws into the catch and
            // leaves the earlier IP list and metadata in place.
            Validator val = myschema.newValidator();
            try
            {
            	// Not every schema implementation knows this property, so its failure is ignored
            	// and validation still goes ahead.
            	val.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            }
            catch(Exception e)
            {
            	//property not supported by this parser
            }
			val.validate(new StreamSource(reader));

            doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(xmlData.toString().getBytes("utf-8"))));
            // The first successful profile is passed with false and every later one with true, so
            // the helper can tell the first load from a reload.
            if (!firstSend) {
                ndhelper.setIPListAndMetaData(doc, firstSend);
                firstSend = true;
            } else {
                ndhelper.setIPListAndMetaData(doc, firstSend);
            } 
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setFileInSchema", "Error in setting file schema.", e);
		}
	}

	static public long getTargetInstrrofileContentTimeOut() {
		return targetInstrrofileContentTimeOut;
	}

	public static void setTargetInstrrofileContentTimeOut(
			long targetInstrrofileContentTimeOut) {
		NDSys.targetInstrrofileContentTimeOut = targetInstrrofileContentTimeOut;
	}

	public static int getEnableBCIErrorlog() {
		return enableBCIErrorlog;
	}

	public static void setEnableBCIErrorlog(String enableBCIErrorlog) {
		try{
			//0 -> Disable logging 1-> Log-only summary 3-> Log summary along with stack of certain depth
			//9999 default value for deatail, % sign is for multiple value. ex 3%20[value for detail]
			String[] allFields = enableBCIErrorlog.split("%20");
			// A value that does not parse is swallowed by the empty catch, so the mode and depth
			// keep their previous values.
			NDSys.enableBCIErrorlog = Integer.parseInt(allFields[0]);
			if(NDSys.enableBCIErrorlog == 3){
				if(allFields.length > 1){ //specifies details of error stack depth
					enableBCIErrorStackDepth = Integer.parseInt(allFields[1]);
				}
				else{
					enableBCIErrorStackDepth =9999;
				}
			}
			else if(NDSys.enableBCIErrorlog== 0)
			enableBCIErrorStackDepth = 0;
		}catch(Exception e)
		{}
	}

	public static int getEnableBCIErrorStackDepth() {
		return enableBCIErrorStackDepth;
	}

	public static void setEnableBCIErrorStackDepth(int enableBCIErrorStackDepth) {
		NDSys.enableBCIErrorStackDepth = enableBCIErrorStackDepth;
	}

	public static String  getLatestBuild() {
		return latestBuild;
	}

	public static void setLatestBuild(String latestBuild) {
		NDSys.latestBuild = latestBuild;
	}

	/** This method is used to set Classloader.
	 *
	 * @param classLoaderValue
	 */
	public static void setClassLoader(ClassLoader classLoaderValue)
	{
		classLoader = classLoaderValue;
	}

	/** This method is used to get Classloader.
	 */
	public static ClassLoader getClassLoader()
	{ return classLoader; }

	/** Sets the loader that NDAgentMain built over the agent, ndmain and util jars; with
	 * enableClassLoaderLogs, prints the loader given.
	 */
	public static void setNewClassloader(ClassLoader customClassLoader, boolean enableClassLoaderLogs)
	{
		setClassLoader(customClassLoader);
		if(enableClassLoaderLogs)
			System.out.println("NDSys | setNewClassloader | classloader : " + customClassLoader);
	}

  /**
   * Each delimiter character is replaced with a single space rather than an entity, so the output
   * has the same length as the input.
   */
  public static void escapeHTMLForAutoSensor(StringBuilder sb, String msgData) {
    char c;
    int n = msgData.length();
    for(int i = 0; i<n;i++){
      c=msgData.charAt(i);
      switch (c) {
        case ',':
          sb.append(" ");
          break;
        case '|':
          sb.append(" ");
          break;
        case '"':
          sb.append(" ");
          break;
        case '\'':
          sb.append(" ");
          break;
        case '\\':
          sb.append(" ");
          break;
        case '\n':
          sb.append(" ");
          break;
        default:
          sb.append(c);
          break;
      }
    }
  }

	public static String getTargetInstrumentationList() {
		return targetInstrumentationList;
	}

	public static void setTargetInstrumentationList(
			String targetInstrumentationListValue) {
		NDSys.targetInstrumentationList = targetInstrumentationListValue;
	}

	public static String getNdBuild() {
		return ndBuild;
	}

	public static void setNdBuild(String build) {
		ndBuild = build;
	}

	public static boolean verifyDeployedBuildAndBCIRunningBuild(String build)
	{
		// A mismatch records the reported build as the latest one, so the caller can read it back
		// afterwards.
		if(build.equalsIgnoreCase(ndBuild))
			return true;
		else
		{
			latestBuild = build;
			return false;
		}
	}

	private void dumpNewConnectionRecord()
	{
		String msg = "\n99,NewConnection\n";
		if(!Server.fpgVID.equals("0.0"))
			msg = "\n99,NewConnection,FPGVersion:2.0\n";
		// Passing the String length as the byte count only matches while the message stays ASCII.
		NDDataDispatcher.dumpData(msg.getBytes(), msg.length());
	}

	public static String getFPHeaderName() {
		return NDSettings.ndHttpCaptureSettings.getFPHeaderName();
	}

	public static String getCookieDomainName() {
		return NDSettings.ndHttpCaptureSettings.getCookieDomainName();
	}
	public static boolean isXheaderSet() {
		return NDSettings.ndHttpCaptureSettings.isSetHeaderInResponse();
	}

	public static String getXHeaderName() {
		return NDSettings.ndHttpCaptureSettings.getXHeaderName();
	}



	public static int getTlNonServiceMethodCount() {
		return NDTransactionManager.getContext().getNonServiceMethodCount();
	}

	public static void setTlNonServiceMethodCount(int nonServiceMethodCount) {
		NDTransactionManager.getContext().setNonServiceMethodCount( nonServiceMethodCount);
	}

	public static void setBCIStartUpTime(long time){
		bciStartUpTime = time;
	}
	public static long getBCIStartUpTime(){
		return bciStartUpTime;
	}


	public static void entryOnBackendCall() throws Exception
	{
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entryOnBackendCall called. Incrementing backend depth: "+ NDTransactionManager.getContext().getBackendCallDepth());
		// A negative depth left over from mismatched exits is reset to zero first, so the count
		// restarts at 1.
		if(NDTransactionManager.getContext().getBackendCallDepth() < 0)
		{
			NDTransactionManager.getContext().setBackendCallDepth(0); //check for negative values
		}
		NDTransactionManager.getContext().setBackendCallDepth(NDTransactionManager.getContext().getBackendCallDepth() + 1);
		injectOutBoundFailureHavoc();
	}

	public static void exitOnBackendCall()
	{
		// The depth never drops below zero; an exit without a matching entry does nothing.
		if(NDTransactionManager.getContext().getBackendCallDepth() > 0)
		{
			NDTransactionManager.getContext().setBackendCallDepth(NDTransactionManager.getContext().getBackendCallDepth() - 1);
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. NDTransactionManager.getContext().tlBackendCallDepth="+NDTransactionManager.getContext().getBackendCallDepth()
						+" NDTransactionManager.getContext().tlLogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+ " seqNumber="+NDTransactionManager.getContext().getSeqNum()+ " flowpathID="+NDTransactionManager.getContext().getTrxId()+
						" testRunnumber="+NDSys.currentTestRun +" Local TR="+NDTransactionManager.getContext().getTestRunNumber());
		}
	}

	public static void exitOnBackendCallExceptionCase()
	{
		if(NDTransactionManager.getContext().getBackendCallDepth() > 0)
		{
			// On an exception the whole nesting is dropped at once rather than one level, because
			// the inner exits may have been skipped.
			NDTransactionManager.getContext().setBackendCallDepth(0);
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. NDTransactionManager.getContext().tlBackendCallDepth="+NDTransactionManager.getContext().getBackendCallDepth()
						+" NDTransactionManager.getContext().tlLogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+ " seqNumber="+NDTransactionManager.getContext().getSeqNum()+ " flowpathID="+NDTransactionManager.getContext().getTrxId()+
						" testRunnumber="+NDSys.currentTestRun +" Local TR="+NDTransactionManager.getContext().getTestRunNumber());
		}
	}


	public static long getPID()
	{
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		long pid = 0;
		try
		{
			// The runtime name is usually "pid@host". When it is not, 0 is returned instead of an
			// exception.
			pid = Long.parseLong(processName.split("@")[0]);
		}
		catch(Exception e)
		{
			pid = 0;
		}
		return pid;
	}

	public static void setGenerateException(String strKeywordValue)
	{
		try
		{
			if(bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setGenerateException called. strKeywordValue: "+strKeywordValue);
			// An encoded semicolon is decoded before splitting so that method signatures such as
			// "(Ljava/lang/String;)V" survive intact.
			strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
			String[] arrGenerateExceptionKeyword = strKeywordValue.split("%20");
			// A single field only changes the percentage and returns below; the target method,
			// type and message stay as they were.
			if(arrGenerateExceptionKeyword.length == 1)
			{
				generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
			}
			
			if(arrGenerateExceptionKeyword.length < 2)
			return;

			generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
			methodForException = arrGenerateExceptionKeyword[1];
			// The method must look like package.Class.method(signature). When it does not, the
			// percentage and method name are already stored, but nothing is retransformed.
			if(!methodForException.contains(".") || !methodForException.contains("(") || !methodForException.contains(")"))
			{
				if(bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForException: "+ methodForException);
				return;
			}
			if(arrGenerateExceptionKeyword.length >= 3)
			exceptionType = Integer.parseInt(arrGenerateExceptionKeyword[2]);

			if(arrGenerateExceptionKeyword.length >= 4)
			exceptionMessage = arrGenerateExceptionKeyword[3];

			// The type and message are stored before retransforming so the rewritten class picks
			// up the current values.
			retransformClass(methodForException); //Retransforming the class...
			if(bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method for Exception " + methodForException + " generateExceptionPct: " + generateExceptionPct + " exceptionType: " + exceptionType + " exceptionMessage: " + exceptionMessage);
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setGenerateException", "Invalid value for generateExceptionInMethod keyword - " + strKeywordValue + " Error - ", e);
		}
	}

	private static void retransformClass(String methodName)
	{
		try
		{
			// The class is everything before the last dot and the package everything before the
			// dot after that. Example: "a.b.C.m()V" gives class "a.b.C" and package "a.b". A class
			// with no package makes the second substring throw, and the outer catch logs it.
			String className = methodName.substring(0, methodName.lastIndexOf('.'));
			String packageName = className.substring(0, className.lastIndexOf('.'));
			// The package, class and method are registered before retransforming so the
			// transformer treats them as targets when the class is redefined.
			NDInstrumentManager.addPackageInCurrentInstrMap(packageName);
			NDInstrumentManager.addClassInCurrentInstrMap(className);
			NDInstrumentManager.addMethodInCurrentInstrMap(methodName);
			// Only classes already loaded are retransformed here; a class loaded later is handled
			// only through the entries registered above.
			Class[] c=instrumentation.getAllLoadedClasses();
			String clsName = "";
			for (int i=0; i<c.length; i++)
			{
				clsName = c[i].getName();
				if(className.equals(clsName))
				{
					if(getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + clsName);

					try
					{
						instrumentation.retransformClasses(c[i]);
					}
					catch(Exception e)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : "+  c[i].getName() + " Exception - "+ e);
					}
					catch(Error e)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  "+  c[i].getName() + " Error - "+ e);
					}

					// The success trace is written even when retransformation failed and was
					// logged just above.
					if(getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "","Class: "+ clsName + " is retransformed successfully.");
					// Only the first loaded class with this name is retransformed, even if other
					// class loaders hold classes of the same name.
					return;
				}
			}
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "retransformClass", "Exception occured:", e);
		}
	}

	/**
	 * Set Keyword value for method to delay of given seconds
	 * @param strKeywordValue
	 */
	public static void setDelayMethodKeyword(String strKeywordValue)
	{
		try
		{
			strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
			String[] arrGenerateExceptionKeyword = strKeywordValue.split("%20");
			if(arrGenerateExceptionKeyword.length < 2)
			return;

			// Seconds are multiplied in int arithmetic before widening to long, so values above
			// about 2.1 million seconds overflow.
			delayTimeInMethod = Integer.parseInt(arrGenerateExceptionKeyword[0]) * 1000 ; //to convert seconds into milliseconds
			methodForDelay = arrGenerateExceptionKeyword[1];
			if(!methodForDelay.contains(".") || !methodForDelay.contains("(") || !methodForDelay.contains(")"))
			{
				if(bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForDelay: "+ methodForDelay);
				return;
			}

			retransformClass(methodForDelay); //Retransforming the class...

			if(bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "delayTimeInMethod(ms): " + delayTimeInMethod + " methodForDelay: " + methodForDelay);
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDelayMethodKeyword", "Invalid value for generateExceptionInMethod keyword - " + strKeywordValue + " Error - ", e);
		}
	}
    
  public static void generateException(String methodName) {

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException called for method: " + methodName);

    // Injection applies only when the context's test run equals the locally set one. Any other
    // run, including a context left at 0, returns without throwing.
    if (NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException: returning as current test run not matched with local test run");
      }
      return;
    }

    // A per-method entry in exceptionListFields takes precedence. The static single-method fields
    // below are consulted only when the method has no entry.
    if (exceptionListFields.containsKey(methodName)) {
      //set generateExceptionPct and fetch other parameters from list
      int generateExceptionPct = exceptionListFields.get(methodName).getgenerateExceptionPct();
      // A percentage of 0 disables injection for this method even though it has an entry.
      if (generateExceptionPct == 0) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException: generateExceptionPct is 0, hence retruning.");
        return;
      }
      
      // check whether to generate exception on the basis of percentage
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
      if (inclusionOrExclusionOnPercentage(generateExceptionPct)) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
        return;
      }

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generating exception of type - " + exceptionListFields.get(methodName).getexceptionType() + " with message - " + exceptionListFields.get(methodName).getexceptionMessage());

      // The count is kept as a short, so past 32767 the increment wraps to negative. It is bumped
      // before throwing so the count reflects the injected exception.
      NDTransactionManager.getContext().setUnCaughtExceptionCount((short) (NDTransactionManager.getContext().getUnCaughtExceptionCount() + 1));
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unCaught exception count: " + NDTransactionManager.getContext().getUnCaughtExceptionCount());
      
      String exceptionMessage = exceptionListFields.get(methodName).getexceptionMessage();

      // Types 1 to 5 map to specific runtime exceptions. Any other value, including the default 0,
      // throws NegativeArraySizeException.
      switch (exceptionListFields.get(methodName).getexceptionType()) {
        case 1:
          throw new NullPointerException(exceptionMessage);
        case 2:
          throw new ArrayIndexOutOfBoundsException(exceptionMessage);
        case 3:
          throw new ClassCastException(exceptionMessage);
        case 4:
          throw new ArithmeticException(exceptionMessage);
        case 5:
          throw new IllegalArgumentException(exceptionMessage);
        default:
          throw new NegativeArraySizeException(exceptionMessage);
      }
    } else {

      if (generateExceptionPct == 0) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateExceptionPct is 0, hence retruning.");
        return;
      }

      // Only the single configured method name matches. The comparison is exact and
      // case-sensitive.
      if (!methodName.equals(methodForException)) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method for exception " + methodName + " is not matching with required method " + methodForException + ". Hence returning.");
        return;
      }

      // check whether to generate exception on the basis of percentage
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
      if (inclusionOrExclusionOnPercentage(generateExceptionPct)) {
        return;
      }

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generating exception of type - " + exceptionType + " with message - " + exceptionMessage);

      NDTransactionManager.getContext().setUnCaughtExceptionCount((short) (NDTransactionManager.getContext().getUnCaughtExceptionCount() + 1));
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unCaught exception count: " + NDTransactionManager.getContext().getUnCaughtExceptionCount());

      // Same type mapping as the per-method branch, using the static settings.
      switch (exceptionType) {
        case 1:
          throw new NullPointerException(exceptionMessage);
        case 2:
          throw new ArrayIndexOutOfBoundsException(exceptionMessage);
        case 3:
          throw new ClassCastException(exceptionMessage);
        case 4:
          throw new ArithmeticException(exceptionMessage);
        case 5:
          throw new IllegalArgumentException(exceptionMessage);
        default:
          throw new NegativeArraySizeException(exceptionMessage);
      }
    }
  }

  public static void putDelayInMethod(String methodName) {

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "putDelayInMethod called for method: " + methodName);

    if (NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returning as current test run not matched with local test run");
      }
      return;
    }

    // A delay of 0 disables the delay for every method.
    if (delayTimeInMethod == 0) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "delayTimeInMethod is 0, hence retruning.");
      return;
    }

    if (!methodName.equals(methodForDelay)) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method for delay " + methodName + " is not matching with required method " + methodForDelay + ". Hence returning.");
      return;
    }

    try {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread sleeping for - " + delayTimeInMethod + "secs by putDelayInMethod keyword");
      // Thread.sleep takes milliseconds. An interrupt ends the delay early and the thread's
      // interrupted status is restored.
      Thread.sleep(delayTimeInMethod);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  // clears the per-request values held in the current transaction context
  public static void resetSpecialLocals() {
    try {
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : resetSpecial - " + NDTransactionManager.getContext().getTrxId()
            + ", sessionID - " + NDTransactionManager.getContext().getNdSid());
      // The NF context is reset both before the other resets and in finally, so it is cleared even
      // when a later step throws.
      NDTransactionManager.resetNFContext();
      NDSysEx.printSocketStackTrace();
      // Each step returns a context field to its idle value so the next request on this thread
      // starts clean.
      NDTransactionManager.getContext().setBtCategory((byte) 9);
      NDTransactionManager.getContext().setTestRunNumberNF(0L);
      NDTransactionManager.getContext().resetTrxId();
      NDTransactionManager.getContext().resetNdSid();
      NDTransactionManager.getContext().resetNVSid();
      NDTransactionManager.getContext().resetNVPid();
      NDTransactionManager.getContext().resetFirstTierFPIDSys();
      NDTransactionManager.getContext().setFlowPathTimeStampInMS(0L);
      NDTransactionManager.getContext().setLogCompleteFlowPath(false, BCIPctOption.NONE);
      NDTransactionManager.getContext().setFlowpathType(FLOWPATH_TYPE_SERVICE);
      NDTransactionManager.getContext().setNvTagInjectingEnable(false);
      NDTransactionManager.getContext().setTracePointFP(false);
      NDTransactionManager.getContext().setDeployementMod(0);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetSpecialLocals", "Exception occurred ", e);
      return;
    } finally {
      NDTransactionManager.resetNFContext();
    }
  }

 /**
   * This method checks whether to pass on percentage of hitCount.
   * @param percentage
   * @return false if the action should be taken, true if it should be skipped
   */

  private static boolean inclusionOrExclusionOnPercentage(int percentage) {


    // Draws a number from 1 to 100 and acts when it is at most the percentage. For example, 30
    // acts on draws 1..30, so about 30% of calls. 0 never acts, and 100 or more always acts. The
    // inverted return lets callers write "if skip, return".
    int curRandomNumber = (1 + (int) (Math.random() * 100));
    if (curRandomNumber <= percentage) {
      return false;
    } else {
      return true;

    }
  }
  
  public static String getMethodForException() {
    return methodForException;
  }

  public static String getMethodForDelay() {
    return methodForDelay;
  }

  public static int getExceptionPct() {
    return generateExceptionPct;
  }

  public static long getDelayTimeInMethod() {
    return delayTimeInMethod;
  }

  public static String getCookieValueForUnHandledException() {
    StringBuilder sb = new StringBuilder();
    sb.append(NDTransactionManager.getContext().getTrxId());//fpid
    sb.append(',');
    // The response code is fixed at 500 because this value is used for an unhandled exception.
    sb.append("500");//response code
    sb.append(',');
    sb.append(Server.TestRunIDValue);//testrunid
    sb.append(',');
    // The fourth field prefers the handled exception count. When that is 0, it reports 1 if
    // exception generation is enabled, else the uncaught count.
    if(NDTransactionManager.getContext().getExceptionCount() > 0) {
      sb.append(NDTransactionManager.getContext().getExceptionCount());//handled exception
    } else if(generateExceptionPct > 0){
      sb.append("1"); //set 1 when exception generation is enabled
    } else{
      sb.append(NDTransactionManager.getContext().getUnCaughtExceptionCount());//error
    }
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());//response time exceptions 

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForUnHandledException called. sb: " + sb.toString()
          +" depth: "+ NDTransactionManager.getContext().getServiceMethodDepth()+" url: "+NDTransactionManager.getContext().getURL());
    return sb.toString();
  }
  
  /**
   * This method does below tasks
   * 1. return trxnId
   * 2. append curr request trxnId to prev request trxnId so that a
   * parent child relationship can be created.
   * 
   * @param httpServletRespObj
   * @param cookies 
   * @return
   */
  public static String getCookieValueForHandledException(Object httpServletRespObj, Object []cookies) {

    
    /*
     * If we are using new format of header then store previous request's trxnId
     * so that a relation between current req and prev request can be created
     */
    String trxnId = NDTransactionManager.getContext().getTrxId();
    // Cookies are read by reflection, through getName and getValue, so no servlet API type is
    // needed at compile time.
    try {
      // Chaining with the previous request's ids is done only for the new header format. Otherwise
      // the current trxnId alone is used.
      if (null != cookies && NDSettings.ndHttpCaptureSettings.isNewHeaderFormat()) {
        for (Object cookie : cookies) {
          Method getName = cookie.getClass().getMethod("getName");
          String name = (String)getName.invoke(cookie);
          if (null != name && name.equals(getFPHeaderName())) {
            Method getValue = cookie.getClass().getMethod("getValue");
            String value = (String)getValue.invoke(cookie);
            if (NDSys.getBCITrace() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called , Cookie having value: " + value);
              
            String fpIds="";
            if (null != value) {
              //value starts with colon separated fpids followed by ','
              int startIdx = value.indexOf(",");
              //no valu set
              if ( -1 == startIdx) {
                throw new Exception("Corrupt cookie value received in " + name + ". value - " + value);
              }
              //extract prev request id which will be before separater(,)
              fpIds = value.substring(0, startIdx); 
              
              //check id at last index and match with current trxnId
              String idAtLastIdx = fpIds.substring(fpIds.lastIndexOf(':')+1);
              //if match then do not append with ExistingFPIDList
              if (idAtLastIdx.equals(trxnId)) {
                // The current id is already the last one, so the chain is reused unchanged and the
                // same id is never added twice.
                trxnId = fpIds; //append with trxnId
              } else {
                //get max allowed elements in header
                int maxFPId = NDSettings.ndHttpCaptureSettings.getNewFormatMaxFPBucket();
                //get all fpids size in value column
                int fpidCount = getAllFpIdsInHeader(fpIds, 0, 0);
                // Appends only while under the configured bucket. With a max of 3, "11:12" plus 13
                // becomes "11:12:13".
                if ( fpidCount < maxFPId) {
                  fpIds = fpIds  + ":" + trxnId;
                } else {
                  fpIds = fpIds.substring(0, fpIds.lastIndexOf(':') + 1) + trxnId;
                }
                trxnId = fpIds;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueForHandledException ",
            "Exception in appendig CavNV FP with previous request." , e);
    }
    
    
    // Format is fpid,code,testrun,handled,rtExceptions. This variant always reports 0 for the code
    // and both counts.
    StringBuilder sb = new StringBuilder();
    sb.append(trxnId);//fpid
    sb.append(',');
    sb.append('0');//response code
    sb.append(',');
    sb.append(Server.TestRunIDValue);//testrunid
    sb.append(',');
    sb.append('0');//handled exception
    sb.append(',');
    sb.append('0');//response time exceptions 

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString()
          +" depth: "+ NDTransactionManager.getContext().getServiceMethodDepth()+" url: "+NDTransactionManager.getContext().getURL());
    return sb.toString();
  }
  
  public static void main(String args[]){
    getAllFpIdsInHeader("fromIdx", 0, 0);
  }
  
  // counts the colon separated fpids in the header value
  private static int getAllFpIdsInHeader(String fpIds, int count, int fromIdx) {

    // Each pass counts one id and jumps past the next colon. For "11:12:13" it finds colons at 2
    // and 5, then -1, giving 3. A string with no colon, including "", still counts as 1.
    while (fromIdx != -1) {
      fromIdx += 1;
      count++;
      fromIdx = fpIds.indexOf(':', fromIdx);
    }
    return count;
  }


  /**
   * Same five-field format, but with the real response status taken from the response object.
   */
  public static String getCookieValueForHandledException(Object httpServletRespObj) {
    StringBuilder sb = new StringBuilder();
    sb.append(NDTransactionManager.getContext().getTrxId());//fpid
    sb.append(',');
    sb.append(NDHttpCapture.getResponseStatus(httpServletRespObj));//response code
    sb.append(',');
    sb.append(Server.TestRunIDValue);//testrunid
    sb.append(',');
    if(NDTransactionManager.getContext().getExceptionCount() > 0) {
      sb.append(NDTransactionManager.getContext().getExceptionCount());//handled exception
    } else if(generateExceptionPct > 0){
      sb.append("1"); //set 1 when exception generation is enabled
    } else{
      sb.append(NDTransactionManager.getContext().getUnCaughtExceptionCount());//error
    }
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());//response time exceptions 

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString()
          +" depth: "+ NDTransactionManager.getContext().getServiceMethodDepth()+" url: "+NDTransactionManager.getContext().getURL());
    return sb.toString();
  }
  
  public static int getHeartbeatLogMode() {
    return heartbeatLogMode;
  }
  
  /**
   * Reads the count from the current thread's transaction context, so it reflects only this
   * request.
   */
  public static short getUnCaughtExceptionCount() {
    
    if (NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys: NDTransactionManager.getContext().getUnCaughtExceptionCount(): "
          + NDTransactionManager.getContext().getUnCaughtExceptionCount() +" fpid: "+ getTrxId());
    return NDTransactionManager.getContext().getUnCaughtExceptionCount();
  }
  
  
  public static void enableHdrSettingForEndeca(String value){
    // Only the exact string "1" enables the setting. Every other value disables it, and a null
    // value throws.
    if(value.equals("1"))
      isHdrSettingEnable = true;
    else
      isHdrSettingEnable = false;
  }
  
  public static boolean isHdrSettingEnabledForEndeca(){
    return isHdrSettingEnable;
  }
  
  /**
   * Any failure leaves the fields at their previous values, initially "NA" and 0, and prints one
   * warning.
   */
  public static void collectJVMProperties() {
    try {
      version =  ManagementFactory.getRuntimeMXBean().getVmVersion();
      vmName = ManagementFactory.getRuntimeMXBean().getVmName();
      vmVendor = ManagementFactory.getRuntimeMXBean().getVmVendor();

      osName = ManagementFactory.getOperatingSystemMXBean().getName();
      osVesion = ManagementFactory.getOperatingSystemMXBean().getVersion();
      archType = ManagementFactory.getOperatingSystemMXBean().getArch();
      noOfProcessor = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    } catch (Exception e) {
      System.out.println(
          "ND:- WARNING -> Not able to collect JVM properties using management factory runtime and operating system beans.");
    }
  }
  public static int getNoOfProcessor() {return noOfProcessor;}
  public static String getArch() {return archType;}
  public static String getVersion() {return version;}
  public static String getVmName() {return vmName;}
  public static String getVmVendor() {return vmVendor;}
  public static String getOsName() {return osName;}
  public static String getOsVesion() {return osVesion;}
  
  public static void parseAndSetCloudantMode(String value) {
    try {
      // An unparsable value is ignored, and the previous mode is kept.
      cloudantBackendMode = Integer.parseInt(value);
    } catch (Exception e) {
    }
  }
  
  public static int getCloudantBackendMode() {
    return cloudantBackendMode;
  }
  
  public static void parseAndSetHeartBeatLogs(String value) {
    try {
      // An unparsable value is ignored, and the previous mode is kept.
      heartbeatLogMode = Integer.parseInt(value);
    } catch (Exception e) {
    }
  }

  public static void makeCompleteFlowpath(BCIPctOption bciPctOption) {
    // Forcing a complete flowpath also caps capture depth at entryMethodMaxDepth.
    NDTransactionManager.getContext().setLogCompleteFlowPath(true, bciPctOption);
    NDTransactionManager.getContext().setTargetDepth(NDSys.entryMethodMaxDepth); //set the target depth 
  }

  /**
   * When isFPEnds is false, records the start CPU time and returns the current value. When true,
   * returns the elapsed CPU nanoseconds.
   */
  public static long checkAndGetFPCPUTime(boolean isFPEnds) {
    long fpStartCPUTime = NDTransactionManager.getContext().getFPStartCpuTime();
    long currCPUTime = NDSys.threadMXBeanObj.getCurrentThreadCpuTime();
    //end of fp so return fp cpu time
    if (isFPEnds) {
      // The start is reset before computing so a later flowpath cannot reuse it.
      NDTransactionManager.getContext().resetFPStartCpuTime();
      // Returns 0 when no start was recorded or the clock did not advance. For example, a start of
      // 5,000,000 and a current of 8,000,000 gives 3,000,000.
      if (fpStartCPUTime > 0 && currCPUTime > fpStartCPUTime) {
        return (currCPUTime - fpStartCPUTime);
      }
      return 0;
    } else {
      //First method of RC so set the fp start cpu time
      if (currCPUTime > 0) {
        NDTransactionManager.getContext().setFPStartCpuTime(currCPUTime);
      } else if (NDSys.fpTraceLevel > 0) {
        //this case may happen when CPU measurement is disabled.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start cpu time, Might be due to cpu mesurement is disabled.");
      }
    }
    return currCPUTime;
  }

  /**
   * This method finds the field request using reflection and sets the request queue time
   * 
   * @param req
   * @param startTime
   */
  public static void getQueueTimeForTomcat(Object req, long startTime) {

    try {
      if (!Server.InstrumentationBusy)
        return;

      // It is for top level request only i.e. depth == 0
      if (0 != NDTransactionManager.getContext().getServiceMethodDepth()) {
        return;
      }

      // -1 marks the queue time as unknown until it is computed successfully below.
      NDTransactionManager.getContext().setReqQueueTime(-1L);

      Field requestField;
      // Reaches the wrapped request and its coyoteRequest by reflection, because the fields are
      // not public.
      requestField = req.getClass().getDeclaredField("request");
      requestField.setAccessible(true);

      Field coyoteRequestField = null;
      try {
        coyoteRequestField = requestField.get(req).getClass().getDeclaredField("coyoteRequest");
        coyoteRequestField.setAccessible(true);
      } catch (NoSuchFieldException e) {
        if (NDSys.getEnableBCIErrorlog() > 2)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue", "Exception in finding coyoteRequest field" + e);
      } catch (SecurityException e2) {
        if (NDSys.getEnableBCIErrorlog() > 4)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "SecurityExceptionException in finding coyoteRequest  ", e2);
      } catch (IllegalArgumentException e2) {
        if (NDSys.getEnableBCIErrorlog() > 4)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "IllegalArgumentException in finding coyoteRequest  ", e2);
      } catch (IllegalAccessException e2) {
        if (NDSys.getEnableBCIErrorlog() > 4)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "IllegalArgumentException in finding coyoteRequest  ", e2);
      }

      try {
        Method method = coyoteRequestField.get(requestField.get(req)).getClass().getMethod("getStartTime");
        Long reqTime = (Long) method.invoke(coyoteRequestField.get(requestField.get(req)));
        // Queue time is startTime minus the request's start time. For example, 1,050 minus 1,000
        // gives 50. A negative result is stored as -1, meaning unknown.
        Long queueTime = startTime - reqTime;
        if (queueTime < 0)
          queueTime = -1L;
        NDTransactionManager.getContext().setReqQueueTime(queueTime);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 3)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "Exception in invoking method getStartTime ", e);
      }
    } catch (Exception e1) {
      if (NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue", "Exception in finding request field" + e1);
    }
  }

  /**
   * This method will check queue time method and exteact value of queue time
   *
   * @param reqObj
   * @param startTime
   */
  public static void getQueueTime(Object reqObj, long startTime)
  {
    // Queue time is only measured while instrumentation is active; otherwise the context is left
    // untouched.
    if (!Server.InstrumentationBusy)
    {
      return;
    }
    // Only the outermost service method records queue time, so nested service calls in the same
    // flowpath do not overwrite it.
    if (0 != NDTransactionManager.getContext().getServiceMethodDepth())
    {
      return;
    }
    // Preset to -1 so that any path below that fails to read the timestamp leaves -1 in the
    // context, not a stale value.
    NDTransactionManager.getContext().setReqQueueTime(-1L);
    reqObj.getClass().getName();
    Method methodName;
    Method[] arrMethod = reqObj.getClass().getDeclaredMethods();
    // The scan runs for the first request class only and its result is reused for every later
    // request object, whatever its class. The flag is set inside the loop, so a class with no
    // declared methods leaves it false and the next call scans again.
    if (!isQueueTimeMethodcheckedOnce)
    {
      for (Method method : arrMethod)
      {
        String method_name = NDAutoDiscoveryHandler.toGenericString(method);
        isQueueTimeMethodcheckedOnce = true;
        if (method_name.equals("getTimeStamp()J"))
        {
          isQueueTimeMethodAvailable = true;
          break;
        }
      }
    }
    if (isQueueTimeMethodAvailable)
    {
      try
      {
        // getMethod finds only a public getTimeStamp, while the scan above looked at declared
        // methods; when they disagree the exception is caught and queue time stays -1.
        methodName = reqObj.getClass().getMethod("getTimeStamp");
        Long reqTime = (Long) methodName.invoke(reqObj);
        // Example: startTime 1000 and a request timestamp of 940 give a queue time of 60. A
        // timestamp later than startTime would give a negative value, which is stored as -1.
        Long queueTime = startTime - reqTime;
        if (queueTime < 0)
          queueTime = -1L;
        NDTransactionManager.getContext().setReqQueueTime(queueTime);
      }
      catch (Exception e)
      {
        if (bciTraceLevel > 3)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkTimeStamp ", "Exception in invoking method getTimeStamp", e);
        }
      }
    }
    else
    {
      if (bciTraceLevel > 3)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTimeStamp()J method not present ");
      }
    }
  }

  /**
   * Gives the current fp wait time if called at flowpath start and gives approximate time difference if called during flowpath ends
   *
   * @return wait time at start, or the wait time difference at the end
   */
  public static long checkAndGetFPWaitTime(boolean isFPEnds)
  {
    // Called once with false at flowpath start to store the thread's waited time, and once with
    // true at flowpath end to get the difference. The stored start value is reset at the end, so
    // each start pairs with exactly one end.
    long fpStartWaitTime = 0;
    fpStartWaitTime = NDTransactionManager.getContext().getFPStartWaitTime();
    long currWaitTime = 0;

    // Waited time is only reported while thread contention monitoring is on, so it is switched on
    // here. A JVM that refuses leaves currWaitTime at 0.
    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      if (threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        long tid = Thread.currentThread().getId();
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        currWaitTime = threadInfo.getWaitedTime();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "checkAndGetFPWaitTime called, Error in fetching Wait Time for the current thread", e);
    }

    if (isFPEnds)
    {
      NDTransactionManager.getContext().resetFPStartWaitTime();
      // A difference is returned only when a start value exists and time has grown. Example: start
      // 120 ms, current 150 ms gives 30; a start of 0 or an unchanged counter gives 0.
      return fpStartWaitTime > 0 && currWaitTime > fpStartWaitTime ? currWaitTime - fpStartWaitTime : 0;
    }
    else
    {
      // A zero reading is not stored, so a flowpath that starts before monitoring is active
      // reports 0 at its end.
      if (currWaitTime > 0)
        NDTransactionManager.getContext().setFPStartWaitTime(currWaitTime);
      else if (fpTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start wait time, Might be due to cpu mesurement is disabled.");

      return currWaitTime;
    }
  }

  /**
   * Gives the current fp Sync time if called at flowpath start and gives approximate time difference if called during flowpath ends
   *
   * @return sync time at start, or the sync time difference at the end
   */
  public static long checkAndGetFPSyncTime(boolean isFPEnds)
  {
    // Same start/end pairing as checkAndGetFPWaitTime, but using blocked time, the time spent
    // waiting to enter monitors.
    long fpStartSyncTime = 0;
    fpStartSyncTime = NDTransactionManager.getContext().getFPStartSyncTime();
    long currSyncTime = 0;

    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      if (threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        long tid = Thread.currentThread().getId();
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        currSyncTime = threadInfo.getBlockedTime();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "checkAndGetFPSyncTime called, Error in fetching Sync Time for the current thread", e);
    }

    if (isFPEnds)
    {
      NDTransactionManager.getContext().resetFPStartSyncTime();
      // Example: blocked 40 ms at start and 55 ms now gives 15; no start value or no growth gives
      // 0.
      return fpStartSyncTime > 0 && currSyncTime > fpStartSyncTime ? currSyncTime - fpStartSyncTime : 0;
    }
    else
    {
      if (currSyncTime > 0)
        NDTransactionManager.getContext().setFPStartSyncTime(currSyncTime);
      else if (fpTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start sync time, Might be due to cpu mesurement is disabled.");

      return currSyncTime;
    }
  }

  /**
   * Integer.decode accepts decimal, "0x" hex and leading-zero octal. An invalid value is logged
   * and the previous mode is kept.
   */
  public static void parseFlowpathCPUTimeMode(String val)
  {
    try
    {
      enableFPCpuTime = Integer.decode(val);
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableFPCpuTime : " + enableFPCpuTime);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable FPCPUTime due to invalid value : " + val, e);
    }
  }

  /**
   * The value is "mode" or "mode%20childFlag", split on the literal text "%20". Example: "2%201"
   * sets enableCpuTime to 2 and, when that mode is flowpath level, turns on child flowpath CPU
   * time.
   */
  public static void parseEnableCPUTime(String val)
  {
    try
    {
      String[] allValues = val.split("%20");
      // Must be assigned before isCpuAtFlowpathLevel is checked, because the child flag depends on
      // the new mode.
      enableCpuTime = Integer.decode(allValues[0]);
      if (allValues.length > 1)
      {
        if (isCpuAtFlowpathLevel() && Integer.decode(allValues[1]) > 0)
          captureChildFPCPUTime = true;
        else
          captureChildFPCPUTime = false;
      }
      else
        captureChildFPCPUTime = false;
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableCpuTime : " + enableCpuTime + " captureChildFPCPUTime : " + captureChildFPCPUTime);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable enableCpuTime due to invalid value : " + val, e);
    }
  }

  /**
   * Parses enableMethodBreakDownTime and the optional child flowpath flag, separated by "%20".
   *
   * @param val
   */
  public static void parseEnableMethodBreakDownTime(String val)
  {
    try
    {
      String[] allValues = val.split("%20");
      // Must be assigned before isMethodBreakDownAtFlowpathLevel is checked, because the child
      // flag depends on the new mode.
      enableMethodBreakDownTime = Integer.decode(allValues[0]);
      if (allValues.length > 1)
      {
        if (isMethodBreakDownAtFlowpathLevel() && Integer.decode(allValues[1]) > 0)
          captureChildFPMethodBreakDownTime = true;
        else
          captureChildFPMethodBreakDownTime = false;
      }
      else
        captureChildFPMethodBreakDownTime = false;
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for  enableMethodBreakDownTime: " + enableMethodBreakDownTime + " captureChildFPMethodBreakDownTime : " + captureChildFPMethodBreakDownTime);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable enableMethodBreakDownTime due to invalid value : " + val, e);
    }
  }

  /**
   * Implemented to fetch the thread CPU time to measure method level CPU time .
   *
   * @return current thread CPU time, or -1
   */
  public static long getThreadCPUTimeOnMethodStart()
  {
    // Returns -1 when method level CPU time is off or unreadable; getTotalMethodCPUTime treats any
    // value at or below 0 as no start reading.
    if (!isCpuAtMethodLevel())
    {
      return -1;
    }
    try
    {
      return threadMXBeanObj.getCurrentThreadCpuTime();
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   *
   * @param methodStartCPUTime
   * @return CPU time spent since methodStartCPUTime, or 0
   */

  public static long getTotalMethodCPUTime(long methodStartCPUTime)
  {
    // A start value of 0 or less means no start reading was taken, so no CPU time is reported.
    if (methodStartCPUTime <= 0)
    {
      return 0;
    }
    long currTime = -1;

    try
    {
      if (!isCpuAtMethodLevel())
      {
        return 0;
      }

      currTime = threadMXBeanObj.getCurrentThreadCpuTime();
      // Example: start 5,000,000 ns and current 7,500,000 ns gives 2,500,000 ns of CPU time for
      // the method.
      return currTime - methodStartCPUTime;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Implemented this methods to get the totalWait time for particular Method called during flowpath.
   *
   * @param methodStartWaitTime
   * @param tid
   * @param mid
   * @return wait time since methodStartWaitTime, or 0
   */
  public static long getTotalMethodWaitTime(long methodStartWaitTime, long tid, long mid)
  {
    // A start of 0 or less comes from getThreadWaitTimeOnMethodStart returning -1 or a thread that
    // had not yet waited; both report 0.
    if (methodStartWaitTime <= 0)
    {
      return 0;
    }

    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      if (!isMethodBreakDownAtMethodLevel())
        return 0;

      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        return 0;
      }

      // The thread is looked up by the tid passed in, which must be the same thread used at method
      // start for the difference to mean anything.
      ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
      long currTime = threadInfo.getWaitedTime();
      long value = currTime - methodStartWaitTime;
      return currTime - methodStartWaitTime;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTotalMethodWaitTime called, Error in Sync Time for the current thread", e);
      return 0;
    }
  }

  /**
   *
   * @param methodStartSyncTime
   * @param tid
   * @param mid
   * @return blocked time since methodStartSyncTime, or 0
   */
  public static long getTotalMethodSyncTime(long methodStartSyncTime, long tid, long mid)
  {
    // Same rules as getTotalMethodWaitTime, using blocked time instead of waited time.
    if (methodStartSyncTime <= 0)
    {
      return 0;
    }

    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {

      if (!isMethodBreakDownAtMethodLevel())
        return 0;

      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        return 0;
      }

      ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
      long currTime = threadInfo.getBlockedTime();
      long value = currTime - methodStartSyncTime;
      return currTime - methodStartSyncTime;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTotalMethodSyncTime called, Error in total  fetching wait Time for the current thread", e);
      return 0;
    }
  }

  /**
   *
   * @param mid
   * @param tid
   * @return waited time of the thread, or -1
   */
  public static long getThreadWaitTimeOnMethodStart(int mid, long tid)
  {
    // A reading is taken only for requests of the current test run while instrumentation is
    // active; anything else returns -1 so the matching total call reports 0.
    if ((currentTestRun == NDTransactionManager.getContext().getTestRunNumber()) && Server.InstrumentationBusy)
    {
      if (!isMethodBreakDownAtMethodLevel())
        return -1;

      // If monitoring cannot be switched on the method returns -1 rather than reading a counter
      // the JVM does not maintain.
      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        try
        {
          threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
        }
        catch (Exception e)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadWaitTimeOnMethodStart", "Error in fetching flag  wait Time for the current thread", e);
          }
          return -1;
        }
      }

      try
      {
        if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
        {
          return -1;
        }

        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        return threadInfo.getWaitedTime();
      }
      catch (Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadWaitTimeOnMethodStart", " Error in fetching Wait Time for the current thread", e);
        }
      }

      return -1;
    }
    else
    {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
    }

    return -1;
  }

  /**
   * Added This Method to fetch Sync Time On Method Start
   *
   * @param mid
   * @param tid
   * @return blocked time of the thread, or -1
   */
  public static long getThreadSyncTimeOnMethodStart(int mid, long tid)
  {
    // Same rules as getThreadWaitTimeOnMethodStart, returning the thread's blocked time.
    if ((currentTestRun == NDTransactionManager.getContext().getTestRunNumber()) && Server.InstrumentationBusy)
    {

      if (!isMethodBreakDownAtMethodLevel())
        return -1;

      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        try
        {
          threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
        }
        catch (Exception e)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadSyncTimeOnMethodStart", "Error in enabling Sync Time for the current thread", e);
          }
          return -1;
        }
      }

      try
      {
        if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
        {
          return -1;
        }
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        return threadInfo.getBlockedTime();
      }
      catch (Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadSyncTimeOnMethodStart", "Error in fetching Sync Time for the current thread", e);
        }
      }
      return -1;
    }
    else
    {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
    }

    return -1;
  }

  public static int getNdcBciDataConnectionHeartBeat()
  {
    return ndcBciDataConnectionHeartBeat;
  }

  /**
   * The value is given in seconds and stored as a count of flush intervals. Example: 60 seconds
   * with a flush interval of 5000 ms gives 60 * 1000 / 5000 = 12. Integer division drops any
   * remainder; a non-number or a zero interval is caught and stores 0.
   */
  public static void setNdcBciDataConnectionHeartBeat(String ndcBciDataConnectionHeartBeat)
  {
    try
    {
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys: pass the keyword for ndcBciDataConnHeartbeat value   " + ndcBciDataConnectionHeartBeat);
      NDSys.ndcBciDataConnectionHeartBeat = Integer.parseInt(ndcBciDataConnectionHeartBeat) * 1000 / NDDataDispatcher.getFlushInterval();
    }
    catch (Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDSys: unable to pass keyword for ndcBciDataConnHeartbeat value found - " + ndcBciDataConnectionHeartBeat + " exception - " + ex);
      NDSys.ndcBciDataConnectionHeartBeat = 0;
    }
  }

  public static String getCorrelationIdHeader()
  {
    return correlationIdHeader;
  }

  public static void setCorrelationIdHeader(String correlationIdHeader)
  {
    // A null, blank or "-" header disables correlation capture and resets the header to "NA".
    if (null != correlationIdHeader && !"".equals(correlationIdHeader.trim()) && !"-".equals(correlationIdHeader.trim()))
    {
      NDSys.correlationIdHeader = correlationIdHeader;
      captureCorrelationEnabled = true;
    }
    else
    {
      NDSys.correlationIdHeader = "NA";
      captureCorrelationEnabled = false;
    }
  }

  public static int getUnhandledStatusCode()
  {
    return unhandledStatusCode;
  }

  public static int getUnhandledMinExpectedStatusCode()
  {
    return unhandledMinExpectedStatusCode;
  }

  public static void parseExceptionPointsNamingInfo(String[] ExceptionPointsNamingInfo)
  {
    // The map is cleared before the null check, so passing null or an empty array removes every
    // configured exception point.
    exceptionListFields.clear();
    try
    {
      if (null == ExceptionPointsNamingInfo || ExceptionPointsNamingInfo.length == 0)
        return;

      // Each line: pct|method|exceptionType|exceptionMessage (type and message optional)
      for (String currLine : ExceptionPointsNamingInfo)
      {
        // Each line is parsed on its own; a line that fails, for example with a non-numeric
        // percentage, is skipped and the rest are still read.
        try
        {
          NDExceptionListFields ndExceptionListField = new NDExceptionListFields(); // Create Object for class

          // comment line initiated by #
          if (!currLine.startsWith("#") && !"".equals(currLine))
          {
            String[] arrGenerateExceptionKeyword = currLine.split("\\|");
            // A line needs at least a percentage and a method; a single field is ignored.
            if (arrGenerateExceptionKeyword.length > 1)
            {
              int generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
              ndExceptionListField.setgenerateExceptionPct(generateExceptionPct);

              String methodForException = arrGenerateExceptionKeyword[1];
              ndExceptionListField.setmethodForException(methodForException);
              // The method must contain '.', '(' and ')' to be accepted, as in a qualified name
              // with a signature.
              if (ndExceptionListField.getmethodForException().contains(".") &&
                  ndExceptionListField.getmethodForException().contains("(") &&
                  ndExceptionListField.getmethodForException().contains(")"))
              {
                if (arrGenerateExceptionKeyword.length >= 3)
                {
                  int exceptionType = Integer.parseInt(arrGenerateExceptionKeyword[2]);
                  ndExceptionListField.setexceptionType(exceptionType);
                }
                if (arrGenerateExceptionKeyword.length >= 4)
                {
                  String exceptionMessage = arrGenerateExceptionKeyword[3];
                  ndExceptionListField.setexceptionMessage(exceptionMessage);
                }

                // The method string is the key, so a later line for the same method replaces an
                // earlier one.
                exceptionListFields.put(methodForException, ndExceptionListField);

                // Already loaded classes are retransformed so that the new exception point also
                // applies to them.
                retransformClass(methodForException); // This is for Re-transformation of already loaded classes

                if (bciTraceLevel > 4)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "","Method for Exception " + methodForException + " generateExceptionPct: " + generateExceptionPct + " exceptionType: " + NDSys.exceptionType + " exceptionMessage: " + NDSys.exceptionMessage);
              }
              else
              {
                if (bciTraceLevel > 4)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "","Invalid mehtod is given. methodForException: " + ndExceptionListField.getmethodForException());
              }
            }
          }
        }
        catch (Exception e)
        {
          if (bciTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception  generated  after parsing the file");
          continue;
        }
      }
    }
    catch (Exception e)
    {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception  generated  after changing the reference");
    }
  }

  public static void clearAllUserGeneratedExceptions()
  {
    // Replaces the map with a new empty one instead of clearing it; code still holding the old map
    // keeps seeing its entries.
    exceptionListFields = new HashMap();
  }

  // Builds a key=value& query string from a map of value arrays
  public static String processPlayMap(Map map)
  {
    StringBuilder str = new StringBuilder();
    for (Iterator<Map.Entry<Object, Object>> entries = map.entrySet().iterator(); entries.hasNext();)
    {
      Map.Entry<Object, Object> entry = entries.next();
      Object[] values = (Object[]) entry.getValue();
      for (Object object : values)
      {
        str.append(entry.getKey());
        str.append("=");
        str.append(object);
        str.append("&");
      }
    }
    return str.toString();
  }

  /**
   * Function to return cookie string for handled exception or exception configured bu rule, This cookie has NDC TrxId and
   * status code by using this cookie NV can upadte status code for transaction
   *
   * @return cookie value
   */
  public static String getCookieValueForHandledExceptionForPlay()
  {
    // The cookie has five comma separated fields: transaction id, status code, test run id,
    // exception count for this transaction and the global exception count.
    StringBuilder sb = new StringBuilder();
    sb.append(NDTransactionManager.getContext().getTrxId());
    sb.append(',');
    sb.append(NDTransactionManager.getContext().getStatusCode());
    sb.append(',');
    sb.append(Server.TestRunIDValue);
    sb.append(',');
    // The count prefers caught exceptions, then reports 1 when exception generation is on, and
    // otherwise uses the uncaught exception count.
    if (NDTransactionManager.getContext().getExceptionCount() > 0)
      sb.append(NDTransactionManager.getContext().getExceptionCount());
    else if (generateExceptionPct > 0)
      sb.append("1");
    else
      sb.append(NDTransactionManager.getContext().getUnCaughtExceptionCount());
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString() + " depth: " + NDTransactionManager.getContext().getServiceMethodDepth() + " url: " + NDTransactionManager.getContext().getURL());
    return sb.toString();
  }

  /**
   * Records an IBM MQ producer call as a backend in the thread context with type 11. With a null
   * destination the backend name stays empty. Exceptions are logged and swallowed so the traced
   * application is not disturbed.
   */
  public static void handleJmsCallsInIBM(Object destination, long starttime, long starttimeInNano) 
  {       
    if (!validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJmsCallsInIBM called. Returning as conditions are failed.");
      return;
    }
    try {
    String backendName = "";   

    if(NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleJmsCallsInIBM , The destination  is " + destination);
     //Passing 'destination' value as sub id parameter 
    if (destination != null) {
      String subId = NDSysEx.getQueueNameForJMS(destination.toString());
      backendName = NDBackendManager.generateJMSBackendName("IBMMQ", "", subId);
    }
    if(NDSys.getBCITrace() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleJmsCallsInIBM , The backendName  is " + backendName);
    saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendName, 11);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleJmsCallsInIBM", "Ignoring current HTTP Callout, due to exception coming.", e);
    }    
  }

  /**
   * Records a Tibco JMS producer call with type 12. The name is "JMSP" followed by the destination
   * text, or just "JMSP" when the destination is null.
   */
  public static void handleJmsCallsInTibco(long starttime, long starttimeInNano, Object destination) 
  {       
    if (!validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJmsCallsInTibco called. Returning as conditions are failed.");
      return;
    }
    try {
    String backendName = "JMSP";   
  
    if (destination != null) {      
      backendName += destination.toString();
    } 

    saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendName, 12);

    if(getBCITrace() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleJmsCallsInTibco ,The destination returned is null" + destination);
    } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleJmsCallsInTibco", "Ignoring current HTTP Callout, due to exception coming.", e);
    } 
  }

  /**
   * Records an ActiveMQ producer call with type 12. Nothing is recorded when the destination is
   * null. A non-null URL is HTML escaped and turned into a resource id; a null URL leaves the id
   * at 0.
   */
  public static void handleActiveJmsCalls(String URL, Object destination, long starttime, long starttimeInNano) 
  {
    if (!validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleActiveJmsCalls called. Returning as conditions are failed.");
      return;
    }  
    try {
    if (destination != null) {
     
      String subId =  NDSysEx.getQueueNameForJMS(destination.toString());
         
      String backendname = NDBackendManager.generateJMSBackendName("ACTIVEMQ", URL, subId);

      if (NDSys.getBCITrace() > 1) {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | handleActiveJmsCalls | Backend Name : " + backendname);
      }
      {
        // This local hides the static resourceID field, so the field is never changed here.
        long resourceID = 0;
        if(null != URL)
        {
           // The context's shared SQL record buffer is reused as scratch space; its length is
           // cleared first so leftover text is not prefixed to the URL.
           StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
           sbb.setLength(0);
          Encoding.escapeHTML(sbb, URL);
          String escapeURL = sbb.toString(); 
         
          resourceID =checkAndProcessResourceURl(escapeURL);	
          }
		saveBackendInfoInThreadLocal(starttime, starttimeInNano, resourceID, 12, backendname);
      }

     if(getBCITrace() > 2)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleActiveJmsCalls , The destination for the jms callout:" + destination.toString());
    }
   
   }
   catch (Exception e) {
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleActiveJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
   }
  }
  
  /**
   * Records an ATG JMS call with type 14 when the topic is not null and returns the tier call
   * transaction id for the caller to pass along. It returns null when the conditions fail or an
   * exception occurs.
   */
  public static String handleAtgJmsCalls(String topicName, long startTime, long startTimeInNano) 
  { 
    try {
      if (!validateCondition()) 
      {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAtgJmsCalls called. Returning as conditions are failed.");
        return null;
      }

      if (topicName != null) {
        saveBackendInfoInThreadLocal(startTime, startTimeInNano, "JMSP_", 14, topicName);
        if(getBCITrace() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "in handleAtgJmsCalls", "The topic name for the atg_jms callout:" + NDTransactionManager.getContext().getTierBackendName());
      } else {
        if(getBCITrace() > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "The topic name for the atg jms calls is null" + topicName);
      }
      String tierCalltrxID = getTierCallTrxId();
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAtgJmsCalls called. tierCalltrxID: "+ tierCalltrxID);
      }
      return (tierCalltrxID);
    }
    catch (Exception e) 
    {
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleAtgJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
    return null;
  } 

  
 //consumer end(Server side)
  public static void initOnServiceEntryMethodForActiveMQ(String destination, Object genericServiceMethodFqmObj) throws Exception {
    
    if (!Server.InstrumentationBusy)
    {
      return;
    }
   
  
    String nsFlowPathInstanceID = null;
    String backendName = destination;
    

    if (null != genericServiceMethodFqmObj) {
        try {
          nsFlowPathInstanceID = genericServiceMethodFqmObj.toString();      
          //get instrlevel per transaction basis from property in queue
          if (nsFlowPathInstanceID != null && nsFlowPathInstanceID.contains("_"))
          {
            String[] ndFlowpath = nsFlowPathInstanceID.split("_");
            try
            {
              // The trace field sits at index 5, so at least 6 parts are needed. Example:
              // "a_b_c_d_e_f" gives trace field "f". With fewer parts the instrumentation level is
              // left as it is.
              if (ndFlowpath.length >= (RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)) {
                String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];

                NDSysEx.setInstrLevelFromNVHeader(traceField);
              }
            } catch (Exception ex) {
              if(NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowPathInstanceID);
            }
          }     
        } catch (Exception ex) {
        //Note: No issue here to proceed so no exit
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForActiveMQ", "genericServiceMethodFqmObj for generating the backend name has been found null", ex);
      }
    }
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", " initOnServiceEntryMethodForActiveMQ called The backend name set for the JMS ACTIVE MQ is: " + backendName);   
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", " initOnServiceEntryMethodForActiveMQ called.  thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + 
                ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
                     ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + 
               " threadID= " + Thread.currentThread().getId());

    // Depth 0 means no flowpath is open on this thread, so this consumer call starts a new one;
    // any other depth means the message arrived inside an existing flowpath.
    if (0 == (NDTransactionManager.getContext().getServiceMethodDepth())) 
    {
      if(NDSys.bciTraceLevel > 1)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "New flow path starts with service method depth 0.");
      // The context reset is skipped when the Undertow service entry flag is set, so state already
      // placed on the context by that entry is kept for the new flowpath.
      if(!(NDTransactionManager.getContext().isUnderTowServiceEntryEnable()))
      {
        //Checks if transaction context is being reset
			if (NDTransactionManager.getContext().isValidContext())
			{
				if (getBCITrace() > 1){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceEntryMethodForIBMMQ | Valid context found at Trxn start "+ NDTransactionManager.getContext().toString());
				}
			}

			// The transaction context is reset before the thread locals so that the new flowpath
			// starts without values left by an earlier request on this pooled thread. A valid
			// context found here is only logged, never carried over.
			NDTransactionManager.reset();

        resetAllThreadLocals();
        resetSpecialLocals();
      }
      // The inbound backend name is set after the reset; setting it earlier would be wiped by the
      // reset.
      NDTransactionManager.getContext().setInBoundBackendName(backendName);

      if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the active MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());

      // checkFPGenMode runs before generateNewFlowpath so that the mode it decides from the
      // backend name is in place when the flowpath is created.
      checkFPGenMode(backendName, null);

      generateNewFlowpath(nsFlowPathInstanceID, null, null, null, null);

    }
    else
    {
      //condition for update context object in JMS
      if(NDSysEx.enableUpdateContextInJMS)
      {
        NDTransactionManager.getContext().setInBoundBackendName(backendName);
        updateFlowpathIdForJMSConsumer(nsFlowPathInstanceID);

        //for updating BT name
        updateBusinessTransactionForJMSConsumer(backendName);
      }
      // Terminate the old flowpath if its age exceeds the threshold
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      // A stored time stamp of 0 means no flowpath start was recorded, so age is not checked. The
      // age is taken on the same clock as the stored stamp by removing Server.cavEpochDiffTime.
      // Example: a stamp 400000 ms old is over the 300000 ms limit and the old flowpath is ended.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
                                           + " Depth = "      + NDTransactionManager.getContext().getServiceMethodDepth()
                                           + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age ("
                                           + fpMaxAllowedAgeInMS + "ms).been exceeded."
                                           + " So terminating old flowpath with FlowPathInstance = "
                                           + NDTransactionManager.getContext().getTrxId());

        // The stale flowpath is terminated before the new one is generated, so its data is closed
        // under its own id and not merged into the new one.
        terminateFlowPath();
        resetSpecialLocals();

  			// Here the tier backend name is set, while the depth 0 branch sets the inbound backend
  			// name.
  			NDTransactionManager.getContext().setTierBackendName(backendName);

        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the active MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());

        checkFPGenMode(backendName, null);

        generateNewFlowpath(nsFlowPathInstanceID, null, null, null, null);
      }
      else
      {
        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing Old flowpath," 
                                            + " Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= "
                    + NDTransactionManager.getContext().getServiceMethodDepth() 
                                             + ", Total new flowpaths= " + totalNewFlowpathCount            
                                             + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
                                             + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());

        // A fresh flowpath is not started; only the depth is raised, so the matching exit can tell
        // this nested entry from the outermost one.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);

        if(NDSys.bciTraceLevel > 3)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing on Old flowpath completed."
            + " where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() 
            + ", Total new flowpaths= " + totalNewFlowpathCount 
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
      }
    }
  }

  /**
   * Builds the business transaction name for RabbitMQ with the broker id "host:port" and a sub id
   * of "NA". Example: host "mq1", port 5672 gives the broker id "mq1:5672".
   */
  public static String generateBTNameForRabbitMQ(String host, int port) {
    String vendorName = "RABBITMQ";
    String brokerID = host + ":" + port;
    String subID = "NA";
    
    return NDBackendManager.generateJMSBTName(vendorName, brokerID, subID);
  }

  /**
   * Builds the business transaction name for ActiveMQ with the broker id "NA" and the destination
   * as the sub id.
   */
  public static String generateBTNameForActiveMQ(String destination) {
    String vendorName = "ACTIVEMQ";
    String brokerID = "NA";
    String subId = destination;
    
    String Btname = NDBackendManager.generateJMSBTName(vendorName, brokerID, subId);
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BT name set for the active MQ calls at consumer end : " + Btname);
    return Btname;
  }

  /**
   * Consumer entry for any JMS vendor. The vendor comes from the destination's class name and the
   * sub id from its queue name. When the destination is null the backend name stays empty. The
   * flowpath handling is the same as in the ActiveMQ entry: depth 0 starts a new flowpath, a stale
   * flowpath older than fpMaxAllowedAgeInMS is replaced, and otherwise the depth is raised.
   */
  public static void initOnServiceEntryMethodForGenericJMS(String nsFlowpathInstanceID, Object destination) throws Exception {

    if (!Server.InstrumentationBusy)
    {
      return;
    }
       //get instrlevel per transaction basis from property in queue
          if (nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_"))
          {
            String[] ndFlowpath = nsFlowpathInstanceID.split("_");
            try
            {
              if (ndFlowpath.length >= (RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)) {
                String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];

                NDSysEx.setInstrLevelFromNVHeader(traceField);
              }
            } catch (Exception ex) {
              if(NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
            }
          }
    String backendName = "";
    String vendorName = "NA";
    String subId = "NA";
    
    if (null != destination)
    {
      // These lookups are outside the try below, so an exception from them goes to the caller.
      vendorName = NDBackendManager.getVendorName(destination.getClass().getName());
      subId = NDSysEx.getQueueNameForJMS(destination.toString());
    }
    
     
    
    try {
      
      if(null != destination)
      {  
        backendName = NDBackendManager.generateJMSBTName(vendorName, "NA", subId);
     }
      
    } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property .", e);
    }
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID);
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "  called The backend name set for the JMS is: " + backendName);   
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + 
                ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
                     ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + 
               " threadID= " + Thread.currentThread().getId());

    if (0 == (NDTransactionManager.getContext().getServiceMethodDepth())) 
    {
      if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "New flow path starts with service method depth 0.");
      if(!(NDTransactionManager.getContext().isUnderTowServiceEntryEnable()))
      {
        //Checks if transaction context is being reset
		if (NDTransactionManager.getContext().isValidContext())
		{
			if (getBCITrace() > 1){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceEntryMethodForGenericJMS | Valid context found at Trxn start "+ NDTransactionManager.getContext().toString());
			}
		}

		NDTransactionManager.reset();

        resetAllThreadLocals();
        resetSpecialLocals();
      }
	  NDTransactionManager.getContext().setInBoundBackendName(backendName);

      if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getInBoundBackendName());
      String URL = backendName;

      checkFPGenMode(URL, null);

      generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
    }
    else
    {
      //condition for update context object in JMS
      if(NDSysEx.enableUpdateContextInJMS)
      {
        NDTransactionManager.getContext().setInBoundBackendName(backendName);
        updateFlowpathIdForJMSConsumer(nsFlowpathInstanceID);

        //for updating BT name
        updateBusinessTransactionForJMSConsumer(backendName);
      }
      // Terminate the old flowpath if its age exceeds the threshold
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
                                           + " Depth = "      + NDTransactionManager.getContext().getServiceMethodDepth()
                                           + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age ("
                                           + fpMaxAllowedAgeInMS + "ms).been exceeded."
                                           + " So terminating old flowpath with FlowPathInstance = "
                                           + NDTransactionManager.getContext().getTrxId());

        terminateFlowPath();
        resetSpecialLocals();
        NDTransactionManager.getContext().setTierBackendName(backendName);

        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());
        String URL = backendName;

        checkFPGenMode(URL, null);

        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      }
      else
      {
        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing Old flowpath,"
            + " Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= "
                                             + NDTransactionManager.getContext().getServiceMethodDepth()           
                                             + ", Total new flowpaths= " + totalNewFlowpathCount           
                                             + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
                                             + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
        

        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);

        if(NDSys.bciTraceLevel > 3)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing on Old flowpath completed."
            + " where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() 
            + ", Total new flowpaths= " + totalNewFlowpathCount 
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
      }
    }
  }

  public static void initOnServiceEntryMethodForIBMMQ(String nsFlowpathInstanceID, Object destination) throws Exception {
    if (!Server.InstrumentationBusy)
      return;
    
    // The header is an underscore-separated list indexed by RequestHeaderFieldsEnum; the trace
    // field sits at index 5, so at least 6 parts are needed before it is read.
    if (nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
      String[] ndFlowpath = nsFlowpathInstanceID.split("_");
      try {
        if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1) {
          //Set Instr Level
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
          NDSysEx.setInstrLevelFromNVHeader(traceField);
        }
      } catch (Exception ex) {
        if (getEnableBCIErrorlog() > 2)
          NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
      }
    }

    // Stays empty when there is no destination or its queue name cannot be parsed, and the empty
    // name is then stored as the inbound backend name.
    String Uri = "";
    try {
      if (null != destination) {
        String subId = NDSysEx.getQueueNameForJMS(destination.toString());
        Uri = NDBackendManager.generateJMSBTName("IBMMQ", "", subId);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property .", e);
    }

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID);
    }

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "  called The backend name set for the JMS IBM MQ is: " + Uri);
    }

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
          + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId());
    }
    
    //for the BT start value will be zero
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
      //Now, we need to log this flowpath, that means, need of initialization.
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");
      }
      
      // Under an Undertow service entry the context was already set up by that entry, so it must
      // not be wiped here.
      if (!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        if (NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceEntryMethodForActiveMQ | " + "Valid context found at Trxn start " + NDTransactionManager.getContext().toString());
        }
        
        // Thread state is cleared before the backend name is set and the flowpath generated, or
        // values left over from the previous flowpath would leak into the new one.
        NDTransactionManager.reset();
        resetAllThreadLocals();
        resetSpecialLocals();
      }
      NDTransactionManager.getContext().setInBoundBackendName(Uri);
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getInBoundBackendName());
      }

      checkFPGenMode(Uri, null);

      //If there is not flowpath active or allow non NetStorm
      generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
    } else {
      // With JMS context updating on, a consumer running inside an active flowpath takes over this
      // message's flowpath id and business transaction.
      if (NDSysEx.enableUpdateContextInJMS) {
         NDTransactionManager.getContext().setInBoundBackendName(Uri);
         updateFlowpathIdForJMSConsumer(nsFlowpathInstanceID);
         updateBusinessTransactionForJMSConsumer(Uri);
      }
      // Already flowpath active, lets keep logging this
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      //Case- In a FlowPath if the time difference of start time of that flowpath and current time is more than the max allowed age, terminate the old flowpath and start a new one.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge
            + "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());

        // Now lets shift flowpath as old flowpath time has been exceeded by 5 min.
        terminateFlowPath();
        resetSpecialLocals();
        NDTransactionManager.getContext().setTierBackendName(Uri);
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());
        }
        checkFPGenMode(Uri, null);

        // Log a new flowpath directly
        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      } else {
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
        }

        // The message is processed inside the active flowpath, so only the depth is raised, and no
        // new flowpath is counted.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + NDTransactionManager.getContext().getServiceMethodDepth());
        }
      }
    }
  }
  
  /**
   * Method to handle backend call at the end of a JMS Call
   * 
   */ 
  public static void handleBackendCallForJMSAtExit() {
    try {
      if(!validateCondition())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendCallForJMSAtExit called. Returning as conditions are failed.");
        
        return;
      }
 
      // Elapsed time since the flowpath start, cast to int; with a 300000 ms age limit this stays
      // far below the int range.
      int duration = (int)(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());

      String backendName =  NDTransactionManager.getContext().getInBoundBackendName();
      showStackTrace(backendName);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
      
      //clear all threadlocal for callouts
      clearAllCalloutThreadLocals();
    } catch (Exception e) {  
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleBackendCallForJMSAtExit", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }


/**
 * Dumps a method entry record for a JMS service method, with the page id taken from the page name
 * (or through dumpJMSCallEntry when URI logging is off)
 * 
 * @param mid
 * @param tid
 * @param startTime
 * @param pageNameObj
 * @return thread CPU time at method start, or -1 if no record was dumped
 */
public static long dumpJMSServiceCallEntryWithPageName(int mid, long tid, long startTime, Object pageNameObj)
  {
    //if testRun number is not same then FP might not be active as test run number has been changed even if cotnext is not reset.
    if((currentTestRun != NDTransactionManager.getContext().getTestRunNumber())) { 
      if(bciTraceLevel > 1 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning from Dumping JMS Method entry Record . LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + 
              ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + 
              ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return -1l;
    }
    
    if(!NDMethodManager.isMethodForFp(mid)) {
      if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+ mid +"is only added for monitoring. Hence this method will not come in flowpath ");
      return -1l;
    }    
      
    //If serviceMethodCount is more than max allowed, let's not dump rest of the method calls
    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);
    if(serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if(bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping JMS call entry with page Name Record. serviceMethodCount (" + serviceMethodCount + 
                               ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + 
                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + 
                               ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() +
                               ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth() +
                               ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }
      
      //Since we have not dumped this sequence, let's rollback sequence number by 1.
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1l;
    }
      
    String mName = NDHelper.mlookup.get(mid) ;
    // A record is dumped only while depth lies in 1..targetDepth, or when the method is a trace
    // point, which is dumped at any depth.
    if((NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()) || TracePointProcessor.isTracePointMethod(mName))
    {
    
      // Only the outermost service method, at depth 1, is stored as the flowpath's service method
      // id.
      if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) 
       {
        if(bciTraceLevel > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
        NDTransactionManager.getContext().setServiceMethodId(mid);
      }
      
       // With URI logging off, no page id is looked up and the plain JMS entry record is written
       // instead.
       if(getBCIURILogLevel() <= 0)
      {
         dumpJMSCallEntry(mid, tid, startTime);
        return getThreadCPUTimeOnMethodStart();
      }

    
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " For JMS Queues Dumping dumpJMSServiceCallEntryWithPageName. Where LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    try {
        String pageName = pageNameObj.toString();

		if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= " +
           NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      // Stays -1 when the page lookup throws, so the entry is still dumped, just without a page
      // id.
      long pageID = -1;
      
      try {
        pageID = NDFlowpathGenerator.checkAndSetInPageCollection(pageName);
		if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "dumpJMSServiceCallEntryWithPageName", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= " +
           NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
	      
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue," Error in setting pagename for current page as pageName Object is null " + pageName);
      }
        // Dump the record
      if (isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1)
        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(), 0, mid, startTime, 0, pageID, -2l, -2l);
     else if(!isDumpOnlyMethodExitInFP){ 
       NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, pageID, -2l, -2l, tid);
   }
} catch (Exception e) {
 
	NDListener.logBCIError(Server.TestRunIDValue,"NDSys", " For JMS Queues dumpJMSServiceCallEntryWithPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }
    // The CPU time is returned even when dumping threw, because the entry has already been counted
    // against the service method limit.
    return getThreadCPUTimeOnMethodStart();
     } 
    else
    {  if (bciTraceLevel > 2 && Server.InstrumentationBusy)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
    
    return -1l;
    }   
  }
  
  /**
   * Handles a socket backend call
   * @param startTime 
   * @param startTimeInNano 
   * @param host 
   * @param port 
   */
  public static void handleSocketBackendCall(long startTime, long startTimeInNano, String host, int port) {
    try {
      //Lets increment sequential number ThreadLocal
      
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

      //Generate backend name
      String backendname = NDBackendManager.generateSocketBackendName(host, port);
      // 26 is passed as the backend type code for socket calls.
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname,  26);
    } catch (Exception e) {  
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpBackendCall", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }  
  
  
  /**
  * this method will invoke on Async annotated method start
  * @param reqHashCode , hash code of the current request
  * @param fqm, annotated method fqm  
  */
  public static void processAsyncStart(int reqHashCode, String fqm)
  {
    if (bciTraceLevel > 5)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processAsyncstart called  hash code is : " + reqHashCode);
    
    try
    {
      if(!Server.InstrumentationBusy ||  null == NDTransactionManager.getContext().getBTObj())  //Nothing to do without instrumentation or a business transaction
          return ;
   
      
      // The size is checked once without the lock and again inside it, so concurrent callers that
      // all saw a full map trim it only once.
      if(asynGlobalMap.size() >= maxAsyncMapSize)
      {
          synchronized (asynGlobalMap)
        {
          if(asynGlobalMap.size() >= maxAsyncMapSize)
          removeOldAsyncBeansFromMap();
        }
      }
  

      NDAsyncConfig.AsyncRule ruleBean = NDAsyncConfig.asyncConfigRules.get(fqm);  //Get rule bean associted to this fqm
      // A missing rule for this fqm makes ruleBean null; the resulting exception is caught below
      // and the async start is skipped.
      int fpDumpingMode = ruleBean.getDumpingMode(); // DumpingMode for this rule bean
        
      if (bciTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " HashCode of the Current request : " + reqHashCode + " for the fqm : " + fqm
              + " Mode is : " + fpDumpingMode + " FP id : " + NDSys.getTrxId());
        
      // update parent bean for this request
      updateParentBean(reqHashCode);  
    }
    catch(Exception e)
    {
      if (getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncStart", "Exception while Processing Async Call", e);
    }
  } 


  /**
   * Sets the maximum size of the async global map
   */
  public static void setmaxAsyncMapSize(String maxMapSize)
  {
    try
    {
      // A value that is not a number is logged and the old limit kept; the map's initial capacity
      // is not changed, only the trim threshold.
      int value = Integer.parseInt(maxMapSize);
      maxAsyncMapSize = value;
     
    }
    catch (Exception e)
    {
   
       if (getEnableBCIErrorlog() > 1)
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setmaxAsyncMapSize", "Error in setting size of Async Global map size ", e);
    }
  }
    
    
  /**
  * This function will invoke on dispatch method
  * @param httpServletRespObj, response of async call
  * @param fqm, annotated method fqm  
  * @param reqHash, hash code of the base request
  */
  public static void processAsyncDispatch(Object httpServletRespObj, String fqm, int reqHash)
  {
    try
    {
      if (!Server.InstrumentationBusy)
        return;

      // The transaction state is set before the dumping mode is checked, so it changes even for
      // rules that return early.
      NDTransactionManager.getContext().setTranxState(2);

      NDTransactionManager.getContext().setReqHashCode(reqHash); //Set req hash code identifier tag in context object
      NDAsyncConfig.AsyncRule ruleBean = NDAsyncConfig.asyncConfigRules.get(fqm);  //Get rule bean associted to this fqm
      int dumpingMode = ruleBean.getDumpingMode();  // DumpingMode for this rule bean
      ruleBean.getRuleType();
      
      int statusCode = 0;
		
      // Only dumping mode 2 keeps the base request bean alive past dispatch; other modes leave the
      // map untouched.
      if (dumpingMode != 2)//Only dumping mode 2 is processed here
      {
        return;
      } 

      //Get status code from the response
      try
      {
        // The response is reached through reflection so no servlet API type is needed at compile
        // time; if getStatus is absent or fails, statusCode stays 0.
        Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
        statusCode = (Integer)getStatus.invoke(httpServletRespObj);
      } 
      catch (Exception e)
      {
        if (getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncDispatch", "Exception Occured while getting Status Code ", e);
         
      } 
  
      ThreadCallOutHandler.ThreadCallOutData baseReqBean = asynGlobalMap.get(Integer.valueOf(reqHash));  //Get base request bean
      if (null != baseReqBean)
      {
        if (bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to dump 4 records and monitoring records for base request object... ");

          baseReqBean.setParentStatusCode(statusCode);  //Set status code against this hashcode
        
          // The bean is moved from the request hash key to the response hash key because only the
          // response object is reachable in the async listener; removing the old key keeps one
          // entry per bean.
          asynGlobalMap.remove(Integer.valueOf(reqHash));
        asynGlobalMap.put(Integer.valueOf(httpServletRespObj.hashCode()), baseReqBean); //Map it with httpServletobject hashcode also as this object is  accessible in async listener class
      } 
      else
      {
        if (getBCITrace() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Base Request Object Not available so returning without dumping....");
      }
    }
    
     catch (Exception e)
    {
      if (getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncDispatch", "exception occured while dumping base request object", e);
    }
  } 

  public static void processAsyncComplete(Object httpServletRespObj, String fqm, int reqHash) {
    try {
      if(!Server.InstrumentationBusy) return;  

      NDTransactionManager.getContext().setTranxState(3); 
      NDTransactionManager.getContext().setReqHashCode(reqHash);

      Map<String, NDAsyncConfig.AsyncRule> NDAsyncConfigMap = NDAsyncConfig.asyncConfigRules;
      NDAsyncConfig.AsyncRule ruleBean = NDAsyncConfigMap.get(fqm);

      // ruleBean is null when fqm has no rule; the NullPointerException is then caught by the
      // outer handler and logged.
      int dumpingMode = ruleBean.getDumpingMode();
      ruleBean.getRuleType();

      int statusCode = 0;

      // Only dumping mode 2 needs the response status and the parent bean update; every other mode
      // returns without touching asynGlobalMap.
      if (dumpingMode != 2 ) {
        return;
      }

      try {  
        Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
        // getStatus is called reflectively because the response class is known only at run time;
        // if the call fails, statusCode stays 0 and processing goes on.
        statusCode = (int) getStatus.invoke(httpServletRespObj);
      } catch (Exception e) {
        if(getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncComplete",
            "Exception Occured while getting Status Code ", e);
      }

      //need to update status code in object of Parent object which is stored in asynGlobalMap
      ThreadCallOutHandler.ThreadCallOutData baseReqBean = asynGlobalMap.get(reqHash);
      if ( null != baseReqBean ) {
        if(bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to dump 4 records and monitoring records for base request object... ");
        setHeaderValueforFP(httpServletRespObj, baseReqBean.getParentFlowpath());
        baseReqBean.setParentStatusCode(statusCode);
        // The full sequence blob is dumped here only when completion runs on a thread other than
        // the one that stored the parent bean.
        if( Thread.currentThread().getId() != baseReqBean.getParentThreadID() ) {
          dumpCompleteSeqBlobForAsync(baseReqBean);
        }
        // The entry is removed once completion is handled, so each request hash is processed at
        // most once and the map does not keep growing.
        asynGlobalMap.remove(reqHash);
        return;
      }
      if(bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Base Request Object Not available so returning");
    } catch (Exception e) {
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncComplete",
          "Exception occured while dumping base request object", e);
    }

  }

  public static void setDispatcherType(Object reqObj, int hashCode) { //got req object
    Object reqdispatcherEnum = null;
    if(!Server.InstrumentationBusy) return;

    if ( null == reqObj )  {
      return;
    }
    String dispatcherType = "REQUEST";

    try {

      String clsname = reqObj.getClass().toString();

      // For a Tomcat ApplicationHttpRequest wrapper, the dispatcher type is read from its private
      // field, and the hash code is taken from the wrapped request, so the key matches the one the
      // inner request would give. A failure partway leaves the values read so far.
      if(clsname.contains("org.apache.catalina.core.ApplicationHttpRequest")) {

        Field reqAsyDispatcherType = reqObj.getClass().getDeclaredField("dispatcherType");
        reqAsyDispatcherType.setAccessible(true);

        reqdispatcherEnum = reqAsyDispatcherType.get(reqObj);
        if(null != reqdispatcherEnum)
          dispatcherType = reqdispatcherEnum.toString();

        Method getAsyRequestObject = reqObj.getClass().getMethod("getRequest");
        reqObj = getAsyRequestObject.invoke(reqObj);

        Method getAsyHashCode = reqObj.getClass().getMethod("hashCode");
        hashCode = (int)getAsyHashCode.invoke(reqObj);

      } else {

        Method getAsyDispatcherType = reqObj.getClass().getMethod("getDispatcherType");
        reqdispatcherEnum = getAsyDispatcherType.invoke(reqObj);
      } 

    } 
    catch (Exception e) {
      // Only the first five failures are logged, so a container without these members does not
      // flood the error log on every request.
      if(getdispatcherExceCount < 5)
      {
        if(getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDispatcherType",
            "Exception occured while getting Dispatcher Type ", e); 

        getdispatcherExceCount++;
      }
    }

    try
    {
      if(bciTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dispatcher type : " + reqdispatcherEnum + " Hash code value : " + hashCode);

      // Covers the non-wrapper branch, where reqdispatcherEnum comes from getDispatcherType() and
      // dispatcherType has not been set yet.
      if(null != reqdispatcherEnum)
        dispatcherType = reqdispatcherEnum.toString();


      if ("ASYNC".equals(dispatcherType)) {
        NDTransactionManager.getContext().setFlowpathType(FLOWPATH_DISPATCHER_TYPE_ASYNC);
        NDTransactionManager.getContext().setTranxState(4);
      }
      
      // Zero or negative hash codes are treated as "no request" and never become map keys, so
      // processAsyncComplete cannot match them.
      if (hashCode <= 0) {
        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since Hash Code was found 0,So returning....");
        return;
      }

      NDTransactionManager.getContext().setReqHashCode(hashCode);

      // A parent bean is stored only for transactions whose BT is marked async, and only on the
      // original dispatch; an ASYNC redispatch (flowpath type 5, set above) reuses the bean stored
      // earlier.
      if(null != NDTransactionManager.getContext().getBTObj() &&
        NDTransactionManager.getContext().getBTObj().isTranxAsync() && NDTransactionManager.getContext().getFlowpathType() != FLOWPATH_DISPATCHER_TYPE_ASYNC) {

        // make room in the map before adding the parent bean
        if(asynGlobalMap.size() >= maxAsyncMapSize) {
          // Double-checked: the size is tested outside the lock to keep the common path cheap,
          // then tested again inside so that only one thread prunes when several see a full map at
          // once. Puts from updateParentBean do not take this lock.
          synchronized(asynGlobalMap) {
            if(asynGlobalMap.size() >= maxAsyncMapSize) {
              removeOldAsyncBeansFromMap();
            }
          }
        }
        updateParentBean(hashCode);

      } 
    } catch ( Exception e ) {
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDispatcherType",
          "Error in setting Dispatcher type : " + (null != reqdispatcherEnum ? reqdispatcherEnum.toString() : "null") + " Hashcode : " + hashCode + " FP : " + getTrxId() );
    }
    return;

  }

  public static ThreadCallOutHandler.ThreadCallOutData updateParentBean(int hashCode) {
    try {
      String trxId;
      ThreadCallOutHandler.ThreadCallOutData asyncBaseReqBean = new ThreadCallOutHandler.ThreadCallOutData();
          // How the parent flowpath is built: type 4 appends the first-tier FP id, and type 5
          // appends the parent bean's flowpath when the current request hash is in the map.
          // Without thread-call merging, the transaction id gets the ":::" suffix.
          if ( NDFlowpathGenerator.isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout())
          {
            if(NDTransactionManager.getContext().getFlowpathType() == 4) {
              trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys();
            }
            else if(NDTransactionManager.getContext().getFlowpathType() == FLOWPATH_DISPATCHER_TYPE_ASYNC)
            {
              int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
              ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = asynGlobalMap.get(reqHashCode);
              trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
              if(-1 != reqHashCode && null != baseReqBeanObj)
                  trxId = trxId + ":" + baseReqBeanObj.getParentFlowpath();//parentRequestBean
            }
            else
              trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
          }
          else
            trxId = getTrxId() + ":::";
          
          if(bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New object of asyncBaseReqBean is created and put in map." );
          long currTimeStamp  = System.currentTimeMillis();

          NDTransactionManager.getContext().setTranxState(1);
          NDTransactionManager.getContext().setReqHashCode(hashCode);

          asyncBaseReqBean.setParentReqHashCode(hashCode);
          asyncBaseReqBean.setParentThreadID(Thread.currentThread().getId());
          asyncBaseReqBean.setUrlParams(NDTransactionManager.getContext().getURLParameters());
          asyncBaseReqBean.setUrl(NDTransactionManager.getContext().getURL());
          asyncBaseReqBean.setParentFlowpath(trxId);

        // Sequence number, target depth and complete-flowpath flag are copied from the thread
        // locals, so an async continuation on another thread can resume numbering from the parent.
        asyncBaseReqBean.setSeqNumber(getThreadLocalSeqNumber());
        asyncBaseReqBean.setPrevTierSeqNumber(getThreadLocalPrevTierSeqNumber());
    
        asyncBaseReqBean.setTargetDepth(getThreadLocalTargetDepth());
        asyncBaseReqBean.setCompleteFlowPath(getThreadLocalLogCompleteFlowPath());
        // lastUsedTimeStamp is what removeOldAsyncBeansFromMap compares when it prunes the map.
        asyncBaseReqBean.setLastUsedTimeStamp(currTimeStamp);
        asyncBaseReqBean.setBtObj(NDTransactionManager.getContext().getBTObj());
        asyncBaseReqBean.setCorrelationIdHdr(NDTransactionManager.getContext().getCorrelationIdHeader());
        asyncBaseReqBean.setParentFPStartTime(NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        
        if(!NDTransactionManager.getContext().isMainTranx())
          asyncBaseReqBean.setParentMainThread(false);

        // put replaces any existing bean under the same hash code.
        asynGlobalMap.put(hashCode,asyncBaseReqBean);
      return asyncBaseReqBean;
    } catch(Exception e) {
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "updateParentBean"
          , "Exception Ocuured while putting value in bean",e);
    }
    return null;
  }

  public static void removeOldAsyncBeansFromMap() {
    ThreadCallOutHandler.ThreadCallOutData threadCalloutDataObj = null;
    int size = asynGlobalMap.size();
    try{
      // The map may have shrunk since the caller checked, so the size is tested again; if it fell
      // below maxAsyncMapSize, index maxAsyncMapSize/2 could be out of range of the snapshot.
      if(maxAsyncMapSize <= size && size != 0){
        if (bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSys|removeOldAsyncBeansFromMap| Map was full current size is " + size + " ,so removing entries from it");  
        }
        // The values are copied into an array first so that sorting uses a fixed snapshot while
        // other threads keep adding to or removing from the concurrent map.
        Object[] asyncBeanList = new ArrayList(asynGlobalMap.values()).toArray();
        //sorting values based on last used time stamp
        Arrays.sort(asyncBeanList);
        // After sorting, the bean at index maxAsyncMapSize/2 is the cutoff; every entry with an
        // older last-used stamp is dropped, so with maxAsyncMapSize 10000 about 5000 of the oldest
        // entries go. Arrays.sort needs ThreadCallOutData to be Comparable, or it throws and the
        // catch below logs it with nothing removed.
        threadCalloutDataObj=((ThreadCallOutHandler.ThreadCallOutData)asyncBeanList[maxAsyncMapSize/2]);//finding lastusedTimestamp of element which are at middle location.

        Iterator<Map.Entry<Integer,ThreadCallOutHandler.ThreadCallOutData>> it=asynGlobalMap.entrySet().iterator();
        while(it.hasNext())
        {
          Map.Entry<Integer,ThreadCallOutHandler.ThreadCallOutData> me=it.next();
          //removing beans last used before the middle bean, i.e. roughly the older half
          if(threadCalloutDataObj.getLastUsedTimeStamp()>me.getValue().getLastUsedTimeStamp())
          {
            int strKey=me.getKey();
            if (bciTraceLevel > 5) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Mid bean lastused time stamp : " + threadCalloutDataObj.getLastUsedTimeStamp() + " , Removed bean last used time stamp : " + me.getValue().getLastUsedTimeStamp());
            }
            // Removing by key while iterating is allowed here because the ConcurrentHashMap
            // iterator is weakly consistent and does not throw ConcurrentModificationException.
            asynGlobalMap.remove(strKey);   
          }
        }
      }
    }catch(Exception e){
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "removeOldAsyncBeansFromMap", "Error in removing ThreadCallOutData from asynGlobalMap."+e);
    }
  }

  // This method is used for LDAP backend monitoring
  public static void handleLdaplCallout(Object obj, long startTime, long startTimeInNano) {
      if(!validateCondition()) {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplCallout called. Returning as conditions are failed.");
        return;
      }
      
      try {
        
	String backendName = "LDAP_";
	Hashtable prop = (Hashtable)obj;
	if(null != prop && null != prop.get("java.naming.provider.url"))
        {
            String ldapURL = "" + prop.get("java.naming.provider.url");
            int start_Idx = ldapURL.indexOf(":");
            ldapURL = ldapURL.substring(start_Idx + 3);
            backendName = backendName+ldapURL;
        }
        
        // The sequence number is bumped before the backend info is saved, so this callout gets its
        // own number and the tier callout number matches it.
        NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1); // incrementing sequence number
	    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
        
        saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);

    }catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleLdaplCallout", "Exception while generating backend name for LDAP. Ex - ", e);
    }
  }
  
  // This method is used for LDAP backend monitoring
    public static void handleLdaplBackendCall(Object obj, String methodName, long startTime, long startTimeInNano) 
    {
        try 
        {
            if(!validateCondition()) 
            {
                if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplBackendCall called. Returning as conditions are failed.");
                return;
            }
            
            if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplBackendCall called. Method Name " + methodName);
        
            Field conn = obj.getClass().getDeclaredField("conn");
            conn.setAccessible(true);
            Object connection = conn.get(obj);
            String host = "NA";
            int port = -1;
            if(connection != null) 
            {
                // get host and port from connection object
                Field hostField = connection.getClass().getDeclaredField("host");
                hostField.setAccessible(true);
                host = (String)hostField.get(connection);    
      
                Field portField = connection.getClass().getDeclaredField("port");
                portField.setAccessible(true);
                port = portField.getInt(connection);    
            }
            // When the connection is null, host "NA" and port -1 are passed; the catch passes the
            // same values, so a backend record is still made on a reflection failure.
            NDSysEx.handleHttpBackendCallForLdap(startTime, startTimeInNano, host, port , methodName);
        }
        catch(Exception e) 
        {
            if(getEnableBCIErrorlog() > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleLdaplCallout", "Exception while generating backend name for LDAP. Ex - ", e);
            NDSysEx.handleHttpBackendCallForLdap(startTime, startTimeInNano, "NA", -1 , methodName);
        }
        
    }
        
    /*
    Builds the cookie value from the current transaction context.
    setCookieMode 1 and 2 also calculate the BT category and exception count.
    */
    public static String getCookieValueWithSessionId(Object httpServletRespObj, int setCookieMode) {
      String cookieValue = null;

      try
      {
        byte btCategory = NDBTManager.CATEGORY_TRANSACTION_UNKNWON;
        int exceptionCount = 0;
        long fpStartTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS();
        int fpDuration = 0;
        int statusCode = 0;

        try
        {
          if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : methodStart - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid() + ", cookieMode - " + setCookieMode);        
          if(setCookieMode == 1)
          {
            exceptionCount = NDTransactionManager.getContext().getExceptionCount();
            try
            {
              statusCode = Integer.parseInt(NDHttpCapture.getResponseStatus(httpServletRespObj));  
            }
            catch(Exception ex)
            {
              // Cookie errors are logged until coookiecorruptCount reaches 100.
              if(NDSys.bciTraceLevel > 0 &&  NDSys.coookiecorruptCount < 100)
              {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId", "Exeption while retrieving status code - " , ex);
                NDSys.coookiecorruptCount++;
              }
            }  
            if( 0 != fpStartTime )
              fpDuration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - fpStartTime);
            btCategory = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, statusCode);
            NDTransactionManager.getContext().setBtCategory(btCategory);  
          }
          else if (setCookieMode == 2)
          {
            exceptionCount = NDTransactionManager.getContext().getExceptionCount();
           
            if(NDTransactionManager.getContext().getServiceMethodDepth() > 0) // serviceMethodExit not occured Yet
            {
              if( 0 != fpStartTime )
                fpDuration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - fpStartTime);

              btCategory = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, statusCode);
              // In mode 2, category 10 from findCategoryOfBT is turned back into 9, the same as
              // the initial default.
              if(btCategory == NORMAL_FP_CATEGORY)
              {
                btCategory = NDBTManager.CATEGORY_TRANSACTION_UNKNWON;
              }
              if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : Cookie Category is set due to serviceMethodExit not occured Yet fpID - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid());
              NDTransactionManager.getContext().setBtCategory(btCategory);
            }
            else
            {
              // After the service method has exited, the category stored at exit is reused instead
              // of being worked out again.
              btCategory = NDTransactionManager.getContext().getBtCategory();
            }
          }
        }
        catch(Exception ex)
        {
          if(NDSys.bciTraceLevel > 0  &&  NDSys.coookiecorruptCount < 100)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId", "Exception while calculating btCategory and exception count - " , ex);
            NDSys.coookiecorruptCount++;
          }
        }

        // Fields are joined with '-', and the trace field is followed by ':' and the log level.
        // Any reader of this cookie depends on this order, so a new field must go at the end.
        StringBuilder sb = new StringBuilder();
        sb.append(NDTransactionManager.getContext().getNdSid()); // Session ID
        sb.append('-');
        sb.append(Server.TestRunIDValue);
        sb.append('-');
        sb.append(NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        sb.append('-');
        sb.append(NDTransactionManager.getContext().isLogCompleteFlowPath() ? 1 : 0);
        sb.append('-');
        // The context's category is written here, not the local btCategory; in mode 0 that is
        // whatever value was stored before.
        sb.append(NDTransactionManager.getContext().getBtCategory());
        sb.append('-');
        sb.append(exceptionCount);
        //Dumping flowpath count of the session
        sb.append('-');
        sb.append(NDTransactionManager.getContext().getNDSessionFPCount());
        sb.append('-');
        sb.append(NDSettings.ndBCISettings.getTierID()); 
        sb.append('-');
        sb.append(NDSettings.ndBCISettings.getServerID()); 
        sb.append('-');
        sb.append(NDSettings.ndBCISettings.getAppID());
        sb.append('-');
        sb.append(NDTransactionManager.getContext().getTraceField());
				
	     	sb.append(':'); 
	     	sb.append(NDTransactionManager.getContext().getTransactionLogLevel());

        cookieValue = sb.toString();
        if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId called. sb: " + sb.toString() + " depth: " + NDTransactionManager.getContext().getServiceMethodDepth() + " url: " + NDTransactionManager.getContext().getURL());
      } 
      catch (Exception e) 
      {
          if(getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId ", "Exception in appendig CavNV FP with previous request." , e);
      }
      
      return cookieValue;
    }
    
    public static void setEnableNDNFDataTransfer(String strKeywordValue) {
        try{
            // The keyword is URL-encoded: "%20" separates status, endpoint and test run, and "%3B"
            // separates ip, port and key. For example, "1%20ip%3B7892%3Bkey%2055" starts the
            // dispatcher with test run 55.
            String value[] = strKeywordValue.split("%20");// split with %20 means string with space
            //<status-enable>%20<ndng-ip>;<ndng-port>;<secretkey>
            if(NDSys.bciTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setEnableNDNFDataTransfer keyword status : " + (value.length > 0 ? value[0] : ""));
            
            if(value.length < 1) {
              NDNFDataDispatcher.setToStopThread(true);
              setStartDumpingNFData(false);
            }
            else if(value.length > 1 && Integer.parseInt(value[0]) == 1) {
              String urlValue[] = value[1].split("%3B"); // split with %3B means ;
              if(urlValue.length < 3) {
                NDNFDataDispatcher.setToStopThread(true);
                setStartDumpingNFData(false);
              } else if (!"NA".equals(urlValue[0]) && !"NA".equals(urlValue[1]) && !"NA".equals(urlValue[2])) {
                if(value.length > 2) {
                   ndnfDataDispatcher.init(urlValue[0], Integer.parseInt(urlValue[1]), urlValue[2], value[2]); // passed value[2] is testRun Number for file
                 }
                else
                  ndnfDataDispatcher.init(urlValue[0], Integer.parseInt(urlValue[1]), urlValue[2], "NA"); // means test run number has not sent.
                // A live dispatcher thread is left running after init takes the new settings, so
                // repeated keywords never start a second thread.
                if(bciNDNFDataThread != null && bciNDNFDataThread.isAlive()) {
                  if(NDSys.bciTraceLevel > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "bciNDNFDataThread : Thread is already alive");
                } else {
                  NDNFDataDispatcher.setToStopThread(false);
                  setStartDumpingNFData(true);
                  bciNDNFDataThread = new Thread(ndnfDataDispatcher, "NDNFLogDataDispatcher");
                  // A daemon thread does not keep the JVM alive at shutdown.
                  bciNDNFDataThread.setDaemon(true);
                  bciNDNFDataThread.start();
                }
              }
            }
            else {
              NDNFDataDispatcher.setToStopThread(true);
              setStartDumpingNFData(false);
            }
        }catch(Exception e){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableNDNFDataTransfer ",
            "Exception in parsing NDNFDataTransferKeyword", e);       
        }
    }
    
    public static void setNDNFDataBufferSetting(String strKeywordValue) {
      try {
              String value[] = strKeywordValue.split("%20");// split with %20 means string with space
              //<flush threshold>%20<BufferMaxSize>
          setDataNDNFBuffMaxCount(Integer.parseInt(value[0]));
          
          if(value.length > 1){
            setBciNDNFDataBufferMaxSize(Integer.parseInt(value[1]));
          }
          } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setNDNFDataBufferSetting ",
            "Exception in parsing NDNFDataBufferSetting", e);       
          }
    }

  /**
   * The depth is set to 1 rather than 0, so the next service entry is treated as nested in the
   * current one.
   */
  public static void resetServiceMethodDepthForPlay() {
    try{
      if(NDTransactionManager.getContext() != null) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys : resetServiceMethodDepthForPlay before " + NDTransactionManager.getContext());
        NDTransactionManager.getContext().setServiceMethodDepth(1);
      }
    }catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetServiceMethodDepthForPlay ", "Error is occured while handling to set the resetServiceMethodDepth in context", e);
    }
  }
  public static void injectOutBoundFailureHavoc() throws Exception {
    // Outbound havoc is applied only inside a transaction, since the backend and host come from
    // its context.
    if (NDTransactionManager.getContext() == null) {
      return;

    }
    String backendName = NDTransactionManager.getContext().getTierBackendName();
    String hostName = NDTransactionManager.getContext().getHost();

    NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Failure, backendName, hostName);
  }
  public static String handleAWSHttpBackendCall(URI uriObj, long startTime, long startTimeInNano, String serviceName) {
    String backendname;
    if (! validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleJCHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }
    // A zero start time means no backend call is being timed, so nothing is saved and no tier call
    // id is returned.
    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","handleJCHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                  + ", currentTestRun= " + currentTestRun
                  + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
                  + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

      return null;
    }
    NDListener.logBCITrace(Server.TestRunIDValue,"","","serviceName1 " +serviceName);
    if(serviceName != null ) {
      // The backend name is "HTTP" + serviceName + "_", or "HTTP_" when the service name is null.
      backendname = "HTTP"+serviceName+"_" ;
    }else {
      backendname = "HTTP_";
    }
    // Must run before getTierCallTrxId, which reads the backend info saved here.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1, uriObj);
    String tierCalltrxID = getTierCallTrxId();

    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleJCHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);

    return tierCalltrxID;

  }

  public static void setOtlHeaders(Object obj, String methodName, String MethodSignature) {
    if(bciTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setOtlHeaders. obj = " +obj +" methods = " +methodName +" MethodSignature = " +MethodSignature);

    // Returns before reflection when OTel is off. The method found by name must take (String,
    // String); a missing method throws, which is logged only when the error log level is above 0.
    if (!NDOtelStandardSetting.isOTELStandardEnabled)
      return;
    try {
      Class otlClass = obj.getClass();
      Method headerSetter = otlClass.getMethod(methodName, String.class, String.class);
      if (headerSetter != null) {
        if (NDOtelStandardSetting.isOTELStandardEnabled) {
          if (NDOtelStandardSetting.isOpenTelemetryHeaderEnabled) {
            String traceParent = NDTransactionManager.getContext().getOtlTraceParentHeader();
            Object otlObj = headerSetter.invoke(obj, "traceparent", traceParent);

            String traceState = NDTransactionManager.getContext().getOtelTraceState();
            otlObj = headerSetter.invoke(obj, "tracestate", traceState);

          }

          if (NDOtelStandardSetting.isXb3HeaderEnabled) {
            String xb3TraceId = NDTransactionManager.getContext().getOtelTraceID();
            Object otlObj = headerSetter.invoke(obj, "X-B3-TraceId", xb3TraceId);

            String xb3ParentSpanId = NDTransactionManager.getContext().getOtelParentID();
            otlObj = headerSetter.invoke(obj, "X-B3-ParentSpanId", xb3ParentSpanId);

            // A new span id is generated before it is read, so every call produces a fresh span
            // for the outgoing request.
            NDTransactionManager.getContext().setOtelSpanId();
            String xb3SpanId = NDTransactionManager.getContext().getOtelSpanId();
            otlObj = headerSetter.invoke(obj, "X-B3-SpanId", xb3SpanId);

            String xb3Sampled = NDTransactionManager.getContext().getOtelTraceFlag();
            otlObj = headerSetter.invoke(obj, "X-B3-Sampled", xb3Sampled);

            // Sets tracestate here only when the traceparent block above has not already set it,
            // so the header is not written twice.
            if (!NDOtelStandardSetting.isOpenTelemetryHeaderEnabled) {
              String traceState = NDTransactionManager.getContext().getOtelTraceState();
              otlObj = headerSetter.invoke(obj, "tracestate", traceState);
            }
            // Stores the B3 values just sent as X-B3 headers so the single b3 header below reuses
            // the same span id instead of generating a second one.
            if (NDOtelStandardSetting.isB3HeaderEnabled) {
              NDTransactionManager.getContext().setOtelB3Header(xb3TraceId, xb3SpanId, xb3Sampled, xb3ParentSpanId);
            }
          }

          if (NDOtelStandardSetting.isB3HeaderEnabled) {
            // When X-B3 is off, the span id is generated and the combined b3 value is built here
            // instead.
            if (!NDOtelStandardSetting.isXb3HeaderEnabled) {
              String b3TraceId = NDTransactionManager.getContext().getOtelTraceID();
              String b3ParentSpanId = NDTransactionManager.getContext().getOtelParentID();
              NDTransactionManager.getContext().setOtelSpanId();
              String b3SpanId = NDTransactionManager.getContext().getOtelSpanId();
              String b3Sampled = NDTransactionManager.getContext().getOtelTraceFlag();
              NDTransactionManager.getContext().setOtelB3Header(b3TraceId, b3SpanId, b3Sampled, b3ParentSpanId);

              if (!NDOtelStandardSetting.isOpenTelemetryHeaderEnabled) {
                String traceState = NDTransactionManager.getContext().getOtelTraceState();
                headerSetter.invoke(obj, "tracestate", traceState);
              }

            }

            String b3 = NDTransactionManager.getContext().getOtelB3Header();
            // The b3 header is built from whichever branch above stored it in the context.
            headerSetter.invoke(obj, "b3", b3);

          }

        }
       if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setOtlHeaders. obj invoked successfully in both headers ");

      }
    } catch (Exception e) {
        if (getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setOtlHeaders ", "Exception in occured while invoking header's in object.", e);
        }
      }
    }
    public static void tagResolverFromQueryParamResolver(String parameters){

      try{
      ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();
       // Tags from both the transaction's own list and the global list are resolved. Any failure,
       // including a null context, is ignored.
       if (parameters != null) {
        if (listOfTags != null) {
          resolveTrxTagsFromQueryParam(parameters, listOfTags);
        }
        if (NDTransactionTagsManager.globalTag != null) {
          resolveTrxTagsFromQueryParam(parameters, NDTransactionTagsManager.globalTag);
        }

      }
     }catch(Exception e){

     }
    }
    
  /**
   * Captures the calling thread's context now, because the completion callbacks may run later on
   * another thread where getContext returns something else. The cast to CompletableFuture throws
   * for other CompletionStage types, and that case is only logged, so no callbacks are attached.
   */
  public static void setTransactionContextPlay(CompletionStage contextObj) 
  { 
    try 
    {
      NDTransactionContext context = NDTransactionManager.getContext();
        CompletableFuture o = (CompletableFuture)contextObj;
        CompletionStage cg = contextObj;
        cg.thenAccept(result -> {
          if (getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "setTransactionContextPlay", "setTransactionContextPlay  Inside thenRun  Context = " + context.toString());
          }
          dumpPlayRecord(result, context, null);
      }).exceptionally(ex -> {
        if(getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "setTransactionContextPlay", "setTransactionContextPlay  Inside exceptionally ");

        }
        dumpPlayRecord(null, context, ex);
        return null;
      });
    } 
    catch (Exception e) {
        if (getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setTransactionContextPlay", "Exception occured in setTransactionContextPlay.", e);
        }
    }
  }

  /**
   * Runs on whichever thread completes the future, not the request thread. It swaps the captured
   * request context in for the exit work and, when restore is enabled and the thread held a valid
   * context, puts that context back in finally so the completing thread's own transaction is not
   * left pointing at the finished request.
   */
  private static void dumpPlayRecord(Object result, NDTransactionContext context, Object exception) {
    NDTransactionContext currentContext = null;
    try {
      // Check if there's a valid context before making any changes
      if (NDTransactionManager.getContext().isValidContext()) {
        // Store current context
        if(isEnableTrxCtxRestore()) {
          currentContext = NDTransactionManager.getContext();
        }
        
        if (getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord", "Valid context found inside dumpPlayRecord " + NDTransactionManager.getContext() + "Thread.currentThread().getName() = " + Thread.currentThread().getName() + " currentContext = " + currentContext);
        }
      } else {
        if (getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord", "Not Valid context found inside dumpPlayRecord Thread.currentThread().getName() = " + Thread.currentThread().getName());
        }
      }
      // Set the provided context
      NDTransactionManager.setContext(context);
      if(exception !=null)
        NDExceptionStats.dumpExceptionRecord((Exception)exception);
      
      // Perform operations with provided context
      if(NDSysEx.checkIfContextValid()) {
        NDSysEx.getStatusCodeForPlayAsyncCall(result);
        NDSysEx.callExitMethod();
        NDSys.resetServiceMethodDepthForPlay();
        // Exit bookkeeping runs in this order: status code, exit method, depth reset to 1, then
        // transaction id reset, all against the context installed above.
        NDSys.resetTrxId();
      }
    } catch (Exception e) {
      if (getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord", "Exception occured in dumpPlayRecord.", e);
      }
    } 
    finally {
      // Restore previous context if it was valid
      if (currentContext != null && currentContext.isValidContext()) {
        if(isEnableTrxCtxRestore()) {
          NDTransactionManager.setContext(currentContext);
        }
        if (getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord",
                                 "Restored context in dumpPlayRecord: " +
                                     currentContext + " | Thread: " + Thread.currentThread().getName());
        }
      }
    }
  }
  public static String getQueryParamFromMap(Object queryParam){

      StringBuffer encodedParam = new StringBuffer();
      // Masks the int hash to its unsigned value so it matches the long keys used in the query
      // parameter map, for example a hash of -1 becomes 4294967295.
      long UnSignedhash = queryParam.hashCode() & 0xffffffffL;
    try{
      List<String> queyParam = NDTransactionManager.getContext().getDbQueryParams().get(UnSignedhash);
        if (queyParam != null) {
          for (String param : queyParam) {
              // Each stored entry is "key,value" split at the first comma, so commas inside the
              // value are kept. An entry with no comma makes substring throw, which is logged, and
              // the entries already appended are kept.
              int occurence =  param.indexOf(",");
              String paramkey = param.substring(0, occurence);
              String paramValue = param.substring((occurence+1));
            if( encodedParam.length() == 0 ){
              // Entries are joined with "&#010;" and key and value separated by "&#58;"; only the
              // value is encoded.
              encodedParam.append(paramkey + "&#58;" + Encoding.encodeQueryParam(paramValue));
            } else {
              encodedParam.append("&#010;" + paramkey + "&#58;" + Encoding.encodeQueryParam(paramValue));
            }
         }
       } 
    } catch (Exception e) {
        if (getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueryParamFromMap", "Exception occured in getQueryParamFromMap.", e);
        }
    }
        finally{
          // The list is cleared after every read, including after a failure, so the same
          // parameters are reported only once per query object.
          if(NDTransactionManager.getContext().getDbQueryParams().get(UnSignedhash) != null)
              NDTransactionManager.getContext().getDbQueryParams().get(UnSignedhash).clear();
        }
        return encodedParam.toString();
    }

  public static void setHeaderValueforFP(Object responseObj ,String currentTxId) {
    try{
      String getFPHeader = currentTxId;
      // With no transaction id there is nothing to propagate, so no header is set.
      if(getFPHeader == null){
        return;
      }
      Method setHeader = responseObj.getClass().getMethod("setHeader", String.class, String.class);
      setHeader.invoke(responseObj,NDHelper.cavRequestNetFPHeader,getFPHeader);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setHeaderValueforFP", "Retruning null, due to exception coming.", e);
    }
  }

  public static String getTrxValueOfFP() {
    long requestStartTime = 0;
    requestStartTime = System.currentTimeMillis() - Server.cavEpochDiffTime;

    // An empty previous tier sequence means this tier is first in the chain: the sequence number
    // is bumped and recorded for the tier call, and the id uses the local sequence prefix.
    // Otherwise the previous tier's sequence is used as the prefix and the number is not bumped.
    if(NDTransactionManager.getContext().getPrevTierSeq().equals("")) {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);

      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
      if (NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {
        // The id has the form
        // first-tier-id_trxId_prefix.seq_backend_startTime_trace_tier_server_app, with "NA"
        // standing in when no first tier id is known. The start time is shifted by
        // Server.cavEpochDiffTime.
        return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getSeqPfx() + "." + NDTransactionManager.getContext().getSeqNum()
            + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime+ "_" + NDTransactionManager.getContext().getTraceField()+ "_" + EncodedTierName + "_"+ EncodedAppServerName +"_"+ EncodedAppName;

      } else {
        return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getSeqPfx() + "."
            + NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime+ "_" + NDTransactionManager.getContext().getTraceField() + "_" +EncodedTierName + "_" + EncodedAppServerName +"_"+ EncodedAppName ;
      }

    } else {
      if(NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {

        return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + "." + NDTransactionManager.getContext().getSeqNum()
            + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime+ "_" + NDTransactionManager.getContext().getTraceField() + "_" + EncodedTierName + "_" +EncodedAppServerName +"_"+ EncodedAppName;

      } else {

        return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + "." +NDTransactionManager.getContext().getSeqNum()
            + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime +"_"+ NDTransactionManager.getContext().getTraceField() + "_" + EncodedTierName + "_" + EncodedAppServerName +"_"+ EncodedAppName;

      }
    }
  }
public static String handleApacheHTTPBackendCall(long startTime, long startTimeInNano, String host, int port, Object urlObj, String methodName) {
    
    if (! validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleApacheHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }
    
    String backendResourceURL = host;
    if(null != urlObj)
    {
      backendResourceURL = urlObj.toString();
    }
    long resourceID = 0 ;
    // Reuses the context's shared builder as scratch space. It is cleared before escaping and
    // again after, so the SQL record is left empty for its next user.
    StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord(); 
    sbb.setLength(0);
    NDSys.escapeHTML(sbb,backendResourceURL);

    String escapeURL = sbb.toString();
    resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
    sbb.setLength(0);
    NDTransactionManager.getContext().setTierBackendURL(resourceID);
    String backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(backendResourceURL, host, port, methodName);
    
    
    // Saved before getTierCallTrxId, which reads the backend info stored here.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    String tierCalltrxID = getTierCallTrxId();
        
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","handleApacheHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    
    return  tierCalltrxID;
  }
}
