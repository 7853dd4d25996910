/*
 * Holds the dynamic-diagnostics auto-instrumentation settings and parses them from an array of
 * keyword=value lines into a fresh instance, which is then published as
 * NDSettings.ndDynamicSettings. The parser reads the lines once, in order. Scalar keywords fill
 * fields through setters, and filter keywords build the thread and BT white and black sets. The
 * duration keyword at once schedules trigger windows on BT threshold objects through
 * NDDynamicDiagnostics, using the BT name from an earlier BT line. For the All_BT and All_BT_Seq
 * names, getAllBTCount refills the shared static allBTIdsList from NDBTMonitor.aggBTDataArr and
 * the parser walks that list, while overridden NDASSettings getters expose the parsed values under
 * generic auto-instrumentation names.
 */
package com.dorrerio.ndutils.dynamicDiagnostics;

import com.dorrerio.ndutils.NDASSettings;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTConfigModel.BTThreashold;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitorAggData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Each instance starts from the field defaults below, so any keyword missing from the parsed lines
 * keeps its default in the published object.
 */
public class NDDynamicSettings extends NDASSettings implements Cloneable  {
  /**
   * Set by setDdRetainChanges, which stores true for a DDRetainchanges value of 0 and false for
   * any other number; isRemoveAutoInstrMethods returns this value, and toString prints 0 for true
   * and 1 for false.
   */
  public boolean ddRetainChanges = false; // to check Changes will retain or not (1) Retain changes (0)Remove Changes
  /**
   * This field and the next three are set together from the four %-separated parts of
   * DDAcknowledgemode, in this field order.
   */
  public int ddCompletionMode = 2; // (1) Ack required at appmon side once diagnostics done. (2) No Ack required
  public int ddApplyMode = 2; // (1)Apply direct. (2)Apply only when available
  public int ddOptionForNDC = 1; //(1) Yes we want to send file.  (2) No we don't want to send file to NDC
  public int ddSaveFileOption = 1; //(1) Don't Save  (2) Save
  /**
   * Filled from the BT line and printed by toString; the parser itself works from its local btName
   * copy.
   */
  public String btname = "";
  
  public int ddDumpdataMode = 2;//1 => on, 2 => off
  /**
   * Filled from DDInstrsampleThreshold and exposed through getAutoInstrSampleInterval.
   */
  public int ddInstrsampleThreshold = 1000;//sample interval
  public float ddInstrPct = 50;//Auto instr pct
  public float ddRemoveInstrPct = 60;//Auto deinstr pct
  /**
   * Filled from DDMinAvgResponseTime and exposed through getAutoInstrDurationThreshold.
   */
  public int ddMinAvgResponseTime = 1;//Min avg response time for a method
  public int ddTraceLevel = 1;//Trace level for DD sub feature
  /**
   * Filled from DDMaxMethods and exposed through getAutoInstrMapSize.
   */
  public int ddMaxmethods = 1000;//Max methods to instrument
  public int ddSampleInterval = 10;//Interval in which Dynamic Diagnostics should sample the Method
  public int ddConcurrentThresholdForAI = 5;//Concurrent threshold for Auto Instr
  /**
   * DDExceptionWeigth sets both this field and exitPointWeight to the same number.
   */
  public int exceptionWeight = 10;//Weight that need to multiplied by the exceptions of a method
  public int exitPointWeight = 10;//Weight that need to multiplied by the exit point of a method
  /**
   * Filled from DDStackDepthFilter and exposed through getMinAutoInstrStackDepth.
   */
  public int ddStackDepthFilter = 10;//Stack depth tiill which we want to fetch method data
  /**
   * The two times are epoch milliseconds set when a duration line is parsed, and ddAIInterval
   * holds that line's value in seconds, so end = start + interval * 1000.
   */
  public long ddStartAITime = 0;//AI start time
  public long ddEndAITime = 0;//AI end time
  public long ddAIInterval = 0;//duration to keep AI on
  
  
  /**
   * Filled from DDAIThreadBlackList and DDAIThreadWhiteList lines; a black list is replaced only
   * by a non-empty parse result, while a white list is replaced by any result.
   */
  public HashSet<String> blackListThreadCollectionForAI = new HashSet<String>();
  public HashSet<String> whiteListThreadCollectionForAI = new HashSet<String>();

