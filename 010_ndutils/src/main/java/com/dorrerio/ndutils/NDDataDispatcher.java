/*
 * Buffers byte records from producer threads and streams them over a TCP data connection to an
 * NDCollector endpoint on a dedicated thread. Producers call dumpData, which copies records into a
 * shared pool of direct buffers. The head of writeList is the buffer being filled; full or flushed
 * buffers move to readList, and the run loop drains the head of readList into a non-blocking
 * channel and then recycles it to writeList. All buffer state is static and list moves are
 * synchronized on the class, so one pool is shared by every instance. init must run before the
 * thread starts, because it loads sizes from NDSys and allocates the pool. run then connects and
 * sends a start line, then loops: it sends queued data, reconnects after send failures, queues
 * newline heartbeats and stops when the stop flag is set.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Endpoint and start-line fields belong to each instance, while the channel, selector and buffers
 * are static, so any running instance writes through the same channel and pool.
 */
public class NDDataDispatcher implements Runnable
{
  /**
   * Shared UTF-8 coders: the encoder builds the start line and the decoder turns bytes read back
   * from the collector into log text.
   */
  public static Charset charset = Charset.forName("UTF-8");
  public static CharsetEncoder encoder = charset.newEncoder();
  public static CharsetDecoder decoder = charset.newDecoder();

  /**
   * Opened only after the handshake in startDataChannel, where the channel is registered on it for
   * OP_READ; closed and nulled in closeSocket.
   */
  private static Selector selector = null;
  /**
   * Current data connection; null until startDataChannel connects and again after closeSocket.
   * processData writes to it after it has been made non-blocking.
   */
  private static SocketChannel NDCollectorChannel = null;

  /**
   * Endpoint set by init and reused by every connect attempt, including reconnects.
   */
  private String NDCollectorHostIP;
  private int NDCollectorPort;

  public static SocketChannel getNDCollectorChannel() 
  {   
    return NDCollectorChannel;   
  } 


  /**
   * Target pool size; init replaces it with NDSys.getDataBuffMaxCount(), and allocateBuffers tops
   * the pool up to this count.
   */
  public static int maxBuffers = 1000;
  /**
   * Capacity of each pooled buffer, 102400 bytes by default. A record is accepted only if it fits
   * in the space left in the current buffer plus one whole fresh buffer.
   */
  private static int dataBufferSize = 100 * 1024;
  /**
   * Separate 4096-byte buffer for the handshake: it holds the encoded start line on send and the
   * collector's replies on read, so these never touch the data pool.
   */
  private static ByteBuffer ndMsgBuffer = ByteBuffer.allocateDirect(4096);
  /**
   * Buffer that producers copy into. It is kept equal to writeList.get(0), or null when writeList
   * is empty, in which case new records are discarded.
   */
  private static ByteBuffer NDBCIAgentBB = null;
  /**
   * Buffer the dispatcher thread is draining. It is kept equal to readList.get(0), or null when
   * nothing is queued for sending.
   */
  private static ByteBuffer NDCollectorBB = null;

  /**
   * Buffers in write mode; the head is the one being filled and the rest are cleared and waiting.
   */
  private static ArrayList  writeList = new ArrayList();
  /**
   * Filled buffers already flipped for reading, in send order; only the head can be partly
   * written.
   */
  private static ArrayList  readList = new ArrayList();

  /**
   * Bytes confirmed written to the channel; added to bytesPending, it gives the total accepted, as
   * logged by dumpData and run.
   */
  private static long totalSentToNDCBytes = 0;
  /**
   * Counts records rejected with -1, -2 or -99; dumpData also uses it to limit how often it logs a
   * warning.
   */
  private static int discardCount = 0;
  /**
   * Bytes accepted into the pool and not yet written to the channel.
   */
  private static int bytesPending = 0;
  public static String className = "NDDataDispatcher";
  /**
   * Set through setToStopThread and polled by the run loop and the wait loops; each path that acts
   * on it resets it to false.
   */
  private static volatile boolean toStopThread = false;
  /**
   * Set by run to the thread executing it, so isRunning can report whether that thread is alive.
   */
  private static volatile Thread dispatcherThread = null;
  /**
   * Sleep in milliseconds between send passes in run; init raises any configured value below 100
   * to 100.
   */
  private static int flushInterval = 100; // default flush interval is 100msec
  /**
   * Heartbeat countdown measured in run-loop passes; it is seeded at class load and reloaded from
   * NDSys after each heartbeat.
   */
  private static int heartBeatExpiryCnt = NDSys.getNdcBciDataConnectionHeartBeat();
  /**
   * Heartbeat record: one newline byte, queued through dumpData like normal data.
   */
  private final static byte[] heartBeatArr = {'\n'};
  private final static int heartBeatArrLength = heartBeatArr.length;

