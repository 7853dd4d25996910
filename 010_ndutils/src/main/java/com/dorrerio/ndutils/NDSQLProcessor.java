/*
 * Maps SQL and other query texts to numeric IDs and records timed database callouts into each
 * thread's flowpath sequence blob. A query text is uppercased, escaped and looked up in a prepared
 * or a non-prepared concurrent map; on first sight it gets the next shared ID and a
 * comma-separated meta record is dispatched. Entry methods park start time, backend name, type and
 * ID in NDSys thread-locals, gated by a per-thread depth counter that getStartTime raises and
 * handleDepthAtDBCallExit lowers. Exit methods turn that state into a T record, or into grouped
 * counters when the call beats a threshold, and the exception path writes an E record and
 * rethrows.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDSQLProcessor {

  /**
   * Read when the class loads, as the initial capacity of both lookup maps, and later by the two
   * eviction helpers as the size at which eviction starts. Setting it through
   * setMaxQueryDetailMapSize after the maps exist changes only the eviction threshold, not their
   * capacity.
   */
  public static int maxQueryDetailMapSize = 1000000;//To check total no of query in map.
  
  /**
   * Key is the uppercased, escaped query text; value holds its ID and insert time.
   * checkAndProcessPreparedQuery adds entries while holding this map's monitor, and the lookup
   * helpers read without locking, relying on ConcurrentHashMap for visibility. A text seen through
   * both prepared and non-prepared paths gets a separate ID in each map.
   */
  public static ConcurrentHashMap<String, NDQueryDetails> preparedQueryIDLookup = new ConcurrentHashMap<String, NDQueryDetails>(maxQueryDetailMapSize);
  /**
   * Non-prepared counterpart of preparedQueryIDLookup, filled by checkAndProcessNonPreparedQuery
   * under its own monitor. The Cassandra lookups consult the prepared map first and fall back to
   * this one, so a text present in both maps resolves to its prepared ID there.
   */
  public static ConcurrentHashMap<String, NDQueryDetails> nonPreparedQueryIDLookup = new ConcurrentHashMap<String, NDQueryDetails>(maxQueryDetailMapSize);

  /**
   * Written as the first comma-separated field of every prepared-query meta record, both by
   * dumpDBMetaRecord and by dumpCachedPreparedQueries; the setter affects only records written
   * afterwards.
   */
  public static int preparedQueryRecordID = 22;
  /**
   * Same role as preparedQueryRecordID, for meta records of non-prepared queries.
   */
  public static int nonPreparedQueryRecordID = 23;

  /**
   * Shared by both maps, so a generated ID is unique across prepared and non-prepared texts.
   * generateNextSqlQueryID pre-increments, so from 7 the first new query gets 8, leaving IDs 1 to
   * 7 for the fixed entries declared below.
   */
  private static long sqlQueryID = 7; //IDs up to 7 are reserved for default queries
  
  /**
   * Backend name used alone when neither DBIPName nor a connection is available, and as the prefix
   * of "JDBC_" plus the postfix built from connection metadata.
   */
  private static final String DB_BACKEND_NAME = "JDBC";//Name of backend This is Default for Each DB Case
  public static final String DB_BACKEND_NAME_NEO4J = "NEO4J";
  public static final String DB_BACKEND_NAME_CASSANDRA = "CASSANDRA";
  
  public static final byte NEW_LINE_CHAR = 10;
  
  private static final String UNKNOWN_QUERY = "Unknown";

  /**
   * Set at the end of dumpDefaultQueryRecords. validateConditionsAtDiscovery and
   * dumpXATransactionRecord test it, so the fixed entries and their meta records are produced
   * lazily on the first database event rather than when the class loads.
   */
  private static boolean isDefaultQueryRecordsDumped = false;
  
  /**
   * IDs 1 to 7 are registered by dumpDefaultQueryRecords with insert time 0. IDs 1 and 2 are used
   * when an entry or exit method has no query text or no cached match for Cassandra, 3 to 6 are
   * passed by XA callers into dumpXATransactionRecord, and 7 is written into every grouped record.
   */
  private static final long UNKNOWN_PREPARED_QUERY_ID = 1; //Query ID for unknown prepared queries.
  private static final long UNKNOWN_NON_PREPARED_QUERY_ID = 2; //Query ID for unknown non prepared queries.
  public static final long XA_TRANSACTION_START_QUERY_ID = 3; //Start of Xa Transaction
  public static final long XA_TRANSACTION_END_QUERY_ID = 4; //End of Xa Transaction
  public static final long XA_TRANSACTION_COMMIT_QUERY_ID = 5; //Commit of Xa Transaction
  public static final long XA_TRANSACTION_ROLLBACK_QUERY_ID = 6; //RollBack of Xa Transaction
  public static final long GROUPED_DB_CALL_QUERY_ID = 7; //Grouped fast DB calls
  
  private static final String queryStrXAStart = "XA TRANSACTION START";
  private static final String queryStrXACommit = "XA TRANSACTION COMMIT";
  private static final String queryStrXAEnd = "XA TRANSACTION END";
  private static final String queryStrXARollback = "XA TRANSACTION ROLLBACK";

  /**
   * Registered under GROUPED_DB_CALL_QUERY_ID in both maps, so the meta text for ID 7 exists under
   * either record type. It contains no comma, quote or newline, so it is stored without escaping.
   */
  private static final String queryGroupedDBCall = "FAST QUERIES - Execution time is less than configured threshold time";
  /**
   * Configured backend name; when non-null it replaces any name derived from connection metadata
   * in every JDBC naming path. setDBIPName stores null for blank, "-" or "NA" input, which turns
   * per-call derivation back on.
   */
  private static String DBIPName = null;
  /**
   * When true, dumpNonPreparedSQLQueryForCassandraEntry replaces every Cassandra query with one
   * fixed text, so all such calls share one ID and one meta record.
   */
  private static boolean dumpDefaultCassandraQuery = false;
  
  public static boolean enableCheckResourceURL = false;
  
  /**
   * Accepts only an integer: "1" sets the flag, any other integer such as "0" or "2" clears it,
   * and non-numeric input is logged with the flag left as it was.
   */
  public static void parseAndSetProcessResourceUrl(String value) {
    try {
      enableCheckResourceURL = (Integer.parseInt(value) == 1)?true:false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetProcessResourceUrl| Unable to set parseAndSetProcessResourceUrl mode. Passed value by user : " + value);
    }
  }
  
  /**
   * To set the max query detail map size in case of prepared and nonprepared query details.
   * @param maxQuerydetailMapSize 
   */
  public static void setMaxQueryDetailMapSize(String maxQuerydetailMapSize) {
    try {
      // A non-numeric value throws NumberFormatException, which is logged, and the previous
      // threshold stays in force; numeric values are stored without any range check.
      int value = Integer.parseInt(maxQuerydetailMapSize);
      NDSQLProcessor.maxQueryDetailMapSize = value;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setMaxQueryDetailMapSize", "Error in setting size of Query detail map size ", e);
    }
  }
  
  public static void parseAndSetDefaultCassandraQueryCapturing(String value) {
    try {
      // Any positive integer enables default capture and zero or a negative value disables it, so
      // "3" enables and "-1" disables. Unparseable input is logged and also disables it, which
      // makes the Cassandra entry keep the real query texts.
      int param = Integer.parseInt(value);
      if (param > 0) {
        dumpDefaultCassandraQuery = true;
      } else {
        dumpDefaultCassandraQuery = false;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetDefaultCassandraQueryCapturing | Unable to set parseAndSetDefaultCassandraQueryCapturing mode. Passed value by user : " + value);
      dumpDefaultCassandraQuery = false;
    }
  }
  
  public static String getCassandraBatchQuery(){
    return "EXECUTE BATCH";
  }
  
  public static boolean isDumpDefaultCassandraQuery(){
    return dumpDefaultCassandraQuery;
  }

  /**
   * Per-thread aggregate for callouts whose duration is below ndSQLSettings.groupedQueryThreshold.
   * It starts null; the first fast call on a thread creates it and appends a one-off 'g' record,
   * later fast calls only update its counters, and handleExitOfGroupedQueryForCurrFlowpath flushes
   * the totals as a 'G' record.
   */
  public static ThreadLocal<GroupedQueryCounters> tlGroupedQueryObj = new ThreadLocal<GroupedQueryCounters>() {
    protected GroupedQueryCounters initialValue() {
      return null;
    }
  };
  /**
   * Cassandra host text for the current thread, set by saveCassandraCalloutAddressInTL and used by
   * both handleDBCallOutCaseForCassandra overloads as the backend name, with null falling back to
   * "CASSANDRA". Both Cassandra exit methods remove it once the callout is recorded.
   */
  public static ThreadLocal<String> tlCassandraAdd = new ThreadLocal<String>() {
    protected String initialValue() {
      return null;
    }
  };
  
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
   * Returns the ID for an escaped query text, assigning a new one the first time the text is seen.
   * A lock-free get serves the common case of a known text; on a miss the method locks the map and
   * looks again, so two threads racing on the same new text end up with one ID and one meta
   * record. With a fresh counter, "SELECT 1" gets 8 and a second call returns 8 from the fast
   * path.
   */
  public static long checkAndProcessPreparedQuery(String queryStr) {
    NDQueryDetails ndPreparedQueryDetails = NDSQLProcessor.preparedQueryIDLookup.get(queryStr);
    long sqlId = 7; //Fetching SQL Id - starting with 7.
    if (null != ndPreparedQueryDetails) {
      return ndPreparedQueryDetails.getqID();
    }

    // The second lookup under the monitor is what keeps assignment unique: another thread may have
    // inserted the same text between the first get and acquiring the lock.
    synchronized (NDSQLProcessor.preparedQueryIDLookup) {
      // check again
      ndPreparedQueryDetails = NDSQLProcessor.preparedQueryIDLookup.get(queryStr);
      if (null != ndPreparedQueryDetails) {
        return ndPreparedQueryDetails.getqID();
      }
        
      ndPreparedQueryDetails = new NDQueryDetails();
      // generateNextSqlQueryID locks the class, not this map, so the non-prepared path can draw
      // from the same sequence at the same time without either getting a duplicate value.
      sqlId = NDSQLProcessor.generateNextSqlQueryID(); // Fetching SQL id
      // this is first time this query is coming so generate new sqlid
      
      ndPreparedQueryDetails.setqID(sqlId);

      // Insert time in server-epoch milliseconds; the eviction helpers sort by it, while the fixed
      // entries use 0 so that eviction passes over them.
      long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime; //using server epoch time
      ndPreparedQueryDetails.setLastInsertTime(lastInsertTime);
      // Eviction runs before the put, so the entry being added cannot be removed by this pass.
      checkAndRemovePreparedQueries(preparedQueryIDLookup);
      
      // The meta record is written before the put: a thread whose lock-free get misses blocks on
      // the monitor until the put is done, so no caller can obtain this ID before its record has
      // been dispatched.
      dumpDBMetaRecord(sqlId, queryStr, NDSQLProcessor.preparedQueryRecordID);

      NDSQLProcessor.preparedQueryIDLookup.put(queryStr, ndPreparedQueryDetails);

      return sqlId;
    }
  }

  /**
   * Non-prepared twin of checkAndProcessPreparedQuery: the same double-checked lookup under this
   * map's monitor, the shared ID sequence, eviction before insert and the meta record before the
   * put, with nonPreparedQueryRecordID as the record type.
   */
  public static long checkAndProcessNonPreparedQuery(String queryStr) {
    NDQueryDetails ndNonPreparedQueryDetails = NDSQLProcessor.nonPreparedQueryIDLookup.get(queryStr);
    long sqlId = 7; //Fetching SQL Id - starting with 7.
    if (null != ndNonPreparedQueryDetails) {
      return ndNonPreparedQueryDetails.getqID();
    }

    synchronized (NDSQLProcessor.nonPreparedQueryIDLookup) {
      // check again
      ndNonPreparedQueryDetails = NDSQLProcessor.nonPreparedQueryIDLookup.get(queryStr);
      if (null != ndNonPreparedQueryDetails) {
        return ndNonPreparedQueryDetails.getqID();
      }
        
      ndNonPreparedQueryDetails = new NDQueryDetails();
      sqlId = NDSQLProcessor.generateNextSqlQueryID(); // Fetching SQL id
      ndNonPreparedQueryDetails.setqID(sqlId);

      long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime; //using server epoch time
      ndNonPreparedQueryDetails.setLastInsertTime(lastInsertTime);
      checkAndRemoveNonPreparedQueries(nonPreparedQueryIDLookup);
      
      dumpDBMetaRecord(sqlId, queryStr, NDSQLProcessor.nonPreparedQueryRecordID);

      NDSQLProcessor.nonPreparedQueryIDLookup.put(queryStr, ndNonPreparedQueryDetails);

      return sqlId;
    }
  }

  /**
   * Returns the cached ID or -1 without registering anything; exit-time methods use the -1 to skip
   * callouts whose text was never seen by a discovery method.
   */
  private static long getNonPreparedQueryID(String queryStr) {
    if (NDSQLProcessor.nonPreparedQueryIDLookup.containsKey(queryStr)) {
      return NDSQLProcessor.nonPreparedQueryIDLookup.get(queryStr).getqID();
    }
    return -1;
  }
  
  /**
   * Prepared-map lookup with the same -1 convention; getSqlID and the delegate and older prepared
   * paths call it with text already escaped.
   */
  private static long getPreparedQueryID(String queryStr) {
    if (NDSQLProcessor.preparedQueryIDLookup.containsKey(queryStr)) {
      return NDSQLProcessor.preparedQueryIDLookup.get(queryStr).getqID();
    }
    return -1;
  }
  
  /**
   * Writes one meta record per cached prepared entry through NDSys.dumpRecMetaData with "0" in the
   * second field, so ID 8 for SELECT 1 becomes "22,0,8,SELECT 1". The ConcurrentHashMap iterator
   * is weakly consistent: texts added during the loop may or may not be included, and no
   * concurrent-modification exception is raised.
   */
  public static void dumpCachedPreparedQueries(){
    Iterator<Map.Entry<String, NDQueryDetails>> itr = preparedQueryIDLookup.entrySet().iterator();
    while(itr.hasNext()){
      Map.Entry<String, NDQueryDetails> entry = itr.next() ;
      String query = entry.getKey();
      long qID = entry.getValue().getqID();
      NDSys.dumpRecMetaData(NDSQLProcessor.preparedQueryRecordID + "," + "0," + qID + "," + query );
    }
    
  }
  /**
   * Non-prepared counterpart of dumpCachedPreparedQueries, writing nonPreparedQueryRecordID as the
   * first field.
   */
  public static void dumpCachedNonPreparedQueries(){
    Iterator<Map.Entry<String, NDQueryDetails>> itr = nonPreparedQueryIDLookup.entrySet().iterator();
    while(itr.hasNext()){
      Map.Entry<String, NDQueryDetails> entry = itr.next() ;
      String query = entry.getKey();
      long qID = entry.getValue().getqID();
      NDSys.dumpRecMetaData(NDSQLProcessor.nonPreparedQueryRecordID + "," + "0," + qID + "," + query );
    }
    
  }

  public static long getSqlQueryID() {
    return sqlQueryID;
  }

  /**
   * Synchronized on the class, so callers holding either map's monitor never receive the same
   * value; the pre-increment means the returned value is the new counter.
   */
  public static synchronized long generateNextSqlQueryID() {
    return ++sqlQueryID;
  }

  public static void setSqlQueryID(long queryID) {
    sqlQueryID = queryID;
  }
  
  /**
   * Returns the counter to the reserved ceiling, so the next generated ID is 8 again.
   */
  public static void resetSqlQueryID() {
    sqlQueryID = 7; //IDs up to 7 are reserved for default queries
  }
  
  /**
   * Per-thread scratch buffer shared by every escape step in this class. Each user calls
   * setLength(0) before escaping and copies the text out with toString, so later clears only
   * discard scratch; the 16384 capacity just sizes the first allocation, since a StringBuilder
   * grows past it.
   */
  public static ThreadLocal<StringBuilder> sqlRecord = new ThreadLocal<StringBuilder>() {
    protected StringBuilder initialValue() {
      return new StringBuilder(16384);
    }
  };
  
  /**
   * Fixed 16384-byte per-thread buffer for dumpDBMetaRecord. Unlike the StringBuilder it cannot
   * grow, so a record longer than 16384 bytes fails with an index exception that dumpDBMetaRecord
   * catches and logs, and that record is not dispatched.
   */
  static ThreadLocal<byte[]> byteArray = new ThreadLocal<byte[]>() {
    protected byte[] initialValue() {
      return new byte[16384];
    }
  };
  
  /**
   * Appends msgData to sb with quote, backslash, comma and newline replaced by numeric character
   * entities. Commas separate meta-record fields and newline ends a record, so an unescaped query
   * would corrupt the record layout. Example: "a,b\n" becomes "a&#044;b&#010;". Callers uppercase
   * the text first, so map keys match regardless of letter case.
   */
  public static void escapeHTML(StringBuilder sb, String msgData) {
    int n = msgData.length();
    for (int i = 0; i < n; i++) {
      char c = msgData.charAt(i);
      switch (c) {
        case '\'': sb.append("&#039;"); break;
        case '\"': sb.append("&#034;"); break;
        case '\\': sb.append("&#092;"); break;
        case ',' : sb.append("&#044;"); break;
        case '\n': sb.append("&#010;"); break;
        default  : sb.append(c); break;
      }
    }
  }
  
  /**
   * Registers the query as prepared without the reflective field update, since sqlt is null, then
   * hands over to the older millisecond path, which lowers the depth and writes the T record at
   * once. Registration comes first so that getPreparedQueryID inside the older path finds the text
   * instead of returning -1.
   */
  public static void dumpPreparedDBCallOutRecordForOracle(long startTime, String originalQuery, Connection sqlConnObj) {
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForOracle called. originalQuery: " + originalQuery);
    dumpPreparedSQLQuery(null, originalQuery, false);
    dumpPreparedDBCallOutRecord(startTime, originalQuery, sqlConnObj);
  }
  
  /**
   * Same registration-then-entry order for Neo4j over BOLT: the text goes into the prepared map so
   * that dumpDBCallOutNeo4jRecordForEntry, which looks only there through getSqlID, can resolve
   * it. Failures are logged only when NDSys.bciTraceLevel is above 0.
   */
  public static void dumpDBCallOutRecordForNeo4jBOLT(long startTime, long startTimeInNano, String sql, Connection sqlConnObj){
    try{
      
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForNeo4jDB called. Query: " + sql);
    dumpPreparedSQLQuery(null, sql, false);
    dumpDBCallOutNeo4jRecordForEntry(startTime, startTimeInNano, sql, sqlConnObj);
    } catch(Exception e){
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception  while dumping DB callOut record for neo4j BOLT " + sqlConnObj);
    }
  }
  
   /**
    * HTTP variant: the text is registered as non-prepared and the backend name comes from the
    * request URL rather than connection metadata. dumpNonPreparedNeo4jQueryEntry registers it
    * again, which only finds the existing entry.
    */
   public static void dumpDBCallOutRecordForNeo4jHTTP(long startTime, long startTimeInNano, String url, String sql){
    try{
      
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDBCallOutRecordForNeo4jDB called. Query: " + sql);
    dumpNonPreparedSQLQuery(sql);
    dumpNonPreparedNeo4jQueryEntry(startTime, startTimeInNano, sql, url);
    } catch(Exception e){
      if (NDSys.bciTraceLevel > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception  while dumping DB callOut record for neo4j HTTP ");
    }
  }
  
  /**
   * Public entry used when the caller holds the statement object; it also copies the raw SQL into
   * that object's public ndPreparedQuery field.
   */
  public static void dumpPreparedSQLQuery(Object sqlt, String sql) {
    dumpPreparedSQLQuery(sqlt, sql, true);
  }

  /**
   * Gate order: instrumentation and null check, filter list, then escaping, the optional field
   * update and registration. A filtered or null query never reaches the maps, so later exit
   * lookups for it return -1 and nothing is recorded.
   */
  private static void dumpPreparedSQLQuery(Object sqlt, String sql, boolean isNDQueryFetched) {
    if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
      return;
    
    // The filter is checked against the raw text as passed, before uppercasing and escaping, so
    // filter entries must match the caller's original case and unescaped characters.
    if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(sql)) {
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared SQL query filtered. Query = " + sql);
      return;
    }
   
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed Prepared Query : " + sql);
    //id:sql
    StringBuilder sb = sqlRecord.get();
    sb.setLength(0);
    escapeHTML(sb, sql.toUpperCase());
    String escapeSql = sb.toString();
    // getField sees only public fields, including inherited ones. If the statement class has no
    // public ndPreparedQuery field, or sqlt is null, the exception is logged and the method
    // returns before registration, so that query gets no ID.
    if(isNDQueryFetched){// this is done to set original query
      try{
        Field field = sqlt.getClass().getField("ndPreparedQuery");
        field.setAccessible(true);
        field.set(sqlt, sql);
      }catch(Exception e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedSQLQuery", "Error in setting field in class.", e);
        return;
      }
    }
    
    long id = checkAndProcessPreparedQuery(escapeSql);
    if(-1== id) {
      sb.setLength(0);
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current PreparedSQLQuery : " + sql + " is already present inside cachedList.");
      return;
    }
    
    sb.setLength(0); // To remove the escapeSql added earlier
  }
  
  // This method is added for Cassandra
  public static void dumpNonPreparedSQLQueryForCassandraEntry(long startTime, long startTimeInNano, String sql) {
    // Cassandra entry for a non-prepared statement: validates, requires the outermost call,
    // applies the filter, registers the text and then parks start time and ID through
    // saveCassandraThreadlocals. The backend name is supplied afterwards by
    // saveCassandraCalloutAddressInTL once the host is known.
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      // getStartTime raised the depth to 1 for the outermost call; a nested driver call sees 2 or
      // more and returns here, so one callout is recorded per outer query.
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;
      if(NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);
        return;
      }
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query for Cassandra: " + sql);
      //id:sql
      if(isDumpDefaultCassandraQuery()){ //For Cassandra, if only enable CASSANDRA_Default.We are replacing all Queries with default queries "CASSANDRA QUERY".
        sql = "CASSANDRA QUERY";
      }
     
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      escapeHTML(sb, sql.toUpperCase());
      String escapeSql = sb.toString();
      
      long id = checkAndProcessNonPreparedQuery(escapeSql);
      // Called whether or not the text was already cached, since timing state belongs to each call
      // while registration happens once per text.
      saveCassandraThreadlocals(escapeSql, startTime,startTimeInNano);
      if(-1 == id) {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Dumping meta record for NonPreparedQuery : " +  sb.toString() + " because already this is cached.");
        return;
      }
      
      sb.setLength(0); // To remove the escapeSql added earlier
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandra", "Error in dumping SQLString : " + sql, e);
    }
  }
 
  /**
   * Parks the start of a Cassandra callout in NDSys thread-locals. The ID is looked up in the
   * prepared map first, then the non-prepared map, defaulting to 2. If another callout is still
   * parked it is recorded as failed and the thread-locals are cleared first; then start time, nano
   * start, ID and type 9 are stored.
   */
  public static void saveCassandraThreadlocals(String escapeSql,long startTime,long startTimeInNano) {
    long sqlID = UNKNOWN_NON_PREPARED_QUERY_ID;
    if(preparedQueryIDLookup.containsKey(escapeSql)) {
      sqlID = preparedQueryIDLookup.get(escapeSql).getqID();
    } else if (nonPreparedQueryIDLookup.containsKey(escapeSql)) {
      sqlID = nonPreparedQueryIDLookup.get(escapeSql).getqID();
    }
    // A parked callout is one with a non-empty name and a non-zero start time; it is closed out
    // here because the new values below overwrite the same thread-locals.
    if (!"".equals(NDSys.tlTierBackendName.get()) && null != NDSys.tlTierBackendName.get() && 0 != NDSys.tlTierStartTime.get()) {//active backend call is there ?
     try{
    // Nanoseconds are truncated to whole microseconds and expressed in milliseconds with three
    // decimals: 2,345,678 ns gives 2345.678, truncated to 2345, then 2.345 ms.
    double duration = (System.nanoTime() - NDSys.tlTierStartTimeInNano.get());
    duration = (long) (duration / 1000.0);
    duration /= 1000.0;
    
    // The HTTP-callout flag selects per-thread counters for Coherence and Cloudant, and
    // appendBackendCallOutInfoIn2RecordError for other HTTP backends, instead of the database
    // records written in the else branch.
    if (NDSys.isHttpCallOut.get()) {//dump as http backend
      if (NDSys.tlTierBackendName.get().equalsIgnoreCase("Coherence")) {
        final ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
        // The first such close-out on the thread's Coherence counters also calls
        // handleStartOfCohCallForCurrFlowpath, and clearing isFirstTime stops that call from
        // repeating while the flag stays false; the parked subtype selects the counter slot.
        if (cbdObj.isFirstTime) {
          cbdObj.isFirstTime = false;
          NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
        }
        cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
      } else if (NDSys.tlTierBackendName.get().equalsIgnoreCase("NoSQLDB_Cloudant")) {
        final ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
        // Same first-time handling as the Coherence branch, on the Cloudant counter object.
        if (cbdObj.isFirstTime) {
          cbdObj.isFirstTime = false;
          NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
        }
        cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
      } else {

        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout " + NDSys.tlTierBackendName.get());
        }
        // false here is the same flag the exception path passes for a failed call; the record then
        // goes through appendBackendCallOutInfoIn2RecordError with the stored start time and URL.
        NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, false);
        NDSys.appendBackendCallOutInfoIn2RecordError(NDSys.tlTierBackendName.get(), duration, NDSys.tlTierBackendType.get(), -1, NDSys.tlTierStartTime.get(), 0, NDSys.tlTierBackendURL.get());
      }
    } else {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDSys.tlTierBackendName.get());
      }
      NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, false);
      // Start time relative to the flowpath: stored wall time minus the server epoch offset minus
      // the flowpath's start, in ms. The cast applies before the division, so the long is narrowed
      // to int first; 12,500 ms gives 12 seconds.
      long relativeStartTime = (NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;
      // Cassandra names are parked as the bare host and get the "CASSANDRA_" prefix only when
      // recorded, here and in the exit and exception paths.
      if(NDSys.tlTierBackendType.get() == 9){
        NDSys.tlTierBackendName.set(NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA+"_"+NDSys.tlTierBackendName.get());
      }
     
        // Calls faster than the threshold are folded into the thread's grouped counters instead of
        // getting their own record; the first one creates the counters and writes the 'g' record,
        // and passing true adds the call to errorCounts.
        if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration){//update groupedQueryCounterObj
          GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
          String bakndName = NDSys.tlTierBackendName.get();
          if(null == groupedQueryObj){
            int bID = NDBackendMonitor.getBackendMetaId(bakndName);
            int backendtype = NDSys.tlTierBackendType.get();
            groupedQueryObj = new GroupedQueryCounters(bID,backendtype);
            tlGroupedQueryObj.set(groupedQueryObj);
            appendGroupedQueryRecordAtFirstTime(bID,duration,NDSys.tlTierBackendType.get(),GROUPED_DB_CALL_QUERY_ID,relativeStartTimeInSec,0);
          }
          groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration,true);
        }else{
        // Slower calls get their own E record; this method takes the relative start before the
        // duration, unlike appendDBCallOutInfoInSeqBlob.
        appendDBCallOutInfoInSeqBlobError(NDSys.tlTierBackendName.get(), relativeStartTimeInSec, duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), 0);
        }
    }
  
     NDSys.clearAllCalloutThreadLocals();
     }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime." , e);
     }
    }
    // Stored whether or not a stale callout was closed above. The name is not set here;
    // handleDBCallOutCaseForCassandra sets it when the host arrives, and the Cassandra exit reads
    // it back.
    NDSys.tlTierStartTime.set(startTime);
    NDSys.tlTierStartTimeInNano.set(startTimeInNano);
    NDSys.tlBackendSubType.set(sqlID);
    NDSys.tlTierBackendType.set(9);
  }
    public static void dumpConnectionDBCallOutRecord(Connection sqlConnObj, long startTime,long startTimeInNano) {
    try {
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      // The depth is lowered first and recording continues only at 0, so a connection obtained
      // inside another instrumented call is not recorded on its own.
      handleDepthAtDBCallExit();
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 0)
        return;
      
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpConnectionDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
    
      DatabaseMetaData dbmdObj = sqlConnObj.getMetaData();
      String sql = "CONNECTION url=" + dbmdObj.getURL() + ";user id=" + dbmdObj.getUserName() + ";max connection size=" + dbmdObj.getMaxConnections();
      
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      NDSQLProcessor.escapeHTML(sb, sql.toUpperCase());
      
      String escapeSql = sb.toString();
      long id = NDSQLProcessor.checkAndProcessPreparedQuery(escapeSql);
      
      if(-1 != id) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current PreparedSQLQuery : " + sql + " is already present inside cachedList.");
        // Writes the meta record for the connection text through dumpDBMetaRecord with the
        // prepared record type.
        NDSQLProcessor.dumpDBMetaRecord(id, escapeSql, NDSQLProcessor.preparedQueryRecordID);
        sb.setLength(0); // To clear the escapeSql added earlier
      }
      String backendName = "";
      // The name comes from DBIPName when configured, otherwise from the connection's metadata, or
      // the bare "JDBC" name without a connection.
      if(NDBackendManager.isBackendMonitorEnabled()) {
          if(null != sqlConnObj) 
              backendName = getBackendNameForConnectionCallOutCase(sqlConnObj,startTime);
          else
              backendName = getBackendNameForConnectionCallOutCase(startTime);
      }
      dumpConnectionDBCallOutRecordForExit(startTime,startTimeInNano,id,backendName);
    
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpConnectionDBCallOutRecord", "Error in dumping Db call out record.", e);
    }
  }
  
   /**
    * Records a connection callout: duration from the nano start, monitoring data passed true, then
    * either a grouped update or a T record carrying the connection's query ID. Type 2 is fixed in
    * this method rather than read from a thread-local, since this path parks nothing.
    */
   public static void dumpConnectionDBCallOutRecordForExit(long startTime,long startTimeInNano,long sqlID,String backendName) {
    try {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
      }
      double duration = (System.nanoTime() - startTimeInNano);
      duration = (long) (duration / 1000.0);
      duration /= 1000.0;
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
      long relativeStartTime =  (startTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;
    // Fast connection calls go to the grouped counters with false, so they add to totals but not
    // to errorCounts.
    if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration){
          GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
            if(null == groupedQueryObj){
            int bID = NDBackendMonitor.getBackendMetaId(backendName);
            int backendtype = 2;
            groupedQueryObj = new GroupedQueryCounters(bID,backendtype);
            tlGroupedQueryObj.set(groupedQueryObj);
            appendGroupedQueryRecordAtFirstTime(bID,duration,backendtype,GROUPED_DB_CALL_QUERY_ID,relativeStartTimeInSec,0);
          }
         groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
        }else{
     appendDBCallOutInfoInSeqBlob(backendName, duration, sqlID, 2, relativeStartTimeInSec, 0);
     }
    }
    catch(Exception e){
    NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpConnectionDBCallOutRecordForExit", "Error in dumping Db call out record.", e);
    }
  }
   /**
    * Connection-less naming: DBIPName if configured, otherwise the bare "JDBC" name; the startTime
    * parameter is not read.
    */
   private static String getBackendNameForConnectionCallOutCase(long startTime) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
      }
      String backendName = DBIPName;
      try {
         if(null == backendName){
          backendName = DB_BACKEND_NAME;
          NDSys.showStackTrace(DB_BACKEND_NAME);
        } 
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
      }
        return backendName;
   }
   
   /**
    * Builds a connection's backend name: DBIPName when configured, otherwise "JDBC_" plus the
    * postfix NDBackendManager builds from an array holding URL, parsed host and port, product name
    * and version, driver name and version, and user in slots 0 to 7. A SQLRecoverableException is
    * caught without logging and leaves the result null.
    */
   private static String getBackendNameForConnectionCallOutCase(Connection sqlConnObj,long startTime) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
      }
      String backendName = DBIPName;
      try {
        if(backendName == null){
          String jdbcCalloutProp[] = new String[10];
          DatabaseMetaData dbmdObj = sqlConnObj.getMetaData();
          jdbcCalloutProp[0] = dbmdObj.getURL();
          jdbcCalloutProp[1] = collectHostFromURL(jdbcCalloutProp[0]);
          jdbcCalloutProp[2] = collectPortFromURL(jdbcCalloutProp[0]); //port from the url.
          jdbcCalloutProp[3] = dbmdObj.getDatabaseProductName();
          jdbcCalloutProp[4] = dbmdObj.getDatabaseProductVersion();
          jdbcCalloutProp[5] = dbmdObj.getDriverName();
          jdbcCalloutProp[6] = dbmdObj.getDriverVersion();
          jdbcCalloutProp[7] = dbmdObj.getUserName();
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + jdbcCalloutProp[0] + " Host:" + jdbcCalloutProp[1] + " Port: " + jdbcCalloutProp[2] + " ProductName: " + jdbcCalloutProp[3] + " ProductVersion: " + jdbcCalloutProp[4] + " DriverName: " + jdbcCalloutProp[5] + " DriverVersion: " + jdbcCalloutProp[6] + " DataBaseUser: " + jdbcCalloutProp[7]);
          }
          NDSys.showStackTrace(jdbcCalloutProp[0]);
          backendName = DB_BACKEND_NAME+"_" + NDBackendManager.generateVectorPOSTFIXForDBCallout(jdbcCalloutProp);
        }
      } catch (SQLRecoverableException sre) { 
      }
      catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
      }
      return backendName;
   }
   
   /**
    * Prepared-statement registration for Cassandra: the same validation, filter and escaping as
    * dumpPreparedSQLQuery, but no reflective field update, and every exception is caught and
    * logged here.
    */
   public static void dumpPreparedSQLQueryForCassandra(Object sqlt, String sql) {
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      if(NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(sql)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared SQL query filtered. Query = " + sql);
        return;
      }
   
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed Prepared Query : " + sql);
      //id:sql
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      escapeHTML(sb, sql.toUpperCase());
      String escapeSql = sb.toString();
      checkAndProcessPreparedQuery(escapeSql);
      sb.setLength(0); // To remove the escapeSql added earlier
     }  catch(Exception e)  {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedSQLQueryForCassandra", "Error in dumping prepared metarecord for Cassandra.", e);
    }
   }
  
  /**
   * Registers a plain statement's text in the non-prepared map once per distinct text; it records
   * no timing, and the exit methods later find the ID through the same escaped text.
   */
  public static void dumpNonPreparedSQLQuery(String sql) {
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;

      if(NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);
        return;
      }
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
      //id:sql
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      escapeHTML(sb, sql.toUpperCase());
      String escapeSql = sb.toString();
      
      long id = checkAndProcessNonPreparedQuery(escapeSql);
      if(-1 == id) {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Dumping meta record for NonPreparedQuery : " +  sb.toString() + " because already this is cached.");
        return;
      }
      
      sb.setLength(0); // To remove the escapeSql added earlier
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQuery", "Error in dumping SQLString : " + sql, e);
    }
  }
  
  /**
   * Called once the Cassandra host is known: stores it and, with monitoring on, copies the start
   * time and ID parked by saveCassandraThreadlocals into the full callout state with the host as
   * name.
   */
  public static void saveCassandraCalloutAddressInTL(String host){
    tlCassandraAdd.set(host);
    long startTime = NDSys.tlTierStartTime.get();
      long subType = NDSys.tlBackendSubType.get();
    if(NDBackendManager.isBackendMonitorEnabled()) {
      handleDBCallOutCaseForCassandra(startTime,subType);
    }
  }
  
  /**
   * Object overload; a null host returns at once, leaving tlCassandraAdd and the callout state
   * unchanged, and otherwise the host's toString is used.
   */
  public static void saveCassandraCalloutAddressInTL(Object host){
    String hostName = "";
      if(null == host){
     return;   
      }
      hostName = host.toString();
      tlCassandraAdd.set(hostName);
    long startTime = NDSys.tlTierStartTime.get();
    
      long subType = NDSys.tlBackendSubType.get();
    
    if(NDBackendManager.isBackendMonitorEnabled()) {
      handleDBCallOutCaseForCassandra(startTime,subType);
    }
  }
  //Queries For Microsoft
  public static void dumpNonPreparedSQLQueryEntry( long startTime, long startTimeInNano, String sql) {
    // Entry side for a non-prepared statement: logs every call whatever the trace level,
    // validates, requires the outermost call, applies the filter, registers the text and parks the
    // timing state through saveNonPreparedThreadlocals. The parked state is read back by an exit
    // method such as dumpNonPreparedDBCallOutRecordExit.
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query in microsoft : " + sql);
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;

      if(NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);
        return;
      }
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
      //id:sql
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      escapeHTML(sb, sql.toUpperCase());
      String escapeSql = sb.toString();
      
      long id = checkAndProcessNonPreparedQuery(escapeSql);
      saveNonPreparedThreadlocals(id,startTime,startTimeInNano);
      sb.setLength(0); // To remove the escapeSql added earlier
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQuery", "Error in dumping SQLString : " + sql, e);
    }
  }

  /**
   * A zero start time means getStartTime did not stamp this call, because validation failed or the
   * call was nested, so nothing is parked. Otherwise, with monitoring on, the state is stored
   * under DBIPName or "JDBC" with type 2.
   */
  public static void saveNonPreparedThreadlocals(long sqlID,long startTime,long startTimeInNano){
    if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpNonPreparedDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
      return;
    } 
      if(NDBackendManager.isBackendMonitorEnabled()) {
      handleDBCallOutCase(startTime,startTimeInNano,sqlID);
       }
  }
 
  
