package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

public class NDSys 
{
  private static String EncodedAppName = null;
  private static String EncodedTierName = "NA";
  private static String EncodedAppServerName = "NA";

  private static long resourceID = 0L;
  public static boolean isDumpOnlyMethodExitInFP = false;
  public static boolean enableCaptureNetDelay = false;

  public static long currentTestRun = 0L;
  public static Integer enableForcedFlowpathChainMode = 1; // 0 or less disables forced chaining, 1 marks the FP with 'f', above 1 with 'F'
  public static int bciTraceLevel = 0;
  private static int fpTraceLevel = 0;
  
  
  public static String handleSOAPHTTPBackendCall() 
  {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSOAPHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }

    String tierCalltrxID = getTierCallTrxId();
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSOAPHTTPBackendCall called. tierCalltrxID: "  + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  public static void handleHbaseBackendCall(String tableName, long startTime, long startTimeInNano)
  {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHbaseBackendCall called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHbaseBackendCall called. Returning as startTime is found 0." +
                                                        " LogCompleteFlowPath= " +NDTransactionManager.getContext().isLogCompleteFlowPath() +
                                                        ", currentTestRun= " + currentTestRun + ", LocalTestRun= "+ 
                                                        NDTransactionManager.getContext().getTestRunNumber()+ 
                                                        ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    //increase global seq id by 1
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);

    //setting the sequence number to the current sequence id
    NDTransactionManager.getContext().setSeqNumberForTierCallOut (NDTransactionManager.getContext().getSeqNum());

