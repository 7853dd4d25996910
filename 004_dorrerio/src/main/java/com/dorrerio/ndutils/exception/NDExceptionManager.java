package com.dorrerio.ndutils.exception;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This Class keeps track of all the monitored Exceptions.
 * 
 */

public class NDExceptionManager 
{
	
	/**
	 * This Field contains FLAG value to sets for a Exception Properties,
	 * So, that user can access a exception for monitoring.
	 */
	public static final byte 							ND_Exception_Monitor_ON = 0x0001;
	
	/**
	 * This Field allExceptionIDMap is Map defined for storing the exception ID for an exception name. 
	 */
	public static ConcurrentHashMap<String, Integer>  	allExceptionIDMap 		= new ConcurrentHashMap<String, Integer>(500);
	
	/**
	 * This Field currentExceptionsPropMap is Map defined for storing Properties of the Exceptions.  
	 */
	public static ConcurrentHashMap<String, ExceptionProperties> currentExceptionsPropMap 	= new ConcurrentHashMap<String,ExceptionProperties>(500);
	
	/**
	 * This Field exceptionID stores the last assigned Exception ID. 
	 */
	public static AtomicInteger 						 	exceptionID 			= new AtomicInteger(0);
	
	/**
	 * This Field ExceptionPropList is defined for storing the Properties of the Exceptions used for tracing. 
	 */
	public static ExceptionProperties[]   					exceptionPropList 		= new ExceptionProperties[500];
	
	/**
	 * This Method returns the Exception ID against the particular exception name from allExceptionIDMap.
	 * @param String exceptionClassName
	 * @return Integer
	 */
	public static Integer getExceptionID(String exceptionClassName) 
	{
	  try
	  {
		  // A name with no assigned ID returns null rather than throwing.
		  if(null == allExceptionIDMap.get(exceptionClassName)) 
			  return null;
		  return allExceptionIDMap.get(exceptionClassName);
	  }catch(Exception e)
	  {
		  return null;
	  }
	   
	}
	
	/**
	 * This Method clears the currentExceptionsPropMap Map
	 */
	public static void clearAllPrevExceptionInfos() 
	{
	  currentExceptionsPropMap.clear();
	}
	
	
	/**
	 * This Method assigns a new Exception ID against the particular exception name in allExceptionIDMap.
	 * @param String excptionStr
	 * @return int
	 */
	public static int setExceptionID(String excptionStr)
	{
	  try
	  {
		  int id = getNextExceptionID();
		  // A fresh ID is taken on every call, so calling this again for a name that already has
		  // an ID replaces it and leaves the old ID unused.
		  allExceptionIDMap.put(excptionStr, id);
		  return id;
	  }catch(Exception e)
	  {
	    return -1;
	  }
	}
	
	/**
	 * This Method calls the allocation for the Exception in "exceptionPropList". Once the space is allocated
	 * it stored the values accordingly all the fields.
	 * @param String  exceptnName     
	 * @param String  display     
	 * @param int    exceptnID         
	 * @param byte   exceptnFlag     
	 */
	private static synchronized void addExceptions(String exceptnName, String display, int exceptnID, byte exceptnFlag) 
	{
		if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Inside Condition properties Object. Where Condition String : " + exceptnName + " , display Name " + display + " , conditionID " + exceptnID + " , condnFlag " + exceptnFlag + " Added inside condition propList.");
		
		// The slot must be empty; if an entry already exists at this ID nothing is stored and the
		// existing properties stay.
		exceptnID = checkSizeOfExceptionPropList(exceptnID);		
		if(-1 == exceptnID)
		{
			if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to Add Inside Condition properties Object. Where Condition String : " + exceptnName + " , display Name " + display + " , conditionID " + exceptnID + " , condnFlag " + exceptnFlag + " Added inside condition propList.");
			return;
		}
		
		ExceptionProperties obj = new ExceptionProperties();
		exceptionPropList[exceptnID] = obj.keepExceptionProperties(exceptnName, display, exceptnID, exceptnFlag);
		if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Showing property for conditions : " + exceptnName + " , display Name " + display + " , conditionID " + exceptnID + " , condnFlag " + exceptnFlag + " Added inside condition propList.");
		
	}
	