  /**
   * Filled from DDAIBTBlackList and DDAIBTWhiteList lines, by the same replacement rules as the
   * thread sets.
   */
  public HashSet<String> blackListBTCollectionForAI = new HashSet<String>();
  public HashSet<String> whiteListBTCollectionForAI = new HashSet<String>();
  
  /**
   * Shared by all instances and every parse; getAllBTCount refills it on each call, so it holds
   * the BTs found by the latest call.
   */
  public static List<BTThreashold> allBTIdsList = new ArrayList<BTThreashold>(200);
  
  /**
   * Walks the BT aggregate array and adds every non-null threshold object to allBTIdsList,
   * returning the number found in this pass. Returns 0 on any
   * exception.
   */
  public static int getAllBTCount() {
    try {
      // Null slots in NDBTMonitor.aggBTDataArr, and slots whose threshold object is null, are
      // skipped, so the count can be smaller than the array length.
      int size = NDBTMonitor.aggBTDataArr.length;
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicSettings : getAllBTCount () size of aggBTDataArr :" + size);
      }
      allBTIdsList.clear();
      for (int i = 0; i < size; i++) {
          NDBTMonitorAggData aggData = NDBTMonitor.aggBTDataArr[i];
        if (null != aggData) {
          BTThreashold btObj = aggData.getBtThresoldObj();
          if (null != btObj) {
            // allBTIdsList is static and cleared at the start of each call, so two calls over
            // 3 BTs leave 3 entries.
            allBTIdsList.add(btObj);
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicSettings : getAllBTCount () btobject is found at index :" + i);
            }
          }
          else {
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicSettings : getAllBTCount () btobject is found null at index :" + i);
            }
          }
        }
      }
      // Equals the number of threshold objects added in this pass, since the list was cleared
      // first.
      return allBTIdsList.size();
    }
    catch (Exception e) {
      // An exception thrown after the clear leaves allBTIdsList holding whatever was added before
      // it, while the method returns 0.
      NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicSettings", "getAllBTCount", "Exception in  getAllBTCount", e);
    }
    return 0;
  }
  
  /**
   * Builds a new settings object from the lines and publishes it only if every line is handled
   * without an exception; a null array returns at once and keeps the current settings. Effects
   * made while a line is read, such as the session id, the white-list flag and BT triggers, stay
   * in place even when a later line throws and the object is never published.
   */
  public static void parseDynamicSettingsFile(String[] dynamicSettings) {
    try {
      if (null == dynamicSettings) {
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDDynamicDiagnostics : parseDynamicSettings , Either enableDDAI keyword is disabled or NO Entries given for Configuration :" + dynamicSettings);
        return;
      }

      String btName = null;
      String sessionName = null;
      long duration = 0;
      long startTimeForBT = 0, endTimeForBT = 0;

      // Other code cannot see this object until the assignment after the loop.
      NDDynamicSettings currSettingObj = new NDDynamicSettings();

      for (String ddkeyword : dynamicSettings) {
        // A line holding only spaces is neither empty nor commented; it falls through and is
        // ignored because it matches no keyword prefix.
        if (ddkeyword.length() == 0 || ddkeyword.startsWith("#")) {
          if (NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicSettings : line is commented or null, hence going for next entry");
          continue;
        }
        // Only the text between the first and second = is used: "DDTraceLevel= 3" gives "3". A
        // line with no text after = yields a one-element array, so a branch reading value[1]
        // throws and aborts the parse.
        String[] value = ddkeyword.split("=");
        if (value.length > 1)
          value[1] = value[1].trim();

        // Keywords are matched by prefix in this order and the first match wins; some prefixes
        // include the = sign and some do not, and a line that matches none is skipped with no log.
        if (ddkeyword.startsWith("DDSampleInterval")) { // DDSampleInterval
          currSettingObj.setDdSampleInterval(Integer.parseInt(value[1]));
        }

        else if (ddkeyword.startsWith("DDTraceLevel")) { // DDTraceLevel
          currSettingObj.setDdTraceLevel(Integer.parseInt(value[1]));
        }

        else if (ddkeyword.startsWith("DDMaxMethods")) { // DDMaxmethods
          currSettingObj.setDdMaxmethods(Integer.parseInt(value[1]));
        }
        else if(ddkeyword.startsWith("DDConcurrentAIThreshold")) { //DDConcurrentAIThreshold  
          currSettingObj.setDdConcurrentThresholdForAI(Integer.parseInt(value[1]));
        }
        else if(ddkeyword.startsWith("DDExceptionWeigth")) { //DDExceptionWeigth
          // One value feeds both weights: DDExceptionWeigth=5 makes exceptionWeight and
          // exitPointWeight both 5.
          currSettingObj.setExceptionWeight(Integer.parseInt(value[1]));
          currSettingObj.setExitPointWeight(Integer.parseInt(value[1]));
        }
        else if(ddkeyword.startsWith("DDStackDepthFilter")) { //DDStackDepthFilter
          currSettingObj.setDdStackDepthFilter(Integer.parseInt(value[1]));
        }
        
        else if (ddkeyword.startsWith("DDMinAvgResponseTime=")) {//DDMinAvgResponseTime
          currSettingObj.setDdMinAvgResponseTime(Integer.parseInt(value[1]));
        } 
        else if (ddkeyword.startsWith("DDInstrsampleThreshold=")) {//DDInstrsampleThreshold= 
          currSettingObj.setDdInstrsampleThreshold(Integer.parseInt(value[1]));
        } 
        else if (ddkeyword.startsWith("dump_data=")) { //dump_data=
          currSettingObj.setDdDumpdataMode(Integer.parseInt(value[1]));
        } else if (ddkeyword.startsWith("DDAcknowledgemode")) { // DDAcknowledgemode
          // Needs four %-separated parts: "DDAcknowledgemode=1%2%1%2" gives completion 1, apply 2,
          // NDC option 1 and save option 2; fewer parts throw and abort the parse.
          String[] acknowledgevalues = value[1].split("%");
          currSettingObj.setDdCompletionMode(Integer.parseInt(acknowledgevalues[0].trim()));
          currSettingObj.setDdApplyMode(Integer.parseInt(acknowledgevalues[1].trim()));
          currSettingObj.setDdOptionForNDC(Integer.parseInt(acknowledgevalues[2].trim()));
          currSettingObj.setDdSaveFileOption(Integer.parseInt(acknowledgevalues[3].trim()));
        }
        else if (ddkeyword.startsWith("DDRetainchanges=")) //DDRetainchanges=1        
          currSettingObj.setDdRetainChanges(Integer.parseInt(value[1]));
        
        else if (ddkeyword.startsWith("DDInstrPct=")) //DDInstrPct        
          currSettingObj.setDdInstrPct( Float.parseFloat(value[1]));

        else if (ddkeyword.startsWith("DDRemoveInstrPct=")) //DDRemoveInstrPct        
          currSettingObj.setDdRemoveInstrPct(Float.parseFloat(value[1]));  

        else if (ddkeyword.startsWith("sessionId=")) { // sessionId
          // The session id is stored statically in NDDynamicDiagnostics as soon as the line is
          // read, not when the settings object is published.
          NDDynamicDiagnostics.setDdAISessionId(value[1]);
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SessionId from config Gui " + value[1]);
        } 
        else if (ddkeyword.startsWith("BT")) { // BT
          // Kept in a local so that a later duration line can use it; a second BT line replaces it
          // for later duration lines.
          btName = value[1];
          currSettingObj.setBtName(btName);
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " btName : : " + btName);
        } 
        else if (ddkeyword.startsWith("duration")) { // duration
          // The duration is in seconds: duration=60 sets start to now and end to start + 60000. A
          // BT line must come earlier, or btName is still null here and the trim below throws into
          // the outer catch.
          duration = Long.parseLong(value[1]);
          currSettingObj.setDdStartAITime(System.currentTimeMillis());
          currSettingObj.setDdIntervalTime(duration);
          currSettingObj.setDdEndAITime(currSettingObj.ddStartAITime + (currSettingObj.ddAIInterval*1000));
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AI Session    ************************************************* ");
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AI Session    startTime : " + currSettingObj.getDdStartAITime());
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AI Session    Endtime : " + currSettingObj.getDdEndAITime());
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AI Session    Interval : " + currSettingObj.getDdIntervalTime());
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AI Session    ************************************************* ");
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " btName : : " + btName);
          // All_BT gives every BT the full duration in parallel; the clock is read again for each
          // BT, so start times can differ by the time the loop takes.
          if (btName.trim().equalsIgnoreCase("All_BT")) {
            int btcount = getAllBTCount(); // Apply same Interval to ALL BT Parellal
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "All_BT---- Total duration : " + duration + "  btcount : " + btcount);
            for (BTThreashold btObj : allBTIdsList) {
              startTimeForBT = System.currentTimeMillis();
              endTimeForBT = startTimeForBT + (duration * 1000);
              // The session end time computed above is passed to every BT as well as that BT's own
              // window.
              NDDynamicDiagnostics.storeValuesInBTObjForTriggerAI(btObj, startTimeForBT, endTimeForBT, sessionName, currSettingObj.ddEndAITime);
            }
          } 
          else if (btName.trim().equalsIgnoreCase("All_BT_Seq")) {

            int btcount = getAllBTCount(); // Divide each BT Interval according to count of BT is UI
            // btcount is the size of the shared static allBTIdsList as refilled by this call; if
            // it is 0 there are no BTs to trigger and the full duration is kept.
            // Example: duration 60 with 4 BTs gives 15 seconds per BT.
            long duration_seq = btcount > 0 ? duration / btcount : duration;
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "All_BT_Seq--- Total duration : " + duration + " Duration _seq:  " + duration_seq + "  btcount : " + btcount);

            // each BT starts where the previous one ended
            endTimeForBT = System.currentTimeMillis();
            // With duration 60 over 4 BTs starting at time T, the windows are T..T+15000,
            // T+15000..T+30000, and so on up to T+60000.
            for (BTThreashold btObj : allBTIdsList) {
              startTimeForBT = endTimeForBT;
              endTimeForBT = startTimeForBT + (duration_seq * 1000);
              NDDynamicDiagnostics.storeValuesInBTObjForTriggerAI(btObj, startTimeForBT, endTimeForBT, sessionName, currSettingObj.ddEndAITime);
            }
          } 
          else {
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Specified BT case :" + btName);

            // A named BT is looked up in NDBTConfigModel.btThresoldConfigMap and gets the session
            // start and end computed above rather than a window of its own.
            BTThreashold btObj = NDBTConfigModel.btThresoldConfigMap.get(btName);
            NDDynamicDiagnostics.storeValuesInBTObjForTriggerAI(btObj, currSettingObj.ddStartAITime, currSettingObj.ddEndAITime, sessionName, currSettingObj.ddEndAITime);
          }
        }

        else if (ddkeyword.startsWith("DDAIThreadBlackList")) { // DDAIThreadBlackList
          // The whole line, not the = split, is split on |: "DDAIThreadBlackList|t1,t2" gives
          // values[1] = "t1,t2".
          String[] values = ddkeyword.split("\\|");
          HashSet<String> filterList = new HashSet<String>(200);
          filterList = configureFiltersForDD(values);
          // Only a non-empty result replaces the set, so NA or a missing value keeps the default
          // or a set from an earlier line.
          if (filterList.size() > 0)
            currSettingObj.blackListThreadCollectionForAI = filterList;
          
        } 
        else if (ddkeyword.startsWith("DDAIBTBlackList")) { // DDAIBTBlackList
          String[] values = ddkeyword.split("\\|");
          HashSet<String> filterList = new HashSet<String>(200);
          filterList = configureFiltersForDD(values);
          if (filterList.size() > 0)
            currSettingObj.blackListBTCollectionForAI = filterList;
        } 
        else if (ddkeyword.startsWith("DDAIThreadWhiteList")) { // DDAIThreadWhiteList
          String[] values = ddkeyword.split("\\|");
          HashSet<String> filterList = new HashSet<String>(200);
          filterList = configureFiltersForDD(values);
          // Replaced even when empty, which drops entries from an earlier white-list line of the
          // same kind.
          currSettingObj.whiteListThreadCollectionForAI = filterList;
          // This method only ever sets the flag to true, so a later empty white list does not turn
          // it off.
          if (filterList.size() > 0)
            NDDynamicDiagnostics.isWhiteListEnabled = true;
        } 
        else if (ddkeyword.startsWith("DDAIBTWhiteList")) { // DDAIBTWhiteList
          String[] values = ddkeyword.split("\\|");
          HashSet<String> filterList = new HashSet<String>(200);
          filterList = configureFiltersForDD(values);
          currSettingObj.whiteListBTCollectionForAI = filterList;
          if (filterList.size() > 0)
            NDDynamicDiagnostics.isWhiteListEnabled = true;
        }
      }
      
      // Publication happens only here, after the loop has finished without an exception.
      NDSettings.ndDynamicSettings = currSettingObj;
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics: parseDynamicSettingsFile ," + currSettingObj.toString());
      // filtersForDD reads NDSettings.ndDynamicSettings, so this call must come after the
      // assignment above.
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : parseDynamicSettingsFile ,Filter list for dd" + filtersForDD());
    }
    
    catch (Exception e) {
      // The exception is logged only when BCI tracing is on and is not rethrown, so callers cannot
      // tell a failed parse from a good one.
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "parseDynamicSettings", "Exception in parsing keyword for dynamic diagnostics", e);
    }
  }

  /**
   * @return the ddStartAITime
   */
  public long getDdStartAITime() {
    return ddStartAITime;
  }

  /**
   * @param ddStartAITime the ddStartAITime to set
   */
  public void setDdStartAITime(long ddStartAITime) {
    this.ddStartAITime = ddStartAITime;
  }

  /**
   * @return the ddEndAITime
   */
  public long getDdEndAITime() {
    return ddEndAITime;
  }

  /**
   * @param ddEndAITime the ddEndAITime to set
   */
  public void setDdEndAITime(long ddEndAITime) {
    this.ddEndAITime = ddEndAITime;
  }

  /**
   * @return the intervalTime
   */
  public long getDdIntervalTime() {
    // Returns the duration line's value in seconds; the parser multiplies it by 1000 to reach the
    // end time.
    return ddAIInterval;
  }

  /**
   * @param ddDurationTime the intervalTime to set
   */
  public void setDdIntervalTime(long ddDurationTime) {
    this.ddAIInterval = ddDurationTime;
  }

  /**
   * Takes the result of splitting a filter line on | and builds a set from the comma-separated
   * entries of values[1]; entries are not trimmed, so "a, b" yields "a" and " b", and duplicates
   * collapse. Parts after values[1] are ignored, and null is returned if an exception is thrown.
   */
  public static HashSet<String> configureFiltersForDD(String[] values) {
    try {
      HashSet<String> collectionList = new HashSet<String>();

      // The NA check trims first and is case-sensitive, so " NA " counts but "na" becomes a filter
      // entry.
      if (values.length < 2 || values[1].trim().equals("NA")) {
        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Values for Blacklist filter is NA or blank");
        return collectionList;
      }
      String[] filters = values[1].split(","); //split value using ',' as delimeters and add each value to the collection
      for (String filterValue : filters) {
        collectionList.add(filterValue);
      }

      return collectionList;

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicSettings", "configureFiltersForDD", "Exception in configuration for DD filters", e);
      return null;
    }
  }

  /**
   * Reads the published NDSettings.ndDynamicSettings rather than any instance, so it shows the
   * last published settings and needs that field to be set.
   */
  public static StringBuilder filtersForDD() {
    StringBuilder sb = new StringBuilder();

    sb.append("AIPostiveFilters :  1. BTPositiveFilters " + NDSettings.ndDynamicSettings.whiteListBTCollectionForAI.toString());
    sb.append("\n");
    sb.append("2. ThreadPositiveFilters " + NDSettings.ndDynamicSettings.whiteListThreadCollectionForAI.toString());
    sb.append("\n");
    sb.append("AINegativeFilters : 1.BTNegativeFilters " + NDSettings.ndDynamicSettings.blackListBTCollectionForAI);
    sb.append("\n");
    sb.append("ThreadNegativeFilters " + NDSettings.ndDynamicSettings.blackListThreadCollectionForAI.toString());

    return sb;

  }
 
  @Override
  public String toString() {
    // Converts the flag back to its keyword form: true, which came from DDRetainchanges=0, prints
    // 0, and false prints 1.
    int retainvalue = 0;
    if (ddRetainChanges)
      retainvalue = 0;
    else
      retainvalue = 1;   
    // enableDDAI is read from NDDynamicDiagnostics, not from this object, and the filter sets are
    // shown only by size.
    return "Dynamic Diagnostics Keywords: " + "enableDDAI " +  NDDynamicDiagnostics.enableDDAI + " " +"ddTracelevel " + ddTraceLevel + " ddConcurrentThresholdForAI "
        + " " + ddConcurrentThresholdForAI + "BTName " + ": " + btname + " " + "DDRetainchanges " + ": " + retainvalue + "  " +"ddSampleInterval " + ": " + ddSampleInterval +
        " DDAcknowledgemode " + ": " + ddCompletionMode+ "%" + ddApplyMode+ "%" +ddOptionForNDC+ "%" + ddSaveFileOption + "\nAI positive Filters Size :AI-BT-Filters :" + whiteListBTCollectionForAI.size() + "  AI-Thread-Filters : " + whiteListThreadCollectionForAI.size()
        + "\nAI negative Filters Size :AI-BT-Filters :" + blackListBTCollectionForAI.size() + "  AI-Thread-Filters : " + blackListThreadCollectionForAI.size();
  }

  public String getBtName() {
    return btname;
  }

  public void setBtName(String btName) {
    this.btname = btName;
  }

  /**
   * Returns true when DDRetainchanges was 0, since setDdRetainChanges inverts the keyword value.
   */
  @Override
  public boolean isRemoveAutoInstrMethods()
  {
    return ddRetainChanges;
  }
  
  /*
   * DDRetainchanges 0 => Remove Auto Instr Method after Completion  
   */
  public void setDdRetainChanges(int ddRetainChanges) {
    // DDRetainchanges=0 stores true and DDRetainchanges=1, or any other number, stores false.
    this.ddRetainChanges = ddRetainChanges == 0 ? true: false;
  }

  public int getDdCompletionMode() {
    return ddCompletionMode;
  }

  public void setDdCompletionMode(int ddCompletionMode) {
    this.ddCompletionMode = ddCompletionMode;
  }

  public int getDdApplyMode() {
    return ddApplyMode;
  }

  public void setDdApplyMode(int ddApplyMode) {
    this.ddApplyMode = ddApplyMode;
  }

  public int getDdOptionForNDC() {
    return ddOptionForNDC;
  }

  public void setDdOptionForNDC(int ddOptionForNDC) {
    this.ddOptionForNDC = ddOptionForNDC;
  }

  public int getDdSaveFileOption() {
    return ddSaveFileOption;
  }

  public void setDdSaveFileOption(int ddSaveFileOption) {
    this.ddSaveFileOption = ddSaveFileOption;
  }
  
  public int getDdDumpdataMode() {
    return ddDumpdataMode;
  }

  public void setDdDumpdataMode(int ddDumpdataMode) {
    this.ddDumpdataMode = ddDumpdataMode;
  }

  /**
   * Maps the DDInstrsampleThreshold value, default 1000, to the generic sample-interval getter.
   */
  @Override
  public int getAutoInstrSampleInterval() {
    return ddInstrsampleThreshold;
  }

  public void setDdInstrsampleThreshold(int ddInstrsampleThreshold) {
    this.ddInstrsampleThreshold = ddInstrsampleThreshold;
  }

  /**
   * Gives the DDInstrPct value, default 50.
   */
  @Override
  public float getAutoInstrPct() {
    return ddInstrPct;
  }

  public void setDdInstrPct(float ddInstrPct) {
    this.ddInstrPct = ddInstrPct;
  }

  /**
   * Gives the DDRemoveInstrPct value, default 60.
   */
  @Override
  public float getAutoDeInstrPct() {
    return ddRemoveInstrPct;
  }

  public void setDdRemoveInstrPct(float ddRemoveInstrPct) {
    this.ddRemoveInstrPct = ddRemoveInstrPct;
  }

  /**
   * Maps the DDMinAvgResponseTime value, default 1, to the generic duration-threshold getter.
   */
  @Override
  public int getAutoInstrDurationThreshold() {
    return ddMinAvgResponseTime;
  }

  public void setDdMinAvgResponseTime(int ddMinAvgResponseTime) {
    this.ddMinAvgResponseTime = ddMinAvgResponseTime;
  }

  public int getDdTraceLevel() {
    return ddTraceLevel;
  }

  public void setDdTraceLevel(int ddTraceLevel) {
    this.ddTraceLevel = ddTraceLevel;
  }

  /**
   * Maps the DDMaxMethods value, default 1000, to the generic map-size getter.
   */
  @Override
  public int getAutoInstrMapSize() {
    return ddMaxmethods;
  }

  public void setDdMaxmethods(int ddMaxmethods) {
    this.ddMaxmethods = ddMaxmethods;
  }

  public int getDdSampleInterval() {
    return ddSampleInterval;
  }

  public void setDdSampleInterval(int ddSampleInterval) {
    this.ddSampleInterval = ddSampleInterval;
  }

  public int getDdConcurrentThresholdForAI() {
    return ddConcurrentThresholdForAI;
  }

  public void setDdConcurrentThresholdForAI(int ddConcurrentThresholdForAI) {
    this.ddConcurrentThresholdForAI = ddConcurrentThresholdForAI;
  }
  
 
  /**
   * Filled by DDExceptionWeigth, which sets the exit-point weight to the same number.
   */
  @Override
  public int getExceptionWeight() {
    return exceptionWeight; 
  }
  public void setExceptionWeight(int exceptionWeight) {
    this.exceptionWeight = exceptionWeight;
  }
  
  public int getExitPointWeight() {
    return exitPointWeight; 
  }
  public void setExitPointWeight(int exitPointWeight) {
    this.exitPointWeight = exitPointWeight;
  }
  
  /**
   * Maps the DDStackDepthFilter value, default 10, to the generic minimum stack-depth getter.
   */
  @Override
  public int getMinAutoInstrStackDepth() {
    return ddStackDepthFilter;
  }

  public void setDdStackDepthFilter(int ddStackDepthFilter) {
    this.ddStackDepthFilter = ddStackDepthFilter;
  }
}
