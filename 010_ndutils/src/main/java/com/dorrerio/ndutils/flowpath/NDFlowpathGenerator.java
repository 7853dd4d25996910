/*
 * Builds comma-separated, newline-terminated text records about request flowpaths and hands each
 * one as a byte array with a byte count to NDDataDispatcher.dumpData. Page names get increasing
 * integer IDs the first time they are seen, and each mapping goes out as a "41" record.
 * handleNewFlowpath and setFPHeaderValues store the escaped URL, the parameters and the resolved
 * BT object in thread-local slots. Each updateFPSeqBlob call then appends one entry to the
 * thread's sequence blob. When the blob reaches maxCharactersInSeqBlob characters it is written as
 * a "3" record, preceded once per thread by a "2" header record, and dumpCompleteFlowpathSeqBlock
 * writes whatever remains as a "4" record.
 */
package com.dorrerio.ndutils.flowpath;

import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSQLProcessor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDFlowpathGenerator {

  /**
   * Page name to ID cache filled only by checkAndSetInPageCollection; dumpCachedPageRecord replays
   * every entry as a 41 record.
   */
  public static ConcurrentHashMap<String, Integer> pageNameIDMap = new ConcurrentHashMap<String, Integer>(1000);
  /**
   * Headroom in bytes reserved above the sequence blob length for the fixed fields of the 3 and 4
   * records; it is also the starting capacity of tlFPSeqBlockRecordBuffer.
   */
  private static final int MAX_FP_RECORD_SIZE = 1024;
  private static final byte NEW_LINE_CHAR = '\n';
  /**
   * Thread names longer than this are cut to 256 characters before escaping in the header record.
   */
  private static final int MAX_THREAD_NAME_SIZE = 256;

  public static int getMaxCharactersInSeqBlob() {
    return maxCharactersInSeqBlob;
  }

  public static void setMaxCharactersInSeqBlob(int maxCharactersInSeqBlob) {
    NDFlowpathGenerator.maxCharactersInSeqBlob = maxCharactersInSeqBlob;
  }

  /**
   * Flush threshold, read on every checkToDumpFPSeqBlob call. It also sizes each thread's first
   * byte array (16284 + 1024 = 17308) and blob builder, which are created on the thread's first
   * use, so a later setter call changes only the threshold for threads already running.
   */
  private static int maxCharactersInSeqBlob = 16284;
  /**
   * Last page ID handed out, changed only inside the synchronized checkAndSetInPageCollection, so
   * IDs start at 1 and rise by one per new page name.
   */
  private static int sequenceNumber = 0;

  /**
   * Writes one 41 record per cached page. Iteration over the concurrent map is weakly consistent,
   * so pages added during the loop may or may not appear, and an exception ends the loop with the
   * remaining entries unwritten.
   */
  public static void dumpCachedPageRecord() {
    try {
      Iterator i = pageNameIDMap.entrySet().iterator();
      Map.Entry me;
      while (i.hasNext()) {
        me = (Map.Entry) i.next();
        dumpPageMetaRecord((Integer) me.getValue(), String.valueOf(me.getKey()));
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCachedPageRecord", "Problem occured in dumpCachedPageRecord.....", e);
    }
  }

  /**
   * Builds "41,id,page\n" in the thread's NDSys.methodRecord builder and narrows each char to a
   * byte, so characters above 0xFF lose their high bits. For example, id 3 and page "/home" give
   * "41,3,/home\n", which is 11 bytes.
   */
  private static void dumpPageMetaRecord(int id, String page) {
    try {
      StringBuilder sb = NDSys.methodRecord.get();
      sb.setLength(0);
      sb.append("41");
      sb.append(',').append(id);
      sb.append(',').append(page);
      sb.append("\n");
      int len = sb.length();

      if (NDSys.bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 41 Record : " + sb.toString());
      }

      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;

      for (int i = 0; i < len; i++) {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      NDDataDispatcher.dumpData(byteRecord, count);

      // we remove byte[] on each page record dump
      NDSys.byteArray.remove();
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpPageMetaRecord", "Exception occured in dumpURLMetaDataRecord.....", e);
    }
  }

  /**
   * The class lock makes the lookup, the increment and the put one atomic step, and the 41 record
   * is written inside that lock before the new ID is returned. For example, "/a" returns 1 and
   * writes "41,1,/a", "/b" then returns 2, and "/a" again returns 1 with no record. The method
   * returns -1 on any exception.
   */
  public static synchronized long checkAndSetInPageCollection(String pageName) {
    try {
      Integer pageID = pageNameIDMap.get(pageName);

      if (null == pageID) {
        sequenceNumber++;

        pageNameIDMap.put(pageName, sequenceNumber);
        dumpPageNameMetaRecord(pageName, sequenceNumber);

        return sequenceNumber;
      }

      return pageID;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathSeqBlock", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
    }
    return -1;
  }

  /**
   * Writes the same "41,id,name\n" layout straight into the thread's shared record array without
   * growing it, so an ID and name too long for the array raise an index exception that is logged,
   * and no record is written.
   */
  private static void dumpPageNameMetaRecord(String pageName, int pageID) {
    try {
      /* create array which is big enough to create the Flowpath Sequence Block Record */
      byte[] byteRecord = byteArrForFPSeqRecord.get();

      /* we maintain counter for the number of bytes copied to byteRecord. This counter is used to mark the number of bytes to be dumped in dumpData. */
      int i = 0, count = 0;
      /* 41 -> Page Name Record 
       * 41,Pageid,Pagename
       */
      byteRecord[0] = '4';
      count++;
      byteRecord[count] = '1';
      count++;

      // comma
      byteRecord[count] = ',';
      count++;

      // page id    
      String pageIDStr = String.valueOf(pageID);
      for (i = 0; i < pageIDStr.length(); i++) {
        byteRecord[count] = (byte) pageIDStr.charAt(i);

        count++;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      // page name
      for (i = 0; i < pageName.length(); i++) {
        byteRecord[count] = (byte) pageName.charAt(i);
        count++;
      }

      // New Line character
      byteRecord[count] = '\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpPageNameMetaRecord", "Exception occured in dumpURLMetaDataRecord.....", e);
    }
  }

  /**
   * Flowpath start in milliseconds, in the same shifted epoch as startTime minus
   * Server.cavEpochDiffTime. It is the base for relative entry times and, divided by 1000, the
   * header timestamp. It stays 0 until set.
   */
  public static ThreadLocal<Long> tlFlowPathTimeStampInMS = new ThreadLocal<Long>() {

    protected Long initialValue() {

      return (long) 0;
    }
  };
  /**
   * Status written into the complete record. A value of -3 makes setFPHeaderValues stop before BT
   * resolution and makes the header take its sequence prefix from
   * ThreadCallOutHandler.currThreadSeq.
   */
  public static ThreadLocal<Integer> tlStatusCode = new ThreadLocal<Integer>() {

    protected Integer initialValue() {
      return 0;
    }
  };

  public static void setTloclStatusCode(Integer status) {
    tlStatusCode.set(status);
  }

  /**
   * Escaped, truncated query string. An empty value makes the header leave out the '?' and the
   * parameters.
   */
  public static ThreadLocal<String> tlURLParameters = new ThreadLocal<String>() {

    protected String initialValue() {
      return "";
    }
  };
  /**
   * Scratch builder reused by handleNewFlowpath for escaping; each result is copied to a String
   * before the builder is cleared again.
   */
  public static ThreadLocal<StringBuilder> tlFPSeqBlockRecordBuffer = new ThreadLocal<StringBuilder>() {

    protected StringBuilder initialValue() {
      return new StringBuilder(MAX_FP_RECORD_SIZE);
    }
  };
  /**
   * Per-thread accumulator of sequence entries. It is cleared after every 3 and 4 record and by
   * dumpL1RejectedFlowpath.
   */
  public static ThreadLocal<StringBuilder> sequenceBlob = new ThreadLocal<StringBuilder>() {
    //giving default value as max characters in seq blob

    protected StringBuilder initialValue() {
      return new StringBuilder(maxCharactersInSeqBlob);
    }
  };
  /**
   * Null by default; the header's correlation field stays empty unless capture is enabled and a
   * value has been set.
   */
  public static ThreadLocal<String> tlCorrelationIdHeader = new ThreadLocal<String>() {
    protected String initialValue() {
      return null;
    }
  };

  /**
   * Stores the escaped URI and parameters for the current thread. A null argument leaves that
   * thread's earlier value in place. The parameters are escaped and copied out first, because the
   * same builder is then cleared and reused for the URI.
   */
  public static void handleNewFlowpath(String uri, String parameters) {
    try {
      StringBuilder sb = null;
      if (null != parameters) {
        sb = tlFPSeqBlockRecordBuffer.get();
        sb.setLength(0); //reset the size of StringBuilder without creating new one.

        int length = NDSettings.ndHttpCaptureSettings.getHttpCaptureUriQueryLen();
        // Truncation happens before escaping. For example, with a limit of 5, "a=1&b=22" becomes
        // "a=1&b", so the stored text can be longer than the limit once entities are added.
        if (parameters.length() > length) {
          parameters = parameters.substring(0, NDSettings.ndHttpCaptureSettings.getHttpCaptureUriQueryLen());
        }
        NDSys.escapeHTML(sb, parameters);
        tlURLParameters.set(sb.toString());
        if (null != uri) {
          sb.setLength(0);
          NDSys.escapeHTML(sb, uri);
          tlURL.set(sb.toString());
          sb = null;
        }
      } else if (null != uri) {
        sb = tlFPSeqBlockRecordBuffer.get();
        sb.setLength(0); //reset the size of StringBuilder without creating new one.

        NDSys.escapeHTML(sb, uri);
        tlURL.set(sb.toString());
        sb = null;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "handleNewFlowpath", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
    }
  }

  /**
   * Records the FP instance ID, sets up the first-tier ID, and then resolves the BT object into
   * NDSys.tlBTObj, which the header and complete records read for the BT ID. When no BT is found,
   * the flowpath is treated as excluded and the thread-local state is reset.
   */
  public static void setFPHeaderValues(String fpidForFPHdr, String httpMethod, String requestLength, String BTHeader) {
    try {
      NDSys.tlFPInstanceForFPHdr.set(fpidForFPHdr);
      String firstFP = NDSys.tlFirstTierFPID.get();
      // When no first-tier ID is set yet, the current trx ID becomes it, unless complete logging
      // is on for this thread, in which case the trx ID goes to setForceFPChain instead. An
      // existing first-tier ID that is forced for completion makes the flowpath complete.
      if (firstFP.equals("")) {
        String currFlowpath = NDSys.getTrxId();
        if (NDSys.getThreadLocalLogCompleteFlowPath()) {
          NDSys.setForceFPChain(currFlowpath);
        } else {
          NDSys.tlFirstTierFPID.set(currFlowpath);
        }
      } else if (NDSys.checkFpIsForcedForComplete(firstFP)) {
        //make complete flow path
        NDSys.makeCompleteFlowpath();
      }


      // Status -3 returns here, so the BT object of this thread is left untouched.
      if (tlStatusCode.get() == -3) {
        return;
      }
      NDBTConfigModel.BTThreashold btObj = null;

      if (NDBTMonitor.getBtMonitorTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setFPHeaderValues under progress ... " + NDBTRuleExecutor.isPatternBasedNamingOn);
      }
      String url = tlURL.get();
      int id = -1;

      // With pattern-based naming, a thread without a BT object gets one from the URL, parameters
      // and method. A thread that already has one and whose header name is not "NA" refines the ID
      // from BTHeader. A -1 from the header lookup combined with a null header value falls back to
      // the existing BT ID.
      if (NDBTRuleExecutor.isPatternBasedNamingOn) {
        if (null == NDSys.tlBTObj.get()) {
          id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(tlURL.get(), tlURLParameters.get(), httpMethod);

          btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);
          NDSys.tlBTObj.set(btObj);
        } else {
          //Check if rule has no header, if yes then ignore it
          if (!"NA".equals(NDSys.tlBTObj.get().getBtHeaderName())) {
            // The BT ID is narrowed to short for the header lookup, so it keeps only 16 bits.
            id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromHeader((short) NDSys.tlBTObj.get().getBtId(), BTHeader);
            if (id == -1 && null == NDSys.tlBTObj.get().getBtHeaderValue()) {
              id = NDSys.tlBTObj.get().getBtId();
            }

            NDSys.tlBTObj.set(NDBTMonitor.getThresoldObjFromAggDataArray(id));
          }
        }
        btObj = NDSys.tlBTObj.get();
      } else {
        String btName = NDBTRuleExecutor.executeRulesAndReturnBTName(url, tlURLParameters.get(), httpMethod, BTHeader);
        btObj = NDBTManager.getIDObjectOfBT(btName);

      }

      // No BT means excluded: all thread locals are reset, any BT object still present gets
      // category 10, and the slot is then removed.
      if (null == btObj) {

        if (NDBTMonitor.getBtMonitorTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "btObj is found null. Considering it as excluded case. trxid: " + NDSys.getTrxId() + " url: " + url + " isPatternBasedNamingOn: " + NDBTRuleExecutor.isPatternBasedNamingOn);
        }
        //no BT found for this url, so it is treated as excluded
        NDSys.resetAllThreadLocals();
        NDSys.resetSpecialLocals();
        try {
          if (NDSys.tlBTObj.get() != null) {
            NDSys.tlBTObj.get().setbtCategory((byte) 10);
          }
        } catch (Exception e) {
          if (NDSys.bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception generated in setFPHeaderValues() while assigning default category to the tlbtobj" + NDSys.tlBTObj.get().getbtcategory() + " tlLogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + " flowpathID=" + NDSys.trxId.get());
          }
        } finally {
        }
        NDSys.tlBTObj.remove();
        return;
      } else {
        NDSys.tlBTObj.set(btObj);
      }

      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "following have been set:- FPID for header: " + fpidForFPHdr +
                " first tier ID: " + NDSys.tlFirstTierFPID.get() +
                " httpMethod: " + httpMethod + " requestLength: " + requestLength +
                " trxID: " + NDSys.getTrxId() + " btId: " + btObj.getBtId() + " url: " + url);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "setFPHeaderValues", "Problem occured in setting fp header attributes", e);
    }
  }

  /**
   * Appends one entry laid out as
   * mid_eventID[:seqNum]_time_[pageID_][cpu[:wait:sync::]_][hash_][_]. A field at -2 or below is
   * dropped together with its separator. For example, mid 12, eventID 0, relative time 250, pageID
   * -2, cpuTime 5, hash -2 and breakdown off give "12_0_250_5_".
   */
  public static void updateFPSeqBlob(String fpID, int duration, int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash, long waitTime, long syncTime) {
    try {
      StringBuilder sb = sequenceBlob.get();
      sb.append(mid);
      sb.append('_');
      sb.append(eventID);
      // Methods with auto-captured custom data or method-argument capture get the current
      // NDSys.seqNum attached after a colon.
      if (ThreadCallOutHandler.autoCaptureCustomData.contains(mid) || null != CaptureCustomData.methodArgsMap.get(mid)) {
        sb.append(':');
        sb.append(NDSys.seqNum.get());
      }
      sb.append('_');
      // A positive eventID writes the duration; otherwise the start time is written relative to
      // the flowpath timestamp after the epoch shift is removed.
      if (eventID > 0) {
        sb.append(duration);
      } else {
        long modifiedTime = startTime - Server.cavEpochDiffTime;
        long relativeTime = modifiedTime - tlFlowPathTimeStampInMS.get();
        sb.append(relativeTime);
      }


      sb.append('_');
      // A pageID of -1 or 0 keeps an empty slot ("__"), while -2 or below removes the slot.
      if (pageID > -2) {


        if (pageID > 0) {
          sb.append(pageID);
        }
        sb.append('_');
      }

      if (cpuTime > -2) {
        if (cpuTime > 0) {
          sb.append(cpuTime);
        } else {
          sb.append("0");
        }

      }
      // With method-level breakdown, wait and sync are added, each written as "0" when not
      // positive. For example, cpu 5, wait 0 and sync 3 give "5:0:3::_". A cpu value of -2 or
      // below drops only the colon that comes before wait.
      if (NDSys.isMethodBreakDownAtMethodLevel()) {
        if (cpuTime > -2) {
          sb.append(":");
        }
        if (waitTime > -2) {
          if (waitTime > 0) {
            sb.append(waitTime);
          } else {
            sb.append("0");
          }

        }
        sb.append(':');
        if (syncTime > -2) {
          if (syncTime > 0) {
            sb.append(syncTime);
          } else {
            sb.append("0");
          }

        }
        sb.append(':');
        sb.append(':');
      }

      if (cpuTime > -2) {
        sb.append('_');
      }
      if (unSignedhash > -2) {


        // The hash is written only when it is positive and SQL query dumping is on; otherwise its
        // slot stays empty.
        if (unSignedhash > 0 && NDSys.getDumpSqlQuery() > 0) {
          sb.append(unSignedhash);
        }
        sb.append('_');
      }
      // Entries with a positive eventID end in a doubled underscore.
      if (eventID > 0) {
        sb.append('_');
      }

      checkToDumpFPSeqBlob(sb);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob", "Exception occured in dumpURLMetaDataRecord.....", e);
    }

  }

  /**
   * Same entry layout as updateFPSeqBlob but without the cpu, wait and sync segment. For example,
   * mid 7, eventID 2, duration 40, pageID 3 and hash -2 give "7_2_40_3__".
   */
  public static void updateFPSeqBlobAtMethodEntry(String fpID, int duration, int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash) {
    try {
      StringBuilder sb = sequenceBlob.get();
      sb.append(mid);
      sb.append('_');
      sb.append(eventID);
      if (ThreadCallOutHandler.autoCaptureCustomData.contains(mid) || null != CaptureCustomData.methodArgsMap.get(mid)) {
        sb.append(':');
        sb.append(NDSys.seqNum.get());
      }
      sb.append('_');
      if (eventID > 0) {
        sb.append(duration);
      } else {
        long modifiedTime = startTime - Server.cavEpochDiffTime;
        long relativeTime = modifiedTime - tlFlowPathTimeStampInMS.get();
        sb.append(relativeTime);
      }

      sb.append('_');
      if (pageID > -2) {

        if (pageID > 0) {
          sb.append(pageID);
        }
        sb.append('_');
      }



      if (unSignedhash > -2) {


        if (unSignedhash > 0 && NDSys.getDumpSqlQuery() > 0) {
          sb.append(unSignedhash);
        }
        sb.append('_');
      }

      if (eventID > 0) {
        sb.append('_');
      }

      checkToDumpFPSeqBlob(sb);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob", "Exception occured in dumpURLMetaDataRecord.....", e);
    }

  }

  //dumps the sequence blob once it reaches maxCharactersInSeqBlob characters
  public static void checkToDumpFPSeqBlob(StringBuilder sb) {
    // The check runs after the append, so a flushed blob can exceed the threshold by up to one
    // entry; the growth step in the dump absorbs that.
    if (sb.length() >= maxCharactersInSeqBlob) {
      dumpIncompleteFlowpathSeqBlock(sb);
    }
  }

  /**
   * Writes "3,trxId,blob\n" and clears the blob. The header record goes first the first time on
   * each thread. The trx ID has to fit within the 1024-byte headroom.
   */
  private static void dumpIncompleteFlowpathSeqBlock(StringBuilder sb /*sequenceBlob*/) {
    try {
      if (!tlIsFPHeaderDumped.get()) {
        dumpFPHeaderRecord();
      }

      /* create array which is big enough to create the Flowpath Sequence Block Record */
      byte[] byteRecord = byteArrForFPSeqRecord.get(); //this should have the max size of the seq blob and max url plus parameter size

      int seqBlockLength = sb.length();
      // For example, a 16400-character blob with the default 17308-byte array needs 16400 + 1024 =
      // 17424 bytes, so a new array of that size replaces the thread's array for later reuse.
      if (byteRecord.length < (seqBlockLength + MAX_FP_RECORD_SIZE)) {
        if (NDSys.getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "increasing tlByteArray for seqBlob from - " + byteRecord.length + ", to length - " + (seqBlockLength + MAX_FP_RECORD_SIZE));
        }
        byteRecord = new byte[seqBlockLength + MAX_FP_RECORD_SIZE];
        byteArrForFPSeqRecord.set(byteRecord);
      }
      /* we maintain counter for the number of bytes copied to byteRecord. This counter is used to mark the number of bytes to be dumped in dumpData. */
      int i = 0, count = 0;
      /* 3 -> Sequence Block Record*/
      byteRecord[0] = '3';
      count++;

      // comma
      byteRecord[count] = ',';
      count++;

      //get trx id from thread context and dump it here
      String fpID = NDSys.getTrxId();
      int l = fpID.length();
      for (i = 0; i < l; i++) {
        byteRecord[count] = (byte) fpID.charAt(i);
        count++;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      for (i = 0; i < seqBlockLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      //Add the new line
      byteRecord[count] = '\n';
      count++;

      if (NDSys.getBCITrace() > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumping Incomplete Flowpath Sequence Block: " + sb.toString());
      }

      //reset string builder instead of creating another instance of it.
      sb.setLength(0);
      // The blob was already cleared above, but its characters had been copied into byteRecord
      // first.
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpIncompleteFlowpathSeqBlock", "Exception occured in dumpIncompleteFlowpathSeqBlock.....", e);
    }
  }
  /**
   * Escaped URI used by BT rule matching and written into the header record; empty by default.
   */
  public static ThreadLocal<String> tlURL = new ThreadLocal<String>() {

    protected String initialValue() {
      return "";
    }
  };
  /**
   * Guards the header record so it precedes the first 3 record of the thread only once;
   * dumpFPHeaderRecord sets it itself.
   */
  public static ThreadLocal<Boolean> tlIsFPHeaderDumped = new ThreadLocal<Boolean>() {

    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * Writes the 2 record: instance ID (with ":firstTierID" appended for flowpath type 4), timestamp
   * in seconds, thread ID, sequence prefix plus ".1", BT ID, URL with optional "?params",
   * correlation header, two session IDs, a numeric ID, the escaped thread name, and the flowpath
   * type. The flag is set before writing, and exceptions here are not caught, so they reach the
   * caller. The array is not grown here.
   */
  public static void dumpFPHeaderRecord() {

    tlIsFPHeaderDumped.set(true);
    byte[] byteRecord = byteArrForFPSeqRecord.get();

    int count = 0;
    byteRecord[0] = '2';

    byteRecord[++count] = ',';

    count++;
   String fpInstanceForFPHdr;
    if(NDSys.tlFlowpathType.get() == 4)
        fpInstanceForFPHdr = NDSys.tlFPInstanceForFPHdr.get()+":"+NDSys.tlFirstTierFPID.get();
    else
        fpInstanceForFPHdr = NDSys.tlFPInstanceForFPHdr.get();
    
    for (int i = 0; i < fpInstanceForFPHdr.length(); i++) {
      byteRecord[count] = (byte) fpInstanceForFPHdr.charAt(i);
      count++;
    }

    //add first row comma
    byteRecord[count] = ',';
    count++;


    //add second row will be timestamp of method
    String timeStamp = String.valueOf(tlFlowPathTimeStampInMS.get()/1000);
    for (int i = 0; i < timeStamp.length(); i++) {
      byteRecord[count] = (byte) timeStamp.charAt(i);
      count++;
    }

    //add second row comma
    byteRecord[count] = ',';
    count++;

    // dump thread id
    String threadId = String.valueOf(Thread.currentThread().getId());
    for (int i = 0; i < threadId.length(); i++) {
      byteRecord[count] = (byte) threadId.charAt(i);
      count++;
    }


    //add comma
    byteRecord[count] = ',';
    count++;

    //add seq prefix
    String seq;
    // Status -3 takes the callout thread sequence instead of NDSys.seqPfx.
    if (tlStatusCode.get() == -3) {
      seq = ThreadCallOutHandler.currThreadSeq.get();
    } else {
      seq = NDSys.seqPfx.get();
    }

    for (int i = 0; i < seq.length(); i++) {
      byteRecord[count] = (byte) seq.charAt(i);
      count++;
    }

    // always append ".1" after the seq prefix
    byteRecord[count] = '.';
    count++;
    byteRecord[count] = '1';
    count++;

    //add second row comma
    byteRecord[count] = ',';
    count++;



    // 6th Entry ---> BT id

    String btID = String.valueOf(NDSys.tlBTObj.get().getBtId());
    for (int i = 0; i < btID.length(); i++) {
      byteRecord[count] = (byte) btID.charAt(i);
      count++;
    }
    //add second row comma
    byteRecord[count] = ',';
    count++;

    //add url
    String url = tlURL.get();
    for (int i = 0; i < url.length(); i++) {
      byteRecord[count] = (byte) url.charAt(i);
      count++;
    }
    if (!"".equals(tlURLParameters.get())) {
      byteRecord[count] = '?';
      count++;
      String urlParameters = tlURLParameters.get(); // initial value is assigned empty
      for (int i = 0; i < urlParameters.length(); i++) {
        byteRecord[count] = (byte) urlParameters.charAt(i);
        count++;
      }
    }
    //add second row comma
    byteRecord[count] = ',';
    count++;

    if (NDSys.captureCorrelationEnabled && tlCorrelationIdHeader.get() != null) {
      String corrIdHeader = tlCorrelationIdHeader.get();
      for (int i = 0; i < corrIdHeader.length(); i++) {
        byteRecord[count] = (byte) corrIdHeader.charAt(i);
        count++;
      }
    }

    //add second row comma
    byteRecord[count] = ',';
    count++;

    //add tlNdSid here
    String nvIds = NDSys.tlNdSid.get();
    // Empty session IDs are written as "0", so these two fields are never blank.
    if ("".equals(nvIds)) {
      nvIds = "0";
    }

    for (int i = 0; i < nvIds.length(); i++) {
      byteRecord[count] = (byte) nvIds.charAt(i);
      count++;
    }

    //add second row comma
    byteRecord[count] = ',';
    count++;

    //added tlNVSid

    nvIds = NDSys.tlNVSid.get();
    if ("".equals(nvIds)) {
      nvIds = "0";
    }

    for (int i = 0; i < nvIds.length(); i++) {
      byteRecord[count] = (byte) nvIds.charAt(i);
      count++;
    }

    //add second row comma
    byteRecord[count] = ',';
    count++;

    //added tlNVPid

    nvIds = String.valueOf(NDSys.tlNVPid.get());

    for (int i = 0; i < nvIds.length(); i++) {
      byteRecord[count] = (byte) nvIds.charAt(i);
      count++;
    }

    //add second row comma
    byteRecord[count] = ',';
    count++;

    String thread_Name = Thread.currentThread().getName();
    if (thread_Name.length() > MAX_THREAD_NAME_SIZE) {
      thread_Name = thread_Name.substring(0, MAX_THREAD_NAME_SIZE);
    }
    // The thread name is escaped in NDSQLProcessor's per-thread builder, which is cleared first,
    // so whatever it held before is discarded.
    StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
    sbb.setLength(0);
    NDSys.escapeHTML(sbb, thread_Name);
    thread_Name = sbb.toString();

    for (int i = 0; i < thread_Name.length(); i++) {
      byteRecord[count] = (byte) thread_Name.charAt(i);
      count++;
    }

    byteRecord[count] = ',';
    count++;
    String flowathType = String.valueOf(NDSys.tlFlowpathType.get());

    for (int i = 0; i < flowathType.length(); i++) {
      byteRecord[count] = (byte) flowathType.charAt(i);
      count++;
    }

    byteRecord[count] = NEW_LINE_CHAR;
    count++;

    NDDataDispatcher.dumpData(byteRecord, count);

  }

  /**
   * Writes "4,trxId,-99,category,\n", with -99 in the status slot, and drops the pending blob
   * without writing it. For example, trxId "77" and category 3 give "4,77,-99,3,\n", which is 12
   * bytes.
   */
  public static void dumpL1RejectedFlowpath(byte category) {
    try {
      /* create array which is big enough to create the Flowpath Sequence Block Record */
      byte[] byteRecord = byteArrForFPSeqRecord.get();  //this should have the max size of the seq blob and max url plus parameter size

      /* we maintain counter for the number of bytes copied to byteRecord. This counter is used to mark the number of bytes to be dumped in dumpData. */
      int i = 0, count = 0;
      /* 4 -> Rejected Flowpath Record
       * 4,trxId,-99,BT_Category,
       */
      byteRecord[0] = '4';
      count++;

      // comma
      byteRecord[count] = ',';
      count++;

      String trxId = NDSys.getTrxId();
      int l = trxId.length();
      for (i = 0; i < l; i++) {
        byteRecord[count] = (byte) trxId.charAt(i);
        ++count;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      byteRecord[count] = '-';
      count++;
      byteRecord[count] = '9';
      count++;
      byteRecord[count] = '9';
      count++;

      // comma
      byteRecord[count] = ',';
      count++;

      // BT category

      //4,trxId,-99,BT_Category
      String categoryStr = "" + category;
      for (i = 0; i < categoryStr.length(); i++) {
        byteRecord[count] = (byte) categoryStr.charAt(i);
        count++;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      //add new line at end
      byteRecord[count] = NEW_LINE_CHAR;
      count++;

      //reset string builder instead of creating another instance of it.
      sequenceBlob.get().setLength(0);

      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpL1RejectedFlowpath", "Problem occured in dumpL1RejectedFlowpath.....", e);
    }
  }
  /**
   * Scratch array shared on each thread by the 41 name records and the 2, 3 and 4 records; each
   * writer starts at index 0 and passes its own byte count. Only the 3 and 4 dumps replace it with
   * a larger array.
   */
  static ThreadLocal<byte[]> byteArrForFPSeqRecord = new ThreadLocal<byte[]>() {

    protected byte[] initialValue() {
      return new byte[maxCharactersInSeqBlob + MAX_FP_RECORD_SIZE];
    }
  };

  /**
   * Writes "4,trxId,status,category,cpu[:wait:sync::],duration,btId,blob\n" and clears the blob.
   * Unlike the incomplete dump, it never writes the header. For example, trxId "77", status 200,
   * category 1, cpu level off, breakdown off, duration 35, BT 4 and blob "12_0_250_5_" give
   * "4,77,200,1,0,35,4,12_0_250_5_\n".
   */
  public static void dumpCompleteFlowpathSeqBlock(byte category, long fpCPUTime, int fpDuration, long fpWaitTime, long fpSyncTime) {
    try {
      /* create array which is big enough to create the Flowpath Sequence Block Record */
      byte[] byteRecord = byteArrForFPSeqRecord.get();  //this should have the max size of the seq blob and max url plus parameter size
      StringBuilder sb = sequenceBlob.get();

      int seqBlockLength = sb.length();
      if (byteRecord.length < (seqBlockLength + MAX_FP_RECORD_SIZE)) {
        if (NDSys.getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "increasing tlByteArray for seqBlob from - " + byteRecord.length + ", to length - " + (seqBlockLength + MAX_FP_RECORD_SIZE));
        }
        byteRecord = new byte[seqBlockLength + MAX_FP_RECORD_SIZE];
        byteArrForFPSeqRecord.set(byteRecord);
      }
      /* we maintain counter for the number of bytes copied to byteRecord. This counter is used to mark the number of bytes to be dumped in dumpData. */
      int i = 0, count = 0;
      /* 4 -> Complete Flowpath Record
       * 4,trxId,statusCode,BT_Category,cpuTime,duration,btId,seqBlob
       */
      byteRecord[0] = '4';
      count++;

      // comma
      byteRecord[count] = ',';
      count++;

      //dumping trxid
      String trxId = NDSys.getTrxId();
      int l = trxId.length();
      for (i = 0; i < l; i++) {
        byteRecord[count] = (byte) trxId.charAt(i);
        ++count;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      //dump status code
      String statusCode = String.valueOf(tlStatusCode.get());
      for (i = 0; i < statusCode.length(); i++) {
        byteRecord[count] = (byte) statusCode.charAt(i);
        count++;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      // BT category
      String categoryStr = "" + category;
      for (i = 0; i < categoryStr.length(); i++) {
        byteRecord[count] = (byte) categoryStr.charAt(i);
        count++;
      }


      // When CPU is not tracked at flowpath level, the slot is written as "0" and fpCPUTime is
      // ignored.
      if (NDSys.isCpuAtFlowpathLevel()) {
        byteRecord[count] = ',';
        ++count;
        String cpuTimeStr = "" + fpCPUTime;
        for (i = 0; i < cpuTimeStr.length(); i++) {
          byteRecord[count] = (byte) cpuTimeStr.charAt(i);
          count++;
        }
      } else {
        byteRecord[count] = ',';
        ++count;
        byteRecord[count] = '0';
        ++count;
      }

      // The breakdown suffix follows the CPU field with no comma between them, and non-positive
      // values are written as "0". For example, wait 7 and sync 0 give ":7:0::".
      if (NDSys.isMethodBreakDownAtFlowpathLevel()) {
        byteRecord[count] = ':';
        ++count;
        if (fpWaitTime > 0) {
          String waitTimeStr = "" + fpWaitTime;
          for (i = 0; i < waitTimeStr.length(); i++) {
            byteRecord[count] = (byte) waitTimeStr.charAt(i);
            count++;
          }
        } else {
          byteRecord[count] = '0';
          ++count;
        }
        byteRecord[count] = ':';
        ++count;
        if (fpSyncTime > 0) {
          String SyncTimeStr = "" + fpSyncTime;
          for (i = 0; i < SyncTimeStr.length(); i++) {
            byteRecord[count] = (byte) SyncTimeStr.charAt(i);
            count++;
          }
        } else {
          byteRecord[count] = '0';
          ++count;
        }
        byteRecord[count] = ':';
        ++count;
        byteRecord[count] = ':';
        ++count;
      }

      // comma
      byteRecord[count] = ',';
      count++;

      String fpDurationStr = "" + fpDuration;
      for (i = 0; i < fpDurationStr.length(); i++) {
        byteRecord[count] = (byte) fpDurationStr.charAt(i);
        count++;
      }

      //Comma    
      byteRecord[count] = ',';
      count++;

      //add btID
      String btID = String.valueOf(NDSys.tlBTObj.get().getBtId());
      for (i = 0; i < btID.length(); i++) {
        byteRecord[count] = (byte) btID.charAt(i);
        count++;
      }
      //Comma   
      byteRecord[count] = ',';
      count++;

      //add seq blob
      for (i = 0; i < seqBlockLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);

        count++;
      }

      if (NDSys.getBCITrace() > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping complete record: " + sb.toString());
      }

      //add new line at end
      byteRecord[count] = NEW_LINE_CHAR;
      count++;

      //reset string builder instead of creating another instance of it.
      sb.setLength(0);
      NDDataDispatcher.dumpData(byteRecord, count);

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathSeqBlock", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
    }
  }
}