  public static int getFlushInterval()
  {
    return flushInterval;
  }

  public static boolean getToStopThread()
  {
    return toStopThread;
  }

  public static void setToStopThread(boolean flag)
  {
    toStopThread = flag;
  }
  /**
   * Start line sent as the first message on each new data connection; set by init.
   */
  private String NDDataComStartLine = "";
  /**
   * Becomes 1 once any instance is built with a trace level above 1, and stays 1 because it is
   * static; only toString reads it.
   */
  private static int debugLevel = 0;
  /**
   * Total successful allocations made by allocate, accumulated across all init calls.
   */
  private static int numberofAllocateBuffers;
  private long sleepInterval = 100;
  /**
   * Set true when closeSocket sees the channel closed, and set false again when startDataChannel
   * connects.
   */
  public static boolean connectionClosed = false;
  private static int sleepCount = 0;

  /**
   * Package-private constructor; the connection parameters and the pool come from init, which must
   * be called before the thread starts.
   */
  NDDataDispatcher()
  {
   if(NDSys.bciTraceLevel > 1) debugLevel = 1;
  }

  public static boolean isRunning()
  {
    // The volatile field is read once so the null check and isAlive test the same thread
    // reference.
    Thread t = dispatcherThread;
    return t != null && t.isAlive();
  }

  /**
   * Resets all shared state for a new session. NDCollectorBB is cleared so it matches the empty
   * readList that allocateBuffers leaves behind.
   */
  public synchronized void init(String NDCollectorIP, int NDCollectorPort, String message)
  {
    NDCollectorHostIP = NDCollectorIP;       
    this.NDCollectorPort = NDCollectorPort;
    NDDataComStartLine = message;

    maxBuffers = NDSys.getDataBuffMaxCount();
    dataBufferSize = NDSys.getDataBufferMaxSize();
    flushInterval = NDSys.getDataFlushInterval();
    // Floor of 100 ms, so a configured 20 becomes 100.
    if (flushInterval < 100) flushInterval = 100;

    NDBCIAgentBB = null;
    NDCollectorBB = null;
    selector = null;
    NDCollectorChannel = null;

    // Clear any earlier stop request so the new thread does not exit on its first pass.
    toStopThread = false;
    totalSentToNDCBytes = 0;
    discardCount = 0;
    bytesPending = 0;
    // Tops up and resets the pool and points NDBCIAgentBB at its first buffer, so dumpData can
    // accept data before the thread has connected.
    allocateBuffers();
  }

