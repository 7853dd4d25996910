package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.commons.agent.impl.ConnectionInfo;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.sun.management.GarbageCollectionNotificationInfo;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

public class NDSysEx 
{ 
  
  public static boolean enableMergeThreadCallouts = false;
  public static boolean isAutoDetectionOfThreadEnable = true;

  public static void setTransactionContextInResponse(Object serverWebExchange)
  
  {
       try {
           Method getResponse  = serverWebExchange.getClass().getDeclaredMethod("getResponse");
           getResponse.setAccessible(true);
           Object obj  = getResponse.invoke(serverWebExchange);
           if(NDSys.getBCITrace() > 2)
             NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
           // The field is looked up on the direct superclass of the response's runtime class only;
           // any other class layout throws NoSuchFieldException, which is logged and leaves the
           // response unchanged.
           Field field = obj.getClass().getSuperclass().getDeclaredField("cavTransactionContext");
           field.setAccessible(true);
           if(NDSys.getBCITrace() > 2)
             NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse | Setting transaction context.");
           Object transxContext =  (Object)field.get(obj);
           // An existing context on the response is kept; only an empty field is filled from the
           // current thread's context, so the first context written wins.
           if(null != transxContext) {
               if(NDSys.getBCITrace() > 3)
                 NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse | Setting Old Context Current transaction context." + transxContext  +   "   Threadlocal context:  "+NDTransactionManager.getContext());
           }
           else {
                if(NDSys.getBCITrace() > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse |Setting New Context , Current transaction context." + transxContext  +   "    Threadlocal context:    "+NDTransactionManager.getContext());
                field.set(obj, NDTransactionManager.getContext());   
                Object object = (Object)field.get(obj);
                // If the thread-local context is null, object is null and toString throws; the
                // catch below logs it even though the field was already set.
                if(NDSys.getBCITrace() > 2)
                  NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setTransactionContextInResponse |After setting response object from thread local, Current transaction context." + object.toString()  +   "    Threadlocal context:    "+NDTransactionManager.getContext());
           }
       } catch (Exception e) {
           if (NDSys.getEnableBCIErrorlog() > 1)
               NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setAbstractResponse", "Error in setting transaction context." + e);
        }
    }

  public static  boolean isSpecialEntryPointEnabled(String  class_name) {
       if(NDSys.getBCITrace() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | isSpecialEntryPointEnabled | " + class_name + "  " +  NDEntryPointsProcessor.specialNDEntryPoints.contains(class_name) );
       // The result is only whether the name is in specialNDEntryPoints; a null name depends on
       // how that set handles null.
       if(NDEntryPointsProcessor.specialNDEntryPoints.contains(class_name))
          return true;
    
      else
          return false;
  }
  
    /**
     * Holds the parent flowpath and backend details of an async call; the defaults are 0, "" or
     * null until the setters fill them.
     */
    public static class AsyncDataBean implements Comparable<AsyncDataBean> {
    long startTimeInNano = 0;
    long parentSeqNumber = 0;
    int parentBackendId = 0;
    String backendName = "";
    String parentTrnxId = null;
    int backendType = 0;
    long relativeStartTime = 0;
    long startTime = 0;
    long backendSubType = 0;
    long resourceID = 0;
    boolean isFailed = false;
    
    String rootTranxFPId = null;
    String mainTranxFPId = null;
    String parentFPSeqNum = "";
    boolean isParentLogCompleteFlowPath = false;
    long parentFPStartTime = 0;
    
    public long getParentFPStartTime() {
        return parentFPStartTime;
    }

    public void setParentFPStartTime(long parentFPStartTime) {
        this.parentFPStartTime = parentFPStartTime;
    }
        
    public boolean isParentLogCompleteFlowPath() {
        return isParentLogCompleteFlowPath;
    }

    public void setParentLogCompleteFlowPath(boolean isParentLogCompleteFlowPath) {
        this.isParentLogCompleteFlowPath = isParentLogCompleteFlowPath;
    }
    
        public String getParentFPSeqNum() {
        return parentFPSeqNum;
    }

    public void setParentFPSeqNum(String parentFPSeqNum) {
        this.parentFPSeqNum = parentFPSeqNum;
    }

    
    public String getMainFPId() {
        return mainTranxFPId;
    }

    public void setMainFPId(String mainFPId) {
        this.mainTranxFPId = mainFPId;
    }

    public String getRootFPId() {
        return rootTranxFPId;
    }

    public void setRootFPId(String rootFPId) {
        this.rootTranxFPId = rootFPId;
    }

        
        
    public long getStartTimeInNano() {
            return startTimeInNano;
    }

    public void setStartTimeInNano(long startTimeInNano) {
            this.startTimeInNano = startTimeInNano;
    }

    public long getParentSeqNumber() {
            return parentSeqNumber;
    }

    public void setParentSeqNumber(long parentSeqNumber) {
            this.parentSeqNumber = parentSeqNumber;
    }

    public int getParentBackendId() {
            return parentBackendId;
    }

    public void setParentBackendId(int parentBackendId) {
            this.parentBackendId = parentBackendId;
    }

    public String getBackendName() {
            return backendName;
    }

    public void setBackendName(String backendName) {
            this.backendName = backendName;
    }

    public String getParentTrnxId() {
            return parentTrnxId;
    }

    public void setParentTrnxId(String parentTrnxId) {
            this.parentTrnxId  = parentTrnxId;
    }

    public int getBackendType() {
            return backendType;
    }

    public void setBackendType(int backendType) {
            this.backendType = backendType;
    }

    public long getRelativeStartTime() {
            return relativeStartTime;
    }

    public void setRelativeStartTime(long relativeStartTime) {
            this.relativeStartTime = relativeStartTime;
    }

    public long getStartTime() {
            return startTime;
    }

    public void setStartTime(long startTime) {
            this.startTime = startTime;
    }

    public long getBackendSubType() {
            return backendSubType;
    }

    public void setBackendSubType(long backendSubType) {
            this.backendSubType = backendSubType;
    }

    public long getResourceID() {
            return resourceID;
    }

    public void setResourceID(long resourceID) {
            this.resourceID = resourceID;
    }

    public boolean isFailed() {
            return isFailed;
    }

    public void setFailed(boolean isFailed) {
            this.isFailed = isFailed;
    }

    @Override
    public String toString() {
            return "AsyncDataBean [startTimeInNano=" + startTimeInNano + ", parentSeqNumber=" + parentSeqNumber
                            + ", parentBackendId=" + parentBackendId + ", parentTrnxId=" + parentTrnxId + ", backendType="
                            + backendType + ", backendName=" + backendName + ", relativeStartTime=" + relativeStartTime
                            + ", startTime=" + startTime + ", backendSubType=" + backendSubType + ", resourceID=" + resourceID
                            + "]";
    }

    /**
     * Orders beans by startTime only, so two beans with equal start times compare as 0 even when
     * other fields differ.
     */
    @Override
    public int compareTo(AsyncDataBean asyncDataBean) 
    {
      if (startTime > asyncDataBean.startTime) 
      {
        return 1;
      } else if (startTime < asyncDataBean.startTime) 
      {
        return -1;
      }
    
      return 0;
    }
  }

  /**
   * Advances the flowpath sequence number and records it as the tier-callout number, but only when
   * backend monitoring is on, the conditions pass and startTime is nonzero.
   */
  public static void handleAdvanceCustomCallout(long startTime) 
  {
    if(!NDBackendManager.isBackendMonitorEnabled())
       return;
        
    if (!NDSys.validateCondition()) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleAdvanceCustomCallout called. Returning as conditions are failed.");
      }
      return;
    }
    
    // A startTime of 0 marks an exit record seen a second time; returning here keeps the sequence
    // number from advancing twice.
    if (startTime == 0) 
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleAdvanceCustomCallout called. Returning as startTime is found 0. It means exit record is called twice."+ " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() +", currentTestRun= "+ NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }
    
