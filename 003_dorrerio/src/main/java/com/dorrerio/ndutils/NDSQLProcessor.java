/*
 * Maps SQL, Cassandra and Neo4j query text to numeric ids and records timed database callouts in
 * the per-thread flowpath sequence blob. Entry hooks upper-case and escape the query, then look it
 * up or register it in one of two process-wide maps; registering a query writes a comma-separated
 * meta record. They then store the callout's start time, backend name, type and query id in the
 * thread's transaction context. Exit hooks read that context back, compute the duration, and
 * append either a 'T' record or, for calls below the grouped-query threshold, per-thread aggregate
 * counters that are flushed later as a 'G' record. getStartTime and handleDepthAtDBCallExit keep a
 * per-thread backend call depth, so only the outermost call of a nested chain is recorded.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so the two query maps, the id counter and the configuration flags are
 * shared by all threads. Per-callout state lives in the context returned by
 * NDTransactionManager.getContext().
 */
public class NDSQLProcessor  {
	
	/**
	 * Eviction threshold for each query map, checked before every new registration. Changing it
	 * later does not resize the maps, whose initial capacity was read from this value when the
	 * class was initialized.
	 */
	public static int maxQueryDetailMapSize = 10000;
	/**
	 * Maps escaped, upper-cased prepared query text to its id and insert time. Once
	 * dumpDefaultQueryRecords has run, it also holds the reserved Unknown, XA and grouped-call
	 * entries.
	 */
	public static ConcurrentHashMap<String, NDQueryDetails> preparedQueryIDLookup = new ConcurrentHashMap<String, NDQueryDetails>(maxQueryDetailMapSize);
	/**
	 * Same mapping for non-prepared queries. Newly registered queries in either map draw their ids
	 * from the same generateNextSqlQueryID counter, so those ids do not repeat across the two
	 * maps.
	 */
	public static ConcurrentHashMap<String, NDQueryDetails> nonPreparedQueryIDLookup = new ConcurrentHashMap<String, NDQueryDetails>(maxQueryDetailMapSize);
	
	/**
	 * Written as the first field of every prepared-query meta record by dumpDBMetaRecord and
	 * dumpCachedPreparedQueries; can be changed with setPreparedQueryRecordID.
	 */
	public static int preparedQueryRecordID = 22; 
	/**
	 * Written as the first field of every non-prepared-query meta record; can be changed with
	 * setNonPreparedQueryRecordID.
	 */
	public static int nonPreparedQueryRecordID = 23; 
	private static long sqlQueryID = 7; //keeping it 7 so sqlQueryIDs start from 8, as 1-7 IDs are reserved for Default query ids.	

	private static final String DB_BACKEND_NAME = "JDBC";
	public static final String DB_BACKEND_NAME_NEO4J = "NEO4J";
	public static final String DB_BACKEND_NAME_CASSANDRA = "CASSANDRA";
	public static final byte NEW_LINE_CHAR = 10;//new line for SQL Query Data record
	private static final String UNKNOWN_QUERY = "Unknown";
	/**
	 * Set once dumpDefaultQueryRecords has registered the reserved queries.
	 * validateConditionsAtDiscovery and dumpXATransactionRecord check it, so the reserved meta
	 * records are written lazily on first use.
	 */
	private static boolean isDefaultQueryRecordsDumped = false;
	/**
	 * Ids 1 to 7 each have a fixed query string that dumpDefaultQueryRecords registers; generated
	 * ids start above them.
	 */
	private static final long UNKNOWN_PREPARED_QUERY_ID = 1;
	private static final long UNKNOWN_NON_PREPARED_QUERY_ID = 2;
	public static final long XA_TRANSACTION_START_QUERY_ID = 3;
	public static final long XA_TRANSACTION_END_QUERY_ID = 4;
	public static final long XA_TRANSACTION_COMMIT_QUERY_ID = 5;
	public static final long XA_TRANSACTION_ROLLBACK_QUERY_ID = 6;
	/**
	 * Query id written for calls that are folded into grouped-query counters instead of getting
	 * individual records. It is registered in both maps.
	 */
	public static final long GROUPED_DB_CALL_QUERY_ID = 7;
	private static final String queryStrXAStart = "XA TRANSACTION START";
	private static final String queryStrXACommit = "XA TRANSACTION COMMIT";
	private static final String queryStrXAEnd = "XA TRANSACTION END";
	private static final String queryStrXARollback = "XA TRANSACTION ROLLBACK";
	private static final String queryGroupedDBCall = "FAST QUERIES - Execution time is less than configured threshold time";

	/**
	 * When non-null, used verbatim as the backend name for JDBC callouts instead of a name derived
	 * from connection metadata; set through setDBIPName.
	 */
	private static String DBIPName = null;
	/**
	 * When true, the Cassandra entry hook replaces each statement text with one constant query, so
	 * all Cassandra calls share a single id.
	 */
	private static boolean dumpDefaultCassandraQuery = false;

	/**
	 * Enabled only when parseAndSetProcessResourceUrl receives the value 1.
	 */
	public static boolean enableCheckResourceURL  = false;
	// Capture of prepared statement parameter values (keyword enableDBQueryParamValues), off by default.
	public static boolean dbQueryParamValue = false;

	public static void setDBQueryParam(int value) {
		// Only the value 1 turns parameter capture on; any other value, including 2, turns it off.
		dbQueryParamValue = (value == 1);
	}
	/**
	 * This Method is used to Enable/Disable enableCheckResourceURL (enabled only when value is 1)
	 * @param value
	 */

	public static void parseAndSetProcessResourceUrl(String value) {
		try {
			// Text that fails to parse throws before the assignment, so the previous setting is
			// kept and only an error is logged.
			enableCheckResourceURL = (Integer.parseInt(value) == 1);
		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetProcessResourceUrl| Unable to set parseAndSetProcessResourceUrl mode." + " Passed value by user : " + value);
		}
	}
	/**
	 * This API is used for setting the value of MaxQueryDetailMapSize
	 * Keyvalue pair in this format -> Query string, NDQueryDetails
	 * @param maxQuerydetailMapSize
	 */
	public static void setMaxQueryDetailMapSize( String maxQuerydetailMapSize)
	{
		try
		{
			// Any integer is accepted here, including zero or negatives. A parse failure leaves
			// the previous threshold in place.
			int value = Integer.parseInt(maxQuerydetailMapSize);			
			maxQueryDetailMapSize = value;
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setMaxQueryDetailMapSize", "Error in setting size of Query detail map size " , e);
		}
	}

	public static void parseAndSetDefaultCassandraQueryCapturing(String value) {
		try {
			int param = Integer.parseInt(value);
			// Any positive number enables default-query capture. Zero, negatives and unparsable
			// text all disable it; the catch below sets false explicitly.
			if(param > 0)
				dumpDefaultCassandraQuery = true;
			else
				dumpDefaultCassandraQuery = false;
		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetDefaultCassandraQueryCapturing | Unable to set parseAndSetDefaultCassandraQueryCapturing mode." + " Passed value by user : " + value); 
			dumpDefaultCassandraQuery = false;
		}
	}
		/**
		 * Fixed query text used for Cassandra batch executions.
		 */
		public static String getCassandraBatchQuery() {
		return "EXECUTE BATCH";
	}

	public static boolean isDumpDefaultCassandraQuery() {
		return dumpDefaultCassandraQuery;
	}
	
	public static int getPreparedQueryRecordID() {
		return preparedQueryRecordID;
	}

	public static void setPreparedQueryRecordID(int i) {
		preparedQueryRecordID = i;
	}

	public static int getNonPreparedQueryRecordID() {
		return nonPreparedQueryRecordID;
	}

	public static void setNonPreparedQueryRecordID(int i) {
		nonPreparedQueryRecordID = i;
	}

	/**
	 * This method checks the prepared query in preparedQueryIDLookup map. If found returns its id.
	 * Otherwise generates the new id, puts it in the queryIDLookup map with its current timeStamp and returns the id.
	 * @param queryStr
	 * @return
	 */
	public static long checkAndProcessPreparedQuery(String queryStr) {
		// Lock-free fast path: an already registered query returns its id without taking the lock.
		NDQueryDetails ndPreparedQueryDetails = preparedQueryIDLookup.get(queryStr);
		long sqlId = GROUPED_DB_CALL_QUERY_ID;

		if (null != ndPreparedQueryDetails) {
			return ndPreparedQueryDetails.getqID();
		}

		// Locking the map object serializes first-time registrations, so two threads cannot give
		// one query text two ids. Readers on the fast path only call get and do not take this
		// lock.
		synchronized (preparedQueryIDLookup) {
			// Re-check under the lock, because another thread may have registered the same text
			// between the fast-path miss and acquiring the lock.
			ndPreparedQueryDetails = preparedQueryIDLookup.get(queryStr);
			if (null != ndPreparedQueryDetails) {
				// some other thread might have processed the same query before the current thread acquired lock for current query.
				// so check query is existed does not in lookup table.

				return ndPreparedQueryDetails.getqID();
			}
			ndPreparedQueryDetails = new NDQueryDetails();
			sqlId = generateNextSqlQueryID();
			ndPreparedQueryDetails.setqID(sqlId);
			// Insert time is the current time shifted by Server.cavEpochDiffTime. Eviction orders
			// entries by this value, and any non-zero value marks the entry as removable, since
			// reserved entries use 0.
			long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
			ndPreparedQueryDetails.setLastInsertTime(lastInsertTime);

			//now dump it in meta for and also add it to the queryIDLookup map 
			//also check whether max entries in map are reached or not if reached then remove some entries
			checkAndRemovePreparedQueries(preparedQueryIDLookup);
			// The meta record is written before the put. A thread that finds the query on the
			// lock-free path therefore always gets an id whose meta record has already been
			// emitted.
			dumpDBMetaRecord(sqlId, queryStr, preparedQueryRecordID);
			preparedQueryIDLookup.put(queryStr, ndPreparedQueryDetails);
		}
		return sqlId;
	}

	/**
	 * This method checks the non prepared query in nonPreparedQueryIDLookup map. If found returns its id.
	 * Otherwise generates the new id, puts it in the queryIDLookup map with its current timeStamp and returns the id.
	 * @param queryStr
	 * @return
	 */
	public static long checkAndProcessNonPreparedQuery(String queryStr) {
		// Same double-checked registration as checkAndProcessPreparedQuery, but on the
		// non-prepared map, its eviction routine and its record id.
		NDQueryDetails ndNonPreparedQueryDetails = nonPreparedQueryIDLookup.get(queryStr);
		long sqlId = GROUPED_DB_CALL_QUERY_ID;

		if (null != ndNonPreparedQueryDetails) {
			return ndNonPreparedQueryDetails.getqID();
		}

		synchronized (nonPreparedQueryIDLookup) {
			ndNonPreparedQueryDetails = nonPreparedQueryIDLookup.get(queryStr);
			if (null != ndNonPreparedQueryDetails) {
				// some other thread might have processed the same query before the current thread acquired lock for current query.
				// so check query is existed does not in lookup table.

				return ndNonPreparedQueryDetails.getqID();
			}
			ndNonPreparedQueryDetails = new NDQueryDetails();
			sqlId = generateNextSqlQueryID();
			ndNonPreparedQueryDetails.setqID(sqlId);
			long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
			ndNonPreparedQueryDetails.setLastInsertTime(lastInsertTime);

			//now dump it in meta for and also add it to the queryIDLookup map 
			//also check whether max entries in map are reached or not if reached then remove some entries
			checkAndRemoveNonPreparedQueries(nonPreparedQueryIDLookup);
			dumpDBMetaRecord(sqlId, queryStr, nonPreparedQueryRecordID);
			nonPreparedQueryIDLookup.put(queryStr, ndNonPreparedQueryDetails);
		}
		return sqlId;
	}


	/**
	 * return query dentifier set for associated query
	 * @param queryStr
	 * @return
	 */
	private static long getNonPreparedQueryID(String queryStr) {
		// Lookup only: this never registers a query or writes a meta record. It returns -1 when
		// the key is absent, and callers treat -1 as "skip this callout".
		if(nonPreparedQueryIDLookup.containsKey(queryStr))
			return nonPreparedQueryIDLookup.get(queryStr).getqID();

		//return -1 instead of unKnown Query && id, if id not found in map
		return -1;
	}
	/**
	 * return query dentifier 
	 * @param queryStr
	 * @return
	 */
	private static long getPreparedQueryID(String queryStr) {
		// Lookup only, on the prepared map; returns -1 when the escaped text was never registered
		// or has been evicted.
		if(preparedQueryIDLookup.containsKey(queryStr)) {
			return preparedQueryIDLookup.get(queryStr).getqID();
		}
		//return -1 instead of unKnown Query && id, if id not found in map
		return -1;
	}	

	/**
	 * 
	 * @param sql
	 */
	public static void dumpNonPreparedQueryEntry(long startTime, long startTimeInNano, String url, String sql) 
	{

		try 
		{
			// Fails for a null query, a missing BT object or idle instrumentation. It returns true
			// and lets the call continue when the context reports itself invalid.
			if(!validateConditionsAtDiscovery(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Conditions not validated at Discovery, Hence Returning");
				return;
			}

			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			
			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			// Depth is raised by getStartTime and lowered by handleDepthAtDBCallExit. Only depth
			// 1, the outermost database call, is recorded here; nested calls through wrappers
			// return early.
			if(dbCallDepth != 1)
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dbCallDepth is not equal to 1, Hence Returning");
				return;
			}	
			
			// The filter list is matched against the raw query text before upper-casing and
			// escaping, so filter entries must match case and characters exactly.
			if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);
				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
			}

			// The context's shared builder is reused, and its contents are copied out with
			// toString before anything else reuses it.
			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			// Upper-casing before escaping makes the key case-insensitive, and escaping keeps it
			// safe inside comma-separated meta records.
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			// Registers the query the first time it is seen, writing its meta record; after that
			// it returns the cached id.
			long id = checkAndProcessNonPreparedQuery(escapeSql);
			
			// Saves the callout start in the thread context when backend monitoring is on. A zero
			// start time, which getStartTime returns for nested calls, stores nothing.
			saveNonPreparedThreadlocals(id, startTime, startTimeInNano, url);

