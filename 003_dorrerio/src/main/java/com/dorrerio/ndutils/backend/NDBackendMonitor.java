/*
 * Collects timing, error, network-delay and per-second count data for calls to named backends,
 * keeps one data object per calling thread under a shared model per backend, and turns them into
 * text records on each report. The update and discovery methods look up the calling thread's data
 * object in the transaction context map; when it is missing, handleBackendModel creates the model
 * in backendDataMap under lockBackendDataMap, redirecting new names to "Others" once the IP cap is
 * reached. generateBackendMonitorReport sums every thread's object into one "75," line per
 * backend, re-initialises each object, and on every threadCleanUpCount-th call drops objects whose
 * thread has ended. generateBackendIPPercentileMonitorReport merges per-thread tdigests into "96"
 * records sent through the sensor object. resetAllDataOnDemand resets the data and sets a flag so
 * that the next report writes a reset event instead of data.
 */
package com.dorrerio.ndutils.backend;

import com.dorrerio.commons.tdigest.clearspring.analytics.stream.quantile.TDigest;
import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTDigestPercentileBean;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;

import java.lang.management.ThreadInfo;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class contains methods related to Backend monitoring.
 */

public class NDBackendMonitor {

  /**
   * Cap on the number of backends that get their own model when the limit applies; it is compared
   * with NDBackendMonitorDataModel.backendId before a new name is redirected to "Others".
   */
  private static final int DEFAULT_MAX_IP_COUNT = 32;
  /**
   * Backend name to its model, where each model holds a list of per-thread data objects. Report
   * methods read it without a lock, while creation of models happens under lockBackendDataMap.
   */
  public static ConcurrentHashMap<String, NDBackendMonitorDataModel> backendDataMap = new ConcurrentHashMap<String, NDBackendMonitorDataModel>();
  /**
   * checkThreadCleanUpCount counts report calls since the last dead-thread sweep and goes back to
   * 0 once it reaches NDSettings.threadCleanUpCount. ndBackendMonTraceLevel gates trace output,
   * and higher values log more.
   */
  private static int checkThreadCleanUpCount = 0, ndBackendMonTraceLevel = 0;
  /**
   * vectorPrefix, vectorPrefixID and groupGraphIdIPPercentile are built by createVectorPrefix.
   * Records written before that call carry "NA" in these places.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefixID = "NA";
  private static String groupGraphIdIPPercentile = "NA";
  /**
   * Guards model creation, insertion into the context map, and removal of data objects from a
   * model's list, so that two threads meeting a new backend at the same time share one model.
   */
  private static Object lockBackendDataMap = new Object();

  // Time of the last report generation; written without locking.
  public static volatile long baseTime = 0;

  /**
   * Set when all data is reset on demand; the next report then sends the reset event
   * on the aggregate data connection instead of monitoring data.
   */
  private static boolean sendReSetEventOnAggDataConn = false;
  /**
   * Only parseMaxIPCount and setMaxIPCount change it. A lower value does not remove models that
   * already exist; it only redirects names first seen afterwards.
   */
  private static int maxIPCount = DEFAULT_MAX_IP_COUNT;


  public static int getMaxIPCount() {
    return maxIPCount;
  }



  /**
   * Stores the value as given. The check for a positive value is made in parseMaxIPCount, not
   * here.
   */
  public static void setMaxIPCount(int maxIPCount) {
    NDBackendMonitor.maxIPCount = maxIPCount;
  }



