package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

public class Server implements Runnable {

  public static String statusValue = "NA";
  static String WDIRValue = null; 
  public static String TestRunIDValue = "NA";
  public static long cavEpochDiffTime = 0;
  public static long diffTimeFromNDC = 0;
  public static long originalCavEpochDiffTime = 1388534400000L;
  public static boolean changeOriginalTime = false;
  public static boolean controlCommunicationBusyFlag = false;
  public static  byte doNotDumpMetaData = 0;
  private int currUIDIndex = 0;
  private int numOfTargeted = 0;
  private boolean noInstrumentProfileMode = false;
  public static boolean dumpOnASFile = false;
  public static String fpgVID = "2.0";
  public static String ndFlowpathMasks = "NA";
  
  public  static boolean isNDCServerSwitched = false;
  public static String prevTRNum = "0";
  
  
  /**
   * Splits the control message on ';' and applies each key=value field. Returns the settings array
   * sent back to the client, or null if any exception escapes the loop; slots 0-14 hold fixed keys
   * and extra backup NDC entries are appended past index 14.
   */
  public String[] findStatusFromClientMsg(String clientMsg) {
    try {
      String[] allFields = null;
      String[] statusField = null;
      String[] WDIRField = null;
      String[] targetFields =null;
      allFields = clientMsg.split(";");
   
      String[] settingsProp = null;  //Settings values to be sent back to client 

      for (int i = 0; i < allFields.length; i++) {
        String keyVal = allFields[i].toString();
        // Any field whose text contains "status" sets statusValue, so a key such as
        // "ndStatusX=..." also matches; a field with no '=' throws on index 1 and the whole method
        // returns null.
        if (keyVal.indexOf("status") != -1) {
          statusField = keyVal.split("=");
          statusValue = statusField[1];
        }
        // Keyword parsing runs only for start_instrumentation while no other control exchange
        // holds the busy flag; any other message only reaches the enableDDAI runtime branch below.
        if (clientMsg.trim().startsWith("nd_control_req:action=start_instrumentation") && !controlCommunicationBusyFlag) 
        {
        	// The pattern-file flag and UID counters are reset once per field, not once per
        	// message, so every field of a start message repeats this reset.
        	NDSourceCodeManager.setPatternFileParsed(false);
        	currUIDIndex = 0;
          numOfTargeted = 0;
        	// This else-if chain matches by substring, so order matters: "applicationName" is
        	// tested after "appName" and never reaches its own branch, because it contains
        	// "appName"; likewise "tierTag" is caught by the "tierName" test only when it contains
        	// that text, which it does not.
        	if(keyVal.indexOf("ndFlowpathMasks") != -1) {
            targetFields = keyVal.split("=");
            try { ndFlowpathMasks = targetFields[1]; } catch(Exception e) {/*consumed*/}
          } else
        	if(keyVal.indexOf("enableSourceCodeFilters=NA;") != -1) {
        		NDSourceCodeManager.setPatternDisabled(true);
        	} else
        	 if(keyVal.indexOf("enableAutoDetectPlayEntryPoint") != -1) {
           targetFields = keyVal.split("=");
           NDSys.parseAndSetAutoDetectPlayEntryPoint(targetFields[1]);
          } else
          if(keyVal.indexOf("appName") != -1)
          {
              targetFields = keyVal.split("=");
              try{
                    // The array is created lazily at 15 slots; slot 2 carries the instance name
                    // for the client.
                    if(null == settingsProp) settingsProp = new String[15] ;
                    settingsProp[2] = "instance=" + targetFields[1];
              }catch(Exception e){/*Consumed*/}
          } else
          if(keyVal.indexOf("enableExSrcTraceLevel") != -1)
          {
              targetFields = keyVal.split("=");
              try{
            	  NDSourceCodeManager.enableExSrcTraceLevel(targetFields[1].toString());
              }catch(Exception e){/*Consumed*/}
          } else
            if(keyVal.indexOf("enableExceptionsWithSourceAndVars") != -1) { 
              targetFields = keyVal.split("=");
              try{ NDSourceCodeManager.enableExceptionsWithSourceAndVars(targetFields[1].toString()); }catch(Exception e) {/*Consumed*/}
            } else
          if(keyVal.indexOf("tierName") != -1)
          {
              targetFields = keyVal.split("=");
              try{
                    if(null == settingsProp) settingsProp = new String[15];
                    settingsProp[0] = "tier=" + targetFields[1];
              }catch(Exception e){/*Consumed*/}
          } else
            if(keyVal.indexOf("applicationName") != -1) {
              try {
                targetFields = keyVal.split("=");
                if(null == settingsProp) settingsProp = new String[15];
                settingsProp[10] = "appName=" + targetFields[1];
              }catch(Exception e){
                NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg " , "Exception in parsing applicationName" , e);
              }
            } else
            if(keyVal.indexOf("endpointPrefix") != -1) {
              try {
                targetFields = keyVal.split("=");
                if(null == settingsProp) settingsProp = new String[15];
                settingsProp[11] = "endpointPrefix=" + targetFields[1];
              }catch(Exception e){
                NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg " , "Exception in parsing endpointPrefix" , e);
              }
            } else
            if(keyVal.indexOf("tierTag") != -1) {
              try {
                targetFields = keyVal.split("=");
                if(null == settingsProp) settingsProp = new String[15];
                settingsProp[12] = "tierTag=" + targetFields[1];
              }catch(Exception e){
                if(NDSys.getEnableBCIErrorlog() > 0) 
                NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg " , "Exception in parsing tierTag" , e);
              }
            } else
              if(keyVal.indexOf("ndSaasURL") != -1) {
                try {
                  targetFields = keyVal.split("=");
                  if(null == settingsProp) settingsProp = new String[15];
                  settingsProp[13] = "ndSaasURL=" + targetFields[1];
                }catch(Exception e) {
                  if(NDSys.getEnableBCIErrorlog() > 0)
                    NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg " , "Exception in parsing ndSaasURL" , e);
                }
              } else
                if(keyVal.indexOf("ndProjectKey") != -1) {
                  try {
                    targetFields = keyVal.split("=");
                    if(null == settingsProp) settingsProp = new String[15];
                    settingsProp[14] = "ndProjectKey=" + targetFields[1];
                  }catch(Exception e) {
                    if(NDSys.getEnableBCIErrorlog() > 0)
                      NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg " , "Exception in parsing ndProjectKey" , e);
                  }
                } else
            if(keyVal.indexOf("ndAppServerHost") != -1)
            {
              targetFields = keyVal.split("=");
              try{
                    if(null == settingsProp) settingsProp = new String[15];
                    settingsProp[1] = "server=" + targetFields[1];
              }catch(Exception e){/*Consumed*/}
            } else if(keyVal.indexOf("enableForcedFPChain=") !=  -1) {
                targetFields = keyVal.split("=");
                try{
            		  NDSys.parseForcedFPChainMode(targetFields[1]);
              } catch (Exception e) {/*consumed*/}
          } else if(keyVal.indexOf("enableFPTrace=") !=  -1) {
        	  	targetFields = keyVal.split("=");
              try{
            		NDSys.parseFPTraceLevel(targetFields[1]);
              } catch (Exception e) {/*consumed*/}
          } else if (keyVal.indexOf("enableInterfaceInstr") != -1) {
            try {
              targetFields = keyVal.split("=");
              NDInterfaceProcessor.parseInterfaceInstrumentation(targetFields[1]);
            } catch(Exception e) {/*consumed*/}  
          } else if (keyVal.indexOf("interfaceTraceLevel") != -1) {
            try {
              targetFields = keyVal.split("=");
              NDInterfaceProcessor.parseInterfaceInstrumentationTraceLevel(targetFields[1]);
            } catch (Exception e){/*consumed*/}
          } else if (keyVal.indexOf("enableCpuTime=") !=  -1) {
                targetFields = keyVal.split("=");
                try {
                  NDSys.parseEnableCPUTime(targetFields[1]);
                } catch(Exception e) {/*consumed*/}
          } else if (keyVal.indexOf("clusterMode=") !=  -1) {
            targetFields = keyVal.split("=");
            try {
              // Cluster mode is taken from the start message only while the active NDC server is
              // the primary; a child server keeps its current mode. The value "1" turns it on and
              // anything else turns it off.
              if(NDSettings.ndBCISettings.getNdcServers().currentActiveServer.isPrimary)
              {
                NDSettings.ndBCISettings.getNdcServers().setClusterMode(Integer.parseInt(targetFields[1]) == 1?true:false);
                NDListener.logBCITrace(TestRunIDValue, "", "", "Cluster mode in start_instrumentation & currentActiveServer is Master  : " +  NDSettings.ndBCISettings.getNdcServers().isClusterMode());
              }
              else
              {
                NDListener.logBCITrace(TestRunIDValue, "", "", "currentActiveServer is a child server not setting cluster mode  : " + NDSettings.ndBCISettings.getNdcServers().isClusterMode());
              }
            } catch(Exception e) {
                  NDListener.logBCIError(TestRunIDValue, "Server", "parsingKeywords" ,"Exception in setting clusterMode : " + e);
            }
          }
          // Checks the whole message, not the field, so the result is the same for every field;
          // ";instrProfile=-;" must sit between two fields to match.
          if (clientMsg.indexOf(";instrProfile=-;") != -1) {
        	  noInstrumentProfileMode = true;
          } else {
        	  noInstrumentProfileMode = false;
          }
          
          // If the message never names collectASData, AS dumping is turned off; when it does, the
          // per-field parse below decides.
          if(!clientMsg.contains("collectASData"))
    		{
    			dumpOnASFile = false;
    		}
          
          if (keyVal.contains("nsWDir")) {
            WDIRField = keyVal.split("=");
            WDIRValue = WDIRField[1];
          } 
          if (keyVal.contains("fpVersionID")) {
            WDIRField = keyVal.split("=");
            fpgVID = WDIRField[1];
          } 
          if (keyVal.contains("enableBTMonitor=")) {
            NDBTMonitor.parseBTMonitorKeyword(keyVal.split("=")[1].toString()); //to enable BT monitoring
          } 
          if (keyVal.contains("enableBTMonitorTrace=")) {
            NDBTMonitor.parseBTMonitorTraceLevel(keyVal.split("=")[1].toString()); // to set trace level of BT Monitoring
          } 
          if (keyVal.contains("maxBTCount=")) {
            NDBTMonitor.parseMaxBTCount(keyVal.split("=")[1].toString()); //to set max tranx limit
          }
          if (keyVal.contains("maxIPCount=")) {
            NDBackendMonitor.parseMaxIPCount(keyVal.split("=")[1].toString());//this is max count for IP
          }
          if (keyVal.contains("doNotDiscardFlowPaths")) {
            NDBTMonitor.parseDoNotDiscardVal(keyVal.split("=")[1].toString());
          }
          if (keyVal.contains("maxCharInSeqBlob")) {
              try {
                String fpSeqBlockMaxSize = keyVal.split("=")[1].toString();
                NDFlowpathGenerator.setMaxCharactersInSeqBlob(Integer.parseInt(fpSeqBlockMaxSize));
                NDListener.logBCITrace(TestRunIDValue,"", "" ,"Setting of maxCharInSeqBlob success. maxCharsInBuff : " + NDFlowpathGenerator.getMaxCharactersInSeqBlob());
              } catch(Exception e) {
                NDListener.logBCIError(TestRunIDValue,"Server", "parsingKeywords" ,"Exception in setting maxCharInSeqBlob. Exception : " + e);
              }
          }
          if (keyVal.contains("collectASData")) {
            WDIRField = keyVal.split("=");
            byte dataToCaptrue = 0;
            try
            {
              dataToCaptrue = Byte.parseByte(WDIRField[1]);
            }
            catch(Exception e)
            {
              dataToCaptrue = 0;
            }
            // Any positive byte turns AS dumping on; a non-numeric value, or one outside
            // -128..127, parses as 0 and turns it off.
            if(dataToCaptrue > 0)
              dumpOnASFile = true;
            else
              dumpOnASFile = false;
          }
          if (keyVal.contains("testIdx")) 
          {
            targetFields = keyVal.split("=");
            String currTR = targetFields[1];
            // A new test run id, compared without regard to case, or a switch of NDC server clears
            // the dumped 91 records and lets metadata be dumped again.
            if(!currTR.equalsIgnoreCase(TestRunIDValue) || isNDCServerSwitched){
              NDSys.dump91RecordSet.clear();
              doNotDumpMetaData = 0;
            }
            if(NDSys.bciTraceLevel > 0)
              NDListener.logBCITrace(TestRunIDValue,"", "","current Test run:"+currTR+" DR "+" Meta Data flag:"+isNDCServerSwitched+" Previous Test run:"+TestRunIDValue+" doNotDumpMetaData value"+doNotDumpMetaData);
            
            //saving previous Test Run before setting new TRs
            prevTRNum = TestRunIDValue;
            // The previous id is kept in prevTRNum before this overwrite, so the order of these
            // two lines matters.
            TestRunIDValue = currTR;
            
          }
          
          if (keyVal.toString().startsWith("ndVectorSeparator=")) {
            targetFields = keyVal.split("=");
            String seperator = targetFields[1].toString();
            NDMethodMonitor.setNDVectorSeperator(seperator);
          }
          
          if (keyVal.contains("cavEpochDiff")) {
            targetFields = keyVal.split("=");
            try {
              // The value arrives in seconds and is stored in milliseconds; for example 5 becomes
              // 5000. On a parse failure the offset is 0 and the original base reverts to
              // 1388534400000 ms.
              cavEpochDiffTime = Long.parseLong(targetFields[1]);
              cavEpochDiffTime = cavEpochDiffTime * 1000; //converting to millisecond
              originalCavEpochDiffTime = cavEpochDiffTime;
            } catch (Exception e) {
              cavEpochDiffTime = 0;
              originalCavEpochDiffTime = 1388534400000L;
            }
            // changeOriginalTime follows whether a non-zero offset was received, so an explicit 0
            // also clears it.
            if (cavEpochDiffTime != 0) {
              changeOriginalTime = true;
            } else {
              changeOriginalTime = false;
            }
          } 
          if (keyVal.contains("TimeStampDiff")) {
            targetFields = keyVal.split("=");
            try {
              // Stored as received, with no unit conversion; a bad value resets it to 0.
              diffTimeFromNDC = Long.parseLong(targetFields[1]);
            } catch (Exception e) {
              diffTimeFromNDC = 0;
            }
          }
          if (keyVal.trim().startsWith("captureExceptionTraceLevel=")){
            String [] keywordValue = keyVal.split("=");
            NDSettings.ndExceptionCaptureSettings.setExceptionCaptureTraceLevel(keywordValue[1]);
          }
          
          if (keyVal.trim().startsWith("ndMethodMonTraceLevel=")) {
            String [] keywordValue = keyVal.split("=");
            NDMethodMonitor.setMethodMonTraceLevel(keywordValue[1]);
          }
          
          if (keyVal.trim().startsWith("AppLogTraceLevel=")) {
            String [] keywordValue = keyVal.split("=");
            NDSettings.ndGLCS.setAppLogTraceLevel(keywordValue[1]);
          }
          if (keyVal.trim().startsWith("enableBackendMonitor=")) {
            String [] keywordValue = keyVal.split("=");
            try { NDBackendManager.setBackendMonitorEnabled(Integer.parseInt(keywordValue[1].toString()));} catch(Exception e) {NDBackendManager.setBackendMonitorEnabled(0);}
          }
          if (keyVal.trim().startsWith("genNewMonRecord=")) {
            String [] keywordValue = keyVal.split("=");
            try  {NDAutoSensorUsingStackTrace.setMonitorEnabledForID(Integer.parseInt(keywordValue[1]));} catch(Exception e) {NDAutoSensorUsingStackTrace.setMonitorEnabledForID(0);}
          }
          
          if (keyVal.trim().startsWith("enableJVMThreadMonitor=")) {
            String [] keywordValue = keyVal.split("=");
            try  {
              NDThreadMonitor.handleJVMThreadMonitoring(keywordValue[1].toString());
            } catch(Exception e) {
              // On any failure thread monitoring is re-applied with "0%200", the disabled form
              // passed to the same handler.
              NDThreadMonitor.handleJVMThreadMonitoring("0%200");
            }
          }

          if (keyVal.trim().startsWith("enableThreadMonTraceLevel=")) {
            String [] keywordValue = keyVal.split("=");
            try { NDThreadMonitor.setThreadMonitoringTraceLevel(Integer.parseInt(keywordValue[1].toString()));} catch(Exception e) {NDThreadMonitor.setThreadMonitoringTraceLevel(0);}
          }
    // For BTMonitoring...    
          if (keyVal.contains("enableBTMonitor=")) {
            NDBTMonitor.parseBTMonitorKeyword(keyVal.split("=")[1].toString()); //to enable BT monitoring
          } 
          if (keyVal.contains("enableBTMonitorTrace=")) {
            NDBTMonitor.parseBTMonitorTraceLevel(keyVal.split("=")[1].toString()); // to set trace level of BT Monitoring
          } 
          if (keyVal.contains("enableBTMonitorError=")) {
            NDBTMonitor.parseBTMonitorErrorLevel(keyVal.split("=")[1].toString()); // to set error level of BT Monitoring
          } 
          if (keyVal.contains("doNotDiscardFlowPaths=")) {
            NDBTMonitor.parseDoNotDiscardVal(keyVal.split("=")[1].toString());
          } 
          if (keyVal.contains("BTAggDataArraySize=")) {
            NDBTMonitor.parseBTAggDataArraySize(keyVal.split("=")[1].toString());
          } 
            //for DDAI
            if (keyVal.trim().startsWith("enableDDAI=")) {
              String [] keywordValue = keyVal.split("=");
              try  {
                // Slot 0 holds an error text, empty on success, and decides between an Error and
                // an Ok reply; slot 1, when non-empty, is an acknowledgement forwarded to NDC.
                // Both slots must be present, or the exception path logs and sends no reply.
                String ddMessageArray[] = NDDynamicDiagnostics.setdynamicDiagnosticsMode(keywordValue[1].toString());
                if(!"".equals(ddMessageArray[0].trim())) {
                  if(NDSys.getBCITrace() > 0)
                    NDListener.logBCITrace(TestRunIDValue,"", "", "findStatusFromClientMsg from start-Instrumentation : setting enableDDAI ,errorMessage "+ ddMessageArray[0]);
                  sendOutput("nd_control_rep:action=modify;result=Error:<"+ddMessageArray[0]+">"+ '\n');

                }
                else {
                  if(NDSys.getBCITrace() > 0)
                    NDListener.logBCITrace(TestRunIDValue,"", "", " findStatusFromClientMsg from start-Instrumentation : setting enableDDAI , OK Message");

                  sendOutput("nd_control_rep:action=modify;result=Ok;\n");
                }
                if(!"".equals(ddMessageArray[1]) ) {
                  //send Ack message to NDC
                  NDDynamicDiagnostics.sendDDAckMessageToNDC(ddMessageArray[1]);
                }
                
              } catch (Exception e) {
                if(NDSys.getBCITrace() > 0)
                  NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg ,start-Instrumentation", "Exception in setting enableDDAI" , e);
              }
            }
            
          } else if(keyVal.trim().startsWith("enableDDAI=")) {
            String [] keywordValue = keyVal.split("=");
            try  {
              String ddMessageArray[] = NDDynamicDiagnostics.setdynamicDiagnosticsMode(keywordValue[1].toString());
              if(!"".equals(ddMessageArray[0].trim())) {
                if(NDSys.getBCITrace() > 0)
                  NDListener.logBCITrace(TestRunIDValue,"", "", "findStatusFromClientMsg from Runtime Change : setting enableDDAI ,errorMessage "+ ddMessageArray[0]);
                sendOutput("nd_control_rep:action=modify;result=Error:<"+ddMessageArray[0]+">"+ '\n');

              }
              else {
                if(NDSys.getBCITrace() > 0)
                  NDListener.logBCITrace(TestRunIDValue,"", "", " findStatusFromClientMsg from Runtime Change : setting enableDDAI , OK Message");

                sendOutput("nd_control_rep:action=modify;result=Ok;\n");
              }
              if(!"".equals(ddMessageArray[1]) ) {
                //send Ack message to NDC
                NDDynamicDiagnostics.sendDDAckMessageToNDC(ddMessageArray[1]);
              }
            } catch (Exception e) {
              if(NDSys.getBCITrace() > 0)
                NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg from Runtime change", "Exception in setting enableDDAI" , e);
            }
          }
        }
      //Setting NDC host and port in settingsProp array at fixed indexes
        NDCServerConfig.Servers primaryServer = NDSettings.ndBCISettings.getNdcServers().getPrimaryNDCServer();  
        NDCServerConfig.Servers backupServer = null;
        // Slots 3 and 4 always carry the primary NDC host and port whenever a primary is
        // configured.
        if(null != primaryServer) 
        {
          if(null == settingsProp) settingsProp = new String[15];
          settingsProp[3] = "ndcHost=" + primaryServer.getNdcHost();       
          settingsProp[4] = "ndcPort=" + primaryServer.getPort();
          // In disaster recovery or cluster mode one backup NDC is appended after slot 14, growing
          // the array by two; if the next server is the primary itself, nothing is added.
          if(NDCServerConfig.disasterRecoveryState == true || NDSettings.ndBCISettings.getNdcServers().isClusterMode() == true)
          {
              NDCServerConfig.Servers currServer = primaryServer;
              // i starts at the last existing slot, so the two increments place host and port in
              // the newly added slots 15 and 16.
              int i = settingsProp.length-1;
              if(backupServer != primaryServer)
              {
                backupServer = NDSettings.ndBCISettings.getNdcServers().getNextNDCServer(currServer.getArrIndex()); // can return Primary
                //So if Primary comes back then leave
                if(backupServer != primaryServer)
                {
                  settingsProp = increaseArraySize(settingsProp,2); 
                  i++;
                  settingsProp[i] = "backupNdcHostName=" + backupServer.getNdcHost(); // Key=Value style 
                  i++;
                  settingsProp[i] = "backupNdcPort=" + backupServer.getPort();      
                  currServer = backupServer;
                }
              }
          }
        }
        //send the logging mode to the client if it is OUTPUT_STREAM or ALL to enable/ disable logs accordingly.
	      if(NDBCISettings.getEnableConsoleLog() == 3) 
	      {
	    	  settingsProp[5] =  "BCILoggingMode=OUTPUT_STREAM";

	      }else if(NDBCISettings.getEnableConsoleLog() == 4)
	      {
	    	  settingsProp[5] =  "BCILoggingMode=ALL";
	      }
	      
        //if enableCheckAdapter=0 then send enableCheckAdapter=0 to client i.e. else do nothing
	     
        if(!NDSettings.ndBCISettings.isEnableCheckAdapter())	
            settingsProp[6] =  "enableCheckAdapter=0";
        
        //if enableExecuteBatch =1 then send enableExecuteBatch = 1 to client other wise leave
	     
        if(NDSys.enableExecuteBatch	)	
            settingsProp[7] = "enableExecuteBatch=1";
          
        //if enableProtocol then send NDC_COMM_PROTOCOL to client
        if(NDSettings.ndBCISettings.isEnableProtocol())
        	settingsProp[8] =  "NDC_COMM_PROTOCOL=" + NDSettings.ndBCISettings.getNdcCommProtocol();
          
          
        return settingsProp;
    } catch( Exception ex ) {
           // Any exception, including a field without '=', is logged with no detail and the caller
           // receives null.
           NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg", "" );
    }
    return null;
  }

}
