/*
 * Handles requests for class meta data in two stages around retransformation. processMetaDataReq
 * records the class as pending in a shared static map and asks NDAutoInstrumentation to
 * retransform it, and isClassMetaDataReqPending tests that map by class name. sendMetaDataResp
 * then serializes a ClassMetaDetails to JSON and reuses the transaction id of a matching
 * in-progress request message. It sends the reply through makeHeaderAndSendResp and clears the
 * pending entry whether or not sending worked.
 */
package com.dorrerio.ndutils.sourcecode;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.commons.messages.NDMessageJsonBody;
import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.generic.GenericCalloutProcessor;
import com.dorrerio.ndutils.message.NDMessageHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class NDClassMetaDetailsProvider {

  /**
   * Maps a class name to the method part cut from the requested name, or to an empty string when
   * none could be cut.
   */
  public static Map<String, String> pendingMetaDataReq = new HashMap<String, String>();

  public static boolean isClassMetaDataReqPending(String clsName) {
    
    // A null name or an empty map answers false without a lookup or a trace.
    if (null == clsName || pendingMetaDataReq.isEmpty()) {      
      return false;
    }
    
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Status for : "+clsName+" is :"+pendingMetaDataReq.containsKey(clsName));
    }
    
    return pendingMetaDataReq.containsKey(clsName);
  }
  
  public static boolean processMetaDataReq(String fqm) {
    
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing current class at processMetaDataReq : "+fqm);
    }
    String clsName = GenericCalloutProcessor.getClassName(fqm);
    String methodName = "";
    
    if(clsName=="NA")
      return false;
    
    try{
      if (fqm.indexOf("(") != -1 && fqm.lastIndexOf(".", fqm.indexOf("(")) != -1) {
        // Keeps the text from the last dot before "(" on, dot included, e.g. "com.a.B.run()" gives ".run()".
        // Dots inside the argument list are not considered for this cut.
        methodName = fqm.substring(fqm.lastIndexOf(".", fqm.indexOf("(")), fqm.length());
      }
      // The entry is stored before retransformation starts, so a pending check made during
      // retransformation sees the class; if anything throws, the entry is removed again below and
      // false is returned.
      pendingMetaDataReq.put(clsName, methodName);      
      
      if(NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to instrument class : "+clsName);
      }
      // Retransformation is requested for a set that holds only this one class name.
      NDAutoInstrumentation.retransformClasses(new HashSet<String>(Arrays.asList(new String[] { clsName })));
      
      return true;
    }catch (Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDClassMetaDetailsProvider", "processMetaDataReq", "Exception occured while processing class meta data request", e);
      }
      pendingMetaDataReq.remove(clsName);
      return false;
    }
  }

  public static void sendMetaDataResp(String fqc, ClassMetaDetails classMetaDetails) {

    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After retransformation JSON for fqc :"+fqc);
    }
    
    // HTML escaping is turned off so characters such as <, > and = stay literal in the JSON, for
    // example in generic type names.
    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    NDMessage nDMessageOriginal = null;

    try {
      String content = gson.toJson(classMetaDetails);
      if(NDSys.getBCITrace() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Gson for class "+gson.toJson(classMetaDetails));
      }
      // Stays -1 unless a matching request message supplies its transaction id.
      int trxId = -1;

      // Takes the first in-progress message named send_class_meta_data_request, whatever class it
      // asked for, and removes it from the list; the break right after remove ends the iteration
      // over the changed list.
      for (NDMessage element : NDMessageHandler.inProgressMsgList) {
        if (element.ndMessageHeader.getMsgName().equals("send_class_meta_data_request")) {
          nDMessageOriginal = element;
          NDMessageHandler.inProgressMsgList.remove(element);
          break;
        }
      }

      if (null != nDMessageOriginal)
        trxId = nDMessageOriginal.ndMessageHeader.getTxnId();
      
      if (trxId < 0) {
        // Reached also when no request matched, in which case no failure response is sent.
        if (null != nDMessageOriginal)
          NDMessageHandler.sendFailedResp(nDMessageOriginal, "Some error in sending response");
        pendingMetaDataReq.remove(fqc);
        return;
      }

      makeHeaderAndSendResp(content, trxId);
    } catch (Exception e) {

      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDClassMetaDetailsProvider", "sendMetaDataResp", "Exception occured while sending class meta data  response", e);
      }

      if (null != nDMessageOriginal)
        NDMessageHandler.sendFailedResp(nDMessageOriginal, "Unable to send response due to some error!!");
    }

    // Runs on success and the caught exception; the early return above removes the entry
    // itself.
    pendingMetaDataReq.remove(fqc);
  }

  /**
   * Wraps the JSON text in an NDMessage addressed to the UI, carrying this agent's tier, server
   * and instance names, and writes it on Server.connection; the body length is the character count
   * of the string.
   */
  public static void makeHeaderAndSendResp(String gson, int trxId) {

    NDMessage ndMessage = new NDMessage();
    NDMessageHeader ndMsgHdr = new NDMessageHeader();

    // A trxId of -1 leaves the header's transaction id at its default.
    if (-1 != trxId)
      ndMsgHdr.setTxnId(trxId);

    // The reply carries the same message name as the request it answers, with status Ok and
    // operation Forward.
    ndMsgHdr.setContentType("json").setMsgName("send_class_meta_data_request").setStatus("Ok").setDestComp("UI").setMsgType((byte) 0x01).setOperation("Forward")
        .setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName()).setInstance(NDSettings.ndBCISettings.getAppName())
        .setSrcComp("JavaAgent");

    NDMessageJsonBody ndBody = new NDMessageJsonBody();

    ndBody.setContentType("json");
    ndBody.setContentLength(gson.length());
    ndBody.setJsonBody(gson);
    ndMessage.setNdMessageBody(ndBody);
    ndMessage.setNdMessageHeader(ndMsgHdr);
    Server.ndMessageProtocol.writeMessage(ndMessage, Server.connection);
  }
}
