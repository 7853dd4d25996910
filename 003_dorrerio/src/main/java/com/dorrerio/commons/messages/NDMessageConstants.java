/*
 * Holds the shared constants of the message format: versions, header field names, default values
 * and the allowed values of several header fields. NDMessageHeader uses the field names as keys
 * when it encodes and decodes, and it takes its defaults from here.
 */
package com.dorrerio.commons.messages;

public interface NDMessageConstants {

	// Versions related constants
	public String VERSION_1_0 = "1.0";
	/**
	 * Interface fields are implicitly public static final, so this value and VERSION_1_0 are
	 * constants even without those modifiers. NDMessageHeader starts at 2.0, and NDMessage.enCode
	 * raises 1.0 to 2.0 when it sends a body.
	 */
	public String VERSION_2_0 = "2.0";

	/**
	 * Used only to seed the TxnId counter in NDMessageHeader.
	 */
	public final static long EPOCH_JAN_1_2020 = 1577836800L; // Seconds

	// sequence number and priority related constants
	public final static int DEFAULT_SEQ_NUM = 0;
	/**
	 * Encoded as "Priority:0" or "Priority:1"; encode writes the field whenever the value is not
	 * negative.
	 */
	public final static byte PRIORITY_NORMAL = 0;
	public final static byte PRIORITY_FORCED = 1;

	// encoding related constants
	public final static String ENCODING_NONE = "none";
	public final static String ENCODING_GZIPED = "gziped";
	public final static String ENCODING_CHUNKED = "chunked";
	public final static String ENCODING_OTHERS = "other";

	// component related constants
	public final static String COMPONENT_NDC = "NDC";
	public final static String COMPONENT_UI = "UI";
	public final static String COMPONENT_NS = "NS";
	public static final String COMPONENT_JAVA_AGENT = "JavaAgent";
	public static final String COMPONENT_NODEJS_AGENT = "NodeJSAgent";
	public static final String COMPONENT_DOTNET_AGENT = "DotnetAgent";

	// msg type related constants
	public final static byte REQ_MESSAGE = 0;
	/**
	 * A header's msgType starts at -1. That matches neither value, so MsgType stays out of the
	 * encoded header until it is set.
	 */
	public final static byte RESP_MESSAGE = 1;

	// ack related constants
	public final static byte IS_ACK = 1;
	/**
	 * The default ack value; sendAckMsg sets IS_ACK on its reply.
	 */
	public final static byte IS_NOT_ACK = 0;

	// status related constants
	public final static String STATUS_OK = "Ok";
	public final static String STATUS_SUCCESS = "Success";
	public final static String STATUS_FAILED = "Failed";
	public final static String STATUS_PARTIAL = "Partial";

	// operation related constants
	public final static String OPERATION_NONE = "None";
	public final static String OPERATION_FORWARD = "Forward";
	public final static String OPERATION_FILE = "File";
	public final static String OPERATION_BOTH = "Both";
	public final static String OPERATION_OTHERS = "Others";

	// contentType related constants
	public final static String CONTENT_TYPE_JSON = "json";
	/**
	 * Of these content types, only json and text make NDMessage.enCode send a body; any other type
	 * sends nothing.
	 */
	public final static String CONTENT_TYPE_XML = "xml";
	public final static String CONTENT_TYPE_TEXT = "text";
	public final static String CONTENT_TYPE_BINARY = "binary";
	public final static String CONTENT_TYPE_OTHERS = "others";

	// connection related constants
	public final static String CONNECTION_SAME = "Same";
	public final static String CONNECTION_NEW = "New";

	// timeout (seconds) related constants
	public final static long TIMEOUT_10_MIN = 10 * 60;

	// Names of fields of NDMessageHeader
	public static final String HEADER_INITIAL = "NetDiagnosticMessage";
	/**
	 * The encoded line starts with HEADER_INITIAL, a space and the version. decode skips that
	 * segment and matches the names below exactly, after trimming, and sends any other key to the
	 * custom header map.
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
	public static final String HEADER_TIMEOUT = "TimeOut";

	// Message names
	public static final String MESSAGE_CLASS_META_DATA_REQ = "send_class_meta_data_request";
	public static final String MESSAGE_MUTEX_SESSION_REQ = "lock_profile_session_request";

	public static final String NEW_LINE_CHAR = "\n";
}
