/*
 * Collects application log records from many threads into a pool of direct byte buffers and
 * streams them over one TCP connection to a collector on a background thread. Producer calls to
 * dumpLoggingEvent format a comma-separated, newline-ended record and copy it into the current
 * write buffer; filled buffers move from writeList to readList, and the run loop writes readList
 * buffers to the non-blocking channel and hands them back to writeList. init must run before run
 * because it sizes and allocates the pool; run then connects, sends the start line, alternates
 * sending with sleeps of the flush interval, and waits a minute before reconnecting after a send
 * error. All buffer, list and counter state is static and shared, and the list moves in
 * moveToReadList and moveToWriteList run under the class lock. updateLogMessage separately tags a
 * logging framework's message object with topology and flowpath data.
 */
package com.dorrerio.ndutils.logs;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.backend.NDBackendMonitor;

import java.lang.reflect.Field;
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

public class NDAppLogHandler implements Runnable 
{
	/**
	 * Shared UTF-8 objects: the charset encodes each log record, the encoder builds the start line
	 * sent on connect, and the decoder turns collector replies into text.
	 */
	public static Charset charset = Charset.forName("UTF-8");
	public static CharsetEncoder encoder = charset.newEncoder();
	public static CharsetDecoder decoder = charset.newDecoder();
	
	/**
	 * Static, so one connection serves every instance; the channel is null until startDataChannel
	 * succeeds and again after closeSocket, and dumpLoggingEvent drops records while it is null.
	 */
	private static Selector selector = null;
	private static SocketChannel NDCollectorChannel = null;
	private String NDCollectorHostIP;
	private int NDCollectorPort;
	/**
	 * Pool size; init replaces it with NDSys.getDataBuffMaxCount(), and allocateBuffers tops the
	 * pool up to this many buffers.
	 */
	public static int maxBuffers = 100;
	/**
	 * Capacity in bytes of each pool buffer, replaced in init; with the defaults the pool holds
	 * 100 buffers of 102400 bytes of direct memory.
	 */
	private static int dataBufferSize = 100 * 1024;
	/**
	 * Scratch buffer of 4096 bytes used only on the handler thread, for the start line and for
	 * replies; a longer start line makes the put throw and sendNDDataMsgToNDCollector return
	 * false.
	 */
	private static ByteBuffer ndMsgBuffer = ByteBuffer.allocateDirect(4096);
	/**
	 * Buffer producers are filling; when not null it is always the head of writeList, and null
	 * means every buffer is queued for sending, so new records are refused.
	 */
	private static ByteBuffer NDBCIAgentBB = null;
	/**
	 * Head of readList, the buffer the handler thread is sending, or null when nothing is queued.
	 */
	private static ByteBuffer NDCollectorBB = null;
	/**
	 * Buffers that are empty or being filled, in fill order; each pool buffer sits in exactly one
	 * of the two lists.
	 */
	private static ArrayList writeList = new ArrayList();
	/**
	 * Flipped buffers waiting to be written to the socket, oldest first.
	 */
	private static ArrayList readList = new ArrayList();
	/**
	 * Bytes written to the socket so far; updated with bytesPending under the class lock.
	 */
	private static long totalSentToNDCBytes = 0;
	/**
	 * Records refused for lack of buffer space; used to throttle the warning in dumpData.
	 */
	private static int discardCount = 0;
	/**
	 * Bytes accepted into buffers but not yet written to the socket.
	 */
	private static int bytesPending = 0;
  public static String className = "NDAppLogHandler";
	
	/**
	 * Set from another thread to ask the handler thread to stop; each stop path clears it again
	 * after acting on it.
	 */
	private static boolean toStopThread = false;
	public static boolean getToStopThread()
	{
		return toStopThread;
	}
	public static void setToStopThread(boolean toStopThread)
	{
		NDAppLogHandler.toStopThread = toStopThread;
	}
	/**
	 * Text sent once on every new connection before any log data.
	 */
	private String NDDataComStartLine = "";
	private static int debugLevel = 0;
	/**
	 * Count of successful allocate calls, reported only in trace output.
	 */
	private static int numberofAllocateBuffers;
	// Flush interval (milliseconds)
	private static int flushInterval = 100;
	// Sleep interval (milliseconds)
	private long sleepInterval = 100;
	/**
	 * True after closeSocket closed the channel, false again once startDataChannel connects.
	 */
	public static boolean connectionClosed = false;
	private static int sleepCount = 0;
	/**
	 * Pieces of the " [TOPO:...]" and " [FP:...]" tags built by updateLogMessage;
	 * OPEN_BRACES_TOPO_CONST detects a message that is already tagged.
	 */
	public static final String OPEN_SQR_BRACES = "[";
	public static final String CLOSE_SQR_BRACES = "]";
	public static final String SPACE = " ";
	public static final String COLON = ":";
	public static final String FP_CONST = "FP";
	public static final String TOPO_CONST = "TOPO";
	public static final String OPEN_BRACES_TOPO_CONST = "[TOPO";
	/**
	 * Set by run to the thread executing it, so isRunning can report whether that thread is alive;
	 * volatile so other threads see the assignment.
	 */
	private static volatile Thread handlerThread = null;
	public static boolean isRunning()
	{
		// Read once into a local so the null check and isAlive use the same thread even if run
		// replaces the field in between.
		Thread t = handlerThread;
		return t != null && t.isAlive();
	}
	/**
	 * Stores connection settings and resets all shared static state before the handler thread
	 * starts; run needs the filled writeList and NDBCIAgentBB this leaves behind. Synchronized
	 * only on this instance, while the state it resets is static.
	 */
	public synchronized void init(String NDCollectorIP, int NDCollectorPort, String sLine) {
		NDCollectorHostIP = NDCollectorIP;
		this.NDCollectorPort = NDCollectorPort;
		NDDataComStartLine = sLine;
		maxBuffers = NDSys.getDataBuffMaxCount();
		dataBufferSize = NDSys.getDataBufferMaxSize();
		flushInterval = NDSys.getDataFlushInterval(); // milliseconds
		// Intervals below 100 ms are raised, e.g. a configured 20 gives 100 ms between send
		// rounds.
		if (flushInterval < 100)
			flushInterval = 100;

		// Buffers and channel are forgotten first so allocateBuffers rebuilds the pool from the
		// lists and sets NDBCIAgentBB to the head of writeList again.
		NDBCIAgentBB = null;
		NDCollectorBB = null;
		selector = null;
		NDCollectorChannel = null;

		toStopThread = false;
		totalSentToNDCBytes = 0;
		discardCount = 0;
		bytesPending = 0;

		allocateBuffers();
	}
	/**
	 * Called on application threads for each log event; returns without queuing unless a collector
	 * channel exists, a flowpath is active, a transaction id is set, the thread's test run matches
	 * the current one and the message is not null. Exceptions while building or queuing the record
	 * are logged, not rethrown.
	 */
	public static void dumpLoggingEvent(Object logMessage,  String threadName,
		long timeStamp, String className, String fileName, String lineNumber, 
		String methodName, String messages[], String level) {
		if (NDCollectorChannel == null) {
			if (NDSettings.ndGLCS.getAppLogTraceLevel() > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","", 
						"NDAppLogHandler: NDCollectorChannel is found null, so returning.");
			}
			return;
		}
		
