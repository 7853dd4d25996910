package com.dorrerio.commons.messages;

/**
 * This class provides constants used in NetDiagnostic community
 * 
 *
 */
public interface NDMessageConstants {
	
	/**
	 * Interface fields are implicitly public static final and inlined into callers at compile
	 * time, so changing a value requires recompiling its users.
	 */
	String VERSION_1_0 = "1.0";
	String VERSION_2_0 = "2.0";
	
	//Wed, 01 Jan 2020 00:00:00 GMT
	long EPOCH_JAN_1_2020 = 1577836800;
	int DEFAULT_SEQ_NUM = 0;
	
	/**
	 * Priority is sent as a single byte, so only these two values are defined.
	 */
	byte PRIORITY_NORMAL = 0;
	byte PRIORITY_FORCED = 1; /*Message should be processed by this server*/
	
	String ENCODING_NONE = "none";
	String ENCODING_GZIPED = "gziped";
	String ENCODING_CHUNKED = "chunked";
	String ENCODING_OTHERS = "other";
	
	String COMPONENT_NDC = "NDC";
	String COMPONENT_UI = "UI";
	String COMPONENT_NS = "NS";
	String COMPONENT_JAVA_AGENT = "JavaAgent";
	String COMPONENT_NODEJS_AGENT = "NodeJSAgent";
	String COMPONENT_DOTNET_AGENT = "DotnetAgent";
	
	byte REQ_MESSAGE = 0;  /* Type of message in Header*/
	byte RESP_MESSAGE = 1; /* Type of message in Header*/
	
	byte IS_ACK = 1; /*Acknowledgement  = 1 means true or '1'*/
	byte IS_NOT_ACK = 0; /*Acknowledgement = 0 means false or '0'*/
	
	//Response Status Values
	/*Status Ok means everthing is ok and processed successfully - No error - no warning - message is crisp & clean*/
	String STATUS_OK = "Ok";
	
	/*Status Success means error or warnings have occurred but it has been processed successfully. Request processed with warning and constraints*/
	String STATUS_SUCCESS = "Success";
	
	/*Status Failed means error has generated. Request processed but not completed*/
	String STATUS_FAILED = "Failed";
	
	/*Status Partial means error has generated. Request partially completed*/
	String STATUS_PARTIAL = "Partial";
	
	//Operation types
	String OPERATION_NONE = "None";
	String OPERATION_FORWARD = "Forward";
	String OPERATION_FILE = "File";
	String OPERATION_BOTH = "Both";
	String OPERATION_OTHERS = "Others";
	
	//Content types
	String CONTENT_TYPE_JSON = "json";
	String CONTENT_TYPE_XML = "xml";
	String CONTENT_TYPE_TEXT = "text";
	String CONTENT_TYPE_BINARY = "binary";
	String CONTENT_TYPE_OTHERS = "others";
		
	String CONNECTION_SAME = "Same";
	String CONNECTION_NEW = "New";
	
	/**
	 * The unit is seconds, like the epoch constant above: 600 s is 10 minutes.
	 */
	long TIMEOUT_10_MIN = 600; 
	
	//Message Header Names
	String HEADER_INITIAL = "NetDiagnosticMessage";
	
	//Header constants
	String HEADER_VERSION = "Version";
	String HEADER_TXN_ID = "TxnId";
	String HEADER_SEQ_NUM = "SeqNo";
	String HEADER_TIMESTAMP = "TimeStamp";
	String HEADER_PRIORITY = "Priority";
	String HEADER_ENCODING = "Encoding";
	String HEADER_SOURCE_COMPONENT = "SrcComp";
	String HEADER_DESTINATION_COMPONENT = "DestComp";
	String HEADER_TIER = "Tier";
	String HEADER_SERVER = "Server";
	String HEADER_INSTANCE = "Instance";
	String HEADER_MESSAGE_NAME = "MsgName";
	String HEADER_MESSAGE_TYPE = "MsgType";
	String HEADER_ACKNOWLEDGEMENT = "Ack";
	String HEADER_STATUS = "Status";
	String HEADER_MESSAGE = "Message";
	String HEADER_OPERATION = "Operation";
	String HEADER_SUB_OPERATION = "SubOperation"; //<destFile>
	String HEADER_CONTENT_TYPE = "ContentType";
	String HEADER_CONTENT_LENGTH = "ContentLength";
	String HEADER_CONNECTION = "Connection";
	String HEADER_TIMEOUT = "TimeOut";
	
	/**
	 * These two names end in _request, while the later names use the shorter _req and _rep
	 * suffixes.
	 */
	String MESSAGE_CLASS_META_DATA_REQ = "send_class_meta_data_request";
	String MESSAGE_MUTEX_SESSION_REQ = "lock_profile_session_request";
	
	/**
	 * Lines are separated by a bare LF, with no carriage return.
	 */
	String NEW_LINE_CHAR = "\n";
	
    /**
     * These two names start lowercase, unlike the capitalized header names above.
     */
    String HEADER_DESTINATION = "destination";
    
    String HEADER_TRACELEVEL = "traceLevel";
    
	/**
	 * Each request name has a matching reply name, paired by their _req and _rep suffixes.
	 */
	String RUN_ASYNC_COMMAND_REQ = "run_async_command_req";
	String RUN_ASYNC_COMMAND_REP = "run_async_command_rep";

	String RUN_ASYNC_COMMAND_DATA_REQ = "run_async_command_data_req";
	String RUN_ASYNC_COMMAND_DATA_REP = "run_async_command_data_rep";

	String ND_META_DATA_REQ = "nd_meta_data_req";
	String ND_META_DATA_REP = "nd_meta_data_rep";

    String HEADER_READ_RESPONSE = "ReadResponse";
}
