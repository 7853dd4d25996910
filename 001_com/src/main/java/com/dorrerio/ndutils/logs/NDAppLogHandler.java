/*
 * Formats application log events as comma-separated text lines and streams them over one TCP
 * connection to the NDCollector; it also tags log messages, logback patterns and MDC entries with
 * TOPO and FP markers. Logging threads enter through dumpLoggingEvent, which builds a record in
 * per-transaction buffers and passes its bytes to addDataInSendBuffer. A pool of direct
 * ByteBuffers cycles between writeList, whose head NDBCIAgentBB is being filled, and readList,
 * whose head NDCollectorBB is being sent; every list move runs under the class lock. After init(),
 * one thread running run() connects and sends a start line. It then repeatedly drains readList,
 * sleeps flushInterval and queues the partly filled buffer. Producers discard records whenever
 * NDCollectorChannel is null, so nothing is buffered before a connection exists or while
 * reconnecting.
 */
package com.dorrerio.ndutils.logs;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

public class NDAppLogHandler implements Runnable  {

	/**
	 * Shared UTF-8 charset; dumpLoggingEvent encodes records with it, and the encoder and decoder
	 * below convert the start line and the collector's replies.
	 */
	public static Charset charset = Charset.forName("UTF-8");
	public static CharsetEncoder encoder = charset.newEncoder();  //Used in String to Bytebuffer
	public static CharsetDecoder decoder = charset.newDecoder();  //Used in Bytebuffer to String
	/**
	 * Created in startDataChannel with the channel registered for OP_READ; closeSocket closes it
	 * and sets it back to null.
	 */
	private static Selector selector = null;
	/**
	 * The single data connection; while it is null, dumpLoggingEvent discards every record, and
	 * closeSocket sets it to null before each reconnect.
	 */
	private static SocketChannel NDCollectorChannel = null;
	private String NDCollectorHostIP;
	private int NDCollectorPort;

	/**
	 * Pool size; init replaces this default with NDSys.getDataBuffMaxCount() before allocating.
	 */
	public static int maxBuffers = 100;
	/**
	 * Capacity in bytes of each pooled buffer, replaced in init; a record can span at most two
	 * buffers, because addDataInSendBuffer moves on to the next buffer only once.
	 */
	private static int dataBufferSize = 1024*100;
	//This buffer is used to transmit meesage
	private static ByteBuffer ndMsgBuffer = ByteBuffer.allocateDirect(4096); 

	/**
	 * Current fill buffer, always writeList's first element when not null; it is null before init
	 * and whenever every pooled buffer is waiting in readList.
	 */
	private static ByteBuffer NDBCIAgentBB = null;
	/**
	 * Buffer being sent, always readList's first element and already flipped, so position to limit
	 * is the unsent part; it is null when readList is empty.
	 */
	private static ByteBuffer NDCollectorBB = null;
	/**
	 * Free or filling buffers, reused in FIFO order.
	 */
	private static ArrayList writeList = new ArrayList();
	/**
	 * Filled, flipped buffers waiting to be written to the collector, oldest first.
	 */
	private static ArrayList readList = new ArrayList();
	private static long totalSentToNDCBytes = 0; //Total number of bytes sent
	private static int discardCount = 0;  //Number of times size of data was more than buffer and no free buffer
	private static int bytesPending = 0; //bytes put in buffers but not yet sent
	public static String className = "NDAppLogHandler";
	/**
	 * Set to request shutdown; the sender thread clears it again once it acts on it, so a later
	 * run can start.
	 */
	private static boolean toStopThread = false;
	/**
	 * Pause in milliseconds between send passes in run(); init raises any configured value below
	 * 100 to 100.
	 */
	private static int flushInterval = 100;
	/**
	 * Filled by createNFTOPOMessage; it stays empty until then, so tags added before that call
	 * carry no TOPO part.
	 */
	public static String NF_TOPO_MSG = "";
	/**
	 * Prefix from createNFFPMessage; callers add the context ids and the closing bracket.
	 */
	public static String NF_FP_MSG = "";

