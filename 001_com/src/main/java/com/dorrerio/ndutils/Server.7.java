package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.ndutils.tool.NDHeapDumpProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Server implements Runnable {

    public Thread serverThread = null;
    
    NDSys ndsys = new NDSys();
    private String[] RunTimeInstrumentationProfiles = null;
    private String[] RunTimeInstrumentationProfileMessages = null;   
    private HashMap<String, String> RunTimeInstrumentProfileMessageMap = new HashMap<String, String>();
    static ArrayList<String> PreviousInstrumentProfileInfoList = new ArrayList<String>();
    //These values are used for verification for runtime ChnageCase
    private int runTimeipcount = 0;
    private int runTimeInstrumentProfileMessageCount = 0;
    private int runTimeNumberOfParsedAndSetInWhiteListFiles = 0;
    private int runTimeNumberOfInstrumentFilesTOAsk = 0;
    static int runTimeNumberOfInstrumentProfiles = 0;

    private boolean RunTimeFlag = false;
    private boolean RunTimeFlagForCount = false;
    public static boolean InstrumentationBusy = false;
    private long currentFileSize = 0;
    private String currentReceivedProfileInfo = "";
    public static String TestRunIDValue = "NA";

    public static long cavEpochDiffTime = 0;
    public static long diffTimeFromNDC = 0;
    public static long originalCavEpochDiffTime = 1388534400000L;  //Initial value is of 2014 1 Jan 

    public static boolean changeOriginalTime = false;             //This flag is used for deciding whether we are using offset of 2014 as original or not
    public static boolean stopDumpingStackTrace = false;
    public static boolean preControlConnBusyFlag = false;
    public static boolean controlCommunicationBusyFlag = false;

    NDFileBasedKeywordHandler ndFileBasedKeywordHandler = new NDFileBasedKeywordHandler();
    
    public static boolean isHeapDumpInProgress = false;
    private  static int heapDumpCount = 0;

    public static String lastHeapdumpReqTime = "";
    public static boolean dumpOnASFile = false;
    static boolean retryForDataConn = false;
   public static boolean isRuntimeApplied = false;
  public static int numberOfTestRunsTillNow = 0;
  public static byte captrueIndependentQuery = 0;
  public static  boolean isToRedefine = false;
    public static Connection connection;
    
    private void handleStartInstrumentationCtrlMsg(String clientMsg, boolean isUIDMsg) {
        try {
            isToRedefine = true;       //Set when a start instrumentation message is received
            captrueIndependentQuery = 0;
            changeOriginalTime = false;

            if(!clientMsg.contains("cavEpochDiff")) {
                //No cavEpochDiff in message, so fall back to the default offset
                cavEpochDiffTime = 0;
                originalCavEpochDiffTime = 1388534400000L;
            }

            if(!clientMsg.contains("TimeStampDiff")) {
                diffTimeFromNDC = 0 ;
            }
            String[] ndsettingContents = findStatusFromClientMsg(clientMsg);
            
            if(changeOriginalTime) {
                cavEpochDiffTime = cavEpochDiffTime - diffTimeFromNDC;
                originalCavEpochDiffTime = cavEpochDiffTime;

            }else{
                originalCavEpochDiffTime = originalCavEpochDiffTime - diffTimeFromNDC;
            }
  
             parseAndUpdateInNDSettings(createFileInfo(), ndsettingContents);
            
          if(!NDControlConnModel.isinstanceAtStartUp && !NDControlConnModel.isndlPortAtStartUp) {
                NDListener.setBCITraceLogDir(NDSys.getBCITraceFileSize(), NDSys.getBCITraceFileCount());
            }
                        
           NDListener.logBCITrace(TestRunIDValue, "", "", "After setting cavepoc diff and timestamp diff between NDC and BCI."
                        + " DiffTimeFromNDC : "+diffTimeFromNDC + " originalCavEpochDiffTime : "+originalCavEpochDiffTime+" cavEpocDiffSentFromNDC : "+ cavEpochDiffTime);                
 
          numberOfTestRunsTillNow++;
          controlCommunicationBusyFlag = true;
          NDMessageHandler.inProgressMsgList.clear();
           retryForDataConn = true;
   
          setAllFlagAndCountVars();
         InstrumentationBusy = true;
          logPreInformationAtStartOfTest();
           NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
          handleStartInstrumentationCase(clientMsg);
        } catch (Exception e) {
            NDListener.logBCIError(TestRunIDValue, "", "", "Start Instrumentation message didnot parsed successfully", e);
        }
    }

    private void handleJUIDMessage(String clientMsg) {
        String juidmsg = NDSourceCodeManager.createJUIDMessageForCtrlConnection();
        sendOutput(juidmsg + ";\n");
        if(NDSys.bciTraceLevel > 0 ) {
            NDListener.logBCITrace(TestRunIDValue, "", juidmsg, "");
        }
    }
    
    private void handleClientMessageForTakingHeapDump(String clientMsg) throws Exception {
        String respMessage = "";
        if(isHeapDumpInProgress) {
            respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of "
                + "BCI is already busy for previous request. previous request time :"+lastHeapdumpReqTime+".>;\n";
            
            sendOutput(respMessage);
            
            return;
            
        } else {
            lastHeapdumpReqTime = new Date().toString();
            findParametersAndValidate(clientMsg);
        }
    }
    
    
    private boolean findParametersAndValidate(String clientMsg) {
    
       String[] allFields = clientMsg.split(";");
       String respMessage  = "";
       
       String fileName = null; // fileName
       boolean isOnlyLive = true;
       
       for(String eachFiled : allFields) {
             String[] keyVal = eachFiled.split("=");
             String val = keyVal[1].toString();
            if(eachFiled.contains("File=")) {
                int lastIndexOfSlash = -1;
                if(((lastIndexOfSlash = val.lastIndexOf(92)) != -1) || (lastIndexOfSlash = val.lastIndexOf(47)) != -1 );
                String fileParentDir = val.substring(0, lastIndexOfSlash+1);
                fileName = val.substring(lastIndexOfSlash+1, val.length());
                //Check is parentDir exist then return true else generare error 
                File obj = new File(fileParentDir);
                if(!obj.exists()) {
                    respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Invalid file path specified by user. file name : "+val
                            + " , Parent dir is invalid. Dir "+fileParentDir+val+".>;\n";
                    sendOutput(respMessage);
                    NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
                    return false;
                }
                
                obj = new File(val);
                if(obj.exists()) {
                    respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because file path specified by user, "
                            + "already exists. File name : "+val+".>;\n";
                    sendOutput(respMessage);
                    NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
                    return false;
                }

                fileName = val;
            } else if(eachFiled.contains("live")) {
                if(val.equals("1")) {
                    isOnlyLive = true;
                } else {
                    isOnlyLive = false;
                }
          }
       }
       //Take default file under ND home if not given
       if(null==fileName) {
        
         fileName = NDSys.getNDHome()+"/logs/javacore_"+ ++heapDumpCount +".hprof";
       }
       //Take the heap dump on a daemon thread
       
       Thread t1 = new Thread(new NDHeapDumpProvider(fileName, isOnlyLive,false), "ND-HeapDump-Thread-1");
       isHeapDumpInProgress = true;
       t1.setDaemon(true);
       t1.start();
       respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Ok:<Started....Please check BCI Debug/Error logs "
                         + "for more details & also check  "+fileName+" where heapdumps are captured.>;\n";
       sendOutput(respMessage);
       NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
       return true;
    }
    
    private boolean handleFileCase(File obj,String val) throws Exception{

        if(!obj.createNewFile()) {
            String respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of "
                    + "Not able to create specified file "+val+".>;\n";
            sendOutput(respMessage);
            NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
            return false;
        }
       return true;
    }

    private void resetNDCHostAndPort() {
        NDSettings.ndBCISettings.setNDCHost("");
        NDSettings.ndBCISettings.setNDCPort(7892);
        NDSettings.ndBCISettings.setActualHost("");
        NDSettings.ndBCISettings.setActualPort("");
    }

    private void logPreInformationAtStartOfTest() {
         if(!NDHelper.parseNDVersion()) {
                NDListener.logBCITrace(TestRunIDValue, "", "", "Test run started at  " + new java.util.Date() + " size of cached preparedqueries = " + NDSQLProcessor.preparedQueryIDLookup.size() + " size of cached nonPrepared queries = " + NDSQLProcessor.nonPreparedQueryIDLookup.size() + " and InstrumentationBusy =" + InstrumentationBusy + ", stopDumpingStackTrace= "+stopDumpingStackTrace+", controlCommunicationBusyFlag = " + controlCommunicationBusyFlag + ", preControlConnBusyFlag = "+preControlConnBusyFlag+". WARNING :-  BCI is Running with  NetDiagnostics Build : " + NDSys.getNdBuild() + " , Latest Installed Build :- "+NDSys.getLatestBuild()+" ,Number of tests run till now :- "+numberOfTestRunsTillNow+" dumpOnASFile = "+dumpOnASFile);
          }
        else {
                NDListener.logBCITrace(TestRunIDValue, "", "", "Test run started at  " + new java.util.Date() + " size of cached preparedqueries = " + NDSQLProcessor.preparedQueryIDLookup.size() + " size of cached nonPrepared queries = " + NDSQLProcessor.nonPreparedQueryIDLookup.size() + " and InstrumentationBusy =" + InstrumentationBusy + ", stopDumpingStackTrace= "+stopDumpingStackTrace+", controlCommunicationBusyFlag = " + controlCommunicationBusyFlag + ", preControlConnBusyFlag = "+preControlConnBusyFlag+". Current NetDiagnostics Build : " + NDSys.getNdBuild()+" ,Number of tests run till now :- "+numberOfTestRunsTillNow+" dumpOnASFile = "+dumpOnASFile);
            }
        }
    
    private void findSizeAndCurrInsProfileInfoFromClientMsg(String clientMsg){
        String[] allFields = null;
        String[] statusField = null;
        String currentFilelmd = "";
        allFields = clientMsg.split(";");        // split message into its fields
        for (int i = 0; i < allFields.length; i++) {
                if (allFields[i].toString().indexOf("size=") != -1) {
                    statusField = allFields[i].toString().split("=");
                    currentFileSize = Long.parseLong(statusField[1].toString());
                    }
                if (allFields[i].toString().indexOf("lmd=") != -1) {
                    statusField = allFields[i].toString().split("=");
                    currentFilelmd = statusField[1].toString();
                    }
                }
        currentReceivedProfileInfo = "size="+currentFileSize+";lmd="+currentFilelmd;        

    }    

  private void handleRunTimeChangeCase(String clientMsg) {
      findStatusFromClientMsg(clientMsg);       
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      isRuntimeApplied = true;
      
      if (clientMsg.indexOf("size=0;lmd=") != -1) {
          sendOutput("nd_control_rep:action=instrumentation_profile;result=Error:<Could not recieve modify message because of instrument profile having size 0.Check Instrument profile and retry again.>\n");
          NDListener.logBCITrace(TestRunIDValue, "", "nd_control_rep:action=instrumentation_profile;result=Error:<Could not recieve modify message because of instrument profile having size 0.Check Instrument profile and retry again.>\n", "");
          return;
      }
      
      //Parse file based keywords changed at runtime
      handleFileBasedKeywordsAtRunTime(clientMsg);
      
      
      /**
       * Call handleRuntimeMethodMonSubArgs if any of the runtime sub args is present in clientMsg
       * Following args are being checked for
        * threadCleanUpCount
        * monitorDataDumpMode
        * ndMethodMonTraceLevel
        * ndVectorSeparator
        * ndMonitorInterval
      */
      if(clientMsg.indexOf("ndMethodMonFile=") != -1)
        NDMethodMonitor.manageMethodMonitorKeywords(clientMsg);
      else if(clientMsg.indexOf("threadCleanUpCount=") != -1 || clientMsg.indexOf("monitorDataDumpMode=") != -1 || clientMsg.indexOf("ndMethodMonTraceLevel=") != -1 || clientMsg.indexOf("ndVectorSeparator=") != -1 || clientMsg.indexOf("ndMonitorInterval=") != -1)
        NDMethodMonitor.handleRuntimeMethodMonSubArgs(clientMsg); 
      if(clientMsg.startsWith("generateExceptionConfFile")){
          handleFileBasedKeywordsAtRunTime(clientMsg);
      }
      if(clientMsg.indexOf("Exception") != -1)
        NDSettings.ndExceptionCaptureSettings.parseExceptionCaptureSettings(clientMsg);
      
      parseAndProcessRunTimeArguments(clientMsg);      

      performConsistencyChecks();
  }
   

    public void handleFileBasedKeywordsAtRunTime(String clientMsg) {
        
      handleMonitoringCompatibilityAtRunTime(clientMsg);
        
      if(clientMsg.indexOf("captureHTTPRe")!=-1 || clientMsg.indexOf("hdrListForValueAsId") != -1 || clientMsg.indexOf("logNonNSUrlAndQueryRecord") != -1 || clientMsg.indexOf("urlLength") != -1 || clientMsg.indexOf("uriQueryLength") != -1 || clientMsg.indexOf("enableNDSession") != -1 || clientMsg.indexOf("captureHttpTraceLevel") != -1 ||clientMsg.indexOf("captureHttpSessionTraceLevel") != -1 || clientMsg.indexOf("maxFieldValueLength") != -1 || clientMsg.indexOf("maxRecordValueLength") != -1) {
        NDSettings.ndHttpCaptureSettings.parseHttpCaptureSettings(clientMsg);
      }
      if(clientMsg.indexOf("captureHTTPRe")!=-1) {//Validation of HTTP capture filters
         
        ndFileBasedKeywordHandler.validateFileBasedKeywords(clientMsg);
      }

      if (clientMsg.indexOf(";enableInterfaceInstr=1;") != -1) {
        try {
          NDInterfaceProcessor.parseInterfaceInstrumentation("1");
        } catch (Exception e) {
        }
      } else if (clientMsg.indexOf(";enableInterfaceInstr=0;") != -1) {
        try {
          NDInterfaceProcessor.parseInterfaceInstrumentation("0");
        } catch (Exception e) {
        }
        NDInterfaceProcessor.updateCollectionOfInterfaces();
      }

      if ((clientMsg.indexOf("enableCaptureVarForException") != -1) || (clientMsg.indexOf("HTTPStatsCondCfg") != -1) || (clientMsg.indexOf("NDHTTPRe") != -1) || (clientMsg.indexOf("ndMethodMonFile") != -1) || (clientMsg.indexOf("ndExceptionMonFile") != -1) || (clientMsg.indexOf("NDAppLogFile") != -1) || (clientMsg.indexOf("ndBackendMonFile") != -1) || (clientMsg.indexOf("cavNVURLFile") != -1)
              || (clientMsg.indexOf("NDInterfaceFile") != -1) || (clientMsg.indexOf("NDEntryPointsFile") != -1) || (clientMsg.indexOf("NDInterfaceEntryPointsFile") != -1) || (clientMsg.indexOf("BTTConfig") != -1) || (clientMsg.indexOf("BTRuleConfig") != -1) || (clientMsg.indexOf("IPRuleConfig") != -1) || (clientMsg.indexOf("captureCustomData") != -1) || (clientMsg.indexOf("BTErrorRules") != -1) || (clientMsg.indexOf("ndBackendNamingRulesFile") != -1)
              || (clientMsg.indexOf("generateExceptionConfFile") != -1) || (clientMsg.indexOf("ndExceptionThrowingClassFilter") != -1) || (clientMsg.indexOf("enableSourceCodeFilters=") != -1) || (clientMsg.indexOf("SafetyNetClassTypesFile") != -1) || (clientMsg.indexOf("blackListForDebugSession") != -1) || (clientMsg.indexOf("ndCriticalFileKeyword") != -1) || (clientMsg.indexOf("jedisCommands") != -1) || (clientMsg.indexOf("NDAsyncRuleConfig") != -1)
              || (clientMsg.indexOf("ndDynamicDiagnosticsConfFile") != -1) || (clientMsg.indexOf("NVAutoInjectionRuleFile") != -1) 
              || (clientMsg.indexOf("NDGenericEntryPointsFile") != -1)
              ||(clientMsg.indexOf("ndMethodTracePointFile") != -1)
              ||(clientMsg.indexOf("NDTryCatchInstrFilterList") != -1)) {
        try {
          ndFileBasedKeywordHandler.parseFileBasedKeywords(clientMsg, connection, serverThread, true);
        } catch (NDFileBasedKeywordHandler.CriticalFileError e) {
          NDListener.logBCIError(TestRunIDValue, "Server", "handleFileBasedkeywordsAtRunTime", "CriticalFileError in Runtime Changes for FileBased keywords ", e);
        } catch (Exception e) {
          NDListener.logBCIError(TestRunIDValue, "Server", "handleFileBasedkeywordsAtRunTime", "Exception in Runtime Changes for FileBased keywords ", e);
        }
      }
      collectNotCapturedHeadersList();
    }
  

    private void parseAndProcessRunTimeArguments(String clientMsg){
    NDRuntimeChanges ndRuntimeChanges = new NDRuntimeChanges();

    String errorMessage = ndRuntimeChanges.handleRunTimeChangeCase(clientMsg);
    ndRuntimeChanges.applyASRunTimeChanges();

    ndRuntimeChanges.applyAppLogRunTimeChanges(ndsys);

    if(!"".equals(errorMessage.trim()))
        sendOutput("nd_control_rep:action=modify;result=Error:<"+ errorMessage +">" + '\n');
    else
      sendOutput("nd_control_rep:action=modify;result=Ok;\n");

       if (clientMsg.indexOf("numInstrProfile") != -1) {
              findNumberOfInstrumentedProfile(clientMsg,true);  
          createEnvAtRunTimeForInstrumentProfiles(clientMsg);          
          findAndAskRunTimeInstrumentProfiles();
      }
    }

  private void findAndAskRunTimeInstrumentProfiles() {
    boolean sameFlag;
    findNumberOfInstrumentProfilesToAskAtRunTime();
    sameFlag = true;
    if (runTimeNumberOfInstrumentFilesTOAsk > 0) {
      sameFlag = VerifyAndAskSendInstrumentProfileMessageAtRunTime();
    }
    else
      sameFlag = true;

    if (sameFlag)
    {                     
      sendOutput("nd_control_rep:action=modify;result=Ok;\n");
    }        
  }
  
  private void dumpMetaDataAtRunTime() {
    if(NDSys.getDumpSocketOption()) {
      NDSys.setDumpOnSocketFlag(true);  
      NDSys.dump11Record("5",false);
      NDHelper.dumpMethodMetadata();                       
    }    
  }  
  
  private void createEnvAtRunTimeForInstrumentProfiles(String clientMsg) {
    RunTimeInstrumentationProfiles = new String[runTimeNumberOfInstrumentProfiles];
    RunTimeInstrumentationProfileMessages = new String[runTimeNumberOfInstrumentProfiles];
    runTimeipcount = 0;
    runTimeInstrumentProfileMessageCount = 0;
    runTimeNumberOfInstrumentFilesTOAsk = 0;
    runTimeNumberOfParsedAndSetInWhiteListFiles = 0; 
    RunTimeInstrumentProfileMessageMap.clear();
  
    RunTimeFlag = false;
    RunTimeFlagForCount = false;
    runTimeInstrumentProfileMessageCount = 0;

    findInstrumentprofileNamesAtRunTime(clientMsg);
    CreateInstrumentProfileInfoMessageWithLmdAndSizeAtRunTime(clientMsg);
    if(NDInstrumentProfileHandler.instrumentTarceLevel > 2)
        {
            NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentSettings | RunTimeInstrumentProfileMessageMap size : "+RunTimeInstrumentProfileMessageMap.size()+" instrumentTarceLevel "+NDInstrumentProfileHandler.instrumentTarceLevel+" "+"Number of Runtime Instrument profiles : "+runTimeNumberOfInstrumentProfiles);
            HashMap<String, String> dm = new HashMap<String, String>();
            Iterator<Map.Entry<String,String>> currIter = RunTimeInstrumentProfileMessageMap.entrySet().iterator();
           while (currIter.hasNext()) {
                Map.Entry<String,String> entry = currIter.next();
                NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentSettings | Current profiles : Element = "+entry.getKey()+" value "+ entry.getValue());
            }	
        }
   if(NDInstrumentProfileHandler.isModifiedInstrProfList(RunTimeInstrumentProfileMessageMap)) {
       if(NDInstrumentProfileHandler.instrumentTarceLevel > 0 )
       {
            NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentSettings | At Runtime Different setting found for instrumentation.Clearing and Updating Instrumenting collections at specified level of instrumentation." );
       
}
        PreviousInstrumentProfileInfoList.clear();
        NDInstrumentManager.resetAllCollections();
    }
}
  }
