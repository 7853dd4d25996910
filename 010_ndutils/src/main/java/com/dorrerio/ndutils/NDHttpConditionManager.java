package com.dorrerio.ndutils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * NodeDump Manager to manage the all the condition instrumentation.
*/
public class NDHttpConditionManager 
{
  public static final byte ND_HTTP_STATS_ON = 1;
  /**
   * Maps every condition string ever given an ID, so IDs stay stable across
   * clearAllPrevConditionInfos; entries are never removed here.
   */
  public static ConcurrentHashMap<String,Integer>  allCondStrIDMap = new ConcurrentHashMap<String,Integer>(500);
  public static ConcurrentHashMap<String,ConditionProperties> currCondStrPropMap = new ConcurrentHashMap<String,ConditionProperties>(500);
  /**
   * Starts at -1 so the first getNextConditionID call hands out 0. The increment is
   * synchronized, so concurrent callers receive distinct IDs.
   */
  private static int conditionID = -1;
  /**
   * Starts at 500 slots and doubles when an ID does not fit, so code holding the old array
   * reference may read a stale copy.
   */
  public static ConditionProperties[] conditionPropList = new ConditionProperties[500];  //index is condition id

  /**Method which return id of condition
   * id will be null if condition is not instrumented
   * 
   * @param condStr condition string
   * @return ID of condition or null in case condition is not instrumented
   */
  public static Integer getConditionID(String condStr)
  {
    // Looks the map up twice, so a concurrent change between the two reads can alter the result.
    if(null == allCondStrIDMap.get(condStr))
    {
      return null;
    }
    else
      return allCondStrIDMap.get(condStr);
  }
  /**
   * Same lookup as getConditionID but uses -1 for "not instrumented" instead of null.
   */
  public static int getCondID(String condStr)
  {
    if(null == allCondStrIDMap.get(condStr))
    {
      return -1;
    }
    else
      return allCondStrIDMap.get(condStr);
  }
  /**
   * clear the "currCondStrPropMap" map.
   */
  public static void clearAllPrevConditionInfos()
  {
    currCondStrPropMap.clear();
  }
  
  /**
   * Set the ID of the condition
   * @param condStr =condition string
   * @return the new ID, or -1 on failure
   */
  public static int setConditionID(String condStr) 
  {
    try
    {
      // Every call takes a fresh ID, even for a string already mapped, so a repeat call remaps the
      // string and leaves the old ID unused.
      int id = getNextConditionID();
      allCondStrIDMap.put(condStr,id);
      return id;
    }
    catch(Exception e)
    {
      return -1;
    }
  }
  /**
   * To add the new condition into the Map
   * 
   * @param condStr -> condition string
   * @param display -> display name
   * @param condID -> cId
   * @param condFlag -> FLAG is always ND_HTTP_STATS_ON Because either it is for monitoring or in discovery state
   * @param fpDumpMode
   */
  private static synchronized void addConditions(String condStr, String display, int condID, byte condFlag, Byte fpDumpMode)
  {
    if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","Adding Inside Condition properties Object. "
              + "Where Condition String : "+condStr+" , display Name "+display+" , conditionID "+condID+" , condnFlag "+condFlag + " Added inside condition propList.");
    
    // Grows the array as needed; -1 here means the slot is already taken or growth failed, and the
    // existing properties are kept.
    condID = checkSizeConditionPropList(condID);
    if(-1 == condID )
    {
      if (NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","Unable to Add Inside Condition properties Object. "
              + "Where Condition String : "+condStr+" , display Name "+display+" , conditionID "+condID+" , condnFlag "+condFlag + " Added inside condition propList.");
      return;
    }

    NDConditionEvalModel evalModelObj = new NDConditionEvalModel();
    // A null model is only logged; the properties are still stored with a null eval model.
    evalModelObj = evalModelObj.parseCurrentConditionExprAndSetProp(condStr);
    
    if(null == evalModelObj)
    {
      if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Creating Evaluting Model, Object Found Null. Condition : " + condStr + " ID : " + condID);
    }
    else
    {
      if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Creating Evaluting Model, Property : "+evalModelObj.toString() + " Condition : " + condStr + " ID : " + condID);
    }
    
