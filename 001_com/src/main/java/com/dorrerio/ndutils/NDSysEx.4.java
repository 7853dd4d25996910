package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class NDSysEx {
	public static String SPANNER_PROJECT = null;
	public static String SPANNER_INSTANCE = null;
	public static String SPANNER_DATABASE = null;
	public static boolean isJdbcInterfaceCapturingEnabled = true;
	public static boolean isJmsInterfaceCapturingEnabled = false;
	public static int maxAsyncDetailMapSize = 1000000;
	public static ConcurrentHashMap<Integer, AsyncDataBean> asynDataMap = new ConcurrentHashMap<Integer, AsyncDataBean>(maxAsyncDetailMapSize);

	// Map for maintaining PreparedStatement/CallableStatement object with the query used to prepare that statement.
	public static Map<Object, String> queryMap = Collections.synchronizedMap(new WeakHashMap<Object, String>());


	/**
	 * This functions appends the current record with the required information corresponding to the Async Call Out happened
	 */
	public static void appendAsyncCallOutStartInfoIn4Record(int backendId, int typeBackend, long id, long startTimeForRelativeTime, long resourceID, int statusCode, int isAsyncCall, int mid){
		try{
			// No record is written outside a valid context, and the callout counter is left
			// unchanged.
			if(!NDTransactionManager.getContext().isValidContext()){
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
				}
				return;
			}

			NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount()+1);		//increamenting backendCalloutCount

			StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
			sb.append('a'); 
			sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); 		//Seq Number for Call Out
			// The call-out sequence number is consumed once per record and reset to 0, so a second
			// record without a new number prints 0.
			NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
			sb.append(':'); 		//Parent Sub Trnx Id
			sb.append(':'); 	
			sb.append(isAsyncCall); 		//Calling Method  
			sb.append(':'); 		//Backend Textual Name
			sb.append(':'); 
			sb.append(backendId); 		//Backend Id
			sb.append(':'); 		//Backend Operation
			sb.append(':'); 
			// A negative backend type leaves that field empty while its separators remain, so the
			// field count per record stays fixed.
			if(typeBackend > -1)
			sb.append(typeBackend); 		//Backend Operation
			// A negative instance id is written as '-' in place of a number.
			if(id >= 0)
			{
				sb.append(':'); 		//Backend Instance Id
				sb.append(id);
			}
			else
			{
				sb.append(":-"); 		//Backend Instance Id
			}

			sb.append(':'); 		//In case of error e.g. Timeout, Trnx Id
			sb.append(startTimeForRelativeTime); 
			sb.append(':'); 		//	Basic Status
			sb.append(statusCode);
			sb.append(':'); 		//	Basic Status
			sb.append(resourceID); 
			sb.append(':'); 
			sb.append(':');
			sb.append(':');
			sb.append(mid);

			// Records end with '|' after the depth field in method-exit-only mode and with '_'
			// otherwise; the two terminators depend on this flag.
			if(NDSys.isDumpOnlyMethodExitInFP)
			{
				sb.append(':'); 		//Parent Trnx Id
				sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);		//callStackDepth
				sb.append('|');
			}
			else
				sb.append('_');
			
			//checking for thread local buffer full then transfer the records.
			NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "appendAsyncCallOutStartInfoIn4Record", "Exception occured while appending Async Callout Start Record ", e);
		}
	}


	/**
	 * This functions builds the record with the required information corresponding to the completed Async Call Out.
	 * Returns null in case of exception.
	 */
	public static String appendAsyncCallOutCompleteInfoIn80Record(AsyncDataBean asyncDataBean, int statusCode, double duration, int isAsyncCall, int mid){
		try{
			StringBuilder sb = new StringBuilder();
			
			sb.append('A');
			// A fresh thread-local sequence number is taken here, unlike the start record, which
			// uses the number already stored in the context.
			NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDSys.IncreamentAndGetThreadLocalSeqNumber());
			sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); 		//Seq Number for Call Out
			NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
			sb.append(':'); 		//Parent Sub Trnx Id
			sb.append(asyncDataBean.getParentSeqNumber()); 
			sb.append(':'); 		 
			sb.append(isAsyncCall); 		//Calling Method  
			sb.append(':'); 
			sb.append(asyncDataBean.getParentTrnxId()); 
			sb.append(':'); 		//Backend Textual Name
			sb.append(asyncDataBean.getParentBackendId()); 		//Backend Id
			sb.append(':'); 
			sb.append(duration); 		//Backend Operation
			sb.append(':'); 
			if(asyncDataBean.getBackendType() > -1)
			sb.append(asyncDataBean.getBackendType()); 		//Backend Operation
			if(asyncDataBean.getBackendSubType() >= 0)
			{
				sb.append(':');
				sb.append(asyncDataBean.getBackendSubType()); 		//Backend Instance Id
			}
			else
			{
				sb.append(":-"); 		//Backend Instance Id
			}
			sb.append(':'); 		//	In case of error e.g. Timeout, Trnx Id
			sb.append(asyncDataBean.getRelativeStartTime()); 
			sb.append(':'); 		//	Basic Status
			sb.append(statusCode);
			sb.append(':'); 		//	Basic Status
			sb.append(asyncDataBean.getResourceID()); 
			sb.append(':'); 
			sb.append(':');
			sb.append(':');
			sb.append(mid);
			
			// This record has no terminator; the caller receives the bare string and adds whatever
			// follows.
			if(NDSys.isDumpOnlyMethodExitInFP)
			{
				sb.append(':'); 		//Parent Trnx Id
				sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);		//callStackDepth
			}

			return sb.toString();

		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "appendAsyncCallOutCompleteInfoIn4Record", "Exception occured while appending Async Callout End Record ", e);
			return null;
		}
	}

	public static void entryOnFailedCall() {
		NDTransactionManager.getContext().setFailedCallCurrDepth(NDTransactionManager.getContext().getFailedCallCurrDepth() + 1);
		// The max depth follows every entry, so after entering it equals the current depth;
		// exitOnFailedCall relies on that equality to detect the innermost call.
		NDTransactionManager.getContext().setFailedCallMaxDepth(NDTransactionManager.getContext().getFailedCallCurrDepth());

	}

	public static void exitOnFailedCall(int hashCode) {
		// The bean is stored only at the deepest nested failed call, so the same hash code is
		// recorded once per failure instead of once for each wrapping frame.
		if (NDTransactionManager.getContext().getFailedCallCurrDepth() == NDTransactionManager.getContext().getFailedCallMaxDepth()) {
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Depth Equal for hash code : " + hashCode);
			}
			checkAndPutInMap(hashCode);
		}
		// The depth is decremented even when nothing was stored, so entry and exit calls must stay
		// paired or later depths drift.
		NDTransactionManager.getContext().setFailedCallCurrDepth(NDTransactionManager.getContext().getFailedCallCurrDepth() - 1);

	}

	public static void checkAndPutInMap(int hashCode) {
		AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
		// An existing bean for the hash code is kept as is; only a missing one is created and
		// flagged as failed.
		if (null == asyncDataBean) {
			asyncDataBean = new AsyncDataBean();
			asyncDataBean.setFailed(true);
			asyncDataBean.setStartTime(System.currentTimeMillis());
			if (NDSys.bciTraceLevel > 4) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In Failed case bean was not found so adding with true value for the hash code  : " + hashCode);
			}
			asynDataMap.put(hashCode, asyncDataBean);
		}
	}

	/**
	 * This function check the size of the map which contains the details of the async calls.
	 * if map size has reached a predefined size then it removes the oldest callouts data from map. 
	 */
	public static void checkAndRemoveAsyncDataBean() {
		AsyncDataBean asyncDataBean = null;
		int size =asynDataMap.size();
		try{
			// The size != 0 check keeps a zero or negative cap from sorting an empty array and
			// indexing into it.
			if(maxAsyncDetailMapSize <= size && size != 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx|checkAndRemoveAsyncDataBean| Map was full removing entries from it");
				Object[] asyncDataBeanList = new ArrayList<AsyncDataBean>(asynDataMap.values()).toArray(); 		//Converting the values of map to array
				// Arrays.sort requires AsyncDataBean to be Comparable, otherwise a
				// ClassCastException ends the cleanup and only the error log records it.
				Arrays.sort(asyncDataBeanList);		//sorting the array to get the middle element
				// The array holds every value, so index maxAsyncDetailMapSize/2 is the median only
				// because the map is at least maxAsyncDetailMapSize entries here; with a cap of
				// 1000000 that is element 500000 of the sorted start times.
				asyncDataBean = (AsyncDataBean) asyncDataBeanList[maxAsyncDetailMapSize /2];	//after sorting the middle entry will have the median of start time

				//removing entry from map which have startTime less than the asyncDataBean's start time
				Iterator<Map.Entry<Integer, AsyncDataBean>> it = asynDataMap.entrySet().iterator(); 
				while (it.hasNext()) 
				{
					Map.Entry<Integer, AsyncDataBean> me = it.next();
					// Entries are removed through the map rather than the iterator;
					// ConcurrentHashMap iterators never throw ConcurrentModificationException, so
					// the loop continues over the remaining entries.
					if(asyncDataBean.getStartTime() > me.getValue().getStartTime())
					{
						int strKey = me.getKey();
						asynDataMap.remove(strKey);
					}
				}
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkAndRemoveAsyncDataBean", "Error in removing AsyncDataBean from the Map."+ e);
		}
	}

	/**
	 * This function fetches the query from the sql field of the given statement object.
	 */
	public static String fetchSpannerQuery(Object obj) {
		try {
			if (null == obj) {
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerQuery | Object of statement class is null, hence returning query null. ");
				return null;
			}
			String query = null;
			// Only the field declared on the runtime class is read; a field named sql on a
			// superclass raises NoSuchFieldException and the method returns null.
			Field f = obj.getClass().getDeclaredField("sql");
			f.setAccessible(true);
			query = (String) f.get(obj);

			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerQuery | Query fetched : " + query);
			return query;
		}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "fetchSpannerQuery", "Error in fetching query, hence returning null." +e);
			return null;
		}
	}

	/**
	 * This function fetches the project id, instance id and database id from the string form of the given object.
	 */
	public static void fetchSpannerBackendName(Object obj) {
		try {
			if (null == obj) {
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerBackendName | Object of statement class is null, hence setting backend name as SPANNER.");
				return;
			}	
			// getDeclaredMethod finds toString only when the runtime class overrides it itself;
			// otherwise the exception is logged and the stored names stay unchanged.
			Method method = obj.getClass().getDeclaredMethod("toString");
			String temp = (String) method.invoke(obj);
			if (NDSys.bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerBackendName | String for backend name : " + temp);

			String [] ids = temp.split("/");	
			if(ids.length > 5)
			{
				SPANNER_PROJECT = ids[1];
				SPANNER_INSTANCE = ids[3];
				SPANNER_DATABASE = ids[5];
			}
			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | fetchSpannerBackendName | Strings fetched for backend names are :  ProjectId : "+ SPANNER_PROJECT+ " InstanceId : "+SPANNER_INSTANCE+ " DatabaseId : "+SPANNER_DATABASE);
			}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "fetchSpannerBackendName", "Error in fetching string for backend name." + e);
		}
	}
	

	/**
	 * This function creates the query to be filled in sql block in case of spanner read. "READ_<table_name>"
	 */
	public static String createReadQuery(String tableName) {
		try {
			// The null check only controls tracing; a null table name still produces "READ_null".
			if (null == tableName)
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createReadQuery | Table name is null.");
				
			
			String query = "READ_";
			query += tableName; 
			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createReadQuery | Query fetched : " + query);
			return query;
		}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "createReadQuery", "Error in fetching query, hence returning null." +e);
			return null;


		}
	}

	/**
	 * This function creates the query to be filled in sql block in case of spanner write.
	 * "<TYPE> INTO <table_name> (<columns>); COUNT <value>", or "WRITE" if the details cannot be fetched.
	 */
	public static String createWriteQuery(Object obj) {
		try {

			String query = "WRITE";
			StringBuilder sb = new StringBuilder();
			if (null != obj) {
				try {
					Method method1, method2, method3;
					Iterator<?> itr, itr2;
					Iterable<?> iterable;
					String operation, tableName, prefix;
					method1 = method2 = method3 = null;
					itr = null;
					itr2 = null;
					operation = "";
					prefix = "";
					int count;
					count = 0;
					try {
						// When the runtime class does not declare iterator, the parent class's
						// method is tried; if that fails too, the outer catch returns "WRITE".
						method1 = obj.getClass().getDeclaredMethod("iterator");
						itr = (Iterator<?>) method1.invoke(obj);
					} 
					catch (Exception e) {
						// fall back to the iterator declared in the parent class
						method1 = obj.getClass().getSuperclass().getDeclaredMethod("iterator");
						itr = (Iterator<?>) method1.invoke(obj);
					} 
					if (null != itr)
						while (itr.hasNext()) {
							count++;
							Object mutation = itr.next();
							if (NDSys.bciTraceLevel > 3)
								NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createWriteQuery | Iterating mutation object : " + mutation.toString());

							// Only the first mutation supplies operation, table and columns; the
							// rest only add to the count, for example "INSERT INTO T (A,B); COUNT
							// 3".
							if (count == 1) {
								method2 = mutation.getClass().getDeclaredMethod("getOperation");
								operation = (String) method2.invoke(mutation).toString();
								sb.append(operation); // <TYPE>
								sb.append(" INTO "); // <TYPE> INTO
								method3 = mutation.getClass().getDeclaredMethod("getTable");
								tableName = (String) method3.invoke(mutation);
								sb.append(tableName); // <TYPE> INTO <table name>
								// Delete mutations have no column list, so the parentheses are
								// left out.
								if (!operation.equalsIgnoreCase("delete")) {
									sb.append(" ("); // <TYPE> INTO <table name> (
									method3 = mutation.getClass().getDeclaredMethod("getColumns");
									iterable = (Iterable<?>) method3.invoke(mutation);
									itr2 = iterable.iterator();
									prefix = ""; // <TYPE> INTO <table name> (column names comma separated)
									while (itr2.hasNext()) {
										sb.append(prefix);
										prefix = ",";
										sb.append((itr2.next().toString()));
									}
									sb.append(")");
								}
							}
						}
					if (NDSys.bciTraceLevel > 3)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createWriteQuery |  mutation object count : " + count);
					// With an empty iterator this gives "; COUNT 0" with no type or table.
					sb.append("; COUNT " + count);
					query = sb.toString();
				}
				catch (Exception e) {
					if (NDSys.getEnableBCIErrorlog() > 0)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "createWriteQuery", "Error in fetching table name, operation and columns. Hence setting default value in write query." +e+" cause "+e.getCause());
				}
			}
			if (NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | createWriteQuery | Query fetched : " + query);
			return query;

		}
		catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "createWriteQuery", "Error in fetching query, hence returning null." +e);
			return null;


		}
	}
	
	/**
	 * This function will add the query and the corresponding object to the map. If query is null or empty then UNKNOWN will be saved for the object.
	 * We keep the track of all the queries during execution.
	 * @param ps : object of prepared statement
	 * @param sql : query of prepared statement.
	 */
	public static void saveQueryInMap(Object ps, String sql){
		try{
			// A blank query is stored as "UNKNOWN", so the null check below always passes for sql.
			if(sql == null || sql.trim().equals(""))	sql = "UNKNOWN";
			if(null != ps && null != sql){
				// The map holds statements by weak reference, so entries disappear once a
				// statement is garbage collected and a lookup then returns null.
				queryMap.put(ps, sql);
				//genrate sql id for prepared sql
				generateSQLId(sql);
				
			}
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "saveQueryInMap", "Error in mapping prepapred statement to the respective query."+e);
		}
	}
	
	/**
	 * This function will return query for a prepared statement.
	 * @param ps : Prepared statement for a query
	 */
	public static String getQueryFromMap(Object ps){
		if(null == ps){
			return null;
		}
		try{
			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx|getQueryFromMap| Query fetched from map is : "+queryMap.get(ps));
			return queryMap.get(ps);

		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getQueryFromMap", "Error in mapping prepapred statement to the respective query."+e);
			return null;
		}
	}
	
	/**
	 * This function escapes the given query and returns the sql id generated for it, or -1 if none.
	 */
	public static long generateSQLId(String sql){
		long sqlID = -1;
		try{
			if(null != sql){
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				//Escaping the given SQL
				sb.setLength(0);
				// The query is trimmed and upper-cased before escaping, so queries differing only
				// in case or surrounding spaces get the same id.
				Encoding.escapeHTML(sb, sql.trim().toUpperCase());
				String escapeNoSql = sb.toString(); 

				sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);
			}

			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx|generateSQLId| SQL id  : "+sqlID);
			return sqlID;

		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "generateSQLId", "Error in generating sql id."+e);
			return sqlID;
		}
	}
	
	
	/**
	 * This function will return Jdbc connection object from the statement object if it has getConnection function defined
	 * @param obj : statement object
	 */
	public static Object getConnectionObject(Object obj){
		try{
			Object con = null;
			// A null statement throws here and is reported through the outer catch with a null
			// result.
			Class<?> classObj = obj.getClass();
			int count = 0;
			// The search walks up at most 10 classes and stops at the first declared
			// getConnection, even if it returns null.
			do{
				if(classObj == null)
					break;
				try{
					Method method = classObj.getDeclaredMethod("getConnection");
					method.setAccessible(true);
					con = method.invoke(obj);
					break;
				}catch(NoSuchMethodException e){
					if(NDSys.bciTraceLevel > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx | getConnectionObject | Not able to find connection object in child class, now finding connection object in  the parent class."+classObj.getSuperclass());
					classObj = classObj.getSuperclass();
					count++;
					if(count == 10 && NDSys.getEnableBCIErrorlog() > 2){
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getConnectionObject", "Threashold value breach for checking connection object ");
					}
				}catch(Exception e){
					if (NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getConnectionObject", "Error in fetching connection object."+e);
					break;
				}
			}while(con == null && count < 10);

			return con;
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getConnectionObject", "Error in fetching connection object."+e);
			return null;
		}
	}
	
	public static void parseAndSetEnableJdbcInterfaceCapturing(String value){
		try{
			// Only the value 1 enables capturing; any other number disables it, and a non-number
			// leaves the flag unchanged and skips retransformation.
			isJdbcInterfaceCapturingEnabled = ((Integer.parseInt(value) == 1) ? true : false);
			NDEntryPointsProcessor.retransformJdbcClasses();
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx | parseAndSetEnableJdbcInterfaceCapturing | Unable to set parseAndSetDumpOnlyMethodExitInFP mode. Passed value by user : "+value);
		}
	}
	
	public static void parseAndSetEnableJmsInterfaceCapturing(String value){
		try{
			// Same rule as JDBC: 1 enables, other numbers disable, and unparsable input changes
			// nothing.
			isJmsInterfaceCapturingEnabled = ((Integer.parseInt(value) == 1) ? true : false);
			NDEntryPointsProcessor.retranformJmsClasses();
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx | parseAndSetEnableJmsInterfaceCapturing | Unable to set parseAndSetEnableJmsInterfaceCapturing mode. Passed value by user : "+value);
		}
	}
	
	public static String getQueueNameForJMS(String url){
		String queueName = "NA";
	    try{
	    	if(null != url && url.length() > 0){
	    		int startIdx = url.indexOf(":");
	    		if(startIdx != -1){
		    		 queueName = url.substring(startIdx + 3); // +3 to skip the ://
		    	}else{
		    		queueName = url;
		    	}
	    	}
	     } catch(Exception ex) {
	          if(NDSys.getEnableBCIErrorlog() > 0)
					NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getQueueNameForJMS", "Getting error in fetching queue name from url" ,ex);
	     }
	    return queueName;
    }
	
	public static void handleGenericJmsCalls(Object destination, long starttime, long starttimeInNano) {
		// Nothing is saved to the thread local when the conditions fail.
		if (!NDSys.validateCondition())
		{
    		if(NDSys.getBCITrace() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericJmsCalls called. Returning as conditions are failed.");
			return;
		}
		try
		{
	        String vendorName = "NA";
	        String subId = "NA";
	        // A null destination keeps vendor and sub id as "NA", and the backend name is built
	        // from those defaults.
	        if(destination != null)
	        {
				vendorName =  NDBackendManager.getVendorName(destination.getClass().getName());
	        	subId = getQueueNameForJMS(destination.toString());
	        }
	        int backendType =  NDBackendManager.getBackendType(vendorName);
	        String backendName = NDBackendManager.generateJMSBackendName(vendorName, "NA", subId);
	        if(NDSys.getBCITrace() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleGenericJmsCalls , Encoded backed name : "+ backendName); 
	        NDSys.saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendName, backendType);
	        if(NDSys.getBCITrace() > 1)
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleGenericJmsCalls , The destination returned is null" + destination);
		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleGenericJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
		}
	}
}
