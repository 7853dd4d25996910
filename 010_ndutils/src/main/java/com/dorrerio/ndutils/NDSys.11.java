/*
 * Records method-entry events into the current request's flowpath and emits timestamped metadata
 * records. Per-thread state lives in ThreadLocals: sequence number, service-method depth and
 * counts, test run number and flags. Limits, trace levels and the current test run are static and
 * shared by all threads. Each entry routine first filters the call: the thread's test run must
 * match currentTestRun, NDMethodManager must mark the method for the flowpath, and per-flowpath
 * counts must stay within their limits. Accepted entries raise seqNum unless isSeqIncreased
 * suppresses it, pass the method id and page id to NDFlowpathGenerator, and return the thread CPU
 * time, with -1 meaning nothing was dumped.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.tool.NDClientManager;

public class NDSys 
{
  /**
   * Limit on service-method entries per flowpath; dumpServiceMethodEntryWithPageName and
   * dumpServiceMethodEntryWithoutPageName reject an entry once tlServiceMethodCount goes above it.
   */
  private static int bciMaxServiceMethodsPerFP = 100;  
  /**
   * Limit on non-service entries per flowpath, checked in dumpMethodEntry against
   * tlNonServiceMethodCount; with 5000, the 5001st entry and every later one in the flowpath
   * return -1.
   */
  public static int bciMaxNonServiceMethodsPerFP = 5000;
  /**
   * Last timestamp written by dump11Record, already shifted by Server.cavEpochDiffTime.
   */
  public static long metadataTimeStamp=0;
  
  // when true, the next method entry does not increase seqNum
  public static ThreadLocal<Boolean> isSeqIncreased = new ThreadLocal<Boolean>() 
  {
    @Override
    protected Boolean initialValue() 
    {
      return false;
    }
   };
  // depth of service method
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() 
  {
    @Override
    protected Integer initialValue() 
    {
      // The first get on each thread takes whatever fpCounter holds at that moment, not zero.
      return fpCounter;
    }
  };
  // id of the service method at depth 1
  public static ThreadLocal<Integer> tlServiceMethodId = new ThreadLocal<Integer>() 
  {
    @Override
    protected Integer initialValue() 
    {
      return 0;
    }
  };
  
  // count of service methods for a particular flowpath
  private static ThreadLocal<Integer> tlServiceMethodCount = new ThreadLocal<Integer>() 
  {
    @Override
    protected Integer initialValue() 
    {
      return 0;
    }
  };

  // count of non service methods for a particular flowpath
  public static ThreadLocal<Integer> tlNonServiceMethodCount = new ThreadLocal<Integer>() 
  {
    @Override
    protected Integer initialValue() 
    {
      return 0;
    }
  };

  // test run number of the request handled by this thread
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() 
  {
    @Override
    protected Long initialValue() 
    {
      return 0L;
    }
  };
  
  /**
   * Per-thread sequence counter, raised by one for each dumped entry except one that directly
   * follows a set isSeqIncreased flag.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() 
  {
    @Override
    protected Long initialValue() 
    {
      return new Long(0);
    }
  };
  
  /**
   * Must be non-null for dumpMethodEntry to dump anything; null is the per-thread default.
   */
  public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() 
  {
    @Override
    protected NDBTConfigModel.BTThreashold initialValue() 
    {
      return null;
    }
  };

  /**
   * Test run shared by all threads; an entry is dropped when the thread's tlTestRunNumber differs
   * from it, so calls belonging to an earlier run are not recorded.
   */
  public static long currentTestRun = 0L;
  
  /*
   * tlLogCompleteFlowPath decides whether method entries are dumped in the flow path
   */
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() 
  {
    @Override
    protected Boolean initialValue() 
    {
      return false;
    }
  };
  
  /*
   * tlTargetDepth is the maximum service method depth dumped in the flow path
   * Defaults to 9999
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() 
  {
    @Override
    protected Integer initialValue() 
    {
      return 9999;
    }
  };

  /**
   * Higher values log more: the routines below trace only at levels above 1, 2, 4 or 5 depending
   * on the message.
   */
  public static int bciTraceLevel;
  /**
   * Never held as 0; setEntryMethodMaxDepth stores 9999 in its place.
   */
  private static int entryMethodMaxDepth;
  /**
   * Page-name lookup errors are logged only when this is above 2.
   */
  private static int enableBCIErrorlog;

  public static void dump11Record(String typeOfMetaRecord, boolean toCaptureMetadataTimeStamp) 
  {
    // Wall-clock milliseconds minus Server.cavEpochDiffTime, so the value counts from that offset
    // rather than from the Unix epoch.
    metadataTimeStamp=System.currentTimeMillis() - Server.cavEpochDiffTime;
    // Record layout is "11,<timestamp>,<type>" ending in a newline, e.g. "11,5000,X\n" for a
    // shifted time of 5000 and type X.
    String msg= "11,"+ metadataTimeStamp +"," + typeOfMetaRecord + '\n';
    NDDataDispatcher.dumpData(msg.getBytes(), msg.length());

    // Only callers passing true move NDClientManager.lastSentMetadataTimeStamp; the record is
    // dumped either way.
    if(toCaptureMetadataTimeStamp)
      NDClientManager.lastSentMetadataTimeStamp=metadataTimeStamp;
  }

  /*
   * This will be called on every method entry routine
   * returns the current CPU Time of the Thread to fill the MethodStack, or -1 if the entry is not dumped
   */
  public static long dumpMethodEntry(int mid, long tid, long startTime) 
  {
    // Stays -1 unless every filter passes and CPU time is read, so any early return or outer
    // exception tells the caller no entry was dumped.
    long currThreadCpuTime = -1;
    try
    {
      // Returning if NOT logCompleteFlowPath or as method does not belong to current Req
      if ((!tlLogCompleteFlowPath.get() && !isCaptureMethodForAllFP()) || currentTestRun != tlTestRunNumber.get() || tlBTObj.get() == null)
      {
        if (bciTraceLevel > 4 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from Dumping Method entry Record . LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
        return -1;
      }
  
      // Methods registered only for monitoring are skipped here, before the counter changes, so
      // they never use up the per-flowpath limit.
      if (!NDMethodManager.isMethodForFp(mid))
      {
        if(NDMethodMonitor.ndMethodMonTraceLevel>4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+mid + "is only added for monitoring. Hence this method will not come in flowpath ");
        
        return -1;
      }
      
      // The count goes up before the limit check, so it keeps climbing past the limit and every
      // later entry in the same flowpath is also rejected.
      int nonServiceMethodCount = tlNonServiceMethodCount.get();
      nonServiceMethodCount += 1;
      tlNonServiceMethodCount.set(nonServiceMethodCount);
      
      if(nonServiceMethodCount > bciMaxNonServiceMethodsPerFP)
      {
        if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping  Method entry Record. nonServiceMethodCount (" + nonServiceMethodCount +
              ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + ")." +
              " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get()  + ", tlTargetDepth.get() = " + tlTargetDepth.get());
        }
        return -1;
      }
      
      // Dump flowpath
      try
      {
        // isSeqIncreased lets the next entry reuse the current sequence number; it is cleared
        // right after, so only one entry is affected. E.g. seqNum 7 with the flag false becomes 8;
        // with the flag true it stays 7 and the flag returns to false.
        if (!isSeqIncreased.get()) 
        {
           seqNum.set(seqNum.get() + 1);
        }
        isSeqIncreased.set(false);
  
        // Page id -1 is passed because plain method entries carry no page.
        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0l, -1l, -2l, -2l );
      }
      catch (Exception e1)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntry", "Error in dumping method entry. Method : " + mid, e1);
      }
  
      // Reached even when the dump above threw, since that error is caught and logged there, so a
      // failed dump still returns a CPU time instead of -1.
      currThreadCpuTime = NDSys.getThreadCPUTimeOnMethodStart();
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntry", "error in whole method entry:",  ex);
    }
    
    return currThreadCpuTime;
  }

  /*
   * This method will be called on service method entry without page name
   */
  public static void dumpServiceMethodEntry(int mid, long tid, long startTime) 
  {
    // Unlike dumpMethodEntry, this routine applies no test-run, method or count filter; the
    // page-name routines apply those before delegating here.
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record without page name. LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());

    try 
    {
      if (!isSeqIncreased.get()) 
      {
        seqNum.set(seqNum.get() + 1);
      }

      isSeqIncreased.set(false);

      // Same sequence handling as dumpMethodEntry, with page id -1 since no page is known.
      NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0l, -1l, -2l, -2l );
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntry", "Error in dumping service method entry. Method : " + mid, e);
    }
  }

  /*
   * This method will be called on JMS call entry without page name
   */
  public static void dumpJMSCallEntry(int mid, long tid, long startTime) 
  {
    // Same steps as dumpServiceMethodEntry; only the trace and error text differ.
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping JMS call entry Record without page name. LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());

    try 
    {
      if (!isSeqIncreased.get()) 
      {
        seqNum.set(seqNum.get() + 1);
      }
      isSeqIncreased.set(false);

      NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0l, -1l, -2l, -2l );
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpJMSCallEntry", "Error in dumping JMS call entry. Method : " + mid, e);
    }
  }
  

  /*
   * This method will be called on service method routine with page name
   * returns the current CPU Time of the Thread to fill the MethodStack 
   */
  public static long dumpServiceMethodEntryWithPageName(int mid, long tid, long startTime, Object pageNameObj) 
  {
    
    //Record should not be dumped because Method is called for previous req
    if(currentTestRun != tlTestRunNumber.get())
    {
      if(bciTraceLevel > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + tlTestRunNumber.get() + ", curentTR= " + currentTestRun);
      
      return -1;
    }
    
    if (!NDMethodManager.isMethodForFp(mid))
    {
      if(NDMethodMonitor.ndMethodMonTraceLevel>4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      
      return -1;
    }

    // Counted before the depth check, so entries later rejected for depth still use up the
    // service-method limit; with the limit 100, the 101st call returns -1 whatever its depth.
    int serviceMethodCount = tlServiceMethodCount.get();
    serviceMethodCount += 1;
    tlServiceMethodCount.set(serviceMethodCount);
    
    if(serviceMethodCount > bciMaxServiceMethodsPerFP)
    {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount +
            ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ")." + " "+ 
            " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get()+ ", tlTargetDepth.get() = " + tlTargetDepth.get());
      }
      return -1;
    }
    
 // service method are identified by the depth parameter of the method.
    if(tlServiceMethodDepth.get() >= 1 && tlServiceMethodDepth.get() <= tlTargetDepth.get())
    {
      // first service method is stored for depth 1
      if( tlServiceMethodDepth.get() == 1)
      {
        if(bciTraceLevel > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
        
        // Only the depth-1 method id is stored, so nested service methods do not replace the
        // outermost one.
        tlServiceMethodId.set(mid);
      }
      
      // At a URI log level of 0 or below the page lookup is skipped and the entry goes through
      // dumpServiceMethodEntry with page id -1.
      if(getBCIURILogLevel() <= 0)
      {
        dumpServiceMethodEntry(mid, tid, startTime);
        return getThreadCPUTimeOnMethodStart();
      }
      try 
      {

        // A null pageNameObj throws here; the outer catch logs it, no record is dumped, and the
        // CPU time is still returned.
        String pageName = pageNameObj.toString();

        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());

        // Stays -1 when the name has no '@' after its first character or the lookup throws, and
        // the entry is still dumped with that id.
        long pageID = -1;
        
            try
            {
              
              //Splitting the dot and @

              int indexOfDot = pageName.lastIndexOf(".");
              int indexOfAtTheRate = pageName.indexOf("@");

              // The page is the text between the last '.' and the first '@': "com.app.Cart@1f2e"
              // gives "Cart", and "Cart@1f2e" with no dot also gives "Cart". If the last '.' comes
              // after the '@', substring throws and the catch leaves pageID at -1.
              if(indexOfDot >= 0 && indexOfAtTheRate > 0) {
                String page = pageName.substring(indexOfDot + 1, indexOfAtTheRate);
                pageID = NDFlowpathGenerator.checkAndSetInPageCollection(page);
              } else if(indexOfAtTheRate > 0) {
                String page = pageName.substring(0, indexOfAtTheRate);
                pageID = NDFlowpathGenerator.checkAndSetInPageCollection(page);
              }
            }
            catch(Exception e)
            {
              if(enableBCIErrorlog > 2)
                NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page ... " + pageName);
            }
           
          // The sequence number is raised after the page lookup, so a failed lookup does not stop
          // the entry from being numbered and dumped.
          if (!isSeqIncreased.get()) 
          {
            seqNum.set(seqNum.get() + 1);
          }
          isSeqIncreased.set(false);    
          // dump the complete flow path
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0l, pageID, -2l, -2l );
          
      }
      catch (Exception e) 
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntryWithPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }
      // Returned even if the dump threw, since that exception is caught just above.
      return NDSys.getThreadCPUTimeOnMethodStart();
    }
    else
    {
      if(bciTraceLevel > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get());
    }
    
    // Reached only when the depth is below 1 or above tlTargetDepth, e.g. depth 0, or depth 10
    // with a target of 9.
    return -1;
    
  }
  
  // pageNameObj is the key of the page entry in MethodEntryMap
  public static long dumpServiceMethodEntryWithoutPageName(int mid, long tid, long startTime, String pageNameObj) 
  {
    
    //Record should not be dumped because Method is called for previous req
    if(currentTestRun != tlTestRunNumber.get())
    {
      if(bciTraceLevel > 1 &&  Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + tlTestRunNumber.get() + ", curentTR= " + currentTestRun);
      
      return -1;
    }
    
    if (!NDMethodManager.isMethodForFp(mid))
    {
      if(NDMethodMonitor.ndMethodMonTraceLevel>4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      
      return -1;
    }

    // Same filtering, counting and depth rules as dumpServiceMethodEntryWithPageName; only the
    // source of the page name differs.
    int serviceMethodCount = tlServiceMethodCount.get();
    serviceMethodCount += 1;
    tlServiceMethodCount.set(serviceMethodCount);
    
    if(serviceMethodCount > bciMaxServiceMethodsPerFP)
    {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount +
            ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ")." + " "+ 
            " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get()+ ", tlTargetDepth.get() = " + tlTargetDepth.get());
      }
      return -1;
    }
    
 // service method are identified by the depth parameter of the method.
    if(tlServiceMethodDepth.get() >= 1 && tlServiceMethodDepth.get() <= tlTargetDepth.get())
    {
      // first service method is stored for depth 1
      if( tlServiceMethodDepth.get() == 1)
      {
        if(bciTraceLevel >5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1." );
        // As in the page-name variant, only the depth-1 id is kept.
        tlServiceMethodId.set(mid);
      }
      
      if(getBCIURILogLevel() <= 0)
      {
        dumpServiceMethodEntry(mid, tid, startTime);
        return getThreadCPUTimeOnMethodStart();
      }
      try 
      {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name:  LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());

        // Stays -1 if pageNameObj has no entry in MethodEntryMap, because the null value throws on
        // substring and the catch leaves the id unchanged.
        long pageID = -1;
        try
        {
          // Using Map: MethodEntryMap to get the path
          String genericEntryValue = (String) NDClassTypeConfig.MethodEntryMap.get(pageNameObj);

          // page name is the part after the first ':'
          String pageName = genericEntryValue.substring(genericEntryValue.indexOf(':')+1);
              
              // The page name is everything after the first ':' of the map value, e.g. "GET:/cart"
              // gives "/cart"; with no ':' indexOf returns -1, so the whole value is used.
              pageID = NDFlowpathGenerator.checkAndSetInPageCollection(pageName);
        }
        catch(Exception e)
        {
          if(enableBCIErrorlog > 2)
            NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page ... " + pageNameObj);
        }
          
          if (!isSeqIncreased.get()) 
          {
            seqNum.set(seqNum.get() + 1);
          }
          isSeqIncreased.set(false);    
          // dump the complete flow path
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0l, pageID, -2l, -2l );
      }
      catch (Exception e) 
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntryWithoutPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }
      // Returned even if the dump threw, since the catch above absorbs it.
      return NDSys.getThreadCPUTimeOnMethodStart();
    }
    else
    {
      if(bciTraceLevel > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get());
    }
    
    return -1;
    
  }
  /**
   * Gives 9999 when 0 was set, never 0.
   */
  public static Integer getEntryMethodMaxDepth() 
  {
    return entryMethodMaxDepth;
  }

  public static void setEntryMethodMaxDepth(Integer entryMethodMaxDepth) 
  {
    // Zero is stored as 9999, the same default tlTargetDepth starts with; any other value,
    // negative included, is stored as given.
    if(entryMethodMaxDepth == 0)
      NDSys.entryMethodMaxDepth = 9999;
    else
      NDSys.entryMethodMaxDepth = entryMethodMaxDepth;
  }
}
