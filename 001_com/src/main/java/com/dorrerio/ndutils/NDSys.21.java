package com.dorrerio.ndutils;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.Timestamp;

/**
 * Static entry points called from instrumented code to record method exits and prepared-statement
 * parameters for the current thread's flowpath context. Every method catches its own exceptions so
 * a failure here never reaches the instrumented application.
 */
public class NDSys {
  /**
   * Limit on non-service methods per flowpath. Exits are suppressed while the context count is
   * above it.
   */
  public static int bciMaxNonServiceMethodsPerFP = 5000; 
  public static boolean  isDumpOnlyMethodExitInFP= false;
  public static boolean isMethodResponseTimeFilter=false;
  /**
   * Duration threshold in ms for the response-time filter, compared with <=.
   */
  private static int normalResponseTimeFilter=1; //msec

  /* Current TestRunNumber */
  public static long currentTestRun = 0;
  /*
  Trace Level
   */
  public static int bciTraceLevel;


  public static void dumpMethodExitForThread(int mid, long tid, long startCpuTime, long startTime,  long startWaitTime, long startSyncTime, long callStackDepth, long entrySeq) {
    try {
      // A startTime of 0 marks an exit already recorded for this call, so a second exit call
      // returns before any timing or monitor update is done.
      if (startTime == 0) {
        if (bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitForThread called. startTime is found 0. It means exit record is called twice. Hence returning.");
        }
        return;
      }

      // CPU, wait and sync totals are taken before any early return. The monitor update below
      // needs them even when no exit record is written.
      long cpuTime = getTotalMethodCPUTime(startCpuTime);
      long waitTime = getTotalMethodWaitTime(startWaitTime, tid, mid);
      long syncTime = getTotalMethodSyncTime(startSyncTime, tid, mid);
      // Elapsed wall time is cut to int. This holds up to about 24.8 days (2^31 ms); longer spans
      // wrap to a wrong value.
      int duration = (int) (System.currentTimeMillis() - startTime);

      //update the timing of the monitoring method
      int monitoringMethodID = NDMethodManager.getMethodMonitorId(mid);
      // The monitor is updated before the flowpath checks below. A method kept only for
      // monitoring, or one in a flowpath that is skipped, still has its duration and CPU time
      // counted.
      if (monitoringMethodID != -1) {
        NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration, cpuTime);
      }
      // Exits are dropped when the context belongs to a different test run than the current one,
      // or has no BT object. Such records would attach to a flowpath that is not being captured.
      if ((currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) || (null == NDTransactionManager.getContext().getBTObj())) {
        if (bciTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" +NDTransactionManager.getContext().getTrxId());
        return;
      }

      // All three conditions must hold to skip an exit. With the default filter of 1 ms, a method
      // taking 0 or 1 ms is dropped, and a 2 ms method is kept.
      if (isDumpOnlyMethodExitInFP && isMethodResponseTimeFilter && duration <= normalResponseTimeFilter) {
        if (bciTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" +NDTransactionManager.getContext().getTrxId());
        return;
      }

      // A method instrumented only for monitoring has already had its timing recorded above, so it
      // ends here and never appears in the flowpath.
      if (!NDMethodManager.isMethodForFp(mid)) {
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
        }
        return;
      }

      //skip the exit record once the non-service method limit is exceeded
      if (NDTransactionManager.getContext().getNonServiceMethodCount() > bciMaxNonServiceMethodsPerFP) {
        if(bciTraceLevel > 2 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping  Method exit Record . nonServiceMethodCount (" + NDTransactionManager.getContext().getNonServiceMethodCount() + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() +
                                         ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth()+
                                         ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());

        // Each skipped exit lowers the count by one. Once the count falls back to the limit, later
        // exits are dumped again.
        NDTransactionManager.getContext().setNonServiceMethodCount(NDTransactionManager.getContext().getNonServiceMethodCount() -1);
        return;
      }

      // This is reached only after every filter above has passed.
      dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime, callStackDepth, entrySeq);
    } catch (Exception e) {
      // Any exception is caught and logged so the instrumented method's own exit is never
      // disturbed.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExitForThread", "whole error in method exit record:" + e);
    }
  }