			sb.setLength(0);
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedQueryEntry", "Error in dumping SQLString : " + sql, e);
		}
	}
	
	
	
	public static void dumpCachedPreparedQueries() {	
		// Writes every cached prepared query again, including the reserved ones, through
		// NDSys.dumpRecMetaData. The second field is the literal 0 where dumpDBMetaRecord writes
		// the transaction id. Iteration over the ConcurrentHashMap is weakly consistent, so
		// entries added or evicted meanwhile may or may not appear.
		Iterator<Map.Entry<String, NDQueryDetails>> itr = preparedQueryIDLookup.entrySet().iterator();
		while(itr.hasNext()) { 
			Map.Entry<String, NDQueryDetails> entry = itr.next();
			String query = entry.getKey();
			long qID = entry.getValue().getqID();	

			NDSys.dumpRecMetaData(preparedQueryRecordID + ",0," + qID + "," + query);
		}

	}
	public static void dumpCachedNonPreparedQueries() {

		// Same re-dump as dumpCachedPreparedQueries, for the non-prepared map and its record id.
		Iterator<Map.Entry<String, NDQueryDetails>> itr = nonPreparedQueryIDLookup.entrySet().iterator();
		while(itr.hasNext()) { 
			Map.Entry<String, NDQueryDetails> entry = itr.next();
			String query = entry.getKey();
			long qID = entry.getValue().getqID();				
			NDSys.dumpRecMetaData(nonPreparedQueryRecordID + ",0," + qID + "," + query);
		}

	}

	public static long getSqlQueryID() {
		// Read without synchronization, so a value read while another thread is generating ids may
		// already be out of date.
		return sqlQueryID;
	}

	/**
	 * Synchronized on the class, so concurrent registrations in either map get distinct,
	 * increasing ids. The pre-increment makes the first id after a reset equal 8.
	 */
	public static synchronized long generateNextSqlQueryID() {
		return ++sqlQueryID;		
	}

	public static void setSqlQueryID(long queryID) {
		// Replaces the counter directly. A value below 7 would let generated ids equal the
		// reserved ones, because the next id is the value plus one.
		sqlQueryID = queryID;
	}
	/**
	 * After this reset, the next generated id is 8, as 1-7 IDs are reserved for Default query ids.
	 */
	public static void resetSqlQueryID() {
		sqlQueryID = 7;
	}


	public static void escapeHTML(StringBuilder sb, String msgData)
	{
		char c;
		// Appends into the caller's builder instead of returning a string, so callers clear it
		// with setLength(0) first. A null msgData throws NullPointerException here.
		int n = msgData.length();

		for (int i = 0; i < n; i++) 
		{
			c = msgData.charAt(i);

			// Commas, line breaks, quotes, backslashes and apostrophes become numeric entities
			// because meta records are comma-separated and newline-terminated. For example, "A,B"
			// becomes "A&#044;B". The escaped, upper-cased string is also the lookup key, so case
			// variants of one query share one id.
			switch(c) 
			{
			case ',': sb.append("&#044;"); break;
			case '\n': sb.append("&#010;"); break;
			case '\r': sb.append("&#011;"); break;
			case '"': sb.append("&#034;"); break;
			case '\\': sb.append("&#092;"); break;
			case '\'': sb.append("&#039;"); break;

			default: sb.append(c);
			}
		}
	}



	public static void dumpPreparedDBCallOutRecordForOracle(long startTime, String originalQuery, Object sqlConnObj)
	{
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForOracle called. originalQuery: " + originalQuery);

		// Passing false skips the reflective ndPreparedQuery assignment, so only the registration
		// happens before the callout record.
		dumpPreparedSQLQuery(null, originalQuery, false);
		// Duration on this path is measured from System.currentTimeMillis inside
		// dumpPreparedDBCallOutRecord, not from the nanosecond clock the exit hooks use.
		dumpPreparedDBCallOutRecord(startTime, originalQuery, sqlConnObj);
	}



	/**
	 * Dumps the query meta record and the DB callout entry for a Neo4j BOLT call
	 * @param startTime
	 * @param startTimeInNano
	 * @param sql
	 * @param sqlConnObj
	 */
	public static void dumpDBCallOutRecordForNeo4jBOLT(long startTime, long startTimeInNano, String sql, Object sqlConnObj) {
		try {
			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForNeo4jDB called. Query: " + sql);

			// Registers the Cypher text as a prepared query. The entry step then finds it again
			// through getSqlID, using the same escaped key.
			dumpPreparedSQLQuery(null, sql, false);
			dumpDBCallOutNeo4jRecordForEntry(startTime, startTimeInNano, sql, sqlConnObj);

		} catch(Exception e) {

			// Failures in either step are logged only when bciTraceLevel is positive.
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception  while dumping DB callOut record for neo4j BOLT " + sqlConnObj);
		}
	}

	public static void dumpDBCallOutRecordForNeo4jHTTP(long startTime, long startTimeInNano, String url, String sql) {
		try {
			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDBCallOutRecordForNeo4jDB called. Query: " + sql);

			// HTTP Neo4j queries are keyed as non-prepared. The entry step calls
			// checkAndProcessNonPreparedQuery again with the same key and so receives the same id.
			dumpNonPreparedSQLQuery(sql);

			dumpNonPreparedNeo4jQueryEntry(startTime, startTimeInNano, sql, url);

		} catch(Exception e) {
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception  while dumping DB callOut record for neo4j HTTP ");
		}
	}




	public static void dumpPreparedSQLQuery(Object sqlt, String sql) {
		// Public form used when the statement object is at hand; true asks for the ndPreparedQuery
		// field to be set on it.
		dumpPreparedSQLQuery(sqlt, sql, true);
	}
	
	private static void dumpPreparedSQLQuery(Object sqlt, String sql, boolean isNDQueryFetched) 
	{
		if(!validateConditionsAtDiscovery(sql))
		{
			return;
		}

		// A filtered prepared query gets no id, so later lookups through getSqlID return -1 and
		// its callouts are skipped.
		if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(sql))
		{
			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared SQL query filtered. Query = " + sql);

			return;
		}
		else
		{
			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed Prepared Query : " + sql);
		}

		StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
		sb.setLength(0);
		escapeHTML(sb, sql.toUpperCase());
		String escapeSql = sb.toString();

		if(isNDQueryFetched) {
			try {
				// getField finds only public fields, whether declared or inherited. If no such
				// field exists, or sqlt is null, the exception also aborts the registration below.
				Field field = sqlt.getClass().getField("ndPreparedQuery");
				field.setAccessible(true);
				// The raw text is stored here, not the escaped and upper-cased key.
				field.set(sqlt, sql);
			}
			catch(Exception e){
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedSQLQuery", "Error in setting field in class.", e);

				return;
			}
		}
		// Registration writes the meta record the first time the query is seen; the returned id is
		// not kept by this method.
		long id = checkAndProcessPreparedQuery(escapeSql);
		if(-1 == id)
		{
			sb.setLength(0);

			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current PreparedSQLQuery : " + sql + " is already present inside cachedList.");

			return;
		}


		sb.setLength(0);

		return;
	}


	public static void dumpNonPreparedSQLQueryForCassandraEntry(long startTime, long startTimeInNano, String sql) 
	{
		try 
		{
			if(!validateConditionsAtDiscovery(sql))
				return;


			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			if(dbCallDepth != 1)
				return;

			if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);

				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query for Cassandra: " + sql);

				// With default-query capture on, each statement that passes the filter is replaced
				// by the text CASSANDRA QUERY, so all of them share one id and one meta record.
				if(isDumpDefaultCassandraQuery())
					sql = DB_BACKEND_NAME_CASSANDRA + " QUERY";
			}

			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			long id = checkAndProcessNonPreparedQuery(escapeSql);

			//updating thread locals for SQL
			saveCassandraThreadlocals(escapeSql, startTime, startTimeInNano);
			if(-1 == id)
			{
				//added check for capturing non prepared query in cached query properly
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Dumping meta record for NonPreparedQuery : "+ sb.toString() + " because already this is cached.");
				return;
			}

			sb.setLength(0);
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandra", "Error in dumping SQLString : " + sql, e);
		}
	}

	/**
	 * Saves Cassandra backend and query details 
	 * 
	 * @param escapeSql
	 * @param startTime
	 * @param startTimeInNano
	 */
	public static void saveCassandraThreadlocals(String escapeSql, long startTime, long startTimeInNano) {
		
		// Default used when the text is in neither map, for example after eviction.
		long sqlID = UNKNOWN_NON_PREPARED_QUERY_ID;
		//First check in prepared queries map,if found then ignore checking in non prepared query map 
		if(preparedQueryIDLookup.containsKey(escapeSql)) {
			sqlID =  preparedQueryIDLookup.get(escapeSql).getqID();
		} else if(nonPreparedQueryIDLookup.containsKey(escapeSql)){
			sqlID =  nonPreparedQueryIDLookup.get(escapeSql).getqID();
		}
		
		// Before setting ThreadLocal dump the callout
		if(! ("".equals(NDTransactionManager.getContext().getTierBackendName()) || (null == NDTransactionManager.getContext().getTierBackendName()) || (0 == NDTransactionManager.getContext().getTierStartTime()) ))
		{
			try
			{
				double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
				// Converts nanoseconds to milliseconds truncated to whole microseconds: 2,345,678
				// ns becomes 2345.678 µs, is cut to 2345, then becomes 2.345 ms.
				duration = ((long) (duration / 1000.0)) / 1000.0;

				// Coherence and Cloudant HTTP callouts accumulate in per-backend counters keyed by
				// sub-type. Other HTTP callouts get a two-record error entry from NDSys.
				if(NDTransactionManager.getContext().isHttpCallOut())
				{
					if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")){
						ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();

						// The first use of this counter object also registers the backend start in
						// the current flowpath; later uses only update counters.
						if(cbdObj.isFirstTime) {
							cbdObj.isFirstTime = false;
							NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
						}
						
						cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true);
					} else if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_Cloudant")){
						ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
						if(cbdObj.isFirstTime) {
							cbdObj.isFirstTime = false;
							NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
						}
						cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true);
					} else {							
						if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout " + NDTransactionManager.getContext().getTierBackendName());

						NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);
						NDSys.appendBackendCallOutInfoIn2RecordError(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getTierBackendType(), -1l, NDTransactionManager.getContext().getTierStartTime(), 0, NDTransactionManager.getContext().getTierBackendURL());
					}
				}
				else
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDTransactionManager.getContext().getTierBackendName());

					NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);

					// Offset in milliseconds of the callout start from the flowpath start, both
					// taken in the epoch shifted by Server.cavEpochDiffTime.
					long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

					// The cast applies to relativeStartTime, and integer division by 1000 then
					// gives whole seconds; for example 2750 ms becomes 2.
					int relativeStartTimeInSec = (int) relativeStartTime / 1000;
					
					// Cassandra backends are reported under a CASSANDRA_ prefix, the same form the
					// Cassandra exit hooks use.
					if(NDTransactionManager.getContext().getTierBackendType() == NDBackendManager.TYPE_BACKEND_CASSANDRA) {
						NDTransactionManager.getContext().setTierBackendName("CASSANDRA_"+ NDTransactionManager.getContext().getTierBackendName());
					}

					// Calls shorter than groupedQueryThreshold ms are folded into the thread's
					// grouped counters with the error flag set. Longer calls get an individual 'E'
					// record.
					if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
						GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
						String bakndName = NDTransactionManager.getContext().getTierBackendName();
						// The first grouped call on this thread creates the counters and writes a
						// 'g' marker. Later calls only update the counters, which
						// handleExitOfGroupedQueryForCurrFlowpath flushes as a 'G' record.
						if(null == groupedQueryObj) {
							// prepare the head of counters
							int bID = NDBackendMonitor.getBackendMetaId(bakndName);
							int backendtype = NDTransactionManager.getContext().getTierBackendType();
							groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
							NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
							appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), GROUPED_DB_CALL_QUERY_ID, relativeStartTimeInSec, 0);
						} 
						groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, true);
					} else {
						appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), relativeStartTimeInSec, duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), 0);
					}
				}
				// The stale callout is cleared before the new values are stored below, so the new
				// callout survives the clear.
				NDSys.clearAllCalloutThreadLocals();
			}
			catch(Exception all)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime." , all);
			}

		}
		// Update the new value in ThreadLocal
		NDTransactionManager.getContext().setTierStartTime(startTime);
		NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
		NDTransactionManager.getContext().setBackendSubType(sqlID);
		NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_CASSANDRA);
		
		if(NDSys.getBCITrace() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "saveCassandraThreadlocals", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
		// apply Delay in Callout Execution if Havoc is enabled.
		try
		{
			// Delay injection; any exception it raises is swallowed so the instrumented call
			// proceeds.
			NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(), NDTransactionManager.getContext().getHost());
		}
		catch(Exception e)
		{

		}	
	}


	/**
	 * This Method is called at the end of Closing connection, This will check the duration for which connection was held and will dump minimal data of connection callout. 
	 * @param sqlConnObj
	 * @param startTime
	 * @param startTimeInNano
	 */
	public static void dumpConnectionDBCallOutRecord(Object sqlConnObj,long startTime,long startTimeInNano) throws Exception{

		try
		{
			if(!validateDBConditions())
				return;

			// The depth is lowered first, so the check below sees the value after this exit. Any
			// non-zero result means an enclosing database call is still open.
			handleDepthAtDBCallExit();
			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();

			if(dbCallDepth != 0)
				return;

			// A zero start time comes from getStartTime on a nested entry, or from an exit that
			// has already run.
			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpConnectionDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			//Create and save a query while connecting to DB
			//This query name will include Connection url and Max connections to DB

			Method getMetaData;
			Object dbmdObj;
			Method getURL;
			Method getMaxConnections;

			// The connection and its metadata are reached by reflection, so sqlConnObj only needs
			// public methods named getMetaData, getURL and getMaxConnections. A null sqlConnObj
			// throws here and is logged by the catch.
			getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
			getMetaData.setAccessible(true);

			dbmdObj = getMetaData.invoke(sqlConnObj);
			getURL = dbmdObj.getClass().getMethod("getURL");
			String url = (String) getURL.invoke(dbmdObj);

			getMaxConnections = dbmdObj.getClass().getMethod("getMaxConnections");
			// JDBC defines 0 from getMaxConnections as no limit or unknown; the value becomes part
			// of the pseudo-query text.
			int maxConn = (Integer) getMaxConnections.invoke(dbmdObj);
			String sql = "CONNECTION url=" + url + ";max connection size=" + maxConn;

			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			// Registered in the prepared map even though it is not a statement. The returned id
			// becomes the callout's sub-type.
			long id = checkAndProcessPreparedQuery(escapeSql);

			if(-1 != id)
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current PreparedSQLQuery : " + sql + " is already present inside cachedList.");

				sb.setLength(0);

			}

			//Process connection
			String backendName ="";
			// The backend name is derived only when monitoring is enabled; otherwise the empty
			// string is stored.
			if(NDBackendManager.isBackendMonitorEnabled()){
				if(null != sqlConnObj)
					backendName = getBackendNameForConnectionCallOutCase(sqlConnObj,startTime);
				else
					backendName = getBackendNameForConnectionCallOutCase(startTime);
			}

			NDTransactionManager.getContext().setTierStartTime(startTime);
			NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
			NDTransactionManager.getContext().setTierBackendName(backendName);
			NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_JDBC);
			NDTransactionManager.getContext().setBackendSubType(id);
			NDTransactionManager.getContext().setHttpCallOut(false);
			
			// Failure injection runs before delay injection. An NDHavocException from it skips the
			// exit record and is rethrown by the catch below.
			NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Failure, backendName,NDTransactionManager.getContext().getHost());
			NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, backendName,NDTransactionManager.getContext().getHost());
			// Entry and exit are handled in one call because this hook runs at close; the duration
			// is measured from the caller-supplied nanosecond start.
			dumpConnectionDBCallOutRecordForExit(startTime,startTimeInNano,id,backendName);

		}
		catch(Exception all)
		{

			/*check if exception is HavocException and throw same exception rather than ignoring it*/
			if(all instanceof NDHavocException)
				throw new NDHavocException("Transactions failed due to some internal exception");

			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpConnectionDBCallOutRecord", "Error in dumping Db call out record.", all);

		}


	}

	public static void dumpConnectionDBCallOutRecordForExit(long startTime, long startTimeInNano , long sqlID, String backendName)
	{
		try {
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);

			double duration = System.nanoTime() - startTimeInNano;
			// Nanoseconds to milliseconds, truncated to whole microseconds.
			duration = ((long) (duration / 1000.0)) / 1000.0;
			NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

			long relativeStartTime = startTime - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			// Short connection calls update the grouped counters with the error flag false. Longer
			// calls get a 'T' record.
			if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration) { // Grouped query Scenario
				GroupedQueryCounters groupedQueryObj =  NDTransactionManager.getContext().getGroupedQueryObj(); 
				if(null == groupedQueryObj) {
					// prepare the head of counters
					int bID = NDBackendMonitor.getBackendMetaId(backendName);
					// The type is fixed at 2 here, the same value passed to
					// appendDBCallOutInfoInSeqBlob below.
					int backendtype = 2;
					groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
					NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
					//Appending grouped query sequence at first time to not make complete blob for grouped query
					appendGroupedQueryRecordAtFirstTime(bID, duration, backendtype, GROUPED_DB_CALL_QUERY_ID, relativeStartTime,0);
				}
				groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
			} else {
				appendDBCallOutInfoInSeqBlob(backendName, duration, sqlID, 2, relativeStartTime, 0);
			}
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpConnectionDBCallOutRecordForExit", "Error in dumping Db call out record.", e);
		}
	}


	private static String getBackendNameForConnectionCallOutCase(long startTime) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		String backendName = DBIPName;
		try {
			// Without a connection object, only DBIPName or the fixed name JDBC is available.
			// showStackTrace receives that fallback name.
			if (null == backendName) // if backend name is null then set it as JDBC
			{
				backendName = DB_BACKEND_NAME;
				NDSys.showStackTrace(DB_BACKEND_NAME);
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
		return backendName;
	}
	private static String getBackendNameForConnectionCallOutCase(Object sqlConnObj,long startTime) {
		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		String backendName = DBIPName;
		try {
			if (backendName == null) {
				// Slots 0 to 6 hold URL, host, port, product name, product version, driver name
				// and driver version. Slot 7 is logged but never filled here, so it prints as
				// null. The whole array goes to generateVectorPOSTFIXForDBCallout.
				String[] jdbcCalloutProp = new String[10];//to save GUI consistency getting added driver name, driver version, user name in same array
				Method getMetaData;
				Object dbmdObj;
				Method getURL;
				Method getDatabaseProductName;
				Method getDatabaseProductVersion;
				Method getDriverName;
				Method getDriverVersion;
				
				getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
				getMetaData.setAccessible(true);
				dbmdObj = getMetaData.invoke(sqlConnObj);

				getURL = dbmdObj.getClass().getMethod("getURL");
				jdbcCalloutProp[0] = (String) getURL.invoke(dbmdObj);
				// Host and port are parsed from the URL text with per-vendor substring rules,
				// falling back to NA.
				jdbcCalloutProp[1] = collectHostFromURL(jdbcCalloutProp[0]);
				jdbcCalloutProp[2] = collectPortFromURL(jdbcCalloutProp[0]);

				getDatabaseProductName = dbmdObj.getClass().getMethod("getDatabaseProductName");
				jdbcCalloutProp[3] = (String) getDatabaseProductName.invoke(dbmdObj);

				getDatabaseProductVersion = dbmdObj.getClass().getMethod("getDatabaseProductVersion");
				jdbcCalloutProp[4] = (String) getDatabaseProductVersion.invoke(dbmdObj);

				getDriverName = dbmdObj.getClass().getMethod("getDriverName");
				jdbcCalloutProp[5] = (String) getDriverName.invoke(dbmdObj);

				getDriverVersion = dbmdObj.getClass().getMethod("getDriverVersion");
				jdbcCalloutProp[6] = (String) getDriverVersion.invoke(dbmdObj);

				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				{
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + jdbcCalloutProp[0] +
							" Host:" + jdbcCalloutProp[1] +
							" Port: " + jdbcCalloutProp[2] +
							" ProductName: " + jdbcCalloutProp[3] +
							" ProductVersion: " + jdbcCalloutProp[4] +
							" DriverName: " + jdbcCalloutProp[5] +
							" DriverVersion: " + jdbcCalloutProp[6] +
							" DataBaseUser: " + jdbcCalloutProp[7]);
				}
			
				NDSys.showStackTrace(jdbcCalloutProp[0]);
				
				// Derived names are JDBC_ followed by a suffix built from the metadata. Nothing
				// here caches the name, so every call repeats the reflective lookups.
				backendName = "JDBC_"+NDBackendManager.generateVectorPOSTFIXForDBCallout(jdbcCalloutProp, sqlConnObj);
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
		return backendName;
	}


	public static void dumpPreparedSQLQueryForCassandra(Object sqlt, String sql) 
	{
		try
		{
			if(!validateConditionsAtDiscovery(sql))
			{
				return;
			}

			if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared SQL query filtered. Query = " + sql);

				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed Prepared Query : " + sql);
			}

			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			// Prepared Cassandra statements are only registered; no statement field or callout
			// thread state is touched.
			checkAndProcessPreparedQuery(escapeSql);

			sb.setLength(0);

		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedSQLQueryForCassandra", "Error in dumping prepared metarecord for Cassandra.", e);
		}
	}


	public static void dumpNonPreparedSQLQuery(String sql) 
	{
		try 
		{
			if(!validateConditionsAtDiscovery(sql))
			{
				return;
			}

			// Registration only; callout thread state is not touched.
			// dumpDBCallOutRecordForNeo4jHTTP calls this before its separate entry step.
			if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);

				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
			}

			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			long id = checkAndProcessNonPreparedQuery(escapeSql);
			if(-1 == id)
			{
				//added check for capturing non prepared query in cached query properly
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Dumping meta record for NonPreparedQuery : "+ sb.toString() + " because already this is cached.");
				return;
			}

			sb.setLength(0);
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQuery", "Error in dumping SQLString : " + sql, e);
		}
	}

	/**
	 * Saves the Cassandra host in thread local and, if backend monitoring is enabled, sets the Cassandra backend details
	 * @param host
	 */
	public static void saveCassandraCalloutAddressInTL(String host) {
		// Stores the host, then, with monitoring on, makes it the backend name, using the start
		// time and sub-type the entry hook already saved.
		NDTransactionManager.getContext().setCassandraAdd(host);
		long startTime = NDTransactionManager.getContext().getTierStartTime();
		long subType = NDTransactionManager.getContext().getBackendSubType();
		if(NDBackendManager.isBackendMonitorEnabled()){
			handleDBCallOutCaseForCassandra(startTime, subType);
		}
	}
	//Accepts any host object; its string form is stored as the Cassandra host
	public static void saveCassandraCalloutAddressInTL(Object host) {
		String hostName = "";
		// A null host returns before anything is stored or the backend is updated.
		if(null == host)
			return;
		hostName = host.toString();
		NDTransactionManager.getContext().setCassandraAdd(hostName);
		long startTime = NDTransactionManager.getContext().getTierStartTime();
		long subType = NDTransactionManager.getContext().getBackendSubType();
		if(NDBackendManager.isBackendMonitorEnabled()){
			handleDBCallOutCaseForCassandra(startTime, subType);
		}
		
	}
	/**
	 * 
	 * @param sql
	 */
	public static void dumpNonPreparedSQLQueryEntry(long startTime, long startTimeInNano, String sql) 
	{
		try 
		{
			if(!validateConditionsAtDiscovery(sql)){
				return;
			}

			//only the main query which has backend depth 1 is processed
			
			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			// Only the outermost database call, at depth 1, is registered and timed.
			if(dbCallDepth != 1)
				return;
			
			if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);

				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
			}



			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			long id = checkAndProcessNonPreparedQuery(escapeSql);

			//updating thread locals for SQL
			saveNonPreparedThreadlocals(id, startTime, startTimeInNano);
			sb.setLength(0);
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQuery", "Error in dumping SQLString : " + sql, e);
		}
	}

	public static void saveNonPreparedThreadlocals(long sqlID, long startTime, long startTimeInNano) {


		// A zero start time means a nested call or an exit that already ran, so nothing is stored.
		if(startTime == 0)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpNonPreparedDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
						+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
			return;
		}

		if(NDBackendManager.isBackendMonitorEnabled()){
			handleDBCallOutCase(startTime, startTimeInNano, sqlID);
		}

	}


	/**
	 * 
	 * @param sqlID
	 * @param startTime
	 * @param startTimeInNano
	 * @param url
	 */
	public static void saveNonPreparedThreadlocals(long sqlID, long startTime, long startTimeInNano, String url)
	{

		if(startTime == 0)
		{
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveNonPreparedThreadlocals called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath()
						+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
			return;
		}
		if(NDBackendManager.isBackendMonitorEnabled()){
			// This overload derives the backend name from the URL's host and port when DBIPName is
			// unset.
			handleDBCallOutCaseForNonPrepared(startTime, startTimeInNano, sqlID, url);
		}

	}


	/**
	 * 
	 * @param sql
	 */
	private static void dumpNonPreparedNeo4jQueryEntry(long startTime, long startTimeInNano, String sql, String url) 
	{
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query in Neo4j : " + sql);

		try 
		{
			if(!validateConditionsAtDiscovery(sql))
			{
				return;
			}
			//if this is not main DB call it will return from here
			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			if(dbCallDepth != 1)
			{
				return;
			}

			if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);

				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
			}



			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();

			long id = checkAndProcessNonPreparedQuery(escapeSql);

			String backendName = DB_BACKEND_NAME_NEO4J;
			// The backend name comes from the HTTP URL through NDBackendManager.
			backendName =  NDBackendManager.generateBackendNameForNeo4j(url);

			//updating thread locals for URL and SQL
			saveNeo4jInThreadlocals(id, startTime, startTimeInNano, backendName);
			sb.setLength(0);
		} 
		catch (Exception e) 
		{
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedNeo4jQueryEntry", "Error in dumping SQLString : " + sql, e);
		}

	}

	//Method to set values in threadlocals 
	public static void saveNeo4jInThreadlocals(long sqlID, long startTime, long startTimeInNano, String backendName) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) 
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveNeo4jInThreadlocals called.");
		}

		if(startTime == 0)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveNeo4jInThreadlocals called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
						+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
			return;
		}

		if (NDBackendManager.isBackendMonitorEnabled()) 
		{
			// Neo4j callouts reuse the shared logic that closes any unfinished previous callout,
			// stored here with type TYPE_BACKEND_NEO4J.
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, NDBackendManager.TYPE_BACKEND_NEO4J, sqlID);
		}
	}

	private static void handleDBCallOutCase(long startTime, long startTimeInNano, long sqId) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		try {
			// Without a connection object, the name is DBIPName or the fixed JDBC.
			String backendName = DBIPName;

			if (null == backendName) // if backend name is null then set it as JDBC
			{
				backendName = DB_BACKEND_NAME;
				NDSys.showStackTrace(DB_BACKEND_NAME);
			}

			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, NDBackendManager.TYPE_BACKEND_JDBC, sqId);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
	}


	private static void handleDBCallOutCaseForNonPrepared(long startTime, long startTimeInNano, long sqId, String url) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCaseForNonPrepared called.");
		}
		try {
			String backendName = DBIPName;
			String Host = "";
			String port = "";
			// Host and port are parsed before the DBIPName check. A null url makes the parser
			// throw; the catch logs it and no callout state is saved.
			Host = collectHostFromURL(url);
			port = collectPortFromURL(url);

			if (null == backendName) // if backend name is null then generate it from host and port
			{
				backendName = NDBackendManager.generateNonPreparedBackendName(Host,port);
				NDSys.showStackTrace(DB_BACKEND_NAME);
			}

			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, NDBackendManager.TYPE_BACKEND_JDBC, sqId);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutCaseForNonPrepared", "Exception occurred while handling db callout case.", e);
		}
	}
	/**
	 * Adding this method for connection object of JDBC to DB callout.
	 * @param startTime
	 * @param startTimeInNano
	 * @param sql
	 * @param sqlConnObj
	 */
	public static void handleQueryAtEntry(long startTime, long startTimeInNano, String sql, Object sqlConnObj) {
		try {
			if(!validateDBConditions())
				return;

			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();

			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			if(dbCallDepth != 1)
				return;

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleQueryAtEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			// Defaults to the reserved Unknown prepared id when no query text is given.
			long sqlID = UNKNOWN_PREPARED_QUERY_ID;
			if(null != sql)
			{
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				// Unlike most hooks, this one trims before upper-casing, so text with surrounding
				// spaces gets a different key from the same text registered untrimmed.
				escapeHTML(sb, sql.trim().toUpperCase());
				String escapeNoSql = sb.toString();

				// Registers the query on first sight, so this hook records callouts even for
				// queries no prepare hook has seen.
				sqlID = checkAndProcessPreparedQuery(escapeNoSql);
			}

			if(-1 == sqlID)
				return;

			if(NDBackendManager.isBackendMonitorEnabled()){

				// A connection object lets the backend name be derived from its metadata;
				// otherwise DBIPName or JDBC is used.
				if(null != sqlConnObj)
					handleDBCallOutCase(sqlConnObj, startTime, startTimeInNano, sqlID);
				else
					handleDBCallOutCase(startTime, startTimeInNano, sqlID);
			}
		} catch(Exception e) {
			// Errors are logged only when the BCI error log level is above 1.
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleQueryAtEntry", "Error in dumping Db call out record.", e);
		}
	}

	/**
	 * Dumps prepared DB call out record at the time of Entry to backend calls
	 * @param startTime
	 * @param sql
	 * @param sqlConnObj
	 */
	public static void dumpPreparedDBCallOutRecordForEntry(long startTime, long startTimeInNano, String sql, Object sqlConnObj) {

		try {
			if(!validateDBConditions())
				return;

			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();

			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			if(dbCallDepth != 1)
				return;

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForPostgresql called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			long sqlID = UNKNOWN_PREPARED_QUERY_ID;
			if(null != sql) {
				// Lookup only. A query never registered through dumpPreparedSQLQuery, or filtered
				// there, yields -1 and its callout is not recorded.
				sqlID = getSqlID(sql);
			}

			if(-1 == sqlID)
				return;

			if(NDBackendManager.isBackendMonitorEnabled()){

				if(null != sqlConnObj)
					handleDBCallOutCase(sqlConnObj, startTime, startTimeInNano, sqlID);
				else
					handleDBCallOutCase(startTime, startTimeInNano, sqlID);
			}

		} catch(Exception e) {
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedDBCallOutRecord", "Error in dumping Db call out record.", e);
		}

	}

	public static void dumpSpannerDBCallOutRecordForEntry(long startTime, long startTimeInNano, String sql) {

		try {
			if(!validateDBConditions())
				return;

			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();

			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			if(dbCallDepth != 1)
				return;

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpSpannerDBCallOutRecordForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			// 1 is the reserved Unknown prepared id, used when no query text is supplied.
			long id = 1;
			if(null != sql)
			{
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				escapeHTML(sb, sql.trim().toUpperCase());
				String escapeNoSql = sb.toString();

				id = checkAndProcessPreparedQuery(escapeNoSql);
			}

			if(-1 == id)
				return;

			// The Spanner backend name is rebuilt on every call once project, instance and
			// database are all set; until then the stored SPANNER_BACKEND_NAME is used as it is.
			if(null != NDSysEx.SPANNER_PROJECT && null != NDSysEx.SPANNER_INSTANCE && null != NDSysEx.SPANNER_DATABASE)
				NDSysEx.SPANNER_BACKEND_NAME = NDBackendManager.generateSpannerBackendName(NDSysEx.SPANNER_PROJECT, NDSysEx.SPANNER_INSTANCE, NDSysEx.SPANNER_DATABASE);

			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSQLProcessor | dumpSpannerDBCallOutRecordForEntry | Backend created : " + NDSysEx.SPANNER_BACKEND_NAME + "saving backend info info thread local."); 

			// Saved with the JDBC backend type. Unlike the other entry hooks, this one does not
			// check whether backend monitoring is enabled.
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, NDSysEx.SPANNER_BACKEND_NAME, NDBackendManager.TYPE_BACKEND_JDBC, id);

		} catch(Exception e) {
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpSpannerDBCallOutRecordForEntry", "Error in dumping Db call out record.", e);
		}
	}

	/**
	 * Dumps prepared DB call out record at the time of Entry to backend calls
	 * @param startTime
	 * @param sql
	 * @param sqlConnObj
	 */
	private static void dumpDBCallOutNeo4jRecordForEntry(long startTime, long startTimeInNano, String sql, Object sqlConnObj) {

		try {
			if(!validateDBConditions())
				return;

			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			if(dbCallDepth != 1)
				return;

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDBCallOutNeo4jRecordForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			long sqlID = UNKNOWN_PREPARED_QUERY_ID;
			if(null != sql) {
				sqlID = getSqlID(sql);
			}

			if(-1 == sqlID)
				return;

			if(NDBackendManager.isBackendMonitorEnabled()){

				// Neo4j names are NEO4J_ plus a suffix built from connection metadata, or plain
				// NEO4J when there is no connection object.
				String backendName = DB_BACKEND_NAME_NEO4J;
				if(null != sqlConnObj){
					String []neo4jCalloutProp = new String[10];
					//to save GUI consistency getting added driver name, driver version, user name in same array
					Method getMetaData;
					Object dbmdObj;
					Method getURL;
					Method getDatabaseProductName;
					Method getDatabaseProductVersion;
					Method getDriverName;
					Method getDriverVersion;

					getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
					dbmdObj = getMetaData.invoke(sqlConnObj);
					getURL = dbmdObj.getClass().getMethod("getURL");
					neo4jCalloutProp[0] = (String) getURL.invoke(dbmdObj);
					neo4jCalloutProp[1] = collectHostFromURL(neo4jCalloutProp[0]);
					neo4jCalloutProp[2] = collectPortFromURL(neo4jCalloutProp[0]);

					getDatabaseProductName = dbmdObj.getClass().getMethod("getDatabaseProductName");
					neo4jCalloutProp[3] = (String) getDatabaseProductName.invoke(dbmdObj);

					getDatabaseProductVersion = dbmdObj.getClass().getMethod("getDatabaseProductVersion");
					neo4jCalloutProp[4] = (String) getDatabaseProductVersion.invoke(dbmdObj);

					getDriverName = dbmdObj.getClass().getMethod("getDriverName");
					neo4jCalloutProp[5] = (String) getDriverName.invoke(dbmdObj);

					getDriverVersion = dbmdObj.getClass().getMethod("getDriverVersion");
					neo4jCalloutProp[6] = (String) getDriverVersion.invoke(dbmdObj);

					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + neo4jCalloutProp[0] +
								" Host:" + neo4jCalloutProp[1] +
								" Port: " + neo4jCalloutProp[2] +
								" ProductName: " + neo4jCalloutProp[3] +
								" ProductVersion: " + neo4jCalloutProp[4] +
								" DriverName: " + neo4jCalloutProp[5] +
								" DriverVersion: " + neo4jCalloutProp[6] +
								" DataBaseUser: " + neo4jCalloutProp[7]);
					}

					NDSys.showStackTrace(neo4jCalloutProp[0]);

					backendName = backendName + "_"+ NDBackendManager.generateVectorPOSTFIXForNeo4jCallout(neo4jCalloutProp, sqlConnObj);
				}
				saveNeo4jInThreadlocals(sqlID, startTime, startTimeInNano, backendName);

			}
		} catch(Exception e) {
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBCallOutNeo4jRecordForEntry", "Error in dumping Db call out record.", e);
		}

	}

	/**
	 * Dumps prepared DB call out record at the time of Entry to backend calls
	 * @param startTime
	 * @param sql
	 * @param sqlConnObj
	 */
	public static void dumpDelegatePreparedDBForEntry(long startTime, long startTimeInNano, String sql, Object sqlConnObj) {

		try {
			if(!validateDBConditions())
				return;

			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();

			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			if(dbCallDepth != 1)
				return;

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDelegatePreparedDBForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			long sqlID = UNKNOWN_PREPARED_QUERY_ID;
			if(null != sql)
			{
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				escapeHTML(sb, sql.toUpperCase());
				String escapeSql = sb.toString();

				// Lookup only, like getSqlID: queries that were never registered are skipped.
				sqlID = getPreparedQueryID(escapeSql);
			}			

			if(-1 == sqlID)
				return;

			if(NDBackendManager.isBackendMonitorEnabled()){

				if(null != sqlConnObj)
					handleDBCallOutCase(sqlConnObj, startTime, startTimeInNano, sqlID);
				else
					handleDBCallOutCase(startTime, startTimeInNano, sqlID);
			}
		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDelegatePreparedDBForEntry", "Error in dumping Db call out record.", e);
		}

	}

	/**
	 * Dumps open JPA DB records
	 * First dumps meta data record for openJPA and then check whether Backend monitoring is enabled if yes then dumps backend Info
	 * @param startTime
	 * @param startTimeInNano
	 * @param sql
	 * @param sqlConnObj
	 */
	public static void dumpOpenJPADBCallRecordForEntry(long startTime, long startTimeInNano, String sql, Object sqlConnObj) {

		try {

			if(!validateConditionsAtDiscovery(sql))
			{
				return;
			}

			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			//added check for main record first i.e only query/call which has depth 1 will be dumped as normal backend and first depth record will have normal data and rest of the 
			// depth record will go with min data
			if(dbCallDepth != 1)
				return;

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpOpenJPADBCallRecordForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			// Defaults to the reserved Unknown prepared id, although the registration below uses
			// the non-prepared map.
			long sqlID = 1;
			if(null != sql)
			{
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				escapeHTML(sb, sql.toUpperCase());
				String escapeSql = sb.toString();

				// Open JPA statements are registered as non-prepared queries.
				sqlID = checkAndProcessNonPreparedQuery(escapeSql);
			}			

			if(NDBackendManager.isBackendMonitorEnabled()){

				if(null != sqlConnObj)
				{
					try
					{
						// If the connection-based handler throws, the catch below retries with the
						// name-only handler.
						handleDBCallOutCase(sqlConnObj, startTime, startTimeInNano, sqlID);
					}catch(Exception e){
						NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception  while casting Object to Sql connection Object for Open JPA" + sqlConnObj);
						//fall back to normal handling for DB
						handleDBCallOutCase(startTime, startTimeInNano, sqlID);

					}

				}
				else
					handleDBCallOutCase(startTime, startTimeInNano, sqlID);
			}
		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpOpenJPADBCallRecordForEntry", "Error in dumping Db call out record.", e);
		}

	}

	private static void handleDBCallOutCase(Object sqlConnObj, long startTime, long startTimeInNano, long sqId) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		try {
			String backendName = DBIPName;
			// Metadata is read only when DBIPName is unset.
			if (backendName == null) {
				//to save GUI consistency getting added driver name, driver version, user name in same array
			
				String[] jdbcCalloutProp = new String[10];
				Method getMetaData;
				Object dbmdObj;
				Method getURL;
				Method getDatabaseProductName;
				Method getDatabaseProductVersion;
				Method getDriverName;
				Method getDriverVersion;

				getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
				getMetaData.setAccessible(true);
				dbmdObj = getMetaData.invoke(sqlConnObj);
				getURL = dbmdObj.getClass().getMethod("getURL");
				jdbcCalloutProp[0] = (String) getURL.invoke(dbmdObj);
				jdbcCalloutProp[1] = collectHostFromURL(jdbcCalloutProp[0]);
				jdbcCalloutProp[2] = collectPortFromURL(jdbcCalloutProp[0]);

				getDatabaseProductName = dbmdObj.getClass().getMethod("getDatabaseProductName");
				jdbcCalloutProp[3] = (String) getDatabaseProductName.invoke(dbmdObj);

				getDatabaseProductVersion = dbmdObj.getClass().getMethod("getDatabaseProductVersion");
				jdbcCalloutProp[4] = (String) getDatabaseProductVersion.invoke(dbmdObj);

				getDriverName = dbmdObj.getClass().getMethod("getDriverName");
				jdbcCalloutProp[5] = (String) getDriverName.invoke(dbmdObj);

				getDriverVersion = dbmdObj.getClass().getMethod("getDriverVersion");
				jdbcCalloutProp[6] = (String) getDriverVersion.invoke(dbmdObj);

				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				{
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + jdbcCalloutProp[0] +
							" Host:" + jdbcCalloutProp[1] +
							" Port: " + jdbcCalloutProp[2] +
							" ProductName: " + jdbcCalloutProp[3] +
							" ProductVersion: " + jdbcCalloutProp[4] +
							" DriverName: " + jdbcCalloutProp[5] +
							" DriverVersion: " + jdbcCalloutProp[6] +
							" DataBaseUser: " + jdbcCalloutProp[7]);
				}

				NDSys.showStackTrace(jdbcCalloutProp[0]);
				
				backendName = "JDBC_" + NDBackendManager.generateVectorPOSTFIXForDBCallout(jdbcCalloutProp, sqlConnObj);
			}

			// Closes any unfinished previous callout, then stores this one for the exit hook.
			saveBackendInfoInThreadLocal(startTime,  startTimeInNano, backendName, NDBackendManager.TYPE_BACKEND_JDBC, sqId);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
	}

	public static void dumpSQLQueryAndProcessDBCallout (long startTime , long startTimeInNano, String originalQuery, Object sqlConnObj) 
	{
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpSQLQueryAndProcessDBCallout called. originalQuery: " + originalQuery);

		// Wrapper that adds trace logging around the revised Oracle path.
		dumpPreparedDBCallOutRecordForOracleRevised(startTime, startTimeInNano, originalQuery, sqlConnObj);		
	}


	public static void dumpPreparedDBCallOutRecordForOracleRevised(long startTime, long startTimeInNano, String originalQuery, Object sqlConnObj)
	{
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForOracle called. originalQuery: " + originalQuery);

		// Registers the query first, so the following lookup through getSqlID finds its id;
		// without this the entry step would get -1 and skip.
		dumpPreparedSQLQuery(null, originalQuery, false);
		dumpPreparedDBCallOutRecordForEntry(startTime, startTimeInNano, originalQuery, sqlConnObj);
	}


	public static void dumpPreparedDBCallOutRecord1Revised(long startTime, long startTimeInNano, String sql) {
		// No connection object is passed, so the backend name is DBIPName or JDBC.
		dumpPreparedDBCallOutRecordForEntry(startTime, startTimeInNano, sql, null);	
	}

	/**
	 * Exit hook injected into PreparedStatement execute methods with the statement itself; when
	 * parameter value capture is on, the values its setters stored are written with the callout record.
	 */
	public static void dumpPreparedDBCallOutRecordForExitWrapper(Object preparedStatement) {
		String queryParams = null;
		// Parameter values are fetched from NDSys only when capture is enabled and a statement is
		// given; otherwise the record has no parameter field.
		if(dbQueryParamValue && null != preparedStatement)
			queryParams = NDSys.getQueryParamFromMap(preparedStatement);
		dumpPreparedDBCallOutRecordForExit(queryParams);
	}

	public static void dumpPreparedDBCallOutRecordForExit() {
		dumpPreparedDBCallOutRecordForExit(null);
	}

	private static void dumpPreparedDBCallOutRecordForExit(String queryParams) {
		try {

			// The depth is lowered first; only the exit that brings it to 0 writes the record.
			handleDepthAtDBCallExit();
			if (NDTransactionManager.getContext().getBackendCallDepth() != 0)// if backend depth more than zero  return from here only execption callout case can handle extra depth.
				return;

			long startTime = NDTransactionManager.getContext().getTierStartTime();
			if (startTime == 0) // if start time is zero means we are already handled exception case.
				return;
			double duration; 

			// An empty name means no entry hook stored this callout, for example because
			// monitoring was off, so there is nothing to close.
			if((null == NDTransactionManager.getContext().getTierBackendName()) || "".equals(NDTransactionManager.getContext().getTierBackendName()))
				return; 

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDTransactionManager.getContext().getTierBackendName());

			//duration in milliseconds, truncated to microsecond precision
			double exitDuration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
			duration = (long) (exitDuration/ 1000.0)/1000.0;

			NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);
			long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			// Calls faster than groupedQueryThreshold ms join the thread's grouped counters. With
			// a threshold of 5, a 2.1 ms call is counted there, while a 7.3 ms call gets its own
			// 'T' record carrying the captured parameters.
			if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
			{
				GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
				String backendName = NDTransactionManager.getContext().getTierBackendName();
				if(null == groupedQueryObj)
				{
					// prepare the head of counters
					int bID = NDBackendMonitor.getBackendMetaId(backendName);
					int backendtype = NDTransactionManager.getContext().getTierBackendType();
					groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
					NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
					appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), GROUPED_DB_CALL_QUERY_ID, relativeStartTime, 0);
				}
				groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);

			} else {
				appendDBCallOutInfoInSeqBlob(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, 0, queryParams);
			}
			// Clearing the context after recording lets saveBackendInfoInThreadLocal tell a
			// finished callout from an unfinished one.
			NDSys.clearAllCalloutThreadLocals();
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "Exception occured in dumpPreparedDBCallOutRecordForExit.", e);
		}
	}// end dumpPreparedDBCallOutRecordForExit method

	public static void dumpDBCallOutRecordForCassandraExit(String sql) 
	{
		try
		{
			if(!validateDBConditions())
				return;

			handleDepthAtDBCallExit();
			if (NDTransactionManager.getContext().getBackendCallDepth() != 0)// if backend depth more than zero  return from here only execption callout case can handle extra depth.
				return;

			long startTime = NDTransactionManager.getContext().getTierStartTime();
			if(startTime == 0)
				return;

			double duration; 

			double exitDuration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
			duration = (long) (exitDuration/ 1000.0)/1000.0;

			// The entry side stores the bare host-based name, so the CASSANDRA_ prefix is added
			// here for monitoring and for the record.
			NDBackendMonitor.updateBackendMonitoringData(DB_BACKEND_NAME_CASSANDRA + "_" + NDTransactionManager.getContext().getTierBackendName(), duration, true);

			long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
			{
				GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
				String backendName = DB_BACKEND_NAME_CASSANDRA + "_" + NDTransactionManager.getContext().getTierBackendName();

				if(null == groupedQueryObj)
				{
					// prepare the head of counters
					int bID = NDBackendMonitor.getBackendMetaId(backendName);
					int backendtype = NDTransactionManager.getContext().getTierBackendType();
					groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
					NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
					appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), GROUPED_DB_CALL_QUERY_ID, relativeStartTime, 0);
				}
				groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
			} else {
			appendDBCallOutInfoInSeqBlob(DB_BACKEND_NAME_CASSANDRA + "_" + NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, 0);
			}
			NDSys.clearAllCalloutThreadLocals();
			// The stored Cassandra host is reset so the next callout does not reuse it.
			NDTransactionManager.getContext().resetCassandraAdd();
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBCallOutRecordForCassandra", "Error in dumping method exit.", e);
		}
	}


	public static void appendGroupedQueryRecordAtFirstTime(int backendID, double duration, int type, long groupedDbCallQueryId, long relativeStartTimeInMiliSec, long resourceID) {

		// With an invalid context, no marker is written and the callout count is unchanged.
		if (!NDTransactionManager.getContext().isValidContext()) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
			}
			return;
		}
		// Every record this class appends to the blob, grouped or individual, increments the
		// callout count.
		NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount()+1);
		StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
		// Format: g<seq>:<backendId>:<duration>:<type>:<queryId>:<start>:<resourceId>, optionally
		// :<depth>|, always followed by _; for example g12:4:1.25:2:7:350:0_.
		sb.append('g');
		sb.append(NDSys.IncreamentAndGetThreadLocalSeqNumber());
		sb.append(':');
		sb.append(backendID);
		sb.append(':');
		sb.append(duration);
		sb.append(':');
		sb.append(type);
		sb.append(':');
		sb.append(groupedDbCallQueryId);
		sb.append(':');
		sb.append(relativeStartTimeInMiliSec);
		sb.append(':');
		sb.append(resourceID);
		if (NDSys.isDumpOnlyMethodExitInFP) {
			sb.append(':');
			sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);
			sb.append('|');
		}
		sb.append('_');
		// Hands the blob to NDFlowpathGenerator, which may dump it.
		NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	} 

	public static void dumpNonPreparedDBCallOutRecordExit(String sql) 
	{
		try 
		{
			if(!validateDBConditions())
				return;

			// Only the exit that brings the depth to 0 writes a record.
			handleDepthAtDBCallExit();
			if (NDTransactionManager.getContext().getBackendCallDepth() != 0)
				return;
			// This non-prepared exit does not check start time. It relies on the stored
			// backend name being non-empty.
			if((null == NDTransactionManager.getContext().getTierBackendName()) || "".equals(NDTransactionManager.getContext().getTierBackendName()))
				return; 

			double exitDuration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
			//duration in milliseconds, truncated to microsecond precision
			double duration = (long) (exitDuration / 1000.0) / 1000.0;

			NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);

			long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
			{
				GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
				String backendName = NDTransactionManager.getContext().getTierBackendName();
				if(null == groupedQueryObj)
				{
					// prepare the head of counters
					int bID = NDBackendMonitor.getBackendMetaId(backendName);
					int backendtype = NDTransactionManager.getContext().getTierBackendType();
					groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
					NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
					appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), GROUPED_DB_CALL_QUERY_ID, relativeStartTime, 0);
				}
				groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);

			} else {
				// Non-prepared exits write no parameter field.
				appendDBCallOutInfoInSeqBlob(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, 0);
			}

			NDSys.clearAllCalloutThreadLocals();
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedDBCallOutRecordExit", "Error in dumping method exit.", e);
		}
	}

	public static void saveBackendInfoInThreadLocal(long startTime,long startTimeInNano, String backendName,int type, long sqlId) {
		// A non-empty backend name left in the context means the previous callout on this thread
		// was not closed by an exit hook, so it is recorded as an error here. Unlike
		// saveCassandraThreadlocals, the start time is not checked.
		if(!("".equals(NDTransactionManager.getContext().getTierBackendName()) || (null == NDTransactionManager.getContext().getTierBackendName()) ))
		{
			try
			{

				double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
				duration = ((long) (duration / 1000.0)) / 1000.0;

				if(NDTransactionManager.getContext().isHttpCallOut())
				{ 		
						if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
							ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();

							if(cbdObj.isFirstTime)
							{
								//Append the Sequence to seqBlob
								cbdObj.isFirstTime = false;
								NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
							}	

							cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true);
						} else if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_Cloudant")) {
							ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();

							if(cbdObj.isFirstTime)
							{
								//Append the Sequence to seqBlob
								cbdObj.isFirstTime = false;
								NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
							}	

							cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true);

						} else {

							if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
								NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout " + NDTransactionManager.getContext().getTierBackendName());

							NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);
							NDSys.appendBackendCallOutInfoIn2RecordError(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getTierBackendType(), -1l, NDTransactionManager.getContext().getTierStartTime(), 0, NDTransactionManager.getContext().getTierBackendURL());
						}
				}
				else
				{

					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDTransactionManager.getContext().getTierBackendName());

					NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);

					//calculate startime wrt to epoch time 
					long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

					// The cast applies before the division, giving whole seconds in int.
					int relativeStartTimeInSec = (int) relativeStartTime / 1000;

					//below check added as in case of cassandra case we need to append cassandra_prepended name for all cassandra components
					if(NDTransactionManager.getContext().getTierBackendType() == NDBackendManager.TYPE_BACKEND_CASSANDRA) {
						NDTransactionManager.getContext().setTierBackendName(DB_BACKEND_NAME_CASSANDRA + "_" + NDTransactionManager.getContext().getTierBackendName());
					}
					
					// Short unfinished calls go to grouped counters with the error flag set;
					// longer ones get an 'E' record.
					if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
					{
						GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj(); //thread local
						String bakndName = NDTransactionManager.getContext().getTierBackendName(); //thread local
						if(null == groupedQueryObj)
						{
							// prepare the head of counters
							int bID = NDBackendMonitor.getBackendMetaId(bakndName);
							int backendtype = NDTransactionManager.getContext().getTierBackendType();
							groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
							NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
							appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), GROUPED_DB_CALL_QUERY_ID, relativeStartTimeInSec, 0);
						}
						groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, true);
					} else {
						appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), relativeStartTimeInSec, duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), 0);
					}
				}
				NDSys.clearAllCalloutThreadLocals();
			}
			catch(Exception all)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime." , all);
			}

		}
		// Update the new value in ThreadLocal
		NDTransactionManager.getContext().setTierStartTime(startTime);
		NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
		NDTransactionManager.getContext().setTierBackendName(backendName);
		NDTransactionManager.getContext().setTierBackendType(type);
		NDTransactionManager.getContext().setBackendSubType(sqlId);
		// Marks the new callout as non-HTTP, so the next unfinished-callout check takes the
		// database branch.
		NDTransactionManager.getContext().setHttpCallOut(false);