	/**
	 * Returns quietly, tracing only above level 4, unless a collector connection exists, a
	 * flowpath is active, the thread has a transaction id, the thread-local test run matches the
	 * current one and the message is not null. The record reuses the transaction's StringBuilder
	 * and byte array, so it must be fully copied into a send buffer before the next event on that
	 * thread; dumpData does that synchronously. The className parameter hides the static field of
	 * the same name.
	 */
	public static void dumpLoggingEvent(Object logMessage, String threadName, long timeStamp, String className, String fileName, String lineNumber, String methodName, String[] messages, String level) {
		
			if(NDCollectorChannel == null)  {
				
				if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: NDCollectorChannel is found null, so returning."); 
				
				return;
			}
		
			if(NDSys.getFpActive() == 0)  {
				
				if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Flowpath is 0, so returning."); 
				
				return;
			}
		
			if(null == NDSys.getTrxId()) {
				
				if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: NDTransactionManager.getContext().trxId is null, so returning."); 
				
				return;
			}
			
			if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {

				if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Current test run: " + NDSys.getCurrentTestRun() + " and local test run: " + NDSys.getThreadLocalTestRunNumber() + " does not match, so returning."); 
				
				return;
			}
			
			if (null == logMessage) {
				
				if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: log message is null. Hence returning."); 
				
				return;
			}
			
			try {
				// Build the log record as a comma separated line
				StringBuilder sbLogRecord = NDTransactionManager.getContext().getMethodRecordHandler();

				// Clears whatever the previous event on this thread left in the shared builder.
				sbLogRecord.setLength(0);
				
				// The first field is the send time. With changeOriginalTime it is (now minus
				// Server.cavEpochDiffTime) divided by 1000: with a difference of 1000000 ms and
				// now at 1000500000, the field is 999500. Otherwise it is raw epoch milliseconds.
				if (Server.changeOriginalTime)
					sbLogRecord.append((System.currentTimeMillis() - Server.cavEpochDiffTime) / 1000);
				else
					sbLogRecord.append(System.currentTimeMillis());
			
				// Fields in order: send time, transaction id, tier/server/app string, event
				// timestamp, thread, level, class, method, file and line number, followed by the
				// escaped message.
				sbLogRecord.append(',');
				sbLogRecord.append(NDSys.getTrxId());
				sbLogRecord.append(',');
				sbLogRecord.append(NDSys.tierServerAppString);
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
			
				// The message is HTML-escaped so that its commas and newlines do not break the
				// record. Extra message lines are joined with "&#010;", so each record stays on
				// one line.
				Encoding.escapeHTML(sbLogRecord, (String)logMessage);
				
				// Each extra message line follows a "&#010;" separator; a null or empty array adds
				// nothing.
				if(messages != null) {
					for (int j = 0; j < messages.length; j++) {
						sbLogRecord.append("&#010;");
						Encoding.escapeHTML(sbLogRecord, messages[j]);
					}
				} 
				
				// The newline terminates the record, and both truncation steps below keep it as
				// the last character.
				sbLogRecord.append("\n");
				
				// The record cannot be longer than this reused per-transaction array.
				byte[] byteRecord = NDTransactionManager.getContext().getByteArrayHandler();
				// Character-level cut: with a 4096-byte array, a 5000-character record becomes
				// 4095 characters plus a newline. Multi-byte UTF-8 characters can still make the
				// encoded form longer, and the byte-level cut below handles that.
				if (sbLogRecord.length() > (byteRecord.length - 1)) {
					sbLogRecord.setLength(byteRecord.length - 1);
					sbLogRecord.append("\n");
				}
			
				if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Dumping log record: " + sbLogRecord.toString());
				
				// The record is encoded as UTF-8 and cut to the byte array length, keeping the
				// final newline.
				byte[] encodedRecord = sbLogRecord.toString().getBytes(charset);
				int recordLen = Math.min(encodedRecord.length, byteRecord.length);
				System.arraycopy(encodedRecord, 0, byteRecord, 0, recordLen);
				// recordLen is at least 1 for a non-empty array, because the record always ends in
				// a newline; forcing '\n' restores the terminator if the byte cut removed it.
				byteRecord[recordLen - 1] = '\n';
			
				// Dump log record to data processor thread.
				dumpData(byteRecord, recordLen);
				
			} catch(Exception e) {
				
				// Any exception is only logged and the event is lost; the logging caller never
				// sees it.
				NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogHandler", "dumpLoggingEvent", "Exception in append()", e);
			}
	} 
	
	/**
	 * When bciTraceLevel exceeds 1, traces the throwable's message followed by its stack frames,
	 * joined without separators; throwableObj must not be null in that case.
	 */
	public static void loggerReset(Throwable throwableObj) {
		
		if(NDSys.bciTraceLevel > 1) {
			
			StringBuilder sb = new StringBuilder();
			
			StackTraceElement[] trace = throwableObj.getStackTrace();
			sb.append(throwableObj.getMessage());
			
			for(StackTraceElement stackTraceElement: trace) 
				sb.append(stackTraceElement.toString());
			
			NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogHandler", "loggerReset", "Exception in getting throwable objects for log4j error " + sb.toString());
		}
	}
	
	public static boolean getToStopThread() {
		return toStopThread;
	}

	/**
	 * The sender thread reads this flag between send passes and during connect retries, and resets
	 * it to false once it has stopped.
	 */
	public static void setToStopThread(boolean flag) {
		toStopThread = flag;
	}
	
	/**
	 * Handshake line written first on each new connection; set by init.
	 */
	private String NDDataComStartLine = "";
	private static int debugLevel=0;
	private static int numberofAllocateBuffers;
	private long sleepInterval = 100;
	/**
	 * True after closeSocket closed the channel, and false again once startDataChannel succeeds.
	 */
	public static boolean connectionClosed = false;
	private static int sleepCount = 0;
	
	/**
	 * Must run before the sender thread starts. It stores the collector address and start line,
	 * reads the pool size, buffer size and flush interval from NDSys, drops both buffer references
	 * and the connection, and zeroes the counters. It then rebuilds the pool; data still queued is
	 * discarded, because allocateBuffers moves every buffer back to writeList and clears it.
	 */
	public synchronized void init(String NDCollectorIP, int NDCollectorPort, String message){
		NDCollectorHostIP = NDCollectorIP;
		this.NDCollectorPort = NDCollectorPort;
		this.NDDataComStartLine = message;
		maxBuffers = NDSys.getDataBuffMaxCount();
		dataBufferSize = NDSys.getDataBufferMaxSize();
		flushInterval = NDSys.getDataFlushInterval();
		if(flushInterval < 100)
			flushInterval = 100;
		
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
	 * Producer entry point; no exception reaches the caller, and a null array or zero length is
	 * only traced.
	 */
	public static void dumpData(byte[] data, int len){
		try {
			
			if((data == null) || (len == 0)){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler - data is null or zero length");
				return;
			}
			
			if(NDSys.bciTraceLevel > 5) 
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler - dumpData(): Method starts. Data = " + (new String(data, 0, len)) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);	
			int ret  = addDataInSendBuffer(data, len);	
			// Warnings are rate-limited to discard counts 1, 10001, 20001 and so on; a -3 return
			// leaves discardCount unchanged.
			if((ret < 0) && ((discardCount % 10000) == 1) ){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler - dumpData(): Warning - No space left in buffer or thread is not initialized for sending data to NDCollector. Return = " + ret +  ", writeListSize = " + writeList.size() + ", readListSize = " + readList.size() + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending) + ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", bytesPending = " + bytesPending + ", discardMsgCount = " + discardCount );
			}
			if(NDSys.bciTraceLevel > 5) 
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler - dumpData(): Method starts. Data = " + (new String(data, 0, len)) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);	
			
		} catch (Exception e) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler - dumpData(): Exception - " + e);
		}
	}

