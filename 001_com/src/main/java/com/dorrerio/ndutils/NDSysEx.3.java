package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class NDSysEx
{
  private static int threadCalloutDepth = 0;
  
  // maps hash code of an async result/future to the data of its callout
  public static ConcurrentHashMap<Integer, AsyncDataBean> asynDataMap = new ConcurrentHashMap<>(NDSysEx.maxAsyncDetailMapSize);

  public static boolean checkThresholdToDumpCallout(double duration)
  {
    // The value 3000 is used when neither the BT object nor the default threshold is present. Any
    // exception also returns false, which suppresses the dump.
    int slowThresold = 3000;

    try
    {
      if(null != (NDTransactionManager.getContext().getBTObj()))
      {
        slowThresold = NDTransactionManager.getContext().getBTObj().getThresholds().getSlowThresholds();
      }
      else if(null != (NDBTConfigModel.default_threshold))
      { 
        slowThresold = NDBTConfigModel.default_threshold.getThresholds().getSlowThresholds();
      }

      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","checkThresholdToDumpCallout Threshold is  : " + slowThresold + " Current duration : " + duration);  

      // A duration equal to the threshold counts as slow.
      if(duration < slowThresold)
        return false;
      else
        return true;
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkThresholdToDumpCallout", "Exception occured while checking threshold to dump async child callout", e); 
    }
    return false;
  }

  public static void setThreadCalloutThresholdDDepth(String depth)
  {
    try
    {
     // Input that is not a valid number is ignored, and the previous depth is kept.
     threadCalloutDepth  = Integer.parseInt(depth);
    }
    catch(Exception e)
    {
    }
  }

  public static int getThreadCalloutThresholdDepth()
  {
   return threadCalloutDepth;
  }

  public static void handleExceptionInAsyncCallouts(Throwable throwableObj) throws Throwable
  {
    try
    {
      if(null == throwableObj)
      {
        if(NDSys.bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Returning as Throwable object is found null");

        return;
      }
      else if(NDSys.getEnableBCIErrorlog() > 1)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleExceptionInAsyncCallouts", "Exception in Async Callout is : " + throwableObj.getLocalizedMessage() + " "  + Arrays.toString(throwableObj.getStackTrace()));
      }
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleExceptionInAsyncCallouts", "Exception handling exception object in callout", e);
    
    }
    finally
    {
      // Rethrows the original throwable after logging, so the caller always sees the async failure
      // unchanged. When it is null, the throw in finally raises a NullPointerException instead of
      // returning quietly.
      throw throwableObj;
    }
  }
  
  public static AsyncDataBean newAsyncDataBeanInstance(int backendId, long relativeStartTime, long backendSubType)
  {
    AsyncDataBean asyncDataBean = new AsyncDataBean();
    asyncDataBean.setStartTimeInNano(NDTransactionManager.getContext().getTierStartTimeInNano()); // setting start time in ns for completiontime calculation.
    String seq; 
    // With status -3 the current thread's own sequence is used as the parent sequence; otherwise
    // the sequence prefix is used.
    if(NDTransactionManager.getContext().getStatusCode() == -3) 
      seq = NDTransactionManager.getContext().getCurrThreadSeq();
    else
      seq = NDTransactionManager.getContext().getSeqPfx();
    
    asyncDataBean.setParentFPSeqNum(seq); //getting flowpath sequence number  value.
    asyncDataBean.setParentSeqNumber(NDTransactionManager.getContext().getSeqNumberForTierCallOut());
    asyncDataBean.setParentBackendId(backendId);
    asyncDataBean.setParentTrnxId(NDTransactionManager.getContext().getTrxId());
    asyncDataBean.setBackendType(NDTransactionManager.getContext().getTierBackendType());
    asyncDataBean.setBackendName(NDTransactionManager.getContext().getTierBackendName());
    asyncDataBean.setRelativeStartTime(relativeStartTime);
    asyncDataBean.setStartTime(NDTransactionManager.getContext().getTierStartTime());
    asyncDataBean.setBackendSubType(backendSubType);
    asyncDataBean.setResourceID(NDTransactionManager.getContext().getTierBackendURL());
    
    // The root flowpath ID is set only when the context has a non-empty one.
    if(!NDTransactionManager.getContext().getFirstTierFPIDSys().equals(""))
      asyncDataBean.setRootFPId(NDTransactionManager.getContext().getFirstTierFPIDSys());
    
    // If there is no main flowpath transaction ID, the current transaction ID becomes the main
    // one.
    if(!(NDTransactionManager.getContext().getMainFPTranxID().equals("")))
      asyncDataBean.setMainFPId(NDTransactionManager.getContext().getMainFPTranxID());
    else
      asyncDataBean.setMainFPId(NDTransactionManager.getContext().getTrxId());
    
    asyncDataBean.setParentLogCompleteFlowPath(NDTransactionManager.getContext().isLogCompleteFlowPath());
    asyncDataBean.setParentFPStartTime(NDTransactionManager.getContext().getFlowPathTimeStampInMS()); // start time of flowpath
    
    return asyncDataBean;
  }
  

  // Maps the given hash code to a new AsyncDataBean; returns false if it was already mapped.
  public static boolean updateAsyncMap(int hashCode, int backendId, long relativeStartTime, long backendSubType)
  {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code of Future : " + hashCode);

    try
    {
      AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
      
      //if async data bean instance is found in map, then simply return. This case comes when user used same future instance in multiple Async Stage. 
      if(null != asyncDataBean)
           return false;
      
      // Double-checked insert: the lock-free get above handles the common already-mapped case, and
      // this second get under the lock stops two threads from both creating a bean for the same
      // hash code.
      synchronized (asynDataMap)
      {
          asyncDataBean = asynDataMap.get(hashCode);
          if(null != asyncDataBean)
             return false;
          
        // creating new instance of AsyncDataBean which will contain all required data to dump our async CallOut exit data in log file.
        asyncDataBean = newAsyncDataBeanInstance(backendId, relativeStartTime, backendSubType);
        // checking timestamps of future map instances and clearing them accordingly
        checkAndRemoveAsyncDataBean();
        // adding asyn data bean instance into map
        asynDataMap.put(hashCode, asyncDataBean);
        
         if(NDSys.bciTraceLevel > 4)
         NDListener.logBCITrace(Server.TestRunIDValue, "","","AsyncDataBean content : " + asynDataMap.get(hashCode).toString());
      }
      return true;
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "updateAsyncMap",
            "Exception occured while updating Async Data map ", e);
      }
    }
    return false;
  }
  

  /**
   * Reads the public backendName field by reflection. If the field is missing or fails to read,
   * the name falls back to "REDIS".
   */
  public static String getRedisBackendName(Object connobj){
    String backendName = "REDIS";
    try
    { 

      java.lang.reflect.Field field = connobj.getClass().getField("backendName");
      field.setAccessible(true);
      backendName = (String) field.get(connobj);
    }
    catch(Exception e)
    { 
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getBackendName", "Error in getting backend name field from class " , e);
    } 
    return backendName;
  }

  /**
   * Host and port are read by reflection; if that fails, the name is still built from the empty
   * host and port -1.
   */
  public static void generateRedisAsyncBackendName(Object connobj, Object redisUri){
    String host = "";
    int port = -1;

    try{ 
      Method getHost = redisUri.getClass().getMethod("getHost");
      host = (String) getHost.invoke(redisUri);

      Method getPort = redisUri.getClass().getMethod("getPort");
      port = (Integer) getPort.invoke(redisUri);

      if(NDSys.bciTraceLevel > 2) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","Host is : "+host +" Port is : "+port + " Class name of conn obj : "+connobj.getClass().getName());
      }
    } catch(Exception e){ 
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "generateRedisAsyncBackendName", "Error in  getting Host and Port", e);
    } 
    try
    {
      // The empty-string concatenation turns any value returned into a String, including the text
      // "null".
      String backendName = ""+NDBackendManager.generateRedisBackendName(host, port);
      if(NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","At generateRedisAsyncBackendName, Backend name : " + backendName + " ,Conn obj is : "+connobj.getClass().getName());

      java.lang.reflect.Field field = connobj.getClass().getField("backendName");
      field.setAccessible(true);
      field.set(connobj, backendName);
    }
    catch(Exception e)
    {   
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "generateRedisAsyncBackendName", "Error in  setting backend name field in class " , e);

    }
  }

  public static void handleRedisAsyncBackendCallAtDispatch(String cmdName, String backEndName)
  {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","At dispatch entry, command : " + cmdName + ", BackendName : " + backEndName);

    try
    {
      if(backEndName == null)
      {
        // A missing name falls back to "REDIS", although the logged message says NA.
        backEndName = "REDIS";
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleRedisAsyncBackendCallAtDispatch", "Backend Name was null,hence set to NA");
      }

      if(!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      // The depth is incremented before filtering checks, so every dispatch entry raises it; the
      // matching decrement happens in processRedisStart through handleDepthAtDBCallExit.
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      // if depth after increment is not 1 then return. We will fetch DB query only at depth 1.
      if(dbCallDepth != 1)
        return;

      // Commands in the prepared-query filter list end here, after the depth has already been
      // raised.
      if(NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(cmdName))
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Pepared Redis query filtered. Query/Method Name = " + cmdName);
        return;
      }

      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" +NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue +" Local TR="+ NDTransactionManager.getContext().getTestRunNumber());


      // This default ID stays in use when the command name is null.
      long sqlID = 1; 
      if(null != cmdName)
      {
        StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
        // The thread's shared StringBuilder is reused, so it is emptied first to drop text left by
        // earlier records.
        sb.setLength(0);
        Encoding.escapeHTML(sb, cmdName.toUpperCase());  
        String escapeNoSql = sb.toString();
        sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);
      }


      handleRedisCallOutCase(startTime, startTimeInNano, sqlID, backEndName); 
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleRedisAsyncBackendCallAtDispatch", "Error in handleRedisAsyncBackendCallAtDispatch." , e);
    }

  }
  
  
  private static void handleRedisCallOutCase(long startTime, long startTimeInNano, long sqlId, String backendName)
  {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","handleRedisCallOutCase called." );
      
      try
      {
      // saving Thread Local for Callouts. As we are not dumping our exit record here so will be saving thread local for Exit Dump
      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 16, sqlId);

      // increment and get thread local sequence number
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDSys.IncreamentAndGetThreadLocalSeqNumber());

      if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","handleRedisCallOutCase called save threadlocal having value" + NDTransactionManager.getContext().getTierBackendName());
      }
      catch(Exception e)
      {
         if(NDSys.getEnableBCIErrorlog() > 0 )
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleRedisCallOutCase", "Exception occurred while handling  callout case." , e);
      }
  }

