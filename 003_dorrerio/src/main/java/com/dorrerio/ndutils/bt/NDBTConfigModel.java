/*
 * Turns pipe-delimited threshold lines into per-BT threshold objects held in a shared static
 * concurrent map. An "All" line also changes the shared default thresholds in place.
 * configureThreasoldValues builds a fresh Thresholds for each valid line and attaches it to an
 * object taken from this map, from NDBTManager.btNameToIDThresoldObjMap, or newly created.
 * getBTThresoldObjFromThresholdConfigModel returns the mapped object or lazily inserts one that
 * shares the default Thresholds instance. BTThreashold carries per-BT metadata plus a Thresholds
 * reference, and Thresholds holds the timing limits and a request/response capture counter that
 * callers decrement and reset.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class NDBTConfigModel {

  private static final byte INDEX_SLOW = 1;
  private static final byte INDEX_VERY_SLOW = 2;
  public static final int DEFAULT_VALUE_SLOW_THRESOLD = 3000;
  private static final int DEFAULT_VALUE_VERY_SLOW_THRESOLD = 5000;

  private static final String DEFAULT_NAME_FOR_ALL_URI = "All";
  
  private static final byte INDEX_ENABLEREQRES = 3;
  private static final byte INDEX_thresholdCounterForCaptureReqRes = 4;
  private static final byte INDEX_INSTR_LEVEL = 5;
  private static final int DEFAULT_VALUE_TRACE_REQUEST = 0;
  private static long DEFAULT_VALUE_TRACE_REQUEST_COUNTER = 0;
  private static final int DEFAULT_INSTR_LEVEL = 1;
  private static final String DEFAULT_LOG_LEVEL = "None";
  private static final byte INDEX_LOG_LEVEL = 6;
  /**
   * Its Thresholds instance is shared by every object created for an unknown name, so the in-place
   * setters used for an "All" line reach all of those objects at once.
   */
  public static BTThreashold default_threshold = new BTThreashold(DEFAULT_NAME_FOR_ALL_URI, new Thresholds(DEFAULT_VALUE_SLOW_THRESOLD, DEFAULT_VALUE_VERY_SLOW_THRESOLD,DEFAULT_VALUE_TRACE_REQUEST,DEFAULT_VALUE_TRACE_REQUEST_COUNTER,DEFAULT_INSTR_LEVEL,DEFAULT_LOG_LEVEL));  
  public static ConcurrentHashMap<String, BTThreashold> btThresoldConfigMap = new ConcurrentHashMap<String, NDBTConfigModel.BTThreashold>();
  /**
   * Recomputed only at the end of configureThreasoldValues, so entries later inserted by
   * getBTThresoldObjFromThresholdConfigModel are not counted until the next configuration pass.
   */
  public static int thresholdMapSize = 0;

  //'thresholdData' line format is btName|slowThresold|verySlowThresold[|traceRequest|thresholdCounter[|instrLevel[|logLevel]]]
  //eg :  All|2000|4000
  //Empty lines and lines starting with '#' or ' ' are ignored
  
  public static void configureThreasoldValues(String thresholdData[]) {

    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","Reading Configuration File From sent from NDC Started.");

    for(String currLine:thresholdData) {
      // A line with a leading space is skipped whole rather than trimmed.
      if (currLine.length() == 0 || currLine.startsWith("#") || currLine.startsWith(" ")) { 
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Invalid line found, so ignoring.");
        continue;}
      // The pipe is escaped because split takes a regex. Trailing empty fields are dropped, so
      // "All|2000|4000|" still yields 3 fields.
      String[]  eachFileds = currLine.split("\\|");
      if(eachFileds.length < 3)
      {
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1)NDListener.logBCITrace(Server.TestRunIDValue, "", "","Invalid line found, so ignoring. CurrentLine : " + currLine);
        continue;
      }
      try {

        // Only the name is trimmed. A numeric field such as " 2000" throws NumberFormatException,
        // and the catch below skips that line.
        String btName = eachFileds[0].toString().trim();
        int slowThresold = Integer.parseInt(eachFileds[INDEX_SLOW].toString());
        int verySlowThresold = Integer.parseInt(eachFileds[INDEX_VERY_SLOW].toString());
        int traceRequest = 0;
        long thresholdCounter = 0;
        int instrLevel = DEFAULT_INSTR_LEVEL;
        String logLevel = DEFAULT_LOG_LEVEL;
        // The slow limit must be strictly below the very-slow limit: "All|4000|4000" is skipped,
        // while "All|3999|4000" is accepted.
        if(slowThresold >= verySlowThresold){
          if(NDBTMonitor.getBtMonitorTraceLevel() > 1) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","SlowThresold could not be greater or equal to verySlowThresoold, so ignoring cureent line : " + currLine + " slowValue : " + slowThresold + " verySlow : " + verySlowThresold );
          continue;
        }
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","After Parsing current line , " + currLine + " btName = "+btName + " slowThresold "+slowThresold+ " verySlow " +verySlowThresold);

        // Both optional fields must be present together. A 4-field line such as
        // "Login|1000|2000|1" leaves traceRequest at 0.
        if(eachFileds.length > 4) 
        {
          traceRequest = Integer.parseInt(eachFileds[INDEX_ENABLEREQRES].toString());
          thresholdCounter = Long.parseLong(eachFileds[INDEX_thresholdCounterForCaptureReqRes].toString());
        }
        
        // The instrumentation level is read only when field 5 exists, otherwise
        // DEFAULT_INSTR_LEVEL (1) stays.
        if(eachFileds.length > 5) 
        {
          instrLevel = Integer.parseInt(eachFileds[INDEX_INSTR_LEVEL].toString());
        }
        
        // The log level is read only when field 6 exists, otherwise it stays "None".
        if(eachFileds.length > 6) 
        {
          logLevel = eachFileds[INDEX_LOG_LEVEL].toString().trim();
        }
       
        // A new instance is made per line, so its reset value for the capture counter is this
        // line's thresholdCounter.
        Thresholds threshold = new Thresholds(slowThresold, verySlowThresold, traceRequest, thresholdCounter,instrLevel,logLevel);
        // Lookup order is this map first, then NDBTManager's map, then a new object. Reusing
        // NDBTManager's object keeps both maps pointing at the same instance.
        BTThreashold btThreashold = btThresoldConfigMap.get(btName);
        if(null == btThreashold)
        {//If btObject is not created
          //check if BTName exist in All BT name map, then use same object from there else create new object for current BT name
          btThreashold = NDBTManager.btNameToIDThresoldObjMap.get(btName);
          if(null == btThreashold)
            btThreashold = new BTThreashold(btName, threshold); //creating new object
          //After updating thresHold on old object it will visible on NDBTManager.btNameToIDThresoldObjMap
          btThreashold.setThresholds(threshold);
          btThresoldConfigMap.put(btName, btThreashold);
        }
        //always update threshold
        btThreashold.setThresholds(threshold);
        // The match ignores case. The default is changed field by field rather than replaced, so
        // objects already sharing its Thresholds see the new values.
        if(DEFAULT_NAME_FOR_ALL_URI.equalsIgnoreCase(btName))
         {
           default_threshold.getThresholds().setSlowThresholds(slowThresold);
           default_threshold.getThresholds().setVerySlowThresholds(verySlowThresold);
           default_threshold.getThresholds().setTraceRequest(traceRequest);
           default_threshold.getThresholds().setThresholdCounterForCaptureReResBody(thresholdCounter);
           default_threshold.getThresholds().setInstrLevel(instrLevel);
           default_threshold.getThresholds().setLogLevel(logLevel);
         }
      } catch(Exception e) {
        if(NDBTMonitor.getBtMonitorErrorLevel() > 1) 
            NDListener.logBCIError(Server.TestRunIDValue, "", "","Unable to configureThreasoldValues properly...", e);
      }
    }
    thresholdMapSize = btThresoldConfigMap.size();
 
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","Reading Configuration File From sent from NDC Completed. Current Collection Of thresholdSize : " + thresholdMapSize);
  }

   //Updates thresholds only for a BT already known to NDBTManager
   protected static void  updateThresholdDataAtRuntime(String btName, Thresholds threshold) 
  {
     // Only objects already held by NDBTManager are updated. A name present only in
     // btThresoldConfigMap is ignored unless both maps hold the same instance.
     BTThreashold btObj = NDBTManager.btNameToIDThresoldObjMap.get(btName);
     if (btObj != null)
       btObj.setThresholds(threshold);
   }

  /**
   * Clears the flag on every object in the config map. Objects held only by NDBTManager's map are
   * not touched.
   */
  public static void resetDumpMetadataFlag(){
    Iterator<BTThreashold> itrThresholds = btThresoldConfigMap.values().iterator();

    while(itrThresholds.hasNext()){
      BTThreashold obj =  itrThresholds.next();
       obj.setMetadataDumped(false);
    }
  }

  /**
   * putIfAbsent settles concurrent first calls for the same name, so the object inserted first is
   * returned to every caller. The trace below is logged only on the lookup-hit path.
   */
  public static BTThreashold getBTThresoldObjFromThresholdConfigModel(String BTName) {
    BTThreashold btObject = btThresoldConfigMap.get(BTName);
    if (null == btObject) {
     
      btObject = new BTThreashold(BTName, default_threshold.getThresholds());
      BTThreashold existing = btThresoldConfigMap.putIfAbsent(BTName, btObject);
      if (null != existing)
        btObject = existing;
      //If null, returning new object sharing the default thresholds
      return btObject;
      
    }
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","Trying to get thrshold value : BTName - " + BTName);
    return btObject;
  }

  /**
   * Per-BT state. The Thresholds reference may be shared with other instances, and the remaining
   * fields are plain per-object values.
   */
  public static class BTThreashold {
	
	/**
	 * The getter returns this same list, so callers' changes affect this object. The setter
	 * replaces the reference.
	 */
	private ArrayList<NDTag> listOfTags = new ArrayList<NDTag>();
    private String btName;
    private int btId;
    private boolean isMetadataDumped ;
	  private Thresholds thresholds;
    private String btHeaderName;
    private String btHeaderValue;
    private byte btCategory;
    private boolean isTranxAsync = false;
    /**
     * Rule ids start at -1 until a setter assigns them.
     */
    public int selfRuleId = -1;
    public int parentRuleId = -1;
    private boolean aIFlag;
    private long aIStartTime;
    private long aIEndTime;
    private long aITotalSessionduration;
    private String aISessionName="NA";
    
    
    public ArrayList<NDTag> getListOfTags() {
		return listOfTags;
	}

	public void setListOfTags(ArrayList<NDTag> listOfTags) {
		this.listOfTags = listOfTags;
	}
    public int getSelfRuleId() {
      return selfRuleId;
    }

    public void setSelfRuleId(int selfRuleId) {
      this.selfRuleId = selfRuleId;
    }

    public int getParentRuleId() {
      return parentRuleId;
    }

    public void setParentRuleId(int parentRuleId) {
      this.parentRuleId = parentRuleId;
    }
    public String getaISessionName() {
      return aISessionName;
    }

    public void setaISessionName(String aISessionName) {
      this.aISessionName = aISessionName;
    }

    public boolean isAIFlag() {
      return aIFlag;
    }

    public void setAIFlag(boolean aIFlag) {
      this.aIFlag = aIFlag;
    }

    /**
     * Reads and writes aITotalSessionduration, not the start and end times.
     */
    public long getDuration() {
      return aITotalSessionduration;
    }

    public void setDuration(long duration) {
      this.aITotalSessionduration = duration;
    }

    public long getAIStartTime() {
      return aIStartTime;
    }

    public void setAIStartTime(long aIStartTime) {
      this.aIStartTime = aIStartTime;
    }

    public long getAIEndTime() {
      return aIEndTime;
    }

    public void setAIEndTime(long aIEndTime) {
      this.aIEndTime = aIEndTime;
    }

    public boolean isTranxAsync() {
      return isTranxAsync;
    }

    public void setTranxAsync(boolean isTranxAsync) {
      this.isTranxAsync = isTranxAsync;
    }

    public void setBtHeaderValue(String btHeaderValue) {
      this.btHeaderValue = btHeaderValue;
    }

    public String getBtHeaderValue() {
      return btHeaderValue;
    }

    public boolean isMetadataDumped() {
      return isMetadataDumped;
    }

    public void setMetadataDumped(boolean isMetadataDumped) {
      this.isMetadataDumped = isMetadataDumped;
    }

    public int getBtId() {
      return btId;
    }

    public void setBtId(int btId) {
      this.btId = btId;
    }
    
        public Thresholds getThresholds() {
          return thresholds;
        }
    
        public void setThresholds(Thresholds thresholds) {
          this.thresholds = thresholds;
        }

      

	/**
	 * Stores the given Thresholds reference as is, so instances built from the same Thresholds
	 * share its state.
	 */
	public BTThreashold(String urlName, Thresholds threshold) {
      super();
      this.btName = urlName;
      this.thresholds = threshold;
    }

   

    public String getBtName() {
      return btName;
    }
    public byte getbtcategory() {
      return btCategory;
    }
    public void setbtCategory( byte Category) {
      this.btCategory = Category;
    }

    public String getBtHeaderName () {
      return btHeaderName;
    }
    public void setBtHeaderName(String btHeaderName) {
      this.btHeaderName = btHeaderName;
    }
    
    @Override
    public String toString() {
      return "BT Name " + btName + " isMetadataDump - " + isMetadataDumped;
    }

 }


  /**
   * Timing limits plus a capture counter that counts down from the configured value and can be
   * restored with resetThresholdCounter.
   */
  public static class Thresholds {
  	 private int slowThresholds;
     private int verySlowThresholds;
     /**
      * Volatile so that reads by other threads see updates without locking.
      */
     private volatile int traceRequest;
     private volatile long thresholdCounterForCaptureReResBody;
     /**
      * Holds the counter value given at construction and serves only as the value that
      * resetThresholdCounter restores.
      */
     private volatile long reqResCaptureCounter;
     private int instrLevel;
     private String logLevel;
    public Thresholds(int slowThresholds, int verySlowThresholds,int traceRequest,long thresholdCounter,int instrLevel,String logLevel) {
      super();
      this.slowThresholds = slowThresholds;
      this.verySlowThresholds = verySlowThresholds;
      this.traceRequest = traceRequest;
      thresholdCounterForCaptureReResBody = thresholdCounter;
      this.instrLevel = instrLevel;
      // Both counters start from the same value, and only thresholdCounterForCaptureReResBody
      // changes afterwards.
      reqResCaptureCounter = thresholdCounter;
      this.logLevel = logLevel;
    }
    
    
    public String getLogLevel() {
      return logLevel;
    }



    public void setLogLevel(String logLevel) {
      this.logLevel = logLevel;
    }



    /**
     * Restores the construction-time value, not the value from the last setter. For example, the
     * default starts at 0, an "All" line sets the counter to 50, and a reset brings it back to 0.
     */
    public synchronized void resetThresholdCounter(){
      thresholdCounterForCaptureReResBody = reqResCaptureCounter;
    }

    public long getThresholdCounterForCaptureReResBody() {
      return thresholdCounterForCaptureReResBody;
    }



    public void setThresholdCounterForCaptureReResBody(long thresholdCounterForCaptureReResBody) {
      this.thresholdCounterForCaptureReResBody = thresholdCounterForCaptureReResBody;
    }



    public int getInstrLevel() {
      return instrLevel;
    }



    public void setInstrLevel(int instrLevel) {
      this.instrLevel = instrLevel;
    }



    public int getTraceRequest() {
        return traceRequest;
    }
    public void setTraceRequest(int traceRequest) {
        this.traceRequest = traceRequest;
    }
    
    /**
     * Synchronized because -- on a volatile long is not atomic. There is no lower bound, so
     * repeated calls drive the counter below 0.
     */
    public synchronized void decrimentRequestResponseCounter() {
      thresholdCounterForCaptureReResBody--;
    }
    public int getSlowThresholds() {
      return slowThresholds;
    }
    public void setSlowThresholds(int slowThresholds) {
      this.slowThresholds = slowThresholds;
    }
    public int getVerySlowThresholds() {
      return verySlowThresholds;
    }
    public void setVerySlowThresholds(int verySlowThresholds) {
      this.verySlowThresholds = verySlowThresholds;
    }
    
  }



}
