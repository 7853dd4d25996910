/*
 * Listens on a TCP port for a collector's control connections and hands each new one to a Server
 * running in its own daemon control thread. While a control session is busy, the accept thread
 * reads the first line of any later connection and handles it inline: reconnect, metadata request,
 * abort, or start_instrumentation from the same collector. That last case hands the socket to a
 * fresh control thread. The class also owns static logging: it builds three rolling SimpleLogger
 * files and formats trace, runtime-change and error records that are written through the
 * NDBufferLog. Listener() must bind the port before the accept thread runs, and setNDBufferLog
 * must be called before any record can be written.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Logger;
import com.dorrerio.commons.messages.MessageLogger;
import com.dorrerio.commons.monitors.jmxmon.monitors.MonitorLogger;
import com.dorrerio.ndutils.mbean.NDMBeanMonitor;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.ndlog.SimpleLog;
import com.dorrerio.ndutils.ndlog.SimpleLogger;
import com.dorrerio.ndutils.ndlog.rollover.RolloverManager;
import com.dorrerio.ndutils.tool.NDClientManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

/**
 * The instance fields clientSocket, br and os always refer to the connection most recently
 * accepted in run(). sendOutput and the helper methods called from run() therefore reply on, close
 * or hand over that latest socket. The instance methods at the end implement the Logger,
 * MonitorLogger and MessageLogger interfaces by forwarding to the static writers, gated by trace
 * levels.
 */
public class NDListener implements Runnable, Logger, MonitorLogger, MessageLogger {
  private static final int DEFAULT_PORT = 7990;
  
  /**
   * Bound by Listener() with a backlog of 5; stopNDServer closes it and sets it back to null.
   */
  private ServerSocket serverSocket = null;
  /**
   * Reset to null before every accept, so the catch block in run() closes only a socket accepted
   * in that same loop iteration.
   */
  private Socket clientSocket = null;
  /**
   * The daemon thread that runs the accept loop, started once by Listener() after a successful
   * bind.
   */
  private static Thread ndlThread = null;
  private String clientMsg = "";
  private BufferedReader br = null;
  private OutputStream os = null;
  int size = 0;
  String lmd = "NA";

  private int stackTraceInterval = 0;

  /**
   * ndlHost, ndaIP and ndaPort are static, filled through the setters below and read by
   * initiateConnection, so those setters must run first or the defaults "NA" and 0 are passed on.
   */
  static String ndlHost = "";
  static String ndaIP = "NA";
  static int ndaPort = 0;

  /**
   * Set to true after a start_instrumentation from the same collector has been handed to a new
   * control thread. While it is true, run() answers every new connection with an error and closes
   * it. Within this class it is cleared only when start_instrumentation comes from a different
   * collector or when that handover throws.
   */
  static boolean startInstrAtRunTime = false;

  /**
   * The control-connection handler. A new one is created for each connection accepted while no
   * session is busy. Reconnect and runtime start_instrumentation reuse this same object with a new
   * socket and thread.
   */
  Server server;
  // this is for NDCollector IP and port. it gets filled from nd_control commands
  private String ndCollectorIP = "NA";
  private String ndCollectorPort = "NA";

  /**
   * The target of every static log writer. Until it is set, each write throws a
   * NullPointerException that the writers catch, so the record is silently lost.
   */
  private static NDBufferLog ndbufferLog = null;
  public static SimpleLogger ndDebugLogger = null;
  public static SimpleLogger ndErrorLogger = null;
  public static SimpleLogger ndRTCLogger = null;

  public static void setNDBufferLog(NDBufferLog bufferLog) {
    ndbufferLog = bufferLog;
  }

  public void setNDListenerIP(String serverHost) {
    ndlHost = serverHost;
  }

  public void setNDAIp(String serverHost) {
    ndaIP = serverHost;
  }

  public void setNDAPort(String portNumber) {
    // A non-numeric port string throws NumberFormatException and leaves ndaPort unchanged.
    ndaPort = Integer.parseInt(portNumber);
  }

  /**
   * Waits the configured startup delay, then tries to bind the BCI port. A failed bind is logged
   * and retried after 5 seconds. Because the check is i++ == 5, the sixth failed attempt (i values
   * 0 to 5) calls stopNDServer and gives up, so there are at most six tries and five waits. Once
   * bound, it starts the accept thread and leaves the loop.
   */
  public synchronized void Listener() {
    try {
      int i = 0;
      Thread.sleep(NDSettings.ndBCISettings.getBciStartupDelay());
      while (true) {
        try {
          serverSocket = new ServerSocket(NDSettings.ndBCISettings.getBCIPort(), 5);
          logBCITrace(Server.TestRunIDValue,"", "", "BCI Started Listening on " + NDSettings.ndBCISettings.getBCIPort() + ".  Current Netdiagnostics Build : " + NDSys.getNdBuild());
        } catch (Exception e) {
          logBCIError(Server.TestRunIDValue, "NDListener", "Listener", "Error in listening on port " + NDSettings.ndBCISettings.getBCIPort() + ".", e);
          try {
            // The counter is incremented before the sleep, so an interrupted sleep still counts as
            // one attempt.
            if (i++ == 5) {
              stopNDServer();
              return;
            }
            Thread.sleep(5000);
            continue;
          } catch (Exception fe) {
            fe.printStackTrace();
            continue;
          }
        }
        ndlThread = new Thread(this, "NDListener");
        // As a daemon, the accept thread does not keep the JVM running on its own.
        ndlThread.setDaemon(true);
        ndlThread.start();
    
        break;
      }
    }
    catch (Exception ex) 
    {
      logBCIError(Server.TestRunIDValue, "NDListener", "Listener", "Error in starting listener.", ex);
    }
  }

