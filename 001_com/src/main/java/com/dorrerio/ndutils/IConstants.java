/*
 * Shared constants for the agent: one-byte type and operation codes, index positions, bit flags,
 * mode numbers, protocol message tags, property keys and default values. Interface fields are
 * implicitly public, static and final, so every member is a constant whether or not it spells
 * those modifiers out. Most members are compile-time constants that the compiler copies into the
 * classes that use them. DEFAULT_PARENT_ID and the two profiler paths are not compile-time
 * constants. They are set once, when the interface is initialized, and the paths are built from
 * the values held in NDSettings.ndBCISettings at that moment.
 */
package com.dorrerio.ndutils;

public interface IConstants
{
  /**
   * Value-type codes run from 0 to 4 and fit in a byte, so they can be stored or compared as
   * single bytes.
   */
  byte TYPE_NUMERIC = 0;
  byte TYPE_STRING_OBJECT = 1;
  byte TYPE_BOOLEAN = 2;
  byte TYPE_CHAR_BYTE = 3;
  byte TYPE_METHOD_INVOCATION = 4;

  /**
   * Return-type codes run from 0 to 9, with 9 for a void return.
   */
  byte RTYPE_OBJECT = 0;
  byte RTYPE_INT  = 1;
  byte RTYPE_LONG = 2;
  byte RTYPE_FLOAT = 3;
  byte RTYPE_DOUBLE = 4;
  byte RTYPE_CHAR = 5;
  byte RTYPE_BYTE = 6;
  byte RTYPE_SHORT = 7;
  byte RTYPE_BOOL = 8;
  byte RTYPE_VOID = 9;

  //String Operations
  byte OPERATION_EQUALS_STRING = 0;
  /**
   * Operation codes are numbered in one sequence across the string, numeric, boolean and modifier
   * groups, so no two codes share a value. OPERATION_NOT_EQUALS_STRING takes 13, after the boolean
   * group's numbers. METHOD_RETURN_VALUE takes 19, so a new code needs 20 or higher to stay
   * distinct.
   */
  byte OPERATION_CONTAINS_STRING = 1;
  byte OPERATION_STARTSWITH_STRING = 2;
  byte OPERATION_ENDSWITH_STRING = 3;

  //Numeric Operations
  byte OPERATION_EQUAL_TO = 4;
  byte OPERATION_NOT_EQUAL_TO = 5;
  byte OPERATION_LESS_THAN = 6;
  byte OPERATION_GREATER_THAN = 7;
  byte OPERATION_LESS_THAN_EQUAL_TO = 8;
  byte OPERATION_GREATER_THAN_EQUAL_TO = 9;

  //Boolean Operations
  byte OPERATION_TRUE = 10;
  byte OPERATION_FALSE = 11;
  byte OPERATION_EXCEPTION = 12;
  byte OPERATION_NOT_EQUALS_STRING = 13;


  //String modifyer Operations
  byte OPERATION_CAPTURE_DATA = 14;
  byte OPERATION_EXTRACT_SUBPART = 15;
  byte OPERATION_INVOCATION = 16;
  byte OPERATION_VALUE = 17;
  byte OPERATION_OCCURS = 18;

  byte METHOD_RETURN_VALUE = 19;
  
  /**
   * PARENT_RULE_ID and SELF_RULE_ID have the same value, -1, so a comparison by value alone cannot
   * tell them apart.
   */
  int PARENT_RULE_ID = -1;
  int SELF_RULE_ID = -1;
  /**
   * Multiplier from seconds to milliseconds; for example, 5 seconds times 1000 gives 5000 ms.
   */
  int CONVERT_IN_MILISECOND = 1000;
  
//version constant
  String JDK8 = "1.8";
  String JDK9 = "9.0";
  String NA = "NA";
  String UNDERSCORE = "_";
  
  String JMS_KAFKA_VENDOR_NAME = "KAFKA";
  String JMS_IBMMQ_VENDOR_NAME = "IBMMQ";
  String JMS_RABBITMQ_VENDOR = "RABBITMQ";
  String JMS_ACTIVEMQ_VENDOR_NAME = "ACTIVEMQ";
  String JMS_WEBLOGIC_VENDOR_NAME = "WEBLOGIC";
  String JMS_GENERIC_VENDOR_NAME = "JMS";
  
  /**
   * The explicit public static final here has the same effect as leaving the modifiers off in an
   * interface.
   */
  public static final int DEFAULT_REACTOR_VALUE = 0;
  
  public static final String METHOD_INVOKED_STR = "INVOKED";
  public static final String BLANK_STR = "";

  public static final int BT_OVERRIDDEN_FLAG = 1;
  
  public final static String SEPARATOR_SEMICOLON = ";";
  public final static String SEPARATOR_COLON = ":";
  
