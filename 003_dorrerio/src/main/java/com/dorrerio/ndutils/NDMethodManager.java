/*
 * Keeps a static, growable table of `MethodPropProperties` indexed by method id, along with a
 * counter that hands out monitoring ids. When a method is discovered, its id comes from
 * `NDHelper`, the table is grown if needed, and `addMethod` updates the existing entry or stores a
 * new one. For monitored methods, a default model is also registered with `NDMethodMonitor`. Each
 * entry carries a flag byte: bit 1 marks flowpath capture and bit 2 marks monitoring.
 * `genMethodFlag` builds the flag, the `isMethodFor...` checks read it, and the update and remove
 * calls set and clear bit 2.
 */
package com.dorrerio.ndutils;

public class NDMethodManager
{
  public static final byte ND_MP_FLAGS_FP_ON = 1;
  public static final byte ND_MP_FLAGS_MONITOR_ON = 2;
  /**
   * Starts at -1 so the first `getNextMonitoringID` returns 0.
   */
  private static int monitoringID = -1;

  /**
   * Starts with 500 slots and is doubled by `checkSizeMethodPropList`. A null slot means that
   * method id has no properties yet.
   */
  public static MethodPropProperties[] methodPropArrList = new MethodPropProperties[500];

  /**
   * `mID` is either `methodId` (free slot) or -1 (slot taken or sizing failed).
   * `keepMethodProperties` returns the object to store, so the slot is read back before the
   * instrumentation level is set.
   */
  private static void addMethod(String methodName, String displayName, int methodId, int monitoringMethodid, byte flag, int mID)
  {
    try {
      MethodPropProperties methodPropObj;
      if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Method properties Object. Where fqm " + methodName + " , display Name " + displayName + " , methodID " + methodId + 
          " , monitoring" + 
          "ID " + monitoringMethodid + " , methodFlag " + flag + 
          " Added inside methodPropertyList.");
      }

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method to go for adding in property is " + methodName);
      }

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method to go for adding in property is " + methodName + " id " + methodId);
      }

      // mID is -1 when a properties object is already present at this method id
      if (-1 == mID) {
        try
        {
          // An out-of-range or negative id throws here and falls to the catch below. Control then
          // reaches the "could not add" trace and returns without storing anything.
          methodPropObj = methodPropArrList[methodId];

          if (null != methodPropObj) {
            methodPropArrList[methodId] = methodPropObj.keepMethodProperties(methodName, displayName, methodId, monitoringMethodid, flag);

            byte methodLevel = NDSysEx.getMethodLevelFromInstrMap(methodId);
            methodPropObj = methodPropArrList[methodId];
            methodPropObj.setInstrLevel(methodLevel);

            if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) { NDListener.logBCITrace(Server.TestRunIDValue, "", "", new StringBuilder().append("After Keeping property for current method :if ").append(methodPropArrList[methodId].logAllProperties()).toString()); }

            return;
          }
        }
        catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "addMethod", "Exception in updating method properties. Method name : " + methodName + " methodID " + methodId, e);
        }
        if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not Add Method properties Object in list. Where fqm " + methodName + " , display Name " + displayName + " , methodID " + methodId + 
            " , monitoring" + 
            "ID " + monitoringMethodid + " , methodFlag " + flag + 
            " Added inside methodPropertyList.");
        }
        return;
      }

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handling final adding for method " + methodName + " id " + methodId);
      }

      // Free-slot path: a fresh properties object is filled and stored at `methodId`.
      methodPropObj = new MethodPropProperties();
      methodPropArrList[methodId] = methodPropObj.keepMethodProperties(methodName, displayName, methodId, monitoringMethodid, flag);

      byte methodLevel = NDSysEx.getMethodLevelFromInstrMap(methodId);
      methodPropObj = methodPropArrList[methodId];
      methodPropObj.setInstrLevel(methodLevel);

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) { NDListener.logBCITrace(Server.TestRunIDValue, "", "", new StringBuilder().append("After Keeping property for current method : else").append(methodPropArrList[methodId].logAllProperties()).toString()); }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "addMethod", "Exception occured.", e);
    }
  }

  /**
   * Doubles the table until `mid` fits; for example, length 500 with mid 1500 grows to 1000 and
   * then 2000. Returns `mid` if that slot is empty and -1 if it is taken. A negative `mid` skips
   * the growth, throws on the slot read, is logged and gives -1.
   */
  private static int checkSizeMethodPropList(int mid) {
    try {
      while (true) {
        if (mid >= methodPropArrList.length)
        {
          if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              new StringBuilder().append(" current index is larger than size of methodPropArrList, so making size of methodPropArrList to double of current size = ").append(methodPropArrList.length).append(" mid = ").append(mid).toString());
          }

          MethodPropProperties[] oldObj = methodPropArrList;
          if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", new StringBuilder().append(" size of old methodPropArrList = ").append(oldObj.length).toString());
          }
          methodPropArrList = new MethodPropProperties[oldObj.length * 2];

          // Entries are copied to the same index, so existing method ids keep their slots in the
          // larger table.
          for (int i = 0; i < oldObj.length; i++) {
            methodPropArrList[i] = oldObj[i];
          }
          if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", new StringBuilder().append("New Size of methodPropArrList = ").append(methodPropArrList.length).append(" mid= ").append(mid).toString());
          }
        }
        if (mid < methodPropArrList.length)
        {
          break;
        }

        if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            new StringBuilder().append("As No sufficient size allocated, so reallocating methodPropArrList size. current size ").append(methodPropArrList.length).append(" mid = ").append(mid).toString());
        }
      }

      if (null == methodPropArrList[mid]) {
        return mid;
      }

      return -1;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "addMethod", "Exception in allocating size . Index (method ID)=" + mid, e);
    }return -1;
  }

  /**
   * Pre-increment, so ids run 0, 1, 2 and so on. `getLastMonitoringID` returns the latest id
   * without advancing.
   */
  public static int getNextMonitoringID()
  {
    return ++monitoringID;
  }

  public static int getLastMonitoringID()
  {
    return monitoringID;
  }

  /**
   * After this call, the next `getNextMonitoringID` returns `id + 1`.
   */
  public static void setNextMonitoringID(int id)
  {
    monitoringID = id;
  }

  /**
   * Finds the method id by name through `NDHelper.clookup`. Only bit 2 is cleared; the monitoring
   * id and flowpath bit stay in the entry. If the lookup gives null or the slot is empty, the
   * resulting `NullPointerException` returns false with nothing logged.
   */
  public static boolean removeMethodForMonitoring(String methodName)
  {
    int methodID = -1;
    int methodMonitorID = -1;
    try {
      methodID = NDHelper.clookup.get(methodName).intValue();

      MethodPropProperties methodProperties = methodPropArrList[methodID];

      methodMonitorID = methodProperties.getMethodMonitioringID(methodID);
      methodProperties.clearFlag(ND_MP_FLAGS_MONITOR_ON);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removed Method Info :- Method Name " + methodName + ", method id " + 
        methodID + ", monitorMethodID " + methodMonitorID + ", FLAG = " + 
        methodProperties.getFlag(methodName));

      return true;
    } catch (NullPointerException e) {
      return false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "removeMethodForMonitoring", "Error in removing methods for monitoring while getting properties. Method name :" + 
        methodName + "id = " + 
        methodID + " monitoringMethodID =" + 
        methodMonitorID, 
        e);

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removed Method Info :- Method Name " + methodName + ", method id " + 
        methodID + ", monitorMethodID " + methodMonitorID);
    }
    return false;
  }

  /**
   * The slot for `mid` must already hold properties; otherwise the exception is logged and false
   * is returned. A method with no monitoring id (-1) gets the next id, which is passed through
   * `checkSizeMethodModelList` and gets a default model if its model slot is empty. A method that
   * already has an id has its data reset instead. Both paths then set bit 2.
   */
  public static boolean updateMonitoringProperties(String methodName, String displayName, int mid)
  {
    try {
      MethodPropProperties methodProperties = methodPropArrList[mid];

      methodProperties.setDisplayName(displayName);
      int monID = methodProperties.getMethodMonitioringID(mid);
      if (-1 == monID)
      {
        monID = getNextMonitoringID();

        monID = NDMethodMonitor.checkSizeMethodModelList(monID);

        methodProperties.setMonitoringID(monID);

        if (null == NDMethodMonitor.methodMonitoringModelList[monID]) {
          NDMethodMonitor.addDefaultModelInMethodMonitorList(monID, mid);
        }
      }
      else
      {
        NDMethodMonitor.resetAllMethodDatas(monID, mid, methodName); }
      methodProperties.addFlag(ND_MP_FLAGS_MONITOR_ON);

      return true;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "updateMonitoringProperties", "Error in adding methods for monitoring, while getting properties.", e);
    }
    return false;
  }

  /**
   * Returns "Invalid methodID n" for an empty slot. Returns an empty string if the lookup throws,
   * such as for an out-of-range id.
   */
  public static String methodPropToString(int mId)
  {
    String logMessage = "";
    try {
      MethodPropProperties methProperties = methodPropArrList[mId];

      if (null != methProperties)
        logMessage = methProperties.logAllProperties();
      else {
        logMessage = "Invalid methodID " + mId;
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "methodPropToString", "Error in logging properties of mwthod. ID " + 
        mId, e);
    }
    return logMessage;
  }

  /**
   * Returns -1 for an empty slot, an error, or a method whose bit 2 is clear. The id is still
   * stored after `removeMethodForMonitoring`, so this check is what hides it.
   */
  public static int getMethodMonitorId(int mid) {
    try
    {
      MethodPropProperties methProperties = methodPropArrList[mid];

      if (methProperties == null) {
        return -1;
      }
      int monitoringId = methProperties.getMethodMonitioringID(mid);
      if (!NDMethodManager.isMethodForMonitoring(mid))
        monitoringId = -1;

      return monitoringId;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "getMethodMonitorId", "Error in geting monitoring id.", e);
    }

    return -1;
  }

  /**
   * Stays an empty string when the slot is empty or the lookup throws.
   */
  public static String getMethodDisplayName(int mid)
  {
    String displayName = "";
    try {
      MethodPropProperties methProperties = methodPropArrList[mid];
      if (methProperties != null) {
        displayName = methProperties.getDisplayName(mid);
      }

    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "getMethodDisplayName", "Error in geting display Name.", e);
    }

    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMethodManager | getMethodDisplayName | displayName = " + displayName + " mid " + mid);
    return displayName;
  }

  /**
   * A whitelisted method also in the current monitoring list gets 1 | 2 = 3, traced as "0003". A
   * monitored method that is not whitelisted gets 2, and one that is neither gets 0.
   */
  public static byte genMethodFlag(String fqname, boolean isInWhiteList)
  {
    byte mFlag = 0;

    try
    {
      if (isInWhiteList) {
        mFlag = 1;
      }

      if (NDMethodMonitor.isMethodInCurrentMonitoringList(fqname)) {
        mFlag = (byte)(mFlag | 0x2);
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Setting Method Flag = " + String.format("%04X", new Object[] { Byte.valueOf(mFlag) }) + ". Fully Qualified Method Name = " + fqname);
      } else if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method is not for Montoring . Method Flag = " + String.format("%04X", new Object[] { Byte.valueOf(mFlag) }) + ". Fully Qualified Method Name = " + fqname);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "genMethodFlag", "Error in generating if of mwthod.MethodName : " + fqname, e);
    }
    if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) { NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning Method flag for " + fqname + " mFlag" + mFlag); }

    return mFlag;
  }

  /**
   * Returns the method id from `NDHelper` in every case, even when storing the properties fails
   * and is only logged.
   */
  public static int addMethodAtMethodDiscovery(String fq_method_name, byte methodFlag)
  {
    if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) { NDListener.logBCITrace(Server.TestRunIDValue, "", "", new StringBuilder().append("Going for addMethodAtMethodDiscovery method : ").append(fq_method_name).append(" method flag : ").append(methodFlag).toString()); }

    int methodId = NDHelper.getMethodId(fq_method_name);

    if (NDMethodMonitor.ndMethodMonTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method Discovered. Name : " + fq_method_name + " ID : " + methodId);
    }

    // `mID` equals `methodId` when the slot is free and -1 when it is taken, which tells
    // `addMethod` to update in place.
    int mID = checkSizeMethodPropList(methodId);
    // Monitored path: an id already stored in the slot is reused unless it is -1, in which case a
    // new one is taken. The default model is registered after the properties are stored, whether
    // the id is new or reused.
    if ((methodFlag & ND_MP_FLAGS_MONITOR_ON) == ND_MP_FLAGS_MONITOR_ON) {
      int methodMonitorID = -1;

      // The table has already been grown by the call above, so a non-negative id is in range here.
      if (null == methodPropArrList[methodId])
        methodMonitorID = getNextMonitoringID();
      else {
        methodMonitorID = methodPropArrList[methodId].getMethodMonitioringID(methodId);
      }
      if (-1 == methodMonitorID)
        methodMonitorID = getNextMonitoringID();

      addMethod(fq_method_name, NDMethodMonitor.currMonitoringMethodList.get(fq_method_name), methodId, methodMonitorID, methodFlag, mID);

      NDMethodMonitor.addDefaultModelInMethodMonitorList(methodMonitorID, methodId);
    }
    else {
      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) { NDListener.logBCITrace(Server.TestRunIDValue, "", "", new StringBuilder().append("Adding method after retransforming ... ").append(fq_method_name).toString()); }

      // Methods not monitored get display name "NA" and monitoring id -1.
      addMethod(fq_method_name, "NA", methodId, -1, methodFlag, mID);
    }

    return methodId;
  }

  /**
   * False for an empty slot, an error, or a flag without bit 1.
   */
  public static boolean isMethodForFp(int mid)
  {
    try
    {
      MethodPropProperties methProperties = methodPropArrList[mid];

      if (null == methProperties)
        return false;
      byte flag = methProperties.getFlag(methProperties.methodName);

      if ((flag & ND_MP_FLAGS_FP_ON) == ND_MP_FLAGS_FP_ON) {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "isMethodForFp", "Error in checking methodflag.", e);
    }
    return false;
  }

  /**
   * Unlike `isMethodForFp`, an empty slot is not checked first. The resulting exception is logged
   * as an error, and false is returned.
   */
  public static boolean isMethodForMonitoring(int mid) {
    try {
      MethodPropProperties methProperties = methodPropArrList[mid];

      byte flag = methProperties.getFlag(methProperties.methodName);

      if ((flag & ND_MP_FLAGS_MONITOR_ON) == ND_MP_FLAGS_MONITOR_ON)
        return true;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "isMethodForMonitoring", "Error in checking method is for monitoring or not?", e);
    }
    return false;
  }

  public static void main(String[] args)
  {
  }
}