    ConditionProperties obj = new ConditionProperties();
    conditionPropList[condID] = obj.keepCondnProperties(condStr, display, condID, condFlag, evalModelObj, fpDumpMode);
    // With tracing on, this log line prints the eval model, which shows as null when absent.
    if (NDHttpConditionStats.ndHttpCptureTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue,"","","Showing property for conditions : "+condStr+" , display Name "+display+" , conditionID "+condID+" , condnFlag "+condFlag +" fpAndMetadataDumpMode "+fpDumpMode+ " Added inside condition propList. EvalObj : "+conditionPropList[condID].getEvalModelObj());
  }
  /**Returns the properties Object of the Condition
   * 
   * @param condID condition ID
   * @return Returns the properties Object of the Condition
   */
  public static ConditionProperties getConditionPropertiesObj(int condID)
  {
    // Only -1 is special-cased; any other negative ID or one past the array length throws
    // ArrayIndexOutOfBoundsException.
    if(-1 == condID)
      return null;
    return conditionPropList[condID];
  }
  
  // Grows conditionPropList until cID fits; returns cID if the slot is free, otherwise -1.
  private static int checkSizeConditionPropList( int cID) {
    try {
        
        // Loops until cID fits. Each pass doubles the length, e.g. 500 to 1000 to 2000 for cID
        // 1500, and then checks the slot.
        while (1 != 2) {
            if (cID >= conditionPropList.length) 
            {
              if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue,"","","" + " current index is larger than size of conditionPropList, so making size of methodPropArrList to double of current size = "
                    + conditionPropList.length + " cid = " + cID);

              ConditionProperties oldObj[] = conditionPropList;
              if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue,"",""," size of old condPropArrList = " + oldObj.length);
              
              // The old array is copied and replaced under the class lock held by addConditions,
              // which is also where stores into the array happen.
              conditionPropList = new ConditionProperties[oldObj.length * 2];

              for (int i = 0; i < oldObj.length; i++) 
              {
                conditionPropList[i] = oldObj[i];
              }

              if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue,"","","New Size of conditionPropList = " + conditionPropList.length + " cid= " + cID);
            }
            
            if (cID < conditionPropList.length) 
            {
               if (null== conditionPropList[cID]) 
                  return cID;
               // An occupied slot is rejected rather than overwritten.
               return -1;
            }
            if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue,"","","As No sufficient size allocated, so reallocating conditionPropList size. current size " + conditionPropList.length + " Cid = " + cID);
        }
        
    } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpConditionManager","checkSizeMethodPropList","Exception in allocating size . Index (condition ID) = " + cID + ", Exception ",e);
        return -1;
    }
    
  }

  /**This Method will generate the ID for the Monitoring
   * 
   * @return Returns the ID for the monitoring
   */
  public static synchronized int getNextConditionID() 
  {
      return ++conditionID;
  }
  /**
   * To get the Last Monitoring ID Which is given to Monitor
   * @return  the Last Monitoring ID Which is given to Monitor
   */
  public static int getLastMonitoringID() 
  {
    return conditionID;
  }

  /**
   * Sets the counter directly; the next ID handed out is id + 1.
   */
  public static synchronized void setNextMonitoringID(int id) 
  {
      conditionID = id;
  }
  /**remove the condition monitoring for the given condition string
   * IT WILL NOT SPECIFICALLY REMOVE THAT THING, IT WILL FOR FURTHER ACTIVITY.
   * Recording will not happen belong that condition.
   * ONLY THING WILL NOT BE COLLECT THAT CONDITION.
   * @param conditionStr -> Condition string.
   * @return True for removing the condition.
   */
  public static boolean removeConditionForMonitoring(String conditionStr) 
  {
      int condID = -1;
      try 
      {
        // Unboxing a missing key throws NullPointerException, which the catch turns into a false
        // return.
        condID = allCondStrIDMap.get(conditionStr);
        ConditionProperties condProperties=conditionPropList[condID];
        // Only clears the stats flag; the properties and the ID mapping stay, so monitoring can be
        // turned on again with updateMonitoringProperties.
        condProperties.clearFlag(ND_HTTP_STATS_ON);
        NDListener.logBCITrace(Server.TestRunIDValue,"","","Removed Condition Info :-  " + "Name " + conditionStr + ", conditon id " + condID + ", FLAG = "
                + condProperties.getFlag());
        return true;
      } catch (Exception e) 
      {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpConditionManager","removeConditionForMonitoring","Error in removing conditions for monitoring while getting properties. Exception : ",e);
        return false;
      }
  }
  
  /**
   * Mark the condition as monitored. and update properties for the condition string
   * 
   * @param condStr  -> condition string worked as Name or signature
   * @param alias -> display name
   * @param id
   * @param dumpMode
   * @return true on success
   */
  public static boolean updateMonitoringProperties(String condStr, String alias, int id, Byte dumpMode)
  {
    try
    {
      ConditionProperties condProperties = conditionPropList[id];
      
      condProperties.setDisplayName(alias);
      condProperties.setFpAndMetadataDumpMode(dumpMode);
      
      // The first enable for this ID creates a default stats model; later enables reset the
      // existing data instead.
      if(null==NDHttpConditionStats.httpStatsCondModelList[id])
      {
        NDHttpConditionStats.addDefaultModelInConditionMonitorList(id);
      }
      else
      {
        NDHttpConditionStats.resetAllMethodDatas(id, condStr);
      }
      // The flag is set last, so a failure in the earlier steps leaves the condition not
      // monitored.
      condProperties.addFlag(ND_HTTP_STATS_ON);
      return true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpConditionManager","updateMonitoringProperties","Error in Updating conditions for monitoring, while getting properties. Exception : ",e);
      NDListener.logBCITrace(Server.TestRunIDValue,"","","Error in UPDATING Condition property for monitoring, while getting properties. Condition Name: "+condStr);
      return false;
    }
  }
  
  /**To get the Condition Informationi from Properties object
   * 
   * @param cId -> ConditionID
   * @return String consists of Condition Information
   */
  public static String conditionPropToString(int cId)
  {
    String logMessage = "";
    try
    {
      ConditionProperties condProperties = conditionPropList[cId];
      if(null!=condProperties)
        logMessage = condProperties.logAllProperties();
      else 
        logMessage = "Invalid condition ID : "+cId;
      return logMessage;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpConditionManager","conditionPropToString","NDMethodManager | Exception in logAllPropertiesOfMethod ",e);
      return logMessage;
    }  
  }
  
  /** Call back mehtod. This method will use First time when discovery happen or when each Instrumentation will collected.
   * That means each instrumentation will access the condition by this method.
   * @param condSTR -> condition string
   * @param displayName -> display name of the condition
   * @param condID      -> condition ID
   * @param fpDumpMode -> False positive Dump Mode
   * @return CoditionId, according to the condition whose ID come.
   */
  public static int addConditionAtDiscovery(String condSTR, String displayName, int condID,Byte fpDumpMode) 
  {
    if(NDHttpConditionStats.ndHttpCptureTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","Method Discovered. Name : "+condSTR);

    // condID is not checked here; if the slot is occupied, addConditions keeps the old properties,
    // but a default stats model is still added below.
    addConditions(condSTR, displayName,condID,ND_HTTP_STATS_ON,fpDumpMode);
    NDHttpConditionStats.addDefaultModelInConditionMonitorList(condID);
    // Returns the given ID unchanged, even when storing the properties failed.
    return condID;
  }
  
  /** When any data will collect this method will check, whether the Stats is ON or not
   * 
   * @param mid -> ConditionId
   * @return True, if Stats is ON or False, if Stats id OFF
   */
  public static boolean isConditionForMonitoring(int mid) 
  {
      try 
      {
        ConditionProperties condProperties=conditionPropList[mid];
        byte flag=condProperties.getFlag();
        // Any failure, including an unknown ID or an empty slot, counts as not monitored.
        if((flag & ND_HTTP_STATS_ON)!=ND_HTTP_STATS_ON)
          return false;

          return true;
      } catch (Exception e) 
      {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpConditionManager","conditionPropToString","Error in checking whether the method is for monitoring ",e);
        return false;
      }
  }
  
  public static void main(String args[])
  {
  }
  
}
