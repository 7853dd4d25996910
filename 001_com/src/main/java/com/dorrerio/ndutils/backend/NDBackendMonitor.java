package com.dorrerio.ndutils.backend;

import com.dorrerio.commons.digest.CommonDigest;
import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTDigestPercentileBean;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** This class is used to monitor backend call
 * There are two set of vector dump to aggDataConnection
 * Type 75(Aggregation) - based on Monitor Interval :These are the regular dumps of vector based on "NDSettings.ndMonitorInterval" interval
 * Type 96/121(Percentile) - These are the percentile dumps of vector built from the tdigest data of each backend
 */
public class NDBackendMonitor {

	private static final int DEFAULT_MAX_IP_COUNT = 32;

	/**
	 * This is the shared registry from backend name to model, and every thread adds to it.
	 * Insertions are guarded by lockBackendDataMap so that two threads cannot create separate
	 * models for the same name.
	 */
	public static ConcurrentHashMap<String, NDBackendMonitorDataModel> backendDataMap = new ConcurrentHashMap<String, NDBackendMonitorDataModel>();

	private static int checkThreadCleanUpCount = 0;
	private static int ndBackendMonTraceLevel = 0;

	private static String vectorPrefix = "NA";
	private static String vectorPrefixID = "NA";
	private static String groupGraphIdIPPercentile = "NA";
	// The object to synchronize on
	private static Object lockBackendDataMap = new Object();
	// time of the last report generation
	public volatile static long baseTime = 0;
	// Set when all data has been reset, so that the next report sends a reset event on the
	// Aggregation Data Connection; cleared once that event is sent so normal data dumping continues
	private static boolean sendReSetEventOnAggDataConn = false;
	/**
	 * Backends beyond this count, across non-coherence registrations, are merged into "Others".
	 * Only positive values are accepted through parseMaxIPCount.
	 */
	private static int maxIPCount = DEFAULT_MAX_IP_COUNT;

	public static int getMaxIPCount()
	{
		return maxIPCount;
	}
	
	
	public static void setMaxIPCount(int maxCount)
	{
		maxIPCount = maxCount;
	}

	/** update the backend monitoring data of the current thread
	 * @param vectorName
	 * @param duration
	 * @param isSuccess
	 */
	public static void updateBackendMonitoringData(String vectorName, double duration, boolean isSuccess) {
		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + vectorName + " duration: " + duration
					+ " isSuccess: " + isSuccess + " id: " + Thread.currentThread().getId());