public static void processMongoAsyncStart(Object callback ,String fqm){
 // The callback is not checked for null here, unlike the Kafka variant.
 processRedisStart(callback.hashCode(),fqm);
}

public static void processKafkaSendAsyncStart(Object callback ,String fqm){
	    try {
	    	// With no callback there will be no completion event to close the call, so the backend
	    	// call is finished at once.
	    	if (callback != null) {
	    	processRedisStart(callback.hashCode(),fqm);
	    	if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
	            NDListener.logBCITrace(Server.TestRunIDValue, "","","|NDSysEx|processKafkaSendAsyncStart|-- hashcode is "+ callback.hashCode() + "class name is "+callback.getClass().getName());
	  } else { 
		    // no callback: finish the backend call right away
		    NDSys.exitOnBackendCall();
		    NDSys.handleHTTPBackendCallMonitor();
		   }
	    }catch(Exception e){
	      if(NDSys.getEnableBCIErrorlog() > 0 )
		    NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processKafkaSendAsyncStart", "Error in processRedisStart", e);
	    }
	}

public static void processAsyncStart(Object obj ,String fqm){
  // Stays -1 when the result field holds null; processRedisComplete later ignores -1, so such a
  // call never gets an end record.
  int hashCode = -1;
  try{
    // Only a field declared directly on the object's own class is found; getDeclaredField does not
    // look in superclasses.
    java.lang.reflect.Field f = obj.getClass().getDeclaredField("result");
    f.setAccessible(true);
    Object object = f.get(obj);
    if (object != null) {

      hashCode = object.hashCode();
    }
    processRedisStart(hashCode,fqm);
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","|NDSysEx|processAsyncStart|-- hashcode is "+hashCode + "classs name is "+obj.getClass().getName()); 
  }catch(Exception e){
    if(NDSys.getEnableBCIErrorlog() > 0 )
      NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisStart", "Error in processRedisStart", e);
  }
}
public static void processAsyncComplete(Object  callback,String fqm){
  // Writes to standard output on every call, whatever the trace level.
  System.out.println("Inside processAsyncComplete "+ callback.getClass().getName()+ " hashcode "+ callback.hashCode());
  processAsyncComplete(callback.hashCode(), fqm);
}

