package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicSettings;
import com.dorrerio.ndutils.file.NDAutoDiscoveryHandler;
import com.dorrerio.ndutils.tool.NDClientManager;
import com.dorrerio.ndutils.tool.NDExecuteScriptCommand;

public class Server implements Runnable {
  private static String className = "Server";
  private static boolean checkNDSettingLMDSize = true;
  static NDMonitorManager ndMonitorManager = null;
  static int size = -1;
  private long receivedBytes;
  private boolean instrProfileParseSuccess = true;
  public static String TestRunIDValue = "NA";
  private int currUIDIndex = 0;
  private int numOfTargeted = 0;
  private String allUIDStr = "NA";
  public static boolean isCommandExecutionProgress = false;
  public static NDExecuteScriptCommand commExecObj = null;
  public static Connection connection = null;

  /* Helper to build the RESET event for the Monitor Instance. Caller has to dump data on
   * global connection  */
  private static void dumpResetEventOnAggDataConnection(StringBuilder sb, int recordId) {
    // Clears the builder first so the output holds only this one reset record:
    // "<recordId>,nd_control_req:...;" followed by a newline.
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
      // These are reference comparisons, so only these exact string objects match; an equal string
      // built at runtime passes on to parsing, where "" yields no RECORD_ID and ends with no
      // monitor stopped.
      if ((""==clientmsg) || (null==clientmsg) || ("NA"==clientmsg)) {
        return;
      }
      int monRecordId = -1;
      StringBuilder sb = new StringBuilder();
      // Message is split on ':' and each field containing RECORD_ID is read as "key=value", with
      // the value cut at the first ';'; e.g. "RECORD_ID=12;x" gives 12. If several fields match,
      // the last one wins.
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
            // A non-numeric value throws NumberFormatException, caught below, so nothing is
            // stopped.
            monRecordId = Integer.parseInt(value.trim());
          }
        }
      }
      NDMonitorManager ndMonitorManager = NDMonitorManager.getInstance();
      // -1 means no RECORD_ID was found; that case falls into the else branch and logs the manager
      // as null even when it is not.
      if ((null != ndMonitorManager) && (monRecordId != -1)) {
        boolean isRemoved = ndMonitorManager.stopMbeanMonitor(monRecordId);
        // The reset event is sent only when the manager reports the monitor was actually removed,
        // so an unknown id produces no reset.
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

  public void reloadNdsettingFile() {
    if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(TestRunIDValue, "", "", "reloading nd setting file");
    // The control connection is closed before the active server is cleared, so the next connect
    // picks a server afresh from the reloaded settings.
    closeCurrentControlConnection();
    //makes currentActiveServer =null;
    NDSettings.ndBCISettings.getNdcServers().currentActiveServer = null;
    // Disables the LMD size check on later setting reads.
    checkNDSettingLMDSize = false;
  }

  public static void handleExecuteCommandMsg(String clientMsg) {
    if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
    boolean executeForceFully = false;
    try {
      // Any message not starting with "run_async_command_req" is answered as synchronous.
      String responseHeader = (clientMsg.startsWith("run_async_command_req")) ? "run_async_command_rep:" : "run_sync_command_rep:";
      if (clientMsg.indexOf("ExecuteForceFully=1;") != -1) {
        executeForceFully = true;
      } 
      String reqId = null;
      String[] split = clientMsg.split(":");
      // Expects "header:Id=..;..." format; a message without ':' throws ArrayIndexOutOfBounds,
      // which the catch below only logs, so no reply is sent.
      String[] allField = split[1].split(";");

      for (int i=0;i<allField.length;i++){
        String[] keyValue = allField[i].trim().split("=");
        // Fields without '=' leave keyValue of length 1; only an "Id" field with no value would
        // throw here.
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
      commExecObj = NDExecuteScriptCommand.parseClientMsg(clientMsg, responseHeader, errMsg);
      if (null == commExecObj) {
        sendOutput(responseHeader + "Id=" + reqId + ";Result=Error;Output=Error in parsing message , " + errMsg.toString() + '\n');
        if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "Server", "handleExecuteCommandMsg", responseHeader + ";Id=" + reqId + ";Result=Error;Output=Error in parsing message - " + errMsg.toString() + "On receiving " + clientMsg);
        return;
      }
      // The free-heap threshold check is skipped when ExecuteForceFully=1.
      if (!executeForceFully && commExecObj.getFreeHeapPerc() > NDSys.freeHeapPercent()) {
        sendOutput(responseHeader + "Id=" + reqId + ";Result=Error;Output=Unable to take heapDump because available heap memory " + NDSys.freeHeapPercent() + " is less than percentage of free heap threshold configured " + commExecObj.getFreeHeapPerc() + '\n');
        if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "Server", "handleExecuteCommandMsg", responseHeader + ";Id=" + reqId + ";Result=Error;Output=Error in taking heapDump - Unable to take heapDump because available heap size is less than given heap threshold  -> " + commExecObj.getFreeHeapPerc() + " and available heap percentage is " + NDSys.freeHeapPercent());
        return;
      }
      // Success is sent before the script runs; the result of the run itself is not part of this
      // reply.
      sendOutput(responseHeader + "Id=" + reqId + ";Result=Success;" + '\n');
      if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", "", className + ":: handleExecuteCommandMsg :: " + responseHeader + "Id=" + reqId + ";Result=Success;");
      
      // Daemon so a running script never keeps the JVM alive on shutdown.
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
      // The flag is cleared before the null check, so callers always end with no command marked in
      // progress even if nothing was running.
      isCommandExecutionProgress = false;
      if(null == commExecObj)
        return;
      commExecObj.killCurrentCommand();
    }
    catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, className, "killExecObject", "Exception occured while making object null : ", e);
    }
  }
  
  /**
   * Returns true only when the caller must stop: another command is running and forcing was not
   * requested, or the forced stop threw. A successful forced stop returns false so the new command
   * proceeds.
   */
  public static boolean closeConnectionForcefully(boolean executeForceFully, String responseHeader, String connId,String clientMsg){
    if(isCommandExecutionProgress){
      if(executeForceFully){

        if(null == commExecObj){
          if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(TestRunIDValue, "", "", "Already exited......found null");
          return false;
        }

        // Process and bulk connection are read before killExecObject so they can still be closed
        // afterwards.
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
    try {
      String[] allFields = clientMsg.split(";");
      // Second ';'-separated field holds '|'-separated UIDs; the index into them is not reset
      // here, so a new list continues from the previous position.
      allUIDStr = allFields[1].trim().toString();
      return sendJUIDMessagetoNDC();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Sends one UID per call and advances currUIDIndex; returns null once all have been sent or on
   * parse error.
   */
  private String sendJUIDMessagetoNDC() {

    NDListener.logBCITrace(TestRunIDValue, "", "", "sendJUIDMessagetoNDC method called. allCurrAskJUIDs : " + allUIDStr);
    String[] currUIDs = allUIDStr.split("\\|");
    numOfTargeted = currUIDs.length;
    if (currUIDIndex < numOfTargeted) {
      String currUID = currUIDs[currUIDIndex].trim().toString();
      try {
        // Size is the text after the last '_', e.g. "abc_42" gives 42; a UID without '_' is parsed
        // whole and usually fails.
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
        // retainInstr is 1 when isRemoveAutoInstrMethods is true.
        boolean value = NDSettings.ndDynamicSettings.isRemoveAutoInstrMethods();
        if (value) {
          sb.append("1");
        } else {
          sb.append("0");
        }
        sb.append(";");
        sb.append("dumpdata="); sb.append(ddSettings.getDdDumpdataMode());sb.append(";");
        // Four values are joined with '%' into a single field since ';' separates fields.
        sb.append("acknowledge_completion_mode="); sb.append(ddSettings.getDdCompletionMode()+"%"+ddSettings.getDdApplyMode()+"%"+ddSettings.ddOptionForNDC+"%"+ddSettings.ddSaveFileOption);sb.append(";");
      } else {
        sb.append("Message=InActive");sb.append(";");
      }
      NDListener.logBCITrace(TestRunIDValue, "", "", "Status Message :" + sb.toString());
      // connection is used without a null check; a null connection throws and the catch only logs,
      // so no status reply is sent.
      if (NDSys.bciTraceLevel > 0)  NDListener.logBCITrace(TestRunIDValue, "", "Dynamic_Diagnostics_rep:action=ai_status;" + connection.toString(), "");
      sendOutput("Dynamic_Diagnostics_rep:action=ai_status;" + sb.toString() + '\n');
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(TestRunIDValue, "", "", "Exception occurred while parsing DD AI Status Message", e);
    }
  }

  private void handleInstrFileContentPreAckCtrlMsg(String clientMsg) {
    // The zero-size error is sent, but processing continues with the remaining steps.
    if(clientMsg.indexOf("size=0;lmd=") != -1){
      sendOutput("nd_control_rep:action=instrumentation_profile;result=Error"+":<Could not recieve content of instrument profile having size 0.Check Instrument profile and retry again.>"+'\n');
    }
    NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
    instrProfileParseSuccess = true;
    findStatusFromClientMsg(clientMsg);
    findSizeAndCurrInsProfileInfoFromClientMsg(clientMsg);
    handleInstrumentationProfileCase(clientMsg);
    // Received byte count restarts at 0 for the incoming profile content.
    receivedBytes = 0;//reinitializing receivedBytes to 0
  }

  private void handleAutoDiscoveryFileContentCtrlMsg(String clientMsg) {
    try {
      NDListener.logBCITrace(TestRunIDValue, clientMsg, "", "");
      // A blank settings file is rejected before discovery; on success allFields holds time spent,
      // class count and method count at indexes 0 to 2.
      if(clientMsg.contains(";size=0;")){
        sendOutput("nd_control_rep:action=auto_discovery;result=Error"+":<Could Not start process of autodiscovery due to blank file received.>"+'\n');
        NDListener.logBCITrace(TestRunIDValue, "", "nd_control_rep:action=auto_discovery;result=Error"+":<Could Not start process of autodiscovery due to blank file received.>"+'\n', "");
        }
      else{
      long[] allFields = NDAutoDiscoveryHandler.recieveSettingsFileAndDiscoverAllEntities(clientMsg, connection);
      // A null result sends no reply at all.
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
      // Reply is always sent; only its status text depends on whether the jad file was created.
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
      
      // Fields of 8 characters or fewer are treated as having no pattern.
      String fqpattern = fqcStr.length() > 8 ? fqcStr.split("=")[1] : null;
      if (null == fqpattern) {
        NDListener.logBCITrace(TestRunIDValue, "", "", " handleMethodInstrumentationStatusMsg | NULL FOUND FOR FQPATTERN");
      } else {
        // "%3B" stands for ';' because ';' itself separates message fields.
        fqpattern = fqpattern.replace("%3B", ";");
        // ".ALL" reports all transformed classes instead of one method pattern.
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
      NDClientManager.processClientMessage(clientMsg, this);      
      if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(TestRunIDValue, "", "nd_meta_data_rep:action=send_metadata;result=Success:<All operation completed successfully with client"+connection.toString(), "");
      sendOutput("nd_meta_data_rep:status=complete;" + '\n');
    } catch (Exception e) {}
  }

}
