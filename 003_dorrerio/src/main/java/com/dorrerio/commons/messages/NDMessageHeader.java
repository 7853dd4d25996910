/*
 * Holds the fields of one message header and turns them into, and back out of, a single line of
 * "Key:value;" pairs. Each new instance takes the next transaction id from a counter shared across
 * the JVM, and the current time as its timestamp. encode writes the fixed fields in a set order,
 * leaving out null strings and negative numbers, and then the custom pairs. decode reads such a
 * line back and routes unknown keys into the custom map. clone gives a shallow copy that shares
 * the custom map, while getCopy builds a new instance field by field.
 */
package com.dorrerio.commons.messages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NDMessageHeader implements Cloneable {

	// version of message
	private String version = NDMessageConstants.VERSION_2_0;

	// A unique message id
	private int txnId = -1;

	// sequence number
	private int seqNo = NDMessageConstants.DEFAULT_SEQ_NUM;

	// formatted as MM/dd/yy HH:mm:ss
	private String timeStamp = null;

	// priority of message
	private byte priority = NDMessageConstants.PRIORITY_NORMAL;

	// This is encoding for compression
	private String encoding = NDMessageConstants.ENCODING_NONE;

	// source component
	private String srcComp = null;
	// destination component
	private String destComp = null;

	// optional tier
	private String tier;

	// optional server
	private String server;

	// optional
	private String instance;

	// message name
	private String msgName = null;

	// message type: request or response
	private byte msgType = -1;
	// is_ack
	private byte ack = NDMessageConstants.IS_NOT_ACK;

	// optional status
	private String status;

	// optional message
	private String message;

	// operation
	private String operation;

	// subOperation
	private String subOperation;

	// content type binary, text, json
	private String contentType = NDMessageConstants.CONTENT_TYPE_TEXT;

	// contentlegth
	private long contentLength = 0;

	// connection opions
	private String connection = NDMessageConstants.CONNECTION_SAME;

	// timeout
	private long timeOut = NDMessageConstants.TIMEOUT_10_MIN;

	/**
	 * Holds pairs whose keys match no known field. decode fills it, and encode writes it last in
	 * HashMap order, which is not fixed.
	 */
	private Map<String, String> customHeaderMap = new HashMap<String, String>();
	/**
	 * May stay null; each log call checks for that. NDMessage.enCode sets it before encoding.
	 */
	protected MessageLogger logger;

	// next txnId to hand out, seeded from the clock
	private static final AtomicInteger nextTxnId = new AtomicInteger(
			(int) ((System.currentTimeMillis() - NDMessageConstants.EPOCH_JAN_1_2020) / 1000));

	/**
	 * TxnIds start from the clock: (millis - 1577836800) / 1000, cast to int. Example: millis
	 * 1700000000000 gives 1699998422; each new header then takes the next value, so two headers in
	 * the same second do not share one.
	 */
	public NDMessageHeader() {
		// getAndIncrement is atomic, so headers built on different threads still get distinct ids.
		// Past Integer.MAX_VALUE the counter wraps to negative values, and encode then leaves
		// TxnId out.
		this.setTxnId(nextTxnId.getAndIncrement());
		// Every constructor runs this through this(), so a decoded header keeps this timestamp
		// unless the line it reads carries a TimeStamp pair.
		this.setTimeStamp(this.getCurrentTimeStamp());
	}

	public NDMessageHeader(MessageLogger logger) {
		this();
		this.logger = logger;
	}

	public NDMessageHeader(byte msgType) {
		this();
		this.msgType = msgType;
	}

	public MessageLogger getLogger() {
		return logger;
	}

	public void setLogger(MessageLogger logger) {
		this.logger = logger;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Setters return this so that calls can be chained, as NDMessage.sendAckMsg does.
	 */
	public NDMessageHeader setVersion(String version) {
		this.version = version;
		return this;
	}

	public int getTxnId() {
		return txnId;
	}

	public NDMessageHeader setTxnId(int txnId) {
		this.txnId = txnId;
		return this;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public NDMessageHeader setSeqNo(int seqNo) {
		this.seqNo = seqNo;
		return this;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public NDMessageHeader setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
		return this;
	}

	public byte getPriority() {
		return priority;
	}

	public NDMessageHeader setPriority(byte priority) {
		this.priority = priority;
		return this;
	}

	public String getEncoding() {
		return encoding;
	}

	public NDMessageHeader setEncoding(String encoding) {
		this.encoding = encoding;
		return this;
	}

	public String getSrcComp() {
		return srcComp;
	}

	public NDMessageHeader setSrcComp(String srcComp) {
		this.srcComp = srcComp;
		return this;
	}

	public String getDestComp() {
		return destComp;
	}

	public NDMessageHeader setDestComp(String destComp) {
		this.destComp = destComp;
		return this;
	}

	public String getTier() {
		return tier;
	}

	public NDMessageHeader setTier(String tier) {
		this.tier = tier;
		return this;
	}

	public String getServer() {
		return server;
	}

	public NDMessageHeader setServer(String server) {
		this.server = server;
		return this;
	}

	public String getInstance() {
		return instance;
	}

	public NDMessageHeader setInstance(String instance) {
		this.instance = instance;
		return this;
	}

	public String getMsgName() {
		return msgName;
	}

	public NDMessageHeader setMsgName(String msgName) {
		this.msgName = msgName;
		return this;
	}

	public byte getMsgType() {
		return msgType;
	}

	public NDMessageHeader setMsgType(byte msgType) {
		this.msgType = msgType;
		return this;
	}

	public byte getAck() {
		return ack;
	}

	public NDMessageHeader setAck(byte ack) {
		this.ack = ack;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public NDMessageHeader setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public NDMessageHeader setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public NDMessageHeader setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public String getSubOperation() {
		return subOperation;
	}

	public NDMessageHeader setSubOperation(String subOperation) {
		this.subOperation = subOperation;
		return this;
	}

	public String getContentType() {
		return contentType;
	}

	public NDMessageHeader setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public long getContentLength() {
		return contentLength;
	}

	public NDMessageHeader setContentLength(long contentLength) {
		this.contentLength = contentLength;
		return this;
	}

	public String getConnection() {
		return connection;
	}

	public NDMessageHeader setConnection(String connection) {
		this.connection = connection;
		return this;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public NDMessageHeader setTimeOut(long timeOut) {
		this.timeOut = timeOut;
		return this;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it show up in encode and in any
	 * clone.
	 */
	public Map<String, String> getCustomHeaderList() {
		return customHeaderMap;
	}

	/**
	 * Keeps the given map by reference. With null, encode stops at the custom pairs and returns
	 * only the fixed fields, and getCopy throws.
	 */
	public NDMessageHeader setCustomHeaderList(Map<String, String> customHeaderMap) {
		this.customHeaderMap = customHeaderMap;
		return this;
	}

	/**
	 * Values are written as they are, without escaping, so a ';' inside a value, or spaces around
	 * it, changes what decode reads back. Example with defaults, TxnId 7 and SrcComp NDC:
	 * "NetDiagnosticMessage
	 * 2.0;Version:2.0;TxnId:7;SeqNo:0;TimeStamp:...;SrcComp:NDC;Ack:0;ContentType:text;ContentLength:0;Connection:Same;TimeOut:600;Priority:0;Encoding:none;".
	 */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		try {
			// The version appears twice: once in this leading segment, which decode skips, and
			// once as the Version pair, which decode reads.
			sb.append(NDMessageConstants.HEADER_INITIAL + " " + this.getVersion() + ";");
			sb.append(NDMessageConstants.HEADER_VERSION + ":" + this.getVersion() + ";");
			if (this.getTxnId() >= 0) {
				sb.append(NDMessageConstants.HEADER_TXN_ID + ":" + this.getTxnId() + ";");
			}
			if (this.getSeqNo() >= 0) {
				sb.append(NDMessageConstants.HEADER_SEQ_NUM + ":" + this.getSeqNo() + ";");
			}
			if (null != this.getTimeStamp()) {
				sb.append(NDMessageConstants.HEADER_TIMESTAMP + ":" + this.getTimeStamp() + ";");
			}
			if (null != this.getSrcComp()) {
				sb.append(NDMessageConstants.HEADER_SOURCE_COMPONENT + ":" + this.getSrcComp() + ";");
			}
			if (null != this.getDestComp()) {
				sb.append(NDMessageConstants.HEADER_DESTINATION_COMPONENT + ":" + this.getDestComp() + ";");
			}
			if (null != this.getTier()) {
				sb.append(NDMessageConstants.HEADER_TIER + ":" + this.getTier() + ";");
			}
			if (null != this.getServer()) {
				sb.append(NDMessageConstants.HEADER_SERVER + ":" + this.getServer() + ";");
			}
			if (null != this.getInstance()) {
				sb.append(NDMessageConstants.HEADER_INSTANCE + ":" + this.getInstance() + ";");
			}
			if (null != this.getMsgName()) {
				sb.append(NDMessageConstants.HEADER_MESSAGE_NAME + ":" + this.getMsgName() + ";");
			}
			// msgType starts at -1, so MsgType is left out until it is set. ack and priority start
			// at 0, so they are written unless set negative.
			if (this.getMsgType() >= 0) {
				sb.append(NDMessageConstants.HEADER_MESSAGE_TYPE + ":" + this.getMsgType() + ";");
			}
			if (this.getAck() >= 0) {
				sb.append(NDMessageConstants.HEADER_ACKNOWLEDGEMENT + ":" + this.getAck() + ";");
			}
			if (null != this.getStatus()) {
				sb.append(NDMessageConstants.HEADER_STATUS + ":" + this.getStatus() + ";");
			}
			if (null != this.getMessage()) {
				sb.append(NDMessageConstants.HEADER_MESSAGE + ":" + this.getMessage() + ";");
			}
			if (null != this.getOperation()) {
				sb.append(NDMessageConstants.HEADER_OPERATION + ":" + this.getOperation() + ";");
			}
			if (null != this.getSubOperation()) {
				sb.append(NDMessageConstants.HEADER_SUB_OPERATION + ":" + this.getSubOperation() + ";");
			}
			if (null != this.getContentType()) {
				sb.append(NDMessageConstants.HEADER_CONTENT_TYPE + ":" + this.getContentType() + ";");
			}
			if (this.getContentLength() >= 0) {
				sb.append(NDMessageConstants.HEADER_CONTENT_LENGTH + ":" + this.getContentLength() + ";");
			}
			if (null != this.getConnection()) {
				sb.append(NDMessageConstants.HEADER_CONNECTION + ":" + this.getConnection() + ";");
			}
			if (this.getTimeOut() >= 0) {
				sb.append(NDMessageConstants.HEADER_TIMEOUT + ":" + this.getTimeOut() + ";");
			}
			// Priority and Encoding come after TimeOut here. decode parses every pair by name, so
			// their order on the wire does not matter to it.
			if (this.getPriority() >= 0) {
				sb.append(NDMessageConstants.HEADER_PRIORITY + ":" + this.getPriority() + ";");
			}
			if (null != this.getEncoding()) {
				sb.append(NDMessageConstants.HEADER_ENCODING + ":" + this.getEncoding() + ";");
			}
			for (Map.Entry<String, String> entry : customHeaderMap.entrySet()) {
				sb.append(entry.getKey() + ":" + entry.getValue() + ";");
			}
			// Logs the whole line at debug level on every call, including calls made through
			// toString.
			if (logger != null) {
				logger.logMessageDebug("NDMessageHeader", "encode", sb.toString());
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.error("NDMessageHeader", "encode", "Exception occured while encoding header..", e);
			}
		}
		// After a failure this returns whatever was appended before it.
		return sb.toString();
	}

	/**
	 * Applies each "Key:value" pair it finds onto this instance. Only the fields present in the
	 * line are overwritten; the rest keep their current values.
	 */
	public void decode(String clienMsg) {
		// This check only logs and does not return. A null message goes on to split, and the
		// resulting NullPointerException is caught and logged below.
		if (null == clienMsg || clienMsg.equals("") || clienMsg.equalsIgnoreCase("NA")) {
			if (logger != null) {
				logger.logMessageError("NDMessageHeader", "decode", "Got header message null/blank.");
			}
		}
		try {
			// split drops trailing empty strings, so the final ';' adds no empty entry;
			// "NetDiagnosticMessage 2.0;Version:2.0;TxnId:5;" gives three parts.
			String[] args = clienMsg.split(";");
			String key = null;
			String value = null;

			// Starts at 1 to skip the leading segment, so a line that lacks that segment loses its
			// first pair.
			for (int i = 1; i < args.length; i++) {
				// split only at the first ':' so values such as the timestamp keep theirs
				String[] keyValue = args[i].split(":", 2);

				// Parts with no ':' are ignored. An empty value such as "Tier:" still counts and
				// sets Tier to "".
				if (keyValue.length > 1) {
					key = keyValue[0].trim();
					value = keyValue[1].trim();

					switch (key) {
					case NDMessageConstants.HEADER_VERSION:
						this.setVersion(value);
						break;
					case NDMessageConstants.HEADER_TXN_ID:
						// A bad number throws NumberFormatException, which ends the loop. Pairs
						// before it are already applied and pairs after it are skipped.
						this.setTxnId(Integer.parseInt(value));
						break;
					case NDMessageConstants.HEADER_SEQ_NUM:
						this.setSeqNo(Integer.parseInt(value));
						break;
					case NDMessageConstants.HEADER_TIMESTAMP:
						this.setTimeStamp(value);
						break;
					case NDMessageConstants.HEADER_PRIORITY:
						// parseByte accepts only -128 to 127, so "Priority:200" fails in the same
						// way.
						this.setPriority(Byte.parseByte(value));
						break;
					case NDMessageConstants.HEADER_ENCODING:
						this.setEncoding(value);
						break;
					case NDMessageConstants.HEADER_SOURCE_COMPONENT:
						this.setSrcComp(value);
						break;
					case NDMessageConstants.HEADER_DESTINATION_COMPONENT:
						this.setDestComp(value);
						break;
					case NDMessageConstants.HEADER_TIER:
						this.setTier(value);
						break;
					case NDMessageConstants.HEADER_SERVER:
						this.setServer(value);
						break;
					case NDMessageConstants.HEADER_INSTANCE:
						this.setInstance(value);
						break;
					case NDMessageConstants.HEADER_MESSAGE_NAME:
						this.setMsgName(value);
						break;
					case NDMessageConstants.HEADER_MESSAGE_TYPE:
						this.setMsgType(Byte.parseByte(value));
						break;
					case NDMessageConstants.HEADER_ACKNOWLEDGEMENT:
						this.setAck(Byte.parseByte(value));
						break;
					case NDMessageConstants.HEADER_STATUS:
						this.setStatus(value);
						break;
					case NDMessageConstants.HEADER_MESSAGE:
						this.setMessage(value);
						break;
					case NDMessageConstants.HEADER_OPERATION:
						this.setOperation(value);
						break;
					case NDMessageConstants.HEADER_SUB_OPERATION:
						this.setSubOperation(value);
						break;
					case NDMessageConstants.HEADER_CONTENT_TYPE:
						this.setContentType(value);
						break;
					case NDMessageConstants.HEADER_CONTENT_LENGTH:
						// Parsed as long to match the field.
						this.setContentLength(Long.parseLong(value));
						break;
					case NDMessageConstants.HEADER_CONNECTION:
						this.setConnection(value);
						break;
					case NDMessageConstants.HEADER_TIMEOUT:
						this.setTimeOut(Long.parseLong(value));
						break;
					// Unknown keys go to the custom map, and so do known keys in a different
					// letter case, because the switch is case sensitive. A repeated key keeps its
					// last value.
					default:
						customHeaderMap.put(key, value);
					}
				}
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.error("NDMessageHeader", "decode", "Exception occured while decoding header..", e);
			}
		}
	}

	/**
	 * Builds a new SimpleDateFormat on each call, since that class must not be shared across
	 * threads. The text uses the JVM's default time zone and does not record which zone it was.
	 */
	public String getCurrentTimeStamp() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		return sdfDate.format(new Date());
	}

	@Override
	public String toString() {
		// Gives the same text as encode, so it also writes a debug log line.
		return encode();
	}

	/**
	 * Generates shallow copy of this object
	 * 
	 * @return copy of this header, or null if cloning fails
	 */
	@Override
	public Object clone() {
		// The copy is shallow: it shares customHeaderMap and the logger with this header. It keeps
		// the same TxnId instead of drawing a new one, and sendAckMsg relies on that to echo the
		// TxnId.
		try {
			return super.clone();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies field by field into a new header, whose constructor has already drawn a fresh TxnId
	 * and timestamp; both are overwritten when this header has them. Version and logger are not
	 * copied, so the copy has version 2.0 and no logger. The custom pairs go into the copy's own
	 * map.
	 */
	public NDMessageHeader getCopy() {
		NDMessageHeader ndMessageHeader = new NDMessageHeader();
		if (this.getTxnId() >= 0) {
			ndMessageHeader.setTxnId(this.getTxnId());
		}
		if (this.getSeqNo() >= 0) {
			ndMessageHeader.setSeqNo(this.getSeqNo());
		}
		if (null != this.getTimeStamp()) {
			ndMessageHeader.setTimeStamp(this.getTimeStamp());
		}
		if (null != this.getSrcComp()) {
			ndMessageHeader.setSrcComp(this.getSrcComp());
		}
		if (null != this.getDestComp()) {
			ndMessageHeader.setDestComp(this.getDestComp());
		}
		if (null != this.getTier()) {
			ndMessageHeader.setTier(this.getTier());
		}
		if (null != this.getServer()) {
			ndMessageHeader.setServer(this.getServer());
		}
		if (null != this.getInstance()) {
			ndMessageHeader.setInstance(this.getInstance());
		}
		if (null != this.getMsgName()) {
			ndMessageHeader.setMsgName(this.getMsgName());
		}
		// Only values that encode would write are copied. A skipped value leaves the copy's
		// default, so msgType, for example, stays -1.
		if (this.getMsgType() >= 0) {
			ndMessageHeader.setMsgType(this.getMsgType());
		}
		if (this.getAck() >= 0) {
			ndMessageHeader.setAck(this.getAck());
		}
		if (null != this.getStatus()) {
			ndMessageHeader.setStatus(this.getStatus());
		}
		if (null != this.getMessage()) {
			ndMessageHeader.setMessage(this.getMessage());
		}
		if (null != this.getOperation()) {
			ndMessageHeader.setOperation(this.getOperation());
		}
		if (null != this.getSubOperation()) {
			ndMessageHeader.setSubOperation(this.getSubOperation());
		}
		if (null != this.getContentType()) {
			ndMessageHeader.setContentType(this.getContentType());
		}
		if (this.getContentLength() >= 0) {
			ndMessageHeader.setContentLength(this.getContentLength());
		}
		if (null != this.getConnection()) {
			ndMessageHeader.setConnection(this.getConnection());
		}
		if (this.getTimeOut() >= 0) {
			ndMessageHeader.setTimeOut(this.getTimeOut());
		}
		if (this.getPriority() >= 0) {
			ndMessageHeader.setPriority(this.getPriority());
		}
		if (null != this.getEncoding()) {
			ndMessageHeader.setEncoding(this.getEncoding());
		}
		for (Map.Entry<String, String> entry : customHeaderMap.entrySet()) {
			ndMessageHeader.customHeaderMap.put(entry.getKey(), entry.getValue());
		}
		return ndMessageHeader;
	}

}