public static void processAsyncComplete(int resultHashcode,String fqm){
  if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
   NDListener.logBCITrace(Server.TestRunIDValue, "","","|NDSysEx|processAsyncComplete|--hashcode is -- " + resultHashcode + "fqm is- "+fqm); 
	// Completion through this path is always treated as successful.
	processRedisComplete(resultHashcode,true,fqm);
}

   public static void processRedisStart(int hashCode, String fqm)
  {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code at processStart: At dispatch exit " + hashCode);
    
    try
    {
      if(!NDSQLProcessor.validateDBConditions())
        return;

      NDSQLProcessor.handleDepthAtDBCallExit();
      // This is only the outermost backend call. Nested calls still above depth zero after the
      // exit-side decrement produce no async start.
      if(NDTransactionManager.getContext().getBackendCallDepth() > 0){
        return;
      }
      // A zero tier start time means the dispatch entry never saved callout data, for example when
      // it was filtered or nested, so no relative time can be worked out.
      if(NDTransactionManager.getContext().getTierStartTime() == 0)
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisStart", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return;
      }

      // The tier start time is moved onto the Dorrerio epoch and made relative to the flowpath
      // start. For example, tier 5000, epoch diff 1000 and flowpath 3000 give 1000.
      long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      String backendName = NDTransactionManager.getContext().getTierBackendName();
      int backendId = NDSys.getIDAndDumpBackendMetaRecord(backendName);
      int mid = NDHelper.getMethodId(fqm);
      // mapping future instance, will be used later to dump future complete/completed exceptionally data ......
      boolean isMapUpdated = updateAsyncMap(hashCode, backendId, relativeStartTime, NDTransactionManager.getContext().getBackendSubType());
      // appending async callout start info only for a newly mapped future
      if(isMapUpdated)
        appendAsyncCallOutStartInfoIn4Record(backendId, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), 0, 1,mid);
       // Callout thread locals are cleared whether or not the map was updated, so the next callout
       // on this thread starts fresh.
       NDSys.clearAllCalloutThreadLocals();
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0 )
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisStart", "Error in processRedisStart", e);
    }
  }

