package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unchecked", "rawtypes"})

public class NDSysEx {
	public static int socketStackTraceSize = 100;
	public static boolean enableSocketStackTrace = false;

	public static ConcurrentHashMap<Integer, AsyncDataBean> asynDataMap = new ConcurrentHashMap<Integer, AsyncDataBean>(maxAsyncDetailMapSize);


	// Returns the tier call transaction id for this Kafka send, or null when conditions fail or an
	// error occurs.
	public static String handleHTTPAsyncKafkaBackendCall(long startTime, long startTimeInNano, String remoteAddress, String topicName, Object callback)
	{
		String tierCalltrxID = null;

		boolean isValidCondition = NDSys.validateCondition();
		if(!isValidCondition)
		{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPAsyncKafkaBackendCall called. Returning as conditions are failed.");
			return tierCalltrxID;
		}

		try
		{
			String backendname = NDBackendManager.generateJMSBackendName("KAFKA", remoteAddress, topicName);

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx| handleHTTPAsyncKafkaBackendCall | Start Time  : " + startTime + ", Start Time in NANO : " + startTimeInNano + "topicName is -" +  topicName + " ,remoteAddress : " + remoteAddress +  ", Backend name : " + backendname);

			// Saves the callout start in thread locals under backend type 23 so the later async
			// start can build its records from them.
			NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 23);
			tierCalltrxID = NDSys.getTierCallTrxId();

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPAsyncKafkaBackendCall called. tierCalltrxID: " + tierCalltrxID);

			if(callback != null)
			{
				try
				{
					NDEntryPointsProcessor.addOrRemoveFromMaps("KafkaCallback",
							1, callback.getClass().getName(),
							NDClassTypeConfig.KafkaProducerClassEntryMap);
					// Retransforming the callback's class after adding it to the entry map lets
					// its methods be instrumented; failure here is logged and does not lose the
					// transaction id.
					NDSys.instrumentation.retransformClasses(callback.getClass());
				}
				catch (Exception e)
				{
					if(NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHTTPAsyncKafkaBackendCall", "Exception occurred while retransforming callback class ", e);
				}
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHTTPAsyncKafkaBackendCall", "Exception occured while handling Asynchronous backend kafka callout ", e);
			return null;
		}
		return tierCalltrxID;
	}

	public static void appendDebugRecordInFile(Thread thread)
	{
		try
		{
			StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
			// The builder is reused from the transaction context, so it must be cleared before
			// building a new record.
			sb.setLength(0);
			sb.append("100").append(",");
			sb.append(NDSys.getTrxId()).append(",");
			String stacktrace = printStacktraceforThread();
			sb.append(stacktrace);

			byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
			int len = sb.length();
			if (len >= byteRecord.length)
				len = byteRecord.length - 1;// minus 1 for \n

			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx:  appendDebugRecordInFile ,Dumping 100 Record  length: " + sb.length());
			if(NDSys.getBCITrace() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx:  appendDebugRecordInFile ,Dumping 100 Record : " + sb.toString());
			
			int j = 0;
			// Each char is narrowed to one byte, so only the low 8 bits of non-Latin-1 characters
			// reach the record.
			for (int i = 0; i < len; i++, j++)
				byteRecord[i] = (byte) sb.charAt(i);
			// The loop stops at len, which is capped one below the array size, so this newline
			// always fits; a record longer than the array is truncated rather than overflowing.
			byteRecord[len] = '\n';
			// j counts bytes written including the trailing newline, e.g. a 40-char record gives j
			// = 41.
			j++;

			// The dispatcher handles writing the record out
			NDDataDispatcher.dumpData(byteRecord, j);
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "appendDebugRecordInFile", "Exception occured in dumping Debug record", e);
		}
	}

	public static String printStacktraceforThread()
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			StackTraceElement[] stk = Thread.currentThread().getStackTrace();
			for (StackTraceElement stacktrace : stk)
			{
				sb.append(stacktrace.toString());
				sb.append(":");
			}

			// An empty trace gives null rather than an empty string.
			if(sb.length() <= 0)
				return null;
			else
				return sb.toString();
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "printStacktraceforThread", "Exception occured ", e);
		}
		return null;
	}

	public static void printSocketStackTrace()
	{
		try
		{
			if(isEnableSocketStackTrace())
			{
				// Each trace decrements the remaining count; when it reaches 1 this trace is the
				// last, and the feature turns itself off and resets the count to 100.
				if(socketStackTraceSize > 1)
				{
					socketStackTraceSize--;
				}
				else
				{
					socketStackTraceSize = 100;
					enableSocketStackTrace=false;
				}
				StringBuilder sb = new StringBuilder();
					StackTraceElement[] stk = Thread.currentThread().getStackTrace();
				for (StackTraceElement stacktrace : stk)
				{
					sb.append(stacktrace.toString());
					sb.append("\n");
				}
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "printStackTrace", "This is not exception/error,Capturing Thread StackTrace for debugging ---   \n  " + sb.toString() + "\nTransaction context : " + NDTransactionManager.getContext().toString());
			}
		}
		catch(Exception ex)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "printStackTrace", "excpetion in printSocketStackTrace", ex);
		}
	}
	public static void setEnableSocketStackTrace(String value)
	{
		try
		{
			// The value is split on the URL-encoded space; the first part (1 enables) is required,
			// the optional second part sets how many traces to capture, e.g. "1%202" allows two.
			String[] value1 = value.split("%20");
			if(value1.length >= 1)
			{
				// A non-numeric part throws and is only logged, leaving the earlier settings as
				// they were.
				enableSocketStackTrace = Integer.parseInt(value1[0]) == 1 ? true:false;
				// Enabling without a count resets it to the default of 100.
				socketStackTraceSize = 100;
			}

			if(value1.length >= 2)
			{
				socketStackTraceSize = Integer.parseInt(value1[1]);
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setEnableSocketStackTrace", "Error in parsing keyword setEnableSocketStackTrace  ", e);
		}
	}	
	public static boolean isEnableSocketStackTrace()
	{
		return enableSocketStackTrace;
	}

	// Returns the tier call transaction id for an HTTP async call, or null when conditions fail or
	// an error occurs.
	public static String handleHTTPAsyncBackendCall(long startTime, long startTimeInNano, String host, int port, String url, String methodName)
	{
		String tierCalltrxID = null;

		boolean isValidCondition = NDSys.validateCondition();
		if(!isValidCondition)
		{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApacheHTTPBackendCall called. Returning as conditions are failed.");
			return tierCalltrxID;
		}

		try
		{
			String backendResourceURL = host;

			// A given URL takes precedence over the host as the backend resource.
			if (null != url)
			{
				backendResourceURL = url;
			}

			long resourceID = 0;
			// The context's SQL builder is reused as scratch space for the escaped URL and cleared
			// again afterwards.
			StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
			sbb.setLength(0);
			Encoding.escapeHTML(sbb, backendResourceURL);

			String escapeURL = sbb.toString();

			resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
			sbb.setLength(0);
			//add this resource id into transaction's backend URL
			NDTransactionManager.getContext().setTierBackendURL(resourceID);

			String backendname = "HTTP_" + NDBackendManager.generateHttpBackendName(url, host, port, methodName);

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx| handleHTTPAsyncBackendCall | Start Time  : " + startTime + ", Start Time in NANO : " + startTimeInNano + ", Host :" + host + ", Port : " + port + " ,URL : " + url +  ", Backend name : " + backendname + ", resourceID : " + resourceID);

			NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1);
			tierCalltrxID = NDSys.getTierCallTrxId();

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPAsyncBackendCall called. tierCalltrxID: " + tierCalltrxID);
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHTTPAsyncBackendCall", "Exception occured while handling Asynchronous backend callout ", e);
			return null;
		}
		return tierCalltrxID;
	}

	/**
	 * Processes the start of an async tier callout, using the hash code of the "future" held by the wrapper object.
	 * @param futureWrapperObj , object holding the "future" field.
	 * @param fqm , Fully Qualified Method.
	 */
	public static void processAsyncTierCalloutStart(Object futureWrapperObj,String fqm)
	{
		// Stays -1 when the wrapper has no readable future; the end handlers ignore hash codes of
		// zero or below.
		int objHashCode=-1;

		try 
		{
			// The wrapper must declare a field named exactly "future"; otherwise the exception is
			// logged and the start is processed with -1.
			Field future =futureWrapperObj.getClass().getDeclaredField("future");
			future.setAccessible(true);
			Object futureObj=future.get(futureWrapperObj);
			if(null != futureObj)
			{
				Method getAsyHashCode = futureObj.getClass().getMethod("hashCode");
				objHashCode =(Integer)getAsyHashCode.invoke(futureObj);			
			}
					
		}
		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncTierCalloutStart", "Exception Occured While handling FutureWrapper object", e);
		}
		processAsyncTierCallStart(objHashCode,fqm);
	}

	public static void processAsyncTierCallStart(Object obj, String fqm) {
		// A null future is ignored, since there is no hash code to key the map.
		if(obj == null) return;
		processAsyncTierCallStart(obj.hashCode(), fqm);
	}

	public static void processAsyncTierCallStart(int objHashCode, String fqm) {
		try 
		{
			boolean isValidStartCondition = NDSys.validateAsyncStartCondition();
			if (!isValidStartCondition) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"processAsyncTierCalloutStart called. Returning as conditions are failed.");
				}
				return;
			}

			String backendName = NDTransactionManager.getContext().getTierBackendName();

			NDSys.showStackTrace(backendName);
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Generated vector for HTTP Callout is " + backendName);
			int backendId = NDSys.getIDAndDumpBackendMetaRecord(backendName);

			// Start time is made relative to the flowpath start after converting by the epoch
			// offset.
			long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime
					- NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			int mid = NDHelper.getMethodId(fqm);

			int statusCode = 0;  

			AsyncDataBean asyncDataBean = asynDataMap.get(objHashCode);

			boolean isMapUpdated;

			// A start that finds a bean already marked failed reports the callout with status -1
			// and drops the entry instead of registering a new one.
			if (null != asyncDataBean && asyncDataBean.isFailed())
			{
				statusCode = -1;
				isMapUpdated = true;
				asynDataMap.remove(objHashCode);
			} else {
				// The start record is written only when the map accepts the entry.
				isMapUpdated = updateAsyncMap(objHashCode, backendId, relativeStartTime, -1);
			}

			if (isMapUpdated) {
				appendAsyncCallOutStartInfoIn4Record(backendId, NDTransactionManager.getContext().getTierBackendType(),
						-1, relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), statusCode, 1, mid);
			}
			// Callout thread locals are cleared after every handled start so the next callout on
			// this thread does not reuse this backend's data.
			NDSys.clearAllCalloutThreadLocals();
		} 
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncTierCalloutStart",
						"Exception Occured While handling Asynchronous callout Start", e);
		}
	}

	public static void processAsyncCalloutEndCompleteCase(int hashCode, Object obj, String fqm) {
		processAsyncCalloutEndCompleteCase(hashCode, true, obj, fqm);
	}

	public static void processAsyncCalloutEndCompleteCase(int hashCode, boolean isCompleted, Object obj, String fqm) {
		int statusCode = 0;
		try 
		{
			// Hash codes of zero or below are skipped because -1 is what the start side passes
			// when no future could be read.
			if (hashCode <= 0) {
				if (NDSys.bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"Since Hash Code was found 0 or less than 0 ,So returning from processAsyncCalloutEndCompleteCase ....");
				return;
			}
			if (NDSys.bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Hash Code of Future at completed : " + hashCode + " Flag Value : " + isCompleted);
			AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
			if (null != asyncDataBean && isCompleted) {

				try
				{
					// Status is read by reflection only for these two response types; any other
					// object keeps status 0.
					if(obj.getClass().getName().contains("org.apache.http.message.BasicHttpResponse"))
					{
						Method getStatusLine = obj.getClass().getMethod("getStatusLine");
						obj = getStatusLine.invoke(obj);
						if (null != obj)
						{					
							Method getStatusCode = obj.getClass().getMethod("getStatusCode");
							statusCode = (Integer) getStatusCode.invoke(obj);
						}
					}
					else if(obj.getClass().getName().contains("okhttp3.Response"))
					{

						Method getStatusCode = obj.getClass().getMethod("getCode");
						statusCode=(Integer) getStatusCode.invoke(obj);	
					}

				} 
				catch (Exception e) 
				{
					if (NDSys.getEnableBCIErrorlog() > 0)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncCalloutEndCompleteCase",
								"Exception occured while getting status code ", e);
				}

				if (NDSys.bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Status Code at processAsyncCalloutEndCompleteCase : " + statusCode);
				// Duration is taken in nanoseconds, truncated to whole microseconds, then
				// expressed in milliseconds with three decimals, e.g. 2,345,678 ns becomes 2345 us
				// and then 2.345 ms.
				double duration = (double)(System.nanoTime() - asyncDataBean.getStartTimeInNano());
				duration = (long)(duration / 1000.00) / 1000.00;	
				int mid = NDHelper.getMethodId(fqm);
				boolean isSuccess = false;

				//status codes not flagged as error codes are treated as success
				if(!NDBTManager.arrErrorCodes[statusCode])
				{
					isSuccess = true;
					NDBackendMonitor.updateBackendMonitoringData(asyncDataBean.getBackendName(), duration, isSuccess);
				}
				else
				{
					NDBackendMonitor.updateBackendMonitoringData(asyncDataBean.getBackendName(), duration, isSuccess);
				}

				if(checkToDumpAsyncChildCallout(asyncDataBean))
					NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, statusCode, duration, 1, mid);
				
				// The entry is removed once the end is processed so a later callback with the same
				// hash code finds nothing and does nothing.
				asynDataMap.remove(hashCode);
			}
		} 
		catch (Exception e) 
		{
			// The entry is also removed on failure so a stale start is not left in the map.
			asynDataMap.remove(hashCode);
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncCalloutEndCompleteCase",
						"Exception occured while handling Complete case ");
		}
	}	

	public static void handleTcpBackendName(String socketAddress, long startTime, long startTimeInNano) {
		try {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"handleTcpBackendName called. socketAddress=" + socketAddress + " LogCompleteFlowPath= "
								+ NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= "
								+ NDSys.currentTestRun + ", LocalTestRun= "
								+ NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID="
								+ NDTransactionManager.getContext().getTrxId());

			boolean isValidCondition = NDSys.validateCondition();
			if (!isValidCondition) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"handleTcpBackendName called. Returning as conditions are failed.");
				return;
			}

			// A zero start time or a null address means no usable callout, so nothing is recorded.
			if (startTime == 0 || socketAddress == null) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"handleTcpBackendName called. Returning as startTime is found 0. LogCompleteFlowPath= "
									+ NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= "
									+ NDSys.currentTestRun + ", LocalTestRun= "
									+ NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID="
									+ NDTransactionManager.getContext().getTrxId());
				return;
			}
				
			String host = "";
			int port = 0;
			try {			
				String[] tmp;
				// Accepts both "host/ip:port" and "ip:port"; with the slash form the part after
				// the first slash is used.
				if (socketAddress.contains("/")) {
					String[] tmp1 = socketAddress.split("/");
					tmp = tmp1[1].split(":");
				} else {
					tmp = socketAddress.split(":");
				}
				host = tmp[0];
				// A missing or non-numeric port is logged and the callout still proceeds with port
				// 0, or with an empty host if parsing failed earlier.
				port = Integer.parseInt(tmp[1]);

			} catch (Exception ex) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleTcpBackendName",
						"Number format exception is coming ", ex);
			}
			
			NDSys.handleSocketBackendCall(startTime, startTimeInNano, host, port);
			     
		} catch (Exception ex) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleTcpBackendName",
						"Ignoring current TCP_Net Callout, due to exception coming.", ex);
		}
	}

	public static void processAsyncCalloutEndFailedCase(int hashCode, Throwable throwableObj, String fqm) {
		processAsyncCalloutEndFailedCase(hashCode, true, throwableObj, fqm);
	}

	public static void processAsyncCalloutEndFailedCase(int hashCode, boolean isCompleted, Throwable throwableObj, String fqm) {
		try
		{

			if (hashCode <= 0) {
				if (NDSys.bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"Since Hash Code was found 0 or less than 0 ,So returning from processAsyncCalloutEndFailedCase....");
				return;
			}
			if (NDSys.bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Hash Code of Future at Failed : " + hashCode + " Flag Value : " + isCompleted);
			AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
			// A bean already marked failed is left alone here, so a failure is not counted twice.
			if (null != asyncDataBean && isCompleted && !asyncDataBean.isFailed) {

				double duration = (double)(System.nanoTime() - asyncDataBean.getStartTimeInNano());
				duration = (long)(duration / 1000.00) / 1000.00;

				int mid = NDHelper.getMethodId(fqm);
				NDBackendMonitor.updateBackendMonitoringData(asyncDataBean.getBackendName(), duration, false);

				NDExceptionStats.handleExceptionParameters(asyncDataBean.getStartTime(), throwableObj, asyncDataBean.getParentBackendId(), asyncDataBean.getParentSeqNumber(), asyncDataBean.getBackendType(), asyncDataBean.getBackendSubType(), true);

				if(checkToDumpAsyncChildCallout(asyncDataBean))
					NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, -1, duration, 1, mid);

				asynDataMap.remove(hashCode);
			} 
		}
		catch (Exception e)
		{
			asynDataMap.remove(hashCode);
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAsyncCalloutEndFailedCase",
						"Exception occured while handling Complete case ");

		}
	}
	
	public static boolean checkToDumpAsyncChildCallout(AsyncDataBean asyncDataBean) 
	{
		if (NDSys.getBCITrace() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkToDumpAsyncChildCallout, value of LogCompleteFlowPath is : " + asyncDataBean.isParentLogCompleteFlowPath());
		
		try {
			double totalCalloutDuration = System.nanoTime() - asyncDataBean.getStartTimeInNano();   
		      totalCalloutDuration = (long)(totalCalloutDuration / 1000.00) / 1000.00;
			      
		    // Measured from the parent flowpath start, so a short callout that ends late can still
		    // qualify.
		    double relativeCalloutEndDuration = System.currentTimeMillis() - Server.cavEpochDiffTime  - asyncDataBean.getParentFPStartTime();
		     
		    // Async child callouts are always dumped when the parent flowpath logs completely;
		    // otherwise either the callout duration or its end offset from the parent start must
		    // pass the threshold.
		    if(asyncDataBean.isParentLogCompleteFlowPath())
		    {
		    	return true;
		    }
		    if(checkThresholdToDumpCallout(totalCalloutDuration))
			{
		    	return true;
			}
		    else if(checkThresholdToDumpCallout(relativeCalloutEndDuration))
			{
		    	return true;
			}  
		} catch (Exception e) {
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkToDumpAsyncChildCallout", "Exception occured while checking to dump async child callout", e );
		}

		return false;
	}
}