  /**
   * The pipe is backslash-escaped because this value is a regular expression, as String.split
   * expects. A bare "|" is an empty alternation and would split "a|b" into single characters
   * instead of into "a" and "b".
   */
  public final static String SEPARATOR_PIPE = "\\|";
  
  /**
   * Attribute field positions start at 1, and INDEX_MAX_FIELDS is 4.
   */
  public final static int INDEX_ATTR_NAME    = 1;
  public final static int INDEX_ATTR_MODE    = 2;
  public final static int INDEX_ATTR_PROP    = 3;
  public final static int INDEX_MAX_FIELDS   = 4; 
  
  public final static int CAPTURE_SPECIFIC = 1;
  public final static int CAPTURE_ALL = 2;
  
 //NDNV for session Frame Indexes
  public final static int NDNV_SESSION_ID_INDEX = 0;
  /**
   * Fixed slot positions 0 to 6 in the session frame; each field keeps its slot only while these
   * numbers stay unique.
   */
  public final static int NDNV_TEST_RUN_INDEX = 1;
  public final static int NDNV_PREV_START_TIME_INDEX = 2;
  public final static int NDNV_IS_INSTRUMENTED_SESSION_INDEX = 3;//Keeps instrumentation status
  public final static int NDNV_CATEGORY_INDEX = 4;//Category
  public final static int NDNV_EXCEPTION_COUNT_INDEX = 5;
  public final static int NDNV_FP_COUNT_IN_SESSION_INDEX = 6;
  
  //BCI instrumentation level 
  public final static int INSTRLEVELONE = 1;
  public final static int INSTRLEVELTWO = 2;
  public final static int INSTRLEVELTHREE = 3;
  public final static int INSTRLEVELFOUR = 4;
  
  /**
   * Per-method level flags each occupy one separate bit (0x4, 0x8, 0x10, 0x20), so they can be
   * combined; for example, 0x4 | 0x10 gives 0x14. They do not overlap bits 0x1 and 0x2.
   */
  public final static byte METHODINSTRLEVELONE = 0x4;
  
  public final static byte METHODINSTRLEVELTWO = 0x8;
  
  public final static byte METHODINSTRLEVELTHREE = 0x10;
  
  public final static byte METHODINSTRLEVELFOUR = 0x20;
    
  //StackTrace Collection Mode
  public final static int METHOD_ENTRY_MODE = 0;
  public final static int METHOD_EXIT_MODE  = 1;
  public final static int ON_RESPONSE_COMMIT = 2;
  
  //Logging Mode
  public final static int LOGGING_ERROR_MODE = 0;
  public final static int LOGGING_NORMAL_MODE = 1;
  public final static int LOGGING_FILE_MODE = 2;
  public final static int LOGGING_CONSOLE_MODE = 3;
  public final static int LOGGING_ALL_MODE = 4;
    
  public final static String LOGGING_FILE = "FILE";
  public final static String LOGGING_OUTPUT_STREAM = "OUTPUT_STREAM";
  public final static String LOGGING_CONSOLE = "CONSOLE";
  public final static String LOGGING_ALL = "ALL";
    
  public final static String CASSANDRA_QUERY = "CASSANDRA QUERY";
  public final static String CASSANDARA_BATCH_QUERY = "EXECUTE BATCH";
  
  public static final String DEFAULT_NDC_HOST = "";
  /**
   * DEFAULT_NDC_PORT and DEFAULT_TCP_PORT hold the same port, once as an int and once as a string,
   * so changing one without the other makes them disagree.
   */
  public static final int DEFAULT_NDC_PORT = 7892;
  public static final String DEFAULT_WS_PORT = "80";
  public static final String DEFAULT_WSS_PORT = "443";
  public static final String DEFAULT_TCP_PORT = "7892";
  public static final String NDC_COMM_PROTOCOL = "NDC_COMM_PROTOCOL";

  public static final String TIER_ATTRIBUTES = "tierAttributes";
  public static final String APP_NAME = "appName";
  public static final String ENDPOINT_PREFIX = "endpointPrefix";
  public static final String TIER_TAG = "tierTag";
  public static final String SAAS_URL = "ndSaasURL";
  public static final String PROJECT_KEY = "ndProjectKey";
  /**
   * Write modes are string codes "0", "1" and "2" rather than ints, so they are compared as text.
   */
  public static final String DO_NOT_WRITE_TO_NDCONFIG = "0";
  public static final String WRITE_TO_NDCONFIG       = "1";
  public static final String CMON_CONFIG             = "2";
  public static final String CONTROLLER = "CONTROLLER";
  public static final String CLUSTERMODE = "clusterMode";
  public static final String TIER = "TIER";
  public static final String TAGS = "tags";
  public static final String ATTRIBUTES = "attributes";

