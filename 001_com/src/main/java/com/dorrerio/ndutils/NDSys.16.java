package com.dorrerio.ndutils;

import com.dorrerio.commons.Decoding;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class NDSys {

  private static FileHandler fh;

  public static Set<String> dump91RecordSet = new HashSet<String>();
  private static UUID jvmUUid;

  private static String newline;
  private static String data_dir;
 
    
  public enum BCIPctOption {
    FORCEFUL,
    PERCENT100,
    INCLUDE, 
    EXCULED,
    LEVELONE,
    NVREQ,
    CHILDFP,
    NONE
  }
  
  public enum RequestHeaderFieldsEnum {
    
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),
    HEADER_TRANSACTION_ID_INDEX(1),
    HEADER_SEQPREFIX_NUM_INDEX(2),

    //Values added with new fields
    HEADER_BACKENDNAME_INDEX(3),
    HEADER_STARTTIME_INDEX(4),
    HEADER_TRACEFIELD_INDEX(5),
    HEADER_TIERNAME_INDEX(6),
    HEADER_SERVERNAME_INDEX(7),
    HEADER_INSTANCENAME_INDEX(8),
    HEADER_TOTAL_FIELDS(9); //Total count of header fields
    
    public int value;

    RequestHeaderFieldsEnum(int value) {
      this.value = value;
    }
  }
	      

	public static long currentTestRun = 0;
	public static Integer enableForcedFlowpathChainMode = 1;
	
	private static  boolean runTimeUpgradationProgress = false;
  private static boolean autoSensorUpgradationAtRunTime = false;
  

	public static float bciInstrSessionPctVal;
  public static int bciTraceLevel;
    
  private static int entryMethodMaxDepth;
  private static boolean logLevelOneFpMethod;
	
	/**
	 * Selects between the include and exclude paths based on whether complete flowpath logging was
	 * already chosen for this thread's context.
	 */
	private static void handleNewFlowpathNonNSForRedirectionCase(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader)
	{


          if (bciTraceLevel > 2 ) {
		        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleNewFlowpathNonNSForRedirectionCase method called.");
		   }

		//already previously included
		if (NDTransactionManager.getContext().isLogCompleteFlowPath())
		{
            if (bciTraceLevel > 2 ) {
			        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
			        }
			handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.INCLUDE);	
		}
		else
		{
			if (bciTraceLevel > 2 ) {
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
			}

			//not previously included
			handleExcludedFlowpaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.EXCULED);
		}	
	
	}

  private static void handleExcludedFlowpaths(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader, BCIPctOption bciPctOption) {
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleExcludedFlowpaths called." + "nsFlowpathInstanceID= " + nsFlowpathInstanceID);
    }
    // Excluded flowpaths are still logged at depth 1 when level-one logging, forced chain mode or
    // a synthetic monitor applies. Only otherwise is the flowpath fully dropped.
    if (logLevelOneFpMethod || enableForcedFlowpathChainMode > 0 || NDTransactionManager.getContext().isSyntheticMonitor()) {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since logLevelOneFpMethod = " + logLevelOneFpMethod + " targetLocalDepth= " + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
      }

      enableL1Flowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    } else {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleExcludedFlowpaths called." + "nsFlowpathInstanceID= " + nsFlowpathInstanceID);
      }

      NDTransactionManager.getContext().setLogCompleteFlowPath(false, bciPctOption);
      NDTransactionManager.getContext().setTargetDepth(0);

      NDTransactionManager.getContext().resetBTObj();
      // With logging disabled, no ids are generated and only the service method depth is advanced,
      // matching the increment done at the end of the non-NS path.
      if (NDSettings.ndGLCS.isLoggingEnabled()) {
        checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
      }
      else {
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
      }
    }
  }

  private static void enableL1Flowpath(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    NDTransactionManager.getContext().setLogCompleteFlowPath(false, BCIPctOption.LEVELONE);
    NDTransactionManager.getContext().setTargetDepth(1);
    checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
  }

	private static void handleIncludeAndExcludeCase(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader)
	{

		// Math.random() is scaled to an integer 0..9999 and then divided by 100, so the draw has
		// two decimals in the range 0.00..99.99. Example: 0.73456 gives 7345 and then 73.45. With
		// bciInstrSessionPctVal at 100 every flowpath is included, and with 0 only a draw of
		// exactly 0.00 is included.
		float curRandomNumber =(int)( Math.random()*10000) / 100f;

		if (curRandomNumber <= bciInstrSessionPctVal)
		{
			//include this percetage of flowpaths
			handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.INCLUDE);	
		}
		else
		{
			//dont log this flowpath
			handleExcludedFlowpaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, BCIPctOption.EXCULED);
		}	
	}

  /*
   * This function sets the flag tl to true and target depth to entryMethodMaxDepth
   */
  private static void handleIncludedFlowPaths(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader, BCIPctOption bciPctOption) {
    if (bciTraceLevel > 2 ) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIncludedFlowPaths called. nsFlowpathInstanceID= " + nsFlowpathInstanceID +
          " Since all urls needed to be in included list so making NDTransactionManager.getContext().tlLogCompleteFlowPath and tlLogServiceMethod are set to true." +
          NDTransactionManager.getContext().isLogCompleteFlowPath() 
          + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth());
    }

    NDTransactionManager.getContext().setLogCompleteFlowPath(true, bciPctOption);
    NDTransactionManager.getContext().setTargetDepth(entryMethodMaxDepth);

    checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
  }

  //called when flowpath is detected
  private static void checkAndSetFlowpathInstanceIDS(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. nsFlowpathInstanceID= " + nsFlowpathInstanceID);
    }
    if (nsFlowpathInstanceID != null) {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. Here nsFlowpathInstanceID= " + nsFlowpathInstanceID);
      }

      //ns client is involved case
      handleAndSetFPInstanceIDForNSUrl(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    } 
    else {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. No NS headers found so generating BCI IDs.");
      }
      //normal case with apache dont handle new client
      handleAndSetFPInstcanceIDForNonNSUrl(httpMethod, requestLength, BTHeader);
    }
  }

  /* This function sets following values using nsFlowpathInstanceID received in the header
   * 1. seqPfx
   * 2. firstTierFPID
   * 3. trxID
   * 4. timeStamp
   */
  private static void handleAndSetFPInstanceIDForNSUrl(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    try {
    
      if (bciTraceLevel > 2 ) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID);
      }
      if (nsFlowpathInstanceID.indexOf("_") == -1) {
        if (bciTraceLevel > 2 ) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID);
        }
        //flow path call from chain mode
        setFlowPathInstanceId(nsFlowpathInstanceID);
        NDTransactionManager.getContext().setFlowPathTimeStampInMS(System.currentTimeMillis() - Server.cavEpochDiffTime);
        
        // No seqPfx and seqNum so Setting no delimeter in last two positions
        NDFlowpathGenerator.setFPHeaderValues(nsFlowpathInstanceID + ":::", httpMethod, requestLength, BTHeader);
      }
      else {  
        if (bciTraceLevel > 2 ) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", So it has tier callout information.");
        }
        
        // Header fields are positional and use the RequestHeaderFieldsEnum indexes. Field 0 is the
        // first tier id, 1 the transaction id and 2 the sequence prefix. Fields 3 to 8 (backend,
        // start time, trace, tier, server, instance) are present only in the full form.
        String[] trxComp = nsFlowpathInstanceID.split("_"); 
       
        if (getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | handleAndSetFPInstanceIDForNSUrl  value of header coming " + Arrays.toString(trxComp));
                
        // With three or more fields the sequence prefix comes from index 2 and the first tier id
        // from index 0. With exactly two fields the transaction id at index 1 is used as the
        // prefix instead.
        if(trxComp.length > 2) {
         NDTransactionManager.getContext().setSeqPfx(trxComp[RequestHeaderFieldsEnum.HEADER_SEQPREFIX_NUM_INDEX.value]);

          String firstFP = trxComp[RequestHeaderFieldsEnum.HEADER_FIRSTTIER_TRANSACTION_ID_INDEX.value];

          // "NA" marks that no first tier id exists, so an empty id is stored instead of the
          // literal text.
          if (firstFP.equals("NA")) {
            NDTransactionManager.getContext().setFirstTierFPIDSys("");
          }
          else {
            NDTransactionManager.getContext().setFirstTierFPIDSys(firstFP);
          }
          
          if(checkFpIsForcedForComplete(firstFP))
            makeCompleteFlowpath(BCIPctOption.FORCEFUL);
        } 
        else {
          // The single-field case cannot reach here, because a value with no "_" takes the chain
          // mode branch above.
          NDTransactionManager.getContext().setSeqPfx(trxComp[RequestHeaderFieldsEnum.HEADER_TRANSACTION_ID_INDEX.value]);
        }
        
        NDTransactionManager.getContext().resetSeqNum();
        
        if(NDTransactionManager.getContext().getFlowpathType() == 4)
          NDTransactionManager.getContext().resetTrxId();
        
        setFlowPathInstanceId(NDTransactionManager.getContext().getTrxId());
        
        
        NDTransactionManager.getContext().setFlowPathTimeStampInMS(System.currentTimeMillis() - Server.cavEpochDiffTime);

        String fpSequence;

        // fpSequence always has four ':'-separated slots: own trxId, first tier id, caller
        // transaction id, and an empty last slot. When the first tier is "NA" it shifts to
        // trxId:callerTrxId:: with the first tier slot dropped.
        if (!trxComp[RequestHeaderFieldsEnum.HEADER_FIRSTTIER_TRANSACTION_ID_INDEX.value].equals("NA")) {
            fpSequence = (NDTransactionManager.getContext().getTrxId()) + (":") + trxComp[RequestHeaderFieldsEnum.HEADER_FIRSTTIER_TRANSACTION_ID_INDEX.value] + (":") + trxComp[RequestHeaderFieldsEnum.HEADER_TRANSACTION_ID_INDEX.value] + (":");
        } else {
            fpSequence = (NDTransactionManager.getContext().getTrxId()) + (":") + trxComp[RequestHeaderFieldsEnum.HEADER_TRANSACTION_ID_INDEX.value] + (":") + (":");
        }
        //dump the 91 record only if it has not been dumped already
        if (trxComp.length >= RequestHeaderFieldsEnum.HEADER_TOTAL_FIELDS.value) {
          String backendNameKeyFor91 = trxComp[RequestHeaderFieldsEnum.HEADER_BACKENDNAME_INDEX.value] + trxComp[RequestHeaderFieldsEnum.HEADER_TIERNAME_INDEX.value] + trxComp[RequestHeaderFieldsEnum.HEADER_SERVERNAME_INDEX.value] + trxComp[RequestHeaderFieldsEnum.HEADER_INSTANCENAME_INDEX.value];
          if (bciTraceLevel> 2 ) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | handleAndSetFPInstanceIDForNSUrl : backendNameKeyFor91 created : " + backendNameKeyFor91);
          
          // Only the hash of the joined names is stored, so two different name combinations with
          // the same hashCode share one entry and the second is never dumped. Joining without a
          // separator also lets "ab"+"c" and "a"+"bc" give the same key.
          String hashcodeOfBackendRecordKey = backendNameKeyFor91.hashCode()+"";
          // Set.add returns false for a key already present, so each backend/tier/server/instance
          // combination is dumped once per JVM. The shared HashSet is not synchronized.
          if (hashcodeOfBackendRecordKey != null && dump91RecordSet.add(hashcodeOfBackendRecordKey)) {
              String backendname = trxComp[RequestHeaderFieldsEnum.HEADER_BACKENDNAME_INDEX.value];
              String decodedBackendName = Decoding.decodeForTierCalls(backendname);
              String decodedPrevTierName = Decoding.decodeForTierCalls(trxComp[RequestHeaderFieldsEnum.HEADER_TIERNAME_INDEX.value]);
              String decodedPrevServerName = Decoding.decodeForTierCalls(trxComp[RequestHeaderFieldsEnum.HEADER_SERVERNAME_INDEX.value]);
              String decodedPrevInstanceName = Decoding.decodeForTierCalls(trxComp[RequestHeaderFieldsEnum.HEADER_INSTANCENAME_INDEX.value]);
             
              NDFlowpathGenerator.dump91Record(decodedBackendName, decodedPrevTierName, decodedPrevServerName, decodedPrevInstanceName);
          }
        }

        NDFlowpathGenerator.setFPHeaderValues(fpSequence, httpMethod, requestLength, BTHeader);
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleAndSetFPInstanceIDForNSUrl", "Exception occured in handleAndSetFPInstanceIDForNSUrl :", e);
    }
  }
    
  /*
   * This function handles the case of normal url not involving NS and sets
   * testRunNumber, firstTierFPID, trxID and timeStamp
   */
  // called when non ns and non redirection request
  private static void handleAndSetFPInstcanceIDForNonNSUrl(String httpMethod, String requestLength, String BTHeader) {
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setTrxIDForNonNSUrl called. No headers found");
    }
  
    NDTransactionManager.getContext().setTestRunNumber(currentTestRun);
    NDTransactionManager.getContext().setTestRunNumberNF(currentTestRun);

    // For flowpath type 4, the previous trxId with an 'f' appended becomes the first tier id
    // before a fresh trxId is taken. The order matters: resetting first would lose the old id.
    if(NDTransactionManager.getContext().getFlowpathType() == 4) {
      NDTransactionManager.getContext().setFirstTierFPIDSys(NDTransactionManager.getContext().getTrxId() + 'f');
      
      // Resetting trx id
      NDTransactionManager.getContext().resetTrxId();
    }

    NDTransactionManager.getContext().setTrxId(NDTransactionManager.getContext().getTrxId());

    //get time stamp to set in thread memory
    NDTransactionManager.getContext().setFlowPathTimeStampInMS(System.currentTimeMillis() - Server.cavEpochDiffTime);

    NDFlowpathGenerator.setFPHeaderValues(NDTransactionManager.getContext().getTrxId() + ":::", httpMethod, requestLength, BTHeader);
    
    // Hotspot headers are applied only when thread sampling is on and the summary report option is
    // enabled. Mode 1 pushes and mode 2 pulls; any other value does nothing.
    if((NDSettings.ndASSettings.getThreadSampleInterval() > 0) && NDSettings.ndASSettings.isASEnableFPInSummaryReport()) {
      if(1 == NDSettings.ndASSettings.getEnableFPInSummaryReport())
        applyPushingHeadersForHotspots(NDTransactionManager.getContext().getTrxId(), 1);
      else if(2 == NDSettings.ndASSettings.getEnableFPInSummaryReport())
        applyPullingHeadersForHotspots(NDTransactionManager.getContext().getTrxId(), 1);
    }
    NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
  }

	
  
  /**
   * Writes only the raw message followed by newline, with no level or timestamp, so records stay
   * in plain line format.
   */
  static class MyFormatter extends Formatter 
  {
      @Override
  	public String format(LogRecord record) 
      {
          return (record.getMessage() + newline);
      }
  }

  private static void cleanupFiles(String folder)
  {
    File dir = new File(folder);
    
    if (dir.isDirectory()) {
      FileFilter filter = new FileFilter()
      {
        public boolean accept(File file) {
          boolean flag = false;
          
          if (file.isFile() && (!file.isDirectory())) {
            String filename = file.getName();
            
            // Files matching netdiagout* are deleted except netdiagout_0*, which the new
            // FileHandler has just opened as generation 0. Rotated files from earlier runs are
            // removed.
            if ((filename.startsWith("netdiagout")) && (!filename.startsWith("netdiagout_0"))) {
              return true;
            }
            return false;
          }
          
          return flag;
        }
      };
      // listFiles returns null if the directory cannot be read, which would throw in the loop
      // below.
      File[] fileNames = dir.listFiles(filter);
      
      for (File file : fileNames) {
        file.delete();
      }
    }
  }

  public static void setDataDir(String dataDir, int filesize, int rot_count)
  {
    data_dir = dataDir;
    try
    {
      // %g is replaced by the FileHandler with the rotation generation number. rot_count files of
      // up to filesize bytes each are kept.
      fh = new FileHandler(data_dir + "/netdiagout_%g.txt", filesize, rot_count);
      fh.setFormatter(new MyFormatter());
      
      cleanupFiles(dataDir);
      
      setFileSystemFlag(true);
    } 
    catch (FileNotFoundException e) {}
    catch (IOException e) {}
    finally
    {
      RuntimeMXBean rMxb = ManagementFactory.getRuntimeMXBean();
      String jvmRec = "6," + jvmUUid.toString() + ",JVM:" + rMxb.getName();
      
      dumpRecMetaData(jvmRec);
    }
  }
  
  /**
   * These flags are read and written under the class lock so that other threads see updates.
   */
  public static synchronized boolean isAutoSensorUpgradationAtRunTime()
  {
      return autoSensorUpgradationAtRunTime;
  }
  
  public static synchronized void setAutoSensorUpgradationAtRunTime(boolean autoSensorUpgradationAtRunTime)
  {
      NDSys.autoSensorUpgradationAtRunTime = autoSensorUpgradationAtRunTime;
  }
  
  public static synchronized boolean isRunTimeUpgradationProgress()
  {
      return runTimeUpgradationProgress;
  }
  
  public static synchronized void setRunTimeUpgradationProgress(boolean runTimeUpgradationProgress)
  {
      NDSys.runTimeUpgradationProgress = runTimeUpgradationProgress;
  }
  
}
