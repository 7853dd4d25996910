/*
 * Keeps one control connection from this agent to a collector (NDC) alive on a daemon thread and
 * serves the requests it carries. run() loops forever: while disconnected it re-reads the settings
 * file, connects over TCP, WS or WSS, and exchanges the opening request and reply. Once connected
 * it reads one line at a time, dispatches each line by its prefix, and sends heartbeats when reads
 * time out. A start_instrumentation message resets per-test state, asks only for instrumentation
 * profiles whose size or lmd changed, reads and schema-validates each XML body, and then starts
 * the data connections. Static state such as connection, statusValue and the busy flags is shared,
 * and every reply goes through sendOutput.
 */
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
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.impl.AgentConnectionFactory;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.file.NDAutoDiscoveryHandler;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.ndutils.tool.NDClientManager;
import com.dorrerio.ndutils.tool.NDHandleUploadDownload;
import com.dorrerio.ndutils.tool.NDThreadDumpProvider;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicSettings;
import com.dorrerio.ndutils.tool.NDHeapDumpProvider;
import java.util.Iterator;
import java.util.Map;

import com.dorrerio.commons.ApplicationAttributeInformation;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import java.io.FileNotFoundException;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.commons.google.gson.JsonObject;
import com.dorrerio.commons.google.gson.JsonParser;

public class Server implements Runnable {

  /**
   * Label passed as the reporting class in the error and trace log calls of this class.
   */
  private static String className = "Server";
 
  private static final boolean WRITE_IP_INTO_DISK = false;

  /**
   * When true, handleInstrumentFile writes each received profile to a numbered file through
   * dumpInstrumentProfileBCISide and parses that file instead of the in-memory text.
   * setWriteIpIntoDisk sets it, and setAllFlagAndCountVars puts it back to false at every new test
   * or abort.
   */
  private static boolean isWriteIPIntoDisk = false;

  /**
   * makeControlConnection sets this back to true after each settings read, and reloadNdsettingFile
   * sets it to false. While it is false, the next readFromConfigAndUpdateNDCHostAndNDCPort parses
   * the file even when its size and modification time match the stored ones.
   */
  private static boolean     checkNDSettingLMDSize = true;   // false -- Don't check NDSetting file LMD and Size at the time of reading from File
  /**
   * Path whose last '/' segment names the profile dump file; createMultipleInstrDumpFiles puts
   * 'InstrProf_<n>_' in front of that segment. setAllFlagAndCountVars sets it back to null at each
   * test start.
   */
  private static String filePathOfInstrProfile = null;

  /**
   * Created lazily by the first cm_init_monitor message. Stop instrumentation, start
   * instrumentation and stopAllDataConnectionsWithOutSendingAnyResponse reset its monitoring data
   * and set this reference to null, so the next cm_init_monitor fetches and initialises the
   * manager again.
   */
  static NDMonitorManager ndMonitorManager = null; // for JMX monitor
  public Socket clientSocket = null;

  //for thread to listen the message
  public Thread serverThread = null;

  static int size = -1;
  static String lmd = "NA";
  static String InstrProfileName = "NA";

  /**
   * Applies each validated profile document to the white list in setInWhiteList.
   */
  NDHelper ndhelper = new NDHelper();
  /**
   * Starts the data connections (initiateConnection), supplies the data-channel status that is
   * logged with heartbeats, and is handed to NDHelper.setArgsInProperties and BCIStat. The
   * two-argument constructor replaces it with the listener the caller passes in.
   */
  NDListener ndlistenerobj = new NDListener();
  /**
   * Passed to NDRuntimeChanges.applyAppLogRunTimeChanges when a modify message is applied.
   */
  NDSys ndsys = new NDSys();
  /**
   * Holds the value of the last field containing 'status' in a message parsed by
   * findStatusFromClientMsg, and is echoed in every instrumentation and stop reply. Only the
   * values 'running' and 'stopping' (in any case) let a stop_instrumentation message end the test.
   */
  public static String statusValue = "NA";

  /**
   * Profile count taken from the numInstrProfile field of the start message.
   * HandleAccordingToNumOfInsFiles sends a count of 1 and a count above 1 down separate paths, and
   * the count also sizes the start-time name and message arrays.
   */
  public int numberOfInstrumentedProfile = 0;
  /**
   * Set to true before the single profile is requested, so that a failure to set the read timeout
   * is reported back for that profile.
   */
  private boolean msgSendInstrumentProf;
  /**
   * Profile names from the start message, in message order. The array is sized by
   * numberOfInstrumentedProfile and filled by findInstrumentprofileNames using ipcount as the
   * write index.
   */
  private String[] InstrumentationProfiles = null;
  /**
   * Run-time profile names from a modify message, sized by runTimeNumberOfInstrumentProfiles.
   */
  private String[] RunTimeInstrumentationProfiles = null; //Instrumentation profile names received at run time
  /**
   * Per-profile strings of the form 'InstrProfile=<name>;size=<..>;lmd=<..>;', built in the same
   * order as the names. The same strings are stored as values of InstrumentProfileMessageMap and
   * compared against PreviousInstrumentProfileInfoList.
   */
  private String[] InstrumentationProfileMessages = null;
  private String[] RunTimeInstrumentationProfileMessages = null; //Run time profile messages with size and lmd

  // Map Store Current Instrumentation Profiles in form - As path : IP_Date_Time of BCI for the test
  // These will be used for Managing Collections at Run Time
  private HashMap<String, String> InstrumentProfileMessageMap = new HashMap<String, String>();
  // Map Store Run time Instrumentation Profiles in form - As path : IP_Date_Time of BCI at Run Time for the test
  // These will be used for Managing Collections at Run Time
  private HashMap<String, String> RunTimeInstrumentProfileMessageMap = new HashMap<String, String>();

  // List to Store Whether IP is currently Recieved on control connection for parsing or NOT
  // It has values in form - "firstPart_secondPart_Date_Time"
  // where firstPart = 'IP' and secondPart = "name of Instr Profile"; eg: firstPart_secondPart_IP_Date_Time
  // OR firstPart = 'mo' and secondPart = "mon-id" ; eg: firstPart_secondPart_mo_Date_Time
  static ArrayList<String> PreviousInstrumentProfileInfoList = new ArrayList<String>();

  //flag for Number of files after packing and Setting args for this test in properties
  private int countforcurIP = 0;
  /**
   * Next free index in InstrumentationProfiles. findInstrumentprofileNames increments it once per
   * name, so it must be 0 before a start message is parsed, which setAllFlagAndCountVars ensures.
   */
  private int ipcount = 0;
    //These values are used for verification for runtime ChnageCase
    private int runTimeipcount = 0;
  /**
   * Next free index in InstrumentationProfileMessages, advanced once for each profile matched with
   * its size and lmd.
   */
  private int ipmcount = 0;
  /**
   * Run-time counterpart of ipmcount. createEnvAtRunTimeForInstrumentProfiles resets it before
   * each modify message that lists profiles.
   */
  private int runTimeInstrumentProfileMessageCount = 0; //Count of run time profile messages
  /**
   * Counts calls to validateAndSendMsgForMultipleProfile; setAllFlagAndCountVars resets it per
   * test.
   */
  private int numOfcall = 0;
  private int numOfcallAtRunTime = 0;
  /**
   * True while no start-time profile has been requested. validateAndSendMsgForMultipleProfile
   * clears it when it sends a request, and handleMultipleInstrumentationProfileCase starts the
   * data connections at once only while it is still true.
   */
  private boolean sameFlag = true;

  //number of files which should be add in file packing list and set in white list
  private int NumberOfParsedAndSetInWhiteListFiles = 0;
  /**
   * Run-time counterpart of the parsed-profile count. finalHandleInstrfileForRunTimeCase compares
   * it with runTimeNumberOfInstrumentFilesTOAsk to decide whether a modify message is complete.
   */
  private int runTimeNumberOfParsedAndSetInWhiteListFiles = 0;
  /**
   * Number of start-time profiles that must be requested, computed by
   * findNumberOfInstrumentProfilesToAsk or set to 1 for a single changed profile.
   * finalHandleInstrfile waits until the parsed count equals this value.
   */
  private int NumberOfInstrumentFilesTOAsk = 0;
  /**
   * Number of run-time profiles in the current modify message that are not yet held, counted by
   * findNumberOfInstrumentProfilesToAskAtRunTime.
   */
  private int runTimeNumberOfInstrumentFilesTOAsk = 0; //Number of run time instrument profiles to ask for

  /**
   * Data connections are started only while this is true. finalHandleInstrfile clears it after
   * starting them, so later profile messages in the same test do not start them a second time.
   */
  private boolean OnceCreate = true; // flag when CONTROL commmand finished at startup then Data connections should be

  /**
   * While true, checkForIPData only reports whether a profile is known and does not add it to
   * PreviousInstrumentProfileInfoList. This lets the profiles to ask for be counted without
   * marking them as received.
   */
  private boolean CheckNumberOfFilesAskedInstrumentFilesFlag = false; //Set while counting the profiles to ask for in send_response messages
  /**
   * Value of numInstrProfile in the latest modify message; it sizes the run-time name and message
   * arrays.
   */
  static int runTimeNumberOfInstrumentProfiles = 0; //Number of instrument profiles in the modify message
                                     // created.
  private boolean RunTimeFlag = false; // flag when CONTROL commmand finished at run time then Data connections should
  /**
   * When true, the next profile applied by setInWhiteList counts toward the run-time total instead
   * of the start-time total. It is set when a run-time profile is requested and cleared when used.
   */
  private boolean RunTimeFlagForCount = false; //Set when a profile is asked for at run time.
  /**
   * Set when a start message is handled. Stop, abort (through setAllFlagAndCountVars) and
   * closeCurrentControlConnection clear it, and a modify message is refused while it is false.
   */
  public static boolean InstrumentationBusy = false;//true when we recieved all instrumentation info from HPD and start instrumentation msg from NDC.
                                                     // terminating conenction when instrument profile is not parsed
                                                     // completely

  private static int currentFileNumber = 0; // for dumping instrumentaion profile
  // Use this flag to make sure that first instr profile is set successfully in the white list manager
  private static boolean firstSend = false;
  /**
   * Name of the profile last requested. It is quoted in error replies when the end tag is absent
   * or schema validation fails.
   */
  private String instrumentationProfileName = null; // this is to show name of instrumentation profile in error msg
  /**
   * Set when a test starts without any profile to fetch, either because no profiles are used or
   * because all are already held. The data connections are then started at once.
   */
  public static boolean sameLmdNameSizeOfInstProfileFlag;

  /**
   * Bytes counted so far for the profile body being read. handleInstrFileContentPreAckCtrlMsg
   * resets it to 0 when the pre-ack for a profile arrives, and each line read adds its byte length
   * plus one for the newline.
   */
  private long receivedBytes; // Bytes recieved from control connection
  /**
   * Announced byte size of the profile body, taken from the size= field of the pre-ack.
   * handleInstrumentFile keeps reading until receivedBytes equals it.
   */
  private long currentFileSize = 0; // instr profile size recieved from met_data
  /**
   * Holds 'size=<n>;lmd=<v>' for the profile being received. removeFromPreviousInsProfileList
   * drops every known-profile entry that contains this text, so the profile is requested again the
   * next time.
   */
  private String currentReceivedProfileInfo = ""; // gives info for IP and Mon in the format - IP_Date_Time or
  
  /**
   * Reset per test by setAllFlagAndCountVars.
   */
  private long idleTimeOutCount = 0;//this flag is used to iterate for idle timeout
                                                  // mo_Date_Time
  private long idleTimeOutCountForInstrProfile = 0; // when this reaches targetInstrrofileContentTimeOut then an error
  private boolean startInstrAtRunTimeFromSameNDCFlag = false;
  private String startInstrAtRunTimeFromSameNDCMsg = "NA";
                                                    // is reported and the control connection is closed
  private boolean instrProfileParseSuccess = true; // if any exception occurs while reading instr profile content then
  /**
   * Tells if the instrument profile is valid.
   * By default it is true.
   */
  public static boolean isInstrumentProfileValid = true;
  /**
   * Value of the nsWDir field of the start message; it is set back to null at every test start.
   */
  static String WDIRValue = null;
                                                             // true -- check against LMD and Size of previously read ndsetting file ..

  public static String TestRunIDValue = "NA";
  /**
   * cavEpochDiff from the start message, given in seconds and multiplied by 1000 when parsed.
   * handleStartInstrumentationCtrlMsg then subtracts diffTimeFromNDC. The value is subtracted from
   * local milliseconds to stamp the last connection time, and it is used to compute the connection
   * duration on a v2 reroute.
   */
  public static long cavEpochDiffTime = 0;                  // store ndepochtime difference time from NDC
  /**
   * TimeStampDiff from the start message, in milliseconds. It is 0 when the message lacks the
   * field or the value cannot be parsed.
   */
  public static long diffTimeFromNDC = 0;  //time in millis
  /**
   * Base used when no cavEpochDiff is given: it is reset to 1388534400000 and then reduced by
   * diffTimeFromNDC. When cavEpochDiff is given, it becomes the adjusted cavEpochDiffTime.
   */
  public static long originalCavEpochDiffTime = 1388534400000L;

    /**
     * findStatusFromClientMsg sets this to true only when a nonzero cavEpochDiff was parsed, and
     * handleStartInstrumentationCtrlMsg sets it back to false before each parse.
     */
    public static boolean changeOriginalTime = false;             //This flag is used for deciding whether we are using offset of 2014 as original or not
  /**
   * Set to true when a test stops or the data connections are closed without a reply, and set to
   * false at the start of each test.
   */
  public static boolean stopDumpingStackTrace = false;
  /**
   * Set when the control thread is started, and cleared whenever the connection is closed or
   * aborted.
   */
  public static boolean preControlConnBusyFlag = false;
  /**
   * Set once a start_instrumentation message is accepted. While it is true,
   * findStatusFromClientMsg skips its start-only parsing, so a repeated start message does not
   * reapply those keys until a stop, abort or close clears the flag.
   */
  public static boolean controlCommunicationBusyFlag = false;
 
  /**
   * Parses and validates the file-based keywords of start and modify messages.
   */
  NDFileBasedKeywordHandler ndFileBasedKeywordHandler = new NDFileBasedKeywordHandler();
  /**
   * Set back to 0 when the instance name changes, or when a new test run ID or a collector switch
   * arrives with testIdx.
   */
  public static byte doNotDumpMetaData = 0;
  private String ndCollectorIP = "NA";
  private String ndCollectorPort = "NA";

  /**
   * Index of the next jar UID in allUIDStr to announce. It is reset to 0 after the whole list has
   * been sent and at each start message.
   */
  private int currUIDIndex = 0;
  /**
   * Number of UIDs in allUIDStr, recomputed on every call to sendJUIDMessagetoNDC.
   */
  private int numOfTargeted = 0;
  /**
   * True when the start message contains ';instrProfile=-;'. In that case no profile is parsed and
   * the data connections start at once.
   */
  private boolean noInstrumentProfileMode = false;
  /**
   * The '|'-separated jar UIDs from a send_jarContent request; each UID ends in '_<size>'.
   */
  private String allUIDStr = "NA";

  //For heap dump
  public static boolean isHeapDumpInProgress = false;
  /**
   * Numbers the default heap dump files javacore_<n>.hprof. It is incremented before use, so the
   * first default file is javacore_1.hprof.
   */
  private static int heapDumpCount = 0;
  /**
   * Text time of the latest accepted heap dump request, quoted when a new request is refused
   * because a dump is in progress.
   */
  public static String lastHeapdumpReqTime = "";
   
  //dumpOnASFile : Flag to dump data on the AS file
  public static boolean dumpOnASFile = false;
  // Instance information: TierName, ServerName and AppName, each followed by the vector separator
  public static String instanceInfo = "NA";

  /**
   * True while a test is running or starting, so data connections may be retried. A NOT_RUNNING
   * reply, a stop, a lost connection or a heartbeat miss clears it.
   */
  static boolean retryForDataConn = false;
  /**
   * Set by checkCollectorAndTakeAction after it closes the control connection for a run-time
   * start, and cleared there if any of its steps fails.
   */
  static boolean startInstrAtRunTime = false;
  /**
   * True between a successful startConnectionChannel and the next close. run() reconnects whenever
   * it finds this false.
   */
  private static boolean connectionAlive = false;
  /**
   * True when the last message named a method monitoring file other than NA. At start, a message
   * without the key clears it; at run time the flag keeps its value when the key is absent.
   */
  public static boolean methodMonitoringFileBased = false;
  public static boolean exceptionMonitoringFileBased = false;
  /**
   * Cleared at each start and set once a modify message is handled.
   */
  public static boolean isRuntimeApplied = false;
  /**
   * Count of start_instrumentation messages since the last reroute. While it is nonzero, a
   * NOT_RUNNING reply or a reroute first waits for the data connections to close.
   */
  public static int numberOfTestRunsTillNow = 0;
  /**
   * Replaced with a new dispatcher at each start message.
   */
  public static NIODataDispatcher nioDispatcherObj = new NIODataDispatcher();
  /**
   * Stream for the as_raw_data_<instanceInfo><testRunID>.txt file written by writeInASDataFile.
   */
  public static FileOutputStream outToFile = null;
  /**
   * Flowpath version from the fpVersionID field; it stays 2.0 until a start message carries that
   * field.
   */
  public static String fpgVID = "2.0";
  public static byte captrueIndependentQuery = 0;
  /**
   * True from a start message until a stop message.
   */
  public static boolean isToRedefine = false;
  /**
   * Raw value of the ndFlowpathMasks field of the start message.
   */
  public static String ndFlowpathMasks = "NA";
  // This holds status of whether internal heart beat will be sent or not
  public static boolean heartBeatFlag = false;
  /**
   * When true, the next testIdx field clears the dumped record set and metadata flag even if the
   * test run ID is unchanged.
   */
  public static boolean isNDCServerSwitched = false;
  /**
   * Test run ID in effect before the last testIdx field was applied.
   */
  public static String prevTRNum = "0";
  /**
   * Set to false before each settings file read. While it is false, a System.Property.InstanceName
   * line takes the app name from a system property.
   */
  private static boolean instanceNameFromNDConfig = false;
  /**
   * True while a run command executes. A new command without ExecuteForceFully=1 is refused while
   * it is set.
   */
  public static boolean isCommandExecutionProgress = false;
  /**
   * Command object of the latest accepted run command; killExecObject and
   * closeConnectionForcefully stop it.
   */
  public static NDExecuteScriptCommand commExecObj;
  
    // Data and Control Connections Variables.......
  public static boolean protocolConfByUser = false; //For finding that user configured protocol from ndSettings file or not
  /**
   * The single control connection. Each connectToNDCollector call replaces it, and every
   * sendOutput writes to it.
   */
  public static Connection connection;
  /**
   * Host, port, security and certificate settings of the last connection attempt.
   */
  static private ConnectionInfo conInfo;        
  public static NDListener ndListener = new NDListener();
  /**
   * Recognises and reads messages in the newer protocol format; run() rebuilds it if it is null.
   */
  public static NDMessageProtocol ndMessageProtocol = new NDMessageProtocol(ndListener);
  /**
   * Tier, server and app names, each followed by the vector separator. createVectorPrefix builds
   * it for the monitor manager.
   */
  private static String vectorPrefix = "NA"; // vectorPrefix
  /**
   * Tier ID and app ID joined by '|', with a trailing '|'.
   */
  private static String vectorPrefix_ID = "NA"; // vectorPrefix for de ID
  /**
   * Time of the last non-empty message or reconnect heartbeat. When heartbeats are off, each read
   * timeout compares it with NDSys.ndHeartBeatThreshold.
   */
  private static long heartBeatLastTimeStamp = System.currentTimeMillis();  //time to track NDC connection
  public static BCILeakyBucket bciLeakyBucket = new BCILeakyBucket();
  /**
   * Path of the settings file chosen by the last createFileInfo call.
   */
  private static String ndSettingsFileName = "";
  
  public static String getNdSettingsFileName() {
    return ndSettingsFileName;
  }

  public static void setNdSettingsFileName(String ndSettingsFileName) {
    Server.ndSettingsFileName = ndSettingsFileName;
  }
  