  //ND PARAMS
  public static final String NDCHOST = "ndcHost";
  public static final String NDCPORT = "ndcPort";
  public static final String BACKUP_NDCHOST_NAME = "backupNdcHostName";
  public static final String BACKUP_NDCPORT_NAME = "backupNdcPort";
  public static final String INSTANCE = "instance";
  public static final String SERVER = "server";
  public static final String ENABLE_COMPUTE_FRAME = "enableComputeFrame";
  public static final String BCI_FORCE_INSTR = "BCIForceInstr";
  public static final String ENABLE_CHECK_ADAPTER = "enableCheckAdapter";
  public static final String ENABLE_EXECUTE_BATCH = "enableExecuteBatch";
  public static final String BCI_LOGGING_MODE = "BCILoggingMode";
  public static final String ENABLE_JSR_INLINER_FOR_ALL ="enableJsrInlinerForAll";
  public static final String ND_REGION = "ndRegion";
  
  //Tags for byte codes
  public static final String ND_RUNTIME_REQUEST = "nd_runtime_request";
  public static final String CAPTURE_JMX_MBEAN_INFO = "capture_jmx_mbean_info";
  
  //Tag for ndclient config
  public static final String NDC_CONNECTION_RETRY_INTERVAL = "NDC_CONNECTION_RETRY_INTERVAL";

  //DB folder
  public static final String DB_TYPE_MONGO = "mongo";
  public static final String DB_TYPE_CLOUDANT = "cloudant";
  public static final String DB_TYPE_BIGTABLE = "bigTable";
  public static final String DB_TYPE_BIGQUERY = "bigQuery";
  
  public static final String PUT_OPERATION = "PUT";
  public static final String GET_OPERATION = "GET";
  public static final String DELETE_OPERATION = "DELETE";


  public static final int EXECUTE_SYNC_COMMAND = 1;
  public static final int EXECUTE_ASYNC_COMMAND = 2;
  public static final int EXECUTE_ASYNC_WITH_FILE_FETCH = 3;
  
  public static final int UNCOMPRESSED = 0;
  public static final int COMPRESSED = 1;
  
  /**
   * Because this is a boxed Short, it is not a compile-time constant. Reading it initializes the
   * interface, which also evaluates the two profiler path expressions.
   */
  public final static Short DEFAULT_PARENT_ID = -1;
  /**
   * 10 * 60 * 1000 is computed in int arithmetic as 600000 ms and then widened to long. The sync
   * timeout is 60000 ms.
   */
  public static final long ASYNC_COMMAND_TIMOUT = 10*60*1000;//10 min;
  public static final long SYNC_COMMAND_TIMOUT = 60*1000;//1 min;
  /**
   * Holds the same 600000 ms as ASYNC_COMMAND_TIMOUT, but as a string.
   */
  public static final String DOWNLOAD_UPLOAD_TIMOUT = "600000";//In milliseconds; 10 min

  /**
   * The two command reply tags end with a colon; the four file tags below do not.
   */
  public static final String EXE_ASYNC_CMD_REP_MSG = "run_async_command_rep:";
  public static final String EXE_SYNC_CMD_REP_MSG = "run_sync_command_rep:";
  public static final String UPLOAD_FILE_REP_MSG = "upload_file_rep";
  public static final String DOWNLOAD_FILE_REP_MSG = "download_file_rep";
  public static final String UPLOAD_FILE_DATA_REQ_MSG = "upload_file_data_req";
  public static final String DOWNLOAD_FILE_DATA_REQ_MSG = "download_file_data_req";
  /**
   * 1024 * 16 gives 16384 bytes for both the transfer buffer and the compression buffer.
   */
  public static final int BUFFER_SIZE = 1024 * 16;
  public static final int COMPRESSION_BUFFER_SIZE = 1024 * 16; 
  
  /**
   * Class names here use slash-separated internal JVM form, as written in class files, not dotted
   * source names.
   */
  public static final String play = "play/mvc/Controller";
  public static final int playCollection_max_size = 50000;
  public static final int logger_Collection_max_size = 50000;
  public static final int lambdaFunctionCollection_max_size = 50000;
  public static final String lambdaRequestHandlerInterface = "com/amazonaws/services/lambda/runtime/RequestHandler";
  public static final String lambdaRequestStreamHandlerInterface = "com/amazonaws/services/lambda/runtime/RequestStreamHandler";

  public static final String THREAD_CLASS = "java/lang/Thread";
  public static final String executor = "java/util/concurrent/Executor";
  public static final String executorService = "java/util/concurrent/ExecutorService";
  public static final String scheduleExecutorService = "java/util/concurrent/ScheduledExecutorService";

  public static final int RUNNABLE = 1;
  public static final int EXECUTOR = 2;
  public static final int CUSTOM_EXECUTOR = 3;


