/*
 * Keeps the agent's process-wide configuration and connection state in static fields and drives
 * the lifecycle of three daemon worker threads: data dispatch, application log and auto sensor.
 * setServerNameAndPortForDataConn is the main path. It records the collector, agent and
 * application identity, builds the handshake messages, derives the flowpath ID parameters and
 * picks the connect target. It then starts the data thread and, only if that starts, the app-log
 * and auto-sensor threads, and finally sends a control reply. Each stop method raises a worker's
 * stop flag and polls once a second until the worker clears it or the wait runs out.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class NDSys 
{
  /**
   * Created by setDataDir; the "%g" in its pattern is the rotation generation number, so files
   * cycle through netdiagout_0.txt, netdiagout_1.txt and so on.
   */
  private static FileHandler fh; 
  /**
   * Writes only each record's message followed by newline, with no timestamp, level or logger
   * name.
   */
  static class MyFormatter extends Formatter 
  {  
    @Override  
    public String format(LogRecord record) 
    {  
      return record.getMessage() + newline; 
    }  
  }  
  
  /**
   * Sets the data directory and builds a rotating file handler that keeps at most rot_count files
   * of about filesize bytes each; on an IOException it returns early and fileSystemEnable keeps
   * its previous value.
   */
  public static void setDataDir(String dataDir, int filesize, int rot_count)
  {
    data_dir = dataDir;
    try 
    {  
      // This block configure the logger with handler and formatter  
      fh = new FileHandler(data_dir + "/netdiagout_%g.txt", filesize, rot_count);  
      fh.setFormatter(new MyFormatter());  
      cleanupFiles(dataDir);
      // Reached only when the handler was created and cleanup ran without throwing, so file output
      // is flagged on only after setup succeeds.
      setFileSystemFlag(true); 
    } catch (FileNotFoundException e) 
    {  
      return;  
    } catch (IOException e) 
    {   
      return ;
    }
    finally
    {
      // A finally block, so this runs on the success path and on both early returns, and the
      // type-6 JVM record is dumped either way; the MXBean name is usually of the form pid@host.
      RuntimeMXBean rMxb = ManagementFactory.getRuntimeMXBean();
      String jvmRec = "6," + jvmUUid.toString() + ",JVM:" + rMxb.getName();
      NDSys.dumpRecMetaData(jvmRec);
    }
  }
  
  /**
   * A non-null reference means a worker was started; each start method stops the existing worker
   * before it creates a new one.
   */
  static Thread bciDataThread = null, appLogThread = null, asThread = null;
  /**
   * Stored in bytes; the default is 128 * 1024 = 131072, and setBufferSize takes its value in KiB.
   */
  private static int bufferSize = 1024 * 128;
  /**
   * "NA" and 0 mark unset addresses and ports; the connect-target choice in
   * setServerNameAndPortForDataConn tests for exactly these values.
   */
  private static String NDCIP = "NA", NDLHOST = "NA", NDAIP = "NA";
  private static int NDAPORT = 0, NDCPORT = 0, BCIPORT = 0;
  private static String AppName = null;
  private static String CONNECTIP="NA";
  private static int CONNECTPORT=0;
  private static String strStartMsg = " ", startMsg = "";
  private static String strStartMsgForAppLog = "";
  
  /**
   * Flowpath ID parameters: the base ID, a 38-bit timestamp mask (0x3F followed by eight F digits)
   * and an 8-bit sequence mask that matches seqNoDigits; they are reset on each data-connection
   * setup and may be overridden by a masks string.
   */
  private static long flowPathInstanceInitialID = 0x4000000000000000L;
  private static long timeStampMask = 0x0000003FFFFFFFFFL;
  private static long seqNoDigits = 8;
  private static long seqNumMask = 0xFF;
  static int tierIndex = 0;
  static int serverIndex = 0;
  static int appIndex = 0;
  
  private static int DCID = 0;
  private static int AppID = 0;
  private static String AppServerName = "NA";
  private static int AppServerID = 0;
  private static String TierName = "NA";
  private static int TierID = 0;
  
  /**
   * An instance field, unlike the static bciDataThread that runs it, so each NDSys object
   * configures its own dispatcher.
   */
  NDDataDispatcher ndDataDispatcher = new NDDataDispatcher();
        
  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();
  /**
   * Replaced by a fresh instance on every startAutoSensor call, so callers should re-read this
   * field rather than keep a reference.
   */
  public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
  
  /**
   * When false, setServerNameAndPortForDataConn stores identity and messages but starts no
   * connection or worker.
   */
  private static boolean dumpSocketOption = true;
  
  private static UUID jvmUUid=null;
  
  public static boolean fileSystemEnable=false;
  private static boolean bci_dumpOnSocket_enabled=true;
  private static String data_dir;
  private static int instrLevel = 9;
  private static int instrCpuTime= 0;
  static int dumpSqlQuery = 0;
  private static int logInstrCode=0;
  public static int logNonNSFlowpath = 0;
  private static String ndAgentJar=" ";
  private static String pathTODumpByteCode="/opt/dorrerio/netdiagnostics/InsClassInByteCode/";
  public static boolean appLogCon = false;
  public static long currentTestRun = 0;
  /**
   * Reset to zero whenever a data connection is set up.
   */
  private static long totalNewFlowpathCount;
  public static String tierServerAppString;
  
  private static boolean runTimeUpgradationProgress=false;
  private static boolean autoSensorUpgradationAtRunTime=false;
  // Trace level for server listener
  public static int bciTraceLevel;

  public static long targetIdleCountOnControlConnection;
  
  /**
   * These four accessors synchronize on the NDSys class, so they also serialize with
   * checkAndStartAutoSensor and getDataFlushInterval.
   */
  public static synchronized boolean isAutoSensorUpgradationAtRunTime() {
    return autoSensorUpgradationAtRunTime;
  }
  
  public static synchronized void setAutoSensorUpgradationAtRunTime(boolean autoSensorUpgradationAtRunTime) {
    NDSys.autoSensorUpgradationAtRunTime = autoSensorUpgradationAtRunTime;
  }

  public static synchronized boolean isRunTimeUpgradationProgress() {
    return runTimeUpgradationProgress;
  }

  public static synchronized void setRunTimeUpgradationProgress(boolean runTimeUpgradationProgress) {
    NDSys.runTimeUpgradationProgress = runTimeUpgradationProgress;
  }
  

  /**
   * Static fields are assigned here even through "this", so every NDSys instance sees the new
   * values.
   */
  public void setServerNameAndPortForDataConn(String ndaIP, int ndaPort, String serverHost, int port, String ndlHost, int bciPort,
                      String appName, int app_id, String serverName, int serverId, String tierName, int tierID) 
  {
    NDAIP = ndaIP;
    NDAPORT = ndaPort;
    this.NDCIP = serverHost;
    this.NDCPORT = port;
    this.NDLHOST = ndlHost;
    this.BCIPORT = bciPort;
    this.AppName = appName;
    this.AppID = app_id;
    this.AppServerName = serverName;
    this.AppServerID = serverId;
    this.TierName = tierName;
    this.TierID = tierID;
    
    tierIndex = TierID;
    serverIndex = AppServerID;
    appIndex = AppID;
    
    // Shared body of both handshakes, made of semicolon-separated key=value pairs ending in a
    // newline, e.g. "appName=A;appID=5;...;testIdx=12;\n".
    startMsg = "appName=" + AppName + ";" + "appID=" + AppID + ";" + "ndAppServerID=" + AppServerID + 
    ";" + "ndAppServerHost=" + AppServerName + ";" + "tierName=" + TierName + ";" + "tierID=" + TierID + ";" + 
    "NDCollectorIP=" + NDCIP + ";" + "NDCollectorPort=" + NDCPORT + ";" + "testIdx=" + Server.TestRunIDValue + ";" + '\n' ;
    
    // The prefix lets the collector tell the data channel ("nd_data_msg_req:") from the app-log
    // channel ("app_log_data_req:").
    strStartMsg = "nd_data_msg_req:" + startMsg;
    strStartMsgForAppLog = "app_log_data_req:" + startMsg;
    
    // Throws NumberFormatException if the test run ID is not numeric; nothing here catches it, so
    // the method stops before any connection is attempted.
    currentTestRun = Long.parseLong(Server.TestRunIDValue);
    // Generate flowPathInstanceInitialID once data connection is established, as we will have DCID set properly
    // format:
    // first two bits for Direction, DC ID use 4 bits, 10 bits for AppID rest free for now i.e.
    // 0x4000000000000000L + ((DCID & 0xf) << 56) + ((AppID & 0x3FF) << 46)
    flowPathInstanceInitialID = 0x4000000000000000L + ((DCID & 0xfL) << 56) + ((AppID & 0x3FFL) << 46);
    // For the initial ID just built, DCID 0 and AppID 5 give 0x4000000000000000 + (5 << 46) =
    // 0x4001400000000000, and AppID is masked to 10 bits, so 1025 acts as 1. The three masks are
    // then reset so that values from an earlier run do not carry over.
    timeStampMask = 0x0000003FFFFFFFFFL;
    seqNoDigits = 8;
    seqNumMask = 0xFF;
    //if flowpath mask value have, then set flowpath mask Values.
    if(!("NA".equalsIgnoreCase(Server.ndFlowpathMasks)))
    {
      // Passing false makes the parser reuse the stored Server.ndFlowpathMasks as it is.
      handleFPMasksForFlowpathGen(false, "");
    }

    // Comma-joined tier, server and app indexes, e.g. "2,7,5".
    tierServerAppString=tierIndex+","+serverIndex+","+appIndex;
    totalNewFlowpathCount=0;

    if (!NDAIP.equals("NA") && NDAPORT != 0)
    {
      CONNECTIP=NDAIP;
      CONNECTPORT=NDAPORT;
    }
    else if(NDAIP.equals("NA") && NDAPORT != 0)
    {
      CONNECTIP="127.0.0.1";
      CONNECTPORT=NDAPORT;
    }
    else
    {
      CONNECTIP=NDCIP;
      CONNECTPORT=NDCPORT;
    }
    
    if(bciTraceLevel>1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to Connect with IP = " + CONNECTIP + " CONNECTport = " + CONNECTPORT);
    
    if(dumpSocketOption)
    {
      // True means the dispatcher thread was started, not that the socket is connected;
      // initiateDataConnection does not wait for the connection.
      boolean conScces = initiateDataConnection();
      if(bciTraceLevel>1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data connection started with =====CONNECTIP= " + CONNECTIP + " CONNECTPORT"+CONNECTPORT);
      if(conScces)
      {
        // Dependent steps are ordered after the data thread starts: connection record, app log,
        // auto sensor, clearing the runtime-start flag, then the control reply and metadata.
        dumpNewConnectionRecord();
        //Start Connection with appLog
        checkAndStartAppLogConnection();
        // Start autoSensorThread
        checkAndStartAutoSensor();
        NDListener.startInstrAtRunTime = false;
        if(bciTraceLevel>1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Making startInstrumentation flag to false.");
        // Failures while sending metadata are logged here and not passed to the caller, so the
        // connection setup still counts as done.
        try {
          sendMetaDataToNDCollector();
        } catch(Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setServerNameAndPortForDataConn", "Exception occured in sendMetaDataToNDCollector :", e);
        }
        
      }
      else
      {
        if(bciTraceLevel>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to establish DataConnection with NDCollector whose IP=" + CONNECTIP + " PORT=" + CONNECTPORT);
        // On failure, only this error reply is sent; the app-log and auto-sensor threads are not
        // started.
        Server.sendOutput("nd_control_rep:action=start_instrumentation;status=" + Server.statusValue + ";result=Error<Unable to establish DataConnection with NDCollector whose IP=" + CONNECTIP + " PORT=" + CONNECTPORT + '\n');
      }
    }
  }
    
  /**
   * Parses a masks string whose four fields are separated by the literal text "%20", e.g.
   * "0x4000000000000000%200x3FFFFFFFFF%208%200xFF"; Long.decode accepts hex with 0x, octal with a
   * leading 0, or decimal.
   */
  public static void handleFPMasksForFlowpathGen(boolean isRunTime, String strKeywordValue)
  {
    try
    {
      // At runtime the new value replaces the stored string, so later data-connection setups reuse
      // it.
      if(isRunTime)
        Server.ndFlowpathMasks = strKeywordValue;

      String[] allFields = Server.ndFlowpathMasks.split("%20");
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleFPMasksForFlowpathGen", "Recieved flowpath Masks " + Server.ndFlowpathMasks + " before  flowpath masks set, Initial ID " + flowPathInstanceInitialID + " timestampMask " + timeStampMask + " seqNo Digits " + seqNoDigits + " seq No. Masks " + seqNumMask);
      
      // With more than four fields this logs an error but still applies the first four; with
      // fewer, the index below throws.
      if(allFields.length != 4)
        NDListener.logBCIError(Server.TestRunIDValue, "Not able to set FlowpathMasks for geerating flowpath. Invalid number of fields  : " + Server.ndFlowpathMasks);
      
      // Fields are assigned one at a time, so a parse failure at a later field leaves the earlier
      // fields already updated before the catch logs it.
      flowPathInstanceInitialID = Long.decode(allFields[0].toString());
      timeStampMask = Long.decode(allFields[1].toString());
      seqNoDigits = Long.decode(allFields[2].toString());
      seqNumMask = Long.decode(allFields[3].toString());
      
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleFPMasksForFlowpathGen", "After flowmasks set, Initial ID " + flowPathInstanceInitialID + " timestampMask " + timeStampMask + " seqNo Digits " + seqNoDigits + " seq No. Masks " + seqNumMask + " isRunTime " + isRunTime);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "Not able to set FlowpathMasks for geerating flowpath. Invalid number of fields  : " + Server.ndFlowpathMasks);
    }
  }
  
  public static String getStartMsg()
  {
    return startMsg;
  }
  
  public void checkAndStartAppLogConnection()
  {
    // Returns without touching appLogCon when logging is disabled.
    if(!NDSettings.ndGLCS.isLoggingEnabled())
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "checkAndStartAppLogConnection", "AppLog connection is not started as it is disabled. Logging flag: " + NDSettings.ndGLCS.isLoggingEnabled());          
      return;
    }
    // Records whether the app-log thread was started; stopNDAppLogHandler sets it back to false.
    appLogCon = startNDAppLogConnection();
    if(!appLogCon)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "checkAndStartAppLogConnection", "AppLog connection Could not established with NDCollector. Where NDCollector IP=" + CONNECTIP + ", NDCollector Port=" + CONNECTPORT);          
      // Logging was enabled at the method's start, so the error reply is always sent when the
      // connection fails.
      Server.sendOutput("nd_control_rep:action=start_instrumentation;status=" + Server.statusValue + ";result=Error<Unable to establish appLogConnection with NDCollector whose IP=" + CONNECTIP + " PORT=" + CONNECTPORT + '\n');
      return;
    }
  }
  
  /**
   * Returns true whether or not startAutoSensor succeeded; failures show only in its own handling.
   */
  public static synchronized boolean checkAndStartAutoSensor()
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting AutoSensor/Monitor Thread. ASSample Interval = " +
        NDSettings.ndASSettings.getThreadSampleInterval());
    startAutoSensor();
    return true;
  }
  
  public static void setBufferSize(String bufSize) 
  {
    // The argument is in KiB, e.g. "64" gives 65536 bytes; non-numeric text throws
    // NumberFormatException.
    bufferSize = (Integer.parseInt(bufSize)) * 1024;
  }
  
  
  //Flag set to check whether file system output is enabled
  public static void setFileSystemFlag(boolean flag)
  {
    fileSystemEnable=flag;
  }
  
  //Flag set for Socket option is enable or not 
  //Note- Since socket option always return true.
  public static void setDumpOnSocketFlag(boolean flag)
  {
    bci_dumpOnSocket_enabled=true;
  }
  
  //set the InstrmentationLevel, By Default this value set 9
  public static void setInstrLevel(String strInstrLevel)
  {
    // Integer.parseInt throws NumberFormatException on non-numeric text, and this and the other
    // string setters below do not catch it.
    instrLevel=Integer.parseInt(strInstrLevel);
  }
  
  public static void setInstrCpuTime(String strInstrCpuTime)
  {
    instrCpuTime = Integer.parseInt(strInstrCpuTime);
  }

  //set the dumpSQLQuery Form by Default this value is 0
  public static void setDumpSQLQuery(String strDumpSqlQuery)
  {
    dumpSqlQuery=Integer.parseInt(strDumpSqlQuery);
  }
  
  //set the logInstr value and Byte code dump path
  public static void setLogInstrValuAndPath(int logInstrVale, String strDumpPath)
  {
    logInstrCode=logInstrVale;
    pathTODumpByteCode=strDumpPath;
  }
  
  public static void setLogInstrValuAndPath(String ndHomePath)
  {
    // Derives only the dump path, e.g. "/opt/x" gives "/opt/x/InsClassInByteCode/", and leaves
    // logInstrCode unchanged.
    pathTODumpByteCode=ndHomePath + "/InsClassInByteCode" + "/";
  }
  
  //Set the location of ndAgentJar
  public static void setNDAgentJar(String strNDAgentJar)
  {
    ndAgentJar=strNDAgentJar;
  }
  
  public static void setLogNonNSFlowpath(String strFPActive)
  {
    logNonNSFlowpath = Integer.parseInt(strFPActive);
  }
          
  public static int getInstrCpuTime(){return instrCpuTime;}
  public static int getInstrLevel(){return instrLevel;}
  public static int getDumpSqlQuery(){return dumpSqlQuery;}
  public static int getLogInstrCodeValue(){return logInstrCode;}
  public static String getPathTODumpByteCode(){return pathTODumpByteCode;}
  public static String getNDAgentJar(){return ndAgentJar;}
  public static boolean getDumpOnSocketFlag(){return bci_dumpOnSocket_enabled;}
  
  public static String getBCIAgentIP()
  {
    return NDLHOST;
  }
  
  public static int getBCIAgentPort()
  {
    return BCIPORT;
  }
  
  public static String getNDAgentIP()
  {
    return NDAIP;
    
  }
  
  public static int getNDAgentPort()
  {
    return NDAPORT;
  }
  
  public static String getNDCollectorIP()
  {
    return NDCIP;
  }
  
  public static int getNDCollectorPort()
  {
    return NDCPORT;
  }
  
  /**
   * Returns the target chosen in setServerNameAndPortForDataConn, which may differ from both the
   * agent and the collector address.
   */
  public static String getNDConnectorIP()
  {
    return CONNECTIP;
  }
  
  public static int getNDConnectorPort()
  {
    return CONNECTPORT;
  }
  
  public static String getAppName()
  {
    return AppName;
  }
  
  public static int getAppID()
  {
    return AppID;
  }
  
  public static String getAppServerName()
  {
    return AppServerName;
  }
  
  public static int getAppServerID()
  {
    return AppServerID;
  }
  
  public static String getTierName()
  {
    return TierName;
  }
  
  public static int getTierID()
  {
    return TierID;
  }
  
  public boolean initiateDataConnection()
  {
    // Returns false only when stopping, initializing or starting throws; in that case
    // closeDataSocket runs again to clear any partial state.
    boolean isSuccess = false;
    try
    {
      if(bciDataThread != null)
      {
        closeDataSocket();
      }
      // This flag should be changed to false before starting dump Thread
      Server.stopDumpingStackTrace = false;
      // Must run before the thread starts; if init throws, no new thread is created and
      // bciDataThread keeps its previous value.
      ndDataDispatcher.init(CONNECTIP, CONNECTPORT, strStartMsg);
      bciDataThread = new Thread(ndDataDispatcher, "NDDataDispatcher");
      // A daemon thread, so it does not keep the JVM running at shutdown.
      bciDataThread.setDaemon(true);
      bciDataThread.start();
      isSuccess = true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initiateDataConnection", "Error in initiating connection", e);
      closeDataSocket();
    }
    return isSuccess;
  }
  
  /*
   * Purpose- to start app log connection to collector 
   */
  public boolean startNDAppLogConnection()
  {
    // Mirrors initiateDataConnection for the app-log channel, using the same target with the
    // app-log handshake; the handler object is reused across restarts.
    boolean isSuccess = false;
    try
    {
      if(appLogThread != null)
      {
        // stopNDAppLogHandler also turns the global logging setting off, so a restart through this
        // path leaves that setting false.
        stopNDAppLogHandler();
      }
      // This flag should be changed to false before starting dump Thread
      Server.stopDumpingStackTrace = false;
      ndAppLogHandler.init(CONNECTIP, CONNECTPORT, strStartMsgForAppLog);
      appLogThread = new Thread(ndAppLogHandler, "NDAppLogHandler");
      appLogThread.setDaemon(true);
      appLogThread.start();
      isSuccess = true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "startNDAppLogConnection", "Error in initiating connection", e);
      stopNDAppLogHandler();
    }
    return isSuccess;
  }
  
  /**
   * Purpose:- To stop the AutoSensor thread
   */
  public static void stopAutoSensor()
  {
    // Raises the worker's stop flag and polls once a second for the worker to clear it. With a
    // wait of 30 the loop checks at counts 30 down to 0 (31 sleeps) and logs a stack trace at 30,
    // 20, 10 and 0, labelled "00", "10", "20" and "30 secs".
    try
    {
      if(asThread != null)
      {
        if(asThread.isAlive())
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "stopAutoSensor() - Waiting for 1 minute for AutoSensor thread to stop");
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "stopAutoSensor() - max AS Thread restart wait time - " + getWaitTimeInSecs());
          
          ndAutoSensorUsingStackTrace.setToStopThread(true);
          int waitCount = getWaitTimeInSecs();
          
          int stuckCheckPoint = 0;
          boolean stopped = false;
          do
          { // waiting loop for "n" secs
            if (!ndAutoSensorUsingStackTrace.getToStopThread()) 
            {
              stopped = true;// As normal shutting down of autosensor connection
              break;
            }
            try 
            { 
              Thread.sleep(1000);
              // Every 10 secs, if the thread is still not stopping,
              // print stack trace of AutoSensor-Thread.
              if((waitCount) %10 == 0)  
              {
                StackTraceElement[] stackTrace = asThread.getStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.append("AutoSensor Thread is not stopped and  stucked for past " + stuckCheckPoint + "0 secs. \n");
                for (int i = 0; i < stackTrace.length; i++) 
                {
                  sb.append(stackTrace[i] + "\n");
                }
                if(bciTraceLevel > 0)
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", sb.toString());
                
                stuckCheckPoint++;
              }
            } catch(Exception se){}
          } while (waitCount-- > 0);// end of....waiting loop for "n" secs
          if(!stopped) 
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", "Error: stopAutoSensor() - AutoSensor is not stopping");
          }
        }
        // Cleared whether or not the worker stopped, so the next start creates a new thread.
        asThread = null;
      }

    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", "Error in starting AS connection.", e);
    }    
  }
  
  /*
   * Purpose- to start AutoSensor thread, when dataconnection starts
   */
  public static boolean startAutoSensor()
  {
    // Stops any previous worker, passes the target to the class-level init, and runs a fresh
    // instance in a daemon thread; if any step throws, it stops again and returns false.
    boolean isASSuccess = false;
    try
    {
      if(asThread != null)
      {
        stopAutoSensor();
      }
      NDAutoSensorUsingStackTrace.init(CONNECTIP, CONNECTPORT);
      ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
      asThread = new Thread(ndAutoSensorUsingStackTrace, "NDAutoSensor");
      asThread.setDaemon(true);
      asThread.start();
      isASSuccess = true;
    }
    catch(Exception e)
    {
      stopAutoSensor();
      isASSuccess = false;
    }
    return isASSuccess;
  }
  
  private static long discardedFPCounts=0;
  
  public static long getDiscardedFPCounts()
  {
    return discardedFPCounts;
  }
  
  /**
   * The int argument is widened into the long counter.
   */
  public static void setDiscardedFPCounts(int discardedFPCounts)
  {
    NDSys.discardedFPCounts = discardedFPCounts;
  }
  

  private static int fpTraceLevel=0;
  public static int getFpTraceLevel() 
  {
    return fpTraceLevel;
  }
  public static void setFpTraceLevel(int fpTraceLevel) 
  {
    NDSys.fpTraceLevel = fpTraceLevel;
  }
  
  
  private static long slowVrySlowFPCounts=0;
  private static long doNotDiscardFPCounts=0;
  private static long completeFPCounts=0;
  private static long forcedFPCounts=0;
  
  /**
   * Zeroes all five flowpath counters, including the discarded count that has its own setter.
   */
  public static void resetAllFPCounters()
  {
    completeFPCounts = 0;
    slowVrySlowFPCounts=0;
    doNotDiscardFPCounts=0;
    forcedFPCounts=0;
    discardedFPCounts=0;
  }
  public static long getSlowVrySlowFPCounts()
  {
    return slowVrySlowFPCounts;
  }
  
  public static long getDoNotDiscardFPCounts()
  {
    return doNotDiscardFPCounts;
  }
  
  
  public static long getCompleteFPCounts()
  {
    return completeFPCounts;
  }
  
  public static long getForcedFPCounts()
  {
    return forcedFPCounts;
  }
  private static int dataFlushInterval;
  
  /**
   * Synchronized on the class like the other guarded accessors; the field starts at 0.
   */
  public static synchronized int getDataFlushInterval() 
  {
    return dataFlushInterval;
  }

  public static long getTargetIdleCountOnControlConnection() {
    return targetIdleCountOnControlConnection;
  }

  public static void setTargetIdleCountOnControlConnection(long targetTime) {
    NDSys.targetIdleCountOnControlConnection = targetTime;
  }
  
  private void sendMetaDataToNDCollector() throws Exception
  {
    // The flag selects the reply action: start_instrumentation or instrumentation_profile. Either
    // way, the reply is sent and traced before the metadata dump.
    if(Server.sameLmdNameSizeOfInstProfileFlag)
    {
      Server.sendOutput("nd_control_rep:action=start_instrumentation;status=" + Server.statusValue + ";result=Ok;" + '\n');
      NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=start_instrumentation;status=" + Server.statusValue + ";result=Ok;" +'\n', "");
    }
    else
    {
      Server.sendOutput("nd_control_rep:action=instrumentation_profile;status=" + Server.statusValue + ";result=Ok"+ '\n');
      NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=instrumentation_profile;status=" + Server.statusValue + ";result=Ok"+ '\n', "");
    }
    NDHelper.dump_metadata();
  }
    
  /**
   * to close Data socket connection
   */
  public static void closeDataSocket()
  {
    // The stack-trace flag is set first, before the dispatcher is signalled. The counter starts at
    // 60 and is post-decremented, giving up to 61 one-second polls before the not-stopping trace.
    // The thread reference is cleared either way.
    try
    {
      Server.stopDumpingStackTrace = true;
      if(bciDataThread != null)
      {
        if(bciDataThread.isAlive())
        {
          // Checking one Minute to stop the dataThread
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CloseDataSocket() - Waiting for 1 minute for NDDataDispatcher thread to stop");
          NDDataDispatcher.setToStopThread(true);
          
          int waitCount = 60;
          boolean stopped = false;
          do
          { // waiting loop for 1 minute
            if (!NDDataDispatcher.getToStopThread()) 
            {
              stopped = true;// As normal shutting down of data connection
              break;
            }
            try 
            {
              Thread.sleep(1000);
            } catch(Exception se) {}
          } while (waitCount-- > 0);// end of....waiting loop for 1 minute
                
          if(!stopped) 
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error: CloseDataSocket() - NDDataDispatcher is not stopping");
          }
        }
        bciDataThread=null;
      
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "closeDataSocket", "Error in closing data connection.", e);
    }
  }
  
  public static void stopNDAppLogHandler()
  {
    try
    {
      // Clears appLogCon and the logging setting before the thread check, so both end up false
      // even when no app-log thread exists. It then polls up to 61 seconds, as closeDataSocket
      // does.
      Server.stopDumpingStackTrace = true;
      appLogCon = false;
      NDSettings.ndGLCS.setLoggingEnabled(false);
      if(appLogThread != null)
      {
        if(appLogThread.isAlive())
        {
          // Checking one Minute to stop the appLogThread
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler", "Waiting for 1 minute for NDAppLogHandler thread to stop");
          NDAppLogHandler.setToStopThread(true);
          
          int waitCount = 60;
          boolean stopped = false;
          do
          { // waiting loop for 1 minute
            if (!NDAppLogHandler.getToStopThread()) 
            {
              stopped = true;// As normal shutting down of appLog connection
              break;
            }
            try 
            {
              Thread.sleep(1000);
            } catch(Exception se) {}
          } while (waitCount-- > 0);// end of....waiting loop for 1 minute
                
          if(!stopped) 
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler", "Error:- NDAppLogHandler is not stopping");
          }
       }
        appLogThread = null;
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler", "Error in closing appLog connection.", e);
    }
  }
  public static void dumpRecMetaData(String msg)
  {
    // A newline is appended before sending, so the length passed counts it; "6,u,JVM:1@h" becomes
    // 12 characters.
    msg=msg+'\n';
    NDDataDispatcher.dumpData(msg.getBytes(), msg.length());
  }
}
