/*
 * Keeps a static registry of exceptions to monitor. allExceptionIDMap maps an exception name to an
 * ID drawn from a class-wide counter, and exceptionPropList holds each exception's
 * ExceptionProperties at the index equal to its ID, doubling in size when an ID falls past its
 * end. A caller gets an ID with setExceptionID, then registers it with addExceptionAtDiscovery,
 * which stores the properties and asks NDExceptionMonitor for a default model.
 * updateMonitoringProperties and removeExceptionForMonitoring set and clear the ON bit, and
 * isExceptionForMonitoring reads it. These three expect an entry already stored at the ID and
 * return false when the lookup throws.
 */
package com.dorrerio.ndutils.exception;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.concurrent.ConcurrentHashMap;

/*
 * This class will hold all the exception infos like flag, id and a name.
 */
public class NDExceptionManager {


	//flag bit setting for exceptions
	public static final byte ND_Exception_Monitor_ON = 1;

	//map to hold exception id  <Exception,ID>
	public static ConcurrentHashMap<String,Integer> allExceptionIDMap  =  new ConcurrentHashMap<String,Integer>(500);

	//map to hold <Exception, properties>
	public static ConcurrentHashMap<String,ExceptionProperties> currentExceptionsPropMap = new ConcurrentHashMap<String,ExceptionProperties>(500);;

	/**
	 * Holds the last ID handed out; getNextExceptionID, getLastMonitoringID and
	 * setNextMonitoringID all share it.
	 */
	private static int exceptionID = 0;

	//property list of all exceptions, indexed by exception ID
	public static ExceptionProperties[] exceptionPropList =  new ExceptionProperties[500];


	/**
	 * Returns null for an unknown name; a null name makes ConcurrentHashMap.get throw, which is
	 * caught and also gives null.
	 */
	public static Integer getExceptionID(String exceptionClassName) {

		try {
			if (null == allExceptionIDMap.get(exceptionClassName)) {

				return null;
			} else
				return allExceptionIDMap.get(exceptionClassName);

		} catch (Exception e) {
			return null;
		}
	}


	public static void clearAllPrevExceptionInfos(){
		currentExceptionsPropMap.clear();
	}




