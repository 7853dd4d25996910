/*
 * Holds the process-wide naming rules that turn a request into a business transaction name, all in
 * static fields. configureNamingRulesForIP reads a rule file: a line starting "1|" becomes the
 * global rule, and any "7|" line causes the whole line set to build a pattern-based state machine
 * whose definitions fill the id-to-name map. executeRulesAndReturnIPName names requests with the
 * global rule, and resetIPRule restores the defaults.
 */
package com.dorrerio.ndutils.backend;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleBean;
import com.dorrerio.ndutils.bt.PatternBasedBT;
import com.dorrerio.ndutils.bt.PatternBasedBTDefinition;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NDIPRuleExecutor 
{
  public static boolean isPatternBasedNamingOn = false;
  /**
   * Business transaction id to transaction name, filled from the pattern definitions;
   * getUrlFromMap returns null for an unknown id.
   */
  public static Map<Integer, String> ipPatternIDUrlMap = new HashMap<Integer, String>();

  /**
   * Starts as a default bean and is replaced only when a global rule line parses with no
   * exception.
   */
  private static NDBTRuleBean globalRule = new NDBTRuleBean();
  private static PatternBasedBT patternBasedBTObj = new PatternBasedBT();

  public static NDBTRuleBean getGlobalRule() 
  {
    return globalRule;
  }
  
  public static PatternBasedBT getPatternBasedBTObj() 
  {
    return patternBasedBTObj;
  }

  public static void setPatternBasedBTObj(PatternBasedBT patternBasedBTObject) {
    isPatternBasedNamingOn = (null != patternBasedBTObject) ? true : false; 
    NDIPRuleExecutor.patternBasedBTObj = patternBasedBTObject;
  }



  /**
   * Delegates to the current global rule; any exception is swallowed, giving null when
   * executeGlobalRule itself throws.
   */
  public static String executeRulesAndReturnIPName(String uri, String parameters, String httpMethod, String BTHeader) 
  { 
    if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","executeRulesAndReturnIPName method called." + "Value of parameters : " + parameters + ", uri - " + uri + ", httpMethod - " + httpMethod);

    String btName = null;
    try {
      btName = globalRule.executeGlobalRule(uri, parameters, httpMethod, BTHeader);
      if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","Value of btName - " + btName);
      return btName;
    } catch (Exception e) 
    {
      return btName;  
    }
  }


  /**
   * Builds a fresh bean from one '|'-separated line and installs it only at the end, so a short
   * line or a bad number leaves the previous rule in place. Field 1 is the mode, 4 the URI order,
   * 5 the URI segments, 6 the dynamic segment kind with its argument in 7. Example:
   * "1|1|a|b|FromLast|-|Request-Method" gives order 2, mode 3 and dynamic type 4.
   */
  private static void parseGlobalForIP(String ruleLine)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","parseGlobalForIP method called.Value of ruleLine - " + ruleLine);

    try {
      NDBTRuleBean objNDBTRuleBean = new NDBTRuleBean();
      objNDBTRuleBean.setRuleType((byte) 1);
      String[] arrDefaultRule = ruleLine.split("\\|");
      int ruleMode = Integer.parseInt(arrDefaultRule[1]);
      objNDBTRuleBean.setRuleMode((byte)ruleMode);
    
      //1# Set uri naming order in bean
      if (arrDefaultRule[4].equals("FromFirst"))
      {
        objNDBTRuleBean.setIncludeUriInNameOrder((byte) 1);
      } 
      else if (arrDefaultRule[4].equals("FromLast")) 
      {
        objNDBTRuleBean.setIncludeUriInNameOrder((byte) 2);
      }
      //2# Set uri segment numbers in bean
      if(!arrDefaultRule[5].equals("-"))
        objNDBTRuleBean.setIncludeUriInNameSegments(arrDefaultRule[5]);
    
      //3# set dynamic segments
      //Mode contains mode = 1 for L1 and 2 for  L2, so setting mode to 3 for L1 and 4 for L2  
      if(!"-".equals(arrDefaultRule[6]) && !"".equals(arrDefaultRule[6]))
      {
        if(objNDBTRuleBean.getRuleMode() == 1)
          objNDBTRuleBean.setRuleMode((byte)3);
        else 
          objNDBTRuleBean.setRuleMode((byte)4);
      }

      switch(arrDefaultRule[6])
      {
        case "Request-URI-Segments-Numbers" :  // URI Segment Number
          objNDBTRuleBean.setDynamicSegmentType((byte)3);
          // The list may arrive URL-encoded, e.g. "2%2C5" becomes [2, 5]; a non-numeric entry
          // throws and drops the whole line.
          String encodingRemovedStr = arrDefaultRule[7].replace("%2C",",");
          String[] arrTemp = encodingRemovedStr.split(",");
          int[] intArr = new int[arrTemp.length];
          for(int k = 0; k < arrTemp.length; k++)
            intArr[k] = Integer.parseInt(arrTemp[k]);
          objNDBTRuleBean.setUriSegmentNoList(intArr);
          break;
  
        case "Request-Method" :  // request method
          objNDBTRuleBean.setDynamicSegmentType((byte)4);
          break;
  
        case "Request-Parameter-Value" :  // request parameter value
          objNDBTRuleBean.setDynamicSegmentType((byte)5);
          objNDBTRuleBean.setParameterName(arrDefaultRule[7]);
          break;
  
        case "Request-Header" :  // request headers
          objNDBTRuleBean.setDynamicSegmentType((byte)6);
          objNDBTRuleBean.setHeaderName(arrDefaultRule[7]);
          break;
      }
      //Set Transaction Tags from transactionTags line 
      if(arrDefaultRule.length > 9)
      {  
        String tags = arrDefaultRule[9];
        NDTransactionTagsManager.parseTransactionTags(tags, "globalRule");  //parse whole line and make tags from this line
      }
      globalRule = objNDBTRuleBean;
    }
    catch (Exception e) 
    {
      if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","Error while parsing global rule line - " + ruleLine + ", exception - " + e);
    }
  }
  
  
  /**
   * Returns false only for a null array. Every "1|" line is parsed in order, so the last one that
   * parses wins.
   */
  public static boolean configureNamingRulesForIP(String[] linesOfCurrentRuleFile) 
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","configureNamingRulesForIP method called.");

    if (null == linesOfCurrentRuleFile) return false;
    boolean isPatternBasedRulePresnt = false;
    for (String currLine : linesOfCurrentRuleFile) 
    {
      if (currLine.startsWith("1|")) 
      {
        parseGlobalForIP(currLine);  //Call parseGlobalForIP method for global rule 
      }
      else if (currLine.startsWith("7|")) 
      {
        if(!isPatternBasedRulePresnt)
          isPatternBasedRulePresnt = true;
      } 
    }
    PatternBasedBT localPatternObj = null;
    if(isPatternBasedRulePresnt)
    {
      // maxBtId is set back to 1 before the builder receives the whole line array.
      PatternBasedBT.maxBtId = 1;// reset to default 
      localPatternObj = PatternBasedBT.generatePatternBasedBTStateMachine(linesOfCurrentRuleFile);
    }
    else
      ipPatternIDUrlMap.clear();
    // Sets isPatternBasedNamingOn to whether the object is non-null, so naming turns off when no
    // "7|" line exists.
    setPatternBasedBTObj(localPatternObj); 

    if(null != localPatternObj)
    {
      // Entries go on top of the existing map, which is not cleared on this path; a repeated id
      // overwrites the earlier name.
      ArrayList<PatternBasedBTDefinition> listOfPatternDef = patternBasedBTObj.getPatternBasedBTDTO().getpatternBasedBTDefinitionList();
      for(PatternBasedBTDefinition obj : listOfPatternDef)
      {
        int id = obj.getBusinessTransactionId();
        String name = obj.getTransactionName();
        ipPatternIDUrlMap.put(id, name);
      }
    }
    return true;
  }

  public static String getUrlFromMap(int id)
  {
    return ipPatternIDUrlMap.get(id);
  }
  /**
   * Clears the map and flag and installs a default global rule; patternBasedBTObj is not changed.
   */
  public static void resetIPRule() {
    ipPatternIDUrlMap.clear();
    isPatternBasedNamingOn = false;
    globalRule = new NDBTRuleBean();
  }
 
}
