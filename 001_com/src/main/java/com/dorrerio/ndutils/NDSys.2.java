package com.dorrerio.ndutils;

import com.dorrerio.commons.monitors.jmxmon.utils.MbeanLoader;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.management.MBeanServer;

public class NDSys {

  public static boolean enableErrorRedirectionPage = false;
  public static boolean isTransformThreadSubClass = true;
  private static int enableWaitSyncQueueTime = 1;
  public static int logNonNSFlowpath = 0;
  private static int bciUriMaxLength= 1024;
  private static int bciUriLogLevel = 0;
  private static int unhandledMinExpectedStatusCode = 200;
  private static int unhandledStatusCode = 500;
  private static int waitTimeInSecs = 120;
  private static long resourceID = 0;
  public static int maxResourceDetailMapSize = 1000000;
  private static long ndSessionIdleTimeOutSecs = 1800000;
  public static int coookiecorruptCount = 0;
  private static String cmonWorkPath = null;

  public static boolean enableCaptureNetDelay = false;
  public static boolean captureJMXMbeanInfo = false;
  public static int ndHeartBeatThreshold = 900000;
  
  public static int formatIPResourceURLCaptureMode = 0;
  public static int urlOffsetValue = 0; // offset value for URL
  public static int maxURLChar = 50; // max character for URL

     public static ConcurrentHashMap<String, NDResourceDetails> resourceIDLookup 
           = new ConcurrentHashMap<String, NDResourceDetails> (maxResourceDetailMapSize);
     
  public static int bciTraceLevel;
    
