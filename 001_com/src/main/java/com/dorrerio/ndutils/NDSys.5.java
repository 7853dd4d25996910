package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.io.CharArrayWriter;

public class NDSys
{
  public static int bciTraceLevel;
  public static long currentTestRun = 0;

  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();

  public static String updateWeblogicAccessLog()
  {
     // If NF validation fails, an empty string is returned and nothing is added.
     if(!NDAppLogHandler.validationNF()){
      return "";
    }
    String message = "";
    try
    {
      message = NDAppLogHandler.NF_TOPO_MSG;
      message = message + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" 
      + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid() + "]";
      if(ndAppLogHandler.appendNewLineAtContainerLog)
        message = message + '\n';
    }catch(Exception e)
    {
       // On failure the message may hold only the part built so far, possibly just the TOPO
       // prefix.
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in updateWeblogicAccessLog unable to update message for custom logger");
    }
    return message;
  }

  public static String updateJettyLogbackAccessLog(String message)
  {
     if(!NDAppLogHandler.validationNF()){
      return message;
    }
    // A message that already has a [TOPO tag is returned unchanged, so the tag is never added
    // twice.
    if(null != message && message.indexOf("[TOPO") != -1)
        return message;
    try
    {
      String topoMessage = NDAppLogHandler.NF_TOPO_MSG;
      topoMessage = topoMessage + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" 
      + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid() + "]";
      // The message is trimmed before the tag is added, so trailing whitespace or a newline does
      // not split the line. A null message throws here, the error is logged, and null is returned.
      message = message.trim();
      message = message + topoMessage;
      if(ndAppLogHandler.appendNewLineAtContainerLog)
        message = message + '\n';
    }catch(Exception e)
    {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in updateJettyLogbackAccessLog unable to update message for custom logger");
    }
    return message;
  }

  public static void updateTomcatAccessLog(CharArrayWriter message)
  {
     if(!NDAppLogHandler.validationNF()) {
      return;
    }
    // The check reads the whole buffer, so a tag added earlier in the same writer stops a second
    // one.
    if(null!=message && message.toString().indexOf("[TOPO")!=-1)
        return;
    try
    {
      if(NDTransactionManager.getContext().isValidContext() && getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | updateJettyLogbackAccessLog isValidContext checked pass ");
      }
      String topoMessage = NDAppLogHandler.NF_TOPO_MSG;
      topoMessage = topoMessage + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() + ":" 
      + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid() + "]";
      if(ndAppLogHandler.appendNewLineAtContainerLog)
        topoMessage = topoMessage + '\n';
      // The tag is built in full before it is appended, so a failure while building it leaves the
      // writer unchanged.
      message.append(topoMessage);
    }catch(Exception e)
    {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in updateTomcatAccessLog unable to update message for custom logger");
    }
  }

