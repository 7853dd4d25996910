/*
 * Buffers byte records from the caller in a pool of direct ByteBuffers and streams them over a TCP
 * SocketChannel to a collector. Buffers move between two lists. writeList holds free buffers, and
 * its head NDBCIAgentBB is filled by addDataInSendBuffer. readList holds filled buffers, and its
 * head NDCollectorBB is drained by sendDataToNDC, which returns each emptied buffer to writeList.
 * init must run first because it stores the settings and allocates the first buffers;
 * startNDCollectorCommunication then connects, sends a start line, reads a reply and switches the
 * channel to non-blocking mode. NIOState records whether data is accepted, paused for lack of free
 * buffers, or the connection failed, while toStopThread lets another thread end connect waits and
 * send loops.
 */
package com.dorrerio.ndutils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Its methods may be called from different threads; filling buffers and moving them between the
 * lists are guarded by the object monitor through the synchronized methods.
 */
public class NIODataDispatcher
{
  /**
   * Values held in NIOState: only init sets INIT, only dumpData sets BUF_FULL, moveToWriteList and
   * startNDCollectorCommunication set ACTIVE, and sendDataToNDC sets CON_FAIL when a write fails.
   */
  public static final int NIO_STATE_INIT = 0; // just now object created not started
  public static final int NIO_STATE_ACTIVE = 1;
  public static final int NIO_STATE_BUF_FULL = 2; //Not accepting data, wait for free buffer
  public static final int NIO_STATE_CON_FAIL = 3;  // reconnect, now connection not valid or gets inactive

  public int NIOState = NIO_STATE_INIT;

  /**
   * UTF-8 coders are used by stringToBB and ByteBufferToString for the handshake text; record
   * bytes given to dumpData are never encoded here.
   */
  public Charset charset = Charset.forName("UTF-8");
  public CharsetEncoder encoder = charset.newEncoder();
  public CharsetDecoder decoder = charset.newDecoder();


  // ********************************Instance Variables *******************************************************************************

  private Selector selector = null;   // to monitor fd events
  /**
   * Set by startDataChannel and cleared by closeSocket; sendDataToNDC and stopNIO treat null as
   * not connected.
   */
  private SocketChannel NDCollectorChannel = null; //  channel for data and msg
  private String  NDCollectorHostIP;
  private int NDCollectorPort;
  
  public SocketChannel getNDCollectorChannel() 
  {
	  return NDCollectorChannel;
  }

  /**
   * Supplies buffer size, buffer counts, resume percentage and trace level; most methods
   * dereference it without a null check, so init must run before them.
   */
  private NIOSettings nioSettings = null;

  /**
   * Scratch buffer for the handshake only: it holds the encoded start line when sending and the
   * collector's reply when reading, so a start line over 4096 bytes overflows the put and fails
   * the handshake.
   */
  private ByteBuffer ndMsgBuffer = ByteBuffer.allocateDirect(4096);

  // all buffers at present are there in either of below list only one in use for write
  public ByteBuffer NDBCIAgentBB = null;    // In use for writing data, It is the first buffer of the writeList
  /**
   * Each head is null when its list is empty; a null NDBCIAgentBB makes addDataInSendBuffer refuse
   * data, and a null NDCollectorBB makes isAvailableReadBuffer first queue any partly filled write
   * buffer.
   */
  public ByteBuffer NDCollectorBB = null;   // Buffer currently being sent to the collector, It is the first buffer of the readList

  /**
   * Count of buffers allocated so far; init does not reset it, so on re-init the existing buffers
   * are reused and new ones are allocated only if it is below minBuffers.
   */
  public int curBuffers = 0;
  public boolean noPrevAllocFailure = true;  // true-  previous buffer allocation success, false- previous buffer allocation failed
  /**
   * Every allocated buffer sits in exactly one of these lists; buffers are moved only by
   * moveToReadList, moveToWriteList, freeAllBuffers and allocateBuffers.
   */
  private ArrayList writeList = new ArrayList(); // this is the list of buffer where JVM will write
  private ArrayList readList = new ArrayList();  // This is the list of buffer from where netcrunch collector will consume data.

  private int numberofAllocateBuffers = 0;
  private long totalSentToNDCBytes = 0;
  public int discardCount = 0;       // number of times data could not be added to a buffer
  /**
   * Bytes accepted by addDataInSendBuffer but not yet written to the channel; sendDataToNDC
   * subtracts each write under the monitor.
   */
  public int bytesPending = 0;
  public String className = "NIODataDispatcher";
  /**
   * Volatile so a stop request set by another thread is seen by the connect wait and send loops;
   * whichever method acts on it sets it back to false, consuming the request.
   */
  public volatile boolean toStopThread = false;
  private boolean socketInOpWriteMode = false;
  private String dataDispatcherName = "NA";
  private String NDDataComStartLine = "";
  private int debugLevel = 0;
  private int sleepCount = 0;

