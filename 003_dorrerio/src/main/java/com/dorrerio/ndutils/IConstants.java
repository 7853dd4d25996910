/*
 * Defines shared constants as fields of one interface, which Java makes implicitly public, static
 * and final, so any class can read them as IConstants.X, or unqualified if it implements the
 * interface. Groups of byte and int values serve as numeric codes for match kinds, return types,
 * operations, modes and caller kinds, and a few groups are made of distinct single bits. String
 * constants hold keys, message prefixes, vendor names and JVM internal class names. All but two
 * values are compile-time constants that Java inlines into the classes using them, so those
 * classes must be recompiled when a value here changes.
 */
package com.dorrerio.ndutils;

import java.io.File;

public interface IConstants {
  //MatchObject type
  public static final byte TYPE_NUMERIC = 0;
  public static final byte TYPE_STRING_OBJECT = 1;
  public static final byte TYPE_BOOLEAN = 2;
  public static final byte TYPE_CHAR_BYTE = 3;
  public static final byte TYPE_METHOD_INVOCATION = 4;

  //Return type
  public static final byte RTYPE_OBJECT = 0;
  public static final byte RTYPE_INT = 1;
  public static final byte RTYPE_LONG = 2;
  public static final byte RTYPE_FLOAT= 3;
  public static final byte RTYPE_DOUBLE = 4;
  public static final byte RTYPE_CHAR = 5;
  public static final byte RTYPE_BYTE = 6;
  public static final byte RTYPE_SHORT = 7;
  public static final byte RTYPE_BOOL = 8;
  public static final byte RTYPE_VOID = 9;

   //matching operation type
  public static final byte OPERATION_EQUALS_STRING = 0;
  public static final byte OPERATION_CONTAINS_STRING = 1;
  public static final byte OPERATION_STARTSWITH_STRING = 2;
  public static final byte OPERATION_ENDSWITH_STRING = 3;

  public static final byte OPERATION_EQUAL_TO = 4;
  public static final byte OPERATION_NOT_EQUAL_TO = 5;
  public static final byte OPERATION_LESS_THAN = 6;
  public static final byte OPERATION_GREATER_THAN = 7;
  public static final byte OPERATION_LESS_THAN_EQUAL_TO = 8;
  public static final byte OPERATION_GREATER_THAN_EQUAL_TO = 9;
  public static final byte OPERATION_TRUE = 10;
  public static final byte OPERATION_FALSE = 11;
  public static final byte OPERATION_EXCEPTION = 12;
  public static final byte OPERATION_NOT_EQUALS_STRING = 13;

  public static final byte OPERATION_CAPTURE_DATA = 14;
  public static final byte OPERATION_EXTRACT_SUBPART = 15;
  public static final byte OPERATION_INVOCATION = 16;

  public static final byte OPERATION_VALUE = 17;
  public static final byte OPERATION_OCCURS = 18;

  public static final byte METHOD_RETURN_VALUE = 19;


  /**
   * Both ids are -1, so a test against either one matches the same value and cannot tell the two
   * apart.
   */
  public static final int PARENT_RULE_ID = -1;
  public static final int SELF_RULE_ID = -1;

  public static final int CONVERT_IN_MILISECOND = 1000;

  public static final String JDK8 = "1.8";
  public static final String JDK9 = "9.0";


  public static final String NA = "NA";
  public static final String UNDERSCORE = "_";
  public static final String JMS_KAFKA_VENDOR_NAME = "KAFKA";

  /* JMS Constants*/
  public static final String JMS_IBMMQ_VENDOR_NAME = "IBMMQ";
  public static final String JMS_RABBITMQ_VENDOR = "RABBITMQ";
  public static final String JMS_ACTIVEMQ_VENDOR_NAME = "ACTIVEMQ";
  public static final String JMS_WEBLOGIC_VENDOR_NAME = "WEBLOGIC";
  public static final String JMS_GENERIC_VENDOR_NAME= "JMS";


  public static final int DEFAULT_REACTOR_VALUE = 0;

  public static final String METHOD_INVOKED_STR = "INVOKED";
  public static final String BLANK_STR = "";

  public static final int BT_OVERRIDDEN_FLAG = 0x00000001;


  //Splitters for name/value key values
  public static final String SEPARATOR_SEMICOLON = ";";
  public static final String SEPARATOR_COLON = ":";
  /**
   * Holds a backslash and a pipe, the regular-expression form of a literal '|' for String.split;
   * passed to indexOf or contains it would look for those two characters instead.
   */
  public static final String SEPARATOR_PIPE = "\\|";

