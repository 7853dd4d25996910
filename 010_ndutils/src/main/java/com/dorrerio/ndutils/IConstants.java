package com.dorrerio.ndutils;

public interface IConstants {

    // Type of values
   static byte TYPE_NUMERIC = 0x00;
   static byte TYPE_STRING_OBJECT = 0x01;
   static byte TYPE_BOOLEAN = 0x02;
   static byte TYPE_CHAR_BYTE = 0x03;

   // Type of data actually returned by java code. Please see the actual values. No BIT is being used - yet
   static byte RTYPE_OBJECT = 0x00;
   static byte RTYPE_INT = 0x01;
   static byte RTYPE_LONG = 0x02; 
   static byte RTYPE_FLOAT = 0x03;
   static byte RTYPE_DOUBLE = 0x04;
   static byte RTYPE_CHAR = 0x05;
   static byte RTYPE_BYTE = 0x06;
   static byte RTYPE_SHORT = 0x07;
   static byte RTYPE_BOOL = 0x08;
   static byte RTYPE_VOID = 0x9;
   
  // Condition operations
  public static byte OPERATION_EQUALS_STRING = 0x00; //ONLY String value will be matched
  public static byte OPERATION_CONTAINS_STRING = 0x01; //ONLY String value will be matched
  public static byte OPERATION_STARTSWITH_STRING = 0x02;
  public static byte OPERATION_ENDSWITH_STRING = 0x03;
  public static byte OPERATION_EQUAL_TO = 0x04; //ONLY numeric values will work
  public static byte OPERATION_NOT_EQUAL_TO = 0x05;//ONLY numeric values will work
  public static byte OPERATION_LESS_THAN = 0x06;  //ONLY numeric values will work
  public static byte OPERATION_GREATER_THAN = 0x07;  //ONLY numeric values will work
  public static byte OPERATION_LESS_THAN_EQUAL_TO = 0x08;   //ONLY numeric values will work
  public static byte OPERATION_GREATER_THAN_EQUAL_TO = 0x09;  //ONLY numeric values will work
  public static byte OPERATION_TRUE = 0x0a; //ONLY boolean values will work
  public static byte OPERATION_FALSE = 0x0b; //ONLY boolean values will work
  public static byte OPERATION_EXCEPTION = 0x0c;
  public static byte OPERATION_NOT_EQUALS_STRING = 0x0d;
  public static byte OPERATION_CAPTURE_DATA = 0x0e; //Data for this condition may need to be captured
  public static byte OPERATION_EXTRACT_SUBPART = 0x0f;
  public static byte OPERATION_INVOCATION = 0x10; // No more value based monitoring. Just count, no min, max, avg. We don't care about metadata data,etc
  public static byte OPERATION_VALUE = 0x11; // Min, max, avg, metadata, etc.
  public static byte OPERATION_OCCURS = 0x12;

  /**
   * Used as a divisor or multiplier between seconds and milliseconds, for example 2000 ms equals 2
   * seconds.
   */
  static int CONVERT_IN_MILISECOND = 1000;

  static String METHOD_INVOKED_STR = "INVOKED";
  static String BLANK_STR = "";

  static int BT_OVERRIDDEN_FLAG = 0x01;

  static String SEPARATOR_SEMICOLON = ";";
  static String SEPARATOR_COLON = ":";
  /**
   * This is a regular-expression escape for use with String.split, since a bare "|" would match
   * the empty string. It is not a literal separator to write out.
   */
  static String SEPARATOR_PIPE = "\\|";

  //Index in ViewCustomActions line of NDConfig, given key, default file rotation mode
  static int INDEX_ATTR_NAME = 1;
  static int INDEX_ATTR_MODE = 2;
  static int INDEX_ATTR_PROP = 3; // This is a "|" separated list to et some properties
                                 // like FPDumpLevel, FPDumpMode, exceptionFP
  static int INDEX_MAX_FIELDS = 4;
  static int CAPTURE_SPECIFIC = 1;
  static int CAPTURE_ALL = 2;
  
