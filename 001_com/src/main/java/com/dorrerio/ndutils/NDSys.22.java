package com.dorrerio.ndutils;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class NDSys 
{

  static long flowPathInstanceInitialID = 0x4000000000000000L;
	public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();

  // By default, dumping goes to the socket
  private static boolean dumpFileOption = false;
  private static boolean dumpSocketOption = true;
  public static NDDynamicDiagnostics ndDynamicDiagnostics = new NDDynamicDiagnostics();
  private static boolean isEnableTrxCtxRestore = true;
  public static ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap = new ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData>(NDSys.maxAsyncMapSize);

  public static long currentTestRun = 0L;
  public static int bciTraceLevel;

  /**
   * Records one SQL parameter as "index,value" for the statement keyed by its hash code. Does
   * nothing unless parameter value capture is on; failures are logged at error level above 1 and
   * swallowed so the application call is never affected.
   */
  public static void dumpSetTimeSQLParameter(int index, Time parameter, Object dumpSQLParameterhashcode)
  {
    if (!NDSQLProcessor.dbQueryParamValue) return;
    try {
      // Masking with 0xFFFFFFFFL widens the int hash as unsigned, so a hash of -1 becomes
      // 4294967295 instead of a negative key.
      long UnSignedhash = dumpSQLParameterhashcode.hashCode() & 0xFFFFFFFFL;
      String parameterValue = index + "," + parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash, parameterValue);
    } catch (Exception e) {
      if ((NDSys.getEnableBCIErrorlog() > 1))
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetTimeSQLParameter", "Exception occured in dumpSetTimeSQLParameter", e);     
    }
  }

  /**
   * Same as dumpSetTimeSQLParameter, for a URL parameter; the value is stored with the URL's
   * string form.
   */
  public static void dumpSetURLSQLParameter(int index,URL parameter,Object dumpSQLParameterhashcode)
  {
    if (!NDSQLProcessor.dbQueryParamValue) return;
    try {
      long UnSignedhash = dumpSQLParameterhashcode.hashCode() & 0xFFFFFFFFL;
      String parameterValue = index + "," + parameter;
      NDTransactionManager.getContext().setDbQueryParams(UnSignedhash, parameterValue);
    } catch (Exception e) {
      if ((NDSys.getEnableBCIErrorlog() > 1))
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpSetURLSQLParameter", "Exception occured in dumpSetURLSQLParameter", e);      
    }
  }

  /**
   * Appends msgData to sb with the field separators and quoting characters replaced by numeric
   * character references, so the value cannot split a record. A null msgData throws; an empty one
   * appends nothing.
   */
  public static void escapeHTML(StringBuilder sb, String msgData)
  {
    int n = msgData.length();
    char c;
    for (int i = 0; i < n; i++)
    {
      c = msgData.charAt(i);
      switch(c)
      {
        case '|' :
          sb.append("&#124;");
          break;
        case ',' :
          sb.append("&#044;");
          break;
        case '"' :
          sb.append("&#034;");
          break;
        case '\'' :
          sb.append("&#039;");
          break;
        // 0x5C is the backslash character.
        case 0x5C :
          sb.append("&#092;");
          break;
        case '\n' :
          sb.append("&#010;");
          break;
        default:
          sb.append(c);
      }
    }
  }

  /**
   * Sets where dumps go; by default only the socket is used.
   */
  public static void setDumpOptions(boolean dumpInFile, boolean dumpOnSocket)
  {
    dumpFileOption = dumpInFile;
    dumpSocketOption = dumpOnSocket;
  }

  public static boolean getDumpFileOption()
  {
    return dumpFileOption;
  }

  public static boolean getDumpSocketOption()
  {
    return true;
  }

  public static String getTrxId()
  { 
    return NDTransactionManager.getContext().getTrxId();
  }

  /**
   * Returns the service method depth; a value above 0 means a flowpath is active on this thread.
   */
  public static int getFpActive()
  {
    return NDTransactionManager.getContext().getServiceMethodDepth();
  }

  public static long getCurrentTestRun()
  {
    return currentTestRun;
  }

  public static long getThreadLocalTestRunNumber()
  {
    return NDTransactionManager.getContext().getTestRunNumber();
  }

  public static int getThreadLocalServiceMethodDepth()
  {
    return NDTransactionManager.getContext().getServiceMethodDepth();
  }

  public static int getThreadLocalTargetDepth()
  {
    return NDTransactionManager.getContext().getTargetDepth();
  }

  public static boolean getThreadLocalLogCompleteFlowPath()
  {
    return NDTransactionManager.getContext().isLogCompleteFlowPath();
  }

  public static long getThreadLocalSeqNumber()
  {
    return NDTransactionManager.getContext().getSeqNum();
  }


  /**
   * Increments the thread's sequence number and returns the new value, so the first call after a
   * reset to 0 returns 1.
   */
  public static long IncreamentAndGetThreadLocalSeqNumber()
  {
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
    return NDTransactionManager.getContext().getSeqNum();
  }

  public static String getThreadLocalSeqPrefix()
  {
    return NDTransactionManager.getContext().getSeqPfx();
  }

  public static String getThreadLocalPrevTierSeqNumber()
  {
    return NDTransactionManager.getContext().getPrevTierSeq();
  }

  /**
   * Exit path used when a service method ends through an unhandled throwable. It writes the exit
   * record, runs the normal reset and then rethrows the same throwable so the application still
   * sees it; a null throwable returns normally.
   */
  public static void resetTrxId(int methodID, Throwable throwableObj) throws Throwable {
    //log the start time of the tier

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "printing values of the threadlocal,NDTransactionManager.getContext().tlTierStartTime =" + NDTransactionManager.getContext().getTierStartTime() + "NDTransactionManager.getContext().tlTierBackendName=" + NDTransactionManager.getContext().getTierBackendName() + "NDTransactionManager.getContext().tlTierBackendType=" + NDTransactionManager.getContext().getTierBackendType());
    }

    if (bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetTrxId called via unhandled G case. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " throwableObj: " + throwableObj);
    }
      // The record start time is the flowpath timestamp moved by Server.cavEpochDiffTime so it is
      // on the same time base as other records.
      long startTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS() + Server.cavEpochDiffTime;
      // Only the outermost service method, depth 1, dumps the unhandled-exception record, so a
      // throwable passing through nested service methods is recorded once.
      if (getThreadLocalServiceMethodDepth() == 1) {
        long exceptionStartTime = System.currentTimeMillis();
        NDExceptionStats.dumpUnhandledExceptionRecord(exceptionStartTime, throwableObj, -1, 0L, -1, -1L);
      }
      // For an NDHavocException an entry record is written first so the exit written next has a
      // matching entry.
      if (throwableObj instanceof NDHavocException) {
        dumpServiceMethodEntry(methodID, Thread.currentThread().getId(), startTime);
      }
      dumpServiceMethodExit(methodID, Thread.currentThread().getId(), 0L,
              startTime, 0L, 0L, 1L, 0L);

      if (throwableObj instanceof NDHavocException) {
        // The status code is set after the exit record is written, so it only affects what the
        // later reset dumps.
        NDTransactionManager.getContext().setStatusCode(500);
      }

      // Depth is decremented inside this call, after the depth-1 check above has used the old
      // value.
      resetTrxId(); 

    if (throwableObj == null) {
      return;
    }
    throw throwableObj;
  }

  /**
   * Same depth and test-run checks as resetTrxId, but resetAll runs even when depth is still above
   * 0 and the merged-callout branch is not taken.
   */
  public static void resetTrxIdForUnderTow() {
    try {
      if (bciTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetTrxId called.NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
    }
      if (NDTransactionManager.getContext().getServiceMethodDepth() > 0) {
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() - 1);
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decreasing depth. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      }

      // if the testrun has changed, leave the thread locals untouched
      if (currentTestRun != getThreadLocalTestRunNumber()) {
        if (bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from resetTrxId, as current test run value is not similar to threadLocal testrun value ");
        }
        return;
      }

      if (bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since depth found as 0, so Removing all set local thrd vars. where Before resetting to default, NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID + " trxid: " + NDTransactionManager.getContext().getTrxId());
      }
      resetAll();
    } catch (Exception e) {
      if ((NDSys.getEnableBCIErrorlog() > 0))
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetTrxIdForUnderTow", "Exception occured in reserTrxId", e);
    }
  }

    /**
     * Finishes the current flowpath: flushes pending header and sequence records, closes out any
     * async parent request, drops per-thread diagnostic and hotspot tracking, resets the
     * business-transaction object under its lock, then clears all thread locals. Errors are logged
     * and never rethrown.
     */
    public static void resetAll() {
        // The previous context is read before anything is reset, because resetAllThreadLocals
        // below can clear what getContext returns; it is restored at the end only when context
        // restore is enabled.
        NDTransactionContext prevContext = NDTransactionManager.getContext().getPrevContext();
        try {
            if (NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0) {
                NDHttpCapture.dump17Record();
                NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
            }

            dumpHeaderAndCompleteSeqBlob();
            NDTransactionManager.getContext().setSyntheticMonitor(false);
            // Async dispatch: finish the parent request's records
            if (NDTransactionManager.getContext().getFlowpathType() == 5) {
                if (bciTraceLevel > 3)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition Satisfied For current request  Dispatcher type is Async ," + "Value of Hashcode : " + NDTransactionManager.getContext().getReqHashCode());
                // A hash code of -1 means no parent request was recorded, so the map is not
                // consulted.
                if (-1 != NDTransactionManager.getContext().getReqHashCode() && null != asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode())) {
                    int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
                    ThreadCallOutHandler.ThreadCallOutData parentReqBean = asynGlobalMap.get(reqHashCode);
                    if (null != parentReqBean) {
                        parentReqBean.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
                        if (bciTraceLevel > 2) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to dump 4 records and monitoring records for base " + "request object... ");
                        }
                        // Parent records are dumped here only when this thread is not the parent's
                        // own thread; in either case the map entry is removed so the parent is
                        // completed at most once.
                        if (Thread.currentThread().getId() != parentReqBean.getParentThreadID()) {
                            dumpCompleteSeqBlobForAsync(parentReqBean);
                        }
                        asynGlobalMap.remove(reqHashCode);
                    }
                }
            }
            if (NDDynamicDiagnostics.enableDDAI && null != ndDynamicDiagnostics && NDSettings.ndDynamicSettings != null) {
                long threadId = Thread.currentThread().getId();
                ndDynamicDiagnostics.removeTranscationThreadForDD(threadId);
            }

            if (NDSettings.ndASSettings.isEnableTransactionHotspot()) {
                long  threadId = Thread.currentThread().getId();
                if (NDSettings.ndASSettings.getAutoSensorTraceLevel() > 4) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : ResetTrxId " + threadId);
                }
                ndAutoSensorUsingStackTrace.removeTranscationThreadForHotpot(Thread.currentThread());
            }

            //Setting Default category for the transaction
            NDTransactionManager.getContext().getLock().lock();
            try {
                try {
                    if (NDTransactionManager.getContext().getBTObj() != null) {
                        // Category 10 is written into the business-transaction object before it is
                        // reset; the queue time goes back to -1 along with it.
                        NDTransactionManager.getContext().getBTObj().setbtCategory((byte) 10);
                        NDTransactionManager.getContext().resetBTObj();
                        NDTransactionManager.getContext().setReqQueueTime(-1L);
                    }
                } catch (Exception e) {
                    if (bciTraceLevel > 4) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception generated in resetTrxIdT() while assigning default category to the tlbtobj" + NDTransactionManager.getContext().getBTObj().getbtcategory() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun);
                    }
                }
            } catch (Exception e) {
                if (getEnableBCIErrorlog() > 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "resetAll", "Exception occured in while reseting All ThreadLocals....", e);
                }
            } finally {
                NDTransactionManager.getContext().getLock().unlock();
                resetAllThreadLocals();
            }
        } catch (Exception e) {
            if ((NDSys.getEnableBCIErrorlog() > 0))
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetAll", "Exception occured in reserTrxId", e);
        }
        // Restoring the previous context makes the enclosing transaction current again once this
        // nested one has ended.
        if (prevContext != null) {
            if ((NDSys.getEnableBCIErrorlog() > 0))
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetAll", "prevcontext is not null" + prevContext);
            if (isEnableTrxCtxRestore()) {
                NDTransactionManager.setContext(prevContext);
            }
        }
    }

    /**
     * Called at each service method exit. Depth is decremented first; thread locals are cleared
     * only when depth reaches 0 and the thread's test run still matches the current one.
     */
    public static void resetTrxId()
  {
    try {
      if (bciTraceLevel > 4)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","resetTrxId called.NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      }
      if (NDTransactionManager.getContext().getServiceMethodDepth() > 0)
      {
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() - 1);
        if (bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "","After Decreasing depth. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      }
      // if the testrun has changed, leave the thread locals untouched

      if (currentTestRun != getThreadLocalTestRunNumber())
      {
        if (bciTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning from resetTrxId, as current test run value is not similar to threadLocal testrun value ");
        }
        return;
      }
      
      // If the local servicemethod-depth is not zero, then dont remove the just set thread locals
      if (getThreadLocalServiceMethodDepth() > 0)
      {
        return;
      }

     // With merged thread callouts under an Undertow service entry, only the IP context and transaction are reset
      if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        // In this mode the full resetAll is skipped, so header, sequence and async parent records
        // are not dumped here.
        NDTransactionManager.resetIPContext();
        NDTransactionManager.reset();
        if(bciTraceLevel > 4)
         NDListener.logBCITrace(Server.TestRunIDValue, "","", "Returning from resetTrxID for fp : "+ getTrxId() + " ,Flag Value : " + NDTransactionManager.getContext().isUnderTowServiceEntryEnable());
        return;
      } 

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "","", "Since depth found as 0, so Removing all set local thrd vars. where Before resetting to default, NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID + " trxid: " + NDTransactionManager.getContext().getTrxId());
      resetAll();
    } catch (Exception e) {
      if((NDSys.getEnableBCIErrorlog() > 0))
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetTrxId", "Exception occured in reserTrxId", e);
      
    }

    if(bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","", "Since depth was found 0, so Removing all set local thrd vars. where After resetting to default, NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID);
  }

    /**
     * Writes one diagnostic line to standard output with the time, thread and current transaction
     * context.
     */
    public static void consoleLog(String fqm, String message)
    {
        System.out.println(" Timestamp | "+new Timestamp(System.currentTimeMillis())+" Thread name - "+ Thread.currentThread().getName()+" , Thraed Id -"+Thread.currentThread().getId() + " | fqm "+fqm + "  | context - "+NDTransactionManager.getContext().toString() + " | "+"message - "+message );
    }

    /**
     * Same as consoleLog, with the current thread's full stack trace appended.
     */
    public static void consoleLogwithStack(String fqm, String message)
    {
        System.out.println(" Timestamp | "+new Timestamp(System.currentTimeMillis())+" Thread name - "+ Thread.currentThread().getName()+" , Thraed Id -"+Thread.currentThread().getId() + " | fqm "+fqm + "  | context - "+NDTransactionManager.getContext().toString() + " | "+"message - "+message +" Stack Trace : " + Arrays.toString(Thread.currentThread().getStackTrace()));
    }

    /**
     * Synchronized so concurrent callers start dynamic diagnostics one at a time; it always
     * returns true.
     */
    public synchronized static boolean checkAndStartDynamicDiagnostics() {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "------Starting Dynamic Diagnostics Thread -----");
        NDSys.startDynamicSession();
        return true;
    }
}
