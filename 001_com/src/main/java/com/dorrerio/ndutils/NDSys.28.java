package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import java.net.URL;

public class NDSys {

  public static int logNonNSFlowpath = 0;  
  /**
   * Maximum age of an open flowpath before a new consumer entry ends it: 5 * 60 * 1000 = 300000
   * ms.
   */
  private static int fpMaxAllowedAgeInMS = 5 * 60 * 1000;  // 5 Minutes
  private static long resourceID = 0;
  private static long totalNewFlowpathCount;
  public static int bciTraceLevel;
  private static int entryMethodMaxDepth;

  /**
   * Records an IBM MQ producer call as a backend in the thread context with type 11. With a null
   * destination the backend name stays empty. Exceptions are logged and swallowed so the traced
   * application is not disturbed.
   */
  public static void handleJmsCallsInIBM(Object destination, long starttime, long starttimeInNano) 
  {       
    if (!validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJmsCallsInIBM called. Returning as conditions are failed.");
      return;
    }
    try {
    String backendName = "";   

    if(NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleJmsCallsInIBM , The destination  is " + destination);
     //Passing 'destination' value as sub id parameter 
    if (destination != null) {
      String subId = NDSysEx.getQueueNameForJMS(destination.toString());
      backendName = NDBackendManager.generateJMSBackendName("IBMMQ", "", subId);
    }
    if(NDSys.getBCITrace() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleJmsCallsInIBM , The backendName  is " + backendName);
    saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendName, 11);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleJmsCallsInIBM", "Ignoring current HTTP Callout, due to exception coming.", e);
    }    
  }

  /**
   * Records a Tibco JMS producer call with type 12. The name is "JMSP" followed by the destination
   * text, or just "JMSP" when the destination is null.
   */
  public static void handleJmsCallsInTibco(long starttime, long starttimeInNano, Object destination) 
  {       
    if (!validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJmsCallsInTibco called. Returning as conditions are failed.");
      return;
    }
    try {
    String backendName = "JMSP";   
  
    if (destination != null) {      
      backendName += destination.toString();
    } 

    saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendName, 12);

    if(getBCITrace() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleJmsCallsInTibco ,The destination returned is null" + destination);
    } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleJmsCallsInTibco", "Ignoring current HTTP Callout, due to exception coming.", e);
    } 
  }

  /**
   * Records an ActiveMQ producer call with type 12. Nothing is recorded when the destination is
   * null. A non-null URL is HTML escaped and turned into a resource id; a null URL leaves the id
   * at 0.
   */
  public static void handleActiveJmsCalls(String URL, Object destination, long starttime, long starttimeInNano) 
  {
    if (!validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleActiveJmsCalls called. Returning as conditions are failed.");
      return;
    }  
    try {
    if (destination != null) {
     
      String subId =  NDSysEx.getQueueNameForJMS(destination.toString());
         
      String backendname = NDBackendManager.generateJMSBackendName("ACTIVEMQ", URL, subId);

      if (NDSys.getBCITrace() > 1) {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | handleActiveJmsCalls | Backend Name : " + backendname);
      }
      {
        // This local hides the static resourceID field, so the field is never changed here.
        long resourceID = 0;
        if(null != URL)
        {
           // The context's shared SQL record buffer is reused as scratch space; its length is
           // cleared first so leftover text is not prefixed to the URL.
           StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
           sbb.setLength(0);
          Encoding.escapeHTML(sbb, URL);
          String escapeURL = sbb.toString(); 
         
          resourceID =checkAndProcessResourceURl(escapeURL);	
          }
		saveBackendInfoInThreadLocal(starttime, starttimeInNano, resourceID, 12, backendname);
      }

     if(getBCITrace() > 2)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleActiveJmsCalls , The destination for the jms callout:" + destination.toString());
    }
   
   }
   catch (Exception e) {
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleActiveJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
   }
  }
  