		// check if monitoringData is already there for this vector in Java Thread Local
		// if not create an entry for this in Java Local Thread
		NDBackendMonitorData backendMonitorData = NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName);

		if (null == backendMonitorData) {
			if (getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. backendMonitorData found null inside thread local for id: "
						+ Thread.currentThread().getId() + " vectorName: " + vectorName + " duration: " + duration + " isSuccess: " + isSuccess);

			// The reassignment matters because handleBackendModel may rename the vector to
			// "Others". Looking up the original name afterwards would return null.
			vectorName = handleBackendModel(vectorName, false);

			backendMonitorData = NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName);
		}

		// This is thread specific data and hence no need to synchronize
		backendMonitorData.updateCount(duration, isSuccess, NDTransactionManager.getContext().getNetworkDelayInRequest(), NDTransactionManager
				.getContext().getNetworkDelayInResponse());
		backendMonitorData.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs);
	}

	/** update the backend monitoring data of the current thread with otel histogram data
	 * @param vectorName
	 * @param duration
	 * @param isSuccess
	 */
	public static void updateBackendMonitoringDataForOtel(String vectorName, double duration, boolean isSuccess, long count, double min,
			double max, List<Double> boundaries, List<Long> counts) {
		// Same flow as updateBackendMonitoringData, but the counts and the TPS update take the
		// histogram's sample count rather than a single call.
		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + vectorName + " duration: " + duration
					+ " isSuccess: " + isSuccess + " id: " + Thread.currentThread().getId());

		// check if monitoringData is already there for this vector in Java Thread Local
		// if not create an entry for this in Java Local Thread
		NDBackendMonitorData backendMonitorData = NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName);

		if (null == backendMonitorData) {
			if (getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. backendMonitorData found null inside thread local for id: "
						+ Thread.currentThread().getId() + " vectorName: " + vectorName + " duration: " + duration + " isSuccess: " + isSuccess);

			vectorName = handleBackendModel(vectorName, false);

			backendMonitorData = NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName);
		}

		// This is thread specific data and hence no need to synchronize
		backendMonitorData.updateCountForOtel(duration, isSuccess, NDTransactionManager.getContext().getNetworkDelayInRequest(), NDTransactionManager
				.getContext().getNetworkDelayInResponse(), duration, count, min, max, boundaries, counts);
		backendMonitorData.updateTpsPerSecondForOtel(NDSettings.ndMonitorIntervalInSecs, count);
	}
	
	/**
	 * update the backend monitoring data from multiple request and  response
	 * @param vectorName
	 * @param duration
	 * @param isSuccess
	 */
	public static void updateBackendMonitoringDataForCompleteFlowpath(String vectorName, double duration,int totalCount, double min , double max, boolean isSuccess) 
	{
		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + vectorName + " duration: " + duration
					+ " isSuccess: " + isSuccess + " id: " + Thread.currentThread().getId());

		// check if monitoringData is already there for this vector in Java Thread Local
		// if not create an entry for this in Java Local Thread
		NDBackendMonitorData backendMonitorData = NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName);

		if (null == backendMonitorData) {
			if (getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"updateMonitoringData called. backendMonitorData found null inside thread local for id: " + Thread.currentThread().getId() + " vectorName: " + vectorName + " duration: " + duration
						+ " isSuccess: " + isSuccess);

			// Passing true skips the maxIPCount cap, so a complete flowpath backend always keeps
			// its own name.
			vectorName = handleBackendModel(vectorName, true);

			backendMonitorData = NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName);
		}
		// This is thread specific data and hence no need to synchronize
		backendMonitorData.updateTotalCount(duration, totalCount ,min ,max , isSuccess);
		backendMonitorData.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs);
	}

	/** registers the backend and returns its meta record id
	 * @param vectorName
	 * @return id
	 */
	public static int discoverBackendIDFromName(String vectorName) {
		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + vectorName);

		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "discoverBackendIDFromName called. backendMonitorData found null inside thread local for id: "
					+ Thread.currentThread().getId() + " vectorName: " + vectorName);

		// Passing true registers the name without the "Others" folding, so the map lookup below
		// always finds this exact name.
		vectorName = handleBackendModel(vectorName, true);
		return backendDataMap.get(vectorName).getBackendMetaRecordId();
	}

	/** registers the backend, limited by the max IP count, and returns its meta record id
	 * @param vectorName
	 * @return id
	 */
	public static int discoverBackendIDExFromName(String vectorName) {
		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + vectorName);

		if (getBackendMonTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "discoverBackendIDFromName called. backendMonitorData found null inside thread local for id: "
					+ Thread.currentThread().getId() + " vectorName: " + vectorName);

		// Passing false means the name may come back as "Others" once the cap is reached. The
		// lookup must use the returned name.
		vectorName = handleBackendModel(vectorName, false);
		return backendDataMap.get(vectorName).getBackendMetaRecordId();
	}
	
	/**This method is used to initialize NDBackendData for a callout.
	 * 
	 */
	public static String handleBackendModel(String vectorName, boolean isCoherence) {
		if ( getBackendMonTraceLevel()> 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendModel called. backendName: " + vectorName + " id: " + Thread.currentThread().getId());
		synchronized (lockBackendDataMap) {
			// create backendDataModel if not present in Map
			NDBackendMonitorDataModel backendMonitorDataModel = backendDataMap.get(vectorName);
			if (null == backendMonitorDataModel) {
				if  (getBackendMonTraceLevel() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendModel called. backendMonitorDataModel found null");
				if (!isCoherence) {
					// Only non-coherence callers are capped. Once the global backend id counter
					// reaches maxIPCount, every new name is folded into the shared "Others" entry,
					// so its data lands there.
					if ((NDBackendMonitorDataModel.backendId.get() >= getMaxIPCount())) {
						vectorName = "Others";
						backendMonitorDataModel = backendDataMap.get(vectorName);
					}
				}
				
				if(null == backendMonitorDataModel){
					backendMonitorDataModel = new NDBackendMonitorDataModel(vectorName);
					backendDataMap.put(vectorName, backendMonitorDataModel);
				}
			}
			// It will create NDBackendMonitorData and add it to the thread local map, if not already present
			if (null == NDTransactionManager.getContext().getBackendMonitorDataMap().get(vectorName))
				NDTransactionManager.getContext().getBackendMonitorDataMap().put(vectorName, backendMonitorDataModel.createBackendMonitorDataObject(vectorName));
			if  (getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "backendDataMap: " + backendDataMap);
			// The returned name can differ from the one passed in, because it may have been folded
			// into "Others". Callers must use it for the thread-local lookup.
			return vectorName;
		}
	}

	public static boolean isBackendMonitoringEnable() {
		return NDBackendManager.isBackendMonitorEnabled();
	}

	public static String getNDVectorSeperator() {
		return NDSettings.ndVectorSeperator;
	}

	public static void createVectorPrefix() {
		vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName()
				+ NDSettings.ndVectorSeperator;
		vectorPrefixID = NDSys.getTierID()+"|"+NDSys.getAppID()+"|";
		groupGraphIdIPPercentile  = NDTDigestPercentileBean.getGroupIdIPPercentile() + "|" + NDTDigestPercentileBean.getGraphIdIPPercentile();
	}
	
	/**
	 * It is used to prepare the percentile record and dump it to agg C data conn
	 * @param tDigest
	 */
	private static void dump96RecordForIP(CommonDigest tDigest,String backendName,int backendId,NDAutoSensorUsingStackTrace asObj)
	{
		if ( getBackendMonTraceLevel()> 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "NDBackendMonitor | dump96RecordForIP ", "", "Dumping 96 record started ...");
		if(null == tDigest)
		{
			if ( getBackendMonTraceLevel()> 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "dump96RecordForIP","Object found null or size was 0");
			return;
		}
		try{
		long timestamp = System.currentTimeMillis() - Server.cavEpochDiffTime;
		StringBuilder sb = new StringBuilder();
		// Type 1 writes a "96," record. Type 2 writes a "121," record with a duration prefix and
		// the backend id. Any other type writes no record type prefix.
		if(NDTDigestPercentileBean.getDigestType() == 1)
			sb.append("96,");	
		if(NDTDigestPercentileBean.getDigestType() == 2){
			sb.append("121,");
			sb.append(NDBTMonitor.getStringValue(NDTDigestPercentileBean.actualDurationValueForIP));
			sb.append("|");
		}
		sb.append(vectorPrefixID);
		sb.append(groupGraphIdIPPercentile);
		if(NDTDigestPercentileBean.getDigestType() == 2){
			sb.append('|');
			sb.append(backendId);
		}
        sb.append(':');
        sb.append(vectorPrefix);
        sb.append(backendName);
        if(NDTDigestPercentileBean.getDigestType() == 1)
        	sb.append(',');	
		if(NDTDigestPercentileBean.getDigestType() == 2){
			sb.append('|');
			sb.append("");
			sb.append('|');
		}
        sb.append(timestamp);
        sb.append(',');
        // The byte size of the digest is written in the text header. The serialized digest bytes
        // follow it in the same buffer.
        sb.append(tDigest.byteSize());
        sb.append('\n');
        if ( getBackendMonTraceLevel()> 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBackendMonitor |dump96RecordForIP ", "Dumping 96 record tdigest..."+tDigest.size()+"byte size"+tDigest.byteSize());
        if ( getBackendMonTraceLevel()> 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBackendMonitor |dump96RecordForIP ", "Dumping 96 record tdigest..."+tDigest.toString());
 		//dump record
		try {
			ByteBuffer bb = null;
			// asBytes is given the text header and returns a buffer that carries both the header
			// and the digest. A trailing newline then ends the record.
			bb = tDigest.asBytes(bb, sb);

			bb.put((byte) "\n".toCharArray()[0]);
			byte[] finalBytes = null;
			// Data is sent only when the buffer has a backing array. Because the whole array is
			// sent, the record length is the array length.
			if (bb.hasArray()) {
				bb.flip();
				finalBytes = bb.array();
				asObj.dumpAndSendDataToNDC(finalBytes, finalBytes.length, true);
				
			}
			if ( getBackendMonTraceLevel()> 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBackendMonitor |dump96RecordForIP ", "Percentile for "+backendName+" , 80 %ile : " + tDigest.quantile(0.8)
						+ " ,85 %ile : " + tDigest.quantile(0.85) + " ,90 %ile : " + tDigest.quantile(0.9) + " ,95 %ile : " + tDigest.quantile(0.95) + " ,99 %ile : "
						+ tDigest.quantile(0.99)+ " ,Sample Count : " + tDigest.size() );
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "dump96RecordForIP","Exception while generating and duming 96 record -", e);
			}
		}
		}	catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "dump96RecordForIP",
						"Exception while - dump96RecordForIP .", e);
			}
		}
	}
	/** Prepare data and write it in sb so that it can be sent to parent to write on aggregation data Connection
	 * @param sb buffer receiving the report
	 * @return true if the buffer holds data to send
	 */
	public static boolean generateBackendMonitorReport(StringBuilder sb) {
		// A pending reset replaces this whole interval's report with only the reset record.
		// Counters are not read or initialised on this pass.
		if (sendReSetEventOnAggDataConn) {
			if (getBackendMonTraceLevel() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Due to Reset Event found, All data counters has been reset by BCIAgent. Now need to send reset event on agg data connection .");
			dumpResetEventOnAggDataConnection(sb);
			sendReSetEventOnAggDataConn = false;
			baseTime = System.currentTimeMillis();
			return true;
		}

		if (getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",
					"generateBackendMonitorReport called. backendDataMap: " + backendDataMap + " backendDataMap.isEmpty(): " + backendDataMap.isEmpty());

		// No need to get lock here
		checkThreadCleanUpCount++;
		// The base time is taken before the empty check, so it advances even when nothing is
		// reported.
		baseTime = System.currentTimeMillis();

		// An empty map means false is returned, and sb is left exactly as the caller passed it in.
		if (backendDataMap.isEmpty())
			return false;

		// Use assigned interval
		int ndMonitorIntervalSecs = NDSettings.ndMonitorIntervalInSecs;
		if (getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendMonitorReport called. ndMonitorIntervalSecs = " + ndMonitorIntervalSecs
					+ " NDSettings.ndMonitorInterval = " + NDSettings.ndMonitorInterval + " Monitor Interval in seconds = " + (NDSettings.ndMonitorInterval / 1000.0));

		try {

			// The buffer is cleared only after the empty check. All backends are then appended
			// into it, one line each.
			sb.setLength(0);
			Map.Entry<String, NDBackendMonitorDataModel> keyValue = null;
			String backendName = null;
			int backendId = 0;

			Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
			NDBackendMonitorDataModel backendMonitorDataModel;
			NDBackendMonitorData backendMonitorData;
			ArrayList<NDBackendMonitorData> backendMonitorDataArrList;
			int size = 0;
			while (iterator.hasNext()) {
				keyValue = iterator.next();
				backendName = keyValue.getKey();
				backendId = keyValue.getValue().getIndex();
				backendMonitorDataModel = keyValue.getValue();
				backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

				if (getBackendMonTraceLevel() > 2) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : Name :" + backendName + " ID : " + backendId
							+ " Array Size : " + backendMonitorDataArrList.size());
				}

				long cumCount = 0;
				long errorCumCount = 0;
				long invocationCount = 0;
				long errorInvocationCount = 0;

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

				int[] bucket = null;
				int minTpsForCallout = Integer.MAX_VALUE, maxTpsForCallout = 0;
				long totalCount = 0;

				backendMonitorData = null;

				// Go through all the data objects
				size = backendMonitorDataArrList.size();
				for (int k = 0; k < size; k++) {
					backendMonitorData = backendMonitorDataArrList.get(k);
					if (backendMonitorData == null) {
						if (getBackendMonTraceLevel() > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time"
									+ " : WARNING - nO Counters found at " + k + " th index of backendMonArrayList, for backend " + backendName
									+ " ignoring current index.");
						continue;
					}
					// because of synchronized makes it non parallel execution, lets not make it part of global object
					synchronized (backendMonitorData) {

						cumCount += backendMonitorData.getCumCount();
						// The interval count is the cumulative count minus the snapshot taken at
						// the previous init(). For example, cum 150 and prev 100 gives 50 calls in
						// this interval.
						invocationCount += backendMonitorData.getCumCount() - backendMonitorData.getPrevCumCount();

						errorCumCount += backendMonitorData.getErrorCumCount();
						errorInvocationCount += backendMonitorData.getErrorCumCount() - backendMonitorData.getErrorPrevCumCount();

						sumDuration += backendMonitorData.getSumDuration();
						ErrorSumDuration += backendMonitorData.getErrorSumDuration();

						requestDelay += backendMonitorData.getRequestDelay();
						if (minNetworkRequestDelay > backendMonitorData.getMinRequestDelay()) {
							minNetworkRequestDelay = backendMonitorData.getMinRequestDelay();
						}
						if (maxNetworkRequestDelay < backendMonitorData.getMaxRequestDelay()) {
							maxNetworkRequestDelay = backendMonitorData.getMaxRequestDelay();
						}

						responseDelay += backendMonitorData.getResponseDelay();
						if (minNetworkResponseDelay > backendMonitorData.getMinResponseDelay()) {
							minNetworkResponseDelay = backendMonitorData.getMinResponseDelay();
						}
						if (maxNetworkResponseDelay < backendMonitorData.getMaxResponseDelay()) {
							maxNetworkResponseDelay = backendMonitorData.getMaxResponseDelay();
						}

						//get max error, min error
						if (maxErrorDuration < backendMonitorData.getErrorMaxDuration()) {
							maxErrorDuration = backendMonitorData.getErrorMaxDuration();
						}

						if (minErrorDuration > backendMonitorData.getErrorMinDuration()) {
							minErrorDuration = backendMonitorData.getErrorMinDuration();
						}

						//setting of min and max duration
						if (minDuration > backendMonitorData.getMinDuration()) {
							minDuration = backendMonitorData.getMinDuration();
						}
						if (maxDuration < backendMonitorData.getMaxDuration()) {
							maxDuration = backendMonitorData.getMaxDuration();
						}
						try {
							if (backendMonitorData.bucket != null) {
								if (bucket == null) {
									bucket = new int[backendMonitorData.bucket.length];
								}

								for (int i = 0; i < backendMonitorData.bucket.length; i++) {
									totalCount = totalCount + backendMonitorData.bucket[i];
									// Per-second buckets are summed across threads index by index.
									// The array is sized from the first non-null thread bucket, so
									// all threads are assumed to share that length.
									bucket[i] = backendMonitorData.bucket[i] + bucket[i];
								}
							}
						} catch (Exception e) {
							NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while aggregateBtBucketData - ", e);
						}

						if (getBackendMonTraceLevel() > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : BEFORE INIT Showing CounterValues for "
									+ backendName + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size() + " cumCount : "
									+ cumCount + " invocationCount : " + invocationCount + " errorCumCount : " + errorCumCount
									+ " Error Invoke Count : " + errorInvocationCount + " sumDuration : " + sumDuration + " minDur : " + minDuration
									+ " maxDur : " + maxDuration + " prevCumCount " + backendMonitorData.getPrevCumCount() + " prevErrorCumCount "
									+ backendMonitorData.getErrorPrevCumCount());

						if (getBackendMonTraceLevel() > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : BEFORE INIT Showing CounterValues for network delay "
									+ backendName + " requestDelay " + requestDelay + " minRequestDelay " + minNetworkRequestDelay + " maxRequestDelay "
									+ maxNetworkRequestDelay + " responseDelay " + responseDelay + " minResponseDelay " + minNetworkResponseDelay
									+ " maxResponseDelay " + maxNetworkResponseDelay);

						// init() runs after all reads inside the same lock. The next interval's
						// deltas start from these values, so moving it earlier would report zeros.
						backendMonitorData.init();

						if (getBackendMonTraceLevel() > 4)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : AFTER INIT Showing CounterValues for " + backendName
									+ " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size() + " cumCount : " + cumCount
									+ " invocationCount : " + invocationCount + " errorCumCount : " + errorCumCount + " Error Invoke Count : "
									+ errorInvocationCount + " sumDuration : " + sumDuration + " minDur : " + minDuration + " maxDur : " + maxDuration
									+ " prevCumCount " + backendMonitorData.getPrevCumCount() + " prevErrorCumCount "
									+ backendMonitorData.getErrorPrevCumCount());

						if (getBackendMonTraceLevel() > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : AFTER INIT Showing CounterValues for network delay "
									+ backendName + " requestDelay " + requestDelay + " minRequestDelay " + minNetworkRequestDelay + " maxRequestDelay "
									+ maxNetworkRequestDelay + " responseDelay " + responseDelay + " minResponseDelay " + minNetworkResponseDelay
									+ " maxResponseDelay " + maxNetworkResponseDelay);

						//Find out the threads which have died, and remove them from the list,but after multiple counts
						//Doing it at some interval, because a live thread not serving any request at that time
						//also passes through "init()" without updating counts
						//Also remove only if we have not updated any count for that thread and the thread has died
						if (checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {
							if (backendMonitorData.getIsCountUpdated() == false) {
								// A null ThreadInfo means the thread is no longer alive. Its data
								// is dropped only if it also recorded nothing this interval.
								if (null == NDSys.threadMXBeanObj.getThreadInfo(backendMonitorData.getThreadId())) {
									if (getBackendMonTraceLevel() > 3)
										NDListener.logBCITrace(Server.TestRunIDValue, "", "",
												"BM-Reporting Time : WARNING : Removing Dead Thread from Collection of threads with Data object. ID = "
														+ backendMonitorData.getThreadId() + " Method Info : " + backendMonitorData.toString());

									// Removing the item shifts later elements down one place, so k
									// and size are both decremented. This keeps the next element
									// from being skipped.
									synchronized (lockBackendDataMap) {
										backendMonitorDataArrList.remove(backendMonitorData);
									}
									//using value of k-- because we have removed entry from list so index will move ahead
									k--;
									//Need to decrement size by 1 because we have removed entry from list
									size--;
								}
							}
							//reset it to false so that it doesn't go in threadleanup work next time
							backendMonitorData.setCountUpdated(false);
						}
					}
				}

				// Rates are per second over the configured interval. For example, 120 calls over
				// 60 seconds gives 2.0.
				double rate = (double) invocationCount / ndMonitorIntervalSecs;
				double errorRate = (double) errorInvocationCount / ndMonitorIntervalSecs;

				if (invocationCount != 0) {
					avgDuration = sumDuration / invocationCount;
					avgNetworkRequestDelay = requestDelay / invocationCount;
					avgNetworkResponseDelay = responseDelay / invocationCount;
				}
				if (errorInvocationCount != 0) {
					ErroravgDuration = ErrorSumDuration / errorInvocationCount;
					// The error network delay averages divide the total delay of all calls, not
					// only the error calls, by the error count.
					ErroravgNetworkRequestDelay = requestDelay / errorInvocationCount;
					ErroravgNetworkResponseDelay = responseDelay / errorInvocationCount;
				}

				// Handling for Bucket Count
				try {
					if (bucket != null && bucket.length > 0) {
						for (int i = 0; i < bucket.length; i++) {
							// Zero buckets are left out of the minimum. If every bucket is zero or
							// there are no buckets, min TPS stays Integer.MAX_VALUE in the record.
							if (minTpsForCallout > bucket[i] && bucket[i] != 0) {
								minTpsForCallout = bucket[i];
							}
							if (maxTpsForCallout < bucket[i]) {
								maxTpsForCallout = bucket[i];
							}
						}
					}
				} catch (Exception e) {
					if (NDBTMonitor.getBtMonitorErrorLevel() > 1) {
						NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calculate min max tps- ", e);
					}
				}

				// The average TPS uses the sum of all bucket counts. For example, bucket totals of
				// 300 over a 60 second interval give 5.0.
				double avgTps = (double) totalCount / ndMonitorIntervalSecs;
				
				if (getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"NDBackendMonitor | generateBackendMonitorReport | going to call getExtendedMatricesFromNative "
							+ "| host : " + backendMonitorDataModel.getHost() + " | port : " + backendMonitorDataModel.getPort());
				// For RTT and BW lets call native agent to get the RTT and BW for bci agent to callout host port
				String infraMonData = null;
				Double bandWidth = 0.0, rtt = 0.0;
				if (NDSys.isNativeAgentEnabledAtStartup) {
					try {
						infraMonData = NDNativeAgentProfiling.getExtendedMatricesFromNative(backendMonitorDataModel.getHost(), backendMonitorDataModel.getPort());
						if (getBackendMonTraceLevel() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
									"NDBackendMonitor | generateBackendMonitorReport | infraMonData : " + infraMonData);
						if (infraMonData != null) {
							// Native data is split on colons. Field 1 is divided by 1000 to give
							// rtt, and field 2 is divided by 1024 to give bandwidth. Fields that
							// are missing leave 0.0.
							String[] d = infraMonData.split(":");
							if (d.length >= 3) {
								rtt = (Double.valueOf(d[1]) / 1000);
								bandWidth = (Double.valueOf(d[2]) / 1024);
							} else if (d.length >= 2)
								rtt = (Double.valueOf(d[1]) / 1000);
						}
					} catch (Exception e) {
						if (getBackendMonTraceLevel() > 0)
							NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "generateBackendMonitorReport", "exception during  "
									+ "getExtendedMatricesFromNative " + " | infraMonData : " + infraMonData, e);
					} catch (Error er) {
						if (getBackendMonTraceLevel() > 1)
							NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "generateBackendMonitorReport", "Some Error occured while calling "
									+ "getExtendedMatricesFromNative");
					}
				}		

				// The fields that follow are space separated and their order is fixed. The
				// consumer reads them by position, so the order must not change.
				sb.append("75,");// vector type
				sb.append(vectorPrefixID);
				sb.append(backendId);
				sb.append(':');
				sb.append(vectorPrefix);
				sb.append(backendName);
				sb.append('|');
				sb.append(cumCount);
				sb.append(' ');
				sb.append(avgTps);
				sb.append(' ');
				sb.append(minTpsForCallout); // min tps
				sb.append(' ');
				sb.append(maxTpsForCallout);// max tps
				sb.append(' ');
				sb.append(totalCount);// number of callout 
				sb.append(' ');
				sb.append(avgDuration);
				sb.append(' ');
				// With no calls in the interval, this minimum stays Double.MAX_VALUE and the
				// network minimums stay Long.MAX_VALUE.
				sb.append(minDuration);
				sb.append(' ');
				sb.append(maxDuration);
				//Add network delay info also
				sb.append(' ');
				sb.append(invocationCount); // bmNdNetDelayRecordCount
				//request delay
				sb.append(' ');
				sb.append(avgNetworkRequestDelay);
				sb.append(' ');
				sb.append(minNetworkRequestDelay);
				sb.append(' ');
				sb.append(maxNetworkRequestDelay);

				//resposne delay
				sb.append(' ');
				sb.append(invocationCount); // bmNdNetDelayRecordCount
				sb.append(' ');
				sb.append(avgNetworkResponseDelay);
				sb.append(' ');
				sb.append(minNetworkResponseDelay);
				sb.append(' ');
				sb.append(maxNetworkResponseDelay);

				// error data
				sb.append(' ');
				sb.append(invocationCount);
				sb.append(' ');
				sb.append(errorRate);
				sb.append(' ');
				sb.append(ErroravgDuration);
				sb.append(' ');
				sb.append(minErrorDuration);
				sb.append(' ');
				sb.append(maxErrorDuration);
				sb.append(' ');
				sb.append(errorInvocationCount); // bmErrorCount

				//append RTT Value
				sb.append(' ');
				sb.append(rtt);
				// append bandwidthValue
				sb.append(' ');
				sb.append(bandWidth);
				sb.append('\n');
				if (getBackendMonTraceLevel() > 5)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sb: " + sb.toString() + " id: " + (null == backendMonitorData ? "NA" : String.valueOf(backendMonitorData.getThreadId())));

			}

			//Reset check count for dead thread.
			if (checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {
				checkThreadCleanUpCount = 0;
			}
			return true;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "generateMethodMonitorReport",
					"Error in generating method monitoring data report. data will be discarded.", e);
			return false;
		}
	}
	
	/**
	 * It is used to aggregate the tdigest data of each backend and dump the percentile records
	 * @param asObj
	 * @return true if the backends were processed
	 */

	public static boolean generateBackendIPPercentileMonitorReport(NDAutoSensorUsingStackTrace asObj)
	{
		if (getBackendMonTraceLevel() >= 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBackendMonitor",
					"generateBackendIPPercentileMonitorReport called. backendDataMap: " + backendDataMap + " backendDataMap.isEmpty(): "
							+ backendDataMap.isEmpty());

		// No need to get lock here
		if (backendDataMap.isEmpty())
			return false;

		if (getBackendMonTraceLevel() >= 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBackendMonitor ", "generateBackendIPPercentileMonitorReport called. aggIntervalIPPercentile = "
					+ NDTDigestPercentileBean.getAggIntervalIPPercentile());

		try {
			Map.Entry<String, NDBackendMonitorDataModel> keyValue = null;
			String backendName = null;
			int backendId = 0;
			ArrayList<NDBackendMonitorData> backendMonitorDataArrList;
			Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
			NDBackendMonitorData backendMonitorData;
			NDBackendMonitorDataModel backendMonitorDataModel;
			// Go through all the backend

			while (iterator.hasNext()) {
				keyValue = iterator.next(); // gets a map entry
				backendName = keyValue.getKey();
				backendId = keyValue.getValue().getIndex();
				backendMonitorDataModel = keyValue.getValue();
				backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

				if (getBackendMonTraceLevel() >= 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : Name :" + backendName + " ID : " + backendId
							+ " Array Size : " + backendMonitorDataArrList.size());
				backendMonitorData = null;
				// Go through all the data objects
				int size = backendMonitorDataArrList.size();
				// Backends that have no thread data are skipped, so no empty percentile record is
				// dumped for them.
				if (size <= 0) 
					continue;

				CommonDigest tDigest = new CommonDigest(NDTDigestPercentileBean.getCompressFactBTPercentile(), NDTDigestPercentileBean.getDigestType(), NDTDigestPercentileBean.getSerializeModeBTPercentile());
				// aggregate at every k loop
				for (int k = 0; k < size; k++) {
					backendMonitorData = backendMonitorDataArrList.get(k);
					if (backendMonitorData == null) {
						if (getBackendMonTraceLevel() >= 0)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time"
									+ " : WARNING - nO Counters found at " + k + " th index of backendMonArrayList, for backend " + backendName
									+ " ignoring current index.");
						continue;
					}
					// because of synchronized makes it non parallel execution, lets not make it part of global object
					synchronized (backendMonitorData) {
						//get tdigest object from each vector
						if (null != backendMonitorData.getTdigest())
							tDigest.add(backendMonitorData.getTdigest());

						//now infuse the object for new interval stats
						backendMonitorData.initTdigest();
					}

				}//end of for loop

				//dump the record
				dump96RecordForIP(tDigest, backendName, backendId, asObj);

			} //end of while loop

		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() >= 0) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "generateBackendIPPercentileMonitorReport",
						"Error in generating IP monitoring data report. data will be discarded.", e);
			}
			return false; //something went wrong
		}
		return true;
	}

	/** 
	 * It is mainly used for millis based percentile measurement 
	 * This method is used to disable tdigest for millis based percentile
	 * by clearing the tdigest object of each data object
	 */
	public static void disablePercentileForbackendMonitoring() {
		try {
			Map.Entry<String, NDBackendMonitorDataModel> keyValue = null;
			ArrayList<NDBackendMonitorData> backendMonitorDataArrList;
			Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
			NDBackendMonitorData backendMonitorData;
			NDBackendMonitorDataModel backendMonitorDataModel;
			// Go through all the backend

			while (iterator.hasNext()) {
				keyValue = iterator.next(); // gets a map entry
				backendMonitorDataModel = keyValue.getValue();
				backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();
				backendMonitorData = null;
				// Go through all the data objects
				int size = backendMonitorDataArrList.size();
				if (size <= 0)  // no entry
					continue;

				for (int k = 0; k < size; k++) {
					backendMonitorData = backendMonitorDataArrList.get(k);
					if (backendMonitorData == null)
						continue;

					//now clear the tdigest object
					backendMonitorData.clearTdigest();
				}
			}//end of while loop
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "disablePercentileForbackendMonitoring",
						"Error in while clearing tdigest object.", e);
		}
	}

	/** 
	 * It is mainly used for millis based percentile measurement 
	 * This method is used to enable tdigest for millis based percentile
	 * by initializing tdigest variable to a new object
	 */
	public static void enablePercentileForbackendMonitoring() {
		try {
			Map.Entry<String, NDBackendMonitorDataModel> keyValue = null;
			ArrayList<NDBackendMonitorData> backendMonitorDataArrList;
			Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
			NDBackendMonitorData backendMonitorData;
			NDBackendMonitorDataModel backendMonitorDataModel;
			// Go through all the backend

			while (iterator.hasNext()) {
				keyValue = iterator.next(); // gets a map entry
				backendMonitorDataModel = keyValue.getValue();
				backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();
				backendMonitorData = null;
				// Go through all the data objects
				int size = backendMonitorDataArrList.size();
				if (size <= 0)  // no entry
					continue;

				for (int k = 0; k < size; k++) {
					backendMonitorData = backendMonitorDataArrList.get(k);
					if (backendMonitorData == null)
						continue;

					//now initialize the tdigest object
					backendMonitorData.initTdigest();
				}
			}//end of while loop
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendMonitor", "enablePercentileForbackendMonitoring",
						"Error in while initializing tdigest object.", e);
		}
	}

	/** This is called when user resets all the metrics
	 * 
	 */
	public static void cleanAndReset() {
		try {
			Map.Entry<String, NDBackendMonitorDataModel> keyValue = null;
			String key;
			Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
			NDBackendMonitorDataModel backendMonitorDataModel;
			ArrayList<NDBackendMonitorData> backendMonitorDataArrList;
			NDBackendMonitorData backendMonitorData;
			Iterator alIterator;

			while (iterator.hasNext()) {
				keyValue = iterator.next();
				key = keyValue.getKey();
				if (getBackendMonTraceLevel() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset keyValue1: " + keyValue);

				backendMonitorDataModel = keyValue.getValue();
				backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();
				synchronized (lockBackendDataMap) {
					alIterator = new ArrayList<NDBackendMonitorData>(backendMonitorDataArrList).iterator();
				}
				backendMonitorData = null;
				// Go through all the data objects
				while (alIterator.hasNext()) {
					backendMonitorData = (NDBackendMonitorData) alIterator.next();

					if (getBackendMonTraceLevel() > 3)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset backendMonitorData: " + backendMonitorData);

					// Threads that recorded data are always reset. Idle threads are removed only
					// if they are also dead.
					if (backendMonitorData.getIsCountUpdated() == true) {
						resetData(backendMonitorData);
						continue;
					}
					// if count is zero check for thread it is died
					if (null == NDSys.threadMXBeanObj.getThreadInfo(backendMonitorData.getThreadId())) {
						// The loop runs over a copy, so the entry is removed from the list itself,
						// under the lock that guards additions.
						synchronized (lockBackendDataMap) {
							backendMonitorDataArrList.remove(backendMonitorData);
						}
						continue;
					}
					resetData(backendMonitorData);
				}
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "cleanAndReset", "Error in init All On Start Instrumentation ", e);
		}
	}

	private static void resetData(NDBackendMonitorData backendMonitorData)
	{
		synchronized (backendMonitorData) {
			backendMonitorData.initOnStartInstrumentation();
		}
	}

	public static void main(String args[]) {
	}

	public static void setBackendMonTraceLevel(int trace) {
		ndBackendMonTraceLevel = trace;
	}

	public static int getBackendMonTraceLevel() {
		return ndBackendMonTraceLevel;
	}
	
	public static boolean resetAllDataOnDemand() {
		try {
			cleanAndReset();// reset data
			// The flag is set after the counters are cleared. The next
			// generateBackendMonitorReport call then sends the reset record before any new data.
			sendReSetEventOnAggDataConn = true;// set for sending reset record on agg data connection
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static void dumpResetEventOnAggDataConnection(StringBuilder sb) {
		sb.setLength(0);//clear previous data
		// The reset record shares the "75," type of the normal vectors. It is told apart by the
		// nd_control_req payload.
		sb.append("75,");
		sb.append("nd_control_req:action=monitor_instance_reset;" + "tierid=" + NDSys.getTierID()
				+ ";tier=" + NDSys.getTierName() + ";serverid=" + NDSys.getAppServerID() 
				+ ";server=" + NDSys.getAppServerName() + ";" + "instanceid=" + NDSys.getAppID() 
				+ ";instance=" + NDSys.getAppName() + ";");
		sb.append('\n');
	}
	
	public static void parseMaxIPCount(String strKeywordValue) {
		if (ndBackendMonTraceLevel > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method called. value " + strKeywordValue);
		try {
			int parsedCount = Integer.parseInt(strKeywordValue);
			// Zero, negative and non-numeric values are ignored, and the previous cap is kept.
			if (parsedCount > 0) {
				setMaxIPCount(parsedCount);
				if (ndBackendMonTraceLevel > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount method - maxIPCount after updated - value  : " + maxIPCount);
			} else {
				if (ndBackendMonTraceLevel > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"parseMaxIPCount method - Invalid maxIPCount specified by User. Current Value  : " + maxIPCount + " Specified maxIPCount value "
									+ strKeywordValue);
			}
		} catch (Exception e) {
			if (ndBackendMonTraceLevel > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount - Exception occured, so ignoring it ...");
		}
	}
	
	public static int getBackendMetaId(String vectorName){
		NDBackendMonitorDataModel nmdm = backendDataMap.get(vectorName);
		if (null == nmdm) {
			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BackendModel for backendName has been found Null , Hence checking for Others backend Name");
			// An unknown name falls back to the "Others" backend id. If "Others" is not there
			// either, the result is 0.
			nmdm = backendDataMap.get("Others");
			if (null == nmdm) {
				if (NDSys.getBCITrace() > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BackendModel for backendName is still Null , Hence assigning backend ID as zero");
				return 0;
			}
		}
		return nmdm.getBackendMetaRecordId();
	}
	
	public static int getBackendMetaIdEx(String vectorName){
		NDBackendMonitorDataModel nmdm = backendDataMap.get(vectorName);
		if (null == nmdm) {
			// Unknown names are registered here with the IP cap applied. The id returned may be
			// the one for "Others".
			return discoverBackendIDExFromName(vectorName);
		}
		return nmdm.getBackendMetaRecordId();
	}
}
