/*
 * Times MongoDB and Redis (Jedis) client calls made on the current thread and reports them to
 * backend monitoring and the flowpath record. Each entry hook raises a thread-local backend call
 * depth and goes on only for the outermost call (depth 1). It then builds an operation label and
 * stores the start times, backend name, subtype id and backend type in thread locals shared with
 * NDSys and NDSQLProcessor. Exit hooks lower the depth and, once it reaches zero, turn the stored
 * start into a duration. Calls faster than groupedQueryThreshold are folded into one per-thread
 * grouped counter; slower ones get their own record. Entry and exit hooks must be called in pairs
 * on the same thread, because the exit reads only what the entry stored.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

public class NDNoSQLProcessor {
  // MONGODB
  public static final String DB_BACKEND_NAME_MONGO = "MONGO";

  /**
   * Builds the label "<collection>_INSERT " and, when document capture is on, appends each
   * document's toString in array order. For example, collection "users" with documents printing
   * "{a:1}" and "{b:2}" gives "users_INSERT {a:1}{b:2}".
   */
  public static void dumpMongoDBInsertOnEntry(String collection, Object[] obj, Object hostIP) {
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }
      // The depth counts nested instrumented calls on this thread, so only the outermost one is
      // timed. If an outer insert internally reaches another hooked method, the inner call sees
      // depth 2 and returns at once.
      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      // Wall-clock milliseconds are later used for the start offset within the flowpath; nanoTime
      // is used only for the duration.
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);
      }
      String query = "";
      // A null host throws here and the catch below swallows it, so no call is recorded. The depth
      // has already been raised, and the exit hook still lowers it.
      String url = hostIP.toString();
      if (null == collection) {
        return;
      }
      query = collection + "_INSERT ";
      String preparedDocumentForMongodb = "";
      // A null array adds no document text. A null element throws inside the loop and ends in the
      // catch.
      if (null != obj) {
        for (Object ob : obj) {
          preparedDocumentForMongodb = preparedDocumentForMongodb + ob.toString();
        }
      }
      query = createSubTypeInfo(query, preparedDocumentForMongodb);

      // The raw host string is turned into the backend name that monitoring keys on.
      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, query);
    } catch (Exception ex) {
      // Exceptions raised while recording are logged, only when bciTraceLevel is above 0, and are
      // never passed on to the instrumented client call.
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBInsertOnEntry", "Error in dumping method entry.", ex);
    }
  }

  /**
   * Same flow as the insert hook but with a single document and the "_UPDATE " suffix.
   * obj.toString() runs even when document capture is off, so a null obj ends in the catch.
   */
  public static void dumpMongoDBUpdateOnEntry(String collection, Object obj, Object serverIP) {
    try {

      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }

      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);

      }
      String updatePreparedQuery = "";
      String url = serverIP.toString();
      if (null == collection) {
        return;
      }
      updatePreparedQuery = collection + "_UPDATE ";

      updatePreparedQuery = createSubTypeInfo(updatePreparedQuery, obj.toString());
      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, updatePreparedQuery);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBUpdateOnEntry", "Error in dumping method entry.", ex);
    }
  }

  /**
   * Has no collection, so every execute call on a backend shares the fixed label "MONGO_EXECUTE".
   */
  public static void dumpMongoDBExecuteEntry(Object serverIP) {
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }
      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);
      }
      String query = "MONGO_EXECUTE";
      String url = serverIP.toString();

      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, query);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBExecuteEntry", "Error in dumping method entry.", ex);
    }
  }

  /**
   * The label keeps its trailing space in both branches. For example, "orders_UPDATE " with
   * "{x:1}" becomes "orders_UPDATE {x:1}" when capture is on and stays "orders_UPDATE " when it is
   * off.
   */
  private static String createSubTypeInfo(String preparedSubType, String preparedDocumentForMongodb) {
    String str;
    //Append the document to the sub type only when document capture is enabled
    if (NDSys.captureDocumentForMongodb) {
      str = preparedSubType + preparedDocumentForMongodb;
    } else {
      str = preparedSubType;
    }
    return str;
  }

  /**
   * Same flow as insert with the "_REMOVE " suffix. No document text is ever appended, whatever
   * the capture setting.
   */
  public static void dumpMongoDBRemoveOnEntry(String collection, Object serverIP) {
    try {

      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }

      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);

      }
      String query = "";
      String url = serverIP.toString();
      if (null == collection) {
        return;
      }
      query = collection + "_REMOVE ";

      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, query);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBRemoveOnEntry", "Error in dumping method entry.", ex);
    }
  }

  /**
   * Same flow with the "_FINDONE " suffix and no document text.
   */
  public static void dumpMongoDBFindOneOnEntry(String collection, Object serverIP) {
    try {

      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }

      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);
      }
      String query = "";
      String url = serverIP.toString();
      if (null == collection) {
        return;
      }
      query = collection + "_FINDONE ";

      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, query);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBFindOneOnEntry", "Error in dumping method entry.", ex);
    }
  }

  /**
   * Same flow with the "_FIND " suffix and no document text.
   */
  public static void dumpMongoDBFindOnEntry(String collection, Object serverIP) {
    try {

      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }

      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);
      }
      String query = "";
      String url = serverIP.toString();
      if (null == collection) {
        return;
      }
      query = collection + "_FIND ";

      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, query);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBFindOnEntry", "Error in dumping method entry.", ex);
    }
  }

  /**
   * Same flow with the "_CREATECOLLECTION " suffix and no document text.
   */
  public static void dumpMongoDBcreateCollectionOnEntry(String collection, Object serverIP) {
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }

      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);
      }
      String query = "";
      String url = serverIP.toString();
      if (null == collection) {
        return;
      }
      query = collection + "_CREATECOLLECTION ";

      url = NDBackendManager.generateBackendNameForMongo(url);

      dumpDBCallOutForMongoDBEntry(url, startTime, startTimeInNano, query);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBCreateCollectionOnEntry", "Error in dumping method entry.", ex);
      }
    }
  }

  /**
   * If a previous call's data is still pending in the thread locals, it is recorded first with its
   * duration measured up to now. The new call's start, subtype id, type and backend name then
   * replace it. The method is called on every MongoDB entry that passes the filters.
   */
  public static void saveMongoDBThreadLocals(long sqlID, String backendName, String escapeSql, long startTime, long startTimeInNano) {
    // "".equals(null) is false, so a null name enters this block; the inner test then rejects it,
    // along with a zero start time.
    if (!"".equals(NDSys.tlTierBackendName.get())) {
      if ((null != NDSys.tlTierBackendName.get()) && (0L != NDSys.tlTierStartTime.get().longValue()))
        try {
          String pendingBackendName = NDSys.tlTierBackendName.get();
          // Converts nanoseconds to milliseconds with whole-microsecond precision. For example,
          // 2,345,678 ns gives 2345.678, which truncates to 2345 µs and then becomes 2.345 ms.
          double duration = System.nanoTime() - NDSys.tlTierStartTimeInNano.get().longValue();
          duration = (long)(duration / 1000.0D) / 1000.0D;
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
          }
          // The flag is false here, while both exit hooks pass true for the same update.
          NDBackendMonitor.updateBackendMonitoringData(pendingBackendName, duration, false);
          // Offset of the call's start from the flowpath start. For example, a start of 50,000, an
          // epoch difference of 10,000 and a flowpath timestamp of 38,500 give 1,500 ms.
          long relativeStartTime = NDSys.tlTierStartTime.get().longValue() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get().longValue();
          // The cast applies before the division, and the result is truncated to whole seconds:
          // 1,999 ms becomes 1.
          int relativeStartTimeInSec = (int)relativeStartTime / 1000;

          // Compares milliseconds to the threshold. With a threshold of 5 and a duration of 2.345,
          // the call is grouped instead of recorded on its own.
          if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
            NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDSQLProcessor.tlGroupedQueryObj.get();

            String bakndName = pendingBackendName;
            // The first fast call on a thread creates the grouped counter from the backend's meta
            // id and type, stores it in the thread local and writes the initial grouped record.
            // Later fast calls only update this stored object.
            if (null == groupedQueryObj) {

              int bID = NDBackendMonitor.getBackendMetaId(bakndName);
              int backendtype = NDSys.tlTierBackendType.get().intValue();
              groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);
              NDSQLProcessor.tlGroupedQueryObj.set(groupedQueryObj);
              NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDSys.tlTierBackendType.get().intValue(), 7, relativeStartTimeInSec, 0);
            }
            // This update passes true, while the exit hooks pass false.
            groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, true);
          } else {
            // Uses the Error variant, whose arguments put the relative start before the duration;
            // appendDBCallOutInfoInSeqBlob takes them in the reverse order.
            NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(pendingBackendName, relativeStartTimeInSec, duration, NDSys.tlBackendSubType.get().longValue(), NDSys.tlTierBackendType.get().intValue(), 0);
          }
          // Reset runs only inside the pending-call branch; the new values are written just below
          // either way.
          NDSys.clearAllCalloutThreadLocalsInMongoDBCase();
        } catch (Exception ex) {
          if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "saveMongoDBThreadLocals", "Saving ThreadLocal for backendname ,backend type and Startime.", ex);
          }
        }
    }
    //Saving values for next tier
    NDSys.tlTierStartTime.set(Long.valueOf(startTime));
    NDSys.tlTierStartTimeInNano.set(Long.valueOf(startTimeInNano));
    NDSys.tlBackendSubType.set(Long.valueOf(sqlID));
    // The MongoDB path stores backend type 15; the Jedis path passes 16 to
    // NDSQLProcessor.saveBackendInfoInThreadLocal.
    NDSys.tlTierBackendType.set(Integer.valueOf(15));
    NDSys.tlTierBackendName.set(backendName);
  }

  /**
   * Shared second half of the MongoDB entry hooks. It applies the discovery check and the filter
   * list, turns the label into a subtype id and saves it as the thread's pending call. It receives
   * the label before uppercasing.
   */
  public static void dumpDBCallOutForMongoDBEntry(String backendName, long startTime, long startTimeInNano, String query) {
    try {
      if (!NDSQLProcessor.validateConditionsAtDiscovery(query)) {
        return;
      }
      // The filter matches the exact label, including case and the trailing space, so an entry
      // must read "users_FIND " to filter the find calls on "users".
      if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(query)) { // get filter list
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared MongoDB query filtered. Query = " + query);
        }
        return;
      }
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query for MongoDB: " + query);
      }
      // The StringBuilder is per thread and reused. It is emptied before escaping and again after
      // saving, so no text from one call leaks into the next.
      StringBuilder sb = NDSQLProcessor.sqlRecord.get();
      sb.setLength(0);
      // Uppercasing first makes "users_find" and "USERS_FIND" escape to the same text and so share
      // one id.
      NDSQLProcessor.escapeHTML(sb, query.toUpperCase());
      String escapeSql = sb.toString();
      long id;
      // With capture on, the label carries per-call document text and goes to the non-prepared
      // routine. With capture off, the label is fixed per collection and operation and goes to the
      // prepared routine.
      if (NDSys.captureDocumentForMongodb)
        id = NDSQLProcessor.checkAndProcessNonPreparedQuery(escapeSql);
      else {
        id = NDSQLProcessor.checkAndProcessPreparedQuery(escapeSql);
      }
      // This call also records any earlier MongoDB call on this thread that never reached its
      // exit.
      saveMongoDBThreadLocals(id, backendName, escapeSql, startTime, startTimeInNano);
      sb.setLength(0);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpDBCallOutForMongoDBEntry", "Error in dumping SQLString : " + query, ex);
      }
    }
  }

  /**
   * Exit counterpart for every MongoDB entry hook. Only the outermost exit records anything, and
   * it reads everything it needs from the thread locals the entry saved.
   */
  public static void dumpDBCallOutRecordForMongoDBExit() {
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }
      // The depth must be handled before the check below, so nested exits return without recording
      // and only the last one, reaching 0, goes on.
      NDSQLProcessor.handleDepthAtDBCallExit();
      if (NDSys.tlBackendCallDepth.get().intValue() > 0) {
        return;
      }
      // A zero start time means no pending call is stored for this thread, so there is no start to
      // measure from and no record is written.
      if (0L == NDSys.tlTierStartTime.get().longValue()) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpDBCallOutRecordForMongoDBExit", "Error in dumping method exit. tlTierStartTime having value 0 hence not dumping Exit record data");
        }
        return;
      }
      double duration = System.nanoTime() - NDSys.tlTierStartTimeInNano.get().longValue();
      duration = (long)(duration / 1000.0D) / 1000.0D;
      // Measured in the same milliseconds-with-microsecond-precision unit as
      // saveMongoDBThreadLocals.
      NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, true);
      long relativeStartTime = NDSys.tlTierStartTime.get().longValue() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get().longValue();
      int relativeStartTimeInSec = (int)relativeStartTime / 1000;
      if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
        NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDSQLProcessor.tlGroupedQueryObj.get();
        String backendName = NDSys.tlTierBackendName.get();
        if (null == groupedQueryObj) {

          int bID = NDBackendMonitor.getBackendMetaId(backendName);
          int backendtype = NDSys.tlTierBackendType.get().intValue();
          groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);
          NDSQLProcessor.tlGroupedQueryObj.set(groupedQueryObj);
          NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDSys.tlTierBackendType.get().intValue(), 7, relativeStartTimeInSec, 0);
        }
        // Unlike the update in saveMongoDBThreadLocals, this one passes false.
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
      } else {
        // The argument order here is duration first, then relative start, which is the reverse of
        // the Error variant.
        NDSQLProcessor.appendDBCallOutInfoInSeqBlob(NDSys.tlTierBackendName.get(), duration, NDSys.tlBackendSubType.get().longValue(), NDSys.tlTierBackendType.get().intValue(), relativeStartTimeInSec, 0);
      }
      // Uses the MongoDB-specific clearing routine; the Jedis exit calls
      // clearAllCalloutThreadLocals.
      NDSys.clearAllCalloutThreadLocalsInMongoDBCase();
    } catch (Exception ex) {
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpDBCallOutRecordForMongoDBExit", "Error in dumping DBCallOut Record For MongoDB Exit.", ex);
        }
    }

  }

  /**
   * Redis entry hook keyed by the command's method name. The depth is raised before the filter
   * check, so a filtered outermost call still leaves the depth raised, and its exit lowers it
   * again.
   */
  public static void dumpJedisCalloutData(String hostName, int portNumber, String methodName) {
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }
      int dbCallDepth = NDSys.tlBackendCallDepth.get().intValue();
      dbCallDepth++;
      NDSys.tlBackendCallDepth.set(Integer.valueOf(dbCallDepth));
      if (dbCallDepth != 1) {
        return;
      }
      // Matches the raw method name, before uppercasing or escaping, against the prepared-query
      // filter list. This differs from the MongoDB path, which uses the non-prepared list.
      if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(methodName)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared Redis query filtered. Query/Method Name = " + methodName);
        }
        return;
      }

      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="+NDSys.tlTestRunNumber);
      }
      // A null method name skips escaping, and the call is stored with subtype id 1.
      long sqlID = 1L;
       if (null != methodName) {
      StringBuilder sb = NDSQLProcessor.sqlRecord.get();
      sb.setLength(0);
      NDSQLProcessor.escapeHTML(sb, methodName.toUpperCase());
      String escapeNoSql = sb.toString();

      // Every Redis command goes through the prepared routine, so each distinct uppercased method
      // name, such as "GET", maps to one stable id.
      sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);
      }
      
      handleJedisCallOutCase(startTime, startTimeInNano, sqlID, hostName, portNumber);
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpJedisCalloutData", "Error in dumping call out record.", ex);
      }
    }
  }

  /**
   * Stores the pending Redis call through NDSQLProcessor's shared helper with backend type 16. The
   * MongoDB path instead writes its thread locals itself in saveMongoDBThreadLocals.
   */
  private static void handleJedisCallOutCase(long startTime, long startTimeInNano, long sqlID, String hostName, int portNumber) {
    if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJedisCallOutCase called.");
    }
    try{
      // Concatenating with "" makes the result a String; a null return becomes "null".
      String backendName = ""+NDBackendManager.generateRedisBackendName(hostName, portNumber);

      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 16, sqlID);

      if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJedisCallOutCase called save threadlocal having value" + NDSys.tlTierBackendName.get());
      }
    }catch(Exception ex){
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleJedisCallOutCase", "Exception occurred while handling  callout case.", ex);
    }
  }

  /**
   * Exit counterpart for dumpJedisCalloutData. It follows the same steps as the MongoDB exit:
   * lower the depth, skip if there is no stored start, measure, then record either grouped or
   * individually. The only difference is the final clearing routine.
   */
  public static void dumpCallOutRecordForJedisExit() {
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return;
      }
      NDSQLProcessor.handleDepthAtDBCallExit();
      if (NDSys.tlBackendCallDepth.get().intValue() > 0) {
        return;
      }

      // Returns without recording when no pending Redis start is stored on this thread.
      if (0L == NDSys.tlTierStartTime.get().longValue()) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpCallOutRecordForJedisExit", "Error in dumping method exit. tlTierStartTime having value 0 hence not dumping Exit record data");
        }
        return;
      }

      double duration = System.nanoTime() - NDSys.tlTierStartTimeInNano.get().longValue();
      duration = (long)(duration / 1000.0D) / 1000.0D;

      NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, true);

      long relativeStartTime = NDSys.tlTierStartTime.get().longValue() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get().longValue();
      int relativeStartTimeInSec = (int)relativeStartTime / 1000;

      // Fast Redis calls share the same per-thread grouped counter object as fast MongoDB calls,
      // since both read NDSQLProcessor.tlGroupedQueryObj.
      if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
        NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDSQLProcessor.tlGroupedQueryObj.get();
        String backendName = NDSys.tlTierBackendName.get();
        if (null == groupedQueryObj) {

          int bID = NDBackendMonitor.getBackendMetaId(backendName);
          int backendtype = NDSys.tlTierBackendType.get().intValue();
          groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);
          NDSQLProcessor.tlGroupedQueryObj.set(groupedQueryObj);
          NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDSys.tlTierBackendType.get().intValue(), 7, relativeStartTimeInSec, 0);
        }
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
      } else {
        NDSQLProcessor.appendDBCallOutInfoInSeqBlob(NDSys.tlTierBackendName.get(), duration, NDSys.tlBackendSubType.get().longValue(), NDSys.tlTierBackendType.get().intValue(), relativeStartTimeInSec, 0);
      }
      // Clears the thread's callout state so the next entry hook on this thread starts fresh.
      NDSys.clearAllCalloutThreadLocals();
    } catch (Exception ex) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpCallOutRecordForJedisExit", "Error in dumping method exit.", ex);
    }
  }
}