  /**
   * Records an ATG JMS call with type 14 when the topic is not null and returns the tier call
   * transaction id for the caller to pass along. It returns null when the conditions fail or an
   * exception occurs.
   */
  public static String handleAtgJmsCalls(String topicName, long startTime, long startTimeInNano) 
  { 
    try {
      if (!validateCondition()) 
      {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAtgJmsCalls called. Returning as conditions are failed.");
        return null;
      }

      if (topicName != null) {
        saveBackendInfoInThreadLocal(startTime, startTimeInNano, "JMSP_", 14, topicName);
        if(getBCITrace() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "in handleAtgJmsCalls", "The topic name for the atg_jms callout:" + NDTransactionManager.getContext().getTierBackendName());
      } else {
        if(getBCITrace() > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "The topic name for the atg jms calls is null" + topicName);
      }
      String tierCalltrxID = getTierCallTrxId();
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAtgJmsCalls called. tierCalltrxID: "+ tierCalltrxID);
      }
      return (tierCalltrxID);
    }
    catch (Exception e) 
    {
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleAtgJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
    return null;
  } 

  
 //consumer end(Server side)
  public static void initOnServiceEntryMethodForActiveMQ(String destination, Object genericServiceMethodFqmObj) throws Exception {
    
    if (!Server.InstrumentationBusy)
    {
      return;
    }
   
  
    String nsFlowPathInstanceID = null;
    String backendName = destination;
    

    if (null != genericServiceMethodFqmObj) {
        try {
          nsFlowPathInstanceID = genericServiceMethodFqmObj.toString();      
          //get instrlevel per transaction basis from property in queue
          if (nsFlowPathInstanceID != null && nsFlowPathInstanceID.contains("_"))
          {
            String[] ndFlowpath = nsFlowPathInstanceID.split("_");
            try
            {
              // The trace field sits at index 5, so at least 6 parts are needed. Example:
              // "a_b_c_d_e_f" gives trace field "f". With fewer parts the instrumentation level is
              // left as it is.
              if (ndFlowpath.length >= (RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)) {
                String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];

                NDSysEx.setInstrLevelFromNVHeader(traceField);
              }
            } catch (Exception ex) {
              if(NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowPathInstanceID);
            }
          }     
        } catch (Exception ex) {
        //Note: No issue here to proceed so no exit
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForActiveMQ", "genericServiceMethodFqmObj for generating the backend name has been found null", ex);
      }
    }
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", " initOnServiceEntryMethodForActiveMQ called The backend name set for the JMS ACTIVE MQ is: " + backendName);   
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", " initOnServiceEntryMethodForActiveMQ called.  thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + 
                ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
                     ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + 
               " threadID= " + Thread.currentThread().getId());

    // Depth 0 means no flowpath is open on this thread, so this consumer call starts a new one;
    // any other depth means the message arrived inside an existing flowpath.
    if (0 == (NDTransactionManager.getContext().getServiceMethodDepth())) 
    {
      if(NDSys.bciTraceLevel > 1)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "New flow path starts with service method depth 0.");
      // The context reset is skipped when the Undertow service entry flag is set, so state already
      // placed on the context by that entry is kept for the new flowpath.
      if(!(NDTransactionManager.getContext().isUnderTowServiceEntryEnable()))
      {
        //Checks if transaction context is being reset
			if (NDTransactionManager.getContext().isValidContext())
			{
				if (getBCITrace() > 1){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceEntryMethodForIBMMQ | Valid context found at Trxn start "+ NDTransactionManager.getContext().toString());
				}
			}

			// The transaction context is reset before the thread locals so that the new flowpath
			// starts without values left by an earlier request on this pooled thread. A valid
			// context found here is only logged, never carried over.
			NDTransactionManager.reset();

        resetAllThreadLocals();
        resetSpecialLocals();
      }
      // The inbound backend name is set after the reset; setting it earlier would be wiped by the
      // reset.
      NDTransactionManager.getContext().setInBoundBackendName(backendName);

      if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the active MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());

      // checkFPGenMode runs before generateNewFlowpath so that the mode it decides from the
      // backend name is in place when the flowpath is created.
      checkFPGenMode(backendName, null);

      generateNewFlowpath(nsFlowPathInstanceID, null, null, null, null);

    }
    else
    {
      //condition for update context object in JMS
      if(NDSysEx.enableUpdateContextInJMS)
      {
        NDTransactionManager.getContext().setInBoundBackendName(backendName);
        updateFlowpathIdForJMSConsumer(nsFlowPathInstanceID);

        //for updating BT name
        updateBusinessTransactionForJMSConsumer(backendName);
      }
      // Terminate the old flowpath if its age exceeds the threshold
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      // A stored time stamp of 0 means no flowpath start was recorded, so age is not checked. The
      // age is taken on the same clock as the stored stamp by removing Server.cavEpochDiffTime.
      // Example: a stamp 400000 ms old is over the 300000 ms limit and the old flowpath is ended.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
                                           + " Depth = "      + NDTransactionManager.getContext().getServiceMethodDepth()
                                           + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age ("
                                           + fpMaxAllowedAgeInMS + "ms).been exceeded."
                                           + " So terminating old flowpath with FlowPathInstance = "
                                           + NDTransactionManager.getContext().getTrxId());

        // The stale flowpath is terminated before the new one is generated, so its data is closed
        // under its own id and not merged into the new one.
        terminateFlowPath();
        resetSpecialLocals();

  			// Here the tier backend name is set, while the depth 0 branch sets the inbound backend
  			// name.
  			NDTransactionManager.getContext().setTierBackendName(backendName);

        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the active MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());

        checkFPGenMode(backendName, null);

        generateNewFlowpath(nsFlowPathInstanceID, null, null, null, null);
      }
      else
      {
        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing Old flowpath," 
                                            + " Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= "
                    + NDTransactionManager.getContext().getServiceMethodDepth() 
                                             + ", Total new flowpaths= " + totalNewFlowpathCount            
                                             + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
                                             + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());

        // A fresh flowpath is not started; only the depth is raised, so the matching exit can tell
        // this nested entry from the outermost one.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);

        if(NDSys.bciTraceLevel > 3)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing on Old flowpath completed."
            + " where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() 
            + ", Total new flowpaths= " + totalNewFlowpathCount 
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
      }
    }
  }

  /**
   * Builds the business transaction name for RabbitMQ with the broker id "host:port" and a sub id
   * of "NA". Example: host "mq1", port 5672 gives the broker id "mq1:5672".
   */
  public static String generateBTNameForRabbitMQ(String host, int port) {
    String vendorName = "RABBITMQ";
    String brokerID = host + ":" + port;
    String subID = "NA";
    
    String Btname = NDBackendManager.generateJMSBTName(vendorName, brokerID, subID);
    return Btname;
  }

  /**
   * Builds the business transaction name for ActiveMQ with the broker id "NA" and the destination
   * as the sub id.
   */
  public static String generateBTNameForActiveMQ(String destination) {
    String vendorName = "ACTIVEMQ";
    String brokerID = "NA";
    String subId = destination;
    
    String Btname = NDBackendManager.generateJMSBTName(vendorName, brokerID, subId);
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BT name set for the active MQ calls at consumer end : " + Btname);
    return Btname;
  }

  /**
   * Consumer entry for any JMS vendor. The vendor comes from the destination's class name and the
   * sub id from its queue name. When the destination is null the backend name stays empty. The
   * flowpath handling is the same as in the ActiveMQ entry: depth 0 starts a new flowpath, a stale
   * flowpath older than fpMaxAllowedAgeInMS is replaced, and otherwise the depth is raised.
   */
  public static void initOnServiceEntryMethodForGenericJMS(String nsFlowpathInstanceID, Object destination) throws Exception {

    if (!Server.InstrumentationBusy)
    {
      return;
    }
       //get instrlevel per transaction basis from property in queue
          if (nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_"))
          {
            String[] ndFlowpath = nsFlowpathInstanceID.split("_");
            try
            {
              if (ndFlowpath.length >= (RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1)) {
                String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];

                NDSysEx.setInstrLevelFromNVHeader(traceField);
              }
            } catch (Exception ex) {
              if(NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
            }
          }
    String backendName = "";
    String vendorName = "NA";
    String subId = "NA";
    
    if (null != destination)
    {
      // These lookups are outside the try below, so an exception from them goes to the caller.
      vendorName = NDBackendManager.getVendorName(destination.getClass().getName());
      subId = NDSysEx.getQueueNameForJMS(destination.toString());
    }
    
     
    
    try {
      
      if(null != destination)
      {  
        backendName = NDBackendManager.generateJMSBTName(vendorName, "NA", subId);
     }
      
    } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property .", e);
    }
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID);
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "  called The backend name set for the JMS is: " + backendName);   
    if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForGenericJMS", "thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + 
                ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +
                ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
                     ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + 
               " threadID= " + Thread.currentThread().getId());

    if (0 == (NDTransactionManager.getContext().getServiceMethodDepth())) 
    {
      if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "New flow path starts with service method depth 0.");
      if(!(NDTransactionManager.getContext().isUnderTowServiceEntryEnable()))
      {
        //Checks if transaction context is being reset
		if (NDTransactionManager.getContext().isValidContext())
		{
			if (getBCITrace() > 1){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceEntryMethodForGenericJMS | Valid context found at Trxn start "+ NDTransactionManager.getContext().toString());
			}
		}

		NDTransactionManager.reset();

        resetAllThreadLocals();
        resetSpecialLocals();
      }
	  NDTransactionManager.getContext().setInBoundBackendName(backendName);

      if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getInBoundBackendName());
      String URL = backendName;

      checkFPGenMode(URL, null);

      generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
    }
    else
    {
      //condition for update context object in JMS
      if(NDSysEx.enableUpdateContextInJMS)
      {
        NDTransactionManager.getContext().setInBoundBackendName(backendName);
        updateFlowpathIdForJMSConsumer(nsFlowpathInstanceID);

        //for updating BT name
        updateBusinessTransactionForJMSConsumer(backendName);
      }
      // Terminate the old flowpath if its age exceeds the threshold
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
                                           + " Depth = "      + NDTransactionManager.getContext().getServiceMethodDepth()
                                           + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age ("
                                           + fpMaxAllowedAgeInMS + "ms).been exceeded."
                                           + " So terminating old flowpath with FlowPathInstance = "
                                           + NDTransactionManager.getContext().getTrxId());

        terminateFlowPath();
        resetSpecialLocals();
        NDTransactionManager.getContext().setTierBackendName(backendName);

        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());
        String URL = backendName;

        checkFPGenMode(URL, null);

        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      }
      else
      {
        if(NDSys.bciTraceLevel > 2)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing Old flowpath,"
            + " Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= "
                                             + NDTransactionManager.getContext().getServiceMethodDepth()           
                                             + ", Total new flowpaths= " + totalNewFlowpathCount           
                                             + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth()
                                             + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
        

        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);

        if(NDSys.bciTraceLevel > 3)NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Processing on Old flowpath completed."
            + " where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() 
            + ", Total new flowpaths= " + totalNewFlowpathCount 
            + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
      }
    }
  }
  
  /**
   * Positions of the fields in a flowpath instance id split on "_". HEADER_TOTAL_FIELDS, 9, is the
   * field count and is not an index.
   */
  public enum RequestHeaderFieldsEnum 
  {
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),
    HEADER_TRANSACTION_ID_INDEX(1),
    HEADER_SEQPREFIX_NUM_INDEX(2),
    HEADER_BACKENDNAME_INDEX(3),
    HEADER_STARTTIME_INDEX(4),
    HEADER_TRACEFIELD_INDEX(5),
    HEADER_TIERNAME_INDEX(6),
    HEADER_SERVERNAME_INDEX(7),
    HEADER_INSTANCENAME_INDEX(8),
    HEADER_TOTAL_FIELDS(9);

    public int value;

    private RequestHeaderFieldsEnum(int argValue) 
    {
      value = argValue;
    }
  }
  
}
