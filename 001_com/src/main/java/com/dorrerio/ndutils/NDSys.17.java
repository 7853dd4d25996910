package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.util.List;

public class NDSys {
   public enum RequestHeaderFieldsEnum {
         HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),
         HEADER_TRANSACTION_ID_INDEX(1),
         HEADER_SEQPREFIX_NUM_INDEX(2),
         HEADER_BACKENDNAME_INDEX(3),
         HEADER_STARTTIME_INDEX(4),
         HEADER_TRACEFIELD_INDEX(5),
         HEADER_TIERNAME_INDEX(6),
         HEADER_SERVERNAME_INDEX(7),
         HEADER_INSTANCENAME_INDEX(8),         
         HEADER_TOTAL_FIELDS(9);

         public int value;
         private RequestHeaderFieldsEnum(final int newValue) { value = newValue; }
     }    

   // Buffer size of the data connection
     private static  int bufferSize = 128* 1024;
   static Thread bciDataThread = null;

   private static  String NDCIP = "NA";  // IP of NDCollector 
   private static  String NDLHOST = "NA";// IP of BCI Agent
   private static  String NDAIP = "NA"; // IP of ND Agent

   private static  int NDAPORT = 0; //NDAgant port
   private static  int NDCPORT = 0; //NDCollector Port
   private static  int BCIPORT = 0; //BCI Port for Agent

   private static  String AppName = null;  // App name (use n BCI Agent Stats)
   private static  String EncodedAppName = null; //encoded App Name 

   private static String CONNECTIP = "NA";
   private static int CONNECTPORT = 0;

  // variables related to connection
  private static  String strStartMsg = " ";
  private static  String startMsg = "";
  private static  String strStartMsgForAppLog = "";
  
  // Flowpath masks, overridden by handleFPMasksForFlowpathGen
  static long  flowPathInstanceInitialID = 4611686018427387904L;         // 0x4000000000000000
  static long timeStampMask = 0x0000003F_FFFFFFFFL;
  static long  seqNoDigits =  8;
  static long seqNumMask = 0xFFL;
  
  static  int tierIndex   = 0;  // Storing Tier ID
  static  int serverIndex = 0;  // Storing Server ID
  static  int appIndex    = 0;  // Storing App ID

  // Data Center ID
  private static int DCID = 0;
  private static int AppID= 0;

  private static String AppServerName = "NA";
  private static int AppServerID = 0;

  private static String TierName = "NA";
  private static int TierID = 0;
  private static String EncodedTierName = "NA";		// Encoded Tier Name for URL
  private static String EncodedAppServerName = "NA";		// Encoded Server Name for URL

  NDDataDispatcher ndDataDispatcher = new NDDataDispatcher();

  private static boolean dumpSocketOption = true;
  
  public static boolean fileSystemEnable = false;
  private static boolean bci_dumpOnSocket_enabled = true;	// To check if dump on socket is enabled or not

  private static int instrLevel = 9;		// Keyword name is: INSTR_LEVEL
  private static int instrCpuTime = 0;		// Keyword name is: INSTR_CPU_TIME
  static int dumpSqlQuery = 0;			// Keyword name is: DUMP_SQL_QUERY
  
  private static int logInstrCode = 0;				// Keyword name is: LOG_INSTRUMENTATION_CODE
  private static int enableUntrustedCertificate =  1; 	// This is default value

  public static int logNonNSFlowpath = 0;

  private static String ndAgentJar = " ";	// Existance of the file along with path 
  
  private static String pathTODumpByteCode = "/opt/dorrerio/netdiagnostics/InsClassInByteCode/"; 	// It points to path where raw binary byte code is dumped 
  
  private static int fpMaxAllowedAgeInMS = 300000;
  public static boolean appLogCon = false;

  public static long currentTestRun = 0L;
  private static long totalNewFlowpathCount;
  public static String tierServerAppString;
  public static int bciTraceLevel;
  private static int entryMethodMaxDepth;
  
  public void setServerNameAndPortForDataConn( String ndaIP, 
		  									   int ndaPort,
		  									   String serverHost,
                                               int port,
                                               String ndlHost,
                                               int bciPort,
                                               String appName,
                                               int app_id,
                                               String serverName,
                                               int serverId,
                                               String tierName,
                                               int tierID) {
    NDAIP = ndaIP;
    NDAPORT = ndaPort;
    NDCIP = serverHost;
    NDCPORT = port;
    NDLHOST = ndlHost;
    BCIPORT = bciPort;
    AppName = appName;
    AppID = app_id;
    AppServerName = serverName;
    AppServerID = serverId;
    TierName = tierName;
    TierID = tierID;

    EncodedTierName = Encoding.encodeForTierCalls(TierName);		// Encoded Tier Name for URL
    EncodedAppServerName = Encoding.encodeForTierCalls(AppServerName);	// Encoded Server Name for URL
    EncodedAppName = Encoding.encodeForTierCalls(AppName);
    tierIndex = TierID;
    serverIndex = AppServerID;
    appIndex = AppID;
    startMsg = "appName=" + AppName + ";appID=" + AppID + ";ndAppServerID=" + AppServerID + ";ndAppServerHost="
      + AppServerName + ";tierName=" + TierName + ";tierID=" + TierID + ";NDCollectorIP="
      + NDCIP + ";NDCollectorPort=" + NDCPORT + ";testIdx=" + Server.TestRunIDValue +";" + '\n';
      

    strStartMsg = "nd_data_msg_req:" + startMsg;
    
    strStartMsgForAppLog = "app_log_data_req:" + startMsg;
    
    // Throws NumberFormatException if the test run ID is not a decimal long, and that stops all
    // the connection setup below.
    currentTestRun = Long.parseLong(Server.TestRunIDValue);
    
    // Base ID with bit 62 set; DCID's low 4 bits go to bits 56-59 and AppID's low 10 bits to bits
    // 46-55. For example, DCID=0 and AppID=5 give 0x4000000000000000 + (5 << 46) =
    // 0x4001400000000000. The int shift on DCID is done before widening to long.
    flowPathInstanceInitialID = 4611686018427387904L + ((DCID & 0x0F) << 56) + (((long)(AppID & 0x03FF)) << 46 );
    
    // The defaults are reapplied here so that masks set by an earlier call do not carry over when
    // no override is configured.
    timeStampMask = 0x0000003F_FFFFFFFFL;
    
    seqNoDigits = 8;								   
    seqNumMask =  0x000000FFL;
    
    // Runs after the defaults so that a configured mask string replaces all four values, including
    // the DCID/AppID-derived initial ID.
    if( ! "NA".equalsIgnoreCase(Server.ndFlowpathMasks) ) {
    	handleFPMasksForFlowpathGen(false, "");
    }
    
    tierServerAppString = tierIndex + "," + serverIndex + "," + appIndex;
    
    totalNewFlowpathCount = 0;
      
    // Target choice: with both agent IP and port set, connect to the agent. With only an agent
    // port, connect to the agent on loopback. Otherwise connect straight to the collector.
    if(NDAIP.equals("NA") || NDAPORT == 0) {
      //Set No ND Agent was Started    	  
      if(NDAIP.equals("NA") && NDAPORT != 0) {
        CONNECTIP = "127.0.0.1";
        CONNECTPORT = NDAPORT;
      }
      else {
    	CONNECTIP = NDCIP;
        CONNECTPORT = NDCPORT;
      }
    } else {
    	CONNECTIP = NDAIP;
    	CONNECTPORT = NDAPORT;
    }
    
    if(bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to Connect with IP = "+CONNECTIP+" CONNECTport = "+CONNECTPORT);
    
    if(dumpSocketOption) {
      // The instrumentation_profile reply is sent only when the profile was not judged unchanged.
      // The start_instrumentation reply is always sent, before the data connection is attempted.
      if(!Server.sameLmdNameSizeOfInstProfileFlag){
        Server.sendOutput("nd_control_rep:action=instrumentation_profile;status="+Server.statusValue+";result=Ok"+'\n');
        NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=instrumentation_profile;status="+Server.statusValue+";result=Ok"+'\n', "");
      }
      Server.sendOutput("nd_control_rep:action=start_instrumentation;status="+Server.statusValue+";result=Ok;" + '\n');
      NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=start_instrumentation;status="+Server.statusValue+";result=Ok;" + '\n', "");
      // This returns true once the dispatcher thread has started, not once a socket is connected.
      // The follow-up records and connections below therefore run even if the dispatcher later
      // fails to connect.
      boolean conScces=initiateDataConnection();
      if(bciTraceLevel > 1)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data connection started with =====CONNECTIP= "+CONNECTIP+" CONNECTPORT"+CONNECTPORT);
      
      if(conScces)
      {
        dumpNewConnectionRecord();
        checkAndStartAppLogConnection();
        checkAndStartAutoSensor();
        checkAndStartDynamicDiagnostics();
        // Cleared only on a successful start, so a failed start leaves the runtime-start flag set.
        NDListener.startInstrAtRunTime = false;
        if(bciTraceLevel > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Making startInstrumentation flag to false.");
        }
        try
        {
          // A failure while sending metadata is logged and does not stop the tag and attribute
          // records below.
          sendMetaDataToNDCollector();
        }
        catch(Exception e)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setServerNameAndPortForDataConn", "Exception occured in sendMetaDataToNDCollector :", e);
        }

        // Tag attributes related changes
        if(NDBCISettings.getTags() != "{}")
          NDFlowpathGenerator.dumpConnectionTimeRecForTags();

        if(NDBCISettings.getAttributes() != "{}")
          NDFlowpathGenerator.dumpConnectionTimeRecForAttributes();
      }
      else
      {
        if(bciTraceLevel > 0){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to establish DataConnection with NDCollector whose IP="+CONNECTIP+" PORT="+CONNECTPORT);
        }
         Server.sendOutput("nd_control_rep:action=start_instrumentation;status="+Server.statusValue+";result=Error<Unable to establish DataConnection with NDCollector whose IP="+CONNECTIP+" PORT="+CONNECTPORT+'\n');
      }
    } // end dumpSocketOption is true
    
  }
  
  
  public static void handleFPMasksForFlowpathGen( boolean isRunTime, String strKeywordValue ) {
	  try {
			// At runtime the new keyword value is stored globally first, so the parse below always
			// reads Server.ndFlowpathMasks.
			if(isRunTime)
				Server.ndFlowpathMasks = strKeywordValue;
			
			// Four fields separated by %20: initial ID, timestamp mask, sequence digits, sequence mask
			String allFields[] = Server.ndFlowpathMasks.split("%20");
	
		    NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleFPMasksForFlowpathGen",  "Recieved flowpath Masks " +  Server.ndFlowpathMasks + " before  flowpath masks set, Initial ID " + flowPathInstanceInitialID + 
		    	  			   " timestampMask " +timeStampMask + " seqNo Digits " + seqNoDigits + " seq No. Masks " + seqNumMask);
	
			if(allFields.length != 4) {
			    NDListener.logBCIError(Server.TestRunIDValue, "Not able to set FlowpathMasks for geerating flowpath. Invalid number of fields  : "+  Server.ndFlowpathMasks);			
			}
			
			// The four fields are decoded even after the length check has failed. Fewer than four
			// fields throws ArrayIndexOutOfBoundsException, which the catch logs. Any fields
			// beyond four are ignored. Long.decode accepts "0x", "#" and leading-zero octal forms.
			flowPathInstanceInitialID = Long.decode(allFields[0].toString());
			timeStampMask = Long.decode(allFields[1].toString());
			seqNoDigits = Long.decode(allFields[2].toString());
			seqNumMask = Long.decode(allFields[3].toString());

			NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleFPMasksForFlowpathGen",  "After flowmasks set, Initial ID " + flowPathInstanceInitialID + 
					   " timestampMask " +timeStampMask + " seqNo Digits " + seqNoDigits + " seq No. Masks " + seqNumMask + " isRunTime "+isRunTime);
	  } catch(Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue, "Not able to set FlowpathMasks for geerating flowpath. Invalid number of fields  : "+  Server.ndFlowpathMasks);
	  }
  }
  
  public static String getStartMsg() {
	  return startMsg;
  }
 
  /*
  * Starts AppLog Connection with NDCollector
   */
  public void checkAndStartAppLogConnection() {
    
	  if(!NDSettings.ndGLCS.isLoggingEnabled()) {
		  NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "checkAndStartAppLogConnection",  "AppLog connection is not started as it is disabled. Logging flag: "+NDSettings.ndGLCS.isLoggingEnabled());
		  return;
	  }
	  
      appLogCon = startNDAppLogConnection();

      
      if(!appLogCon){
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "checkAndStartAppLogConnection", "AppLog connection Could not established with NDCollector. Where NDCollector IP=" + CONNECTIP + ", NDCollector Port=" +CONNECTPORT);
        // This repeats the check from the method's start. Logging was enabled there, so the error
        // reply is sent whenever the connection fails.
        if (NDSettings.ndGLCS.isLoggingEnabled()) {
          Server.sendOutput("nd_control_rep:action=start_instrumentation;status=" + Server.statusValue + ";result=Error<Unable to establish appLogConnection with NDCollector whose IP=" + CONNECTIP + " PORT=" + CONNECTPORT + '\n');
        }
      }
    
  }

  /* Starts the AutoSensor/Monitor thread */
  public static synchronized boolean checkAndStartAutoSensor() {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting AutoSensor/Monitor Thread. ASSample Interval = " + NDSettings.ndASSettings.getThreadSampleInterval());
    startAutoSensor();
    return true;
  }
  
  /*
  * Setters storing the values received from the Server class
   */

  public static  void setEnableUntrustedCertificate( int installUntrustedCertificateValue){
    enableUntrustedCertificate = installUntrustedCertificateValue;
  }
  public static int getEnableUntrustedCertificate(){
    return enableUntrustedCertificate;
  }
  
   public static  void setBufferSize(String bufSize){
    // The value is in kilobytes. For example, "64" gives 65536 bytes. Non-numeric input throws
    // NumberFormatException. The default is 128 KB.
    bufferSize = Integer.parseInt(bufSize) * 1024;
  }
  
  public static  void setFileSystemFlag(boolean flag){
     fileSystemEnable = flag;
   }
   
   public static  void setDumpOnSocketFlag(boolean flag){
     // The argument is ignored, so dump-on-socket always stays enabled.
     bci_dumpOnSocket_enabled = true;
   }
   
   public static  void setInstrLevel(String strInstrLevel){
     instrLevel = Integer.parseInt(strInstrLevel);
   }
   
   public static  void setInstrCpuTime(String strInstrCpuTime){
     instrCpuTime = Integer.parseInt(strInstrCpuTime);
   }
   
   public static  void setDumpSQLQuery(String strDumpSqlQuery){
     dumpSqlQuery = Integer.parseInt(strDumpSqlQuery);
   }
   
   public static  void setLogInstrValuAndPath(int logInstrVale, String strDumpPath){
     logInstrCode = logInstrVale;
     pathTODumpByteCode = strDumpPath;
   }
   
   public static void setLogInstrValuAndPath(String ndHomePath) {
	  // The trailing slash is kept so callers can append a file name directly.
	  pathTODumpByteCode = ndHomePath + "/InsClassInByteCode/"; 
   }
   
   public static  void setNDAgentJar(String strNDAgentJar){
     ndAgentJar = strNDAgentJar;
   }
   
   public static  void setLogNonNSFlowpath(String strFPActive){
     logNonNSFlowpath = Integer.parseInt(strFPActive);
   }

   
   // End
   