public static void processAsyncCallComplete(int hashCode, String fqm)
{ 
   processRedisComplete(hashCode, true,fqm); 
  
}
  
  public static void processRedisComplete(int hashCode, boolean isCompleted,String fqm)
  {
    try
    {       

      // A hash code of zero or below is never looked up. This covers the -1 that processAsyncStart
      // passes when the result field is null.
      if(hashCode <= 0)
      {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Since Hash Code was found 0 or less than 0 ,So returning from processRedisComplete ....");

        return;
      }
      
      if(NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code of Future at completed : " + hashCode + " Flag Value : " + isCompleted);

      AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
      if(null != asyncDataBean && isCompleted)
      {
       // The duration runs from the tier start time captured when the bean was created, not from
       // the moment of this completion call.
       double duration = (System.nanoTime() - asyncDataBean.getStartTimeInNano());
        // Nanoseconds are truncated to whole microseconds and then divided into milliseconds with
        // three decimals, e.g. 12345678 ns becomes 12345 µs and then 12.345 ms.
        duration = ((long)(duration / 1000.0)) / 1000.0;
        
        int mid=NDHelper.getMethodId(fqm);
        NDBackendMonitor.updateBackendMonitoringData( asyncDataBean.getBackendName(), duration, true);

        // dumping Async Child Callout data only if the check allows it
        if(checkToDumpAsyncChildCallout(asyncDataBean))  
           NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, 0 /*for success*/,duration,1,mid);
        // The entry is removed only on a successful completion with a mapped bean; with
        // isCompleted false, the mapping stays for a later complete or exceptional call.
        asynDataMap.remove(hashCode);
      }
    }
    catch (Exception e)
    {
      // Drops the mapping even on failure so a broken entry is not left in the map; no end record
      // is written in this case.
      asynDataMap.remove(hashCode);
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processRedisComplete",
            "Exception occured while handling Complete case ");
      }
    }
  }

  public static void processCompleteExceptionally(int hashCode, Throwable throwableObj,String fqm){
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","Hash Code at processCompleteExceptionally" + hashCode);
    
    try
    {
      if(hashCode <= 0)
      {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Since Hash Code was found 0 or less than 0 ,So returning from processCompleteExceptionally ....");

        return;
      }
      AsyncDataBean asyncDataBean = asynDataMap.get(hashCode);
      if(null != asyncDataBean)
      {
        // Same millisecond conversion as the success path, with three decimals.
        double duration = (System.nanoTime() - asyncDataBean.getStartTimeInNano());
        duration = ((long)(duration / 1000.0)) / 1000.0;

        int mid=NDHelper.getMethodId(fqm);
        NDBackendMonitor.updateBackendMonitoringData( asyncDataBean.getBackendName(), duration, false);

        // async call completed exceptionally, so its exception is recorded
        NDExceptionStats.handleExceptionParameters(asyncDataBean.getStartTime(), throwableObj, asyncDataBean.getParentBackendId(), asyncDataBean.getParentSeqNumber(), asyncDataBean.getBackendType(), asyncDataBean.getBackendSubType(), true);

        if(checkToDumpAsyncChildCallout(asyncDataBean))
           NDFlowpathGenerator.dumpAsyncEndRecord(asyncDataBean, -1 /*for error*/,duration,1,mid); // duration in ms
        asynDataMap.remove(hashCode);

      }
    }
    catch (Exception e)
    {
      asynDataMap.remove(hashCode);
      if (NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processCompleteExceptionally",
            "Exception occured while handling CompleteExceptionally case ");
      }
    }
  }
  
  
}
