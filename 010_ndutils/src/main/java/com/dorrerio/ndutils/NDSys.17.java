/*
 * Records per-thread flow-path and backend-call state for instrumented code, and parses user lines
 * that choose methods for test exception injection. Parsed exception lines go into a shared map
 * keyed by method signature, and each accepted method's class is retransformed. The JMS producer
 * hooks build a "JMSP_" backend name and hand it, with start times and a type code, to
 * saveBackendInfoInThreadLocal. The MQ consumer entry hooks derive a "JMSC_" backend name and,
 * using the per-thread service-method depth and flow-path timestamp, do one of three things: start
 * a new flow path, replace one that has aged out, or go one level deeper in the current one.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NDSys {

  public static int logNonNSFlowpath = 0;
  /**
   * Age limit in milliseconds (300000 ms is five minutes) beyond which a flow path still open on a
   * thread is terminated when the next consumer entry arrives.
   */
  private static int fpMaxAllowedAgeInMS = 300000;
  
  /**
   * Maps a method signature to its parsed injection settings; a later line for the same signature
   * replaces the earlier entry.
   */
  public static HashMap<String, NDExceptionListFields> exceptionListFields = new HashMap<String, NDExceptionListFields>();
//Generate exception info for the methods configured by the user
  private static int generateExceptionPct = 0;
  private static String methodForException = "";
  private static int exceptionType = 0;
  private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";
  
  private static long resourceID = 0;
  
  /**
   * Per-thread service-method depth; 0 is treated by the entry hooks as the start of a new flow
   * path.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue()
    {
      return fpCounter;
    }
  };
  
  /**
   * Per-thread backend name, empty until set; the consumer hooks set it when an aged flow path is
   * replaced.
   */
  public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return "";
    } 
  };
  
  /**
   * Per-thread inbound backend name, empty until set; the consumer hooks set it when a flow path
   * starts at depth 0.
   */
  public static ThreadLocal<String> tlInBoundBackendName = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return "";
    } 
  };

  /**
   * One parsed exception line; type and message keep these defaults when the line has fewer than
   * three or four fields.
   */
  static class NDExceptionListFields {
    private int generateExceptionPct = 0;
    private String methodForException = "";
    private int exceptionType = 0;
    private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

    public int getgenerateExceptionPct() {
        return generateExceptionPct;
    }

    public void setgenerateExceptionPct(int generateExceptionPct) {
        this.generateExceptionPct = generateExceptionPct;
    }

    public String getmethodForException() {
        return methodForException;
    }

    public void setmethodForException(String methodForException) {
        this.methodForException = methodForException;
    }

    public int getexceptionType() {
        return exceptionType;
    }

    public void setexceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getexceptionMessage() {
        return exceptionMessage;
    }

    public void setexceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
   }
  
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue()
    {
      return false;
    }
  };

  // Default is large
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue()
    {
      return 9999;
    }
  };
  
  private static long totalNewFlowpathCount; // Only used for debugging
  public static int bciTraceLevel;
  private static int entryMethodMaxDepth;
  
  // Count of unhandled exceptions in the current flow path
  public static ThreadLocal<Short> tlUnCaughtExceptionCount;

  //exception points configured by the user are parsed here
  public static void parseExceptionPointsNamingInfo(String[] ExceptionPointsNamingInfo) {
    // The map is emptied before input is checked, so a null or empty array leaves no configured
    // methods.
    exceptionListFields.clear();
    try {

      if ((null == ExceptionPointsNamingInfo) || (ExceptionPointsNamingInfo.length == 0)) {
        return;
      }
      int generateExceptionPct;
      String methodForException;
      for (String currLine : ExceptionPointsNamingInfo) {
        try {
          NDExceptionListFields ndExceptionListField = new NDExceptionListFields();
          // Comment lines and empty lines are skipped; a line with only one "|" field is skipped
          // silently by the length check below.
          if (currLine.startsWith("#") || "".equals(currLine)) {
            continue;
          }
          // Example: "50|com.x.A.m()|2|msg" splits into four fields: pct 50, method "com.x.A.m()",
          // type 2 and message "msg".
          String[] arrGenerateExceptionKeyword = currLine.split("\\|");
          if (arrGenerateExceptionKeyword.length > 1) {
            // A non-numeric percentage throws here; the inner catch drops only this line and the
            // loop continues with the next.
            generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
            ndExceptionListField.setgenerateExceptionPct(generateExceptionPct);
            methodForException = arrGenerateExceptionKeyword[1];
            ndExceptionListField.setmethodForException(methodForException);
            //Adding check if the method contains "." , "(" and ")" then only this should be added in the list
            if((ndExceptionListField.getmethodForException().contains(".") && (ndExceptionListField.getmethodForException().contains("(")) && (ndExceptionListField.getmethodForException().contains(")")))){
              if (arrGenerateExceptionKeyword.length >= 3) {
                int exceptionType = Integer.parseInt(arrGenerateExceptionKeyword[2]);
                ndExceptionListField.setexceptionType(exceptionType);
              }
              if (arrGenerateExceptionKeyword.length >= 4) {
                String exceptionMessage = arrGenerateExceptionKeyword[3];
                ndExceptionListField.setexceptionMessage(exceptionMessage);
              }
              // The entry is stored before the retransform so the map already holds the settings
              // for this method.
              exceptionListFields.put(methodForException, ndExceptionListField);
              retransformClass(methodForException);
              if (bciTraceLevel > 4) { //for adding method name in the list
                NDListener.logBCITrace(Server.TestRunIDValue , "", "", "Method for Exception " + methodForException + " generateExceptionPct: " + generateExceptionPct + " exceptionType: " + NDSys.exceptionType + " exceptionMessage: " + NDSys.exceptionMessage);
              }
            }
            else {
              if (bciTraceLevel > 4) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForException: " + ndExceptionListField.getmethodForException());
              }
              
            }

          }
        } catch (Exception e) {
          if (bciTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception  generated  after parsing the file");
          }
        }
      }
    } catch (Exception e) {
      if (bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception  generated  after changing the reference");
      }
    }
  }
 /**
  * Replaces the map reference rather than clearing it, so code still holding the old map keeps its
  * entries.
  */
 public static void clearAllUserGeneratedExceptions(){
   exceptionListFields = new HashMap<String,NDExceptionListFields>();
 }
  
  /**
   * Builds a query-style string with one "key=value&" pair per array element, e.g. {a:[1,2]} gives
   * "a=1&a=2&", keeping the trailing '&'. Every value must be an Object[], or the cast throws; an
   * empty map gives "".
   */
  public static String processPlayMap(Map map)
  {
    StringBuilder str = new StringBuilder();
    Iterator<Map.Entry<Object, Object>> entries = map.entrySet().iterator();
    while (entries.hasNext()) 
     {
      Map.Entry<Object, Object> entry = entries.next();
      
      Object [] values = (Object[]) entry.getValue();
      for (Object object : values)
      {
        str.append(entry.getKey());
        str.append("=");
        str.append(object);
        str.append("&");
      }
     }
    return str.toString();
  }
  
  /**
   * Returns five comma-separated fields: transaction id, status code, test run id, an exception
   * count and the total exception count.
   */
  public static String getCookieValueForHandledExceptionForPlay()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(trxId.get());
    sb.append(',');
    sb.append(NDFlowpathGenerator.tlStatusCode);
    sb.append(',');
    sb.append(Server.TestRunIDValue);
    sb.append(',');
    // The thread's exception count wins when positive; otherwise "1" is sent when the static
    // injection percentage is positive, and failing that the uncaught-exception count.
    if((NDExceptionStats.tlExceptionCount.get()) > 0){
    sb.append(NDExceptionStats.tlExceptionCount.get());
    }
    else if(generateExceptionPct > 0){
      sb.append("1");
    }
    else {
      sb.append(tlUnCaughtExceptionCount.get());
    }
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString() + " depth: " + tlServiceMethodDepth.get() + " url: " + NDFlowpathGenerator.tlURL);

    return sb.toString();
  }

  public static void handleJmsCallsInIBM( Object destination, long starttime, long starttimeInNano ){
    
     // Nothing is recorded unless validateCondition passes.
     if(!validateCondition()) {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJmsCallsInIBM called. Returning as conditions are failed.");
      return;
    }
    try{
         String backendName = "JMSP_";
         if ( destination != null )
         {
           backendName = backendName + destination.toString();
           
         }
         saveBackendInfoInThreadLocal(starttime , starttimeInNano , backendName,11);
         
         if(getBCITrace()>1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "","in handleJmsCallsInIBM , The destination returned is null"+ destination);
  }
  catch(Exception e){
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleJmsCallsInIBM" ,"Ignoring current HTTP Callout, due to exception coming.",e);
  }
  }
  
  /**
   * Same as the IBM hook, but the backend is saved with type code 12.
   */
  public static void handleJmsCallsInTibco( long starttime, long starttimeInNano, Object destination){
    
     if(!validateCondition()) {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJmsCallsInTibco called. Returning as conditions are failed.");
      return;
    }
    try{
         String backendName = "JMSP_";
         if ( destination != null ) 
         {
           backendName = backendName + destination.toString(); 
         }
         saveBackendInfoInThreadLocal(starttime , starttimeInNano, backendName,12);
         if(getBCITrace()>1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "","in handleJmsCallsInTibco ,The destination returned is null"+ destination);

  }
  catch(Exception e){
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleJmsCallsInTibco" ,"Ignoring current HTTP Callout, due to exception coming.",e);
  }
  }
  
  /**
   * Records nothing when the destination is null; otherwise the backend name comes from the URL
   * and queue name.
   */
  public static void handleActiveJmsCalls( String URL , Object destination, long starttime , long starttimeInNano ){
    
     if(!validateCondition()) {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleActiveJmsCalls called. Returning as conditions are failed.");
      return;
    }
    try{
      if ( destination != null ) 
            {
               String queue_name = destination.toString();
               String backendname = NDBackendManager.generateActiveJmsBackendName(URL, queue_name);
               // This local shadows the static resourceID and stays 0 when URL is null.
               long resourceID = 0;
               if(null!=URL){
                // The per-thread builder is reused, so it is emptied before the escaped URL is
                // written into it.
                StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
                sbb.setLength(0);
                escapeHTML(sbb, URL);
                String escapeURL = sbb.toString();
                resourceID = checkAndProcessResourceURl(escapeURL);
                }
               saveBackendInfoInThreadLocal(starttime , starttimeInNano, resourceID, 12, backendname);
               if(getBCITrace()>2)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleActiveJmsCalls , The destination for the jms callout:"+ destination.toString());
                }

          }
           catch(Exception e){
           NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleActiveJmsCalls", "Ignoring current HTTP Callout, due to exception coming.", e);
          }

  }
  
  /**
   * Returns the tier-call transaction id, or null when validateCondition fails or an exception is
   * caught.
   */
  public static String handleAtgJmsCalls(String topicName , long startTime , long startTimeInNano ){
    
     try{
       
     if(!validateCondition()) {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAtgJmsCalls called. Returning as conditions are failed.");
      return null;
    }   
      // With a null topic nothing is saved, but a transaction id is still returned.
      if ( topicName != null ) 
      {
         saveBackendInfoInThreadLocal(startTime , startTimeInNano, "JMSP_",14 , topicName);
         if(getBCITrace()>2)
         NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "in handleAtgJmsCalls","The topic name for the atg_jms callout:"+ tlTierBackendName.get());
      }
      else if(getBCITrace()>1){
        NDListener.logBCIError(Server.TestRunIDValue, "","","The topic name for the atg jms calls is null"+ topicName);
      }
      String tierCalltrxID = getTierCallTrxId();
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAtgJmsCalls called. tierCalltrxID: " + tierCalltrxID);
        return tierCalltrxID;
  }
  catch(Exception e){
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleAtgJmsCalls" ,"Ignoring current HTTP Callout, due to exception coming.",e);
     return null;
  }
    
  }
  //Message abstraction to store the JMS calls in the ActiveMQ
 public static void initOnServiceEntryMethodForActiveMQ(String destination, Object genericServiceMethodFqmObj) {

    // Returns at once unless Server.InstrumentationBusy is true, leaving depth and thread locals
    // untouched.
    if (!Server.InstrumentationBusy)
      return;
   String nsFlowPathInstanceID = null;
   // Falls back to the destination when no flow-path object is given; nsFlowPathInstanceID then
   // stays null.
   String backendName = destination;
    if (null != genericServiceMethodFqmObj) {
        try
        {
          nsFlowPathInstanceID = genericServiceMethodFqmObj.toString();
          int seqDot = nsFlowPathInstanceID.indexOf('.') + 1; //Index just after the first '.' char
          // Example: "abc.def_123_Queue1" gives seqDot 4, the first '_' after it at 7, so
          // "123_Queue1", then "Queue1" after the next '_'. A missing '_' yields -1 + 1 = 0, so
          // that step keeps the whole string.
          backendName = nsFlowPathInstanceID.substring(nsFlowPathInstanceID.indexOf('_', seqDot) + 1); //Substring starting just after the first '_' following the '.'
          backendName = backendName.substring(backendName.indexOf('_') + 1); //Substring starting just after the next '_'
        }
        catch(Exception ex)
        {
           // If toString or parsing fails, backendName keeps the value reached so far.
           NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForActiveMQ", "genericServiceMethodFqmObj for generating the backend name has been found null" , ex);
        }
      }
    if (bciTraceLevel > 2){ 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " initOnServiceEntryMethodForActiveMQ called The backend name set for the JMS ACTIVE MQ is: " + backendName);
    }
    if(bciTraceLevel > 2){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " initOnServiceEntryMethodForActiveMQ called.  thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId()); 
    }
    //Starting of the tier for the flowpath generation
    if (0 == tlServiceMethodDepth.get()) { // Means starting of a new flow path
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");
      //A new flow path starts here, so old thread locals are reset
      resetAllThreadLocals();
      // The thread locals are reset before the inbound name is set, so the name set next goes with
      // the new flow path.
      resetSpecialLocals();
      tlInBoundBackendName.set("JMSC_" + backendName);
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the active MQ calls at consumer end after adding prefix" + tlInBoundBackendName.get());
      }
      checkFPGenMode(destination , null);
      generateNewFlowpath(nsFlowPathInstanceID, null, null, null, null);
    } else { // means we are already in a flow path
      // Age is the current time shifted by cavEpochDiffTime minus the flow path's start stamp;
      // e.g. stamp 1000000 and shifted now 1400000 give 400000 ms.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get(); // get current age
      //start of a new flowpath means that previous records needs to be reset
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) { // If current flow path is aged, we terminate it and start a new one
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age (" +
                                                   fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = " + trxId.get());
        // The old flow path is terminated before the new one is generated, so its records are
        // closed first.
        terminateFlowPath();
        resetSpecialLocals();
        // In the aged case the name goes into tlTierBackendName rather than tlInBoundBackendName.
        tlTierBackendName.set("JMSC_" + backendName);
        if(bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the active MQ calls at consumer end after adding prefix" + tlTierBackendName.get());
        }
        checkFPGenMode(null, null);
        generateNewFlowpath(nsFlowPathInstanceID, null, null, null, null);
      } else { // means new service method from same old flow path
        if (bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" +tlLogCompleteFlowPath.get());
        }
        // A nested entry in the same flow path only raises the depth by one; no new flow path is
        // generated.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if (bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + tlServiceMethodDepth.get()+ ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + tlServiceMethodDepth.get());
      }
    }
}
 //Message abstraction to store the JMS calls in the IBM Mq
 public static void initOnServiceEntryMethodForIBMMQ(String nsFlowpathInstanceID, Object destination) {

    // Returns at once unless Server.InstrumentationBusy is true.
    if (!Server.InstrumentationBusy)
      return;
   
  String backendName = "";
  try
  {
    if(null != destination)
      backendName = destination.toString();
    if(null != nsFlowpathInstanceID)
    {
      int seqDot = nsFlowpathInstanceID.indexOf('.') + 1; //Index just after the first '.' char
      backendName = nsFlowpathInstanceID.substring(nsFlowpathInstanceID.indexOf('_', seqDot) + 1); //Substring starting just after the first '_' following the '.'
      backendName = backendName.substring(backendName.indexOf('_') + 1); //Substring starting just after the next '_'
    }
  }
  catch(Exception e)
  {
    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property ." , e);
  }
  if(bciTraceLevel > 2)
   NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID );  
   
     if(bciTraceLevel > 2)
     NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "  called The backend name set for the JMS IBM MQ is: " + backendName);

   if(bciTraceLevel > 2){
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + 
                                                                                        ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth +  " threadID= " + Thread.currentThread().getId());  
   }
  
  
     if (0 == tlServiceMethodDepth.get()) { // Means starting of a new flow path
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");
      resetAllThreadLocals();
      resetSpecialLocals();
      tlInBoundBackendName.set("JMSC_" + backendName);
      if (bciTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + tlInBoundBackendName.get());
      String URL = "";
      try 
      {
      int startIdx = tlInBoundBackendName.get().indexOf(":");
      URL = tlInBoundBackendName.get().substring(startIdx + 3); 
     } catch (Exception ex) 
     {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnGenericEntryMethodForIBMMQ", "URL for generating the backend name has not been set properly" , ex);
     }
      // Unlike the ActiveMQ hook, the parsed URL rather than the destination is passed to
      // checkFPGenMode.
      checkFPGenMode(URL, null);
      generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
    } else { // means we are already in a flow path
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get(); // get current age
      // Uses the same age rule as the ActiveMQ hook: only a nonzero stamp older than
      // fpMaxAllowedAgeInMS ends the flow path.
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) { // If current flow path is aged, we terminate it and start a new one
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age (" +
                                                   fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = " + trxId.get());
        terminateFlowPath();
        resetSpecialLocals();
        tlTierBackendName.set("JMSC_" + backendName);
        if(bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + tlTierBackendName.get());
        }
        String URL = "";
        try 
        {
          // Parses the tier name set just above with the same ":" rule, since tlInBoundBackendName
          // is not set in this branch.
          int startIdx = tlTierBackendName.get().indexOf(":");
          URL = tlTierBackendName.get().substring(startIdx + 3); 
        } 
        catch 
               (Exception ex) 
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnGenericEntryMethodForIBMMQ", "URL for generating the backend name has not been set properly" , ex);
        }
        checkFPGenMode(URL, null);
        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      } else { // means new service method from same old flow path
        if (bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" +tlLogCompleteFlowPath.get());
        // Same-flow-path entry: only the depth is raised.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if (bciTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + tlServiceMethodDepth.get()+ ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + tlServiceMethodDepth.get());
      }
    }
 }
}