	/**
	 * This Method returns the object of the Exception Properties. The object is returned
	 * based on the Exception ID.
	 * @param int condID
	 * @return ExceptionProperties
	 */
	public static ExceptionProperties getExceptionPropertiesObj(int condID) 
	{
		// IDs of 0 or below other than -1, or past the list length, throw from the array access.
		if(-1 == condID)
			return null;
		else
			return exceptionPropList[condID];
	}

	
	/**
	 * This method checks if the size of exceptionPropList is 
	 * sufficient or not for setting the properties.
	 * If the size is less than the given index than the size is increased.
	 * @param int  eID
	 * @return int  eID if the slot is free, otherwise -1
	 */
	private static int checkSizeOfExceptionPropList(int eID) 
	{		
		try
		{
			do
			{
				// When the ID is past the end, the list length doubles once per pass, so 500
				// becomes 1000, then 2000, until the ID fits.
				if(eID >= exceptionPropList.length)
				{
					if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger than size of conditionPropList, so making size of methodPropArrList to double of current size = " + exceptionPropList.length + " cid = " + eID);
					
					ExceptionProperties[] oldObj = exceptionPropList;
					if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old condPropArrList = " + oldObj.length);
					
					// A new array replaces the old one; readers holding the old reference keep
					// seeing the old array.
					exceptionPropList = new ExceptionProperties[oldObj.length*2];
					
					for (int i = 0; i < oldObj.length; i++) {
						exceptionPropList[i] = oldObj[i];
					}
					if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of conditionPropList = " + exceptionPropList.length + " cid= " + eID);
				}
				
				if(eID < exceptionPropList.length)
				{
					// A filled slot is reported as -1 so the caller does not overwrite properties
					// already registered for this ID.
					if(null != exceptionPropList[eID])
					{
						return -1;
					}
					else
					{
						return eID;
					}
				}
				else
				{
					if(NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated, so reallocating conditionPropList size. current size " + exceptionPropList.length + " Cid = " + eID);
					// The loop repeats until doubling makes the list long enough for the ID.
					continue;
				}		
			}while (true);
		}catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "checkSizeMethodPropList", "Exception in allocating size . Index (condition ID) = " + eID + ", Exception ", e);
		  return -1;
		}
		
	}

	/**
	 * This Method returns the new ID of the Exception 
	 * in an incremental manner.
	 * @return int
	 */
	public static int getNextExceptionID() 
	{
		// IDs start at 1 because the counter starts at 0 and is incremented before being returned;
		// slot 0 of the list is never filled through this path.
		return exceptionID.incrementAndGet();
	}
	
	/**
	 * This Method returns the last assigned Exception ID.
	 * @return int
	 */
	public static int getLastMonitoringID() 
	{
		return exceptionID.get();
	}
	

	
	/**
	 * This Method removes the Exception from monitoring by clearing its monitoring flag.
	 * @param Name of the Exception.
	 * @return boolean
	 */
	public static boolean removeExceptionForMonitoring(String exceptionStr) 
	{
		
		int exptnID = -1;
		ExceptionProperties exceptnProperties = null;
		try
		{
		  // An unknown name makes the unboxing fail, and an ID with no stored properties fails on
		  // the flag call; both end in the catch and return false.
		  exptnID = allExceptionIDMap.get(exceptionStr);
			exceptnProperties = exceptionPropList[exptnID];
			exceptnProperties.clearFlag(ND_Exception_Monitor_ON);
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removed Exception Info :-  Name " + exceptionStr + ", Exception id " + exptnID + ", FLAG = " + exceptnProperties.getFlag());
			return true;
		}catch(Exception e)
		{
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "removeConditionForMonitoring", "Error in removing conditions for monitoring while getting properties. Exception : ", e);
      return false;	
		}
	}
	

	/**
	 * This Method updates the exception properties(like flag, displayName).
	 * @param String exptnStr , String alias, int id
	 * @return boolean
	 */
	public static boolean updateMonitoringProperties(String exptnStr, String alias, int id ) 
	{
	  try
	  {
		  ExceptionProperties exceptionProperties = exceptionPropList[id];
			exceptionProperties.setDisplayName(alias);
			// With no model stored for this ID a default one is added; otherwise existing method
			// data is reset before monitoring is turned back on.
			if(null == NDExceptionMonitor.exceptionMonitoringModelList[id])
			{
        NDExceptionMonitor.addDefaultModelInConditionMonitorList(id);
			}
			else
			{
				NDExceptionMonitor.resetAllMethodDatas(id, exptnStr);
			}
			// The monitoring flag is set last, after the model is ready for this ID.
			exceptionProperties.addFlag(ND_Exception_Monitor_ON);
			return true;
	  }catch(Exception e)
	  {
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "logAllPropertiesOfMethod", "Error in Updating, Exception property for monitoring, while getting properties. Exception Name: " + exptnStr, e);
      return false;
	  }
	}

	/**
	 * This Method return String representation of all the properties of an exception
	 * and all the properties are appended.  
	 * @return String
	 */
	public static String exceptionPropToString(int cId) 
	{		
		String logMessage 				= "";
		ExceptionProperties exceptionProp 	= null;
	  try
	  {
	  	// An ID past the end of the list throws and returns an empty string; an empty slot returns
	  	// the invalid ID message.
	  	exceptionProp = exceptionPropList[cId];
			if(null != exceptionProp)
			{
				logMessage = exceptionProp.logAllProperties();
			}
			else
			{
				logMessage = "Invalid Exception ID : " + cId;
			}
			return logMessage;
	  }catch(Exception e)
	  {
	    NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "exceptionPropToString", "Error in exceptionPropToString method.", e);
	    return logMessage;
	  }
		
	}
	
	/**
	 * This Method adds Exceptions Name, and their properties if discovered, with the monitoring flag set. 
	 */
	public static int addExceptionAtDiscovery(String exceptnStr,	String displayName,	int exceptnID) 
	{
		if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception Discovered. Name : " + exceptnStr );					
	  // The default model is added even when the slot was already taken and no new properties were
	  // stored.
	  addExceptions(exceptnStr, displayName, exceptnID, ND_Exception_Monitor_ON);
	  NDExceptionMonitor.addDefaultModelInConditionMonitorList(exceptnID);
	  return exceptnID;
	}
	

	
	/**
	 * This Method adds Exceptions Name, and their properties if discovered, with the given flag. 
	 */
	public static int addExceptionAtDiscovery(String exceptnStr, String displayName, int exceptnID, byte flag) 
	{
		if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception Discovered. Name : " + exceptnStr );
		addExceptions(exceptnStr, displayName, exceptnID, flag);
		NDExceptionMonitor.addDefaultModelInConditionMonitorList(exceptnID);
		return exceptnID;
	
	}
	
	/**
	 * This Method returns true if the Exception is being monitored in the present test Run
	 * @param mid
	 * @return 
	 */
	public static boolean isExceptionForMonitoring(int mid) 
	{
		ExceptionProperties exceptionProperties = null;
		byte flag =0;
		try
		{
		  exceptionProperties = exceptionPropList[mid];
			flag = exceptionProperties.getFlag();
			// Every bit of the monitoring flag must be set; a missing entry or out-of-range ID
			// falls into the catch and reports false.
			if((flag & ND_Exception_Monitor_ON) != ND_Exception_Monitor_ON)
			{
				return false;
			}
			return true;
		}catch(Exception e)
		{
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "isExceptionForMonitoring", "Error in checking whether the Exception is for monitoring ", e);
      return false;
		}
	}
	
	
	/**
	 * Returns true if the Exception with the given ID has exceeded its rate threshold.
	 */
	public static boolean checkIfRateExceedThreshold(int eid) 
	{
		ExceptionProperties exceptionProperties = null;
		try
		{
		  if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkIfRateExceedThreshold , eid : " + eid);
			
			// IDs beyond the list are treated as not exceeded; an empty slot throws and is
			// likewise reported as false.
			if(exceptionPropList.length <= eid)
				return false;
			
		  exceptionProperties = exceptionPropList[eid];
			return exceptionProperties.checkIfRateExceedThreshold();
		}catch(Exception e)
		{
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "checkIfRateExceedThreshold", "Error in checking the rate threshold ", e);
      return false;
		}
	}
	
}
