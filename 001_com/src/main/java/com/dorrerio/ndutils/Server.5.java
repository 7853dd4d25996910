package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageProtocol;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.file.NDAutoDiscoveryHandler;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.ndutils.tool.NDClientManager;
import com.dorrerio.ndutils.tool.NDHandleUploadDownload;
import com.dorrerio.ndutils.tool.NDThreadDumpProvider;

public class Server implements Runnable {

  static NDMonitorManager ndMonitorManager = null;
  NDListener ndlistenerobj = new NDListener();
  public static boolean InstrumentationBusy = false;//true when we recieved all instrumentation info from HPD and start instrumentation msg from NDC.
  private boolean instrProfileParseSuccess = true;//flag for parsing instrumentationProfile message from NDC
  public static boolean isInstrumentProfileValid = true;
  public static String TestRunIDValue = "NA";                // store TestRunID of current Test Run
  public static long cavEpochDiffTime = 0;                  // store ndepochtime difference time from NDC
  public static boolean preControlConnBusyFlag = false;
  public static boolean controlCommunicationBusyFlag = false;
  private int currUIDIndex = 0;
  private int numOfTargeted = 0;
  public static int numberOfTestRunsTillNow = 0;
  public static boolean isToRedefine = false;
  public static Connection connection;
  public static NDMessageProtocol ndMessageProtocol = new NDMessageProtocol(Server.ndListener);

  private static String vectorPrefix = "NA";
  private static String vectorPrefix_ID = "NA";

  private static long heartBeatLastTimeStamp = System.currentTimeMillis();

  private void handleReceivedClientMessageFromNDCollector(String clientMsg) {

    if (clientMsg.length() > 0) {
      heartBeatLastTimeStamp = System.currentTimeMillis();
    }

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
      String ackMsg = "";
      try {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "cm_init_monitor message " + clientMsg);
        }
        //TODO ..what will be cm_init_monitor_ack if NDMonitorManager creation failed
        NDListener listener = new NDListener();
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
          sendOutput("nd_meta_data_rep:action=auto_instr_status;result=Error" + sb.toString() + '\n');
        }
      }
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=sending_jarContent_transfer;Status=Complete;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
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
    else if (clientMsg.trim().startsWith("nd_control_rep:action=send_file_content;")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      handleAutoDiscoveryFileContentCtrlMsg(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=send_file_content;result=Error:")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      //auto discovery is stopped if NDC found error while handling File Content
      NDClientManager.stopSendingData = true;
      this.sendOutput("nd_control_rep:action=auto_discovery;result=Error:<Timeout Error Message Received. Auto-discovery stopped.>");
    }
    else if (clientMsg.trim().startsWith("nd_control_rep:action=instrumentation_profile")) {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // nd_control_rep:action=instrumentation_profile;result=Ok;TR_ID=3447;

      handleInstrFileContentPreAckCtrlMsg(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=stop_instrumentation")) {  //handle stop Instrumentation message
      isToRedefine = false;
      findStatusFromClientMsg(clientMsg);
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      //mark instrumentationBusy to false so we cannot allow modify message till new instrProfile is not send by NDC
      InstrumentationBusy = false;
      handleStopInstrumentationCase(clientMsg);
    }
    else if (clientMsg.trim().startsWith("nd_control_req:action=modify;")) {
      NDListener.logBCIRTC(TestRunIDValue, "", "", clientMsg);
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
        handleClientMessageForTakingHeapDump(clientMsg);
      }
      catch (Exception e) {
        NDListener.logBCITrace(TestRunIDValue, "", "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Exception.Check BCI error log for detail.>;\n", "");
        this.sendOutput("nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Exception.Check BCI error log for detail.>;\n");
        NDListener.logBCIError(TestRunIDValue, "", "", "Exception occured while taking heapdump ", e);
      }
    }
    else if (clientMsg.trim().startsWith("run_async_command_req:") || clientMsg.trim().startsWith("run_sync_command_req:")) {             //cavinsson single command run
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
      handleInstrumentationProfileContentOrOtherMessageCase(clientMsg);
    }

  }

}