  /**
   * Call kinds are numbered 0 to 4, with 0 for an ordinary synchronous call.
   */
  public static final int NORMAL_CALL = 0;
  public static final int ASYNC_START = 1;
  public static final int ASYNC_DISPATCH = 2;
  public static final int ASYNC_COMPLETE = 3;
  public static final int DISPATCHER_ASYNC = 4;   //SCD callout

  public static final String ASYNC_ENTRY = "AsyncEntryPoint";
  public static final String ADV_CUSTOM_CALLOUT = "advCustomCallout";
  public static final String CAV_TOPO_HEADER = "CavTOPO";
  public static final String CAV_FP_HEADER = "CavFP";

  public static final String STACK_TRACE = "StackTrace";
  public static final String RETURN_VALUE = "MethodReturnValue";
  public static final String LOG_DUMP = "TracePointMessage";
  /**
   * Capture modes are numbered 1 to 6 and are separate from the type codes 0 to 3 below.
   */
  public static final int METHOD_ARG_MODE = 1;
  public static final int METHOD_RET_VALU_MODE = 2;
  public static final int METHOD_LOCAL_VAR_MODE = 3;
  public static final int METHOD_STACKTRACE_MODE = 4;
  public static final int CLASS_FIELD_MODE = 5;
  public static final int LOG_DUMP_MODE = 6;

  public static final int STRING_TYPE = 0;
  public static final int INTEGER_TYPE = 1;
  public static final int DECIMAL_TYPE = 2;
  public static final int OBJECT_TYPE = 3;

  //NDNV for TraceRequest Frame Indexes
  public final static int NDNV_FP_COUNT_IN_TRACE_REQUEST_INDEX = 10;                     // Index for number of fingerprints in Trace Request Frame
  
  /**
   * Capture flags use bits 0x1 and 0x2. REQ_RESCAPTURING ORs them into 0x3, and that result still
   * fits in a byte, so it remains a byte constant.
   */
  public final static byte REQUESTCAPTURING = 0x1;
  public final static byte RESPONSECAPTURING = 0x2;
  public final static byte REQ_RESCAPTURING = REQUESTCAPTURING | RESPONSECAPTURING;

  public static final String X_Cav_Log_Level = "X_Cav_Log_Level";

  public final static String Heap_Profiler_Session = "MemoryProfillingRequest";//HeapRequest
  /**
   * Phase sequence numbers are two-digit strings from "01" to "03", so they sort correctly as
   * text.
   */
  public static final String HEAP_Profiler_Phase1_JSON_SEQ_NO = "01";
  public static final String HEAP_Profiler_Phase1_PROPERTY_SEQ_NO = "02";
  public static final String HEAP_Profiler_Phase2_JSON_SEQ_NO = "03";
  
  /**
   * Tier, server and app names are read from NDSettings.ndBCISettings once, when the interface
   * initializes, and joined with slashes plus a trailing slash. For example, tier "T1", server
   * "S1" and app "A1" give "memory_profiler/T1/S1/A1/". Later changes to those settings do not
   * alter this value.
   */
  public static final String HEAP_PROFILER_SUBOPERATION_PATH = "memory_profiler/"+NDSettings.ndBCISettings.getTierName()+"/"+NDSettings.ndBCISettings.getAppServerName()+"/"+NDSettings.ndBCISettings.getAppName()+"/";//HeapRequest
  public static final int PLAY_ASYNIC_TRANSACTION = 1;
  public static final int PLAY_ASYNIC_WS_CALLOUT = 2;
  public static final int REDIS_ASYNIC_CALLOUT = 3;
  
  //Handover manager constants
  public static final String APPLICATION_HAVOC_INJECT = "application_havoc_inject";

  /**
   * Transaction action flags are single bits 1, 2 and 4, so any combination is a distinct value
   * from 0 to 7.
   */
  public static final int ND_TX_ACT_BODY_CAPTURE = 0x01;
  public static final int ND_TX_ACT_TRACE_POINT = 0x2;
  public static final int ND_TX_ACT_TRACE_HAVOC = 0x4;
  
  /**
   * Even without the public modifier, this field is public static final, as every interface field
   * is.
   */
  final static String SEND_META_DATA = "send_meta_data";
  public static final String SKIP_TASK_CLASSES = "skipTaskClasses";
  public static final String DO_NOT_DUMP_METHODS = "doNotDumpMethods";

  /**
   * Built the same way as the memory profiler path and at the same moment, but with the
   * "thread_dump/" prefix.
   */
  public static final String THREAD_PROFILER_SUBOPERATION_PATH = "thread_dump/"+NDSettings.ndBCISettings.getTierName()+"/"+NDSettings.ndBCISettings.getAppServerName()+"/"+NDSettings.ndBCISettings.getAppName()+"/";

}
