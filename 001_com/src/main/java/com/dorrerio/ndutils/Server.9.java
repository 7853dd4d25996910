package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Server implements Runnable 
{
  private static boolean isWriteIPIntoDisk = false;
  private static String filePathOfInstrProfile = null;
  
  static NDMonitorManager ndMonitorManager = null;

  //for thread to listen the message
  public Thread serverThread = null;

  NDHelper ndhelper = new NDHelper();
  NDListener ndlistenerobj = new NDListener();

  public static String statusValue = "NA";

  public int numberOfInstrumentedProfile = 0;

  private String[] InstrumentationProfiles = null;
  private String[] RunTimeInstrumentationProfiles = null; //for run time profile
  private String[] InstrumentationProfileMessages = null;
  private String[] RunTimeInstrumentationProfileMessages = null; //for run time message

  private HashMap<String,String> InstrumentProfileMessageMap = new HashMap<String,String>();
  private HashMap<String,String> RunTimeInstrumentProfileMessageMap = new HashMap<String,String>();
  
  static ArrayList<String> PreviousInstrumentProfileInfoList = new ArrayList<String>();

  //flag for Number of files after packing and Setting args for this test in properties
  private int countforcurIP = 0;
  private int ipcount = 0;
  private int runTimeipcount = 0;
  private int ipmcount = 0;
  private int runTimeInstrumentProfileMessageCount = 0;

  private int numOfcall = 0;
  private int numOfcallAtRunTime = 0;

  private boolean sameFlag = true;

  //number of files which should be add in file packing list and set in white list
  private int NumberOfParsedAndSetInWhiteListFiles = 0;
  private int runTimeNumberOfParsedAndSetInWhiteListFiles = 0;
  private int NumberOfInstrumentFilesTOAsk = 0;
  private int runTimeNumberOfInstrumentFilesTOAsk = 0;

  private boolean OnceCreate = true;
  private boolean CheckNumberOfFilesAskedInstrumentFilesFlag = false;

  static int runTimeNumberOfInstrumentProfiles = 0;

  private boolean RunTimeFlag = false;
  private boolean RunTimeFlagForCount = false;

  public static boolean InstrumentationBusy = false;

  private static int currentFileNumber = 0;
  private static boolean firstSend = false;

  private String instrumentationProfileName = null;

  public static boolean sameLmdNameSizeOfInstProfileFlag;

  private long receivedBytes;
  private long currentFileSize = 0;
  private String currentReceivedProfileInfo ="";
  
  private long idleTimeOutCount = 0;//this flag is used to iterate for idle timeout
  
  public static boolean isInstrumentProfileValid = true;
  static String WDIRValue = null;
  
  public static String TestRunIDValue = "NA";
  
  public static boolean stopDumpingStackTrace = false;

  NDFileBasedKeywordHandler ndFileBasedKeywordHandler = new NDFileBasedKeywordHandler();

  private boolean noInstrumentProfileMode = false;
  
  public static boolean dumpOnASFile = false;
  public static String instanceInfo = "NA";
  
  public static boolean methodMonitoringFileBased  = false;
  public static boolean exceptionMonitoringFileBased = false;
  public static boolean isRuntimeApplied = false;
  
  public static NIODataDispatcher nioDispatcherObj = new NIODataDispatcher();
  
  public static FileOutputStream outToFile;
  
  public static Connection connection;
  
  /**
   * Waits for each connection that is still open to close, then reports stop_instrumentation as Ok
   * only if all three closed. A connection that is already closed counts as closed straight away.
   */
  private void checkConnectionsWithAS(boolean sendResponse)
  {
    boolean appLog = false, data = false, as = false;
    // Auto-sensor waiting starts when getToStopThread() is already true, and the wait polls that
    // same flag. So in this branch the wait returns on its first check, and the false case counts
    // as closed without waiting.
    if(NDSys.ndAutoSensorUsingStackTrace.getToStopThread())
      as = waitForASConnectionClose();
    else as = true;
    
    if(!NDAppLogHandler.connectionClosed)
      appLog = waitForAppLogConnectionClose();
    else appLog = true;
    
    // The open check reads NDSys.connectionClosed, while waitForDataConnectionClose polls
    // NDDataDispatcher.connectionClosed.
    if(!NDSys.connectionClosed)
      data = waitForDataConnectionClose();
    else data = true;
    
    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(TestRunIDValue,"","","All connections status are : appLog - " + appLog + " Data - " + data + " AutoSensor - " + as);
    
   
    if(sendResponse)
      sendResponseWithASCase(appLog, data, as);

  }
  
  /**
   * The reply has the form
   * nd_control_rep:action=stop_instrumentation;status=<statusValue>;result=Ok; or
   * result=Error:<Unable to stop instrumentation>;, ending in a newline.
   */
  private void sendResponseWithASCase(boolean appLog, boolean data, boolean as)
  {
    if(appLog && data && as)
    {
      sendOutput("nd_control_rep:action=stop_instrumentation;status=" + Server.statusValue+ ";result=Ok;" + '\n');
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"", "nd_control_rep:action=stop_instrumentation;status=" + statusValue+ ";result=Ok;" + '\n' ,"");
    }
    else
    {
      sendOutput("nd_control_rep:action=stop_instrumentation;status=" + Server.statusValue+ ";result=Error:<Unable to stop instrumentation>;" + '\n');
    
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"", "nd_control_rep:action=stop_instrumentation;status=" + statusValue+ ";result=Error:<Unable to stop instrumentation>;" +  '\n',"");
    }
  }
  
  private void sendResponseWithOutAutoSensorCase(boolean appLog, boolean data)
  {
    if(appLog && data){
      sendOutput("nd_control_rep:action=stop_instrumentation;status=" + Server.statusValue+ ";result=Ok;" +'\n');
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"", "nd_control_rep:action=stop_instrumentation;status=" + statusValue+ ";result=Ok;" +'\n',"");
    }
    else{
      sendOutput("nd_control_rep:action=stop_instrumentation;status=" + Server.statusValue+ ";result=Error:<Unable to stop instrumentation>;" + '\n');
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"", "nd_control_rep:action=stop_instrumentation;status=" + statusValue+ ";result=Error:<Unable to stop instrumentation>;" + '\n',"");
    }
  }

  // Polls every 10 ms, for up to 60 seconds, until the connection is closed
  private boolean waitForDataConnectionClose()
  {
    boolean conFlag = false;
    // 6000 polls at 10 ms each give about 60 s. The elapsed time logged is i*10 ms, so closing on
    // the 250th poll logs 2490 ms. Interrupts are swallowed and the poll goes on.
    for(int i=0;i< 6000;i++)
    {
      boolean currentCheck = NDDataDispatcher.connectionClosed;
      if(!currentCheck)
      { try{Thread.sleep(10L);} catch(InterruptedException  e){}}
      else
      { 
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue,"","","After "+ (i * 10) + "milli seconds Data Connection got closed successfully.");
        conFlag = true; break;
      }
    }
    return conFlag;
  }
   
  private boolean waitForASConnectionClose()
  {
    boolean conFlag = false;
    // Same 60 s bound as the data wait, polling the auto-sensor stop flag.
    for(int i=0;i< 6000;i++)
    {
      boolean currentCheck = NDSys.ndAutoSensorUsingStackTrace.getToStopThread();
      if(!currentCheck)
      { try{Thread.sleep(10L);} catch(InterruptedException  e){}}
      else
      { 
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue,"","","After "+ (i * 10) + "milli seconds  Auto sensor  Connection got closed successfully.");
        
        conFlag = true; break;
      }
    }
    return conFlag;
  }
  
  private boolean waitForAppLogConnectionClose()
  {
    boolean conFlag = false;
    // Same 60 s bound as the data wait, polling the app-log closed flag.
    for(int i=0;i< 6000;i++)
    {
      boolean currentCheck = NDAppLogHandler.connectionClosed;
      if(!currentCheck)
      { try{Thread.sleep(10L);} catch(InterruptedException  e){}}
      else
      { 
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue,"","","After " + (i * 10) + "milli seconds appLog Connection got closed successfully.");
        conFlag = true; break;
      }
    }
    return conFlag;
  }
  
  private void handleRunningStatusAtStopInstrumentCase(String clientMsg)
  {
    
  }


  /*
   * This is used to perform all actions which has to be done on start Instrumentation message.
   */
  public void handleStartInstrumentationCase(String clientMsg)
  {
      try
      {
        // A fresh dispatcher for every test start; callers reach it through the static getter.
        setNioDispatcherObj(new NIODataDispatcher());
        
        isRuntimeApplied = false;
        
        if(dumpOnASFile == true)
          setFileForASDataConn();
        
        if(NDSys.getFpTraceLevel() > 0)
          NDListener.logBCITrace(TestRunIDValue,"","","Before resetting fpCounters for current test, Previous FlowpathCount Status -> CompleteFlowpaths : "+NDSys.getCompleteFPCounts()+" , SlowVerySlowFlowpaths : " + NDSys.getSlowVrySlowFPCounts() + " , ForcedFlowpaths  : "+NDSys.getForcedFPCounts()+ " , doNotDiscardFlowpaths  : "+NDSys.getDoNotDiscardFPCounts()+" , discardedFlowpaths : "+NDSys.getDiscardedFPCounts());
        // Flowpath counters are logged before this reset so the previous test's totals show up in
        // the trace.
        NDSys.resetAllFPCounters();
        NDHttpConditionStats.cleanAndReset();
        NDMethodMonitor.cleanAndReset();
        NDExceptionMonitor.cleanAndReset();
       
        //clean and reset backend monitor data structures
        NDBackendMonitor.cleanAndReset();

        //reset all cummulative and thrshold data of BT monitoring
        NDBTMonitor.resetAllDataObjAtStartOfTest();
        
        // Clean and reset monitoring data structures
        if(ndMonitorManager != null){
          ndMonitorManager.resetMonitoringData();
          ndMonitorManager = null;
        }
        
        NDSettings.ndHttpCaptureSettings.parseHttpCaptureSettings(clientMsg);// This will parse messaage and fill NDHttpCaptureSetting object.
        
        // Sets the file-based method and exception monitoring flags for this test;
        // handleMethodMonitoring further down depends on methodMonitoringFileBased being set
        // first.
        handleMonitoringCompatibility(clientMsg);

        // Throws CriticalFileError on a critical file timeout. That skips every later step of this
        // start, including the profile handling.
        ndFileBasedKeywordHandler.parseFileBasedKeywords(clientMsg, connection, serverThread, false);

        collectNotCapturedHeadersList();
        
        handleMethodMonitoring(clientMsg);
        
        NDSettings.ndExceptionCaptureSettings.parseExceptionCaptureSettings(clientMsg);
        
        // Must run before HandleAccordingToNumOfInsFiles, which branches on the profile count and
        // the no-profile mode that this step works out.
        ResetBCIArgumentsAndCollectInstrProfileInfo(clientMsg);

        HandleAccordingToNumOfInsFiles(clientMsg);                 
        
        performConsistencyChecks();
        
        // Runs last, after the settings above have been parsed for this test.
        NDAppLogHandler.createNFTOPOMessage();

        NDAppLogHandler.createNFFPMessage();
      
      }
      catch(NDFileBasedKeywordHandler.CriticalFileError e)
      {
        NDListener.logBCIError(TestRunIDValue,"Server","handleStartInstrumentationCase","CriticalFileError due to critical file Timeout",e);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(TestRunIDValue,"Server","handleStartInstrumentationCase","Exception occured.",e);
      }
  }
  
  
  private void performConsistencyChecks()
  {
    NDSettings.ndASSettings.validate();  

    long asReportInterval = NDSettings.ndASSettings.getThreadReportInterval();
    long ndMonitorInterval = NDSettings.ndMonitorInterval;
    long ndProgressInterval = NDSettings.ndProgressInterval;

    // consistency check for ndMonitorInterval
    if (ndMonitorInterval%ndProgressInterval != 0) {

      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","",new StringBuilder("NDMonitorSettings: NDMonitorInterval is not multiple of progress Interval. progress interval - ").append(ndProgressInterval).append(" ndMonitorInterval - ").append(ndMonitorInterval).toString());
    }

    // consistency check for asReportInterval
    if(asReportInterval%ndProgressInterval != 0) {

      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","",new StringBuilder("NDMonitorSettings: asReportInterval is not multiple of progress Interval. progress interval - ").append(ndProgressInterval).append(" asReportInterval - ").append(asReportInterval).toString());
    }
  }
  
  private void setFileForASDataConn()
  {
    try
    {
      // The file name joins the instance info and test run ID with no separator. If the file
      // cannot be opened the error is ignored and outToFile keeps its earlier value.
      outToFile = new FileOutputStream(NDSys.getNDHome()+ "/logs/as_raw_data_" + Server.instanceInfo + Server.TestRunIDValue + ".txt");
    } catch (FileNotFoundException e)
    {
    }
  }
  
  
  public static NIODataDispatcher getNioDispatcherObj()
  {
    return nioDispatcherObj;
  }
  
  public static void setNioDispatcherObj(NIODataDispatcher obj)
  {
    nioDispatcherObj = obj;
  }
  
  private void handleMonitoringCompatibility(String clientMsg)
  {
    // A message without the key turns file-based monitoring off. Any value other than NA turns it
    // on; containment is checked, not exact key matching.
    if(clientMsg.contains("ndMethodMonFile"))
    {
      if(clientMsg.contains("ndMethodMonFile=NA"))
        methodMonitoringFileBased = false;
      else 
        methodMonitoringFileBased = true;
    }
    else
      methodMonitoringFileBased = false;
      
    if(clientMsg.contains("ndExceptionMonFile"))
    {
      if(clientMsg.contains("ndExceptionMonFile=NA"))
        exceptionMonitoringFileBased = false;
      else
        exceptionMonitoringFileBased = true;
    }
    else 
      exceptionMonitoringFileBased = false;
    
  }
  
  /**
   * Unlike the start-time version, a missing key leaves the current flag unchanged, so runtime
   * messages only override the keys they carry.
   */
  private void handleMonitoringCompatibilityAtRunTime(String clientMsg)
  {
    if(clientMsg.contains("ndMethodMonFile"))
    {
      if(clientMsg.contains("ndMethodMonFile=NA"))
        methodMonitoringFileBased = false;
      else 
        methodMonitoringFileBased = true;
    }
      
    if(clientMsg.contains("ndExceptionMonFile"))
    {
      if(clientMsg.contains("ndExceptionMonFile=NA"))
        exceptionMonitoringFileBased = false;
      else
        exceptionMonitoringFileBased = true;
    }
    
  }
  
  private void handleMethodMonitoring(String clientMsg)
  {
    // Method monitoring is skipped only when no earlier test ran with it (mmTRNum is 0) and the
    // current message did not turn on file-based method monitoring. The inner clause adds nothing
    // beyond methodMonitoringFileBased being false.
    if((NDMethodMonitor.mmTRNum == 0 && ((methodMonitoringFileBased == false && clientMsg.contains("ndMethodMonFile=NA")) || (methodMonitoringFileBased == false))))
    {
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","No previous monitoring test found and method monitoring is disabled for current test. So No need to process for Method monitoring.");
      return;
    }
    else 
    {
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","Either current test has methodMonitoring list or file , or Any previous test ran with Method Monitoring, So checking method monitoring constraints were having any modification or not ? Number of MethodMonitoring  Test run till Now : "+NDMethodMonitor.mmTRNum);
    
      NDMethodMonitor.manageMethodMonitorKeywords(clientMsg);
    }
    
  }
  
  private void collectNotCapturedHeadersList()
  {
    if(!NDHttpConditionStats.getHttpMonitorEnabled())
    {
      if(NDHttpConditionStats.ndHttpCptureTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","Condition Monitoring is in disabled state: so retunring with out creating not captured list.");
      return;
    }
    else 
      if(NDHttpConditionStats.ndHttpCptureTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","Condition Monitoring is in enabled state: so creating not captured list.");

    // The byte code 1 marks request header lists and 2 marks response header lists, each checked
    // for both the L1 and full flowpath settings.
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getHdrList(), (byte)1);
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getHdrList(), (byte)1);
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getHdrList(), (byte)2);
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getHdrList(), (byte)2);
  }
  
  /**
   * Returns per-test state to the same values as the field initializers, including the static
   * flags shared across instances.
   */
  public void setAllFlagAndCountVars()
  {
	 //set default values of some variable to avoid the static flags;
	isWriteIPIntoDisk = false;
     filePathOfInstrProfile = null;
	  
	InstrumentationProfiles= null;
	RunTimeInstrumentationProfiles = null; //for run time profile
    InstrumentationProfileMessages = null;
    RunTimeInstrumentationProfileMessages=null; //for run time message
    // The maps are replaced rather than cleared, so any reference still held to the old maps keeps
    // its contents.
    InstrumentProfileMessageMap = new HashMap<String,String>();
    RunTimeInstrumentProfileMessageMap = new HashMap<String,String>();
      
    //flag for Number of files after packing and Setting args for this test in properties
    countforcurIP = 0;
    ipcount = 0;
    runTimeipcount = 0;
    ipmcount = 0;
    runTimeInstrumentProfileMessageCount = 0;

    numOfcall = 0;
    numOfcallAtRunTime = 0;

    sameFlag = true;

    //number of files which should be add in file packing list and set in white list
    NumberOfParsedAndSetInWhiteListFiles = 0;
    runTimeNumberOfParsedAndSetInWhiteListFiles = 0;
    NumberOfInstrumentFilesTOAsk = 0;
    runTimeNumberOfInstrumentFilesTOAsk = 0;

    OnceCreate = true;
    CheckNumberOfFilesAskedInstrumentFilesFlag = false;

    runTimeNumberOfInstrumentProfiles = 0;

    RunTimeFlag = false;
    RunTimeFlagForCount = false;

    InstrumentationBusy = false;

    currentFileNumber = 0;
    firstSend = false;

    instrumentationProfileName = null;

    sameLmdNameSizeOfInstProfileFlag = false;
     
    receivedBytes = 0;
    currentFileSize = 0;
    currentReceivedProfileInfo ="";
    
    idleTimeOutCount = 0;//this flag is used to iterate for idle timeout
    
    isInstrumentProfileValid =true;
    WDIRValue = null;
    
 	stopDumpingStackTrace = false;
  }
  

  private void HandleAccordingToNumOfInsFiles(String clientMsg)
  {
	  try
	  {
	    // With no profiles selected, data connections start at once and the same-profile flag is
	    // set, since there is nothing to ask for or parse.
	    if(noInstrumentProfileMode){ //handling for no IP mode
	       NDListener.logBCITrace(TestRunIDValue,"","","WARNING :- No Instrumentation profiles selected for current test.");
	       startDataConnectionsForBothLogAndBCIData();
	       sameLmdNameSizeOfInstProfileFlag = true;
	       return;
	    }	    
	    
        // A count of zero outside no-profile mode falls through both branches, and no data
        // connection is started here.
        if(numberOfInstrumentedProfile == 1)
          handleOneInstrumentProfileCase(clientMsg); //for only one instrument profiles case
        else if(numberOfInstrumentedProfile > 1)
          handleMultipleInstrumentationProfileCase(clientMsg); //handle for multiple instrument profiles
        
      } catch(Exception e)
      {
    	NDListener.logBCIError(TestRunIDValue,"Server","HandleAccordingToNumOfInsFiles","Exception occured.",e);
      }
  }
  
  private void ResetBCIArgumentsAndCollectInstrProfileInfo(String clientMsg)
  {
    // Sets numberOfInstrumentedProfile and noInstrumentProfileMode, which size the arrays below
    // and pick the branch in HandleAccordingToNumOfInsFiles.
    findNumberOfInstrumentedProfile(clientMsg,false);

    if(!noInstrumentProfileMode)
    {
      // Both arrays are sized to the profile count just parsed, so they are replaced for every
      // start message instead of keeping earlier lengths.
      InstrumentationProfiles = new String[numberOfInstrumentedProfile];
      InstrumentationProfileMessages = new String[numberOfInstrumentedProfile];

      findInstrumentprofileNames(clientMsg);

      CreateInstrumentProfileInfoMessageWithLmdAndSize(clientMsg);
    }
    
    //for avoid unwanted processing
    if(NDInstrumentProfileHandler.isModifiedInstrProfList(InstrumentProfileMessageMap))
    {
      if(NDInstrumentProfileHandler.instrumentTarceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"", "", "Clearing Instrument profiles from BCIAgent's previous MEMORY and also resetting all collections.");
      
      PreviousInstrumentProfileInfoList.clear(); //clear previous list.
      NDInstrumentManager.resetAllCollections();
    }
    
    
    NDHelper.setArgsInProperties(clientMsg,ndlistenerobj);
    stopDumpingStackTrace = false;
  }
  
  private void handleMultipleInstrumentationProfileCase(String clientMsg)
  {
    findNumberOfInstrumentProfilesToAsk();

    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(TestRunIDValue,"","","Total Number of InstrumentPorfiles = "+numberOfInstrumentedProfile+ ", Number of InstrumentProfileToAsk from NDCollecter = "+NumberOfInstrumentFilesTOAsk);

    VerifyAndAskSendInstrumentProfileMessage();

    // sameFlag stays true when every profile is already present, so the data connections start
    // without asking the collector for any file.
    if(sameFlag)
    {
      sameLmdNameSizeOfInstProfileFlag = true;
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","Already have specified InstrumentProfiles. So starting DataConnection without asking or pasring any InstrumentProfiles.");

      startDataConnectionsForBothLogAndBCIData();
    }
  }

  private void VerifyAndAskSendInstrumentProfileMessage()
  {
    // Only asks for profiles while fewer than numberOfInstrumentedProfile have been handled;
    // otherwise the current set counts as unchanged.
    if( countforcurIP < numberOfInstrumentedProfile) 
    {
      validateAndSendMsgForMultipleProfile();
    }
    else 
      sameFlag = true;
  }

  private boolean VerifyAndAskSendInstrumentProfileMessageAtRunTime()
  {
    return validateAndSendMsgforMultipleProfileAtRunTime();
  }
}