	/**
	 * Each call takes a new ID, even for a name that is already mapped, and replaces the old
	 * mapping: starting from a counter of 0, registering A twice leaves A mapped to 2. A failing
	 * put still uses up the ID.
	 */
	public static int setExceptionID(String excptionStr) {

		try {
			int id = getNextExceptionID();
			allExceptionIDMap.put(excptionStr, id);
			return id;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Locks the class, as getNextExceptionID does, so array growth and stores are serialized with
	 * ID allocation. If the slot is taken or the index is bad, nothing is stored.
	 */
	private static synchronized void addExceptions(String exceptnName, String display, int exceptnID, byte exceptnFlag) {

		if (NDExceptionMonitor.traceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Inside Condition properties Object. Where Condition String : " + exceptnName + " , display Name " + display + " , conditionID " + exceptnID + " , condnFlag " + exceptnFlag + " Added inside condition propList."); 

		exceptnID = checkSizeOfExceptionPropList(exceptnID);

		if (-1 == exceptnID) {

			if (NDExceptionMonitor.traceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to Add Inside Condition properties Object. Where Condition String : " + exceptnName + " , display Name " + display + " , conditionID " + exceptnID + " , condnFlag " + exceptnFlag + " Added inside condition propList.");
			return;
		}

		ExceptionProperties obj =  new  ExceptionProperties();	    
		exceptionPropList[exceptnID] = obj.keepExceptionProperties(exceptnName, display, exceptnID, exceptnFlag);

		if (NDExceptionMonitor.traceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Showing property for conditions : " + exceptnName + " , display Name " + display + " , conditionID " + exceptnID + " , condnFlag " + exceptnFlag + " Added inside condition propList.");
	}

	public static ExceptionProperties getExceptionPropertiesObj(int condID) {

		if (-1 == condID)
			return null;
		return exceptionPropList[condID];
	}

	/**
	 * Returns the index once the array is long enough and that slot is empty, and -1 otherwise.
	 * Example: with length 500 and ID 1200, the loop doubles to 1000, then to 2000, then returns
	 * 1200. A negative ID throws when it is used as an index, and the catch logs it and returns
	 * -1.
	 */
	private static int checkSizeOfExceptionPropList(int eID) {

		try {		

			while (true) {		   

				// if index is larger than size of exceptionPropList
				if (eID >= exceptionPropList.length) {
					if (NDExceptionMonitor.traceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger than size of conditionPropList, so making size of methodPropArrList to double of current size = " + exceptionPropList.length + " cid = " + eID);
					// making size to double of current size
					ExceptionProperties oldObj[] = exceptionPropList;

					if (NDExceptionMonitor.traceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old condPropArrList = " + oldObj.length);

					// Double the size
					exceptionPropList = new ExceptionProperties[oldObj.length * 2];

					// Copy old data to new exceptionPropList array
					for (int i = 0; i < oldObj.length; i++) {
						exceptionPropList[i] = oldObj[i];
					}

					if (NDExceptionMonitor.traceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of conditionPropList = " + exceptionPropList.length + " cid= " + eID);
				}

				// Return only if the index is within range
				if (eID < exceptionPropList.length) {

					if (null == exceptionPropList[eID])
						return eID;
					else
						return -1;
				} else { 
					if (NDExceptionMonitor.traceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated, so reallocating conditionPropList size. current size " + exceptionPropList.length + " Cid = " + eID);
				}
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "checkSizeMethodPropList", "Exception in allocating size . Index (condition ID) = " + eID + ", Exception ", e);
			return -1;
		}
	}

	/**
	 * IDs start at 1, because the counter starts at 0 and is pre-incremented. The increment is
	 * synchronized on the class.
	 */
	public static synchronized int getNextExceptionID() {
		return ++exceptionID;
	}

	public static int getLastMonitoringID() {
		return exceptionID;
	}

	/**
	 * Overwrites the counter, so the next getNextExceptionID returns id + 1.
	 */
	public static void setNextMonitoringID(int id) {
		exceptionID = id;
	}




	public static boolean removeExceptionForMonitoring(String exceptionStr) {

		int exptnID = -1;
		try {

			// An unknown name yields null, and unboxing that null to int throws, so the catch
			// returns false.
			exptnID = allExceptionIDMap.get(exceptionStr);

			ExceptionProperties exceptnProperties = exceptionPropList[exptnID];
			exceptnProperties.clearFlag(ND_Exception_Monitor_ON);
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removed Exception Info :-  Name "+exceptionStr+", Exception id "+exptnID+", FLAG = "+exceptnProperties.getFlag());

			return true;

		} catch (Exception e) {

			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "removeConditionForMonitoring", "Error in removing conditions for monitoring while getting properties. Exception : ", e);
			return false;
		}
	}



	public static boolean updateMonitoringProperties(String exptnStr, String alias , int id) {


		try {

			// A null entry at id throws on setDisplayName, so the method returns false before any
			// model or flag changes.
			ExceptionProperties exceptionProperties=exceptionPropList[id];
			exceptionProperties.setDisplayName(alias);
			// Creates a default model when none exists at id and otherwise resets the existing
			// model's data; the ON bit is set only after this step succeeds.
			if(null == NDExceptionMonitor.exceptionMonitoringModelList[id])
				NDExceptionMonitor.addDefaultModelInConditionMonitorList(id);
			else
				NDExceptionMonitor.resetAllMethodDatas(id, exptnStr);
			exceptionProperties.addFlag(ND_Exception_Monitor_ON);


			return true;

		} catch (Exception e) {

			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "logAllPropertiesOfMethod", "Error in Updating, Exception property for monitoring, while getting properties. Exception Name: "+exptnStr, e);
			return false;
		}
	}

	public static String exceptionPropToString(int cId) {

		String logMessage = "";
		try {

			// An out-of-range ID throws here; the error is logged and the method returns its
			// initial message unchanged.
			ExceptionProperties exceptionProp = exceptionPropList[cId];
			if (null != exceptionProp) {

				logMessage = exceptionProp.logAllProperties();

			} else {

				logMessage = "Invalid Exception ID : " + cId;
			}
		} catch (Exception e) {

			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "exceptionPropToString", "Error in exceptionPropToString method.", e);
		}
		return logMessage;
	}
	
	
	public static int addExceptionAtDiscovery(String exceptnStr, String displayName, int exceptnID){
		
		if (NDExceptionMonitor.traceLevel > 1)
			 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception Discovered. Name : " + exceptnStr);
		// The default model is added and the ID returned whether or not addExceptions stored the
		// properties, since addExceptions reports no result.
		addExceptions(exceptnStr, displayName, exceptnID, ND_Exception_Monitor_ON);
		NDExceptionMonitor.addDefaultModelInConditionMonitorList(exceptnID);
		return exceptnID;
	}
	
	/**
	 * Works the same as the overload above, but stores the caller's flag instead of the ON bit.
	 */
	public static int addExceptionAtDiscovery(String exceptnStr, String displayName, int exceptnID,byte flag ){
		
		if (NDExceptionMonitor.traceLevel > 1)
			 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception Discovered. Name : " + exceptnStr);
		addExceptions(exceptnStr, displayName, exceptnID, flag);
		NDExceptionMonitor.addDefaultModelInConditionMonitorList(exceptnID);
		return exceptnID;
	}

	/**
	 * Check whether the exception is for monitoring or not
	 */
	public static boolean isExceptionForMonitoring(int mid) {
		try {

			// A null or out-of-range entry throws; the catch logs it and reports the exception as
			// not monitored.
			ExceptionProperties exceptionProperties = exceptionPropList[mid];
			byte flag = exceptionProperties.getFlag();
			// Tests only the ON bit and ignores any other bits in the flag.
			if ((flag & ND_Exception_Monitor_ON) != ND_Exception_Monitor_ON)
				return false;
			else
				return true;

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "isExceptionForMonitoring", "Error in checking whether the Exception is for monitoring ", e);
			return false;
		}
	}




}