    //generate the backedName by taking the hbaseTable name as the prefix 
    String backeName = NDBackendManager.generateHbaseBackendName(tableName);
    
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backeName, 7);
  }

  public static void parseForcedFPChainMode(String val){
    try {
                 // Integer.decode also accepts hex and octal forms such as "0x2". On bad input the
                 // previous mode is kept, and only the error is logged.
                 enableForcedFlowpathChainMode = Integer.decode(val);
                 if (bciTraceLevel > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableForceDumpModeForFP " + enableForcedFlowpathChainMode);
                 }
    } catch (Exception e) {
                 NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set FORCE DUMP FLOWPATHS due to invalid value : " + val, e);
    }
  }

  public static void parseFPTraceLevel(String val){
    try {
              // On a parse failure fpTraceLevel keeps its previous value.
              fpTraceLevel = Integer.decode(val);
              if (bciTraceLevel > 0) {
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for fpTraceLevel " + fpTraceLevel);
              }
    } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set FORCE DUMP FLOWPATHS due to invalid value : " + val, e);
    }
  }
  
  /**
   * Marks the first tier flowpath id as forced: 'F' is appended when the forced chain
   * mode is above 1, 'f' otherwise. Returns false when forcing is disabled, the id is
   * null or blank, or an exception occurs.
   */
  public static boolean setForceFPChain(String fpID) {
    // Zero or a negative value disables forcing. The Integer is unboxed here, so it must not be
    // null.
    if (enableForcedFlowpathChainMode <= 0) {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Still ForceDumpFP is disbled so returning false.");
      }
      return false;
    }
    if (fpID == null || fpID.equals("")) {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Unable to process for firstFP, as it is either null of blank yet.");
      }
      return false;
    }
    try {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before setting First Tier ID is " + NDTransactionManager.getContext().getFirstTierFPIDSys());
      }
      // The mode value picks the suffix. Mode 1 gives, for example, "123f", and mode 2 or higher
      // gives "123F".
      if (enableForcedFlowpathChainMode > 1) {
        NDTransactionManager.getContext().setFirstTierFPIDSys(fpID + 'F'); 
      } else {
        NDTransactionManager.getContext().setFirstTierFPIDSys(fpID + 'f'); 
      }
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After setting First Tier ID is " + NDTransactionManager.getContext().getFirstTierFPIDSys());
      }
      return true;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ndsYS", "checkIfForceFlowpathDump",
          "Unable to checkAndSetForceFPChain due to exception.", e);
      return false;
    }
  }

  public static boolean checkFpIsAlreadyForced(String fpID) 
  {
    try 
    {
      // A null or empty id throws here and is reported as not forced.
      int lastIndex = fpID.length() - 1;
      char lastChar = fpID.charAt(lastIndex);
      return (lastChar == 'f' || lastChar == 'F');
    }
    catch (Exception e) {
      return false;
    }
  }
  
  public static boolean checkFpIsForcedForComplete(String fpID) 
  {
    try 
    {
      // Only an uppercase 'F' suffix, set when the chain mode is above 1, counts as forced for
      // complete dump. A lowercase 'f' does not.
      int lastIndex = fpID.length() - 1;
      char lastChar = fpID.charAt(lastIndex);
      return (lastChar == 'F');
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the trace id passed to a called tier:
   *
   * <firstTierFPID or NA>_<trxId>_<seqPrefix or prevTierSeq>.<seqNumber>_<backendName>_<startTime>_<traceField>_<tierName>_<serverName>_<appName>
   *
   * Returns null when a tier callout sequence number is already set.
   */

  public static String getTierCallTrxId() 
  {
    try 
    {
      // Start -- check and set for ForceDumpFlowpath 
      try {
        // Forcing is attempted only once per flowpath. After setForceFPChain appends 'f' or 'F',
        // this check stays true and the duration test is skipped. A null or empty first-tier id
        // also reads as not forced.
        if (!checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys())) {
          handleForcedFPChain(); 
        }
      } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getTierCallTrxID",
                                        "Exception occured from handleForceDumpFlowpathCase.", e);
      }
    //End -- done check and set for ForceDumpFlowpath 
    
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getTierCallTrxId called. Backend depth: " + NDTransactionManager.getContext().getBackendCallDepth() 
                                        + " tier seq number: " + NDTransactionManager.getContext().getSeqNumberForTierCallOut() 
                                        + " seq number: " + NDTransactionManager.getContext().getSeqNum());
      }

      // A nonzero callout sequence means an outer call in this flowpath already produced an id and
      // has not yet been closed by appendBackendCallOutInfoIn2Record, which resets it to 0.
      // Returning null here keeps nested callout layers from issuing a second id for the same
      // outgoing request.
      if (NDTransactionManager.getContext().getSeqNumberForTierCallOut() != 0) {
        return null;
      }
      // If seqNumberTierCallOut is 0. It means the current method is at tier call out level
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());// saving current seq number in thread local
      // Stays 0 in the emitted id unless network delay capture is on, so the receiver sees "_0_"
      // in that position.
      long requestStartTime = 0; // only used for network request delay calculation
  
      if (enableCaptureNetDelay) 
      { //check if reqStartTime for network Delay is enable
        // Shifted by cavEpochDiffTime so it is on the same time base as the other flowpath
        // timestamps.
        requestStartTime = (System.currentTimeMillis() - Server.cavEpochDiffTime);
        if (bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Start time of request in case of capturing network request delay : " + requestStartTime);
        }
      }

      // An empty previous-tier sequence is treated as the root-tier case. The global sequence is
      // bumped and the id uses the local prefix, e.g. seqPfx "1" and seqNum 4 give "1.5". With a
      // previous-tier sequence the current seqNum is used unchanged, e.g. "2.3" and 7 give
      // "2.3.7".
      if (NDTransactionManager.getContext().getPrevTierSeq().equals("")) 
      {
        NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
        NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
        // An empty first-tier id is written as "NA", so the first field is never blank and the '_'
        // separated layout keeps its field count.
        if (NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {
          return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getSeqPfx() + "." 
                       + NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) 
                       + "_" + requestStartTime + "_" + NDTransactionManager.getContext().getTraceField()+ "_"  
                       + EncodedTierName + "_" + EncodedAppServerName + "_" + EncodedAppName;
        }
        return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + NDTransactionManager.getContext().getTrxId() +
               "_" + NDTransactionManager.getContext().getSeqPfx() + "." + NDTransactionManager.getContext().getSeqNum() + "_" 
               + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime 
               + "_" + NDTransactionManager.getContext().getTraceField() + "_" + EncodedTierName  
               + "_" + EncodedAppServerName + "_" + EncodedAppName;
      }

      if (NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {
        return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + "." + 
               NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + 
               "_" + requestStartTime + "_" + NDTransactionManager.getContext().getTraceField()
               + "_" + EncodedTierName + "_" + EncodedAppServerName + "_" + EncodedAppName;
      }
      return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + 
                                   NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + 
                                   "." + NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + 
                                   "_" + requestStartTime + "_" + NDTransactionManager.getContext().getTraceField()
                                   + "_" + EncodedTierName + "_" + EncodedAppServerName + "_" + EncodedAppName;
     }
     catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getTierCallTrxId",
                                        "Retruning null, due to exception coming.", e);
     }
    return null;
  }
  
  /**
   *  This method checks if the current flowpath time has exceeded the slow thresold value,
   *  if yes then calls setForceFPChain to mark that flowpath as 'f' or 'F'.
   */
  public static void handleForcedFPChain() 
  {
    if (bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting handleForcedFPChain process.");
    }
    //Start -- Get current flowPath duration in ms
    long nowInMS = System.currentTimeMillis() - Server.cavEpochDiffTime;
    long currFPDurInMS = nowInMS - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
    // 3000 ms is the fallback whenever the flowpath has no BT object or reading its thresholds
    // fails.
    long slowThresold = 3000;
    // Now from this check if fpDuration is more than slow thresholds and it the yes,
    // then call method setForceFPChain and mark that flowpath as 'f'
    if (null != NDTransactionManager.getContext().getBTObj()) {
      try {
        slowThresold = NDTransactionManager.getContext().getBTObj().getThresholds().getSlowThresholds();
      } catch (Exception e) {
        // keep the default slow thresold
      }
    }

    if (bciTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After geeting thresold values, slowthresold is found as " + slowThresold);
    }

    // The comparison is inclusive, so a duration exactly equal to the threshold already triggers
    // forcing.
    if (currFPDurInMS >= slowThresold) {
      // this means we exceeded slow thresold, this flowpath should be considered for Forced chaining
      if (bciTraceLevel > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since current fp duration is more than slow "
                                             + "thresold value : " + slowThresold + " , moving for "
                                             + "checkAndSetForcedFPChain method.");
      NDSys.setForceFPChain(NDTransactionManager.getContext().getFirstTierFPIDSys());
    }
  }
  
   /**
   * Returns the BT header name for the current request, or "NA" if none is found.
   */
  public static String getBTHeader(String httpMethod, String parameters, String uri) {
      try {
          String btHeaderName = null;
          // The BT object is cleared only at the root service method. Nested calls keep the object
          // that the root assigned.
          if(0 == NDTransactionManager.getContext().getServiceMethodDepth()) //Only reset else BT Object will be null for non-root methods
              NDTransactionManager.getContext().resetBTObj();//Reset thread local BTObject

          // While instrumentation is not busy, the result is "NA" even though the reset above has
          // already run.
          if(!Server.InstrumentationBusy)
              return "NA";

          if(NDBTRuleExecutor.isPatternBasedNamingOn)
          {
              // Pattern-based lookup and threshold assignment happen only at root depth. Deeper
              // calls reuse that result or fall back to "NA".
              if (NDTransactionManager.getContext().getServiceMethodDepth() == 0) 
              {
                  checkFPGenMode(uri, parameters);

                  //This method is to be called at root method only. We will assign the thresold object from here
                  int id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(NDTransactionManager.getContext().getURL(), NDTransactionManager.getContext().getURLParameters(), httpMethod);
                  NDBTConfigModel.BTThreashold btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);
                  NDTransactionManager.getContext().setBTObj(btObj);
              }
              // If no name was found return "NA", else return determined btheader
              if(NDTransactionManager.getContext().getBTObj() == null || NDTransactionManager.getContext().getBTObj().getBtHeaderName() == null)
                  btHeaderName = "NA";
              else
                  btHeaderName = NDTransactionManager.getContext().getBTObj().getBtHeaderName();
          }
          else //Constant naming is ON
              btHeaderName = NDBTRuleExecutor.getGlobalRule().getBtHeader();

          return btHeaderName;

      } catch (Exception ex) {
          if (bciTraceLevel > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getBTHeader", "getting...error in getBTHeader", ex);
      }
      return "NA";
  }

  public static void appendBackendCallOutInfoIn2Record(String BackendName, double duration, int typeBackend, long id, long startTime, long resourceID) 
  {
    if (!NDTransactionManager.getContext().isValidContext()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
      }
      return;
    }

    NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);

    //we would write startTime of CallOut relative to flowpathTimeStamp. Hence, we need to subtract flowpathTimeStamp from startTime
    startTime = startTime - Server.cavEpochDiffTime;
    startTime = startTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

    // Record layout is T<seq>:<backendId>:<duration>:<type>:<id or
    // ->:<start>:<resourceID>:<reqDelay>:<resDelay> followed by either ":<depth>|" or "_".
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    sb.append('T');
    sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut());

    if(!ReqResBodyProcessor.IscaptureBodyDisable())
      NDTransactionManager.getContext().setTierCalloutSeqForReqResBodyCapture(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); // Save callout sequence number for body capture

    // This reset is what lets the next getTierCallTrxId call issue a new id. It must come after
    // the sequence number was appended and saved for body capture above.
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);// Reset thread local callout sequence number

    sb.append(':');
    sb.append(NDBackendMonitor.getBackendMetaId(BackendName));
    sb.append(':');
    sb.append(duration);
    sb.append(':');
    //we should not append anything is typeBackeny is less than 0
    if (typeBackend > -1) 
    {
       sb.append(typeBackend);
    }
    if (id >= 0) // Append id when given, otherwise append "-" 
    {
      sb.append(':');
      sb.append(id);
    } 
    else 
    {
      sb.append(":-");
    }
    sb.append(':');
    sb.append(startTime);
    sb.append(':');
    sb.append(resourceID);// append resourceIDs

    if (enableCaptureNetDelay) 
    { //check if reqStartTime for network Delay is enable
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getNetworkDelayInRequest());//append networkDelay in Reqrequest
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getNetworkDelayInResponse()); //append networkDelay in Response
    } else {
      // The two delay fields stay present but empty, so readers can parse the record at a fixed
      // field count.
      sb.append(":");
      sb.append(":");
    }
    if (isDumpOnlyMethodExitInFP) 
    {
      sb.append(':');
      // Depth is written one deeper than the current call stack, because the callout sits beneath
      // the calling method.
      sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1);
      sb.append('|');
    } 
    else
    sb.append('_');
    
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
  public static int getIDAndDumpBackendMetaRecord(String backendName) 
  {
    // The name is HTML-escaped before its id is looked up, so the same raw name always maps
    // through the same escaped key.
    String encodedBackendName = Encoding.escapeHTMLForBackend(backendName);
    return NDHelper.getMethodId(encodedBackendName);
  }
  
  public static void handleHTTPBackendCallMonitor() {
    try {
      if (!validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
        }
        return;
      }

      long startTime = NDTransactionManager.getContext().getTierStartTime();
      // A zero start time means the tier start was already consumed and cleared, so a repeated
      // exit does not record a duplicate callout.
      if (startTime == 0) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as startTime is found 0."
                                                               + " It means exit record is called twice. LogCompleteFlowPath= " + 
                                                              NDTransactionManager.getContext().isLogCompleteFlowPath()+ 
                                                              ", currentTestRun= " + 
                                                              currentTestRun + 
                                                              ", LocalTestRun= " + 
                                                              NDTransactionManager.getContext().getTestRunNumber() + 
                                                              ", flowpathInstanceID=" + 
                                                              NDTransactionManager.getContext().getTrxId());
        }
        return;
      }

      // Nanoseconds are cut to whole microseconds, then expressed in milliseconds. For example,
      // 2,345,678 ns becomes 2345 µs, which is 2.345 ms, so at most three decimals are recorded.
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      duration = (long) (duration / 1000.0);
      duration = duration / 1000.0;

      String backendName = NDTransactionManager.getContext().getTierBackendName();

      showStackTrace(backendName);

      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);
      }

      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

      // Passing -1 as the id makes the record write "-" in the id field.
      appendBackendCallOutInfoIn2Record(backendName, duration, NDTransactionManager.getContext().getTierBackendType(), -1, startTime, NDTransactionManager.getContext().getTierBackendURL());

      //Clear thread locals
      clearAllCalloutThreadLocals();

    } catch (Exception e) {

      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPBackendCallMonitor",
                               "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  public static void handleHttpTransportBackendCall(URL urlObj, long startTime, long startTimeInNano) {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpTransportBackendCall called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpTransportBackendCall called. Returning as startTime is found 0."
                                                              + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                                                              + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + 
                                                              NDTransactionManager.getContext().getTestRunNumber() + 
                                                              ", flowpathInstanceID=" + 
                                                              NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    try {
      String backendName = NDBackendManager.generateBackendNameForEndPointAddress(urlObj.toString());
      String backendResourceURL = urlObj.toString();
      // A resource id of 0 is saved when no URL string is available.
      long resourceID = 0;
      if(null != backendResourceURL ) {
        // The thread's SQL record buffer is reused as scratch space. It is cleared first so that
        // leftover SQL text does not end up in the escaped URL.
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();//reuse for html encoding of the URL
        sbb.setLength(0);
        Encoding.escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpTransportBackendCall",
                               "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
  
  /**
   * Below method is for apache cxf client jaxws method call
   */
  public static void handleApacheCxfCallMethodCall(String endpoint, Method method, long startTime, long startTimeInNano) {
    try {
      //increase global seq id by 1
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);

      //setting the sequence number to the current sequence id
      NDTransactionManager.getContext().setSeqNumberForTierCallOut (NDTransactionManager.getContext().getSeqNum());

      //generating backendName from the service endpoint
      String backendname =  NDBackendManager.generateCXFBackendNameWithService(endpoint);
      
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApacheCxfCallMethodCall",
                               "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /**
   * Below method is to handle Cloudant Db call monitoring
   */
  public static void handleCloudantDbCallMonitor(URI urlObj, long startTime) {
   // When backend monitoring is off, this returns silently before any condition check or trace
   // output.
   if(!NDBackendManager.isBackendMonitorEnabled())
      return;

    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantDbCallMonitor called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantDbCallMonitor called. Returning as startTime is found 0."
                                                               + " It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                                                               + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                                                               + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }
    //duration in milliseconds
    int duration = (int) (System.currentTimeMillis() - startTime);

    handleCloudantDbCallout(duration, urlObj, "NoSQLDB_Cloudant_");
  }

}
