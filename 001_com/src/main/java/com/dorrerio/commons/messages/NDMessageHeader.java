/*
 * Holds the fields of a message header and converts them to and from one line of
 * semicolon-separated Key:value pairs that begins with a "NetDiagnosticMessage <version>" token.
 * encode writes each standard field that is set (non-null, or non-negative for numbers) and then
 * every custom entry. decode reads such a line back, sending known keys to their setters and all
 * other keys into customHeaderMap. Every constructor takes a fresh txnId from a static counter
 * shared by all headers and stamps the current time. Most setters return this so calls can be
 * chained, and getCopy and clone give two different ways to duplicate a header.
 */
package com.dorrerio.commons.messages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Cloneable so that clone below can call Object.clone without it throwing
 * CloneNotSupportedException.
 */
public class NDMessageHeader implements Cloneable{
  private String version = "2.0";                     //Version:1.0;
  /**
   * -1 marks an unset value, because encode and getCopy skip negative numbers; every constructor
   * replaces it with a counter value.
   */
  private int txnId = -1;                             //TxnId:12345;
  /**
   * Only negatives are skipped, so a default header still encodes SeqNo:0.
   */
  private int seqNo = 0;                             //SeqNo:0;
  private String timeStamp = null;                    //TimeStamp:MM/dd/yy HH:mm:ss;
  private byte priority = 0;
  private String encoding = "none";
  private String srcComp = null;                      //SrcComp:C;
  private String destComp = null;                     //DestComp:Manager;
  private String tier; 
  private String server; 
  private String instance;
  private String msgName = null;                      //MsgName:FETCH_URL_REQ;
  /**
   * While this stays -1, encode leaves MsgType out; the byte constructor, setMsgType or decode
   * gives it a value.
   */
  private byte msgType = -1;                           //MsgType:1;
  private byte ack = 0;
  private String status;                               // Status:2;
  private String message;                               //Message:Successfully completed
  private String operation;                            // Operation:fetchUrl;
  private String subOperation;                         //  SubOperation:text;
  private String contentType = "text";                 //  ContentType:text;
  /**
   * NDMessageProtocol reads a body only when this is above 0 and readResponse is "true"; a value
   * of 0 is still encoded as ContentLength:0.
   */
  private long contentLength = 0;                     //  ContentLength:0;
  private String connection = "Same";                            //   Connection:same;
  private long timeOut = 600;                          //  TimeOut:600;
  /**
   * Holds keys that decode did not recognise, plus ReadResponse. encode appends them after the
   * standard fields in HashMap iteration order, which is not fixed.
   */
  private Map<String, String> customHeaderMap = new HashMap<>();
  /**
   * May be null; every use in this class checks for null first.
   */
  protected MessageLogger logger;
  private String destination = null;
  private String traceLevel = null;
  // When not "true", the message body is not read from the connection
  private String readResponse = "true";
  // next txnId to hand out, seeded from the clock
  private static final AtomicInteger nextTxnId = new AtomicInteger((int)((System.currentTimeMillis() - 1577836800) / 1000 ));

  public NDMessageHeader(){
    // Each header takes the next id, so two headers made in the same second get different ids.
    this.setTxnId(nextTxnId.getAndIncrement());
    // Uses getCurrentTimeStamp's pattern in the JVM default time zone; decode overwrites it when
    // the line carries TimeStamp.
    this.setTimeStamp(getCurrentTimeStamp());
  }
  
  public NDMessageHeader(MessageLogger logger){
    this();
    this.logger = logger;
  }
  
