package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDSys {
  static Thread bciNDNFDataThread = null;
  static NDNFDataDispatcher ndnfDataDispatcher = new NDNFDataDispatcher();
  public static int coookiecorruptCount = 0;
  private static int getdispatcherExceCount = 0;

  public static int maxAsyncMapSize = 10000 ;
  public static ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap = new ConcurrentHashMap < Integer, ThreadCallOutHandler.ThreadCallOutData >(maxAsyncMapSize);
  public static int bciTraceLevel = 0;

  public static void processAsyncComplete(Object httpServletRespObj, String fqm, int reqHash) {
    try {
      if(!Server.InstrumentationBusy) return;  

      NDTransactionManager.getContext().setTranxState(3); 
      NDTransactionManager.getContext().setReqHashCode(reqHash);

      Map<String, NDAsyncConfig.AsyncRule> NDAsyncConfigMap = NDAsyncConfig.asyncConfigRules;
      NDAsyncConfig.AsyncRule ruleBean = (NDAsyncConfig.AsyncRule)NDAsyncConfigMap.get(fqm);

      // ruleBean is null when fqm has no rule; the NullPointerException is then caught by the
      // outer handler and logged.
      int dumpingMode = ruleBean.getDumpingMode();
      ruleBean.getRuleType();

      int statusCode = 0;

      // Only dumping mode 2 needs the response status and the parent bean update; every other mode
      // returns without touching asynGlobalMap.
      if (dumpingMode != 2 ) {
        return;
      }

      try {  
        Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
        // getStatus is called reflectively because the response class is known only at run time;
        // if the call fails, statusCode stays 0 and processing goes on.
        statusCode = (int) getStatus.invoke(httpServletRespObj);
      } catch (Exception e) {
        if(getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncComplete",
            "Exception Occured while getting Status Code ", e);
      }

      //need to update status code in object of Parent object which is stored in asynGlobalMap
      ThreadCallOutHandler.ThreadCallOutData baseReqBean = asynGlobalMap.get(reqHash);
      if ( null != baseReqBean ) {
        if(bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to dump 4 records and monitoring records for base request object... ");
        setHeaderValueforFP(httpServletRespObj, baseReqBean.getParentFlowpath());
        baseReqBean.setParentStatusCode(statusCode);
        // The full sequence blob is dumped here only when completion runs on a thread other than
        // the one that stored the parent bean.
        if( Thread.currentThread().getId() != baseReqBean.getParentThreadID() ) {
          dumpCompleteSeqBlobForAsync(baseReqBean);
        }
        // The entry is removed once completion is handled, so each request hash is processed at
        // most once and the map does not keep growing.
        asynGlobalMap.remove(reqHash);
        return;
      }
      if(bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Base Request Object Not available so returning");
    } catch (Exception e) {
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncComplete",
          "Exception occured while dumping base request object", e);
    }

  }

  public static void setDispatcherType(Object reqObj, int hashCode) { //got req object
    Object reqdispatcherEnum = null;
    if(!Server.InstrumentationBusy) return;

    if ( null == reqObj )  {
      return;
    }
    String dispatcherType = "REQUEST";

    try {

      String clsname = reqObj.getClass().toString();

      // For a Tomcat ApplicationHttpRequest wrapper, the dispatcher type is read from its private
      // field, and the hash code is taken from the wrapped request, so the key matches the one the
      // inner request would give. A failure partway leaves the values read so far.
      if(clsname.contains("org.apache.catalina.core.ApplicationHttpRequest")) {

        Field reqAsyDispatcherType = reqObj.getClass().getDeclaredField("dispatcherType");
        reqAsyDispatcherType.setAccessible(true);

        reqdispatcherEnum = reqAsyDispatcherType.get(reqObj);
        if(null != reqdispatcherEnum)
          dispatcherType = reqdispatcherEnum.toString();

        Method getAsyRequestObject = reqObj.getClass().getMethod("getRequest");
        reqObj = getAsyRequestObject.invoke(reqObj);

        Method getAsyHashCode = reqObj.getClass().getMethod("hashCode");
        hashCode = (int)getAsyHashCode.invoke(reqObj);

      } else {

        Method getAsyDispatcherType = reqObj.getClass().getMethod("getDispatcherType");
        reqdispatcherEnum = getAsyDispatcherType.invoke(reqObj);
      } 

    } 
    catch (Exception e) {
      // Only the first five failures are logged, so a container without these members does not
      // flood the error log on every request.
      if(getdispatcherExceCount < 5)
      {
        if(getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDispatcherType",
            "Exception occured while getting Dispatcher Type ", e); 

        getdispatcherExceCount++;
      }
    }

    try
    {
      if(bciTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dispatcher type : " + reqdispatcherEnum + " Hash code value : " + hashCode);

      // Covers the non-wrapper branch, where reqdispatcherEnum comes from getDispatcherType() and
      // dispatcherType has not been set yet.
      if(null != reqdispatcherEnum)
        dispatcherType = reqdispatcherEnum.toString();


      if ("ASYNC".equals(dispatcherType)) {
        NDTransactionManager.getContext().setFlowpathType(5);
        NDTransactionManager.getContext().setTranxState(4);
      }
      
      // Zero or negative hash codes are treated as "no request" and never become map keys, so
      // processAsyncComplete cannot match them.
      if (hashCode <= 0) {
        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since Hash Code was found 0,So returning....");
        return;
      }

      NDTransactionManager.getContext().setReqHashCode(hashCode);

      // A parent bean is stored only for transactions whose BT is marked async, and only on the
      // original dispatch; an ASYNC redispatch (flowpath type 5, set above) reuses the bean stored
      // earlier.
      if(null != NDTransactionManager.getContext().getBTObj() &&
        NDTransactionManager.getContext().getBTObj().isTranxAsync() && NDTransactionManager.getContext().getFlowpathType() != 5) {

        // make room in the map before adding the parent bean
        if(asynGlobalMap.size() >= maxAsyncMapSize) {
          // Double-checked: the size is tested outside the lock to keep the common path cheap,
          // then tested again inside so that only one thread prunes when several see a full map at
          // once. Puts from updateParentBean do not take this lock.
          synchronized(asynGlobalMap) {
            if(asynGlobalMap.size() >= maxAsyncMapSize) {
              removeOldAsyncBeansFromMap();
            }
          }
        }
        updateParentBean(hashCode);

      } 
    } catch ( Exception e ) {
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDispatcherType",
          "Error in setting Dispatcher type : " + (null != reqdispatcherEnum ? reqdispatcherEnum.toString() : "null") + " Hashcode : " + hashCode + " FP : " + getTrxId() );
    }
    return;

  }

  public static ThreadCallOutHandler.ThreadCallOutData updateParentBean(int hashCode) {
    try {
      String trxId;
      ThreadCallOutHandler.ThreadCallOutData asyncBaseReqBean = new ThreadCallOutHandler.ThreadCallOutData();
          // How the parent flowpath is built: type 4 appends the first-tier FP id, and type 5
          // appends the parent bean's flowpath when the current request hash is in the map.
          // Without thread-call merging, the transaction id gets the ":::" suffix.
          if ( NDFlowpathGenerator.isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout())
          {
            if(NDTransactionManager.getContext().getFlowpathType() == 4) {
              trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys();
            }
            else if(NDTransactionManager.getContext().getFlowpathType() == 5)
            {
              int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
              ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = asynGlobalMap.get(reqHashCode);
              trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
              if(-1 != reqHashCode && null != baseReqBeanObj)
                  trxId = trxId + ":" + baseReqBeanObj.getParentFlowpath();//parentRequestBean
            }
            else
              trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
          }
          else
            trxId = getTrxId() + ":::";
          
          if(bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New object of asyncBaseReqBean is created and put in map." );
          long currTimeStamp  = System.currentTimeMillis();

          NDTransactionManager.getContext().setTranxState(1);
          NDTransactionManager.getContext().setReqHashCode(hashCode);

          asyncBaseReqBean.setParentReqHashCode(hashCode);
          asyncBaseReqBean.setParentThreadID(Thread.currentThread().getId());
          asyncBaseReqBean.setUrlParams(NDTransactionManager.getContext().getURLParameters());
          asyncBaseReqBean.setUrl(NDTransactionManager.getContext().getURL());
          asyncBaseReqBean.setParentFlowpath(trxId);

        // Sequence number, target depth and complete-flowpath flag are copied from the thread
        // locals, so an async continuation on another thread can resume numbering from the parent.
        asyncBaseReqBean.setSeqNumber(getThreadLocalSeqNumber());
        asyncBaseReqBean.setPrevTierSeqNumber(getThreadLocalPrevTierSeqNumber());
    
        asyncBaseReqBean.setTargetDepth(getThreadLocalTargetDepth());
        asyncBaseReqBean.setCompleteFlowPath(getThreadLocalLogCompleteFlowPath());
        // lastUsedTimeStamp is what removeOldAsyncBeansFromMap compares when it prunes the map.
        asyncBaseReqBean.setLastUsedTimeStamp(currTimeStamp);
        asyncBaseReqBean.setBtObj(NDTransactionManager.getContext().getBTObj());
        asyncBaseReqBean.setCorrelationIdHdr(NDTransactionManager.getContext().getCorrelationIdHeader());
        asyncBaseReqBean.setParentFPStartTime(NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        
        if(!NDTransactionManager.getContext().isMainTranx())
          asyncBaseReqBean.setParentMainThread(false);

        // put replaces any existing bean under the same hash code.
        asynGlobalMap.put(hashCode,asyncBaseReqBean);
      return asyncBaseReqBean;
    } catch(Exception e) {
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "updateParentBean"
          , "Exception Ocuured while putting value in bean",e);
    }
    return null;
  }

  public static void removeOldAsyncBeansFromMap() {
    ThreadCallOutHandler.ThreadCallOutData threadCalloutDataObj = null;
    int size = asynGlobalMap.size();
    try{
      // The map may have shrunk since the caller checked, so the size is tested again; if it fell
      // below maxAsyncMapSize, index maxAsyncMapSize/2 could be out of range of the snapshot.
      if(maxAsyncMapSize <= size && size != 0){
        if (bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSys|removeOldAsyncBeansFromMap| Map was full current size is " + size + " ,so removing entries from it");  
        }
        // The values are copied into an array first so that sorting uses a fixed snapshot while
        // other threads keep adding to or removing from the concurrent map.
        Object[] asyncBeanList = new ArrayList(asynGlobalMap.values()).toArray();
        //sorting values based on last used time stamp
        Arrays.sort(asyncBeanList);
        // After sorting, the bean at index maxAsyncMapSize/2 is the cutoff; every entry with an
        // older last-used stamp is dropped, so with maxAsyncMapSize 10000 about 5000 of the oldest
        // entries go. Arrays.sort needs ThreadCallOutData to be Comparable, or it throws and the
        // catch below logs it with nothing removed.
        threadCalloutDataObj=((ThreadCallOutHandler.ThreadCallOutData)asyncBeanList[maxAsyncMapSize/2]);//finding lastusedTimestamp of element which are at middle location.

        Iterator<Map.Entry<Integer,ThreadCallOutHandler.ThreadCallOutData>> it=asynGlobalMap.entrySet().iterator();
        while(it.hasNext())
        {
          Map.Entry<Integer,ThreadCallOutHandler.ThreadCallOutData> me=it.next();
          //removing beans last used before the middle bean, i.e. roughly the older half
          if(threadCalloutDataObj.getLastUsedTimeStamp()>me.getValue().getLastUsedTimeStamp())
          {
            int strKey=me.getKey();
            if (bciTraceLevel > 5) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Mid bean lastused time stamp : " + threadCalloutDataObj.getLastUsedTimeStamp() + " , Removed bean last used time stamp : " + me.getValue().getLastUsedTimeStamp());
            }
            // Removing by key while iterating is allowed here because the ConcurrentHashMap
            // iterator is weakly consistent and does not throw ConcurrentModificationException.
            asynGlobalMap.remove(strKey);   
          }
        }
      }
    }catch(Exception e){
      if(getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "removeOldAsyncBeansFromMap", "Error in removing ThreadCallOutData from asynGlobalMap."+e);
    }
  }

  // This method is used for LDAP backend monitoring
  public static void handleLdaplCallout(Object obj, long startTime, long startTimeInNano) {
      if(!validateCondition()) {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplCallout called. Returning as conditions are failed.");
        return;
      }
      
      try {
        
	String backendName = "LDAP_";
	Hashtable prop = (Hashtable)obj;
	if(null != prop && null != prop.get("java.naming.provider.url"))
        {
            String ldapURL = "" + prop.get("java.naming.provider.url");
            int start_Idx = ldapURL.indexOf(":");
            ldapURL = ldapURL.substring(start_Idx + 3);
            backendName = backendName+ldapURL;
        }
        
        // The sequence number is bumped before the backend info is saved, so this callout gets its
        // own number and the tier callout number matches it.
        NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1); // incrementing sequence number
	    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
        
        saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);

    }catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleLdaplCallout", "Exception while generating backend name for LDAP. Ex - ", e);
    }
  }
  
  // This method is used for LDAP backend monitoring
    public static void handleLdaplBackendCall(Object obj, String methodName, long startTime, long startTimeInNano) 
    {
        try 
        {
            if(!validateCondition()) 
            {
                if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplBackendCall called. Returning as conditions are failed.");
                return;
            }
            
            if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplBackendCall called. Method Name " + methodName);
        
            Field conn = obj.getClass().getDeclaredField("conn");
            conn.setAccessible(true);
            Object connection = conn.get(obj);
            String host = "NA";
            int port = -1;
            if(connection != null) 
            {
                // get host and port from connection object
                Field hostField = connection.getClass().getDeclaredField("host");
                hostField.setAccessible(true);
                host = (String)hostField.get(connection);    
      
                Field portField = connection.getClass().getDeclaredField("port");
                portField.setAccessible(true);
                port = portField.getInt(connection);    
            }
            // When the connection is null, host "NA" and port -1 are passed; the catch passes the
            // same values, so a backend record is still made on a reflection failure.
            NDSysEx.handleHttpBackendCallForLdap(startTime, startTimeInNano, host, port , methodName);
        }
        catch(Exception e) 
        {
            if(getEnableBCIErrorlog() > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleLdaplCallout", "Exception while generating backend name for LDAP. Ex - ", e);
            NDSysEx.handleHttpBackendCallForLdap(startTime, startTimeInNano, "NA", -1 , methodName);
        }
        
    }
        
    /*
    Builds the cookie value from the current transaction context.
    setCookieMode 1 and 2 also calculate the BT category and exception count.
    */
    public static String getCookieValueWithSessionId(Object httpServletRespObj, int setCookieMode) {
      String cookieValue = null;

      try
      {
        byte btCategory = 9;
        int exceptionCount = 0;
        long fpStartTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS();
        int fpDuration = 0;
        int statusCode = 0;

        try
        {
          if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : methodStart - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid() + ", cookieMode - " + setCookieMode);        
          if(setCookieMode == 1)
          {
            exceptionCount = NDTransactionManager.getContext().getExceptionCount();
            try
            {
              statusCode = Integer.parseInt(NDHttpCapture.getResponseStatus(httpServletRespObj));  
            }
            catch(Exception ex)
            {
              // These errors are logged only after coookiecorruptCount is already above 100, and
              // the counter only goes up inside this branch.
              if(NDSys.bciTraceLevel > 0 &&  NDSys.coookiecorruptCount > 100)
              {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId", "Exeption while retrieving status code - " , ex);
                NDSys.coookiecorruptCount++;
              }
            }  
            if( 0 != fpStartTime )
              fpDuration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - fpStartTime);
            btCategory = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, statusCode);
            NDTransactionManager.getContext().setBtCategory(btCategory);  
          }
          else if (setCookieMode == 2)
          {
            exceptionCount = NDTransactionManager.getContext().getExceptionCount();
           
            if(NDTransactionManager.getContext().getServiceMethodDepth() > 0) // serviceMethodExit not occured Yet
            {
              if( 0 != fpStartTime )
                fpDuration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - fpStartTime);

              btCategory = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, statusCode);
              // In mode 2, category 10 from findCategoryOfBT is turned back into 9, the same as
              // the initial default.
              if(btCategory == 10)
              {
                btCategory = 9;
              }
              if(NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : Cookie Category is set due to serviceMethodExit not occured Yet fpID - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid());
              NDTransactionManager.getContext().setBtCategory(btCategory);
            }
            else
            {
              // After the service method has exited, the category stored at exit is reused instead
              // of being worked out again.
              btCategory = NDTransactionManager.getContext().getBtCategory();
            }
          }
        }
        catch(Exception ex)
        {
          if(NDSys.bciTraceLevel > 0  &&  NDSys.coookiecorruptCount > 100)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId", "Exception while calculating btCategory and exception count - " , ex);
            NDSys.coookiecorruptCount++;
          }
        }

        // Fields are joined with '-', and the trace field is followed by ':' and the log level.
        // Any reader of this cookie depends on this order, so a new field must go at the end.
        StringBuilder sb = new StringBuilder();
        sb.append(NDTransactionManager.getContext().getNdSid()); // Session ID
        sb.append('-');
        sb.append(Server.TestRunIDValue);
        sb.append('-');
        sb.append(NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        sb.append('-');
        sb.append(NDTransactionManager.getContext().isLogCompleteFlowPath() ? 1 : 0);
        sb.append('-');
        // The context's category is written here, not the local btCategory; in mode 0 that is
        // whatever value was stored before.
        sb.append(NDTransactionManager.getContext().getBtCategory());
        sb.append('-');
        sb.append(exceptionCount);
        //Dumping flowpath count of the session
        sb.append('-');
        sb.append(NDTransactionManager.getContext().getNDSessionFPCount());
        sb.append('-');
        sb.append(NDSettings.ndBCISettings.getTierID()); 
        sb.append('-');
        sb.append(NDSettings.ndBCISettings.getServerID()); 
        sb.append('-');
        sb.append(NDSettings.ndBCISettings.getAppID());
        sb.append('-');
        sb.append(NDTransactionManager.getContext().getTraceField());
				
	     	sb.append(':'); 
	     	sb.append(NDTransactionManager.getContext().getTransactionLogLevel());

        cookieValue = sb.toString();
        if(NDSys.bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId called. sb: " + sb.toString() + " depth: " + NDTransactionManager.getContext().getServiceMethodDepth() + " url: " + NDTransactionManager.getContext().getURL());
      } 
      catch (Exception e) 
      {
          if(getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId ", "Exception in appendig CavNV FP with previous request." , e);
      }
      
      return cookieValue;
    }
    
    public static void setEnableNDNFDataTransfer(String strKeywordValue) {
        try{
            // The keyword is URL-encoded: "%20" separates status, endpoint and test run, and "%3B"
            // separates ip, port and key. For example, "1%20ip%3B7892%3Bkey%2055" starts the
            // dispatcher with test run 55.
            String value[] = strKeywordValue.split("%20");// split with %20 means string with space
            //<status-enable>%20<ndng-ip>;<ndng-port>;<secretkey>
            if(NDSys.bciTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setEnableNDNFDataTransfer keyword status : " + (value.length > 0 ? value[0] : ""));
            
            if(value.length < 1) {
              NDNFDataDispatcher.setToStopThread(true);
              setStartDumpingNFData(false);
            }
            else if(value.length > 1 && Integer.parseInt(value[0]) == 1) {
              String urlValue[] = value[1].split("%3B"); // split with %3B means ;
              if(urlValue.length < 3) {
                NDNFDataDispatcher.setToStopThread(true);
                setStartDumpingNFData(false);
              } else if (!"NA".equals(urlValue[0]) && !"NA".equals(urlValue[1]) && !"NA".equals(urlValue[2])) {
                if(value.length > 2) {
                   ndnfDataDispatcher.init(urlValue[0], Integer.parseInt(urlValue[1]), urlValue[2], value[2]); // passed value[2] is testRun Number for file
                 }
                else
                  ndnfDataDispatcher.init(urlValue[0], Integer.parseInt(urlValue[1]), urlValue[2], "NA"); // means test run number has not sent.
                // A live dispatcher thread is left running after init takes the new settings, so
                // repeated keywords never start a second thread.
                if(bciNDNFDataThread != null && bciNDNFDataThread.isAlive()) {
                  if(NDSys.bciTraceLevel > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "bciNDNFDataThread : Thread is already alive");
                } else {
                  NDNFDataDispatcher.setToStopThread(false);
                  setStartDumpingNFData(true);
                  bciNDNFDataThread = new Thread(ndnfDataDispatcher, "NDNFLogDataDispatcher");
                  // A daemon thread does not keep the JVM alive at shutdown.
                  bciNDNFDataThread.setDaemon(true);
                  bciNDNFDataThread.start();
                }
              }
            }
            else {
              NDNFDataDispatcher.setToStopThread(true);
              setStartDumpingNFData(false);
            }
        }catch(Exception e){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableNDNFDataTransfer ",
            "Exception in parsing NDNFDataTransferKeyword", e);       
        }
    }
    
    public static void setNDNFDataBufferSetting(String strKeywordValue) {
      try {
              String value[] = strKeywordValue.split("%20");// split with %20 means string with space
              //<flush threshold>%20<BufferMaxSize>
          setDataNDNFBuffMaxCount(Integer.parseInt(value[0]));
          
          if(value.length > 1){
            setBciNDNFDataBufferMaxSize(Integer.parseInt(value[1]));
          }
          } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setNDNFDataBufferSetting ",
            "Exception in parsing NDNFDataBufferSetting", e);       
          }
    }
}