  /**
   * Builds a new NDSys and gives it the agent, collector and listener endpoints plus the
   * application, server and tier identity from the BCI settings. ndaIP and ndaPort come from the
   * static setters.
   */
  public void initiateConnection() {
    ndSysObj = new NDSys();
    ndSysObj.setServerNameAndPortForDataConn(ndaIP, ndaPort,
                                             NDSettings.ndBCISettings.getNDCHost(), NDSettings.ndBCISettings.getNDCPort(), ndlHost,
                                             NDSettings.ndBCISettings.getBCIPort(), NDSettings.ndBCISettings.getAppName(), NDSettings.ndBCISettings.getAppID(), NDSettings.ndBCISettings.getAppServerName(),
                                             NDSettings.ndBCISettings.getServerID(),NDSettings.ndBCISettings.getTierName(), NDSettings.ndBCISettings.getTierID());
  }

  @Override
  public void run() {
    // Runs until the JVM exits. Each pass accepts one connection. If no control session is busy,
    // the connection becomes the new control session; otherwise its first line selects an inline
    // action. Any exception is logged, that client socket is closed, and the loop goes on.
    while (true) {
      try {
        clientSocket = null;
        clientSocket = serverSocket.accept();

        clientSocket.setKeepAlive(true);

        // A start_instrumentation from the same NDC is still being processed, so ask the client to retry later
        if (startInstrAtRunTime) {
          // The error reply must go through os, so os is pointed at this socket before sendOutput
          // is called.
          os = clientSocket.getOutputStream();
          sendOutput("nd_control_rep:result=Error:<BCI had recieved recently startInstrumentation on a new connection at run time, and busy for processing cleanup Old conns and build up new connections, Please try after 10 seconds.>\n");
          logBCITrace(Server.TestRunIDValue,"", "", "BCI had recieved recently startInstrumentation on a new connection, and busy for processing cleanup Old conns and build upnew connections, Please try after 10 seconds");
          try{
            // This sleep runs on the accept thread, so for these 10 seconds further connections
            // wait in the backlog rather than being accepted.
            Thread.sleep(10000);
          }catch(Exception ex){};
          clientSocket.close();
          continue;
        }
        
        // The reader and writer are stored in fields because sendOutput and the helper methods use
        // them to reach this client.
        br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        os  = clientSocket.getOutputStream();
        try {
        logBCITrace(Server.TestRunIDValue,"" , "","New Request recieved and ControlCommunication isBusy=" + Server.controlCommunicationBusyFlag + " client : " +  clientSocket.toString());
        } catch (Exception ex) {}
        // While a control session is active, the listener blocks on this client's first line and
        // branches on its prefix; the line is trimmed before matching.
        if (Server.controlCommunicationBusyFlag) {
          String clientMessage = br.readLine();
          // A null line means the client closed without sending anything, so the socket is simply
          // closed.
          if (clientMessage == null) {
            clientSocket.close();
            continue;
          }
          // Reconnect replaces the old control connection with this socket, unless a runtime
          // start_instrumentation is still pending; in that case the reconnect is refused and
          // closed.
          if (clientMessage.trim().startsWith("nd_control_req:action=reconnect;")) {
            if (startInstrAtRunTime) {
              logBCITrace(Server.TestRunIDValue,"" , "","BCI Recieved action reconnect from Client " + clientSocket.toString() + " Since ");
              sendOutput("nd_control_rep:result=Error:<Could not process reconnect as already busy for startInstrumenattaion at run time from Same NDCollector>\n");
              clientSocket.close();
              os.close();
              br.close();
            }
            else {
              logBCITrace(Server.TestRunIDValue,"" , "","BCI Recieved action reconnect from Client " + clientSocket.toString());
              // This socket is not closed here, because handleReConnectingCase passes it to the
              // Server as its new control socket.
              handleReConnectingCase();
            }
          }
          else if (clientMessage.trim().startsWith("nd_meta_data_req:action=send_meta_data;")) {
            logBCITrace(Server.TestRunIDValue,clientMessage , "","");
            NDClientManager.processClientMessage(clientMessage, server);
            logBCITrace(Server.TestRunIDValue,"" , "nd_meta_data_rep:result=Success:<All communication completed successfully.> Client :- " + clientSocket.toString(),"");
            sendOutput("nd_meta_data_rep:status=complete;\n");
            clientSocket.close();
            os.close();
            br.close();
          }
          else if (clientMessage.trim().startsWith("nd_control_req:action=abort;")) {
            logBCITrace(Server.TestRunIDValue,"" , "","BCI Recieved action abort from Client " + clientSocket.toString());
            // The OK reply is sent before the teardown, so the collector is answered even if a
            // later step throws.
            sendOutput("nd_control_rep:action=abort;result=OK;\n");
            server.stopAllDataConnectionsWithOutSendingAnyResponse();
            server.setAllFlagAndCountVars();
            closeCurrentControlcon();
            // Clearing the busy flag makes the next accepted connection create a fresh Server
            // instead of being handled inline.
            server.controlCommunicationBusyFlag = false;
            if (!server.isInstrumentProfileValid)
              server.isInstrumentProfileValid = true;
            br.close();
            os.close();
            clientSocket.close();
          }
          else if (clientMessage.trim().startsWith("nd_control_req:action=start_instrumentation")) {
            logBCITrace(Server.TestRunIDValue,clientMessage , "","");              
              parseClientIdentity(clientMessage);
              checkCollectorAndTakeAction(clientMessage);
                 
          }
          else {  
            // Any other request is refused with the current test run and working directory in the
            // message, and the socket is closed.
            logBCITrace(Server.TestRunIDValue,"" , "nd_control_rep:result=Error:<Unexpected request. NDBCIAgent already has control connection with NDCollector for Test run number =" + server.TestRunIDValue + ", NS_WDIR =" + server.WDIRValue + ">","");
            sendOutput("nd_control_rep:result=Error:<Unexpected request. NDBCIAgent already has control connection with NDCollector for Test run number =" + server.TestRunIDValue + ", NS_WDIR =" + server.WDIRValue + ">" + '\n');
            br.close();
            os.close();
            clientSocket.close();
          }
        } else {
          // The new Server takes ownership of clientSocket and runs in its own daemon thread. The
          // listener keeps the reference only until the next accept overwrites it.
          logBCITrace("NA","" , "","BCI Recieved New Control connection Request, Creating a new control thread  for Client= "+ clientSocket.toString());
          server = new Server(clientSocket, this);
          Thread serverThread = new Thread(server, "NDControlConnection");
          server.setServerThread(serverThread);
          serverThread.setDaemon(true);
          serverThread.start();
        }
      } catch (Exception e) {
      	// Errors from one client, such as an I/O failure or a malformed start_instrumentation
      	// field, end only that client's handling. The accept loop keeps running.
      	logBCIError(server.TestRunIDValue, "NDListener", "run","Error in accepting control connection.", e);
        try {
          if (clientSocket != null)
            clientSocket.close();
        } catch (Exception e1) {}
      }
    }
  }

