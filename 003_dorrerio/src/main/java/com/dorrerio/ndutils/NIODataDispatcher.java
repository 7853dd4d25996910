/*
 * Buffers outgoing records in a pool of direct byte buffers and streams them to an NDCollector
 * connection, reconnecting when the link fails. Producers call dumpData, which appends bytes to
 * the fill buffer at the head of writeList. A full buffer is flipped and queued on readList, whose
 * head is the send buffer. sendDataToNDC drains those buffers through the connection and puts each
 * emptied one back on writeList, so a buffer sits on one list at a time. The pool grows in steps
 * of minBuffers up to maxBuffers, and NIOState switches to buffer-full when a record cannot be
 * placed and back to active once enough buffers are free again. init must run first;
 * startNDCollectorCommunication then connects, sends the start line and reads one reply line.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.impl.AgentConnectionFactory;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class NIODataDispatcher
{
  /**
   * Values held by NIOState: INIT after init, ACTIVE once the channel starts or enough buffers are
   * free again, BUF_FULL when dumpData cannot place a record, CON_FAIL after a write error or
   * exception in sendDataToNDC.
   */
  public static final int NIO_STATE_INIT = 0;
  public static final int NIO_STATE_ACTIVE = 1;
  public static final int NIO_STATE_BUF_FULL = 2;
  public static final int NIO_STATE_CON_FAIL = 3;
  /**
   * Read and written by dumpData, sendDataToNDC, moveToWriteList and
   * startNDCollectorCommunication; only moveToWriteList changes it while holding the object lock.
   */
  public int NIOState = NIO_STATE_INIT;
  /**
   * The encoder and decoder are used only by stringToBB and ByteBufferToString, both with UTF-8.
   */
  public Charset charset = Charset.forName("UTF-8");
  public CharsetEncoder encoder = charset.newEncoder();
  public CharsetDecoder decoder = charset.newDecoder();
  private ConnectionInfo conInfo;
  /**
   * Set by connectToNDCollector and set back to null by closeSocket; while it is null,
   * sendDataToNDC returns -1 and stopNIO skips the flush.
   */
  private Connection connection = null; 
  private String NDCollectorHostIP;
  private int NDCollectorPort;

  public Connection getNDCollectorChannel() 
  {
  	return connection;
  }
  
  private NIOSettings nioSettings = null;

  private ByteBuffer ndMsgBuffer = ByteBuffer.allocateDirect(4096);
  /**
   * Fill buffer: kept equal to the head of writeList, or null when writeList is empty, at which
   * point addDataInSendBuffer discards records.
   */
  public ByteBuffer NDBCIAgentBB = null;
  /**
   * Send buffer: the head of readList, already flipped so that position..limit holds the bytes
   * still to write; null when nothing is queued.
   */
  public ByteBuffer NDCollectorBB = null;
  /**
   * Number of buffers allocated since the last resetBufferInReadWriteList; allocateBuffers checks
   * it against minBuffers and maxBuffers, and moveToWriteList uses it for the resume percentage.
   */
  public int curBuffers = 0;
  /**
   * Cleared when allocate returns null; while false, allocateBuffers does nothing unless
   * allocAfterFailure is non-zero. Any later successful allocation sets it back to true.
   */
  public boolean noPrevAllocFailure = true;
  /**
   * writeList holds empty or filling buffers and readList holds filled buffers waiting to be sent;
   * both are raw lists whose elements are cast back to ByteBuffer.
   */
  private ArrayList writeList = new ArrayList();
  private ArrayList readList = new ArrayList();
  /**
   * Counts every successful allocate call and is not reset by init or resetBufferInReadWriteList,
   * so unlike curBuffers it is a lifetime total.
   */
  private int numberofAllocateBuffers = 0;
  /**
   * Total bytes the connection reported as written; sendDataToNDC updates it under the object
   * lock.
   */
  private long totalSentToNDCBytes = 0;
  /**
   * Incremented for the -99, -2 and -1 results of addDataInSendBuffer, but not for -3 or -9.
   */
  public int discardCount = 0;
  /**
   * Bytes accepted into buffers but not yet reported as written: addDataInSendBuffer adds to it
   * and sendDataToNDC subtracts from it.
   */
  public int bytesPending = 0;
  public String className = "NIODataDispatcher";
  /**
   * A stop request set from another thread through setToStopThread; the first loop that sees it
   * resets it to false, so each request is acted on once.
   */
  public volatile boolean toStopThread = false;
  private boolean socketInOpWriteMode = false;

  private String dataDispatcherName = "NA";
  private String NDDataComStartLine = "";
  private int debugLevel = 0;
  private int sleepCount = 0;

  /**
   * Package-private; debugLevel set here is what enables logReadWriteInfo.
   */
  NIODataDispatcher()
  {
    if(NDSys.bciTraceLevel > 1)
      debugLevel = 1;
  }

  public boolean isRunning()
  {
    return Thread.currentThread().isAlive();
  }
  
  public int getNIOState()
  {
  	return NIOState;
  }

  /**
   * Resets the counters, the state and the connection reference, then rebuilds the buffer pool;
   * any exception is logged and not rethrown, so the object can be left partly initialised.
   */
  public void init(String NDCollectorIP, int NDCollectorPort, String message, String dataDispatcherName, NIOSettings nioSettings)
  {
    try
    {
      // The host comes from the active server in NDSettings, not from the NDCollectorIP argument;
      // the port argument is only stored for log text.
      this.NDCollectorHostIP  = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost();
      this.NDCollectorPort = NDCollectorPort;
      this.NDDataComStartLine = message;
      this.dataDispatcherName = dataDispatcherName;
      this.nioSettings = nioSettings;

      // The connection reference is dropped here without being closed, so callers close an earlier
      // connection before calling init again.
      NDBCIAgentBB = null;
      NDCollectorBB = null;
      connection = null;
      toStopThread = false;
      totalSentToNDCBytes = 0;
      discardCount = 0;
      bytesPending = 0;
      NIOState = NIO_STATE_INIT;

      // Discards any existing buffers, allocates minBuffers new ones and makes the head of
      // writeList the fill buffer.
      allocateBuffersOnInit();
    }
    catch(Exception e)
    {
    	NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "init", "Exception occured.", e);
    }
  }

  public boolean getToStopThread()
  {
    return toStopThread;
  }

  public void setToStopThread(boolean flag)
  {
    toStopThread = flag;
  }

  // Function to dump data
  //
  // return Value
  //  0 - Succesfully added data in buffer (or data is null / empty)
  // -1 - Exception occured
  // Other negative values are returned as given by addDataInSendBuffer()
  public int dumpData(byte[] data, int len) {
	  try {
		  // A zero length counts as success and writes nothing; only a null array or a length of
		  // exactly zero takes this path.
		  if (data == null || len == 0) {
			  if(nioSettings.traceLevel>2)
				  NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "dumpData", "data is null or zero length");
			  return 0;
		  }
		  if (nioSettings.traceLevel > 5)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName
			  		+ " - dumpData(): Method starts. Data = " + new String(data, 0, len)
			  		+ ", Thread ID: " + Thread.currentThread().getId() + ", len = "
			  		+ len);
		  // Only a negative result enters the recovery path below; 0 falls through to return 0.
		  int ret = addDataInSendBuffer(data, len);
		  if (ret < 0) {
			  // The warning is logged only when discardCount % 10000 == 1, that is on the 1st,
			  // 10001st, 20001st discard, so a long run of discards gives few log lines.
			  if (discardCount % 10000 == 1)
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "",
				  				dataDispatcherName
				  				+ " - dumpData(): Warning - No space left in buffer for sending data to NDCollector Before Allocating Buffer. Return = "
				  				+ ret + ". writeListSize = " + writeList.size()
				  				+ ", readListSize = " + readList.size());
			  // Tries to grow the pool once, and only when at least one new buffer was added does
			  // it repeat the whole add with the same record.
			  if (allocateBuffers()) {
				  ret = addDataInSendBuffer(data, len);
				  if (ret < 0) {
					  if (discardCount % 10000 == 1)
						  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName
						  		+ " - dumpData(): Warning - No space left in buffer for sending data to NDCollector After Allocating Buffer. Return = "
						  		+ ret + ". writeListSize = " + writeList.size()
						  		+ ", readListSize = " + readList.size());
				  }
			  }
			  // Entering buffer-full is logged once per episode; moveToWriteList is what sets the
			  // state back to ACTIVE.
			  if (ret < 0 && NIOState != NIO_STATE_BUF_FULL) {
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName
				  				+ " :- dumpData(): No space left in buffer for sending data to NDCollector. Changing NIO state to buffer full state");
				  NIOState = NIO_STATE_BUF_FULL;
			  }
			  return ret;
		  }
		  if (nioSettings.traceLevel > 5)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName
			  		+ " - dumpData(): Method starts. Data = " + new String(data, 0, len)
			  		+ ", Thread ID: " + Thread.currentThread().getId() + ", len = "
			  		+ len);
		  return 0;
	  } catch (Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "dumpData", "Exception occured", e);
		  return -1;
	  }
  }
  
  // Function to add data in the send buffer
  //
  // return Value
  //  0 - Succesfully added data in buffer
  // -1 - Not enough space in current buffer and no spare buffer to continue the record. Discarded
  // -2 - No write buffer available but a read buffer is available
  // -3 - Rest of the record does not fit in the next buffer. Discarded
  // -9 - Exception occured
  // -99 - Neither write buffer nor read buffer is available
  public synchronized int addDataInSendBuffer(byte[] data, int bytesToWrite) {
	  try {
		  // With no fill buffer every record is discarded; the result tells whether sent data may
		  // still free a buffer (-2) or no buffer exists at all (-99).
		  if (null == NDBCIAgentBB) {
			  discardCount++;
			  if (null == NDCollectorBB)
				  return -99;
			  else
				  return -2;
		  }
		  // The record fits: it is copied whole and counted as pending. A buffer that becomes
		  // exactly full is queued for sending straight away, so the next record starts in a fresh
		  // buffer.
		  if (bytesToWrite <= NDBCIAgentBB.remaining()) {
			  NDBCIAgentBB.put(data, 0, bytesToWrite);
			  bytesPending += bytesToWrite;
			  if (NDBCIAgentBB.remaining() == 0) {   // Move this buffer to read list
				  moveToReadList();
			  }
			  return 0;
		  }
		  else {
			  // Splitting a record needs a second free buffer behind the current one, because
			  // moveToReadList removes the current head and the rest goes into the next one.
			  if (writeList.size() > 1) {
				  // The whole record is counted first and the unwritten part is subtracted below
				  // if it does not fit.
				  bytesPending += bytesToWrite;
				  int remainSize = NDBCIAgentBB.remaining();
				  NDBCIAgentBB.put(data, 0, remainSize);
				  moveToReadList();
				  bytesToWrite -= remainSize;
				  // For example, with 64-byte buffers, 30 bytes free and a 100-byte record, 30
				  // bytes fill the current buffer, leaving 70 > 64; the tail is dropped, a newline
				  // is written in its place and pending grows by 30 plus the newline length.
				  if (bytesToWrite > NDBCIAgentBB.remaining()) {
					  bytesPending -= bytesToWrite - NDDataDispatcher.newlinebytearr.length;   // remaining part is not written
					  NDBCIAgentBB.put(NDDataDispatcher.newlinebytearr);   // Append newline
					  return -3;   // No space available for rest of the record in buffer. Discarding it
				  }
				  // The split tail goes at the start of the new fill buffer, which can hold it
				  // because it was checked just above.
				  NDBCIAgentBB.put(data, remainSize, bytesToWrite);
				  return 0;
			  }
		  }
		  // Reached when the record does not fit and writeList has one buffer or none.
		  discardCount++;   // at most one buffer is available in writeList, so the record can not be split. Discarding it.
		  return -1;
	  } catch (Exception er) {
		  // On an exception the buffer state is written to the error log and -9 is returned;
		  // whatever part was copied stays in the buffer.
		  NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "dumpData", "Exception in adding data in buffer for sending to NDCollector", er);
		  logBufferInfoAtErrorLog(NDBCIAgentBB, "Buffer info at the time of exception");
		  return -9;
	  }
  }
  
  /**
   * Opens the connection and returns the byte from Connection.connect, or -2 on any exception;
   * startDataChannel treats only -2 as a failure.
   */
  private byte connectToNDCollector()
  {
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NIODataDispatcher:- Making data connection to NDCollector at IP = " +
      												 NDCollectorHostIP + ", Port = " +  NDCollectorPort);
      NDListener ndlistener = new NDListener();
      try{	 
  	     // Protocol names are compared ignoring case: TCP uses an NIO socket, WS an insecure
  	     // WebSocket and WSS a secure one; any other name keeps the NIO socket default without
  	     // security.
  	     Constants.ConnectionType socketType = Constants.ConnectionType.NIO_SOCKET;		//Default for socket type is NIO_SOCKET
  	     boolean isSecure = false;
  	     // get Protocol connection details
         int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
         String protocolName = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);
         // The port comes from the active protocol entry of the current server, not from the
         // NDCollectorPort field.
         int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);
         //setting connection type and security
         if(Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocolName)) {
  	        socketType = Constants.ConnectionType.NIO_SOCKET;
  	        isSecure = false;
         }
         else if(Server.NDCProtocol.WS.name().equalsIgnoreCase(protocolName)) {
  	        socketType = Constants.ConnectionType.WEBSOCKET;
  	        isSecure = false;
         }
         else if(Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocolName)) {
  	        socketType = Constants.ConnectionType.WEBSOCKET;
  	        isSecure = true;
         }
         int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
         // A new connection object is created on every attempt, with a new NDListener as its
         // listener.
         connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.AUTOSENSOR, ndlistener);
       	 conInfo =  new ConnectionInfo(this.NDCollectorHostIP, port, isSecure, isEnableUntrustedCertificate);   
       	 NDSysEx.setConnectionUrlAttribute(conInfo);
     
         byte ret = connection.connect(conInfo);
    	 NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- Data Connection status  value is : " + ret);
    	 // 1 is logged as success and -2 as a failed connection; any other value is returned
    	 // without a message of its own.
    	 if (ret == 1)
    	 {
    		 NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Data connection created successfully with NDCollector. Connection = " + connection.toString());
    		 return ret;
    	 }
    
    	 else if (ret == -2)
    	 {
    		 NDListener.logBCITrace(Server.TestRunIDValue, "", "",dataDispatcherName + ":-  Data Connection Failed with NDCollector : " + connection.toString());
    	 }
    	 
    	 return ret;
       }catch(ConnectionException e) {}
      
      // A ConnectionException is dropped without logging and reported as the -2 failure value.
      return -2;
    }
    catch(Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",dataDispatcherName +
                             ":- Error in making connection to NDCollector at IP = " +
                             NDCollectorHostIP + ", Port = " +  NDCollectorPort + ". Exception = " + e);
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "connectToNDCollector", "Error in making connection to NDCollector at IP = " +
          NDCollectorHostIP + ", Port = " +  NDCollectorPort + ". Exception = ", e);
      return -2;
    }
  }

  /**
   * Sends the start line given to init over the new connection; true only when sendRequest returns
   * without throwing.
   */
  private boolean sendNDDataMsgToNDCollector()
  {
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", NDDataComStartLine, "");
      connection.sendRequest(NDDataComStartLine);
    }
    catch(Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName +
                             ":- Exception in sending messsage to NDCollector at IP = " +
                             NDCollectorHostIP + ", Port = " +  NDCollectorPort + ". Exception = " + e);
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "connectToNDCollector", "Exception in sending message to NDCollector at IP = " +
                             NDCollectorHostIP + ", Port = " +  NDCollectorPort, e);
      return false;
    }

    return true;
  }

  /**
   * Waits for one reply line to the start line. The reply text only goes to the trace log, so any
   * line, empty or not, counts as success and only an exception gives false.
   */
  private boolean recieveResponseMessageFromNDCollector()
  {
    try
    {
    	
      // The timeout is set just before this read; it uses the units of the Connection API.
      connection.setConnectionTimeOut(10000);
      // If readResponseLine returns null, the length call below throws and the catch returns
      // false.
      String str = connection.readResponseLine();
      int numBytesRead = str.length(); 
      if(numBytesRead < 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Error in reading response from NDC. Connection might be closed.");
        return false;
      }
      else
      	if(!"".equals(str))
             NDListener.logBCITrace(Server.TestRunIDValue, str, "", "");
       else	
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Empty message recieved from NDC. Ignored");
       
      return true;
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- INFO: No Response recieved from NDCollector. Continuing as this is not required.");
      return false;
    }
  }

  /**
   * Queues the partly filled buffer and then keeps sending until the read list is empty, an error
   * occurs or 100 tries pass.
   */
  public void flushData()
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Flushing data if any ...");
    movePartialToReadList();

    int i = 0;
    int maxLoopCount = 100;
    int sleepTime = 100;

    // Only the result 1 (socket not ready) causes a 100 ms sleep and another try; 0 (all sent) and
    // -1 (error or stop) both end the loop.
    for (i=0; i<maxLoopCount; i++)
    {
      if(sendDataToNDC() > 0)
      {
        try { Thread.sleep(sleepTime); } catch (InterruptedException ie){}
        continue;
      }
      break;
    }
    
    // The full budget is 100 × 100 ms = 10 seconds. The success message counts whole seconds by
    // integer division: stopping at i = 9 reports (10 × 100) / 1000 = 1 second, and stopping at i
    // = 3 reports 0.
    if (i == maxLoopCount)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Flusing of BCI data is not complete in " + (sleepTime * maxLoopCount)/1000 + " seconds");
    else
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Flusing of data completed in " + ((i + 1) * sleepTime)/1000 + " secconds");

  }

  /**
   * Closes the connection if there is one and sets the reference to null; the close check only
   * changes which message is logged.
   */
  private void closeSocket()
  {
    try
    {
      if(connection != null)
      {
    	connection.closeConnection();
 		 
        if(!connection.isConnected())
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Data Connection closed successfully. Socket Address:- " + connection.toString());
        else
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Data Connection Could not closed successfully. Socket Address:- " + connection.toString());
 	
        // Not reached when closeConnection throws, so the reference then stays set.
        connection = null;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NIODAataDispatcher:- BCI NIO Connection closed successfully");
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "closeSocket", "Exception occured.", e);
    }
  }



  /**
   * Builds one line with the buffer position, limit and remaining count plus the sent and pending
   * totals; a null buffer gets a fixed message instead.
   */
  private String getBufferInfo(ByteBuffer bb)
  {
      if(bb == null)
          return "Buffer is null";
      return "ClassVariables :" + "BufferInfo: bufferPosition: " + bb.position() + ", limit: " +
          bb.limit()  + ", remaining: " + bb.remaining() + ", totalSentToNDCBytes = " + totalSentToNDCBytes +
          ", PendingBytes = " + bytesPending;
  }

  private void logBufferInfo(ByteBuffer bb, String msg)
  {
      if(nioSettings.traceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", msg + ", " + getBufferInfo(bb));
  }

  /**
   * Always writes to the error log; the same text also goes to the trace log only when traceLevel
   * is above 4.
   */
  private void logBufferInfoAtErrorLog(ByteBuffer bb, String msg)
  {
      if(nioSettings.traceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", msg + ", " + getBufferInfo(bb));
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "logBufferInfoAtErrorLog", "Message : " + msg + "," + getBufferInfo(bb));
  }

  /**
   * Logs only when the constructor set debugLevel; the methodName argument is not part of the
   * output.
   */
  private void logReadWriteInfo(String methodName, String msg, ByteBuffer bb, long numBytes)
  {
    if(debugLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ReadWriteInfo: " + msg + " = " + numBytes + ". " +  getBufferInfo(bb));  
  }

  /**
   * Returns 0 when every queued buffer was sent, 1 when the socket accepted nothing yet, and -1
   * when the connection is missing, a stop was requested, a write failed or an exception was
   * thrown.
   */
  public int sendDataToNDC()
  {
    if(nioSettings.traceLevel > 4)
    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC() starts");
    
    if(connection == null)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC() called with connection null");
      return -1;
    }

    try
    {
      // isAvailableReadBuffer may queue the partly filled buffer, so this loop also sends data
      // from a buffer that is not full.
      while(isAvailableReadBuffer())
      {   	  
        // One buffer is written until its position reaches its limit; a partial write just repeats
        // the loop with the bytes still left.
        while(NDCollectorBB.remaining() > 0)
        {
          if(nioSettings.traceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC() - Sending Data to ND Controller of size = " + NDCollectorBB.remaining() + 
                                   "Sending Buffer capacity = "  + NDCollectorBB.capacity());

          sleepCount = 0;
          // sleepCount is reset but not read anywhere else.
          int bytesWritten = connection.sendRequest(NDCollectorBB);
          // A stop request is checked after every write; it closes the socket and makes the method
          // return -1 before the bytes of that write are counted.
          if(checkIfToCloseNIODispatcher())  return -1;
          if(nioSettings.traceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC - Number of bytes written = " + bytesWritten);
          // A zero-byte write leaves the buffer where it is, so the next call carries on from the
          // same position.
          if(bytesWritten == 0)
          {
            return 1; // Socket not available to write at now
          }
          else if(bytesWritten < 0) // Error occured. Stop all NIO
        	{
        	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC - Changing state to connection fail state");
        	  NIOState = NIO_STATE_CON_FAIL;
        	  return -1;
        	}
          // Locks the same object that addDataInSendBuffer locks while it adds to bytesPending, so
          // the two updates do not interleave.
          synchronized(this)
          {
            totalSentToNDCBytes += bytesWritten;
            bytesPending -= bytesWritten;
          }
        }
        // The fully sent buffer is cleared and returned to writeList, and the next readList head
        // becomes the send buffer.
        moveToWriteList();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Exception sending data to ND Collector. Exception = " + e);
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "logBufferInfoAtErrorLog", "Exception in sending data to NDCollector.", e);
      logBufferInfoAtErrorLog(NDCollectorBB, "Exception sending data to ND Collector" + e + "\n");
      NIOState = NIO_STATE_CON_FAIL;
      return -1;
    }

    return 0;  
  }

  /**
   * Queues the fill buffer for sending only when it holds at least one byte, so an empty buffer is
   * never sent.
   */
  public void movePartialToReadList()
  {
      if(nioSettings.traceLevel > 4)
      	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- movePartialToReadList() - Method starts");

      if((null != NDBCIAgentBB) && (NDBCIAgentBB.position() > 0))
      {
          moveToReadList();
      }
  }

  // BCI worker thread takes a new buffer from free buffer list. So removing first element
  private synchronized boolean moveToReadList()
  {
  	
      if(nioSettings.traceLevel > 4)
      	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- moveToReadList() - Method starts");
      // The sizes are taken before the move and are used only in log lines.
      int readListSize = readList.size();
      int writeListSize = writeList.size();
      if(nioSettings.traceLevel > 4)
      	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- moveToReadList() - writeListSize = " + writeListSize + ", readListSize = " + readListSize );
      // With writeList empty there is no fill buffer to move, and nothing changes.
      if(writeListSize == 0)
          return false;

      // Flipping sets limit to the bytes written and position to 0, which is the form
      // sendDataToNDC reads from.
      NDBCIAgentBB.flip();
      readList.add(readListSize, NDBCIAgentBB);
      // Removing index 0 relies on NDBCIAgentBB being the head of writeList.
      writeList.remove(0);

      writeListSize = writeList.size();

      // Only a missing send buffer is replaced, so a buffer that is partly sent stays at the head
      // of readList.
      if(NDCollectorBB == null)
       	 NDCollectorBB = (ByteBuffer)readList.get(0);

      // If there are no more writable buffer, return false
      if(writeListSize == 0)
      { 
          // No free buffer is left, so later adds return -2 until a sent buffer comes back.
          NDBCIAgentBB =null;
          return false;
      }
  
      // The next free buffer becomes the fill buffer; it was cleared when it went back on
      // writeList.
      NDBCIAgentBB = (ByteBuffer)writeList.get(0);

       if(nioSettings.traceLevel > 4)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- moveToReadList(): readListSize = " + readListSize + "  writeListSize " + writeListSize);
      return true;
  }

  /**
   * Recycles the head of readList once it has been fully sent and returns whether a buffer was
   * moved.
   */
  private synchronized boolean moveToWriteList()
  {
    int readListSize = readList.size();
    int writeListSize = writeList.size();
    if(nioSettings.traceLevel > 4)
    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- moveToWriteList(): Method starts. readListSize = " + readListSize + ", writeListSize = " + writeListSize);
    if(readListSize > 0)
    {
      ByteBuffer bb = (ByteBuffer)readList.remove(0);
      // clear resets position to 0 and limit to capacity so the buffer can be filled again; the
      // old bytes are not erased.
      bb.clear();
      writeList.add(writeListSize, bb);
     
      // The send buffer follows the new head of readList, or is null when the queue is empty.
      if(readList.size() > 0)
        NDCollectorBB = (ByteBuffer)readList.get(0);
      else
        NDCollectorBB = null;

      // Gives a stalled producer a buffer again when the pool had run out of free buffers.
      if(NDBCIAgentBB == null)
      	NDBCIAgentBB = (ByteBuffer)writeList.get(0);
      if(nioSettings.traceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- move to read list: readListSize = " + readListSize + "  writeListSize " + writeListSize);

      // Integer arithmetic: with resumeBuffFreePct 50 and 10 buffers, 5 free buffers restore
      // ACTIVE; with 30% of 5 buffers, 150 / 100 = 1 free buffer is enough.
      if(NIOState == NIO_STATE_BUF_FULL && (writeList.size() >= (nioSettings.resumeBuffFreePct * curBuffers) / 100))
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Free buffer count reached the resume percentage (" + nioSettings.resumeBuffFreePct + "%). Setting state to active. " +
    	                             " current buffers = " + curBuffers + ", readListSize (InUse Buffer Count) = " + readList.size() + "  writeListSize (Free Buffer Count) = " + writeList.size());
          NIOState = NIO_STATE_ACTIVE;
      }

      return true;
    }
    else
      NDCollectorBB = null;
    return false;
  }

  // This function sets NDCollectorBB to a new value if it is null. Doesn't worry about old value.
  public boolean isAvailableReadBuffer()
  {
      if(NDCollectorBB == null)  // NDCollector Buffer need to be set to a usable buffer for reading if there is any available. It can be the current buffer, also
      {
          if(nioSettings.traceLevel>4)
          	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- isAvailableReadBuffer(): Method starts. NDCollectorBB is null. Going to move partial to read list if any");
          // Queues the current fill buffer if it holds data, which may set NDCollectorBB as a side
          // effect.
          movePartialToReadList();
          if(NDCollectorBB == null)
          { 
             return false;
          }
      }
    
      if(nioSettings.traceLevel>4)
      	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- isAvailableReadBuffer(): Method starts. NDCollectorBB is not null");
      return true;
  }

  /**
   * Rebuilds the pool from scratch: it drops buffers from an earlier init and allocates a new set.
   */
  private void allocateBuffersOnInit()
  {
      // After this curBuffers is 0, so the check below allocates whenever minBuffers is positive.
      if(curBuffers > 0)
          resetBufferInReadWriteList();

      if(curBuffers < nioSettings.minBuffers)
      {  
          allocateBuffers();
          if(nioSettings.traceLevel>1)
          	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- allocateBuffersOnInit: allocate buffer size :" + nioSettings.dataBufferSize + "no. of buffer in writeList" + writeList.size());
      
      }
      
      // Clears every buffer and makes the head of writeList the fill buffer, with no send buffer.
      freeAllBuffers();
  }

  /**
   * Forgets all buffers in both lists and sets curBuffers to 0; the buffers are not reused
   * afterwards.
   */
  private void resetBufferInReadWriteList()
  {
      try
      {
         if(writeList.size() > 0)
            writeList.clear();
         if(readList.size() > 0)
            readList.clear();
         curBuffers = 0;
      }
      catch(Exception e)
      {
         NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "resetBufferInReadWriteList", "Exception in reseting buffer read & write list" + e);
      }
  }

  // This function moves all buffers from read list to write list and clears them
  public void freeAllBuffers()
  {
    // Move read list to write list
    if(readList.size()  > 0)
    {
      // Keeps the read order while appending each buffer to the end of writeList; removing through
      // the iterator keeps the iteration valid.
      Iterator itr = readList.iterator();
      while(itr.hasNext())
      {
          ByteBuffer bb = (ByteBuffer)itr.next();
          writeList.add(writeList.size(), bb);
          itr.remove();
      }
    }

    // Clear content from write buffers
    if(writeList.size()  > 0)
    {
      // Every buffer is cleared, including any that held unsent data, so unsent bytes are lost.
      Iterator itr = writeList.iterator();
      while(itr.hasNext())
      {
          ByteBuffer bb = (ByteBuffer)itr.next();
          bb.clear();
      }
    }

    // If writeList is not empty set NDBCIAgentBB pointing to first element
    if(writeList.size() > 0)
    {
        // The fill buffer is set again from the rebuilt list, and bytesPending is not adjusted
        // here.
        NDBCIAgentBB = (ByteBuffer)writeList.get(0);
    }
    else
    {
        NDBCIAgentBB = null;
    }

    NDCollectorBB = null;
  }
 
  /**
   * Adds buffers to the end of writeList and returns true if at least one allocation succeeded.
   */
  private boolean allocateBuffers()
  {  
      boolean allocDone = false;
 
      // After a failed allocation, growth is blocked unless allocAfterFailure is non-zero.
      if((noPrevAllocFailure) || (nioSettings.allocAfterFailure != 0))
      { 
        int buffToAllocate = 0;
        // The step is minBuffers, capped so that curBuffers never goes above maxBuffers: with
        // minBuffers 4, maxBuffers 10 and curBuffers 8, 12 > 10 so only 2 are added, and at 10 it
        // returns false.
        if((curBuffers + nioSettings.minBuffers) <= nioSettings.maxBuffers)
            buffToAllocate = nioSettings.minBuffers;
        else
        {
            buffToAllocate = (nioSettings.maxBuffers - curBuffers);
            if(buffToAllocate <= 0)
               return false;
        }    

        for(int i = 0; i < buffToAllocate; i++)
        {
            ByteBuffer bb = allocate();
            // A failed allocation does not end the loop; the next try can still succeed and set
            // the flag back to true.
            if(bb == null)
            {
                  NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "allocateBuffers", "Unable to allocate remaining buffer due to no more memory available" + i);
                  noPrevAllocFailure = false;
            }
            else
            {
                allocDone = true;
                noPrevAllocFailure = true;
                curBuffers++;
                writeList.add(bb);
            }
        }

       NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- allocateBuffers: readListSize = " + readList.size() +
                    ",  writeListSize " + writeList.size() + ", currBuffers = " + curBuffers + ", minBuffers= " + nioSettings.minBuffers + ", maxBuffers = " + nioSettings.maxBuffers +
                    ", reportBufferMaxSize = " + nioSettings.reportBufferMaxSize);
       // Gives the producer a fill buffer when it had none; otherwise new buffers wait at the end
       // of writeList.
       if(NDBCIAgentBB == null && writeList.size() > 0)
            NDBCIAgentBB = (ByteBuffer)writeList.get(0);

     } 
     return allocDone;
  }
 
  @Override
  public String toString() 
  {
    // Returns the counters and list sizes together with the buffer settings for status logging; it
    // reads nioSettings, so it throws a NullPointerException if init has not set them.
    return "Status: " +
           " NIOState = "   + NIOState +  
           ", writeList size = "   + writeList.size() + 
           ", readList size = "   + readList.size() + 
           ", totalSentToNDCBytes  = "   + totalSentToNDCBytes + 
           ", discardCount = " + discardCount + 
           ", bytesPending = " + bytesPending + 
           ", toStopThread = " + toStopThread +
           ", debugLevel = " + debugLevel +
           ", numberofAllocateBuffers = " + numberofAllocateBuffers +
           ", currBuffers = " + curBuffers + 
           ", minBuffers = " + nioSettings .minBuffers + 
           ", dataBufferSize = " + nioSettings .dataBufferSize +
           ", reportBufferMaxSize = "   + nioSettings .reportBufferMaxSize + ", maxBuffers = " +
           nioSettings .maxBuffers + ", AllocateAfterFailure = " + nioSettings.allocAfterFailure;
  }
 
  /**
   * Returns a new direct buffer of dataBufferSize bytes, or null after logging when allocation
   * throws an exception or runs out of memory.
   */
  private ByteBuffer allocate()
  {
    try
    {
      ByteBuffer bb = ByteBuffer.allocateDirect(nioSettings.dataBufferSize);
      bb.clear();
      numberofAllocateBuffers++;
      return bb;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "allocate", "Exception occured.", e);
    }
    catch(OutOfMemoryError e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "allocate", "No memory available for buffer. " + e);
    }
    return null;
  }
  
  /**
   * Encodes the string as UTF-8 into a new buffer ready for reading; returns null if encoding
   * fails.
   */
  private ByteBuffer stringToBB(String dataLine)
  {
    try
    {
      return encoder.encode(CharBuffer.wrap(dataLine));
    }
    catch(Exception e)
    {
       NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "stringToBB", "Exception occured.", e);
    }
    return null;
  }
    
  /**
   * Decodes the buffer's bytes from position to limit as UTF-8 and returns "" on any failure.
   */
  public String ByteBufferToString(ByteBuffer buffer) 
  {
      String data = "";
      try 
      {
          // decode moves the position to the limit, so the old position is restored so that the
          // caller can still read the same bytes.
          int old_position = buffer.position();
          data = decoder.decode(buffer).toString();
          buffer.position(old_position);  
          return data;
      } 
      catch (Exception e) 
      {
          return "";
      }
  }

  /**
   * Tries to open the data channel once a minute until it works, no test is running, or a stop is
   * requested.
   */
  public boolean startNDCollectorCommunication()
  {
    try
    { 
      do
      { 
        // Checked on every pass, so clearing retryForDataConn ends the retries at the next
        // attempt.
        if(!Server.retryForDataConn)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Returning without connecting to NDCollector as no test is running.");
          return false;
        }

        // The stop request is consumed here: the flag is reset after the socket is closed.
        if(getToStopThread())
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": startNDCollectorCommunication() - Thread is to be stopped");
          closeSocket();
          setToStopThread(false);
          return false;
        }
    
        // Success always sets the state to ACTIVE; the extra log line only marks recovery from a
        // failed connection.
        if(startDataChannel())
        {
          if(NIOState == NIO_STATE_CON_FAIL)
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Connection established succesfully. Changing state to active");   
          NIOState = NIO_STATE_ACTIVE;
          return true;
        }
        // Each failed attempt closes its connection before the wait, so only one connection is
        // open at a time.
        closeSocket();
      }while(!waitOneMinuteOrTillStopNotification());
      return false;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "startNDCollectorCommunication", "Exception in startNDCollectorCommunication()", e);
    }

    return false;
  }

  /**
   * Sends what is buffered and closes the connection; it returns true in every case, even when the
   * flush did not finish.
   */
  public boolean stopNIO()
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": NIO is to be stopped");
    if(connection == null)
      return true;
    flushData();
    closeSocket();
    return true;
  }

  /**
   * Sleeps in 1-second steps for up to 60 seconds and returns true as soon as a stop request is
   * seen. The request is cleared, so the caller must give up without waiting for the flag again.
   */
  private boolean waitOneMinuteOrTillStopNotification()
  {
    try
    {
      for(int i=0; i<60; i++)
      {
        try{ Thread.sleep(1000);}catch(Exception e){}

        if(getToStopThread())
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": waitOneMinuteOrTillStopNotification() - Thread is to be stopped");
          setToStopThread(false);
          return true;
        }
      }
      return false;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "waitOneMinuteOrTillStopNotification", "Exception in startNDCollectorCommunication()", e);
    }
    // An unexpected exception is treated like a stop request, so the caller gives up.
    return true;
  }

  /**
   * Closes the broken connection, waits a minute and then runs the normal connect loop, which
   * keeps retrying every minute.
   */
  public boolean reconnectToNDCollector()
  {
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Starting reconnection to recover from socket error");

      if(!Server.retryForDataConn)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Returning without connecting to NDCollector as no test is running.");
        return false;
      }
     
      closeSocket();
 
      if(getToStopThread())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Thread is to be stopped");
        setToStopThread(false);
        return false;
      }

      // A stop request during the wait ends the reconnect before any new attempt is made.
      if(waitOneMinuteOrTillStopNotification())
          return false;
      return startNDCollectorCommunication();
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "startNDCollectorCommunication", "Exception in reconnectToNDCollector()", e);
    }
    return false;
  }

  /**
   * Used inside the send loop: a pending stop closes the socket and clears the flag, and the
   * caller returns -1.
   */
  private boolean checkIfToCloseNIODispatcher()
  {
    if(getToStopThread())
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": startNDCollectorCommunication() - Thread is to be stopped");
      closeSocket();
      setToStopThread(false);
      return true;
    }
    return false;
  }

  /**
   * Runs the three setup steps in order: connect, send the start line, read one reply. A stop
   * request between the steps aborts without clearing the flag, so the caller's loop sees it.
   */
  private boolean startDataChannel()
  {
    try
    {  	
      // Only -2 counts as failure; any other value from connectToNDCollector goes on to the start
      // line.
      if(connectToNDCollector() == -2)
        return false;

      if(getToStopThread()) return false;

      if(sendNDDataMsgToNDCollector() == false)
        return false;

      if(getToStopThread()) return false;

      if(recieveResponseMessageFromNDCollector() == true)
      {  
        return true;
      }

      return false;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "startNDCollectorCommunication", "Error in making connection", e);
      return false;
    }
  }

  /**
   * Test driver: it needs an IP and a port as the first two arguments and then produces records
   * forever on a single thread.
   */
  public static void main(String[] args)
  {
    try
    {
      String ndCollectorIP = "127.0.0.1";   // Default Values
      int ndCollectorPort = 7892;           // Default Values

      // Missing or non-numeric arguments throw here, so the catch below prints the trace and the
      // program ends.
      ndCollectorIP = args[0];
      ndCollectorPort = Integer.parseInt(args[1]);

      String strStartMsg = "nd_data_msg_req:appName=JVM11;appID=0;ndAppServerID=0;ndAppServerHost=192.168.1.97;" +
                  "tierName=T1;tierID=0;NDCollectorIP=192.168.1.98;NDCollectorPort=8253;testIdx=2154;\n";

      NIODataDispatcher nddd1 = new NIODataDispatcher();
      nddd1.init(ndCollectorIP, ndCollectorPort, strStartMsg, "NDAutoSensor", new NIOSettings());

      if(nddd1.startNDCollectorCommunication() == false)
      {
         System.exit(0);
      }
      int count = 0;

      while(true)
      {
        count++;
        StringBuilder sb = new StringBuilder();

        // To make a high entry rate
        sb.setLength(0);
        // Alternates a short and a long record so that records sometimes cross buffer boundaries.
        if((count % 2) == 0)
          sb.append(count + ",1111,111,111,11,11,11,1ffffffssffffffffffffffffffffffffffffffffffffffffffffffffffffffff\n");
        else
          sb.append(count + ",1111,111,111,11,11,11,1\n");

        int len = sb.length();
        byte[] byteRecord = new byte[len];
        for(int i = 0; i < len; i++)
        {
          // Each char is narrowed to one byte, which keeps the data as is only for ASCII text.
          byteRecord[i] = (byte)sb.charAt(i);
        }
        Thread.sleep(1); // to  slow it a bit

        // The result is ignored, so discarded records do not show in this loop.
        nddd1.dumpData(byteRecord, len);

        // Every 20000 records the producer pauses for 20 seconds, giving the sender time to drain
        // the queue.
        if((count % 20000) == 0)
          Thread.sleep(20000);
        nddd1.sendDataToNDC();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return;
    }
  }
}
