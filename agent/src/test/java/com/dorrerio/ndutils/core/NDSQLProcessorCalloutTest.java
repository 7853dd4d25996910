package com.dorrerio.ndutils.core;

import static org.junit.Assert.*;

import com.dorrerio.ndutils.NDSQLProcessor;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The calls an instrumented PreparedStatement makes, in the order the JDBC adapters inject them. */
public class NDSQLProcessorCalloutTest {

  /** A driver's prepared statement: it has no getConnection, so the callout is named JDBC. */
  static class Stmt {}

  private static final String SQL = "SELECT NAME FROM ITEMS WHERE ID = ? AND TAG = ?";
  private NDTransactionContext ctx;

  @Before
  public void inTransaction() {
    Server.InstrumentationBusy = true;
    NDSys.setDumpSQLQuery("1");
    NDBackendManager.setBackendMonitorEnabled(1);
    ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
  }

  @After
  public void captureOff() {
    NDSQLProcessor.setDBQueryParam(0);
  }

  /** executeQuery() entry and exit hooks around the statement; returns the callout record written. */
  private String execute(Object ps) {
    ctx.getSequenceBlob().setLength(0);
    long startTime = NDSQLProcessor.getStartTime();
    long startTimeInNano = System.nanoTime();
    NDSQLProcessor.dumpPreparedDBCallOutRecordForEntry(startTime, startTimeInNano, NDSysEx.getQueryFromMap(ps), NDSysEx.getConnectionObject(ps));
    NDSQLProcessor.dumpPreparedDBCallOutRecordForExitWrapper(ps);
    return ctx.getSequenceBlob().toString();
  }

  @Test
  public void preparedStatementCalloutIsRecordedWithItsParameterValuesOnce() {
    NDSQLProcessor.setDBQueryParam(1);
    Object ps = new Stmt();
    NDSysEx.saveQueryInMap(ps, SQL);        // Connection.prepareStatement(String) exit
    NDSys.dumpIntegerSQLParameter(1, 42, ps); // setInt(1, 42)
    NDSys.dumpStringSQLParameter(2, "a:b", ps); // setString(2, "a:b")

    String record = execute(ps);
    long sqlId = NDSQLProcessor.getSqlID(SQL);
    assertTrue(sqlId > NDSQLProcessor.GROUPED_DB_CALL_QUERY_ID);
    int backendId = NDBackendMonitor.getBackendMetaId("JDBC");
    String head = "T\\d+:" + backendId + ":[0-9.E-]+:2:" + sqlId + ":-?\\d+:0";
    assertTrue(record, record.matches(head + ":1&#58;42&#010;2&#58;a&#58;b_"));
    assertEquals(0, ctx.getBackendCallDepth());

    // The values belong to that execution only: executing again without setters records none.
    String again = execute(ps);
    assertTrue(again, again.matches(head + "_"));
  }

  @Test
  public void parameterValuesAreNotKeptWhileCaptureIsOff() {
    Object ps = new Stmt();
    NDSysEx.saveQueryInMap(ps, SQL);
    NDSys.dumpStringSQLParameter(1, "secret", ps);
    String record = execute(ps);
    assertTrue(record, record.startsWith("T") && record.endsWith(":0_"));
    assertFalse(record, record.contains("secret"));

    NDSQLProcessor.setDBQueryParam(1); // turned on later: nothing was stored for the earlier setter
    assertTrue(execute(ps).endsWith(":0_"));
  }

  @Test
  public void fullQueryMapIsTrimmedWhileItHoldsTheDefaultQueries() {
    NDSQLProcessor.dumpPreparedSQLQuery(new Stmt(), SQL); // the first query seen adds the default queries, with insert time 0
    try {
      // Fill the map to its default limit with queries seen 1 ms apart; the next new query trims it.
      for (int i = 1; NDSQLProcessor.preparedQueryIDLookup.size() < NDSQLProcessor.maxQueryDetailMapSize; i++) {
        NDSQLProcessor.NDQueryDetails details = new NDSQLProcessor.NDQueryDetails();
        details.setqID(NDSQLProcessor.generateNextSqlQueryID());
        details.setLastInsertTime(i);
        NDSQLProcessor.preparedQueryIDLookup.put("SELECT STOCK FROM ITEMS WHERE ID = " + i, details);
      }
      NDSQLProcessor.checkAndProcessPreparedQuery("SELECT STOCK FROM ITEMS WHERE ID = 0");
      int size = NDSQLProcessor.preparedQueryIDLookup.size();
      assertTrue("size " + size, size < NDSQLProcessor.maxQueryDetailMapSize);
    } finally {
      NDSQLProcessor.preparedQueryIDLookup.keySet().removeIf(k -> k.startsWith("SELECT STOCK FROM ITEMS WHERE ID = "));
    }
  }
}