  // this function check if the same instance of NDC is comming or different instance
private void checkCollectorAndTakeAction(String clientMessage) {
	 // On a match, it replies OK, stops all data connections, replaces the control connection with
	 // this socket, and then sets startInstrAtRunTime. Setting the flag last means new connections
	 // are refused only after the handover has been attempted. On a mismatch, it replies with an
	 // error and closes the socket. Any exception clears the flag.
	 try{
    // The int port is turned into a string by concatenation for comparison. For example, 7892
    // becomes "7892", which then matches an ndCollectorPort of "7892".
    String oldPort = NDSys.getNDCollectorPort() + "";
    if (ndCollectorIP.equals(NDSys.getNDCollectorIP()) && ndCollectorPort.equals(oldPort)) {
      // first close all data connections
    		sendOutput("nd_control_rep:action=start_instrumentation;result=OK;\n");
      server.stopAllDataConnectionsWithOutSendingAnyResponse();
      
      closeCurrentControlConnectionAndOpenANewForStartInsAtMiddle(clientMessage);
      startInstrAtRunTime = true;
    }
    else {
      startInstrAtRunTime = false;   
      logBCITrace(Server.TestRunIDValue,"" , "nd_control_rep:action=start_instrumentation;result=Error:<Unable to process start_instrumentation action. NDBCIAgent already has control connection with NDCollector." + server.clientSocket.toString() + " Test run number =" + server.TestRunIDValue + ", NS_WDIR =" + server.WDIRValue + ">","");
      sendOutput("nd_control_rep:action=start_instrumentation;result=Error:<Unable to process start_instrumentation action. NDBCIAgent already has control connection with NDCollector." + server.clientSocket.toString() + " Test run number =" + server.TestRunIDValue + ", NS_WDIR =" + server.WDIRValue + ">" + '\n');
      br.close();
      os.close();
      clientSocket.close();
    }
	 }catch(Exception ex){
	   startInstrAtRunTime = false;
	 	 logBCIError(Server.TestRunIDValue, "NDListener", "checkCollectorAndTakeAction", "Error occured.StartInstrAtRunTime made to false.", ex);
	 }
  }

  // close contol con after startInstrumenatation on new con at run time 
  // and open a new thread to handle following contorl messages at run time
  private void closeCurrentControlConnectionAndOpenANewForStartInsAtMiddle(String clientMessage) {
    // The busy flag is cleared while the old thread is shut down, and openANewControlConnThread
    // sets it back to true once the new thread exists.
    server.controlCommunicationBusyFlag = false;
    if (!server.isInstrumentProfileValid) {
      server.isInstrumentProfileValid = true;
    }
    closeCurrentControlcon();
    openANewControlConnThread(true, clientMessage);
  }

  // this is the function to parse the NDC identity which is given in nd_control
  private void parseClientIdentity(String clientMessage) {
    // Splits the line on ";" and takes the text after the first "=" of any field that contains the
    // key name. For example,
    // "nd_control_req:action=start_instrumentation;ndCollectorIP=hostA;ndCollectorPort=7892" sets
    // ndCollectorIP to "hostA" and ndCollectorPort to "7892". A matching field with nothing after
    // "=" throws ArrayIndexOutOfBoundsException, which reaches run()'s catch.
    String[] allFields = null;
    String[] targetField = null;
    allFields = clientMessage.split(";");
    for (int i = 0; i < allFields.length; i++) {
      if (allFields[i].toString().indexOf("ndCollectorIP") != -1) {
        targetField = allFields[i].toString().split("=");
        ndCollectorIP = targetField[1];
      }
      else if (allFields[i].toString().indexOf("ndCollectorPort") != -1) {
        targetField = allFields[i].toString().split("=");
        ndCollectorPort = targetField[1];
      }
    }
  }

  private void handleReConnectingCase() {
    // The old control thread is stopped first, and then the same Server is reattached to the new
    // socket with no pending message.
    closeCurrentControlcon();
    openANewControlConnThread(false, "NA");
  }

