package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Entry points that start or continue a flowpath on each request, tracked per thread through
 * NDTransactionManager's context and its service method depth.
 */
public class NDSys {
  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();
  public static int logNonNSFlowpath = 0;
  
  /**
   * Longest a running flowpath may live before a new entry on the same thread ends it and starts a
   * new one. 300000 ms is 5 minutes.
   */
  private static int fpMaxAllowedAgeInMS = 300000;  //5 minutes
  
  /**
   * Positions of fields in the underscore-separated flowpath instance header. Example: in
   * "a_b_c_d_e_f_g_h_i", index 5 (HEADER_TRACEFIELD_INDEX) gives "f".
   */
  public enum RequestHeaderFieldsEnum{
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),            //Index of trxID at first tier
    HEADER_TRANSACTION_ID_INDEX(1),                      //Index of trxID
    HEADER_SEQPREFIX_NUM_INDEX(2),                       //Index of SeqPrefix Num
    HEADER_BACKENDNAME_INDEX(3),                         //Index of Tier/Server
    HEADER_STARTTIME_INDEX(4),                           //Index of Start Time
    HEADER_TRACEFIELD_INDEX(5),                          //Index of trace level field
    HEADER_TIERNAME_INDEX(6),                            //Index of Tiername
    HEADER_SERVERNAME_INDEX(7),                          //Index of Servername
    HEADER_INSTANCENAME_INDEX(8),                        //Index of InstanceName
    HEADER_TOTAL_FIELDS(9);                              //Total number of fields in NS Header

  public int value;