  /**
   * Builds both prefixes from the current NDSys names just before the monitor manager is
   * initialised, so tier, server and app must already be known. Example: tier T1, server S1 and
   * app A1 with separator '>' give 'T1>S1>A1>', and tier ID 3 with app ID 7 give '3|7|'.
   */
  public static void createVectorPrefix() {
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(TestRunIDValue, "", "", "Server : createVectorPrefix");
    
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

  /**
   * Takes the listener to use for data connections; the socket argument is not stored.
   */
  Server(Socket clientSocket, NDListener ndListener) {
    this.ndlistenerobj = ndListener;
  }

  /**
   * Runs run() on a daemon thread named NDControlConnection, so this thread does not keep the JVM
   * alive, and marks the control connection as about to be busy.
   */
  public void startControlConnecionThread() {
    this.serverThread = new Thread(this, "NDControlConnection");
    this.preControlConnBusyFlag = true;
    this.serverThread.setDaemon(true);
    this.serverThread.start();
  }

  
    
  /**
   * Records the host name, Java vendor, version and home, and the OS type in the BCI settings. It
   * marks the machine as not agentless when a process listing shows the monitoring agent process
   * the loop matches. Any failure is logged and leaves the remaining values unset.
   */
  private void updateMachineInfo() {
    try {
      String hostName = "";
      String javaVersion = null;
      String javaHome = null;
      String jvmType = null;
      String machineType = null;
      String isAgentLess = "Y";

      // The local host lookup can fail when name resolution is broken; the output of the hostname
      // command is then used instead.
      try {
          hostName = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
          hostName = NDSysEx.getCommandOutput("hostname");   //fall back to the "hostname" command
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCIError("", className, "updateMachineInfo", "inside catch of updateMachineInfo for setting hostName", e);
      }
      
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "From updatemachineInfo hostName is : "+hostName);
      
      jvmType = System.getProperty("java.vendor");

      javaHome = System.getenv("JAVA_HOME");
      
      javaVersion = System.getProperty("java.version");
      
      // Linux becomes 'LinuxEx' and SunOS (in any case) becomes 'Solaris'; any other OS name is
      // stored as reported.
      machineType = System.getProperty("os.name");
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
      
      // Runs through /bin/sh so that the pipe into grep works. Where the shell cannot be started,
      // exec throws and the outer catch logs the error.
      String cmonCommand[] = {"/bin/sh", "-c", "ps -ef |grep cmon"}; 
      Process  process = Runtime.getRuntime().exec(cmonCommand);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      // The agentless value is written only when a match is found; the default 'Y' is not stored
      // here, so the settings keep their earlier value otherwise.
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
    
  

  /**
   * Blocks until a control connection succeeds. Each attempt re-reads the settings file, refreshes
   * the server list and runs the connect, request and reply sequence. On success it records the
   * time, instance info, file size and lmd, and destination. A failed attempt sleeps for the retry
   * policy's interval, and an exception inside an attempt is swallowed so the loop tries again.
   */
  private void makeControlConnection() {
    try {
      while (true) {
        try {
          readFromConfigAndUpdateNDCHostAndNDCPort(createFileInfo());
          // Turned back on so that later reads skip an unchanged file; reloadNdsettingFile turns
          // it off to force one full re-read.
          checkNDSettingLMDSize = true;
          NDSettings.ndBCISettings.getNdcServers().updateNDCServerSettings();
          if (startConnectionChannel(0)) {
            connectionAlive = true;
            heartBeatLastTimeStamp = System.currentTimeMillis();
            updateInstanceInfo();
            // Stores the settings file's size and lmd after the connection succeeds, so the next
            // reconnect skips parsing the file if it has not changed.
            updateLMDSize(createFileInfo());
            NDSettings.ndBCISettings.getNdcServers().makeConnectionSuccess();
            // Connection time in the collector's epoch: cavEpochDiffTime is subtracted from the
            // local time in milliseconds.
            NDSettings.ndBCISettings.setLastConnectionTimeStamp(System.currentTimeMillis() - cavEpochDiffTime);
            String connectionDestination = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost() + ":" + NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getPort();
            NDSettings.ndBCISettings.setDestination(connectionDestination);
            NDListener.logBCITrace(TestRunIDValue, "", "", "Control Connection Establishment and Initial Message Communnication with updating LMD and Size completed successfully. Current Connected Client : " + connection.toString() + " current LMD: " + convertToDate(NDSettings.ndBCISettings.getLastModifiedDate()) + " (" + convertToDate2(NDSettings.ndBCISettings.getLastModifiedDate()) + "), current Size : " + NDSettings.ndBCISettings.getPrevEditedSize() + " bytes.");
            // A SaaS controller only authenticates. Its reply has already put the real collector's
            // host and port into the settings, so the server list is rebuilt with that collector
            // alone and the SaaS connection is closed. The loop still ends here, and run()
            // reconnects to the collector because the close leaves connectionAlive false.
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
            // Reports the failed attempt to the server list before sleeping for the policy's retry
            // interval.
            NDSettings.ndBCISettings.getNdcServers().connectionRetryFailed();
            NDListener.logBCITrace(TestRunIDValue, "", "", "Control Connection  is trying---");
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
  
  /**
   * Splits the configured SaaS URL at ':' into host and port, using port 443 when no port is
   * given. Example: 'hostA:8443' gives host hostA and port 8443, and 'hostA' gives port 443. A
   * null or blank URL changes nothing, and errors are logged only when error logging is on.
   */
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
    // The heartbeat counters are locals, so they survive reconnects within this loop but start
    // from 0 each time the thread starts.
    String clientMsg = " ";
    int heartBeatCount = 0;
    int hrMissCount = 0;
    boolean isHeartBeatSent = false;
    int hbFrequencyIntervalMins = 0;
    int hbTimoutCountInMin = 0;
        
    // Machine info is gathered once per thread start, before the first connection.
    updateMachineInfo();
        
    // Rebuilds the message protocol reader when it is null, so that the new-protocol checks in the
    // dispatcher have an object to use.
    if(null == ndMessageProtocol){
      NDListener ndListener = new NDListener();
      ndMessageProtocol = new NDMessageProtocol(ndListener);
    }
    
    // In SaaS mode the controller's host and port come from the SaaS URL before the first
    // connection.
    if(NDSettings.ndBCISettings.getNdcServers().isSaasMode())
      setSaasControllerHostAndPort();

    
    // Each pass either reconnects (sleeping first) or reads one line. Any exception marks the
    // connection dead and closes it, so the next pass reconnects.
    do { //while loop for checking control connection---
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
          // With no connection or thread, the state is torn down here. The timeout call below then
          // fails, and the outer catch ends this pass so that the next pass reconnects.
          if((null == connection) || (null == serverThread)){
            closeCurrentControlConnection();
          }

          // The 60-second read timeout is the heartbeat clock. Each timed-out read is one tick of
          // hbFrequencyIntervalMins and hbTimoutCountInMin, so heartbeat intervals and timeouts
          // are counted in minutes.
          connection.setConnectionTimeOut(60000);
          clientMsg = connection.readResponseLine();
        }
        catch (ConnectionException se) {
          clientMsg = null;
          // A socket error closes the connection. A timeout closes it only when heartbeats are off
          // and nothing has arrived for longer than the threshold. In every error case clientMsg
          // is null, so the heartbeat logic below runs.
          ConnectionError err = se.getError();
          if(err.equals(ConnectionError.SOCKET_EXCEPTION))
            closeCurrentControlConnection();
          else if(err.equals(ConnectionError.SOCKET_TIME_OUT))
            handleSockeTimeOutExceptionCase(true);
        }
        
        
        // A handler may have dropped the connection; clearing retryForDataConn stops
        // data-connection retries until a new reply allows them again.
        if(null == connection){
          retryForDataConn = false;
          closeCurrentControlConnection();
        }
        
        // A received line is dispatched and resets the miss count. The heartbeat send timing and
        // the wait for a reply to the last heartbeat are not reset.
        if (clientMsg != null) { // Time to read messages available in the
                                 // channel---
          handleReadBytesCase(clientMsg);
          hrMissCount = 0;
        } else {
          //Nothing was read within the timeout, handle the heart beat
            if (heartBeatFlag) {
              // After a heartbeat is sent, each further timeout waits one more minute, and only
              // when getHeartBeatTimeOut minutes pass without a line is a miss counted. The
              // continue skips sending a new heartbeat while waiting. Example: with timeout 3,
              // ticks 1 and 2 continue and tick 3 adds a miss.
              if (isHeartBeatSent) {
                hbTimoutCountInMin++;
                if (hbTimoutCountInMin < NDSettings.ndBCISettings.getHeartBeatTimeOut()) continue;
                if(NDSys.getBCITrace() > 2){
                  NDListener.logBCITrace(TestRunIDValue, "", "", "mismatchcount increase");
                }
                hrMissCount++;
              }

              isHeartBeatSent = false;
              // Reaching the configured miss count treats the collector as gone. The connection is
              // closed, and run() reconnects on its next pass.
              if (hrMissCount >= NDSettings.ndBCISettings.getHeartBeatMissCount()) {
                retryForDataConn = false;  //setting it to false because hbCount expiring it means we lost connection and we need to make a new connection again
                closeCurrentControlConnection();
              }

              //Making the int upper bound to not overflow.
              if (heartBeatCount >= Integer.MAX_VALUE)
                heartBeatCount = 0;

              // A heartbeat goes out on every getHeartBeatInterval-th idle minute. Example:
              // interval 5 sends on idle ticks 5, 10 and 15, each with the next sequence number.
              // heartBeatFlag is only set when the interval is positive, so the modulo does not
              // divide by zero.
              hbFrequencyIntervalMins++;
              if (hbFrequencyIntervalMins % NDSettings.ndBCISettings.getHeartBeatInterval() == 0) {
                heartBeatCount++;
                sendNDDataHeartBeatToNDCollector(heartBeatCount);
                isHeartBeatSent = true;
                hbTimoutCountInMin = 0;
              }

              // Wraps the tick count back to 0 before it can overflow.
              if (hbFrequencyIntervalMins == Integer.MAX_VALUE)
                hbFrequencyIntervalMins = 0;
            }
        }
      } catch (Exception e) {
        connectionAlive = false;
        closeCurrentControlConnection();
      }
    } while (true);
  }

   /**
    * Protocol names a server entry can carry. connectToNDCollector matches them ignoring case: TCP
    * maps to a plain socket, WS to an unsecured WebSocket and WSS to a secured one.
    */
   enum NDCProtocol{
    /*
     * Web Socket
     */
    WS,
    /*
     * Web Socket Secure
     */
    WSS,
    /*
     * TCP
     */
    TCP
  } 
 /**
  * Sends the heartbeat message numbered heartBeatCount on the control connection. sendOutput
  * catches and logs write failures itself, so the catch here handles other failures, such as in
  * building the message, by closing the socket and returning false.
  */
 private boolean sendNDDataHeartBeatToNDCollector(int heartBeatCount) {
    try {
      
      sendOutput(NDSettings.ndBCISettings.getControlConnectionHeartBeatMessage(heartBeatCount));
      
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(TestRunIDValue, "", NDSettings.ndBCISettings.getControlConnectionHeartBeatMessage(heartBeatCount), "");
      return true;
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "NDListener", "sendNDDataHeartBeatToNDCollector","Error occured in sending heart beat.", e);
          
      closeSocket();
      return false;
    }
      
  }
  

  /**
   * Makes one connection attempt: connect, send the request message, then read and act on the
   * reply. It returns true only when the reply is accepted. DRLoopcount is 0 on the first call and
   * 1 on the retry after a failed-state reply, which limits that retry to once.
   */
  private boolean startConnectionChannel(int DRLoopcount) {
    try {
      if(connectToNDCollector() == Constants.FAIL)
        return false;
        
      if (!sendNDDataMsgToNDCollector())
        return false;
 
      return recieveResponseMessageFromNDCollector(DRLoopcount);
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Reads the collector's one-line reply with a 60-second timeout and sorts it by prefix. OK
   * replies update the retry policy and protocol; a failed-state reply is handled by
   * handleDRFailedMessagefromNDC, and any other OK reply configures heartbeats and returns true.
   * SaaS auth replies store the collector's address or close the connection, and anything else
   * closes the socket and returns false.
   */
  private boolean recieveResponseMessageFromNDCollector(int dRLoopcount) {
    String clientMessage = "";
    
    try{
      try {
        connection.setConnectionTimeOut(60000);
        clientMessage = connection.readResponseLine();
        
        // A null line means the collector sent nothing before the stream ended, and the attempt
        // fails.
        if (clientMessage == null) {
          //no data received from NDCollector
          return false;
        }
  
        NDListener.logBCITrace(TestRunIDValue, clientMessage, "", "");
      } 
      catch (ConnectionException e) {
        NDListener.logBCIError(TestRunIDValue, "NDListener", "recieveResponseMessageFromNDCollector","Error occured while receiving response from NDC",e);
        ConnectionError err = e.getError();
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
      
      // NOT_RUNNING means no test is active. If this agent has run tests since the last reroute,
      // it first waits for any open data, auto-sensor and app-log connections to close.
      if(numberOfTestRunsTillNow > 0)
      checkAllDataConnAndcloseIfAny();
    
      // Takes the collector's retry policy for later reconnects from the reply.
      NDSettings.ndBCISettings.getNdcServers().setPolicyFromResponseMessage(clientMessage);  //this method sets the NDC retry policy for connection which is sent by NDC
      
      // setProtocolFromResponseMessage returns true when the reply asks for another protocol, and
      // a new channel is then opened with it. Its result is not used, and the handling below still
      // runs on this reply.
      if( NDSettings.ndBCISettings.getNdcServers().setProtocolFromResponseMessage(clientMessage) ){ //this method also set the protocol by which it will connect to NDC for control and data connection
        startConnectionChannel(dRLoopcount);
      }
      
      // ';state=0;' is handled as a failed server state: the connection closes, and only on the
      // first pass is the next server tried.
      if (clientMessage.indexOf(";state=0;") != -1) { // for DeadLock Case
        closeCurrentControlConnection();
        return handleDRFailedMessagefromNDC(dRLoopcount);
      } else {
        setHeartBeatFlag(clientMessage);
        return true;
      }
    } else if (clientMessage.startsWith("nd_ctrl_msg_rep:result=Ok;status=RUNNING;")) {
                                                       
      // RUNNING means a test is already active, so data connections may be retried.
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

      // Any other OK reply gets the same policy, protocol and state handling, and leaves the
      // data-connection retry flag as it was.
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
      // Successful SaaS authentication returns true only when the reply's host, port and token
      // fields parse.
      return parseMessageOnAuthSuccess(clientMessage);
    }
    else if (clientMessage.startsWith("cav_saas_auth_agent_msg_rep:status=ERROR")){
      // A rejected authentication closes the connection, and makeControlConnection then retries
      // after its interval.
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "Authentication Failure,Received reply from Saas Controller"+clientMessage);
      closeCurrentControlConnection();
      return false;
    } 
    else {
      // An unknown reply, or one left empty by a read error, ends the attempt.
      closeSocket();
      return false;
    }
  }
 

  /**
   * This Function handles Saas Reply, it parses it on the separators, and sets values accordlingly
   * Format of Message : host=$NDC_HOST;port=$NDC_PORT;authtoken=$AUTH_TOKEN
   * @param recMsg Incoming message from first request after authentication
   * @return returns "true" if parsing is successful, if parsing fails returns "false"
   * 
   */
  public boolean parseMessageOnAuthSuccess(String recMsg)
  {
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(TestRunIDValue,"","", "Inside parseMessageOnAuthSuccess Message: "+recMsg);    
    // Rejects replies with an empty or NA host or port before anything is stored. A reply that
    // lacks the host or port key entirely is not rejected here. Example: 'host=;port=8080' fails
    // at this point.
    if(recMsg.contains("host=;") || recMsg.contains("host=NA;") || recMsg.contains("port=;") || recMsg.contains("port=NA;"))
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, className, "parseMessageOnAuthSuccess", "Host or port was not present in reply from Saas Controller");
      return false;
    }
    String[] allFields;
    try
    {
      // Each ';' field is matched by prefix. Example: 'host=h1;port=7891;authtoken=abc' sets host
      // h1, port 7891 and token abc. A non-numeric port throws, and the catch returns false.
      allFields = recMsg.split(";");
      for(String keyVal: allFields)
      {
        if("".equals(keyVal) || null == keyVal)
          continue;
        if(keyVal.startsWith("host="))
        {
          String[] fields = keyVal.split("=");
          if(fields!=null)
          {
          String value = fields[1];
          NDSettings.ndBCISettings.setNDCHost(value);
          }
        }
        else if(keyVal.startsWith("port="))
        {
          String[] fields = keyVal.split("=");
          if(fields!=null)
          {
          String value = fields[1];
          NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(value));
          }
        }
        else if(keyVal.startsWith("authtoken="))
        {
          // The token is cut after its first 10 characters ('authtoken=') instead of being split
          // at '=', so a token that contains '=' is kept whole.
          String authToken = keyVal.substring(10,keyVal.length());
          if(null != authToken && !authToken.isEmpty())
            NDSettings.ndBCISettings.setAuthToken(authToken);
        }
      }
      // The auth token itself is never written to the trace log
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue,"","", "Parsing of Saas Reply Successful, NDC Host: " + NDSettings.ndBCISettings.getNDCHost() + ", NDC Port: " + NDSettings.ndBCISettings.getNDCPort()+ ", Auth Token: " + (NDSettings.ndBCISettings.getAuthToken() != null ? "<hidden>" : "null"));
      return true;
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, className, "parseMessageOnAuthSuccess", "Exception occured while parsing reply from Saas Controller");
      return false;
    }   
  }

  /**
   * This function sets flag for heart beating, it only allows heart beat if heart beat interval is non-zero
   * @param clientMessage is Information message sent by Agents, we check it if it contains ";state="
   */
  private void setHeartBeatFlag(String clientMessage)
  {
    // Heartbeats start only when the reply carries a ';state=' field and the configured interval
    // is positive. A reply without the field turns them off, and read timeouts then fall back to
    // the threshold check in handleSockeTimeOutExceptionCase.
    if(clientMessage.contains(";state=") && NDSettings.ndBCISettings.getHeartBeatInterval() > 0)
      heartBeatFlag = true;
    else
      heartBeatFlag = false;      
  }

  /**
   * This function checks if it is 1st loop, if it is then it retries the connection channel.
   * @param dRLoopcount is loop count for connection
   * @return result of the retried connection on 1st loop, else false
   */
  private boolean handleDRFailedMessagefromNDC(int dRLoopcount)
  {
    // On a retry pass (dRLoopcount not 0) it reports the failed state to the server list and ends
    // the attempt with false. On the first pass it asks the list for another server and, if the
    // list agrees, starts a new channel with the count at 1, so a second failed-state reply is not
    // retried.
    if(dRLoopcount != 0) {
      NDSettings.ndBCISettings.getNdcServers().handleDRFailedMessageFromNDC();
      NDSettings.ndBCISettings.getNdcServers().makeConnectionSuccess();
      return false;
    }
    // This section is getting executed for 1st Loop
    dRLoopcount++;
    if (NDSettings.ndBCISettings.getNdcServers().handleDRFailedMessageFromNDC())
      return startConnectionChannel(dRLoopcount);
    return false;
  }

  /**
   * Update instanceInfo with Tier Name, AppServer Name and App Name
   */
  public static void updateInstanceInfo(){
    // Example: tier T1, server S1 and app A1 with separator '>' give 'T1>S1>A1>'. It runs after
    // each successful connection, and the result is also part of the AS dump file name.
    instanceInfo = NDSettings.ndBCISettings.getTierName() + NDSettings.ndVectorSeperator + NDSettings.ndBCISettings.getAppServerName() + NDSettings.ndVectorSeperator  +
                   NDSettings.ndBCISettings.getAppName() + NDSettings.ndVectorSeperator;
  }


  private boolean updateLMDSize(String[] ndSetting)
  {
    // Stores the settings file's current size and lmd, so that the next
    // readFromConfigAndUpdateNDCHostAndNDCPort skips the file if it has not changed. It returns
    // false only for a null path or an exception; a file that does not exist returns true without
    // storing anything.
    String absfileName = ndSetting[0];   
    try {
    if(null == absfileName)
    {
       NDListener.logBCITrace(TestRunIDValue,"","","Unable to calculate targeted path so returning.");
       return false;
    }

    File raf = new File(absfileName);
    if (raf.exists() == false) {
      NDListener.logBCITrace(TestRunIDValue,"","", "ERROR : ndsettings file not exists in expected path. So returning with out updating LMD and Size of file : "+ absfileName);
      return true;
    }
    //calculate length of file
    long curFileLength = raf.length();

    //calculate LMD
    long lastModifiedTime = raf.lastModified();

    //compare LMD and size with previous
    if((curFileLength == NDSettings.ndBCISettings.getPrevEditedSize()) && (lastModifiedTime == NDSettings.ndBCISettings.getLastModifiedDate()))
    {
      NDListener.logBCITrace(TestRunIDValue,"","", "INFO: Current file : "+ absfileName +" is having same LMD and Size,so no need to update LMD and Size any more. Size : " + curFileLength + " bytes. previousFileSize : " + NDSettings.ndBCISettings.getPrevEditedSize() + " bytes. curFileModificationTime -> " + convertToDate(lastModifiedTime) + " (" + convertToDate2(lastModifiedTime)+ ")" + " and previousModificationTime -> " + convertToDate(NDSettings.ndBCISettings.getLastModifiedDate()) + " (" + convertToDate2(lastModifiedTime) + ").");
     return true;
    }

    NDSettings.ndBCISettings.setLastModifiedDate(lastModifiedTime);
    NDSettings.ndBCISettings.setPrevEditedSize(curFileLength);
    return true;
    }
    catch(Exception e)
    { 
      return false; 
    }
  }

  public static String[] createFileInfo()
  {
    // Slot 0 is the file path and slot 1 the mode. '1' is the default mode for ndsettings files,
    // '0' marks the shared default file reached from port mode, and '2' marks cmon.env.
    String[] currFileInfo = {"", "1"};
    String currFile = currFileInfo[0];
    String childFile = "0";

    try
    {
      //case 1 : if isinstanceAtStartUp is true, use the instance specific file and exit
      if(NDControlConnModel.isinstanceAtStartUp == true)
      {
        // Instance mode does not check that the file exists. Example: with the tier and server
        // flags set, tier T1, server S1 and app A1 give <NDHome>/config/ndsettings_T1_S1_A1.conf.
        currFile = NDSys.getNDHome() + "/config/ndsettings_";
        if(NDControlConnModel.isTierAtStartUp == true)
        {
          currFile = currFile + NDSettings.ndBCISettings.getTierName() + "_";
        }
        if((NDControlConnModel.isServerAtStartUp == true) )
        {
          currFile = currFile + NDSettings.ndBCISettings.getAppServerName() + "_";
        }
        currFile = currFile + NDSettings.ndBCISettings.getAppName() + ".conf"; 
        currFileInfo[0] = currFile;
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Instance mode. Targeting file: " + currFile + " to establish control connection with New NDCollector.");
        //Set the file name
        setNdSettingsFileName(currFile);
        return currFileInfo;
      }
      //case 2: if isndlPortAtStartUp is true
      if(NDControlConnModel.isndlPortAtStartUp == true)
      {
        //check for ndsettings_<port>
        currFile = NDSys.getNDHome() + "/config/ndsettings_" + NDSettings.ndBCISettings.getBCIPort() + ".conf";
        // Port mode tries ndsettings_<port>.conf first, then the default ndsettings.conf, then
        // cmon.env.
        currFileInfo[0]=currFile;
        File f = new File(currFile);
        if (!f.exists()) { //if it does not exist
          //change to default ndsetting.conf
          currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
          currFileInfo[0]=currFile;
          // Mode '0' for the shared default file, unlike '1' for the port file, keeps
          // parseAndUpdateInNDSettings from rewriting ndsettings.conf in port mode.
          childFile = "0";
          currFileInfo[1]=childFile;
          f = new File(currFile);
          if (!f.exists()) {
            currFile = NDSys.getCmonWorkPath() + File.separator + "sys" + File.separator + "cmon.env";
            currFileInfo[0]=currFile;
            // With cmon.env the ndcHost, ndcPort, instance and server keys are ignored by
            // parseAndUpdateInMemory.
            childFile = "2"; //mode for cmon.env
            currFileInfo[1]=childFile; 
            //in SaaS mode without cmon.env, fall back to the default ndsettings.conf
            File file = new File(currFile);
            // In SaaS mode, when neither file exists, createFileInfoForSaaS creates the default
            // ndsettings.conf (f still points at that path) with a placeholder comment, so later
            // reads find a file to check.
            if(!file.exists() && NDSettings.ndBCISettings.getNdcServers().isSaasMode())
            {
                currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
                currFileInfo[0] = currFile;
                currFileInfo[1] = "0";
                //Set the file name
                setNdSettingsFileName(currFile);
              return createFileInfoForSaaS(currFileInfo,f);
            }
            
            NDListener.logBCITrace(TestRunIDValue,"","","default ndsetting.conf File does not exist, so using cmon.env file");
            NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
          } else {
            NDListener.logBCITrace(TestRunIDValue,"","","ndlPort File does not exist, so using default ndsetting.conf");
            NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
          }
        } else {
          NDListener.logBCITrace(TestRunIDValue,"","","File exist using - " + currFile);
          NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with NDLPort mode. Targeting file: " + currFile + " to establish control connection with New NDCollector.");
          setNdSettingsFileName(currFile);
          return currFileInfo;
        }
        //Set the file name
        setNdSettingsFileName(currFile);
        return currFileInfo;
      }
      else {
        // Outside instance and port modes the default ndsettings.conf is used, with cmon.env as
        // the fallback; the default file keeps mode '1'.
        currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
        currFileInfo[0]=currFile;
        File f = new File(currFile);
      if (f.exists()) { //if default file exist
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
         //Set the file name
        setNdSettingsFileName(currFile);
        return currFileInfo;
      } else { //if it does not exist try cmon.env
        currFile = NDSys.getCmonWorkPath() + File.separator + "sys" + File.separator + "cmon.env";
        currFileInfo[0]=currFile;
        childFile = "2"; //mode for cmon.env
        currFileInfo[1]=childFile;
        //in SaaS mode without cmon.env, fall back to the default ndsettings.conf
        File file = new File(currFile);
        if(!file.exists() && NDSettings.ndBCISettings.getNdcServers().isSaasMode())
        {
            currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
            currFileInfo[0] = currFile;
            currFileInfo[1] = "0";
            //Set the file name
            setNdSettingsFileName(currFile);
          return createFileInfoForSaaS(currFileInfo,f);
        }
        NDListener.logBCITrace(TestRunIDValue,"","","default ndsetting.conf File does not exist, so using cmon.env file");
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
      }
     //Set the file name
      setNdSettingsFileName(currFile);
      return currFileInfo;
      }
    } catch(Exception e)
    {
      NDListener.logBCITrace(TestRunIDValue,"","","ERROR: BCIAgent is unable to target any file for getting and updating configuration informations for control connection.");
      // A null result makes the caller's index access throw, which makeControlConnection catches
      // before it retries.
      return null;
    }
  } 
 
  // This function will be called if BCI is in SaaS mode, and we use default file placed in NDHome/config, in case it does not exist, this file 
  // wil be created, falling back to the temp directory if creation fails
  public static String[] createFileInfoForSaaS(String[] currFileInfo,File file)
  {
    // Writes a one-line comment file at the given path so that the SaaS-mode read finds an
    // existing file; the parsers skip the comment line. If that fails, it uses ndsettings.conf
    // under java.io.tmpdir, reusing it if present and otherwise creating it. It returns the array
    // with the path updated, or null when the temporary file cannot be written either.
    String currFile = currFileInfo[0];
    String fileContent = "#Empty File created for handling SaaS Mode";
    try
    {
      file.createNewFile(); 
      FileWriter writer = new FileWriter(file);
      writer.write(fileContent);
      writer.flush();
      writer.close();
      NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
      return currFileInfo;
    }
    catch(Exception e)
    {
      NDListener.logBCITrace(TestRunIDValue,"","","Exception occured while creating default ndsetting.conf,Now going to create in temp directory.");
      //If default file creation fails, try to create in tempdirectory
      currFile = System.getProperty("java.io.tmpdir") + File.separator + "ndsettings.conf";
      currFileInfo[0] = currFile;
      file = new File(currFile);
      //return file if already existing
      if(file.exists())
      {
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
        return currFileInfo;
      }
      //else create the file
      try
      {
        file.createNewFile();
        FileWriter writer = new FileWriter(file);
        writer.write(fileContent);
        writer.flush();
        writer.close();
      }
      catch(IOException e1)
      {
        NDListener.logBCITrace(TestRunIDValue,"","","ERROR: BCIAgent is unable to target any file for getting and updating configuration informations for control connection.");
        return null;
      }
    }
    NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
    return currFileInfo;
  }


  //Function to read BCI trace file max size and backup count from the given config file.
  public static boolean readFromConfigAndUpdateBCITraceSizeAndCount(String absfileName)
  {
    // Reads bciTraceMaxSize and bciTraceFileCount from the given file into NDSys. It returns false
    // for a null path, a missing or empty file, or a read error, and true after all lines are
    // read.
    try
    {
      if(null == absfileName)
      {
        return false;
      }

      File raf = new File(absfileName);
    if (raf.exists() == false) {
        return false;
    }

      BufferedReader input = new BufferedReader( new FileReader(raf));
      try{
        // The empty check sits inside the try, so the finally still closes the reader on this
        // early return.
        if(raf.length() == 0)
          return false;


         String currLine = null;
         while ((currLine = input.readLine()) != null) 
         {
          // Comment lines, blank lines and lines without '=' are skipped.
          if(!currLine.startsWith("#") && !"".equals(currLine) && currLine.indexOf('=') != -1)
            parseAndUpdateSizeInMemory(currLine);
         }
      }
      finally
      {
        input.close();
      }
      return true;
    }   
    catch(Exception e) {   return false;  }
  }


  /**
   * Parse name=value String line and update BCI trace file max size or backup count in memory
   */
  private static void parseAndUpdateSizeInMemory(String currString)
  {
    try
    {
      // Only the text between the first and second '=' is used. Example:
      // 'bciTraceMaxSize=10485760' sets 10485760 bytes. A non-numeric value throws, and the
      // exception is ignored, so the previous setting stays.
      String[] all  = currString.split("=");
      String key = all[0].toString();
      String value = all[1].toString();
      if(key.equals("bciTraceMaxSize")) //Max Size in Bytes
      {
        NDSys.setBCITraceFileSize(Integer.parseInt(value));
        System.out.println("ND-INFO:- BCI Debug and Error Log file Max Size is updated to "+value+" bytes.");
      }   
      else if(key.equals("bciTraceFileCount"))
      {
        NDSys.setBCITraceFileCount(Integer.parseInt(value));
        System.out.println("ND-INFO:- BCI Debug and Error Log files Max Backup counts are updated to "+value+".");
      }
    }   
    catch(Exception e) {}
  }