  private void openANewControlConnThread(Boolean startInstrumentAtRunTimeFromSameNDC, String clientMessage) {
    // It reuses the existing Server object: rebinds the socket (with the pending
    // start_instrumentation message when requested), records and starts a new daemon thread, and
    // marks the control channel busy again. Failures are only logged.
    try {
      logBCITrace("NA","" , "","BCI is starting  a new Control connection thread. " + clientSocket.toString());
      if (startInstrumentAtRunTimeFromSameNDC) {
        server.setClientSocket(clientSocket, this, true, clientMessage);
      } else {
        server.setClientSocket(clientSocket, this);
      }
      Thread serverThread = new Thread(server, "NDControlConnection");
      server.setServerThread(serverThread);
      server.controlCommunicationBusyFlag = true;
      serverThread.setDaemon(true);
      serverThread.start();
    } catch (Exception ex) {
    	logBCIError(Server.TestRunIDValue, "NDListener", "openANewControlConnThread", "Error in opening a new control Conn Thread.", ex);
    }
  }

  private void closeCurrentControlcon() {
    // It interrupts the old control thread and waits one second, giving that thread time to react
    // before its socket is closed. Errors are logged, so the caller continues and opens the new
    // connection in any case.
    try {
      logBCITrace(Server.TestRunIDValue,"" , "","BCI is going to interrupt old control connection thread. Socket=" + server.clientSocket.toString());
      server.serverThread.interrupt();
      Thread.sleep(1000);
      logBCITrace(Server.TestRunIDValue,"" , "","BCI is going to close old control conenction with " + server.clientSocket.toString());
      server.closeSocket();
      logBCITrace(Server.TestRunIDValue,"" , "","Old Contorl connection closed.");      
    } catch (Exception ex) {
    	logBCIError(Server.TestRunIDValue, "NDListener", "closeCurrentControlcon", "Error in closeing Current Control connection.", ex);
    }
  }

  public void sendOutput(String output) {
    // getBytes() encodes with the platform's default charset.
    byte[] outputByteBuffer = output.getBytes();
    sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
  }

