/*
 * Receives protocol request messages for the Java agent, checks their headers, sends them to a
 * handler chosen by message name, and writes Ok or Failed responses back over Server.connection.
 * handleNDCMessage adds each request to a shared static in-progress list before doing anything
 * else. The response helpers decide how long it stays there: failure, success and the final
 * heap-profiler response remove it, while partial responses leave it in place. Profiling sessions
 * reply after handleNDCMessage has returned. They look up the original request by transaction id
 * through getNDMessage, so a request must still be in the list when its partial or final response
 * is built.
 */
package com.dorrerio.ndutils.message;

import static com.dorrerio.ndutils.Server.TestRunIDValue;

import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.commons.messages.NDMessageJsonBody;
import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDRuntimeChanges;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.tool.NDHandleUploadDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every field and method is static, so all callers share one in-progress list and one protocol
 * trace level.
 */
public class NDMessageHandler {

  /**
   * List containing all in progress message
   */
  public static List<NDMessage> inProgressMsgList = new ArrayList<>();

  /**
   * Trace level of NDC based protocol
   */
  public static int ndMessageProtocolTraceLevel = 1;

  /**
   * To set protocol trace level
   * @param ndMessageProTraceLevel: Value which defines trace level of net diagnostic protocol
   */
  public static void setNdMessageProtcolTraceLevel(String ndMessageProTraceLevel)
  {
    try
    {
      // Parses the level as a decimal integer, for example "3" gives 3. A null or non-numeric
      // value throws, and the catch below leaves the previous level in place (initially 1).
      ndMessageProtocolTraceLevel = Integer.parseInt(ndMessageProTraceLevel);
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "setNdMessageProtcolTraceLevel : value for ndMessageProtocolTraceLevel is " + ndMessageProtocolTraceLevel);
     
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "setNdMessageProtcolTraceLevel", "Exception occured while parsing ndMessageProtocolTraceLevel keyword, value passed is " + ndMessageProTraceLevel, e);
    }
  }

  /**
   * Handle NDC message, select specific handler according to the msg name
   * @param ndMessage
   */
  public static void handleNDCMessage(NDMessage ndMessage) 
  {
    // At the default level of 1 this arrival trace is skipped, while the header-rejection trace
    // further down still prints.
    if(ndMessageProtocolTraceLevel > 1)
      NDListener.logBCITrace(TestRunIDValue, "", "", "NDC Message received propely going to handle it....");

    // The message is registered before header validation; success and failure responses take it
    // out, as do a few explicit removals, and messages with an unknown name are dropped at the end.
    inProgressMsgList.add(ndMessage);
    // Any exception that a branch does not catch itself ends up in the outer catch. That catch
    // sends a generic Failed response, which also removes the request from the list.
    try
    {
      //Validate Header if Headers are valid then only handle the message
      if(!isValidHeader(ndMessage))
      {
        // sendFailedResp takes the request out of the in-progress list, so returning straight away
        // leaves nothing registered.
        sendFailedResp(ndMessage, "One or more mandatory Header fields are missing in message");
        if(ndMessageProtocolTraceLevel > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "", "Returning as some headers are not valid.....");
        
        return;
      }

      // Message names are compared case-insensitively; names that match none of the branches get
      // no response and are removed from the in-progress list.
      if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("send_class_meta_data_request"))
      {
        // If the custom header map is null this lookup throws, and the outer catch answers. When
        // processMetaDataReq returns true, no response is sent from here and the request stays in
        // the in-progress list.
        String clsName = (String)ndMessage.getNdMessageHeader().getCustomHeaderList().get("Class");
        ndMessage.sendAckMsg(Server.connection);
        boolean reqSuc = NDClassMetaDetailsProvider.processMetaDataReq(clsName);
        if(!reqSuc)
          sendFailedResp(ndMessage, "Some error in message parsing.....");
        
      }
      else if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("nd_runtime_request"))
      { 
        // Collects the custom headers as a flat "key=value;" string. For example, {A=1, B=2}
        // becomes "A=1;B=2;", in the map's own iteration order.
        StringBuilder sb=new StringBuilder();
        ndMessage.sendAckMsg(Server.connection);
        // The ack has already been sent at this point, so a request with no custom headers
        // receives an ack followed by a Failed response.
        if(null==ndMessage.getNdMessageHeader().getCustomHeaderList() || ndMessage.getNdMessageHeader().getCustomHeaderList().isEmpty())
        {
          if(NDSys.getEnableBCIErrorlog() >0)
            NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Header is Null or Empty");

          sendFailedResp(ndMessage,"Header is Null or Empty!!");
          return;
        }
        Map<String, String> custmHdr=ndMessage.getNdMessageHeader().getCustomHeaderList();
        for(Map.Entry<String,String> entry:custmHdr.entrySet())
          sb.append(entry.getKey()+"="+entry.getValue()+";");

        NDRuntimeChanges ndRuntimeChanges=new NDRuntimeChanges();
        String em=ndRuntimeChanges.handleRunTimeChangeCase(sb.toString());
        // A non-empty returned string means the change failed. Its text is not forwarded; the
        // requester only sees the fixed failure message. A null or empty result counts as success.
        if(null!=em && !em.isEmpty())
        {
          sendFailedResp(ndMessage,"Some error in Response....");
          return;
        }
        else
        {
          sendSuccessResp(ndMessage,"Success!!", null);
        }
        
      }
      else if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("capture_jmx_mbean_info"))
      { 
        ndMessage.sendAckMsg(Server.connection);
        // A null file name means the MBean JSON could not be written. Otherwise the name is
        // returned to the requester in the "Path" custom header.
        String fileName = NDSys.createJsonFileforMbean();
        if(null==fileName)
        {
          sendFailedResp(ndMessage,"Some error in Creating Mbean JSON File....");
          return;
        }
        
        Map<String, String> cus = new HashMap<>();
        cus.put("Path", fileName);
        
        // Because cus is not null, the response carries only the Path header and not the request's
        // own custom headers.
        sendSuccessResp(ndMessage,"File Created Sucessfully!!", cus);
        return;
        
      }
      /*This case will handle the profiler related message*/
      else if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("lock_profile_session_request"))
      {
        // The checks run in this order: native agent present, no session already running, version
        // and connection, then a non-null body. None of these rejections sends an ack first.
        if(!NDSys.isNativeAgentEnabledAtStartup)
        {
          sendFailedResp(ndMessage,"Cannot run Mutex Lock Session as Native Agent is not applied in the argument");
          return;
        }

        if(NDNativeAgentProfiling.isMutexLockSessionInProgress)
        {
          sendFailedResp(ndMessage, "Mutex lock profiling session already in progress...");
          inProgressMsgList.remove(ndMessage);
          return;
        }

        // Requires the exact strings "2.0" and "New". isValidHeader does not check the version, so
        // a missing version throws here and is answered by the outer catch.
        if(!(ndMessage.getNdMessageHeader().getVersion().equals("2.0") && ndMessage.getNdMessageHeader().getConnection().equals("New")))
        {
          sendFailedResp(ndMessage, "Invalid Version or Connection Header...");
          inProgressMsgList.remove(ndMessage);
          return;
        }
        //Geting config from message and applying here
        NDMessageJsonBody config = (NDMessageJsonBody) ndMessage.getNdMessageBody();
        if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageJsonBody -> "+config);

        if(null == config)
        {
          sendFailedResp(ndMessage,"Configuration Json should not be blank");
          inProgressMsgList.remove(ndMessage);
          return;
        }

        // The in-progress flag is raised after the ack and before profiler start so a second
        // request arriving meanwhile is refused; the catch below is the only place on this path
        // that lowers it again.
        ndMessage.sendAckMsg(Server.connection);
        NDNativeAgentProfiling.isMutexLockSessionInProgress = true;

        // The config and transaction id are stored in static fields before the start call. On
        // success no response is sent here, so the request stays in the list for later lookup by
        // getNDMessage with this transaction id.
        NDNativeAgentProfiling.config = config.getjsonBody();
        NDNativeAgentProfiling.trxnid = ndMessage.getNdMessageHeader().getTxnId();
        try
        {
          NDNativeAgentProfiling.startMutexProfiler();
        }
        catch(Exception e)
        {
          // Lowering the flag again lets a later lock-profiling request start a new session after
          // this failed start.
          NDNativeAgentProfiling.isMutexLockSessionInProgress = false;
          sendFailedResp(ndMessage, "Incorrect Json");
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occured while handling mutex request message  :" + ndMessage.toString(), e);
        }
      }
      else if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("MemoryProfillingRequest"))
      {
        // This branch sends no ack. The first reply is either the partial Ok from
        // sendHeapProfilerPartialResp or a Failed response.
        try
        {
          //Geting config from message and applying here
          if (NDHeapProfilerManager.isHeapProfilerSessionRunning)
          {
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Another session is already running. Try after some time");

            sendFailedResp(ndMessage, "Another session is already running. Try after some time");
            return;
          }
          // The session flag is raised before the config is checked. Every failing exit below,
          // including the catch, sets it back to SESSION_OFF. The "already running" exit above
          // leaves it untouched because it was not raised by this request.
          NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_ON;
          NDMessageJsonBody config = (NDMessageJsonBody) ndMessage.getNdMessageBody();
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | NDMessageJsonBody -> " + config);

          if(config == null)
          {
            NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Request Configuration should not be blank");

            sendFailedResp(ndMessage,"Request Configuration should not be blank");
            return;
          }
          // The transaction id is stored before parsing so that later heap-profiler responses can
          // use it to find this request.
          NDHeapProfilerManager.trxnid=ndMessage.getNdMessageHeader().getTxnId();
          if(NDHeapProfilerManager.parseHeapProfilerConfig(config.getjsonBody()))
          {
            // Profiler types 2 and 3 need the native agent. For example, a parsed type of 3 with
            // no native agent at startup is rejected and the session flag is cleared.
            if((NDHeapProfilerManager.configuration.getMemoryProfilerType()==2 || NDHeapProfilerManager.configuration.getMemoryProfilerType()==3) && !NDSys.isNativeAgentEnabledAtStartup)
            {
              NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
              sendFailedResp(ndMessage,"Cannot run Memory Profiler Session as Native Agent is not applied in the argument");
              return;
            }
            NDHeapProfilerManager.startHeapProfiler();
            // The partial response keeps the request in the list. sendHeapProfilerFinalResp
            // removes it once the session's files have been sent.
            sendHeapProfilerPartialResp(ndMessage.getNdMessageHeader().getTxnId());
          }
          else
          {
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Problem occurred while parsing incorrect config json "+config.getjsonBody());

            NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
            sendFailedResp(ndMessage,"Incorrect Json-"+config.getjsonBody());
            return;
          }
        }
        catch (Exception e)
        {
          // Any exception while starting the heap profiler clears the session flag and sends a
          // failure response.
          NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occurred in Heap_Profiler_Session ", e);
          sendFailedResp(ndMessage, "Exception occurred in memory profiling session");

        }
      }
      /*This case handles APPLICATION_HAVOC_INJECT*/
      else if(ndMessage.getNdMessageHeader().getMsgName().equalsIgnoreCase("application_havoc_inject"))
      {
        try
        {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | APPLICATION_HAVOC_INJECT | ndMessage.toString() ->" +ndMessage.toString());

          //Geting config from message and applying here
          NDMessageJsonBody body =(NDMessageJsonBody) ndMessage.getNdMessageBody();
          String config = null;
          // Config comes either from the JSON body or, when there is no body, from the "config"
          // custom header. A null header map throws here and is answered by this branch's catch.
          if(body == null)
          {
            //Config is passed in the custom header
            Map<String,String> configmap = ndMessage.getNdMessageHeader().getCustomHeaderList();
            config = configmap.get("config");
            //Field separator and row separator are passed as - and | respectively
            if(config != null)
            {
              // String.replace changes every occurrence. For example, "a-1|b-2" becomes "a:1;b:2",
              // and any '-' inside a value also becomes ':'.
              config = config.replace("-", ":");
              config = config.replace("|", ";");
            }
          }
          else
          {
            //Config is passed as json body
            config = body.getjsonBody();
          }

          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | NDMessageJsonBody -> "+config);

          if(config == null)
          {
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Request Configuration should not be blank");

            sendFailedResp(ndMessage," Json field in request body should not be blank");
            return;
          }
          // Missing config is reported before the feature switch is checked, so a blank request is
          // refused with the blank-config message even when havoc is disabled.
          if(NDNetHavocMonitor.enableNetHavoc)
          {
            // The request header is passed along with the config. When parsing succeeds no
            // response is sent from this method and the request stays in the in-progress list.
            if(NDNetHavocMonitor.parseNetHavocConfig(config,ndMessage.getNdMessageHeader()))
            {
              if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Parse json successfully");
            }
            else
            {
              if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | handleNDCMessage | Problem occurred while parsing  config json " +config);

              sendFailedResp(ndMessage,"Incorrect Json-"+config);
              return;
            } 
          }
          else
          {
            sendFailedResp(ndMessage," Application havoc feature is disabled on agent side so can not apply havoc message. Enable <enableNetHavoc> to enable application havoc");
            return;
          }
        }
        catch(Exception e)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occured while handling json in NDC message (APPLICATION_HAVOC_INJECT)" , e);
          
          sendFailedResp(ndMessage, "Problem occured when applying NetHavoc");
          return;
        }
      }
      else
      {
        // A valid header with an unknown message name gets no ack and no response; the request is
        // simply dropped from the list.
        inProgressMsgList.remove(ndMessage);
      }
    }
    catch(Exception e)
    {
      // The response is sent before the error is logged, so if sending it throws, the log line is
      // never written.
      sendFailedResp(ndMessage, "Exception occured while message parsing.....");
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "handleNDCMessage", "Exception occured while handling NDC message  :" + ndMessage.toString(), e);
    }
  }

  /**
   * This Method is used to get NDMessage object from the trx id
   * @param trxId
   */
  public static  NDMessage getNDMessage(int trxId)
  {
    NDMessage ndMessage;
    // Scans the list in insertion order and returns the first request whose transaction id
    // matches. With duplicate ids, the oldest registered one wins.
    Iterator<NDMessage> itr = inProgressMsgList.iterator();
    while(itr.hasNext())
    {
      ndMessage = itr.next();
      if (ndMessage.ndMessageHeader.getTxnId() == trxId)
      {
        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | getNDMessage | ndMessage found -> "+ndMessage);
        
        return ndMessage;
      }
    }
    if (NDSys.getEnableBCIErrorlog() > 0)
      NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "getNDMessage", "ndMessage not found " + trxId);
    // A null result is logged only when BCI error logging is on. Callers get null for an id that
    // is unknown or already removed.
    return null;
  }

  /**
   * Sends a failure message to ui
   * @param trxId: transaction id
   * @param message
   */
  public static void sendFailedResp(int trxId, String message)
  {
    // For an unknown id the lookup returns null, and the overload below reads its header without a
    // check, so the call throws to the caller.
    NDMessage ndMessage = getNDMessage(trxId);
    sendFailedResp(ndMessage, message);
  }

  /**
   * Sends a failure message to ui
   * @param ndMessage
   * @param message
   */
  public static void sendFailedResp(NDMessage ndMessage, String message)
  {    
    NDMessage ndrespMessage = new NDMessage();
    NDMessageHeader ndMsgHdr = new NDMessageHeader();
    // The failure response echoes the request's name, version, transaction id and custom headers,
    // and is addressed back to the request's source component.
    ndMsgHdr.setMsgName(ndMessage.getNdMessageHeader().getMsgName()).setStatus("Failed").setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).setMsgType((byte)1).setMessage(message).setVersion(ndMessage.getNdMessageHeader().getVersion()).setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).setTxnId(ndMessage.getNdMessageHeader().getTxnId()).setCustomHeaderList(ndMessage.getNdMessageHeader().getCustomHeaderList());

    ndrespMessage.setNdMessageHeader(ndMsgHdr);
    // The request is removed before writing. If writeMessage throws, the exception reaches the
    // caller after the request has already left the list.
    inProgressMsgList.remove(ndMessage);
    Server.ndMessageProtocol.writeMessage(ndrespMessage, Server.connection);
  }

  /**
   * Sends an ok response while keeping the message in progress
   * @param ndMessage
   * @param message
   * @param cus
   */
  public static void sendPartialResp(NDMessage ndMessage,String message, Map<String, String> cus)
  {
    // Writes the same Ok response as sendSuccessResp but leaves the request registered, so later
    // partial or final replies can still find it by transaction id.
    successResp(ndMessage, message, cus);
  }

  /**
   * Sends a sucess message to ui
   * @param ndMessage
   * @param message: message to display on ui
   * @param cus: custom headers 
   */
  public static void sendSuccessResp(NDMessage ndMessage, String message, Map<String,String> cus)
  {
    // successResp catches its own exceptions, so the removal below runs even when the write fails.
    successResp(ndMessage,message,cus);
    inProgressMsgList.remove(ndMessage);
  }
  
  public static void successResp(NDMessage ndMessage, String message, Map<String,String> cus)
  {
    try {
		NDMessage ndrespMessage = new NDMessage();
		NDMessageHeader ndMsgHdr = new NDMessageHeader();
		// Unlike a failure response, the Ok response sets operation "Forward". It carries custom
		// headers only when cus is not null, and the request's own headers are never echoed.
		ndMsgHdr.setMsgName(ndMessage.getNdMessageHeader().getMsgName()).setStatus("Ok").setSrcComp("JavaAgent").setDestComp(ndMessage.getNdMessageHeader().getSrcComp()).setMsgType((byte)1).setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName()).setTxnId(ndMessage.getNdMessageHeader().getTxnId()).setOperation("Forward").setVersion(ndMessage.getNdMessageHeader().getVersion());
		if(null!=cus)
			ndMsgHdr.setCustomHeaderList(cus);
		if(null!=message)
			ndMsgHdr.setMessage(message);

		ndrespMessage.setNdMessageHeader(ndMsgHdr);
		Server.ndMessageProtocol.writeMessage(ndrespMessage, Server.connection);  
    }catch (Exception e) 
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendSuccessResp", "Exception occured while sending success response! Exception is:", e);
	}
  }

  /**
   * Validate Header
   * @param ndMessage
   * @return
   */
  public static boolean isValidHeader(NDMessage ndMessage)
  {
    // Every condition must hold. The transaction id must be at least 1, so 0 fails. The
    // destination must equal "JavaAgent" exactly, with case. The message type must be 0 or higher.
    // Version and custom headers are not checked.
    if(ndMessage.getNdMessageHeader().getTxnId() > 0 
        && (null != ndMessage.getNdMessageHeader().getTimeStamp() && !ndMessage.getNdMessageHeader().getTimeStamp().isEmpty()) 
        && (null != ndMessage.getNdMessageHeader().getSrcComp() && !ndMessage.getNdMessageHeader().getSrcComp().isEmpty()) 
        && (null != ndMessage.getNdMessageHeader().getDestComp() && !ndMessage.getNdMessageHeader().getDestComp().isEmpty())
        //below condition handles if destination is other than JavaAgent
        && ndMessage.getNdMessageHeader().getDestComp().equals("JavaAgent")
        && ndMessage.getNdMessageHeader().getMsgType() > -1
        && (null != ndMessage.getNdMessageHeader().getMsgName() && !ndMessage.getNdMessageHeader().getMsgName().isEmpty()) 
        && (null != ndMessage.getNdMessageHeader().getConnection() && !ndMessage.getNdMessageHeader().getConnection().isEmpty()))
    {
      return true;
    }
    return false;

  }
  /**
   * This method is used to send mutex profiler details
   * @param trxId
   */
  public static void sendMutexProfilerPartialResp(int trxId)
  {
    // If the lookup returns null, successResp catches the resulting exception and only logs it, so
    // no response goes out. At trace level 3 and above, the trace line here would throw first.
    NDMessage ndMessage = getNDMessage(trxId); 
    Map<String, String> customHeader = new HashMap<>();
    customHeader.put("JsonFile", NDNativeAgentProfiling.mutexMemoryInfoFile);
    customHeader.put("PropertyFile", NDNativeAgentProfiling.mutexStackTraceFile);
    if(NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(TestRunIDValue, "", "", "Going to send reply with following header : "+ndMessage.getNdMessageHeader().toString());
    
    // The response names only the JSON file in its text, while both file names go in the JsonFile
    // and PropertyFile custom headers.
    String message = "Mutex Profiler started with transaction id " + trxId + " Json File " +NDNativeAgentProfiling.mutexMemoryInfoFile;
    sendPartialResp(ndMessage, message, customHeader);
  }

  /**
   * This method is used to send mutex profiler details which includes JSON File and text file
   * @param trxId
   */
  public static void sendMutexProfilerFinalResp(int trxId)
  {
    NDMessage ndMessage = getNDMessage(trxId);
    File fileObj;
    File StackTraceFileobj;
    NDHandleUploadDownload ndhanUpldDwn = new NDHandleUploadDownload();
    try
    {
      // A constructed File is never null, so the send is attempted whenever construction succeeds.
      // The remote path is the file name under mutex_profiler/.
      fileObj = new File(NDNativeAgentProfiling.filePathToDump + "/" + NDNativeAgentProfiling.mutexMemoryInfoFile);
      if (null != fileObj)
        ndhanUpldDwn.initiateSendContent(ndMessage, fileObj, "File", "mutex_profiler/" + NDNativeAgentProfiling.mutexMemoryInfoFile, "json", "Partial");
      
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendMutexProfilerFinalResp | json file sent successfully ");
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendMutexProfilerFinalResp", " failed to send file " + NDNativeAgentProfiling.mutexMemoryInfoFile, e);
    }
    try
    {
      // This method never removes the request from the in-progress list.
      StackTraceFileobj = new File(NDNativeAgentProfiling.filePathToDump + "/" + NDNativeAgentProfiling.mutexStackTraceFile);
      if (null != StackTraceFileobj)
        ndhanUpldDwn.initiateSendContent(ndMessage, StackTraceFileobj, "File", "mutex_profiler/" + NDNativeAgentProfiling.mutexStackTraceFile, "text", "Ok");
      
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendMutexProfilerFinalResp | Property file sent successfully ");
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendMutexProfilerFinalResp", " failed to send file " + NDNativeAgentProfiling.mutexStackTraceFile, e);
    }
  }

  /**
   * Sends a partial ok response once the heap profiler session has started
   * @param trxId
   */
  static void sendHeapProfilerPartialResp(int trxId)
  {
    // Traces only at level 2 and above, one level lower than the mutex partial-response trace.
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendHeapProfilerPartialResp | Going to send partial response ok to "+trxId);
    
    NDMessage ndMessage = getNDMessage(trxId);
    // The file names are read from static fields on the heap profiler manager, so they should be
    // set before this partial response is sent.
    String message = "Heap Profiler started with transaction id " + trxId + " Json File- " + NDHeapProfilerManager.heapMemoryFileInfo+" Property File- "+NDHeapProfilerManager.stackTracePropertyFileInfo;
    Map<String, String> customHeader = new HashMap<>();
    customHeader.put("JsonFile", NDHeapProfilerManager.heapMemoryFileInfo);
    customHeader.put("PropertyFile", NDHeapProfilerManager.stackTracePropertyFileInfo);
    sendPartialResp(ndMessage, message, customHeader);
  }

  /**
   * This method is used to send heap profiler details which includes JSON File, text file and memory leak file
   * @param content
   * @param trxId
   */
  public static void sendHeapProfilerFinalResp(String content, int trxId)
  {
    File file = null;
    // The request may already be gone from the list. In that case a new message is built with the
    // heap request name, this transaction id, source "UI" and a timeout of 600, so the uploads
    // still have a header to address.
    NDMessage ndMessage = getNDMessage(trxId);
    try{
    if (ndMessage == null)
    {
      ndMessage = new NDMessage();
      ndMessage.setNdMessageHeader(new NDMessageHeader().setMsgName("MemoryProfillingRequest").setTxnId(trxId).setSrcComp("UI").setTimeOut(600l));
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendHeapProfilerFinalResp | new NDMessage Created");
    }
    }catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendHeapProfilerFinalResp", "failed null handling ", e);
      }
    }
    try
    {
      // The local file is opened from the full stackTracePropertyFile value, while its remote name
      // uses stackTracePropertyFileInfo under the heap-profiler sub-operation path.
      file = new File(NDHeapProfilerManager.stackTracePropertyFile);
    }
    catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendHeapProfilerFinalResp", NDHeapProfilerManager.stackTracePropertyFile+"   file not found ", e);
      }
    }
    try
    {
      if (file != null)
      {
        NDHandleUploadDownload ndhanUpldDwn = new NDHandleUploadDownload();
        ndhanUpldDwn.initiateSendContent(ndMessage, file, "File", IConstants.HEAP_PROFILER_SUBOPERATION_PATH + NDHeapProfilerManager.stackTracePropertyFileInfo, "text", "Ok");
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendHeapProfilerFinalResp | property file sent request to "+trxId);
      }
    }catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendHeapProfilerFinalResp", NDHeapProfilerManager.stackTracePropertyFile+"   failed to send ", e);
      }
    }
    
    try
    {
      NDHandleUploadDownload ndhanUpldDwn1 = new NDHandleUploadDownload();
      // The JSON is sent from the in-memory content string rather than from a file. Both uploads
      // are marked "Ok", and each has its own try so one failure does not stop the other.
      ndhanUpldDwn1.initiateSendContent(ndMessage, content, "File", IConstants.HEAP_PROFILER_SUBOPERATION_PATH + NDHeapProfilerManager.heapMemoryFileInfo, "json", "Ok");
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendHeapProfilerFinalResp | json file sent request to "+trxId);
    }catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendHeapProfilerFinalResp", NDHeapProfilerManager.heapMemoryFileInfo+"  failed to send ", e);
      }
    }
    
    // The leak file is sent only for profiler types 2 and 3, and it is read from the logs
    // directory under NDHome.
    if (NDHeapProfilerManager.configuration.getMemoryProfilerType() == 2 || NDHeapProfilerManager.configuration.getMemoryProfilerType() == 3)
    {
      File leakfile = null;
      try
      {
        leakfile = new File(NDSys.getNDHome() + File.separator + "logs" + File.separator + NDHeapProfilerManager.leakMemoryFileInfo);
      }catch(Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
        {
          NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendHeapProfilerFinalResp", NDSys.getNDHome() + File.separator + "logs" + File.separator + NDHeapProfilerManager.leakMemoryFileInfo+"   file not found ", e);
        }
      }
      try
      {
        if (leakfile != null)
        {
          NDHandleUploadDownload ndhanUpldDwn = new NDHandleUploadDownload();
          ndhanUpldDwn.initiateSendContent(ndMessage, leakfile, "File", IConstants.HEAP_PROFILER_SUBOPERATION_PATH + NDHeapProfilerManager.leakMemoryFileInfo, "json", "Ok");
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendHeapProfilerFinalResp | memory leak file sent request to "+trxId);
        }
      }catch(Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
        {
          NDListener.logBCIError(TestRunIDValue, "NDMessageHandler", "sendHeapProfilerFinalResp", NDHeapProfilerManager.leakMemoryFileInfo+"   failed to send ", e);
        }
      }
    }
    // This runs after every upload has been attempted, whatever their outcome. A message built
    // above was never added to the list.
    inProgressMsgList.remove(ndMessage);
    if(NDSys.getBCITrace() > 0)
     NDListener.logBCITrace(TestRunIDValue, "", "", "NDMessageHandler | sendHeapProfilerFinalResp | final response request completed "+trxId);
    
  }

  
}
