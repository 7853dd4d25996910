package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionError;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;
import com.dorrerio.commons.messages.NDMessageProtocol;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.tool.NDExecuteScriptCommand;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class Server implements Runnable {

  private static String className = "Server";
 
  private static final boolean WRITE_IP_INTO_DISK = false;

  private static boolean isWriteIPIntoDisk = false;
  private static boolean checkNDSettingLMDSize = true;
  private static String filePathOfInstrProfile = null;

  static NDMonitorManager ndMonitorManager = null; // for JMX monitor
  public Socket clientSocket = null;
 
 
  public Thread serverThread = null;

  static int size = -1;
  static String lmd = "NA";
  static String InstrProfileName = "NA";

  NDHelper ndhelper = new NDHelper();
  NDListener ndlistenerobj = new NDListener();
  NDSys ndsys = new NDSys();
  public static String statusValue = "NA";

  public int numberOfInstrumentedProfile = 0;
  private boolean msgSendInstrumentProf;
  private String[] InstrumentationProfiles = null;
  private String[] RunTimeInstrumentationProfiles = null;
  private String[] InstrumentationProfileMessages = null;
  private String[] RunTimeInstrumentationProfileMessages = null;
  private HashMap<String, String> InstrumentProfileMessageMap = new HashMap<String, String>();
  private HashMap<String, String> RunTimeInstrumentProfileMessageMap = new HashMap<String, String>();
  static ArrayList<String> PreviousInstrumentProfileInfoList = new ArrayList<String>();
  private int countforcurIP = 0;
  private int ipcount = 0;
  private int runTimeipcount = 0;
  private int ipmcount = 0;
  private int runTimeInstrumentProfileMessageCount = 0;
  private int numOfcall = 0;
  private int numOfcallAtRunTime = 0;
  private boolean sameFlag = true;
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
  private String currentReceivedProfileInfo = "";
  private long idleTimeOutCount = 0;
  private long idleTimeOutCountForInstrProfile = 0;
  private boolean startInstrAtRunTimeFromSameNDCFlag = false;
  private String startInstrAtRunTimeFromSameNDCMsg = "NA";
  private boolean instrProfileParseSuccess = true;

  public static boolean isInstrumentProfileValid = true;
  static String WDIRValue = null;
  public static String TestRunIDValue = "NA";

  public static long cavEpochDiffTime = 0;  //time in millis
  public static long diffTimeFromNDC = 0;  //time in millis
  /**
   * This is 2014-01-01T00:00:00Z in epoch milliseconds, the agent's reference epoch.
   */
  public static long originalCavEpochDiffTime = 1388534400000L;
  public static boolean changeOriginalTime = false;
  public static boolean stopDumpingStackTrace = false;
  public static boolean preControlConnBusyFlag = false;
  public static boolean controlCommunicationBusyFlag = false;
 
  NDFileBasedKeywordHandler ndFileBasedKeywordHandler = new NDFileBasedKeywordHandler();
  public static byte doNotDumpMetaData = 0;
  private String ndCollectorIP = "NA";
  private String ndCollectorPort = "NA";

  private int currUIDIndex = 0;
  private int numOfTargeted = 0;
  private boolean noInstrumentProfileMode = false;
  private String allUIDStr = "NA";

  //For heap dump
  public static boolean isHeapDumpInProgress = false;
  private static int heapDumpCount = 0;
  public static String lastHeapdumpReqTime = "";
  public static boolean dumpOnASFile = false;
  
  public static String instanceInfo = "NA"; //variable to keep Data Connection Info

  static boolean retryForDataConn = false;
  static boolean startInstrAtRunTime = false;
  private static boolean connectionAlive = false;
  public static boolean methodMonitoringFileBased = false;
  public static boolean exceptionMonitoringFileBased = false;
  public static boolean isRuntimeApplied = false;
  public static int numberOfTestRunsTillNow = 0;
  public static NIODataDispatcher nioDispatcherObj = new NIODataDispatcher();
  public static FileOutputStream outToFile = null;
  public static String fpgVID = "2.0";
  public static byte captrueIndependentQuery = 0;
  public static boolean isToRedefine = false;
  public static String ndFlowpathMasks = "NA";
  public static boolean heartBeatFlag = false;
  public static boolean isNDCServerSwitched = false;
  public static String prevTRNum = "0";
  private static boolean instanceNameFromNDConfig = false;
  public static boolean isCommandExecutionProgress = false;
  public static NDExecuteScriptCommand commExecObj;
  
    // Data and Control Connections Variables.......
  public static boolean protocolConfByUser = false; //For finding that user configured protocol from ndSettings file or not
  public static Connection connection;
  static private ConnectionInfo conInfo;        
  public static NDListener ndListener = new NDListener();
  public static NDMessageProtocol ndMessageProtocol = new NDMessageProtocol(ndListener);
  private static String vectorPrefix = "NA"; // vectorPrefix
  private static String vectorPrefix_ID = "NA"; // vectorPrefix for de ID
  private static long heartBeatLastTimeStamp = System.currentTimeMillis();  //time to track NDC connection
  public static BCILeakyBucket bciLeakyBucket = new BCILeakyBucket();
  private static String ndSettingsFileName = "";
  
  public static String getNdSettingsFileName() {
    return ndSettingsFileName;
  }

  public static void setNdSettingsFileName(String ndSettingsFileName) {
    Server.ndSettingsFileName = ndSettingsFileName;
  }
  
  public static void createVectorPrefix() {
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(TestRunIDValue, "", "", "Server : createVectorPrefix");
    
    // Both prefixes end with their separator, so callers can append the next field directly.
    vectorPrefix_ID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";

    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName()
        + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
  }

  public Server() {

  }

  public static void setWriteIpIntoDisk(boolean writeIntoDisk) {
    isWriteIPIntoDisk = writeIntoDisk;
  }

  public static void setFilePathOfInstrProfile(String strPathToDumpInstrProfile) {
    filePathOfInstrProfile = strPathToDumpInstrProfile;
  }

  Server(Socket clientSocket, NDListener ndListener) {
    this.ndlistenerobj = ndListener;
  }

  public void startControlConnecionThread() {
    this.serverThread = new Thread(this, "NDControlConnection");
    // The busy flag is raised before the thread starts, so the connection is marked as in progress
    // from the start.
    this.preControlConnBusyFlag = true;
    // A daemon thread, so this endless loop never keeps the JVM alive on shutdown.
    this.serverThread.setDaemon(true);
    this.serverThread.start();
  }

  
    
  private void updateMachineInfo() {
    try {
      String hostName = "";
      String javaVersion = null;
      String javaHome = null;
      String jvmType = null;
      String machineType = null;
      String isAgentLess = "Y";

      try {
          hostName = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
          // If the local host name cannot be resolved, the output of the "hostname" command is
          // used instead.
          hostName = NDSysEx.getCommandOutput("hostname");   //fall back to the "hostname" command
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCIError("", className, "updateMachineInfo", "inside catch of updateMachineInfo for setting hostName", e);
      }
      
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "From updatemachineInfo hostName is : "+hostName);
      
      jvmType = System.getProperty("java.vendor");

      javaHome = System.getenv("JAVA_HOME");
      
      javaVersion = System.getProperty("java.version");
      
      machineType = System.getProperty("os.name");
      // Linux is reported as "LinuxEx" and SunOS, in any case, as "Solaris". Any other OS name is
      // passed through unchanged.
      if(machineType.equals("Linux"))
        machineType = machineType+"Ex";
      else if(machineType.equalsIgnoreCase("sunos"))
        machineType = "Solaris";
      
      NDSettings.ndBCISettings.setHostName(hostName);
      NDListener.logBCITrace(TestRunIDValue, "", "", "check ndchost from update machine info  : " + NDSettings.ndBCISettings.getHostName());
      NDSettings.ndBCISettings.setJvmType(jvmType);
      NDSettings.ndBCISettings.setJavaVersion(javaVersion);
      NDSettings.ndBCISettings.setJavaHome(javaHome);
      NDSettings.ndBCISettings.setMachineType(machineType);
      
      String cmonCommand[] = {"/bin/sh", "-c", "ps -ef |grep cmon"}; 
      Process  process = Runtime.getRuntime().exec(cmonCommand);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      // The machine is marked not agentless only if a CavMonAgent process appears in the ps
      // output. Otherwise the agentless setting is left untouched, because the default "Y" is
      // never stored.
      while ((line = reader.readLine()) != null) {  //if 'CavMonAgent' is running then the machine is not agentless, set isAgentLess N
        if (line.contains("CavMonAgent")) {
          isAgentLess = "N";
          NDSettings.ndBCISettings.setIsAgentLess(isAgentLess);
          break;
        }
      }
      reader.close();     //closing reader
    } catch (Exception e) {
      NDListener.logBCIError("", className, "updateMachineInfo", "Error in updating Machine Info", e);
    }
  }
    
  

  private void makeControlConnection() {
    try {
      // Retries until startConnectionChannel succeeds. Host, port and server list are re-read from
      // configuration before every attempt, so changes take effect without a restart. Exceptions
      // are swallowed and the loop tries again.
      while (true) {
        try {
          readFromConfigAndUpdateNDCHostAndNDCPort(createFileInfo());
          checkNDSettingLMDSize = true;
          NDSettings.ndBCISettings.getNdcServers().updateNDCServerSettings();
          if (startConnectionChannel(0)) {
            connectionAlive = true;
            heartBeatLastTimeStamp = System.currentTimeMillis();
            updateInstanceInfo();
            updateLMDSize(createFileInfo());
            NDSettings.ndBCISettings.getNdcServers().makeConnectionSuccess();
            NDSettings.ndBCISettings.setLastConnectionTimeStamp(System.currentTimeMillis() - cavEpochDiffTime);
            String connectionDestination = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost() + ":" + NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getPort();
            NDSettings.ndBCISettings.setDestination(connectionDestination);
            NDListener.logBCITrace(TestRunIDValue, "", "", "Control Connection Establishment and Initial Message Communnication with updating LMD and Size completed successfully. Current Connected Client : " + connection.toString() + " current LMD: " + convertToDate(NDSettings.ndBCISettings.getLastModifiedDate()) + " (" + convertToDate2(NDSettings.ndBCISettings.getLastModifiedDate()) + "), current Size : " + NDSettings.ndBCISettings.getPrevEditedSize() + " bytes.");
            // In SaaS mode the first successful connection goes to the SaaS controller, which only
            // supplies the collector address. The server list is replaced with that collector and
            // this connection is closed, so the next pass of run() connects to the collector.
            if (NDSettings.ndBCISettings.getNdcServers().isSaasMode() && NDSettings.ndBCISettings.getNdcServers().currentActiveServer.isSaasServer()) {

              //Now close connection with saas and create connection with NDC
              NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings();
              //clearing current active server
              NDSettings.ndBCISettings.getNdcServers().currentActiveServer = null;
              // now adding NDC information, in which sever want to connect.
              NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), NDSettings.ndBCISettings.getNDCPort() + "", true);
              if (NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(TestRunIDValue, "", "", "After parsing reply, connection closed with SaaS Controller and added info of ndc, Host: " + NDSettings.ndBCISettings.getNDCHost() + " ,Port: " + NDSettings.ndBCISettings.getNDCPort());
              closeCurrentControlConnection();
            }
            break;
          } else {
            NDSettings.ndBCISettings.getNdcServers().connectionRetryFailed();
            NDListener.logBCITrace(TestRunIDValue, "", "", "Control Connection  is trying---");
            // On failure the thread waits the interval given by the collector's retry policy.
            // connectionRetryFailed() is called first so the server list can advance its retry
            // state.
            this.serverThread.sleep(NDSettings.ndBCISettings.getNdcServers().getRetryPolicy().getRetryInterval());
          }
        } catch (Exception e) {
          // nothing to do, the loop makes a further attempt
          // for control connection
        }
      }
    } catch (Exception excp) {
      // nothing to do, a further attempt is made later
      // for control connection
    }
  }
  
  private static void setSaasControllerHostAndPort() {
    try {
     String url = NDSettings.ndBCISettings.getSaasURL();
     if(null != url && url.trim().length() > 0){
        String arrUrl[] = url.split(":");
        NDSettings.ndBCISettings.setSaasControllerHost(arrUrl[0]);
        if(arrUrl.length > 1)
          NDSettings.ndBCISettings.setSaasControllerPort(arrUrl[1]);
        else
          NDSettings.ndBCISettings.setSaasControllerPort("443");

        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "", "Info of Saas Controller,Host: " + NDSettings.ndBCISettings.getSaasControllerHost() + " ,Port: " + NDSettings.ndBCISettings.getSaasControllerPort());
     }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, className, "setSaasControllerHostAndPort", "Exception Occured while setting Host & port for Saas Controller");
    }
  }

  //This thread keeps the control connection up and reads the messages sent from NDC
  @Override
  public void run() {
    String clientMsg = " ";
    int heartBeatCount = 0;
    int hrMissCount = 0;
    boolean isHeartBeatSent = false;
    int hbFrequencyIntervalMins = 0;
    int hbTimoutCountInMin = 0;
        
    updateMachineInfo();
        
    if(null == ndMessageProtocol){
      NDListener ndListener = new NDListener();
      ndMessageProtocol = new NDMessageProtocol(ndListener);
    }
    
    if(NDSettings.ndBCISettings.getNdcServers().isSaasMode())
      setSaasControllerHostAndPort();

    
    // Runs forever on a daemon thread: each pass reconnects if needed, then reads one line with a
    // 60 second timeout. An empty read drives the heart beat logic, so one loop pass without a
    // message counts as roughly one minute.
    do { //while loop for checking control connection---
      // The thread sleeps before reconnecting so a failing collector is not hammered.
      // makeControlConnection itself blocks until a connection succeeds.
      if (!connectionAlive) { // Do control connection again and again untill
                              // it is connected-----
        try {
          serverThread.sleep(NDSettings.ndBCISettings.getSleepInterval());
        } catch (InterruptedException e) {
        }
        makeControlConnection();
      }

      try {
        int c = 0;
        try {
          // With no connection or no thread, the current connection is closed first. If connection
          // is still null, the setConnectionTimeOut call below throws and the outer catch marks
          // the link dead.
          if((null == connection) || (null == serverThread)){
            closeCurrentControlConnection();
          }

          connection.setConnectionTimeOut(60000);
          clientMsg = connection.readResponseLine();
        }
        catch (ConnectionException se) {
          clientMsg = null;
          ConnectionError err = se.getError();
          // A socket failure drops the connection. A read timeout is passed on as a timeout, and
          // the heart beat logic below still runs because clientMsg is null.
          if(err.equals(ConnectionError.SOCKET_EXCEPTION))
            closeCurrentControlConnection();
          else if(err.equals(ConnectionError.SOCKET_TIME_OUT))
            handleSockeTimeOutExceptionCase(true);
        }
        
        
        if(null == connection){
          retryForDataConn = false;
          closeCurrentControlConnection();
        }
        
        // Any line from the collector counts as proof of life, so the miss count is reset.
        if (clientMsg != null) { // Time to read messages available in the
                                 // channel---
          handleReadBytesCase(clientMsg);
          hrMissCount = 0;
        } else {
          //Nothing was read within the timeout, handle the heart beat
            if (heartBeatFlag) {
              if (isHeartBeatSent) {
                hbTimoutCountInMin++;
                // A sent heart beat is not counted as missed until getHeartBeatTimeOut() silent
                // passes have gone by. Until then the rest of the heart beat step is skipped,
                // including the interval counter.
                if (hbTimoutCountInMin < NDSettings.ndBCISettings.getHeartBeatTimeOut()) continue;
                if(NDSys.getBCITrace() > 2){
                  NDListener.logBCITrace(TestRunIDValue, "", "", "mismatchcount increase");
                }
                hrMissCount++;
              }

              isHeartBeatSent = false;
              // After getHeartBeatMissCount() heart beats without a reply, the control connection
              // is closed. retryForDataConn is cleared so the next connection starts over rather
              // than reusing data connection state.
              if (hrMissCount >= NDSettings.ndBCISettings.getHeartBeatMissCount()) {
                retryForDataConn = false;  //setting it to false because hbCount expiring it means we lost connection and we need to make a new connection again
                closeCurrentControlConnection();
              }

              //Making the int upper bound to not overflow.
              if (heartBeatCount >= Integer.MAX_VALUE)
                heartBeatCount = 0;

              hbFrequencyIntervalMins++;
              // A heart beat goes out on every getHeartBeatInterval()-th silent pass. With an
              // interval of 5, beats go out on passes 5, 10, 15 and so on. An interval of 0 would
              // make this modulo throw ArithmeticException, which the outer catch turns into a
              // reconnect.
              if (hbFrequencyIntervalMins % NDSettings.ndBCISettings.getHeartBeatInterval() == 0) {
                heartBeatCount++;
                sendNDDataHeartBeatToNDCollector(heartBeatCount);
                isHeartBeatSent = true;
                hbTimoutCountInMin = 0;
              }

              // The counter wraps back to 0 before it overflows. This keeps the modulo test above
              // non-negative.
              if (hbFrequencyIntervalMins == Integer.MAX_VALUE)
                hbFrequencyIntervalMins = 0;
            }
        }
      } catch (Exception e) {
        // Any unexpected failure marks the connection dead, so the next pass reconnects through
        // makeControlConnection.
        connectionAlive = false;
        closeCurrentControlConnection();
      }
    } while (true);
  }

  enum NDCProtocol { WS,WSS,TCP }
 
 private boolean sendNDDataHeartBeatToNDCollector(int heartBeatCount) {
    try {
      
      sendOutput(NDSettings.ndBCISettings.getControlConnectionHeartBeatMessage(heartBeatCount));
      
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(TestRunIDValue, "", NDSettings.ndBCISettings.getControlConnectionHeartBeatMessage(heartBeatCount), "");
      return true;
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "NDListener", "sendNDDataHeartBeatToNDCollector","Error occured in sending heart beat.", e);
          
      // A failed heart beat send closes the socket. The read loop then notices the dead connection
      // and reconnects.
      closeSocket();
      return false;
    }
      
  }
  

  /**
   * Makes one connection attempt in three steps: connect, send the initial data message, then read
   * and parse the single reply. It returns false on any failure. A return value of -2 from
   * connectToNDCollector means the connect failed.
   */
  private boolean startConnectionChannel(int DRLoopcount) {
    try {
      if(connectToNDCollector() == -2)
        return false;
        
      if (!sendNDDataMsgToNDCollector())
        return false;
 
      return recieveResponseMessageFromNDCollector(DRLoopcount);
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Reads the collector's first reply line with a 60 second timeout and acts on its prefix. More
   * specific prefixes must be tested before "nd_ctrl_msg_rep:result=Ok;", because that prefix also
   * matches the RUNNING and NOT_RUNNING replies.
   */
  private boolean recieveResponseMessageFromNDCollector(int dRLoopcount) {
    String clientMessage = "";
    
    try{
      try {
        connection.setConnectionTimeOut(60000);
        clientMessage = connection.readResponseLine();
        
        if (clientMessage == null) {
          //no data received from NDCollector
          return false;
        }
  
        NDListener.logBCITrace(TestRunIDValue, clientMessage, "", "");
      } 
      catch (ConnectionException e) {
        NDListener.logBCIError(TestRunIDValue, "NDListener", "recieveResponseMessageFromNDCollector","Error occured while receiving response from NDC",e);
        ConnectionError err = e.getError();
        // Only a socket error ends the attempt here. Other connection errors fall through with
        // clientMessage still empty, which matches no prefix and ends in closeSocket().
        if(err.equals(ConnectionError.SOCKET_EXCEPTION)) {
          closeSocket();
          return false;
        }
      }
    }
    catch(Exception ee){
      return false;
    }
    
    // get the Response Msg----------

    
    if (clientMessage.startsWith("nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;")) {// means
                                                     // no test Run is running
      retryForDataConn = false;
      
      // When no test run is active, data connections left from earlier runs are closed. This only
      // happens if a run has happened before.
      if(numberOfTestRunsTillNow > 0)
      checkAllDataConnAndcloseIfAny();
    
      NDSettings.ndBCISettings.getNdcServers().setPolicyFromResponseMessage(clientMessage);  //this method sets the NDC retry policy for connection which is sent by NDC
      
      // If the reply names a different protocol, the whole handshake is repeated over it. The
      // outcome of that nested attempt is not used. This call still goes on to check the state of
      // the original reply.
      if( NDSettings.ndBCISettings.getNdcServers().setProtocolFromResponseMessage(clientMessage) ){ //this method also set the protocol by which it will connect to NDC for control and data connection
        startConnectionChannel(dRLoopcount);
      }
      
      // ";state=0;" in the reply means a deadlock state. The control connection is closed and the
      // result of handleDRFailedMessagefromNDC is returned, so the caller does not treat this as a
      // normal success.
      if (clientMessage.indexOf(";state=0;") != -1) { // for DeadLock Case
        closeCurrentControlConnection();
        return handleDRFailedMessagefromNDC(dRLoopcount);
      } else {
        setHeartBeatFlag(clientMessage);
        return true;
      }
    } else if (clientMessage.startsWith("nd_ctrl_msg_rep:result=Ok;status=RUNNING;")) {
                                                       
      // A running test means the data connection must be re-established as well.
      retryForDataConn = true;
      
      NDSettings.ndBCISettings.getNdcServers().setPolicyFromResponseMessage(clientMessage);
      
      if( NDSettings.ndBCISettings.getNdcServers().setProtocolFromResponseMessage(clientMessage) ){
        startConnectionChannel(dRLoopcount);
      }

      if (clientMessage.indexOf(";state=0;") != -1) { // for DeadLock Case
        closeCurrentControlConnection();
        return handleDRFailedMessagefromNDC(dRLoopcount);
      } else {
        setHeartBeatFlag(clientMessage);
        return true;
      }
    } else if (clientMessage.startsWith("nd_ctrl_msg_rep:result=Ok;")) {

      NDSettings.ndBCISettings.getNdcServers().setPolicyFromResponseMessage(clientMessage);
      
      if( NDSettings.ndBCISettings.getNdcServers().setProtocolFromResponseMessage(clientMessage) ){
        startConnectionChannel(dRLoopcount);
      }
      
      if (clientMessage.indexOf(";state=0;") != -1) { // for DeadLock Case

        closeCurrentControlConnection();
        return handleDRFailedMessagefromNDC(dRLoopcount);
        
      } else {
        setHeartBeatFlag(clientMessage);
        return true;
      }
    } 
    else if (clientMessage.startsWith("cav_saas_auth_agent_msg_rep:status=OK")){
      return parseMessageOnAuthSuccess(clientMessage);
    }
    else if (clientMessage.startsWith("cav_saas_auth_agent_msg_rep:status=ERROR")){
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "Authentication Failure,Received reply from Saas Controller"+clientMessage);
      closeCurrentControlConnection();
      return false;
    } 
    else {
      closeSocket();
      return false;
    }
  }
 }
