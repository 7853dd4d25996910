/*
 * Turns configured HTTP condition lines into active conditions over request headers, request
 * cookies and response headers. It counts how often each condition matches per application thread
 * and formats those counts into periodic report lines. manageAllSpecifiedConditions saves the
 * current conditions as previous, parses the new lines into normalised expressions with display
 * names and header positions, compares the two sets, and tells NDHttpConditionManager which
 * conditions to remove and add. evaluateConditionAndUpdateCount reads each active condition's
 * header value from a positional array, tests it with isConditionMatches, and increments a
 * per-thread data object. generateHttpConditionMonitorReport sums and re-initialises those objects
 * under their locks, and all state is static and shared by every caller.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class NDHttpConditionStats {
  
  /**
   * Operator IDs compared with evalModelObj.getoperatorID(). NOT_PRESENT is tested in
   * checkInReqOrRespHeaders when no value exists. The others are tested in isConditionMatches,
   * where PRESENT returns true unconditionally and NOT_PRESENT falls through to false.
   */
  final static int COND_OPERATOR_TYPE_GT = 1;
  final static int COND_OPERATOR_TYPE_LT = 2;
  final static int COND_OPERATOR_TYPE_GTE = 3;
  final static int COND_OPERATOR_TYPE_LTE = 4;
  final static int COND_OPERATOR_TYPE_EQ = 5;
  final static int COND_OPERATOR_TYPE_CONTAINS = 6;
  final static int COND_OPERATOR_TYPE_NOT_EQ = 7;
  final static int COND_OPERATOR_TYPE_NOT_CONTAINS = 8;
  final static int COND_OPERATOR_TYPE_PRESENT = 9;
  final static int COND_OPERATOR_TYPE_NOT_PRESENT = 10;
  
  /**
   * Prefixes that mark a condition operand. createTargetedReqAndRespHeadersList strips them to get
   * the bare header or cookie name. If the cookie prefix appears anywhere in an accepted
   * expression, cookie monitoring is switched on after parsing.
   */
  final static String COND_HEADER_TYPE_REQ = "ReqHdr.";
  final static String COND_HEADER_TYPE_REP = "RepHdr.";
  final static String COND_COOKIE_TYPE_REQ = "ReqCookie.";
  
  /**
   * Symbol spellings accepted in condition lines, padded with spaces so that the replaceAll calls
   * in replaceSymbols only hit whole operator tokens between operand and value. " !PRESENT" has no
   * trailing space because a unary operator ends the expression.
   */
  final static String OPERATOR_SYMBOL_TYPE_GREATER_THAN = " > ";
  final static String OPERATOR_SYMBOL_TYPE_LESS_THAN = " < ";
  final static String OPERATOR_SYMBOL_TYPE_GREATER_THAN_EQUAL = " >= ";
  final static String OPERATOR_SYMBOL_TYPE_LESS_THAN_EQUAL = " <= ";
  final static String OPERATOR_SYMBOL_TYPE_DOUBLE_EQUALS_TO = " == ";
  final static String OPERATOR_SYMBOL_TYPE_NOT_EQUALS_TO= " != ";
  final static String OPERATOR_SYMBOL_TYPE_NOT_EQUALS = " !EQ ";
  final static String OPERATOR_SYMBOL_TYPE_NOT_CONTAINS = " !CONTAINS ";
  final static String OPERATOR_SYMBOL_TYPE_NOT_PRESENT = " !PRESENT";
  final static String OPERATOR_SYMBOL_TYPE_EQUALS_TO = " = ";

  /**
   * Word forms that replaceSymbols writes in place of the symbols. The normalised expression is
   * the key of every condition map, so two lines that differ only in spelling, such as ">=" and
   * "GTE", end up as the same condition.
   */
  final static String OPERATOR_TYPE_GT = " GT ";
  final static String OPERATOR_TYPE_LT = " LT ";
  final static String OPERATOR_TYPE_GTE = " GTE ";
  final static String OPERATOR_TYPE_LTE = " LTE ";
  final static String OPERATOR_TYPE_EQ = " EQ ";
  final static String OPERATOR_TYPE_CONTAINS = " CONTAINS ";
  final static String OPERATOR_TYPE_NOT_EQ = " NOTEQ ";
  final static String OPERATOR_TYPE_NOT_CONTAINS = " NOTCONTAINS ";
  final static String OPERATOR_TYPE_PRESENT = " PRESENT";
  final static String OPERATOR_TYPE_NOT_PRESENT = " NOTPRESENT";
  
  static NDKeywordFileModel httpKeywordFileModel = new NDKeywordFileModel("HTTPStatsCondCfg");
  /**
   * Cached copy of the HTTP capture trace level that guards most trace calls in this class. It is
   * refreshed from NDSettings each time manageAllSpecifiedConditions runs.
   */
  public static int ndHttpCptureTraceLevel = 0;
  
  /**
   * Maps header or cookie name to its index in the per-request value array read by
   * checkInReqOrRespHeaders. Request headers and request cookies share the request map after their
   * prefixes are removed. Both maps draw positions from one counter, so no position is used twice
   * between them.
   */
  public static ConcurrentHashMap<String, Integer> httpStatsCondRespHdrsMap = new ConcurrentHashMap<String, Integer>();
  public static ConcurrentHashMap<String, Integer> httpStatsCondReqHdrsMap = new ConcurrentHashMap<String, Integer>();
  
  /**
   * Condition names that the caller reported as not already captured, filled by
   * findNotCapturedReqAndRespHdrLists. Each name is kept once and the lists are only emptied by
   * updateListsForCurrTest.
   */
  public static ArrayList<String> httpStatsToCaptureReqHdrs = new ArrayList<String>();
  public static ArrayList<String> httpStatsToCaptureRespHders = new ArrayList<String>();
  
  /**
   * Starts at -1 so that the first position handed out after a reset is 0.
   */
  private static int positionID = -1;
  
  /**
   * All four condition maps are keyed by normalised expression with the display name as value.
   * prev is a copy of curr taken before re-parsing, and added and removed hold the difference
   * between them. The dump-mode map holds the value parsed from field 2 of each line.
   */
  public static ConcurrentHashMap<String, String> prevMonitoringConditionList = new ConcurrentHashMap<String, String>();
  public static ConcurrentHashMap<String, String> currMonitoringConditionList = new ConcurrentHashMap<String, String>();
  public static ConcurrentHashMap<String, Byte> currCondtionFPDumpModeMap = new ConcurrentHashMap<String, Byte>();
  public static ConcurrentHashMap<String, String> addedMonitoringConditionList = new ConcurrentHashMap<String, String>();
  public static ConcurrentHashMap<String, String> removedMonitoringConditionList = new ConcurrentHashMap<String, String>();
  
  /**
   * Indexed by condition ID and grown by doubling in checkSizeMethodModelList. Each slot holds one
   * model whose map stores per-thread data objects keyed by thread ID.
   */
  public static NDHttpConditionDataModel httpStatsCondModelList[] = new NDHttpConditionDataModel[100];
  
  /**
   * Number of reports generated since the last dead-thread sweep, compared with
   * NDSettings.threadCleanUpCount in generateHttpConditionMonitorReport.
   */
  private static int checkThreadCleanUpCount = 0;
  
  /**
   * Record prefixes built by createVectorPrefix. They hold "NA" until that method runs.
   */
  private static String vectorPrefix  = "NA";
  private static String vectorPrefix_ID  = "NA";
  
  /**
   * Pre-increment: after resetPosID the calls return 0, 1, 2 and so on, giving each newly seen
   * header the next array slot.
   */
  public static int getNextPositionID(){
    return ++positionID;
  }
  
  public static void resetPosID(){
    positionID = -1;
  }
  
  /**
   * Set true only when, after a re-apply, the current condition list is non-empty. It is set false
   * for null or empty input, on a settings failure, or through disableHttpConditions.
   */
  private static boolean isHttpConditionEnabled = false;

  
  /**
   * Switches monitoring off and, if conditions are active, re-applies with null. The null re-apply
   * moves every current condition into the removed list and takes it down through
   * NDHttpConditionManager. Monitoring stays off because the current list is empty afterwards. The
   * first trace check reads the live settings value rather than the cached field.
   */
  static void disableHttpConditions(){

    if(NDSettings.ndHttpCaptureSettings.getHttpTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "disableHttpConditions method called while Http Condition Monitoring is disabled.");
    }
    setHttpMonitorEnabled(false); 
    if(currMonitoringConditionList.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Previously Http Condition Monitoring was on, So managing previous monitoring lists. Size of previous Monitirng list for conditions : "+currMonitoringConditionList.size());
      manageAllSpecifiedConditions(null);
    }
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning From Condition Monitoring : Size of monitoring List for current test : "+currMonitoringConditionList.size());

  }

  /**
   * Applies a new set of condition lines. Null or empty input first turns off HTTP and cookie
   * monitoring, but processing goes on so that previous conditions are compared away as removed.
   * updateListsForCurrTest must copy curr into prev before manageAllLists re-parses, or no
   * previous conditions would be seen. Example: previous {A,B}, new lines {B,C}: A is removed, C
   * is added, B keeps its ID and gets its display name and dump mode refreshed, and monitoring is
   * enabled.
   */
  public static void manageAllSpecifiedConditions(String conditionList[])
  {
    try
    {
      if((null == conditionList) ||(conditionList.length == 0))
      {
        ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
        if(ndHttpCptureTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No condiitons found for monitoring.");        
        setHttpMonitorEnabled(false); 
        NDSettings.ndCookieSettings.setCookieMonEnabled(false);
      }
    }
    catch(Exception e)
    {
      setHttpMonitorEnabled(false); 
      NDSettings.ndCookieSettings.setCookieMonEnabled(false);
    }
    try
    {
      // Re-read here because the first read only happens for empty input.
      ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
      if(ndHttpCptureTraceLevel > 0 && null != conditionList)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Managing Specified Conditions : Number of Conditions Lines Recieved : "+conditionList.length);     
      }

      updateListsForCurrTest();
      manageAllLists(conditionList);
      // A non-empty current list means at least one line survived parsing. Errors inside
      // manageAllLists are logged there and do not stop this check.
      if(currMonitoringConditionList.size() > 0)
      {
       setHttpMonitorEnabled(true); 
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "manageAllSpecifiedConditions", " Exception while managing MonitoringLists.", e);     
    }
  }
  
  /**
   * Builds one ADD_VECTOR line listing each added condition's display name, each prefixed with
   * Server.instanceInfo and followed by a space, and ends it with a newline. The same text then
   * goes to the NIO dispatcher, the data file and the trace log. Example: one added condition
   * shown as "Slow" with instanceInfo "srv>" gives "62,ADD_VECTOR|srv>Slow \n".
   */
  public static void sendAddedVectorList()
  {
    Iterator<Entry<String, String>> addedIter = addedMonitoringConditionList.entrySet().iterator() ;
    String currStr = "62," + "ADD_VECTOR|";
    String currStr2 = "";
    while(addedIter.hasNext())
    {
      Entry<String, String> entry = addedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendAddedVectorList |  Sending current Added Monitoring Condition = "+entry.getKey()+" Alias name = "+ entry.getValue());
      currStr2 += (Server.instanceInfo+entry.getValue()+" ") ;
    }
    currStr += (currStr2 + '\n');
    NIODataDispatcher obj = Server.getNioDispatcherObj();
    // The byte count is taken from the encoded bytes, so characters that encode to more than one
    // byte are counted in full.
    byte[] currBytes = currStr.getBytes();
    obj.dumpData(currBytes, currBytes.length);
    Server.writeInASDataFile(currStr);
    NDListener.logBCITrace(Server.TestRunIDValue, "", currStr, "");
  }
  
  /**
   * Same steps as sendAddedVectorList over the removed map, with DELETE_VECTOR. manageAllLists
   * calls it after the removed conditions have been handed to the manager, and only when
   * Server.isRuntimeApplied is set.
   */
  public static void sendDelectedVectorList()
  {
    Iterator<Entry<String, String>> removedIter = removedMonitoringConditionList.entrySet().iterator() ;
    String currStr = "62,DELETE_VECTOR|";
    String currStr2 = "";
    while(removedIter.hasNext())
    {
      Entry<String, String> entry = removedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendDelectedVectorList |  Sending current Deleted Monitoring condition = "+entry.getKey()+" Alias name = "+ entry.getValue());
      currStr2 += (Server.instanceInfo+entry.getValue()+" ") ;
    }
    currStr += (currStr2 + '\n');
    NIODataDispatcher obj = Server.getNioDispatcherObj();
    // The byte array comes from the platform default charset, and its length, not the string
    // length, is passed to dumpData.
    byte[] currBytes = currStr.getBytes();
    obj.dumpData(currBytes, currBytes.length);
    Server.writeInASDataFile(currStr);
    NDListener.logBCITrace(Server.TestRunIDValue, "", currStr, "");
  }

  private static void setHttpMonitorEnabled(boolean b)
  {
    isHttpConditionEnabled = b;
  }
  
  public static boolean getHttpMonitorEnabled()
  {
    return isHttpConditionEnabled;
  }
  
  /**
   * vectorPrefix_ID is tier ID and app ID, each followed by "|". vectorPrefix is tier name, server
   * name and app name, each followed by NDSettings.ndVectorSeperator. Example: names "T", "S", "A"
   * with separator ">" give "T>S>A>". Report lines begin with these prefixes, so this must run
   * before reporting or the lines carry "NA".
   */
  public static void createVectorPrefix()
  {
    vectorPrefix_ID = (NDSys.getTierID()+"|"+NDSys.getAppID()+"|");
    vectorPrefix = (NDSys.getTierName() + NDSettings.ndVectorSeperator
        + NDSys.getAppServerName() + NDSettings.ndVectorSeperator
        + NDSys.getAppName() + NDSettings.ndVectorSeperator);
  }
  
  /**
   * Prepares state for a re-apply. It copies curr into prev, then empties every per-apply map and
   * list and the manager's previous condition info, and resets the position counter. Header
   * positions are therefore renumbered from 0 for the new set. httpStatsCondModelList is not
   * touched here.
   */
  private static void updateListsForCurrTest()
  {
    // prev must be filled before curr is cleared a few lines below, otherwise the comparison would
    // see no previous conditions.
    prevMonitoringConditionList.clear();
    prevMonitoringConditionList.putAll(currMonitoringConditionList);
    if(ndHttpCptureTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "prevMonitoringMethodList size = "+prevMonitoringConditionList.size());
    currMonitoringConditionList.clear();
    currCondtionFPDumpModeMap.clear();
    addedMonitoringConditionList.clear();
    removedMonitoringConditionList.clear();
    httpStatsCondRespHdrsMap.clear();
    httpStatsCondReqHdrsMap.clear();
    NDHttpConditionManager.clearAllPrevConditionInfos();
    httpStatsToCaptureRespHders.clear();
    httpStatsToCaptureReqHdrs.clear();
    resetPosID();
  }
  
  /**
   * Runs parse, then comparison, then removals, then additions. Any exception is logged and
   * swallowed, so the caller still decides enabling from whatever the current list holds.
   */
  private static void manageAllLists(String[] conditionList)
  {
    try
    {
      createCurrentAndTargetedHeaderConditionList(conditionList);
      createAddAndRemoveMonitoringList();
      if(ndHttpCptureTraceLevel > 5)
      { 
        showAllMonitoringMethodsInsideList();
      }
      if(removedMonitoringConditionList.size() > 0)
      { 
        manageRemovedMonitoringConditions();
        if(Server.isRuntimeApplied)
        {
          // Sent after manageRemovedMonitoringConditions, so the delete line goes out once the
          // manager has been told.
          sendDelectedVectorList(); 
        }
      }
      if(addedMonitoringConditionList.size() > 0)
      { 
        manageAddedMonitoringConditions();
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "manageAllLists", "Exception while managing condition lists. " , e);     
    }

  }

  /**
   * Splits each line on '|': field 0 is the display name, field 1 is the expression, and an
   * optional field 2 is the flowpath dump mode read with Byte.decode, which also accepts forms
   * such as "0x2". Lines starting with '#' and empty lines are skipped. Lines with fewer than two
   * fields, or an expression with fewer than two tokens, are rejected with a trace. Example:
   * "Slow|ReqHdr.X-Time >= 500|1" is stored as key "ReqHdr.X-Time GTE 500", display name "Slow",
   * dump mode 1.
   */
  private static void createCurrentAndTargetedHeaderConditionList(String[] conditionList)
  {
    if((null == conditionList) || conditionList.length == 0)
    {
      if (ndHttpCptureTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No monitoring conditions found for current test.");
      }
    }
    else{
      
      boolean isCookieMonEnabled = false;
      String currLine;
      for(int i = 0 ; i< conditionList.length; i++){
       currLine = conditionList[i].toString();
       byte flowpathDumpMode = 0; 
       if(!(currLine.startsWith("#") || ("".equals(currLine))))
       {
         // The pipe is escaped because split takes a regex and a bare "|" would split between
         // every character.
         String[] allFields = currLine.split("\\|");
         String conditionStr = null;
         if(allFields.length > 1)
         {
           conditionStr = replaceSymbols(allFields[1].toString().trim());
           if(null == conditionStr)
           {
             if(ndHttpCptureTraceLevel > 1)
             {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR:- Invalid Condition Expression found In current Line = "+currLine);
             }
           }
           else
           {
             try
             {
               // Set as soon as one accepted expression names a request cookie, even if the line
               // is later rejected as a duplicate. The result for all lines is applied once after
               // the loop.
               if(conditionStr.indexOf(COND_COOKIE_TYPE_REQ) != -1)
               {
                 isCookieMonEnabled = true;
               }
               if(allFields.length > 2)
               {
                 // A value that Byte.decode cannot read throws into the catch below. The dump mode
                 // then stays 0 and the line is still registered.
                 flowpathDumpMode = Byte.decode(allFields[2].toString().trim());
               }
               else
               {
                 if(ndHttpCptureTraceLevel > 1)
                 {
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set config for flowpath dumping & metadata dumping for current cookie condition line : "+currLine);
                 }
               }
             }
             catch(Exception exc)
             {
               NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "handleConditionMonitorReqForMetadata", "Exception  ", exc);
             }
             // Recorded before the duplicate check. A rejected line's mode still overwrites the
             // mode stored for the same expression, and a later line wins.
             currCondtionFPDumpModeMap.put(conditionStr, flowpathDumpMode);
             // The display name is used exactly as written, without trimming.
             String displayName = allFields[0].toString() ;
             if(ndHttpCptureTraceLevel > 0)
             {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Condition String : "+conditionStr+" displayname "+displayName );
             }
             // Uniqueness is checked on the display name, which is the map value, by a linear
             // containsValue scan. A second line reusing a display name is rejected. A repeated
             // expression with a new display name replaces the stored name.
             if(!currMonitoringConditionList.containsValue(displayName) && null != conditionStr)
             {
               currMonitoringConditionList.put(conditionStr, displayName);
               if(ndHttpCptureTraceLevel > 1)
               {
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Condition Expression String stored inside current list of conditions. Condition : "+conditionStr + " DisplayName = "+allFields[0].toString());
               }
               // If the manager already holds properties for this expression, they go straight
               // into currCondStrPropMap, which evaluation iterates. Otherwise
               // manageAddedMonitoringConditions puts them there after creating the condition.
               ConditionProperties obj = NDHttpConditionManager.getConditionPropertiesObj(NDHttpConditionManager.getCondID(conditionStr));
               if(null != obj)
               {
                 NDHttpConditionManager.currCondStrPropMap.put(conditionStr, obj);
               }
               else
               {
                 if(ndHttpCptureTraceLevel > 1)
                 {
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No such condition found in previous model."+ conditionStr +" so ignoring it.");
                 }
               }
             }
             else
             {
               if(ndHttpCptureTraceLevel > 1)
               {
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Condition Expression Contains Invalid Constraint : Duplicate Vector Name or Null String. Condition : "+conditionStr + " DisplayName = "+allFields[0].toString());
               }
             }
             // Sits outside the duplicate check, so headers of rejected duplicate lines still
             // receive positions.
             createTargetedReqAndRespHeadersList(conditionStr);
           }
         }
         else
         {
           if(ndHttpCptureTraceLevel > 1)
           {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR:- Invalid Condition Expression found In current Line = "+currLine);
           }
         }
       }
      }      
      // Only reached when lines were given; for empty input manageAllSpecifiedConditions has
      // already turned cookie monitoring off.
      NDSettings.ndCookieSettings.setCookieMonEnabled(isCookieMonEnabled); 
      if(ndHttpCptureTraceLevel > 4)
      { 
        showTargetedHeaderLists();
      }
    }
  }
  
  //operator symbols: <, >, ==, !=, >=, <=
  private static String replaceSymbols(String condStr)
  {
    if(ndHttpCptureTraceLevel > 5)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before Converting to standard characters for operator. Condition :- "+condStr);
    }
    // Collapses runs of spaces and keeps only the first three tokens: operand, upper-cased
    // operator and value. Anything after the third token is dropped, so a value containing spaces
    // keeps only its first word. Fewer than two tokens returns null, which the caller reports as
    // invalid. Upper-casing lets "contains" or "!present" match the padded symbols below.
    condStr = condStr.trim().replaceAll(" +", " ");
    String[] condTokens = condStr.split(" ");

    if(condTokens.length > 2)
    {
      condStr = condTokens[0].toString().trim() +" "+ condTokens[1].toUpperCase().toString().trim() +" "+condTokens[2].toString().trim();
    }
    else if(condTokens.length > 1){
      condStr = condTokens[0].toString().trim() +" "+ condTokens[1].toUpperCase().toString().trim();
    }
     else
     {
       return null;
     }
    // Example: "ReqCookie.sid   !=  abc" becomes "ReqCookie.sid != abc" and then "ReqCookie.sid
    // NOTEQ abc". The padding means " >= " cannot be matched by " > ", since the latter needs a
    // space after the '>'.
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_GREATER_THAN_EQUAL, OPERATOR_TYPE_GTE);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_LESS_THAN_EQUAL, OPERATOR_TYPE_LTE);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_NOT_EQUALS_TO, OPERATOR_TYPE_NOT_EQ);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_NOT_EQUALS, OPERATOR_TYPE_NOT_EQ);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_DOUBLE_EQUALS_TO, OPERATOR_TYPE_EQ);    
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_GREATER_THAN, OPERATOR_TYPE_GT);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_LESS_THAN, OPERATOR_TYPE_LT);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_NOT_CONTAINS, OPERATOR_TYPE_NOT_CONTAINS);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_NOT_PRESENT, OPERATOR_TYPE_NOT_PRESENT);
    condStr = condStr.replaceAll(OPERATOR_SYMBOL_TYPE_EQUALS_TO, OPERATOR_TYPE_EQ);
    if(ndHttpCptureTraceLevel > 5)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Converting to standard characters for operator. Condition :- "+condStr);
    }
    return condStr;
  }

  /**
   * Checks every space-separated token, not only the first, so any token carrying a prefix is
   * registered. Operator and plain value tokens are traced as invalid and skipped. Example in
   * order: "ReqHdr.A GT 5", then "RepHdr.B EQ x", then "ReqCookie.A EQ y" give request A at 0 and
   * response B at 1, and the cookie A reuses the existing request entry.
   */
  private static void createTargetedReqAndRespHeadersList(String conditionStr)
  {
    try
    {
      
      String[] conditionHdrField = conditionStr.split(" ");
      int type;
      int index;
      String curHdr;
      int posID;      
        for(int j = 0 ;  j < conditionHdrField.length  ; j++)
        {
          String curVal = conditionHdrField[j].toString().trim();
          posID = 0 ;
          type = 0;
          index = 0;
          if(curVal.startsWith(COND_HEADER_TYPE_REQ))
          {
            type = 1;
            index = COND_HEADER_TYPE_REQ.length();
          }
          else if(curVal.startsWith(COND_COOKIE_TYPE_REQ))
          {
            type = 2;
            index = COND_COOKIE_TYPE_REQ.length();
          }
          else if(curVal.startsWith(COND_HEADER_TYPE_REP))
          {
            type = 3;
            index = COND_HEADER_TYPE_REP.length();
          }
          if(type == 1 || type == 2)// for both request cookie and request header
          {
            // Only the part after the prefix is stored, so "ReqHdr.sid" and "ReqCookie.sid" share
            // the request entry "sid" and one position.
            curHdr = curVal.substring(index, curVal.length());
            if(httpStatsCondReqHdrsMap.containsKey(curHdr))
            {
              if(ndHttpCptureTraceLevel > 1)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Req Header is already added in targetedHeaderList. currHeader : "+curHdr);
              }
            }
            else
            {
              posID = getNextPositionID();
              if(ndHttpCptureTraceLevel > 1)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Req Header is added in targetedReqHeaderList. currHeader : "+curHdr + " Position : "+posID + "  curVal : "+curVal);
              }
              httpStatsCondReqHdrsMap.put(curHdr, posID);
            }
          }
          else if(type == 3)
          {
            curHdr = curVal.substring(index, curVal.length());
            if(httpStatsCondRespHdrsMap.containsKey(curHdr))
            {
              if(ndHttpCptureTraceLevel > 1)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current RepHeader is already added in targetedHeaderList. currHeader : "+curHdr);
              }
            }
            else
            {
              posID = getNextPositionID();
              if(ndHttpCptureTraceLevel > 1)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current RepHeader is added in targetedRepHeaderList. currHeader : "+curHdr + " Position : "+posID);
              }
              httpStatsCondRespHdrsMap.put(curHdr, posID);
            }
          }
          else
          {
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid header found, so ignoring.");
            }            
          }
        }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "createTargetedReqAndRespHeadersList",  "Error occured while creating condition headers for request and response types", e);
    }
  }
  
  /**
   * Trace-only dump of every name and position in both maps, called when the trace level is above
   * 4.
   */
  private static void showTargetedHeaderLists()
  {
    Iterator<Entry<String, Integer>> reqIter  = httpStatsCondReqHdrsMap.entrySet().iterator() ;
    while(reqIter.hasNext())
    {
      Entry<String, Integer> entry = reqIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cuurTargetedReqHeadersList | current cuurTargetedReqHeader : "+entry.getKey()+" Position ID : "+ entry.getValue());
    }
    Iterator<Entry<String, Integer>> repIter  = httpStatsCondRespHdrsMap.entrySet().iterator() ;
    while(repIter.hasNext())
    {
      Entry<String, Integer> entry = repIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cuurTargetedRepHeadersList | current cuurTargetedRepHeader : "+entry.getKey()+" Position ID : "+ entry.getValue());
    }
  }

    /**
     * First pass: expressions in curr but not prev go to the added map. Expressions in both keep
     * their manager ID and get display name and dump mode pushed to the manager's property array,
     * with 0 when no mode is stored. Second pass: expressions in prev but not curr go to the
     * removed map. Because membership is by expression, renaming only the display name updates the
     * condition in place instead of removing and re-adding it.
     */
    private static void createAddAndRemoveMonitoringList()
  {
    if(ndHttpCptureTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMethodMonitor | findAddedAndRemovedMethodsInMonitoringList method called. prevMonitoringMethodList size = "+prevMonitoringConditionList.size()+" currentList size= "+currMonitoringConditionList.size());
    Iterator<Entry<String, String>> currIter = currMonitoringConditionList.entrySet().iterator() ;
    Iterator<Entry<String, String>> prevIter = prevMonitoringConditionList.entrySet().iterator() ;
    String condStr;
    String displayName;
    while(currIter.hasNext())
    {
      Entry<String, String> entry = currIter.next();
      condStr = entry.getKey();
      displayName = entry.getValue();
      if(!prevMonitoringConditionList.containsKey(condStr))
      {
        if(ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CurrentMonitoringList | current Monitoring condition = "+condStr+" Alias name = "+ displayName + " does not exist in prevMonitoringMethodList, so this is added newly.");
        addedMonitoringConditionList.put(condStr, displayName);
      }
      else
      {
        try
        {
          // When the manager has no ID for the expression, nothing is updated. An exception while
          // updating is logged and the loop continues.
          Integer cidObj = NDHttpConditionManager.getConditionID(condStr);
          if(null != cidObj)
          {
            NDHttpConditionManager.conditionPropList[cidObj].setDisplayName(displayName);
            Byte currDumpMode = currCondtionFPDumpModeMap.get(condStr);
            if(null == currDumpMode)
            {
              currDumpMode = 0;
            }
            NDHttpConditionManager.conditionPropList[cidObj].setFpAndMetadataDumpMode(currDumpMode);
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CurrentMonitoringList | current Monitoring condition = "+condStr+" Alias name = "+ displayName + " exists in prevMonitoringMethodList, so this is not added. But fpDumpMode & displayName updated .. fpDumpMode : "+currDumpMode);
            }
          }
        }
        catch(Exception en)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "Unable to update displayname & fpDump mode for an existing condition : "+condStr);
        }
          
        if(ndHttpCptureTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CurrentMonitoringList | current Monitoring condition = "+condStr+" Alias name = "+ displayName + " exists in prevMonitoringMethodList, so this is not added.");
        }
      }
    }
    String condName;
    while(prevIter.hasNext())
    {
      Entry<String, String> entry = prevIter.next();
      condName = entry.getKey();
      displayName = entry.getValue();
      if(!currMonitoringConditionList.containsKey(condName))
      {
        if(ndHttpCptureTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PreviousMonitoringList | current Monitoring Condition String = "+condName+" Alias name = "+ displayName + " does not exist in currentMonitorList.So this is removed.");
        }
          removedMonitoringConditionList.put(condName, displayName);
      }
      else
      {
        if(ndHttpCptureTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PreviousMonitoringList | current Monitoring Condition String = "+condName+" Alias name = "+ displayName + " exists in prevMonitoringMethodList, so this is not removed.");
        }
      }
    }
  }

    /**
     * Trace-only listing of the current, previous, added and removed maps, called when the trace
     * level is above 5.
     */
    private static void showAllMonitoringMethodsInsideList()
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of monitoring methods for the current test = "+currMonitoringConditionList.size());
      Iterator<Entry<String, String>> currIter = currMonitoringConditionList.entrySet().iterator() ;
      while(currIter.hasNext())
      {
        Entry<String, String> entry = currIter.next();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currMonitoringConditionList | current Monitoring condition = "+entry.getKey()+" Alias name = "+ entry.getValue());
      }
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of monitoring conditions for the previous test = "+prevMonitoringConditionList.size());
      Iterator<Entry<String, String>> prevIter = prevMonitoringConditionList.entrySet().iterator() ;
      while(prevIter.hasNext())
      {
        Entry<String, String> entry = prevIter.next();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " prevMonitoringConditionList | current Monitoring condition = "+entry.getKey()+" Alias name = "+ entry.getValue());
      }
     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of added monitoring conditions = "+addedMonitoringConditionList.size());
     Iterator<Entry<String, String>> addedIter = addedMonitoringConditionList.entrySet().iterator() ;
     while(addedIter.hasNext())
     {
       Entry<String, String> entry = addedIter.next();
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addedMonitoringConditionList |  current Monitoring condition = "+entry.getKey()+" Alias name = "+ entry.getValue());
     }
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of removed monitoring conditions = "+removedMonitoringConditionList.size());
    Iterator<Entry<String, String>> removedIter = removedMonitoringConditionList.entrySet().iterator() ;
    while(removedIter.hasNext()){
      Entry<String, String> entry = removedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMonitoringConditionList | current Monitoring condition = "+entry.getKey()+" Alias name = "+ entry.getValue());
    }
  }

  /**
   * Only the manager is told. Entries in httpStatsCondModelList stay in place, and report
   * generation filters models through isConditionForMonitoring.
   */
  private static void manageRemovedMonitoringConditions()
  {
    Iterator<Entry<String, String>> removedIter = removedMonitoringConditionList.entrySet().iterator() ;
    while(removedIter.hasNext())
    {
      Entry<String, String> entry = removedIter.next();
      String condStr = entry.getKey();
      String display = entry.getValue();
      if(ndHttpCptureTraceLevel > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMonitoringMethodList | current Monitoring Condition = "+condStr+" Alias name = "+ display);
      }
      //Remove Models and Stop Monitoring
      NDHttpConditionManager.removeConditionForMonitoring(condStr);
    }
  }
  
  /**
   * For each added expression, a missing manager ID leads to setConditionID allocating one and
   * addConditionAtDiscovery building the condition. An existing ID leads to
   * updateMonitoringProperties refreshing it. Either way currCondStrPropMap receives the
   * properties object that evaluateConditionAndUpdateCount iterates. An exception from
   * getConditionID is swallowed and handled as no ID.
   */
  private static void manageAddedMonitoringConditions()
  {
    try
    {
      Iterator<Entry<String, String>> addedIter = addedMonitoringConditionList.entrySet().iterator() ;
      while(addedIter.hasNext())
      {
        Entry<String, String> entry = addedIter.next();
        String condStr = entry.getKey();
        String display = entry.getValue();
        if(ndHttpCptureTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addedMonitoringConditionList | current Monitoring condition = "+condStr+" Alias name = "+ display);
        }
          
          Integer idObj = null;
          try
          {
            idObj = NDHttpConditionManager.getConditionID(condStr);
          }
          catch(Exception e){
          }
          int id = -1;
          if(null == idObj)//If it is first time that we have added to the list
          {  
            id = NDHttpConditionManager.setConditionID(condStr);
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting property and creating evalution model for current condition : "+condStr+" display name : "+display);
            }
            NDHttpConditionManager.addConditionAtDiscovery(condStr,display, id, currCondtionFPDumpModeMap.get(condStr));
            NDHttpConditionManager.currCondStrPropMap.put(condStr, NDHttpConditionManager.getConditionPropertiesObj(id));
          }
          else
          {
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating property and evalution model for current condition : "+condStr+" display name : "+display);
            }
            NDHttpConditionManager.updateMonitoringProperties(condStr, display, idObj, currCondtionFPDumpModeMap.get(condStr));
            NDHttpConditionManager.currCondStrPropMap.put(condStr, NDHttpConditionManager.getConditionPropertiesObj(idObj));
          }
        }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "manageAddedMonitoringConditions", "Exception occured while managed added condition for monitoring.", e);      
    }
  }
 
  /**
   * Puts a fresh model in slot conID, growing the array first if needed. An occupied slot or a
   * failure in checkSizeMethodModelList gives -1, which leaves the array unchanged and only
   * traces.
   */
  public static void addDefaultModelInConditionMonitorList(int conID)
  {
    conID = checkSizeMethodModelList(conID);
    if (-1 == conID)
    {
      if(ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not add Method Model Object. Where conditionID : "+conID);
      return;
    }
    NDHttpConditionDataModel obj = new NDHttpConditionDataModel(conID);
    httpStatsCondModelList[conID] = obj;
    if(ndHttpCptureTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Successfully default model created and properties stored for current condition : ID"+conID);
  }
  
  /**
   * Returns conID when its slot exists and is empty, and -1 when the slot is occupied or an
   * exception occurs. Growth doubles until the index fits. Example: length 100 and ID 250 grow to
   * 200, loop again, grow to 400, then return 250. A negative ID fails on the slot read and
   * returns -1 through the catch.
   */
  public static int checkSizeMethodModelList(int conID){
    try
    {
      while(true)
      {
        if(conID >= httpStatsCondModelList.length)
        {
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger than size of methodMonitoringModelList, so making size of methodMonitoringModelList to double of current size = "+httpStatsCondModelList.length+ " mid = " + conID);
          NDHttpConditionDataModel[] oldObj = httpStatsCondModelList;
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old methodMonitoringModelList = "+oldObj.length);
          httpStatsCondModelList = new NDHttpConditionDataModel[oldObj.length * 2] ;
          for(int i = 0 ; i < oldObj.length ; i++){
            httpStatsCondModelList[i] = oldObj[i];
          }
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of methodMonitoringModelList = "+httpStatsCondModelList.length+ " mid= "+conID);
        }
        if(conID < httpStatsCondModelList.length){
          if(null == httpStatsCondModelList[conID])
          {
            return conID;
          }
          else
          {
            return -1;
          }               
        }
        else
        {
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated, so reallocating methodMonitoringModelList size. current size "+httpStatsCondModelList.length+ " mid = " + conID);
        } 
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "manageAddedMonitoringConditions", "Exception in allocating size . Index (monID) = "+conID+".", e);
      return -1;
    }
  }
  
  /**
   * Requires a model in slot condID. Resets every thread's data object for it through resetData,
   * but only when the model's stored ID equals condID; otherwise it logs the mismatch and changes
   * nothing.
   */
  public static void resetAllMethodDatas(int condID, String condStr)
  {
    NDHttpConditionDataModel ndCMModel = httpStatsCondModelList[condID];
    if(condID == ndCMModel.getHttpConditionID())
    {
      Iterator<Entry<Long, NDHttpConditionMonitorData>> iter = ndCMModel.getConditionDataMap().entrySet().iterator() ; 
      while(iter.hasNext())
      {
        Entry<Long, NDHttpConditionMonitorData> entry = iter.next();
        NDHttpConditionMonitorData dataObj = entry.getValue();
        if(ndHttpCptureTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting All Datas for Currently Added Condition Expression : "+condStr+", ID : "+condID+" Model Stored Condition ID = "+ndCMModel.getHttpConditionID());
        resetData(dataObj, condID);
      }
    }
    else
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR : Resetting Failed For Current Added method : "+condStr+" Due Mismatch of Current Condition ID and stored Condition ID inside Model. Current Condition ID : "+condID+" Model Stored condition ID = "+ndCMModel.getHttpConditionID());
    } 
  }
  
  /**
   * Walks model slots 0 through getLastMonitoringID(). Null slots and indexes past the array end
   * are skipped with a trace. Every other model gets its thread data reset or pruned. A last ID of
   * -1 returns at once, which the code treats as no models.
   */
  public static void cleanAndReset()
  {
    try
    {
      if(NDHttpConditionManager.getLastMonitoringID() == -1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No models found in conditionMonList, so Returning from cleaning old counts of monitoring elements.");
        return;
      }
      long startTime=0;
      if(ndHttpCptureTraceLevel > 5)
        startTime = System.currentTimeMillis();
      for(int i = 0 ; i <= NDHttpConditionManager.getLastMonitoringID() ;i++)
       {
        NDHttpConditionDataModel ndCMModel;
        try
        {
          ndCMModel = httpStatsCondModelList[i];
        }
        catch(Exception e)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Error : In getting model object at "+i+" index of method monitor list.");
          continue;
        }
        if(null == ndCMModel)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Model Object for Monitoring ID = "+i+ "th index of condition monitoring is null. Hence Ignored.");
        }
        else
        {
          handleResetingDataAndThrdCleanup(ndCMModel, i);
        }
      }
      NDHttpConditionDataModel ndCMModel = null;
      if(ndHttpCptureTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Total time taken for cleanAllDeadThreads() : "+ (System.currentTimeMillis()-startTime) +" ms.");
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "cleanAndReset", "Error in init All On Start Instrumentation ", e);
    }
  }
  
  /**
   * For each thread entry: if the updated flag is set, the data is reset. If the flag is clear and
   * getThreadInfo gives null, the entry is removed. If the flag is clear but the thread is alive,
   * the data is reset. Every entry that survives has therefore been reset.
   */
  public static void handleResetingDataAndThrdCleanup(NDHttpConditionDataModel ndCMModel, int indexInMonList)
  {
    Iterator<Entry<Long, NDHttpConditionMonitorData>> iter = ndCMModel.getConditionDataMap().entrySet().iterator(); 
    while(iter.hasNext())
    {
      Entry<Long, NDHttpConditionMonitorData> entry = iter.next();
      NDHttpConditionMonitorData dataObj = entry.getValue();
      if(dataObj.getIsCountUpdated()) // thread is alive and invoked method. (Cur Count updated).
      {
         if(ndHttpCptureTraceLevel > 2)
         {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting Data at start of instrumentation, where updatedFlag is true, so resetting datas.ID = "+entry.getKey()+" Method Info : "+ dataObj.toString());
         }
          resetData(dataObj, indexInMonList);
      }
      else
      {
        if(null == NDSys.threadMXBeanObj.getThreadInfo(entry.getKey()))   // no thread info means the thread is dead
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Dead Thread from Collection of threads with Data object As Thread is not alive and flag is false after last reporting and not updated recently. ID = "+entry.getKey()+" Method Info : "+ dataObj.toString());
          }
          // Removing through the iterator keeps the ongoing iteration valid.
          iter.remove();
        }
        else// thread is alive but not updated recently
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting Data at start of instrumentation where current Thread is alive but updatedFlag is false due to last reporting and not updated recently.ID = "+entry.getKey()+" Method Info : "+ dataObj.toString());
          }
          resetData(dataObj, indexInMonList);
        }
      }
    }
  } 
  
  /**
   * Holds the data object's monitor while re-initialising. generateHttpConditionMonitorReport
   * holds the same monitor while it reads counts and calls init(), so the two cannot interleave on
   * one object.
   */
  private static void resetData(NDHttpConditionMonitorData dataObj, int indexInMonList)
  {
    synchronized(dataObj)
    {
      if(ndHttpCptureTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting the Values of the Method Monitor Data for  model object for Monitoring ID =  "+ indexInMonList +"Method Id = " +dataObj.getMethodId()+"Method Info : "+ dataObj.toString());
      dataObj.initOnStartInstrumentation();  
    }    
  }
  
  /**
   * Type 1 means request and type 2 means response; any other value only runs the trace dump
   * below. Adds to the matching to-capture list each condition name missing from the given list. A
   * null or empty list adds every name. Names already present are not added twice, and nothing is
   * removed here.
   */
  public static void findNotCapturedReqAndRespHdrLists(ArrayList<String> reqOrRespHdrList, byte reqOrRespType)
  {
    switch(reqOrRespType)
    {
      case 1:
        if(ndHttpCptureTraceLevel > 2)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Collecting Not Captured Request Headers.");
        }
        handleReqCapturedHdrList(reqOrRespHdrList);
        break;
      case 2:
        if(ndHttpCptureTraceLevel > 2)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Collecting Not Captured Response Headers.");
        }
        handleRespCapturedHdrList(reqOrRespHdrList);
        break;
    }
    
    if(ndHttpCptureTraceLevel > 4)
    {
      for(int i = 0 ; i< httpStatsToCaptureReqHdrs.size()  ;i++ )
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "curr httpStatsToCaptureReqHdrs  "+httpStatsToCaptureReqHdrs.get(i).toString());
      }
      for(int i = 0 ; i< httpStatsToCaptureRespHders.size()  ;i++ )
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "curr httpStatsToCaptureRespHders  "+httpStatsToCaptureRespHders.get(i).toString());
      }
    }
  }
  private static void handleRespCapturedHdrList(
      ArrayList<String> capturedRespHdrs)
  {
    // Matching uses ArrayList.contains, an exact, case-sensitive comparison scanned linearly for
    // each name.
    Iterator<Entry<String, Integer>> currRespIter = httpStatsCondRespHdrsMap.entrySet().iterator() ;
    while(currRespIter.hasNext())
    {
      boolean captured = false;
      Entry<String, Integer> entry = currRespIter.next();
      if(null != capturedRespHdrs && capturedRespHdrs.size() > 0)
      {
        if(capturedRespHdrs.contains(entry.getKey()))
        {
          captured = true;
        }
      }
      if(!captured)
      {
        if(!(httpStatsToCaptureRespHders.contains(entry.getKey())))
        {
          httpStatsToCaptureRespHders.add(entry.getKey());
        }
      }
    }
  }

  private static void handleReqCapturedHdrList(
      ArrayList<String> capturedReqHdrs)
  {
    Iterator<Entry<String, Integer>> currReqIter = httpStatsCondReqHdrsMap.entrySet().iterator() ;
    while(currReqIter.hasNext())
    {
      boolean captured = false;
      Entry<String, Integer> entry = currReqIter.next();
      if(null != capturedReqHdrs && capturedReqHdrs.size() > 0)
      {
        if(capturedReqHdrs.contains(entry.getKey()))
        {
          captured = true;
        }
      }
      if(!captured)
      {
        if(!(httpStatsToCaptureReqHdrs.contains(entry.getKey())))
        {
          httpStatsToCaptureReqHdrs.add(entry.getKey());
        }
      }
    }
  }

  /**
   * Called with header values laid out by the positions in the condition maps and with the
   * application thread ID. Header type 1 is checked against request positions and 2 against
   * response positions; any other type is skipped. A failing property getter skips only that
   * condition. Any other exception ends the whole pass after logging.
   */
  public static void evaluateConditionAndUpdateCount(String[] tlAllHdrValues, long tID)
  {
      try{
        if(null == tlAllHdrValues)
        {
          if(ndHttpCptureTraceLevel > 4)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returning with out evaluating due to tlAllHdrValues is null ....");   
          }
          return;
        }
        if(ndHttpCptureTraceLevel > 4)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Evaluating for app thread : ID - "+tID);   
        }
        
        Iterator<Entry<String, ConditionProperties>> currIter = NDHttpConditionManager.currCondStrPropMap.entrySet().iterator();
        while(currIter.hasNext())
        {
          Entry<String, ConditionProperties> entry = currIter.next();
          String conditionString = entry.getKey();
          byte dumpMode = 0;
          try
          {
            // A null properties object throws here and again in the next getter, whose catch skips
            // the condition.
            dumpMode = entry.getValue().fpDumpMode;
          }
          catch(Exception m)
          {
            dumpMode = 0;
            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "evaluateConditionAndUpdateCount", "Unable to get flowpathAndMetadataDump Mode from conditionProperty object : where condition string is :" + conditionString +" Exception : ",m);
          }
          NDConditionEvalModel evalModelObj=null;
          try
          {
            evalModelObj = entry.getValue().getEvalModelObj();
          }
          catch(Exception e)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "evaluateConditionAndUpdateCount", "Null object found for current condition so ignoring this." +conditionString +" Exception : ",e);
            continue;
          }
          if(null == evalModelObj)
          {
            continue;            
          }
          // Read only after the model was found, so a condition without a model is never counted.
          int condID  = entry.getValue().getCondnID();
          if(1 == evalModelObj.getHeaderType())// request header
          {
            checkInReqOrRespHeaders(evalModelObj, tlAllHdrValues, tID, conditionString, condID, true, dumpMode);
          }
          else if(2 == evalModelObj.getHeaderType())// response header
          {
            checkInReqOrRespHeaders(evalModelObj, tlAllHdrValues, tID, conditionString, condID,false, dumpMode);
          }
        }
      }
      catch(Exception e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "evaluateConditionAndUpdateCount", "Error occured while evaluating :- ", e);
      }
  }

  private static void checkInReqOrRespHeaders(NDConditionEvalModel evalModelObj, String[] tlAllHdrValues, long tID, String conditionString, int condID, boolean isReq, byte dumpMODE)
  {
    if(ndHttpCptureTraceLevel > 5)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going for evaluating Hdrs ..." );      
    }
    String hdrName = evalModelObj.getHdrName(); 
    int posID =-1;
    try
    {
      if(isReq)
      {
        // get returns an Integer. An unknown name gives null, the unboxing to int throws, and the
        // catch returns silently, so even NOT_PRESENT never fires for a name without a position.
        posID = httpStatsCondReqHdrsMap.get(hdrName);
      }
      else
      {
        posID = httpStatsCondRespHdrsMap.get(hdrName);
      }
    }
    catch(Exception e)
    {
      return;
    }
    if(ndHttpCptureTraceLevel > 5)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Collected Header Name : "+ hdrName+" posID = "+posID);
    }
    String tlVal = null;
    try
    {
      // A position past the end of the array throws into the empty catch and leaves the value
      // null, the same as an absent header.
      tlVal = tlAllHdrValues[posID];
    }catch(Exception e){
      
    }
    if(null == tlVal)
    {
      // A missing value only counts as a match for NOT_PRESENT, and then the metadata call
      // receives a null value.
      if(COND_OPERATOR_TYPE_NOT_PRESENT == evalModelObj.getoperatorID())
      {
        if(ndHttpCptureTraceLevel > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition Matched, For Not present Case. With Condition ID : "+ condID +" condition : "+conditionString);
        updateConditionCount(tID, condID, dumpMODE, hdrName, null);   
      }
      if(ndHttpCptureTraceLevel > 5)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No header value found for Condition ID : "+ condID +" condition : "+conditionString);
      }
      return;
    }
    try
    {
      // Example: positions {DNT→0}, values ["1"], condition "ReqHdr.DNT EQ 1" with string value
      // type: tlVal is "1", equals "1", and the count is incremented.
      if(isConditionMatches(tlVal, evalModelObj, conditionString))
      {
        if(ndHttpCptureTraceLevel > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition Matched, and updating count. Condition ID : "+ condID +" condition : "+conditionString);
        updateConditionCount(tID, condID, dumpMODE, hdrName, tlVal);   
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "checkInReqOrRespHeaders", "ERROR in Evaluting condition : "+ conditionString +" Ignoring updating of counts." );
    }
  }

  /**
   * GT, LT, GTE and LTE parse the header value with Integer.parseInt. A non-numeric or
   * out-of-range value throws, is traced, and counts as no match. EQ and NOT_EQ compare strings
   * for value type 1 and ints for value type 2, and any other type matches nothing. CONTAINS and
   * NOT_CONTAINS are case-sensitive substring tests on the raw value.
   */
  private static boolean isConditionMatches(String tlValue, NDConditionEvalModel evalModelObj, String conditionString)
  {
    int valType;
    String modelValue;
    int modelValue_Int;
    int tlIntVal;
    int operatorID = evalModelObj.getoperatorID();
    if(ndHttpCptureTraceLevel > 5)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current condition : "+conditionString+" tlValue = "+tlValue+" operator ID " + operatorID);
    }
    valType = evalModelObj.getValueType();
    if(ndHttpCptureTraceLevel > 5)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Checking for condition value comparison : "+tlValue+" model value type  "+valType+ " operator ID "+operatorID + " Condition String : "+conditionString);
    }
    switch(operatorID)
    {
      case COND_OPERATOR_TYPE_GT: //GT = 1;
        try{
          // parseInt accepts a leading sign but nothing else, so "-3" GT -5 is true, while "3.5",
          // " 750" or "1e3" throw and give false. Example: "0750" GTE 500 parses to 750 and
          // matches.
          tlIntVal = Integer.parseInt(tlValue);
          modelValue_Int = evalModelObj.getValueInt();
          if(tlIntVal > modelValue_Int)
          {
            if(ndHttpCptureTraceLevel > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_GT");  
            }
            return true;
          }
        }
        catch(Exception e)
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Results Error. Operator : COND_OPERATOR_TYPE_GT");
          }
        }
        break;
        
      case COND_OPERATOR_TYPE_LT://LT = 2;
        try{
          tlIntVal = Integer.parseInt(tlValue);
          modelValue_Int = evalModelObj.getValueInt();
          if(tlIntVal < modelValue_Int)
          {
            if(ndHttpCptureTraceLevel > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_LT");
            }
            return true;
          }
        }
        catch(Exception e)
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Results Error. Operator : OPERATOR_TYPE1_LESS_THAN");
          }
        }
        break;
        
      case COND_OPERATOR_TYPE_GTE://GTE = 3; 
        try{
          tlIntVal = Integer.parseInt(tlValue);
          modelValue_Int = evalModelObj.getValueInt();
          if(tlIntVal >= modelValue_Int)
          {
            if(ndHttpCptureTraceLevel > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_GTE");
            }
            return true;
          }
        }
        catch(Exception e)
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_GTE");  
          }         
        }
        break;
      case COND_OPERATOR_TYPE_LTE://LTE = 4;
        try{
          tlIntVal = Integer.parseInt(tlValue);
          modelValue_Int = evalModelObj.getValueInt();
          if(tlIntVal <= modelValue_Int)
          {
            if(ndHttpCptureTraceLevel > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_LTE");
            }
            return true;
          }
        }
        catch(Exception e)
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_LTE");  
          }         
        }
        break;
        
      case COND_OPERATOR_TYPE_EQ: // EQ = 5;
        
        if(valType == 1)//Valtype = string,
        {
          try{
            modelValue = evalModelObj.getValueStr();
            // Exact comparison, so "Gzip" does not equal "gzip".
            if(tlValue.equals(modelValue))
            {
              if(ndHttpCptureTraceLevel > 4)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_EQ");  
              }                
              return true;
            }
          }
          catch(Exception e)
          {
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_EQ");  
            }
          }
        }
        // Not an else-if, but the value type cannot be both 1 and 2, so at most one block runs.
        if(valType == 2)//valtype = int
        {
          try{
            tlIntVal = Integer.parseInt(tlValue);
            modelValue_Int = evalModelObj.getValueInt();
            if(tlIntVal == modelValue_Int)
            {
              if(ndHttpCptureTraceLevel > 4)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_EQ");
              }
              return true;
            }
          }
          catch(Exception e)
          {
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_EQ");
            }
          }
        }
        break;
        
      case COND_OPERATOR_TYPE_CONTAINS: //CONTAINS = 6;
        
        try{
          modelValue = evalModelObj.getValueStr();
          if(tlValue.contains(modelValue))
          {
            if(ndHttpCptureTraceLevel > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_CONTAINS");
            }
            return true;
          }
        }
        catch(Exception e)
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_CONTAINS");
          }
        }
        break;
        
      case COND_OPERATOR_TYPE_NOT_EQ:// NOT_EQ = 7;
        
        if(valType == 1)
        {
          try{
            modelValue = evalModelObj.getValueStr();
            // For value type 1, any header value other than the model string matches, including
            // one with a different case.
            if(!(tlValue.equals(modelValue)))
            {
              if(ndHttpCptureTraceLevel > 4)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_NOT_EQ");
              }
              return true;
            }
          }
          catch(Exception e)
          {
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_NOT_EQ");
            }
          }
        }
        if(valType == 2)
        {
          try{
            // A non-numeric header throws here and gives false, so "abc" NOTEQ 5 does not match,
            // although the strings differ.
            tlIntVal = Integer.parseInt(tlValue);
            modelValue_Int = evalModelObj.getValueInt();
            if(!(tlIntVal == modelValue_Int))
            {
              if(ndHttpCptureTraceLevel > 4)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_NOT_EQ");
              }
              return true;
            }
          }
          catch(Exception e)
          {
            if(ndHttpCptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_NOT_EQ");
            }
          }
        }
        break;
      case  COND_OPERATOR_TYPE_NOT_CONTAINS: //NOT_CONTAINS = 8;
        try{
          modelValue = evalModelObj.getValueStr();
          // True when the model string does not occur anywhere in the value. A model string that
          // cannot be read throws and gives false.
          if(!(tlValue.contains(modelValue)))
          {
            if(ndHttpCptureTraceLevel > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_NOT_CONTAINS");
            }
            return true;
          }
        }
        catch(Exception e)
        {
          if(ndHttpCptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " ERROR. Operator : COND_OPERATOR_TYPE_NOT_CONTAINS");
          }
        }
        break;
        
      case  COND_OPERATOR_TYPE_PRESENT: //PRESENT = 9;
        if(ndHttpCptureTraceLevel > 4)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condition :-" + conditionString + " Satsfied. Operator : COND_OPERATOR_TYPE_PRESENT");
        }
        // Only reached with a non-null value, because checkInReqOrRespHeaders returns earlier on
        // null, so any value that exists matches.
        return true;
        
      default:
    }
    return false;
  }
  
  /**
   * Dump mode 1 or above flags the current transaction context to log its flowpath. Mode 2 or
   * above also passes the header name and value to NDHttpCapture for metadata. The byte is signed,
   * so negative modes do neither. The count then goes to this thread's data object at index conID
   * of the context's array, which is fetched or created and stored when absent.
   */
  public static void updateConditionCount(long threadID, int conID, byte dumpMODE, String hdrName, String headerVal) 
  {
    if(ndHttpCptureTraceLevel > 4)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating condition for condition id = "+conID+ " dumpMode : "+dumpMODE );
    }
    if(dumpMODE > 0)
    {
      NDTransactionManager.getContext().setLogHttpConditionFlowpath(true);
      if (ndHttpCptureTraceLevel > 2) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Enabling httpConditionFlowpath due to condition matched... conditionID : "+conID + " dumpMode : "+dumpMODE + " Flowpath ID: " + NDSys.getTrxId());
      }
      if(dumpMODE > 1)
      {
        NDHttpCapture.handleConditionMonitorReqForMetadata(hdrName, headerVal); 
      }
    }

    try 
    {
      NDHttpConditionMonitorData ndCMData;
      try
      {
        // An index past the array end throws and is treated the same as an empty slot.
        ndCMData = NDTransactionManager.getContext().getCondMonitorDataObjList()[conID];
      }
      catch(Exception e)
      {
        ndCMData = null; 
      } 
      if(null == ndCMData)
      {
          // the data object is missing in the thread local list, so create it and add it there.
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Condition Monitoring Data Object is not Present in the Thread Local List. So,Creating New object and Adding to Thread Local Array List.");
          // Returns null when no model exists for the ID. That null reaches updateCount below, and
          // the resulting exception is caught and logged, so the match is not counted.
          ndCMData = addMethodMonitorDataObject(conID, threadID);
          if(null != ndCMData)
          {
            // On -1 the method returns before updateCount, so this match is not counted. The
            // object stays in the model's map and a later call can find it there.
            conID = checkSizeMethodDataListForLocalThreads(conID);
            if(-1 == conID)
            {
              if(ndHttpCptureTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not add ConditionData Object Inside ThreadLocal Array."+"ConditionID : "+conID);
              return;
            }
            NDTransactionManager.getContext().getCondMonitorDataObjList()[conID] = ndCMData;
          }
      }
      if(ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMethodDuration  Monitoring ID = "+ conID +" Thread ID =" + threadID);
      ndCMData.updateCount();
      
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "updateConditionCount", "ERROR in updating Duration   Monitoring ID = "+ conID +" Thread ID =" + threadID);
    }
  }
  
  /**
   * Static synchronized, so callers run one at a time on the class lock while reading and changing
   * model maps. An existing object for this thread ID is reused after init(); otherwise a new one
   * is created and stored under the thread ID. Returns null when the model slot is empty or the ID
   * is out of range.
   */
  public static synchronized NDHttpConditionMonitorData addMethodMonitorDataObject(int condID, long threadID)
  { 
    if(ndHttpCptureTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addMethodMonitorDataObject method called. Monitoring Condition ID : "+condID);
    NDHttpConditionMonitorData ndCMData = null;
    NDHttpConditionDataModel ndCMDataModel;
    try
    {
      ndCMDataModel = httpStatsCondModelList[condID];
    }
    catch(Exception e)
    {
      ndCMDataModel = null;
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "addMethodMonitorDataObject", "addMethodMonitorDataObject() | Error in getting the Condition Monitor Data Model for monitoring condID = "+condID, e);
    }        
    if (ndCMDataModel == null) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "addMethodMonitorDataObject", "Error : No Condition with this Monitoring ID is added in to the Condition Monitoring Array, So No Updation will occur . Monitoring condID = "+condID );        
    } 
    else 
    {
      try
      {
        ndCMData = ndCMDataModel.getConditionDataMap().get(threadID);
      }
      catch(Exception e)
      {
        ndCMData = null;
      }
        if (ndCMData != null)
        {
          ndCMData.init();
        }
        else
        {
          if(ndHttpCptureTraceLevel > 2)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addMethodMonitorDataObject() | Creating a new Object for ConditionMonitor Data as the object was not available");
          }
          ndCMData = new NDHttpConditionMonitorData(condID);
          ndCMDataModel.getConditionDataMap().put(threadID, ndCMData);
        }
    }
    return ndCMData;
  }

  /**
   * Same doubling as checkSizeMethodModelList, applied to the current transaction context's array
   * and re-fetched from NDTransactionManager.getContext() on each access. Returns cID only when
   * its slot is empty, and -1 when it is occupied or an exception occurs. Example: length 8 and
   * cID 20 grow to 16, then 32, and return 20.
   */
  public static int checkSizeMethodDataListForLocalThreads(int cID) // check size for TL method monitoring data list.
  {
    try
    {
      while(true)
      {
        if(cID >= NDTransactionManager.getContext().getCondMonitorDataObjList().length)
        {
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger tha nsize of tlConditionMonitorList, so making size of tlConditionMonitorList to double of current size = "+
                NDTransactionManager.getContext().getCondMonitorDataObjList().length + " mid = " + cID);
          NDHttpConditionMonitorData[] oldObj = NDTransactionManager.getContext().getCondMonitorDataObjList();
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old tlConditionMonitorList = "+oldObj.length);
          // The larger array is installed first and then filled from the old one, so the copy loop
          // writes into the new array.
          NDTransactionManager.getContext().setCondMonitorDataObjList(new NDHttpConditionMonitorData[oldObj.length * 2]) ;      
          for(int i = 0 ; i < oldObj.length ; i++){
            NDTransactionManager.getContext().getCondMonitorDataObjList()[i] =  oldObj[i];
          }
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of tlConditionMonitorList = "+NDTransactionManager.getContext().getCondMonitorDataObjList().length + " mid= "+cID);
        }
        if(cID < NDTransactionManager.getContext().getCondMonitorDataObjList().length){
          if(null == NDTransactionManager.getContext().getCondMonitorDataObjList()[cID])
          {
            return cID;
          }
          else{
            return -1;
          }               
        }
        else
        {
          if(ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated for list of NDHttpConditionMonitorData for current thread, so reallocating array size. current size "+NDTransactionManager.getContext().getCondMonitorDataObjList().length + " mid = " + cID);
        } 
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "checkSizeMethodDataListForLocalThreads", "Exception in allocating size . Index (condID) = "+cID+".", e);
      return -1;
    }
  }
    
  /**
   * Clears sb, then appends one line per monitored condition and returns true. If anything throws
   * it logs and returns false, and sb may keep a partial report. Example: interval 10000 ms, two
   * threads with cumulative counts 40 and 60 and previous counts 30 and 50 give total 100,
   * invocations 20, rate 20/10.0 = 2.0, and the line "...|100 2.0 \n".
   */
  public static boolean generateHttpConditionMonitorReport(StringBuilder sb) {
    checkThreadCleanUpCount++;
    // Division by 1000.0 keeps fractional seconds. An interval of 0 yields Infinity or NaN in the
    // rate instead of an exception.
    double ndMonitorIntervalSecs = NDSettings.ndMonitorInterval / 1000.0;
    if (ndHttpCptureTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " NDSettings.ndMonitorInterval = " + NDSettings.ndMonitorInterval + " Monitor Interval in seconds = " + NDSettings.ndMonitorInterval / 1000.0);
    }
    sb.setLength(0);
    int i=0;
    NDHttpConditionDataModel ndCondMonitorDataModel;
    NDHttpConditionMonitorData ndCondMonitorData;
    try {
      for (i = 0; i <= NDHttpConditionManager.getLastMonitoringID(); i++) {
        int condID = -1;
        // Every slot up to getLastMonitoringID() must hold a model. A null slot throws on the next
        // line and the whole report returns false.
        ndCondMonitorDataModel = httpStatsCondModelList[i] ;
        condID = ndCondMonitorDataModel.getHttpConditionID() ;
        if(!(NDHttpConditionManager.isConditionForMonitoring(condID)))//if monitoring is not enabled for current condition
        {
          try{
            if(NDHttpConditionStats.ndHttpCptureTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condiiton monitoring is not enabled for current Condition : ID "+condID);       
          }
          catch(Exception e)
          {
            if(NDHttpConditionStats.ndHttpCptureTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Condiiton monitoring is not enabled for current Condition : ID "+condID);     
          }
        }
        else
        {
          
          long cumCount = 0;
          long invocationCount = 0;
          Iterator<Entry<Long, NDHttpConditionMonitorData>> iter = ndCondMonitorDataModel.getConditionDataMap().entrySet().iterator() ;
          while(iter.hasNext())
          {
            Entry<Long, NDHttpConditionMonitorData> entry = iter.next();
            ndCondMonitorData  = entry.getValue();
            synchronized (ndCondMonitorData) 
            {
              // summation logic of count and rt goes here .
              cumCount += ndCondMonitorData.getCumCount();
              // Both counts are read before init() is called on the object, so they reflect the
              // state before the call.
              invocationCount += (ndCondMonitorData.getCumCount() - ndCondMonitorData.getPrevCumCount());
              ndCondMonitorData.init();
              // The counter is reset to 0 at the end of any call where this holds, so the
              // dead-thread check runs once every threadCleanUpCount reports.
              if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount)
              {
                // An entry is removed only when it was not updated since the last sweep and its
                // thread has no thread info. The updated flag is cleared only on sweep passes, so
                // any update between sweeps keeps the entry.
                if (!ndCondMonitorData.getIsCountUpdated() && null == NDSys.threadMXBeanObj.getThreadInfo(entry.getKey())) 
                {
                  if(ndHttpCptureTraceLevel > 2)
                  {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Dead Thread from Collection of threads with Data object. ID = "+entry.getKey()+" Method Info : "+ ndCondMonitorData.toString());
                  }
                  iter.remove();
                }
                ndCondMonitorData.setCountUpdated(false);// setting countUpdated flag as false after successful reporting.
              }
            }
          }
          // Integer invocations divided by the interval in seconds gives matches per second for
          // this interval.
          double rate = (invocationCount / ndMonitorIntervalSecs);
          if (ndHttpCptureTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "GENERATED 62 RECORD : 62, " + vectorPrefix + " Condiiton DisplayName/FQM = "+getVectorSuffix(condID)+" | cumCount = " + cumCount + " invocationCount = " + invocationCount+ " ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " rate(innovCount/ndMonitorIntervalSecs) = " +rate );
          }
          sb.append("62,");
          // With the newer record format the line also carries tier ID, app ID and condition ID
          // before the names. Example: tier 3, app 7, condition 12 give "62,3|7|12:T>S>A>Slow|100
          // 2.0 \n".
          if(NDAutoSensorUsingStackTrace.isNewMonitorRecordEnabled)
          {
            sb.append(vectorPrefix_ID);
            sb.append(condID);
            sb.append(':');
          }
          sb.append(vectorPrefix);
          sb.append(getVectorSuffix(condID));
          sb.append('|');
          sb.append(cumCount);// cumulative count          
          sb.append(' ');
          sb.append(rate);
          sb.append(' ');
          sb.append('\n');
        }
      }
      if(ndHttpCptureTraceLevel > 3 && sb.length() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 62 Record : "+sb.toString());
      // The counter is reset after the loop, so every model in this pass sees the same sweep
      // decision.
      if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount)
      {
        checkThreadCleanUpCount = 0;
      }
        return true;
    }
    catch (Exception e) 
    {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "generateHttpConditionMonitorReport", "Error in generating method monitoring data report. data will be discarded ", e);
    }
    return false;
  }

  /**
   * Returns the display name unless it trims to "NA", and in that case the condition name instead.
   * Example: display " NA " trims to "NA", so the condition name is used. Any exception, such as
   * an out-of-range ID or a null entry, returns "NA".
   */
  public static String getVectorSuffix(int condID)
  {
    try{
      ConditionProperties conditionProperties =  NDHttpConditionManager.conditionPropList[condID];
      String aliasName =  conditionProperties.condnDisplayName;
      if(!aliasName.trim().equals("NA"))
      {
        return aliasName;
      }
      return  conditionProperties.conditionName;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "getVectorSuffix", "Error in getting Display Name ", e);
      return "NA";
    }
  }
  
  /**
   * Reads fpDumpMode from the manager's property array and returns 0 on any exception.
   */
  public static byte getFlowpathAndMetadataDumpMode(int condID)
  {
    byte dumpMode = 0;
    try{
      ConditionProperties conditionProperties =  NDHttpConditionManager.conditionPropList[condID];
      dumpMode =  conditionProperties.fpDumpMode;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "getVectorSuffix", "Error in getting Display Name ", e);
    }
    return dumpMode;
  }

  /**
   * Runs the line parser on two sample lines against whatever static state currently exists. It
   * does not call updateListsForCurrTest, so the results add to the existing maps.
   */
  public static void main(String[] args) {
    String obj[] = {"ReqDNTValue1|Req.DNT = 1|||||DNT header in request is 1","RepDNTValue2|Rep.DNT = 5|||||DNT header in response is 1"} ;
    createCurrentAndTargetedHeaderConditionList(obj);
  }
}