		if(NDSys.getFpActive() == 0) 
		{
		  if (NDSettings.ndGLCS.getAppLogTraceLevel() > 4) 
		    {
		         NDListener.logBCITrace(Server.TestRunIDValue,"","", 
		            "NDAppLogHandler: Flowpath is 0, so returning.");
		    }
		   return;
		}
    
    if(null == NDSys.getTrxId()) {
      if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue,"","",
          "NDAppLogHandler: trxId is null, so returning.");
      }
      return;
    }

    // Records from threads tagged with another test run are dropped so they don't mix into the
    // current run.
    if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
      if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue,"","",
          "NDAppLogHandler: Current test run: "+NDSys.getCurrentTestRun()+" and local test run: "+NDSys.getThreadLocalTestRunNumber()+" does not match, so returning.");
      }
      return;
    }

    
		if (null == logMessage) {
			if (NDSettings.ndGLCS.getAppLogTraceLevel() > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","", 
						"NDAppLogHandler: log message is null. Hence returning.");
			}
			return;
		}
		
		try {
			// Builder and byte array are per thread and reused, and setLength(0) clears the
			// previous record. The first field is milliseconds since the epoch, or, with
			// Server.changeOriginalTime, seconds after subtracting Server.cavEpochDiffTime, e.g. a
			// difference of 5,500 ms gives 5.
			StringBuilder sbLogRecord = methodRecord.get();
			sbLogRecord.setLength(0);

			/**
			 * log format - epoch time,trxId,tierServerApp,timeStamp,thread name,
			 * log level,class name,method name,file name,line no,log message
			 **/
			if (Server.changeOriginalTime)
				sbLogRecord.append((System.currentTimeMillis() - Server.cavEpochDiffTime) / 1000);
			else
				sbLogRecord.append(System.currentTimeMillis()); // epoch time
			sbLogRecord.append(',');
            sbLogRecord.append(NDSys.getTrxId());
            sbLogRecord.append(',');
            sbLogRecord.append(NDSys.tierServerAppString); // tier:server:app
			sbLogRecord.append(',');
			sbLogRecord.append(timeStamp);
			sbLogRecord.append(',');
			sbLogRecord.append(threadName);
			sbLogRecord.append(',');
			sbLogRecord.append(level);
			sbLogRecord.append(',');
			sbLogRecord.append(className);
			sbLogRecord.append(',');
			sbLogRecord.append(methodName);
			sbLogRecord.append(',');
			sbLogRecord.append(fileName);
			sbLogRecord.append(',');
			sbLogRecord.append(lineNumber);
			sbLogRecord.append(',');
			// The message is HTML-escaped so commas and markup inside it do not break the field
			// layout. Extra message lines are joined with the "&#010;" entity instead of a raw
			// newline, so each record stays on one line.
			NDSys.escapeHTML(sbLogRecord, (String)logMessage);
			// Each extra line is joined with the entity, e.g. message "m" with lines "a" and "b"
			// becomes "m&#010;a&#010;b".
			if (messages != null) {
				for (int j = 0; j < messages.length; j++) {
					sbLogRecord.append("&#010;");
					NDSys.escapeHTML(sbLogRecord, messages[j]);
				}
			}
			sbLogRecord.append("\n");
			byte[] byteRecord = byteArray.get();
			// A record longer than 65,535 characters is cut to 65,535 characters plus a newline,
			// so it still ends in one.
			if (sbLogRecord.length() > byteRecord.length - 1) {
				sbLogRecord.setLength(byteRecord.length - 1);
				sbLogRecord.append("\n");
			}

            if (NDSettings.ndGLCS.getAppLogTraceLevel() > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Dumping log record: " + 
				 sbLogRecord.toString());
			}
			// The record is encoded as UTF-8 and cut to the byte array length, keeping the
			// final newline.
			byte[] encodedRecord = sbLogRecord.toString().getBytes(charset);
			// The encoded record holds at least the newline, so len is at least 1. If multi-byte
			// characters push the encoded size past 65,536, only the first 65,536 bytes are kept
			// and the last one is overwritten with a newline, e.g. 70,000 encoded bytes give len
			// 65,536.
			int len = Math.min(encodedRecord.length, byteRecord.length);
			System.arraycopy(encodedRecord, 0, byteRecord, 0, len);
			byteRecord[len - 1] = '\n';
            // dumpData copies the bytes into a shared buffer before returning, so this thread can
            // overwrite its array with the next record.
            dumpData(byteRecord, len);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogHandler", "dumpLoggingEvent", "Exception in append()",
					e);
		}
	}

	/**
	 * Logs the throwable's message followed by its stack frames as one error line, only when the
	 * trace level is above 1; nothing else happens here.
	 */
	public static void loggerReset(Throwable throwableObj){
		if (NDSys.bciTraceLevel > 1) {
		StringBuilder sb = new StringBuilder();
            StackTraceElement[] trace = throwableObj.getStackTrace();

            sb.append(throwableObj.getMessage());
            for (StackTraceElement stackTraceElement : trace)
                sb.append(stackTraceElement.toString());
            NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogHandler", "loggerReset", "Exception in getting throwable objects for log4j error " + sb.toString());
		}
	}

    /**
     * Starts at 64 K characters per thread and grows for longer records; the text is later cut to
     * fit byteArray.
     */
    private static ThreadLocal<StringBuilder> methodRecord = 
                    new ThreadLocal<StringBuilder>() {
                         @Override protected StringBuilder initialValue() {
                        	 return new StringBuilder(64*1024);
                         }
    };
    
    private static ThreadLocal<byte[]> byteArray = 
            new ThreadLocal<byte[]>() {
                 @Override protected byte[] initialValue() {
                	 return new byte[64*1024];
                 }
    };

	/**
	 * Queues len bytes for sending and returns without waiting for the network. Refusals are
	 * counted in addDataInSendBuffer and reported here only when a call fails while discardCount
	 * mod 10000 equals 1, e.g. at 1 or 10001, to keep the trace log small.
	 */
	public static void dumpData(byte[] data, int len) 
    {
      try
      {
        if(data == null || len == 0)
        {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler - data is null or zero length");
          return;
        }
        if (NDSys.bciTraceLevel > 5) {
           NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler - dumpData(): Method starts." + 
            " Data = " + new String(data, 0, len) + ", Thread ID: "+ Thread.currentThread().getId() + ", len = " + len);
        }

        int ret = addDataInSendBuffer(data, len);

       if (ret < 0 && discardCount % 10000 == 1) 
       {
         NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler - dumpData(): Warning - No space left in buffer or thread" + " is not initialized for sending data to NDCollector."
             + " Return = " + ret + ", writeListSize = " + writeList.size() + ", readListSize = " + readList.size() 
             + ", totalDumpBytes = " + totalSentToNDCBytes + ", totalSentToNDCBytes = " + (totalSentToNDCBytes - bytesPending) 
             + ", bytesPending = " + bytesPending + ", discardMsgCount = " + discardCount);
       }

        if (NDSys.bciTraceLevel > 5) 
        {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler - dumpData(): Method starts." +
           " Data = " + new String(data, 0, len) + ", Thread ID: "+ Thread.currentThread().getId() + ", len = " + len);
        }
      }
      catch(Exception e)
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler - dumpData(): Exception - " + e);
    
      }
    }
	  /**
	   * Copies a record into the current write buffer under the class lock and returns 0 on
	   * success. Negative codes: -99 when neither a write nor a read buffer exists, -2 when all
	   * buffers are queued for sending, -1 when no further buffer can take a spill, -3 when the
	   * spill does not fit, -9 on an exception.
	   */
	  public static synchronized int addDataInSendBuffer(byte[] data, int bytesToWrite) {
      if (null == NDBCIAgentBB) {
        discardCount++;
        if (null == NDCollectorBB) 
          return (-99);
        return (-2);
      }
      try 
      {
        // The record fits; a buffer filled exactly to its limit is queued at once so the next
        // record starts in a fresh buffer.
        if (bytesToWrite <= NDBCIAgentBB.remaining()) 
        {
          NDBCIAgentBB.put(data, 0, bytesToWrite);

          bytesPending += bytesToWrite;

          if (NDBCIAgentBB.remaining() == 0) {
            moveToReadList();

          }
          return 0;
        }
        // The record is split across the current buffer and the next, which needs two buffers in
        // writeList: the current head and one to take over after moveToReadList. With 100 bytes
        // left and a 300-byte record, 100 bytes complete the current buffer, which is queued, and
        // 200 go to the new head at offset 100 of data.
        if (writeList.size() > 1) 
        {
          bytesPending += bytesToWrite;

          int remainSize = NDBCIAgentBB.remaining();
          NDBCIAgentBB.put(data, 0, remainSize);
          moveToReadList();
          bytesToWrite -= remainSize;

          // The rest is larger than a whole buffer: the part already written stays queued and only
          // the unwritten rest is taken back out of bytesPending.
          if (bytesToWrite > NDBCIAgentBB.remaining()) 
          {
            bytesPending -= bytesToWrite;
            return (-3);
          }

          NDBCIAgentBB.put(data, remainSize, bytesToWrite);
          return 0;
        }

        // Only one write buffer is left and it lacks room, so the record is dropped rather than
        // making the caller wait.
        discardCount++;
        return (-1);
      } catch (Exception er) 
      {
        logBufferInfoAtErrorLog(NDBCIAgentBB, "Buffer info at the time of exception");
      }

      return (-9);
    }
      /**
       * Opens a blocking connection to the configured host and port; returns the connected
       * channel, or null after closing the partly opened channel on any failure.
       */
      private SocketChannel connectToNDCollector()
	{
		SocketChannel sChannel = null;
		try
		{
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + 
      "Making data connection to NDCollector at IP = " + NDCollectorHostIP + ", Port = " + NDCollectorPort);
			sChannel = SocketChannel.open();
			SocketAddress socketAddress = new InetSocketAddress(NDCollectorHostIP, NDCollectorPort);
			sChannel.socket().setSoTimeout(30*1000);
				sChannel.connect(socketAddress);
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + 
              "Data connection created successfully with NDCollector. Connection = " + sChannel.toString());
			return sChannel;
		}
		catch(Exception e)
		{
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + 
            "Error in making connection to NDCollector at IP = " + NDCollectorHostIP + ", Port = " + NDCollectorPort + ". Exception = " + e);
			try { if(sChannel != null) sChannel.close(); } catch(Exception ce) {}
		}
		return null;
	}
	/**
	 * The channel is still blocking here, since startDataChannel switches it to non-blocking only
	 * later, so one write sends the whole start line. Returns false if encoding, the put or the
	 * write throws.
	 */
	private boolean sendNDDataMsgToNDCollector()
	{
		try
		{
			NDListener.logBCITrace(Server.TestRunIDValue,"",NDDataComStartLine, "");
			ndMsgBuffer.clear();
			ndMsgBuffer.put(stringToBB(NDDataComStartLine));
			ndMsgBuffer.flip();
			NDCollectorChannel.write(ndMsgBuffer);
			NDListener.logBCITrace(Server.TestRunIDValue,"",NDDataComStartLine,"");
			return true;
		}
		catch(Exception e)
		{
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + "Exception in sending messsage to NDCollector at IP = " + NDCollectorHostIP + ", Port = " + NDCollectorPort + ". Exception = " + e);
		}
		return false;
	}
	/**
	 * Waits two seconds for the collector to answer, then reads once into ndMsgBuffer and logs the
	 * text; returns false on end of stream or any exception, and startDataChannel ignores the
	 * result.
	 */
	private boolean recieveResponseMessageFromNDCollector()
	{
		try
		{
			try
			{
				Thread.sleep(2*1000);
			}catch(Exception se){};
			NDCollectorChannel.socket().setSoTimeout(10*1000);
			String response;
			ndMsgBuffer.clear();
			int numBytesRead = NDCollectorChannel.read(ndMsgBuffer);
		    if (numBytesRead < 0) {
		    	NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Error in reading response from NDC. Connection might be closed.");
		        return false;
		    }
			ndMsgBuffer.flip();
		    response = ByteBufferToString(ndMsgBuffer);
			if(!"".equals(response)) {
			    NDListener.logBCITrace(Server.TestRunIDValue,response,"","");
			} else {
			    NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Empty message recieved from NDC. Ignored");
			}
			return true;
		}
		catch(Exception ex)
		{
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Info - No Response recieved from NDCollector. Continuing as this is not required.");
			return false;
		}
	}
	/**
	 * Used when stopping: queues the partly filled write buffer, then calls processData up to 100
	 * times with 100 ms sleeps while it reports more data, so at most about ten seconds. A return
	 * of 0 or a negative value ends the loop at once.
	 */
	private static void flushData() {
		NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- Flushing BCI data if any ...");
		movePartialToReadList();

		// Make 10 sec wait. Sleep is done 100 times with intermediate interval of 0.1 sec for flush.
		int maxLoopCount = 100;
		int sleepTime = 100;
		int ret, i = 0;
		while (i < maxLoopCount) {
			if ((ret = processData()) > 0) { // More data to be flushed
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) { }
				i++;
			} else {
				if (ret < 0) {
					NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- Error in Flushing of BCI data");
				}
				break;
			}
		}
		if (i == maxLoopCount) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- Flushing of BCI data is not complete in "+
					sleepTime * maxLoopCount / 1000 + " seconds");

			// No need to call close socket here. It will be called when agent will 
			// stop the thread
		} else {
			// Integer division rounds down, e.g. i = 3 reports 400 / 1000 = 0 seconds.
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- Flushing of data completed in " + 
					(i + 1) * sleepTime / 1000 + " seconds");
		}
	}

	/**
	 * Closes channel and selector if present and sets both fields to null, so dumpLoggingEvent
	 * drops records until a new connection exists; errors are logged, not thrown.
	 */
	private static void closeSocket() 
	{
		try {
			if (NDCollectorChannel != null) 
			{
				NDCollectorChannel.close();
				if (!NDCollectorChannel.isOpen()) {
					NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + 
							"BCI Data Connection closed successfully. Socket Address:- " + NDCollectorChannel.socket().toString());
					connectionClosed = true;
				} else {
					NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " +
							"BCI Data Connection Could not closed successfully. Socket Address:- " + NDCollectorChannel.socket().toString());
				}
				NDCollectorChannel = null;
			}
			if (selector != null) {
				selector.close();
				selector = null;
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "","","NDAppLogHandler: Exception in closeSocket()",e);
		}
	}

	/**
	 * One-line summary of the buffer's position, limit and remaining bytes plus the global sent
	 * and pending byte counters.
	 */
	private static String getBufferInfo(ByteBuffer bb)
	{
		if (bb == null) return "Buffer is null";
		return "ClassVariables :"
		+ "BufferInfo: bufferPosition: " + bb.position()
		+ ", limit: " + bb.limit()
		+ ", remaining: " + bb.remaining()
		+ ", totalSentToNDCBytes = " + totalSentToNDCBytes
		+ ", PendingBytes = " + bytesPending;
	}
	
	private static void logBufferInfo(ByteBuffer bb, String msg)
	{
		NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: " + msg + ", " + getBufferInfo(bb));
	}

	/**
	 * Writes to the trace log exactly as logBufferInfo does.
	 */
	private static void logBufferInfoAtErrorLog(ByteBuffer bb, String msg)
	{
		NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: " + msg + ", " + getBufferInfo(bb));
	}

	private static void logReadWriteInfo(String methodName, String msg,
			ByteBuffer bb, long numBytes) 
	{
		NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: " + "ReadWriteInfo: " + msg + " = " 
				+ numBytes + ". " + getBufferInfo(bb));
	}
	
	/* Return 0 - success; -ve - error; more than zero more data to be flushed */
	private static int processData() {
		// Runs on the handler thread: writes each buffer in readList to the non-blocking channel
		// until nothing remains in it, returns it to writeList, and repeats while buffers are
		// queued. Returns 0 when none are left, 1 when the socket accepted no bytes, and -1 on a
		// negative write count or any exception, such as a closed channel.
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","", " NDAppLogHandler:- processData() starts");
		}
		try {
			// NDCollectorBB is used here without the lock; producers only set it while it is null
			// and only this thread clears it, so it stays valid once isAvailableReadBuffer returns
			// true.
			while (isAvailableReadBuffer()) 
			{
				while (NDCollectorBB.remaining() > 0) {
					if (NDSys.bciTraceLevel > 4) {
						NDListener.logBCITrace(Server.TestRunIDValue,"","", 
								" NDAppLogHandler:- processData() - Sending Data to ND Controller of size = " + NDCollectorBB.remaining());
					}
					sleepCount = 0;
					int bytesWritten = NDCollectorChannel.write(NDCollectorBB);
					if (NDSys.bciTraceLevel > 4) {
						NDListener.logBCITrace(Server.TestRunIDValue,"","", 
								" NDAppLogHandler:- processData() - Number of Bytes To written = " + bytesWritten);
					}
					// A zero write means the socket send buffer is full; the buffer keeps its
					// position, so the next call resumes where this one stopped.
					if (bytesWritten == 0) 
					{
						return 1; // More data is yet to write
					}
					if (bytesWritten < 0) {
						return -1;
					}
					// Producers change these counters in addDataInSendBuffer, so the update uses
					// the same class lock.
					synchronized (NDAppLogHandler.class) {
						totalSentToNDCBytes += bytesWritten;
						bytesPending -= bytesWritten;
					}
				}
				moveToWriteList(); // Successfully written data on socket. Move the buffer
			}
		} catch (Exception e) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- Exception sending data to ND Collector. Exception = " + e);
			logBufferInfoAtErrorLog(NDCollectorBB, "Exception sending data to ND Collector" + e + "\n");
			return -1;
		}
		return 0;
	}

    /**
     * Reads whatever the collector sent on a selected key and logs it as text. Returns true for
     * keys of other channels and after a read, false when the read returns -1 (end of stream) or
     * throws.
     */
    private boolean handleReadableEvents(SelectionKey selKey){
    int numBytesRead;
    SocketChannel sChannel;
	try {
		sChannel=(SocketChannel)selKey.channel();
		if(!sChannel.equals(NDCollectorChannel)) {
		return true;
	}
	ndMsgBuffer.clear();
	numBytesRead=NDCollectorChannel.read(ndMsgBuffer);
	if(numBytesRead>=0){
		ndMsgBuffer.flip();
		NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Message from ND Collector:" + ByteBufferToString(ndMsgBuffer));
		return true;
	}
} catch (Exception e) {
  NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler:- Exception in reading data from ND Collector. Exception = ", e);
  NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: NDAppLogHandler:- Exception in reading data from ND Collector.", e);
	}
		return false;
	}
	
	/**
	 * Formats a count with grouping separators, e.g. 1234567 becomes "1,234,567" in an English
	 * locale.
	 */
	public static String ShowFormattedValue(long value) {
        return changeFormat(value, "###,###,###,###,###");
    }
    public static String changeFormat(long val, String fmt) {
        DecimalFormat frmt = new DecimalFormat(fmt);
        return frmt.format(val);
    }
	/**
	 * Called after each flush interval and before the final flush, so records in a partly filled
	 * buffer are sent without waiting for it to fill; an empty buffer stays where it is.
	 */
	private static synchronized void movePartialToReadList() {
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","", " NDAppLogHandler:- movePartialToReadList() - Method starts");
		}
		// NDBCIAgentBB can be null when no write buffer is available
		if (null != NDBCIAgentBB && NDBCIAgentBB.position() > 0) {
			moveToReadList();
		}
	}
	/**
	 * Moves the current write buffer to the read list and takes the next buffer of the write list for writing.
	 * If no read buffer is set yet, the first buffer of the read list becomes the read buffer.
	 * @return true if another write buffer is available, false otherwise
	 */
	private static synchronized boolean moveToReadList() 
	{
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","", " NDAppLogHandler:- moveToReadList() - Method starts");
		}
		// Move from write list to read list
		int readListSize = readList.size();
		int writeListSize = writeList.size();
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","", " NDAppLogHandler:- moveToReadList() - " + 
					"writeListSize = " + writeListSize + ", readListSize = " + readListSize);
		}
		
		if (writeListSize == 0) {
			return false;
		}
		
		// flip sets the limit to the bytes written and the position to 0, so processData sends
		// exactly the bytes put. The buffer being queued is the head of writeList, which is why
		// index 0 is removed next.
		NDBCIAgentBB.flip();
		readList.add(readListSize, NDBCIAgentBB);
		
		writeList.remove(0);
		writeListSize = writeList.size(); // Update the write size
		
		if (NDCollectorBB == null) {
			// First buffer moved to read list
			NDCollectorBB = (ByteBuffer) readList.get(0);
		}
		// When the last write buffer is queued, NDBCIAgentBB becomes null and producers get -2
		// until moveToWriteList hands a buffer back.
		if (writeListSize == 0) {
			NDBCIAgentBB = null;
			return false;
		}
		NDBCIAgentBB = (ByteBuffer) writeList.get(0);
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + "moveToReadList(): readListSize = " + readListSize + "  writeListSize " + writeListSize);
		}
		return true;
	}

	/**
	 * Called by processData once NDCollectorBB is fully written: takes it off the front of
	 * readList, clears it, appends it to writeList, points NDCollectorBB at the next queued buffer
	 * or null, and gives the returned buffer to producers if writing had stopped for lack of
	 * buffers.
	 */
	private static synchronized boolean moveToWriteList() 
	{
		int readListSize = readList.size();
		int writeListSize = writeList.size();
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler:- " + "moveToWriteList(): Method starts. " + 
					"readListSize = " + readListSize + ", writeListSize = " + writeListSize);
		}		
		// Move from read list to write list
		if (readListSize > 0) {
			ByteBuffer bb = (ByteBuffer)readList.remove(0);
			bb.clear();
			writeList.add(writeListSize, bb);
			
			if (readList.size() > 0) {
				NDCollectorBB = (ByteBuffer) readList.get(0);
			} else {
				NDCollectorBB = null;
			}
			if (NDBCIAgentBB == null) { // writing was halted			
				NDBCIAgentBB = (ByteBuffer) writeList.get(0);
			}
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + "move to read list: readListSize = " + readListSize + 
						"  writeListSize " + writeListSize);
			}
			return true;
		}
		NDCollectorBB = null;
		return false;
	}
	/**
	 * Reports whether a buffer is queued for sending; synchronized so it sees the value producers
	 * set in moveToReadList.
	 */
	public static synchronized boolean isAvailableReadBuffer() 
	{
		if (NDCollectorBB == null) 
		{
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + "isAvailableReadBuffer(): Method starts. NDCollectorBB is null");
			}
			return false;
		}
		if (NDSys.bciTraceLevel > 4) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler:- " + "isAvailableReadBuffer(): Method starts. NDCollectorBB is not null");
		}
		return true;
	}
	/**
	 * Tops the pool up with new direct buffers until it holds maxBuffers, e.g. 100 allocations on
	 * first start with the default; a failed allocation is logged and leaves the pool smaller.
	 * Every buffer, including any still in readList, is then moved to writeList and cleared, so
	 * unsent data from an earlier run is discarded, and NDBCIAgentBB becomes the first buffer.
	 */
	private static void allocateBuffers() {
		if (debugLevel >= 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: method called.");

		int curBuffers = writeList.size() + readList.size(); // Will be zero at start

		if (curBuffers < maxBuffers) {
			for (int i = 0; i < (maxBuffers - curBuffers); i++) {
				NDBCIAgentBB = allocate();
				if (NDBCIAgentBB == null) {
					NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler: Unable to allocate remaining buffer due to no more memory available"+i);
				} else {
					writeList.add(NDBCIAgentBB);
				}
			}
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler:- " + "allocateBuffers: totalBuffer = " + maxBuffers 
			  + ", BufSize = " + dataBufferSize + ", readListSize = " + readList.size() + ",  writeListSize " + writeList.size());
		}

		// Move any pending read buffers back to the write list
		if (readList.size() > 0) {
			for (Iterator itr = readList.iterator(); itr.hasNext();) {
				ByteBuffer bb = (ByteBuffer) itr.next();
				writeList.add(writeList.size(), bb);
				itr.remove();
			}
		}

		if (writeList.size() > 0) {
			for (Iterator itr = writeList.iterator(); itr.hasNext();) {
				ByteBuffer bb = (ByteBuffer) itr.next();
				bb.clear();
			}
		}

		NDBCIAgentBB = (ByteBuffer) writeList.get(0);
	}

	// Allocate a new buffer in direct memory
	private static ByteBuffer allocate() {
		// Returns a new direct buffer of dataBufferSize bytes, or null when allocation throws or
		// runs out of memory.
		if (debugLevel >= 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler: method called. Number of buffers allocated till now is " + numberofAllocateBuffers);
		ByteBuffer bb;
		try {
			bb = ByteBuffer.allocateDirect(dataBufferSize);
			bb.clear();
			numberofAllocateBuffers++;
			return bb;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: Exception Occured: ", e);
		} catch (OutOfMemoryError oom) {
			NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: Exception Occured: " + oom);
		}
		return null;
	}
	/**
	 * Encodes with the shared UTF-8 encoder and returns null on failure, which makes the put in
	 * sendNDDataMsgToNDCollector throw so that method returns false.
	 */
	private ByteBuffer stringToBB(String dataLine) {
		if (debugLevel > 0)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler: Method Called. ");
		try {
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler: converted the string = " + dataLine + " to Bytebuffer.");
			return encoder.encode(CharBuffer.wrap(dataLine));
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: Exception Occured: ", e);
		}
		return null;
	}public String ByteBufferToString(ByteBuffer buffer) {
		// Decodes the bytes from position to limit, then restores the position so the same bytes
		// can still be read; returns an empty string if decoding fails.
		if (debugLevel > 0)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler: Method Called. ");
		String data = "";
		try {
			int old_position = buffer.position();
			data = decoder.decode(buffer).toString();
			buffer.position(old_position);
			return data;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Retries until startDataChannel succeeds (true) or a stop is requested (false, with the
	 * socket closed and the stop flag cleared). After each failed attempt the socket is closed and
	 * the thread waits 60 seconds in one-second steps, checking the flag each second so a stop is
	 * seen within about a second.
	 */
	private boolean startNDCollectorCommunication() 
	{
		try 
		{
			while (true == true)
			{
				// Check if we need to stop the thread
				if (getToStopThread()) 
				{
					NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDAppLogHandler: startNDCollectorCommunication() - " +
							"BCI Data thread is to be stopped");
					closeSocket();
					setToStopThread(false);
					return false;
				}

				boolean success = startDataChannel();
				if (success) {
					return true;
				}

				closeSocket();
				for (int i = 0; i < 60; i++) {
					try {
						Thread.sleep(1000);
					} catch (Exception se) {
					}

					// Check if we need to stop the thread
					if (getToStopThread()) {
						NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: startNDCollectorCommunication() - " +
								"BCI Data thread is to be stopped");
						closeSocket();
						setToStopThread(false);
						return false;
					}
				}
			}
		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: Exception in startNDCollectorCommunication()",e);
		}
		return false;
	}

	/**
	 * Checked at the top of each run round; on a stop request it sends what it can within about
	 * ten seconds, closes the socket, clears the flag and returns true so run ends.
	 */
	private boolean checkAndStopThread() {
		if (getToStopThread()) {
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: BCI Data thread is to be stopped");
			flushData();
			closeSocket();
			setToStopThread(false);
			return true;
		}
		return false;
	}

	/**
	 * Recovery after a send error: closes the socket, waits a full 60 seconds that the stop flag
	 * does not cut short, then enters the connect-retry loop. Returns false when stopped, which
	 * ends run.
	 */
	private boolean reconnectToNDCollector() {
		try {
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: " +
					"reconnectToNDCollector() - Starting reconnection to recover from socket error");
			closeSocket();
			// Check if we need to stop the thread
			if (getToStopThread()) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: " +
						"reconnectToNDCollector() - BCI Data thread is to be stopped");
				setToStopThread(false);
				return false;
			}

			try {
				Thread.sleep(60 * 1000);
			} catch(Exception se){ }

			return startNDCollectorCommunication();
		} catch(Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: " + "Exception in reconnectToNDCollector()", e);
		}
		return false;
	}

	/**
	 * Connects, sends the start line and reads the reply while the channel is blocking, then makes
	 * it non-blocking so writes in processData return at once, and registers it for reads.
	 * NDCollectorChannel is assigned first, so producers start queuing as soon as a connection
	 * exists; after a later failure it stays set until the caller's closeSocket.
	 */
	public boolean startDataChannel(){
		try {
			if ((NDCollectorChannel = connectToNDCollector()) == null) {
				return false;
			}
			
			if (!sendNDDataMsgToNDCollector()) {
				return false;
			} 
			
			recieveResponseMessageFromNDCollector();
		
			if (debugLevel > 0) {
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Making the NDCollectorChannel into Nonblocking mode");
			}
			selector = Selector.open();
			NDCollectorChannel.configureBlocking(false);
			NDCollectorChannel.register(selector,SelectionKey.OP_READ);
			connectionClosed = false;
			return true;
		} 
		catch (Exception e)
		{
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: Error in making connection");
		}
		return false;
	}
	/**
	 * processData() returns 0 when all data is sent, 1 when more data is pending and -1 on error.
	 * On 0 or 1 the thread waits for the flush interval; on -1 it reconnects after 60 sec.
	 */
	public void run() 
	{
		// Body of the handler thread. After connecting, each round sends queued buffers, sleeps
		// flushInterval and queues the partly filled buffer, so a record waits about one flush
		// interval before it is sent. The loop ends on a stop request or when
		// reconnectToNDCollector gives up.
		boolean socketInOpWriteMode = false;
		int returnValue;
		handlerThread = Thread.currentThread();

		try 
		{
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: thread starts. " +
					"Flush interval = " + flushInterval + " ms");

			if (!startNDCollectorCommunication()) return;
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: startNDCollectorCommunication = "+true);
			while (true == true) 
			{

				if (checkAndStopThread()) 
				{
					// Log message is already logged
					break;
				}
				{
					returnValue = processData();
					if (returnValue >= 0) 
					{
						try 
						{
							Thread.sleep(flushInterval);
						}
						catch (Exception se){ 
						}

						// Check to move partial buffer to read list here 
						movePartialToReadList();
					} 
					else 
					{
						if (debugLevel > 0) {
							NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: " +
									"Trying to reconnect.");
						}

						if (!reconnectToNDCollector())
						{
							break;
						}
					}
				}
			}
            
			// totalDumpBytes here is the sum of sent and pending bytes.
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDAppLogHandler: thread ends. " + 
					"toStopThread = " + toStopThread + ", writeListSize = " + writeList.size() 
					+ ", readListSize = " + readList.size() + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending) 
					+ ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", bytesPending = " + bytesPending 
					+ ", discardMsgCount = " + discardCount);
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue,"","","NDAppLogHandler: NDAppLogHandler exception in run()",e);
		}
	}

	/**
	 * Off by default; setEnableUpdateLogsForNF turns it on only for the string "1".
	 */
	public static boolean enableUpdateLogMsgForNF = false;
	
	// Updates the message of a log appender queue entry with topology and flowpath information
	public static void updateLogMessage(Object message,Object messageObj)
	{
	    // Tags a logging framework's message object by overwriting its field named "message"
	    // through reflection; getDeclaredField finds only fields declared on the object's own
	    // class, and the resulting exception is logged. message is reassigned along the way, so
	    // "hello" becomes "hello [TOPO:run:tier:server:app]" and then gains " [FP:run:trxId:...]"
	    // after it.
	    if (!enableUpdateLogMsgForNF) return; // Return if we do not want to update log. 
		  if (Server.InstrumentationBusy)
		  {
		    if((NDSys.currentTestRun==NDSys.tlTestRunNumber.get())){
		       try{
               String Message = message+"";
               
               // Do not update log if it already has a TOPO section in it
               if (Message.indexOf(OPEN_BRACES_TOPO_CONST) != -1) return;
		       message = message + SPACE + OPEN_SQR_BRACES + TOPO_CONST + COLON + 
		               NDSys.tlTestRunNumber.get()+ COLON + NDSettings.ndBCISettings.getTierName() + 
		               COLON + NDSettings.ndBCISettings.getAppServerName() + COLON + 
		               NDSettings.ndBCISettings.getAppName() + CLOSE_SQR_BRACES;
		       Field messageField = messageObj.getClass().getDeclaredField("message"); 
               messageField.setAccessible(true);
               messageField.set(messageObj, message);
           }
           catch (Exception ex) 
           {
             NDListener.logBCIError(Server.TestRunIDValue,"Exception","updateLogMessage","Not able to update log . with topo information due to exception - ", ex);
           }
		    }
		    // The flowpath tag is added only for threads with a non-zero target depth in the
		    // current test run, and only when the complete flowpath is to be logged.
		    if((NDSys.tlTargetDepth.get()!=0) && (NDSys.currentTestRun==NDSys.tlTestRunNumber.get())){//that means its need to be logged.
		        if(!NDSys.tlLogCompleteFlowPath.get()){
		            if(NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
		            	NDListener.logBCITrace(Server.TestRunIDValue,"","","Returning with out updateLogMessage." + NDSys.tlLogCompleteFlowPath.get() + " currentTestrun="
		            +NDSys.currentTestRun+" LocalTestrun="+NDSys.tlTestRunNumber.get()+" flowpathInstanceID="+NDSys.trxId.get());
                    return;
                }
                try{
                  String nvSid = NDSys.tlNVSid.get();
                  try
                  {
                     // Parsing normalises a numeric session id, e.g. "0042" becomes "42"; a
                     // non-numeric id is kept as it was.
                     long sid = Long.parseLong(nvSid);
                  nvSid = sid + "";
                  }
                  catch (Exception e)
                  {
                    if (NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy)  
                      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while converting session Id to long", e);
                  }

                  message = message + SPACE + OPEN_SQR_BRACES + FP_CONST + COLON + NDSys.tlTestRunNumber.get() + 
					COLON + NDSys.getTrxId() + COLON + NDSys.tlFirstTierFPID.get() 
					+ COLON + NDSys.tlNdSid.get() + COLON + nvSid + COLON + NDSys.tlNVPid.get() + CLOSE_SQR_BRACES;

                    Field messageField = messageObj.getClass().getDeclaredField("message");
                    messageField.setAccessible(true);
                    messageField.set(messageObj, message);
                }
                catch (Exception ex) 
                {
                    NDListener.logBCIError(Server.TestRunIDValue,"Exception","updateLogMessage","Not able to update log message due to exception - ", ex);
                }
           }
            else
            {
                if(NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy)
                   NDListener.logBCITrace(Server.TestRunIDValue,"","","Returning updateLogMessage. LogCompleteFlowPath= "+NDSys.tlLogCompleteFlowPath.get()+", currentTestRun= "+NDSys.currentTestRun+", LocalTestRun= "+NDSys.tlTestRunNumber.get()+", flowpathInstanceID="+NDSys.trxId.get());
             }
       }
    }
	 public static boolean isEnableUpdateLogsForNF()
	    {
		 	return enableUpdateLogMsgForNF;
	    }
	    public static void setEnableUpdateLogsForNF(String enableUpdateLogsForNF) 
	    {
	    	// Only the exact string "1" enables; null, "true" or any other value disables.
	    	if ("1".equals(enableUpdateLogsForNF))
	    		enableUpdateLogMsgForNF = true;
	    	else
	    		enableUpdateLogMsgForNF = false;
	    }
}