	// Called from the logging threads through dumpData
	// return  0 - success
	// return -9 - exception
	// return -1 - buffer is full
	// return -2 - thread is not initialized yet or thread gets killed (NDBCIAgentBB become null)
	// return -3 - data left after filling the current buffer does not fit in the next one
	// return -99 - neither a write nor a read buffer is assigned
	public static synchronized int addDataInSendBuffer(byte[] data, int bytesToWrite){
		// Runs under the class lock, the same monitor as moveToReadList, moveToWriteList and the
		// counter update in processData, so producers and the sender never move buffers at the
		// same time.
		try {
			//It is possible NDBCIAgentBB is null and is being obtained by moveToReadList
			if(null == NDBCIAgentBB){
				// Each rejected record counts as a discard; -99 means neither buffer exists, as
				// before init has run.
				discardCount++;
				if(null == NDCollectorBB)
					return -99;
				return -2;
			}
			
			// Fast path; when the buffer fills exactly, it is queued at once so the next record
			// starts in a fresh buffer.
			if(bytesToWrite <= NDBCIAgentBB.remaining()){
				NDBCIAgentBB.put(data, 0, bytesToWrite);
				bytesPending += bytesToWrite;
				if(NDBCIAgentBB.remaining()==0){
					moveToReadList();
				}
				return 0;
			}
			
			//When bytes to write is more than space left
			if(writeList.size() > 1){
				bytesPending += bytesToWrite;
				int remainSize = NDBCIAgentBB.remaining();
				NDBCIAgentBB.put(data, 0, remainSize);
				
				moveToReadList();
				//Left out data
				bytesToWrite -= remainSize;
				// If the leftover is larger than a whole buffer, the first part stays queued and
				// only the leftover bytes are taken back out of bytesPending.
				if(bytesToWrite > NDBCIAgentBB.remaining()){
					bytesPending -= bytesToWrite;
					return -3;
				}
				NDBCIAgentBB.put(data, remainSize, bytesToWrite);
				return 0;
			}
			
			//If all other buffers are in read. Keep one buffer for read and one for write
			discardCount++;
			return -1;

		} catch (Exception er) {
			// Any runtime failure is reported as -9 after tracing the current buffer state.
			logBufferInfoAtErrorLog(NDBCIAgentBB, "Buffer info at the time of exception");
			return -9;
		}		
	}
	
	/**
	 * Opens a blocking SocketChannel to the configured host and port; on any failure it closes the
	 * partly opened channel and returns null so the caller can retry.
	 */
	private SocketChannel connectToNDCollector(){
		SocketChannel sChannel = null;
		try{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Making data connection to NDCollector at IP = "+ NDCollectorHostIP + ", Port = " + NDCollectorPort);
			sChannel = SocketChannel.open();
			SocketAddress socketAddress = new InetSocketAddress(NDCollectorHostIP, NDCollectorPort);
			sChannel.socket().setSoTimeout(30000);
			sChannel.connect(socketAddress);
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Data connection created successfully with NDCollector. Connection = "+sChannel.toString());
			return sChannel;
		}catch (Exception e){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Error in making connection to NDCollector at IP = "+ NDCollectorHostIP +", Port = "+NDCollectorPort+". Exception = " + e);
			try { if(sChannel != null) sChannel.close(); } catch(Exception ce) {}
			return null;
		}
	}
	
	/**
	 * Encodes the start line into the 4096-byte message buffer and writes it once, while the
	 * channel is still blocking. A start line that fails to encode or does not fit raises an
	 * exception, and the method returns false.
	 */
	private boolean sendNDDataMsgToNDCollector(){
		try{	
			NDListener.logBCITrace(Server.TestRunIDValue, "", NDDataComStartLine, "");
			ndMsgBuffer.clear();
			ndMsgBuffer.put(stringToBB(NDDataComStartLine));
			ndMsgBuffer.flip();
			NDCollectorChannel.write(ndMsgBuffer);
			NDListener.logBCITrace(Server.TestRunIDValue, "", NDDataComStartLine, "");
			return true;
		}catch (Exception e){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Exception in sending messsage to NDCollector at IP = "+ NDCollectorHostIP +", Port = "+NDCollectorPort+". Exception = " + e);
			return false;
		}
	}
	