  // ********************************All Method *******************************************************************************

  NIODataDispatcher()
  {
    // Read once at construction; later changes to the global trace level do not affect
    // logReadWriteInfo for this instance.
    if (NDSys.bciTraceLevel > 1)
      debugLevel  = 1;
  }

  public boolean isRunning()
  {
    return Thread.currentThread().isAlive();
  }

  public int getNIOState(){
	  return NIOState;
  } 

  public void init(String NDCollectorIP, int NDCollectorPort, String message, String dataDispatcherName, NIOSettings nioSettings)
  {
    try {      
    	  // These values are reused by every later connect attempt, including reconnects.
    	  NDCollectorHostIP = NDCollectorIP;
    	  this.NDCollectorPort = NDCollectorPort;
    	  this.NDDataComStartLine = message;
    	  this.dataDispatcherName = dataDispatcherName;
    	  this.nioSettings = nioSettings;

    	  //resetting values for re-init
    	  NDBCIAgentBB = null;
    	  NDCollectorBB = null;
    	  selector = null;
    	  NDCollectorChannel = null;
    	  toStopThread = false;
    	  totalSentToNDCBytes = 0;
    	  discardCount = 0;
    	  bytesPending = 0;
    	  NIOState = NIO_STATE_INIT;

    	  // Allocates only when fewer than minBuffers exist, then returns every buffer to
    	  // writeList cleared, which also picks the write head; a null nioSettings ends up in the
    	  // catch below.
    	  allocateBuffersOnInit();
    	} 
    catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "init", "Exception occured.", e);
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
  
  // return 0 means successfully dumped (or nothing to dump)
  // -1 means some exception occurs or data was discarded
  // other negative values are the result of addDataInSendBuffer, data is not dumped
  public int dumpData(byte[] data, int len)
  {
    int ret; 
    try
    {
      // A null array or zero length returns 0 without touching the buffers or discardCount.
      if (data == null || len == 0)
      {
        if (nioSettings.traceLevel > 2)
          NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "dumpData", "data is null or zero length");
        return 0;
      }
      if (nioSettings.traceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " - dumpData(): Method starts. Data = " + new String (data, 0, len) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);

     // The first attempt uses only buffers already free; a negative result means no room, for
     // example -1 when the record would spill past the last free buffer.
     ret = addDataInSendBuffer(data, len);
     if(ret < 0)
     {
       // Logs only when discardCount modulo 10000 is 1, i.e. on the 1st, 10001st, 20001st discard,
       // so a burst of refusals does not flood the trace; -3 results leave discardCount unchanged.
       if(discardCount%10000 == 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " - dumpData(): Warning - No space left in buffer for sending data to NDCollector Before Allocating Buffer. Return = " + ret + ". writeListSize = " + writeList.size() + ", readListSize = " + readList.size());
       // Grows the pool by up to minBuffers, capped at maxBuffers, and retries once; if no buffer
       // could be added, the first error code is returned.
       if (allocateBuffers())
       {
         ret = addDataInSendBuffer(data, len);
         if (ret < 0)
         {
           if(discardCount%10000 == 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " - dumpData(): Warning - No space left in buffer for sending data to NDCollector After Allocating Buffer. Return = " + ret + ". writeListSize = " + writeList.size() + ", readListSize = " + readList.size());
         }
       }
       // A record still refused switches the state to BUF_FULL, and moveToWriteList restores
       // ACTIVE once enough buffers are free; dumpData itself does not check the state and keeps
       // trying on later calls.
       if (ret < 0 && NIOState != NIO_STATE_BUF_FULL)
       {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- dumpData(): No space left in buffer for sending data to NDCollector. Changing NIO state to buffer full state");
         NIOState = NIO_STATE_BUF_FULL;
       }
       return ret;
     }
     if (nioSettings.traceLevel > 5)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " - dumpData(): Method starts. Data = " + new String (data, 0, len) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);