  /**
   * It writes the first numReadBytes bytes to the current client's stream and flushes. Write
   * failures are logged and not thrown, so callers cannot tell whether the reply arrived.
   */
  public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes) {
    try {
      os.write(byteBuf, 0, numReadBytes);
      os.flush();
    } catch (Exception e) {
    	logBCIError(Server.TestRunIDValue, "NDListener", "sendOutputUsingByteBuffer", "Error in sending output.", e);
    }
  }

  public void stopNDServer() {
    // Safe to call repeatedly, because the socket is closed only if it is non-null and is then set
    // to null.
    try {
      if (serverSocket != null) {
        serverSocket.close();
        serverSocket = null;
      }
    } catch (Exception e) {
    	logBCIError(Server.TestRunIDValue, "NDListener", "stopNDServer", "Error in closing server socket.", e);
    }
  }

  // This will set all logger...  for debug, error and rtc
  public static void setBCITraceLogDir(int filesize, int rot_count) {
    // It builds three property sets for the debug, error and RTC loggers. The sets are identical
    // except for the extra error format, all rolling over by size filesize (as "<n>b", e.g.
    // 1048576 gives "1048576b") and keeping rot_count files. It then picks the base file name and
    // installs the loggers via setLoggerProp, and finally prunes old rolled files matching that
    // name.
    try {
      Properties ndDebugLoggerProp = new Properties();
      Properties ndErrorLoggerProp = new Properties();
      Properties ndRTCLoggerProp = new Properties();
      
      ndDebugLoggerProp.setProperty("simplelog.logFile.append", "true");
      ndDebugLoggerProp.setProperty("simplelog.rollover", "fileSize");
      ndDebugLoggerProp.setProperty("simplelog.format.debug", "{5}");
      ndDebugLoggerProp.setProperty("simplelog.format.info", "{5}"); 
      ndDebugLoggerProp.setProperty("simplelog.format.warn", "{5}");
      ndDebugLoggerProp.setProperty("simplelog.rollover.period", NDBCISettings.getLogRollOverPeriod());
      ndDebugLoggerProp.setProperty("simplelog.rollover.OnStartup", "true"); //for bci log it is true
      ndDebugLoggerProp.setProperty("simplelog.rollover.fileSize.size", filesize + "b");
      ndDebugLoggerProp.setProperty("simplelog.rollover.timeOfDay.time", "0:00");
      ndDebugLoggerProp.setProperty("simplelog.rollover.timeOfDay.timezone", "");
      ndDebugLoggerProp.setProperty("simplelog.rollover.filelimit", "" + rot_count);
      
      ndErrorLoggerProp.setProperty("simplelog.logFile.append", "true");
      ndErrorLoggerProp.setProperty("simplelog.rollover", "fileSize");
      ndErrorLoggerProp.setProperty("simplelog.format.debug", "{5}");
      ndErrorLoggerProp.setProperty("simplelog.format.info", "{5}"); 
      ndErrorLoggerProp.setProperty("simplelog.format.warn", "{5}");
      ndErrorLoggerProp.setProperty("simplelog.format.error", "{2}");
      ndErrorLoggerProp.setProperty("simplelog.rollover.period", NDBCISettings.getLogRollOverPeriod());
      ndErrorLoggerProp.setProperty("simplelog.rollover.OnStartup", "true");
      ndErrorLoggerProp.setProperty("simplelog.rollover.fileSize.size", filesize + "b");
      ndErrorLoggerProp.setProperty("simplelog.rollover.timeOfDay.time", "0:00");
      ndErrorLoggerProp.setProperty("simplelog.rollover.timeOfDay.timezone", "");
      ndErrorLoggerProp.setProperty("simplelog.rollover.filelimit", "" + rot_count);
      
      ndRTCLoggerProp.setProperty("simplelog.logFile.append", "true");   
      ndRTCLoggerProp.setProperty("simplelog.rollover", "fileSize");
      ndRTCLoggerProp.setProperty("simplelog.format.debug", "{5}");
      ndRTCLoggerProp.setProperty("simplelog.format.info", "{5}"); 
      ndRTCLoggerProp.setProperty("simplelog.format.warn", "{5}");
      ndRTCLoggerProp.setProperty("simplelog.rollover.period", NDBCISettings.getLogRollOverPeriod());
      ndRTCLoggerProp.setProperty("simplelog.rollover.OnStartup", "true");
      ndRTCLoggerProp.setProperty("simplelog.rollover.fileSize.size", filesize + "b");
      ndRTCLoggerProp.setProperty("simplelog.rollover.timeOfDay.time", "0:00");
      ndRTCLoggerProp.setProperty("simplelog.rollover.timeOfDay.timezone", "");
      ndRTCLoggerProp.setProperty("simplelog.rollover.filelimit", "" + rot_count);
      
      // Log file name is built from tier, server and instance when given at startup,
      // otherwise from the BCI port, the instance name, or the pid and agent uuid.
      NDSys.loggerCountEx = 0;    //reset logger counts
      NDSys.loggerCountIO = 0;
      // logFile is the full path prefix under NDHome/logs. rolloverFile is the same name without
      // the NDHome/logs part and is used for the rollover pattern and for pruning old logs.
      String logFile = NDSys.getNDHome() + "/logs/nd_bci_";
      String rolloverFile ="/nd_bci_";
      // With an instance given at startup, the name is tier, server and application joined by
      // underscores, each part only if given. For example, tier T1, server S1 and app A1 give
      // nd_bci_T1_S1_A1_debug.log.
      if(NDControlConnModel.isinstanceAtStartUp){
        if(NDControlConnModel.isTierAtStartUp){
          logFile = logFile + NDSettings.ndBCISettings.getTierName() + "_";
          rolloverFile = rolloverFile + NDSettings.ndBCISettings.getTierName() + "_";
        }
        if(NDControlConnModel.isServerAtStartUp){
          logFile = logFile + NDSettings.ndBCISettings.getAppServerName() + "_";
          rolloverFile = rolloverFile + NDSettings.ndBCISettings.getAppServerName() + "_";
        }
        logFile = logFile + NDSettings.ndBCISettings.getAppName();
        rolloverFile = rolloverFile + NDSettings.ndBCISettings.getAppName();
        
        setLoggerProp(logFile,rolloverFile, ndDebugLoggerProp, ndErrorLoggerProp, ndRTCLoggerProp);
      }
      else if(NDControlConnModel.isndlPortAtStartUp){
        logFile = logFile + NDSettings.ndBCISettings.getBCIPort();
        rolloverFile = rolloverFile + NDSettings.ndBCISettings.getBCIPort();
        setLoggerProp(logFile,rolloverFile, ndDebugLoggerProp, ndErrorLoggerProp, ndRTCLoggerProp);
      }
    else if (!NDSettings.ndBCISettings.getAppName().equals("NA")) {
      
      //move files named by pid and agent uuid to the instance name
      String oldDebugLogFile = NDSys.getNDHome() + "/logs/nd_bci_" + NDSys.getPID() + "-" + NDSys.getAgentUUID() + "_debug.log";
      String newDebugLogFile = NDSys.getNDHome() + "/logs/nd_bci_" + NDSettings.ndBCISettings.getAppName() + "_debug.log";
      
      String oldErrorLogFile = NDSys.getNDHome() + "/logs/nd_bci_" + NDSys.getPID() + "-" + NDSys.getAgentUUID() + "_error.log";
      String newErrorLogFile = NDSys.getNDHome() + "/logs/nd_bci_" + NDSettings.ndBCISettings.getAppName() + "_error.log";
      
      String oldRTCLogFile = NDSys.getNDHome() + "/logs/nd_bci_" + NDSys.getPID() + "-" + NDSys.getAgentUUID() + "_rtc.log";
      String newRTCLogFile = NDSys.getNDHome() + "/logs/nd_bci_" + NDSettings.ndBCISettings.getAppName() + "_rtc.log";
      
      moveFileIfExists(oldDebugLogFile, newDebugLogFile);
      moveFileIfExists(oldDebugLogFile + "-CREATED", newDebugLogFile + "-CREATED");
      moveFileIfExists(oldErrorLogFile, newErrorLogFile);
      moveFileIfExists(oldErrorLogFile + "-CREATED", newErrorLogFile + "-CREATED");
      moveFileIfExists(oldRTCLogFile, newRTCLogFile);
      moveFileIfExists(oldRTCLogFile + "-CREATED", newRTCLogFile + "-CREATED");
        logFile = logFile + NDSettings.ndBCISettings.getAppName();
        rolloverFile = rolloverFile + NDSettings.ndBCISettings.getAppName();
        setLoggerProp(logFile,rolloverFile, ndDebugLoggerProp, ndErrorLoggerProp, ndRTCLoggerProp);
        deleteLockFile(oldDebugLogFile);
        deleteLockFile(oldErrorLogFile);
        deleteLockFile(oldRTCLogFile);
      }
      else{
        // Fallback when nothing identifies the instance: the process id and agent UUID name the
        // files.
        logFile = logFile + NDSys.getPID() + "-" + NDSys.getAgentUUID();
        rolloverFile = rolloverFile + NDSys.getPID() + "-" + NDSys.getAgentUUID();
         
        setLoggerProp(logFile,rolloverFile, ndDebugLoggerProp, ndErrorLoggerProp, ndRTCLoggerProp);
      }
      
      NDSysEx.deleteOldFileFromLogs(rolloverFile);
      
      logBCITrace(Server.TestRunIDValue,"" , "","Java Process ID : " + NDSys.getPID() + " AgentUUID : " + NDSys.getAgentUUID());
    } catch (Exception fe) {
      fe.printStackTrace();
    }
  }

  /**
   * For each logger in turn, it sets the current file and rollover name pattern, builds a new
   * SimpleLog, stops the old logger's rollover timer, and replaces the static field. The three
   * suffixes _debug, _error and _rtc keep the files apart.
   */
  public static void setLoggerProp(String logFile, String rolloverFile, Properties ndDebugLoggerProp, Properties ndErrorLoggerProp, Properties ndRTCLoggerProp) {
    ndDebugLoggerProp.setProperty("simplelog.logFile", logFile+"_debug.log" );
    ndDebugLoggerProp.setProperty("simplelog.rollover.filename", rolloverFile + "_debug_{1}.log");
    SimpleLog debugSL = new SimpleLog(ndDebugLoggerProp);
    removeOldObj(ndDebugLogger); // to stop the old instance
    ndDebugLogger = new SimpleLogger(debugSL, NDListener.class);
    ndErrorLoggerProp.setProperty("simplelog.logFile", logFile+"_error.log" );
    ndErrorLoggerProp.setProperty("simplelog.rollover.filename", rolloverFile + "_error_{1}.log");
    SimpleLog errorSL = new SimpleLog(ndErrorLoggerProp);
    removeOldObj(ndErrorLogger); // to stop the old instance
    ndErrorLogger = new SimpleLogger(errorSL, NDListener.class);
    ndRTCLoggerProp.setProperty("simplelog.logFile", logFile+"_rtc.log" );
    ndRTCLoggerProp.setProperty("simplelog.rollover.filename", rolloverFile + "_rtc_{1}.log");
    SimpleLog rtcSL = new SimpleLog(ndRTCLoggerProp);
    removeOldObj(ndRTCLogger); // to stop the old instance
    ndRTCLogger = new SimpleLogger(rtcSL, NDListener.class); 
  }

  /**
   * The old logger's writer is cast to RolloverManager to reach its timer. A null logger is
   * skipped, and a failed cast or any other error is silently ignored, leaving that timer running.
   */
  public static void removeOldObj(SimpleLogger loggerObj) {
    try {
      if (loggerObj != null) { // stop the rollover timer of the old logger
        Timer timer = ((RolloverManager) loggerObj.log.currentWriter).timer;
        timer.cancel();
        timer.purge();
      }
    } catch (Exception e) {
    }
  }

  /**
   * It moves only when the source exists and is a regular file, and overwrites any existing
   * target. An IOException is printed, and the source stays where it was.
   */
  public static void moveFileIfExists(String oldFileName, String newFileName) {
    File fileWithPid = new File(oldFileName);
    if (fileWithPid.exists() && !fileWithPid.isDirectory()) {
      try {
        Files.move(new File(oldFileName).toPath(), new File(newFileName).toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * It deletes only the "-CREATED" companion of the given name, never the file itself.
   */
  public static void deleteLockFile(String fileName) {
    try {
      File lockFile = new File(fileName + "-CREATED");
      if (lockFile.exists() && !lockFile.isDirectory()) {
        lockFile.delete();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void logBCITraceRuntimeOnly(String testRun, String rcvMessage, String rplyMesg, String otherMessage){
  	// Logs only when NDSys.currentTestRun is == to the context's test run number; otherwise the
  	// record is dropped.
  	if(NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumber()){
  		logBCITrace(testRun, rcvMessage, rplyMesg, otherMessage);
  	}
  }
  
  public static void logBCIRTC(String testRun, String rcvMessage, String rplyMesg, String otherMessage) {
    // Format example: "<date> | TR1234 | ThreadID: 57 | BCIAgent Runtime Change | msg". A testRun
    // of "NA" prints " | *******" instead of the TR field. It reuses the context's report buffer
    // after clearing it, and failures are routed to the error log.
    try {
      StringBuilder rb = NDTransactionManager.getContext().getReportBuffer();
      rb.setLength(0);
      rb.append(new Date());
      if (!"NA".equals(testRun))
        rb.append(" | TR").append(testRun);
      else
        rb.append(" | *******");
      
      rb.append(" | ThreadID: "+Thread.currentThread().getId());
      
      rb.append(" | ");
      rb.append("BCIAgent Runtime Change ");
      rb.append("| ");
      rb.append(otherMessage);
      rb.append('\n');
      ndbufferLog.writeToBufferRTC(rb.toString());
    } catch (Exception ex) {
    	logBCIError(Server.TestRunIDValue,"" , "","Exception Occured : ",ex);
    }

  }
  
  public static void logBCITrace(String testRun, String rcvMessage, String rplyMesg, String otherMessage) {
    // Each of the receive, reply and status sections is added only when its string is non-empty.
    // Sections are appended back to back with no separator between them, and a null argument is
    // not equal to "", so it prints as "null". All exceptions are swallowed, so tracing never
    // fails the caller.
    try {
      StringBuilder rb = NDTransactionManager.getContext().getReportBuffer();
    	rb.setLength(0);
      rb.append(new Date());
      if (!"NA".equals(testRun))
        rb.append(" | TR").append(testRun);
      else
        rb.append(" | *******");
      
      rb.append(" | ThreadID: "+Thread.currentThread().getId());
      rb.append(" | ");
      if (!"".equals(rcvMessage)) {
        rb.append("BCIAgent <- NDCollector ");
        rb.append("| ");
        rb.append(rcvMessage);
      }
      if (!"".equals(rplyMesg)) {
        rb.append("BCIAgent -> NDCollector ");
        rb.append("| ");
        rb.append(rplyMesg);
      }
      if(!"".equals(otherMessage)){
      	rb.append("BCIAgent Status ");
        rb.append("| ");
        rb.append(otherMessage);
      }
     
      rb.append('\n');
      ndbufferLog.writeToBufferTrace(rb.toString());
      } catch (Exception ex) {
      }
      
  }
  
  public static void logBCIErrorRuntimeOnly(String testRun, String className, String methodName, String message, Exception genException) {
  	if(NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumber()){
  		logBCIError(testRun,className, methodName, message, genException);
  	}
  }

  /**
   * Error log level 0 disables it, level 1 adds only the exception text, and levels above 1 add
   * stack frames. The frame loop stops when count equals the configured depth, so a depth of 3
   * prints at most 3 frames, and a depth of 0 or less never matches and prints every frame. Only
   * the direct cause is reported, in the same way. It uses the context's second report buffer,
   * separate from the one the trace and RTC writers use.
   */
  public static void logBCIError(String testRun, String className, String methodName, String message, Throwable genException) {
          
    if ( NDSys.getEnableBCIErrorlog() == 0 ) return;

    try {
      StringBuilder rb = NDTransactionManager.getContext().getReportBuffer2();
      rb.setLength(0);
      rb.append(new Date());
      if(!"NA".equals(testRun))
        rb.append(" | TR").append(testRun);
      else
        rb.append(" | *******");
      rb.append(" | ThreadID: "+Thread.currentThread().getId());
      rb.append(" | ");
      if (!"".equals(className)) {
        rb.append("Class Name: ");
        rb.append(className);
        rb.append(" | ");
      }
      if (!"".equals(methodName)) {
        rb.append("Method Name: ");
        rb.append(methodName);
        rb.append(" | ");
      }
      if (!"".equals(message)) {
        rb.append("Message: ");
        rb.append(message);
      }
      if (null != genException) {
        rb.append("\nException  : ");
        rb.append(genException.toString());
          
        if ( NDSys.getEnableBCIErrorlog() > 1 ) {
          rb.append("\nStackTrace : ");
          StackTraceElement[] stackTrace = genException.getStackTrace();
          int count = 0;
          for (int i = 0; i < stackTrace.length; i++) {
            rb.append("\n        at ");
            rb.append(stackTrace[i].toString());
            count++;
            if (count == NDSys.getEnableBCIErrorStackDepth())
              break;
          }
        }
      }
      rb.append('\n');
      if (genException != null && genException.getCause() != null) {
        Throwable cause = genException.getCause();
        rb.append("\ncause  : ");
        rb.append(cause.toString());
          
        if ( NDSys.getEnableBCIErrorlog() > 1 ) {
          rb.append("\nStackTrace : ");
          StackTraceElement[] stackTrace = cause.getStackTrace();
          int count = 0;
          for (int i = 0; i < stackTrace.length; i++) {
            rb.append("\n        at ");
            rb.append(stackTrace[i].toString());
            count++;
            if (count == NDSys.getEnableBCIErrorStackDepth())
              break;
          }
        }
      }
    
      rb.append('\n');
      ndbufferLog.writeToBufferError(rb.toString());
    } catch (Exception e) {
    }
  }

  /**
   * Same record as logBCIError with a Throwable, except that stack frames for the exception and
   * its cause are printed at every non-zero error log level. A failure while formatting is itself
   * reported through logBCIError.
   */
  public static void logBCIErrorForcefully(String testRun, String className, String methodName, String message, Exception genException) {
      
    if ( NDSys.getEnableBCIErrorlog() == 0 ) return;

    try {
      StringBuilder rb = NDTransactionManager.getContext().getReportBuffer2();
      rb.setLength(0);
      rb.append(new Date());
      if(!"NA".equals(testRun))
        rb.append(" | TR").append(testRun);
      else
        rb.append(" | *******");
      rb.append(" | ThreadID: "+Thread.currentThread().getId());
      rb.append(" | ");
      if (!"".equals(className)) {
        rb.append("Class Name: ");
        rb.append(className);
        rb.append(" | ");
      }
      if (!"".equals(methodName)) {
        rb.append("Method Name: ");
        rb.append(methodName);
        rb.append(" | ");
      }
      if (!"".equals(message)) {
        rb.append("Message: ");
        rb.append(message);
      }
      if (null != genException) {
        rb.append("\nException  : ");
        rb.append(genException.toString());
        rb.append("\nStackTrace : ");
        StackTraceElement[] stackTrace = genException.getStackTrace();
        int count = 0;
        for (int i = 0; i < stackTrace.length; i++) {
          rb.append("\n        at ");
          rb.append(stackTrace[i].toString());
          count++;
          if (count == NDSys.getEnableBCIErrorStackDepth())
           break;
         }
        }
       rb.append('\n');
    if (genException != null && genException.getCause() != null) {
      Throwable cause = genException.getCause();
      rb.append("\ncause  : ");
      rb.append(cause.toString());
      rb.append("\nStackTrace : ");
      StackTraceElement[] stackTrace = cause.getStackTrace();
      int count = 0;
      for (int i = 0; i < stackTrace.length; i++) {
        rb.append("\n        at ");
        rb.append(stackTrace[i].toString());
        count++;
        if (count == NDSys.getEnableBCIErrorStackDepth())
          break;
      }
    }
      rb.append('\n');
      ndbufferLog.writeToBufferError(rb.toString());
    } catch (Exception e) {
    	logBCIError(testRun, "NDListener", "logBCIErrorForcefully","Exception occured while printing StackTrace and it's cause." , e);
    }
  }
  
  /**
   * It has no error log level check, so it writes even when error logging is at 0. The class and
   * method columns are filled with literal NA.
   */
  public static void logBCIError(String testRun,String message) {
    try {
      StringBuilder rb = NDTransactionManager.getContext().getReportBuffer2();
      rb.setLength(0);
      rb.append(new Date());
      if(!"NA".equals(testRun))
        rb.append(" | TR").append(testRun);
      else
        rb.append(" | *******");
      rb.append(" | ThreadID: "+Thread.currentThread().getId());
      rb.append(" | NA ");
      rb.append(" | NA ");
      rb.append(" | ");
      if (!"".equals(message)) {
        rb.append("Message: ");
        rb.append(message);
      }
      rb.append('\n');
      ndbufferLog.writeToBufferError(rb.toString());
    } catch (Exception e) {
    }
  }
  
  public static void logBCIErrorRuntimeOnly(String testRun, String className, String methodName, String message) {
  	// Same gate as logBCITraceRuntimeOnly: it writes only when NDSys.currentTestRun is == to the
  	// context's test run number.
  	if(NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumber()){
  		logBCIError(testRun,className, methodName,message);
  	}
  }
  
  public static void logBCIError(String testRun, String className, String methodName, String message) {
          
    if ( NDSys.getEnableBCIErrorlog() == 0 ) return;

    try {
      StringBuilder rb = NDTransactionManager.getContext().getReportBuffer2();
      rb.setLength(0);
      rb.append(new Date());
      if(!"NA".equals(testRun))
        rb.append(" | TR").append(testRun);
      else
        rb.append(" | *******");
      rb.append(" | ThreadID: "+Thread.currentThread().getId());
      rb.append(" | ");
      if (!"".equals(className)) {
        rb.append("Class Name: ");
        rb.append(className);
        rb.append(" | ");
      }
      if (!"".equals(methodName)) {
        rb.append("Method Name: ");
        rb.append(methodName);
        rb.append(" | ");
      }
      if (!"".equals(message)) {
        rb.append("Message: ");
        rb.append(message);
      }
      rb.append('\n');
      ndbufferLog.writeToBufferError(rb.toString());
    } catch (Exception e) {
    }
  }
  
  //----------------------------------------------------------- Data Members
  private NDSys ndSysObj;


  //----------------------------------------------------------- Instance methods
  public NDSys getNdSysObj() {
    return ndSysObj;
  }

  public void setNdSysObj(NDSys ndSysObj) {
    this.ndSysObj = ndSysObj;
  }


	// For logging high level info
	@Override
	public void info(String clazz, String method, String text) {
		// Info lines go to the trace log only when the BCI trace level is above 2; debug needs
		// above 1, trace needs above 3, and logAlways has no check.
		if ( NDSys.getBCITrace() > 2 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
		}
	}

	// For logging debug info
	@Override
	public void debug(String clazz, String method, String text) {
		if ( NDSys.getBCITrace() > 1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
		}
		
	}

	@Override
	public void logAlways(String clazz, String method, String text) {
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
	}

	// For logging warning
	@Override
	public void warn(String clazz, String method, String text) {
		// Warnings go to the error log and, like info, require a BCI trace level above 2.
		if ( NDSys.getBCITrace() > 2 ){
			NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text);
		}
	}

	@Override
	public void warn(String clazz, String method, String text, Throwable ex) {
		if ( NDSys.getBCITrace() > 2 ){

		NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text, ex);
	}
	}
	@Override
	public void error(String clazz, String method, String text) {
		// Errors are not gated by the trace level, but logBCIError still drops them when the error
		// log level is 0.
		NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text);
	}

	@Override
	public void error(String clazz, String method, String text, Throwable ex) {
		NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text, ex);
	}

	@Override
	public void trace(String clazz, String method, String text) {
		if ( NDSys.getBCITrace() > 3 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
		}
	}

	@Override
	public byte getDebugLevel() {
		// Always reports 0, whatever the BCI trace level is.
		return 0;
}

	// MonitorLogger interface
	@Override
	public void logMbeanTrace(String clazz, String method, String text) {
		// MBean trace needs the MBean monitor trace level above 0, and MBean debug needs it above
		// 1.
		if ( NDMBeanMonitor.ndMBeanMonTraceLevel > 0 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
		}
	}

	@Override
	public void logMbeanError(String clazz, String method, String text, Throwable ex) {
		if ( NDMBeanMonitor.ndMBeanMonTraceLevel > 0 ){
			NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text, ex);
		}
	}

	@Override
	public void logMbeanError(String clazz, String method, String text) {
		// Unlike the Throwable variant, this error is gated by the error log level rather than by
		// the MBean monitor trace level.
		if ( NDSys.getEnableBCIErrorlog() > 0 )
			NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text);
}

	@Override
	public void logMbeanDebug(String clazz, String method, String text) {
		if ( NDMBeanMonitor.ndMBeanMonTraceLevel > 1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
		}
	}



	@Override
	public void logMessageTrace(String clazz, String method, String text) {
		// Message protocol trace needs a level above 3, debug above 1, and both error variants
		// above 0.
		if ( NDMessageHandler.ndMessageProtocolTraceLevel > 3 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
	}
}
	@Override
	public void logMessageDebug(String clazz, String method, String text) {
		if ( NDMessageHandler.ndMessageProtocolTraceLevel > 1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", clazz + "-" + method + "-" + text);
	}
	}
	@Override
	public void logMessageError(String clazz, String method, String text) {
		if ( NDMessageHandler.ndMessageProtocolTraceLevel > 0 ){
				NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text);
	}
	}

	@Override
	public void logMessageError(String clazz, String method, String text, Throwable ex) {
		if ( NDMessageHandler.ndMessageProtocolTraceLevel > 0 ){
			NDListener.logBCIError(Server.TestRunIDValue, clazz, method, text, ex);
	}
	}
}