  /**
   * Read NDC host and NDC Port from ndsettings.conf/cmon.env file, and store that value in BCISettings class
   * @param ndSetting is array containing absolute path of targeted File and mode for e.g "0" for ndsetting_parent/child and "2" for cmon.env
   */
  public static boolean readFromConfigAndUpdateNDCHostAndNDCPort(String[] ndSetting)
  {
    // Re-reads the settings file only when its size or lmd changed, or when checkNDSettingLMDSize
    // is off. It clears the server list and rebuilds it from the lines. Afterwards, SaaS mode
    // replaces the list with the SaaS controller, and cluster mode adds back the stored actual
    // server. It returns false only for a null path or an empty file, and true otherwise,
    // including when the file does not exist.
    String absfileName     = ndSetting[0];
    String fileMode    = ndSetting[1];

    try
    {
      if(null == absfileName)
      {
        NDListener.logBCITrace(TestRunIDValue,"","","ERROR: Unable to calculate targeted path so returning back ...");
        return false;
      }

      File raf = new File(absfileName);
      if (raf.exists() == false) {
        NDListener.logBCITrace(TestRunIDValue,"","","Expected ndsettingsfile not exists in expected path :" + absfileName + ". So returning back.");
        return true;
      }

      //calculate length of file
      long curFileLength = raf.length();
      
      //calculate LMD
      long lastModifiedTime = raf.lastModified();

      //compare LMD and size with previous
      if(checkNDSettingLMDSize && (curFileLength == NDSettings.ndBCISettings.getPrevEditedSize()) && (lastModifiedTime == NDSettings.ndBCISettings.getLastModifiedDate()))
      {
        NDListener.logBCITrace(TestRunIDValue,"","", "INFO: Current file : "+ absfileName +" is having same LMD and Size,so no need to process any more ... curFilelength= " + curFileLength + " bytes. previousFilelength = " + NDSettings.ndBCISettings.getPrevEditedSize() + " bytes. curFileModificationTime -> " + convertToDate(lastModifiedTime) + " (" + convertToDate2(lastModifiedTime)+ ")"  +" and previousModificationTime -> " + convertToDate(NDSettings.ndBCISettings.getLastModifiedDate()) + " (" + convertToDate2(lastModifiedTime) + ").");
        return true;
      }

      // The new size and lmd are stored before parsing. Both catch blocks set them to 0, so a
      // failed read is repeated in full on the next call.
      NDSettings.ndBCISettings.setLastModifiedDate(lastModifiedTime);
      NDSettings.ndBCISettings.setPrevEditedSize(curFileLength);

      BufferedReader input = new BufferedReader( new FileReader(raf));
      try {
         // An empty file counts as changed but is not parsed, so the previous server list stays in
         // place; the finally still closes the reader.
         if(raf.length() == 0)
         {
          NDListener.logBCITrace(TestRunIDValue,"","","readFromConfigAndUpdateNDCHostAndNDCPort File '"+absfileName+"' is empty, so ignoring ...");
          return false;
         }

         String currLine = null;
         /* clear previously loaded NDC servers before re-reading the file */
         NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings();

         // Reset before the lines are parsed; while it is false, a System.Property.InstanceName
         // line sets the app name.
         instanceNameFromNDConfig = false;
             
         // Comment lines, blank lines and lines without '=' are skipped, and every other line goes
         // to parseAndUpdateInMemory with the file mode.
         while ((currLine = input.readLine()) != null)
         {
          if(!currLine.startsWith("#") && !"".equals(currLine) && currLine.indexOf('=') != -1)
            parseAndUpdateInMemory(currLine, fileMode);
         }
         // In case of SaaS Mode, we will use SaaS Controller Host/Port
         if(NDSettings.ndBCISettings.getNdcServers().isSaasMode()){
           NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings(); // Need to empty so that in case of refresh controller host ports dont replace old ones but replace all
           setSaasControllerHostAndPort();
           // The controller is added with the SaaS flag set. WSS becomes the protocol unless an
           // NDC_COMM_PROTOCOL line has already been read.
           NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getSaasControllerHost(), NDSettings.ndBCISettings.getSaasControllerPort(), true, true, ""); // Last true in isSaasMode
           if(!protocolConfByUser)
             NDSettings.ndBCISettings.setNdcCommProtocol("WSS");
         }
         // In cluster mode the actual host and port kept from a reroute are added back as a
         // non-primary server after the list is rebuilt. handleActualServerInClusterMode first
         // trims the list when it holds more than one server.
         if(NDSettings.ndBCISettings.getNdcServers().isClusterMode() && (!NDSettings.ndBCISettings.getActualHost().equals("") && !NDSettings.ndBCISettings.getActualPort().equals("")))
         {
           handleActualServerInClusterMode(NDSettings.ndBCISettings.getActualHost(),NDSettings.ndBCISettings.getActualPort());
           NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getActualHost(), NDSettings.ndBCISettings.getActualPort(), false);
         }
         // Runs once after all servers are added, so every server gets its protocol list.
         NDSettings.ndBCISettings.getNdcServers().setAgentProtocolListForEachServer();
      }
      catch(Exception ex)
      {
        NDListener.logBCIError(TestRunIDValue,"Server", "readFromConfigAndUpdateNDCHostAndNDCPort", "Exception in updating in memory readFromConfigAndUpdateNDCHostAndNDCPort", ex);
        NDListener.logBCITrace(TestRunIDValue,"","","WARNING: unable to read ndsetting file, please validate file permissions");
        NDSettings.ndBCISettings.setPrevEditedSize(0);
        NDSettings.ndBCISettings.setLastModifiedDate(0);
      }
      finally
      {
        input.close();
      }
    }
    catch(Exception e) 
    {    
      NDListener.logBCIError(TestRunIDValue,"Server", "in readFromConfigAndUpdateNDCHostAndNDCPort", "Exception in reading  ndsettings file", e);
      NDListener.logBCITrace(TestRunIDValue,"","","WARNING: unable to read ndsetting file, please validate file permissions");
      NDSettings.ndBCISettings.setPrevEditedSize(0);
      NDSettings.ndBCISettings.setLastModifiedDate(0);   
    }

    return true;
  } 


  
  /**
   * Formats in the JVM default time zone, day first; for example 0 gives 01/01/1970 00:00:00 in
   * UTC. A new SimpleDateFormat is made for each call because the class is not thread-safe.
   */
  private static String convertToDate(long time){
    Date currentDate = new Date(time);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    return(df.format(currentDate));
  }
  
  /**
   * Date.toString form, logged beside the day-first form.
   */
  private static String convertToDate2(long time){
    Date currentDate = new Date(time);
    return(currentDate.toString());
  }
  
  /**
   * Applies one key=value settings line and returns true once the line has a value. Lines not
   * taken by a branch that sets flag are kept as raw content through setNdSettingFileContent. This
   * covers unknown keys, NDC_CONNECTION_RETRY_INTERVAL, and, in mode '2', the ndcHost, ndcPort,
   * instance and server keys, which are then not applied.
   */
  private static boolean parseAndUpdateInMemory(String currString, String fileMode) {
    boolean flag = false;
    if (null == currString) {
      return false;
    }
    
    // split cuts at every '=' and drops trailing empty strings, so the value is only the text
    // between the first and second '='. The tierAttributes, tags and attributes keys split again
    // on the key text to keep values that contain '='.
    String[] all = currString.split("=");
    if (all.length <= 1) {
      // 'tags=' with no value clears the unresolved tags and leaves only the default technology
      // tag; 'attributes=' with no value clears the unresolved attributes. Both return false
      // before the raw-content step.
      if (currString.equals("tags=")) {
        NDSettings.ndBCISettings.setUnresolvedTags("");
        String defaultTag = "Technology=inline:JAVA";
        NDSettings.ndBCISettings.setTags(defaultTag);
      } else if(currString.equals("attributes=")){
          NDSettings.ndBCISettings.setUnresolvedAttributes("");
      }
      return false;
    } else {
      String key = all[0].trim();
      String value = all[1].trim();

      // Two separate chains follow. The first handles clusterMode, CONTROLLER and TIER, and the
      // second handles everything else, so a line from the first chain also reaches the second
      // chain's final log branch.
      if (key.equalsIgnoreCase("clusterMode")) {
        flag = true;
        // Only the value 1 turns cluster mode on. A non-numeric value throws out of this method
        // into the caller's catch.
        boolean clusterModelValue = (Integer.parseInt(value) == 1);
        NDSettings.ndBCISettings.getNdcServers().setClusterMode(clusterModelValue);
      } else if (key.equalsIgnoreCase("CONTROLLER")) {
        flag = true;
        // Only the first comma-separated address is used, and it must be host:port. Example:
        // 'CONTROLLER=hostA:7892,hostB:7892' sets host hostA and port 7892 and adds that pair as
        // the primary server.
        String[] arrCtrlAddress = value.split(",");
        String arrCtrlAdd[] = arrCtrlAddress[0].split(":");
        NDSettings.ndBCISettings.setNDCHost(arrCtrlAdd[0].toString());
        NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(arrCtrlAdd[1].toString()));

        NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), arrCtrlAdd[1], true);
        if(NDSys.bciTraceLevel > 0){
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost()+ " and current ndcPort : " + NDSettings.ndBCISettings.getNDCPort());
        }
      } else if (key.equalsIgnoreCase("TIER")) {
        flag = true;
        // The value ALL keeps the existing tier name.
        if (all[1] != null) {
          if (!value.equalsIgnoreCase("ALL")) {
            NDSettings.ndBCISettings.setTierName(value);
            if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Tier info : " + NDSettings.ndBCISettings.getTierName());
            }
          } else {
            if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Tier name could Not updated because of ALL value found. previous value of current Tier " + NDSettings.ndBCISettings.getTierName());
            }
          }
        }
      }
      // Host and port are stored separately. The port line adds the server only when a host is
      // already set, by an earlier line or an earlier read, and either cluster mode is off or the
      // list is empty. So in cluster mode only the first pair becomes a server.
      if (key.equals("ndcHost") && !fileMode.equals("2")) {
        flag = true;
        NDSettings.ndBCISettings.setNDCHost(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost());
        }
      } else if (key.equals("ndcPort") && !fileMode.equals("2")) {
        flag = true;
        NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(value));
        if(!"".equals(NDSettings.ndBCISettings.getNDCHost()) && 
                (!NDSettings.ndBCISettings.getNdcServers().isClusterMode() || NDSettings.ndBCISettings.getNdcServers().getServerCount()==0)){
          NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), value, true);
        }
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ndcPort : " + NDSettings.ndBCISettings.getNDCPort());
        }

      }else if (key.equalsIgnoreCase("tierAttributes")) {
      flag = true;
      // Example: 'tierAttributes=k=v' gives 'k=v'. When the re-split value is a single character,
      // the value from the first split is kept instead.
      String[] tierAttributesValue=currString.split("tierAttributes=");
      if(tierAttributesValue[1].length()>1){
      value=tierAttributesValue[1];
            }
      NDSettings.ndBCISettings.setTierAttributes(value);
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current tier attributes : " + NDSettings.ndBCISettings.getTierAttributes());
        }
      }
      else if (key.equalsIgnoreCase("tags")) {
        // A non-empty value is stored as the unresolved tags, and the default technology tag is
        // appended. Example: 'tags=env=prod' stores 'env=prod' as unresolved and
        // 'env=prod,Technology=inline:JAVA' as the tags.
        flag = true;
        String defaultTag = "Technology=inline:JAVA";
        String[] tag=currString.split("tags=");
        if(tag[1].length()>0){
        NDSettings.ndBCISettings.setUnresolvedTags(tag[1]);
        value=tag[1]+","+defaultTag;
        }
        NDSettings.ndBCISettings.setTags(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current tags : " + NDSettings.ndBCISettings.getTags());
        }
      } else if (key.equalsIgnoreCase("attributes")) {
          flag = true;
          // A non-empty value is stored both as the unresolved attributes and as the attributes,
          // with any '=' inside it kept.
          String[] attributes=currString.split("attributes=");
          if(attributes[1].length()>0){
              NDSettings.ndBCISettings.setUnresolvedAttributes(attributes[1]);
              value=attributes[1];
          }
          NDSettings.ndBCISettings.setAttributes(value);
          if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current attributes : " + NDSettings.ndBCISettings.getAttributes());
          }
       } else if (key.equalsIgnoreCase("appName")) {
        flag = true;
        NDSettings.ndBCISettings.setApplicationName(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ApplicationName : " + NDSettings.ndBCISettings.getApplicationName());
        }
      } else if (key.equalsIgnoreCase("endpointPrefix")) {
        flag = true;
        NDSettings.ndBCISettings.setEndpointPrefix(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current endPoint prefix : " + NDSettings.ndBCISettings.getEndpointPrefix());
        }
        } else if (key.equalsIgnoreCase("tierTag")) {
        flag = true;
        NDSettings.ndBCISettings.setTierTag(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Tier Tag : " + NDSettings.ndBCISettings.getTierTag());
        }
      } else if (key.equalsIgnoreCase("ndSaasURL")) {
        flag = true;
        NDSettings.ndBCISettings.setSaasURL(value);

        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Saas URL : " + NDSettings.ndBCISettings.getSaasURL());
        }
      } else if (key.equalsIgnoreCase("ndProjectKey")) {
        // A project key also switches the server list into SaaS mode. After the lines are read,
        // this makes the caller replace all servers with the SaaS controller.
        flag = true;
        NDSettings.ndBCISettings.setProjectKey(value);
        NDSettings.ndBCISettings.getNdcServers().setSaasMode(true);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Project Key : " + NDSettings.ndBCISettings.getProjectKey());
        }

      }
      else if (key.equalsIgnoreCase("backupNdcHostName")) {
        // Backup host and port can come in either order. The server is added as a non-primary
        // entry once both are known, and the pair is then cleared so the next pair starts fresh.
        // In cluster mode both keys are ignored.
        flag = true;
        if(!NDSettings.ndBCISettings.getNdcServers().isClusterMode()){
          NDSettings.ndBCISettings.setBackupNdcHost(value);
          // Backup server is registered once both host and port are known
          if(!"".equals(NDSettings.ndBCISettings.getBackupNdcPort())){
            NDSettings.ndBCISettings.getNdcServers().addNDCServers(value, NDSettings.ndBCISettings.getBackupNdcPort(), false);
            NDSettings.ndBCISettings.setBackupNdcHost("");
            NDSettings.ndBCISettings.setBackupNdcPort("");
          }
        }
      } else if (key.equalsIgnoreCase("backupNdcPort")) {
        flag = true;
        if(!NDSettings.ndBCISettings.getNdcServers().isClusterMode()){
          NDSettings.ndBCISettings.setBackupNdcPort(value);
          if(!"".equals(NDSettings.ndBCISettings.getBackupNdcHost())){
            NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getBackupNdcHost(), value, false);
            NDSettings.ndBCISettings.setBackupNdcHost("");
            NDSettings.ndBCISettings.setBackupNdcPort("");
          }
        }
      }
      else if(key.equalsIgnoreCase("NDC_COMM_PROTOCOL")){
        // Marks the protocol as user-configured, so SaaS mode does not force WSS, and sets it for
        // both the collector and the SaaS connection.
        flag = true;
        protocolConfByUser = true;
        NDSettings.ndBCISettings.setNdcCommProtocol(value);
        NDSettings.ndBCISettings.setSaasCommProtocol(value);
        NDSettings.ndBCISettings.setEnableProtocol(true);
        NDListener.logBCITrace(TestRunIDValue, "", "", "Agent Communication Protocol- " + NDSettings.ndBCISettings.getNdcCommProtocol().toString());
      }
      else if (key.equals("instance") && !fileMode.equals("2")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          // A change from a known instance name resets doNotDumpMetaData so that metadata is sent
          // again.
          if(!NDSettings.ndBCISettings.getAppName().equals("NA") && !NDSettings.ndBCISettings.getAppName().equals(value)){
            doNotDumpMetaData = 0;
            if(NDSys.bciTraceLevel > 0)
              NDListener.logBCITrace(TestRunIDValue, "", "","Instance name changed in start_instrumentation message dumpMetaData: "+doNotDumpMetaData);
          }
          NDSettings.ndBCISettings.setAppName(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current instance info : " + NDSettings.ndBCISettings.getAppName());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Instance name Not updated because of ALL value found. previous value of current Instance " + NDSettings.ndBCISettings.getAppName());
          }
        }
      } else if (key.equals("server") && !fileMode.equals("2")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setAppServerName(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current server info : " + NDSettings.ndBCISettings.getAppServerName());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Server name Not updated because of ALL value found. previous value of current server " + NDSettings.ndBCISettings.getAppServerName());
          }
        }
      } else if (key.equals("enableComputeFrame")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setEnableComputeFrame(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating EnableComputeFrame Flag : " + NDSettings.ndBCISettings.isEnableComputeFrame());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "EnableComputeFrame flag could Not updated because of ALL value found. previous value of EnableComputeFrame " + NDSettings.ndBCISettings.isEnableComputeFrame());
          }
        }
      } else if (key.equals("BCIForceInstr")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setRemoveSafetyNetMode(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating removeSafetyNet flag : " + NDSettings.ndBCISettings.getRemoveSafetyNetMode());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "removeSafetyNet flag could Not updated because of ALL value found. previous value of removeSafetyNet " + NDSettings.ndBCISettings.getRemoveSafetyNetMode());
          }
        }
      } else if (key.equals("enableCheckAdapter")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setEnableCheckAdapter(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating EnableCheckAdapter Flag from taking value from ndSettings File : " + NDSettings.ndBCISettings.isEnableCheckAdapter());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "EnableCheckAdapter flag could Not updated in ndSettings file because of ALL value found. previous value of EnableCheckAdapter " + NDSettings.ndBCISettings.isEnableCheckAdapter());
          }
        }
      } else if (key.equals("enableExecuteBatch")) {
        flag = true;
        if(!value.equalsIgnoreCase("ALL")){
          NDSys.parseAndSetExecuteBatchFlag(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating enableExecuteBatch Flag from taking value from ndSettings File : " + NDSys.enableExecuteBatch );
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "enableExecuteBatch flag could Not updated in ndSettings file because of ALL value found. previous value of enableExecuteBatch " + NDSys.enableExecuteBatch);
          }
        }
      }else if( key.equals("BCILoggingMode")){
        flag = true;
        NDBCISettings.setEnableConsoleLog(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating EnableConsole flag : " + NDBCISettings.getEnableConsoleLog());
        }
      }else if(  key.equals("enableJsrInlinerForAll")){
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setEnableJsrInlinerForAll(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating enableJsrInlinerForAll flag : " + NDSettings.ndBCISettings.isEnableJsrInlinerForAll());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "enableJsrInlinerForAll flag could Not updated because of ALL value found. previous value of enableJsrInlinerForAll " + NDSettings.ndBCISettings.isEnableJsrInlinerForAll());
          }
        }
      }else if(key.equalsIgnoreCase("System.Property.InstanceName") && !instanceNameFromNDConfig){
        flag = true;
        // The value names a system property. If that property is not set, the app name becomes
        // null.
        NDSettings.ndBCISettings.setAppName(System.getProperty(value.trim()));
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Instance name is updated from weblogic.name system property "+ NDSettings.ndBCISettings.getAppName());
        }

      } else if (key.equalsIgnoreCase("NDC_CONNECTION_RETRY_INTERVAL")) {
        // Only values of 0 or more are applied; the trace line shows the value multiplied by 1000.
        // This branch does not set flag, so the line is also kept as raw content.
        try {
          int val = Integer.parseInt(value);

          if (val > -1) {
            NDSettings.ndBCISettings.getNdcServers().getRetryPolicy().setRetryInterval(Integer.toString(val));
            NDListener.logBCITrace(TestRunIDValue, "", "", "Server | parseAndUpdateInMemory | Updating retryInterval : " + Integer.toString(val * 1000));
          }
        } catch (Exception e) {
          NDListener.logBCIError(TestRunIDValue, "Server", "parseAndUpdateInMemory", "Error occured while parsing NDC_CONNECTION_RETRY_INTERVAL", e);
        }
      } else {
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Ignoring current fields : " + currString);
        }
      }
    }

    // Lines not handled above are kept as raw settings file content
    if (!flag) {
            	NDSettings.ndBCISettings.setNdSettingFileContent(currString);
    }
    return true;
  }

  /**
   * Stores the actual server's host and port. When the list holds more than one server it asks the
   * list to remove one, so adding the actual server afterwards replaces an entry instead of
   * growing the list.
   */
  public static void handleActualServerInClusterMode(String host, String port) {
    
    
    NDSettings.ndBCISettings.setActualPort(port);
    NDSettings.ndBCISettings.setActualHost(host);
    
    if(NDSettings.ndBCISettings.getNdcServers().getServerCount() > 1){
      NDSettings.ndBCISettings.getNdcServers().removeServer();
    }
  }

  public static String parseReRouteMessageAndUpdateClientInfo(String clientmsg) {
    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(TestRunIDValue, "", "","After getting Reroute message trying to update properties.");
    
    // Each ';' field is applied as a settings line in mode '0'. The first field carries the
    // message prefix and is only logged as ignored. The method returns an empty string.
    String[] allFields = clientmsg.split(";");
    for(String eachKeyVal : allFields){
      parseAndUpdateInMemoryInReRoute(eachKeyVal, "0");
    }
    
    // Child servers get their protocols after all fields have been applied.
    NDSettings.ndBCISettings.getNdcServers().setProtocolsForChildServer();
    return "";
  }

  /*
   * Parse and update request from ndcollector in local variables for runtime support.
   */
  private static boolean parseAndUpdateInMemoryInReRoute(String currString, String fileMode) {
    // Reroute counterpart of parseAndUpdateInMemory. In cluster mode with servers present, ndcPort
    // records the actual server instead of adding one, and NDC_COMM_PROTOCOL or protocolType adds
    // the current host and port with that protocol. Nothing is kept as raw content, and the tags,
    // attributes, SaaS and retry keys are ignored.
    if(currString == null)
      return false;
    // Example field: 'ndcPort=7892' from
    // 'nd_control_req:action=reroute_ctrl_con;ndcHost=hostB;ndcPort=7892;'. Fields with nothing
    // after '=' return false.
    String[] all = currString.split("=");
    if(all.length <= 1)
      return false;
    String key = all[0].trim();
    String value = all[1].trim();

    if (key.equalsIgnoreCase("clusterMode")) {
        boolean clusterModelValue = Integer.parseInt(value) == 1 ? true : false;
        NDSettings.ndBCISettings.getNdcServers().setClusterMode(clusterModelValue);
    }

    else if(key.equalsIgnoreCase("CONTROLLER")){
        String[] arrCtrlAddress = value.split(",");
        String[] arrCtrlAdd = arrCtrlAddress[0].split(":");
           
        NDSettings.ndBCISettings.setNDCHost(arrCtrlAdd[0].toString());
        NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(arrCtrlAdd[1].toString()));
        
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), arrCtrlAdd[1], true);
        
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost() + " and current ndcPort : " + NDSettings.ndBCISettings.getNDCPort());
    }
    //tier name
    else if(key.equalsIgnoreCase("TIER") && all[1] != null){
      if(!value.equalsIgnoreCase("ALL")) {
         NDSettings.ndBCISettings.setTierName(value);
        if(NDSys.bciTraceLevel > 0)
           NDListener.logBCITrace(TestRunIDValue, "", "","Updating current Tier info : " + NDSettings.ndBCISettings.getTierName());
      } else {
        if(NDSys.bciTraceLevel > 0)
            NDListener.logBCITrace(TestRunIDValue, "", "","Tier name could Not updated because of ALL value found. previous value of current Tier "+ NDSettings.ndBCISettings.getTierName());
      }
    }

    if(key.equals("ndcHost") && !fileMode.equals("2")) {
      NDSettings.ndBCISettings.setNDCHost(value);
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost() );
    } else if(key.equals("ndcPort") && !fileMode.equals("2")) {
      NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(value));
      if(!"".equals(NDSettings.ndBCISettings.getNDCHost())) {
        // ndcHost must come before ndcPort in the message, because the port step uses the host
        // already stored.
        if (NDSettings.ndBCISettings.getNdcServers().isClusterMode() && NDSettings.ndBCISettings.getNdcServers().getServerCount() > 0) {
          handleActualServerInClusterMode(NDSettings.ndBCISettings.getNDCHost(), value);
        } else {
          NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), value, true);
        }
      }
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Updating current ndcPort : " + NDSettings.ndBCISettings.getNDCPort() );
    }
    /* Multi-NDC support for backup ndc host*/
    else if(key.equalsIgnoreCase("backupNdcHostName")) {
        if (!NDSettings.ndBCISettings.getNdcServers().isClusterMode()) {
            NDSettings.ndBCISettings.setBackupNdcHost(value);
            if (!"".equals(NDSettings.ndBCISettings.getBackupNdcPort())) {
                NDSettings.ndBCISettings.getNdcServers().addNDCServers(value, NDSettings.ndBCISettings.getBackupNdcPort(), false);
                NDSettings.ndBCISettings.setBackupNdcHost("");
                NDSettings.ndBCISettings.setBackupNdcPort("");
            }
        }
    }
    /* Multi-NDC support for backup ndc port */
    else if(key.equalsIgnoreCase("backupNdcPort")) {
        if (!NDSettings.ndBCISettings.getNdcServers().isClusterMode()) {
            NDSettings.ndBCISettings.setBackupNdcPort(value);
            if (!"".equals(NDSettings.ndBCISettings.getBackupNdcHost())) {
                NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getBackupNdcHost(), value, false);
                NDSettings.ndBCISettings.setBackupNdcHost("");
                NDSettings.ndBCISettings.setBackupNdcPort("");
            }
        }
    }
    //Handling for NDC_COMM_PROTOCOL field or agent communication protocol
    else if (key.equalsIgnoreCase("NDC_COMM_PROTOCOL") || key.equalsIgnoreCase("protocolType")) {
      // The protocol is recorded for the actual cluster server, and the current host and port are
      // added as a non-primary server with that protocol.
      NDSettings.ndBCISettings.setActualServerProtocolInCluster(value);
      NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(),  NDSettings.ndBCISettings.getNDCPort()+"", false,false, value);
      NDSettings.ndBCISettings.setEnableProtocol(true);
      NDListener.logBCITrace(TestRunIDValue, "", "","Agent Communication Protocol- "+NDSettings.ndBCISettings.getNdcCommProtocol().toString());
    }
    else if(key.equals("instance") && !fileMode.equals("2")) {
      //the value "ALL" keeps the current instance name
      if(!value.equalsIgnoreCase("ALL")){
        NDSettings.ndBCISettings.setAppName(value);
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Updating current instance info : " + NDSettings.ndBCISettings.getAppName());
      }
      else{
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Instance name Not updated because of ALL value found. previous value of current Instance "+ NDSettings.ndBCISettings.getAppName());
      }
    } else if(key.equals("server") && !fileMode.equals("2")) {
      if(!value.equalsIgnoreCase("ALL")){
        NDSettings.ndBCISettings.setAppServerName(value);
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Updating current server info : " + NDSettings.ndBCISettings.getAppServerName());
      }
      else{
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Server name Not updated because of ALL value found. previous value of current server "+ NDSettings.ndBCISettings.getAppServerName());
      }
    } else if(key.equals("enableComputeFrame")) {
      if(!value.equalsIgnoreCase("ALL")) {
        NDSettings.ndBCISettings.setEnableComputeFrame(value);
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Updating EnableComputeFrame Flag : " + NDSettings.ndBCISettings.isEnableComputeFrame());
      } else {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","EnableComputeFrame flag could Not updated because of ALL value found. previous value of EnableComputeFrame "+ NDSettings.ndBCISettings.isEnableComputeFrame());
      }
    } else if(key.equals("BCIForceInstr")) {
      if(!value.equalsIgnoreCase("ALL")) {
        NDSettings.ndBCISettings.setRemoveSafetyNetMode(value);
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Updating removeSafetyNet flag : " + NDSettings.ndBCISettings.getRemoveSafetyNetMode());
      } else {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","removeSafetyNet flag could Not updated because of ALL value found. previous value of removeSafetyNet "+ NDSettings.ndBCISettings.getRemoveSafetyNetMode());
      }
    } else if(key.equals("enableCheckAdapter")) {
      if(!value.equalsIgnoreCase("ALL")) {
        NDSettings.ndBCISettings.setEnableCheckAdapter(value);
        if(NDSys.bciTraceLevel > 0)
           NDListener.logBCITrace(TestRunIDValue, "", "","Updating EnableCheckAdapter Flag from taking value from ndSettings File : " + NDSettings.ndBCISettings.isEnableCheckAdapter());
      } else {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","EnableCheckAdapter flag could Not updated in ndSettings file because of ALL value found. previous value of EnableCheckAdapter "+ NDSettings.ndBCISettings.isEnableCheckAdapter());
      }
    } else if(key.equals("enableExecuteBatch")) {
      if(!value.equalsIgnoreCase("ALL")) {
        NDSys.parseAndSetExecuteBatchFlag(value);
        if(NDSys.bciTraceLevel > 0)
           NDListener.logBCITrace(TestRunIDValue, "", "","Updating enableExecuteBatch Flag from taking value from ndSettings File : " + NDSys.enableExecuteBatch);
      } else {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","enableExecuteBatch flag could Not updated in ndSettings file because of ALL value found. previous value of enableExecuteBatch "+ NDSys.enableExecuteBatch);
      }
    } else if(key.equals("BCILoggingMode")) {
        NDBCISettings.setEnableConsoleLog(value);
        if(NDSys.bciTraceLevel > 0)
           NDListener.logBCITrace(TestRunIDValue, "", "","Updating EnableConsole flag : " + NDBCISettings.getEnableConsoleLog());
      }
    else if(key.equals("enableJsrInlinerForAll")) {
      if(!value.equalsIgnoreCase("ALL")) {
        NDSettings.ndBCISettings.setEnableJsrInlinerForAll(value);
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Updating enableJsrInlinerForAll flag : " + NDSettings.ndBCISettings.isEnableJsrInlinerForAll());
      } else {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","enableJsrInlinerForAll flag could Not updated because of ALL value found. previous value of enableJsrInlinerForAll "+ NDSettings.ndBCISettings.isEnableJsrInlinerForAll());
      }
    }
    //Read name from System property
    else if (key.equalsIgnoreCase("System.Property.InstanceName") && instanceNameFromNDConfig == false) {
      NDSettings.ndBCISettings.setAppName(System.getProperty(value.trim()));
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Instance name is updated from weblogic.name system property " + NDSettings.ndBCISettings.getAppName() );
    } else {
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Ignoring current fields : " +currString);

    }
    return true;
  }

  private byte connectToNDCollector() {
    try {

      // An empty host means no settings have supplied a collector yet, so the attempt fails
      // without opening anything.
      if ("".equalsIgnoreCase(NDSettings.ndBCISettings.getNDCHost())) {
        NDListener.logBCITrace(TestRunIDValue, "", "","WARNING : NDCHost is not set yet.");
        return Constants.FAIL;
      }
      NDListener.logBCITrace(TestRunIDValue, "", "","Trying to connect with Host: " + NDSettings.ndBCISettings.getNDCHost() + " port: " + NDSettings.ndBCISettings.getNDCPort());

      NDListener ndlistener = new NDListener();

      try {
        Constants.ConnectionType socketType = Constants.ConnectionType.SOCKET;
        boolean isSecure = false;
        
        /**
         * get active protocol index from Agent Nd Cluster Server instance
         */
        int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
        
        // The active server and protocol index come from the server list. A fallback to another
        // protocol changes this index, and the port for the protocol is looked up with it.
        NDListener.logBCITrace(TestRunIDValue, "", "", "Control connection active protocol index-" + activeProtocolIndex);
        
        /**
         * get protocol name from active protocol index
         */  
        String protocolName = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);
        
        NDListener.logBCITrace(TestRunIDValue, "", "", "Control connection protocol_name -" + protocolName);
        
        /**
         * get port from active protocol index
         */ 
        int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);
        
        NDListener.logBCITrace(TestRunIDValue, "", "", "Control connection port is- " + port);
        
        /**
         * Expecting protocol_name "WS","WSS","TCP"
         */
         if(NDCProtocol.TCP.name().equalsIgnoreCase(protocolName))
         {
           // An unknown protocol name keeps the plain socket default without security.
           socketType = Constants.ConnectionType.SOCKET;
           isSecure = false;
         }
         else if(NDCProtocol.WS.name().equalsIgnoreCase(protocolName))
         {
           socketType = Constants.ConnectionType.WEBSOCKET;
           isSecure = false;
         }
         else if(NDCProtocol.WSS.name().equalsIgnoreCase(protocolName))
         {
           socketType = Constants.ConnectionType.WEBSOCKET;
           isSecure = true;
         }
         
         int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
         // A new connection object replaces the previous one even if the connect below fails.
         connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.CONTROL,  ndlistener);
         
         conInfo = new  ConnectionInfo( NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure ,isEnableUntrustedCertificate);
         NDSysEx.setConnectionUrlAttribute(conInfo);
         // The connect result is returned as is. The local address is recorded before the result
         // is checked, so it is updated on failure too.
         byte ret = connection.connect(conInfo);
         //Update the local address from the connection
         String serverIp = connection.getLocalAddress();
         if(serverIp.contains("/"))
          NDSettings.ndBCISettings.setLocalBCIAddress(serverIp.substring(1));
         else 
          NDSettings.ndBCISettings.setLocalBCIAddress(serverIp);

         NDListener.logBCITrace(TestRunIDValue, "", "","Conntrol Connection status  value is : " + ret);
         if (ret == Constants.SUCCESS) {
           NDListener.logBCITrace(TestRunIDValue, "", "","Control Connection established with NDCollector : " + connection.toString());
         }
         else if (ret == Constants.FAIL) {
           NDListener.logBCITrace(TestRunIDValue, "", "","Control Connection Failed with NDCollector : " + connection.toString());
         }
         
         return ret;
       } catch (ConnectionException e) {
         NDListener.logBCIError(TestRunIDValue,"Server", "connectToNDCollector", "Error occured while connecting with ndc.", e);
         return Constants.FAIL;
       }
   } catch (Exception e) {
     NDListener.logBCIError(TestRunIDValue, "Server", "connectToNDCollector", "Error occured while connecting with ndc.", e);
     closeSocket();
      return Constants.FAIL;
   }
 }

  /**
   * Builds the control request message and sends it. On failure the connection is closed and false
   * is returned, and an error is logged only when the close itself hits a socket error.
   */
  private boolean sendNDDataMsgToNDCollector(){
    try {
      NDSettings.ndBCISettings.setControlConnectionReqMessage();
      connection.sendRequest(NDSettings.ndBCISettings.getControlConnectionReqMessage());
      NDListener.logBCITrace(TestRunIDValue, "", NDSettings.ndBCISettings.getControlConnectionReqMessage(), "");
      return true;
    } catch (Exception ioe) {
        try {
            connection.closeConnection();
        } catch (ConnectionException ex) {
            ConnectionError err = ex.getError();
            if (err.equals(ConnectionError.SOCKET_EXCEPTION)) {
                NDListener.logBCIError(TestRunIDValue, "NDListener", "sendNDDataMsgToNDCollector", "Error occured while sending data message to ndc.", ioe);
            }

        }
      return false;
   }
  }
  /**
   * Waits for the auto-sensor, data and app-log connections to report closed, up to about 60
   * seconds each, through the wait helpers. It closes nothing itself.
   */
  private void checkAllDataConnAndcloseIfAny(){
      boolean data = false;
      boolean as = false;
      boolean appLog = false;
      
      if(NDSys.ndAutoSensorUsingStackTrace.getToStopThread()){ 
       as = waitForASConnectionClose();
      }
      else{
        as = true;
      }
      if(!NDDataDispatcher.connectionClosed ){
        data = waitForDataConnectionClose();
      }else{
        data =true;
      }
       NDAppLogHandler ndAppLogHandler = NDSys.ndAppLogHandler;
      if(!NDAppLogHandler.getToStopThread()){
        appLog = waitForAppLogConnectionClose();
      }else{
        appLog = true;
      }
    }
  
  private void checkCollectorAndTakeAction(String clientMessage){
    try{
    // Acknowledges the start, stops every data connection without replies, closes the control
    // connection and sets startInstrAtRunTime. If any step throws, the flag is cleared instead.
    sendOutput("nd_control_rep:action=start_instrumentation;result=OK;\n");
    stopAllDataConnectionsWithOutSendingAnyResponse();
    closeCurrentControlConnection();
    startInstrAtRunTime = true;
    }catch(Exception e){
      startInstrAtRunTime = false;
      NDListener.logBCIError(TestRunIDValue, "NDListener", "checkCollectorAndTakeAction", "Error occured.StartInstrAtRunTime made to false.",e);
    }
  }
  
  /**
   * Common teardown for socket errors, heartbeat misses, reroutes, auth failures and reloads. It
   * clears the busy flags, restores the valid-profile state, closes the socket, marks the
   * connection dead so that run() reconnects, and asks the NF data dispatcher thread to stop.
   */
  public void closeCurrentControlConnection(){
    controlCommunicationBusyFlag = false;
    InstrumentationBusy =false;
    preControlConnBusyFlag = false;
    if(!isInstrumentProfileValid){
      isInstrumentProfileValid = true;
    }
    closeSocket();
    connectionAlive = false;
    NDNFDataDispatcher.setToStopThread(true);
  }

  private void handleSockeTimeOutExceptionCase(boolean val){
      long durationHeartBeat = System.currentTimeMillis() - heartBeatLastTimeStamp;
      // Applies only when heartbeats are off. The connection is closed once nothing has arrived
      // for longer than NDSys.ndHeartBeatThreshold, and the timestamp is reset so that the check
      // starts again.
      if(!heartBeatFlag &&  durationHeartBeat > NDSys.ndHeartBeatThreshold){
        heartBeatLastTimeStamp = System.currentTimeMillis();
        closeCurrentControlConnection();
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Closing control connection because lastHeartBeatDuration is greater than threshold");

      }
  }

  /**
   * Like closeCurrentControlConnection, but it leaves InstrumentationBusy and the NF dispatcher
   * alone. It is called with true when the collector has closed the channel.
   */
  private void handleConnectionCloseCase(boolean stopInstrumentRecieved){
      if(stopInstrumentRecieved){
         NDListener.logBCITrace(TestRunIDValue, "", "","Control Connection closed from NDCollector:" + connection.toString());
      }
      connectionAlive = false;
      controlCommunicationBusyFlag = false;
      preControlConnBusyFlag = false;
      if(!isInstrumentProfileValid){
        isInstrumentProfileValid = true;
       }
      closeSocket();
  }
  private void handleReadBytesCase(String clientMsg){
    // An exception from any handler is logged here and not passed on, so run() keeps the
    // connection open after a handler fails.
    try {
      if(clientMsg != null) 
      {
        handleReceivedClientMessageFromNDCollector(clientMsg);
      }
      else
      {
        NDListener.logBCIError(TestRunIDValue, "Server", "run()", "clientMessage found Null. NDCollector has closed the channel.");
        handleConnectionCloseCase(true);
      }
     }catch (Exception e) {
       NDListener.logBCIError(TestRunIDValue, "Server", "handleReadBytesCase", "Error occured in clientsocket.Control connection might be closed by NDCollector.");
     }
  }

  private void handleReceivedClientMessageFromNDCollector(String clientMsg) {

    // Any non-empty line counts as proof of life for the heartbeat threshold check.
    if (clientMsg.length() > 0) {
      heartBeatLastTimeStamp = System.currentTimeMillis();
    }

    // Dispatches by the trimmed prefix, and the first matching branch wins. Lines that match no
    // known prefix, such as the first line of an instrumentation profile body, fall through to the
    // final branch.
    if (clientMsg.trim().startsWith("nd_control_req:action=start_instrumentation")) {
      handleStartInstrumentationCtrlMsg(clientMsg, true);
    } //for embedded Json monitor use case
    else if (clientMsg.trim().startsWith("nd_meta_data_req:action=send_meta_data;")) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      }
      handleMetaDataNeedCtrlMsg(clientMsg);
    }//start DD handling
    else if (clientMsg.trim().startsWith("Dynamic_Diagnostics_req:action=ai_status;")) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      }
      handleDDAIStatusMsg(clientMsg);
    }
    else if (clientMsg.trim().startsWith("Dynamic_Diagnostics_rep:action=ai_status;")) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      NDListener.logBCITrace(TestRunIDValue, "", "", "DD completion Acknowledge Response from NDC "+clientMsg);
      }
      //do nothing if sent from NDC for now
    }

    //start message handling from new monitor api ...(cm_init_monitor)
    //1)Create NDMonitorManager if does not exists for each JVM
    //2)Parse Info,Start Initialize receivers
    //3)Send back the ack message
    else if (clientMsg.trim().startsWith("cm_init_monitor:")) {
      // Creates and initialises the monitor manager on first use: the prefixes, a JMX MBean server
      // from the AS settings, and a second MBean server when an admin-service class loader is
      // known. It then hands the manager to the auto-sensor, parses the monitor request and
      // replies with the acknowledgement text. A parse error still sends a reply, with an empty
      // result.
      String ackMsg = "";
      try {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "cm_init_monitor message " + clientMsg);
        }
        //TODO ..what will be cm_init_monitor_ack if NDMonitorManager creation failed
        NDListener listener = new NDListener();
        // The manager is reset and set to null at stop and at start, so this block runs again for
        // the first monitor of each test.
        if (null == ndMonitorManager) {
          ndMonitorManager = NDMonitorManager.getInstance();
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", " cm_init_monitor block , creating NDMonitormanger obj");
          }

          createVectorPrefix();

          try {
            ndMonitorManager.init(vectorPrefix_ID, vectorPrefix, listener);
            boolean enableSecureJmxConnection = NDSettings.ndASSettings.enableSecureJMXConnection;
            if (null == ndMonitorManager.getServer()) {
              ndMonitorManager.setJmxUrl(NDSettings.ndASSettings.getJmxUrl());
              ndMonitorManager.setJmxUser(NDSettings.ndASSettings.getJmxUser());
              ndMonitorManager.setJmxPassword(NDSettings.ndASSettings.getJmxPassword());
              ndMonitorManager.createMBeanServer(enableSecureJmxConnection, listener, false);
              if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(TestRunIDValue, "", "", "MbeanServer created for the  NDMonitorManager from cm_init_monitor");
              }
            }
            //we have to create the WebSphere MBean server if its classloader is not null
            if (null == ndMonitorManager.getWebSphereMBeanServer() && null != NDSys.adminSerivceFactoryClassLoader) {
              ndMonitorManager.createMBeanWebSphereServer(enableSecureJmxConnection, listener, false, NDSys.adminSerivceFactoryClassLoader);
              if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(TestRunIDValue, "", "", "MbeanWebSphereServer created for the  NDMonitorManager from cm_init_monitor");
              }
            }
          }
          catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
              NDListener.logBCIError(TestRunIDValue, "Server", "handleReceivedClientMessageFromNDCollector", "Exception in creating new instance of NDMonitorManager", e);
            }
          }

          NDSys.ndAutoSensorUsingStackTrace.ndMonitorManager = ndMonitorManager;
        }
        try {
          ackMsg = ndMonitorManager.parseStartMonitorMsg(clientMsg);
        }
        catch (NDMonitorManager.MonitorParseException e) {
          if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(TestRunIDValue, "Server", "handleReceivedClientMessageFromNDCollector", "Exception in parsing and receiving ack msg for cm_init_monitor", e);
          }
        }

        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "AckMsg for cm_init_monitor:  " + ackMsg);
        }
        sendOutput("cm_init_monitor_rep:result=" + ackMsg + ";" + '\n');
      }
      catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(TestRunIDValue, "Server", "handleReceivedClientMessageFromNDCollector", "Exception in outer cm_init_message parsing ", e);
        }
      }
    }//end message handling from new monitor api
    else if (clientMsg.trim().startsWith("end_monitor:RECORD_ID=")) {
      // Stops the monitor whose RECORD_ID is given and sends a reset record. Failures are only
      // logged, and no reply is sent.
      try {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "end_monitor message " + clientMsg);
        }
        parseAndStopMonitor(clientMsg);
      }
      catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(TestRunIDValue, "Server", "handleReceivedClientMessageFromNDCollector", "Exception in outer end monitor_message parsing ", e);
        }
      }
    }
    else if (clientMsg.trim().startsWith("nd_meta_data_req:action=auto_instr_status;")) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      }
      // Builds 'tier;server;app;Status=<status>;', plus elapsedTime and Duration in debug-session
      // mode. With dumpFile the instrumentation lists are dumped first; the status is appended
      // before the dump, so a dump error only changes the stored status for later replies.
      // statusOnly skips the dump, and a message with neither word gets no reply.
      StringBuilder sb = new StringBuilder();
      try {
        if (clientMsg.indexOf("dumpFile") != -1) {
          sb.append(NDSettings.ndBCISettings.getTierName());
          sb.append(";");
          sb.append(NDSettings.ndBCISettings.getAppServerName());
          sb.append(";");
          sb.append(NDSettings.ndBCISettings.getAppName());
          sb.append(";");
          sb.append("Status=");
          sb.append(NDSettings.ndASSettings.aiStatus);
          sb.append(";");
          if (NDSettings.ndASSettings.isDebugSessionMode()) {
            if (NDSys.getBCITrace() > 0) {
              NDListener.logBCIRTC(TestRunIDValue, "", "", "Calling dumpInstrumentationLists while giving response to get_Auto_InstrFile_Stats Message ");
            }

            try {
              NDAutoInstrumentation.dumpInstrumentationLists();
            }
            catch (Exception e) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Server.java | handleReceivedClientMessageFromNDCollector | error in dumping instrumentation lists" + e);
              NDSettings.ndASSettings.aiStatus = "FAILED." + e;
            }
            //get the instance of NDAutoInstrmentation 
            NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
            //fetch the elapsed time from start instr time
            String elapsedTime = NDAutoInstrumentation.getElapsedTime(NDSettings.ndASSettings.getAutoInstrStartTime());
            sb.append("elapsedTime=");
            sb.append(elapsedTime);
            sb.append(";");
            sb.append("Duration=");
            String totalDuration = NDAutoInstrumentation.getDurationTime(NDSettings.ndASSettings.getAutoInstrStartTime(), NDSettings.ndASSettings.getAutoInstrTotalDuration());
            sb.append(totalDuration);
            sb.append(";");

          }
          sendOutput("nd_meta_data_rep:action=auto_instr_status;result=" + sb.toString() + '\n');
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCIRTC(TestRunIDValue, "", "", "nd_meta_data_rep:action=auto_instr_status;result=" + sb.toString() + "\n");
          }
        }
        else if (clientMsg.indexOf("statusOnly") != -1) {
          sb.append(NDSettings.ndBCISettings.getTierName());
          sb.append(";");
          sb.append(NDSettings.ndBCISettings.getAppServerName());
          sb.append(";");
          sb.append(NDSettings.ndBCISettings.getAppName());
          sb.append(";");
          sb.append("Status=");
          sb.append(NDSettings.ndASSettings.aiStatus);
          sb.append(";");
          if (NDSettings.ndASSettings.isDebugSessionMode()) {

            //get the instance of NDAutoInstrmentation 
            NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
            //fetch the elapsed time from start instr time
            String elapsedTime = NDAutoInstrumentation.getElapsedTime(NDSettings.ndASSettings.getAutoInstrStartTime());
            sb.append("elapsedTime=");
            sb.append(elapsedTime);
            sb.append(";");
            sb.append("Duration=");
            String totalDuration = NDAutoInstrumentation.getDurationTime(NDSettings.ndASSettings.getAutoInstrStartTime(), NDSettings.ndASSettings.getAutoInstrTotalDuration());
            sb.append(totalDuration);
            sb.append(";");
          }
          sendOutput("nd_meta_data_rep:action=auto_instr_status;result=" + sb.toString() + '\n');
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCIRTC(TestRunIDValue, "", "", "nd_meta_data_rep:action=auto_instr_status;result=" + sb.toString() + "\n");
          }
        }
      }
      catch (Exception e) {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCIError(TestRunIDValue, "", "", "Exception occured when nd_meta_data_rep:action=auto_instr_status came ", e);
        }
        sendOutput("nd_meta_data_rep:action=auto_instr_status;result=Error" + sb.toString() + '\n');
      }
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=sending_jarContent_transfer;Status=Complete;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // Each Complete acknowledgement triggers the next UID from allUIDStr. When none is returned
      // and every UID has been announced, PASS_COMPLETED ends the transfer and the counters reset.
      // Otherwise a FAIL reply quotes the message text after its first 66 characters, which is the
      // length of the prefix matched above.
      String status = NDSourceCodeManager.sendJarContents(sendJUIDMessagetoNDC());

      if (null == status) {              // nothing more sent: either all targeted jars are done or the transfer failed
        if (currUIDIndex == this.numOfTargeted) {
          String reply = "nd_control_rep:action=sending_jarContent_transfer;Status=PASS_COMPLETED;\n";
          this.sendOutput(reply);
          NDListener.logBCITrace(TestRunIDValue, "", reply, "");
          currUIDIndex = 0;
          this.numOfTargeted = 0;
          NDSourceCodeManager.setJarTransferProgress(false);
        }
        else {
          String reply = "nd_control_rep:action=sending_jarContent_transfer;Status=FAIL;result=Error<" + clientMsg.substring(66) + ">;\n";
          System.out.println("nd_control_rep:action=sending_jarContent_transfer;Status=FAIL;result=Error<" + clientMsg.substring(66) + ">;\n");
          this.sendOutput(reply);
          NDListener.logBCITrace(TestRunIDValue, "", reply, "");
        }
      }
      else {                          // PASS and send message to NDC
        String reply = "nd_control_rep:action=sending_jarContent_transfer;Status=PASS;" + status + '\n';
        // OLD_JAR_NA from the source-code manager turns the PASS reply into a failure saying the
        // old jar no longer exists.
        if (status.equals("OLD_JAR_NA")) {            // old jar file not exists
          reply = "nd_control_rep:action=sending_jarContent_transfer;Status=Fail;Error=<Old Jar No more exists>;\n";
        }
        this.sendOutput(reply);
        NDListener.logBCITrace(TestRunIDValue, "", reply, "");
      }
    }else if(clientMsg.trim().startsWith("nd_control_rep:action=reconnect;result=Ok;")){
      if(NDSys.bciTraceLevel > 1){
       NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      }
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=send_jarContent;UID=")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // Starts a jar transfer: the UID list is taken from the second field, and the first UID is
      // announced with its size.
      String status = NDSourceCodeManager.sendJarContents(handleSendJarFileContentsMsg(clientMsg));
      if (null == status) {
        String reply = "nd_control_rep:action=sending_jarContent_transfer;Status=FAIL;" + status + '\n';
        this.sendOutput(reply);
        NDListener.logBCITrace(TestRunIDValue, "", reply, "");
      }
      else {
        String reply = "nd_control_rep:action=sending_jarContent_transfer;Status=PASS;" + status + '\n';
        if (status.equals("OLD_JAR_NA")) {            // old jar file not exists
          reply = "nd_control_rep:action=sending_jarContent_transfer;Status=Fail;Error=<Old Jar No more exists>;\n";
        }
        this.sendOutput(reply);
        NDListener.logBCITrace(TestRunIDValue, "", reply, "");
      }
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=start_jarContent_transfer;result=All_Present;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      NDSourceCodeManager.setJarTransferProgress(false);
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=start_jarContent_transfer;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // Marks a transfer as in progress and answers with this agent's jar UID list.
      NDSourceCodeManager.setJarTransferProgress(true);
      handleJUIDMessage(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=auto_discovery;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      handleAutoDiscoveryCtrlMsg(clientMsg);
    } //ndc_req:action=discover_loaded_classes;
    else if (clientMsg.trim().startsWith("ndc_req:action=discover_loaded_classes;")) {
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      }

      NDAutoDiscoveryHandler.startLoadedClassDiscovery(clientMsg);
    } 
    else if (clientMsg.trim().startsWith("nd_control_rep:action=sending_classContent_transfer;Status=Complete;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=send_classContent;FQC=")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // The class name is the text after '=' in the second field when that field is longer than
      // the 4 characters of 'FQC='; otherwise null is passed. Only a status other than PASS gets a
      // reply here.
      String[] allFields = clientMsg.split(";");
      String fqcStr = allFields[1].trim().toString();
      String currClass = fqcStr.length() > 4 ? fqcStr.split("=")[1] : null;
      String status = NDSourceCodeManager.sendClassContents(currClass);
      if (!status.equals("PASS")) {
        String reply = "nd_control_rep:action=sending_classContent_transfer;Status=FAIL;result=Error;" + status + ";\n";
        this.sendOutput(reply);
        NDListener.logBCITrace(TestRunIDValue, "", reply, "");
      }
    }
    else if (clientMsg.trim().startsWith("nd_meta_data_req:action=send_jad_file;classes=")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      handleJadFileCollectionCtrlMsg(clientMsg);
    }//start message to get the class name acc to given pattern and their instrumentaion status 
    else if (clientMsg.trim().startsWith("nd_control_req:action=send_method_instrumentation_status;Pattern=")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      handleMethodInstrumentationStatusMsg(clientMsg);
    }//start message to get all classes which are NDtransofmred at run time
    else if (clientMsg.trim().startsWith("nd_control_req:action=send_modifiedClassContent;FQC=")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // Same field rule as send_classContent, for classes transformed at run time.
      String[] allFields = clientMsg.split(";");
      String fqcStr = allFields[1].trim().toString();
      String currClass = fqcStr.length() > 4 ? fqcStr.split("=")[1] : null;
      String status = NDSourceCodeManager.sendModifiedClassContents(currClass);
      if (!status.equals("PASS")) {
        String reply = "nd_control_rep:action=sending_modifiedClassContent_transfer;Status=FAIL;result=Error;" + status + ";\n";
        this.sendOutput(reply);
        NDListener.logBCITrace(TestRunIDValue, "", reply, "");
      }
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=send_file_content;") && !clientMsg.trim().startsWith("nd_control_rep:action=send_file_content;result=Error:")) {
      // A successful file reply carries the settings file content for auto-discovery. The error
      // form is excluded here and handled by the next branch.
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      handleAutoDiscoveryFileContentCtrlMsg(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=send_file_content;result=Error:")) {
      // A collector-side error stops the sending of discovery data and reports auto-discovery as
      // stopped.
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      //auto discovery is stopped if NDC found error while handling File Content
      NDClientManager.stopSendingData = true;
      this.sendOutput("nd_control_rep:action=auto_discovery;result=Error:<Timeout Error Message Received. Auto-discovery stopped.>");
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=instrumentation_profile")) {
      // This pre-ack announces the size and lmd of the profile body that follows line by line.
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // nd_control_rep:action=instrumentation_profile;result=Ok;TR_ID=3447;

      handleInstrFileContentPreAckCtrlMsg(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=stop_instrumentation")) {  //handle stop Instrumentation message
      // Clears the redefinition flag and the busy flag before stopping, so a modify message that
      // arrives after a stop is refused.
      isToRedefine = false;
      findStatusFromClientMsg(clientMsg);
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      //mark instrumentationBusy to false so we cannot allow modify message till new instrProfile is not send by NDC
      InstrumentationBusy = false;
      handleStopInstrumentationCase(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=modify;")) {
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      // A modify message is processed only while a test is running (InstrumentationBusy);
      // otherwise an error reply is sent.
      instrProfileParseSuccess = true;        //reset flag to true.
      if (!InstrumentationBusy) {            // If previous modify recieved from client , if we processed  stop immidiatly after that just return from here.
        this.sendOutput("nd_control_rep:result=Error:<Unable to process modify message because of stop instrument recieved or startInstrument not recieved.\n");

      }
      else {
        //parse modify message and call correct method according to status sent..and create all diff array list    
        handleRunTimeChangeCase(clientMsg);
      }
    }//reset counter for tool
    else if (clientMsg.trim().startsWith("nd_control_req:action=reset_monitor;monitor_event_id=")) {
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      boolean isSuccess = false;
      String response = "";
      try {
        // Event id 74 resets BT monitor data and id 75 resets backend monitor data. Any other id
        // gets an unsupported-id error, and a false result or an exception gets the generic error
        // reply.
        if (clientMsg.indexOf(";monitor_event_id=74;") != -1) {
          isSuccess = NDBTMonitor.resetAllDataOnDemand();
        }
        else if (clientMsg.indexOf(";monitor_event_id=75;") != -1) {
          isSuccess = NDBackendMonitor.resetAllDataOnDemand();
        }
        else {
          response = "nd_control_rep:action=reset_monitor;result=Error:<Unsupported event id for resetting monitor counters.>";
        }
      }
      catch (Exception e) {
        isSuccess = false;
      }
      if (isSuccess) {
        response = "nd_control_rep:action=reset_monitor;result=Ok;";
      }
      else if (response.isEmpty()) {
        response = "nd_control_rep:action=reset_monitor;result=Error:<Unable to reset all due to some exception while resetting monitor counts.>";
      }
      sendOutput(response + '\n');
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=abort;")) {
      // Acknowledges the abort, clears the busy flags, waits for the data connections, closes the
      // socket and resets per-test state. Unlike closeCurrentControlConnection, it leaves
      // connectionAlive unchanged.
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      NDListener.logBCITrace("NA", "", "nd_control_rep:result=Success:<Recieved Abort message successfuly from Client = " + connection.toString(), "");
      this.sendOutput("nd_control_rep:result=Success:<Recieved Abort message successfuly from Client = " + connection.toString() + '\n');
      controlCommunicationBusyFlag = false;
      preControlConnBusyFlag = false;
      if (!isInstrumentProfileValid) {
        isInstrumentProfileValid = true;
      }
      checkAllDataConnAndcloseIfAny();
      closeSocket();
      setAllFlagAndCountVars();
    }//for reconnect of NDC client to some other NDC
    else if (clientMsg.trim().startsWith("nd_control_req:action=reroute_ctrl_con_v2;")) {
      // Clears the collector address and applies the new one from the message. It stops a running
      // test, waits for the data connections, resets the test count and closes the connection, so
      // that run() reconnects to the new address. In cluster mode it also records how long the old
      // connection lasted and request type 2.
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      NDListener.logBCITrace("NA", clientMsg, "", "");
      NDListener.logBCITrace("NA", "", "nd_control_rep:result=Success:<ReRouting Control connection message recieved successfuly by BCIAgent from client : " + connection.toString() + ">.", "");
      resetNDCHostAndPort();
      parseReRouteMessageAndUpdateClientInfo(clientMsg);
      if (InstrumentationBusy) {
        handleStoppingCaseAtStopInstrumentCase();
      }
      if (numberOfTestRunsTillNow > 0) {
        checkAllDataConnAndcloseIfAny();
      }
      numberOfTestRunsTillNow = 0;
      if (NDSettings.ndBCISettings.getNdcServers().isClusterMode()) {
        long duration = (System.currentTimeMillis() - Server.cavEpochDiffTime) - NDSettings.ndBCISettings.getLastConnectionTimeStamp();
        NDSettings.ndBCISettings.setDuration(duration);
        NDSettings.ndBCISettings.setRequestType(2);
      }
      closeCurrentControlConnection();
      setAllFlagAndCountVars();
      NDListener.logBCITrace("NA", "", "", "Rerouting operation completed.");
    } //for resetting NDC client to some other address NDC same version.
    else if (clientMsg.trim().startsWith("nd_control_req:action=reroute_ctrl_con;")) {
      // Same sequence as the v2 reroute, without the cluster duration and request type.
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      NDListener.logBCITrace("NA", clientMsg, "", "");
      NDListener.logBCITrace("NA", "", "nd_control_rep:result=Success:<ReRouting Control connection message recieved successfuly by BCIAgent from client : " + connection.toString() + ">.", "");
      resetNDCHostAndPort();
      parseReRouteMessageAndUpdateClientInfo(clientMsg);
      if (InstrumentationBusy) {
        handleStoppingCaseAtStopInstrumentCase();
      }
      if (numberOfTestRunsTillNow > 0) {
        checkAllDataConnAndcloseIfAny();
      }
      numberOfTestRunsTillNow = 0;
      closeCurrentControlConnection();
      setAllFlagAndCountVars();
      NDListener.logBCITrace("NA", "", "", "Rerouting operation completed.");
    }//reconnet msg of NDC
    else if (clientMsg.trim().startsWith("nd_control_req:action=reconnect;")) {
      // Refreshes the liveness time. With heartbeat log mode 0 or below nothing else happens.
      // Above 1, the flowpath counts, flags and channel states are logged, and at exactly 1 the
      // else branch logs the 'Not an Heartbit message' line. A reconnect without 'heartBeat' is
      // ignored.
      if (clientMsg.indexOf("heartBeat") != -1) {
        heartBeatLastTimeStamp = System.currentTimeMillis();
        if(NDSys.getHeartbeatLogMode() <= 0){
          return;
        }
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
        NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);

        if (NDSys.getHeartbeatLogMode() > 1) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "After Recieving heart beat message with Reconnect, from NDCollector : " + connection.toString() + " , Following infos are logged.");
          NDListener.logBCITrace(TestRunIDValue, "", "", "FlowpathCount Status -> CompleteFlowpaths : " + NDSys.getCompleteFPCounts() + " , SlowVerySlowErrorFlowpaths : " + NDSys.getSlowVrySlowFPCounts() + " , ForcedFlowpaths  : " + NDSys.getForcedFPCounts() + " , doNotDiscardFlowpaths  : " + NDSys.getDoNotDiscardFPCounts() + " , discardedFlowpaths : " + NDSys.getDiscardedFPCounts());
          NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentationBusy Flag : " + InstrumentationBusy + " , Number of testruns till now : " + numberOfTestRunsTillNow);
          //dump the status of the dataChannel
          try {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Data Channel Status -> Open : " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().isConnected() + " , Connected : " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().isConnected()
                    + " , Address : " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().toString());

            NDListener.logBCITrace(TestRunIDValue, "", "", " Data Buffer " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().toString());
          }
          catch (Exception e) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Unable to get Data Connection status.");
          }

          //dump the status of as channel
          try {
            NDListener.logBCITrace(TestRunIDValue, "", "", "AS Channel Status -> Open : " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().isConnected() + " , Connected : " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().isConnected() + " , Address : " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().toString());
            NDListener.logBCITrace(TestRunIDValue, "", "", "AS Data Buffer " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().toString());
          }
          catch (Exception e) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Unable to get AS Connection status.");
          }
        }else{
          NDListener.logBCITrace(TestRunIDValue, "", "", "Not an Heartbit message.");
        }
      }
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=bci_stat;")) {
      NDListener.logBCIRTC(TestRunIDValue, "", "", "Message comes from ndc = " + clientMsg);
      // Replies first, then writes the requested settings dump to the RTC log.
      // reload_ndsetting_file instead closes the connection and forces a full settings re-read on
      // reconnect. BCIStat gets this server's listener only for the duration of the request.
      this.sendOutput("nd_control_rep:result=Success:<Recieved BCI Status At Runtime message successfuly from Client = " + connection.toString() + '\n');
      try {
        BCIStat.ndlistenerobj = ndlistenerobj;
        StringBuilder sb = new StringBuilder();
        if (clientMsg.indexOf("log_as_settings") != -1) {
          BCIStat.dumpASSettings(sb);                    // logging for as
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_agent_info") != -1) {
          BCIStat.logBCIStatus(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_bt_settings") != -1) {
          BCIStat.dumpBTSettings(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_fp_settings") != -1) {
          BCIStat.dumpFPSettings(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_sql_settings") != -1) {
          BCIStat.dumpSQLSettings(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_entry_points") != -1) {
          BCIStat.dumpEntryPointsFile(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_other_settings") != -1) {
          BCIStat.dumpOtherBciKeywords(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_heartbeat_settings") != -1) {
          BCIStat.dumpHeartBeatSettings(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }
        else if (clientMsg.indexOf("log_all_settings") != -1) {
          BCIStat.logBCIStatus(sb);
          BCIStat.dumpASSettings(sb);
          BCIStat.dumpBTSettings(sb);
          BCIStat.dumpFPSettings(sb);
          BCIStat.dumpSQLSettings(sb);
          BCIStat.dumpEntryPointsFile(sb);
          BCIStat.dumpOtherBciKeywords(sb);
          BCIStat.dumpHeartBeatSettings(sb);
          NDListener.logBCIRTC(TestRunIDValue, "", "", sb.toString() + "\n");
        }else if(clientMsg.indexOf("reload_ndsetting_file") != -1) {
          reloadNdsettingFile();
        }
        else
          NDListener.logBCIRTC(TestRunIDValue, "", "", "Message send by user --->  Message= " + clientMsg);

      }
      catch (Exception e) {
        NDListener.logBCIError(TestRunIDValue, "", "", "Exception occured when Control message come", e);
      }
      BCIStat.ndlistenerobj = null;
    }
    else if (clientMsg.trim().startsWith("nd_meta_data_req:action=get_thread_dump;")) {      // get threadDump
      boolean compressMode = false; 
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      // ';CompressMode=1;' asks for a compressed dump. A positive result from the provider is
      // reported as complete.
      if(clientMsg.contains(";CompressMode=1;")){//if compress mode is true
       compressMode = true; 
      }
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      int isTDCaptured = NDThreadDumpProvider.takeThreadDumpAndSendToNDC(compressMode);
      if (isTDCaptured > 0) {
        this.sendOutput("nd_meta_data_rep:status=get_thread_dump_complete;result=Ok;\n");
      }
      else {
        this.sendOutput("nd_meta_data_rep:action=get_thread_dump;result=Error:<Unable to take threaddump please check in bci error log.>\n");
      }
    }
    else if (clientMsg.trim().startsWith("nd_meta_data_req:action=get_heap_dump;")) {      // get heapDump
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      try {
        // Exceptions from the heap dump setup send a generic error reply as well as being logged.
        handleClientMessageForTakingHeapDump(clientMsg);
      }
      catch (Exception e) {
        NDListener.logBCITrace(TestRunIDValue, "", "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Exception.Check BCI error log for detail.>;\n", "");
        this.sendOutput("nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Exception.Check BCI error log for detail.>;\n");
        NDListener.logBCIError(TestRunIDValue, "", "", "Exception occured while taking heapdump ", e);
      }
    }
    else if (clientMsg.trim().startsWith("run_async_command_req:") || clientMsg.trim().startsWith("run_sync_command_req:")) {             //cavinsson single command run
      // Both async and sync command requests share one handler, which uses the request prefix to
      // choose the reply header.
      handleExecuteCommandMsg(clientMsg);
   } else if(clientMsg.trim().startsWith("download_file_req:") || clientMsg.trim().startsWith("upload_file_req:")) {
      if(NDSys.bciTraceLevel > 0){
        NDListener.logBCITrace(TestRunIDValue, clientMsg, "", ""); 
      }
      NDHandleUploadDownload.handleUploadDownload(clientMsg);
    }
    else if (clientMsg.indexOf("supportedProtocols=") != -1) { // message for fallback mechanism
      NDListener.logBCITrace(TestRunIDValue, "", "", "NDC Runtime Message is -" + clientMsg);
      if (NDSettings.ndBCISettings.getNdcServers().setProtocolFromResponseMessage(clientMsg)) {
        startConnectionChannel(0);
      }
    }
    else if (ndMessageProtocol.isNewProtocolMessage(clientMsg)) {
      // Messages in the newer format are read together with the connection. Requests go to
      // NDMessageHandler, and acknowledgements (ack 1) are only traced.
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "Message received using new protocol...");
      NDMessage ndMessage = ndMessageProtocol.readMessage(clientMsg, Server.connection);
      boolean isAck = (ndMessage.ndMessageHeader.getAck() == 1 ? true : false);
      if (!isAck) {
        NDMessageHandler.handleNDCMessage(ndMessage);
      }
      else {   //Acknowledgement Received from NDC
        if (NDMessageHandler.ndMessageProtocolTraceLevel > 1) {
          NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "Acknowledgement Message received from NDC");
        }
      }
    }
    else {
      // Anything else is treated as instrumentation profile content; a line that is not XML gets
      // an invalid-content reply.
      handleInstrumentationProfileContentOrOtherMessageCase(clientMsg);
    }

  }

  /* Helper to build the RESET event for the Monitor Instance. Caller has to dump data on
   * global connection  */
  private static void dumpResetEventOnAggDataConnection(StringBuilder sb, int recordId) {
    // Clears sb and writes
    // '<recordId>,nd_control_req:action=monitor_instance_reset;tierid=..;tier=..;serverid=..;server=..;instanceid=..;instance=..;'
    // followed by a newline.
    sb.setLength(0);
    sb.append(recordId); 
    sb.append(","); 
    sb.append("nd_control_req:action=monitor_instance_reset" + 
                ";tierid=" + NDSys.getTierID() + 
                ";tier=" + NDSys.getTierName() + 
                ";serverid=" + NDSys.getAppServerID() + 
                ";server=" + NDSys.getAppServerName() +
                ";instanceid=" + NDSys.getAppID() +
                ";instance=" + NDSys.getAppName() +
                ";");
    sb.append('\n');
  }
  /**
   * Method to stop the monitor whose RECORD_ID is given in the client message.
   * @param clientmsg message carrying the RECORD_ID of the monitor
   */
  public static void parseAndStopMonitor(String clientmsg) {
    try {
      if ((""==clientmsg) || (null==clientmsg) || ("NA"==clientmsg)) {
        return;
      }
      int monRecordId = -1;
      StringBuilder sb = new StringBuilder();
      // Finds the RECORD_ID value in the ':'-separated parts and cuts it at the first ';'.
      // Example: 'end_monitor:RECORD_ID=12;' gives 12. A non-numeric ID throws into the catch
      // below.
      String[] args = clientmsg.split(":");
      String[] targetFields = null;
      for (int i = 0; i < args.length; i++) {
        String keyValue = args[i].toString();
        if (keyValue.indexOf("RECORD_ID") != -1) {
          targetFields = keyValue.split("=");
          if (targetFields.length >= 2) {
            String value = targetFields[1];
            int idx = value.indexOf(";");
            if (-1 != idx) {
              value = value.substring(0, idx);
            }
            monRecordId = Integer.parseInt(value.trim());
          }
        }
      }
      NDMonitorManager ndMonitorManager = NDMonitorManager.getInstance();
      // A successful stop sends the reset record through the auto-sensor. Without a valid ID the
      // message about a null manager is logged.
      if ((null != ndMonitorManager) && (monRecordId != -1)) {
        boolean isRemoved = ndMonitorManager.stopMbeanMonitor(monRecordId);
        if (isRemoved) {
          // Reset header and meta data for the monitor instance.
          dumpResetEventOnAggDataConnection(sb, monRecordId);
          if (sb.length() > 0) {
            NDSys.ndAutoSensorUsingStackTrace.dumpVectors(sb);
          }
          if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", "", " Monitor stopped , and reset data sent for RecordID  " + monRecordId + " Reset vector " + sb.toString());
        }
      } else {
        if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", "", "Unable to stop monitor , as MonitorManager obj is null");
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "Server", "parseandReturnMonId", "Exception in parseandReturnMonId ", e);
    }
  }

  /**
   * Closes the control connection, drops the active server and turns off the size/lmd check. run()
   * then reconnects after fully re-reading the settings file, and makeControlConnection turns the
   * check back on.
   */
  public void reloadNdsettingFile() {
    if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(TestRunIDValue, "", "", "reloading nd setting file");
    closeCurrentControlConnection();
    //makes currentActiveServer =null;
    NDSettings.ndBCISettings.getNdcServers().currentActiveServer = null;
    checkNDSettingLMDSize = false;
  }

  public static void handleExecuteCommandMsg(String clientMsg) {
    if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
    boolean executeForceFully = false;
    try {
      // Replies reuse the request type: async requests get run_async_command_rep and sync requests
      // get run_sync_command_rep.
      String responseHeader = (clientMsg.startsWith("run_async_command_req")) ? "run_async_command_rep:" : "run_sync_command_rep:";
      if (clientMsg.indexOf("ExecuteForceFully=1;") != -1) {
        executeForceFully = true;
      } 
      String reqId = null;
      // Fields come from the part between the first and second ':'. Example:
      // 'run_sync_command_req:Id=7;...' gives reqId 7.
      String[] split = clientMsg.split(":");
      String[] allField = split[1].split(";");

      for (int i=0;i<allField.length;i++){
        String[] keyValue = allField[i].trim().split("=");
        if(!keyValue[0].equals("Id"))
          continue;
        reqId = ((null!=keyValue[1])? keyValue[1].toString().trim(): null);
        break;
      }
      
      /**
       * If parameter executeForcefully is set 1 then we will call killExecObject function so
       * that the current running command is stopped and then we will save a new object which 
       * will be executed by thread
       */ 
      if(closeConnectionForcefully(executeForceFully,responseHeader, reqId, clientMsg))
      {
        if(NDSys.getBCITrace() > 1) NDListener.logBCITrace(TestRunIDValue, "", "", "Stoping further execution....Returning....");
        return;
      }

      StringBuilder errMsg = new StringBuilder();
      // Parsing fills errMsg when it returns null; that text goes into the error reply.
      commExecObj = NDExecuteScriptCommand.parseClientMsg(clientMsg, responseHeader, errMsg);
      if (null == commExecObj) {
        sendOutput(responseHeader + "Id=" + reqId + ";Result=Error;Output=Error in parsing message , " + errMsg.toString() + '\n');
        if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "Server", "handleExecuteCommandMsg", responseHeader + ";Id=" + reqId + ";Result=Error;Output=Error in parsing message - " + errMsg.toString() + "On receiving " + clientMsg);
        return;
      }
      // Unless the request is forced, the free-heap percentage it asks for must not exceed the
      // heap free now. Example: a request for 30 with 25 percent free is refused, while with 40
      // percent free it goes ahead.
      if (!executeForceFully && commExecObj.getFreeHeapPerc() > NDSys.freeHeapPercent()) {
        sendOutput(responseHeader + "Id=" + reqId + ";Result=Error;Output=Unable to take heapDump because available heap memory " + NDSys.freeHeapPercent() + " is less than percentage of free heap threshold configured " + commExecObj.getFreeHeapPerc() + '\n');
        if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "Server", "handleExecuteCommandMsg", responseHeader + ";Id=" + reqId + ";Result=Error;Output=Error in taking heapDump - Unable to take heapDump because available heap size is less than given heap threshold  -> " + commExecObj.getFreeHeapPerc() + " and available heap percentage is " + NDSys.freeHeapPercent());
        return;
      }
      sendOutput(responseHeader + "Id=" + reqId + ";Result=Success;" + '\n');
      if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", "", className + ":: handleExecuteCommandMsg :: " + responseHeader + "Id=" + reqId + ";Result=Success;");
      
      // The command runs on a daemon thread, so a long-running command does not hold the JVM open;
      // the Success reply is sent before it starts.
      Thread threadExecuteScript = new Thread(commExecObj, "DeamonNDExScript-Main");
      threadExecuteScript.setDaemon(true);
      threadExecuteScript.start();

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, className, "handleExecuteCommandMsg", "Exception occured : ", e);
    }
  }
  
  /**
   * Marks no command as running and kills the current command, if any.
   */
  public static void killExecObject(){
    try{
      isCommandExecutionProgress = false;
      if(null == commExecObj)
        return;
      // The in-progress flag is cleared before the kill, so a new command can be accepted even
      // when the kill throws.
      commExecObj.killCurrentCommand();
    }
    catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, className, "killExecObject", "Exception occured while making object null : ", e);
    }
  }
  
  /**
   * Returns true when the caller must stop: a command is running and the request is not forced
   * (the reply says 'already in progress'), or stopping the running command failed. A forced
   * request destroys the process, kills the command and closes its bulk data socket, then returns
   * false so the new command goes ahead.
   */
  public static boolean closeConnectionForcefully(boolean executeForceFully, String responseHeader, String connId,String clientMsg){
    if(isCommandExecutionProgress){
      if(executeForceFully){

        if(null == commExecObj){
          if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", "", "Already exited......found null");
          return false;
        }

        Process runningProcess = commExecObj.getProcess();
        NDBulkDataConnection bulkDataConnection = commExecObj.ndBulkDataconn;  
        try{
           
          if(null != runningProcess){  
              if(NDSys.getBCITrace() > 2) NDListener.logBCITrace(TestRunIDValue, "", "", "Process was running destroying it.....");
              runningProcess.destroy();
              runningProcess = null;
          }
          killExecObject();  
          if(null != bulkDataConnection){
            if(NDSys.getBCITrace() > 2) NDListener.logBCITrace(TestRunIDValue, "", "", "Closing Socket Connection......");
              bulkDataConnection.closeSocket(new StringBuilder());
            }
          return false;
        }
        catch(Exception e){
          sendOutput(responseHeader + "Id=" + connId + ";Result=Error;Output=Some Error occured while Stoping the process execution forcefully;"+'\n');
          if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "Server", "closeConnectionForcefully", "Some Exception ocurred While Forcefully stoping the process......",e);
          return true;
        }
      } 
      else{
        sendOutput(responseHeader + "Id=" + connId + ";" +"Result=Error;Output=Another execute command is already in progress;"+ '\n');
        if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", responseHeader + "Id=" + connId + ";" +"Result=Error;Output=Another execute command is already in progress;"+ '\n', "");
        return true;
      }
    }
    return false;
  }
  private String handleSendJarFileContentsMsg(String clientMsg) {
    // Stores the UID list from the second field and announces the first UID; a malformed message
    // returns null.
    try {
      String[] allFields = clientMsg.split(";");
      allUIDStr = allFields[1].trim().toString();
      return sendJUIDMessagetoNDC();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private String sendJUIDMessagetoNDC() {

    NDListener.logBCITrace(TestRunIDValue, "", "", "sendJUIDMessagetoNDC method called. allCurrAskJUIDs : " + allUIDStr);
    // Announces the next UID with its size and advances currUIDIndex. It returns the UID, or null
    // when all UIDs were sent or the size cannot be parsed. The size is the number after the last
    // '_'. Example: 'lib_a_4096' gives size 4096.
    String[] currUIDs = allUIDStr.split("\\|");
    numOfTargeted = currUIDs.length;
    if (currUIDIndex < numOfTargeted) {
      String currUID = currUIDs[currUIDIndex].trim().toString();
      try {
        int size = Integer.parseInt(currUID.substring(currUID.lastIndexOf("_") + 1));
        String reply = "nd_control_rep:action=sending_jarContent_transfer;Size=" + size + ";" + currUID + ";" + '\n';
        NDListener.logBCITrace(TestRunIDValue, "", "", "Sending for current idex : " + currUIDIndex + " currUID : " + currUID + " size : " + size + " Msg to NDC: " + reply);
        sendOutput(reply);
        NDListener.logBCITrace(TestRunIDValue, "", reply, "");
        currUIDIndex++;
        return currUID;
      } catch (Exception e) {
        NDListener.logBCIError(TestRunIDValue, className, "sendJUIDMessagetoNDC", "Exception Occured while parsing message from NDCollector...", e);
        return null;
      }
    } else {
      return null;
    }
  }

  private void handleDDAIStatusMsg(String clientMsg) {
    try {
      if (NDSys.bciTraceLevel > 1) NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      StringBuilder sb = new StringBuilder();
      NDDynamicSettings ddSettings = NDSettings.ndDynamicSettings;
      // When active, the reply lists the transaction, session, duration, elapsed time, retainInstr
      // (1 when auto-instrumented methods are to be removed), dump mode and the completion fields
      // joined by '%'. Otherwise it is 'Message=InActive;'.
      if (NDDynamicDiagnostics.enableDDAI) {
        sb.append("Message=Active"); sb.append(";");
        sb.append("transaction="); sb.append(ddSettings.getBtName()); sb.append(";");
        sb.append("session="); sb.append(NDDynamicDiagnostics.ddAISessionName); sb.append(";");
        sb.append("duration=");
        String totalDuration = NDAutoInstrumentation.getDurationTime(ddSettings.getDdStartAITime(), ddSettings.getDdEndAITime());   
        sb.append(totalDuration); sb.append(";");
        sb.append("elapsedTime=");
        String elapsedTime = NDAutoInstrumentation.getElapsedTime(ddSettings.getDdStartAITime());   
        sb.append(elapsedTime); sb.append(";");
        sb.append("retainInstr=");
        boolean value = NDSettings.ndDynamicSettings.isRemoveAutoInstrMethods();
        if (value) {
          sb.append("1");
        } else {
          sb.append("0");
        }
        sb.append(";");
        sb.append("dumpdata="); sb.append(ddSettings.getDdDumpdataMode());sb.append(";");
        sb.append("acknowledge_completion_mode="); sb.append(ddSettings.getDdCompletionMode()+"%"+ddSettings.getDdApplyMode()+"%"+ddSettings.ddOptionForNDC+"%"+ddSettings.ddSaveFileOption);sb.append(";");
      } else {
        sb.append("Message=InActive");sb.append(";");
      }
      NDListener.logBCITrace(TestRunIDValue, "", "", "Status Message :" + sb.toString());
      if (NDSys.bciTraceLevel > 0)  NDListener.logBCITrace(TestRunIDValue, "", "Dynamic_Diagnostics_rep:action=ai_status;" + connection.toString(), "");
      sendOutput("Dynamic_Diagnostics_rep:action=ai_status;" + sb.toString() + '\n');
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "", "", "Exception occurred while parsing DD AI Status Message", e);
    }
  }

  private void handleInstrFileContentPreAckCtrlMsg(String clientMsg) {
    // A size of 0 gets an error reply, but processing still goes on. Then the status is read, size
    // and lmd are stored, the read timeout is set, and the byte counter is reset so the body count
    // starts at 0.
    if(clientMsg.indexOf("size=0;lmd=") != -1){
      sendOutput("nd_control_rep:action=instrumentation_profile;result=Error"+":<Could not recieve content of instrument profile having size 0.Check Instrument profile and retry again.>"+'\n');
    }
    NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
    instrProfileParseSuccess = true;
    findStatusFromClientMsg(clientMsg);
    findSizeAndCurrInsProfileInfoFromClientMsg(clientMsg);
    handleInstrumentationProfileCase(clientMsg);
    receivedBytes = 0;//reinitializing receivedBytes to 0
  }

  private void handleAutoDiscoveryFileContentCtrlMsg(String clientMsg) {
    try {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // A file of size 0 gets an error reply. Otherwise the discovery handler reads the file from
      // the connection and returns {time, classes, methods}, which are reported. A null result
      // sends no reply here.
      if(clientMsg.contains(";size=0;")){
        sendOutput("nd_control_rep:action=auto_discovery;result=Error"+":<Could Not start process of autodiscovery due to blank file received.>"+'\n');
        NDListener.logBCITrace(TestRunIDValue, "", "nd_control_rep:action=auto_discovery;result=Error"+":<Could Not start process of autodiscovery due to blank file received.>"+'\n', "");
        }
      else{
      long[] allFields = NDAutoDiscoveryHandler.recieveSettingsFileAndDiscoverAllEntities(clientMsg, connection);
      if (null != allFields) {
        NDListener.logBCITrace(TestRunIDValue, "", "nd_control_rep:action=auto_discovery;result=Success"+":<All operation completed successfully with client"+ connection.toString() +", totalTimeSpent="+ allFields[0] + ";totalClasses=" + allFields[1] + ";totalMethods="+ allFields[2] + ";", "");
        sendOutput("nd_control_rep:action=auto_discovery;result=Success;totalTimeTaken="+ allFields[0] + ";totalClasses=" + allFields[1] + ";totalMethods="+ allFields[2] + ";" + '\n');        
       }
      
      }
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "HandleAutoDiscoveredMessage", "Error occur while handling autodiscovery message", e);
    }
  }

  private void handleJadFileCollectionCtrlMsg(String clientMsg) {
    try {
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      String logMsg = "nd_meta_data_req:action=send_jad_file;result=Success:<All operation completed successfully with client";
      String sendResponse = "nd_meta_data_rep:status=complete;";
      // Success and failure replies differ only in the status text; exceptions are logged and get
      // no reply.
      boolean jadFileCreated = NDInstrumentManager.createJadFile(clientMsg);
      if(!jadFileCreated){
        logMsg = "nd_meta_data_req:action=send_jad_file;result=Failure:re-Transforming class process failed";
        sendResponse = "nd_meta_data_rep:status=Error Please see bci logs;";
      }
      NDListener.logBCITrace(TestRunIDValue, "", logMsg + connection.toString(),"");
      sendOutput(sendResponse + '\n');
      
      
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "HandleCreateJadFileMessage", "Error occur while handling create jad file message", e);
    }
  }
  
  private void handleMethodInstrumentationStatusMsg(String clientMsg){
    try{
      String[] allFields = clientMsg.split(";");
      String fqcStr = allFields[1].trim().toString();
      
      // The pattern is the text after '=' in the second field when that field is longer than 8
      // characters. 'Pattern=' is exactly 8, so an empty pattern gives null. '%3B' is decoded to
      // ';' because ';' separates fields.
      String fqpattern = fqcStr.length() > 8 ? fqcStr.split("=")[1] : null;
      if (null == fqpattern) {
        NDListener.logBCITrace(TestRunIDValue, "", "", " handleMethodInstrumentationStatusMsg | NULL FOUND FOR FQPATTERN");
      } else {
        fqpattern = fqpattern.replace("%3B", ";");
        // '.ALL' in any case reports all transformed classes; any other pattern reports the
        // matching methods.
        if(fqpattern.equalsIgnoreCase(".ALL")){
          NDClassTypeConfig.transformedClassInstrStatus(fqpattern);
        }else{
          NDClassTypeConfig.methodInstrStatus(fqpattern);   
        }
      }
    }catch(Exception e){
      NDListener.logBCIError(TestRunIDValue, "Server", "handleMethodInstrumentationStatusMsg", "Error occur while handling method instrumentation status msg", e);
      
    }
  }
  private void handleAutoDiscoveryCtrlMsg(String clientMsg) {
    try {
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // Parses the file-based filter request and saves which file is targeted.
      String fileInfo = NDAutoDiscoveryHandler.ParseAndCreateFileBasedFilterSetting(clientMsg);
      NDAutoDiscoveryHandler.saveTargetedFileName(fileInfo);
      NDListener.logBCITrace(TestRunIDValue, "", "", "Successfully asked filebasedfiltersetting fileInfo " + fileInfo);
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "HandleAutoDiscoveredMessage", "Error occur while handling autodiscovery message", e);
    }
  }

  private void handleMetaDataNeedCtrlMsg(String clientMsg) {
    try {
      if (NDSys.bciTraceLevel > 1)  NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
      if (NDSys.bciTraceLevel > 1)  NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // NDClientManager processes the metadata request using this server, then the reply says
      // complete, or Error when processing throws.
      NDClientManager.processClientMessage(clientMsg, this);      
      if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(TestRunIDValue, "", "nd_meta_data_rep:action=send_metadata;result=Success:<All operation completed successfully with client"+connection.toString(), "");
      sendOutput("nd_meta_data_rep:status=complete;" + '\n');
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "handleMetaDataNeedCtrlMsg", "Error occur while handling meta data message", e);
      sendOutput("nd_meta_data_rep:status=Error Please see bci logs;" + '\n');
    }
  }
    
    private void handleStartInstrumentationCtrlMsg(String clientMsg, boolean isUIDMsg) {
        try {
            // Starts a test. The epoch offsets are reset when their keys are absent, then
            // findStatusFromClientMsg parses all start keys and returns the settings lines. With a
            // cavEpochDiff the offset becomes it minus TimeStampDiff; otherwise the default base
            // is reduced. Example: cavEpochDiff=100 and TimeStampDiff=20 give 100000 - 20 = 99980
            // ms.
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
  
             // Writes the returned settings lines to the port file in port mode, or only applies
             // them in memory.
             parseAndUpdateInNDSettings(createFileInfo(), ndsettingContents);
            
          // Outside instance and port modes, the trace log directory is set again with the current
          // size and count.
          if(!NDControlConnModel.isinstanceAtStartUp && !NDControlConnModel.isndlPortAtStartUp) {
                NDListener.setBCITraceLogDir(NDSys.getBCITraceFileSize(), NDSys.getBCITraceFileCount());
            }
                        
           NDListener.logBCITrace(TestRunIDValue, "", "", "After setting cavepoc diff and timestamp diff between NDC and BCI."
                        + " DiffTimeFromNDC : "+diffTimeFromNDC + " originalCavEpochDiffTime : "+originalCavEpochDiffTime+" cavEpocDiffSentFromNDC : "+ cavEpochDiffTime);                
 
          // The test count and busy flags are set before the per-test reset, and
          // setAllFlagAndCountVars runs before InstrumentationBusy is set, because it clears that
          // flag.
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
        // Replies with the agent's jar UID list, terminated with ';' and a newline.
        String juidmsg = NDSourceCodeManager.createJUIDMessageForCtrlConnection();
        sendOutput(juidmsg + ";\n");
        if(NDSys.bciTraceLevel > 0 ) {
            NDListener.logBCITrace(TestRunIDValue, "", juidmsg, "");
        }
    }
    
    private void handleClientMessageForTakingHeapDump(String clientMsg) throws Exception {
        String respMessage = "";
        // Only one heap dump runs at a time; a second request is refused and quotes the time of
        // the previous one.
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
    
       // Reads the File= and live= fields. A given file must have an existing parent directory and
       // must not exist yet; otherwise an error reply is sent and false is returned. Without a
       // file, <NDHome>/logs/javacore_<n>.hprof is used. The dump runs on a daemon thread, and the
       // reply goes out at once.
       String[] allFields = clientMsg.split(";");
       String respMessage  = "";
       
       String fileName = null; // fileName
       boolean isOnlyLive = true;
       
       for(String eachFiled : allFields) {
             String[] keyVal = eachFiled.split("=");
             if (keyVal.length < 2)
               continue;
             String val = keyVal[1].toString();
            if(eachFiled.contains("File=")) {
                int lastIndexOfSlash = -1;
                // The condition is evaluated only for its side effect: lastIndexOfSlash becomes
                // the last backslash (char 92) if there is one, otherwise the last '/' (char 47),
                // otherwise -1, which makes the parent directory empty.
                if(((lastIndexOfSlash = val.lastIndexOf(92)) != -1) || (lastIndexOfSlash = val.lastIndexOf(47)) != -1 );
                String fileParentDir = val.substring(0, lastIndexOfSlash+1);
                fileName = val.substring(lastIndexOfSlash+1, val.length());
                //Check is parentDir exist then return true else generare error 
                File file = new File(fileParentDir);
                if(!file.exists()) {
                    respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Invalid file path specified by user. file name : "+val
                            + " , Parent dir is invalid. Dir "+fileParentDir+val+".>;\n";
                    sendOutput(respMessage);
                    NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
                    return false;
                }
                
                file = new File(val);
                if(file.exists()) {
                    respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because file path specified by user, "
                            + "already exists. File name : "+val+".>;\n";
                    sendOutput(respMessage);
                    NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
                    return false;
                }

                fileName = val;
            } else if(eachFiled.contains("live")) {
                // live=1 keeps only live objects and any other value dumps all objects; when the
                // field is absent, live objects only is the default.
                if(val.equals("1")) {
                    isOnlyLive = true;
                } else {
                    isOnlyLive = false;
                }
          }
       }
       //Take default file under ND home if not given
       if(null==fileName) {
        
         // The counter is incremented before use, so the first default file is javacore_1.hprof.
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
    
    private boolean handleFileCase(File file,String val) throws Exception{

        // Replies with an error and returns false when the file already exists or is not created;
        // an IOException propagates to the caller.
        if(!file.createNewFile()) {
            String respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of "
                    + "Not able to create specified file "+val+".>;\n";
            sendOutput(respMessage);
            NDListener.logBCITrace(TestRunIDValue, "", respMessage, "");
            return false;
        }
       return true;
    }

    private void resetNDCHostAndPort() {
        // Clears both the configured and the actual collector addresses, so that only the reroute
        // message's values apply.
        NDSettings.ndBCISettings.setNDCHost("");
        NDSettings.ndBCISettings.setNDCPort(IConstants.DEFAULT_NDC_PORT);
        NDSettings.ndBCISettings.setActualHost("");
        NDSettings.ndBCISettings.setActualPort("");
    }

    private void logPreInformationAtStartOfTest() {
         // The warning wording, naming the latest installed build, is used when
         // NDHelper.parseNDVersion returns false.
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
        // Takes the size= and lmd= values from the pre-ack. Example: '...;size=2048;lmd=1699;'
        // sets currentFileSize to 2048 and currentReceivedProfileInfo to 'size=2048;lmd=1699'.
        // Fields are matched by substring, and when no size field is present the previous size is
        // kept.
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
      // Applies a modify message in a fixed order: status, file-based keywords, method-monitor
      // keywords, exception settings, the general run-time arguments, then consistency checks. A
      // profile size of 0 ends it with an error reply before any keyword is applied.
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
      // Any 'Exception' text in the message re-parses the exception capture settings.
      if(clientMsg.indexOf("Exception") != -1)
        NDSettings.ndExceptionCaptureSettings.parseExceptionCaptureSettings(clientMsg);
      
      parseAndProcessRunTimeArguments(clientMsg);      

      performConsistencyChecks();
  }
   

    public void handleFileBasedKeywordsAtRunTime(String clientMsg) {
        
      // Updates the monitoring flags and re-parses HTTP capture settings when any HTTP key
      // appears. It switches interface instrumentation on or off, passes the message to the
      // file-based keyword handler when any file keyword appears, and rebuilds the not-captured
      // header lists. Keywords are matched as substrings anywhere in the message.
      handleMonitoringCompatibilityAtRunTime(clientMsg);
        
      if(clientMsg.indexOf("captureHTTPRe")!=-1 || clientMsg.indexOf("hdrListForValueAsId") != -1 || clientMsg.indexOf("logNonNSUrlAndQueryRecord") != -1 || clientMsg.indexOf("urlLength") != -1 || clientMsg.indexOf("uriQueryLength") != -1 || clientMsg.indexOf("enableNDSession") != -1 || clientMsg.indexOf("captureHttpTraceLevel") != -1 ||clientMsg.indexOf("captureHttpSessionTraceLevel") != -1 || clientMsg.indexOf("maxFieldValueLength") != -1 || clientMsg.indexOf("maxRecordValueLength") != -1) {
        NDSettings.ndHttpCaptureSettings.parseHttpCaptureSettings(clientMsg);
      }
      if(clientMsg.indexOf("captureHTTPRe")!=-1) {//Validation of HTTP capture filters
         
        ndFileBasedKeywordHandler.validateFileBasedKeywords(clientMsg);
      }

      // The flag keys are matched with the ';' on each side. Turning interface instrumentation off
      // also refreshes the interface collections.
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

    // Runs the general modify handling and the AS and app-log changes, then replies Ok or with the
    // returned error. When the message lists profiles, it then sets up and requests the changed
    // run-time profiles, so a modify message with profiles can draw more than one Ok reply.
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
    // Counts the run-time profiles not yet held and, when there are some, requests the first one.
    // The Ok here is sent only when nothing was requested.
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
    // Runs only with the socket dump option on: it turns on socket dumping, calls dump11Record
    // with '5', and dumps the method metadata.
    if(NDSys.getDumpSocketOption()) {
      NDSys.setDumpOnSocketFlag(true);  
      NDSys.dump11Record("5",false);
      NDHelper.dumpMethodMetadata();                       
    }    
  }  
  
  private void createEnvAtRunTimeForInstrumentProfiles(String clientMsg) {
    // Sizes the run-time arrays from numInstrProfile and resets the run-time counters, flags and
    // map, then collects the names and their size/lmd messages. When the profile set differs from
    // what is held, the known-profile list and instrumentation collections are cleared so that
    // every profile is requested again.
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
   // The comparison uses the map built just above, so the names and messages must be collected
   // first.
   if(NDInstrumentProfileHandler.isModifiedInstrProfList(RunTimeInstrumentProfileMessageMap)) {
       if(NDInstrumentProfileHandler.instrumentTarceLevel > 0 )
       {
            NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentSettings | At Runtime Different setting found for instrumentation.Clearing and Updating Instrumenting collections at specified level of instrumentation." );
       
}
        PreviousInstrumentProfileInfoList.clear();
        NDInstrumentManager.resetAllCollections();
    }
}

  private void handleInstrumentationProfileContentOrOtherMessageCase(String clientMsg) {
    try {
      parseReceivedInstrumentProfileContentAndSetInWhiteList(clientMsg);
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "handleInstrumentationProfileContentOrOtherMessageCase",
          "Error in handling instrument profile.", e);
    }
  }

  /**
   * This method is called to parse Instrument profile Content and Set in the WhiteListManager
   * 
   * @param clientMsg
   *          - contains the content of Instrument Profile to be parsed
   */
  private void parseReceivedInstrumentProfileContentAndSetInWhiteList(String clientMsg) {
    try {
      // A line starting with '<?xml' begins a profile body, which handleInstrumentFile reads to
      // its end. The run-time or start-time handler then finishes it depending on RunTimeFlag, and
      // a run-time profile that failed to parse goes to the start-time handler. Any other line
      // gets an invalid-content reply, and its profile is forgotten so it can be requested again.
      if (clientMsg.startsWith("<?xml")) {

        /**
         * we are recieving profile in the form of String instead of stream check if data available is matching the size
         * of instr profile if it is matching then go for validation else continue adding data into the string.
         */

        handleInstrumentFile(clientMsg);
        if(RunTimeFlag && instrProfileParseSuccess){
          RunTimeFlag = false;
          finalHandleInstrfileForRunTimeCase(clientMsg);
          return;
        }
        // This method handles the once create conditions of data connections
        finalHandleInstrfile(clientMsg);
        return;

      } else { // content other than an instrument profile
        // remove entry of current profile from datastructure so that can excute multiple times by controller
        removeFromPreviousInsProfileList();

        isInstrumentProfileValid = false;

        // Blank lines are dropped without a reply.
        if (clientMsg.trim().length() > 0) {
          sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
              + ";result=Error:<Invalid Content found On Control Connection : Content - " + clientMsg + " >;"
              + (char) 10);
          if (NDSys.bciTraceLevel > 0)
            NDListener.logBCITrace(TestRunIDValue, "",
                "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                    + ";result=Error:<Invalid Content found On Control Connection : Content - " + clientMsg + " >;"
                    + (char) 10,
                "");

        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "parseReceivedInstrumentProfileContentAndSetInWhiteList",
          "Error in handling instrument profile and setting content in whitelist.", e);

      sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
          + ";result=Error:<Exception occured on setting final constraints of Instrument profile>;" + (char) 10);
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "",
            "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                + ";result=Error:<Exception occured on setting final constraints of Instrument profile>" + (char) 10,
            "");
    }
  }

  /**
   * 1. check all the Instr profile files recieved or not 2. if so, manage collections and create Data connections
   * once 3. else, validate and send response for multiple profiles
   * 
   * @param clientMsg
   */
  private void finalHandleInstrfile(String clientMsg) {

    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(TestRunIDValue, "", "", "Inside finalHandleInstrfile ,where numberOfInstrumentedProfile= "
          + numberOfInstrumentedProfile + " countforcurIP= " + countforcurIP
          + " NumberOfParsedAndSetInWhiteListFiles= " + NumberOfParsedAndSetInWhiteListFiles
          + " NumberOfInstrumentFilesTOAsk= " + NumberOfInstrumentFilesTOAsk + " OnceCreate =" + OnceCreate);
    }

    // This if condition is check whether all instrument profile has been coming are parsed
    if (NumberOfParsedAndSetInWhiteListFiles == NumberOfInstrumentFilesTOAsk) {

      if (OnceCreate) { // This condition is for calling data connection only one so that that data manager is not
                        // initialized more than once
        // creating Data Connections for both BCI and appLog after processing instrument profile and setting constraints
        // Mapping IP's with current avalilabe instrument profiles

        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Creating Data connections.");
        }

        if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "",
              "InstrumentSettings | After collecting all instrument profiles finally managing collections");
        }

        NDInstrumentManager.manageAllInstrCollections();// managing the remaining Instr Data Collections
        NDInstrumentProfileHandler.keepAllCurrInstrProfiles(InstrumentProfileMessageMap); // maintaining instr profiles at
                                                                                          // startTest

        startDataConnectionsForBothLogAndBCIData();

        OnceCreate = false;
      }
    } else {
      // Validate and send response in case of Multiple Instrument Profile For Startup/StartTest
      validateAndSendMsgForMultipleProfile();
    }
  }

  private void finalHandleInstrfileForRunTimeCase(String clientMsg) {
    // When the run-time parsed count reaches the number to request, it replies Ok, finalises the
    // collections, remembers the run-time profiles and dumps the metadata again. Otherwise it
    // requests the next changed run-time profile.
    if (runTimeNumberOfParsedAndSetInWhiteListFiles == runTimeNumberOfInstrumentFilesTOAsk) {

      //BciRep response for mid test modification of Instrumentation Profile
      sendOutput("nd_control_rep:action=modify;result=Ok;" + (char) 10);

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentSettings | At run time managing collections");
      }

      NDInstrumentManager.manageAllInstrCollections();// managing Instrumentation Collections at Run Time
      NDInstrumentProfileHandler.keepAllCurrInstrProfiles(RunTimeInstrumentProfileMessageMap); // maintaining instr
                                                                                               // profiles at runtime

      dumpMetaDataAtRunTime();
    } else {
      // Validate and send response in case of Multiple Instrument Profile For RunTime case
      validateAndSendMsgforMultipleProfileAtRunTime();
    }
  }

  private void handleInstrumentFile(String clientMsg) throws Exception {
    StringBuffer xmlData = new StringBuffer();
    String resLine = "";
    // Reads the rest of a profile body directly from the connection, bypassing the dispatcher,
    // until the counted bytes equal the announced size. It then checks the end tag and validates
    // against <NDHome>/schema/NDProfileSchema.xml before applying. Each failure forgets the
    // profile, marks it invalid, sends an error and counts it as handled, so the start or run-time
    // sequence can still finish.
    xmlData.append(clientMsg); // appending first line of instrum content in xml stringbuffer
    receivedBytes += clientMsg.getBytes().length + 1; // Bytes recieved from control connection
    if (NDSys.bciTraceLevel > 2) {
      NDListener.logBCITrace(TestRunIDValue, "", "", "current line = " + clientMsg + " | length = " + clientMsg.length()
          + " | total recieved bytes : " + receivedBytes);
    }

    // The loop ends only when the byte count lands exactly on currentFileSize; each line adds its
    // length in bytes (platform charset) plus one for the newline that readResponseLine drops. For
    // example, a 3-line profile with lines of 40, 25 and 30 bytes counts 41+26+31 = 98 bytes. If
    // the count passes the size without equalling it, the loop keeps reading.
    while (receivedBytes != currentFileSize) {
      try {
        resLine = connection.readResponseLine();
        xmlData.append(resLine);
        receivedBytes += resLine.getBytes().length + 1;
        if (NDSys.bciTraceLevel > 2) {
          NDListener.logBCITrace(TestRunIDValue, "", "",
              "current line = " + resLine + " | length = " + resLine.length() + " | total recieved bytes : "
                  + receivedBytes);
        }
      } catch (ConnectionException e) { // when timed out
        NDListener.logBCIError(TestRunIDValue, "Server", "handleInstrumentFile",
            "Time out occured during reading Instr profile content.Will try again untill the targetbytes not recieved.",
            e);

        // With the 60-second read timeout each timed-out read is about one minute, which is why
        // the limit is reported in minutes. Successful reads do not reset this count.
        idleTimeOutCountForInstrProfile++;

        if (idleTimeOutCountForInstrProfile == NDSys.targetInstrrofileContentTimeOut) {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(
                TestRunIDValue,
                "",
                "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                    + ";result=Error:<Content of instrument profile  not recieved from last  "
                    + NDSys.targetInstrrofileContentTimeOut + " minutes. Where Instrument ProfileSize = "
                    + currentFileSize + ", Recieved Content Size = " + receivedBytes + " So closing Control connection.>",
                "");
          }

          // remove entry of current profile from datastructure so that can excute multiple times by controller
          removeFromPreviousInsProfileList();

          isInstrumentProfileValid = false;
          sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
              + ";result=Error:<Content of instrument profile  not recieved from last  "
              + NDSys.targetInstrrofileContentTimeOut + " minutes. Where Instrument ProfileSize = " + currentFileSize
              + ", Recieved Content Size = " + receivedBytes + " So closing Control connection.>" + (char) 10);

          // as Instrument profile is not valid then time out the wait for control connection
          idleTimeOutCountForInstrProfile = 0;
          // The connection is closed after the limit is reached; run() then reconnects.
          instrProfileParseSuccess = false;
          NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of
                                                  // InstrProfile
          closeCurrentControlConnection();
          return;
        }
      } catch (Exception e) {
        // Other errors, such as a null line from a closed channel, count toward the same limit;
        // until it is reached, the loop retries.
        idleTimeOutCountForInstrProfile++;

        if (idleTimeOutCountForInstrProfile == NDSys.targetInstrrofileContentTimeOut) {
          // remove entry of current profile from datastructure so that can excute multiple times by controller
          removeFromPreviousInsProfileList();

          isInstrumentProfileValid = false;

          sendOutput("nd_control_rep:action=instrumentation_profile;status="
              + statusValue
              + ";result=Error:<Exception occured while reciveing content of Instrument profile. Where Targeted Idle time for Instrument Profile content = "
              + NDSys.targetInstrrofileContentTimeOut + " minutes.FileSize = " + currentFileSize
              + ", Recieved Content Size = " + receivedBytes
              + " So closing Control connection.>"
              + (char) 10);

          // as Instrument profile is not valid then time out the wait for control connection
          idleTimeOutCountForInstrProfile = 0;
          instrProfileParseSuccess = false;
          NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of
                                                  // InstrProfile
          closeCurrentControlConnection();
          return;
        }
      }
    }

    // A body that reached its byte count without the closing tag fails without schema validation.
    if (!(xmlData.toString().contains("</instrumentationprofile>"))) {
      // remove entry of current profile from datastructure so that can excute multiple times by controller
      removeFromPreviousInsProfileList();

      isInstrumentProfileValid = false;
      sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
          + ";result=Error:<End tag </instrumentationprofile> of " + instrumentationProfileName
          + " not found. Please check the instrument profile.>;" + (char) 10);
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "",
            "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                + ";result=Error:<End tag </instrumentationprofile> of " + instrumentationProfileName
                + " not found. Please check the instrument profile.>;" + (char) 10,
            "");
      }
      instrProfileParseSuccess = false;
      NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of
                                              // InstrProfile
      return;
    } else {
      try {
        // validating XML profiles with the schema
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

        // Load a WXS schema, represented by a Schema instance.
        Schema myschema = schemaFactory.newSchema(new File(NDSys.getNDHome() + "/schema/NDProfileSchema.xml"));

        // configuring the document builder
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setSchema(myschema);
        // profile content comes from the control connection, so no DOCTYPE or external entities are allowed
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        // for making the xml file
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = null;
        Document doc2 = null;

        // validating the xml file from schema
        StringReader reader = new StringReader(xmlData.toString());
        // Validation and parsing are separate passes over the same text. A validation error throws
        // into the catch below before anything reaches the white list. External DTD and schema
        // access are both turned off on the validator.
        Validator validator = myschema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        validator.validate(new StreamSource(reader));

        if (isWriteIPIntoDisk) {
          doc = dumpInstrumentProfileBCISide(doc2, docBuilder, xmlData);
        } else {
          // The text is encoded as UTF-8 bytes for parsing.
          doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(xmlData.toString().getBytes("utf-8"))));
        }
        // setInWhiteList also counts the profile as parsed.
        setInWhiteList(doc);

        instrProfileParseSuccess = true;
        return;

      } catch (Exception e) {
        // remove entry of current profile from datastructure so that can excute multiple times by controller
        removeFromPreviousInsProfileList();

        isInstrumentProfileValid = false;
        instrProfileParseSuccess = false;
        NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of InstrProfile
        sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
            + ";result=Error:<validation fail  instrumentation profile " + instrumentationProfileName
            + " is not correct : " + e.getMessage() + ">"
            + (char) 10);

        NDListener
            .logBCIError(TestRunIDValue, "Server", "handleInstrumentFile",
                "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                    + ";result=Error:<validation fail  instrumentation profile " + instrumentationProfileName
                    + " is not correct.>", e);
        return;
      }
    }
  }

  /**
   * removed the entry of current profile folder name from the list
   */
  private void removeFromPreviousInsProfileList() {
    // Removes every entry that contains the current 'size=..;lmd=..' text, stepping the index back
    // after each removal so that the entry moved into that slot is also checked. Profiles that
    // share both size and lmd are removed together.
    if (PreviousInstrumentProfileInfoList.size() > 0) {
      for (int i = 0; i < PreviousInstrumentProfileInfoList.size(); i++) {
        if (PreviousInstrumentProfileInfoList.get(i).toString().indexOf(currentReceivedProfileInfo) != -1) {
          PreviousInstrumentProfileInfoList.remove(i); // destroy the entry of profile in list
          i--; // the next entry has moved to this index
        }
      }
    }
  }

  private void setInWhiteList(Document doc) throws Exception {
    // Applies the document; the first call of a test passes false and later calls pass true. The
    // profile then counts toward the run-time or start-time total according to
    // RunTimeFlagForCount, which is cleared when used.
    if (firstSend == false) {
      ndhelper.setIPListAndMetaData(doc, firstSend);
      firstSend = true;
    } else {
      ndhelper.setIPListAndMetaData(doc, firstSend);
    }

    // update the count after validating the IP and mon
    if (RunTimeFlagForCount) {
      RunTimeFlagForCount = false;
      runTimeNumberOfParsedAndSetInWhiteListFiles++;
    } else {
      NumberOfParsedAndSetInWhiteListFiles++;
    }
  }

  /**
   * To dump instrumentation profile recieved at BCI side we will use this method
   */
  private Document dumpInstrumentProfileBCISide(Document doc2, DocumentBuilder docBuilder, StringBuffer xmlData)
      throws Exception {
    File f;

    // Writes the text to the next numbered dump file and parses that file. The number keeps rising
    // across profiles until setAllFlagAndCountVars resets it, and the doc2 argument is replaced by
    // the parsed document.
    int num = currentFileNumber++;

    // create new file for writing the instrum file
    f = createMultipleInstrDumpFiles(num);
    FileOutputStream fos = new FileOutputStream(f);
    fos.write(xmlData.toString().getBytes());
    fos.flush();
    fos.close();

    doc2 = docBuilder.parse(f);

    return doc2;
  }

  /**
   * Creates a numbered dump file next to the configured instrumentation profile file path, for debugging
   * instrumentation profiles
   * 
   * @param curFileNumber
   * @return the dump file, or null if the path could not be built
   */
  private File createMultipleInstrDumpFiles(int curFileNumber) {
    try {
      String[] pathParts = null;
      // Example: '/tmp/ip/profile.xml' with number 2 gives '/tmp/ip/InstrProf_2_profile.xml'. The
      // directory part ends at the first occurrence of the file name, and a null path or any other
      // error returns null.
      pathParts = filePathOfInstrProfile.split("/");

      String filename = pathParts[pathParts.length - 1].toString();
      String path = filePathOfInstrProfile.substring(0, filePathOfInstrProfile.indexOf(filename));

      String newNameOfFile = path + "InstrProf_" + curFileNumber + "_" + filename;

      return new File(newNameOfFile);
    } catch (Exception e) {
      return null;
    }
  }

  private void handleStopInstrumentationCase(String clientMsg) {
    try {
      // Stops only when the message status is running or stopping, in any case; other statuses get
      // no reply.
      if (statusValue.equalsIgnoreCase("running")) {
        handleStoppingCaseAtStopInstrumentCase();
      } else if (statusValue.equalsIgnoreCase("stopping")) {
        handleStoppingCaseAtStopInstrumentCase();
      }

    } catch (Exception e) {
    }
  }

  private void handleStoppingCaseAtStopInstrumentCase() {
    handleStoppingCaseAtStopInstrumentCase(false);
  }

  /**
   * Handles the stop instrumentation case. If isSaaSCase is true then no response is sent for stop instrumentation.
   * 
   * @param isSaaSCase
   */
  public static void handleStoppingCaseAtStopInstrumentCase(boolean isSaaSCase) {

    try {

      // Ends a test: sends the last method record, turns off socket dumping, stops the
      // auto-sensor, data and app-log connections, any dynamic session and the heap profiler, and
      // resets the monitor manager. It replies Ok with the current status unless isSaaSCase,
      // clears the busy and retry flags, and refreshes the agent file. Any failure sends a
      // stopping/Error reply.
      if (NDSys.getFpTraceLevel() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "",
            "After current test completion, FlowpathCount Status -> CompleteFlowpaths : "
                + NDSys.getCompleteFPCounts() + " , SlowVerySlowErrorFlowpaths : " + NDSys.getSlowVrySlowFPCounts()
                + " , ForcedFlowpaths  : " + NDSys.getForcedFPCounts() + " , doNotDiscardFlowpaths  : "
                + NDSys.getDoNotDiscardFPCounts() + " , discardedFlowpaths : " + NDSys.getDiscardedFPCounts());
      // resetting dump on socket feature
      if (NDSys.getDumpSocketOption()) {
        NDSys.setDumpOnSocketFlag(false);
      }

      // dumpMethodLastRecord(10) runs before the data connections are closed, so that record can
      // still be sent.
      NDSys.dumpMethodLastRecord(10);

      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "10 Record Sent");
      }

      stopDumpingStackTrace = true; // flag to stop stack trace thread
      // stop auto sensor
      NDSys.stopAutoSensor();
      // stop the data connections
      NDSys.closeDataSocket();
      NDSys.stopNDAppLogHandler();

      // Whenever test is stopped, this method is called to perform internal cleanup on NDDynamicProfiler level
      NDSys.stopDynamicSession();

      // Close heap dump profiler timer if test is stopped forcefully.
      if (NDHeapProfilerManager.timer != null) {
        NDHeapProfilerManager.timer.stopForcefullyHeapProfiler();
        NDListener.logBCITrace(TestRunIDValue, "", "", " Server |  handleClientMessageForTakingHeapDump | Heap Profiler stopped " );
      }
      
      // resetMonitoringData clears the JMX monitoring map and Hostnames List
      if (ndMonitorManager != null) {
        ndMonitorManager.resetMonitoringData();
        ndMonitorManager = null;
      }
      
      if (!isSaaSCase) {
        sendOutput("nd_control_rep:action=stop_instrumentation;status=" + statusValue + ";result=Ok;" + (char) 10);
        NDListener.logBCITrace(TestRunIDValue, "", "", "Response from BCI - " + "nd_control_rep:action=stop_instrumentation;status=" + statusValue + ";result=Ok;" + " -->  NetDiagnostics test stop at " + new Date()
            + " size of cached preparedqueries = " + NDSQLProcessor.preparedQueryIDLookup.size()
            + " size of cached nonPrepared queries = " + NDSQLProcessor.nonPreparedQueryIDLookup.size()
            + " InstrumentationBusy =" + InstrumentationBusy);
        
      } else {
        NDListener.logBCITrace(TestRunIDValue, "", "",
            "At handleStoppingCaseAtStopInstrumentCase,Stopped other Connections as going to connect with SaaS controller");

      }

      controlCommunicationBusyFlag = false;
      retryForDataConn = false;
      String path = NDSysEx.getFilePath();
      try {
        if (path != null) {
          ApplicationAttributeInformation.getFileForJavaAgent(path);
        }
      } catch (Exception e) {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(TestRunIDValue, "Server", "handleStoppingCaseAtStopInstrumentCase",
              "Exception Occured While getting file path", e);
      }

    } catch (Exception e) {// If any error occured then send error msg to controller
      NDListener.logBCIError(TestRunIDValue, "Server", "handleStoppingCaseAtStopInstrumentCase",
          "Error while stoping instrumentation.", e);
      sendOutput("nd_control_rep:action=stop_instrumentation;status=stopping;result=Error:<Unable to stop Instrument>;"
          + (char) 10);
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "",
            "nd_control_rep:action=stop_instrumentation;status=stopping;result=Error:<Unable to stop Instrument>;"
                + (char) 10,
            "");
      }
    }
  }

  /**
   * Checks all the connections and sends ack for stop instrumentation
   */
  private void checkAllTheconnectionsAndSendAckForStopInstrumentation(boolean sendResponse) {
    // With a thread sample interval above 0 the auto-sensor connection is waited on too. With
    // sendResponse set, Ok is sent only when every wait succeeded.
    if (NDSettings.ndASSettings.getThreadSampleInterval() > 0) {
      checkConnectionsWithAS(sendResponse);
    } else {// if data connection is opened when auto sensor is disabled
      checkConnectionsWithOutAS(sendResponse);
    }
  }

  /**
   * Waits for AppLog and Data Connections to close when auto sensor is disabled
   */
  private void checkConnectionsWithOutAS(boolean sendResponse) {
    boolean appLog = false;
    boolean data = false;
    // A connection already marked closed counts as success without waiting.
    if (!NDAppLogHandler.connectionClosed) {
      appLog = waitForAppLogConnectionClose();
    } else { // if appLog connection is already closed then appLog should be true
      appLog = true;
    }

    if (!NDSys.connectionClosed) {
      data = waitForDataConnectionClose();
    } else { // if data connection is already closed then data should be true
      data = true;
    }

    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(TestRunIDValue, "", "",
          "All connections status are : appLog - " + appLog + " Data - " + data);
    }

    if (sendResponse)
      sendResponseWithOutAutoSensorCase(appLog, data);
  }
  
  private void checkConnectionsWithAS(boolean sendResponse)
  {
    boolean appLog = false, data = false, as = false;
    // The auto-sensor is waited on only when its stop flag is already set; otherwise it counts as
    // success.
    if(NDSys.ndAutoSensorUsingStackTrace.getToStopThread())
      as = waitForASConnectionClose();
    else as = true;
    
    if(!NDAppLogHandler.connectionClosed)
      appLog = waitForAppLogConnectionClose();
    else appLog = true;
    
    if(!NDSys.connectionClosed)
      data = waitForDataConnectionClose();
    else data = true;
    
    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(TestRunIDValue,"","","All connections status are : appLog - " + appLog + " Data - " + data + " AutoSensor - " + as);
    
   
    if(sendResponse)
      sendResponseWithASCase(appLog, data, as);

  }
  
  private void sendResponseWithASCase(boolean appLog, boolean data, boolean as)
  {
    // All three states must be true for an Ok reply; any false state sends the generic error with
    // the current status.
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
    // Both states must be true for an Ok reply.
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
    // 6000 rounds of 10 ms bound the wait at about 60 seconds. The log reports i*10, the time
    // slept before the check that succeeded.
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
    // Same 10 ms polling bound, waiting for the auto-sensor's stop flag to be set.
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
    // Same 10 ms polling bound, for the app-log connection.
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
        // Runs the start steps in order: a new NIO dispatcher, the optional AS dump file, counter
        // and monitor resets, HTTP capture, monitoring flags, file-based keywords, header lists,
        // method monitoring, exception settings, and profile collection with arguments. Then come
        // the profile exchange, consistency checks and app-log messages. A critical file timeout
        // stops the sequence there and is only logged.
        setNioDispatcherObj(new NIODataDispatcher());
        
        isRuntimeApplied = false;
        
        // The AS file name uses TestRunIDValue, which findStatusFromClientMsg has already set from
        // testIdx.
        if(dumpOnASFile == true)
          setFileForASDataConn();
        
        if(NDSys.getFpTraceLevel() > 0)
          NDListener.logBCITrace(TestRunIDValue,"","","Before resetting fpCounters for current test, Previous FlowpathCount Status -> CompleteFlowpaths : "+NDSys.getCompleteFPCounts()+" , SlowVerySlowFlowpaths : " + NDSys.getSlowVrySlowFPCounts() + " , ForcedFlowpaths  : "+NDSys.getForcedFPCounts()+ " , doNotDiscardFlowpaths  : "+NDSys.getDoNotDiscardFPCounts()+" , discardedFlowpaths : "+NDSys.getDiscardedFPCounts());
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
          // Dropping the manager here makes the first cm_init_monitor of this test create it
          // again.
          ndMonitorManager.resetMonitoringData();
          ndMonitorManager = null;
        }
        
        NDSettings.ndHttpCaptureSettings.parseHttpCaptureSettings(clientMsg);// This will parse messaage and fill NDHttpCaptureSetting object.
        
        handleMonitoringCompatibility(clientMsg);

        ndFileBasedKeywordHandler.parseFileBasedKeywords(clientMsg, connection, serverThread, false);

        collectNotCapturedHeadersList();
        
        handleMethodMonitoring(clientMsg);
        
        NDSettings.ndExceptionCaptureSettings.parseExceptionCaptureSettings(clientMsg);
        
        ResetBCIArgumentsAndCollectInstrProfileInfo(clientMsg);

        // Profile requests go out only after the arguments have been stored by
        // ResetBCIArgumentsAndCollectInstrProfileInfo.
        HandleAccordingToNumOfInsFiles(clientMsg);                 
        
        performConsistencyChecks();
        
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
    // Validates the auto-sensor settings and logs when the monitor or AS report interval is not a
    // multiple of the progress interval; nothing is changed. Example: progress 10000 and monitor
    // 25000 leave 5000 over, so the mismatch is logged.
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
      // cannot be opened, dumping AS data to file is turned off.
      outToFile = new FileOutputStream(NDSys.getNDHome()+ "/logs/as_raw_data_" + Server.instanceInfo + Server.TestRunIDValue + ".txt");
    } catch (FileNotFoundException e)
    {
      // The test then runs without AS file dumping.
      dumpOnASFile = false;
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
    // At start, a method or exception monitor file key means file-based monitoring unless the
    // message carries its NA value; a message without the key turns file-based mode off. Example:
    // 'ndMethodMonFile=NA' gives false and 'ndMethodMonFile=/x/mm.txt' gives true.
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
  
  private void handleMonitoringCompatibilityAtRunTime(String clientMsg)
  {
    // Run-time version: a key that is absent leaves the current mode unchanged.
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
    // current message neither turned on file-based method monitoring nor carries a method list.
    if((NDMethodMonitor.mmTRNum == 0 && methodMonitoringFileBased == false && !clientMsg.contains("ndMethodMonitoringList=")))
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
    // Runs only with HTTP condition monitoring on. It computes not-captured headers from the
    // request lists (type 1) and the response lists (type 2) at both the L1 and full flowpath
    // levels.
    if(!NDHttpConditionStats.getHttpMonitorEnabled())
    {
      if(NDHttpConditionStats.ndHttpCptureTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","Condition Monitoring is in disabled state: so retunring with out creating not captured list.");
      return;
    }
    else 
      if(NDHttpConditionStats.ndHttpCptureTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue,"","","Condition Monitoring is in enabled state: so creating not captured list.");

    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getHdrList(), (byte)1);
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getHdrList(), (byte)1);
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getHdrList(), (byte)2);
    NDHttpConditionStats.findNotCapturedReqAndRespHdrLists(NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getHdrList(), (byte)2);
  }
  
  public void setAllFlagAndCountVars()
  {
	 //set default values of some variable to avoid the static flags;
	isWriteIPIntoDisk = false;
     // Resets all per-test profile bookkeeping: arrays, maps, counters, OnceCreate, flags, receive
     // counters and the busy flag, so each start or abort begins with no profile requested or
     // parsed. PreviousInstrumentProfileInfoList is static and not cleared here, so profiles
     // received in earlier tests stay known.
     filePathOfInstrProfile = null;
	  
	InstrumentationProfiles= null;
	RunTimeInstrumentationProfiles = null; //for run time profile
    InstrumentationProfileMessages = null;
    RunTimeInstrumentationProfileMessages=null; //for run time message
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
	    // With no profiles the data connections start at once. One profile and several profiles
	    // take separate paths, and a count of 0 without the no-profile marker does nothing more.
	    if(noInstrumentProfileMode){ //handling for no IP mode
	       NDListener.logBCITrace(TestRunIDValue,"","","WARNING :- No Instrumentation profiles selected for current test.");
	       startDataConnectionsForBothLogAndBCIData();
	       sameLmdNameSizeOfInstProfileFlag = true;
	       return;
	    }	    
	    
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
    // The count must be read first, because it sizes the name and message arrays.
    findNumberOfInstrumentedProfile(clientMsg,false);

    if(!noInstrumentProfileMode)
    {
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
    
    
    // Stores the message arguments as properties after the profile bookkeeping.
    NDHelper.setArgsInProperties(clientMsg,ndlistenerobj);
    stopDumpingStackTrace = false;
  }
  
  private void handleMultipleInstrumentationProfileCase(String clientMsg)
  {
    // Counts the profiles to request, requests the first one if there is any, and starts the data
    // connections at once when nothing needed requesting.
    findNumberOfInstrumentProfilesToAsk();

    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(TestRunIDValue,"","","Total Number of InstrumentPorfiles = "+numberOfInstrumentedProfile+ ", Number of InstrumentProfileToAsk from NDCollecter = "+NumberOfInstrumentFilesTOAsk);

    VerifyAndAskSendInstrumentProfileMessage();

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
    // Once the cursor has passed every profile, nothing remains to request.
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

  private void findNumberOfInstrumentProfilesToAsk() {
    try {
      NumberOfInstrumentFilesTOAsk = 0; //Caution: Set it 0 at the start of the Method

      // The flag makes checkForIPData answer without recording, so counting leaves the known list
      // unchanged. Example: 3 profiles, 1 of them already held, give 2.
      for (int i = 0; i < numberOfInstrumentedProfile && null != InstrumentationProfiles; i++) {
        CheckNumberOfFilesAskedInstrumentFilesFlag = true;
        //Note: if checkForIPData() returns "NA" the profile is already present and need not be asked for.

        if (!checkForIPData(InstrumentProfileMessageMap.get(InstrumentationProfiles[i].toString())).equals("NA")) {
          NumberOfInstrumentFilesTOAsk++;
        } 
      }
      CheckNumberOfFilesAskedInstrumentFilesFlag = false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "findNumberOfInstrumentProfilesToAsk", "Exception occured.", e);
    }
  }

  /*Getting number of new Instrument Profile at Run Time : Start*/
  private void findNumberOfInstrumentProfilesToAskAtRunTime() {
    try {
      runTimeNumberOfInstrumentFilesTOAsk = 0; //Caution: Set it 0 at the start of the Method
      // Same counting for the run-time profiles; the loop stops when the name array is null.
      for (int i = 0; i < runTimeNumberOfInstrumentProfiles; i++) {
        CheckNumberOfFilesAskedInstrumentFilesFlag = true;
        if (null == RunTimeInstrumentationProfiles)
          break;
        if (!checkForIPData(RunTimeInstrumentProfileMessageMap.get(RunTimeInstrumentationProfiles[i].toString())).equals("NA")) {
          runTimeNumberOfInstrumentFilesTOAsk++;
        }
      }
      CheckNumberOfFilesAskedInstrumentFilesFlag = false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "findNumberOfInstrumentProfilesToAskAtRunTime", "Exception occured.", e);
    }
  }

  /*Getting number of new Instrument Profile at Run Time : END*/

  /* Start : Asking NDCollecter for the next InstrumentProfile whose lmd and size differ.
   * CASE: when there is more then 1 IPs.
   */
  private void validateAndSendMsgForMultipleProfile() {
    try {
      ++numOfcall;
      // Moves countforcurIP past held profiles and requests the first changed one, which
      // checkForIPData records as known, and clears sameFlag. It stops after one request, so each
      // received profile leads to the next request, and countforcurIP keeps its place between
      // calls.
      for (int i = countforcurIP; countforcurIP < numberOfInstrumentedProfile && null != InstrumentationProfiles;) {
        if (!checkForIPData(InstrumentProfileMessageMap.get(InstrumentationProfiles[countforcurIP].toString())).equals("NA")) {
          instrumentationProfileName = InstrumentationProfiles[countforcurIP].toString();
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + "" + '\n', "");
          }
          sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + "" + '\n');

          try {
            connection.setConnectionTimeOut(60000);
          } catch (Exception e) {
            // A timeout that cannot be set is reported for this profile, and the timeout falls
            // back to 0.
            sendOutput("nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n');
            if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n', "");
            }
            try {
              connection.setConnectionTimeOut(0);
            } catch (Exception e1) {
            }
          }
          countforcurIP++;
          sameFlag = false;
          break;
        } else
          countforcurIP++;
      } //for 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "Server", "validateAndSendMsgForMultipleProfile", "Exception occured.", e);
    }
  }

  /*Run Time cases ,when number of profiles is more then 1 : Start*/
  private boolean validateAndSendMsgforMultipleProfileAtRunTime() {
    ++numOfcallAtRunTime;
    // Scans from the first run-time profile on every call, skipping held ones, and requests the
    // first changed one, setting both run-time flags. Profiles requested earlier were recorded by
    // checkForIPData, so a new scan moves past them. It returns true when nothing needed
    // requesting.
    int runTimeCountForCurIP = 0;
    boolean sameFlagForRunTime = true;
    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "runTimeNumberOfInstrumentProfiles =" + runTimeNumberOfInstrumentProfiles + " runTimeCountForCurIP " + runTimeCountForCurIP);
    }
    while (runTimeCountForCurIP < runTimeNumberOfInstrumentProfiles) {
      if (null == RunTimeInstrumentationProfiles) {
        sameFlagForRunTime = false;
        break;
      }
      if (checkForIPData(RunTimeInstrumentProfileMessageMap.get(RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString())).equals("NA")) {
        if (NDSys.bciTraceLevel > 1) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Current profile has same LMD and Size =" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + "" + '\n');
        }
        runTimeCountForCurIP++;
      } else { //If found differnce in profiles then break the loop and ask for this InstrumentProfile.
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + "" + '\n', "");
        }
        sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + "" + '\n');
        RunTimeFlagForCount = true;
        RunTimeFlag = true;

        try {
          connection.setConnectionTimeOut(60000);
        } catch (Exception e) {
          try {
            connection.setConnectionTimeOut(0);
          } catch (Exception e1) {
          }
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n', "");
          }

          sendOutput("nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n');
        }
        runTimeCountForCurIP++;
        sameFlagForRunTime = false;
        break;
      }
    }
    return sameFlagForRunTime;
  }

  public synchronized int getRunTimeNumberOfInstrumentProfiles() {
    return runTimeNumberOfInstrumentProfiles;
  }

  public static synchronized void setRunTimeNumberOfInstrumentProfiles(int runTimeNumberOfInstrumentProfiles) {
    Server.runTimeNumberOfInstrumentProfiles = runTimeNumberOfInstrumentProfiles;
  }

  /*Run Time cases ,when number of profiles is more then 1 : End*/
  /*Start : Asking NDCollecter for the InstrumentProfile if its lmd and size differ.
   * CASE : when there is ONLY 1 IPs
   */
  private void handleOneInstrumentProfileCase(String data) {
    // Requests the single profile when it is not held, which checkForIPData records, and counts
    // one file to request. Otherwise it starts the data connections at once.
    if (!checkForIPData(InstrumentProfileMessageMap.get(InstrumentationProfiles[0].toString())).equals("NA")) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "Total Number of InstrumentPorfiles = 1, Number of InstrumentProfileToAsk from NDCollecter = 1.");
      }
      sendMessageAskingInstrumentProfile();
      NumberOfInstrumentFilesTOAsk++;
      countforcurIP++;
    } else {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "No Need to Ask or parse any InstrumentProfiles as BCIAgent  already have this.");
      }
      sameLmdNameSizeOfInstProfileFlag = true;
      startDataConnectionsForBothLogAndBCIData();
    }
  }

  private void startDataConnectionsForBothLogAndBCIData() {
    // Opens both the app-log and the agent data connections through the listener.
    ndlistenerobj.initiateConnection();
  }

  private void sendMessageAskingInstrumentProfile() {
    // Sends the request for the first named profile and sets a 60-second read timeout for the
    // reply.
    msgSendInstrumentProf = true;
    instrumentationProfileName = InstrumentationProfiles[0];
    sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[0].toString() + "" + '\n');
    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[0].toString() + "" + '\n', "");
    }
    try {
      connection.setConnectionTimeOut(60000);
    } catch (Exception e) {
      if (msgSendInstrumentProf) {
        sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[0].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n');
      }
      try {
        connection.setConnectionTimeOut(0);
      } catch (Exception e1) {
      }
    }
  }

  private void handleInstrumentationProfileCase(String clientMsg) {
    try {
      // Sets a 60-second read timeout for the body; if that fails, it sends an error and falls
      // back to timeout 0.
      connection.setConnectionTimeOut(1000 * 60);
    } catch (Exception e) {
      sendOutput("nd_control_req:action=instrumentation_profile;status=" + statusValue + "result=Error:<Time out while receiving content for parsing of the instrumentProfile after getting ack. message >;" + '\n');
      try {
        connection.setConnectionTimeOut(0);
      } catch (ConnectionException e1) {
        e1.printStackTrace();
      }
    }
  }

  private void CreateInstrumentProfileInfoMessageWithLmdAndSize(String clientMsg) {
    String[] allFields = null;
    String[] sizefield = null;
    String sizeField = "";
    String lmdfield = "";
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      //Profile name key is matched in either case
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        if (allFields[i + 1].toString().indexOf("size") != -1) {
          sizeField = allFields[i + 1].toString(); //finding size of IP
        }
        if (allFields[i + 2].toString().indexOf("lmd") != -1) {
          lmdfield =allFields[i + 2].toString();// finding last modified time of IP
        }
        //Match each IP with its LMD and size
        for (int j = 0; j < InstrumentationProfiles.length; j++) {
          if (allFields[i].toString().indexOf(InstrumentationProfiles[j].toString()) != -1) {
            InstrumentationProfileMessages[ipmcount] = "InstrProfile=" + InstrumentationProfiles[j].toString() + ";" + sizeField + ";" + lmdfield + ";";
            InstrumentProfileMessageMap.put(InstrumentationProfiles[j].toString(), InstrumentationProfileMessages[ipmcount].toString());
            ipmcount++;
            break;
          }
        }
      }
    }
  }

  /*Run Time instrumentation profile : Start*/
  private void CreateInstrumentProfileInfoMessageWithLmdAndSizeAtRunTime(String clientMsg) {

    String[] allFields = null;
    String[] sizefield = null;
    String sizeField = "";
    String lmdfield = "";
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      //Profile name key is matched in either case
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        if (allFields[i + 1].toString().indexOf("size") != -1) {
          sizeField = allFields[i + 1].toString(); //finding size of IP
        }
        if (allFields[i + 2].toString().indexOf("lmd") != -1) {
          lmdfield =allFields[i + 2].toString();// finding last modified time of IP
        }
        //Match each IP with its LMD and size
        for (int j = 0; j < RunTimeInstrumentationProfiles.length; j++) {
          if (allFields[i].toString().indexOf(RunTimeInstrumentationProfiles[j].toString()) != -1) {
            RunTimeInstrumentationProfileMessages[runTimeInstrumentProfileMessageCount] = "InstrProfile=" + RunTimeInstrumentationProfiles[j].toString() + ";" + sizeField + ";" + lmdfield + ";";
            RunTimeInstrumentProfileMessageMap.put(RunTimeInstrumentationProfiles[j].toString(), RunTimeInstrumentationProfileMessages[runTimeInstrumentProfileMessageCount].toString());
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "RunTimeInstrumentationProfileMessages created for profile name=" + RunTimeInstrumentationProfiles[j].toString() + "===" + RunTimeInstrumentationProfileMessages[runTimeInstrumentProfileMessageCount].toString());
            runTimeInstrumentProfileMessageCount++;
            break;
          }
        }
      }
    }
  }

  /*Run Time instrumentation profile : END*/
  private void findInstrumentprofileNames(String clientMsg) {
    String[] allFields = null;
    String[] profilefield = null;
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");

    for (int i = 0; i < allFields.length;i++) {
      //Only profile fields ending with .xml are taken as profile names
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        profilefield = allFields[i].toString().split("=");
        InstrumentationProfiles[ipcount] = profilefield[1].toString();
        ipcount++;
      } else if (allFields[i].toString().startsWith("InstrTraceLevel=")) {
        String[] field = allFields[i].toString().split("=");
        NDInstrumentProfileHandler.setInstrumentTraceLevel(field[1].toString());
      }
    }
  }

  /*Getting Run Time Instrumentation profile names when modify message comes from NDC : START*/
  private void findInstrumentprofileNamesAtRunTime(String clientMsg) {
    String[] allFields = null;
    String[] profilefield = null;
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      //Only profile fields ending with .xml are taken as profile names
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        try {
          profilefield = allFields[i].toString().split("=");

          RunTimeInstrumentationProfiles[runTimeipcount] = profilefield[1].toString();
        } catch (Exception e) {
          sendOutput("nd_control_rep:action=modify;result=Error:<Unable to read instrument profile sent on  modify message by NDCollector.>\n");
          return;
        }
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured name of RunTimeInstrumentationProfiles [" + runTimeipcount + "]=" + RunTimeInstrumentationProfiles[runTimeipcount].toString());
        runTimeipcount++;
      } else if (allFields[i].toString().startsWith("InstrTraceLevel=")) {
        String[] field = allFields[i].toString().split("=");
        NDInstrumentProfileHandler.setInstrumentTraceLevel(field[1].toString());
      }
    }
  }

  /*Getting Run Time Instrumentation profile names when modify message comes from NDC :END*/
  public static void sendOutput(String output) {
    // Command and metadata messages that NDMessageHandler recognises as the newer protocol are
    // sent through it. Everything else is sent as the platform-charset bytes of the text, which
    // must end with its own newline.
    if ((output.startsWith("run_async_command_req") || output.startsWith("run_async_command_rep") || output.startsWith("run_async_command_data_req") || output.startsWith("run_async_command_data_rep") || output.startsWith("nd_meta_data_req") || output.startsWith("nd_meta_data_rep")) && NDMessageHandler.isNewProtocolMessage(output)) {
      NDMessageHandler.sendResponseNewProtocol(output, connection, false);
    } else {
      byte[] outputByteBuffer = output.getBytes();
      sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
    }
  }

  public static void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes) {
    try {
      // Write failures are caught here and logged only above error log level 1, so callers cannot
      // tell that a reply was lost.
      connection.sendRequest(byteBuf, 0, numReadBytes);
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 1) 
        NDListener.logBCIError(Server.TestRunIDValue, "Server", "sendOutputUsingByteBuffer", "Exception in sending result to NetStorm. Test run may be stopped.", e);
    }
  }

  public static void sendOutputUsingByteBuffer(byte[] byteBuf) {
    try {
      // Same caught write as above, sending the whole array.
      connection.sendRequest(byteBuf, byteBuf.length);
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 1) 
        NDListener.logBCIError(Server.TestRunIDValue, "Server", "sendOutputUsingByteBuffer", "Exception in sending result to NetStorm. Test run may be stopped.", e);
    }
  }

  private void findNumberOfInstrumentedProfile(String clientMsg, boolean isRunTime) {
    String[] allFields = null;
    String[] numOfInsField = null;
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      if (allFields[i].toString().indexOf("numInstrProfile") != -1) { //checking number of instrument profiles in the message
        numOfInsField = allFields[i].toString().split("=");
        int numOfFiles = Integer.parseInt(numOfInsField[1].toString());
        if (isRunTime)
          runTimeNumberOfInstrumentProfiles = numOfFiles;
        else
          numberOfInstrumentedProfile = Integer.parseInt(numOfInsField[1].toString());
      }
    }
  }

  public synchronized static void writeInASDataFile(byte[] byteArray, int len) {
    // Synchronized on the class, so writes from several threads do not interleave. It does nothing
    // while AS file dumping is off, and it flushes after each write.
    if (!Server.dumpOnASFile)
      return;

    try {
      outToFile.write(byteArray, 0, len);
      outToFile.flush();
    } catch (IOException e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "writeInASDataFile", "Exception in sending as data report. Exception : " + e);
    }
  }

  public synchronized static void writeInASDataFile(String currStr) {
    // Same guard and flushing for text data.
    if (!Server.dumpOnASFile)
      return;

    try {
      // The whole encoded byte array is written, so text with multi-byte characters is written
      // in full.
      outToFile.write(currStr.getBytes());
      outToFile.flush();
    } catch (IOException e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "writeInASDataFile", "Exception in sending as data report. Exception : " + e);
    }
  }
  
  
  public String[] findStatusFromClientMsg(String clientMsg) {
    try {
      String[] allFields = null;
      String[] statusField = null;
      String[] WDIRField = null;
      String[] targetFields =null;
      // Every message updates statusValue. A start message while no test is busy also applies many
      // start keys (flowpath, source-code, interface, cluster, BT, backend, thread, epoch,
      // testIdx) and gathers settings lines into a 15-slot settingsProp array. Other messages only
      // handle enableDDAI. Collector address, logging, adapter, batch and protocol slots are
      // filled last, and the array is returned, or null on error.
      allFields = clientMsg.split(";");
   
      String[] settingsProp = null;  //Settings values to be sent back to client 

      for (int i = 0; i < allFields.length; i++) {
        String keyVal = allFields[i].toString();
        if (keyVal.indexOf("status") != -1) {
          statusField = keyVal.split("=");
          // Any field containing 'status' sets the value. Example: 'status=running' gives running.
          statusValue = statusField[1];
        }
        if (clientMsg.trim().startsWith("nd_control_req:action=start_instrumentation") && !controlCommunicationBusyFlag) 
        {
        	NDSourceCodeManager.setPatternFileParsed(false);
        	currUIDIndex = 0;
          numOfTargeted = 0;
        	if(keyVal.indexOf("ndFlowpathMasks") != -1) {
            targetFields = keyVal.split("=");
            try { ndFlowpathMasks = targetFields[1]; } catch(Exception e) {/*consumed*/}
          } else
        	if(keyVal.trim().equals("enableSourceCodeFilters=NA")) {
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
                    // Slots: 0 tier, 1 server, 2 instance, 3 ndcHost, 4 ndcPort, 5 BCILoggingMode,
                    // 6 enableCheckAdapter, 7 enableExecuteBatch, 8 NDC_COMM_PROTOCOL, 10 appName,
                    // 11 endpointPrefix, 12 tierTag, 13 ndSaasURL, 14 ndProjectKey. Empty slots
                    // stay null.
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
              // Only the primary server's start message may change cluster mode; a child server's
              // value is logged and ignored.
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
          // Evaluated once per field, but it depends only on the whole message.
          if (clientMsg.indexOf(";instrProfile=-;") != -1) {
        	  noInstrumentProfileMode = true;
          } else {
        	  noInstrumentProfileMode = false;
          }
          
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
          if (keyVal.trim().startsWith("enableThreadCallout=")) {
            ThreadCallOutHandler.setThreadCallOutParameters(keyVal.split("=")[1]);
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
            if(dataToCaptrue > 0)
              dumpOnASFile = true;
            else
              dumpOnASFile = false;
          }
          // A different test run ID, or a collector switch, clears the dumped record set and
          // resets doNotDumpMetaData so that metadata is sent again; the old ID is kept in
          // prevTRNum.
          if (keyVal.contains("testIdx")) 
          {
            targetFields = keyVal.split("=");
            String currTR = targetFields[1];
            if(!currTR.equalsIgnoreCase(TestRunIDValue) || isNDCServerSwitched){
              NDSys.dump91RecordSet.clear();
              doNotDumpMetaData = 0;
            }
            if(NDSys.bciTraceLevel > 0)
              NDListener.logBCITrace(TestRunIDValue,"", "","current Test run:"+currTR+" DR "+" Meta Data flag:"+isNDCServerSwitched+" Previous Test run:"+TestRunIDValue+" doNotDumpMetaData value"+doNotDumpMetaData);
            
            //saving previous Test Run before setting new TRs
            prevTRNum = TestRunIDValue;
            TestRunIDValue = currTR;
            
          }
          
          if (keyVal.toString().startsWith("ndVectorSeparator=")) {
            targetFields = keyVal.split("=");
            String seperator = targetFields[1].toString();
            NDMethodMonitor.setNDVectorSeperator(seperator);
          }
          
          // cavEpochDiff arrives in seconds and is stored in milliseconds. Example:
          // 'cavEpochDiff=100' gives 100000 and turns changeOriginalTime on; a parse error
          // restores the defaults.
          if (keyVal.contains("cavEpochDiff")) {
            targetFields = keyVal.split("=");
            try {
              cavEpochDiffTime = Long.parseLong(targetFields[1]);
              cavEpochDiffTime = cavEpochDiffTime * 1000; //converting to millisecond
              originalCavEpochDiffTime = cavEpochDiffTime;
            } catch (Exception e) {
              cavEpochDiffTime = 0;
              originalCavEpochDiffTime = 1388534400000L;
            }
            if (cavEpochDiffTime != 0) {
              changeOriginalTime = true;
            } else {
              changeOriginalTime = false;
            }
          } 
          if (keyVal.contains("TimeStampDiff")) {
            targetFields = keyVal.split("=");
            try {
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
              // Applying enableDDAI sends a modify-style Ok or Error reply, and an acknowledgement
              // when the second returned element is not empty.
              String [] keywordValue = keyVal.split("=");
              try  {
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
        // When a primary server is known, its host and port fill slots 3 and 4. In
        // disaster-recovery or cluster mode the next server, unless it is the primary again, is
        // appended as backupNdcHostName and backupNdcPort in two extra slots, 15 and 16.
        NDCServerConfig.Servers backupServer = null;
        if(null != primaryServer) 
        {
          if(null == settingsProp) settingsProp = new String[15];
          settingsProp[3] = "ndcHost=" + primaryServer.getNdcHost();       
          settingsProp[4] = "ndcPort=" + primaryServer.getPort();
          if(NDCServerConfig.disasterRecoveryState == true || NDSettings.ndBCISettings.getNdcServers().isClusterMode() == true)
          {
              NDCServerConfig.Servers currServer = primaryServer;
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
	    	  // Console log modes 3 and 4 map to OUTPUT_STREAM and ALL; other modes leave the slot
	    	  // empty.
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
           NDListener.logBCIError(TestRunIDValue,"Server", "findStatusFromClientMsg", "" );
    }
    return null;
  }
	
    private String[] increaseArraySize(String[] str, int incBy) {
        // Returns a copy that is incBy elements longer, with the new slots null.
        String temp[] = new String[str.length + incBy];
        for(int i = 0; i < str.length; i++) {
            temp[i] = str[i];
        }
        return temp;
    }
    
    private void parseAndUpdateInNDSettings(String [] ndSetting, String [] ndSettingFileContent) {
    	// Applies the settings lines in memory. In port mode with a port-specific file (mode '1')
    	// and cluster mode off, it also rewrites that file with the lines, then tags (empty when
    	// only the default tag was set), then attributes when set. Outside that case null slots
    	// reach parseAndUpdateInMemory, which returns false for null.
    	String ndSettingFile = ndSetting[0];//getting ndSettingFile
    	NDListener.logBCITrace(TestRunIDValue, "", "", "Mode of writing ndsettings: " + ndSetting[1]);
    	if(NDControlConnModel.isndlPortAtStartUp && ndSetting[1].equals("1") && !NDSettings.ndBCISettings.getNdcServers().isClusterMode()) {
			try {
				 FileWriter fWriter = new FileWriter(ndSettingFile);
				 for(String str: ndSettingFileContent) {
						if(str != null) {
							parseAndUpdateInMemory(str, ndSetting[1]);
							  fWriter.write(str);
							  fWriter.write("\n");
						}
					}
				if(!NDBCISettings.getUnresolvedTags().equals("NA")) {
						if(NDBCISettings.getUnresolvedTags().equals("Technology=inline:JAVA")) {
							fWriter.write("tags=");
							 fWriter.write("\n"); 
						} else {
							fWriter.write("tags="+ NDBCISettings.getUnresolvedTags());
							 fWriter.write("\n");
						}
			     } 
				if(!NDBCISettings.getUnresolvedAttributes().equals("NA")) {
						fWriter.write("attributes=" + NDBCISettings.getUnresolvedAttributes());
						fWriter.write("\n"); 
				}
				// Writing the raw lines kept by parseAndUpdateInMemory after the known keys keeps
				// unrecognised settings in the rewritten file.
				if(NDSettings.ndBCISettings.getNdSettingFileContent().size() != 0) {
					for (String str: NDSettings.ndBCISettings.getNdSettingFileContent()) {
						fWriter.write(str);
						fWriter.write("\n"); 
					}
	            }
				fWriter.flush();
				fWriter.close();
			   } catch (IOException e) {
					e.printStackTrace();
			   }
    	   } else {
    		   for(String str: ndSettingFileContent) {
    			   parseAndUpdateInMemory(str, ndSetting[1]);
    		   }
           }
  }
    
 public String checkForIPData(String cltMsg)   //In this function if instrument profile is not present in list than it add it in list.
 {
	try
	{
	  // Returns 'NA' when an entry equal, ignoring case, to the given profile message is already
	  // known. Otherwise it returns the send request prefix, recording the message unless only
	  // counting. Example: with 'InstrProfile=a.xml;size=900;lmd=55;' known, the same text gives
	  // NA, while a changed lmd does not match and the profile is requested again.
	  if(PreviousInstrumentProfileInfoList.size() == 0)
      { 
         if(!CheckNumberOfFilesAskedInstrumentFilesFlag)
		  PreviousInstrumentProfileInfoList.add(cltMsg);  // cltMsg is name of instrumentProfile which NS wants.
		 return "nd_control_req:action=send_instrumentation_profile";
	  }
	  else
	  {
		 boolean AlreadyHaveInstrProf= false;
		 for(int i=0;i < PreviousInstrumentProfileInfoList.size(); i++)
		 {
			if(PreviousInstrumentProfileInfoList.get(i).toString().equalsIgnoreCase(cltMsg))
			{
			   AlreadyHaveInstrProf = true;
			   break;
			}
		 }	
		if(AlreadyHaveInstrProf)
		{
                return "NA";
		}
		else
	    {
			if(!CheckNumberOfFilesAskedInstrumentFilesFlag)
			  PreviousInstrumentProfileInfoList.add(cltMsg);
	
			return "nd_control_req:action=send_instrumentation_profile";
		}				 
	  }
	}
	catch(Exception ex)
   {
	   if(NDSys.getEnableBCIErrorlog() > 0)
		   NDListener.logBCIError(TestRunIDValue, "Server", "checkForIPData", "Exception occured due to adding profile in list ", ex);
	   return "NA";
   }
  }
 
	public void setServerThread(Thread serverThread) {
		this.serverThread = serverThread;
	}

	public void closeSocket() {
		try {
			// Closes the current connection object if there is one. Errors are only logged, and
			// connectionAlive is not changed here.
			if (connection != null) {
				connection.closeConnection();
			}
		} catch (Exception ex) {
			NDListener.logBCIError(TestRunIDValue, "Server", "closeSocket", "Exception occured.", ex);
		}
	}

	// Setting clientSocket reference in server; does nothing
	public void setClientSocket(Socket clientSocket, NDListener ndListener) {
	}

	// Run-time variant; does nothing
	public void setClientSocket(Socket clientSocket, NDListener ndListener, Boolean startAtRunTime,
			String startInstAtRunTimeFromSameNDC) {
	}

	public void stopAllDataConnectionsWithOutSendingAnyResponse() {
		try {
			    // Stops the auto-sensor, data and app-log connections and resets the monitor
			    // manager, then waits for them to close without sending a stop reply.
			    stopDumpingStackTrace = true;
			    NDSys.stopAutoSensor();
			    NDSys.closeDataSocket();
			    NDSys.stopNDAppLogHandler();  // Stopping NDAppLog Monitor
			    if(null != ndMonitorManager) {
				ndMonitorManager.resetMonitoringData();
				ndMonitorManager = null;
			    }
			    checkAllTheconnectionsAndSendAckForStopInstrumentation(false);
			    NDListener.logBCITrace(TestRunIDValue, "", "", "All operations for stopAllDataConnectionsWithOutSendingAnyResponse done successfully.");
		} catch (Exception ex) {
			NDListener.logBCIError(TestRunIDValue, "Server", "stopAllDataConnectionsWithOutSendingAnyResponse", "Exception occured.", ex);
		}
	}

	public static Object[] handleSizeOfCurrentArray(Object xArr[], int targetedIndex) {  // this is useful for dynamic array 
		try{
			// Grows the array when targetedIndex does not fit, copying the old values, by
			// repeatedly adding 1 + 2*oldLength. Example: length 4 and index 10 give 9, then 18,
			// so 18 slots. The caller must use the returned array.
			int oldCurrentRound = xArr.length;
			int newCurrentRound = 0;
			if (oldCurrentRound <= targetedIndex) {
				Object[] tmpArr = new Object[oldCurrentRound];
				for (int i = 0; i < oldCurrentRound; i++) {
					tmpArr[i] = xArr[i];    // keeping a copy of the previous values
				}
				do {
					newCurrentRound += 1 + (oldCurrentRound * 2);   // grow until the targeted index fits
				} while (newCurrentRound <= targetedIndex);

				xArr = new Object[newCurrentRound];
				for (int i = 0; i < oldCurrentRound; i++) {
					xArr[i] = tmpArr[i];         // restoring old value to new array variable/object
				}
			}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		return xArr;
	}
	 
	public static String resolveFromEnvironment(String str) {
	       // Replaces a '$NAME' reference with the environment variable, keeping any text before
	       // '$'. '$NAME.prop' instead reads NAME as a JSON object and takes its prop member. Null
	       // gives an empty string, text without '$' is returned unchanged, and an unresolved
	       // reference returns the trimmed input. Example: 'x$HOME' with HOME=/h gives 'x/h'.
	       if (str == null) {
	           return "";
	       } else if (str.indexOf("$") <= -1) {
	           return str;
	       }
		  str = str.trim();
	      String stringToBeReturned = str;
	      String preString = "";
		  if (str.indexOf("$") >=1) {
			preString = str.substring(0, str.indexOf("$"));
		  	}
	      try {
              // The whole text after '$' is taken as the reference, so trailing text becomes part
              // of the variable name.
              String envReference = new String(str.substring(str.indexOf('$') + 1));
              if (envReference.contains(".")) {
                  String val = envReference.substring(0, envReference.indexOf('.'));
                  String json = System.getenv(val);
                  if (json != null) {
                      String prop = envReference.substring(envReference.indexOf(".") + 1);
                      JsonParser parser = new JsonParser();
                      JsonObject js = null;
                      try{
                             js =  parser.parse(json).getAsJsonObject();
                         } 
                      catch(Exception e) {
                             NDListener.logBCIError(TestRunIDValue, "Server.java", "resolveFromEnvironment", " error in parsing args" + e);
                      }
                      if(js != null) {
                             String propVal = js.get(prop).getAsString();  
                             stringToBeReturned = propVal != null ? preString + propVal : str;
                       }
                       else {
                           stringToBeReturned = str;
                       }   
                  } else {
                      stringToBeReturned = str;
                  } 
              } else {  
                      String val = System.getenv(envReference);
                      stringToBeReturned = val != null ? preString + val : str;
              }   
          } catch (Exception ex) {
                  NDListener.logBCIError(TestRunIDValue, "Server.java", "resolveFromEnvironment", " error in resolving value" + ex);
          }   
	      return stringToBeReturned;
	}
    public static void main(String[] args) {
    	try {
    		// Prints whether a long constant exceeds Long.MAX_VALUE, then the value of
    		// Long.decode("0x40"), then 'Checking ...'.
    		Server.ndFlowpathMasks = "";
    		long b = 4611756387171565568L;
    		long c = Long.MAX_VALUE;
    		if(b > c) {
    			System.out.println("wrong");
    		} else {
    			System.out.println("OK");
    		}
    		
    		String m = "1";
    		long a = Long.decode("0x40");
    		System.out.println(a);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	System.out.println("Checking ...");
    	
	}
}
