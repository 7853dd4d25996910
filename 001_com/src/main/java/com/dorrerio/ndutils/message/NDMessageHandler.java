/*
 * Dispatches incoming request messages by header name to agent features and writes replies over
 * Server.connection. The features are class metadata, runtime settings, MBean capture, mutex and
 * memory profiling, havoc injection, metadata recovery, async commands, thread and heap dumps, and
 * exclusion lists. Requests are held in the static inProgressMsgList until a response path or the
 * unknown-name branch removes them, so asynchronous code can later recover a request by
 * transaction id through getNDMessage. Async-command requests are rewritten into the legacy
 * 'name:key=value;' text form with Id set to the transaction id. Legacy text replies carrying such
 * an Id are turned back into messages by sendResponseNewProtocol.
 */
package com.dorrerio.ndutils.message;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.reflect.TypeToken;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageBody;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.commons.messages.NDMessageJsonBody;
import com.dorrerio.commons.messages.NDMessageTextBody;
import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDRuntimeChanges;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.executor.ExcludeFilter;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.tool.NDClientManager;
import com.dorrerio.ndutils.tool.NDHandleUploadDownload;
import com.dorrerio.ndutils.tool.NDHeapDumpProvider;
import com.dorrerio.ndutils.tool.NDThreadDumpProvider;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class will be used to handle NDMessages sent by NDC
 */
public class NDMessageHandler {

  /**
   * Requests that still await a reply. getNDMessage scans this list from the front, so with
   * duplicate transaction ids the earliest added entry wins. In this class only handleNDCMessage
   * adds to it. Entries leave through sendFailedResp, sendSuccessResp, sendHeapProfilerFinalResp
   * and the unknown-name branch.
   */
  public static List<NDMessage> inProgressMsgList = new ArrayList<NDMessage>();
  
  /**
   * Read only by handleNDCMessage. Above 0 it logs the early return on an invalid header, and
   * above 1 it also logs every received message, so the default of 1 logs only header rejections.
   */
  public static int ndMessageProtocolTraceLevel = 1;//default trace of this class