if(NDSys.getBCITrace() > 3)
		NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
		// apply Delay in Callout Execution if Havoc is enabled.
		try
		{
			NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(), NDTransactionManager.getContext().getHost());
		}
		catch(Exception e)
		{

		}
	}
	

	/**
	 * 
	 * @param sql
	 */
	public static void dumpNonPreparedSQLQueryForCassandra(String sql) 
	{
		try 
		{
			if(!validateConditionsAtDiscovery(sql))
			{
				return;
			}

			if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql))
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);

				return;
			}
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query for Cassandra: " + sql);
			}

			StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
			sb.setLength(0);
			escapeHTML(sb, sql.toUpperCase());
			String escapeSql = sb.toString();
			
			//To Avoid duplicates in non prepared query map which are also available in prepared query map
			if(preparedQueryIDLookup.containsKey(escapeSql)) {
				return;
			}
			
			long id = checkAndProcessNonPreparedQuery(escapeSql);

			if (-1 == id)
			{
				//added check for capturing non prepared query in cached query properly
				if (NDSettings.ndSQLSettings.sqlTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Dumping meta record for NonPreparedQuery : " + sb.toString() + " because already this is cached.");
				return;
			}

			sb.setLength(0);
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandra", "Error in dumping SQLString : " + sql, e);
		}
	}


	private static void dumpDefaultQueryRecords() {
		long insertTime = 0; //setting it 0 as we do not want to remove these queries ever 
		// Reserved entries get insert time 0. compareTo sorts them after all others and the
		// eviction loops skip them, so they are never evicted.
		NDQueryDetails ndPreparedQueryDetails = new NDQueryDetails();
		ndPreparedQueryDetails.setLastInsertTime(insertTime);
		ndPreparedQueryDetails.setqID(UNKNOWN_PREPARED_QUERY_ID);
		preparedQueryIDLookup.put(UNKNOWN_QUERY, ndPreparedQueryDetails);
		dumpDBMetaRecord(UNKNOWN_PREPARED_QUERY_ID, UNKNOWN_QUERY, NDSQLProcessor.preparedQueryRecordID);

		NDQueryDetails ndNonPreparedQueryDetails = new NDQueryDetails();
		ndNonPreparedQueryDetails.setLastInsertTime(insertTime);
		ndNonPreparedQueryDetails.setqID(UNKNOWN_NON_PREPARED_QUERY_ID);
		nonPreparedQueryIDLookup.put(UNKNOWN_QUERY, ndNonPreparedQueryDetails);
		dumpDBMetaRecord(UNKNOWN_NON_PREPARED_QUERY_ID, UNKNOWN_QUERY, NDSQLProcessor.nonPreparedQueryRecordID);

		//XA start
		ndPreparedQueryDetails = new NDQueryDetails();
		ndPreparedQueryDetails.setqID(XA_TRANSACTION_START_QUERY_ID);
		ndPreparedQueryDetails.setLastInsertTime(insertTime); //setting it 0 as we do not want to remove these queries ever 
		preparedQueryIDLookup.put(queryStrXAStart, ndPreparedQueryDetails);
		dumpDBMetaRecord(XA_TRANSACTION_START_QUERY_ID, queryStrXAStart, NDSQLProcessor.preparedQueryRecordID);

		//XA Commit 
		ndPreparedQueryDetails = new NDQueryDetails();
		ndPreparedQueryDetails.setqID(XA_TRANSACTION_COMMIT_QUERY_ID);
		ndPreparedQueryDetails.setLastInsertTime(insertTime); //setting it 0 as we do not want to remove these queries ever 
		preparedQueryIDLookup.put(queryStrXACommit, ndPreparedQueryDetails);
		dumpDBMetaRecord(XA_TRANSACTION_COMMIT_QUERY_ID, queryStrXACommit, NDSQLProcessor.preparedQueryRecordID);

		//XA END
		ndPreparedQueryDetails = new NDQueryDetails();
		ndPreparedQueryDetails.setqID(XA_TRANSACTION_END_QUERY_ID);
		ndPreparedQueryDetails.setLastInsertTime(insertTime); //setting it 0 as we do not want to remove these queries ever 
		preparedQueryIDLookup.put(queryStrXAEnd, ndPreparedQueryDetails);
		dumpDBMetaRecord(XA_TRANSACTION_END_QUERY_ID, queryStrXAEnd, NDSQLProcessor.preparedQueryRecordID);

		//XA Rollback
		ndPreparedQueryDetails = new NDQueryDetails();
		ndPreparedQueryDetails.setqID(XA_TRANSACTION_ROLLBACK_QUERY_ID);
		ndPreparedQueryDetails.setLastInsertTime(insertTime); //setting it 0 as we do not want to remove these queries ever 
		preparedQueryIDLookup.put(queryStrXARollback, ndPreparedQueryDetails);
		dumpDBMetaRecord(XA_TRANSACTION_ROLLBACK_QUERY_ID, queryStrXARollback, NDSQLProcessor.preparedQueryRecordID);

		ndPreparedQueryDetails = new NDQueryDetails();
		ndPreparedQueryDetails.setqID(GROUPED_DB_CALL_QUERY_ID);
		ndPreparedQueryDetails.setLastInsertTime(insertTime); //setting it 0 as we do not want to remove these queries ever 
		preparedQueryIDLookup.put(queryGroupedDBCall, ndPreparedQueryDetails);
		dumpDBMetaRecord(GROUPED_DB_CALL_QUERY_ID, queryGroupedDBCall, NDSQLProcessor.preparedQueryRecordID);

		ndNonPreparedQueryDetails = new NDQueryDetails();
		ndNonPreparedQueryDetails.setLastInsertTime(insertTime);
		ndNonPreparedQueryDetails.setqID(GROUPED_DB_CALL_QUERY_ID);
		// The grouped-call text is registered with id 7 in both maps, so either kind of lookup
		// resolves it.
		nonPreparedQueryIDLookup.put(queryGroupedDBCall, ndNonPreparedQueryDetails);
		dumpDBMetaRecord(GROUPED_DB_CALL_QUERY_ID, queryGroupedDBCall, NDSQLProcessor.nonPreparedQueryRecordID);

		// Once this flag is set, later validations no longer call this method.
		isDefaultQueryRecordsDumped = true;
	}

	public static void dumpDBMetaRecord(long id, String escapeSql, int metaRecordId) {
		try {
			// Reuses a byte buffer from the thread context; its length caps the record size.
			byte[] byteRecord = NDTransactionManager.getContext().getByteArraySql();
			int count = 0;
			// Layout: recordId,trxId,queryId,escapedQuery, then a newline byte. Each char is
			// narrowed to its low byte, so characters outside Latin-1 are not preserved.
			String metaRecordIdStr = "" + metaRecordId;
			for (int i = 0; i < metaRecordIdStr.length(); i++) {
				byteRecord[count] = (byte) metaRecordIdStr.charAt(i);
				count++;
			}

			byteRecord[count] = (byte)',';
			count++;

			String trxId = NDSys.getTrxId();
			for (int i = 0; i < trxId.length(); i++) {
				byteRecord[count] = (byte) trxId.charAt(i);
				count++;
			}

			byteRecord[count] = (byte)',';
			count++;

			String idStr = "" + id;
			for (int i = 0; i < idStr.length(); i++) {
				byteRecord[count] = (byte) idStr.charAt(i);
				count++;
			}
			byteRecord[count] = (byte)',';
			count++;

			// Overlong text is cut to leave room for '..' and the newline. With a 100-byte buffer
			// and 20 bytes already used, a 90-char query becomes 77 chars plus '..', and the
			// newline lands in the last byte.
			if(byteRecord.length - count <= escapeSql.length())
				escapeSql = escapeSql.substring(0, byteRecord.length - (count + 3)) + "..";

			for (int i = 0; i < escapeSql.length(); i++) {
				byteRecord[count] = (byte) escapeSql.charAt(i);
				count++;
			}
			byteRecord[count] = NEW_LINE_CHAR;
			count ++;

			// Only the first count bytes are sent; the rest of the buffer may still hold earlier
			// records.
			NDDataDispatcher.dumpData(byteRecord, count);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBMetaRecord", "Error in dumping DB meta record.", e);
		}
	} 

	public static void dumpPreparedDBCallOutRecord(long startTime, String sql, Object sqlConnObj) {

		try {

			if(!validateDBConditions())
				return;

			// The depth is lowered here but not checked; only the start time decides whether to
			// record.
			handleDepthAtDBCallExit();

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			// Wall-clock duration in milliseconds, narrowed to int.
			int duration = (int) (System.currentTimeMillis() - startTime);

			long sqlID = UNKNOWN_PREPARED_QUERY_ID;
			if(null != sql)
			{
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				escapeHTML(sb, sql.toUpperCase());
				String escapeSql = sb.toString();

				// Lookup only: an unregistered query yields -1 and nothing is recorded.
				sqlID = getPreparedQueryID(escapeSql);
			}

			if(-1 == sqlID)
				return;

			if(NDBackendManager.isBackendMonitorEnabled()){
				// The int duration selects the handleDBCallOutCase overload that writes a 'T'
				// record immediately, without grouping or the saved context.
				if(null != sqlConnObj)
					handleDBCallOutCase( sqlConnObj, startTime, duration, sqlID);
				else
					handleDBCallOutCase( startTime, 0, (double) duration, sqlID);
			}
		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedDBCallOutRecord", "Error in dumping Db call out record.", e);
		}
	}

	public static void dumpPreparedDBCallOutRecord1(long startTime, String sql) {
		dumpPreparedDBCallOutRecord(startTime, sql, null);	
	}

	public static void dumpXATransactionRecord(long startTime, long startTimeInNano, long sqlID) {

		try {

			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpXATransactionRecord called. sqlID: " + sqlID);

			if(!validateDBConditions())
			{
				return;
			}

			// XA hooks can run before any query discovery, so the reserved ids are registered here
			// if that has not happened yet.
			if(!isDefaultQueryRecordsDumped)
				dumpDefaultQueryRecords();

			handleDepthAtDBCallExit();

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpXATransactionRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			double duration = System.nanoTime() - startTimeInNano;
			duration = ((long) (duration / 1000.0)) / 1000.0;

			if(NDBackendManager.isBackendMonitorEnabled()) {
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside dumpXATransactionRecord API, handle DBCallout Cases sqlID is" + sqlID);
				// sqlID comes from the caller, for example one of the XA constants, and is not
				// looked up; the record is written immediately.
				handleDBCallOutCase(startTime, startTimeInNano, duration, sqlID);
			}

		} catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpXATransactionRecord", "Error in dumping Db call out record.", e);
		}

	}

	public static void dumpNonPreparedDBCallOutRecord(long startTime, String sql) 
	{
		try
		{
			if(!validateDBConditions())
				return;

			handleDepthAtDBCallExit();

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpNonPreparedDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			int duration = (int) (System.currentTimeMillis() - startTime);

			long sqlID = UNKNOWN_NON_PREPARED_QUERY_ID;
			if(null != sql) {
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				escapeHTML(sb, sql.toUpperCase());
				String escapeSql = sb.toString();

				sqlID = getNonPreparedQueryID(escapeSql);
			}

			if(-1 == sqlID)
				return;

			if(NDBackendManager.isBackendMonitorEnabled()){
				// Without a connection, the name is DBIPName or JDBC.
				handleDBCallOutCase(startTime, 0, (double) duration, sqlID);
			}
		}
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedDBCallOutRecord", "Error in dumping method exit.", e);
		}
	}

	public static void dumpDBCallOutRecordForCassandra(long startTime, String sql) 
	{
		try
		{
			if(!validateDBConditions())
				return;

			handleDepthAtDBCallExit();

			if(startTime == 0)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDBCallOutRecordForCassandra called. startTime is found 0. It means exit record is called twice. Hence returning. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}
			int duration = (int) (System.currentTimeMillis() - startTime);

			long sqlID = UNKNOWN_NON_PREPARED_QUERY_ID; //2 is defined for UNKNOWN_NON_PREPARED_QUERY.
			if(null != sql) {
				StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
				sb.setLength(0);
				escapeHTML(sb, sql.toUpperCase());
				String escapeSql = sb.toString();

				// Prepared ids take precedence over non-prepared ones, as in
				// saveCassandraThreadlocals.
				if(preparedQueryIDLookup.containsKey(escapeSql)) {
					sqlID =  preparedQueryIDLookup.get(escapeSql).getqID();
				} else if(nonPreparedQueryIDLookup.containsKey(escapeSql)){
					sqlID =  nonPreparedQueryIDLookup.get(escapeSql).getqID();
				}
				
			}

			if(NDBackendManager.isBackendMonitorEnabled()){
				// Writes the record immediately with type 9, under the host name with the
				// CASSANDRA_ prefix.
				handleDBCallOutCaseForCassandra(startTime, duration, sqlID);
			}
			NDTransactionManager.getContext().resetCassandraAdd();
		}
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBCallOutRecordForCassandra", "Error in dumping method exit.", e);
		}
	}
	

	
	/**
	 * Sets backend for cassandra and dump sequence blob for callout
	 * 
	 * @param startTime
	 * @param duration
	 * @param sqId
	 */
	private static void handleDBCallOutCaseForCassandra(long startTime, int duration, long sqId) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		try {
			String backendName = NDTransactionManager.getContext().getCassandraAdd();
			if (null == backendName) {
				backendName = DB_BACKEND_NAME_CASSANDRA;
				NDSys.showStackTrace(DB_BACKEND_NAME_CASSANDRA);
			}
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
			}

			// The prefix is added after the fallback, so an unknown host yields
			// CASSANDRA_CASSANDRA.
			backendName = DB_BACKEND_NAME_CASSANDRA + "_" + backendName;
			NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

			long relativeStartTime = startTime - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			appendDBCallOutInfoInSeqBlob(backendName, duration, sqId, 9, relativeStartTime, 0);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
	}

	/**
	 * Setting the Cassandra Backend name
	 * 
	 * @param startTime
	 * @param sqId
	 */
	private static void handleDBCallOutCaseForCassandra(long startTime, long sqId) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCaseForCassandra called.");
		}
		try {
			String backendName = NDTransactionManager.getContext().getCassandraAdd();
			if (null == backendName) {
				backendName = DB_BACKEND_NAME_CASSANDRA;
				NDSys.showStackTrace(DB_BACKEND_NAME_CASSANDRA);
			}
			// Stores the bare host name; exit hooks and saveBackendInfoInThreadLocal add the
			// CASSANDRA_ prefix.
			NDTransactionManager.getContext().setTierBackendName(backendName);
			NDTransactionManager.getContext().setTierStartTime(startTime);
			NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_CASSANDRA);
			NDTransactionManager.getContext().setBackendSubType(sqId);
			
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
			}
