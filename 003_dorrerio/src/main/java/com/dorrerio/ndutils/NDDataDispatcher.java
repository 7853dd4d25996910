/*
 * Queues byte records from any thread into a pool of direct ByteBuffers, and a dispatcher thread
 * streams them to an NDCollector over one agent connection. Producers call dumpData, which copies
 * into the head of writeList; buffers that are full or flushed are flipped and moved to readList,
 * whose head run() sends through processData before clearing it and returning it to writeList. The
 * buffers, lists, counters and connection are static, so all instances share them, and the static
 * synchronized methods guard the lists with the class lock. init must run before the thread
 * starts, because it reads settings, resets counters and builds the pool; run() then connects,
 * sends the start line and loops: it sends, queues partial buffers each interval, reconnects after
 * send errors and queues a newline heartbeat. Setting the stop flag makes the loop flush pending
 * data and close the connection.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.impl.AgentConnectionFactory;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class NDDataDispatcher implements Runnable {

    public static Charset charset = Charset.forName("UTF-8");
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();
    /**
     * Single connection shared by all instances; each connectToNDCollector call replaces it, and
     * init and closeSocket set it to null, so it is null before the first connect attempt and
     * after a close.
     */
    private static Connection connection;
    /**
     * Host, port and security flags of the latest connect attempt.
     */
    private static ConnectionInfo conInfo;

    /**
     * Filled by init from the active NDC server settings; used as the connect host and in log
     * text.
     */
    private String NDCollectorHostIP;
    /**
     * Copied from init's argument and used here only in log messages; the port actually connected
     * to comes from the active protocol settings in connectToNDCollector.
     */
    private int NDCollectorPort;

    /**
     * Returns the shared static connection, which is null until a connect attempt and again after
     * closeSocket.
     */
    public Connection getNDCollectorChannel() {
        return connection;
    }

    /**
     * Target pool size. init replaces the default with the configured count, and allocateBuffers
     * only adds buffers to reach it and removes none.
     */
    public static int maxBuffers = 1000;
    /**
     * Capacity in bytes of each pooled buffer. With the defaults of 1000 buffers of 102400 bytes
     * the pool would hold 102,400,000 bytes of direct memory; init replaces both values from NDSys
     * before allocating.
     */
    private static int dataBufferSize = 102400;
    private static ByteBuffer ndMsgBuffer = ByteBuffer.allocateDirect(4096);
    /* Read and Wtite Buffers */
    private static ByteBuffer NDBCIAgentBB = null;
    /**
     * Buffer currently being sent: the head of readList, or null when nothing is queued.
     * NDBCIAgentBB above is the buffer producers fill; it is kept equal to the head of writeList,
     * or null when writeList is empty.
     */
    private static ByteBuffer NDCollectorBB = null;
    /**
     * Free buffers in fill order, with the buffer being filled at the head. Outside the
     * synchronized moves each pooled buffer sits in exactly one of the two lists, so the pool size
     * stays constant between init calls.
     */
    private static ArrayList writeList = new ArrayList();
    /**
     * Filled buffers, already flipped for reading, in the order they must be sent.
     */
    private static ArrayList readList = new ArrayList();

    /**
     * Bytes that sendRequest reported as written since the last init.
     */
    private static long totalSentToNDCBytes = 0;
    /**
     * Records rejected by addDataInSendBuffer for lack of a buffer; truncated records (-3) are not
     * counted.
     */
    private static int discardCount = 0;
    /**
     * Bytes accepted into buffers but not yet reported sent. Producers add to it under the class
     * lock, and processData subtracts from it under the same lock; logs report its sum with
     * totalSentToNDCBytes as totalDumpBytes.
     */
    private static int bytesPending = 0;
    public static String className = "NDDataDispatcher";

    /**
     * Stop request flag, volatile so the dispatcher thread sees writes from other threads.
     * Whichever method acts on it (checkAndStopThread, startNDCollectorCommunication,
     * waitOneMinuteOrTillStopNotification or reconnectToNDCollector) sets it back to false.
     */
    private static volatile boolean toStopThread = false;
    /**
     * Set by run() to the thread executing it, and read only through a local copy in isRunning.
     */
    private static volatile Thread dispatcherThread = null;

    /**
     * Milliseconds the dispatcher sleeps between send passes; init raises any configured value
     * below 100 to 100.
     */
    private static int flushInterval = 100;
    /**
     * Countdown, in dispatcher loop passes, until the next newline heartbeat. It is read once when
     * the class loads and reloaded from NDSys after each heartbeat. With a setting of 50 and a 100
     * ms flush interval, a newline is queued after 50 passes, so heartbeats come no less than
     * about 5 seconds apart.
     */
    private static int heartBeatExpiryCnt = NDSys.getNdcBciDataConnectionHeartBeat();
    /**
     * One newline byte, the heartbeat record queued through dumpData like any other data.
     */
    private static final byte[] heartBeatArr = {'\n'};
    private static final int heartBeatArrLength = heartBeatArr.length;
    /**
     * Also written at the start of the next buffer after a record that addDataInSendBuffer had to
     * cut short.
     */
    public static byte[] newlinebytearr = {'\n'};    //FIXME irrespectve of the OS, it uses just \n

    public static int getFlushInterval() {
        return flushInterval;
    }

    public static boolean getToStopThread() {
        return toStopThread;
    }

    /**
     * Passing true asks the dispatcher thread to stop. The main loop checks the flag once per
     * pass, so a stop takes effect after the current sleep of up to flushInterval ms.
     */
    public static void setToStopThread(boolean stopThread) {
        toStopThread = stopThread;
    }

    /**
     * Start line sent as the first request on each new data connection, before any buffered data.
     */
    private String NDDataComStartLine = "";
    /**
     * Set to 1 by the constructor when the trace level is above 1; only reported by toString.
     */
    private static int debugLevel = 0;
    /**
     * Counts every successful allocation across all init calls; init does not reset it.
     */
    private static int numberofAllocateBuffers;
    private long sleepInterval = 100;

    /**
     * Set true by closeSocket once it has handled a connection; nothing in this class sets it back
     * to false.
     */
    public static boolean connectionClosed = false;

    /**
     * Reset to 0 by processData before each send.
     */
    private static int sleepCount = 0;

    NDDataDispatcher() {

        // This writes the static debugLevel, so creating any instance changes the value that every
        // instance reports.
        if (NDSys.bciTraceLevel > 1) {
            debugLevel = 1;
        }
    }

    /**
     * Method returns boolean value denoting whether thread is running or not.
     *
     * @return boolean
     */
    public static boolean isRunning() {
        // Copies the volatile field once, so the null check and isAlive test the same thread
        // object even if run() replaces it in between.
        Thread t = dispatcherThread;
        return t != null && t.isAlive();
    }

    /**
     * Initializes settings and buffers for sending data to NDCollector.
     *
     * @param NDCollectorIP: unused; the host is taken from the active NDC server
     * settings
     * @param NDCollectorPort: Port at NDCollector where data is to be sent by
     * client.
     * @param message: message to be sent to NDCollector
     */
    public synchronized void init(String NDCollectorIP, int NDCollectorPort, String message) {
        // init locks the instance, not the class lock used by the static buffer methods. It has no
        // try block, so an exception from this settings lookup propagates to the caller and leaves
        // the earlier buffers and counters untouched.
        this.NDCollectorHostIP = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost();
        this.NDCollectorPort = NDCollectorPort;
        this.NDDataComStartLine = message;

        // Pool size, buffer size and flush interval are reread on every init, so a second init can
        // grow the pool; buffers that already exist keep their old capacity.
        maxBuffers = NDSys.getDataBuffMaxCount();
        dataBufferSize = NDSys.getDataBufferMaxSize();
        flushInterval = NDSys.getDataFlushInterval();
        // Example: a configured 20 ms becomes 100 ms, while 250 ms is kept.
        if (flushInterval < 100) {
            flushInterval = 100;
        }

         // Dropping both buffer references and the connection before allocateBuffers leaves the
         // send side empty until moveToReadList hands a buffer over, and makes run() open a fresh
         // connection. Clearing toStopThread keeps a leftover stop request from ending the next
         // thread at once.
         NDBCIAgentBB = null;
        NDCollectorBB = null;
        connection = null;
       toStopThread = false;
        totalSentToNDCBytes = 0;
        discardCount = 0;
        bytesPending = 0;
        
        // Reuses buffers from any earlier init, adds only enough new ones to reach maxBuffers, and
        // returns every buffer to writeList cleared.
        allocateBuffers();
    }

    /**
     * This method adds the data to the buffers to be sent to NDCollector.
     *
     * @param data: byte array representing the msg string
     * @param len: Length of data msg
     * @return 0 on success or when nothing is to be added, negative in case of error.
     */
    public static int dumpData(byte[] data, int len) {
        // Stays 0 when data is null or empty; otherwise it takes the code returned by
        // addDataInSendBuffer.
        int ret = 0;   // 0 Data successfully written in buffers to be sent 

        try {
            // Null or zero-length input is logged as an error but still returns 0, so callers
            // cannot tell it apart from a successful add.
            if ((data == null) || (len == 0)) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "dumpData", "data is null or zero length");
                return ret;
            }

            if (NDSys.bciTraceLevel > 5) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher - dumpData(): Method starts."
                        + " Data = " + (new String(data, 0, len))
                        + ", Thread ID: " + Thread.currentThread().getId()
                        + ", len = " + len);
            }

            // Negative results: -1 means no room for a record that does not fit, -2 means no fill
            // buffer while sends are pending, -3 means the record was cut short, -9 means an
            // exception, and -99 means no buffers exist at all.
            ret = addDataInSendBuffer(data, len);
            if (ret < 0) {

                // Logs only when discardCount is 1, 10001, 20001 and so on. A -3 result does not
                // raise the count, so it is logged only if the count already sits at such a value.
                if (discardCount % 10000 == 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "", "",
                            "NDDataDispatcher - dumpData(): Warning - No space left in buffer or thread is not initialized for sending data to NDCollector. "
                            + "Return = " + ret
                            + ", writeListSize = " + writeList.size()
                            + ", readListSize = " + readList.size()
                            + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending)
                            + ", totalSentToNDCBytes = " + totalSentToNDCBytes
                            + ", bytesPending = " + bytesPending
                            + ", discardMsgCount = " + discardCount);
                }
            }

            if (NDSys.bciTraceLevel > 5) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher - dumpData(): Method starts."
                        + " Data = " + (new String(data, 0, len))
                        + ", Thread ID: " + Thread.currentThread().getId()
                        + ", len = " + len);
            }

        } catch (Exception e) {
            // addDataInSendBuffer catches its own exceptions, so the exceptions that reach here
            // come from building trace strings or from logging; ret keeps whatever value it had at
            // that point.
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "dumpData", "Exception occured.", e);
        }
        return ret;
    }

    /**
     * Copies one record into the current fill buffer under the class lock, which it shares with
     * the list moves and with processData's counter update. A record may span the current buffer
     * and the next one but no more; bytes beyond that are dropped.
     */
    public static synchronized int addDataInSendBuffer(byte[] data, int bytesToWrite) {
        try {
            //if stop is called then discard the current data
            if (null == NDBCIAgentBB) {
                // A null fill buffer means every pooled buffer is waiting to be sent, or none
                // exist, so the record is dropped. -99 marks the case where no send buffer exists
                // either, as before init has built the pool.
                discardCount++;
                if (null == NDCollectorBB) {
                    return -99;
                }
                return -2;
            }
            //This remaining will decide whether all the data can be be copied in current buffer or not
            if (bytesToWrite <= NDBCIAgentBB.remaining()) {
                NDBCIAgentBB.put(data, 0, bytesToWrite);
                bytesPending += bytesToWrite;
                // A buffer filled exactly is handed to the sender at once, instead of waiting for
                // the next flush interval.
                if (NDBCIAgentBB.remaining() == 0) {
                    moveToReadList();
                }

                return 0;
            } //This means some data is in current buffer and remaining is to be written in write list next buffer
            else if (writeList.size() > 1) {
                bytesPending += bytesToWrite;
                int remainSize = NDBCIAgentBB.remaining();
                NDBCIAgentBB.put(data, 0, remainSize);

                //This will move this buffer to read list
                moveToReadList();

                // The next buffer was the second entry of writeList, and every non-head entry is
                // cleared, so its remaining() is its full capacity. Truncation here therefore
                // happens only when the rest of the record exceeds dataBufferSize.
                bytesToWrite = bytesToWrite - remainSize;
                if (bytesToWrite > NDBCIAgentBB.remaining()) {
                    // Example with 100-byte buffers, 30 bytes left and a 250-byte record:
                    // bytesPending first gains 250, then loses the 220 bytes not copied, so only
                    // the 30-byte prefix stays counted. A newline is then written at the start of
                    // the new buffer.
                    bytesPending -= bytesToWrite;
                    NDBCIAgentBB.put(newlinebytearr);
                    return -3;
                }
                //In new buffer if data can be written in that case copy the remaining data in that buffer
                NDBCIAgentBB.put(data, remainSize, bytesToWrite);

                return 0;

            } else {
                discardCount++;
                return -1;
            }
        } catch (Exception er) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "addDataInSendBuffer", "Exception in adding data in buffer for sending to NDCollector", er);
            logBufferInfoAtErrorLog(NDBCIAgentBB, "Buffer info at the time of exception");
            return -9;
        }
    }

    /**
     * This method makes connection with NDCollector.
     *
     * @return: connection status, -2 on failure
     */
    private byte connectToNDCollector() {
        // Returns the connect() status unchanged, except that any exception gives -2.
        // startDataChannel treats only -2 as failure, so other values pass as success.
        try {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "NDDataDispatcher:- Making data connection to NDCollector at IP = " + NDCollectorHostIP);

            // Each attempt passes a new NDListener to the connection factory.
            NDListener ndlistener = new NDListener();
            try {
                // The defaults, a plain NIO socket without TLS, remain when the protocol name
                // matches none of TCP, WS or WSS.
                Constants.ConnectionType socketType = Constants.ConnectionType.NIO_SOCKET;
                boolean isSecure = false;

                // Protocol name and port are both read at this same index from the active server,
                // so they describe the same entry.
                int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
                if (NDSys.bciTraceLevel > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", " array of comm protocol -" + activeProtocolIndex + NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getCommProtocolArr());
                }
                String protocolName = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);

                if (NDSys.bciTraceLevel > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", " passed protocol in data connection -" + protocolName);
                }

                int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);
                if (NDSys.bciTraceLevel > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", " passed port in data connection -" + port);
                }

                // Names are compared case-insensitively, so "wss" selects a secure WebSocket.
                if (Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocolName)) {
                    socketType = Constants.ConnectionType.NIO_SOCKET;
                    isSecure = false;
                } else if (Server.NDCProtocol.WS.name().equalsIgnoreCase(protocolName)) {
                    socketType = Constants.ConnectionType.WEBSOCKET;
                    isSecure = false;
                } else if (Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocolName)) {
                    socketType = Constants.ConnectionType.WEBSOCKET;
                    isSecure = true;
                }

                // Passed into ConnectionInfo together with the host, port and TLS flag.
                int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();

                // Replaces the shared connection without closing the previous one; the retry paths
                // run closeSocket before making another attempt.
                connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.DATA, ndlistener);
                conInfo = new ConnectionInfo(NDCollectorHostIP, port, isSecure,isEnableUntrustedCertificate);
                // Applied to conInfo before connect so the connection is made with it.
                NDSysEx.setConnectionUrlAttribute(conInfo);

                byte ret = connection.connect(conInfo);

                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data Connection status  value is : " + ret);
                if (ret == 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                            "NDDataDispatcher:- Data connection created successfully with NDCollector. Connection = " + connection.toString());
                } else if (ret == -2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:-Data Connection Failed with NDCollector : " + connection.toString()
                    );

                }
                return ret;
            } catch (ConnectionException e) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "connectToNDCollector",
                        "Error in making connection to NDCollector at IP = " + NDCollectorHostIP + ", Port = " + NDCollectorPort + ". Exception = ", e);
                return -2;
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "connectToNDCollector",
                    "Error in making connection to NDCollector at IP = " + NDCollectorHostIP + ", Port = " + NDCollectorPort + ". Exception = ", e);
            return -2;
        }
    }

    /**
     * This method sends the start message to NDCollector.
     *
     * @return: false if sending failed
     */
    private boolean sendNDDataMsgToNDCollector() {
        // Sends the start line as one request; only an exception counts as failure.
        try {
            if (NDSys.bciTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", NDDataComStartLine, "");
            }
            connection.sendRequest(NDDataComStartLine);
            return true;
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "sendNDDataMsgToNDCollector",
                    "Exception in sending message to NDCollector at IP = " + NDCollectorHostIP + ", Port = " + NDCollectorPort, e);
            return false;
        }
    }

    /**
     * Method for recieving response from NDCollector. It reads one response
     * line with a 10 second timeout and traces it.
     *
     * @return: boolean - false if no response could be read.
     */
    private boolean recieveResponseMessageFromNDCollector() {
        try {
            // Waits up to 10 seconds for one response line. A null line makes length() throw,
            // which lands in the catch and returns false. An empty line is traced and still counts
            // as success.
            connection.setConnectionTimeOut(10000);
            String str = connection.readResponseLine();
            int numBytesRead = str.length();
            if (numBytesRead < 0) {
                if (NDSys.bciTraceLevel > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: Error in reading response from NDC. Connection might be closed.");
                }
                return false;
            }

            if (!"".equals(str)) {
                NDListener.logBCITrace(Server.TestRunIDValue, str, "", "");
            } else {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: Empty message recieved from NDC. Ignored");
            }
        } catch (Exception ex) {
            // A timeout or read error returns false, which makes startDataChannel fail and the
            // caller retry after a wait.
            if (NDSys.bciTraceLevel > 1) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDDataDispatcher: Info - No Response recieved from NDCollector. Continuing as this is not required.");
            }
            return false;
        }
        return true;
    }

    /**
     * This method is called at the end of thread. It sends the data still
     * pending in the buffers, waiting up to about 10 seconds.
     */
    private static void flushData() {
        // Runs on the dispatcher thread when it stops, while the connection is still open.
        if (NDSys.bciTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Flushing BCI data if any ...");
        }

        // Queues the partly filled buffer so its bytes are sent as well.
        movePartialToReadList();

        int maxLoopCount = 100;
        int sleepTime = 100;
        int i;
        int ret;
        // processData returns 1 when a send wrote nothing, so the loop sleeps and retries. It
        // returns 0 when readList is empty and -1 on an error; both end the loop.
        for (i = 0; i < maxLoopCount; i++) {
            if ((ret = processData()) > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                }
            } else {
                if (ret < 0) {
                    NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDDataDispatcher:- Error in Flushing of BCI data");
                }
                break;
            }
        }

        // Example: success on the 25th pass (i = 24) reports 25 * 100 / 1000 = 2 seconds because
        // of integer division; running all 100 passes reports 10 seconds.
        if (i == maxLoopCount) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "NDDataDispatcher:- Flushing of BCI data is not complete in " + (sleepTime * maxLoopCount / 1000) + " seconds");
        } else {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "NDDataDispatcher:- Flushing of data completed in " + ((i + 1) * sleepTime / 1000) + " seconds");
        }

    }

    /**
     * Closes the data connection to NDCollector.
     */
    private static void closeSocket() {
        // Clears the shared connection and sets connectionClosed whether or not isConnected
        // reports the connection closed. If closeConnection throws, control goes straight to the
        // catch and the old connection stays in place.
        try {
            if (connection != null) {
                connection.closeConnection();
                if (connection.isConnected() == false) {
                    if (NDSys.bciTraceLevel > 0) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                                "NDDataDispatcher:- BCI Data Connection closed successfully. Socket Address:- " + connection.toString());
                    }
                    connectionClosed = true;
                } else {
                    if (NDSys.bciTraceLevel > 0) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                                "NDDataDispatcher:- BCI Data Connection Could not closed successfully. Socket Address:- " + connection.toString());
                    }
                }
                connection = null;

                if (NDSys.bciTraceLevel > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- BCI Data Connection closed successfully");
                }
                connectionClosed = true;
            }

        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "closeSocket", "Exception in closeSocket()", e);
        }
    }

    @Override
    public String toString() {
        // Reads the static counters without the class lock, so the values may come from slightly
        // different moments.
        return "Status:  writeList size = " + writeList.size()
                + ", readList size = " + readList.size()
                + ", totalSentToNDCBytes  = " + totalSentToNDCBytes
                + ", discardCount = " + discardCount
                + ", bytesPending = " + bytesPending
                + ", toStopThread = " + toStopThread
                + ", debugLevel = " + debugLevel
                + ", numberofAllocateBuffers = " + numberofAllocateBuffers
                + ".";
    }

    /**
     * Combines a buffer's position, limit and remaining with the global byte counters, for trace
     * and error logs.
     */
    private static String getBufferInfo(ByteBuffer bb) {
        if (bb == null) {
            return "Buffer is null";
        }

        return "ClassVariables :BufferInfo: bufferPosition: " + bb.position()
                + ", limit: " + bb.limit()
                + ", remaining: " + bb.remaining()
                + ", totalSentToNDCBytes = " + totalSentToNDCBytes
                + ", PendingBytes = " + bytesPending;
    }

    private static void logBufferInfo(ByteBuffer bb, String msg) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", msg + ", " + getBufferInfo(bb));
    }

    private static void logBufferInfoAtErrorLog(ByteBuffer bb, String msg) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "logBufferInfoAtErrorLog", msg + ", " + getBufferInfo(bb));
    }

    private static void logReadWriteInfo(String methodName, String msg, ByteBuffer bb, long numBytes) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ReadWriteInfo: "
                + msg + " = " + numBytes + ". " + getBufferInfo(bb));
    }

    /**
     * Sends every queued readList buffer in order on the dispatcher thread. Returns 0 when
     * readList is drained, 1 when a send wrote nothing and the rest must wait for a later call,
     * and -1 on a negative send result or any exception, such as a null connection after
     * closeSocket.
     */
    private static int processData() {
        if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- processData() starts");
        }

        try {
            int bytesWritten = 0;

            while (isAvailableReadBuffer()) {

                // The inner loop ends only when remaining() reaches 0, so after a partial write it
                // keeps sending from the same buffer.
                while (NDCollectorBB.remaining() > 0) {
                     if (NDSys.bciTraceLevel > 4) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- processData() - Sending Data to ND Controller of size = " + NDCollectorBB.remaining());
                    }
                    
                    sleepCount = 0;

                    bytesWritten = connection.sendRequest(NDCollectorBB);
                    
                    if (NDSys.bciTraceLevel > 4) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- processData() - Number of Bytes To written = " + bytesWritten);
                    }
                    
                    // Returning here leaves the buffer at the head of readList, so the next call
                    // resumes with it.
                    if (bytesWritten == 0)   // nothing sent now, caller retries later
                    {
                        return 1;
                    } else if (bytesWritten < 0) {
                        return -1;
                    }

                    // Updated under the class lock because producers change bytesPending under the
                    // same lock in addDataInSendBuffer.
                    synchronized (NDDataDispatcher.class) {
                        totalSentToNDCBytes += bytesWritten;
                        bytesPending -= bytesWritten;
                    }
                }

                // Only a fully sent buffer is recycled. This also moves NDCollectorBB on to the
                // next queued buffer, or to null, which ends the outer loop.
                moveToWriteList();
            }

        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "processData", "Exception in sending data to NDCollector", e);
            logBufferInfoAtErrorLog(NDCollectorBB, "Exception sending data to ND Collector" + e + "\n");

            return -1;
        }
        return 0;
    }

    /**
     * Example: 1234567 becomes 1,234,567 in an English locale; no decimals are shown.
     */
    public static String ShowFormattedValue(long value) {
        return changeFormat(value, "###,###,###,###,###");
    }

    public static String changeFormat(long val, String fmt) {
        // Builds a new DecimalFormat on every call.
        DecimalFormat frmt = new DecimalFormat(fmt);
        return frmt.format(val);
    }

    private static synchronized void movePartialToReadList() {
        if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- movePartialToReadList() - Method starts");
        }

        // Called after each flush interval, so a partly filled buffer waits at most about one
        // interval before it is queued; an empty buffer (position 0) stays where it is.
        if ((null != NDBCIAgentBB) && (NDBCIAgentBB.position() > 0)) {
            moveToReadList();
        }
    }

    /**
     * Moves the current fill buffer to the end of readList and promotes the next writeList buffer.
     * Example with writeList [A, B] and an empty readList: A is flipped and queued, NDCollectorBB
     * becomes A, NDBCIAgentBB becomes B, and the method returns true. With writeList [A] alone,
     * NDBCIAgentBB becomes null and it returns false.
     */
    private static synchronized boolean moveToReadList() {
        if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- moveToReadList() - Method starts");
        }

        int readListSize = readList.size();
        int writeListSize = writeList.size();
        if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDataDispatcher:- moveToReadList() - writeListSize = " + writeListSize + ", readListSize = " + readListSize);
        }

        // Nothing to move when no fill buffer exists.
        if (writeListSize == 0) {
            return false;
        }

        // flip sets the limit to the bytes written and the position to 0, so the sender sends
        // exactly the filled part.
        NDBCIAgentBB.flip();
        readList.add(readListSize, NDBCIAgentBB);
        // Removes the head, which is the buffer just flipped, keeping NDBCIAgentBB and the head of
        // writeList in step.
        writeList.remove(0);
        writeListSize = writeList.size();
        // The head only changes when the send side is idle; if a buffer is already being sent, the
        // new one waits behind it.
        if ( NDCollectorBB == null) {
            NDCollectorBB = (ByteBuffer) readList.get(0);
        }

        // Every buffer is now waiting to be sent, so producers get -2 until moveToWriteList
        // returns one.
        if (writeListSize == 0) {
            NDBCIAgentBB = null;
            return false;
        }

        NDBCIAgentBB = (ByteBuffer) writeList.get(0);

        if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- moveToReadList(): readListSize = " + readListSize + "  writeListSize " + writeListSize);
        }
        return true;
    }

    /**
     * Recycles the head of readList after it has been fully sent by clearing it and appending it
     * to writeList, so buffers cycle in a ring.
     */
    private static synchronized boolean moveToWriteList() {
        int readListSize = readList.size();
        int writeListSize = writeList.size();
        if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- " + "moveToWriteList(): Method starts. readListSize = " + readListSize + ", writeListSize = " + writeListSize);
        }

        if (readListSize > 0) {
            //Important: Move the current buffer to end of list

            ByteBuffer bb = (ByteBuffer) readList.remove(0);
            // clear resets position and limit so the buffer can be filled from the start again.
            bb.clear();
            writeList.add(writeListSize, bb);

            // The next queued buffer, if there is one, becomes the send buffer.
            if(readList.size() > 0)
                NDCollectorBB = (ByteBuffer) readList.get(0);
            else
                NDCollectorBB = null;

            // If producers had run out of buffers, the recycled one becomes the fill buffer, so
            // dumpData can add data again.
            if (NDBCIAgentBB == null) {
                NDBCIAgentBB = (ByteBuffer) writeList.get(0);
            }

            if (NDSys.bciTraceLevel > 4) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- move to read list: readListSize = " + readListSize + "  writeListSize " + writeListSize);
            }
            return true;
        } else {
            // Nothing to recycle, so the send side is marked idle.
            NDCollectorBB = null;
            return false;
        }
    }

    /**
     * Synchronized so the dispatcher reads NDCollectorBB under the same lock the list moves use to
     * write it.
     */
    public static synchronized boolean isAvailableReadBuffer() {
        if (NDCollectorBB == null) {
            if (NDSys.bciTraceLevel > 4) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- isAvailableReadBuffer(): Method starts. NDCollectorBB is null");
            }
            return false;
        } else {
            if (NDSys.bciTraceLevel > 4) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- isAvailableReadBuffer(): Method starts. NDCollectorBB is not null");
            }

            return true;
        }
    }

    /**
     * Tops the pool up to maxBuffers, then moves every queued buffer back to writeList and clears
     * each one, so data still pending from an earlier run is discarded. Example: if 1000 buffers
     * exist and maxBuffers is now 1200, 200 are added; if it is 800, none are added and none
     * removed.
     */
    private static void allocateBuffers() {
        int i;
        int curBuffers = writeList.size() + readList.size();

        if (curBuffers < maxBuffers) {
            for (i = 0; i < (maxBuffers - curBuffers); i++) {
                // Each new buffer is briefly assigned to NDBCIAgentBB; the last statement of the
                // method resets it to the head of writeList.
                NDBCIAgentBB = allocate();

                // A failed allocation is logged and skipped, so the pool can end up smaller than
                // maxBuffers.
                if (NDBCIAgentBB == null) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "allocateBuffers", "Unable to allocate remaining buffer due to no more memory available" + i);
                } else {
                    writeList.add(NDBCIAgentBB);
                }
            }

            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher:- allocateBuffers: totalBuffer = " + maxBuffers
                    + ", BufSize = " + dataBufferSize
                    + ", readListSize = " + readList.size()
                    + ",  writeListSize " + writeList.size());
        }

        if (readList.size() > 0) {
            Iterator itr = readList.iterator();
            while (itr.hasNext()) {
                ByteBuffer bb = (ByteBuffer) itr.next();
                writeList.add(writeList.size(), bb);
                itr.remove();
            }
        }

        if (writeList.size() > 0) {
            Iterator itr = writeList.iterator();
            while (itr.hasNext()) {
                ByteBuffer bb = (ByteBuffer) itr.next();
                bb.clear();
            }
        }

        // Throws IndexOutOfBoundsException out of init if writeList is empty because no buffer
        // could be allocated at all.
        NDBCIAgentBB = (ByteBuffer) writeList.get(0);
    }

    /**
     * Returns a cleared direct buffer of dataBufferSize bytes, or null after logging when
     * allocation throws. OutOfMemoryError needs its own catch because it is not an Exception.
     */
    private static ByteBuffer allocate() {
        try {
            ByteBuffer bb = null;

            bb = ByteBuffer.allocateDirect(dataBufferSize);

            bb.clear();
            // Counted only after a successful allocation.
            numberofAllocateBuffers++;
            return bb;
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "allocate", "Exception Occured: ", e);
        } catch (OutOfMemoryError e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "allocate", "No memory available for buffer. " + e);
        }

        return null;
    }

    /**
     * Repeats connect, start line and response until one round succeeds, waiting up to a minute
     * between tries. It gives up only when retryForDataConn turns false, a stop is requested or an
     * exception escapes; a stop also closes the socket and clears the flag.
     */
    private boolean startNDCollectorCommunication() {
        try {
            do {
                if (Server.retryForDataConn == false) //When no test is running then this flag will be set to false
                {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: startNDCollectorCommunication() - Returning without connecting to NDCollector as no test is running.");
                    return false;
                }

                if (getToStopThread()) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: startNDCollectorCommunication() - BCI Data thread is to be stopped");
                    closeSocket();
                    setToStopThread(false);
                    return false;
                }

                if (startDataChannel()) {
                    return true;
                }
                // Closes whatever the failed round opened before the next try creates a new
                // connection.
                closeSocket();
            } while (!waitOneMinuteOrTillStopNotification());

        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "startNDCollectorCommunication", "Exception in startNDCollectorCommunication()", e);
        }
        return false;
    }

    /**
     * Sleeps in 60 one-second steps and checks the stop flag after each, so a stop is noticed
     * within about a second. Returns true when it acted on a stop (socket closed, flag cleared) or
     * hit an exception, and false after the full minute; interrupts are ignored and the wait goes
     * on.
     */
    private boolean waitOneMinuteOrTillStopNotification() {
        try {
            int i;
            for (i = 0; i < 60; i++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                if (getToStopThread()) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: waitOneMinuteOrTillStopNotification() - BCI Data thread is to be stopped");
                    closeSocket();
                    setToStopThread(false);
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "waitOneMinuteOrTillStopNotification", "Exception in startNDCollectorCommunication()", ex);
            return true;
        }
    }

    private boolean checkAndStopThread() {
        // Flushes before closing so queued data can still go out on the open connection; clearing
        // the flag afterwards marks the request as handled.
        if (getToStopThread()) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: BCI Data thread is to be stopped");
            flushData();
            closeSocket();
            setToStopThread(false);

            return true;
        }

        return false;
    }

    /**
     * Recovers from a failed send: closes the broken connection, waits a minute unless a stop
     * arrives, then runs the full retry loop. A false return ends the dispatcher loop. A stop seen
     * here does not flush, so queued buffers stay unsent.
     */
    private boolean reconnectToNDCollector() {
        try {

            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: reconnectToNDCollector() - Starting reconnection to recover from socket error");

            if (Server.retryForDataConn == false) //When no test is running then this flag will be set to false
            {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: reconnectToNDCollector() - Returning without connecting to NDCollector as no test is running.");
                return false;
            }

            closeSocket();

            if (getToStopThread()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: reconnectToNDCollector() - BCI Data thread is to be stopped");

                setToStopThread(false);
                return false;
            }

            if (waitOneMinuteOrTillStopNotification()) {
                return false;
            }

            return startNDCollectorCommunication();

        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "startNDCollectorCommunication", "Exception in reconnectToNDCollector()", e);
        }

        return false;
    }

    /**
     * Runs the three start steps in order and stops at the first failure: connect, send the start
     * line, read one reply. Only a -2 connect status counts as a connect failure, and any thrown
     * exception returns false.
     */
    public boolean startDataChannel() {
        try {

            if (connectToNDCollector() == -2) {
                return false;
            }
            if (!sendNDDataMsgToNDCollector()) {
                return false;
            }

            if (!recieveResponseMessageFromNDCollector())
            {
                return false;
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "startNDCollectorCommunication", "Error in making connection", e);
            return false;
        }
        return true;
    }

    /**
     * Dispatcher thread body; it returns at once if the first connection round fails or is
     * stopped.
     */
    @Override
    public void run() {
        // Recorded first, so isRunning reports this thread while it is still connecting.
        dispatcherThread = Thread.currentThread();
        try {

            if (NDSys.bciTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "NDDataDispatcher", "startDataChannel", "NDDataDispatcher: thread starts. Flush interval = " + flushInterval + " ms");
            }

            if (!startNDCollectorCommunication()) {
                return;
            } //Wait till connection is established

            int returnValue;
            while (true) {
                boolean socketInOpWriteMode = false;

                // The stop check comes first in each pass, so a stop request flushes and closes
                // before any further send.
                if (checkAndStopThread()) {
                    break;
                }

                // A result of 0 (drained) or 1 (send wrote nothing) leads to a sleep and a retry;
                // any buffer still unsent stays at the head of readList.
                if ((returnValue = processData()) >= 0) {
                    try {
                        Thread.sleep(flushInterval);
                    } catch (Exception e) {
                    }
                    // After the sleep the partly filled buffer is queued, so it is sent on the
                    // next pass.
                    movePartialToReadList();
                } else {
                    // A failed send triggers a full reconnect; if that gives up, the loop ends
                    // without flushing.
                    if (!reconnectToNDCollector()) {
                        break;
                    }

                }
                // check whether heartbeat is to be sent or not
                if (0 < NDSys.getNdcBciDataConnectionHeartBeat()) {
                    if (NDSys.bciTraceLevel > 4) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: heartBeatExpiryCnt + " + heartBeatExpiryCnt);
                    }

                    // A setting of 0 or less disables the heartbeat. Otherwise each pass counts
                    // down by one, and when the count reaches zero a newline is queued like any
                    // record and the count reloads from the current setting.
                    heartBeatExpiryCnt--;
                    if (heartBeatExpiryCnt <= 0) {
                        // heartbeat expired
                        // set count to original value
                        // add new line to reset data connection expiry counter

                        dumpData(heartBeatArr, heartBeatArrLength);
                        heartBeatExpiryCnt = NDSys.getNdcBciDataConnectionHeartBeat();
                    }
                }
            }

            // Reached after a stop or a failed reconnect; an early return from the first
            // connection round skips this log.
            if (NDSys.bciTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDataDispatcher: thread ends. toStopThread = " + toStopThread
                        + ", writeListSize = " + writeList.size()
                        + ", readListSize = " + readList.size()
                        + ", totalDumpBytes = " + (totalSentToNDCBytes + bytesPending)
                        + ", totalSentToNDCBytes = " + (totalSentToNDCBytes)
                        + ", bytesPending = " + bytesPending
                        + ", discardMsgCount = " + discardCount);
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDDataDispatcher", "run", "NDDataDispatcher exception in run()", e);
        }
    }

    /**
     * Stand-alone load driver. It expects the host and port as the first two arguments, because
     * the defaults are overwritten unconditionally; with fewer arguments the array access throws
     * and the stack trace is printed. init also reads the active server from NDSettings.
     */
    public static void main(String[] args) {
        try {
            String ndCollectorIP = "127.0.0.1";
            int ndCollectorPort = 7892;

            ndCollectorIP = args[0];
            ndCollectorPort = Integer.parseInt(args[1]);

            String strStartMsg = "nd_data_msg_req:appName=JVM11;appID=0;ndAppServerID=0;ndAppServerHost=192.168.1.97;tierName=T1;tierID=0;NDCollectorIP=192.168.1.98;NDCollectorPort=8253;testIdx=2154;\n";

            NDDataDispatcher nddd = new NDDataDispatcher();
            nddd.init(ndCollectorIP, ndCollectorPort, strStartMsg);

            //Start the thread
            Thread ndThread = new Thread(nddd);
            ndThread.start();

            int count = 0;

            // Produces records forever: alternating short and long text lines, one about every
            // millisecond, with a 20-second pause after every 20000. The dispatcher thread is
            // never stopped.
            while (true) {
                count++;
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                if (count % 2 == 0) {
                    sb.append(count + ",1111,111,111,11,11,11,1ffffffssffffffffffffffffffffffffffffffffffffffffffffffffffffffff" + "\n");
                } else {
                    sb.append(count + ",1111,111,111,11,11,11,1" + "\n");
                }

                int len = sb.length();

                byte[] byteRecord = new byte[len];

                for (int i = 0; i < len; i++) {
                    // Casting each char to a byte keeps ASCII text intact, and these records
                    // contain only ASCII.
                    byteRecord[i] = (byte) sb.charAt(i);
                }

                Thread.sleep(1);
                // The return code is ignored, so records rejected for lack of space are lost.
                NDDataDispatcher.dumpData(byteRecord, len);

                if (count % 20000 == 0) {
                    Thread.sleep(20000);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
