package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.impl.AgentConnectionFactory;
import com.dorrerio.commons.agent.impl.ConnectionError;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;
import com.dorrerio.ndutils.logs.NDAppLogHandler;

public class Server implements Runnable
{

  /**
   * Instrumentation Status Busy
   */
  public static boolean InstrumentationBusy = false;
  /**
   * Tells if the instrument profile is valid.
   * By default it is true.
   */
  public static boolean isInstrumentProfileValid = true;
  public static String TestRunIDValue = "NA";
  public static  boolean preControlConnBusyFlag = false ;
  public static boolean controlCommunicationBusyFlag = false;
  static boolean startInstrAtRunTime = false;
  private static boolean connectionAlive = false;
  public static boolean heartBeatFlag = false;
  private static boolean instanceNameFromNDConfig = false;
  public static Connection connection;
  private static ConnectionInfo conInfo; 

  private static long heartBeatLastTimeStamp = System.currentTimeMillis();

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
  };

  /*
   * Parse and update request from ndcollector in local variables for runtime support.
   */
  private static boolean parseAndUpdateInMemoryInReRoute(String currString, String fileMode) {
    if(currString == null)
      return false;
    // Splits on every '=', so only the text between the first and second '=' is used. A value that
    // itself contains '=' is cut short, and input with no '=' is rejected as unparsable.
    String[] all = currString.split("=");
    if(all.length <= 1)
      return false;
    String key = all[0].trim();
    String value = all[1].trim();

    if (key.equalsIgnoreCase("clusterMode")) {
        // Only "1" enables cluster mode; any other integer disables it, and a non-integer throws
        // NumberFormatException.
        boolean clusterModelValue = Integer.parseInt(value) == 1 ? true : false;
        NDSettings.ndBCISettings.getNdcServers().setClusterMode(clusterModelValue);
    }

    else if(key.equalsIgnoreCase("CONTROLLER")){
        // Only the first address of a comma-separated list is used. It must be host:port; a
        // missing port throws ArrayIndexOutOfBoundsException and a non-numeric one throws
        // NumberFormatException, and neither is caught here.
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

    // This chain is separate from the clusterMode/CONTROLLER/TIER chain above, so a key handled
    // there also falls through to the final else here and is logged as ignored. Keys in this chain
    // match case-sensitively unless equalsIgnoreCase is used.
    if(key.equals("ndcHost") && !fileMode.equals("2")) {
      NDSettings.ndBCISettings.setNDCHost(value);
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost() );
    } else if(key.equals("ndcPort") && !fileMode.equals("2")) {
      NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(value));
      // The server list is updated only once a host is known. With cluster mode on and servers
      // already listed, the actual server is adjusted instead of a new active entry being added.
      if(!"".equals(NDSettings.ndBCISettings.getNDCHost())) {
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
        // A backup NDC entry needs both host and port. Whichever arrives first is held, and the
        // pair is added as a non-active server when the second arrives. The held values are then
        // reset to "" so the next pair starts fresh. In cluster mode backup keys are ignored.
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
      NDSettings.ndBCISettings.setActualServerProtocolInCluster(value);
      // Registers the protocol against the current host and port, so ndcHost/ndcPort must be
      // applied before this key for the entry to land on the right server.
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
      // Only applies when the instance name did not come from NDConfig. The value names a system
      // property; if that property is unset the app name becomes null.
      NDSettings.ndBCISettings.setAppName(System.getProperty(value.trim()));
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Instance name is updated from weblogic.name system property " + NDSettings.ndBCISettings.getAppName() );
    } else {
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "","Ignoring current fields : " +currString);

    }
    return true;
  }

  /**
   * Return codes: 1 means connected, -2 means no host or failure. Other values from
   * Connection.connect are passed through unchanged.
   */
  private byte connectToNDCollector() {
    try {

      // Without a host there is nothing to connect to, so the socket setup is skipped entirely.
      if ("".equalsIgnoreCase(NDSettings.ndBCISettings.getNDCHost())) {
        NDListener.logBCITrace(TestRunIDValue, "", "","WARNING : NDCHost is not set yet.");
        return -2;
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
         connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.CONTROL,  ndlistener);
         
         conInfo = new  ConnectionInfo( NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure ,isEnableUntrustedCertificate);
         NDSysEx.setConnectionUrlAttribute(conInfo);
         byte ret = connection.connect(conInfo);
         //Update the local address from the connection
         String serverIp = connection.getLocalAddress();
         if(serverIp.contains("/"))
          NDSettings.ndBCISettings.setLocalBCIAddress(serverIp.substring(1));
         else 
          NDSettings.ndBCISettings.setLocalBCIAddress(serverIp);

         NDListener.logBCITrace(TestRunIDValue, "", "","Conntrol Connection status  value is : " + ret);
         if (ret == 1) {
           NDListener.logBCITrace(TestRunIDValue, "", "","Control Connection established with NDCollector : " + connection.toString());
         }
         else if (ret == -2) {
           NDListener.logBCITrace(TestRunIDValue, "", "","Control Connection Failed with NDCollector : " + connection.toString());
         }
         
         return ret;
       } catch (ConnectionException e) {
         NDListener.logBCIError(TestRunIDValue,"Server", "connectToNDCollector", "Error occured while connecting with ndc.", e);
         return -2;
       }
   } catch (Exception e) {
     NDListener.logBCIError(TestRunIDValue, "Server", "connectToNDCollector", "Error occured while connecting with ndc.", e);
     closeSocket();
      return -2;
   }
 }

  /**
   * Rebuilds the request message before sending, so it reflects the current settings. On failure
   * the connection is closed and false is returned; the error is logged only when the close itself
   * fails with SOCKET_EXCEPTION.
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
   * Waits for each data-related connection that is still open to close: auto-sensor, data
   * dispatcher and app log. Ones already stopped count as closed. The results are not returned.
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
  
  /**
   * Order matters: the OK reply is sent on the control connection before data connections are
   * stopped and that control connection is closed. Any failure clears startInstrAtRunTime so
   * runtime instrumentation is not started.
   */
  private void checkCollectorAndTakeAction(String clientMessage){
    try{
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
   * Resets every busy flag and restores the profile-valid default before closing, so the next
   * connection starts from a clean state. Also tells the NF data dispatcher thread to stop.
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

  /**
   * Closes the control connection only when no heartbeat was flagged and more than
   * ndHeartBeatThreshold ms have passed since the last reset. The timestamp is reset before
   * closing so the next check measures from now. The parameter is unused.
   */
  private void handleSockeTimeOutExceptionCase(boolean val){
      long durationHeartBeat = System.currentTimeMillis() - heartBeatLastTimeStamp;
      if(!heartBeatFlag &&  durationHeartBeat > NDSys.ndHeartBeatThreshold){
        heartBeatLastTimeStamp = System.currentTimeMillis();
        closeCurrentControlConnection();
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "","Closing control connection because lastHeartBeatDuration is greater than threshold");

      }
  }

  /**
   * Unlike closeCurrentControlConnection, this leaves InstrumentationBusy and the NF dispatcher
   * thread untouched.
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
    try {
      // A null message means the collector closed the channel, so it is handled as a close.
      // Exceptions from message handling are logged and swallowed, leaving the connection state as
      // it was.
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
  
}