      return 0;
    }
    catch (Exception e)
    {
        NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "dumpData", "Exception occured", e);
    }
    // Reached on any exception, for example when nioSettings is still null because init was not
    // run.
    return -1;
  }

  /**
   * Copies a record into the head free buffer, spilling into the next free buffer when needed, so
   * a record spans at most two buffers. Returns 0 on success, -99 with no free buffer and nothing
   * queued, -2 with no free buffer but data queued, -3 when the spilled tail does not fit, -1 when
   * the record does not fit and only one free buffer exists, -9 on exception.
   */
  public synchronized int addDataInSendBuffer(byte[] data, int bytesToWrite)
  {
	try{
		if(null == NDBCIAgentBB) //No buffer to write into, data is added to discard count.
    {
      discardCount++;
      // An empty pool (-99) is told apart from one whose buffers all wait to be sent (-2), which
      // sendDataToNDC can free again.
      if (null == NDCollectorBB)
        return -99;
      else
        return -2;
    }
		else if(bytesToWrite <= NDBCIAgentBB.remaining()) // If data fits in current write buffer
    {
      NDBCIAgentBB.put(data, 0, bytesToWrite);
      bytesPending += bytesToWrite;
      if (NDBCIAgentBB.remaining() == 0) // If current write buffer is full then move to ReadList
      {
        // Hands the full buffer to the sender at once, so NDBCIAgentBB then points at the next
        // free buffer or is null.
        moveToReadList();
      }
      return 0;
    }
		else if(writeList.size() > 1)// If current ByteBuffer Position is Partial and remaining is less than data
    {
      // A record whose tail does not fit in the next free buffer is refused before its head is
      // queued, so no part of it is sent.
      if (bytesToWrite - NDBCIAgentBB.remaining() > ((ByteBuffer) writeList.get(1)).remaining())
        return -3; //Partial Packet greater than buffer size.
      bytesPending += bytesToWrite;
      // Example: the head has 10 bytes left, the record is 25 bytes and the next buffer has 4096
      // free; since 15 <= 4096, 10 bytes fill the head, it moves to readList, and the other 15
      // bytes are copied from offset 10 into the new head, which was writeList.get(1).
      int remainSize = NDBCIAgentBB.remaining();
      NDBCIAgentBB.put(data, 0, remainSize);
      moveToReadList();
      bytesToWrite = bytesToWrite - remainSize;

      if (bytesToWrite > NDBCIAgentBB.remaining())  // the size to write is greater than buffer size 
      {
        bytesPending -= bytesToWrite;
        return -3; //Partial Packet greater than buffer size.
      }
      NDBCIAgentBB.put(data, remainSize, bytesToWrite);
      return 0;
    }
		else  // Case when only one buffer is left in writeList List, then we wait for Processing Thread to move data from readList to writeList.
    {
      // With a single free buffer there is nowhere to spill, so the record is refused although the
      // head still has some room; the head stays available for later records that fit.
      discardCount++;
			return -1;
    }
	}
	  catch (Exception er)
	    {
	      NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "dumpData", "Exception in adding data in buffer for sending to NDCollector", er);
	      logBufferInfoAtErrorLog(NDBCIAgentBB, "Buffer info at the time of exception");
	      return -9;
	    }
  }

  /**
   * Opens a blocking channel and connects synchronously; returns the connected channel, or null
   * after closing it on any failure, which startDataChannel tests for.
   */
  private SocketChannel connectToNDCollector() {     //create a connection to NDCollector
    SocketChannel sChannel = null;
    try {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Making data connection to NDCollector at IP = " + NDCollectorHostIP  + ", Port = " + NDCollectorPort);
        sChannel = SocketChannel.open();
        SocketAddress socketAddress = new InetSocketAddress(NDCollectorHostIP, NDCollectorPort);
        sChannel.socket().setSoTimeout(30000);
        sChannel.connect(socketAddress);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Data connection created successfully with NDCollector. Connection = " + sChannel.toString());
      return sChannel;
    } 
    catch (Exception e) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Error in making connection to NDCollector at IP = " + NDCollectorHostIP
            + ", Port = " + NDCollectorPort + ". Exception = " + e);
        NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "connectToNDCollector", "Error in making connection to NDCollector at IP = " + NDCollectorHostIP  + ", Port = " + NDCollectorPort + ". Exception = ", e);
        if (sChannel != null) try { sChannel.close(); } catch (Exception ce) {}
    }
    return null;
  }

  /**
   * Sends the start line with one write while the channel is still blocking, and a blocking write
   * sends the whole buffer; any failure, including a null encode result or overflow of
   * ndMsgBuffer, returns false.
   */
  private boolean sendNDDataMsgToNDCollector()
  {
    try {
      NDListener.logBCITrace(Server.TestRunIDValue, "", NDDataComStartLine, "");
      ndMsgBuffer.clear();
      ndMsgBuffer.put(stringToBB(NDDataComStartLine));
      // flip sets the limit to the encoded length, so write sends only the start line.
      ndMsgBuffer.flip();
      NDCollectorChannel.write(ndMsgBuffer);
      return true;
    }
    catch (Exception e) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Exception in sending messsage to NDCollector at IP = " + NDCollectorHostIP  + ", Port = " + NDCollectorPort + ". Exception = " + e);
        NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "connectToNDCollector", "Exception in sending message to NDCollector at IP = " + NDCollectorHostIP  + ", Port = " + NDCollectorPort, e);
    }
    return false;
  }

  /**
   * Waits two seconds, then reads whatever part of the reply has arrived with one read; the text
   * is logged but not checked. Returns false on end of stream or any exception, and
   * startDataChannel then gives up this attempt.
   */
  private boolean recieveResponseMessageFromNDCollector()
  {
    try{
    	try{
    		Thread.sleep(2000);
    	}catch(Exception se){}   //Sleeping to wait for message from NDC
    	
    	NDCollectorChannel.socket().setSoTimeout(10000);
    	
    	ndMsgBuffer.clear();
    	int numBytesRead = NDCollectorChannel.read(ndMsgBuffer);
    	if(numBytesRead < 0)
      {  
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Error in reading response from NDC. Connection might be closed.");
      	return false;
      }
      // flip limits decoding to the bytes just read.
      ndMsgBuffer.flip();
      String str = ByteBufferToString(ndMsgBuffer);

      if(!"".equals(str))
        NDListener.logBCITrace(Server.TestRunIDValue, str, "", "");
      else 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Empty message recieved from NDC. Ignored");
      return true;
    }
    catch(Exception ex)  //if some exception is occured then ignore this is we can proceed
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- INFO: No Response recieved from NDCollector. Continuing as this is not required.");
      return false;
    }
  }


  /**
   * Queues any partly filled buffer, then calls sendDataToNDC until it returns 0 (nothing left) or
   * -1 (error), sleeping 100 ms each time it returns 1 because the socket took no bytes; gives up
   * after 100 rounds, about 10 seconds of sleeping.
   */
  public void flushData()
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Flushing data if any ...");

    movePartialToReadList();

    int maxLoopCount = 100;
    int sleepTime = 100;
    int i = 0;
    for(i = 0; i < maxLoopCount; i++){
    	if(sendDataToNDC() <= 0)
    	  break;
    	try
    	{
    	  Thread.sleep(sleepTime);
    	} catch(InterruptedException e){}
    }

    // i equals maxLoopCount only when every round returned 1. The seconds use integer division,
    // e.g. a break at i = 14 reports (15 * 100) / 1000 = 1.
    if(i == maxLoopCount)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Flusing of BCI data is not complete in " + (sleepTime * maxLoopCount/1000) + " seconds");
    else
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Flusing of data completed in " + (((i+1) * sleepTime)/1000) + " secconds");
  }

  /**
   * Both fields are null-checked and nulled after closing, so a second call does nothing.
   */
  private void closeSocket()
  {
    try{
      if(NDCollectorChannel!=null)
      {
        NDCollectorChannel.close();
        if(!NDCollectorChannel.isOpen() )
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Data Connection closed successfully. Socket Address:- "  + NDCollectorChannel.socket().toString());
        else
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Data Connection Could not closed successfully. Socket Address:- "  + NDCollectorChannel.socket().toString());

        NDCollectorChannel = null;
      }    
      if(selector!=null)
      {
        selector.close();
        selector = null;
      }
    }
    catch(Exception e)
    {
        NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "closeSocket", "Exception occured.", e);
    }
  }

  /**
   * A null buffer yields fixed text, so error logging still works when no buffer is current.
   */
  private String getBufferInfo(ByteBuffer bb)
  {
    if(bb == null) return "Buffer is null";
    return
    "ClassVariables :"
    + "BufferInfo: bufferPosition: " + bb.position()
    + ", limit: " + bb.limit()
    + ", remaining: " + bb.remaining()
    + ", totalSentToNDCBytes = " + this.totalSentToNDCBytes
    + ", PendingBytes = " + this.bytesPending;
  }

  private void logBufferInfo(ByteBuffer bb, String msg)
  {
    if(nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", msg + ", " + getBufferInfo(bb));
  }

  /**
   * Always writes to the error log, and also to the trace when traceLevel exceeds 4.
   */
  private void logBufferInfoAtErrorLog(ByteBuffer bb, String msg)
  {
    if(nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", msg + ", " + getBufferInfo(bb));
    NDListener.logBCIError(Server.TestRunIDValue, "NIODataDispatcher", "logBufferInfoAtErrorLog", "Message : " + msg + "," + getBufferInfo(bb));
  }

  private void logReadWriteInfo(String methodName, String msg, ByteBuffer bb, long numBytes)
  {
    // Traces only when debugLevel was enabled at construction.
    if(debugLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ReadWriteInfo: " + msg + " = " + numBytes + ". " + getBufferInfo(bb));
  }


  /**
   * Drains queued buffers to the channel in order. Returns 0 when nothing is left to send, 1 when
   * a non-blocking write accepted no bytes so the caller should retry later, and -1 when there is
   * no channel, a stop was requested (the socket is then closed), or the write failed, which also
   * sets NIO_STATE_CON_FAIL.
   */
  public int sendDataToNDC(){
	  
    if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC() starts");
    if(NDCollectorChannel==null) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC() called with NDCollectorChannel null");
      return -1;    
    }
    try{
      // loop on available read buffers and consume data from them
      while (isAvailableReadBuffer())  // move array list pointer to next buffer if current one is over
      {
        // loop on NDCollectorBB buffer till it empty
        while (NDCollectorBB.remaining() > 0)
        {
          if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC() - Sending Data to ND Controller of size = " + NDCollectorBB.remaining());
          sleepCount = 0;     // sending data now resetting sleep count
          // The write sends as much as the socket buffer accepts and advances NDCollectorBB's
          // position, so the next pass resumes where it stopped.
          int bytesWritten = NDCollectorChannel.write(NDCollectorBB);
          // Checked after every write so a stop request ends even a long drain.
          if (checkIfToCloseNIODispatcher()) return -1;  // Close thread as stop flag is set
          if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC - Number of bytes written = " + bytesWritten);

          if (bytesWritten == 0) return 1;  // 0 means here that channel is not able to send more data so leave this call and come after some time
          else if (bytesWritten < 0)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- sendDataToNDC - Changing state to connection fail state");
            NIOState = NIO_STATE_CON_FAIL;
            return -1;
          }
          else synchronized(this)
          {
            // These counters are shared with addDataInSendBuffer, hence updated under the same
            // monitor.
            totalSentToNDCBytes += bytesWritten; 
            bytesPending -= bytesWritten;
          }
        }
        // we are here when current buffer is exhausted
        moveToWriteList();

      }
    }
    catch(Exception e)
    {  
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Exception sending data to ND Collector. Exception = " + e);
      NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "logBufferInfoAtErrorLog", "Exception in sending data to NDCollector.", e);
      logBufferInfoAtErrorLog(NDCollectorBB, "Exception sending data to ND Collector" + e + "\n");
      // Any exception is treated like a negative write: the state becomes CON_FAIL so callers that
      // check NIOState see a broken connection.
      NIOState = NIO_STATE_CON_FAIL;
      return -1;
    }
    return 0;    
  }



  /**
   * Queues the head write buffer only if it holds at least one byte, so flushes and idle sends
   * push partial data without queuing empty buffers.
   */
  public void movePartialToReadList()
  {
    if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- movePartialToReadList() - Method starts");
    // if current write buffer is having atleast one byte move it to the readList
    if (null != NDBCIAgentBB && NDBCIAgentBB.position() > 0)
    	moveToReadList();
  }


  /**
   * Flips the head write buffer for reading, appends it to readList and advances NDBCIAgentBB to
   * the next free buffer; if nothing was being sent, the moved buffer also becomes NDCollectorBB.
   * Returns false when writeList was empty or is now empty (NDBCIAgentBB then null), true
   * otherwise.
   */
  private synchronized boolean moveToReadList()
  {
    if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- moveToReadList() - Method starts");
    int readListSize = readList.size();
    int writeListSize = writeList.size();
    if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + " :- moveToReadList() - writeListSize = " + writeListSize + ", readListSize = " + readListSize);
    if (writeListSize == 0)
      return false;
    // flip sets the limit to the filled length and position to 0, so the sender writes exactly the
    // bytes that were put.
    NDBCIAgentBB.flip();
    // Insert the current buffer at the end of the readList
    readList.add(readListSize, NDBCIAgentBB);

    // remove the current buffer from the writeList
    writeList.remove(0);
    writeListSize = writeList.size();

    if(NDCollectorBB == null)           //Means no buffer is being sent
    	NDCollectorBB = (ByteBuffer) readList.get(0);

    // Take next available buffer from the writeList
    if (writeListSize == 0)  // No more Buffer in List
    {
      NDBCIAgentBB = null;
      return false;
    }
    else
      NDBCIAgentBB = (ByteBuffer) writeList.get(0);  // There are more buffers

    if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- moveToReadList(): readListSize = " + readListSize + "  writeListSize " + writeListSize);

    return true;
  }

  /**
   * Called when NDCollectorBB is fully written: clears the head readList buffer, appends it to
   * writeList and makes the next queued buffer current. Returns false and nulls NDCollectorBB when
   * readList is empty.
   */
  private synchronized boolean moveToWriteList()
  {
    int readListSize = readList.size();
    int writeListSize = writeList.size();
    if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- moveToWriteList(): Method starts. readListSize = " + readListSize + ", writeListSize = " + writeListSize);
    //readList to writeList
    ByteBuffer bb;
    if(readListSize>0)
    {
      bb = (ByteBuffer) (readList.remove(0));
      // clear resets position to 0 and limit to capacity, so the buffer can be filled again.
      bb.clear();
      writeList.add(writeListSize, bb);

      if(readList.size()>0)
        NDCollectorBB = (ByteBuffer) (readList.get(0));
      else
        NDCollectorBB=null;

      // Restores a write head if the pool had been exhausted, letting addDataInSendBuffer accept
      // data again.
      if(NDBCIAgentBB == null) // if there is no current write buffer
        NDBCIAgentBB = (ByteBuffer) (writeList.get(0));

      if (nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- move to read list: readListSize = " + readListSize + "  writeListSize " + writeListSize);
      if (NIOState == NIO_STATE_BUF_FULL) // if earlier buffer was full and now we got some buffer
      {
        // Example: resumeBuffFreePct 50 and curBuffers 10 give (50 * 10) / 100 = 5, so ACTIVE
        // returns once five buffers are free; integer division rounds down, e.g. 33 percent of 10
        // needs 3.
        if (writeList.size() >= (nioSettings.resumeBuffFreePct * curBuffers) / 100)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Free buffer count reached the resume percentage (" + nioSettings.resumeBuffFreePct + "%). Setting state to active. "
              + " current buffers = " + curBuffers + ", readListSize (InUse Buffer Count) = " + readList.size() + "  writeListSize (Free Buffer Count) = " + writeList.size());
          NIOState = NIO_STATE_ACTIVE;
        }
      }
      return true;
    }  
    else 
    {
      NDCollectorBB = null;
      return false;
    }
  }

  /**
   * Tells sendDataToNDC whether a buffer is waiting; when none is, it first queues the partly
   * filled write buffer, so data does not wait for a buffer to fill up.
   */
  public boolean isAvailableReadBuffer()
  {
    if(NDCollectorBB==null)
    {
      if(nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- isAvailableReadBuffer(): Method starts. NDCollectorBB is null. Going to move partial to read list if any");
      movePartialToReadList();
      if (NDCollectorBB == null) // not able to get anything
        return false;
    }
    if(nioSettings.traceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- isAvailableReadBuffer(): Method starts. NDCollectorBB is not null");
    return true;
  }

  /**
   * Tops up to minBuffers only when the pool is smaller, then resets every buffer to free, so a
   * re-init drops any unsent data.
   */
  private void allocateBuffersOnInit()
  {
    if (curBuffers < nioSettings.minBuffers)
      allocateBuffers();
    freeAllBuffers();
  }

  /**
   * Moves every queued buffer back to writeList and clears all of them, discarding unsent data;
   * afterwards the first free buffer is the write head and no buffer is marked as being sent.
   */
  public void freeAllBuffers()
  {
    if(readList.size()>0)
    {
      Iterator itr = readList.iterator();
      ByteBuffer bb;
      while(itr.hasNext())
      {
        bb = (ByteBuffer)itr.next();
        writeList.add(writeList.size(), bb);
        // Removing through the iterator avoids a ConcurrentModificationException while walking
        // readList.
        itr.remove();
      }
    }
    if(writeList.size()>0)
    {
      Iterator itr = writeList.iterator();
      ByteBuffer bb;
      while(itr.hasNext())
      {
        bb = (ByteBuffer)itr.next();
        bb.clear();
      }
    }
    if(writeList.size()>0)
      NDBCIAgentBB = (ByteBuffer)writeList.get(0);
    else
      NDBCIAgentBB = null;
    NDCollectorBB = null;
  }

  /**
   * Adds up to minBuffers new buffers without exceeding maxBuffers. Example with minBuffers 4 and
   * maxBuffers 10: curBuffers 0 adds 4, curBuffers 8 adds 10 - 8 = 2, curBuffers 10 adds none and
   * returns false. Returns true if at least one buffer was added.
   */
  private boolean allocateBuffers()
  {
    boolean allocDone = false;
    // After a failed allocation, an allocAfterFailure of 0 stops every later call here, since only
    // a successful allocation in this method sets the flag back to true.
    if (!noPrevAllocFailure)            // previous allocation was failed
      if (nioSettings.allocAfterFailure == 0)
        return false;

    int buffToAllocate = 0;
    if ((curBuffers + nioSettings.minBuffers) <= nioSettings.maxBuffers)
      buffToAllocate = nioSettings.minBuffers;
    else
    {
      buffToAllocate = nioSettings.maxBuffers - curBuffers; // to handle if curBuffer is greater
      if (buffToAllocate <= 0)
        return false;
    }
    for (int i = 0; i < buffToAllocate; i++)
    {
      ByteBuffer bb = allocate();
      // A failed allocation does not end the loop; later iterations still try, and the flag
      // reflects the last attempt.
      if (bb == null)
      {
        NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "allocateBuffers","Unable to allocate remaining buffer due to no more memory available" + i);
        noPrevAllocFailure = false;    //Document that last time allocation failed
      }
      else
      {
        allocDone = true;
        noPrevAllocFailure = true;
        curBuffers++;
        writeList.add(bb);
      }
    }
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- allocateBuffers: readListSize = " + readList.size() + ",  writeListSize " + writeList.size() + ", " +
        "currBuffers = " + curBuffers + ", minBuffers= " + nioSettings.minBuffers + ", maxBuffers = " + nioSettings.maxBuffers);
    // Gives dumpData a write head again if the pool had been empty.
    if(NDBCIAgentBB == null && writeList.size()>0)
      NDBCIAgentBB = (ByteBuffer) (writeList.get(0));
    return allocDone;
  }

  @Override
  public String toString()
  {
    return "Status: " + " NIOState = " + NIOState + ", writeList size = " + writeList.size() + ", readList size = " + readList.size() + ", totalSentToNDCBytes  = " + totalSentToNDCBytes + ", discardCount = " + discardCount +", bytesPending = " + bytesPending + ", toStopThread = " + toStopThread + ", debugLevel = " + debugLevel + ", numberofAllocateBuffers = " + numberofAllocateBuffers + ", currBuffers = " + curBuffers + ", minBuffers = " + nioSettings.minBuffers + ", maxBuffers = " + nioSettings.maxBuffers + ", AllocateAfterFailure = " + nioSettings.allocAfterFailure;
  }

  /**
   * Returns a new direct buffer of dataBufferSize bytes, or null on any exception or
   * OutOfMemoryError, which allocateBuffers records as a failed allocation instead of letting the
   * error propagate.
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
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "allocate", "Exception occured.", e);
    }
    catch (OutOfMemoryError e) {
      NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "allocate", "No memory available for buffer. " + e);
    }
    return null;
  }



  /**
   * Returns the encoded bytes, or null if the text cannot be encoded, in which case
   * sendNDDataMsgToNDCollector fails on the null put.
   */
  private ByteBuffer stringToBB(String dataLine)
  {
    try {
      return encoder.encode(CharBuffer.wrap(dataLine));
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "stringToBB", "Exception occured.", e);
    }
    return null;
  }

  /**
   * Decodes from position to limit, then restores the position because decoding consumes the
   * buffer; malformed input yields an empty string, which the reply reader logs as an empty
   * message.
   */
  public String ByteBufferToString(ByteBuffer buffer)
  {
    String data = "";
    try {
      int old_position = buffer.position();
      // convert ByteBuffer to String
      data = decoder.decode(buffer).toString();
      // reset ByteBuffer's position to previous one
      buffer.position(old_position);
    } catch (Exception e) {
      return "";
    }
    return data;
  }


  //*****************************************************************************************************************************************
  public boolean startNDCollectorCommunication()
  {
		try {
			// Tries to connect and handshake, waiting up to a minute between attempts. Returns
			// true once one succeeds, with state ACTIVE, and false when retryForDataConn turns
			// false, a stop is requested, or an exception occurs.
			do
			{
			  // Checked on every attempt, so a finished test ends the retry loop.
			  if(!Server.retryForDataConn)
			  {
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Returning without connecting to NDCollector as no test is running.");
				  return false;		//There is no test being run
			  }

			  if(getToStopThread())
			  {
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": startNDCollectorCommunication() - Thread is to be stopped");
				  closeSocket();
				  setToStopThread(false);
				  return false;
			  }
	
			  if(startDataChannel())
			  {
				  if(NIOState == NIO_STATE_CON_FAIL)
					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ":- Connection established succesfully. Changing state to active");
				  NIOState = NIO_STATE_ACTIVE;
				  return true;
			  }
	
			  // Closes the channel left by a failed attempt before waiting, so the next attempt
			  // opens a new one.
			  closeSocket();
		  }while (!waitOneMinuteOrTillStopNotification());
		  return false;
	
		}catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "startNDCollectorCommunication", "Exception in startNDCollectorCommunication()", e);
			return false;
		}
  }


  /**
   * With no channel it returns at once; otherwise it tries to send queued data for up to about ten
   * seconds and then closes. Always returns true.
   */
  public boolean stopNIO()
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": NIO is to be stopped");
    if (NDCollectorChannel == null)
      return true;
    flushData();   //Trying to empty out buffer    
    closeSocket();    
    return true;
  }

  /**
   * Sleeps up to 60 one-second steps, checking the stop flag after each; returns true as soon as a
   * stop is seen, clearing the flag, and false after the full minute.
   */
  private boolean waitOneMinuteOrTillStopNotification()
  {
    try {
    	for(int i = 0; i < 60; i++){
    		try{
    			Thread.sleep(1000);
    		}catch(Exception se){}
    		if(getToStopThread()){
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": waitOneMinuteOrTillStopNotification() - Thread is to be stopped");
    			setToStopThread(false);
    			return true;
    		}
    	}
    }catch(Exception e){
    	NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "waitOneMinuteOrTillStopNotification", "Exception in startNDCollectorCommunication()", e);
    	return true;
    }
    	
    return false;
  }

  /**
   * Closes the failed channel and waits a full minute, or until a stop, before the first new
   * attempt, then hands over to startNDCollectorCommunication for further retries.
   */
  public boolean reconnectToNDCollector()
  {
    try{
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Starting reconnection to recover from socket error");
      if(!Server.retryForDataConn)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Returning without connecting to NDCollector as no test is running.");
        return false;		//There is no test being run
      }
      closeSocket();	

      if(getToStopThread())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", dataDispatcherName + ": reconnectToNDCollector() - Thread is to be stopped");
        setToStopThread(false);
        return false;
      }

      if(waitOneMinuteOrTillStopNotification())
        return false;

      return startNDCollectorCommunication();
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "startNDCollectorCommunication", "Exception in reconnectToNDCollector()", e);
      return false;
    }
  }


  /**
   * Acts on a stop request by closing the socket and clearing the flag, and returns true so the
   * send loop can leave.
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
   * Runs the connection steps in order: blocking connect, start line, reply, then non-blocking
   * mode and registration with a new selector. The stop flag is checked between steps but not
   * cleared, so the caller's loop sees it; a failed step returns false and leaves the channel for
   * the caller to close.
   */
  private boolean startDataChannel()
  {
    try{
    	if((NDCollectorChannel = connectToNDCollector()) == null)
    		return false;
    	if(getToStopThread())
    		return false;
    	if(!sendNDDataMsgToNDCollector())
    		return false;
    	if(getToStopThread())
    		return false;
    	//Recieve the connection establishment message from NDCollector
    	if(!recieveResponseMessageFromNDCollector())
    		return false;

    	selector = Selector.open();
    	// configureBlocking(false) must come before register, which rejects a blocking channel; it
    	// also makes later writes in sendDataToNDC return 0 instead of waiting.
    	NDCollectorChannel.configureBlocking(false);            // non blocking
    	NDCollectorChannel.register(selector, SelectionKey.OP_READ);
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,  "NIODataDispatcher", "startNDCollectorCommunication", "Error in making connection", e);
      return false;
    }
    return true;
  }


  /**
   * Manual test driver: connects to the host and port given as the first two arguments, then loops
   * forever, dumping and sending one generated record per pass; missing arguments end in the catch
   * below.
   */
  public static void main (String[] args) {
    try{
      String ndCollectorIP = "127.0.0.1";
      int ndCollectorPort = 7892;

      ndCollectorIP = args[0];

      ndCollectorPort = Integer.parseInt(args[1]);
      String strStartMsg = "nd_data_msg_req:appName=JVM11;appID=0;ndAppServerID=0;ndAppServerHost=192.168.1.97;tierName=T1;tierID=0;NDCollectorIP=192.168.1.98;NDCollectorPort=8253;testIdx=2154;\n";
      NIODataDispatcher nddd1 = new NIODataDispatcher();

      NIOSettings nioSettings = new NIOSettings() ;

      nddd1.init(ndCollectorIP, ndCollectorPort, strStartMsg, "NDAutoSensor", nioSettings);

      if( ! nddd1.startNDCollectorCommunication())
      {
        System.out.println("not able to make connection");
        System.exit(0);
      }
      int count = 0;

      while(true)
      {
        count++;
        byte[] byteRecord;
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        // Even counts build the longer record and odd counts the shorter one.
        if(count%2 == 0)
        {
          sb.append( count  + ",1111,111,111,11,11,11,1ffffffssffffffffffffffffffffffffffffffffffffffffffffffffffffffff\n");
        }
        else
          sb.append( count  + ",1111,111,111,11,11,11,1\n");
        int len = sb.length();
        byteRecord = new byte[len];
        // Each char is narrowed to one byte, which leaves these ASCII-only records unchanged.
        for (int i = 0; i < len; i++) {
          byteRecord[i] = (byte) sb.charAt(i);
        }
        Thread.sleep(1);

        System.out.println("calling");

        nddd1.dumpData(byteRecord, len);
        // Every 20000 records the loop pauses 20 seconds before sending.
        if (count%20000 == 0)
          Thread.sleep(20000);

        nddd1.sendDataToNDC();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