  private RequestHeaderFieldsEnum(int val) {
    this.value = val;
  }

}
  public static void initOnServiceMethodEntryForPlay(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader) throws Exception {

String requestLength = "0";


    if (bciTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntry called. nsFlowpathInstanceID= " 
                                                            + nsFlowpathInstanceID + ", thrdLocalFpActive= " 
                                                            + NDTransactionManager.getContext().getServiceMethodDepth() 
                                                            + ", threadLocalLogCompleteFlowPath= " 
                                                            + NDTransactionManager.getContext().isLogCompleteFlowPath() 
                                                            + ", threadTargetDepth= "                                                            
                                                            + NDTransactionManager.getContext().getTargetDepth()
                                                            + ", logNonNSFlowpath= "
                                                            + logNonNSFlowpath
                                                            + " entryMethodMaxDepth= "
                                                            + entryMethodMaxDepth
                                                            + " query parameters : "
                                                            + parameters
                                                            + " url "
                                                            + uri 
                                                            +", threadID : "
                                                            + Thread.currentThread().getId()
                                                            +" timeStamp: "
                                                            + NDTransactionManager.getContext().getFlowPathTimeStampInMS()   //Adding for debug purpose.
                                                            ); 
    // When instrumentation is not on, nothing is tracked for this request, so the depth is not
    // raised and no context is touched.
    if(!Server.InstrumentationBusy){
      return;
    }

    //Getting URI without query string
    String url=null;
    // Keeps only the part before the first "?", so "/a/b?x=1" becomes "/a/b". A URI that starts
    // with "?" gives an empty string.
    if(uri != null)
      url=uri.split("\\?")[0];

    if(url != null)
      uri = url;

   //Set the instrumentation level from the trace field of the header
   if(nsFlowpathInstanceID!=null && nsFlowpathInstanceID.contains("_") ){  
    String[] ndFlowpath = nsFlowpathInstanceID.split("_");     
      try {   
       // Needs at least 6 parts to read index 5. Shorter headers leave the instrumentation level
       // unchanged.
       if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)
       {      
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];       
          NDSysEx.setInstrLevelFromNVHeader(traceField);
       }               
      } catch (Exception ex) {
        // A bad trace field must not stop the request, so errors from reading it are only logged.
        if (getEnableBCIErrorlog() > 2) 
          NDListener.logBCIError(Server.TestRunIDValue,"initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);                       
      }
   }
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader); 
     // Depth 0 means no flowpath is running on this thread, so a new one is started. A depth above
     // 0 means this entry is nested inside one.
     if (0 == NDTransactionManager.getContext().getServiceMethodDepth() )
    {
      if (bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      //As for each service when Towserviceentry comes it triggered then requirement to clear the cache 
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        if(NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntryForPlay | Valid context found at Trxn start " + NDTransactionManager.getContext().toString() );
        // Clears context left by an earlier request on a pooled thread so that it does not leak
        // into this flowpath. This is skipped under a Tow service entry, whose context must be
        // kept.
        NDTransactionManager.reset();
        resetAllThreadLocals();
        resetSpecialLocals();
      } 
      // Type 1 marks a service entry flowpath. The redirection entry uses type 4.
      NDTransactionManager.getContext().setFlowpathType(1);
      NDTransactionManager.getContext().setInBoundBackendName(uri);
      // Runs before generateNewFlowpath, which depends on the mode and status code set here.
      checkFPGenMode(uri, parameters);//Checking Fpmode.. whether we have to generate fp or not  
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);

      // Query parameter tags are resolved after the flowpath exists so that they attach to it.
      tagResolverFromQueryParamResolver(parameters);
      
    } else { 
        //At depth =0, we should have started a new flow path but the flow path with
        //flowpathInstance was already being processed.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();  //Flowpath age is calculated on the basis of cavEpochDiffTime 
      // A running flowpath found at entry counts as stale only when its start time is known and
      // its age is over fpMaxAllowedAgeInMS. Example: started 400000 ms ago gives an age of
      // 400000, more than 300000, so it is ended and a new one begins. At 0 timestamp the flowpath
      // is never treated as stale and is always nested instead.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) { // a zero timestamp means the flowpath start time is not known
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = "
                + NDTransactionManager.getContext().getServiceMethodDepth()
                + ", Flowpath duration ("+fpCurrentAge+" ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +" ms)."
                + " So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
                + ". New FlowpathInstanceID Header = "
                + nsFlowpathInstanceID);
        // The old flowpath must be terminated before the new one is generated, or the new trxId
        // would replace the old one's state before that state is written out.
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(uri, parameters);  //Checking Fpmode.. whether we have to generate fp or not         
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader,null);
      }  else {
        if (bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = "
            + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", HeaderRecieved =" + nsFlowpathInstanceID
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath()
            + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
            + ". New FlowpathInstanceID Header = "
            + nsFlowpathInstanceID
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
        //Increment the depth counter of the running flowpath
        NDTransactionManager.getContext().setServiceMethodDepth( NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= "
            + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth()
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
      }
    }
  }

  /**
   * Same as the Play entry, but a new flowpath at depth 0 is created as a redirection flowpath
   * (type 4) and only the thread locals are reset. The stale-flowpath path still calls the plain
   * generateNewFlowpath.
   */
  public static void initOnRedirectionMethodEntry(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader) throws Exception {

    if (bciTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnRedirectionMethodEntry called. nsFlowpathInstanceID= " 
                                                            + nsFlowpathInstanceID + ", thrdLocalFpActive= " 
                                                            + NDTransactionManager.getContext().getServiceMethodDepth() 
                                                            + ", threadLocalLogCompleteFlowPath= " 
                                                            + NDTransactionManager.getContext().isLogCompleteFlowPath() 
                                                            + ", threadTargetDepth= "                                                            
                                                            + NDTransactionManager.getContext().getTargetDepth()
                                                            + ", logNonNSFlowpath= "
                                                            + logNonNSFlowpath
                                                            + " entryMethodMaxDepth= "
                                                            + entryMethodMaxDepth
                                                            + " query parameters : "
                                                            + parameters
                                                            + " url "
                                                            + uri 
                                                            +", threadID : "
                                                            + Thread.currentThread().getId()
                                                            +" timeStamp: "
                                                            + NDTransactionManager.getContext().getFlowPathTimeStampInMS()
                                                            ); 
    if(!Server.InstrumentationBusy){
      return;
    }

   //Set the instrumentation level from the trace field of the header
   if(nsFlowpathInstanceID!=null && nsFlowpathInstanceID.contains("_") ){  
    String[] ndFlowpath = nsFlowpathInstanceID.split("_");     
      try {   
       if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)
       {      
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];       
          NDSysEx.setInstrLevelFromNVHeader(traceField);
       }               
      } catch (Exception ex) {
        if (getEnableBCIErrorlog() > 2) 
          NDListener.logBCIError(Server.TestRunIDValue,"initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);                       
      }
   }
    String requestLength = "0";
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader); 
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth() )
    {
      if (bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        // resetSpecialLocals and NDTransactionManager.reset are not called on this path, unlike
        // the service entry.
        resetAllThreadLocals();
      } 
      NDTransactionManager.getContext().setFlowpathType(4);
      checkFPGenMode(uri, parameters);//Checking Fpmode.. whether we have to generate fp or not  
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      NDSys.generateNewFlowpathForRedirectionCase(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);

      tagResolverFromQueryParamResolver(parameters);
      
    } else { 
      // Age uses the same epoch shift (cavEpochDiffTime) as the stored start time, so both values
      // are on one clock before they are subtracted.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) { // a zero timestamp means the flowpath start time is not known
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = "
                + NDTransactionManager.getContext().getServiceMethodDepth()
                + ", Flowpath duration ("+fpCurrentAge+" ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +" ms)."
                + " So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
                + ". New FlowpathInstanceID Header = "
                + nsFlowpathInstanceID);
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(uri, parameters);
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader,null);
      }  else {
        if (bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = "
            + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", HeaderRecieved =" + nsFlowpathInstanceID
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath()
            + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId()
            + ". New FlowpathInstanceID Header = "
            + nsFlowpathInstanceID
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
        //Increment the depth counter of the running flowpath
        NDTransactionManager.getContext().setServiceMethodDepth( NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= "
            + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth()
            + " trxid: "
            + NDTransactionManager.getContext().getTrxId()
            );
      }
    }
  }

  private static long totalNewFlowpathCount;
  public static int bciTraceLevel;
  
  private static int entryMethodMaxDepth = 0;    //Will store max depth of entry method

  private static int fpTraceLevel;
  
  /**
   * Starts a new flowpath or continues the running one for a Jersey service entry.
   */
  public static void initOnJerseyServiceMethodEntry(String nsFlowpathInstanceID, String httpMethod, String param, String URL , String correlationIdHeader, String BTHeader) throws Exception {

    String requestLength = "0";

 
    if (bciTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnJerseyServiceMethodEntry called. nsFlowpathInstanceID= " 
                                                            + nsFlowpathInstanceID + ", thrdLocalFpActive= " 
                                                            + NDTransactionManager.getContext().getServiceMethodDepth() 
                                                            + ", threadLocalLogCompleteFlowPath= " 
                                                            + NDTransactionManager.getContext().isLogCompleteFlowPath() 
                                                            + ", threadTargetDepth= "                                                            
                                                            + NDTransactionManager.getContext().getTargetDepth()
                                                            + ", logNonNSFlowpath= "
                                                            + logNonNSFlowpath
                                                            + " entryMethodMaxDepth= "
                                                            + entryMethodMaxDepth 
                                                            + " threadID= " + Thread.currentThread().getId()
                                                            ); 
    if(!Server.InstrumentationBusy){
      return;
    }

   //Set the instrumentation level from the trace field of the header
   if(nsFlowpathInstanceID!=null && nsFlowpathInstanceID.contains("_") ){  
    String[] ndFlowpath = nsFlowpathInstanceID.split("_");     
      try {   
       if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)
       {      
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];       
          NDSysEx.setInstrLevelFromNVHeader(traceField);
       }               
      } catch (Exception ex) {
        if (getEnableBCIErrorlog() > 2) 
          NDListener.logBCIError(Server.TestRunIDValue,"initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);                       
      }
   }
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader); 
    
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth() )
    {
      if (bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
     //As for each service when Towserviceentry comes it triggered then requirement to clear the cache 
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {        
        resetAllThreadLocals();  
        resetSpecialLocals();
      }  
      NDTransactionManager.getContext().setFlowpathType(1);
      checkFPGenMode(URL, param);//Checking Fpmode.. whether we have to generate fp or not 
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength,BTHeader, null);
      
      tagResolverFromQueryParamResolver(param);
    } else { 
        //At depth =0, we should have started a new flow path but the flow path with
        //flowpathInstance was already being processed.
        long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();  //Flowpath age is calculated on the basis of cavEpochDiffTime 
        if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) { // a zero timestamp means the flowpath start time is not known
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = "
                + NDTransactionManager.getContext().getServiceMethodDepth()
                + ", Flowpath duration ("+fpCurrentAge+"ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + "ms)."
                + "been exceeded. So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(URL, param);  //Checking Fpmode.. whether we have to generate fp or not    
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        NDSys.generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader,null);
      }  else {
        if (bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = "
            + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", HeaderRecieved =" + nsFlowpathInstanceID
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath()
            );
        //Increment the depth counter of the running flowpath
        NDTransactionManager.getContext().setServiceMethodDepth( NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= "
            + NDTransactionManager.getContext().getServiceMethodDepth()
            + ", Total new flowpaths= " + totalNewFlowpathCount
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth() );
      }
    }
  
  }


  
  /**
   * The status code is reset to 0 before each decision so that a value from a previous flowpath on
   * this thread is not reused.
   */
  private static void checkFPGenMode(String uri, String parameters) {
    NDFlowpathGenerator.setTloclStatusCode(0);
    NDFlowpathGenerator.handleNewFlowpath(uri, parameters);
  }
 
  /**
   * Escapes the correlation id before it is stored in the context. Null stays null.
   */
  private static String replaceSpecialCharsToCoRelID(String correlationIdHeader) {
    if(null!= correlationIdHeader) {      
      if (fpTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before encoding special characters : " + correlationIdHeader);
      correlationIdHeader = Encoding.escapeHTMLForCorrID(correlationIdHeader);
      return correlationIdHeader;
    }else
      return null;
  }

  
  /**
   * Appends the flowpath topology details to the message held in a WebSphere log buffer.
   * @param WsByteBuffer buffer whose superclass holds the ByteBuffer field "oByteBuffer"
   */
  public static void updateWebSphereLogbackAccessLog(Object WsByteBuffer) {  
    try {

      if(getBCITrace() > 2)
      {    
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx:updateWebSphereLogbackAccessLog  method" + " called ....");
      }
      
      if(!NDAppLogHandler.validationNF()){            // Check if it valid to logFlowpathDetails and set the variables
        return ;
      }
     
      if(null == WsByteBuffer) {
        return; 
      }
      // The field is declared on the direct superclass, so a deeper hierarchy fails here with
      // NoSuchFieldException, which is caught below.
      Field oByteBufferField =  WsByteBuffer.getClass().getSuperclass().getDeclaredField("oByteBuffer");
      oByteBufferField.setAccessible(true);
  
      ByteBuffer oByteBuffer =  (ByteBuffer)oByteBufferField.get(WsByteBuffer);
      String orginalMessage;

     //Read the current message from the buffer
     byte[] data = oByteBuffer.array();
     StringBuilder originalMessageBuilder = new StringBuilder();
     // Reads remaining() bytes starting from array index 0, not from position(). Each byte becomes
     // one char, so non-ASCII text is not decoded.
     for(int i = 0; i < oByteBuffer.remaining() ; i++) {
       originalMessageBuilder.append( (char) data[i]);     
     }  
     orginalMessage =  originalMessageBuilder.toString();


   
   String logMessage = NDAppLogHandler.NF_TOPO_MSG;
   
   //Skip messages that already carry the topology details
   if(orginalMessage.toString().indexOf("[TOPO")!=-1)
     return;
   
   // The suffix holds trxId, first tier FP id, ND sid, NV sid and NV pid, separated by ":" and
   // closed with "]".
   logMessage = logMessage + NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId() + ":" + NDTransactionManager.getNFContext().getFirstTierFPIDSys() +":" + NDTransactionManager.getNFContext().getNdSid() + ":" + NDTransactionManager.getNFContext().getNVSid() + ":" + NDTransactionManager.getNFContext().getNVPid()+ "]";

 
   orginalMessage = orginalMessage.trim(); //trimming to remove any space at begin and last
   orginalMessage = orginalMessage + logMessage;
   if(NDAppLogHandler.appendNewLineAtContainerLog)
     orginalMessage = orginalMessage + '\n';

    byte[] newByteArray = orginalMessage.getBytes();
    // The buffer cannot grow, so a message that would overflow is left untouched rather than cut
    // off.
    if(newByteArray.length > oByteBuffer.capacity()) {
      if (getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "updateWebSphereLogbackAccessLog", "new length is greater than buffer capacity ");
      return;
    }
    // The order clear, put, then flip leaves position at 0 and limit at the new length, so readers
    // see exactly the new message.
    oByteBuffer.clear();
    oByteBuffer.put(newByteArray);
    oByteBuffer.flip(); // Flip - Used to toggle between Read and Write mode.
            
 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "updateWebSphereLogbackAccessLog", "Exception in injecting TOPO FP in Websphere Log ", e);
    }
 
  }
}