  public static long getMethodEntrySeqNum(int methodID)  
  {
  // A sequence number is given only when the context belongs to the current test run and has a BT
  // object; otherwise the result is -1.
  if (currentTestRun == NDTransactionManager.getContext().getTestRunNumber() && (NDTransactionManager.getContext().getBTObj() != null)) {
      if (NDMethodManager.isMethodForFp(methodID)) {
        // If the sequence number was already raised elsewhere, it is not raised again. The flag is
        // then reset, so the next entry raises it.
        if (!NDTransactionManager.getContext().isSeqIncreased()) {
          NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
        }
        NDTransactionManager.getContext().setSeqIncreased(false);
      } else {
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + methodID + "is only added for monitoring. Hence this method will not come in flowpath ");
        }
        // A method tracked only for monitoring gets -1 and leaves the sequence number unchanged.
        return -1;
      }
        return NDTransactionManager.getContext().getSeqNum();
    } else
    {
     if(bciTraceLevel > 4 && Server.InstrumentationBusy) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning from Dumping Method entry Record . LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= "+ currentTestRun+ ", LocalTestRun= "+ NDTransactionManager.getContext().getTestRunNumber()+", flowpathInstanceID="+NDTransactionManager.getContext().getTrxId());
     }
      return -1;
    }
  }

  /**
   * Each call raises the thread's depth by one and returns the new value. Nothing here lowers it.
   */
  public static long getCallStackDepth()
  {
    NDTransactionManager.getContext().setCallStackDepth(NDTransactionManager.getContext().getCallStackDepth() + 1);
    return NDTransactionManager.getContext().getCallStackDepth();
  }

  private static void saveBackendInfoInThreadLocal(String callchain, int icalltype)
  {
    NDTransactionManager.getContext().setTierBackendName(callchain);
    NDTransactionManager.getContext().setTierBackendType(icalltype);

    try
    {
      if (getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
      
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                              NDTransactionManager.getContext().getTierBackendName(), 
                                              NDTransactionManager.getContext().getHost());
    } catch (Exception Ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
    }
  }

  

   /**
    * Closes any callout still pending on this thread, then stores the new callout's start times,
    * name and type for use at call exit. The new values are written even if closing the old one
    * throws.
    */
   public static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String callchain, int icalltype) 
  {
    // A blank backend name means the previous callout has already been recorded for the current flowpath
    if(!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName())
    {
      try
      {
        double backENDTime = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
        // The nanosecond difference is truncated to whole microseconds, then divided to give
        // milliseconds with three decimals: 2,345,678 ns becomes 2345 µs, then 2.345 ms.
        backENDTime = (long)(backENDTime / 1000.0) / 1000.0;
        if(NDTransactionManager.getContext().isHttpCallOut())  {
           	   if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
                                ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
		                // The first Coherence call in a flowpath clears isFirstTime and reports
		                // the backend ID once; later calls only update the counter at the backend
		                // subtype index.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
                } 
	        else if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_CouchDB")) {
				ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
		                // This follows the same once-per-flowpath rule as Coherence, using the
		                // CouchDB counters and the Cloudant start handler.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
		} else {
				if(NDBackendMonitor.getBackendMonTraceLevel()>1){
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout "+NDTransactionManager.getContext().getTierBackendName());
				}
			// A pending HTTP callout whose name matches neither handled backend is logged as an
			// error and is not counted.
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString()+" TierBackName is : "+NDTransactionManager.getContext().getTierBackendName()+" BackendName is : "+NDTransactionManager.getContext().getBackendName());
		}
         }else {
            if(NDBackendMonitor.getBackendMonTraceLevel()>1){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is "+NDTransactionManager.getContext().getTierBackendName());
            }
            NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), backENDTime, false);

          // Note- here we always consider db Callout...
          long backStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
          int backStTime = (int) backStartTime;
          // backend type 9 is Cassandra
          if(NDTransactionManager.getContext().getTierBackendType() == 9)
          {
            // The CASSANDRA_ prefix is written back into the context, so the SQL record below gets
            // the prefixed name.
            NDTransactionManager.getContext().setTierBackendName("CASSANDRA_"+NDTransactionManager.getContext().getTierBackendName());
          }

          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), backStTime, backENDTime, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(),0);
        }

        // The callout values are cleared only after a pending callout has been recorded, so the
        // same callout is not counted again when the next one starts.
        clearAllCalloutThreadLocals();

      }catch (Exception Ex)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
      }
    }
    // For current callout save callout information in ThreadLocal so it can be used at Call_Exit.
    NDTransactionManager.getContext().setTierStartTime(startTime);
    NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    NDTransactionManager.getContext().setTierBackendName(callchain);
    NDTransactionManager.getContext().setTierBackendType(icalltype);
    // The HTTP callout flag is always set here, so the next pending callout is closed through the
    // HTTP branch above.
    NDTransactionManager.getContext().setHttpCallOut(true);

    if (getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
    try
    {
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                              NDTransactionManager.getContext().getTierBackendName(), 
                                              NDTransactionManager.getContext().getHost());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Same as the public overload, but also stores resourceID as the tier backend URL, and takes the
   * name from backendname.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, long resourceID, int icalltype, String backendname)
  {
    // A blank backend name means the previous callout has already been recorded for the current flowpath
    if(!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName())
    {
      try
      {
        double backENDTime = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
        // The nanosecond difference is truncated to whole microseconds, then divided to give
        // milliseconds with three decimals: 2,345,678 ns becomes 2345 µs, then 2.345 ms.
        backENDTime = (long)(backENDTime / 1000.0) / 1000.0;
        if(NDTransactionManager.getContext().isHttpCallOut())  {
           	   if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
                                ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
		                // The first Coherence call in a flowpath clears isFirstTime and reports
		                // the backend ID once; later calls only update the counter at the backend
		                // subtype index.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
                }
                else if (NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_CouchDB")) {
				ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
		                // This follows the same once-per-flowpath rule as Coherence, using the
		                // CouchDB counters and the Cloudant start handler.
		                if(cbdObj.isFirstTime){
		                   cbdObj.isFirstTime = false;
		                   NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
		                }
				cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),backENDTime,true);
		} else {
				if(NDBackendMonitor.getBackendMonTraceLevel()>1){
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout "+NDTransactionManager.getContext().getTierBackendName());
				}
			// A pending HTTP callout whose name matches neither handled backend is logged as an
			// error and is not counted.
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString()+" TierBackName is : "+NDTransactionManager.getContext().getTierBackendName()+" BackendName is : "+NDTransactionManager.getContext().getBackendName());
		}
         }else {
            if(NDBackendMonitor.getBackendMonTraceLevel()>1){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is "+NDTransactionManager.getContext().getTierBackendName());
            }
            NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), backENDTime, false);

          // Note- here we always consider db Callout...
          long backStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
          int backStTime = (int) backStartTime;
          // backend type 9 is Cassandra
          if(NDTransactionManager.getContext().getTierBackendType() == 9)
          {
            // The CASSANDRA_ prefix is written back into the context, so the SQL record below gets
            // the prefixed name.
            NDTransactionManager.getContext().setTierBackendName("CASSANDRA_"+NDTransactionManager.getContext().getTierBackendName());
          }

          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), backStTime, backENDTime, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(),0);
        }

        // The callout values are cleared only after a pending callout has been recorded, so the
        // same callout is not counted again when the next one starts.
        clearAllCalloutThreadLocals();

      }catch (Exception Ex)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
      }
    }
    // For current callout save callout information in ThreadLocal so it can be used at Call_Exit.
    NDTransactionManager.getContext().setTierStartTime(startTime);
    NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    NDTransactionManager.getContext().setTierBackendName(backendname);
    NDTransactionManager.getContext().setTierBackendType(icalltype);
    NDTransactionManager.getContext().setTierBackendURL(resourceID);
    NDTransactionManager.getContext().setHttpCallOut(true);

    if (getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
    try
    {
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                              NDTransactionManager.getContext().getTierBackendName(), 
                                              NDTransactionManager.getContext().getHost());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

// Method to store backend callout info in thread local 
private static void saveBackendInfoInThreadLocalAtExit(long startTime, long startTimeInNano, String backendName, int backendType)
  {
    // Unlike the entry methods, this one overwrites the callout values only when a callout is
    // already pending, and it records nothing for the earlier one.
    if(!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName())
    {
      try
      {
        NDTransactionManager.getContext().setTierStartTime(startTime);
        NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
        NDTransactionManager.getContext().setTierBackendName(backendName);
        NDTransactionManager.getContext().setTierBackendType(backendType);
               
        NDTransactionManager.getContext().setHttpCallOut(true);
        
        if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocalAtExit", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
        
        NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay,
                                                NDTransactionManager.getContext().getTierBackendName(), 
                                                NDTransactionManager.getContext().getHost());
      } catch (Exception Ex)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocalAtExit", "Saving ThreadLocal for backendname ,backend type and Startime.", Ex);
      }
    }
  }

   public static void appendBackendCallOutInfoIn2RecordError(String BackendName, int duration, int typeBackend, long id, long startTime, int statusCode)  
  {
     // The last argument is passed as 0L for callers that do not supply it.
     appendBackendCallOutInfoIn2RecordError(BackendName,duration,typeBackend,id,startTime,statusCode,0L);
  }
}