	/**
	 * Waits two seconds for the collector's reply, then does one read while the channel is still
	 * blocking. The result only affects tracing: startDataChannel ignores it, so a missing reply
	 * does not stop the connection.
	 */
	private boolean recieveResponseMessageFromNDCollector(){
		try {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			NDCollectorChannel.socket().setSoTimeout(10000); 
			ndMsgBuffer.clear();
			int numBytesRead = NDCollectorChannel.read(ndMsgBuffer);
			// A negative count means the peer closed the stream.
			if(numBytesRead < 0) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Error in reading response from NDC. Connection might be closed.");
				return false;
			}
			// The buffer is flipped before decoding, so only the bytes just read are decoded.
			ndMsgBuffer.flip();
			String str = ByteBufferToString(ndMsgBuffer);
			if(!"".equals(str))
				NDListener.logBCITrace(Server.TestRunIDValue, str, "", "");
			else
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Empty message recieved from NDC. Ignored");
			
			return true;
		} catch (Exception ex) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Info - No Response recieved from NDCollector. Continuing as this is not required.");
		}
		return false;
	}
	
	/**
	 * Final drain on shutdown. The partly filled buffer is queued, then processData is retried up
	 * to 100 times with 100 ms pauses while it reports a blocked write (1); an error or a complete
	 * drain ends the loop. The reported time uses integer division: finishing on the first pass (i
	 * = 0) reports 0 seconds, the tenth pass reports 1 second, and running out of passes reports
	 * 10 seconds.
	 */
	private static void flushData() {
		int ret, i;
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Flushing BCI data if any ...");
    	movePartialToReadList();
		
		int maxLoopCount = 100;
		int sleepTime = 100; // ms time to sleep in each loop
	    for(i = 0; i < maxLoopCount; i++) {
	    	ret = processData();
	    	if(ret > 0) { 
	    		try { Thread.sleep(sleepTime); } catch(InterruptedException e) {}
	    		continue;
	    	}
	    	else if(ret < 0) {
	    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Error in Flushing of BCI data");
	    	} 
	    	break;
	    }
	    
	    if(i == maxLoopCount)
	    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Flushing of BCI data is not complete in " + (sleepTime * maxLoopCount/1000) + " seconds");
	    else
	    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Flushing of data completed in " + (((i+1) * sleepTime)/1000) + " seconds");
	}
	
	/**
	 * Closes the channel and the selector and sets both to null; the null channel makes
	 * dumpLoggingEvent stop producing records until a new connection exists.
	 */
	private static void closeSocket(){
		try{
			if(NDCollectorChannel != null){
				NDCollectorChannel.close();
				if(!NDCollectorChannel.isOpen()){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- BCI Data Connection closed successfully. Socket Address:- "+ NDCollectorChannel.socket().toString());
					connectionClosed = true;
				}
				else
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- BCI Data Connection Could not closed successfully. Socket Address:- " + NDCollectorChannel.socket().toString());
				
				NDCollectorChannel = null;
			}
			if(selector != null){
				selector.close();
				selector = null;
			}
				
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: Exception in closeSocket()", e);
		}	
	}
	
	/**
	 * Summary of one buffer plus the global byte counters, used in trace lines.
	 */
	private static String getBufferInfo(ByteBuffer bb){
		if(bb == null)
			return "Buffer is null";
		
		return "ClassVariables :BufferInfo: bufferPosition: " + bb.position() + ", limit: " + bb.limit() + ", remaining: " + bb.remaining() + ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", PendingBytes = " + bytesPending; 
		
	}
	
	private static void logBufferInfo(ByteBuffer bb, String msg){
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: " + msg +", " +getBufferInfo(bb));
	}
	
	private static void logBufferInfoAtErrorLog(ByteBuffer bb, String msg){
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: " + msg +", " +getBufferInfo(bb));
	}
	
	private static void logReadWriteInfo(String methodName, String msg, ByteBuffer bb, long numBytes){
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: ReadWriteInfo: " + msg + " = " + numBytes +". "+getBufferInfo(bb));
	}

	// Called from this thread (BCI data sending thread)
	// This method does following
	//    Sends data in NDC BB to NDC channel
	//    Return 1 - EAGAIN - if data is not written
	//    Return -1 - error - connection closed or some exception
	//    Return  0 successful. All pending data written
	private static int processData(){
		if(NDSys.bciTraceLevel > 4) 
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAppLogHandler:- processData() starts");
		
		try{
			// Check is there data to send
			//    If yes, write the data to NDC BB
			//    else return 0
			while(isAvailableReadBuffer()) {
				// On the non-blocking channel, write may take only part of the buffer; the
				// buffer's position keeps the progress, so a later call resumes where this one
				// stopped.
				while(NDCollectorBB.remaining() > 0) {
					if(NDSys.bciTraceLevel > 4) 
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAppLogHandler:- processData() - Sending Data to ND Controller of size = " + NDCollectorBB.remaining());
				
					sleepCount=0;
			
					int bytesWritten=NDCollectorChannel.write(NDCollectorBB);
			
					if(NDSys.bciTraceLevel > 4) 
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAppLogHandler:- processData() - Number of Bytes To written = " + bytesWritten);
			
					// A zero-byte write means the socket cannot take more data now; returning 1
					// lets run() sleep and try again.
					if(bytesWritten == 0) 
			        	return 1;
			        
					if(bytesWritten < 0)
						return -1;

					// These counters are shared with producers, which update bytesPending under
					// the same class lock.
					synchronized (NDAppLogHandler.class) {
						totalSentToNDCBytes += bytesWritten;
						bytesPending -= bytesWritten;
					}
				}				

				// Written full data in BB.
				//  Remove it from read list and add it in write list and assign next buffer if exists
				moveToWriteList();
			}
			
	        return 0; 
		} catch (Exception e){
			 // Any exception, including a null channel after closeSocket, is reported as -1, which
			 // makes run() reconnect.
			 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Exception sending data to ND Collector. Exception = "+ e);
			 logBufferInfoAtErrorLog(NDCollectorBB, "Exception sending data to ND Collector" + e + "\n");
			 return -1;
		}	    
	}
	
	// This method is used with selector
	private boolean handleReadableEvents(SelectionKey selKey){
		
		//  In future we need to check reading remaining data.
	   	//  As of now, it assumes it is full
		try{		
			// Get channel with bytes to read
			SocketChannel sChannel = (SocketChannel)selKey.channel();
				    
			// Keys of any other channel are ignored and reported as handled.
			if (!sChannel.equals(NDCollectorChannel))  
		        return true;
			
			// Clear buffer to get ready for a new write 
			ndMsgBuffer.clear();
		  				
			// Read bytes coming from the client
			int numBytesRead = NDCollectorChannel.read(ndMsgBuffer);
		   	// A negative count from read means the collector closed the connection, reported as
		   	// false.
		   	if (numBytesRead < 0) 
		        return false;					
				
			// Decode request message
			ndMsgBuffer.flip();
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Message from ND Collector:" + ByteBufferToString(ndMsgBuffer));
			return true;
		}catch(Exception e){
			 NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler:- Exception in reading data from ND Collector. Exception = ",e);
			 NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: NDAppLogHandler:- Exception in reading data from ND Collector.", e);
			 return false;
		}
	}
	
	/////Formats values
	public static String ShowFormattedValue(long value) {
		// Groups digits in threes with the default locale's grouping separator; 1234567 becomes
		// "1,234,567" in an English locale.
		return changeFormat(value, "###,###,###,###,###");
	}

	public static String changeFormat(long val, String fmt) {

		// Builds a new DecimalFormat on each call, so no formatter state is shared between
		// threads.
		DecimalFormat frmt = new DecimalFormat(fmt);

		return (frmt.format(val));
	}

	/**
	 * The sender calls this after each pass, so records reach the collector within about one flush
	 * interval even when a buffer never fills. An empty buffer (position 0) stays in place, so
	 * empty buffers are never queued.
	 */
	private static synchronized void movePartialToReadList() {
		if(NDSys.bciTraceLevel > 4) 
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAppLogHandler:- movePartialToReadList() - Method starts");
		
		//It is possible that NDBCIAgentBB is null because no free write buffer is left
		if(null == NDBCIAgentBB || NDBCIAgentBB.position() <= 0)
			return;
		
		moveToReadList();
	}

	// called from two places
	//  1.  from AddDataInSendBuffer when one buffer becomes full
	//  2.  moveParttialToReadList when there is some data buffer but not full yet
	// It does following
	//   1. move the current write buffer to the read list
	//   2. get the next "write" buffer from write list 
	//         or return false if there is no buffer available.
	//   3. If NDCollectorBB is null , assign first buffer from the read list
	private static synchronized boolean moveToReadList() {
		if(NDSys.bciTraceLevel > 4) 
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAppLogHandler:- moveToReadList() - Method starts");
		
		int readListSize = readList.size(); 
		int writeListSize = writeList.size();
		
		if(NDSys.bciTraceLevel > 4) 
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAppLogHandler:- moveToReadList() - writeListSize = " + writeListSize + ", readListSize = " + readListSize);
		
		// With no free buffers, NDBCIAgentBB is already null, so there is nothing to flip.
		if(writeListSize == 0)
			return false;
		
		NDBCIAgentBB.flip();
		readList.add(readListSize, NDBCIAgentBB);

		writeList.remove(0);
		writeListSize = writeList.size();
		
		// If for the first time, read buffer list was null, make it non null
		if(NDCollectorBB == null)
			NDCollectorBB = (ByteBuffer) readList.get(0) ;
		
		if(writeListSize == 0) {
			NDBCIAgentBB = null;
			return false;
		}
		else {
			NDBCIAgentBB = (ByteBuffer) writeList.get(0);
		}
		if(NDSys.bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- moveToReadList(): readListSize = "+readListSize + "  writeListSize "+writeListSize);
		return true;
	}
	
	// called from Processing data 
	// It does following 
	//   1.  check if read list is not empty, gets the first one as NDCollectorBB 
	//   2.  clear the current bytebuffer and move it to write
	private static synchronized boolean moveToWriteList() {
		int readListSize = readList.size(); 
		int writeListSize = writeList.size();
		
		if(NDSys.bciTraceLevel > 4) 
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- moveToWriteList(): Method starts. readListSize = " + readListSize + ", writeListSize = " + writeListSize);
	
		
		if(readListSize > 0) {
			ByteBuffer bb = (ByteBuffer) readList.remove(0);
			bb.clear();
			writeList.add(writeListSize, bb);
			
			if(readList.size() > 0)
				NDCollectorBB = (ByteBuffer) readList.get(0);
			else
				NDCollectorBB = null;
			
			if(NDBCIAgentBB == null)
				NDBCIAgentBB = (ByteBuffer) writeList.get(0);
			
			if(NDSys.bciTraceLevel > 4) 
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- move to read list: readListSize = " + readListSize + "  writeListSize " + writeListSize);

			return true;
		}
		
		NDCollectorBB = null;
		return false;
	}

	// Returns true if there is a buffer whose data have not been written to NDC and false otherwise
	public static synchronized boolean isAvailableReadBuffer() {
		// Reads NDCollectorBB under the class lock, so the sender sees the value that
		// moveToReadList or moveToWriteList last set.
		if (NDCollectorBB == null) {
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- isAvailableReadBuffer(): Method starts. NDCollectorBB is null");
			}
			return false;
		} else {
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- isAvailableReadBuffer(): Method starts. NDCollectorBB is not null");
			}
		}

		return true;
		
	}
	
	
	/**
	 * Tops the pool up to maxBuffers and never shrinks it; for example, with 3 existing buffers
	 * and maxBuffers 5 it allocates 2 more, and a smaller maxBuffers on a later init keeps all
	 * existing buffers. It then moves every buffer in readList back to writeList, clears them all
	 * and makes the first one the fill buffer, which discards queued data.
	 */
	private static void allocateBuffers() {
		if (debugLevel >= 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: method called.");

		int curBuffers = writeList.size() + readList.size();

		// allocate buffers
		if (curBuffers < maxBuffers) {
			
			for (int i = 0; i < (maxBuffers - curBuffers); i++) {
				// NDBCIAgentBB serves as a temporary during the loop; the last line of the method
				// points it back at writeList's head.
				NDBCIAgentBB = allocate();
				// A failed allocation only leaves the pool smaller; the loop still tries the
				// remaining count.
				if (NDBCIAgentBB == null) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Unable to allocate remaining buffer due to no more memory available" + i);
				} else
					writeList.add(NDBCIAgentBB);
			}
			
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler:- allocateBuffers: totalBuffer = " + maxBuffers + ", BufSize = " + dataBufferSize + ", readListSize = " + readList.size() + ",  writeListSize " + writeList.size());
		}

		if (readList.size() > 0) {
			Iterator itr = readList.iterator();
			while (itr.hasNext()) {
				ByteBuffer bb = (ByteBuffer) itr.next();
				writeList.add(writeList.size(), bb);
				itr.remove();
			}
		}

		// clear all buffers. This is required during reallocate of buffer
		if (writeList.size() > 0) {
			Iterator itr = writeList.iterator();
			while (itr.hasNext()) {
				ByteBuffer bb = (ByteBuffer) itr.next();
				bb.clear();
			}
		}
		
		// the producer starts writing into the first empty byte buffer
		NDBCIAgentBB = (ByteBuffer) writeList.get(0);

	}

	/**
	 * Allocates one direct buffer of dataBufferSize bytes and counts each success in
	 * numberofAllocateBuffers across re-inits; an OutOfMemoryError or any other failure returns
	 * null.
	 */
	private static ByteBuffer allocate() {

		if (debugLevel >= 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: method called. Number of buffers allocated till now is " + numberofAllocateBuffers);

		try {
			ByteBuffer bb;
			try {
				bb = ByteBuffer.allocateDirect(dataBufferSize);
			} catch (OutOfMemoryError oom) {
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: Exception Occured: " + oom);
				return null;
			}
			bb.clear();
			numberofAllocateBuffers++;
			return bb;

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: Exception Occured: ", e);
			return null;

		}
	}

	/**
	 * Returns a new buffer positioned at 0 with the encoded bytes ready to read, or null on
	 * failure, which makes the caller's put throw.
	 */
	private ByteBuffer stringToBB(String dataLine) {
		if (debugLevel > 0)
			NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDAppLogHandler: Method Called. ");
		try {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: converted the string = " + dataLine + " to Bytebuffer.");
			return encoder.encode(CharBuffer.wrap(dataLine));
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: Exception Occured: ", e);
			return null;

		}
	}

	/**
	 * Decodes the bytes between position and limit as UTF-8 and restores the position, so the
	 * buffer can be read again. Malformed input or any other failure yields an empty string
	 * instead of an exception.
	 */
	public String ByteBufferToString(ByteBuffer buffer) {

		if (debugLevel > 0)
			NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDAppLogHandler: Method Called. ");

		CharBuffer data = null;
		try {

			int old_position = buffer.position();
			data = decoder.decode(buffer);
			// reset buffer's position to its original, so it is not altered:
			buffer.position(old_position);

			return data.toString();

		} catch (Exception e) {
			return "";

		}

	}

	/**
	 * Retries startDataChannel about once a minute until it succeeds (true) or a stop is requested
	 * (false). The wait is split into 60 one-second sleeps, so a stop is noticed within a second.
	 * The stop flag is cleared on return and buffered data is left unsent.
	 */
	private boolean startNDCollectorCommunication(){
		try{
			while(true){
				if(getToStopThread()) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: startNDCollectorCommunication() - BCI Data thread is to be stopped");
					closeSocket(); 
					//Data can be present in data byte buffers which will be discarded, safe but can be made to write at termination
					setToStopThread(false);
					return false;
				}

				if(startDataChannel())
					return true;

				// A failed attempt may have left an open channel, so it is closed before waiting.
				closeSocket(); //close it anyway
				//Sleep for remaining upto 60 seconds
				for(int i=0; i < 60; i++){
					try{
						Thread.sleep(1000);
					}catch(Exception e){}
					//Check for thread stop again   //If not being checked here, it will take upto 59 seconds
					if(getToStopThread()) {
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: startNDCollectorCommunication() - BCI Data thread is to be stopped");
						closeSocket(); 
						//Data can be present in data byte buffers which will be discarded, safe but can be made to write at termination
						setToStopThread(false);
						return false;
					}
				}
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: Exception in startNDCollectorCommunication()", e);
			return false;
		}
	}
	
	/**
	 * On a stop request it sends what is queued before closing, unlike the connect loops, which
	 * close without flushing.
	 */
	private boolean checkAndStopThread(){
		if(getToStopThread()) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: BCI Data thread is to be stopped"); 
			flushData();
			closeSocket(); 
			setToStopThread(false);
			return true;
		}
		return false;
	}

	/**
	 * Closes the failed connection, then waits a full minute without checking the stop flag, so a
	 * stop requested during that minute is seen only afterwards. The normal connect loop then
	 * takes over.
	 */
	private boolean reconnectToNDCollector(){
		try{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: reconnectToNDCollector() - Starting reconnection to recover from socket error");
			closeSocket(); 
			
			// Need to check for thread termination also
			if(getToStopThread()) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: reconnectToNDCollector() - BCI Data thread is to be stopped");
				setToStopThread(false);
				return false;
			}
			
			// Sleep for one minutes
			try { Thread.sleep(60000); } catch(Exception e) {}
			
			return startNDCollectorCommunication();
	
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: Exception in reconnectToNDCollector()", e);
			return false;
		}
	}
	
	/**
	 * Connects, sends the start line, reads an optional reply and then switches to non-blocking
	 * mode; the reply step cannot make this method fail. Non-blocking mode lets processData's
	 * write return 0 instead of stalling the sender. Assigning NDCollectorChannel here is what
	 * lets producers queue records again.
	 */
	public boolean startDataChannel(){
		try {
			if((NDCollectorChannel = connectToNDCollector()) == null)
				return false;
			 
			if(!sendNDDataMsgToNDCollector())
				return false;
			
			recieveResponseMessageFromNDCollector();
				
			if(debugLevel > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Making the NDCollectorChannel into Nonblocking mode");
			
			selector = Selector.open();
			// A channel must be non-blocking before it can be registered with a selector.
			NDCollectorChannel.configureBlocking(false);
			NDCollectorChannel.register(selector, SelectionKey.OP_READ);
			connectionClosed = false;
			return true;
							
		} catch(Exception e){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Error in making connection");
			return false;
		}
	}

	/**
	 * Set by run() and never cleared, so isRunning relies on isAlive to detect that the thread has
	 * ended.
	 */
	private static volatile Thread handlerThread = null;
	public static boolean isRunning() {
		// Reports on the sender thread, set when its run() starts.
		Thread t = handlerThread;
		// Uses a single read of the volatile field, so the null check and isAlive apply to the
		// same thread object.
		return t != null && t.isAlive();
	}
	@Override
	// Error returns from processData are handled here by reconnecting, which waits one minute before retrying.
	// EAGAIN is not considered an error.
	// For normal shutdown instead of retrying it just returns
	public void run() {
		boolean socketInOpWriteMode;
		int returnValue;
		// Recorded first, so isRunning reports true while the thread is still connecting.
		handlerThread = Thread.currentThread();
		try {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: thread starts. Flush interval = " + flushInterval + " ms");

			// Returns at once if a stop is requested before any connection succeeds.
			if(!startNDCollectorCommunication())
				return;
			
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: startNDCollectorCommunication = true");
			while(true) {
				socketInOpWriteMode = false;
				
				if (checkAndStopThread())
					break;
				
					returnValue = processData();
					  
					// Both success (0) and a blocked write (1) lead to a pause; after it, the
					// partly filled buffer is queued so the next pass sends records that arrived
					// during the sleep.
					if(returnValue >= 0){
						try { Thread.sleep(flushInterval); } catch(Exception e) {}
						movePartialToReadList();
						continue;
					}
					else {
						
						if(debugLevel > 0)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: Trying to reconnect.");
						// reconnectToNDCollector returns false only on a stop request or an
						// exception, and either ends the thread.
						if(!reconnectToNDCollector()) 
							break;
		    		}
		    	}
			
			// Final counters; totalDumpBytes is bytes sent plus bytes still pending.
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogHandler: thread ends. toStopThread = " + toStopThread + ", writeListSize = " + writeList.size() + ", readListSize = " + readList.size() + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending) + ", totalSentToNDCBytes = " + totalSentToNDCBytes + ", bytesPending = " + bytesPending + ", discardMsgCount = " + discardCount );
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDAppLogHandler: NDAppLogHandler exception in run()", e);
		}
	}
	
	/**
	 * Main switch for NF tagging, set through setEnableUpdateLogsForNF; validationNF also requires
	 * Server.InstrumentationBusy.
	 */
	public static boolean enableUpdateLogMsgForNF = false;
	/**
	 * Chooses, in updateMDCLogMessage, between putting the tags into the MDC and removing them.
	 */
	public static boolean enableMDCLogMsgForNF = false;
	/**
	 * Set from the second and third fields of setEnableUpdateLogsForNF's argument.
	 */
	public static boolean appendNewLineAtContainerLog = true;
	public static boolean appendNewLineAtApplicationLog = false;
	
	
	/**
	 * Appends the TOPO tag and an FP tag built from the NF context to a String message, then
	 * writes the result by reflection into the event's field named "message". The FP tag is
	 * NF_FP_MSG followed by "trxId:fpid:ndSid:nvSid:nvPid]". Messages that already contain "[TOPO"
	 * are left alone, so an event is tagged only once. getDeclaredField finds only a field
	 * declared on the event's own class; otherwise the exception is logged and the message stays
	 * unchanged.
	 */
	public static void updateLogMessage(Object msgObj, Object logEventObj) {
		
		if (!validationNF())
			return;
		
		if(msgObj != null &&  msgObj instanceof String){
			try{
				String message = (String)msgObj;
				if(message.indexOf("[TOPO") == -1)
				{
				msgObj += NF_TOPO_MSG;
				msgObj += NF_FP_MSG +	NDTransactionManager.getNFContext().getTrxId() + ":"+ 
						NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" +
						NDTransactionManager.getNFContext().getNdSid() + ":" + 
						NDTransactionManager.getNFContext().getNVSid() + ":" +
						NDTransactionManager.getNFContext().getNVPid() + "]";
				
				Field messageField = logEventObj.getClass().getDeclaredField("message");
				messageField.setAccessible(true);
				
				messageField.set(logEventObj, msgObj);
				}
			}
			catch(Exception ex)
			{
				NDListener.logBCIError(Server.TestRunIDValue,"Exception","updateLogMessage","Not able to update log message due to exception - ", ex);
			}
		}
	}
	
	/**
	 * Pieces from which createNFTOPOMessage and createNFFPMessage build their tags.
	 */
	public final static String OPEN_SQR_BRACES = "[";
	public final static String CLOSE_SQR_BRACES = "]";
	public final static String SPACE = " ";
	public final static String COLON = ":";
	public final static String FP_CONST = "FP";
	public final static String TOPO_CONST = "TOPO";
	public final static String OPEN_BRACES_TOPO_CONST = "[TOPO";
	
	
	/**
	 * Adds the MDC keys CavTOPO and CavFP to a logback pattern. A pattern containing any blacklist
	 * token is returned untouched. Otherwise, if it contains a whitelist token and "%n",
	 * everything from the last "%n" on is replaced; for example, "%d %msg%n" becomes "%d %msg
	 * %X{CavTOPO} %X{CavFP} %n". A null pattern, any other pattern and any exception return the
	 * input unchanged.
	 */
	public static String updateLogbackLogPattern(String pattern)
	{
		try
		{
			if(pattern != null)
			{
				
				if(NDSys.getBCITrace() > 1){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateLogbackLogPattern  logback pattern is  " + pattern + 
						" blackList patternList" + NDClassTypeConfig.BlackPatternList.size() + " whiteList Pattern List"
						+ NDClassTypeConfig.WhitePatternList.size());
				}
				if(NDClassTypeConfig.BlackPatternList != null)
				{
					for(int i = 0; i < NDClassTypeConfig.BlackPatternList.size(); i++)
					{
						if(pattern.indexOf(NDClassTypeConfig.BlackPatternList.get(i)) != -1)
						{
							if(NDSys.getBCITrace() > 1){
							NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateLogbackLogPattern  logback pattern is not updated because it contain blacklist token,pattern is  " + pattern);
							}
							return pattern;
						}
					}
				}
				
				if(NDClassTypeConfig.WhitePatternList != null)
				{
					for(int i = 0; i < NDClassTypeConfig.WhitePatternList.size(); i++)
					{
						
						if(pattern.indexOf(NDClassTypeConfig.WhitePatternList.get(i)) != -1 )
						{
							// A whitelist match without any "%n" leaves the pattern as it is.
							if(pattern.lastIndexOf("%n") != -1)
							{
								pattern = pattern.substring(0,pattern.lastIndexOf("%n"));
								pattern += " %X{CavTOPO} %X{CavFP} %n";
								
								if(NDSys.getBCITrace() > 1){
								NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateLogbackLogPattern  logback updated pattern is  " + pattern);
								}
								return pattern;
							}
						}
					}
					
					if(NDSys.getBCITrace() > 1){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateLogbackLogPattern  logback pattern not having %n token so not updated pattern, pattern is  " + pattern);
					}
		        }
				if(NDSys.getBCITrace() > 1){	
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateLogbackLogPattern ,returning original logback pattern is  " + pattern);
				return pattern;
				}
			}
			return pattern;
		}
		
		catch(Exception ex)
		{
				NDListener.logBCIError(Server.TestRunIDValue,"NDAppLogHandler","updateLogbackLogPattern","in updateLogbackLogPattern unable to update pattern, exception occured-");
		}
		
		return pattern;
	}
	
	
	// MDC methods are static, so the class object is passed as the (ignored) receiver
	public static void updateMDCLogMessage(Object object, String mdcClass)
	{
		// There are three outcomes. When validationNF fails or MDC tagging is off, the CavTOPO and
		// CavFP keys are removed, so earlier values no longer appear in patterns that use
		// %X{CavTOPO} or %X{CavFP}. Otherwise both keys are set for the current context. The MDC
		// class is looked up by name through the object's class loader, without running its static
		// initialisation.
		if (!validationNF()){
		try
		{
			Class clasObj = object.getClass();
			Class mdcClazz = Class.forName(mdcClass,false, clasObj.getClassLoader());
			Method method  = mdcClazz.getDeclaredMethod("remove", String.class);
			method.setAccessible(true);
			method.invoke(mdcClazz,"CavTOPO");
			method.invoke(mdcClazz, "CavFP");
		}
		catch(Exception ex)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
			{
				NDListener.logBCIError(Server.TestRunIDValue,"NDAppLogHandler","updateMDCLogMessage","in updateMDCLogMessage unable to remove keys in validation checks ,exception occured-");
			}
		}
			
			return;
		}
		
		if(!isEnableMDCLogMsgForNF()){
			try
			{
				Class clasObj = object.getClass();
				Class mdcClazz = Class.forName(mdcClass,false, clasObj.getClassLoader());
				Method method  = mdcClazz.getDeclaredMethod("remove", String.class);
				
				method.setAccessible(true);
				
				method.invoke(mdcClazz,"CavTOPO");
				method.invoke(mdcClazz, "CavFP");
			}
			catch(Exception ex)
			{
				if(NDSys.getEnableBCIErrorlog() > 1)
				{
					NDListener.logBCIError(Server.TestRunIDValue,"NDAppLogHandler","updateMDCLogMessage","in updateMDCLogMessage unable to remove keys  in flag isEnableMDCLogMsgForNF, exception occured-");
				}
			}
				
				return;
		}

		String cavTOPO = "";
		String cavFP = "";
		try
		{
			cavTOPO = NF_TOPO_MSG;
			cavFP = NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" +  
					NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" + 
					NDTransactionManager.getNFContext().getNdSid() + ":" + 
					NDTransactionManager.getNFContext().getNVSid() + ":" + 
					NDTransactionManager.getNFContext().getNVPid() + "]";

			if(NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue,"","","in updateMDCLogMessage " + "TOPOMessage- " +cavTOPO + "FP Message"+ cavFP);
			
			Class clasObj = object.getClass();
			Class mdcClazz = Class.forName(mdcClass,false, clasObj.getClassLoader());
			
			Method method;
			
			// log4j 1's MDC.put takes an Object value, while the other MDC classes used here take
			// a String, so the declared method is looked up by the matching signature.
			if(mdcClass.equals("org.apache.log4j.MDC"))
				method  = mdcClazz.getDeclaredMethod("put", String.class, Object.class);
				else
				method  = mdcClazz.getDeclaredMethod("put", String.class, String.class);

			method.setAccessible(true);
				method.invoke(mdcClazz,"CavTOPO",cavTOPO);
				method.invoke(mdcClazz, "CavFP", cavFP);
			
			if(NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMDCLogMessage executed");
		}			

		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
			{
				NDListener.logBCIError(Server.TestRunIDValue,"NDAppLogHandler","updateMDCLogMessage","in updateMDCLogMessage unable to update message for custom logger" , e);
			}
		}
	}
	
	
	
	/**
	 * Builds " [TOPO:<test run>:<tier>:<server>:<app>]" with a leading space so it can be appended
	 * directly to a message; it must run before tagging, or the tags lack this part.
	 */
	public static void createNFTOPOMessage(){
		NF_TOPO_MSG = SPACE + OPEN_SQR_BRACES + TOPO_CONST + COLON + Server.TestRunIDValue  + COLON + NDSettings.ndBCISettings.getTierName() + COLON + 
			NDSettings.ndBCISettings.getAppServerName() + COLON + NDSettings.ndBCISettings.getAppName() + CLOSE_SQR_BRACES;
	}
	
	/**
	 * Builds the open-ended prefix " [FP:<test run>:"; updateLogMessage and updateMDCLogMessage
	 * append the five context ids and the closing "]".
	 */
	public static void createNFFPMessage(){
		NF_FP_MSG = SPACE + OPEN_SQR_BRACES + FP_CONST + COLON + Server.TestRunIDValue  + COLON;
	}
	

	/**
	 * True only when enableUpdateLogMsgForNF and Server.InstrumentationBusy are both true.
	 */
	public static boolean validationNF(){
		try{
			if(!enableUpdateLogMsgForNF || !Server.InstrumentationBusy ){
				return false;
			}
		} 
		catch (Exception e){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in validationNF exception occurred..");
		}
		return true; 
	}
	
	public static boolean isEnableUpdateLogsForNF() {
		return enableUpdateLogMsgForNF;
	}

	/**
	 * Splits on the literal text "%20" and reads up to three numeric flags, where only 1 means
	 * true. For example, "1%200%201" enables tagging, turns container newlines off and turns
	 * application newlines on. A single value changes only the first flag, and a non-numeric part
	 * throws NumberFormatException to the caller.
	 */
	public static void setEnableUpdateLogsForNF(String enableUpdateLogsForNF) {
		String val[] = enableUpdateLogsForNF.split("%20");
		NDAppLogHandler.enableUpdateLogMsgForNF =  Integer.parseInt(val[0]) == 1 ? true:false;
		if(val.length > 1)
			NDAppLogHandler.appendNewLineAtContainerLog =  Integer.parseInt(val[1]) == 1 ? true:false;
		if(val.length > 2)
			NDAppLogHandler.appendNewLineAtApplicationLog =  Integer.parseInt(val[2]) == 1 ? true:false;
	}
	
	public static boolean isEnableMDCLogMsgForNF()
	{
		return enableMDCLogMsgForNF;
	}


	/**
	 * Only a value that parses to 1 enables MDC tagging; any other number disables it, and text
	 * that does not parse leaves the flag unchanged.
	 */
	public static void setEnableMDCLogMsgForNF(String enableUpdateLogsForNF) 
	{
		try{
	    enableMDCLogMsgForNF = Integer.parseInt(enableUpdateLogsForNF)== 1 ? true:false;
	    }catch(Exception e){}
	}
	
}
