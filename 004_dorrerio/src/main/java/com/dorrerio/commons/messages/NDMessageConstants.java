/*
 * Defines the shared names and allowed values for NetDiagnostics message headers: header field
 * names, and the values for version, priority, encoding, component, message type, acknowledgement,
 * status, operation, content type, connection and timeout. Every field is a compile-time constant,
 * so the Java compiler copies its value into each class that reads it. After changing a value,
 * recompile those classes too, or they keep the old one.
 */
package com.dorrerio.commons.messages;

/**
 * This interface defines the various constants/fields used in NetDiagnostics
 * messages exchanged between various components of NetDiagnostics system.
 */
public interface NDMessageConstants 
{
  //////////////////////////////////////////////////
  // constants associated with Versioning
  //////////////////////////////////////////////////
  public static final String VERSION_1_0 = "1.0";
  
  /**
   * Versions are plain strings. Compare them with equals, not as numbers.
   */
  public static final String VERSION_2_0 = "2.0";
  
  //////////////////////////////////////////////////
  // constants associated with Message
  //////////////////////////////////////////////////
  
  // base epoch time in seconds (Jan 1, 2020)
  public static final long EPOCH_JAN_1_2020 = 1577836800L;
  
  /**
   * A sequence number of zero is the default when none is set.
   */
  public static final int DEFAULT_SEQ_NUM = 0;
  
  /**
   * Priority is a single byte, so only values from -128 to 127 fit.
   */
  public static final byte PRIORITY_NORMAL = 0;
  public static final byte PRIORITY_FORCED = 1;
  
  /**
   * These literals are matched exactly, and the spellings differ between groups: this group uses
   * "other", while content type and operation use "others" and "Others". Always use the constant,
   * never a retyped string.
   */
  public static final String ENCODING_NONE = "none";
  public static final String ENCODING_GZIPED = "gziped";
  public static final String ENCODING_CHUNKED = "chunked";
  public static final String ENCODING_OTHERS = "other";
  
  /**
   * Component names are case-sensitive strings.
   */
  public static final String COMPONENT_NDC = "NDC";
  public static final String COMPONENT_UI = "UI";
  public static final String COMPONENT_NS = "NS";
  public static final String COMPONENT_JAVA_AGENT = "JavaAgent";
  public static final String COMPONENT_NODEJS_AGENT = "NodeJSAgent";
  public static final String COMPONENT_DOTNET_AGENT = "DotnetAgent";
  
  /**
   * Request and response share the numbers 0 and 1 with the acknowledgement flags below. Always
   * compare against the constant that belongs to the header being read.
   */
  public static final byte REQ_MESSAGE = 0;
  public static final byte RESP_MESSAGE = 1;
  
  public static final byte IS_ACK = 1;
  public static final byte IS_NOT_ACK = 0;
  
  /**
   * "Ok" and "Success" are two different values, and equals never treats them as the same.
   */
  public static final String STATUS_OK = "Ok";
  public static final String STATUS_SUCCESS = "Success";
  public static final String STATUS_FAILED = "Failed";
  public static final String STATUS_PARTIAL = "Partial";
  
  /**
   * Operation values start with a capital letter, unlike the lowercase content types below.
   */
  public static final String OPERATION_NONE = "None";
  public static final String OPERATION_FORWARD = "Forward";
  public static final String OPERATION_FILE = "File";
  public static final String OPERATION_BOTH = "Both";
  public static final String OPERATION_OTHERS = "Others";
  
  public static final String CONTENT_TYPE_JSON = "json";
  public static final String CONTENT_TYPE_XML = "xml";
  public static final String CONTENT_TYPE_TEXT = "text";
  public static final String CONTENT_TYPE_BINARY= "binary";
  public static final String CONTENT_TYPE_OTHERS = "others";
  
  public static final String CONNECTION_SAME = "Same";
  public static final String CONNECTION_NEW = "New";
  
  /**
   * Both operands are ints, so 10 * 60 is computed as the int 600 and then widened to long. The
   * unit is seconds, not milliseconds.
   */
  public static final long TIMEOUT_10_MIN = 10 * 60; //10 mins in seconds
  
  //////////////////////////////////////////////////
  // constants associated with Headers
  //////////////////////////////////////////////////  
  public static final String HEADER_INITIAL = "NetDiagnosticMessage";  
  /**
   * These are field names, not field values.
   */
  public static final String HEADER_VERSION = "Version";  
  public static final String HEADER_TXN_ID = "TxnId";  
  public static final String HEADER_SEQ_NUM = "SeqNo";  
  public static final String HEADER_TIMESTAMP = "TimeStamp";  
  public static final String HEADER_PRIORITY = "Priority";  
  public static final String HEADER_ENCODING = "Encoding";  
  public static final String HEADER_SOURCE_COMPONENT = "SrcComp";
  public static final String HEADER_DESTINATION_COMPONENT = "DestComp";
  public static final String HEADER_TIER = "Tier";  
  public static final String HEADER_SERVER = "Server";  
  public static final String HEADER_INSTANCE = "Instance";
  
  /**
   * These names mark a message's identity and outcome.
   */
  public static final String HEADER_MESSAGE_NAME = "MsgName";
  public static final String HEADER_MESSAGE_TYPE = "MsgType";
  public static final String HEADER_ACKNOWLEDGEMENT = "Ack";
  public static final String HEADER_STATUS = "Status";
  public static final String HEADER_MESSAGE = "Message";
  
  public static final String HEADER_OPERATION = "Operation";
  public static final String HEADER_SUB_OPERATION = "SubOperation";
  public static final String HEADER_CONTENT_TYPE = "ContentType";
  public static final String HEADER_CONTENT_LENGTH = "ContentLength";
  public static final String HEADER_CONNECTION = "Connection";
  
  /**
   * "TimeOut" has a capital O, and that exact spelling is the name.
   */
  public static final String HEADER_TIMEOUT = "TimeOut";
  
  //////////////////////////////////////////////////
  // constants associated with Messages
  //////////////////////////////////////////////////
  public static final String MESSAGE_CLASS_META_DATA_REQ = "send_class_meta_data_request";
  /**
   * Message names use lowercase words joined by underscores.
   */
  public static final String MESSAGE_MUTEX_SESSION_REQ = "lock_profile_session_request";
  
  /**
   * This is a one-character String, not a char.
   */
  public static final String NEW_LINE_CHAR = "\n";
  
  /**
   * These two header names are lowercase, unlike the other header names, and equals is
   * case-sensitive.
   */
  public static final String HEADER_DESTINATION = "destination";
  public static final String HEADER_TRACELEVEL = "traceLevel"; // for storing trace level
}
