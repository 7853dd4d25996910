package com.dorrerio.ndutils.exception;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.Server;

/**
 * This class contains the properties of an Exception under monitoring.
 *
 */

class ExceptionProperties 
{

	String exceptionName 			= null;
	//Display Name for the exception specified by user other than exceptionName which is used internally 
	String exceptionDisplayName 	= null;   
	int exceptionID 				= -1;     
	byte exceptionFlag 				= 0;      
	long prevTimeStamp 				= 0;
	int count						= 0;
	
	public ExceptionProperties() 
	{
	}
	
	/**
	 * Stroring the the values of the Exception. 
	 * @param String  ExceptionStr    
	 * @param String  display     
	 * @param int    iD         
	 * @param byte   Flag     
	 */
	public ExceptionProperties keepExceptionProperties(String ExceptionStr, String display, int iD, byte Flag)
	{
		this.exceptionName 			= ExceptionStr;
		this.exceptionDisplayName 	= display;
		this.exceptionID 			= iD;
		this.exceptionFlag 			= Flag;
		// Creating the properties starts the first rate window now with a zero count.
		this.prevTimeStamp	 		= System.currentTimeMillis(); 
		this.count	 				= 0;
		return this;
	}
	
	/**
	 * Adding Flag value for the required Exception for monitoring.
	 * @param byte flag
	 */
	public void addFlag(byte flag)    
	{
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Exception For Monitoring for :  " + this.exceptionName + " Before setting Flag Value : " + String.format("%04X", this.exceptionFlag));
    // Bits are OR-ed in, so flags already set stay set and adding the same flag twice changes
    // nothing.
    this.exceptionFlag |= flag;
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Exception For Monitoring for : " + this.exceptionName + " After setting Flag Value :" + String.format("%04X", this.exceptionFlag));
	}
	
	/**
	 * Counts occurrences within a one minute window and returns true once the
	 * configured exception rate is exceeded in the current window.
	 * @return boolean
	 */
	public synchronized boolean checkIfRateExceedThreshold()  
	{
		try 
		{
			long currentTime = System.currentTimeMillis();
			if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkIfRateExceedThreshold , currentTime : " + currentTime + " ,prevTimeStamp : " + prevTimeStamp + " ,count : " + count + " , Duration: "+(currentTime - prevTimeStamp));

      // A gap of 60000 ms or more since the window start opens a new window: this call counts as
      // the first occurrence and never reports a breach.
      if((currentTime - prevTimeStamp) >= 60000)
      {
        count          = 1;
        prevTimeStamp  = currentTime;
        return false;
      }
        
      
      if (NDExceptionMonitor.traceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkIfRateExceedThreshold , Exception Rate : " + NDSettings.ndExceptionCaptureSettings.getExceptionRate());

      // With a rate of 3 and a fresh window, calls two and three return false (count goes 2, 3)
      // and call four returns true; every later call in the same window also returns true.
      if(count < NDSettings.ndExceptionCaptureSettings.getExceptionRate())
      {
        count++;
        return false;
      } 
      else
      {
        // The count keeps growing past the limit, so once exceeded the window stays exceeded until
        // the 60000 ms reset.
        count++;
        return true;
      }
    }
		catch(Exception e)
		{
      // Any failure while checking is treated as not exceeded, so monitoring continues instead of
      // throwing into the caller.
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionManager", "checkIfRateExceedThreshold", "Error in checking the rate value ", e);
      return false;
		}
	}
	
	
  /**
   * To Set ExceptionID
   * @param int	cID 				Exception ID which is to stored in creating the Properties of the Exception.
   */
	public void setExceptionID(int cID) 
	{
		this.exceptionID = cID;
	}
	
  /**
   * Storing the name of the Exception in "displayName"
   * @param String	alias
   */
	public void setDisplayName(String alias) 
	{
		this.exceptionDisplayName = alias;
	}
	
  /**
   * Returns Flag which is set to adding a Exception for monitoring
   * to the respective Exception properties.
   * @return byte 
   */
	public byte getFlag() 
	{
		return this.exceptionFlag;
	}
	
  /**
   * Returns DisplayName for the Exception ID.
   * @param int	cID    Exception ID
   */
	public String getDisplayName(int cID) 
	{
		// The display name is returned only when the given ID matches this object's ID, otherwise
		// null.
		if (this.exceptionID == cID) 
		{
			return exceptionDisplayName;
		}
		return null;
	}
	
  /**
   * Returns Monitoring ID for the respective Exception
   * @param int	ID    Exception ID
   */
	public int getMethodMonitioringID(int ID) 
	{
		if (this.exceptionID == ID) 
		{
			return this.exceptionID;
		}
		return -1;
	}
	
	/**
	 * Unlike keepExceptionProperties, this leaves the rate window timestamp and count as they
	 * were.
	 */
	public ExceptionProperties updateExceptionProp(String exceptStr, String display, int exceptID, byte Flag)
	{  
		this.exceptionName 			= exceptStr;
		this.exceptionDisplayName 	= display;
		this.exceptionID 			= exceptID;
		this.exceptionFlag 			= Flag;
		return this;
	}
	
  /**
   * Returns the Monitoring ID for the respective Exception
   *
   */
	public int getExceptionID() 
	{
		return this.exceptionID;
	}
	
  /**
   * Method returns the String value containing the all properties of 
   * the respective exception.
   * @return String
   */
	public String logAllProperties() 
	{
		return ("Monitoring Exception ID = " + this.exceptionID + " Exception Flag = " + String.format("%04X", this.exceptionFlag) + " Exception Name = " + this.exceptionName + " Exception Display Name = " + this.exceptionDisplayName);
	}
	
  /**
   * Removing the given flag bits from the Exception flag.
   * @param byte 		flag    
   * @return void
   */
	public void clearFlag(byte flag)  
	{
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Exception from monitoring. Exception Name = " + this.exceptionName + " is removed for monitoring in this Test Run . So, Previous Flag : " + String.format("%04X", this.exceptionFlag));
    // Only the given bits are cleared; other flag bits are kept.
    this.exceptionFlag &= ~flag;
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Exception from monitoring. Exception Name = " + this.exceptionName + " is removed for monitoring in this Test Run . So, Setting Flag to " + String.format("%04X", this.exceptionFlag));
	}

  public long getTimeStamp()
  {
    return this.prevTimeStamp;
  }

  public void setTimeStamp(long timeStamp)
  {
    this.prevTimeStamp = timeStamp;
  }
}