  /**
   * msgType is set after this(), so the id and timestamp are still assigned.
   */
  public NDMessageHeader(byte msgType){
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
   * Returns the live map, not a copy, so entries put through it appear in the next encode and
   * getCopy.
   */
  public Map<String, String> getCustomHeaderList() {
    return customHeaderMap;
  }

  /**
   * Keeps the reference it is given, so later changes the caller makes to that map show up in this
   * header.
   */
  public NDMessageHeader setCustomHeaderList(Map<String, String> customHeaderList) {
    this.customHeaderMap = customHeaderList;
    return this;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public String getTraceLevel() {
    return traceLevel;
  }

  public void setTraceLevel(String traceLevel) {
    this.traceLevel = traceLevel;
  }
  
  /**
   * Builds the line field by field. The leading token repeats the version, and it is the part
   * isNewProtocolMessage checks and decode skips. For a header from the no-arg constructor with
   * nothing else set, the output holds Version, TxnId, SeqNo:0, TimeStamp, Ack:0,
   * ContentType:text, ContentLength:0, Connection:Same, TimeOut:600, Priority:0 and Encoding:none.
   * It has no MsgType, because that is -1. readResponse has no entry of its own and is written
   * only when it sits in the custom map.
   */
  public String encode(){
   StringBuilder sb = new StringBuilder();
    try {
      sb.append("NetDiagnosticMessage " + getVersion() + ";");
      sb.append("Version:" + getVersion() + ";");

        if (getTxnId() >= 0) {
          sb.append("TxnId:" + getTxnId() + ";");
        }
        if (getSeqNo() >= 0) {
          sb.append("SeqNo:" + getSeqNo() + ";");
        }
        if (null != getTimeStamp()) {
          sb.append("TimeStamp:" + getTimeStamp() + ";");
        }
        if (null != getSrcComp()) {
          sb.append("SrcComp:" + getSrcComp() + ";");
        }
        if (null != getDestComp()) {
          sb.append("DestComp:" + getDestComp() + ";");
        }
        if (null != getTier()) {
          sb.append("Tier:" + getTier() + ";");
        }
        if (null != getServer()) {
          sb.append("Server:" + getServer() + ";");
        }
        if (null != getInstance()) {
          sb.append("Instance:" + getInstance() + ";");
        }
        if (null != getMsgName()) {
          sb.append("MsgName:" + getMsgName() + ";");
        }
        if (getMsgType() >= 0) {
          sb.append("MsgType:" + getMsgType() + ";");
        }
        if (getAck() >= 0) {
          sb.append("Ack:" + getAck() + ";");
        }
        if (null != getStatus()) {
          sb.append("Status:" + getStatus() + ";");
        }
        if (null != getMessage()) {
          sb.append("Message:" + getMessage() + ";");
        }
        if (null != getOperation()) {
          sb.append("Operation:" + getOperation() + ";");
        }
        if (null != getSubOperation()) {
          sb.append("SubOperation:" + getSubOperation() + ";");
        }
        if (null != getContentType()) {
          sb.append("ContentType:" + getContentType() + ";");
        }
        if (getContentLength() >= 0) {
          sb.append("ContentLength:" + getContentLength() + ";");
        }
        if (null != getConnection()) {
          sb.append("Connection:" + getConnection() + ";");
        }
        if (getTimeOut() >= 0) {
          sb.append("TimeOut:" + getTimeOut() + ";");
        }
        if (getPriority() >= 0) {
          sb.append("Priority:" + getPriority() + ";");
        }
        if (null != getEncoding()) {
          sb.append("Encoding:" + getEncoding() + ";");
        }
        
        // Lower-case keys, matching the case that decode looks for.
        if (null != getDestination()) {
          sb.append("destination:" + getDestination() + ";");
        }
        
        if (null != getTraceLevel()) {
          sb.append("traceLevel:" + getTraceLevel() + ";");
        }
        
        // Custom entries go last. A value holding ';' or a key holding ':' does not come back
        // intact through decode, which splits on those characters.
        for (Map.Entry<String, String> entry : this.customHeaderMap.entrySet()) {
          sb.append(entry.getKey() + ":" + entry.getValue() + ";");
        }
      if(logger != null)
      logger.logMessageDebug("NDMessageHeader", "encode", sb.toString());
    } catch (Exception e) {
      // Any exception ends encoding early, and the partial text built so far is still returned.
      if(logger != null)
        logger.error("NDMessageHeader", "encode", "Exception occured while encoding header..", e);
    }
    return sb.toString();
  }
  
  /**
   * Fields absent from the line keep their current values. Decoding into a fresh header therefore
   * keeps the constructor's txnId and timestamp unless the line overrides them.
   */
  public void decode(String clienMsg) {
    // This only logs; processing goes on. An empty string or "NA" produces no key/value pairs, and
    // a null input fails in split and ends in the catch below.
    if(null == clienMsg || clienMsg.equals("") || clienMsg.equalsIgnoreCase("NA")){
      if(logger != null)
        logger.logMessageError("NDMessageHeader", "decode", "Got header message null/blank.");
    }
    try {
      String[] args = clienMsg.split(";");
      String key = null;
      String value = null;
      // Starts at 1 to skip the NetDiagnosticMessage token, and segments without ':' are ignored.
      // A single try covers the whole loop, so a bad number such as TxnId:abc stops decoding
      // there: fields set before it stay, and everything after it is dropped.
      for (int i = 1; i < args.length; i++) {
        // Split only on the first ':' so values such as the timestamp stay whole
        String[] keyValue = args[i].split(":", 2);
        if (keyValue.length > 1) {
          // Keys and values are trimmed, so "TxnId : 7" still matches TxnId with value 7.
          key = keyValue[0].trim(); value = keyValue[1].trim();
          // Standard fields are not kept in the custom header map
          switch (key) {
            case "Version":
              setVersion(value);
              continue;

            case "TxnId":
              setTxnId(Integer.parseInt(value));
              continue;

            case "SeqNo":
              setSeqNo(Integer.parseInt(value));
              continue;

            case "TimeStamp":
              setTimeStamp(value);
              continue;

            // Priority, MsgType and Ack are parsed as bytes, so any value outside -128..127 throws
            // and ends decoding as described above.
            case "Priority":
              setPriority(Byte.parseByte(value));
              continue;

            case "Encoding":
              setEncoding(value);
              continue;

            case "SrcComp":
              setSrcComp(value);
              continue;

            case "DestComp":
              setDestComp(value);
              continue;

            case "Tier":
              setTier(value);
              continue;

            case "Server":
              setServer(value);
              continue;

            case "Instance":
              setInstance(value);
              continue;

            case "MsgName":
              setMsgName(value);
              continue;

            case "MsgType":
              setMsgType(Byte.parseByte(value));
              continue;

            case "Ack":
              setAck(Byte.parseByte(value));
              continue;

            case "Status":
              setStatus(value);
              continue;
              
            case "Message":
              setMessage(value);
              continue;
              
            case "Operation":
              setOperation(value);
              continue;
              
            case "SubOperation":
              setSubOperation(value);
              continue;
              
            case "ContentType":
              setContentType(value);
              continue;
              
            case "ContentLength":
              // Parsed as a long, matching the field type.
              setContentLength(Long.parseLong(value));
              continue;
              
            case "Connection":
              setConnection(value);
              continue;
              
            case "TimeOut":
              setTimeOut(Long.parseLong(value));
              continue;
            case "destination":
               setDestination(value);
               continue;
            case "traceLevel":
               setTraceLevel(value);
               continue;
            // No continue here, so control falls through to default: ReadResponse is stored in its
            // field and also put into the custom map, which makes encode write it back out.
            case "ReadResponse":
               setReadResponse(value);
            default:
              break;
          }
          // Reached only by keys that no case matched, and by ReadResponse.
          this.customHeaderMap.put(key, value);
        }
      }  
    } catch (Exception e) {
     if(logger != null)
      logger.error("NDMessageHeader", "decode", "Exception occured while decoding header..", e);
    }
   
  }
  
//MM/dd/yy HH:mm:ss   
  public String getCurrentTimeStamp() {
    // A new formatter is made on each call, so concurrent callers never share SimpleDateFormat
    // state.
    SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    return sdfDate.format(new Date());
}

  /**
   * Because toString encodes, logging a header prints the full wire line and, when the logger is
   * non-null, also emits encode's debug entry.
   */
  @Override
  public String toString(){
    return encode();
  }
  /**
   * Object.clone makes a shallow copy: the clone keeps the same txnId and shares customHeaderMap
   * and logger with the original, so custom entries added on one show on the other. It returns
   * null if cloning throws.
   */
  public Object clone()
  { 
    try 
    { 
      return super.clone(); 
    } catch (Exception e) 
    { 
      return null; 
    } 
  }
  
  /**
   * Builds a fresh header and copies fields over. version, logger and readResponse are not copied,
   * so they keep their defaults. Each field copies only when it is non-null or non-negative,
   * otherwise the constructor default stays, for example a new txnId.
   */
  public NDMessageHeader getCopy(){
    // The new header draws its own txnId from the shared counter, and that value is replaced right
    // after whenever the source's txnId is non-negative.
    NDMessageHeader ndMessageHeader = new NDMessageHeader();     
     if (getTxnId() >= 0) {
          ndMessageHeader.setTxnId(getTxnId());
        }
        if (getSeqNo() >= 0) {
          ndMessageHeader.setSeqNo(getSeqNo());
        }
        if (null != getTimeStamp()) {
          ndMessageHeader.setTimeStamp(getTimeStamp());
        }
        if (null != getSrcComp()) {
          ndMessageHeader.setSrcComp(getSrcComp());
        }
        if (null != getDestComp()) {
          ndMessageHeader.setDestComp(getDestComp());
        }
        if (null != getTier()) {
          ndMessageHeader.setTier(getTier());
        }
        if (null != getServer()) {
          ndMessageHeader.setServer(getServer());
        }
        if (null != getInstance()) {
          ndMessageHeader.setInstance(getInstance());
        }
        if (null != getMsgName()) {
          ndMessageHeader.setMsgName(getMsgName());
        }
        if (getMsgType() >= 0) {
          ndMessageHeader.setMsgType(getMsgType());
        }
        if (getAck() >= 0) {
          ndMessageHeader.setAck(getAck());
        }
        if (null != getStatus()) {
          ndMessageHeader.setStatus(getStatus());
        }
        if (null != getMessage()) {
          ndMessageHeader.setMessage(getMessage());
        }
        if (null != getOperation()) {
          ndMessageHeader.setOperation(getOperation());
        }
        if (null != getSubOperation()) {
          ndMessageHeader.setSubOperation(getSubOperation());
        }
        if (null != getContentType()) {
          ndMessageHeader.setContentType(getContentType());
        }
        if (getContentLength() >= 0) {
          ndMessageHeader.setContentLength(getContentLength());
        }
        if (null != getConnection()) {
          ndMessageHeader.setConnection(getConnection());
        }
        if (getTimeOut() >= 0) {
          ndMessageHeader.setTimeOut(getTimeOut());
        }
        if (getPriority() >= 0) {
          ndMessageHeader.setPriority(getPriority());
        }
        if (null != getDestination()) {
          ndMessageHeader.setDestination(getDestination());
        }
        if (null != getTraceLevel()) {
          ndMessageHeader.setTraceLevel(getTraceLevel());
        }
        if (null != getEncoding()) {
          ndMessageHeader.setEncoding(getEncoding());
        }
        
        // Entries go into the copy's own map, so later custom-header changes on either header do
        // not reach the other.
        for (Map.Entry<String, String> entry : this.customHeaderMap.entrySet()) {
          ndMessageHeader.customHeaderMap.put(entry.getKey(), entry.getValue());
        }
      
     return ndMessageHeader;
  }

  /**
   * NDMessageProtocol compares this with "true"; decode sets it from the ReadResponse key.
   */
  public String getReadResponse() {
    return readResponse;
  }

  public void setReadResponse(String readResponse) {
    this.readResponse = readResponse;
  }
  
}