  //Field provider Attributes
  public static final int INDEX_ATTR_NAME = 1;
  public static final int INDEX_ATTR_MODE = 2;
  public static final int INDEX_ATTR_PROP = 3;
  public static final int INDEX_MAX_FIELDS = 4;

  //capture mode of data rule
  public static final int CAPTURE_SPECIFIC = 1;
  public static final int CAPTURE_ALL = 2;

  /**
   * Each index is the previous one plus one, giving 0 through 6 from the session id to the fp
   * count; inserting a field into the chain shifts every later index by one.
   */
  public static final int NDNV_SESSION_ID_INDEX = 0;
  public static final int NDNV_TEST_RUN_INDEX = NDNV_SESSION_ID_INDEX + 1;
  public static final int NDNV_PREV_START_TIME_INDEX = NDNV_TEST_RUN_INDEX + 1;
  public static final int NDNV_IS_INSTRUMENTED_SESSION_INDEX = NDNV_PREV_START_TIME_INDEX + 1;
  public static final int NDNV_CATEGORY_INDEX = NDNV_IS_INSTRUMENTED_SESSION_INDEX + 1;
  public static final int NDNV_EXCEPTION_COUNT_INDEX = NDNV_CATEGORY_INDEX + 1;
  public static final int NDNV_FP_COUNT_IN_SESSION_INDEX = NDNV_EXCEPTION_COUNT_INDEX + 1;


  /**
   * Plain levels 1 to 4, unlike the METHODINSTRLEVEL bytes below, which are single bits.
   */
  public static final int INSTRLEVELONE	= 1;
  public static final int INSTRLEVELTWO	= 2;
  public static final int INSTRLEVELTHREE	= 3;
  public static final int INSTRLEVELFOUR	= 4;

  /**
   * Single bits 0x04, 0x08, 0x10 and 0x20, leaving 0x01 and 0x02 free; the largest is 32, within
   * byte range, so the int literals fit without a cast.
   */
  public static final byte METHODINSTRLEVELONE	= 0x00000004;
  public static final byte METHODINSTRLEVELTWO = 0x00000008;
  public static final byte METHODINSTRLEVELTHREE = 0x00000010;
  public static final byte METHODINSTRLEVELFOUR	= 0x00000020;

  public static final int 	METHOD_ENTRY_MODE 	=	0;
  public static final int 	METHOD_EXIT_MODE	 = 1;
  public static final int   ON_RESPONSE_COMMIT = 2;


  /**
   * Numeric modes 0 to 4; the string names below are separate values and nothing here maps one set
   * to the other.
   */
  public static final int   LOGGING_ERROR_MODE   = 0;
  public static final int   LOGGING_NORMAL_MODE = 1;
  public static final int   LOGGING_FILE_MODE = 2;
  public static final int   LOGGING_CONSOLE_MODE = 3;
  public static final int   LOGGING_ALL_MODE = 4;

  public static final String LOGGING_FILE = "FILE";
  public static final String LOGGING_OUTPUT_STREAM = "OUTPUT_STREAM";
  public static final String LOGGING_CONSOLE = "CONSOLE";
  public static final String LOGGING_ALL = "ALL";

  public static final String CASSANDRA_QUERY = "CASSANDRA QUERY";
  public static final String CASSANDARA_BATCH_QUERY = "EXECUTE BATCH";

  public static final String 	DEFAULT_NDC_HOST = "";

  /**
   * Same number as the string DEFAULT_TCP_PORT; the two are independent, so changing one leaves
   * the other as it is.
   */
  public static final int       DEFAULT_NDC_PORT = 7892;

  public static final String 	DEFAULT_WS_PORT = "80";
  public static final String 	DEFAULT_WSS_PORT = "443";
  public static final String 	DEFAULT_TCP_PORT = "7892";
  
  public static final String 	NDC_COMM_PROTOCOL = "NDC_COMM_PROTOCOL";

  public static final String 	TIER_ATTRIBUTES = "tierAttributes";
  public static final String 	APP_NAME = "appName";
  public static final String 	ENDPOINT_PREFIX = "endpointPrefix";
  public static final String 	TIER_TAG = "tierTag";

  public static final String SAAS_URL = "ndSaasURL";
  public static final String PROJECT_KEY = "ndProjectKey";