  /**
   * Maps a resource URL to a numeric id, assigning a new id and dumping a meta record the first
   * time a URL is seen. Returns 0 when URL checking is disabled. When
   * formatIPResourceURLCaptureMode > 0 the query string is dropped first. The kept text runs from
   * urlOffsetValue up to maxURLChar characters, and "..." is appended if anything was cut.
   */
  public static long checkAndProcessResourceURl(String resourceStr){
    if(!NDSQLProcessor.enableCheckResourceURL)
      return 0;  
    boolean isUrlTruncated = false;
    try{
      int startParamIdx = -1;
      if(formatIPResourceURLCaptureMode > 0 ){
        startParamIdx = resourceStr.indexOf("?");
        if(-1 != startParamIdx){
          resourceStr = resourceStr.substring(0,startParamIdx);
          isUrlTruncated = true;
        }
      }
      // Example: with maxURLChar 50 and a 30-character URL, endIndex becomes 30 and nothing is
      // marked truncated. A 70-character URL is cut to 50 characters plus "...".
      int endIndex = maxURLChar;
      if(endIndex > resourceStr.length()){
        endIndex = resourceStr.length();
      }
      else{
        isUrlTruncated = true;
      }
      // A maxURLChar of 0 or less means no upper limit, so only the offset is applied.
      if(maxURLChar > 0){
        resourceStr = resourceStr.substring(urlOffsetValue,endIndex);
      }
      else{
        resourceStr = resourceStr.substring(urlOffsetValue);
      }    
      if(isUrlTruncated){
        resourceStr+="...";
      }    
    }
    catch(Exception e){
        if(bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveResourceURl called", "Error in formatting url." + e);
    }
    
    // find a resource id, if found then no need to synchronize else synchronize
    NDResourceDetails ndResourceDetails = resourceIDLookup.get(resourceStr);
    long resource_id = 0;
    // Lock-free fast path: a URL that already has an id needs no synchronization.
    if ( null != ndResourceDetails) return ndResourceDetails.getrID();
     
    // Double-checked lookup under the map lock, so two threads racing on the same new URL get one
    // id and one meta record.
    synchronized(resourceIDLookup) {
      // if found then return ID
      ndResourceDetails = resourceIDLookup.get(resourceStr);
      if (null != ndResourceDetails) {
        return ndResourceDetails.getrID();
      }
      
      ndResourceDetails = new NDResourceDetails();
      // generate the ID and added to Map
      resource_id = generateNextResourceID();
      ndResourceDetails.setrID(resource_id);
      
      // added last insert time
      long lastInsertTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
      ndResourceDetails.setLastInsertTime(lastInsertTime);

      //--check map size and remove if map size exceed the max size
      checkAndRemoveResourceURl(resourceIDLookup);

      resourceIDLookup.put(resourceStr, ndResourceDetails);

      //generate meta and dumping into data tx.
      dumpResourceMetaRecord(resource_id, resourceStr, 26);
    
      return resource_id;
    }
  }

  // when the map is full, removes the URLs inserted before the middle one
  public static void checkAndRemoveResourceURl(ConcurrentHashMap<String, NDResourceDetails> map) {
        
    NDResourceDetails ndResourceDetails = null;
    int size = map.size();

    try{
      if ( maxResourceDetailMapSize <= size && size != 0) {
        //Get all values into a list then sort it for getting centre value
        Object[] ndResourcelist = new ArrayList(resourceIDLookup.values()).toArray();
        // Sorting relies on NDResourceDetails.compareTo, which orders by lastInsertTime ascending.
        Arrays.sort(ndResourcelist);

        ndResourceDetails = (NDResourceDetails) ndResourcelist[maxResourceDetailMapSize/2]; // get the centre value

        // iterate the map and each element last insert time compare with centre value
        Iterator<Map.Entry<String, NDResourceDetails>> it = resourceIDLookup.entrySet().iterator();
        while (it.hasNext()) { 
          Map.Entry<String, NDResourceDetails> me = it.next();
          if(ndResourceDetails.getLastInsertTime() > me.getValue().getLastInsertTime()){
            // if last insert time is less than centre value's insertTime then remove
            String strKey = me.getKey();
            // Removal while iterating is allowed because ConcurrentHashMap iterators are weakly
            // consistent and do not throw ConcurrentModificationException.
            resourceIDLookup.remove(strKey);
          }
        }
      } 
    }
    catch(Exception e){
        if(bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveResourceURl called", "Error in removing Url from the Map." + e);
    } 
  }

    /**
     * Synchronized so ids are unique and increasing, starting at 1.
     */
    public static synchronized long generateNextResourceID() {
        return ++resourceID;
    }

    
  /**
   * Resolves the monitor home. It uses the CAV_MON_HOME system property if set, otherwise the
   * parent of user.dir on Windows, otherwise the "monitors" folder beside the ND home. The result
   * is also cached in cmonWorkPath.
   */
  public static String getCmonWorkPath() {
    String osname = System.getProperty("os.name").trim().toLowerCase();

    cmonWorkPath = System.getProperty("CAV_MON_HOME");
    if (cmonWorkPath == null) {
      if (osname.startsWith("win")) {
        String userDir = System.getProperty("user.dir");
        cmonWorkPath = userDir + "\\..\\";
      } else {
        cmonWorkPath = NDSys.getNDHome() + "/../monitors";
      } 
    }
    return cmonWorkPath;
  }
  
  /**
   * Builds the header value as id_testRun_btCategory_completeFlag. For flowpath type 4 the first
   * tier's flowpath id is used instead of the transaction id. The completeFlag is 1 or 0. Returns
   * null if any part of the context lookup fails.
   */
  public static String getXHeaderValue(Object httpServletRespObj, int setCookieMode) {
    try {
      
      StringBuilder sb = new StringBuilder();
      if(NDTransactionManager.getContext().getFlowpathType() == 4)
        sb.append(NDTransactionManager.getContext().getFirstTierFPIDSys());
      else
        sb.append(NDTransactionManager.getContext().getTrxId());
      sb.append('_').append(Server.TestRunIDValue).append('_');
      sb.append(NDTransactionManager.getContext().getBtCategory());
      sb.append('_').append(NDTransactionManager.getContext().isLogCompleteFlowPath() ? 1 : 0);

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getXHeaderValue called. sb: " + sb.toString() + 
                " depth: " + NDTransactionManager.getContext().getServiceMethodDepth() + " url: " + NDTransactionManager.getContext().getURL());
      return sb.toString();
    } catch(Exception ex) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getXHeaderValue ", "Exception in appendig CavNV FP with previous request.", ex);
    }
         return null;
  }
    