  // These values are set on application thread
  static int NDNV_SESSION_ID_INDEX = 0;
  static int NDNV_TEST_RUN_INDEX = 1;
  static int NDNV_PREV_START_TIME_INDEX = 2;
  static int NDNV_IS_INSTRUMENTED_SESSION_INDEX = 3;
  static int NDNV_CATEGORY_INDEX = 4;
  static int NDNV_EXCEPTION_COUNT_INDEX = 5;
  static int NDNV_FP_COUNT_IN_SESSION_INDEX = 6;
  
  static int METHOD_ENTRY_MODE = 0x00;
  static int METHOD_EXIT_MODE = 0x01;
  static int ON_RESPONSE_COMMIT = 0x02;
  
  static int LOGGING_ERROR_MODE = 0x00;
  static int LOGGING_NORMAL_MODE = 0x01;
  static int LOGGING_FILE_MODE = 0x02;
  static int LOGGING_CONSOLE_MODE = 0x03;
  static int LOGGING_ALL_MODE = 0x04;
  
  static String LOGGING_FILE = "FILE";
  static String LOGGING_OUTPUT_STREAM = "OUTPUT_STREAM";
  static String LOGGING_ALL = "ALL";
  
  static String CASSANDRA_QUERY = "CASSANDRA QUERY";
  static String CASSANDARA_BATCH_QUERY = "EXECUTE BATCH";
  
  static String DEFAULT_NDC_HOST = "";
  static int DEFAULT_NDC_PORT = 7892;
  
  static String DO_NOT_WRITE_TO_NDCONFIG = "0";
  static String WRITE_TO_NDCONFIG = "1";
  static String CMON_CONFIG = "2";
  static String CONTROLLER = "CONTROLLER";
  static String TIER = "TIER";
  
  static String NDCHOST = "ndcHost";
  static String NDCPORT = "ndcPort";
  static String BACKUP_NDCHOST_NAME = "backupNdcHostName";
  static String BACKUP_NDCPORT_NAME = "backupNdcPort";
  static String INSTANCE = "instance";
  static String SERVER = "server";
  static String ENABLE_COMPUTE_FRAME = "enableComputeFrame";
  static String BCI_FORCE_INSTR = "BCIForceInstr";
  static String ENABLE_CHECK_ADAPTER = "enableCheckAdapter";
  static String ENABLE_EXECUTE_BATCH = "enableExecuteBatch";
  static String BCI_LOGGING_MODE = "BCILoggingMode";
  static String ENABLE_JSR_INLINER_FOR_ALL = "enableJsrInlinerForAll";
  
  //Constants for Execute Command
  static int  EXECUTE_SYNC_COMMAND = 1;
  static int  EXECUTE_ASYNC_COMMAND = 2;
  static int  EXECUTE_ASYNC_WITH_FILE_FETCH = 3;
  
  static int  UNCOMPRESSED = 1;
  static int  COMPRESSED = 2;
  
  /**
   * Timeouts are in milliseconds: 600000 is 10 minutes and 60000 is 1 minute. The download/upload
   * timeout is kept as a String with the same 10-minute value.
   */
  static long ASYNC_COMMAND_TIMOUT = 600000;
  static long SYNC_COMMAND_TIMOUT = 60000;
  static String DOWNLOAD_UPLOAD_TIMOUT ="600000";
  
  static String EXE_ASYNC_CMD_REP_MSG = "run_async_command_rep:";
  static String EXE_SYNC_CMD_REP_MSG  = "run_sync_command_rep:";
  
  static String UPLOAD_FILE_REP_MSG = "upload_file_rep";
  static String DOWNLOAD_FILE_REP_MSG = "download_file_rep";
  
  static String UPLOAD_FILE_DATA_REQ_MSG = "upload_file_data_req";
  static String DOWNLOAD_FILE_DATA_REQ_MSG = "download_file_data_req";
  
  static int BUFFER_SIZE = 16384;
}
