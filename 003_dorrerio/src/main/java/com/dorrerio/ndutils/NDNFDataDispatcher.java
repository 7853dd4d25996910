/*
 * Buffers log data from callers and sends it to a collector by HTTP POST from a background thread.
 * A pool of direct ByteBuffers moves between two static lists. The head of writeList is the buffer
 * that addDataInSendBuffer fills, and readList holds filled, flipped buffers in order, with
 * processData sending its head. Each sent buffer is wrapped as JSON with a header from NDSettings,
 * posted, then cleared and put back at the tail of writeList. Data is accepted only after init has
 * sized the pool; init also clears the stop flag that run checks on every cycle.
 */
package com.dorrerio.ndutils;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public class NDNFDataDispatcher implements Runnable {
  /**
   * Volatile because producer threads set it and the run thread polls it; it starts true, so the
   * run loop exits at once unless init has cleared it.
   */
  private static volatile boolean toStopThread = true;
  /**
   * Buffer being filled; whenever it is non-null it is writeList.get(0), and it becomes null once
   * every buffer is queued for sending.
   */
  private static ByteBuffer NDNFBCIAgentBB = null;
  /**
   * Buffer being sent, always readList.get(0) when non-null; null means nothing is queued.
   */
  private static ByteBuffer NDNFCollectorBB = null;
  /**
   * Both lists are raw shared lists, read and changed under the class lock by the synchronized
   * static methods; between them they hold every buffer of the pool.
   */
  private static ArrayList writeList = new ArrayList();
  private static ArrayList readList = new ArrayList();
  private static int sleepCount = 0;
  private static int flushInterval = 100;

  private static long totalSentToNDCBytes = 0;
  private static int discardCount = 0;
  /**
   * Bytes put into buffers minus bytes reported as sent; a message that is rejected with -3 is
   * added and then taken back out.
   */
  private static int bytesPending = 0;
  /**
   * Sent as the "path" field of every JSON header built by convertDataIntoJason.
   */
  private static String logPath = "from Memory";

  /**
   * @return the logPath
   */
  public static String getLogPath() {
    return logPath;
  }

  /**
   * @param logPath the logPath to set
   */
  public static void setLogPath(String logPath) {
    NDNFDataDispatcher.logPath = logPath;
  }

  public static void setNDNFLogPath(String strKeywordValue) {
  }

  public static byte[] newlinebytearr = {'\n'};
  public static int maxBuffers = 1000;
  /**
   * Default of 102400 bytes; init replaces it with the NDSys setting before any buffer is
   * allocated.
   */
  private static int dataBufferSize = 100 * 1024;
  private String NDNFHost;
  private int NDNFPort;
  private static String contentType = "application/json";
  private static String urlMsg;
  /**
   * Counts every successful allocateDirect call and is never reset, so repeated init calls keep
   * adding to it.
   */
  private static int numberofAllocateBuffers;

  public static boolean isToStopThread() {
    return toStopThread;
  }

  public static void setToStopThread(boolean toStopThread) {
    NDNFDataDispatcher.toStopThread = toStopThread;
  }

  public void run() {
    try {
      if (NDSys.bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "NDNFDataDispatcher", "run", "NDNFDataDispatcher: thread starts. Flush interval = " + flushInterval + " ms");
      }

      // Each cycle sends all queued buffers first, then sleeps, then queues the partly filled
      // buffer, so data that never fills a buffer still goes out about one interval later.
      while (!checkAndStopThread()) {
        int returnValue = processData();

        // A negative result means a send error. The unsent buffer stays queued and is retried
        // after the same sleep.
        try {
          Thread.sleep(NDSys.getDataNDNFFlushInterval());
        } catch (Exception e) {
        }
        if (returnValue >= 0) {
          movePartialToReadList();
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "run", "NDNFDataDispatcher exception in run()", e);
    }
  }

  /**
   * The message is appended directly after the port, so a message of /logs posts to path /logs on
   * that host and port; a contentType of "NA" selects JSON, and a null contentType throws
   * NullPointerException.
   */
  public synchronized void init(String NDCollectorIP, int NDCollectorPort, String message, String contentType) {
    NDNFHost = NDCollectorIP;
    NDNFPort = NDCollectorPort;
    urlMsg = "http://" + NDNFHost + ":" + NDCollectorPort + message;
    if (!contentType.equals("NA")) {
      NDNFDataDispatcher.contentType = contentType;
    } else {
      NDNFDataDispatcher.contentType = "application/json";
    }
    maxBuffers = NDSys.getDataNDNFBuffMaxCount();
    dataBufferSize = NDSys.getBciNDNFDataBufferMaxSize();
    // Both pointers are reset here, and allocateBuffers below sets the fill pointer again, so the
    // sender pointer stays null until new data is queued.
    NDNFBCIAgentBB = null;
    NDNFCollectorBB = null;
    toStopThread = false;
    totalSentToNDCBytes = 0;
    discardCount = 0;
    bytesPending = 0;
    // Any data still queued from an earlier run is cleared in allocateBuffers rather than sent.
    allocateBuffers();
  }

  /**
   * Tops the pool up to maxBuffers, then returns every queued buffer to writeList and clears all
   * of them, leaving an empty pool whose head becomes the fill buffer. If maxBuffers was lowered
   * since the last call, the existing extra buffers are kept.
   */
  private static void allocateBuffers() {
    int curBuffers = writeList.size() + readList.size();

    //allocate more buffers
    if (curBuffers < maxBuffers) {
      for (int i = 0; i < (maxBuffers - curBuffers); i++) {
        //allocate buffer and add this in writeList.
        NDNFBCIAgentBB = allocate();
        if (NDNFBCIAgentBB == null) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "allocateBuffers", "Unable to allocate remaining buffer due to no more memory available" + i);
        } else {
          writeList.add(NDNFBCIAgentBB);
        }
      }
      if (NDSys.bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- allocateBuffers: totalBuffer = " + maxBuffers + ", BufSize = " + dataBufferSize + ", readListSize = " + readList.size() + ",  writeListSize " + writeList.size());

      }
    }

    // Now add all buffers from read list to write list.
    if (readList.size() > 0) {
      Iterator itr = readList.iterator();
      while (itr.hasNext()) {
        ByteBuffer bb = (ByteBuffer) itr.next();
        writeList.add(writeList.size(), bb);
        itr.remove();
      }
    }

    // Now in this list we may have two types of buffer
    // 1. Which were already in the write list (already free)
    // 2. which are already sent for writing.
    // Set all of them to free state
    if (writeList.size() > 0) {
      Iterator itr = writeList.iterator();
      while (itr.hasNext()) {
        ByteBuffer bb = (ByteBuffer) itr.next();
        bb.clear();
      }
    }
    NDNFBCIAgentBB = (ByteBuffer) writeList.get(0);
  }

  /**
   * Direct buffers live outside the Java heap; a failed allocation is logged and reported as null
   * so the caller skips that buffer.
   */
  private static ByteBuffer allocate() {
    try {
      ByteBuffer bb = ByteBuffer.allocateDirect(dataBufferSize);
      bb.clear();

      numberofAllocateBuffers++;
      return bb;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "allocate", "Exception Occured: ", e);
      return null;
    }
  }

  private boolean checkAndStopThread() {
    if (NDNFDataDispatcher.isToStopThread()) {
      if (NDSys.bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher: BCI Data thread is to be stopped");
      }

      // The last data is sent before the loop ends; true is returned whatever the flag is reset
      // to, so run exits after this flush.
      flushData();
      NDNFDataDispatcher.setToStopThread(false);
      NDSys.setStartDumpingNFData(false);

      return true;
    }
    return false;
  }

  /**
   * Queues the partial buffer, then calls processData until it reports no more data (0) or an
   * error (negative). Only a positive result sleeps and retries, for at most 100 tries of 100 ms,
   * which is 10 seconds.
   */
  private static void flushData() {
    if (NDSys.bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- Flushing BCI data if any ...");
    }

    // Now move current bb to readlist
    movePartialToReadList();

    int maxLoopCount = 100, ret, sleepTime = 100;
    int i;
    for (i = 0; i < maxLoopCount; i++) {
      if ((ret = processData()) > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
      } else {
        if (ret < 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- Error in Flushing of BCI data");
        }
        break;
      }
    }

    if (i == maxLoopCount) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- Flushing of BCI data is not complete in " + ((sleepTime * maxLoopCount) / 1000) + " seconds");
    } else {
      // Integer division rounds down; a flush that ends on the first try (i = 0) reports (1 * 100)
      // / 1000 = 0 seconds.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- Flushing of data completed in " + (((i + 1) * sleepTime) / 1000) + " seconds");
    }
  }

  private static synchronized void movePartialToReadList() {
    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNFDataDispatcher:- movePartialToReadList() - Method starts");
    }
    // An empty current buffer is left in place, so no zero-length POST is queued.
    if ((null != NDNFBCIAgentBB) && (NDNFBCIAgentBB.position() > 0)) {
      moveToReadList();
    }
  }

  /**
   * Returns 0 once readList is drained, -1 on a bad response or any exception, and 1 only if a
   * sent buffer decoded to an empty string. Because the failed buffer stays at the head of
   * readList, the next call resends the same data.
   */
  private static int processData() {
    int bytesWritten;

    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNFDataDispatcher:- processData() starts");
    }

    try {
      while (isAvailableReadBuffer()) {

        while (NDNFCollectorBB.remaining() > 0) {

          if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNFDataDispatcher:- processData() - Sending Data to NDNFController of size = " + NDNFCollectorBB.remaining());
          }
          sleepCount = 0;

          // The whole buffer is decoded and is consumed to its limit only after a successful
          // send, so this inner loop body runs once per buffer and the whole buffer goes out in
          // one POST.
          String logMsg = StandardCharsets.UTF_8.decode(NDNFCollectorBB.duplicate()).toString();
          byte[] arr1 = convertDataIntoJason(logMsg);
          URL url = new URL(urlMsg);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();

          try {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(arr1.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = new BufferedOutputStream(conn.getOutputStream())) {
              os.write(arr1);
              os.flush();
            }
            // Codes from 200 to 210 count as success, and so do codes below 200; for example 201
            // gives 1 and passes, while 404 gives 204 and fails.
            if (conn.getResponseCode() - 200 > 10) {
              conn.disconnect();
              NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "processData", "Exception in sending NDNF log data with status code" + conn.getResponseCode());
              return -1;
            }
          } finally {
            conn.disconnect();
          }
          // Marking the buffer consumed only after a good response ends the inner loop; on failure
          // the position is unchanged, so the buffer is still unsent.
          NDNFCollectorBB.position(NDNFCollectorBB.limit());
          // The counters use the character count of the decoded text.
          bytesWritten = logMsg.length();
          conn.disconnect();
          if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNFDataDispatcher:- processData() - Number of Bytes To written = " + bytesWritten);
          }

          if (bytesWritten == 0) {
            return 1;
          } else {
            if (bytesWritten < 0) {
              return -1;
            } else {
              synchronized (NDNFDataDispatcher.class) {
                totalSentToNDCBytes = totalSentToNDCBytes + bytesWritten;
                bytesPending = bytesPending - bytesWritten;
              }
            }
          }
        }
        // Frees the buffer just sent and makes the next queued buffer, if any, the one to send.
        moveToWriteList(); // Move current buffer from read to write
      } //End of while loop for isAvailableReadBuffer
      return 0; // No data available

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "processData", "Exception in sending data to NDNFCollector" + e + "Sending data URLSending data URL" + urlMsg);
      return -1;
    }
  }

  /**
   * The header carries path, server, tier, version "1" and host (taken from the app name). The
   * text is cut at its last comma; for example {"a":1},{"b":2}, becomes the array
   * [{"a":1},{"b":2}], and text with no comma is wrapped whole. Returns null if building the JSON
   * throws.
   */
  private static byte[] convertDataIntoJason(String logMessage) {
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("{ \"header\": {" + "\"path\": \"" + NDNFDataDispatcher.getLogPath() + "\",");
      String server = "\"" + NDSettings.ndBCISettings.getAppServerName() + "\"";
      sb.append("\"server\":" + server + ",");
      String tier = "\"" + NDSettings.ndBCISettings.getTierName() + "\"";
      sb.append("\"tier\":" + tier + ",");
      sb.append("\"ver\": \"1\",");
      String host = "\"" + NDSettings.ndBCISettings.getAppName() + "\"";
      sb.append(" \"host\":" + host);
      if (logMessage.lastIndexOf(",") != -1) {
        String t = logMessage.substring(0, logMessage.lastIndexOf(","));
        sb.append(" }, \"msg\":[" + t + "]}");
      } else {
        sb.append(" }, \"msg\":[" + logMessage + "]}");
      }
      // This uses UTF-8, the same charset used for decoding.
      return sb.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "convertDataIntoJason", "Exception in Converting data into jason", e);
      return null;
    }
  }

  /**
   * Called only after the head of readList is fully sent. The buffer is cleared and appended to
   * writeList.
   */
  private static synchronized boolean moveToWriteList() {
    int readListSize = readList.size();
    int writeListSize = writeList.size();

    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- moveToWriteList(): Method starts. readListSize = " + readListSize + ", writeListSize = " + writeListSize);
    }

    if (readListSize > 0) {
      ByteBuffer bb = (ByteBuffer) readList.remove(0);
      bb.clear();

      writeList.add(writeListSize, bb);
      if (readList.size() > 0) {
        NDNFCollectorBB = (ByteBuffer) readList.get(0);
      } else {
        NDNFCollectorBB = null;
      }
      // When every buffer was queued, the fill pointer was null, and the buffer freed here becomes
      // the only fill buffer, so producers can write again.
      if (NDNFBCIAgentBB == null) {
        NDNFBCIAgentBB = (ByteBuffer) writeList.get(0);
      }

      if (NDSys.bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- move to read list: readListSize = " + readListSize + "  writeListSize " + writeListSize);
      }
      return true;
    }
    // Nulling the sender pointer on an empty readList makes isAvailableReadBuffer end the loop in
    // processData.
    NDNFCollectorBB = null;
    return false;
  }

  //check is buffer available before going into while loop or not
  public static synchronized boolean isAvailableReadBuffer() {

    if (NDNFCollectorBB == null) {

      if (NDSys.bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- isAvailableReadBuffer(): Method starts. NDNFCollectorBB is null");
      }
      return false;
    }

    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- isAvailableReadBuffer(): Method starts. NDnfCollectorBB is not null");
    }
    return true;
  }

  /**
   * Precondition: NDNFBCIAgentBB is non-null and is writeList.get(0), so removing index 0 takes
   * exactly the buffer just queued.
   */
  private static synchronized boolean moveToReadList() {

    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNFDataDispatcher:- moveToReadList() - Method starts");
    }
    int readListSize = readList.size();
    int writeListSize = writeList.size();
    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNFDataDispatcher:- moveToReadList() - writeListSize = " + writeListSize + ", readListSize = " + readListSize);
    }

    if (writeListSize == 0) {
      return false;
    }

    // After the flip, limit equals the bytes written and position is 0, which is the range
    // processData decodes.
    NDNFBCIAgentBB.flip(); //switch to read mode: limit to current position, position to 0
    readList.add(readListSize, NDNFBCIAgentBB);
    writeList.remove(0);
    writeListSize = writeList.size();

    // The sender pointer is set only when idle, so a buffer already being sent stays the head.
    if (NDNFCollectorBB == null) {
      NDNFCollectorBB = (ByteBuffer) readList.get(0);
    }
    // When writeList is now empty, the null fill pointer makes addDataInSendBuffer discard data
    // until moveToWriteList frees a buffer.
    if (writeListSize == 0) {
      NDNFBCIAgentBB = null;
      return false;
    }

    NDNFBCIAgentBB = (ByteBuffer) writeList.get(0);

    if (NDSys.bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher:- moveToReadList(): readListSize = " + readListSize + "  writeListSize " + writeListSize);
    }
    return true;
  }

  /**
   * Returns the result of addDataInSendBuffer, or 0 for null or empty input and when an exception
   * is caught.
   */
  public static int dumpData(byte data[], int len) {
    int ret = 0;
    try {

      if ((data == null) || (len == 0)) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "dumpData", "data is null or zero length");
        return ret;
      }

      if (NDSys.bciTraceLevel > 5) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher - dumpData(): Method starts. Data = " + new String(data, 0, len) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);
      }

      ret = addDataInSendBuffer(data, len);
      // The warning is limited to the 1st, 10001st, 20001st and later discards; a -3 result does
      // not raise discardCount, so it is only reported when the count already sits on such a
      // value.
      if (ret < 0 && discardCount % 10000 == 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDNFDataDispatcher - dumpData(): Warning - No space left in buffer or thread is not initialized for sending data to NDCollector. Return = " + ret + ", writeListSize = " + writeList.size() + ", readListSize = " + readList.size()
                + ", totalDumpBytes = " + totalSentToNDCBytes + ", totalSentToNDCBytes = " + (totalSentToNDCBytes - bytesPending) + ", bytesPending = " + bytesPending + ", discardMsgCount = " + discardCount);
      }

      if (NDSys.bciTraceLevel > 5) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNFDataDispatcher - dumpData(): Method starts. Data = " + new String(data, 0, len) + ", Thread ID: " + Thread.currentThread().getId() + ", len = " + len);
      }

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "dumpData", "Exception occured.", e);
    }
    return ret;
  }

  // Returns 0 when data is added, -99 when no write or read buffer is available,
  // -2 when no write buffer is available, -1 when data is discarded for lack of buffers,
  // -3 when data does not fit into a fresh buffer, -9 on exception.
  public synchronized static int addDataInSendBuffer(byte data[], int bytesToWrite) {
    try {

      if (null == NDNFBCIAgentBB) {
        discardCount++;
        if (null == NDNFCollectorBB) {
          return -99;
        }
        return -2; //data will be discard here
      }
      // A message that fits exactly fills the buffer, and the full buffer is queued at once.
      if (bytesToWrite <= NDNFBCIAgentBB.remaining()) {
        NDNFBCIAgentBB.put(data, 0, bytesToWrite);
        bytesPending = bytesPending + bytesToWrite;

        if (NDNFBCIAgentBB.remaining() == 0) {
          moveToReadList();
        }
      } else {
        // More than one free buffer is required so that a fresh buffer is still available after
        // the current one is queued; for example, with 100 bytes left and a 500-byte message, the
        // current buffer is queued and the message goes at the start of the next one.
        if (writeList.size() > 1) {
          bytesPending = bytesPending + bytesToWrite;
          moveToReadList();
          // Only a message larger than a whole empty buffer gets here, for example 200000 bytes
          // with the default 102400. The fresh buffer then gets a newline and the message is
          // dropped.
          if (bytesToWrite > NDNFBCIAgentBB.remaining()) {
            bytesPending = bytesPending - bytesToWrite;

            NDNFBCIAgentBB.put(newlinebytearr); //put newline character (\n)

            return -3;
          }

          // The bytesPending for this message was already added before the buffer was queued.
          NDNFBCIAgentBB.put(data, 0, bytesToWrite);
        } else {
          discardCount++;
          // No more buffers left. We need to discard message
          return -1;
        }
      }
      return 0;
    } catch (Exception er) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNFDataDispatcher", "addDataInSendBuffer", "Exception in adding data in buffer for sending to NDCollector", er);
      return -9;
    }
  }
} //end NDNFDataDispatcher class