if(NDSys.getBCITrace() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutCaseForCassandra", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
			NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(),NDTransactionManager.getContext().getHost());
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCaseForCassandra", "Exception occurred while handling db callout case.", e);
		}
	}

	private static void handleDBCallOutCase(Object sqlConnObj, long startTime, int duration, long sqId) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		// Millisecond overload: writes a 'T' record with type 2 immediately, deriving the name
		// from metadata when DBIPName is unset.
		try {
			String backendName = DBIPName;
			if (backendName == null) {
				String[] jdbcCalloutProp = new String[10];		
				//to save GUI consistency getting added driver name, driver version, user name in same array
				Method getMetaData;
				Object dbmdObj;
				Method getURL;
				Method getDatabaseProductName;
				Method getDatabaseProductVersion;
				Method getDriverName;
				Method getDriverVersion;

				getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
				dbmdObj = getMetaData.invoke(sqlConnObj);
				getURL = dbmdObj.getClass().getMethod("getURL");
				jdbcCalloutProp[0] = (String) getURL.invoke(dbmdObj);
				jdbcCalloutProp[1] = collectHostFromURL(jdbcCalloutProp[0]);
				jdbcCalloutProp[2] = collectPortFromURL(jdbcCalloutProp[0]);

				getDatabaseProductName = dbmdObj.getClass().getMethod("getDatabaseProductName");
				jdbcCalloutProp[3] = (String) getDatabaseProductName.invoke(dbmdObj);

				getDatabaseProductVersion = dbmdObj.getClass().getMethod("getDatabaseProductVersion");
				jdbcCalloutProp[4] = (String) getDatabaseProductVersion.invoke(dbmdObj);

				getDriverName = dbmdObj.getClass().getMethod("getDriverName");
				jdbcCalloutProp[5] = (String) getDriverName.invoke(dbmdObj);

				getDriverVersion = dbmdObj.getClass().getMethod("getDriverVersion");
				jdbcCalloutProp[6] = (String) getDriverVersion.invoke(dbmdObj);

				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				{
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + jdbcCalloutProp[0] +
							" Host:" + jdbcCalloutProp[1] +
							" Port: " + jdbcCalloutProp[2] +
							" ProductName: " + jdbcCalloutProp[3] +
							" ProductVersion: " + jdbcCalloutProp[4] +
							" DriverName: " + jdbcCalloutProp[5] +
							" DriverVersion: " + jdbcCalloutProp[6] +
							" DataBaseUser: " + jdbcCalloutProp[7] +
							" Duration: " + duration);
				}
				NDSys.showStackTrace(jdbcCalloutProp[0]);
				backendName = "JDBC_" + NDBackendManager.generateVectorPOSTFIXForDBCallout(jdbcCalloutProp, sqlConnObj);
			}
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
			}
			NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
			long relativeStartTime = startTime - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			appendDBCallOutInfoInSeqBlob(backendName, duration, sqId, 2, relativeStartTime, 0);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
	}

	private static void handleDBCallOutCase(long startTime, long startTimeInNano, double duration, long sqId) {

		if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
		}
		// Writes a 'T' record with type 2 immediately, using the duration computed by the caller;
		// the name is DBIPName or JDBC.
		try {
			String backendName = DBIPName;
			
			if (null == backendName) {
				backendName = DB_BACKEND_NAME; //not calling full METHOD TO REDUCE OVERHEAD
				NDSys.showStackTrace(DB_BACKEND_NAME);
			}

			if(NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
			}
			NDBackendMonitor.updateBackendMonitoringData(backendName, duration , true);
			long relativeStartTime = startTime - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

			appendDBCallOutInfoInSeqBlob(backendName, duration, sqId, 2, relativeStartTime, 0);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case.", e);
		}
	}

	private static String collectPortFromURL(String uRL) {

		String port = "NA";

		// The vendor is detected by substring, in this order. A null URL throws from this first
		// contains call, which is outside every try, so callers' catch blocks handle it. The
		// Oracle DESCRIPTION form takes the text between the first '=' and ')' after PORT; for
		// example (HOST=db1)(PORT=1521) gives 1521.
		if (uRL.contains("oracle") && uRL.contains("DESCRIPTION")) 
		{
			if (uRL.indexOf("PORT") == -1) return "NA";
			try 
			{
				String port1 = uRL.substring(uRL.indexOf("PORT"),
						uRL.length());
				port = port1.substring(port1.indexOf("=") + 1,
						port1.indexOf(")")).trim();
			} catch (Exception e) {
				port = "NA";
			}
		}else if (uRL.contains("oracle") && uRL.contains("@")) {
			try {
				String collectPort[] = uRL.split(":");
				// jdbc:oracle:thin:@db1:1521:orcl splits on ':' into six parts, and index 4 is
				// 1521.
				port = collectPort[4];
			} catch (Exception e) {
				port = "NA";
			}
		} else if (uRL.contains("db2")) {
			try {
				String collectPort[] = uRL.split(":");
				String value[] = collectPort[3].toString().split("/");
				port = value[0];
			} catch (Exception e) {
				port = "NA";
			}
		} else if(uRL.contains("neo4j")) //For Neo4j 
		{
			try 
			{
				port = collectHostPortNeo4j(uRL,'p');
			}catch(Exception e){
				port = "NA";
			}
		}
		else if (uRL.contains("postgresql")) {
			try {
				String collectPort[] = uRL.split(":");
				String value[] = collectPort[3].toString().split("/");
				port = value[0];
			} catch (Exception e) {
				port = "NA";
			}
		} else if (uRL.contains("mysql")) {
			try {
				String collectPort[] = uRL.split(":");
				String value[] = collectPort[3].toString().split("/");
				port = value[0];
			} catch (Exception e) {
				port = "NA";
			}
		} else if (uRL.contains("sqlserver")) {
			try {
				String collectPort[] = uRL.split(":");
				String value[] = collectPort[3].toString().split(";");
				port = value[0];
			} catch (Exception e) {
				port = "NA";
			}
		}
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Result port: " + port);

		// Any index or parse failure inside a branch yields NA, and a URL no branch matches also
		// yields NA.
		return port;
	}

	private static String collectHostFromURL(String uRL) {
		String host = "NA";

		if (uRL.contains("oracle") && uRL.contains("DESCRIPTION")) 
		{
			if (uRL.indexOf("HOST") == -1) 
				return "NA";
			try 
			{
				String host1 = uRL.substring(uRL.indexOf("HOST"),uRL.length());
				// Oracle DESCRIPTION form: the text between '=' and ')' after HOST; for example
				// (HOST=db1) gives db1.
				host = host1.substring(host1.indexOf("=") + 1,host1.indexOf(")")).trim();
			}
			catch (Exception e)
			{
				host = "NA";
			}
		} else if(uRL.contains("db2")) {
			try {
				String collectPort[] = uRL.split("//");
				String value[] = collectPort[1].toString().split(":");
				host = value[0];
			}
			catch (Exception e)
			{
				host = "NA";
			}
		} else if (uRL.contains("oracle") && uRL.contains("@")) {
			try {
				String collectPort[] = uRL.split(":");
				// The fourth colon part of jdbc:oracle:thin:@db1:1521:orcl is @db1, and the text
				// after '@' is the host.
				String value[] = collectPort[3].toString().split("@");
				host = value[1];
			}catch (Exception e)
			{
				host = "NA";
			}
		} else if(uRL.contains("neo4j")) //For Neo4j 
		{
			try 
			{
				host = collectHostPortNeo4j(uRL,'h');
			}catch(Exception e){
				host = "NA";
			}
		} else if (uRL.contains("postgresql")) {
			try {
				String collectPort[] = uRL.split("//");
				String value[] = collectPort[1].toString().split(":");
				host = value[0];
			}
			catch (Exception e)
			{
				host = "NA";
			}
		} else if (uRL.contains("mysql")) {
			try {
				String collectPort[] = uRL.split("//");
				String value[] = collectPort[1].toString().split(":");
				host = value[0];
			}
			catch (Exception e)
			{
				host = "NA";
			}
		} else if (uRL.contains("sqlserver")) {
			try {
				String collectPort[] = uRL.split("//");
				String value[] = collectPort[1].toString().split(":");
				host = value[0];
			}
			catch (Exception e)
			{
				host = "NA";
			}

		}
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Result Host: " + host);

		return host;
	}

	public static boolean validateConditionsAtDiscovery(String query)
	{

		try 
		{ 
			NDSysEx.dumpStackTracedebug100Record();
			// An invalid context returns true immediately, skipping every later check, including
			// the null-query test.
			if(!NDTransactionManager.getContext().isValidContext())
			{
				
				NDSysEx.printSocketStackTrace();
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
				}
				return true;
			}

			// Nothing is recorded while instrumentation is not marked busy.
			if (!Server.InstrumentationBusy)
				return false;
			if (null == NDTransactionManager.getContext().getBTObj()) 
			{
				NDSysEx.printSocketStackTrace();
				if(NDSys.getBCITrace() > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validateConditionsAtDiscovery :  BT Object is coming null, so returning without dumping DB Record" + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return false;
			}
			// Reserved query records are written lazily by the first discovery that passes the
			// checks above.
			if (!isDefaultQueryRecordsDumped) 
			{
				dumpDefaultQueryRecords();
			}

			if(null != query)
			{
				return true;
			} 
			else
			{
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB query is coming null, so returning without dumping DB Record" + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return false;
			}

		} 
		catch (Exception all) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "validateConditions", "Error in dumping DB record. " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
					+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId(), all);
		}

		// Reached only after an exception, which counts as failure.
		return false;

	}

	public static boolean validateDBConditions()
	{
		NDSysEx.dumpStackTracedebug100Record();
		// Same early true return as validateConditionsAtDiscovery when the context reports itself
		// invalid.
		if(!NDTransactionManager.getContext().isValidContext())
		{
			
			NDSysEx.printSocketStackTrace();
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
			}
			return true;
		}
		if (!Server.InstrumentationBusy)
			return false;

		// A context carried over from an earlier test run is ignored.
		if (NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
		{
			NDSysEx.printSocketStackTrace();
			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping DB Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() 
						+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
			return false;
		}

		//if database query is not enabled then don't append db query metarecord
		if (NDSys.getDumpSqlQuery() <= 0) 
		{
			if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping DB query is not enabled. Hence returning without dumping DB Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() 
						+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
			return false;
		}


		return true;
	}

	public static void appendDBCallOutInfoInSeqBlob(String BackendName, double duration, long id, int type, long startTime, long resourceID) {
		appendDBCallOutInfoInSeqBlob(BackendName, duration, id, type, startTime, resourceID, null);
	}

	// queryParams (encoded parameter values, may be null or empty) goes in a field after resourceID.
	public static void appendDBCallOutInfoInSeqBlob(String BackendName, double duration, long id, int type, long startTime, long resourceID, String queryParams) {

		if (!NDTransactionManager.getContext().isValidContext()) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
			}
			return;
		}
		NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount()+1);
		StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
		// Format: T<seq>:<backendMetaId>:<duration>:<type>:<id or
		// ->:<start>:<resourceId>[:<params>], then :<depth>| or _. For example
		// T15:3:12.5:2:9:420:0_ is query 9 taking 12.5 ms and starting 420 ms into the flowpath.
		sb.append('T');
		sb.append(NDSys.IncreamentAndGetThreadLocalSeqNumber());
		sb.append(':');
		sb.append(NDBackendMonitor.getBackendMetaId(BackendName));
		sb.append(':');
		sb.append(duration);
		sb.append(':');
		sb.append(type);
		sb.append(':');
		// Negative ids are written as '-'.
		if (id >= 0)
			sb.append(id);
		else
			sb.append('-');
		sb.append(':');
		sb.append(startTime);
		sb.append(':');
		sb.append(resourceID);
		if (null != queryParams && queryParams.length() > 0)
			sb.append(':').append(queryParams);

		if (NDSys.isDumpOnlyMethodExitInFP) {
			sb.append(':');
			sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);
			sb.append('|');
		} else {
			sb.append('_');
		}
		NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	}   

	private static String collectHostPortNeo4j(String uRL, char ch) {

		if (ch == 'p') {
			String collectPort[]; 
			collectPort = uRL.split("//");
			String hostport[] = collectPort[1].toString().split(":");
			return hostport[1]; 
		} else if(ch =='h') {
			String collectPort[]; 
			collectPort = uRL.split("//");
			if(collectPort[1].toString().contains(":")){
				String hostport[] = collectPort[1].toString().split(":");
				return hostport[0];
			}	else {
				String hostport[] = collectPort[1].toString().split("/");
				return hostport[0];		
			}
		}
		// Any other selector character yields NA.
		return "NA";
	}
	
	/** 
	 * 
	 * @param BackendName
	 * @param startTime
	 * @param duration
	 * @param id
	 * @param type
	 */
	public static void appendDBCallOutInfoInSeqBlobError(String BackendName, int startTime, double duration, long id, int type) {
		// Delegates with resourceID 0.
		appendDBCallOutInfoInSeqBlobError( BackendName, startTime, duration, id, type, 0 );
	}

	//this Routine is for Error Seq Blob 
	public static void appendDBCallOutInfoInSeqBlobError(String BackendName, int startTime, double duration, long id, int type, long resourceID) {

		if (!NDTransactionManager.getContext().isValidContext()) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
			}
			return;
		}
		NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount()+1);
		StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
		// Like the 'T' record but tagged E, with an extra empty field before resourceID:
		// E<seq>:<backendMetaId>:<duration>:<type>:<id>:<start>::<resourceId>.
		sb.append('E');
		sb.append(NDSys.IncreamentAndGetThreadLocalSeqNumber());
		sb.append(':');
		sb.append(NDBackendMonitor.getBackendMetaId(BackendName));
		sb.append(':');
		sb.append(duration);
		sb.append(':');
		sb.append(type);
		sb.append(':');
		if (id >= 0)
			sb.append(id);
		else
			sb.append('-');
		sb.append(':');
		sb.append(startTime);
		sb.append(':');
		sb.append("");
		sb.append(':');
		sb.append(resourceID);

		if (NDSys.isDumpOnlyMethodExitInFP) {
			sb.append(':');
			sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);
			sb.append('|');
		} else {
			sb.append('_');
		}
		NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	}   

	public static long getStartTime() {
		long startTime = 0;
		// Returns 0 without changing the depth when validation fails.
		if(!validateDBConditions())
			return startTime;

		int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();

		// Only the outermost call gets a real start time. A driver wrapper that calls the real
		// statement raises the depth from 0 to 1 with a time, then from 1 to 2 with 0, and exit
		// hooks ignore a zero start.
		if(dbCallDepth == 0)
			startTime = System.currentTimeMillis();

		// The depth rises on every validated call, so each call must be paired with a
		// handleDepthAtDBCallExit.
		NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);

		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() +
					" NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + 
					" flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

		return startTime;
	}

	public static long getStartTimeForAsyncCalls() {
		long startTime = 0;
		if(!validateDBConditions())
			return startTime;

		int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
		// Unlike getStartTime, this returns a time at every depth, while still incrementing the
		// depth.
		startTime = System.currentTimeMillis();

		NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
		if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() +
					" NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + 
					" flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

		return startTime;
	}

	public static void handleDepthAtDBCallExit() {
		try{
			int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
			// Without a BT object, and with capture outside transactions disabled, the depth is
			// left unchanged.
			if (null == NDTransactionManager.getContext().getBTObj()  && !NDSysEx.isEnableCaptureDataOutsideTxn()) {
				if(NDSys.getBCITrace() > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDepthAtDBCallExit :  BT Object is coming null, so returning" + NDTransactionManager.getContext().isLogCompleteFlowPath() 
							+ " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
				return;
			}

			// The depth is never lowered below 0.
			if( dbCallDepth > 0)
			{
				NDTransactionManager.getContext().setBackendCallDepth(dbCallDepth - 1);
				if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDepthAtDBCallExit called. After decreasing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() +
							" NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + 
							" flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
			}
		}
		catch(Exception all)
		{}
	}

	public static String getDBIPName() {
		return DBIPName;
	}

	public static void setDBIPName( String dBIPName) {
		//If user set DBIPName to some vector, Backendname will be same as this vector value.
		if((null == dBIPName) || "-".equals(dBIPName.trim()) || "NA".equals(dBIPName.trim()) || "".equals(dBIPName.trim()))
			DBIPName = null;
		else
			DBIPName = dBIPName ;
	}	
	public static void exitOnBackendCallExceptionCase() {

		if( NDTransactionManager.getContext().getBackendCallDepth() > 0)
		{
			// Resets the whole chain to depth 0 after an exception, so the next call starts as an
			// outermost call again.
			NDTransactionManager.getContext().setBackendCallDepth(0);
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. NDTransactionManager.getContext().tlBackendCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() +
						" NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
						" seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + 
						" testRunnumber= Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

		}
	}
	public static void handleDBCallOutExceptionCase(Throwable throwableObj) throws Throwable{

		//error raised while handling the callout; rethrown instead of the original on AWS Lambda
		Throwable callOutError = null;
		try
		{
			try 
			{
				// Even on these early returns, the finally block below runs and, outside AWS
				// Lambda mode, rethrows throwableObj.
				if (!NDSys.validateCondition()) 
				{
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
						NDListener.logBCITrace(Server.TestRunIDValue, "", "",
								"handleDBCallOutExceptionCase called. Returning as Validation condition failed.");
					}
					return;
				}

				long startTime = NDTransactionManager.getContext().getTierStartTime();

				if(startTime == 0)
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutExceptionCase called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
								+ ", currentTestRun= " + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

					return;
				}
				// Wall-clock duration in milliseconds, narrowed to int, used for monitoring and
				// for the record.
				int duration = (int) (System.currentTimeMillis() - startTime);

				if(NDTransactionManager.getContext().getTierBackendType() == NDBackendManager.TYPE_BACKEND_CASSANDRA) {
					NDTransactionManager.getContext().setTierBackendName(DB_BACKEND_NAME_CASSANDRA + "_" + NDTransactionManager.getContext().getTierBackendName());
				}
				
				String backendName = NDTransactionManager.getContext().getTierBackendName();

				// An empty name means no database entry hook stored this callout; the log text
				// names Coherence, Cloudant and memcache callouts as such cases.
				if("".equals(backendName))
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutExceptionCase called. Returning as backend name is not set at init time. It means current callout is not as new backend design,"
								+ " new design is not applied to Coherence, cloudant and memecache callouts. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
								+ ", currentTestRun= " + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

					return;
				}
				NDSys.showStackTrace(backendName);
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for DB Callout is " + backendName);


				NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);

				//handling for grouped query count calcuation
				long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
				int relativeStartTimeInSec = (int) relativeStartTime / 1000;
				// Short failing calls still go to the grouped counters, but with the error flag
				// false, unlike saveBackendInfoInThreadLocal.
				if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
				{
					GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj(); //thread local
					String bakndName = NDTransactionManager.getContext().getTierBackendName(); //thread local
					if(null == groupedQueryObj)
					{
						// prepare the head of counters
						int bID = NDBackendMonitor.getBackendMetaId(bakndName);
						int backendtype = NDTransactionManager.getContext().getTierBackendType();
						groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
						NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
						appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), GROUPED_DB_CALL_QUERY_ID, relativeStartTimeInSec,0);
					}
					groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);

				} else {


					appendDBCallOutInfoInSeqBlobError(backendName, relativeStartTimeInSec, duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), 0);
				}

				// Exception details are attached with the backend meta id and the current sequence
				// number.
				NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(backendName), NDTransactionManager.getContext().getSeqNum(), NDTransactionManager.getContext().getTierBackendType(),NDTransactionManager.getContext().getBackendSubType(), true);
				NDSys.clearAllCalloutThreadLocals();
				if(NDSys.getBCITrace() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutExceptionCase", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());

				//Apply delay in outbound connection
				NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(), NDTransactionManager.getContext().getHost());
			} 
			catch (Exception e) 
			{  
				NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleIntegrationPointMonitorExceptionCase", "Ignoring current HTTP Callout, due to exception coming.", e);
			}
		}
		catch (Throwable t)
		{
			callOutError = t;
		}
		finally
		{	
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", " value of AWS_SERVER : " + NDSys.DeployementEnum.AWS_LAMBDA.value);
			// In AWS Lambda mode the original throwable is not rethrown. Only a Throwable raised
			// by this handling itself propagates; that excludes an Exception, which the inner
			// catch absorbs.
			if(NDTransactionManager.getContext().getDeployementMod() == NDSys.DeployementEnum.AWS_LAMBDA.value ) {
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", " value of AWS_SERVER : " + NDSys.DeployementEnum.AWS_LAMBDA.value);
				if(null != callOutError)
					throw callOutError;
				return;
			}
			// In every other mode the application's exception is rethrown unchanged, so this
			// handler does not alter its control flow.
			throw throwableObj;
		}

	}
	/**
	 * Per-thread grouped-query state kept in the context: the backend id it was created for, and
	 * its running counters.
	 */
	static class GroupedQueryCounters {
		//This flag reflects for reseting the backend counter aggregatio in seqBlob
		boolean isFirstTime = true; // For all initial Call
		int backendID = -1;// for appending backend id
		int backendType = -1;// for appending backend type
		GroupedQueryCalloutCounters groupedQueryCallCounters = new GroupedQueryCalloutCounters(); //for storing current Callout counter

		GroupedQueryCounters( int bID, int type)
		{
			backendID = bID;
			backendType = type;
		}
		public boolean isFirstTime() {
			return isFirstTime;
		}
		public void setFirstTime( boolean isFirstTime) {
			this.isFirstTime = isFirstTime;
		}

		public int getBackendID() {
			return backendID;
		}
		public void setBackendID( int backendID) {
			this.backendID = backendID;
		}

		public GroupedQueryCalloutCounters getGroupedQueryCalloutCounterObj() {
			return groupedQueryCallCounters;
		}
		public void setGroupedQueryCalloutCounterObj(GroupedQueryCalloutCounters calloutCounterObj) {
			this.groupedQueryCallCounters = calloutCounterObj;
		}	
		public void fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts(){
			try{
				GroupedQueryCalloutCounters counterObj = null; 

				StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
				try{
					counterObj = getGroupedQueryCalloutCounterObj();
					if(null == counterObj) {
						if(NDSys.bciTraceLevel > 2)
							NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Current thread : " + Thread.currentThread().getId() + " did not execute any calls for Grouped Query");
						return;
					}	
					// A 'G' record is written only when calls were counted since the last flush.
					// The counters are reset after each record, so one flowpath can emit several.
					if( counterObj.totalCounts > 0){ 
							// Format: G<backendID>:2:7:<count>:<min>:<max>:<total>:<errors>, then
							// the suffix. Three calls of 0.5, 1.0 and 2.0 ms give
							// G4:2:7:3:0.5:2.0:3.5:0_.
							sb.append('G');
							sb.append(backendID);
							sb.append(':');
							sb.append(2);
							sb.append(':');
							sb.append(GROUPED_DB_CALL_QUERY_ID);
							sb.append(':');
							// append counts:minDur:maxDur:totalDur for callout counters in the sequence
							sb.append(counterObj.totalCounts);
							sb.append(':');
							sb.append(counterObj.minDur);
							sb.append(':');
							sb.append(counterObj.maxDur);
							sb.append(':');
							sb.append(counterObj.totalDur);
							sb.append(':');
							sb.append(counterObj.errorCounts);
							if (NDSys.isDumpOnlyMethodExitInFP) {
								sb.append(':');
								sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);
								sb.append('|');
							} else {
								sb.append('_');
							} 
							NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
							// Reset the callout counters to 0
							counterObj.resetCounts();
						} else {
							if(NDSys.bciTraceLevel > 2)
								NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Current thread : " + Thread.currentThread().getId() + " has 0 number of calls for Grouped Query ");
						} 
					} catch(Exception e){
						if(NDSys.getEnableBCIErrorlog() > 1)
							NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Exception while getting counters of subType - ID : ", e);
				    } 
				// Set back to true after every flush attempt, whether or not a record was written.
				isFirstTime = true;
			}catch(Exception ex) {
				if(NDSys.getEnableBCIErrorlog() > 1)
					NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Exception while appending Grouped query counters ", ex);
				return;
			}
		}
	}
	static class GroupedQueryCalloutCounters {
		/**
		 * Sentinel extremes, so the first update sets both min and max to that call's duration.
		 */
		double minDur = Double.MAX_VALUE; //min duration
		double maxDur = -Double.MAX_VALUE; //max duration
		double totalDur = 0; // total duration
		int totalCounts = 0; //total count
		int errorCounts = 0; //total error counts

		/**
		 * Restores the sentinels and zeroes the totals; called after each 'G' record.
		 */
		public void resetCounts(){
			minDur = Double.MAX_VALUE;
			maxDur = -Double.MAX_VALUE;
			totalDur = 0;
			totalCounts = 0;
			errorCounts = 0;
		}
		public void updateCounters(double duration) {
			if(duration < minDur)
				minDur = duration;
			if(duration > maxDur)
				maxDur = duration;
			totalCounts++;
			totalDur += duration;
		}

		/**
		 * Updates of 1.5 ms as an error, then 0.4 ms, leave min 0.4, max 1.5, total 1.9, count 2
		 * and errors 1.
		 */
		public void updateCounters(double duration, boolean isErrorCase) {
			if(duration < minDur)
				minDur = duration;
			if(duration > maxDur)
				maxDur = duration;
			totalCounts++;
			if(isErrorCase)
				errorCounts++;
			totalDur += duration;
		}
		public double getMinDur(){
			return minDur;
		}
		public double getMaxDur(){
			return maxDur;
		}
		public double getTotalDur(){
			return totalDur;
		}
		public int getTotalCounts(){
			return totalCounts;
		}
		public int geterrorCounts(){
			return errorCounts;
		}
	}
	public static void handleExitOfGroupedQueryForCurrFlowpath(){
		// Flushes this thread's grouped counters into the blob. A thread that never had a short
		// call has no object and writes nothing.
		GroupedQueryCounters gqcObj = NDTransactionManager.getContext().getGroupedQueryObj();		

		if(null==gqcObj)
			return;
		gqcObj.fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts();
	}
	/**
	 * Value stored for each query in both maps: the id, and the insert time that orders eviction.
	 */
	public static class NDQueryDetails implements Comparable<NDQueryDetails>{
		private long qID;
		private long lastInsertTime;


		public long getqID() {
			return qID;
		}
		public void setqID(long qID) {
			this.qID = qID;
		}
		public long getLastInsertTime() {
			return lastInsertTime;
		}
		public void setLastInsertTime(long lastInsertTime) {
			this.lastInsertTime = lastInsertTime;
		}

		@Override
		public int compareTo(NDQueryDetails other) {
			NDQueryDetails ndNonPreparedDetails = other;
			// Zero insert time, used by reserved entries, sorts after every non-zero time; other
			// entries sort by ascending time. For example, times 50, 0 and 20 sort as 20, 50, 0.
			if(lastInsertTime==0)
			{
				return  (ndNonPreparedDetails.lastInsertTime==0) ? 0 : 1;
			}
			else if(ndNonPreparedDetails.lastInsertTime==0)
			{
				return  -1;
			}
			if (lastInsertTime > ndNonPreparedDetails.lastInsertTime)
				return 1;
			if (lastInsertTime < ndNonPreparedDetails.lastInsertTime)
				return -1;

			return 0;
		}


	}




	/**
	 * This  method will check whether quey detail map size reached a threshold flag, and if yes then delete the older half of the Prepared Queries 
	 * @param map
	 */
	public static void checkAndRemovePreparedQueries(ConcurrentHashMap<String, NDQueryDetails> map)
	{
		NDQueryDetails ndPreparedQueryDetails=null;
		int size = map.size();

		try
		{	
			{
				// Runs only once the map holds at least maxQueryDetailMapSize entries.
				if(maxQueryDetailMapSize<=size && size != 0)
				{  
					// Sorts a snapshot of all entries, oldest first and reserved last, and takes
					// the element at index maxQueryDetailMapSize/2 as the cut-off.
					ArrayList<NDQueryDetails> ndQueryDetailslist= new ArrayList<NDQueryDetails>(preparedQueryIDLookup.values());
					Object [] ndPreparedQuerylist = ndQueryDetailslist.toArray();
					Arrays.sort(ndPreparedQuerylist);					
					ndPreparedQueryDetails = (NDQueryDetails) ndPreparedQuerylist[maxQueryDetailMapSize/2];

                    
					Iterator<Map.Entry<String, NDQueryDetails>> it = preparedQueryIDLookup.entrySet().iterator();
					while (it.hasNext()) 
					{
						Map.Entry<String, NDQueryDetails> me = it.next();
                        
						// Removes entries strictly older than the cut-off, never reserved ones.
						// With a threshold of 10000 and 10000 entries, the cut-off is the 5001st
						// oldest, so about 5000 go, fewer if several share its insert time.
						if(ndPreparedQueryDetails.getLastInsertTime()> me.getValue().getLastInsertTime() && me.getValue().getLastInsertTime()!=0)
						{
							String strKey=  me.getKey();
							preparedQueryIDLookup.remove(strKey);
						}     

					}
				}
			} 
		}

		catch( Exception all)
		{    
			// Errors are logged only at a positive trace level, and eviction is abandoned for this
			// call.
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndremovePreparedQueries called", "Error in prepared queries from the preparedQueryIDLookup Map." + all);

		}//catch

	}     
	
	public static long getSqlID(String sql) {

		// Applies the same upper-casing and escaping as registration so the key matches. It reuses
		// the thread's sqlRecord builder and overwrites whatever it held.
		StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
		sb.setLength(0);
		escapeHTML(sb, sql.toUpperCase());
		String escapeSql = sb.toString();

		return getPreparedQueryID(escapeSql);
	}
	 /**
	  * This  method will check whether quey detail map size reached a threshold flag, and if yes then delete the older half of the Non Prepared Queries 
	  * @param map
	  */
	public static void checkAndRemoveNonPreparedQueries(ConcurrentHashMap<String, NDQueryDetails> map)
	{
		NDQueryDetails ndNonPreparedQueryDetails=null;
		int size = map.size();

		try
		{	
			// Same cut-off eviction as checkAndRemovePreparedQueries, applied to the non-prepared
			// map.
			if(maxQueryDetailMapSize<=size && size != 0)
			{  
				ArrayList<NDQueryDetails> ndQueryDetailslist= new ArrayList<NDQueryDetails>(nonPreparedQueryIDLookup.values());
				Object [] ndPreparedQuerylist = ndQueryDetailslist.toArray();
				Arrays.sort(ndPreparedQuerylist);					
				ndNonPreparedQueryDetails = (NDQueryDetails) ndPreparedQuerylist[maxQueryDetailMapSize/2];

 				Iterator<Map.Entry<String, NDQueryDetails>> it = nonPreparedQueryIDLookup.entrySet().iterator();
				
				while (it.hasNext()) 
				{
					Map.Entry<String, NDQueryDetails> me = it.next();

                 	if(ndNonPreparedQueryDetails.getLastInsertTime()> me.getValue().getLastInsertTime()  && me.getValue().getLastInsertTime()!=0)
					{
						String strKey = me.getKey();
						nonPreparedQueryIDLookup.remove(strKey);
					}     

				}
			}
		}

		catch( Exception all)
		{    
			if(NDSys.bciTraceLevel > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndremoveNonPreparedQueries called", "Error in  non prepared queries from the preparedQueryIDLookup Map." + all);

		}//catch

	}     //end checkAndRemoveNonPreparedQueries
}