  /**
   * Read through reflection so no compile-time dependency on a servlet Cookie class is needed.
   * Returns null on any failure.
   */
  private static String getCookieValue(Object cookie) {
    try {
      Method getValue = cookie.getClass().getMethod("getValue");
      return (String) getValue.invoke(cookie);
    } catch(Exception ex) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValue ", "Exception: ", ex);
    }
    return null;
  }
  
  /**
   * Scans the cookies and returns the value of the cookie named by getFPHeaderName, or the last
   * such one if it repeats. It also stores the NV session id and page id found in the other
   * configured cookies into the current transaction context. Returns null for null cookies or on
   * any error.
   */
  private static String fetchCavNvCookieValue(Object[] cookies) {
    try {
      String CavNVCookeValue = null;

      String name ;
      String value = null;
      int dashIdx;
      if(cookies != null) {
        for(Object cookie : cookies) {
          Method getName = cookie.getClass().getMethod("getName");
          name = (String)getName.invoke(cookie);
          if(null != name) {
            if(name.equals(NDSys.getFPHeaderName())) {
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
              CavNVCookeValue = value;
            }else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVSidCookie())){
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue, Cookie having name: " + name + ", value: " + value);
              // The session id is the part before the first dash, or the whole value when there is
              // no dash.
              dashIdx = value.indexOf("-");
              if(dashIdx == -1)
                dashIdx = value.length();
              value = value.substring(0,dashIdx);
              NDTransactionManager.getContext().setNVSid(value);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue, Cookie having name: " + name + ", Sid value: " + value);              
            }else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVPidCookie())){
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
              try {
                NDTransactionManager.getContext().setNVPid(Short.parseShort(value));
              }catch(Exception ex) {
                // Logging of corrupt cookies is capped at 100 messages in total; parse failures
                // beyond that are silent.
                if(NDSys.getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100 ) {
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.", ex);
                  coookiecorruptCount++;
                }
              }
            }else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVCookie())){
              value = NDSys.getCookieValue(cookie);
              if(NDSys.getBCITrace() > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
              try {
                // The combined cookie is expected as sid-pid. A missing second part or a non-short
                // pid lands in the catch, after the sid may already have been set.
                String[] tmpNVC = value.split("-");
                NDTransactionManager.getContext().setNVSid(tmpNVC[0]);
                NDTransactionManager.getContext().setNVPid(Short.parseShort(tmpNVC[1]));
              }catch(Exception ex) {
                if(NDSys.getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100 ) {
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.", ex);
                  coookiecorruptCount++;
                }
              }
            }
          }
        }
      }
      return CavNVCookeValue;
        
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100 ) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Exception : ", e);
        coookiecorruptCount++;
      }
    }
    return null;
  }
       /**
        * Map value holding a resource id and its last insert time; natural ordering is by insert
        * time so eviction can sort by age.
        */
       public static class NDResourceDetails implements Comparable<NDResourceDetails>{
         private long rID;
         private long lastInsertTime;

        public long getrID() {
            return rID;
        }

        public void setrID(long rID) {
            this.rID = rID;
        }

        public long getLastInsertTime() {
            return lastInsertTime;
        }

        public void setLastInsertTime(long lastInsertTime) {
            this.lastInsertTime = lastInsertTime;
        }

        @Override
        public int compareTo(NDResourceDetails ndResourceDetailss) {
            NDResourceDetails ndResourceDetails = (NDResourceDetails)ndResourceDetailss;
            //ascending order
            if(this.lastInsertTime > ndResourceDetails.lastInsertTime)
                return 1;
            else if (this.lastInsertTime <ndResourceDetails.lastInsertTime)
                return -1;
            else 
                return 0;
        }
         
     }

  /**
   * Writes "metaRecordId,resourceId,URL\n" into the context's shared byte buffer and dispatches
   * count bytes. Characters are narrowed to one byte each, so only the low 8 bits of non-Latin-1
   * characters are written. A resourceID of -1 writes nothing. A record longer than the buffer
   * throws and is only logged.
   */
  public static void dumpResourceMetaRecord(long resourceID, String escapeURL, int metaRecordId) {
 
    try {
      //Write the resource meta record and dump it.
      //Format: recordId,resourceId,URL
      if(resourceID == -1)
        return;
      byte [] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0, i = 0;
      String metaRecordIdStr = "" +metaRecordId;
      for(i = 0 ; i < metaRecordIdStr.length() ; i++){
        byteRecord[count] = (byte)metaRecordIdStr.charAt(i);
        count++;
      }
      byteRecord[count]=(byte)',';
      count++;
      
      String idStr = "" + resourceID;
      for(i = 0 ; i < idStr.length() ; i++){
        byteRecord[count] = (byte)idStr.charAt(i);
        count++;
      }
      byteRecord[count]=(byte)',';
      count++;
      for(i = 0 ; i < escapeURL.length() ; i++){
        byteRecord[count] = (byte)escapeURL.charAt(i);
        count++;
      }
      byteRecord[count]=(byte)'\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
    }
    catch(Exception e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpResourceMetaRecord", "Error in dumping Resource meta record.", e);
    }
  }

  /**
   * Any integer other than 1 disables the flag. Non-numeric input leaves the previous value and
   * logs an error.
   */
  public static void parseAndSetEnableErrorRedirectionPageValue(String value) {  
    try {
      //0 means false and 1 means true
      NDSys.enableErrorRedirectionPage = (1 == Integer.parseInt(value))? true : false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetEnableErrorRedirectionPageValue"
        + " | Unable to set parseAndSetEnableErrorRedirectionPageValue mode."
        + " Passed value by user : " + value);
    }
  }
  
  public static void parseAndSetTransformThreadSubClass(String value) {  
    try {
      //0 means false and 1 means true
      NDSys.isTransformThreadSubClass = (1 == Integer.parseInt(value))? true : false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetTransformThreadSubClass"
        + " | Unable to set parseAndSetTransformThreadSubClass mode."
        + " Passed value by user : " + value);
    }
  }

  public static int getWaitTimeInSecs() {
    return waitTimeInSecs;
  }

  /**
   * An unparsable value resets the wait time to the 120-second default rather than keeping the
   * previous value.
   */
  public static void setWaitTimeInSecs(String waitTimeInSecs) {
    try {
      NDSys.waitTimeInSecs = Integer.parseInt(waitTimeInSecs);
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ASThread max restart wait time has been modified to - " + NDSys.waitTimeInSecs);
    } catch (Exception ex) {
       NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDSys", "setWaitTimeInSecs", 
               "Exception while setting max wait time while restarting AS Threads - ", ex);
      NDSys.waitTimeInSecs = 120;
    }
  }

    public static int getEnableWaitSyncQueueTime() {
        return enableWaitSyncQueueTime;
    }

    public static void setEnableWaitSyncQueueTime(String enableWaitSyncQueueTime) {
        try {
            int value = Integer.parseInt(enableWaitSyncQueueTime);
            NDSys.enableWaitSyncQueueTime = value;
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "setEnableWaitSyncQueueTime"
                    + "| Unable to set EnableWaitSyncQueueTime mode."
                    + " Passed value by user : " + enableWaitSyncQueueTime);
        }
    }
    
      /**
       * Expects two integers separated by a literal "%20", such as "200%20500". Any parse failure,
       * or a missing second value, restores both codes to 200 and 500.
       */
      public static void setUnhandleExceptionStatusConf(String unhandleExceptionStatusConf) {
        try {
          String[] arrValue = unhandleExceptionStatusConf.split("%20");
          unhandledMinExpectedStatusCode = Integer.parseInt(arrValue[0]);
          unhandledStatusCode = Integer.parseInt(arrValue[1]);
        } catch(Exception e) {
          unhandledMinExpectedStatusCode = 200;
          unhandledStatusCode = 500;
        }
    }
      public static int getLogNonNSFlowpath() {
        return logNonNSFlowpath;
    }
            
      public static int getBCIURILogLevel() {
        return bciUriLogLevel;
    }

    public static void setBCIURILogLevel(int bciUriLogLevel) {
        NDSys.bciUriLogLevel = bciUriLogLevel;
    }

    public static int getBCIURIMaxLen() {
        return bciUriMaxLength;
    }
    
     public static long getNdSessionIdleTimeOutSecs() {
        return ndSessionIdleTimeOutSecs;
    }

    /**
     * An unparsable value resets the threshold to its default of 900000.
     */
    public static void setThresholdForHeartBeat(String value) {
        try {
            NDSys.ndHeartBeatThreshold = Integer.parseInt(value);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setThresholdForHeartBeat", "Error in parsing keyword setThresholdForHeartBeat  ", e);
            }
            NDSys.ndHeartBeatThreshold = 900000;
        }
    }
    
    public static void setEnableCaptureNetDelay(String value) {
        try {
            NDSys.enableCaptureNetDelay = (1 == Integer.parseInt(value))? true : false;
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableAccessibilityForBTStatusCode", "Error in parsing keyword enableAccessibilityForBTStatusCode  ", e);
            }
        }
    }
  
  /**
   * When the flag is turned on, MBean details are dumped and the JSON file is written at once,
   * during keyword parsing.
   */
  public static void setEnableMbeanInfo(String value)
  {
    try{
      NDSys.captureJMXMbeanInfo = (1 == Integer.parseInt(value))? true : false;
      if(NDSys.captureJMXMbeanInfo)
      {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JSON File for MBean is going to create....");
        NDSys.fetchAndDumpMbeanDetails();
        
        NDSys.createJsonFileforMbean();
        
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "JSON File for MBean is created!!");
      }
    }
    catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableMbeanInfo", "Error in parsing keyword enableAccessibilityForBTStatusCode  ", e);
      }
    }
  }
  
  /**
   * Loads platform MBean data and writes it to the file chosen by getMbeanFilePath. Returns that
   * path, or null if no writable file was found or an exception occurred. If loading fails, it
   * returns null without writing.
   */
  public static String createJsonFileforMbean(){
    
    /*** fetching mbean server ***/
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    NDListener ndListener = new NDListener();
    String filePath = null;
    MbeanLoader mbeanLoader = new MbeanLoader(server, ndListener);
    if (mbeanLoader == null) return null;
    
    boolean isloaded = mbeanLoader.loadMbeanData();
    
    try{
      if(isloaded){
        filePath = getMbeanFilePath();
        if(bciTraceLevel > 4)  
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getMbeanLoadedFileForJavaAgent() method is getting called.");
        
        if(null != filePath){
          mbeanLoader.getMbeanLoadedFileForJavaAgent(filePath);
        }
        return filePath;
      }
      return filePath;
    }
    catch(Exception e){
      if (getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "createJsonFileforMbean", "Exception occured while creating Json File for Mbean. Exception is:", e);
      }
      return null;
    }
  }
  
  /**
   * Picks MbeanInfo_tier_server_app.json under ND home/logs, creating the file if absent. It falls
   * back to java.io.tmpdir when that file can't be written. Returns null if neither location is
   * writable. If an exception is thrown, it returns whichever path was being tried at the time.
   */
  public static String getMbeanFilePath(){
    String filePath = null;
    String fileName = "MbeanInfo_" + NDSettings.ndBCISettings.getTierName() +"_"+NDSettings.ndBCISettings.getAppServerName() +"_"+
            NDSettings.ndBCISettings.getAppName()+ ".json";
        
    try{
      filePath = getNDHome()+File.separator+"logs"+File.separator + fileName;
      File file = new File(filePath);
      boolean result = file.createNewFile();  // if file already exists will do nothing 
      if(result || file.canWrite()) { // file created now or already writable
        return filePath;
      }
      else {
        // if not allowed to write into a file
        filePath = System.getProperty("java.io.tmpdir") + File.separator + fileName;
        file=new File(filePath);
        result = file.createNewFile();
        if(result || file.canWrite()) {
          return filePath;
        }
        else {
          if(getBCITrace() > 0){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Not able to dump MBean Info File");
          }
          return null;
        }
      }
    }
    catch (Exception e) {
      if (getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getMbeanFilePath", "Exception occured while checking file write access", e);
    }
    return filePath;
  }
}