    // The increment must come before the tier-callout number is set, since that number copies the
    // new sequence value.
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()+1);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum()); 
   
  }
    
    /**
     * Returns false both for a method that is not configured and on any lookup error.
     */
    public static boolean checkCaptureReturnType(String fqm) {
            try{
                    NDEntryPointsProcessor.AdvCustomCalloutMapProperties p = NDClassTypeConfig.advCustomCalloutMap.get(fqm);
                    if(null == p)
                            return false;
                    return p.isReturnType();
            }catch(Exception e){
                    if (NDSys.getEnableBCIErrorlog() > 1)
                            NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "checkCaptureReturnType", "Exception in checking return type."+e);
                    return false; 
            }
    }
    public static void updateAdvCustomCalloutBackendName(String fqm, long startTime, long startTimeInNano,String argumentValue, String retValue) {
          try{
                  String backendName = "advCustomCallout"; // Set default name if not found
                  // If the method is not configured, p is null and the first getBackendName() call
                  // throws; the catch only logs, so no backend info is saved.
                  NDEntryPointsProcessor.AdvCustomCalloutMapProperties p = NDClassTypeConfig.advCustomCalloutMap.get(fqm);
                  //if both value is empty
                  if(retValue == null && argumentValue == null){
                          backendName = p.getBackendName();
                  }else if(retValue != null && argumentValue != null){
                          //if both value is present
                          backendName = p.getBackendName() + "_" + argumentValue + "_" + retValue;
                  }else if(retValue != null){
                          backendName = p.getBackendName() + "_" + retValue;
                  }else if(argumentValue != null){
                          backendName = p.getBackendName() + "_" + argumentValue;
                  }else if(null != p.getBackendName()){
                          backendName = p.getBackendName();
                  }   
                  // spaces are not allowed in backend names
                  if(backendName.contains(" "))
                  {
                    backendName=backendName.replaceAll(" ","-");
                  }
                  NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 8);
          }catch(Exception e){
                  if (NDSys.getEnableBCIErrorlog() > 1)
                          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "updateAdvCustomCalloutBackendName", "Exception in updating backendName."+e);
          	}
          }
  

    public static boolean checkCaptureArgument(String fqname) {
          try{
                  if(!NDClassTypeConfig.advCustomCalloutMap.containsKey(fqname))
                          return false;
                  return NDClassTypeConfig.advCustomCalloutMap.get(fqname).isArgumentIndex();
          }catch(Exception e){
                  if (NDSys.getEnableBCIErrorlog() > 1)
                          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "checkCaptureArgument", "Exception in check capture argument"+e);
                   return false;
          }
    }

          
          
    /**
     * A value type of 0 returns the argument's toString(); any other type returns the simple class
     * name, for example "java.util.ArrayList" gives "ArrayList". A null argument or an
     * unconfigured method throws and yields null.
     */
    public static String captureValueForMethod(Object argument, String fqm){
          try{
                  NDEntryPointsProcessor.AdvCustomCalloutMapProperties p = NDClassTypeConfig.advCustomCalloutMap.get(fqm);
                  if(p.getValue_Type() == 0){
                          return argument.toString();
                  }
                  String fqc = argument.getClass().getName();
                  String className = fqc.substring(fqc.lastIndexOf(".")+1, fqc.length());
                  return className;
          }catch(Exception e){
                  if (NDSys.getEnableBCIErrorlog() > 1)
                          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "captureValueForMethod", "Exception in checking toStringCaptureArg"+e);
                   return null;
          }
  }

  /**
   * Takes the text after ')' in a method descriptor: an object return type such as
   * "()Ljava/lang/String;" gives 25, and a primitive or void type gives 0. A string with no ')' is
   * read from index 0.
   */
  public static int returnOpertionType(String fqname){
      try{
              // object return types in the descriptor start with 'L'
              String rt = fqname.substring(fqname.indexOf(")")+1, fqname.length());
              if(!rt.startsWith("L")){
                      return 0;
              }else{
                      return 25;
              }
      }catch(Exception e){
              if (NDSys.getEnableBCIErrorlog() > 1)
                      NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "returnOpertionType", "Exception in checking returnOpertionType"+e);
              return 0;
      }

  }
    
    public static void setEnableMergeThreadsCallout(String strKeywordValue){
           try{
                  // Only exactly 1 enables; any other number disables, and unparsable text leaves
                  // the previous value.
                  enableMergeThreadCallouts = Integer.parseInt(strKeywordValue) == 1;
           }catch(Exception e){
                  NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setEnableMergeThreadsCallout", "Exception in parsing enable Merge thread callout keyeord"+e);
           }
    }
    
     /**
      * Advances the sequence number before the backend name is built, so a failure while building
      * the name still leaves the sequence advanced.
      */
     public static void handleHttpBackendCallForLdap(long startTime, long startTimeInNano, String host, int port, String methodName){
            try{
                    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()+1);
                    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
                    String backendname = NDBackendManager.generateLdapBackendName(host, port, methodName);
                    NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 24);
            }catch(Exception ex){
                    NDListener.logBCIError(Server.TestRunIDValue,"NDSys", "handleHttpBackendCallForLdap","Ignoring current HTTP Callout, due to exception coming.", ex);
            }
    }
    
    /**
     * Every connection gets the same tier, server and app attributes from the current settings; a
     * new settings attribute must be added here too, or new connections will not carry it.
     */
    public static void setConnectionUrlAttribute(ConnectionInfo conInfo)
    {
        //add the TierAttributes,Tier,Application and Server Name in the conInfo,so when new connect call will come it will pass the URL
        //if any new attribute came in setting,add the change here also.
        try {
              String tierAtrributes = "tierAttributes=" + NDSettings.ndBCISettings.getTierAttributes();
              conInfo.addURLQueryParam(tierAtrributes);   
              conInfo.setTier(NDSettings.ndBCISettings.getTierName());
              conInfo.setServerName(NDSettings.ndBCISettings.getAppServerName());
              conInfo.setAgentName("nd");
              conInfo.setEndpointPrefix(NDSettings.ndBCISettings.getEndpointPrefix());
              
                // The application name is put through Encoding.replaceSpecialCharWithHyphen before
                // it is set; the other values are passed as they are.
                String appName = Encoding.replaceSpecialCharWithHyphen(NDSettings.ndBCISettings.getApplicationName());    
                conInfo.setAppName(appName);
        } catch(Exception ex){
                 NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setConnectionUrlAttribute","Exception in set connection attribute",ex);
        }
    }

        //find appName
    private static String getApplicationName(String applicationName) {
      try{
              if(!applicationName.equals("NA"))
                      return applicationName;

              //get Name of the application form using system property.
              //NOTE: - keyword must be key of system variable or system property
              String appName = System.getProperty("nd.applicationName");

              //if user not provide appName in system property then find appName into System Env
              if (appName == null) {             
              appName = System.getenv("ND_APPLICATION_NAME");
              }

              //if user not provied appName into property, env store default appName
               if (appName == null) {           
                       return "Default";         
               } 
               if(NDSys.getBCITrace() > 2)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | appName  | " + "Application name : "+ appName);
 
            return appName;
      } catch(Exception e){
              NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "appName", "Exception in finding appName", e);
      }
      return "Default";
  }
    
    public static void cavTransactionContextSetWrapper(Object httpServerExchangeObject,Object httpHandlerObject)
    {
           try {
                // The handler or runnable is retransformed only when the exchange already carries
                // a context; otherwise context handling is disabled.
                boolean isCavTransactionContextSet =  isCavTransactionContextSet(httpServerExchangeObject);
                if(isCavTransactionContextSet){
                  retranformHttpHandlerOrRunnable(httpHandlerObject);
                } 
                else {
                   transactionContextDisabled();
                }
            }
       
            catch(Exception e) {
              NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "cavTransactionContextSetWrapper", "Exception in cavTransactionContextSetWrapper", e);
            }
    }
    
    static class NotificationListener implements javax.management.NotificationListener 
    {

       private static NotificationListener notificationListenerinstance = null;

       /**
        * Lazy singleton without synchronization; the same instance must reach both add and remove
        * for removal to match the registered listener.
        */
       public static NotificationListener notificationListener()
        {
          if(notificationListenerinstance == null)
          {
            notificationListenerinstance = new NotificationListener();
          }
          return notificationListenerinstance;
        } 
        
        @Override
        public void handleNotification(Notification notification, Object handback)
        {
            try {
                if (notification.getType()
                        .equals(com.sun.management.GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                    GarbageCollectionNotificationInfo info
                            = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());

                    long duration = info.getGcInfo().getDuration();
                    String gctype = info.getGcAction();
                    if (NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | handleNotification | gctype " + gctype + " duration " + duration + " NDAutoSensorUsingStackTrace.alltrancThreadsMap Size " + NDAutoSensorUsingStackTrace.alltrancThreadsMap.size());
                    // Only major collections are recorded; each one overwrites the total GC time
                    // with this single collection's duration rather than adding to it.
                    if (gctype.equalsIgnoreCase("end of major GC")) {

                        Set<Map.Entry<Thread, NDTransactionThreadDetails>> entries = NDAutoSensorUsingStackTrace.alltrancThreadsMap.entrySet();

                        for (Map.Entry<Thread, NDTransactionThreadDetails> mapping : entries) {
                            // Each context is changed only while holding its own lock, and the
                            // unlock in finally releases it even when a setter throws, so the lock
                            // is never left held.
                            mapping.getValue().getNdTransactionContext().getLock().lock();
                            try {
                                mapping.getValue().getNdTransactionContext().setGcOccured(true);
                                mapping.getValue().getNdTransactionContext().setTotalGCInvokeTime(duration);
                             } catch (Exception e) {
                                NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleNotification", "Exception in taking lock on  handleNotification", e);

                            } finally {
                                mapping.getValue().getNdTransactionContext().getLock().unlock();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "handleNotification", "Exception in handleNotification", e);
            }

        }
    }
    
    public static void setEnableGcNotification(String value)
    {
        try 
        {
            // The value is split on the literal "%20"; for example "1%201000" enables
            // notifications with a threshold of 1000. With one part, the threshold is left
            // unchanged. A non-numeric part throws and is only logged, and the first part is
            // parsed before the threshold, so a bad first part leaves the threshold unchanged.
            String[] keywordValue = value.split("%20");
            int parseInt = Integer.parseInt(keywordValue[0]);
            if(keywordValue.length >1 )
            setAlltrancThreadsMapThresholdValue(Integer.parseInt(keywordValue[1]));
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDSysEx | setEnableGcNotification | value    "+value);
            javax.management.NotificationListener notificationListener = NotificationListener.notificationListener();
            // A value above zero while already registered is a no-op, so repeated settings never
            // add a second listener to the same beans.
            if(isGcMonitoringEnable() && parseInt>0)
                return;   // already registered for GC notifications, no need to register again
            else if(isGcMonitoringEnable() && parseInt<1)
            {
              removeNotificationListener(notificationListener);
              setGcMonitoringEnable(false);
            }
            else if(isGcMonitoringEnable() || (parseInt>=1))
            {
              for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) 
              {
                NotificationEmitter emitter = (NotificationEmitter) gcBean;
                emitter.addNotificationListener(notificationListener, null, null);
                // Set inside the loop, so the flag stays false when the JVM reports no GC beans.
                setGcMonitoringEnable(true);
              }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) {
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setEnableGcNotification", "Exception in setEnableGcNotification ", e);
            }
        }
    }

    private static void removeNotificationListener(javax.management.NotificationListener notificationListener) 
    {
        try 
        {
            for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) 
            {
                NotificationEmitter emitter = (NotificationEmitter) gcBean;
                // Removal is tried on every GC bean; an exception stops the loop, so the beans
                // after it keep the listener.
                emitter.removeNotificationListener(notificationListener, null,null);
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) 
            {
                NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "removeNotificationListener", "Exception in removeNotificationListener ", e);
            }
        }
    }
    
    public static void setEnableAutoDetectionOfThread(String value) {
      try {
          // Only exactly 1 enables; any other number disables, and unparsable text leaves the
          // previous value.
          isAutoDetectionOfThreadEnable = Integer.parseInt(value) == 1;
      } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setEnableAutoDetectionOfThread", "Exception in setEnableAutoDetectionOfThread ", e);
      }
  }
  public static boolean checkResetTrxidForRun() {
    try {
        long id = Thread.currentThread().getId();
        boolean result = checkTrxid(id);
        if (result == true) {
            ThreadCallOutHandler.dumpExitMethod();
        }
        ThreadCallOutHandler.restoreTransactionContext(id);
        return result;
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForRun", "Exception in checkResetTrxidForRun ", e);
        }
        return true;
    }

  }
  public static void checkResetTrxidForRun(Throwable throwable) throws Throwable 
  {
      try 
      {
          NDExceptionStats.dumpExceptionRecord(throwable);
          checkResetTrxidForRun();

      } catch (Exception e) 
      {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "checkResetTrxidForRun", "Exception in checkResetTrxidForRun ", e);
      }
      throw throwable;
 }
  public static boolean checkResetTrxid(ForkJoinTask runnable) {
    try {
        // The task's hash code is the key here, while the Runnable variant keys by thread id; each
        // must match whatever key the context was saved under, and unequal tasks can share a hash
        // code.
        int id = runnable.hashCode();
        boolean result = checkTrxid(id);
        if (result == true) {
            ThreadCallOutHandler.dumpExitMethod();
        }
        ThreadCallOutHandler.restoreTransactionContext(id);
        return result;
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxid", "Exception in checkResetTrxid ", e);
        }
        return true;
    }

  }
}