/* method returns stored values for future referance*/  

   public static  int getInstrCpuTime(){
     return (instrCpuTime);
   }
   
   public static  int getInstrLevel(){
     return (instrLevel);
   }
   
   public static  int getDumpSqlQuery(){
     return (dumpSqlQuery);
   }
   
   public static  int getLogInstrCodeValue(){
     return (logInstrCode);
   }
   
   public static  String getPathTODumpByteCode(){
     return (pathTODumpByteCode);
   }
      
   public static  String getNDAgentJar(){
     return ndAgentJar;
   }
   
   public static  boolean getDumpOnSocketFlag(){
     return bci_dumpOnSocket_enabled;
   }

   public static String getBCIAgentIP(){
     return NDLHOST;
   }
   
   public static int getBCIAgentPort(){
     return BCIPORT;
   }
   
   public static String getNDAgentIP(){
     return NDAIP;
   }
   
   public static int getNDAgentPort(){
     return NDAPORT;
   }
   
   public static String getNDCollectorIP(){
     return NDCIP;
   }

   public static int getNDCollectorPort(){
     return NDCPORT;
   }
   
   public static String getNDConnectorIP(){
     return CONNECTIP;
   }

   public static int getNDConnectorPort(){
     return CONNECTPORT;
   }

   public static String getAppName(){
     return AppName;
   }
   
   public static int getAppID(){
     return AppID;
   }
   
   public static String getAppServerName(){
     return AppServerName;
   }
   
   public static int getAppServerID(){
     return AppServerID;
   }
   
   public static String getTierName(){
     return TierName;
   }

   public static int getTierID(){
     return TierID;
   }

   // End
   
   /* Starts the data dispatcher thread towards CONNECTIP and CONNECTPORT */
   
  public boolean initiateDataConnection(){
    try{    
      // Any earlier dispatcher thread's socket is closed before a new one starts, so repeated
      // calls do not leave two senders on the same dispatcher object.
      if(bciDataThread != null){
        closeDataSocket();
      }
      
      // Clears the stop flag so the new connection may dump stack traces again after an earlier
      // shutdown.
      Server.stopDumpingStackTrace = false;

      ndDataDispatcher.init(CONNECTIP, CONNECTPORT, strStartMsg);
      bciDataThread = new Thread(ndDataDispatcher,"NDDataDispatcher");
      // As a daemon thread, the dispatcher does not keep the JVM alive at shutdown.
      bciDataThread.setDaemon(true);
      bciDataThread.start();
      return true;
    }
    catch(Exception e){  
       NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initiateDataConnection", "Error in initiating connection", e);
      // The socket is closed on failure so a half-initialised dispatcher is not left holding it.
      closeDataSocket();
      return false;
    }  
  }



  public static void initOnServiceMethodEntryForAWS(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader, List<String> cookie)throws Exception
  {
    
    if(bciTraceLevel > 2){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                             "initOnServiceMethodEntry called. nsFlowpathInstanceID= "+nsFlowpathInstanceID+
                             ", thrdLocalFpActive= "+ NDTransactionManager.getContext().getServiceMethodDepth()+
                             ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                             ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
                             ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth +
                             " query parameters : "+ parameters +  " url " + uri + ", threadID : " + Thread.currentThread().getId()  + " timeStamp: " + NDTransactionManager.getContext().getFlowPathTimeStampInMS());
    }

    // No flowpath work is done while instrumentation is not active.
    if(!Server.InstrumentationBusy)
      return;
    
    // The header is split on "_" using the RequestHeaderFieldsEnum positions. The trace field at
    // index 5 exists only when there are at least 6 parts. A shorter header skips the level
    // override, and a malformed trace field is logged only at error-log level above 2.
    if(nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
	    String[] ndFlowpath =nsFlowpathInstanceID.split("_");
	    try {
	    	 if(ndFlowpath.length >= (RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1))
		      	{
		           String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
		         	NDSysEx.setInstrLevelFromNVHeader(traceField);
		      	}
	    }catch(Exception ex)
	    {
	    	if(getEnableBCIErrorlog() > 2) {
	    		 NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
	    	}
	    }
	 
	  }
    // The request length is not known at this entry point, so "0" is passed.
    String requestLength="0";
    
   correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
  
      
    // Depth 0 means this thread has no active flowpath, so this call starts a new one.
    if(0 == NDTransactionManager.getContext().getServiceMethodDepth()) // No flowpath active, start a new one
    {
      
    
      if(bciTraceLevel > 1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
 			                    "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID );                             
      }

      // Thread-local state is reset only when no Undertow service entry is already in progress, so
      // that entry's context is not wiped.
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        if(NDTransactionManager.getContext().isValidContext()) {
          if(getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | initOnServiceMethodEntryForAWS | Valid context found at Trxn start "+NDTransactionManager.getContext().toString());
        }
        
        NDTransactionManager.reset();
        resetAllThreadLocals();
        resetSpecialLocals();
      }
       
      // Set after the reset so the new context keeps the type and inbound name.
      NDTransactionManager.getContext().setFlowpathType(1);
     
      NDTransactionManager.getContext().setInBoundBackendName(uri);
      
      checkFPGenMode(uri, parameters);

      String CavNVCookie = null;
      // The NV cookie is read only when flowpath headers in replies are enabled.
      if(cookie != null && NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()) {
        CavNVCookie = fetchCavNvCookieValueForAWS(cookie);
      }

      // The correlation ID must be in the context before generateNewFlowpath reads it.
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, CavNVCookie);
      
      tagResolverFromQueryParamResolver(parameters);
    
    } // end new flow path
    
    else // A flowpath is already active
    {
      // Flowpath age is measured against the adjusted epoch. A timestamp of 0 means none was
      // recorded, and such a flowpath is never treated as stale.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      // With the default of 300000 ms, a thread still inside a service method after 5 minutes is
      // taken to have leaked its flowpath. That flowpath is ended and a fresh one is generated,
      // without a cookie.
      if((NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS) )  // old flowpath is too old, terminate it and start a new one
      {
        
      
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                               "Warning: New flow path started with service method depth not 0." +
                               " Depth = " + NDTransactionManager.getContext().getServiceMethodDepth() +
                               ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + " ms)." +
                               " So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() +
                               ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
      
       
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(uri, parameters);
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
        
        
      }
      else
      {
      
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                                 "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() +
                                 ", HeaderRecieved =" + nsFlowpathInstanceID  +
                                 ", Total new flowpaths= " + totalNewFlowpathCount +
                                 ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() +
                                 ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                                 " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() +
                                 ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + NDTransactionManager.getContext().getTrxId());
        }
        // A nested service entry on a live flowpath only raises the depth, so the matching exit
        // can unwind to 0.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);


         if(bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                                   "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() +
                                   ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" 
                                   + NDTransactionManager.getContext().getServiceMethodDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());     
        }
       }

    }
    
  }
} // end class