  /**
   * These codes are the strings "0", "1" and "2", so they are compared as text with equals, not as
   * numbers.
   */
  public static final String 	DO_NOT_WRITE_TO_NDCONFIG = "0";
  public static final String 	WRITE_TO_NDCONFIG = "1";
  public static final String     CMON_CONFIG = "2";
  
  public static final  String CONTROLLER = "CONTROLLER";
  public static final  String CLUSTERMODE = "clusterMode";
  public static final  String TIER = "TIER";

  public static final  String TAGS = "tags";
  public static final  String ATTRIBUTES = "attributes";

  public static final  String NDCHOST = "ndcHost";
  public static final  String NDCPORT = "ndcPort";
  public static final  String BACKUP_NDCHOST_NAME = "backupNdcHostName";
  public static final  String BACKUP_NDCPORT_NAME = "backupNdcPort";

  public static final  String INSTANCE = "instance";

  public static final  String SERVER = "server";
  public static final  String ENABLE_COMPUTE_FRAME = "enableComputeFrame";
  public static final  String BCI_FORCE_INSTR = "BCIForceInstr";
  
  public static final  String ENABLE_CHECK_ADAPTER = "enableCheckAdapter";
  public static final  String ENABLE_EXECUTE_BATCH = "enableExecuteBatch";
  public static final  String BCI_LOGGING_MODE = "BCILoggingMode";
  public static final  String ENABLE_JSR_INLINER_FOR_ALL = "enableJsrInlinerForAll";


  public static final  String ND_REGION = "ndRegion";
  public static final  String ND_RUNTIME_REQUEST = "nd_runtime_request";
  public static final  String CAPTURE_JMX_MBEAN_INFO = "capture_jmx_mbean_info";



  public static final String DB_TYPE_MONGO = "mongo";
  public static final String DB_TYPE_CLOUDANT = "cloudant";
  public static final String DB_TYPE_BIGTABLE = "bigTable";
  public static final String DB_TYPE_BIGQUERY = "bigQuery";


  public static final String PUT_OPERATION = "PUT";
  public static final String GET_OPERATION = "GET";
  public static final String DELETE_OPERATION = "DELETE";


  /**
   * Command codes 1 to 3; EXECUTE_ASYNC_WITH_FILE_FETCH, 3, equals SYNC | ASYNC numerically, so
   * testing a code with & against either of those would also match it.
   */
  public static final int EXECUTE_SYNC_COMMAND = 0x01;
  public static final int EXECUTE_ASYNC_COMMAND = 0x02;
  public static final int EXECUTE_ASYNC_WITH_FILE_FETCH = 0x03;

  public static final int UNCOMPRESSED = 0X00;
  public static final int COMPRESSED = 0x01;

 // default value for parent id when parent method id is not available
  public static final Short DEFAULT_PARENT_ID = (short) -1;
  /**
   * Computed in int arithmetic as 600000 and then widened to long; DOWNLOAD_UPLOAD_TIMOUT holds
   * the same figure as text.
   */
  public static final long ASYNC_COMMAND_TIMOUT = 10 * 60 * 1000; // 10 minutes
  public static final long SYNC_COMMAND_TIMOUT = 60 * 1000; // 1 minute
  public static final String DOWNLOAD_UPLOAD_TIMOUT = "600000";

  /**
   * The two command reply prefixes end in ':', while the file message names do not.
   */
  public static final String EXE_ASYNC_CMD_REP_MSG = "run_async_command_rep:";
  public static final String EXE_SYNC_CMD_REP_MSG = "run_sync_command_rep:";
  public static final String UPLOAD_FILE_REP_MSG = "upload_file_rep";
  public static final String DOWNLOAD_FILE_REP_MSG = "download_file_rep";
  public static final String UPLOAD_FILE_DATA_REQ_MSG = "upload_file_data_req";
  public static final String DOWNLOAD_FILE_DATA_REQ_MSG = "download_file_data_req";

  /**
   * 16384 is 2^14 bytes; the two buffer sizes are separate constants and can be changed
   * independently.
   */
  public static final int BUFFER_SIZE = 16384;
  public static final int COMPRESSION_BUFFER_SIZE = 16384;

 //play logger Collection details.
  public final static String play = "play/mvc/Controller";
  public final static int playCollection_max_size = 50000;
  public final static int logger_Collection_max_size = 50000;
  public final static int lambdaFunctionCollection_max_size = 50000;

