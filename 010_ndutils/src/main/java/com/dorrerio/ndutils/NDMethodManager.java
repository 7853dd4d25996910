package com.dorrerio.ndutils;

public class NDMethodManager
{
  /**
   * Flags are bit masks, so one method can be on for flow path and monitoring at once (0x03).
   */
  public static final byte ND_MP_FLAGS_FP_ON      = 0x01;    //  0000 0001
  public static final byte ND_MP_FLAGS_MONITOR_ON = 0x02;    //  0000 0010
 
  /**
   * Starts at -1 so the first getNextMonitoringID call returns 0.
   */
  private static int monitoringID    = -1;
  // keep list of method properties like monitoring method ID , flag if method is for FP or monitoring
  public static MethodPropProperties[] methodPropArrList = new MethodPropProperties[500];

  /**
   * When mID is -1 the slot was already filled, so the existing object is updated in place; any
   * other mID means the slot is empty and a new object is stored.
   */
  private static void addMethod(String fqm, String display, int methodID, int monitoingMethodID, byte methodFlag, int mID)
  {
    try
    {
      if(NDMethodMonitor.ndMethodMonTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue,"", "",
          "Adding Method properties Object. Where " + "fqm " + fqm
              + " , display Name " + display + " , methodID " + methodID
              + " , monitoringID " + monitoingMethodID + " , methodFlag "
              + methodFlag + " Added inside methodPropertyList.");
      if (NDInstrumentProfileHandler.instrumentTarceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Current method to go for adding in property is " + fqm);

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Current method to go for adding in property is " + fqm + " id "
            + methodID);
      MethodPropProperties obj;
      if (-1 == mID)
      {
        try
        {
          obj = methodPropArrList[methodID];
          if (null != obj)
          {
            // The stored entry is replaced by whatever keepMethodProperties returns, not kept as
            // obj.
            methodPropArrList[methodID] = obj.keepMethodProperties(fqm, display, methodID, monitoingMethodID, methodFlag);

            if (NDInstrumentProfileHandler.instrumentTarceLevel > 0)
            {
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", "After Keeping property for current method : " + methodPropArrList[methodID].logAllProperties());
            }
            return;
          }
        }
        catch(Exception e){
          NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "addMethod", "Exception in updating method properties. Method name : " + fqm + " methodID " + methodID, e);
        }
        if(NDMethodMonitor.ndMethodMonTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not Add Method properties Object in list. Where " + "fqm " + fqm
            + " , display Name " + display + " , methodID " + methodID
            + " , monitoringID " + monitoingMethodID + " , methodFlag "
            + methodFlag + " Added inside methodPropertyList.");
        // With mID -1 and an empty slot nothing is stored; the method returns without adding.
        return;
      }
      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handling final adding for method " + fqm + 
                                                       " id " + methodID);
      obj = new MethodPropProperties();
      methodPropArrList[methodID] = obj.keepMethodProperties(fqm, display, methodID, monitoingMethodID, methodFlag);
      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Keeping property for current method : " + methodPropArrList[methodID].logAllProperties());
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "addMethod", "Exception occured.", e);
      return;
    }
  }

  /*** Check sufficient space is avaialble for current index **/
  private static int checkSizeMethodPropList(int  mid)
  {
    try
    {
      while (true)
      {
        if(mid >= methodPropArrList.length)
        {
         if(NDMethodMonitor.ndMethodMonTraceLevel > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger than size of methodPropArrList, so making size of methodPropArrList to double of current size = " + methodPropArrList.length+" mid = "+mid);
         //double the methodPropArrList
         MethodPropProperties oldObj[] = methodPropArrList;
         if(NDMethodMonitor.ndMethodMonTraceLevel > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old methodPropArrList = " + oldObj.length);
         methodPropArrList = new MethodPropProperties[oldObj.length * 2];
         for (int i = 0; i < oldObj.length; i++)
         methodPropArrList[i] = oldObj[i];

         if(NDMethodMonitor.ndMethodMonTraceLevel > 1)
         {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of methodPropArrList = " + methodPropArrList.length+" mid= "+mid);
         }
        }
        if (mid < methodPropArrList.length)
        {
         //This is for ensuring that method property already set 
         if (null == methodPropArrList[mid])
          return mid;
         else return -1;
       }
        else if(NDMethodMonitor.ndMethodMonTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated, so reallocating methodPropArrList size. current size " + methodPropArrList.length+" mid = "+mid);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "addMethod", "Exception in allocating size . Index (method ID)=" + mid , e); 
    }
    return -1;
  }

  /**
   * This static method returns next monitoring id
   *
   * @return
   */
  public static int getNextMonitoringID()
  {
    // Pre-increment: each call hands out the next unused ID. Not synchronized.
    return ++monitoringID;
  }

  /**
   * This static method return last monitoring id and used when monitoring id used for SRS mode id
   *
   * @return
   */
  public static int getLastMonitoringID()
  {
    return monitoringID;
  }

  /**
   * This static method returns next monitoring id
   *
   * @param id
   */
  public static void setNextMonitoringID(int id)
  {
    monitoringID = id;
  }

  /**
   * This static method decides method is not for monitoring but it is for Flow path in
   * case of disabled or deleted
   *
   * @param fqm
   * @return
   */
  public static boolean removeMethodForMonitoring(String fqm)
  {
    int  methodID=-1;
    int methodMonitorID = -1;
    try
    {
      // A name absent from clookup fails the unboxing with NullPointerException, which is caught
      // silently and gives false.
      methodID = NDHelper.clookup.get(fqm);
      MethodPropProperties methodProperties = methodPropArrList[methodID];
      methodMonitorID = methodProperties.getMethodMonitioringID(methodID);
      // Only the monitoring bit is cleared; the flow path bit and monitoring ID stay.
      methodProperties.clearFlag(ND_MP_FLAGS_MONITOR_ON); // removing the method for monitoring
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Removed Method Info :- Method Name " + fqm + ", method id " + 
                             methodID + ", monitorMethodID " + methodMonitorID + ", FLAG = " + methodProperties.getFlag(fqm));
        return true;
    }
    catch(NullPointerException e)
    {
      
      // do not log any thing
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "removeMethodForMonitoring", "Error in removing methods for monitoring while getting properties. Method name :"+fqm+"id = "+methodID+" monitoringMethodID ="+methodMonitorID, e);
      NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Removed Method Info :- Method Name " + fqm + ", method id " + methodID + ", monitorMethodID " + methodMonitorID);
    }
    return false;
  }

  /**
   * This static method decides method is for monitoring for same TestRun.
   *
   * @param fqm
   * @param alias
   * @param id
   * @return
   */
  public static boolean updateMonitoringProperties(String fqm, String alias, int id)
  {
    try
    {
      //Check monitoring is already updated for method ID , if no then only need to reset method data for cum duration and count
      MethodPropProperties  methodProperties = methodPropArrList[id]; 
      methodProperties.setDisplayName(alias);
      // An ID of -1 means the method was never monitored; it gets a new ID and a default model.
      // Otherwise its existing data is reset.
      int monID = methodProperties.getMethodMonitioringID(id);
      
      if(-1 == monID) {
        // method monitor id is not set , need to set it as well
        monID = getNextMonitoringID();        
        
        // Added check for size of methodMonitoringModelList according to monitoringID
        monID = NDMethodMonitor.checkSizeMethodModelList(monID);
        
        methodProperties.setMonitoringID(monID);
        if(null == NDMethodMonitor.methodMonitoringModelList[monID]) // Create default methodMonitordata if not present
          NDMethodMonitor.addDefaultModelInMethodMonitorList(monID, id);
      } else
        NDMethodMonitor.resetAllMethodDatas(monID, id, fqm);
      methodProperties.addFlag(ND_MP_FLAGS_MONITOR_ON);// add monitoring for same testRun
      return true;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"Server", "updateMonitoringProperties", "Error in adding methods for monitoring, while getting properties.", e);
    }
    return false;
  }

  /** Log all properties of method
   * @param mId
   * @return
   */
  public static String methodPropToString(int mId)
  {
    // Stays empty only when an exception occurs before assignment.
    String logMessage = "";
    try
    {
      MethodPropProperties methProperties = methodPropArrList[mId];
      if (null != methProperties)
        logMessage = methProperties.logAllProperties();
      else logMessage = "Invalid methodID " + mId; //It must not come in else part 
      return logMessage;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "methodPropToString", "Error in logging properties of mwthod. ID "+mId, e);
    }  
    return logMessage;
  }
  
  /**
   * Description : This method is used to get Monitoring ID of the method from MethodPropProperties object
   * @param mid
   * @return 
   */
  public static int getMethodMonitorId(int mid)
  {
    try
    {
      MethodPropProperties methProperties = methodPropArrList[mid];
      if(methProperties == null)
      {
        return -1;
      }
      int monitoringId = methProperties.getMethodMonitioringID(mid);
      
      // added check only for monitoring
      if(!isMethodForMonitoring(mid))
        monitoringId = -1;
      return monitoringId;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "getMethodMonitorId", "Error in geting monitoring id.", e);
    }
    return -1;
  }
     
  /**
   * Description : This function generates the method flag: flow path flag if white listed,
   * monitoring flag if method is in current monitoring list
   * @param fqname
   * @param isInWhiteList
   * @return 
   */
  public static byte genMethodFlag(String fqname, boolean isInWhiteList)
  {
    // Starts with no bits set, so a method neither white listed nor monitored gets 0.
    byte mFlag = 0; //no exclude/no fp/no alerts
    try
    {
      if (isInWhiteList)
        mFlag = ND_MP_FLAGS_FP_ON; //if white listed
      if(NDMethodMonitor.isMethodInCurrentMonitoringList(fqname))// check in current monitor list for setting monitoring flag 
      {
        mFlag |= ND_MP_FLAGS_MONITOR_ON;
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Setting Method Flag = " + String.format("%04X", mFlag) +
                               ". Fully Qualified Method Name = " + fqname); 
      } else
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method is not for Montoring . Method Flag = " + String.format("%04X", mFlag) +
                               ". Fully Qualified Method Name = " + fqname);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "genMethodFlag", "Error in generating if of mwthod."+"MethodName : "+fqname, e);
    }
    if (NDInstrumentProfileHandler.instrumentTarceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning Method flag for " + fqname + " mFlag" + mFlag);
    return mFlag;
  }
  
  /*
   * This static method adds new methods during adding methods after method discovery of MethodDiscovery group
   */
  public static int addMethodAtMethodDiscovery(String fq_method_name, byte methodFlag)
  {
    if(NDInstrumentProfileHandler.instrumentTarceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going for addMethodAtMethodDiscovery method : " + fq_method_name + 
              " method flag : " + methodFlag);
    int methodId = NDHelper.getMethodId(fq_method_name);
    if (NDMethodMonitor.ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method Discovered. Name : " + fq_method_name + " ID : " + methodId);
    // Must run before methodPropArrList[methodId] is read below, since the array may have to grow
    // first.
    int mID = checkSizeMethodPropList(methodId);
    if ((methodFlag & ND_MP_FLAGS_MONITOR_ON) == ND_MP_FLAGS_MONITOR_ON)
    {
      // If monitoing flag is set than add alias as well as monitoring
      int methodMonitorID = -1;
      // A new method gets a fresh monitoring ID; a known one reuses its own.
      if (null == methodPropArrList[methodId])
        methodMonitorID = getNextMonitoringID(); //generating new monitroing id  for new method
      else methodMonitorID = methodPropArrList[methodId].getMethodMonitioringID(methodId);
      if (-1 == methodMonitorID)
        methodMonitorID = getNextMonitoringID();
      // this function is used to add method properties inside method property list
      addMethod(fq_method_name, NDMethodMonitor.currMonitoringMethodList.get(fq_method_name), 
              methodId, methodMonitorID, methodFlag, mID);
      NDMethodMonitor.addDefaultModelInMethodMonitorList(methodMonitorID, methodId);
    } else
    {
      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding method after retransforming ... " + fq_method_name);
      addMethod(fq_method_name, "NA", methodId, -1, methodFlag, mID); //If no mode monitor then diplay name will be NA 
    }
    return methodId;
  }
  
  /**
   * Description : This method is used to check if method is for FlowPathInstrumentation
   * @param mid
   * @return 
   */
  public static boolean isMethodForFp(int mid)
  {
    try
    {
      MethodPropProperties methProperties = methodPropArrList[mid];
      if (null == methProperties) {
        return false;
      }
      byte flag = methProperties.getFlag(methProperties.methodName);
      if ((flag & ND_MP_FLAGS_FP_ON) != ND_MP_FLAGS_FP_ON)
        return false;
      return true;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "isMethodForFp", "Error in checking methodflag.", e);
    }
    
    return false;
  }
  
  /**
   * This static method decides if current method is for monitoring or not
   * @param mid
   * @return
   */
  public static boolean isMethodForMonitoring(int mid)
  {
    try
    {
    MethodPropProperties methProperties = methodPropArrList[mid];
      // A null entry throws here and the catch returns false, logging an error.
      byte flag = methProperties.getFlag(methProperties.methodName);
      if ((flag & ND_MP_FLAGS_MONITOR_ON) != ND_MP_FLAGS_MONITOR_ON) // monitoring flag is not set
      {
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDMethodManager", "isMethodForMonitoring", "Error in checking method is for monitoring or not?", e);
    }
    
    return false;
  }
  
  public static void main(String args[])
  {
  }

}