  /**
   * All dump*SQLParameter methods follow the same pattern. They return at once unless
   * parameter-value capture is on, key the value by the statement object's hash, and store it as
   * "index,value" in the thread's context.
   */
  public static void dumpIntegerSQLParameter(int index, int parameter, Object dumpSQLParameterhashcode)
  {
    // Capture is off unless this flag is set, so nothing is stored and the hash is never computed.
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      // Masking with 0xffffffffL turns the signed int hash into its unsigned 32-bit value as a
      // long. For example, a hash of -1 becomes 4294967295, so every key is non-negative.
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The stored string is the parameter index, a comma, and the value. Index 3 with value 42
      // gives "3,42".
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash , parameterValue);
    }
    catch(Exception e)
    {
      // Failures are logged only when the BCI error log level is above 1. Otherwise they are
      // silently ignored.
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpIntegerSQLParameter", "Exception occured in " +
                                                                          "dumpIntegerSQLParameter", e);
    }
  }

  public static void dumpStringSQLParameter(int index, String parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Semicolons and commas in the value become underscores, because the comma separates index
      // from value in the stored string. For example, "a,b;c" at index 2 is stored as "2,a_b_c".
      // Only strings are sanitised this way. A null string throws here and nothing is stored.
      parameter = parameter.replace(";", "_").replace(",", "_");
      String parameterValue = index + "," + parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash, parameterValue);
    } catch (Exception e) {
      if (getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpStringSQLParameter", "Exception occured in " +
                                                                          "dumpStringSQLParameter", e);
    }
  }

  public static void dumpLongSQLParameter(int index, long parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index +","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpLongSQLParameter", "Exception occured in " +
                                                                          "dumpLongSQLParameter", e);
    }
  }

  public static void dumpFloatSQLParameter(int index, float parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpFloatSQLParameter", "Exception occured in " +
                                                                          "dumpFloatSQLParameter", e);
    }
  }

  public static void dumpBooleanSQLParameter(int index, boolean parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpBooleanSQLParameter", "Exception occured in " +
                                                                          "dumpBooleanSQLParameter", e);
    }
  }

  public static void dumpDateSQLParameter(int index, java.sql.Date parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Concatenation turns a null Date into the text "null", so a null value is still recorded.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpDateSQLParameter", "Exception occured in " +
                                                                          "dumpDateSQLParameter", e);
    }
  }

  public static void dumpTimeStampSQLParameter(int index, Timestamp parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // A null Timestamp is recorded as "null" in the same way as a null Date.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpTimeStampSQLParameter", "Exception occured in " +
                                                                          "dumpTimeStampSQLParameter", e);
    }
  }

  public static void dumpDoubleSQLParameter(int index, Double parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The Double is boxed, so a null value is recorded as "null" rather than throwing.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpDoubleSQLParameter", "Exception occured in " +
                                                                          "dumpDoubleSQLParameter", e);
    }
  }

  public static void dumpSqlNullParameter(int index, int parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The second number is the value passed in for the null parameter, not a parameter value.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSqlNullParameter", "Exception occured in " +
                                                                          "dumpSqlNullParameter", e);
    }
  }

  public static void dumpBigDecimalSQLParameter(int index, BigDecimal parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // A BigDecimal is written using its toString form, which may use exponent notation for some
      // scales.
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpBigDecimalSQLParameter", "Exception occured in " +
                                                                          "dumpBigDecimalSQLParameter", e);
    }
  }

  public static void dumpObjectSQLParameter(int index, Object parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // toString is called directly, so a null parameter throws inside the try and no value is
      // stored for that index.
      String parameterValue = index+","+parameter.toString();
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpObjectSQLParameter", "Exception occured in " +
                                                                          "dumpObjectSQLParameter", e);
    }
  }

  public static void dumpByteSQLParameter(int index, byte parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpByteSQLParameter", "Exception occured in " +
                                                                          "dumpByteSQLParameter", e);
    }
  }

  public static void dumpBytesSQLParameter(int index, byte[] parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Only a type marker is stored, not the array contents. The bytes are never read or copied.
      String parameterValue = index+","+"[B";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpBytesSQLParameter", "Exception occured in " +
                                                                          "dumpBytesSQLParameter", e);
    }
  }

  public static void dumpSetCharacterStreamSQLParameter(int index, java.io.Reader parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The Reader is not read, so it is not consumed before the driver uses it. Only its type
      // name is stored.
      String parameterValue = index+","+"java.io.Reader";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetCharacterStreamSQLParameter", "Exception occured in " +
                                                                          "dumpSetCharacterStreamSQLParameter", e);
    }
  }

  public static void dumpSetArraySQLParameter(int index, java.sql.Array parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Array contents are not fetched, and only the type name is stored.
      String parameterValue = index+","+"java.sql.Array";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetArraySQLParameter", "Exception occured in " +
                                                                          "dumpSetArraySQLParameter", e);
    }
  }

  public static void dumpSetAsciiStreamSQLParameter(int index, java.io.InputStream parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The stream is left unread so the driver still receives all of its data. Only the type name
      // is stored.
      String parameterValue = index+","+"java.io.InputStream";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetAsciiStreamSQLParameter", "Exception occured in " +
                                                                          "dumpSetAsciiStreamSQLParameter", e);
    }
  }

  public static void dumpSetBlobSQLParameter(int index, java.sql.Blob parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Blob content is never accessed. The type name stands in for the value.
      String parameterValue = index+","+"java.sql.Blob";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetBlobSQLParameter", "Exception occured in " +
                                                                          "dumpSetBlobSQLParameter", e);
    }
  }

  public static void dumpSetClobSQLParameter(int index, java.sql.Clob parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Clob content is never accessed. The type name stands in for the value.
      String parameterValue = index+","+"java.sql.Clob";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetClobSQLParameter", "Exception occured in " +
                                                                          "dumpSetClobSQLParameter", e);
    }
  }

  public static void dumpSetNClobSQLParameter(int index, java.sql.NClob parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // NClob content is never accessed. The type name stands in for the value.
      String parameterValue = index+","+"java.sql.NClob";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetNClobSQLParameter", "Exception occured in " +
                                                                          "dumpSetNClobSQLParameter", e);
    }
  }

  public static void dumpSetRefSQLParameter(int index, java.sql.Ref parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The Ref is not dereferenced, and only the type name is stored.
      String parameterValue = index+","+"java.sql.Ref";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetRefSQLParameter", "Exception occured in " +
                                                                          "dumpSetRefSQLParameter", e);
    }
  }

  public static void dumpSetRowIdSQLParameter(int index, java.sql.RowId parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // Only the type name is stored, not the row id bytes.
      String parameterValue = index+","+"java.sql.RowId";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetRowIdSQLParameter", "Exception occured in " +
                                                                          "dumpSetRowIdSQLParameter", e);
    }
  }

  public static void dumpSetShortSQLParameter(int index, short parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // A short is widened in concatenation, so -5 at index 1 gives "1,-5".
      String parameterValue = index+","+parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetShortSQLParameter", "Exception occured in " +
                                                                          "dumpSetShortSQLParameter", e);
    }
  }

  public static void dumpSetSQLXMLSQLParameter(int index, java.sql.SQLXML parameter, Object dumpSQLParameterhashcode)
  {
    if(NDSQLProcessor.dbQueryParamValue == false)
    {
      return;
    }
    try
    {
      long UnSignedhash = (dumpSQLParameterhashcode.hashCode() & 0xffffffffL);
      // The XML content is not read, so the SQLXML object stays usable by the driver. Only the
      // type name is stored.
      String parameterValue = index+","+"java.sql.SQLXML";
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash,parameterValue);
    }
    catch(Exception e)
    {
      if(getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetSQLXMLSQLParameter", "Exception occured in " +
                                                                          "dumpSetSQLXMLSQLParameter", e);
    }
  }
}