  public final static String lambdaRequestHandlerInterface = "com/amazonaws/services/lambda/runtime/RequestHandler";
  public final static String lambdaRequestStreamHandlerInterface = "com/amazonaws/services/lambda/runtime/RequestStreamHandler";


  public final static String THREAD_CLASS = "java/lang/Thread";
  public final static String executor = "java/util/concurrent/Executor";
  public final static String executorService = "java/util/concurrent/ExecutorService";
  public final static String scheduleExecutorService = "java/util/concurrent/ScheduledExecutorService";

  //caller ids
  public final static int RUNNABLE  = 0x01;
  public final static int EXECUTOR  = 0x02;
  public final static int CUSTOM_EXECUTOR  = 0x03;

  //Constants for asynic transaction calculation.
  public final static int NORMAL_CALL = 0;
  public final static int ASYNC_START = 1;
  public final static int ASYNC_DISPATCH = 2;
  public final static int ASYNC_COMPLETE = 3;
  public final static int DISPATCHER_ASYNC = 4;

  public final static String ASYNC_ENTRY = "AsyncEntryPoint";
  public final static String ADV_CUSTOM_CALLOUT ="advCustomCallout";

  public static final String CAV_TOPO_HEADER = "CavTOPO";
  public static final String CAV_FP_HEADER = "CavFP";

  public static final String STACK_TRACE =  "StackTrace";
  public static final String RETURN_VALUE =  "MethodReturnValue";
  public static final String LOG_DUMP =  "TracePointMessage";

  // Method Parameter Modes
  public static final int  METHOD_ARG_MODE = 0x00000001 ;
  public static final int METHOD_RET_VALU_MODE = 0x00000002 ;
  public static final int METHOD_LOCAL_VAR_MODE = 0x00000003 ;
  public static final int METHOD_STACKTRACE_MODE = 0x00000004 ;
  public static final int CLASS_FIELD_MODE = 0x00000005 ;
  public static final int LOG_DUMP_MODE = 0x00000006 ;

  //These detail is for type msg the method argument value. Type will deside type of msg.
  public static final int STRING_TYPE  = 0; // string type argument value.
  public static final int INTEGER_TYPE = 1; // integer type argument value.
  public static final int DECIMAL_TYPE = 2; // Decimal type argument value.
  public static final int OBJECT_TYPE = 3; // Object type argument value.

  /**
   * Literal 10, not part of the NDNV chain above, which ends at 6.
   */
  public static final int NDNV_FP_COUNT_IN_TRACE_REQUEST_INDEX = 10;

   // traceRequest value
  public static final byte REQUESTCAPTURING = 0x01 ;
  public static final byte RESPONSECAPTURING = 0x02 ;
  public static final byte REQ_RESCAPTURING  = 0x03 ;

/*Constant value for java agent for HeapProfiler*/
  
  public static final String X_Cav_Log_Level =   "X_Cav_Log_Level";
  public static final String Heap_Profiler_Session = "MemoryProfillingRequest";
  public static final String HEAP_Profiler_Phase1_JSON_SEQ_NO = "01";
  public static final String HEAP_Profiler_Phase1_PROPERTY_SEQ_NO = "02";
  public static final String HEAP_Profiler_Phase2_JSON_SEQ_NO = "03";
  
  
 /**
  * Built from File.separator when the interface is initialized, giving "/memory_profiler/" on
  * Unix-like systems and "\memory_profiler\" on Windows; because it is not a compile-time
  * constant, users read it at runtime instead of inlining it.
  */
 public static final String HEAP_PROFILER_SUBOPERATION_PATH = File.separator + "memory_profiler" + File.separator ;
  
  
 /*Constant for play temp async callout*/
 public final static int PLAY_ASYNIC_TRANSACTION  = 0x01;  // Caller is play asynic trasaction.
 public final static int PLAY_ASYNIC_WS_CALLOUT  = 0x02; // Caller is play asynic ws callout.
 public final static int REDIS_ASYNIC_CALLOUT  = 0x03;  // Caller is redis async callout.
 
  public static final String APPLICATION_HAVOC_INJECT = "application_havoc_inject";
  
  // Bit Mask Action Msg
  public static final int ND_TX_ACT_BODY_CAPTURE    = 0x00000001;
  public static final int ND_TX_ACT_TRACE_POINT     = 0x00000002;
  public static final int ND_TX_ACT_TRACE_HAVOC     = 0x00000004;
}