/**
 * Neo4j over HTTP: the same gating as the other non-prepared entries, with the name built from the
 * URL by NDBackendManager.generateBackendNameForNeo4j, which replaces the constant assigned just
 * before it.
 */
private static void dumpNonPreparedNeo4jQueryEntry( long startTime, long startTimeInNano, String sql, String url) {
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query in Neo4j : " + sql);
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;

      if(NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);
        return;
      }
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query : " + sql);
      //id:sql
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      escapeHTML(sb, sql.toUpperCase());
      String escapeSql = sb.toString();
      
      long id = checkAndProcessNonPreparedQuery(escapeSql);
      
      String backendName = DB_BACKEND_NAME_NEO4J ;
      backendName = NDBackendManager.generateBackendNameForNeo4j(url);
     
      saveNeo4jInThreadlocals(id,startTime,startTimeInNano,backendName);
     
      sb.setLength(0); // To remove the escapeSql added earlier
    } catch(Exception e) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedNeo4jQueryEntry", "Error in dumping SQLString : " + sql, e);
    }
  }
 /**
  * Parks a Neo4j callout with type 18, subject to the same zero-start-time guard and monitoring
  * switch as the JDBC paths.
  */
 public static void saveNeo4jInThreadlocals(long sqlID,long startTime,long startTimeInNano,String backendName){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveNeo4jInThreadlocals called.");
      }
    if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveNeo4jInThreadlocals called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
      return;
    } 
    if(NDBackendManager.isBackendMonitorEnabled()) {
      saveBackendInfoInThreadLocal(startTime,startTimeInNano,backendName,18,sqlID);
       }
  }
  /**
   * Names a connection-less JDBC callout, DBIPName or "JDBC", and parks it with type 2 through
   * saveBackendInfoInThreadLocal; an exit method later reads the values back.
   */
  private static void handleDBCallOutCase(long startTime, long startTimeInNano, long sqId) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
      }
    
    try {
        String backendName = DBIPName;
        if(null == backendName){
          backendName = DB_BACKEND_NAME;
          NDSys.showStackTrace(DB_BACKEND_NAME);
        } 
        saveBackendInfoInThreadLocal(startTime,startTimeInNano,backendName, 2, sqId);  
    } catch(Exception e) {
       NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
    }
  }
  
  /**
   * Entry side for a prepared statement: requires the outermost call and a stamped start time,
   * resolves the ID from the prepared map through getSqlID, and parks the callout under a
   * connection-derived or fallback name. A null sql keeps ID 1; a text never registered gives -1
   * and nothing is parked for this call.
   */
  public static void dumpPreparedDBCallOutRecordForEntry(long startTime,long startTimeInNano, String sql, Connection sqlConnObj) {
    try {
	
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForPostgresql called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
      
      long sqlID = UNKNOWN_PREPARED_QUERY_ID;
      if (null != sql) {
        sqlID = getSqlID( sql);
	
      }
 
    if (-1 == sqlID) { //return if sql is not cached
        return;
       }

      // With a connection, metadata is read to build the name unless DBIPName is set; without one
      // the bare name is used.
      if(NDBackendManager.isBackendMonitorEnabled()) {
        if (null != sqlConnObj) {
          handleDBCallOutCase(sqlConnObj,startTime,startTimeInNano,sqlID);
        }
        else{
          handleDBCallOutCase(startTime,startTimeInNano,sqlID);
        }
      }
    } catch(Exception e) {
      if (NDSys.bciTraceLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedDBCallOutRecord", "Error in dumping Db call out record.", e);
    }
  }
  
   /**
    * Neo4j BOLT entry: the same gating and ID lookup as dumpPreparedDBCallOutRecordForEntry, but
    * the name is "NEO4J", or "NEO4J_" plus a postfix built from the connection metadata, and the
    * type is 18.
    */
   private static void dumpDBCallOutNeo4jRecordForEntry(long startTime,long startTimeInNano, String sql, Connection sqlConnObj) {
    try {
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDBCallOutNeo4jRecordForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
      
      long sqlID = UNKNOWN_PREPARED_QUERY_ID;
      if (null != sql) {
        sqlID = getSqlID( sql);
      }
 
    if (-1 == sqlID) { //return if sql is not cached
        return;
       }
    
    if(NDBackendManager.isBackendMonitorEnabled()) {
        String backendName = DB_BACKEND_NAME_NEO4J;
        if (null != sqlConnObj) {
          // Same metadata layout as the JDBC naming helpers, so
          // NDBackendManager.generateVectorPOSTFIXForNeo4jCallout receives URL, host, port,
          // product, version, driver, driver version and user in slots 0 to 7.
          String neo4jCalloutProp[] = new String[10];
          DatabaseMetaData dbmdObj = sqlConnObj.getMetaData();
          neo4jCalloutProp[0] = dbmdObj.getURL();
          neo4jCalloutProp[1] = collectHostFromURL(neo4jCalloutProp[0]);
          neo4jCalloutProp[2] = collectPortFromURL(neo4jCalloutProp[0]); //port from the url.
          neo4jCalloutProp[3] = dbmdObj.getDatabaseProductName();
          neo4jCalloutProp[4] = dbmdObj.getDatabaseProductVersion();
          neo4jCalloutProp[5] = dbmdObj.getDriverName();
          neo4jCalloutProp[6] = dbmdObj.getDriverVersion();
          neo4jCalloutProp[7] = dbmdObj.getUserName();
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + neo4jCalloutProp[0] + " Host:" + neo4jCalloutProp[1] + " Port: " + neo4jCalloutProp[2] + " ProductName: " + neo4jCalloutProp[3] + " ProductVersion: " + neo4jCalloutProp[4] + " DriverName: " + neo4jCalloutProp[5] + " DriverVersion: " + neo4jCalloutProp[6] + " DataBaseUser: " + neo4jCalloutProp[7]);
          }
          NDSys.showStackTrace(neo4jCalloutProp[0]);
          backendName = backendName+"_"+ NDBackendManager.generateVectorPOSTFIXForNeo4jCallout(neo4jCalloutProp);
        
          
        }
         saveNeo4jInThreadlocals(sqlID,startTime,startTimeInNano,backendName);
      }
      
    } catch(Exception e) {
      if (NDSys.bciTraceLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBCallOutNeo4jRecordForEntry", "Error in dumping Db call out record.", e);
    }
  }

    /**
     * Variant of dumpPreparedDBCallOutRecordForEntry that escapes inline instead of calling
     * getSqlID; the result is the same prepared-map lookup.
     */
    public static void dumpDelegatePreparedDBForEntry(long startTime,long startTimeInNano, String sql, Connection sqlConnObj) {
    try {
	
	    if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDelegatePreparedDBForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
      long sqlID = UNKNOWN_PREPARED_QUERY_ID;
      if (null != sql) {
        StringBuilder sb = sqlRecord.get();
        sb.setLength(0);
        escapeHTML(sb, sql.toUpperCase());
        String escapeSql = sb.toString();
        sqlID = getPreparedQueryID(escapeSql);
      }
 
    if (-1 == sqlID) { //return if sql is not cached
        return;
       }

      if(NDBackendManager.isBackendMonitorEnabled()) {
        if (null != sqlConnObj) {
          handleDBCallOutCase(sqlConnObj,startTime,startTimeInNano,sqlID);
        }
        else{
          handleDBCallOutCase(startTime,startTimeInNano,sqlID);
        }
      }
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDelegatePreparedDBForEntry", "Error in dumping Db call out record.", e);
    }
  }
   /**
    * OpenJPA entry: the text is registered as non-prepared here if new, so there is no -1 check,
    * and the connection arrives as Object. A failed cast is logged and the callout is parked under
    * the fallback name instead of being dropped.
    */
   public static void dumpOpenJPADBCallRecordForEntry(long startTime,long startTimeInNano, String sql, Object connObj) {
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth != 1)
        return;
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpOpenJPADBCallRecordForEntry called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
    
      long sqlID = UNKNOWN_PREPARED_QUERY_ID;
      if (null != sql) {
        StringBuilder sb = sqlRecord.get();
        sb.setLength(0);
        escapeHTML(sb, sql.toUpperCase());
        String escapeSql = sb.toString();
        sqlID = checkAndProcessNonPreparedQuery(escapeSql);
      }
      if(NDBackendManager.isBackendMonitorEnabled()) {
      if (null != connObj) {//For casting Object to sql Connection Object
          try{
          Connection sqlConnObj = (Connection)connObj;
          handleDBCallOutCase(sqlConnObj,startTime,startTimeInNano,sqlID);
          } catch(Exception e){
             NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception  while casting Object to Sql connection Object for Open JPA" + connObj);      
          handleDBCallOutCase(startTime,startTimeInNano,sqlID);
          }
        }
        else{
          handleDBCallOutCase(startTime,startTimeInNano,sqlID);
        }
      }
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpOpenJPADBCallRecordForEntry", "Error in dumping Db call out record.", e);
    }
  }

  /**
   * Connection form of the entry-side naming: DBIPName when configured, otherwise "JDBC_" plus the
   * metadata postfix, then parked with type 2. A SQLRecoverableException from the metadata calls
   * skips parking without logging.
   */
  private static void handleDBCallOutCase(Connection sqlConnObj, long startTime, long startTimeInNano, long sqId) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
      }
    
    try {
        String backendName = DBIPName;
        if(backendName == null){
          String jdbcCalloutProp[] = new String[10];
          DatabaseMetaData dbmdObj = sqlConnObj.getMetaData();
          jdbcCalloutProp[0] = dbmdObj.getURL();
          jdbcCalloutProp[1] = collectHostFromURL(jdbcCalloutProp[0]);
          jdbcCalloutProp[2] = collectPortFromURL(jdbcCalloutProp[0]); //port from the url.
          jdbcCalloutProp[3] = dbmdObj.getDatabaseProductName();
          jdbcCalloutProp[4] = dbmdObj.getDatabaseProductVersion();
          jdbcCalloutProp[5] = dbmdObj.getDriverName();
          jdbcCalloutProp[6] = dbmdObj.getDriverVersion();
          jdbcCalloutProp[7] = dbmdObj.getUserName();
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + jdbcCalloutProp[0] + " Host:" + jdbcCalloutProp[1] + " Port: " + jdbcCalloutProp[2] + " ProductName: " + jdbcCalloutProp[3] + " ProductVersion: " + jdbcCalloutProp[4] + " DriverName: " + jdbcCalloutProp[5] + " DriverVersion: " + jdbcCalloutProp[6] + " DataBaseUser: " + jdbcCalloutProp[7]);
          }
          NDSys.showStackTrace(jdbcCalloutProp[0]);
          backendName = DB_BACKEND_NAME+"_" + NDBackendManager.generateVectorPOSTFIXForDBCallout(jdbcCalloutProp);
        }  
        saveBackendInfoInThreadLocal(startTime,startTimeInNano,backendName, 2, sqId);  
    } catch(SQLRecoverableException sre){ 
    }
    catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
    }
  }
  
  /**
   * Registers the original query as prepared, then runs the entry-side bookkeeping; the callout is
   * completed later by dumpPreparedDBCallOutRecordForExit.
   */
  public static void dumpPreparedDBCallOutRecordForOracleRevised(long startTime,long startTimeInNano, String originalQuery, Connection sqlConnObj) {
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecordForOracle called. originalQuery: " + originalQuery);
    dumpPreparedSQLQuery(null, originalQuery, false);
    dumpPreparedDBCallOutRecordForEntry(startTime, startTimeInNano, originalQuery, sqlConnObj);
  }
  
  /**
   * Connection-less form; the name is DBIPName or "JDBC".
   */
  public static void dumpPreparedDBCallOutRecord1Revised(long startTime,long startTimeInNano,String originalSql) {
    dumpPreparedDBCallOutRecordForEntry(startTime,startTimeInNano, originalSql, null);
  }
  
  /**
   * Exit side for the parked entries. It lowers the depth and proceeds only at 0, with a stamped
   * start time and a parked name, then records the duration under the parked name, type and ID,
   * either into the grouped counters or as a T record, and clears the callout state.
   */
  public static void dumpPreparedDBCallOutRecordForExit() {
    handleDepthAtDBCallExit();
    if(NDSys.tlBackendCallDepth.get() != 0)
      return;

    long startTime = NDSys.tlTierStartTime.get();
      if(startTime == 0) {
        return;}
    if(null == NDSys.tlTierBackendName.get() || "".equals(NDSys.tlTierBackendName.get())){
    
      return;
    }
      
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDSys.tlTierBackendName.get());
      }
      double duration = (System.nanoTime() - NDSys.tlTierStartTimeInNano.get());
      duration = (long) (duration / 1000.0);
      duration /= 1000.0;
      NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, true);
      long relativeStartTime = (NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;
      
      // Grouped updates from this exit pass false, so they add to totals without raising
      // errorCounts; slower calls get their own T record.
      if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration){//update groupedQueryCounterObj
          GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
          String backendName = NDSys.tlTierBackendName.get();
          if(null == groupedQueryObj){
            int bID = NDBackendMonitor.getBackendMetaId(backendName);
            int backendtype = NDSys.tlTierBackendType.get();
            groupedQueryObj = new GroupedQueryCounters(bID,backendtype);
            tlGroupedQueryObj.set(groupedQueryObj);
            appendGroupedQueryRecordAtFirstTime(bID,duration,NDSys.tlTierBackendType.get(),GROUPED_DB_CALL_QUERY_ID,relativeStartTimeInSec,0);
          }
           groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);  
      }
      else{
       appendDBCallOutInfoInSeqBlob(NDSys.tlTierBackendName.get(), duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), relativeStartTimeInSec, 0);
      }
      NDSys.clearAllCalloutThreadLocals();
  }

  /**
   * Cassandra exit: records the callout parked by saveCassandraThreadlocals and named by
   * handleDBCallOutCaseForCassandra, prefixing the stored host, so host "<host>" is recorded as
   * "CASSANDRA_<host>". A zero start time means nothing is parked. Afterwards it clears the
   * callout state and removes the thread's host.
   */
  public static void dumpDBCallOutRecordForCassandraExit(String sql) {
    try { 
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;

      handleDepthAtDBCallExit();
      long startTime = NDSys.tlTierStartTime.get();
      if(startTime == 0)
        return;
      
      double duration = (System.nanoTime() - NDSys.tlTierStartTimeInNano.get());
      duration = (long) (duration / 1000.0);
      duration /= 1000.0;
              NDBackendMonitor.updateBackendMonitoringData(DB_BACKEND_NAME_CASSANDRA+"_"+NDSys.tlTierBackendName.get(), duration, true);
        long relativeStartTime =  (NDSys.tlTierStartTime.get() -  Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
        int relativeStartTimeInSec = (int) relativeStartTime / 1000;
        if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration){//update groupedQueryCounterObj
          GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
          String backendName = DB_BACKEND_NAME_CASSANDRA+"_"+NDSys.tlTierBackendName.get();
          if(null == groupedQueryObj){
            int bID = NDBackendMonitor.getBackendMetaId(backendName);
            int backendtype = NDSys.tlTierBackendType.get();
            groupedQueryObj = new GroupedQueryCounters(bID,backendtype);
            tlGroupedQueryObj.set(groupedQueryObj);
            appendGroupedQueryRecordAtFirstTime(bID,duration,NDSys.tlTierBackendType.get(),GROUPED_DB_CALL_QUERY_ID,relativeStartTimeInSec,0);
          }
          groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
         }else{
        appendDBCallOutInfoInSeqBlob(DB_BACKEND_NAME_CASSANDRA+"_"+NDSys.tlTierBackendName.get(), duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), relativeStartTimeInSec, 0);
         }
         NDSys.clearAllCalloutThreadLocals();
      tlCassandraAdd.remove(); //Remvoing tlCassandraAdd here, because it dont need furthur
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBCallOutRecordForCassandra", "Error in dumping method exit.", e);
    }
  }
  
 /**
  * Appends the one-off grouped marker: sequence 4, backend meta ID 3, 0.8 ms, type 2 and ID 7 at
  * 12 s give "g4:3:0.8:2:7:12:0_". Unlike the T and E writers it does not call
  * NDFlowpathGenerator.checkToDumpFPSeqBlob.
  */
 public static void appendGroupedQueryRecordAtFirstTime(int backendID,double duration,int type,long groupedDbCallQueryId,int relativeStartTimeInSec,long resourceID){
    //g<SequenceNum>:<BackendID>:<duration>:<backendType>:<groupedQueryId>:<start time>:<resourceID>_
    StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
    sb.append('g');
    sb.append(NDSys.IncreamentAndGetThreadLocalSeqNumber()).append(':').append(backendID).append(':').append(duration).append(':').append(type).append(':').append(groupedDbCallQueryId).append(':').append(relativeStartTimeInSec).append(':').append( resourceID).append('_');
  }
 
  /**
   * Reads back a callout parked by an entry method: validates, lowers the depth, requires depth 0
   * and a parked name, then records it into the grouped counters or as a T record and clears the
   * state.
   */
  public static void dumpNonPreparedDBCallOutRecordExit(String sql) {
    try {
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      handleDepthAtDBCallExit();
      if(NDSys.tlBackendCallDepth.get() != 0)
        return;
      if (null == NDSys.tlTierBackendName.get() || "".equals(NDSys.tlTierBackendName.get())) {
        return;
      }
      double duration = (System.nanoTime() - NDSys.tlTierStartTimeInNano.get());
      duration = (long) (duration / 1000.0);
      duration /= 1000.0;
      NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, true);
      long relativeStartTime = (NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;
      if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration){//update groupedQueryCounterObj
          GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
          String backendName = NDSys.tlTierBackendName.get();
          if(null == groupedQueryObj){
            int bID = NDBackendMonitor.getBackendMetaId(backendName);
            int backendtype = NDSys.tlTierBackendType.get();
            groupedQueryObj = new GroupedQueryCounters(bID,backendtype);
            tlGroupedQueryObj.set(groupedQueryObj);
            appendGroupedQueryRecordAtFirstTime(bID,duration,NDSys.tlTierBackendType.get(),GROUPED_DB_CALL_QUERY_ID,relativeStartTimeInSec,0);
          }
           groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
      }
      else{
       appendDBCallOutInfoInSeqBlob(NDSys.tlTierBackendName.get(), duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), relativeStartTimeInSec, 0);
      }    
      NDSys.clearAllCalloutThreadLocals();
      
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedDBCallOutRecordExit", "Error in dumping method exit.", e);
    }
  }

  /**
   * Parks a new callout in the NDSys thread-locals. If one is still parked, it is closed first as
   * a failed call: monitoring data with false, HTTP backends through their own counters, database
   * backends through grouped counters with the error flag or an E record; then the thread-locals
   * are cleared. The new values are stored last and the HTTP flag reset, so the exit reads this
   * call's state.
   */
  public static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, int type, long sqlId) {
    if (!"".equals(NDSys.tlTierBackendName.get()) && null != NDSys.tlTierBackendName.get()) {
      try {
        double duration = (System.nanoTime() - NDSys.tlTierStartTimeInNano.get());
        duration = (long) (duration / 1000.0);
        duration /= 1000.0;
        if (NDSys.isHttpCallOut.get()) {

          if (NDSys.tlTierBackendName.get().equalsIgnoreCase("Coherence")) {
            final ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
          } else if (NDSys.tlTierBackendName.get().equalsIgnoreCase("NoSQLDB_Cloudant")) {
            final ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
          } else {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout " + NDSys.tlTierBackendName.get());
            }
            NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, false);
            NDSys.appendBackendCallOutInfoIn2RecordError(NDSys.tlTierBackendName.get(), duration, NDSys.tlTierBackendType.get(), -1, NDSys.tlTierStartTime.get(), 0, NDSys.tlTierBackendURL.get());
          }
        } else {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDSys.tlTierBackendName.get());
          }
          NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, false);
          long relativeStartTime = (NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
          int relativeStartTimeInSec = (int) relativeStartTime / 1000;
          // As in saveCassandraThreadlocals, a parked Cassandra host gets its prefix only at this
          // point.
          if (NDSys.tlTierBackendType.get() == 9) {
          NDSys.tlTierBackendName.set(NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA + "_" + NDSys.tlTierBackendName.get());
          }
          if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {//update groupedQueryCounterObj
            GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
            String bakndName = NDSys.tlTierBackendName.get();
            if (null == groupedQueryObj) {
              int bID = NDBackendMonitor.getBackendMetaId(bakndName);
              int backendtype = NDSys.tlTierBackendType.get();
              groupedQueryObj = new GroupedQueryCounters(bID, backendtype);
              tlGroupedQueryObj.set(groupedQueryObj);
              appendGroupedQueryRecordAtFirstTime(bID, duration, NDSys.tlTierBackendType.get(), GROUPED_DB_CALL_QUERY_ID, relativeStartTimeInSec, 0);
            }
            groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, true);
          } else {
            appendDBCallOutInfoInSeqBlobError(NDSys.tlTierBackendName.get(), relativeStartTimeInSec, duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), 0);
          }
        }
        NDSys.clearAllCalloutThreadLocals();
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
      }
    }
    //SavingBackend Info Here
    NDSys.tlTierStartTime.set(startTime);
    NDSys.tlTierStartTimeInNano.set(startTimeInNano);
    NDSys.tlTierBackendName.set(backendName);
    NDSys.tlTierBackendType.set(type);
    NDSys.tlBackendSubType.set(sqlId);
    NDSys.isHttpCallOut.set(false);
  }

  /**
   * Registration of a Cassandra statement outside the entry path: a text already in the prepared
   * map is left there, so the Cassandra exits, which check the prepared map first, resolve it to
   * its prepared ID.
   */
  public static void dumpNonPreparedSQLQueryForCassandra(String sql) {
    try {
      if (!validateConditionsAtDiscovery(sql)) // Returning without dumping DB Record, If dumping is disabled.
        return;

      if(NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(sql)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared SQL query filtered. Query = " + sql);
        return;
      }
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query for Cassandra: " + sql);
      //id:sql
      StringBuilder sb = sqlRecord.get();
      sb.setLength(0);
      escapeHTML(sb, sql.toUpperCase());
      String escapeSql = sb.toString();
      
      if(preparedQueryIDLookup.containsKey(escapeSql)) {
        return;
      }
      
      long id = checkAndProcessNonPreparedQuery(escapeSql);
      if(-1 == id) {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Dumping meta record for NonPreparedQuery : " +  sb.toString() + " because already this is cached.");
        return;
      }
      
      sb.setLength(0); // To remove the escapeSql added earlier
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandra", "Error in dumping SQLString : " + sql, e);
    }
  }
  
  /**
   * Seeds both maps with the fixed entries and writes their meta records: "Unknown" as 1 and 2,
   * the four XA texts as 3 to 6 in the prepared map, and the grouped text as 7 in both. Each gets
   * insert time 0, which eviction passes over and compareTo sorts last.
   */
  private static void dumpDefaultQueryRecords() {
    long insertTime = 0;
    NDQueryDetails ndPreparedQueryDetails = new NDQueryDetails();
    ndPreparedQueryDetails.setLastInsertTime(insertTime);
    ndPreparedQueryDetails.setqID(UNKNOWN_PREPARED_QUERY_ID);
    NDSQLProcessor.preparedQueryIDLookup.put(UNKNOWN_QUERY, ndPreparedQueryDetails);
    
    dumpDBMetaRecord(UNKNOWN_PREPARED_QUERY_ID, UNKNOWN_QUERY, NDSQLProcessor.preparedQueryRecordID);
    
    NDQueryDetails ndNonPreparedQueryDetails = new NDQueryDetails();
    ndNonPreparedQueryDetails.setLastInsertTime(insertTime);
    ndNonPreparedQueryDetails.setqID(UNKNOWN_NON_PREPARED_QUERY_ID);
    NDSQLProcessor.nonPreparedQueryIDLookup.put(UNKNOWN_QUERY, ndNonPreparedQueryDetails);
    
    dumpDBMetaRecord(UNKNOWN_NON_PREPARED_QUERY_ID, UNKNOWN_QUERY, NDSQLProcessor.nonPreparedQueryRecordID);
    
   
    
    ndPreparedQueryDetails = new NDQueryDetails();
    ndPreparedQueryDetails.setqID(XA_TRANSACTION_START_QUERY_ID);
    ndPreparedQueryDetails.setLastInsertTime(insertTime);
    NDSQLProcessor.preparedQueryIDLookup.put(queryStrXAStart, ndPreparedQueryDetails);
    dumpDBMetaRecord(XA_TRANSACTION_START_QUERY_ID, queryStrXAStart, NDSQLProcessor.preparedQueryRecordID);
    
    ndPreparedQueryDetails = new NDQueryDetails();
    ndPreparedQueryDetails.setqID(XA_TRANSACTION_COMMIT_QUERY_ID);
    ndPreparedQueryDetails.setLastInsertTime(insertTime);
    NDSQLProcessor.preparedQueryIDLookup.put(queryStrXACommit, ndPreparedQueryDetails);
    dumpDBMetaRecord(XA_TRANSACTION_COMMIT_QUERY_ID, queryStrXACommit, NDSQLProcessor.preparedQueryRecordID);
    
    ndPreparedQueryDetails = new NDQueryDetails();
    ndPreparedQueryDetails.setqID(XA_TRANSACTION_END_QUERY_ID);
    ndPreparedQueryDetails.setLastInsertTime(insertTime);
    NDSQLProcessor.preparedQueryIDLookup.put(queryStrXAEnd, ndPreparedQueryDetails);
    dumpDBMetaRecord(XA_TRANSACTION_END_QUERY_ID, queryStrXAEnd, NDSQLProcessor.preparedQueryRecordID);
    
    ndPreparedQueryDetails = new NDQueryDetails();
    ndPreparedQueryDetails.setqID(XA_TRANSACTION_ROLLBACK_QUERY_ID);
    ndPreparedQueryDetails.setLastInsertTime(insertTime);
    NDSQLProcessor.preparedQueryIDLookup.put(queryStrXARollback, ndPreparedQueryDetails);
    dumpDBMetaRecord(XA_TRANSACTION_ROLLBACK_QUERY_ID, queryStrXARollback, NDSQLProcessor.preparedQueryRecordID);
    
    // Unlike generated IDs, ID 7 is placed in both maps, once per record type.
    ndPreparedQueryDetails = new NDQueryDetails();
    ndPreparedQueryDetails.setqID(GROUPED_DB_CALL_QUERY_ID);
    ndPreparedQueryDetails.setLastInsertTime(insertTime);
    NDSQLProcessor.preparedQueryIDLookup.put(queryGroupedDBCall, ndPreparedQueryDetails);
    dumpDBMetaRecord(GROUPED_DB_CALL_QUERY_ID, queryGroupedDBCall, NDSQLProcessor.preparedQueryRecordID);
    
    ndNonPreparedQueryDetails = new NDQueryDetails();
    ndNonPreparedQueryDetails.setLastInsertTime(insertTime);
    ndNonPreparedQueryDetails.setqID(GROUPED_DB_CALL_QUERY_ID);
    NDSQLProcessor.nonPreparedQueryIDLookup.put(queryGroupedDBCall, ndNonPreparedQueryDetails);
    dumpDBMetaRecord(GROUPED_DB_CALL_QUERY_ID, queryGroupedDBCall, NDSQLProcessor.nonPreparedQueryRecordID);
    
    isDefaultQueryRecordsDumped = true;    //To track that default DB_MetaRecrods are dumped
  }

  /**
   * Serializes "<recordId>,<trxId>,<id>,<text>" plus a newline byte by byte into the thread's
   * buffer and hands the filled length to NDDataDispatcher.dumpData; record type 22, ID 8 and text
   * SELECT 1 give "22,<trxId>,8,SELECT 1". The text must already be escaped, since a raw comma or
   * newline would shift the fields.
   */
  public static void dumpDBMetaRecord(long id, String escapeSql, int metaRecordId) {
    try {
      byte[] byteRecord = byteArray.get();
      int count = 0; 
      String metaRecordIdStr = "" + metaRecordId;
      for (int i = 0; i < metaRecordIdStr.length(); i++) {
        byteRecord[count] = (byte) metaRecordIdStr.charAt(i);
        count++;
      }
      byteRecord[count] = (byte) ',';
      count++;
      String trxId = NDSys.getTrxId();

      for (int i = 0; i < trxId.length(); i++) {
        byteRecord[count] = (byte) trxId.charAt(i);
        count++;
      }
      byteRecord[count] = (byte) ',';
      count++;
      String idStr = "" + id;
      for (int i = 0; i < idStr.length(); i++) {
        byteRecord[count] = (byte) idStr.charAt(i);
        count++;
      }
      byteRecord[count] = (byte) ',';
      count++;
      // Each char is cast to byte, keeping its low 8 bits, so characters above 255 are not written
      // as they appear in the text.
      for (int i = 0; i < escapeSql.length(); i++) {
        byteRecord[count] = (byte) escapeSql.charAt(i);
        count++;
      }
      byteRecord[count] = NEW_LINE_CHAR;
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBMetaRecord", "Error in dumping DB meta record.", e);
    }
  }
  
  /**
   * Older one-shot prepared exit: lowers the depth, measures whole milliseconds, resolves the ID
   * from the prepared map and writes the T record at once through the matching handleDBCallOutCase
   * overload.
   */
  public static void dumpPreparedDBCallOutRecord(long startTime, String sql, Connection sqlConnObj) {
    try {
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      handleDepthAtDBCallExit();
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpPreparedDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
          
      // This older path measures in whole milliseconds from currentTimeMillis. It passes that int
      // as the duration of the callout.
      int duration = (int) (System.currentTimeMillis() - startTime);
      
      long sqlID = UNKNOWN_PREPARED_QUERY_ID;
      if (null != sql) {
          StringBuilder sb = sqlRecord.get();
          sb.setLength(0);
          escapeHTML(sb, sql.toUpperCase());
          String escapeSql = sb.toString();
          sqlID = getPreparedQueryID(escapeSql);
      }
 
    if (-1 == sqlID) { //return if sql is not cached
        return;
       }

      if(NDBackendManager.isBackendMonitorEnabled()) {
        if (null != sqlConnObj) {
          // The int duration selects the (Connection, long, int, long) overload; the cast in the
          // else branch selects the double overload, with 0 passed as the nano start.
          handleDBCallOutCase(sqlConnObj,startTime,duration,sqlID);
        }
        else{
          handleDBCallOutCase(startTime,0,(double)duration,sqlID);
        }
      }
      
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpPreparedDBCallOutRecord", "Error in dumping Db call out record.", e);
    }
  }
  
  public static void dumpPreparedDBCallOutRecord1(long startTime, String sql) {
    dumpPreparedDBCallOutRecord(startTime, sql, null);
  }

  /**
   * Records an XA step with one of IDs 3 to 6 from the caller. The fixed entries are seeded first
   * if needed so those IDs have meta records, then the depth is lowered and the nano-based
   * duration is written at once as a T record of type 2.
   */
  public static void dumpXATransactionRecord(long startTime,long startTimeInNano, long sqlID) {
    try {
      if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpXATransactionRecord called. sqlID: " + sqlID);
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      if(!isDefaultQueryRecordsDumped)
        dumpDefaultQueryRecords();
      
      handleDepthAtDBCallExit();
      
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpXATransactionRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
      
      double duration = (System.nanoTime() - startTimeInNano);
      duration = (long) (duration / 1000.0);
      duration /= 1000.0;
      
      if(NDBackendManager.isBackendMonitorEnabled()) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside dumpXATransactionRecord API, handle DBCallout Cases sqlID is" + sqlID);
        handleDBCallOutCase(startTime,startTimeInNano,duration,sqlID);
      }
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpXATransactionRecord", "Error in dumping Db call out record.", e);
    }
  }
  
  /**
   * Older one-shot non-prepared exit; a text never registered in the non-prepared map gives -1 and
   * nothing is written.
   */
  public static void dumpNonPreparedDBCallOutRecord(long startTime, String sql) {
    try {
      
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;
      
      handleDepthAtDBCallExit();
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpNonPreparedDBCallOutRecord called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
      
      int duration = (int) (System.currentTimeMillis() - startTime);
      
      long sqlID = UNKNOWN_NON_PREPARED_QUERY_ID;
      if (null != sql) {
        StringBuilder sb = sqlRecord.get();
        sb.setLength(0);
        escapeHTML(sb, sql.toUpperCase());
        String escapeSql = sb.toString();
        sqlID = getNonPreparedQueryID(escapeSql);
      }
      
      //Fetch and check for sqlID and return if -1
      if(-1 == sqlID) {
        return;
      }
      
      if(NDBackendManager.isBackendMonitorEnabled())
        handleDBCallOutCase(startTime,0,(double)duration,sqlID);
      
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpNonPreparedDBCallOutRecord", "Error in dumping method exit.", e);
    }
  }
  
  /**
   * Older Cassandra exit: ID from the prepared map, else the non-prepared map, else 2; the T
   * record is written at once under "CASSANDRA_" plus the thread's host, or "CASSANDRA_CASSANDRA"
   * when no host was stored.
   */
  public static void dumpDBCallOutRecordForCassandra(long startTime, String sql) {
    try { 
      if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
        return;

      handleDepthAtDBCallExit();
      if(startTime == 0) {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpDBCallOutRecordForCassandra called. startTime is found 0. It means exit record is called twice. Hence returning. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return;
      }
      int duration = (int) (System.currentTimeMillis() - startTime);
      
      long sqlID = UNKNOWN_NON_PREPARED_QUERY_ID;
      if (null != sql) {
        StringBuilder sb = sqlRecord.get();
        sb.setLength(0);
        escapeHTML(sb, sql.toUpperCase());
        String escapeSql = sb.toString();
        if(preparedQueryIDLookup.containsKey(escapeSql)) {
          sqlID = preparedQueryIDLookup.get(escapeSql).getqID();
        } else if (nonPreparedQueryIDLookup.containsKey(escapeSql)) {
          sqlID = nonPreparedQueryIDLookup.get(escapeSql).getqID();
        }
      }
      
      if(NDBackendManager.isBackendMonitorEnabled())   
        handleDBCallOutCaseForCassandra(startTime,duration,sqlID);
      
      tlCassandraAdd.remove(); //Remvoing tlCassandraAdd here, because it dont need furthur
      
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "dumpDBCallOutRecordForCassandra", "Error in dumping method exit.", e);
    }
  }
  
  /**
   * Writes at once with type 9 instead of parking; the int duration is widened to double by the
   * calls it is passed to.
   */
  private static void handleDBCallOutCaseForCassandra(long startTime, int duration, long sqId) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
      }
    try {
      String backendName = tlCassandraAdd.get();
      if(null == backendName){
          backendName = NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA;
          NDSys.showStackTrace(NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA);
        }
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
        }
        backendName = DB_BACKEND_NAME_CASSANDRA+"_"+backendName;
        NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
        long relativeStartTime =  (startTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
        int relativeStartTimeInSec = (int) relativeStartTime / 1000;
        appendDBCallOutInfoInSeqBlob(backendName, duration, sqId, 9, relativeStartTimeInSec, 0);
    } catch(Exception e) {
       NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
    }
  }
  
  /**
   * Completes the parked Cassandra state with the host as name, falling back to "CASSANDRA"; the
   * prefix is not added here, the exit adds it.
   */
  private static void handleDBCallOutCaseForCassandra(long startTime, long sqId) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCaseForCassandra called.");
      }
    try {
      String backendName = tlCassandraAdd.get();
      if(null == backendName){
          backendName = NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA;
          NDSys.showStackTrace(NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA);
        }
      NDSys.tlTierBackendName.set(backendName);
      NDSys.tlTierStartTime.set(startTime);
      NDSys.tlTierBackendType.set(9);
      NDSys.tlBackendSubType.set(sqId);
      
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
       }
    } catch(Exception e) {
       NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCaseForCassandra", "Exception occurred while handling db callout case." , e);
    }
  }
  
  /**
   * Older connection path: builds the name the same way as the entry form, then passes true to
   * monitoring and writes a T record of type 2 at once. A SQLRecoverableException from the
   * metadata skips the record without logging.
   */
  private static void handleDBCallOutCase(Connection sqlConnObj, long startTime, int duration, long sqId) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
      }
    try {
      String backendName = DBIPName;
        if(backendName == null){ 
          String jdbcCalloutProp[] = new String[10];
          DatabaseMetaData dbmdObj = sqlConnObj.getMetaData();
          jdbcCalloutProp[0] = dbmdObj.getURL();
          jdbcCalloutProp[1] = collectHostFromURL(jdbcCalloutProp[0]);
          jdbcCalloutProp[2] = collectPortFromURL(jdbcCalloutProp[0]); //port from the url.
          jdbcCalloutProp[3] = dbmdObj.getDatabaseProductName();
          jdbcCalloutProp[4] = dbmdObj.getDatabaseProductVersion();
          jdbcCalloutProp[5] = dbmdObj.getDriverName();
          jdbcCalloutProp[6] = dbmdObj.getDriverVersion();
          jdbcCalloutProp[7] = dbmdObj.getUserName();
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Callout occurred for URL: " + jdbcCalloutProp[0] + " Host:" + jdbcCalloutProp[1] + " Port: " + jdbcCalloutProp[2] + " ProductName: " + jdbcCalloutProp[3] + " ProductVersion: " + jdbcCalloutProp[4] + " DriverName: " + jdbcCalloutProp[5] + " DriverVersion: " + jdbcCalloutProp[6] + " DataBaseUser: " + jdbcCalloutProp[7] + " Duration: " + duration);
          }
          NDSys.showStackTrace(jdbcCalloutProp[0]);
          backendName = DB_BACKEND_NAME+"_" + NDBackendManager.generateVectorPOSTFIXForDBCallout(jdbcCalloutProp);
        }   
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
        }
        NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
        long relativeStartTime =  (startTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
        int relativeStartTimeInSec = (int) relativeStartTime / 1000;
        appendDBCallOutInfoInSeqBlob(backendName, duration, sqId, 2, relativeStartTimeInSec, 0);
    } catch(SQLRecoverableException sre){ 
    }
    catch(Exception e) {
       NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
    }
  }

  /**
   * Older connection-less path: DBIPName or "JDBC", then monitoring with true and an immediate T
   * record of type 2.
   */
  private static void handleDBCallOutCase(long startTime, long startTimeInNano ,double duration, long sqId) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutCase called.");
    }
    try {
        String backendName = DBIPName;
        if(null == backendName){
          backendName = DB_BACKEND_NAME;
          NDSys.showStackTrace(DB_BACKEND_NAME);
        } 
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
        }
        NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
        long relativeStartTime =  (startTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
        int relativeStartTimeInSec = (int) relativeStartTime / 1000;
        appendDBCallOutInfoInSeqBlob(backendName, duration, sqId, 2, relativeStartTimeInSec, 0);
    } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSqlProcessor", "handleDBCallOutCase", "Exception occurred while handling db callout case." , e);
    }
  }
  
  /**
   * Pulls the port from a JDBC URL by vendor substring, checked in order and case-sensitively; a
   * URL matching none, or one whose pieces are missing, gives "NA".
   */
  private static String collectPortFromURL(String uRL) {
    String port = "NA"; 
    // Descriptor form: the port is the text between the first "=" and the first ")" after "PORT=",
    // so "(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost)(PORT=1521))" gives 1521.
    if (uRL.contains("oracle") && uRL.contains("DESCRIPTION")) {
      if (uRL.indexOf("PORT=") == -1) {
        return "NA";
      }
      try {
        String port1 = uRL.substring(uRL.indexOf("PORT="), uRL.length());
        port = port1.substring(port1.indexOf("=") + 1, port1.indexOf(")"));
      } catch (Exception e) {
        port = "NA";
      }
    }else if (uRL.contains("oracle") && uRL.contains("@")) {
      // Thin form "jdbc:oracle:thin:@dbhost:1521:ORCL" splits on ":" into jdbc, oracle, thin,
      // @dbhost, 1521 and ORCL, so index 4 is 1521.
      try {
        String[] collectPort = uRL.split(":");
        port = collectPort[4];
      } catch (Exception e) {
        port = "NA";
      }
    } else if (uRL.contains("db2")) {
      try {
        String[] collectPort = uRL.split(":");
        String[] value = collectPort[3].toString().split("/");
        port = value[0];
      } catch (Exception e) {
        port = "NA";
      }
    } else if(uRL.contains("neo4j")){
      try {
       // The Neo4j helper reads the text after the first ":" that follows "//".
       port = collectHostPortNeo4j(uRL,'p');
      } catch (Exception e) {
        port = "NA";
      }
    } else if(uRL.contains("postgresql")){
      try {
        String[] collectPort = uRL.split(":");
        String[] value = collectPort[3].toString().split("/");
        port = value[0];
      } catch (Exception e) {
        port = "NA";
      }
     
     } else if(uRL.contains("mysql")){
      try {
        String[] collectPort = uRL.split(":");
        String[] value = collectPort[3].toString().split("/");
        port = value[0];
      } catch (Exception e) {
        port = "NA";
      }
     } else if(uRL.contains("sqlserver")){
      try {
        String[] collectPort = uRL.split(":");
        String[] value = collectPort[3].toString().split(";");
        port = value[0];
      } catch (Exception e) {
        port = "NA";
      }
     }
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Result port: " + port);
    return port;
  }

  /**
   * Host counterpart of collectPortFromURL with the same "NA" fallback; the vendor checks run in
   * the same order except that DB2 is tested before the Oracle thin form.
   */
  private static String collectHostFromURL(String uRL) {
    String host = "NA";
    // Takes the text between the first "=" and the first ")" after "HOST=", so
    // "(HOST=dbhost)(PORT=1521)" gives dbhost.
    if (uRL.contains("oracle") && uRL.contains("DESCRIPTION")) {
      if (uRL.indexOf("HOST=") == -1) {
        return "NA";
      }
      try {
        String host1 = uRL.substring(uRL.indexOf("HOST="), uRL.length());
        host = host1.substring(host1.indexOf("=") + 1, host1.indexOf(")"));
      } catch (Exception e) {
        host = "NA";
      }
    } else if (uRL.contains("db2")) {
      try {
        String[] collectPort = uRL.split("//");
        String[] value = collectPort[1].toString().split(":");
        host = value[0];
      } catch (Exception e) {
        host = "NA";
      }
    } else if (uRL.contains("oracle") && uRL.contains("@")) {
      // "jdbc:oracle:thin:@dbhost:1521:ORCL" gives "@dbhost" at index 3, and splitting that on "@"
      // leaves an empty first piece, so index 1 is dbhost.
      try {
        String[] collectPort = uRL.split(":");
        String[] value = collectPort[3].toString().split("@");
        host = value[1];
      } catch (Exception e) {
        host = "NA";
      }
    } else if(uRL.contains("neo4j")){
      try {
        host = collectHostPortNeo4j(uRL,'h');
      } catch (Exception e) {
        host = "NA";
      }
    } else if(uRL.contains("postgresql")){
      try {
        String[] collectPort = uRL.split("//");
        String[] value = collectPort[1].toString().split(":");
        host = value[0];
      } catch (Exception e) {
        host = "NA";
      }
    } else if(uRL.contains("mysql")){
      try {
        String[] collectPort = uRL.split("//");
        String[] value = collectPort[1].toString().split(":");
        host = value[0];
      } catch (Exception e) {
        host = "NA";
      }
     } else if(uRL.contains("sqlserver")){
      try {
        String[] collectPort = uRL.split("//");
        String[] value = collectPort[1].toString().split(":");
        host = value[0];
      } catch (Exception e) {
        host = "NA";
      }
     }
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Result Host: " + host);
    return host;
  }

  /**
   * Gate for discovery methods: false while Server.InstrumentationBusy is false, or when the query
   * is null. The fixed entries are seeded before the null check, so even a null query on the first
   * event produces their meta records. Any exception is logged and counts as false.
   */
  public static boolean validateConditionsAtDiscovery(String query) {
    try {
      if(!Server.InstrumentationBusy)
        return false;

      if(!isDefaultQueryRecordsDumped)    //To track that default DB_MetaRecrods are dumped
          dumpDefaultQueryRecords();

      if(null == query) {// Returning without dumping DB Record when dB query is null
          if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB query is coming null, "
              + "so returning without dumping DB Record" +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
          return false;
      }     
      return true;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "validateConditions", "Error in dumping DB record. " +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId(), e);
      return false;
    }
  }
  
  // Validate Conditions for Dumping DB
  public static boolean validateDBConditions(){
    // Gate for callout methods: instrumentation must be busy, the thread's test run must equal
    // NDSys.currentTestRun, and SQL dumping must be above 0; each failure returns false with an
    // optional trace. Unlike validateConditionsAtDiscovery it does not seed the fixed entries.
    if(!Server.InstrumentationBusy)
        return false;
      

      //Check that the thread's test run matches the current test run
      if(NDSys.currentTestRun != NDSys.tlTestRunNumber.get()){
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping DB Record." + NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return false;
      }

    //Check if DB query dumping is disabled
    if(NDSys.getDumpSqlQuery() <= 0) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping DB query is not enabled. "
                + "Hence returning without dumping DB Record." +  NDSys.tlLogCompleteFlowPath.get() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" +  NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.getTrxId());
        return false;
      }
      return true;
  }
  
  /**
   * Appends one callout record and lets the flowpath generator decide whether the blob is due to
   * be written; a negative ID is written as "-". Sequence 5, meta ID 3, 2.345 ms, type 2, ID 8 and
   * start 12 give "T5:3:2.345:2:8:12:0_".
   */
  public static void appendDBCallOutInfoInSeqBlob(String BackendName, double duration ,long id, int type, long startTime, long resourceID) {
    //T<SequenceNum>:<BackendID>:<duration>:<backendType>:<sqlId>:<start time>:<resourceID>_
    StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
    sb.append('T');
    sb.append(NDSys.IncreamentAndGetThreadLocalSeqNumber()).append(':').append(NDBackendMonitor.getBackendMetaId(BackendName)).append(':').append(duration).append(':').append(type).append(':');
    if (id >= 0) sb.append(id); else sb.append('-');
    sb.append(':').append(startTime).append(':').append(resourceID).append('_');
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
   private static String collectHostPortNeo4j(String uRL,char ch) {
     if(ch == 'p'){
        String[] collectPort = uRL.split("//");
        String[] hostport = collectPort[1].toString().split(":");
        return hostport[1];
     } else if(ch == 'h'){
        String[] collectPort = uRL.split("//");
        if(collectPort[1].toString().contains(":")){
          String[] hostport = collectPort[1].toString().split(":");
          return hostport[0];
        } else{
          String[] hostport = collectPort[1].toString().split("/");
          return hostport[0];
        }
     }
     return "NA";
  }
  /**
   * Shorthand that passes resourceID 0.
   */
  public static void appendDBCallOutInfoInSeqBlobError(String BackendName, int startTime ,double duration, long id, int type) {
    appendDBCallOutInfoInSeqBlobError(BackendName, startTime, duration, id, type, 0);
  }
    /**
     * Same layout as the T record with 'E' in front and an extra host IP field that is written
     * empty, so output looks like "E6:3:15.2:2:8:12::0_". The parameters take the start time
     * before the duration, the reverse of appendDBCallOutInfoInSeqBlob.
     */
    public static void appendDBCallOutInfoInSeqBlobError(String BackendName, int startTime ,double duration, long id, int type, long resourceID) {
    //E<SequenceNum>:<BackendID>:<duration>:<backendType>:<sqlId>:<start time>:<host_ip>:<resourceID>_
    StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
    sb.append('E');
    sb.append(NDSys.IncreamentAndGetThreadLocalSeqNumber()).append(':').append(NDBackendMonitor.getBackendMetaId(BackendName)).append(':').append(duration).append(':').append(type).append(':');
    if (id >= 0) sb.append(id); else sb.append('-');
    sb.append(':').append(startTime).append(':').append("").append(':').append(resourceID).append('_');
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }

  /**
   * Marks the start of a callout. The depth is raised on every call that passes validation, but
   * only the outermost one, at depth 0 before, gets a wall-clock start; nested and rejected calls
   * get 0, which the entry and exit methods treat as nothing to record. Each start that passed
   * validation is matched by a depth decrement on the exit side.
   */
  public static long getStartTime() {
    long startTime = 0;
    
    if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
      return startTime;
    
    int dbCallDepth = NDSys.tlBackendCallDepth.get();
    if(dbCallDepth == 0) {
      startTime = System.currentTimeMillis();
    }
    
    NDSys.tlBackendCallDepth.set(++dbCallDepth);
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get()
            + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath()
            + " seqNumber=" + NDSys.getThreadLocalSeqNumber()
            + " flowpathID=" + NDSys.getTrxId()
            + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDSys.tlTestRunNumber);
    return startTime;
  }
  
  /**
   * Like getStartTime but stamps a start time at any depth; the depth is raised as usual.
   */
  public static long getStartTimeForAsyncCalls() {
    long startTime = 0;
    
    if (!validateDBConditions()) // Returning without dumping DB Record, If dumping is disabled.
      return startTime;
    
    int dbCallDepth = NDSys.tlBackendCallDepth.get();
    startTime = System.currentTimeMillis();
    NDSys.tlBackendCallDepth.set(++dbCallDepth);
    if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get()
            + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath()
            + " seqNumber=" + NDSys.getThreadLocalSeqNumber()
            + " flowpathID=" + NDSys.getTrxId()
            + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDSys.tlTestRunNumber);
    
    return startTime;
  }
  
  /**
   * Lowers the depth by one but not below 0, so an exit without a matching start leaves it at 0;
   * any exception is swallowed.
   */
  public static void handleDepthAtDBCallExit() {
    try{
      int dbCallDepth = NDSys.tlBackendCallDepth.get();
      if(dbCallDepth > 0) {
        NDSys.tlBackendCallDepth.set(--dbCallDepth);

        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDepthAtDBCallExit called. After decreasing DB depth, tlDBCallDepth=" + NDSys.tlBackendCallDepth.get()
                  + " tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath()
                  + " seqNumber=" + NDSys.getThreadLocalSeqNumber()
                  + " flowpathID=" + NDSys.getTrxId()
                  + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDSys.tlTestRunNumber);
      } 
    } catch(Exception e){
    }
  }

  public static String getDBIPName() {
    return DBIPName;
  }

  /**
   * " NA " and "" both give null, turning per-call naming back on; other values are stored as
   * given, without trimming.
   */
  public static void setDBIPName(String dBIPName) {
    if(null == dBIPName || "-".equals(dBIPName.trim()) || "NA".equals(dBIPName.trim()) || "".equals(dBIPName.trim()))
        DBIPName = null;
    else
        DBIPName = dBIPName;
  }
  
  
  /**
   * Forces the depth back to 0 however many nested starts are open, writing no record.
   */
  public static void exitOnBackendCallExceptionCase() {
    if(NDSys.tlBackendCallDepth.get() > 0) {
      NDSys.tlBackendCallDepth.set(0);
       if (NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. tlBackendCallDepth=" + NDSys.tlBackendCallDepth.get()
                  + " tlLogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
                  + " seqNumber=" + NDSys.seqNum.get()
                  + " flowpathID=" + NDSys.trxId.get()
                  + " testRunnumber=" + " Local TR=" + NDSys.tlTestRunNumber.get());
    }
  }
  
  /**
   * Records the parked callout as failed and rethrows the caller's throwable. It requires
   * NDSys.validateCondition, a stamped start time and a non-empty name, and measures whole
   * milliseconds. The call goes to monitoring with false, then to grouped counters or an E record,
   * then to NDExceptionStats with the backend meta ID, sequence number, type and ID, and the state
   * is cleared.
   */
  public static void handleDBCallOutExceptionCase(Throwable throwableObj) throws java.lang.Throwable{
    try{
      if(!NDSys.validateCondition()) {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutExceptionCase called. Returning as Validation condition failed.");
        return;
      }

         long startTime = NDSys.tlTierStartTime.get();
         if(startTime == 0) {
           if(NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutExceptionCase called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + ", currentTestRun= " + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
           return;
         }
         //Vector string to dump in seqBlob
         int duration = (int) (System.currentTimeMillis() - startTime);
         // Prefixes Cassandra hosts as the other recorders do; this changes the thread-local, so
         // the prefixed name is the one looked up for the meta ID passed to NDExceptionStats.
         if(NDSys.tlTierBackendType.get() == 9){
           NDSys.tlTierBackendName.set(NDSQLProcessor.DB_BACKEND_NAME_CASSANDRA+"_"+NDSys.tlTierBackendName.get());
         }
         String backendName = NDSys.tlTierBackendName.get();
         if("".equals(backendName)){//coherence case returning from here
           if(NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDBCallOutExceptionCase called. Returning as backend name is not set at init time. It means current callout is not as new backend design, new design is not applied to Coherence, cloudant and memecache callouts. LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + ", currentTestRun= " + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
           return;
         }
         NDSys.showStackTrace(backendName);

         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for DB Callout is " + backendName);
         
         NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);
         long relativeStartTime =  (NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
         int relativeStartTimeInSec = (int) relativeStartTime / 1000;
       // Fast failures are folded into the grouped counters like other fast calls; slower ones get
       // their own E record.
       if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration){//update groupedQueryCounterObj
          GroupedQueryCounters groupedQueryObj = tlGroupedQueryObj.get();
          String bakndName = NDSys.tlTierBackendName.get();
          if(null == groupedQueryObj){
            int bID = NDBackendMonitor.getBackendMetaId(bakndName);
            int backendtype = NDSys.tlTierBackendType.get();
            groupedQueryObj = new GroupedQueryCounters(bID,backendtype);
            tlGroupedQueryObj.set(groupedQueryObj);
            appendGroupedQueryRecordAtFirstTime(bID,duration,NDSys.tlTierBackendType.get(),GROUPED_DB_CALL_QUERY_ID,relativeStartTimeInSec,0);
          }
          groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
       }else{
         appendDBCallOutInfoInSeqBlobError(backendName, relativeStartTimeInSec, duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), 0);
       }
         NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(backendName), NDSys.seqNum.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
         NDSys.clearAllCalloutThreadLocals();
         
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "handleIntegrationPointMonitorExceptionCase", "Ignoring current HTTP Callout, due to exception coming.", e);
    } finally {
      // The throw in finally runs after every path, including the early returns and a logged
      // internal exception, so the caller always receives its original throwable.
      throw throwableObj;
    }
  }

  /**
   * Per-thread grouped state: the backend meta ID and type of the first fast call on the thread,
   * plus the counters that later fast calls accumulate.
   */
  static class GroupedQueryCounters {
    boolean isFirstTime = true;
    int backendID = -1;
    int backendType = -1;
    /**
     * Created with the holder and replaceable through the setter; the flush reads it through the
     * getter and skips when it is null.
     */
    GroupedQueryCalloutCounters groupedQueryCallCounters = new GroupedQueryCalloutCounters();

    GroupedQueryCounters(int bID,int type) {
      this.backendID = bID;
      this.backendType = type;
    }

    public boolean isFirstTime() {
      return isFirstTime;
    }
    
    public void setFirstTime(boolean isFirstTime) {
       this.isFirstTime = isFirstTime;
     }

    public int getBackendID() {
      return backendID;
    }

    public void setBackendID(int backendID) {
      this.backendID = backendID;
    }

    public GroupedQueryCalloutCounters getGroupedQueryCalloutCounterObj() {
      return groupedQueryCallCounters;
    }

    public void setGroupedQueryCalloutCounterObj(GroupedQueryCalloutCounters calloutCounterObj) {
      this.groupedQueryCallCounters = calloutCounterObj;
    }


    /**
     * Flushes the accumulated counts as one 'G' record and resets them, so each flush covers only
     * calls since the previous one; with zero calls nothing is written. isFirstTime is set back to
     * true afterwards even when appending failed.
     */
    public void fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts() {
      try {
        GroupedQueryCalloutCounters counterObj = null;
        StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
        try {
          counterObj = getGroupedQueryCalloutCounterObj();
          if (counterObj == null) {
            if(NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Current thread : " + Thread.currentThread().getId() + " did not execute any calls for Grouped Query");
            return;
          }
          // Type and query ID are written as the constants 2 and 7; backend 12 with calls of 0.5,
          // 1.25 and 0.75 ms and no errors gives "G12:2:7:3:0.5:1.25:2.5:0_".
          if (counterObj.totalCounts > 0) {//G<BackendID>:<backendType>:<sqlId>:<total calls>:<min resp time>:<max resp time>:<total resp time>:<err_count>_
            sb.append('G');
            sb.append(backendID);
            sb.append(':');
            sb.append(2);
            sb.append(':');
            sb.append(7);
            sb.append(':');
            sb.append(counterObj.totalCounts);
            sb.append(':');
            sb.append(counterObj.minDur);
            sb.append(':');
            sb.append(counterObj.maxDur);
            sb.append(':');
            sb.append(counterObj.totalDur);
            sb.append(':');
            sb.append(counterObj.errorCounts);
            sb.append('_');
            NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
            counterObj.resetCounts();
          } else {
            if(NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Current thread : " + Thread.currentThread().getId() + " has 0 number of calls for Grouped Query ");
          }
        }
        catch (Exception e) {
          if(NDSys.getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Exception while getting counters of subType - ID : ", e);
        }
        // finally put it for next use
        this.isFirstTime = true;
      } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts", "Exception while appending Grouped query counters ", e);
      }
    }
  }
  
  /**
   * Min, max, total and count of fast call durations in ms, plus how many were counted as errors.
   * MAX_VALUE lies above and -MAX_VALUE below any real duration, so the first update sets both min
   * and max, and resetCounts restores that state.
   */
  static class GroupedQueryCalloutCounters {
    double minDur = Double.MAX_VALUE;
    double maxDur = -Double.MAX_VALUE;
    double totalDur = 0.0;
    int totalCounts = 0;
    int errorCounts = 0;

    public void resetCounts() {
      minDur = Double.MAX_VALUE;
      maxDur = -Double.MAX_VALUE;
      totalDur = 0.0;
      totalCounts = 0;
      errorCounts = 0;
    }

    /**
     * The one-argument form never touches errorCounts; the two-argument form adds one when its
     * flag is true.
     */
    public void updateCounters(double duration) {
      if (duration < minDur)
        minDur = duration;

      if (duration > maxDur)
        maxDur = duration;
      totalCounts++;
      totalDur += duration;
    }
   public void updateCounters(double duration,boolean isErrorCase){
      if (duration < minDur)
        minDur = duration;

      if (duration > maxDur)
        maxDur = duration;
      totalCounts++;
      if(isErrorCase)
      errorCounts++;
      totalDur += duration;
  }
   public double getMinDur() {
      return minDur;
    }

    public double getMaxDur() {
      return maxDur;
    }

    public double getTotalDur() {
      return totalDur;
    }

    public int getTotalCounts() {
      return totalCounts;
    }

    public int geterrorCounts() {
      return errorCounts;
    }
  }
  
  
  /**
   * Writes the thread's grouped summary if it has one; the counters object stays attached to the
   * thread after flushing.
   */
  public static void handleExitOfGroupedQueryForCurrFlowpath() {
    GroupedQueryCounters gqcObj = tlGroupedQueryObj.get();
    if (null == gqcObj) {
      return;
    }
    gqcObj.fetchAndUpdateSeqBlobWithGroupedQueryCalloutCounts();
  }
  
  // Query ID with its last insert time; ordered by insert time, entries with time 0 sort last.
  public static class NDQueryDetails implements Comparable<NDQueryDetails>{

    private long qID;
    /**
     * Server-epoch milliseconds at insertion, or 0 for the fixed entries, which compareTo and the
     * eviction helpers treat specially.
     */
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

        // A zero insert time compares as greater than any non-zero time, so default entries sort
        // after every timed entry. If both times are 0 they compare as equal. Otherwise older
        // times come first.
        if (this.lastInsertTime == 0)
            return (ndNonPreparedDetails.lastInsertTime == 0) ? 0 : 1;
        else
            return (ndNonPreparedDetails.lastInsertTime == 0)
                      ? -1
                      : ( this.lastInsertTime > ndNonPreparedDetails.lastInsertTime
                            ? 1
                            : ( this.lastInsertTime < ndNonPreparedDetails.lastInsertTime
                                  ? -1
                                  : 0
                            )
                      );
    }
  }
  
   /*
    *Removes the older entries from the prepared query map once it reaches maxQueryDetailMapSize,
    *based on last insert time. Entries with insert time 0 (default queries) are kept.
    */

  public static void checkAndRemovePreparedQueries(ConcurrentHashMap<String, NDQueryDetails> map) {
    NDQueryDetails ndPreparedQueryDetails = null;
    int size = map.size();
    try {
      // Once the map holds at least the threshold, all values are sorted by insert time and the
      // one at index threshold/2 becomes the cutoff; timed entries strictly older than it are
      // removed. With threshold 4 and times 10, 20, 30 and 0, the sort gives 10, 20, 30, 0, the
      // cutoff is 30, and 10 and 20 go. Removing while iterating is allowed by ConcurrentHashMap's
      // weakly consistent iterators.
      if (NDSQLProcessor.maxQueryDetailMapSize <= size && size != 0) {

        //converting the values to an array for sorting.
        Object[] ndPreparedQuerylist = new ArrayList<NDQueryDetails>(NDSQLProcessor.preparedQueryIDLookup.values()).toArray();

        //sorting by last insert time and taking the middle entry as the cutoff.
        Arrays.sort(ndPreparedQuerylist);
        ndPreparedQueryDetails = (NDQueryDetails)ndPreparedQuerylist[NDSQLProcessor.maxQueryDetailMapSize/2];
        Iterator<Map.Entry<String, NDQueryDetails>> it = preparedQueryIDLookup.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, NDQueryDetails> me = it.next();

          if (ndPreparedQueryDetails.getLastInsertTime() > me.getValue().getLastInsertTime() && me.getValue().getLastInsertTime() != 0) {
            String strKey = me.getKey();
            NDSQLProcessor.preparedQueryIDLookup.remove(strKey);

          }
        }
      }
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys","checkAndremovePreparedQueries called", "Error in prepared queries from the preparedQueryIDLookup Map." + e);
      }
    }

  }

  /**
   * Uppercases and escapes the raw text as registration does and looks it up in the prepared map
   * only, returning -1 when absent; a text registered only as non-prepared is not found here.
   */
  public static long getSqlID(String sql) {
    StringBuilder sb = sqlRecord.get();
    sb.setLength(0);
    escapeHTML(sb, sql.toUpperCase());
    String escapeSql = sb.toString();
    return getPreparedQueryID(escapeSql);
  }
  /*
    *Removes the older entries from the non prepared query map once it reaches maxQueryDetailMapSize,
    *based on last insert time. Entries with insert time 0 (default queries) are kept.
    */

  public static void checkAndRemoveNonPreparedQueries(ConcurrentHashMap<String, NDQueryDetails> map) {
    NDQueryDetails ndNonPreparedQueryDetails = null;
    int size = map.size();
    try {
      // Same cutoff rule as checkAndRemovePreparedQueries: sort by insert time with 0 last, take
      // the entry at index threshold/2, and drop timed entries older than it.
      if (NDSQLProcessor.maxQueryDetailMapSize <= size && size != 0) {
        //converting the values to an array for sorting.
        Object[] ndPreparedQuerylist = new ArrayList<NDQueryDetails>(NDSQLProcessor.nonPreparedQueryIDLookup.values()).toArray();
        Arrays.sort(ndPreparedQuerylist);
        ndNonPreparedQueryDetails = (NDQueryDetails) ndPreparedQuerylist[NDSQLProcessor.maxQueryDetailMapSize / 2];
        Iterator<Map.Entry<String, NDQueryDetails>> it = nonPreparedQueryIDLookup.entrySet().iterator();

        while (it.hasNext()) {
          Map.Entry<String, NDQueryDetails> me = it.next();

          if (ndNonPreparedQueryDetails.getLastInsertTime() > me.getValue().getLastInsertTime() && me.getValue().getLastInsertTime() != 0) {

            String strKey = me.getKey();

            nonPreparedQueryIDLookup.remove(strKey);

          }
        }
      }
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys","checkAndremoveNonPreparedQueries called", "Error in  non prepared queries from the preparedQueryIDLookup Map." + e);
      }
    }

  }
}