  /**
   * Passed to NDClientManager.processClientMessageNewProtocol by the send_meta_data branch;
   * nothing else in this class reads it.
   */
  public static Server server ;
  /**
   * Parses the level as a base-10 int. On null or non-numeric input, e.g. "high", parseInt throws
   * and the exception is logged when error logging is on. The previous level then stays in force.
   */
  public static void setNdMessageProtcolTraceLevel(String ndMessageProTraceLevel) {

    try {
      
      ndMessageProtocolTraceLevel = Integer.parseInt(ndMessageProTraceLevel);
      
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setNdMessageProtcolTraceLevel : value for ndMessageProtocolTraceLevel is " + ndMessageProtocolTraceLevel);
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "setNdMessageProtcolTraceLevel", "Exception occured while parsing ndMessageProtocolTraceLevel keyword, value passed is " + ndMessageProTraceLevel, e);
    }

  }

  /**
   * Entry point for each decoded request. It records the message, validates the header, then
   * compares the name case-insensitively against each supported request in turn, and the first
   * match handles it and returns. Some branches ack first and reply later, some reply directly,
   * and some leave the reply to the called component. Any exception escaping a branch lands in the
   * outer catch, which sends a failed response and so takes the message off inProgressMsgList.
   */
  public static void handleNDCMessage(NDMessage ndMessage) {
    
    if(ndMessageProtocolTraceLevel > 1 )
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDC Message received propely going to handle it....");
    
    // Every request is recorded here before validation. It leaves the list through
    // sendFailedResp, sendSuccessResp or sendHeapProfilerFinalResp, or at the end when its name is
    // unknown. Partial responses deliberately leave it in place so later callbacks can find it by
    // transaction id.
    inProgressMsgList.add(ndMessage);
    try {
      // A bad header is answered at once. sendFailedResp echoes the request's name, version and
      // transaction id and removes the request from the list.
      if(!isValidHeader(ndMessage)) {
        sendFailedResp(ndMessage,"One or more mandatory Header fields are missing in message");
        if(ndMessageProtocolTraceLevel > 0 )
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as some headers are not valid.....");
        return ;
      }
      
      //Handle for send_class_meta_data_request 
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("send_class_meta_data_request")) {
        // A missing Class header passes null to processMetaDataReq. A null custom header map
        // throws here, before any ack, and is answered by the outer catch.
        String clsName = ndMessage.getNdMessageHeader().getCustomHeaderList().get("Class");
        // The ack goes out before processing. When processMetaDataReq returns true, nothing more
        // is sent from this method and the request stays listed.
        ndMessage.sendAckMsg(Server.connection);
        boolean reqSuc =  NDClassMetaDetailsProvider.processMetaDataReq(clsName);
        if(!reqSuc) {
          sendFailedResp(ndMessage,"Some error in message parsing.....");
        }
        return ;
      }
      
      //Handle for nd_runtime_request
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("nd_runtime_request")) {
        StringBuilder sb = new StringBuilder();
        ndMessage.sendAckMsg(Server.connection);
        // Checked after the ack, so a request without custom headers receives both an ack and a
        // failed response.
        if(null == ndMessage.getNdMessageHeader().getCustomHeaderList() || ndMessage.getNdMessageHeader().getCustomHeaderList().isEmpty()) {
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Header is Null or Empty");
          sendFailedResp(ndMessage,"Header is Null or Empty!!");
          return;
        }
        Map<String, String> custmHdr = ndMessage.getNdMessageHeader().getCustomHeaderList();
        // Flattens the custom headers into one 'key=value;' string, e.g. {a=1, b=2} gives
        // "a=1;b=2;". Entry order is whatever the map yields.
        for(Map.Entry<String, String> entry : custmHdr.entrySet()) {
          sb.append(entry.getKey() + "=" + entry.getValue()+ ";");
        }
        NDRuntimeChanges ndRuntimeChanges = new NDRuntimeChanges();
        String em = ndRuntimeChanges.handleRunTimeChangeCase(sb.toString());
        // handleRunTimeChangeCase signals trouble by returning text. Any non-empty string becomes
        // a generic failed reply and its text is not forwarded; null or "" counts as success.
        if(null != em && !em.isEmpty()) {
          sendFailedResp(ndMessage,"Some error in Response....");
          return ;
        }else {
          sendSuccessResp(ndMessage,"Success!!",null);
          return;
        }
      }
      
      //Handle for capture_jmx_mbean_info
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("capture_jmx_mbean_info")) {
        //send the ack
        ndMessage.sendAckMsg(Server.connection);
        // A null name is the only failure signal. On success the created file's path travels back
        // in the custom header 'Path', not in the message text.
        String fileName = NDSys.createJsonFileforMbean();
        if(null == fileName) {
          sendFailedResp(ndMessage,"Some error in Creating Mbean JSON File....");
          return ;
        }else {
          Map<String, String> cus = new HashMap();
          cus.put("Path", fileName);
          sendSuccessResp(ndMessage,"File Created Sucessfully!!",cus);
          return;
        }
      }
      
      // Mutex lock profiling. Every rejection below happens before the ack, so a refused request
      // gets only a failed reply. The checks run in order: native agent present at startup, no
      // mutex session, no memory session, version "2.0" with connection "New", then a JSON body.
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("lock_profile_session_request")) {
       
        if(!NDSys.isNativeAgentEnabledAtStartup) {
          sendFailedResp(ndMessage, "Cannot run Mutex Lock Session as Native Agent is not applied in the argument");
          return;
        }
        
        //Checking if some other Mutex session is in progress 
        if(NDNativeAgentProfiling.isMutexLockSessionInProgress) {
          sendFailedResp(ndMessage, "Mutex lock profiling session already in progress...");
          return;
        }
        
           //Checking if some other Heap session is in progress 
            if(NDHeapProfilerManager.isHeapProfilerSessionRunning) {
              sendFailedResp(ndMessage, "Memory profiling session is already running. Try after memory profiling session completion.");
              return;
            }
        
        // Both values are compared exactly and case-sensitively. A header without a version throws
        // here and is answered by the outer catch instead.
        if(!(ndMessage.getNdMessageHeader().getVersion().equals("2.0") && ndMessage.getNdMessageHeader().getConnection().equals("New"))) {
          sendFailedResp(ndMessage, "Invalid Version or Connection Header...");
          return;
        }
       
        // A body that is not an NDMessageJsonBody throws ClassCastException before the session
        // flag is set. The outer catch turns it into a failed reply.
        NDMessageJsonBody config = (NDMessageJsonBody)(ndMessage.getNdMessageBody());
        if(NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMessageJsonBody -> "+ config);
        
        if(null == config) {
          sendFailedResp(ndMessage, "Configuration Json should not be blank");
          return;
        }
        
        // The flag is raised after the ack and before starting, so any later mutex or memory
        // profiling request is refused. It is cleared again if startMutexProfiler throws.
        /* Send the ack */
        ndMessage.sendAckMsg(Server.connection);
        NDNativeAgentProfiling.isMutexLockSessionInProgress = true;
        // The JSON text and the transaction id are parked in static fields, so profiling code
        // outside this method can find the request again through getNDMessage.
        NDNativeAgentProfiling.config = config.getjsonBody();
        NDNativeAgentProfiling.trxnid = ndMessage.getNdMessageHeader().getTxnId(); 
        //set the trxn id
        
        /* Start doing profiling */
        try {
          // On success nothing is sent here, and the request stays listed for later partial and
          // final replies. Any exception clears the session flag so a new session can start, and
          // is answered with 'Incorrect Json'.
          NDNativeAgentProfiling.startMutexProfiler();
          
        }catch(Exception e) {
          NDNativeAgentProfiling.isMutexLockSessionInProgress = false;
          sendFailedResp(ndMessage, "Incorrect Json");
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occured while handling mutex request message  :" + ndMessage.toString(), e);
        }
          return;  
       
      }
      
      //For memory profilling session
      
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("MemoryProfillingRequest")) {
        try
        {
          // A session that is already running is refused before the flag is touched, so its
          // SESSION_ON state is left intact.
          if(NDHeapProfilerManager.isHeapProfilerSessionRunning)
          {
            if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Another session is already running. Try after some time");
            sendFailedResp(ndMessage, "Another session is already running. Try after some time");
            return;
          }
            
            //checking if some Mutex session is in progress
          if(NDNativeAgentProfiling.isMutexLockSessionInProgress)
          {
            sendFailedResp(ndMessage, "Mutex profiling session is already running. Try after mutex profiling session completion.");
            return;
          }
          
          //setting true for heap session in progress
          NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_ON;
          
          // The session flag was raised just above, before any parsing. Every failure path from
          // here on, including the catch below, sets it back to SESSION_OFF so a rejected request
          // does not block the next one.
          NDMessageJsonBody config = (NDMessageJsonBody)(ndMessage.getNdMessageBody());
          
          if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | NDMessageJsonBody -> "+ config);
          
          if(config == null) {
            NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
            if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue,"", "","NDMessageHandler | handleNDCMessage | Request Configuration should not be blank");
            sendFailedResp(ndMessage, "Request Configuration should not be blank");
            return;
          }
          
          // When config is correct then start MP session with this config
          NDHeapProfilerManager.trxnid = ndMessage.getNdMessageHeader().getTxnId();
          // parseHeapProfilerConfig fills NDHeapProfilerManager.configuration, which is why the
          // profiler type can only be checked after it returns true. The transaction id was stored
          // just before so later callbacks can look the request up.
          if(NDHeapProfilerManager.parseHeapProfilerConfig(config.getjsonBody())) {

            // Types 2 and 3 need the native agent. For example, type 2 on a JVM started without it
            // is refused here, while any other type starts regardless.
            if(((NDHeapProfilerManager.configuration.getMemoryProfilerType() == 2) || (NDHeapProfilerManager.configuration.getMemoryProfilerType() == 3)) && !NDSys.isNativeAgentEnabledAtStartup) {
              NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
              sendFailedResp(ndMessage, "Cannot run Memory Profiler Session as Native Agent is not applied in the argument");
              return ;
            }else  {
              //Start profiler
               NDHeapProfilerManager.startHeapProfiler();
              
              // A partial reply leaves the request in inProgressMsgList; sendHeapProfilerFinalResp
              // removes it when the session ends.
              sendHeapProfilerPartialResp(ndMessage.getNdMessageHeader().getTxnId());
              return ;
             }
          }else {
            if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDMessageHandler | handleNDCMessage | Problem occurred while parsing incorrect config json "+config.getjsonBody());
            NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
            sendFailedResp(ndMessage, "Incorrect Json-"+config.getjsonBody());
            return ;
          }
        }catch(Exception e) {
          // Catches anything thrown above, including a ClassCastException from a non-JSON body or
          // a failure inside startHeapProfiler. It always releases the session flag before
          // replying.
          NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler", "handleNDCMessage","Exception occurred in Heap_Profiler_Session ", e);
          sendFailedResp(ndMessage, "Exception occurred in memory profiling session");
          return ;
        }
      }
      
      // Havoc injection. The config comes from the JSON body or, when there is no body, from the
      // custom header 'config', where '-' becomes ':' and '|' becomes ';'. For example, "a-1|b-2"
      // becomes "a:1;b:2".
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("application_havoc_inject")) {//havoc
        try {
          if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDMessageHandler | handleNDCMessage | APPLICATION_HAVOC_INJECT | ndMessage.toString() ->" + ndMessage.toString());
          String config ;
          NDMessageJsonBody body = (NDMessageJsonBody)(ndMessage.getNdMessageBody());
            // Without a body and without a 'config' header, replace is called on null. The
            // resulting NullPointerException is answered by this branch's catch.
            if(body == null) {
              Map<String, String> configmap = ndMessage.getNdMessageHeader().getCustomHeaderList();
              config = configmap.get("config");
              config = config.replace("-", ":");
              config = config.replace("|", ";");
            }else {
              config = body.getjsonBody();
            }
          
          if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDMessageHandler | handleNDCMessage | NDMessageJsonBody -> "+ config);
          
          // Reached only with a body whose JSON text is null, since the header path has already
          // thrown on a null value.
          if(config == null) {
            if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue,"", "","NDMessageHandler | handleNDCMessage | Request Configuration should not be blank");
            sendFailedResp(ndMessage, " Json field in request body should not be blank");
            return;
          }
          
          // The feature switch is checked after the config is read, so a disabled agent still
          // traces the config before refusing.
          if(!NDNetHavocMonitor.enableNetHavoc) {
            sendFailedResp(ndMessage, " Application havoc feature is disabled on agent side so can not apply havoc message. Enable <enableNetHavoc> to enable application havoc");
            return ;
          }
          // Neither outcome sends a reply from this method; on false only a trace line is written.
          if(!NDNetHavocMonitor.parseNetHavocConfig(config, ndMessage)) {//send failure resp inside this method only 
            if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDMessageHandler | handleNDCMessage | Havoc is not applied ");
          }
          return;
        }catch(Exception e) {
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler", "handleNDCMessage","Exception occured while handling json in NDC message (APPLICATION_HAVOC_INJECT)" , e);

          sendFailedResp(ndMessage, "Problem occured when applying NetHavoc");
          return ;
        }
      }
      //Handle for send_meta_data
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("send_meta_data")) {
        try {
          // Delegates the whole request. This method replies only when the delegate throws.
          NDClientManager.processClientMessageNewProtocol(ndMessage, server);
        }catch(Exception e) {
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler", "handleNDCMessage","Exception occured while handling MetaData Recovery" , e);
          sendFailedResp(ndMessage, "Exception occurred while handling MetaData Recovery");
        }
        return;
      }
      
      // Rebuilds the request in the legacy text form passed to Server.handleExecuteCommandMsg,
      // with Id set to the transaction id so a legacy reply carrying that Id can be matched back
      // by isNewProtocolMessage and sendResponseNewProtocol. Absent or empty headers are skipped.
      // For example, txn 7 with Command=get_thread_dump and CompressMode=1 gives
      // "run_async_command_req:Command=get_thread_dump;Id=7;CompressMode=1;". No ack or reply is
      // sent here.
      if (ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("run_async_command_req")) {
        NDMessageHeader ndMessageHeader = ndMessage.getNdMessageHeader();
        // A request with no custom header map throws on the first get and is answered by the outer
        // catch.
        Map<String, String> customHeaderList = ndMessageHeader.getCustomHeaderList();
        
        StringBuilder cmd = new StringBuilder("run_async_command_req").append(":");
        String id = String.valueOf(ndMessageHeader.getTxnId());
        appendIfNotEmpty(cmd, "Command", customHeaderList.get("Command"));
        appendIfNotEmpty(cmd, "Id", id);
        appendIfNotEmpty(cmd, "DownloadFile", customHeaderList.get("DownloadFile"));
        appendIfNotEmpty(cmd, "freeHeapPerc", customHeaderList.get("freeHeapPerc"));
        appendIfNotEmpty(cmd, "FileName", customHeaderList.get("FileName"));
        appendIfNotEmpty(cmd, "Arguments", customHeaderList.get("Arguments"));
        appendIfNotEmpty(cmd, "CompressMode", customHeaderList.get("CompressMode"));
        appendIfNotEmpty(cmd, "ExecuteForceFully", customHeaderList.get("ExecuteForceFully"));
        
        Server.handleExecuteCommandMsg(cmd.toString());
        return;
      }

     //Handle for Heap Dump/Thread Dump request
      if (ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("nd_meta_data_req")) {
        NDMessageHeader ndMessageHeader = ndMessage.getNdMessageHeader();
        Map<String, String> customHeaderList = ndMessageHeader.getCustomHeaderList();
        
        StringBuilder cmd = new StringBuilder("nd_meta_data_req").append(":");
        String id = String.valueOf(ndMessageHeader.getTxnId());
        
        String command = customHeaderList.get("Command");
        String compressMode = customHeaderList.get("CompressMode");
        
        appendIfNotEmpty(cmd, "Command", command);
        appendIfNotEmpty(cmd, "Id", id);
        appendIfNotEmpty(cmd, "DownloadFile", customHeaderList.get("DownloadFile"));
        appendIfNotEmpty(cmd, "freeHeapPerc", customHeaderList.get("freeHeapPerc"));
        appendIfNotEmpty(cmd, "FileName", customHeaderList.get("FileName"));
        appendIfNotEmpty(cmd, "Arguments", customHeaderList.get("Arguments"));
        appendIfNotEmpty(cmd, "CompressMode", compressMode);
        appendIfNotEmpty(cmd, "ExecuteForceFully", customHeaderList.get("ExecuteForceFully"));
        
        // Of the non-null commands, get_thread_dump and get_heap_dump are acted on here. Any other
        // non-null command returns without a reply from this method.
        if(command != null) {
          if(command.equalsIgnoreCase("get_thread_dump")) {
            // Compression is on only when CompressMode is exactly "1". "0", an absent header or
            // any other value leaves it off.
            boolean iscompressMode = false;
              NDListener.logBCIRTC(Server.TestRunIDValue, "", "", ndMessage.toString());
            if(compressMode != null && compressMode.equals("1"))
              iscompressMode = true;
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "message after parsing is : " +cmd.toString());
            // Set before capture so the provider has the request id at hand. Only a negative
            // return from the capture is answered in this method.
            NDThreadDumpProvider.messageId = id;
            int isTDCaptured = NDThreadDumpProvider.takeThreadDumpAndSendToNDC(iscompressMode);
            // The failure goes out as a legacy text line through Server.sendOutput, not as an
            // NDMessage, and the request stays in inProgressMsgList.
            if(isTDCaptured < 0) {
              //if error occurs then send failed Resp
              Server.sendOutput("nd_meta_data_rep:action=get_thread_dump;Id="+id+";Result=Error;<Unable to take threaddump please check in bci error log.>"+"\n");
            }
          } else if(command.equalsIgnoreCase("get_heap_dump")) {
            // As for the line request: the live heap goes to a file under ndHome/logs on a daemon
            // thread, and the reply names that file at once.
            String fileName = NDSys.getNDHome()+"/logs/javacore_"+id+".hprof";
            // isHeapDumpInProgress is raised before start, so the flag is already set while the
            // thread runs. As a daemon thread it does not keep the JVM alive at shutdown.
            Thread heapDumpThread = new Thread(new NDHeapDumpProvider(fileName, true, false), "ND-HeapDump-Thread-1");
            Server.isHeapDumpInProgress = true;
            heapDumpThread.setDaemon(true);
            heapDumpThread.start();
            Server.sendOutput("nd_meta_data_rep:action=get_heap_dump;Id="+id+";Result=Ok;Output="+fileName+"\n");
          }
          return;
        }
        // Reached only when the Command header is absent. The request then leaves the list through
        // sendFailedResp.
        sendFailedResp(ndMessage,"please send correct command. Supported commands are get_heap_dump, get_thread_dump");
        return; 
      }
      // Replaces the RUNNABLE exclusion list. The body is a JSON array of NDIgnoreFQMBean, and
      // only entries whose type is exactly "Runnable" are kept. For example, one Runnable entry
      // and one Callable entry leave a list of one name. An empty array just clears every map.
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("skipTaskClasses")){
        try{
          NDMessageJsonBody body = (NDMessageJsonBody) ndMessage.getNdMessageBody();
          if(null == body || body.getjsonBody() == null || body.getjsonBody().trim().isEmpty()){
            sendFailedResp(ndMessage, "Request body should not be blank");
            return;
          }
          String jsonString = body.getjsonBody().trim();
          Gson gson = new Gson();
          // Gson maps the array through the TypeToken. Malformed JSON throws and is answered by
          // this branch's catch.
          List<NDIgnoreFQMBean> fqms = gson.fromJson(jsonString, new TypeToken<List<NDIgnoreFQMBean>>(){}.getType());
          if(fqms.isEmpty()){
            ExcludeFilter.clearAllMaps();
            sendSuccessResp(ndMessage, "Removed existing entries from skipTaskClasses map", null);
            return;
          }
          // The maps are cleared before adding, so each request replaces the earlier entries
          // instead of merging with them.
          ExcludeFilter.clearAllMaps();
          List<String> fqmList= fqms.stream().filter(st -> "Runnable".equals(st.getType())).map(NDIgnoreFQMBean::getFqm).collect(Collectors.toList());
          Map<ExcludeFilter.ExcludeType, List<String>> map= new HashMap<ExcludeFilter.ExcludeType, List<String>>();
          map.put(ExcludeFilter.ExcludeType.RUNNABLE, fqmList);
          ExcludeFilter.add(map);
          
          sendSuccessResp(ndMessage, "Request message process successfully.", null);
          
        }catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occurred while handling skipTaskClasses", e);
          sendFailedResp(ndMessage, "Exception occurred while handling skipTaskClasses");
        }
      } else if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("doNotDumpMethods")){
        try{
          NDMessageJsonBody body = (NDMessageJsonBody)(ndMessage.getNdMessageBody());
          if(null == body || body.getjsonBody() == null || body.getjsonBody().trim().isEmpty()){
            sendFailedResp(ndMessage, "Request body should not be blank");
            return;
          }
          String jsonString = body.getjsonBody().trim();
          Gson gson = new Gson();
          List<NDIgnoreFQMBean> fqms = gson.fromJson(jsonString, new TypeToken<List<NDIgnoreFQMBean>>(){}.getType());
          if(fqms.isEmpty()){
            NDSys.doNotDumpMethods.clear();
            sendSuccessResp(ndMessage, "Removed existing entries from doNotDumpMethods map", null);
            return;
          }
          NDSys.doNotDumpMethods.clear();
          fqms.forEach(fqm -> NDSys.doNotDumpMethods.add(fqm.getFqm()));
          sendSuccessResp(ndMessage, "Request message process successfully.", null);
        }catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occurred while handling doNotDumpMethods", e);
          sendFailedResp(ndMessage, "Exception occurred while handling doNotDumpMethods");
        }
      } else {
        // An unknown name is dropped without any reply; it is only removed from the list.
        inProgressMsgList.remove(ndMessage);
      }
    }catch(Exception e) {
      // The reply is sent before logging, so it goes out even when error logging is off.
      sendFailedResp(ndMessage,"Exception occured while message parsing.....");
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler","handleNDCMessage", "Exception occured while handling NDC message  :" + ndMessage.toString(), e);
    }
  }

  /**
   * Linear scan by transaction id. Returns the first match, or null after logging the miss when
   * error logging is on.
   */
  public static NDMessage getNDMessage(int trxId) {
   
    Iterator<NDMessage> itr =  inProgressMsgList.iterator() ;
   while(itr.hasNext()) {
     
     NDMessage ndMessage = itr.next();
     
     if(ndMessage.ndMessageHeader.getTxnId() == trxId) {
       if(NDSys.getBCITrace() > 2)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMessageHandler | getNDMessage | ndMessage found -> " + ndMessage);
       return ndMessage ;
     }
   }//while end
   if(NDSys.getEnableBCIErrorlog() > 0)
   NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler","getNDMessage","ndMessage not found "+trxId);
   return null;
  }
  
  /**
   * Looks the request up by id and delegates. Precondition: the id must still be in
   * inProgressMsgList, because the overload below reads the header of the message it receives.
   */
  public static void sendFailedResp(int trxId , String message) {
    
    NDMessage ndMessage = getNDMessage(trxId);
    sendFailedResp(ndMessage,message);
  }
  
  /**
   * Builds a reply with no body: status Failed, source JavaAgent, destination the request's
   * source, type 1, and tier, server and instance from settings. Name, version, transaction id and
   * the request's custom headers are echoed so the receiver can correlate the reply.
   */
  public static void sendFailedResp(NDMessage  ndMessage, String message) {

    NDMessage ndrespMessage = new NDMessage();
    NDMessageHeader ndMsgHdr = new NDMessageHeader();
    ndMsgHdr.setMsgName(ndMessage.getNdMessageHeader().getMsgName()).setStatus("Failed").setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).setMsgType((byte) 1).
            setMessage(message).setVersion(ndMessage.getNdMessageHeader().getVersion()).setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).
            setTxnId(ndMessage.getNdMessageHeader().getTxnId()).setCustomHeaderList(ndMessage.getNdMessageHeader().getCustomHeaderList());

    // Removal happens before the write. A message that is already gone is only traced, so a
    // repeated failure reply for the same request is still sent.
    if(!inProgressMsgList.remove(ndMessage))
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDMessageHandler","sendFailedResp","unable to remove ndMessage from inProgressMsgList "+ndMessage);
    ndrespMessage.setNdMessageHeader(ndMsgHdr);
    Server.ndMessageProtocol.writeMessage(ndrespMessage, Server.connection);
  }
  
  /**
   * Sends the same reply as a success, but the request stays listed for the final reply.
   */
  public static void sendPartialResp(NDMessage ndMessage ,String message ,Map<String , String> cus) {

    successResp(ndMessage, message, cus);
    //keep the ndmessage in list
  }
  
  /**
   * Removes after writing. Because successResp catches and logs its own errors, the request is
   * removed even when the write failed.
   */
  public static void sendSuccessResp(NDMessage ndMessage ,String message ,Map<String , String> cus) {
    
   successResp(ndMessage, message, cus);
   
   inProgressMsgList.remove(ndMessage); 
   //remove the message
  }
  
  /**
   * Shared builder for partial and success replies, with status Ok and operation Forward. Unlike
   * sendFailedResp it does not echo the request's custom headers; only the cus map passed in is
   * attached. The message text is set only when it is non-null.
   */
  public static void successResp(NDMessage ndMessage ,String message ,Map<String , String> cus) {
    
    try {
      NDMessage ndrespMessage = new NDMessage();
      NDMessageHeader ndMsgHdr = new NDMessageHeader();
      ndMsgHdr.setMsgName(ndMessage.getNdMessageHeader().getMsgName()).setStatus("Ok").setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).setMsgType((byte) 1).
      setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).
      setTxnId(ndMessage.getNdMessageHeader().getTxnId()).setOperation("Forward").setVersion(ndMessage.getNdMessageHeader().getVersion());
      if(null != cus) {
        ndMsgHdr.setCustomHeaderList(cus);
      }
      if(null != message) {
        ndMsgHdr.setMessage(message);
      }
      ndrespMessage.setNdMessageHeader(ndMsgHdr); 
      Server.ndMessageProtocol.writeMessage(ndrespMessage, Server.connection);
    }catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler","sendSuccessResp", "Exception occured while sending success response! Exception is:",e);
    }
  }
  
  /**
   * The rules are: transaction id above 0; non-empty timestamp, source, destination, name and
   * connection; destination exactly "JavaAgent" or "Agent" (case-sensitive); message type 0 or
   * more. Version is not checked here. For example, txn 0 or destination "javaagent" fails.
   */
  public static boolean isValidHeader(NDMessage ndMessage) {

    if(ndMessage.getNdMessageHeader().getTxnId() <= 0 || null == ndMessage.getNdMessageHeader().getTimeStamp() || ndMessage.getNdMessageHeader().getTimeStamp().isEmpty() ||
        null == ndMessage.getNdMessageHeader().getSrcComp() || ndMessage.getNdMessageHeader().getSrcComp().isEmpty() ||
        null == ndMessage.getNdMessageHeader().getDestComp() || ndMessage.getNdMessageHeader().getDestComp().isEmpty() || (!ndMessage.getNdMessageHeader().getDestComp().equals("JavaAgent") && !ndMessage.getNdMessageHeader().getDestComp().equals("Agent"))||
        ndMessage.getNdMessageHeader().getMsgType() <= -1 ||  null == ndMessage.getNdMessageHeader().getMsgName() || ndMessage.getNdMessageHeader().getMsgName().isEmpty() ||
        null == ndMessage.getNdMessageHeader().getConnection() || ndMessage.getNdMessageHeader().getConnection().isEmpty()) {
      return false;
    }
    return true;
  } 

  /**
   * For MutexProfiler Msg sending partial resp
   * @param trxId
   */
  public static void sendMutexProfilerPartialResp(int trxId) {

    // The reply keeps the request listed and names both output files in the custom headers
    // JsonFile and PropertyFile.
    NDMessage ndMessage = getNDMessage(trxId);

    Map<String, String> customHeader = new HashMap<String, String>();
    customHeader.put("JsonFile", NDNativeAgentProfiling.mutexMemoryInfoFile);
    customHeader.put("PropertyFile", NDNativeAgentProfiling.mutexStackTraceFile);
    if(NDSys.getBCITrace() > 2)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to send reply with following header : " + ndMessage.getNdMessageHeader().toString());
    String message = "Mutex Profiler started with transaction id " + trxId + " Json File " + NDNativeAgentProfiling.mutexMemoryInfoFile;
    sendPartialResp(ndMessage, message, customHeader);
  }

  /**
   * For MutexProfiler Msg sending final resp
   * @param trxId
   */
  public static void sendMutexProfilerFinalResp(int trxId) {

    // Uploads two files from filePathToDump: the JSON memory info first with status Partial, then
    // the stack trace with Ok, which closes the exchange. Each upload has its own try, so a failed
    // first upload does not stop the second.
    NDMessage ndMessage = getNDMessage(trxId);
    NDHandleUploadDownload ndhanUpldDwn;
    ndhanUpldDwn = new NDHandleUploadDownload();

    //send json file with operation file
    File fileObj ;
    try {
      fileObj = new File(NDNativeAgentProfiling.filePathToDump + "/" + NDNativeAgentProfiling.mutexMemoryInfoFile);

      if(null != fileObj) {
        ndhanUpldDwn.initiateSendContent(ndMessage, fileObj, "File","mutex_profiler/" + NDSettings.ndBCISettings.getTierName() + "/" +
            NDSettings.ndBCISettings.getAppServerName() + "/" + NDSettings.ndBCISettings.getAppName() + "/" + NDNativeAgentProfiling.mutexMemoryInfoFile, "json", "Partial");
      }
      if(NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMessageHandler | sendMutexProfilerFinalResp | json file sent successfully ");
    }catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "sendMutexProfilerFinalResp", " failed to send file " + NDNativeAgentProfiling.mutexMemoryInfoFile, e);
    }

    //send stack trace file with operation file
    File StackTraceFileobj;
    try {
      StackTraceFileobj = new File(NDNativeAgentProfiling.filePathToDump + "/" + NDNativeAgentProfiling.mutexStackTraceFile);

      if(null != StackTraceFileobj) {
        ndhanUpldDwn.initiateSendContent(ndMessage, StackTraceFileobj, "File","mutex_profiler/" + NDSettings.ndBCISettings.getTierName() + "/" +
            NDSettings.ndBCISettings.getAppServerName() + "/" + NDSettings.ndBCISettings.getAppName() + "/" + NDNativeAgentProfiling.mutexStackTraceFile, "text", "Ok");
      }
      if(NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMessageHandler | sendMutexProfilerFinalResp | Property file sent successfully ");
    }catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "sendMutexProfilerFinalResp", " failed to send file " + NDNativeAgentProfiling.mutexStackTraceFile, e);
    }

  }
  /**
   * For HeapProfiler Msg sending partial resp for file
   * @param trxId
   */
  static void sendHeapProfilerPartialResp(int trxId) {

    if(NDSys.getBCITrace() > 1)
    NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMessageHandler | sendHeapProfilerPartialResp | Going to send partial response ok to "+trxId);
    // Package-private; handleNDCMessage calls it right after startHeapProfiler. The file names are
    // read from NDHeapProfilerManager at call time.
    NDMessage ndMessage = getNDMessage(trxId);
    String message = "Heap Profiler started with transaction id " + trxId + " Json File- " + NDHeapProfilerManager.heapMemoryFileInfo
    + " Property File- " + NDHeapProfilerManager.stackTracePropertyFileInfo;

    Map<String, String> customHeader = new HashMap<String, String>();
    customHeader.put("JsonFile", NDHeapProfilerManager.heapMemoryFileInfo);
    customHeader.put("PropertyFile", NDHeapProfilerManager.stackTracePropertyFileInfo);
    sendPartialResp(ndMessage, message, customHeader);

  }

  /**
   * For HeapProfiler Msg sending final resp
   * @param content
   * @param trxId
   */
  public static void sendHeapProfilerFinalResp(String content,int trxId) {

    File file = null;
    // If the request is no longer listed, a fresh message is created with name
    // MemoryProfillingRequest, the same transaction id, source UI and timeout 600. The uploads
    // below then still have a header to address.
    NDMessage ndMessage = getNDMessage(trxId);

    try {
      if(ndMessage == null) {//message not found then create message 
        ndMessage = new  NDMessage();
        ndMessage.setNdMessageHeader(new NDMessageHeader().setMsgName("MemoryProfillingRequest")
            .setTxnId(trxId).setSrcComp("UI").setTimeOut(600L));
        if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMessageHandler | sendHeapProfilerFinalResp | new NDMessage Created");
      }
    }catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler", "sendHeapProfilerFinalResp", "failed null handling ", e);
    }

    //send stacktrace file
    try {
      // new File never checks existence. This catch fires only when the path is null, which throws
      // NullPointerException and leaves file null, so the property upload below is skipped.
      file = new File(NDHeapProfilerManager.stackTracePropertyFile);
    }catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler","sendHeapProfilerFinalResp",NDHeapProfilerManager.stackTracePropertyFile + "   file not found ", e);
    }

    try {
      if (file != null) {
        NDHandleUploadDownload ndhanUpldDwn = new NDHandleUploadDownload();
        ndhanUpldDwn.initiateSendContent(ndMessage, file, "File", IConstants.HEAP_PROFILER_SUBOPERATION_PATH + NDHeapProfilerManager.stackTracePropertyFileInfo, "text", "Ok");
        if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMessageHandler | sendHeapProfilerFinalResp | property file sent request to "+trxId);
      }

    }catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler","sendHeapProfilerFinalResp", NDHeapProfilerManager.stackTracePropertyFile + "   failed to send ", e);
    }

    try {
      //send json content
      NDHandleUploadDownload ndhanUpldDwn1 = new NDHandleUploadDownload();
      // The JSON result is passed as a string rather than a file. Like the other uploads, it is
      // sent with status Ok.
      ndhanUpldDwn1.initiateSendContent(ndMessage, content, "File", IConstants.HEAP_PROFILER_SUBOPERATION_PATH+NDHeapProfilerManager.heapMemoryFileInfo, "json", "Ok");
      if(NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMessageHandler | sendHeapProfilerFinalResp | json file sent request to "+trxId);
    }catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler","sendHeapProfilerFinalResp", NDHeapProfilerManager.heapMemoryFileInfo +"  failed to send ", e);
    }
    //if type is 2 or 3 then send memory leak file
    if((NDHeapProfilerManager.configuration.getMemoryProfilerType() == 2) || (NDHeapProfilerManager.configuration.getMemoryProfilerType() == 3)) {
      File leakfile = null;
      try {
        leakfile = new File(NDSys.getNDHome() + File.separator + "logs" + File.separator + NDHeapProfilerManager.leakMemoryFileInfo);
      }catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler","sendHeapProfilerFinalResp",NDSys.getNDHome()+File.separator+"logs"+File.separator+NDHeapProfilerManager.leakMemoryFileInfo + "   file not found ", e);
      }

      try {
        if(leakfile != null) {
          NDHandleUploadDownload ndhanUpldDwn = new NDHandleUploadDownload();
          ndhanUpldDwn.initiateSendContent(ndMessage, leakfile, "File", IConstants.HEAP_PROFILER_SUBOPERATION_PATH+NDHeapProfilerManager.leakMemoryFileInfo, "json", "Ok");
          if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMessageHandler | sendHeapProfilerFinalResp | memory leak file sent request to "+trxId);
          
        }
      }catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue,"NDMessageHandler","sendHeapProfilerFinalResp",NDHeapProfilerManager.leakMemoryFileInfo +"   failed to send ", e);
        
      }
    }
    // Removal comes last, after every upload has been attempted, whether or not the uploads
    // succeeded.
    inProgressMsgList.remove(ndMessage);
    if(NDSys.getBCITrace() > 0)
    NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMessageHandler | sendHeapProfilerFinalResp | final response request completed "+trxId);
    
  }
  /**
   * Appends 'key=value;' only for non-null, non-empty values. For example, ("Id", "7") adds
   * "Id=7;" and ("Arguments", "") adds nothing.
   */
  private static void appendIfNotEmpty(StringBuilder sb, String key, String value) {
    if (!(value == null || value.isEmpty())) {
        sb.append(key).append("=").append(value).append(";");
    }
  }

  /**
   * Old message will be in pattern like "run_async_command_rep": "action=forever_command;Id=0;Result=Msg_In\n" 
   * Id can be found in NDMessage if it is a new protocol message 
   * @param msg
   * @return
   */
  public static boolean isNewProtocolMessage(String msg) {
    // Takes the text between the first and second colon and finds the first Id key. Returns true
    // only if that Id parses as an int and a listed request has that transaction id. The legacy
    // line with Id=0 normally returns false, since isValidHeader rejects id 0 and sendFailedResp
    // removes such requests. A missing Id, a non-numeric Id or any exception also gives false.
    try {
      String[] split = msg.split(":");
      String id = null;
      if(split.length > 1) {
        String[] strings = split[1].split(";");
        for (String str : strings) {
          String[] keyValue = str.split("=");
          if(keyValue.length > 1) {
            if(keyValue[0].equals("Id")) {
              id = keyValue[1];
              break;//No need to check  further.
            }
          }
        }
      }
      if(id == null) {
        return false;
      }
      NDMessage ndMessage = getNDMessage(Integer.parseInt(id));
      if(ndMessage == null) {//if message not found then id must be old so message is old protocol
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * send response as per new protocol.
   * @param msg
   * @param isNewConnection 
   */
  public static void sendResponseNewProtocol(String msg, Connection connection, boolean isNewConnection) {
    // Expects 'name:key=value;...\n<body>'. The command comes from Command or action, whichever
    // appears later. A bad Size is logged and left at 0. Without Id, or without Result, nothing is
    // sent. A missing colon or newline makes substring throw, and that is logged.
    try {
      //"run_async_command_req": "action=send_thread_dump;Id=15;SessionID=3;OpType=execute;Cmd_Exe=true;CompressMode=0"
      String command = null;
      String id = null;
      String output = null;
      String result = null;
      long size = 0;
      String body = null;
      
      int colonIdx = msg.indexOf(":");
      String msgName = msg.substring(0, colonIdx);
      // The field list ends at the first newline. Everything after it is the body, which is empty
      // for a line that ends right after its fields.
      String commandLine = msg.substring(colonIdx + 1, msg.indexOf("\n"));
      String[] strings = commandLine.split(";");
      body = msg.substring(msg.indexOf("\n") + 1);
      for (String str : strings) {
        String[] keyValue = str.split("=");
        if(keyValue.length > 1) {
          if(keyValue[0].equals("Command") || keyValue[0].equals("action"))
            command = keyValue[1];
          if(keyValue[0].equals("Id"))
            id = keyValue[1];
          if(keyValue[0].equals("Output"))
            output = keyValue[1];
          if(keyValue[0].equals("Result"))
            result = keyValue[1];
          if(keyValue[0].equals("Size")) {
            try {
              size = Long.parseLong(keyValue[1]);
            }catch (NumberFormatException n) {
              if(NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "sendResponseNewProtocol", "Exception occurred while parsing long value of Size! Exception is:",n);
              }
            }
          }
        }
      }
      if(id == null) {
        return;
      }
      
      // Trace: "run_async_command_rep:action=get_thread_dump;Id=15;Result=Ok;Size=0\n" gives name
      // run_async_command_rep, command get_thread_dump, id 15, result Ok and an empty body. It is
      // sent for listed request 15.
      if(result != null) {
        sendRespForNewProtocol(getNDMessage(Integer.parseInt(id)), result, msgName, command, output, body, size, connection, isNewConnection);
      }

    }catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler", "sendResponseNewProtocol", "error in parsing message from old to new protocol",e);
    }
  }

  private static void sendRespForNewProtocol(NDMessage ndMessage, String result, String msgName, String command,
    String output, String body, Long size, Connection connection, boolean isNewConnection) {
    try {
      // Returns without sending when the request is no longer listed. Status is Failed when Result
      // is "Error" in any case, and Success otherwise. Ack is 1 on the same connection.
      if (ndMessage == null) {
        return;
      }
      NDMessage ndrespMessage = new NDMessage();
      NDMessageHeader ndMsgHdr = new NDMessageHeader();
      
      if (body != null && body.length() > 0) {
        NDMessageBody ndMessageBody = new NDMessageTextBody();
        ndMessageBody.deCode(body,"2");
        ndrespMessage.setNdMessageBody(ndMessageBody);
        // This length is replaced in the header chain below by the parsed Size, which is 0 when
        // Size was absent.
        ndMsgHdr.setContentLength((long)body.length());
        ndMsgHdr.setContentType("text");
      }
      
      ndMsgHdr.setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).
          setMsgType((byte) 1).
          setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).
          setTxnId(ndMessage.getNdMessageHeader().getTxnId()).
          setStatus(result.equalsIgnoreCase("Error") ? "Failed" : "Success").setMsgName("run_async_command_rep").
          setContentLength(size).setOperation("Forward").setVersion(ndMessage.getNdMessageHeader().getVersion()).
          setSeqNo(ndMessage.getNdMessageHeader().getSeqNo()).setCustomHeaderList(ndMessage.getNdMessageHeader().getCustomHeaderList()).setConnection(isNewConnection ? "New" : "Same");
      
      // The legacy message name, when present, overrides the default run_async_command_rep set
      // above.
      if (msgName != null) {
        ndMsgHdr.setMsgName(msgName);
      }
      
      if (output != null) {
        ndMsgHdr.setMessage(output);
      }
      
      if (!isNewConnection) {
        ndMsgHdr.setAck((byte)1);
      }

      // Falls back to the request's Command header. With neither, command stays null and the
      // equals below throws into the catch.
      if (command == null) {
        command = ndMessage.getNdMessageHeader().getCustomHeaderList().get("Command");
      }
      // A thread dump is returned as a file operation. The sub-operation is
      // THREAD_PROFILER_SUBOPERATION_PATH plus tier_server_instance_<yyyy_MM_dd_HH_mm_ss>_td.gz,
      // ack is forced to 0 whatever the connection, and on success the message text repeats that
      // path.
      if (command.equals("get_thread_dump")) {

        String timeStamp =  DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss").format(LocalDateTime.now());
        ndMsgHdr.setSubOperation(IConstants.THREAD_PROFILER_SUBOPERATION_PATH + NDSettings.ndBCISettings.getTierName() + "_" + NDSettings.ndBCISettings.getAppServerName() + "_" + NDSettings.ndBCISettings.getAppName() + "_" + timeStamp + "_td.gz").setOperation("File");
        ndMsgHdr.getCustomHeaderList().put("ReadResponse", "false");
        ndMsgHdr.setAck((byte) 0);
        if(ndMsgHdr.getStatus().equals("Success")) {
          ndMsgHdr.setMessage(ndMsgHdr.getSubOperation());
        }else {
          ndMsgHdr.setMessage("Error=Failed to get Thread dump, check agent debug log");
        }
      } else if (command.equals("nsi_get_java_heap_dump")) {
        // Heap dump replies only get ReadResponse=false; the rest of the header stays as built
        // above.
        ndMsgHdr.getCustomHeaderList().put("ReadResponse", "false");
      }
     
      ndrespMessage.setNdMessageHeader(ndMsgHdr);
      Server.ndMessageProtocol.writeMessage(ndrespMessage, connection);
    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler","sendRespForNewProtocol","Exception occurred while sending success response! Exception is:", e);
      }
    }
  }
  
  private static void sendSuccessRespForNewProtocol(NDMessage ndMessage, String msgName, String command,
      String output, String body, Connection connection) {
    // Simpler variant of the reply above: status is always Success, with no ack, connection or
    // custom headers. A body is attached only when it is longer than one character.
    try {
      NDMessage ndrespMessage = new NDMessage();
      NDMessageHeader ndMsgHdr = new NDMessageHeader();
      
      if (body != null && body.length() > 1) {
        NDMessageBody ndMessageBody = new NDMessageTextBody();
        ndMessageBody.deCode(body,"2");
        ndrespMessage.setNdMessageBody(ndMessageBody);
        ndMsgHdr.setContentLength((long)body.length());
        ndMsgHdr.setContentType("text");
      }

      ndMsgHdr.setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).
          setMsgType((byte) 1).
          setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).
          setTxnId(ndMessage.getNdMessageHeader().getTxnId()).
          setStatus("Success").setMsgName("run_async_command_rep").
          setOperation("Forward").setVersion(ndMessage.getNdMessageHeader().getVersion()).
          setSeqNo(ndMessage.getNdMessageHeader().getSeqNo());
      
      if (msgName != null) {
        ndMsgHdr.setMsgName(msgName);
      }
      
      if (output != null) {
        ndMsgHdr.setMessage(output);
      }

      ndrespMessage.setNdMessageHeader(ndMsgHdr);
      Server.ndMessageProtocol.writeMessage(ndrespMessage, connection);
    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler","sendFailedRespForNewProtocol","Exception occurred while sending success response! Exception is:", e);
      }
    }
  }
  
  private static void sendJFRResNewProtocol(NDMessage ndMessage, String id, String command, String result, String output, Connection connection) {
    // Builds a Forward reply whose name is the command. Status is set to Success only when a
    // result is given, and is otherwise left unset.
    try {
     NDMessage ndrespMessage = new NDMessage();
     NDMessageHeader ndMsgHdr = new NDMessageHeader(); 
     ndMsgHdr.setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).
     setMsgType((byte) 1).
     setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).
     setTxnId(ndMessage.getNdMessageHeader().getTxnId()).setOperation("Forward").setSeqNo(ndMessage.getNdMessageHeader().getSeqNo()).setVersion(ndMessage.getNdMessageHeader().getVersion());
     
     if(null!=command){
       ndMsgHdr.setMsgName(command);
     }
     if(null!=result){
       ndMsgHdr.setStatus("Success");
     }
     if(null!=output){
       ndMsgHdr.setMessage(output);
     }
     ndrespMessage.setNdMessageHeader(ndMsgHdr); 
     Server.ndMessageProtocol.writeMessage(ndrespMessage, connection);
    }catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler","sendJFRResNewProtocol", "Exception occurred while sending success response! Exception is:",e);
    }        
  }
  
  private static void sendHeapDumpResNewProtocol(NDMessage ndMessage, String output){
    // Header fields come from parse(output). Content length is set only when Size is non-zero, and
    // status only when Result is present.
    NewProtocolMsgBean newProtocolMsgBean = parse(output);
    try {
      NDMessage ndrespMessage = new NDMessage();
      NDMessageHeader ndMsgHdr = new NDMessageHeader();   
      StringBuilder sb = new StringBuilder("/tmp/").append("filename.hprof");
      ndMsgHdr.setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).
      setMsgType((byte) 1).
      setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).
      setTxnId(ndMessage.getNdMessageHeader().getTxnId()).setOperation("File").setSubOperation(sb.toString()).setVersion(ndMessage.getNdMessageHeader().getVersion()).setContentType("binary");
      if(null!=newProtocolMsgBean.command){
        ndMsgHdr.setMsgName(newProtocolMsgBean.command);
       }
       if(0L!=newProtocolMsgBean.size) {
       ndMsgHdr.setContentLength(newProtocolMsgBean.size);
       }
       if(null!=newProtocolMsgBean.result){
         ndMsgHdr.setStatus(newProtocolMsgBean.result);
       }
      ndrespMessage.setNdMessageHeader(ndMsgHdr); 
      Server.ndMessageProtocol.writeMessage(ndrespMessage, Server.connection);
     }catch(Exception e) {
       if(NDSys.getEnableBCIErrorlog() > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "NDMessageHandler","sendHeapDumpResNewProtocol", "Exception occurred while sending success response! Exception is:",e);
     }
  }
  
  /**
   * Plain holder for the fields parse extracts from one legacy line. Absent strings stay null and
   * size stays 0.
   */
  static class NewProtocolMsgBean{
    String id;
    String command;
    String result;
    String output;
    String tier;
    String server;
    String instance;
    long size;
    NewProtocolMsgBean(String id,String command,String result,String output,long size,String tier,String server,String instance){
      this.id=id;
      this.command=command;
      this.result=result;
      this.output=output;
      this.size=size;
      this.tier=tier;
      this.server=server;
      this.instance=instance;
    }
  }
  
  private static NewProtocolMsgBean parse(String msg) {
    //Output:var0=op1;var1=op2;.
    String id = null;
    String command = null;
    String result = null;
    String output = null;
    long size=0; 
    String tier=null;
    String server=null;
    String instance=null;
    // Only the segment between the first and second colon is examined.
    String split[] = msg.split(":");
    if(split.length >2) {
      String[] strings = split[1].split(";");
      for (String str : strings) {
        String[] keyValue = str.split("=");
        if(keyValue.length >2) {
          if(keyValue[0].equals("Id")) {
            id = keyValue[1];
          }else if(keyValue[0].equals("Command")) {
            command = keyValue[1];
          }else if(keyValue[0].equals("Result")) {
            result = keyValue[1];
          }else if(keyValue[0].equals("Output")) {
            output = keyValue[1];
          }else if(keyValue[0].equals("Size")) {
            size = Long.parseLong(keyValue[1]);
          }else if(keyValue[0].equals("Tier")) {
            tier = keyValue[1];
          }else if(keyValue[0].equals("Server")) {
            server = keyValue[1];
          }else if(keyValue[0].equals("Instance")) {
            instance = keyValue[1];
          }
        }
      }
    }   
    return new NewProtocolMsgBean(id, command, result,output,size,tier,server,instance);
  }
}