  /**
   * Entry point for producer threads: checks the record, queues it with addDataInSendBuffer, and
   * logs any exception instead of throwing it.
   */
  public static void dumpData(byte[] data, int len)
  {
    try
    {
      if(data == null || len == 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "dumpData", "data is null or zero length");
        return;
      }
      if(NDSys.bciTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher - dumpData(): Method starts. Data = " + new String(data, 0, len) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);

      // The result is only logged; dumpData returns nothing to its caller.
      int ret = addDataInSendBuffer(data, len);
      // Warns only when discardCount modulo 10000 is 1, that is on the 1st, 10001st and 20001st
      // discard, so a full pool does not flood the error log. A -3 result does not change
      // discardCount.
      if(ret < 0 && (discardCount % 10000) == 1)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDDataDispatcher - dumpData(): Warning - No space left in buffer or thread is not initialized for sending data to NDCollector. Return = " + ret + ", writeListSize = " + writeList.size() + ", readListSize = " + readList.size() + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending) + ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", bytesPending = " + bytesPending + ", discardMsgCount = " + discardCount);
      }
      if(NDSys.bciTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher - dumpData(): Method starts. Data = " + new String(data, 0, len) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);

    }
    catch(Exception e) {NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "dumpData", "Exception occured.", e);}
  }

  /**
   * Copies a record into the pool under the class lock; returns 0 when the whole record is queued
   * and a negative code otherwise. If the record does not fit, the rest of the current buffer is
   * filled, that buffer is queued, and the remainder goes into the next free buffer. Example, with
   * 100 bytes left and a 250-byte record: 100 bytes are copied, the buffer moves to readList, and
   * bytes 100 to 249 go at the start of the next buffer.
   */
  public static synchronized int addDataInSendBuffer(byte[] data, int bytesToWrite)
  {
    try
    {
      // No buffer to fill: either init has not run (both pointers are null) or every buffer is
      // waiting to be sent.
      if(null == NDBCIAgentBB)
      {
        discardCount++;
        if(null == NDCollectorBB) return -99;  /* The NDDataDispatcher thread is not initialized*/
        else return -2; /* Buffer is not available */
      }
   
      // Fast path: the whole record fits in the current buffer.
      if(bytesToWrite <= NDBCIAgentBB.remaining())
      {
        NDBCIAgentBB.put(data, 0, bytesToWrite);
        bytesPending += bytesToWrite;
        // A buffer that is exactly full is queued at once, so the next record starts in a fresh
        // buffer.
        if(NDBCIAgentBB.remaining() == 0) moveToReadList(); /*Buffer is full and send to read list*/
        return 0; /* Data is copied successfully*/
      }

  
      // Splitting needs a second free buffer because moveToReadList removes the current one from
      // writeList; with only one free buffer the record is dropped rather than split.
      if(writeList.size() > 1)
      {
        bytesPending += bytesToWrite;
        int remainSize = NDBCIAgentBB.remaining();
        NDBCIAgentBB.put(data, 0, remainSize); /* Copy the data to buffer, remaining size of the buffer is full*/
        moveToReadList();
        // bytesToWrite now holds only the length of the remainder, which is also the copy length
        // below.
        bytesToWrite -= remainSize;
        // The remainder must fit in one fresh buffer. If it does not, only its byte count is
        // subtracted from bytesPending, and the part copied above stays queued.
        if(bytesToWrite > NDBCIAgentBB.remaining())
        {
          bytesPending -= bytesToWrite;
          return -3; /* Data size is too large for single buffer. Consider increasing data buffer size*/
        }

        // Copy from offset remainSize, for bytesToWrite bytes, into the new fill buffer.
        NDBCIAgentBB.put(data, remainSize, bytesToWrite); /*Copy the remaining data */
        return 0; /* Data is copied successfully from the new buffer*/
      }

      // Only one free buffer and not enough room in it: the record is dropped.
      discardCount++;
      return -1;   /* If data is available, still no buffer is available in write list to sent the data to NDC */  
    }
    catch(Exception er)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "addDataInSendBuffer", 
                          "Exception in adding data in buffer for sending to NDCollector", er);
      logBufferInfoAtErrorLog(NDBCIAgentBB, "Buffer info at the time of exception");
      return -9;
    }
  }

  /**
   * Opens a blocking connection to the configured endpoint. On failure it closes the partly opened
   * channel and returns null, so callers can retry.
   */
  private SocketChannel connectToNDCollector ()
  {
    SocketChannel sChannel = null;
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Making data connection to NDCollector at IP = " +  NDCollectorHostIP +", Port = " + NDCollectorPort);
      sChannel = SocketChannel.open();
      SocketAddress socketAddress = new InetSocketAddress(NDCollectorHostIP, NDCollectorPort);
      sChannel.socket().setSoTimeout(30000);
      sChannel.connect(socketAddress);                     
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Data connection created successfully with NDCollector. Connection = " +  sChannel.toString());
                           
      return sChannel;
    }
    catch(Exception e)
    {
             NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "connectToNDCollector", "Error in making connection to NDCollector at IP = " +  NDCollectorHostIP +", Port = " + NDCollectorPort + ". Exception = ", e);
             if (sChannel != null) try { sChannel.close(); } catch (Exception ce) {}
             return null;
    }
  }

  /**
   * Sends the start line as the handshake while the channel is still blocking. Returns false on
   * any exception, including a line whose UTF-8 form exceeds the 4096-byte message buffer or fails
   * to encode, since stringToBB then returns null.
   */
  private boolean sendNDDataMsgToNDCollector()
  {
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", NDDataComStartLine, "");
      ndMsgBuffer.clear();
      ndMsgBuffer.put(stringToBB(NDDataComStartLine));
      ndMsgBuffer.flip();

      NDCollectorChannel.write(ndMsgBuffer);
    }
    catch( Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "sendNDDataMsgToNDCollector", "Exception in sending message to NDCollector at IP = " +  NDCollectorHostIP +", Port = " + NDCollectorPort, e);
      return false;
    }

    return true;
  }

  /**
   * Waits two seconds, then reads once, up to 4096 bytes, and logs what arrived. Any exception is
   * logged as informational and returns false, because the caller does not depend on a response.
   */
  private boolean recieveResponseMessageFromNDCollector()
  {
    try
    {
      try { Thread.sleep(2 * 1000); } catch (Exception se) {}  //If response comes after sometime, ignore that
      NDCollectorChannel.socket().setSoTimeout(10000);
      ndMsgBuffer.clear();
      int numBytesRead = NDCollectorChannel.read(ndMsgBuffer);
      if (numBytesRead < 0) 
      {      
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: Error in reading response from NDC. Connection might be closed.");               
        return false;      
      }

      // Flip so the decoder sees exactly the bytes just read.
      ndMsgBuffer.flip();
      String str = ByteBufferToString(ndMsgBuffer);
      if(!"".equals(str))
         NDListener.logBCITrace(Server.TestRunIDValue, str, "", "");
      else NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: Empty message recieved from NDC. Ignored");

      return true;
    }
    catch(Exception ex) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDDataDispatcher: Info - No Response recieved from NDCollector. Continuing as this is not required.");
      return false;
    }
  }

  /**
   * Used on shutdown: queues the partly filled buffer, then repeats send passes while the socket
   * reports it is full, for at most 100 passes 100 ms apart (about 10 seconds).
   */
  private static void flushData()
  { 
    int ret;
    if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Flushing BCI data if any ...");
    movePartialToReadList();
    int maxLoopCount = 100, sleepTime = 100;
    int i;
    //Max it waits for 10 seconds
    for (i=0; i< maxLoopCount; i++)
    {
      // A positive result means a write returned 0 bytes, so wait and try again. A result of 0
      // means the queue is empty and a negative one a send error; both end the loop.
      if( (ret = processData()) > 0) 
      {
        try { Thread.sleep(sleepTime); } catch(InterruptedException e) {}
        continue;
      }
      else if(ret < 0) NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Error in Flushing of BCI data");
      break;
    }
    // Seconds use integer division, so finishing on the fourth pass (i = 3) logs (4 * 100) / 1000
    // = 0 seconds.
    if (i == maxLoopCount) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Flushing of BCI data is not complete in " + ((sleepTime * maxLoopCount)/1000) + " seconds");
    else NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Flushing of data completed in " + (((i + 1) * sleepTime)/1000) + " seconds");
  }

  /**
   * Closes the data channel and its selector and nulls both, so a later startDataChannel starts
   * fresh; a reference that is already null is skipped.
   */
  private static void closeSocket()
  {
    try
    {
      if (NDCollectorChannel != null)
      {
        NDCollectorChannel.close();
        if(!NDCollectorChannel.isOpen()) 
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- BCI Data Connection closed successfully. Socket Address:- " + NDCollectorChannel.socket().toString());
          connectionClosed = true;
        }
          else NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- BCI Data Connection Could not closed successfully. Socket Address:- " + NDCollectorChannel.socket().toString());

        // Nulled whether or not the close succeeded.
        NDCollectorChannel = null;
      }
      if (selector != null) { selector.close(); selector = null; }
    }
    catch(Exception e) {NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "closeSocket", "Exception in closeSocket()", e);} 
  }

  //---- To show data to user
  public String toString() 
  {
    return "Status:  writeList size = " + writeList.size() + ", readList size = " + readList.size() + 
           ", totalSentToNDCBytes  = " + totalSentToNDCBytes +
           ", discardCount = " + discardCount + ", bytesPending = " + bytesPending + 
           ", toStopThread = " + toStopThread + ", debugLevel = " + debugLevel + 
           ", numberofAllocateBuffers = " + numberofAllocateBuffers + ".";
  }

  // This method is used to get the Byte Buffer information as a String
  private static String getBufferInfo(ByteBuffer bb)
  {
    // Formats position, limit and remaining together with the global byte counters; a null buffer
    // gives a fixed text.
    if(bb == null) return "Buffer is null";
    else return "ClassVariables :BufferInfo: bufferPosition: " + bb.position() + ", limit: " + bb.limit() + 
           ", remaining: " + bb.remaining() + 
           ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", PendingBytes = " + bytesPending;
  }

  private static void logBufferInfo(ByteBuffer bb, String msg)
  { NDListener.logBCITrace(Server.TestRunIDValue, "", "", msg + ", " + getBufferInfo(bb)); }

  private static void logBufferInfoAtErrorLog(ByteBuffer bb, String msg)
  { NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "logBufferInfoAtErrorLog", msg + ", " + getBufferInfo(bb)); }

  private static void logReadWriteInfo(String methodName, String msg, ByteBuffer bb, long numBytes)
  { NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ReadWriteInfo: " + msg + " = " + numBytes +  ". " + getBufferInfo(bb)); }

  /**
   * Sends queued buffers in order on the dispatcher thread. Returns 0 once readList is empty, and
   * 1 when the non-blocking channel accepts no bytes; the buffer keeps its position, so the next
   * pass resumes mid-buffer. Returns -1 on a negative write count or any exception, which run
   * treats as a broken connection.
   */
  private static int processData()
  {
    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- processData() starts");

    try
    {
      while(isAvailableReadBuffer())
      {
        // One buffer can take several writes when the socket accepts only part of it.
        while(NDCollectorBB.remaining() > 0)
        {
          if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- processData() - Sending Data to ND Controller of size = " +  NDCollectorBB.remaining());

          sleepCount = 0;
          int bytesWritten = NDCollectorChannel.write(NDCollectorBB);
          if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- processData() - Number of Bytes To written = " + bytesWritten);

          if (bytesWritten == 0)
           {
            return 1;
           }
          else if (bytesWritten < 0)
            {
           return -1;
            }
        
          // These counters are shared with addDataInSendBuffer on producer threads, so they are
          // updated under the same class lock.
          synchronized(NDDataDispatcher.class)
          {
            totalSentToNDCBytes += bytesWritten;
            bytesPending -= bytesWritten;
          }
        }
        // Only a fully sent buffer is recycled. This also moves NDCollectorBB to the next queued
        // buffer, or to null, which ends the outer loop.
        moveToWriteList();
      }
      return 0;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "processData", "Exception in sending data to NDCollector", e);
      logBufferInfoAtErrorLog(NDCollectorBB, "Exception sending data to ND Collector" + e + "\n");
      return -1;
    }
  }

  /**
   * Reads whatever the collector sent on the data channel and logs it. Returns false on end of
   * stream or an exception; otherwise, and for keys of other channels, returns true.
   */
  private boolean handleReadableEvents(SelectionKey selKey)
  {
    try
    {
      SocketChannel sChannel = (SocketChannel) selKey.channel();
      if (!sChannel.equals(NDCollectorChannel)) return true;  //don't know, ignore
      ndMsgBuffer.clear();
      // The channel is non-blocking by this point, so this returns 0 when nothing is available.
      int numBytesRead = NDCollectorChannel.read(ndMsgBuffer);
      if(numBytesRead >= 0)
      {
        ndMsgBuffer.flip();
        NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "handleReadableEvents", "Message from ND Collector:" + ByteBufferToString(ndMsgBuffer));
        return true;
      }
      else return false; //Report error
    }
    catch(Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "handleReadableEvents", "NDDataDispatcher:- Exception in reading data from ND Collector.", e);
    return false;
    }
  }

  //================================= Buffer Mgmt ================================================================================================================
  public static String ShowFormattedValue(long value) {
    // Groups digits in threes using the default locale's grouping separator; for example, 1234567
    // becomes 1,234,567 in an English locale.
    return changeFormat(value, "###,###,###,###,###");
  }

  public static String changeFormat(long val, String fmt) {
    DecimalFormat frmt = new DecimalFormat(fmt);
    return frmt.format(val);
  }

  /**
   * Lets data in a buffer that is not yet full be sent: the fill buffer is queued only if it holds
   * at least one byte, so an empty fill buffer is not queued.
   */
  private static synchronized void movePartialToReadList()
  {
    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- movePartialToReadList() - Method starts");
    if(null != NDBCIAgentBB) if (NDBCIAgentBB.position() > 0) moveToReadList();
  }

  /**
   * Hands the current fill buffer to the sender: flips it for reading, appends it to readList and
   * removes it from the head of writeList, which relies on NDBCIAgentBB being writeList.get(0).
   * Returns true when another fill buffer is available, and false when writeList is empty before
   * or after the move.
   */
  private static synchronized boolean moveToReadList()
  {
    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- moveToReadList() - Method starts");

    int readListSize =  readList.size();
    int writeListSize = writeList.size();
    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- moveToReadList() - writeListSize = " + writeListSize + ", readListSize = " + readListSize);

    // No free buffer: nothing is moved and NDBCIAgentBB is left as it is.
    if(writeListSize == 0) 
     {
      return false;
    }

    // flip sets the limit to the bytes written and the position to 0, so only the filled part is
    // sent.
    NDBCIAgentBB.flip();


    readList.add(readListSize, NDBCIAgentBB);
    writeList.remove(0);
    writeListSize = writeList.size();

    // Point the sender at this buffer only if it is idle; otherwise it is already working on an
    // earlier one.
    if(NDCollectorBB == null)
     NDCollectorBB = (ByteBuffer) readList.get(0);

    // The last free buffer is now queued. A null fill buffer makes addDataInSendBuffer discard
    // records until moveToWriteList returns a buffer.
    if(writeListSize == 0)
    {
      NDBCIAgentBB = null;
      return false;
    }

    NDBCIAgentBB = (ByteBuffer) writeList.get(0);
    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- moveToReadList(): readListSize = " +  readListSize + "  writeListSize " + writeListSize);

    return true;
  }

  /**
   * Recycles the fully sent head of readList: clears it, appends it to writeList, moves
   * NDCollectorBB on, and gives producers a fill buffer again if they had none. Returns false and
   * nulls NDCollectorBB when readList is empty.
   */
  private static synchronized boolean moveToWriteList()
  {
    int readListSize =  readList.size();
    int writeListSize = writeList.size();

    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "NDDataDispatcher:- moveToWriteList(): Method starts. readListSize = " + readListSize + ", writeListSize = " + writeListSize);
    if(readListSize > 0)
    {
      ByteBuffer bb = (ByteBuffer) readList.remove(0);
      // clear resets position and limit so the buffer can be filled from the start again.
      bb.clear();

      writeList.add(writeListSize, bb);
      if(readList.size() > 0) NDCollectorBB = (ByteBuffer) readList.get(0);
      else NDCollectorBB = null;

      // Producers had no buffer, so writeList was empty and the recycled buffer is now its head.
      if(NDBCIAgentBB == null)
      {
        NDBCIAgentBB = (ByteBuffer) writeList.get(0);
      }
      
      if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- move to read list: readListSize = " + readListSize + "  writeListSize " + writeListSize);
      return true;
    }

    NDCollectorBB = null;
    return false;
  }

  /**
   * True when a filled buffer is queued; the class lock makes the dispatcher see the latest
   * NDCollectorBB set by producers.
   */
  public synchronized static boolean isAvailableReadBuffer()
  {
    if(NDCollectorBB == null)
    {
      if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- isAvailableReadBuffer(): Method starts. NDCollectorBB is null");
      return false;
    }
    if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- isAvailableReadBuffer(): Method starts. NDCollectorBB is not null");
   
    return true;
  }

  /**
   * Grows the pool to maxBuffers, then returns every queued buffer to writeList and clears them
   * all, so unsent data is discarded and the head of writeList becomes the fill buffer. If the
   * pool is still empty after allocation, writeList.get(0) throws IndexOutOfBoundsException.
   */
  private static void allocateBuffers()
  {
    int curBuffers = writeList.size() + readList.size();
    if(curBuffers < maxBuffers)
    {
      // Example: with maxBuffers at 1000 and 3 buffers kept from an earlier init, 997 are
      // allocated. Failed allocations are logged and skipped, which leaves the pool smaller.
      for(int i = 0; i < maxBuffers - curBuffers; i++)
     {
      // NDBCIAgentBB only serves as a temporary here; it is reset to the pool head at the end.
      NDBCIAgentBB = allocate();
      if(NDBCIAgentBB == null)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "allocateBuffers", "Unable to allocate remaining buffer due to no more memory available" + i);
      }
      else writeList.add(NDBCIAgentBB);
    }
    NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "NDDataDispatcher:- allocateBuffers: totalBuffer = " + maxBuffers  + ", BufSize = " + dataBufferSize +  ", readListSize = " + readList.size() + ",  writeListSize " + writeList.size());
    }

    if(readList.size() > 0)
    {
      Iterator itr = readList.iterator();
      while(itr.hasNext()) 
      {
        ByteBuffer bb = (ByteBuffer)itr.next();
        writeList.add(writeList.size(), bb);
        itr.remove();
      }
    }

    if(writeList.size() > 0)
    {
      Iterator itr = writeList.iterator();
      while(itr.hasNext())
      {
        ByteBuffer bb = (ByteBuffer)itr.next();
        bb.clear();
      }
    }
    NDBCIAgentBB = (ByteBuffer)writeList.get(0);
  }

  /**
   * Allocates one direct buffer of dataBufferSize bytes. OutOfMemoryError is an Error rather than
   * an Exception, so it needs its own catch to return null.
   */
  private static ByteBuffer allocate()
  {
    try
    {
      ByteBuffer bb = ByteBuffer.allocateDirect(dataBufferSize);
      bb.clear();
      numberofAllocateBuffers += 1;
      return bb;
    }

    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "allocate", "Exception Occured: ", e);
      return null;
    }
    catch(OutOfMemoryError oom)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "allocate", "Out of memory: " + oom);
      return null;
    }
  }

  /**
   * Encodes with the shared UTF-8 encoder; returns null when encoding fails.
   */
  private ByteBuffer stringToBB(String dataLine)
  {
    try
    {
     return encoder.encode(CharBuffer.wrap(dataLine));
    }

    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "stringToBB", "Exception Occured: ", e);
      return null;
    }
  }

  /**
   * Decodes the bytes from position to limit as UTF-8, then restores the position, because
   * decoding consumes the buffer; malformed input gives an empty string.
   */
  public String ByteBufferToString( ByteBuffer buffer) 
  {
    String  data = "";
    try 
    {
      int old_position = buffer.position();
      data = decoder.decode(buffer).toString();
    // reset buffer's position to its original so it is not altered:
      buffer.position(old_position);  
      return data;
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Keeps trying to open the data channel until it succeeds, a stop is requested, or
   * Server.retryForDataConn is false, waiting up to a minute between attempts. Returns true only
   * when the channel is connected and the start line has been sent.
   */
  private boolean startNDCollectorCommunication()
  {
    try
    {
      boolean connectPossible = false;

      do
      {
        // Checked on each attempt, so clearing this flag elsewhere ends the retries.
        if(!Server.retryForDataConn)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: startNDCollectorCommunication() - Returning without connecting to NDCollector as no test is running.");
          return false;
        }
        if (getToStopThread()) 
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: startNDCollectorCommunication() - BCI Data thread is to be stopped");
          closeSocket();
          setToStopThread(false);
          return false;
        }
        if (startDataChannel())
        {
          connectPossible = true;
          break;
        }
        // Close whatever the failed attempt opened before waiting.
        closeSocket();
  
      } while(!waitOneMinuteOrTillStopNotification());
   
      // Reached when the wait ended early, either on a stop request or on an exception.
      if(!connectPossible)
       return false;

      return true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "startNDCollectorCommunication", "Exception in startNDCollectorCommunication()", e);
      return false;
    }
  }

  /**
   * Sleeps in one-second steps for up to 60 seconds, checking the stop flag at each step so a stop
   * takes effect within about a second. Returns true when the caller should give up: on a stop
   * request, after closing the socket and clearing the flag, or on an unexpected exception.
   */
  private boolean waitOneMinuteOrTillStopNotification()
  {
    try
    {
      // Sleep for up to one minute, returning early if the thread is to be stopped
      for(int i = 0; i < 60; i++) 
      {
        try { Thread.sleep(1 * 1000); } catch(Exception se) {}
        if (getToStopThread())
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: waitOneMinuteOrTillStopNotification() - BCI Data thread is to be stopped");
          closeSocket();
          setToStopThread(false);
          return true;
        }
      }

      return false;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "waitOneMinuteOrTillStopNotification", "Exception in startNDCollectorCommunication()", ex);
      return true;
    }
  }

  /**
   * Stop check for the run loop: before closing, flushData tries for up to about 10 seconds to
   * send what is still queued.
   */
  private boolean checkAndStopThread()
  {
    if(getToStopThread())
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: BCI Data thread is to be stopped");
      flushData();
      closeSocket();
      setToStopThread(false);
      return true;
    }

    return false;
  }

  // This is called only when sending of data is returning failure
  private boolean reconnectToNDCollector()
  {
    // Used after a failed send: closes the broken channel, waits a minute unless stopped, then
    // retries through startNDCollectorCommunication. Returns false, and run then exits, if no test
    // is running, a stop is requested, or no connection can be made.
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: reconnectToNDCollector() - Starting reconnection to recover from socket error");

      if(!Server.retryForDataConn)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: reconnectToNDCollector() - Returning without connecting to NDCollector as no test is running.");
        return false;
      }

      closeSocket();

      if (getToStopThread())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: reconnectToNDCollector() - BCI Data thread is to be stopped");
        setToStopThread(false);
        return false;
      }

      // start with a wait of one minute before reconnecting
      if(waitOneMinuteOrTillStopNotification())
       return false;

      if(!startNDCollectorCommunication())
        return false;
      else
       return true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "startNDCollectorCommunication", "Exception in reconnectToNDCollector()", e);
      return false;
    }
  }


  // returns true only if socket is open and message is sent
  public boolean startDataChannel( )
  {
    // Order matters: the connect, the handshake and the response read run in blocking mode. Only
    // then is the channel made non-blocking and registered, so processData's writes return 0
    // instead of waiting when the socket is full. On a false return the channel may still be open
    // and assigned; startNDCollectorCommunication then calls closeSocket.
    try
    {
      if ((NDCollectorChannel = connectToNDCollector()) == null)
       return false;

      if (!sendNDDataMsgToNDCollector())
       return false;

      //Recieve msg from NDC
      recieveResponseMessageFromNDCollector();

      selector = Selector.open();
      NDCollectorChannel.configureBlocking(false);
      NDCollectorChannel.register(selector, SelectionKey.OP_READ);

      connectionClosed = false;
      return true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "startNDCollectorCommunication", "Error in making connection", e);
      return false;
    }
  }

  /**
   * Thread body: connect first, then on each pass check for a stop, send what is queued, sleep
   * flushInterval, and queue the partly filled buffer so data is not held until a buffer fills. A
   * negative send result triggers a reconnect, and the thread ends if that fails. If the first
   * connection cannot be made, run returns without entering the loop.
   */
  public void run()
  {
    dispatcherThread = Thread.currentThread();
    try
    {
      if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDDataDispatcher", "startDataChannel", "NDDataDispatcher: thread starts. Flush interval = " + flushInterval + " ms");

      if(startNDCollectorCommunication())
      {
        boolean socketInOpWriteMode = false;
      
        for ( ; ; )
        {
          if(checkAndStopThread()) break;

          int returnValue = processData();
          // Result 1 (socket full) also takes this branch, so the next attempt comes one
          // flushInterval later.
          if (returnValue >= 0)
          {
            try { Thread.sleep(flushInterval); } catch (Exception se) {}
            // Partial data is queued after the sleep, so records added during the sleep go out on
            // the next pass.
            movePartialToReadList();
          }
          else
           if(!reconnectToNDCollector())
            break;

          // Send heart beat when the heart beat count expires
          if( 0 < NDSys.getNdcBciDataConnectionHeartBeat() )
          {
            if( NDSys.bciTraceLevel > 4 )  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: heartBeatExpiryCnt + " + heartBeatExpiryCnt); 

            // The countdown is in loop passes, not time: with a heartbeat count of 50 and a
            // flushInterval of 100, a newline is queued about every 50 passes, roughly 5 seconds
            // or more apart.
            heartBeatExpiryCnt--;
            if(heartBeatExpiryCnt <= 0) 
            { 
              // The heartbeat goes through dumpData, so it is dropped like any other record when
              // the pool is full.
              dumpData(heartBeatArr, heartBeatArrLength); 

              heartBeatExpiryCnt = NDSys.getNdcBciDataConnectionHeartBeat();
            }
          }
        }

        if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: thread ends. toStopThread = " + toStopThread + ", writeListSize = " + writeList.size() + ", readListSize = " + readList.size() + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending) + ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", bytesPending = " + bytesPending + ", discardMsgCount = " + discardCount);
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "run", "NDDataDispatcher exception in run()", e);
    }
  }

  //================================= End of Bufer Mgmt ================================================================================================================

  public static void main(String[] args)
  {
    // Stand-alone driver: takes the collector address and port from the first two arguments,
    // starts a dispatcher thread and queues records without end. Missing or invalid arguments
    // throw, and the outer catch prints the exception.
    try {
    String ndCollectorIP = "127.0.0.1";       
    int ndCollectorPort = 7892;            

    ndCollectorIP = args[0];
    ndCollectorPort = Integer.parseInt(args[1]);
    String strStartMsg = "nd_data_msg_req:appName=JVM11;appID=0;ndAppServerID=0;ndAppServerHost=192.168.1.97;tierName=T1;tierID=0;NDCollectorIP=192.168.1.98;NDCollectorPort=8253;testIdx=2154;\n";

    NDDataDispatcher nddd = new NDDataDispatcher();
    nddd.init(ndCollectorIP, ndCollectorPort, strStartMsg);

    Thread ndThread = new Thread(nddd);
    ndThread.start();

    int count = 0;
    for ( ; ; )
    {
      count++;
      StringBuilder sb = new StringBuilder();
      sb.setLength(0);
      // Alternating short and long records makes buffers fill at uneven offsets, so some records
      // are split across buffers.
      if (count % 2 == 0)
        sb.append(count + ",1111,111,111,11,11,11,1ffffffssffffffffffffffffffffffffffffffffffffffffffffffffffffffff" + "\n");
      else
        sb.append(count + ",1111,111,111,11,11,11,1" + "\n");
      int len = sb.length();

      byte byteRecord[] = new byte[len];
      // Casting each char to a byte keeps only its low 8 bits, which reproduces these records
      // exactly because they are plain ASCII.
      for(int i = 0; i < len; i++)
       byteRecord[i] = (byte)sb.charAt(i);

      Thread.sleep(1);

       dumpData(byteRecord, len);

      // Every 20000 records, stop for 20 seconds, giving the sender time with no new records.
      if(count % 20000 == 0) Thread.sleep(20 * 1000);
    }
  }
  catch(Exception e) {
     e.printStackTrace(); }
  }
}