  /**
   * Updates the backend monitoring data model for given backend
   * @example{
   *  backend map - {shop.example=[data object]}
   *      vectorName is http://shop.example/?tag=1801&ieid=Page[1], backendName is shop.example
   *      vectorName is http://shop.example/?tag=1801&ieid=Page[2], backendName is shop.example
   * }
   * @param backendName
   * @param duration
   * @param isSuccess
   */
  public static void updateBackendMonitoringData(String backendName, double duration, boolean isSuccess) {

    // Trace levels 4 and up log each call, which runs on every backend call.
    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. "
          + "vectorName: " + backendName + " duration: " + duration + " isSuccess: "
          + isSuccess + " id: " + Thread.currentThread().getId());
    }

    // check in context, if not get from backendMap
    NDBackendMonitorData backendMonitorData = (NDBackendMonitorData) NDTransactionManager.getContext().getBackendMonitorDataMap().get(backendName);

    // A miss means this thread has not yet used this backend name, or the name was redirected to
    // "Others" when it was first seen.
    if(null == backendMonitorData) {

      if (getBackendMonTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. backendMonitorData found null inside thread local for id: "
            + Thread.currentThread().getId() + " vectorName: " + backendName + " duration: " + duration + " isSuccess: " + isSuccess);
      }

      // Passing false applies the IP cap, so the returned name may be "Others". For example, with
      // maxIPCount 32 and 32 backends already created, a new name such as db.example comes back as
      // "Others", and the next lookup must use that returned key.
      backendName = handleBackendModel(backendName, false);

      // handleBackendModel leaves a data object for the returned name in the context map, so this
      // second lookup finds one.
      backendMonitorData = (NDBackendMonitorData) NDTransactionManager.getContext().getBackendMonitorDataMap().get(backendName);
    }

    // Network delays come from the current transaction context, so they belong to the call that is
    // being recorded now.
    backendMonitorData.updateCount(duration, isSuccess, NDTransactionManager.getContext().getNetworkDelayInRequest(), NDTransactionManager.getContext().getNetworkDelayInResponse());

    // Records the call into the per-second count data; the interval tells it how many seconds one
    // report covers.
    backendMonitorData.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs);
  }

  /**
   * Updates the backend data for a complete flowpath with an already aggregated
   * duration, total count, min and max.
   * @example{
   *  backend map - {shop.example=[data object]}
   *      vectorName is http://shop.example/?tag=1801&ieid=Page[1], backendName is shop.example
   *      vectorName is http://shop.example/?tag=1801&ieid=Page[2], backendName is shop.example
   * }
   * @param backendName
   * @param duration
   * @param totalCount
   * @param min
   * @param max
   * @param isSuccess
   */
  public static void updateBackendMonitoringDataForCompleteFlowpath(String backendName, double duration, int totalCount
      , double min, double max, boolean isSuccess) {

    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. "
          + "vectorName: " + backendName + " duration: " + duration + " isSuccess: "
          + isSuccess + " id: " + Thread.currentThread().getId());
    }

    // check in context, if not get from backendMap
    NDBackendMonitorData backendMonitorData = (NDBackendMonitorData) NDTransactionManager.getContext().getBackendMonitorDataMap().get(backendName);

    // Same lookup-then-create path as updateBackendMonitoringData, except the model is created
    // without the IP cap.
    if(null == backendMonitorData) {

      if (getBackendMonTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. backendMonitorData found null inside thread local for id: "
            + Thread.currentThread().getId() + " vectorName: " + backendName + " duration: " + duration + " isSuccess: " + isSuccess);
      }

      // True skips the cap, so the backend always gets a model under its own name, never "Others".
      backendName = handleBackendModel(backendName, true);

      backendMonitorData = (NDBackendMonitorData) NDTransactionManager.getContext().getBackendMonitorDataMap().get(backendName);
    }

    // Takes pre-aggregated values, totalCount calls with their min and max, instead of recording
    // one call at a time as updateCount does.
    backendMonitorData.updateTotalCount(duration, totalCount, min, max, isSuccess);
    backendMonitorData.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs);
  }


  /**
   * Discovers the backend id from its name, creating the backend model without the max IP count limit.
   * @param backendName
   * @return backend meta record id
   */
  public static int discoverBackendIDFromName(String backendName) {

    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. "
          + "vectorName: " + backendName);
    }

    // Logs unconditionally at trace level 4 and above, whether or not the backend is already
    // known.
    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "discoverBackendIDFromName called. backendMonitorData found null inside thread local for id: "
          + Thread.currentThread().getId() + " vectorName: " + backendName);
    }

    // Creates the model without the cap if needed, so the get below always finds an entry under
    // this exact name.
    backendName = handleBackendModel(backendName, true);

    return backendDataMap.get(backendName).getBackendMetaRecordId();
  }

  /**
   * Discovers the backend id from its name; over the max IP count the backend is mapped to "Others".
   * @param backendName
   * @return backend meta record id
   */
  public static int discoverBackendIDExFromName(String backendName) {

    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. "
          + "vectorName: " + backendName);
    }

    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "discoverBackendIDFromName called. backendMonitorData found null inside thread local for id: "
          + Thread.currentThread().getId() + " vectorName: " + backendName);
    }

    // With the cap applied, the returned name may be "Others", and the id returned is then the id
    // of the "Others" model.
    backendName = handleBackendModel(backendName, false);

    return backendDataMap.get(backendName).getBackendMetaRecordId();
  }

  /**
   * It will create Model and data object for the backendName if it doesn't
   * exist and store it.
   *
   * @param backendName
   * @param isCoherence if true, the max IP count limit is not applied
   * @return the backend name actually used ("Others" once the limit is reached)
   */
  public static String handleBackendModel(String backendName, boolean isCoherence) {

    // Whether the name is new or already known, on return the calling thread's context map holds a
    // data object under the returned name, which the update methods rely on.
    NDBackendMonitorDataModel backendMonitorDataModel;

    if (getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendModel called. " + "backendName: " + backendName + " id: " + Thread.currentThread().getId());
    }

    // The check of backendId, the creation of the model and the insert into the map must happen as
    // one step; without the lock, two threads could create two models for one name.
    synchronized (lockBackendDataMap)
    {
      backendMonitorDataModel = backendDataMap.get(backendName);

      if (null == backendMonitorDataModel) {

        if (getBackendMonTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendModel called. backendMonitorDataModel found null");
        }

        // Only names not yet in the map are redirected. Names created before the cap was reached
        // keep their own model even after backendId passes the limit.
        if(!isCoherence && (NDBackendMonitorDataModel.backendId.get() >= getMaxIPCount())) {

          backendName = "Others";

          // "Others" may already exist from an earlier overflow, and in that case it is reused.
          backendMonitorDataModel = backendDataMap.get(backendName);
        }

        // Still null means either a new name under the cap, or the first overflow, which creates
        // the "Others" model itself.
        if(null == backendMonitorDataModel) {

          backendMonitorDataModel = new NDBackendMonitorDataModel(backendName);
          backendDataMap.put(backendName, backendMonitorDataModel);
        }
      }

      // create BackendMonitorDataObject for this backendName and store inside thread local
      if (null == NDTransactionManager.getContext().getBackendMonitorDataMap().get(backendName))
        NDTransactionManager.getContext().getBackendMonitorDataMap().put(backendName, backendMonitorDataModel.createBackendMonitorDataObject(backendName));

      // Trace level 4 logs the whole map, including every model, on each creation.
      if (getBackendMonTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "backendDataMap: " + backendDataMap);
      }
    }

    return backendName;
  }

  /**
   * return boolean is the backend Monitoring is enabled.
   *
   * @return
   */
  public static boolean isBackendMonitoringEnable() {
    return NDBackendManager.isBackendMonitorEnabled();
  }

  /**
   * Get the vector separator.
   *
   * @return
   */
  public static String getNDVectorSeperator() {
    return NDSettings.ndVectorSeperator;
  }

  /**
   * Method to create the vector Prefix
   */
  public static void createVectorPrefix() {
    // Builds the vector prefix, e.g. tier T1, server S1, app A1 with separator ">" gives
    // "T1>S1>A1>". It must be called before reporting, or the records carry "NA".
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
    // Numeric counterpart of the prefix, e.g. tier id 3 and app id 7 give "3|7|".
    vectorPrefixID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|"; 
    // Group and graph ids for the "96" percentile records, joined by "|".
    groupGraphIdIPPercentile = NDTDigestPercentileBean.getGroupIdIPPercentile() + "|" + NDTDigestPercentileBean.getGraphIdIPPercentile();
  }

  /**
   * Method to dump tdigest of backend with IP format
   */
  private static void dump96RecordForIP(TDigest tDigest, String backendName, NDAutoSensorUsingStackTrace asObj) {

    // Sends one backend's merged digest as a text header followed by binary digest bytes and a
    // newline.
    if(getBackendMonTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 96 record started ...");
    }
    // Header line: 96,<vector ids><group|graph>:<vector prefix><backend>,<timestamp>,<byte size>
    // followed by the serialized tdigest and a newline.
    if (null != tDigest && tDigest.size() > 0) {
      try {
        // The timestamp is the current time shifted by Server.cavEpochDiffTime, not raw epoch
        // milliseconds.
        long endTime = System.currentTimeMillis() - Server.cavEpochDiffTime;

        StringBuilder sb = new StringBuilder();
        sb.append("96,").append(vectorPrefixID).append(groupGraphIdIPPercentile).append(':').append(vectorPrefix).append(backendName).append(',').append(endTime).append(',');

        // The size in the header must match the encoding chosen below: full byteSize in mode 1,
        // smallByteSize in any other mode.
        if(NDTDigestPercentileBean.getSerializeModeIPPercentile() == 1) {
          sb.append(tDigest.byteSize());
        } else {
          sb.append(tDigest.smallByteSize());
        }

        sb.append('\n');

        if(getBackendMonTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 96 record tdigest..." + tDigest.size() +  "byte size" + tDigest.byteSize());
        }

        if(getBackendMonTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 96 record tdigest..." + tDigest.toString());
        }

        try {
          ByteBuffer bb;

          if(NDTDigestPercentileBean.getSerializeModeIPPercentile() == 1) {
            // Capacity is the digest bytes plus the header length plus one byte for the closing
            // newline.
            bb = ByteBuffer.allocate(tDigest.byteSize() + sb.length() + 1);
            // Sets the byte order in which the digest's binary fields are written after the
            // header.
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(sb.toString().getBytes());
            tDigest.asBytes(bb);
          } else {
            bb = ByteBuffer.allocate(tDigest.smallByteSize() + sb.length() + 1);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(sb.toString().getBytes());
            tDigest.asSmallBytes(bb);
          }

          // Adds the closing newline after the binary digest; its byte was counted in the
          // allocation.
          bb.put((byte)"\n".toCharArray()[0]);
          // Buffers made by ByteBuffer.allocate are heap buffers, so hasArray is true. The whole
          // backing array is sent, using its full length.
          if(bb.hasArray()) {
            bb.flip();

            byte[] finalBytes = bb.array();

            asObj.dumpAndSendDataToNDC(finalBytes, finalBytes.length, true);
          }

          if(getBackendMonTraceLevel() > 3) {
            // Logs a few quantiles and the sample count at trace level 4 and above, computed from
            // the digest that was just sent.
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Percentile for " + backendName + " , 80 %ile : " + tDigest.quantile(0.8) + " ,85 %ile : " + tDigest.quantile(0.85) + " ,90 %ile : " + tDigest.quantile(0.90) + " ,95 %ile : " + tDigest.quantile(0.95) + " ,99 %ile : " + tDigest.quantile(0.99) + " ,Sample Count : " + tDigest.size());
          }

        } catch (Exception e) {
          // A serialization or send failure only loses this backend's record. It is logged only
          // when the BCI error log is enabled.
          if(NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "dump96RecordForIP", "Exception while generating and duming 96 record -", e);
          }
        }
      } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "dump96RecordForIP", "Exception while - dump96RecordForIP .", e);
        }
      }

    } else  {

      // An empty or null digest sends nothing; the message is logged through the error log, but
      // only at trace level 4 and above.
      if(getBackendMonTraceLevel() > 3) {
        NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "dump96RecordForIP", "Object found null or size was 0");
      }
    }

  }

  /**
   * Generates the backend monitor report (record 75) for all backends into sb.
   *
   * @param sb
   * @return true if a report or reset event was written
   */
  public static boolean generateBackendMonitorReport(StringBuilder sb) {

    // While a reset is pending, this call writes only the reset event and returns true, and no
    // monitoring data is reported in this cycle. The flag is cleared, so the next call reports
    // normally.
    if (sendReSetEventOnAggDataConn) {

      if (getBackendMonTraceLevel() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Due to Reset Event found, All data counters has been reset by BCIAgent. "
            + "Now need to send reset event on agg data connection .");
      }

      dumpResetEventOnAggDataConnection(sb);
      sendReSetEventOnAggDataConn = false;
      baseTime = System.currentTimeMillis();

      return true;
    }

    if (getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendMonitorReport called. backendDataMap: " + backendDataMap + " backendDataMap.isEmpty(): " + backendDataMap.isEmpty());
    }

    // The sweep counter advances before the empty check, so calls made with no backends still
    // count toward the next sweep.
    checkThreadCleanUpCount++;

    baseTime = System.currentTimeMillis();

    // With no backends, sb is left as it was and false is returned.
    if (backendDataMap.isEmpty())
      return false;

    int ndMonitorIntervalSecs = NDSettings.ndMonitorIntervalInSecs;
    
    if (getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendMonitorReport called. ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " NDSettings.ndMonitorInterval = " + NDSettings.ndMonitorInterval + " Monitor Interval in seconds = " + (NDSettings.ndMonitorInterval/1000.0));
    }

    try {
      // sb is cleared once, and then one line per backend is appended to it.
      sb.setLength(0);


      // The iterator of a ConcurrentHashMap does not fail on concurrent inserts; a backend added
      // during the loop may or may not be reported this time.
      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
      while (iterator.hasNext()) {

        Map.Entry<String, NDBackendMonitorDataModel> keyValue = iterator.next();
        String backendName = keyValue.getKey();
        // The record uses the model's index. The meta record id is only returned by the discovery
        // and getter methods.
        int backendId = keyValue.getValue().getIndex();
        NDBackendMonitorDataModel backendMonitorDataModel = keyValue.getValue();

        // This is the model's live list; size is read once and is adjusted below when an object is
        // removed.
        ArrayList<NDBackendMonitorData> backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        if (getBackendMonTraceLevel() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : Name :" + backendName + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size());
        }

        // declared variables here before loop so that these can be added.
        long cumCount = 0;
        long errorCumCount = 0;
        long invocationCount = 0;
        long errorInvocationCount = 0;
        // The min values start at their type's maximum. If a backend has no non-null data objects,
        // those maxima are written into its record as is.
        double minDuration = Double.MAX_VALUE;
        double maxDuration = 0;
        double avgDuration = 0;
        double sumDuration = 0;
        double ErrorSumDuration = 0;

        long avgNetworkRequestDelay = 0;
        long ErroravgNetworkRequestDelay = 0;
        long minNetworkRequestDelay = Long.MAX_VALUE;
        long maxNetworkRequestDelay = 0;

        long avgNetworkResponseDelay = 0;
        long ErroravgNetworkResponseDelay = 0;
        long minNetworkResponseDelay = Long.MAX_VALUE;
        long maxNetworkResponseDelay = 0;
        long requestDelay = 0;
        long responseDelay = 0;

        double ErroravgDuration = 0;
        double minErrorDuration = Double.MAX_VALUE;
        double maxErrorDuration = 0; 

        // Created lazily with the first thread's bucket length, then summed slot by slot across
        // threads.
        int bucket[] = null;
        int minTpsForCallout = Integer.MAX_VALUE;
        int maxTpsForCallout = 0;
        long totalCount = 0;

        NDBackendMonitorData backendMonitorData = null;
        int size = backendMonitorDataArrList.size();
        for (int k = 0; k < size; k++) {


          // for each data object, aggregate its counters
          backendMonitorData = backendMonitorDataArrList.get(k);

          if (backendMonitorData == null) {
            if (getBackendMonTraceLevel() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : WARNING - nO Counters found at "
                  + k + " th index of backendMonArrayList, for backend " + backendName + " ignoring current index.");
            }
          } else {

            // Holds the object's monitor while its values are read and init is called, so both
            // happen as one step under that monitor.
            synchronized (backendMonitorData) {

              cumCount += backendMonitorData.getCumCount();
              // cumCount is a running total, while invocationCount is only this interval's calls.
              // For example, cum 150 with prev 120 adds 30.
              invocationCount += backendMonitorData.getCumCount() - backendMonitorData.getPrevCumCount();

              errorCumCount += backendMonitorData.getErrorCumCount();
              errorInvocationCount += backendMonitorData.getErrorCumCount() - backendMonitorData.getErrorPrevCumCount();

              sumDuration += backendMonitorData.getSumDuration();
              ErrorSumDuration += backendMonitorData.getErrorSumDuration();
              
              //request delay
              requestDelay += backendMonitorData.getRequestDelay();

              if (minNetworkRequestDelay > backendMonitorData.getMinRequestDelay()) {
                minNetworkRequestDelay = (long) backendMonitorData.getMinRequestDelay();
              }

              if (maxNetworkRequestDelay < backendMonitorData.getMaxRequestDelay()) {
                maxNetworkRequestDelay = (long) backendMonitorData.getMaxRequestDelay();
              }

              //response delay
              responseDelay += backendMonitorData.getResponseDelay();

              if (minNetworkResponseDelay > backendMonitorData.getMinResponseDelay()) {
                minNetworkResponseDelay = (long) backendMonitorData.getMinResponseDelay();
              }

              if (maxNetworkResponseDelay < backendMonitorData.getMaxResponseDelay()) {
                maxNetworkResponseDelay = (long) backendMonitorData.getMaxResponseDelay();
              }

              if (maxErrorDuration < backendMonitorData.getErrorMaxDuration()) {
                maxErrorDuration = backendMonitorData.getErrorMaxDuration();
              }

              if (minErrorDuration > backendMonitorData.getErrorMinDuration()) {
                minErrorDuration = backendMonitorData.getErrorMinDuration();
              }

              if (minDuration > backendMonitorData.getMinDuration()) {
                minDuration = backendMonitorData.getMinDuration();
              }

              if (maxDuration < backendMonitorData.getMaxDuration()) {
                maxDuration = backendMonitorData.getMaxDuration();
              }

              //Calculating min max Tps

              try {
                // Example: threads with buckets [2,0,3] and [1,4,0] give bucket [3,4,3] and
                // totalCount 10. A thread whose array is longer than the first one's throws, which
                // is caught and logged below, and the loop continues.
                if(backendMonitorData.bucket != null) {

                  if(bucket == null)
                    bucket = new int[backendMonitorData.bucket.length];

                  for(int i = 0; i < backendMonitorData.bucket.length; i++) {
                    totalCount += backendMonitorData.bucket[i];

                    bucket[i] = backendMonitorData.bucket[i] + bucket[i];
                  }
                }
              } catch(Exception e) {
                // Logged without any level check.
                NDListener.logBCIError(Server.TestRunIDValue,  "", "", "Exception while aggregateBtBucketData - ", e);
              }
              if (getBackendMonTraceLevel() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : BEFORE INIT Showing CounterValues for " + backendName
                    + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size() + " cumCount : " + cumCount + " invocationCount : " + invocationCount + " errorCumCount : " + errorCumCount + " Error Invoke Count : " + errorInvocationCount + " sumDuration : " + sumDuration + " minDur : " + minDuration + " maxDur : "
                    + maxDuration + " prevCumCount " +backendMonitorData.getPrevCumCount() + " prevErrorCumCount " +backendMonitorData.getErrorPrevCumCount());
              }
              
              if (getBackendMonTraceLevel() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : BEFORE INIT Showing CounterValues for network delay "+ backendName
                    + " requestDelay " + requestDelay +  " minRequestDelay " + minNetworkRequestDelay + " maxRequestDelay " + maxNetworkRequestDelay
                    + " responseDelay " + responseDelay + " minResponseDelay " +  minNetworkResponseDelay + " maxResponseDelay " + maxNetworkResponseDelay);
              }

              // Must come after all reads above, because it re-initialises the counters that this
              // report has just taken.
              backendMonitorData.init();

              if (getBackendMonTraceLevel() > 4) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : AFTER INIT Showing CounterValues for " + backendName
                    + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size() + " cumCount : " + cumCount + " invocationCount : " + invocationCount + " errorCumCount : " + errorCumCount + " Error Invoke Count : " + errorInvocationCount + " sumDuration : " + sumDuration + " minDur : " + minDuration + " maxDur : "
                    + maxDuration + " prevCumCount " + backendMonitorData.getPrevCumCount() + " prevErrorCumCount " +backendMonitorData.getErrorPrevCumCount());
              }

              if (getBackendMonTraceLevel() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : AFTER INIT Showing CounterValues for network delay "+ backendName
                    + " requestDelay " + requestDelay +  " minRequestDelay " + minNetworkRequestDelay + " maxRequestDelay " + maxNetworkRequestDelay
                    + " responseDelay " + responseDelay + " minResponseDelay " +  minNetworkResponseDelay + " maxResponseDelay " + maxNetworkResponseDelay);
              }

              //to check if call count is set true or not, if true then set it to false, else remove thread from list as it is dead
              if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {

                // An object not updated since the last sweep is a candidate; updated objects are
                // left in the list.
                if (backendMonitorData.getIsCountUpdated() == false) {

                  // thread is dead, just remove it from arrayList

                  ThreadInfo threadInfo = NDSys.threadMXBeanObj.getThreadInfo(backendMonitorData.getThreadId());

                  if (null == threadInfo) {

                    if (getBackendMonTraceLevel() > 3) {
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : WARNING : Removing Dead Thread from Collection of threads "
                          + "with Data object. ID = " + backendMonitorData.getThreadId() + " Method Info : " + backendMonitorData.toString());
                    }// end of if

                    // The removal takes lockBackendDataMap while this object's monitor is still
                    // held, so the list does not change under handleBackendModel or cleanAndReset.
                    synchronized (lockBackendDataMap) {
                      backendMonitorDataArrList.remove(backendMonitorData);
                    }
                    // Stepping back makes the next pass read the element that shifted into slot k.
                    // For example, with size 3 and a removal at k=1, the next pass reads slot 1
                    // again with size 2.
                    k--;
                    size--;
                  }
                }// end of if

                // Cleared on every sweep, so the object counts as active at the next sweep only if
                // the flag is set again before then.
                backendMonitorData.setCountUpdated(false);
              }
            }
          }


        }//end of for loop

        // Per-second rates over the configured interval, e.g. 6 errors over 60 s give 0.1. A zero
        // interval gives Infinity or NaN in double division, not an exception.
        double rate = (double) invocationCount / ndMonitorIntervalSecs;
        double errorRate = (double) errorInvocationCount / ndMonitorIntervalSecs;

        // Averages are computed only for a nonzero count and stay 0 otherwise. For example,
        // sumDuration 900 over 30 calls gives 30.0. The delay totals are longs, so their averages
        // use integer division.
        if(invocationCount != 0) {

          avgDuration = sumDuration / invocationCount;
          avgNetworkRequestDelay = (long) (requestDelay / invocationCount);
          avgNetworkResponseDelay = (long) (responseDelay / invocationCount); 
        }
        
        if (errorInvocationCount != 0) {
          
          ErroravgDuration = ErrorSumDuration / errorInvocationCount;
          ErroravgNetworkRequestDelay = (long) (requestDelay / errorInvocationCount);
          ErroravgNetworkResponseDelay = (long) (responseDelay / errorInvocationCount); 
        }
        
      
        //Calculating Tps
        try {
          
          // Zero slots are skipped when finding the minimum but not the maximum, so [3,0,5] gives
          // min 3 and max 5. If every slot is 0, min stays Integer.MAX_VALUE.
          if(bucket != null && bucket.length > 0) {
            for(int i = 0; i < bucket.length; i++) {
              if(minTpsForCallout > bucket[i] && bucket[i] != 0)
                minTpsForCallout = bucket[i];
              
              if(maxTpsForCallout < bucket[i])
                maxTpsForCallout = bucket[i];
            }
          }
        } catch (Exception e) {
         
          if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
            NDListener.logBCIError(Server.TestRunIDValue,  "", "", "Exception while calculate min max tps- ", e);
        }
        
        // All counted calls over the interval, e.g. totalCount 10 over 5 s gives 2.0.
        double avgTps = (double) totalCount / ndMonitorIntervalSecs;
        
        //---calling native code---
        if (getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDBackendMonitor | generateBackendMonitorReport | going to call getExtendedMatricesFromNative | host : " + backendMonitorDataModel.getHost() + " | port : " + backendMonitorDataModel.getPort());
        }
        
        String infraMonData = null;
        
        Double bandWidth = 0.0;
        Double rtt = 0.0;
        
        // Without the native agent, rtt and bandwidth stay 0.0 in the record.
        if (NDSys.isNativeAgentEnabledAtStartup) {
          
          try {
         
            infraMonData = NDNativeAgentProfiling.getExtendedMatricesFromNative(backendMonitorDataModel.getHost(),backendMonitorDataModel.getPort());
            
            if (getBackendMonTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDBackendMonitor | generateBackendMonitorReport | infraMonData : " + infraMonData);
            }
            
            //splitting the ':' separated response: index 1 is rtt, index 2 is bandwidth
            if (infraMonData != null) {
              
              String[] d = infraMonData.split(":");
              
              if(d.length >= 3) {
                
                // Example: "x:2500:4096" gives rtt 2.5 and bandWidth 4.0; with only two fields,
                // bandWidth stays 0.0.
                rtt = Double.valueOf(d[1]) / 1000; 
                bandWidth = Double.valueOf(d[2]) / 1024;
                
              } else if (d.length >= 2){
                rtt = Double.valueOf(d[1]) / 1000;
              } 
            }
                
          } catch (Exception e) {
            // A parse or call failure is logged and the record is still written, with whatever rtt
            // and bandwidth were set before the failure.
            if (getBackendMonTraceLevel() > 0) {
              NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "generateBackendMonitorReport", "exception during  getExtendedMatricesFromNative  | infraMonData : " + infraMonData, e);
            }
          } catch(java.lang.Error er) {
            
            // Error subclasses are caught as well, so a failing native call does not stop the
            // report for the other backends.
            if (getBackendMonTraceLevel() > 1) {
              NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "generateBackendMonitorReport", "Some Error occured while calling getExtendedMatricesFromNative");
            }
          }
        }
        
        //Record 75: aggregated backend monitor data
        sb.append("75,").append(vectorPrefixID).append(backendId).append(':').append((vectorPrefix) + backendName).append('|').append(cumCount).append(' ').append(avgTps).append(' ').append(minTpsForCallout).append(' ')
        .append(maxTpsForCallout).append(' ').append(totalCount).append(' ').append(avgDuration).append(' ').append(minDuration).append(' ').append(maxDuration).append(' ')
        .append(invocationCount).append(' ').append(errorInvocationCount).append(' ').append(avgNetworkRequestDelay).append(' ').append(minNetworkRequestDelay).append(' ').append(maxNetworkRequestDelay).append(' ')
        .append(invocationCount).append(' ').append(avgNetworkResponseDelay).append(' ').append(minNetworkResponseDelay).append(' ').append(maxNetworkResponseDelay).append(' ')
        .append(invocationCount).append(' ').append(errorRate).append(' ').append(ErroravgDuration).append(' ').append(minErrorDuration).append(' ').append(maxErrorDuration).append(' ').append(errorInvocationCount).append(' ').append(rtt).append(' ').append(bandWidth).append('\n');
        
        // sb now also holds this backend's line: the header "75,", the id prefix, the index, ":",
        // the prefix and name, "|", then space-separated totals, TPS, durations, counts, request
        // and response delays, error figures, rtt and bandwidth.
        if (getBackendMonTraceLevel() > 5) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sb: " + sb.toString() + " id: " + (null == backendMonitorData ? "NA" : String.valueOf(backendMonitorData.getThreadId())));
        }
      }//end of while loop

      // Reset only after the full pass, so every backend went through the sweep in this call.
      if (checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {
        checkThreadCleanUpCount = 0;
      }

      return true;

    } catch (Exception e) {

      // On an exception, sb may already hold the lines of backends reported before the failure;
      // false is returned.
      NDListener.logBCIError(Server.TestRunIDValue,  "NDMethodMonitor", "generateMethodMonitorReport", "Error in generating method monitoring data report. data will be discarded.", e);
    }
    return false;
  }

  /**
   * Merges the per-thread tdigests of each backend and dumps them as 96 records.
   * @return true if the backends were processed
   */
  public static boolean generateBackendIPPercentileMonitorReport(NDAutoSensorUsingStackTrace asObj) {

    if(getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendIPPercentileMonitorReport called. backendDataMap: " 
          + backendDataMap + " backendDataMap.isEmpty(): " + backendDataMap.isEmpty());
    }

    // Nothing to merge, so false is returned without sending anything.
    if(backendDataMap.isEmpty())
      return false;

    if(getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendIPPercentileMonitorReport called. aggIntervalIPPercentile = " + NDTDigestPercentileBean.getAggIntervalIPPercentile());
    }

    try {

      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
      while (iterator.hasNext()) {

        Map.Entry<String, NDBackendMonitorDataModel> keyValue = iterator.next();
        String backendName = keyValue.getKey();
        int backendId = keyValue.getValue().getIndex();
        NDBackendMonitorDataModel backendMonitorDataModel = keyValue.getValue();

        ArrayList<NDBackendMonitorData> backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        if (getBackendMonTraceLevel() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : Name :" + backendName
              + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size());
        }

        NDBackendMonitorData backendMonitorData = null;
        int size = backendMonitorDataArrList.size();

        // A backend with no data objects sends no "96" record.
        if(size <= 0)
          continue;

        // A fresh digest for each backend on each call, using the configured compression.
        TDigest tDigest = new TDigest(NDTDigestPercentileBean.getCompressFactIPPercentile());

        for (int k = 0; k < size; k++) {

          // merge each data object's tdigest
          backendMonitorData = backendMonitorDataArrList.get(k);
          if (backendMonitorData == null) {
            if (getBackendMonTraceLevel() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : WARNING - nO Counters found at "
                  + k + " th index of backendMonArrayList, for backend " + backendName + " ignoring current index.");
            }
          } else {

            // The merge and initTdigest happen under the object's monitor, so they form one step
            // with respect to that monitor.
            synchronized (backendMonitorData) {

              if(null != backendMonitorData.getTdigest() && backendMonitorData.getTdigest().size() > 0) {
                tDigest.add(backendMonitorData.getTdigest());             
              }

              backendMonitorData.initTdigest();
            }
          }
        }

        // Called even when nothing was merged; dump96RecordForIP then sends nothing for this
        // backend.
        dump96RecordForIP(tDigest, backendName, asObj);
      }// end of while for backend

      return true;

    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "generateBackendIPPercentileMonitorReport", "Error in generating IP monitoring data report. data will be discarded.", e);
      }
      return false;
    }
  }

  /**
   * Calls clearTdigest on every data object of every backend; unlike the report methods, it does
   * not hold any lock.
   */
  public static void disablePercentileForbackendMonitoring() {

    try {

      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
      while (iterator.hasNext()) {

        Map.Entry<String, NDBackendMonitorDataModel> keyValue = iterator.next();
        NDBackendMonitorDataModel backendMonitorDataModel = keyValue.getValue();

        ArrayList<NDBackendMonitorData> backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        NDBackendMonitorData backendMonitorData = null;
        int size = backendMonitorDataArrList.size();

        if(size <= 0)
          continue;

        for (int k = 0; k < size; k++) {
          // clear each data object's tdigest
          backendMonitorData = backendMonitorDataArrList.get(k);
          if (backendMonitorData != null) {
            backendMonitorData.clearTdigest();
          }
        }
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "disablePercentileForbackendMonitoring", "Error in while clearing tdigest object.", e);
      }
    }
  }

  /**
   * Calls initTdigest on every data object of every backend, without taking the objects' monitors.
   */
  public static void enablePercentileForbackendMonitoring() {
    try {
      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
      while (iterator.hasNext()) {

        Map.Entry<String, NDBackendMonitorDataModel> keyValue = iterator.next();
        NDBackendMonitorDataModel backendMonitorDataModel = keyValue.getValue();

        ArrayList<NDBackendMonitorData> backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        NDBackendMonitorData backendMonitorData = null;
        int size = backendMonitorDataArrList.size();

        if(size <= 0)
          continue;

        for (int k = 0; k < size; k++) {
          // initialize each data object's tdigest
          backendMonitorData = backendMonitorDataArrList.get(k);
          if (backendMonitorData != null) {
            backendMonitorData.initTdigest();
          }
        }
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue,  "NDBackendMonitor", "enablePercentileForbackendMonitoring", "Error in while initializing tdigest object.", e);
      }
    }
  }

  /**
   * Method cleans the dead thread data and resets the active thread data.
   */
  public static void cleanAndReset() {

    try {

      // go thru all backend model objects
      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();

      while (iterator.hasNext()) {

        Map.Entry<String, NDBackendMonitorDataModel> keyValue = iterator.next();

        String key = keyValue.getKey();

        if (getBackendMonTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset keyValue1: " + keyValue);
        }

        NDBackendMonitorDataModel backendMonitorDataModel = keyValue.getValue();

        ArrayList<NDBackendMonitorData> backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        NDBackendMonitorData backendMonitorData = null;

        // go thru all data objects for each backend model
        Iterator alIterator;
        // The list is copied under the lock so the loop does not see changes made by other
        // threads; removals are still made on the real list.
        synchronized (lockBackendDataMap) {
          alIterator = new ArrayList<NDBackendMonitorData>(backendMonitorDataArrList).iterator();
        }

        while (alIterator.hasNext()) {

          backendMonitorData = (NDBackendMonitorData) alIterator.next();

          if (getBackendMonTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset backendMonitorData: " + backendMonitorData);
          }

          // check if counts were updated since the last check
          if (backendMonitorData.getIsCountUpdated()) {

            resetData(backendMonitorData);

          }
          else // check if thread is dead or alive, if dead, remove it from array list
          {
            // A non-updated object is removed only when its thread has ended; a live but idle
            // thread keeps its object and is reset.
            ThreadInfo threadInfo = NDSys.threadMXBeanObj.getThreadInfo(backendMonitorData.getThreadId());

            if (null == threadInfo) {
              // thread is dead remove it from arrayList
              synchronized (lockBackendDataMap) {
                backendMonitorDataArrList.remove(backendMonitorData);
              }
            } else {
              // reset it else
              resetData(backendMonitorData);
            }
          }
        }// end of while
      }// end of while
    } catch (Exception e) {
      // Any failure ends the whole pass, so the remaining backends are not cleaned or reset.
      NDListener.logBCIError(Server.TestRunIDValue,  "NDMethodMonitor", "cleanAndReset", "Error in init All On Start Instrumentation ", e);
    }

  }

  /**
   * Method to init the backend monitor data.
   *
   * @param backendMonitorData
   */
  private static void resetData(NDBackendMonitorData backendMonitorData) {
    // Holds the object's monitor, the same one the report methods use, while calling
    // initOnStartInstrumentation.
    synchronized (backendMonitorData) {
      backendMonitorData.initOnStartInstrumentation();
    }
  }
  
  public static void main(String[] args) {
  }

  /**
   * Values above 0 enable trace output here, and each higher level adds more detail.
   */
  public static void setBackendMonTraceLevel(int level) {
    ndBackendMonTraceLevel = level;
  }

  public static int getBackendMonTraceLevel() {
    return ndBackendMonTraceLevel;
  }

  /**
   * Resets the data right away, while the reset event is only written by the next
   * generateBackendMonitorReport call.
   */
  public static boolean resetAllDataOnDemand() {

    try {

      cleanAndReset();

      sendReSetEventOnAggDataConn = true;

      return true;

    } catch (Exception e) {
      return false;
    }
  }

  private static void dumpResetEventOnAggDataConnection(StringBuilder sb) {

    // Replaces anything in sb with a single control line, e.g.
    // "75,nd_control_req:action=monitor_instance_reset;tierid=3;tier=T1;...;instance=A1;".
    sb.setLength(0);

    sb.append("75,").append("nd_control_req:action=monitor_instance_reset;tierid=" + NDSys.getTierID() + ";"
        + "tier=" + NDSys.getTierName() + ";" + "serverid=" + NDSys.getAppServerID() + ";"
        + "server=" + NDSys.getAppServerName() + ";" + "instanceid=" + NDSys.getAppID() + ";" + "instance="
        + NDSys.getAppName() + ";");

    sb.append('\n');
  }
  
  /**
   * "64" sets the cap to 64. "0", negative values and non-numeric text (NumberFormatException)
   * leave it unchanged and are only traced.
   */
  public static void parseMaxIPCount(String strKeywordValue) {
    
    if (ndBackendMonTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method called. " + "value " + strKeywordValue);
    }

    try {
      int parsedValue = Integer.parseInt(strKeywordValue);
      if (parsedValue > 0) {
        setMaxIPCount(parsedValue);

        if (ndBackendMonTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount method - maxIPCount after updated - value  : " + maxIPCount);
        }
      } else {
        if (ndBackendMonTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount method - Invalid maxIPCount specified by User. Current Value  : " + maxIPCount + " Specified maxIPCount value " + strKeywordValue);
        }
      }
    } catch (Exception e) {

      if (ndBackendMonTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount - Exception occured, so ignoring it ...");
      }
    }
  }
  
  /**
   * Returns the meta record id of the backend, falling back to "Others", or 0 if neither exists.
   * @param backendName
   * @return backend meta record id
   */
  public static int getBackendMetaId(String backendName) {
    
    // Never creates a model. An unknown name gets the id of "Others", or 0 if "Others" does not
    // exist yet.
    NDBackendMonitorDataModel nmdm = backendDataMap.get(backendName);
    
    if (null == nmdm) {
      
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BackendModel for backendName has been found Null , Hence checking for Others backend Name");
      }

      nmdm = backendDataMap.get("Others");
      
      if (null == nmdm) {
  
        if (NDSys.getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BackendModel for backendName is still Null , Hence assigning backend ID as zero");
        }

        return 0;
      }
    }
    
    return nmdm.getBackendMetaRecordId();
  }
  
  /**
   * Returns the meta record id of the backend, discovering the backend if it is unknown.
   * @param backendName
   * @return backend meta record id
   */
  public static int getBackendMetaIdEx(String backendName) {
    
    // Unlike getBackendMetaId, an unknown name is created through discoverBackendIDExFromName with
    // the cap applied, so past the cap it gets the id of "Others".
    NDBackendMonitorDataModel nmdm = backendDataMap.get(backendName);
    
    if (null == nmdm) {
      return discoverBackendIDExFromName(backendName);
    }
    
    return nmdm.getBackendMetaRecordId();
  }
}
