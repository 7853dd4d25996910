/*
 * Holds one exception's name, display alias, numeric ID and a flag byte whose bits are set with
 * addFlag and cleared with clearFlag. NDExceptionManager stores these objects in an array indexed
 * by ID and tests the ND_Exception_Monitor_ON bit to decide whether the exception is monitored.
 * The bulk setters return this so the manager can build and store an object in one expression.
 */
package com.dorrerio.ndutils.exception;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

class ExceptionProperties {
	String exceptionName = null; /* exception Name e.g: java.lang.arrayIndexOutOfBounds */
	String exceptionDisplayName = null;/*Give Alias to exception name */
	int exceptionID = -1;
	byte exceptionFlag = 0;
	
	public ExceptionProperties() {
		
	}
	
	
	/**
	 * Overwrites all four fields and returns this, so a new object can be filled and placed in the
	 * array in a single statement.
	 */
	public ExceptionProperties keepExceptionProperties(String ExceptionStr, String display, int iD, byte Flag){
		exceptionName =  ExceptionStr;
		exceptionDisplayName =  display;
		exceptionID =  iD;
		exceptionFlag =  Flag; 
		
		return this;
	}
	
	public void addFlag(byte flag){
		
		// %04X prints the flag as four hex digits, for example 0001 for a flag of 1.
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Exception For Monitoring for :  "+exceptionName+" Before setting Flag Value : "+ String.format("%04X", exceptionFlag));
		exceptionFlag |= flag;
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Exception For Monitoring for : "+exceptionName+" After setting Flag Value :" + String.format("%04X", exceptionFlag));
		
	}
	
	public void setExceptionID(int cID){
		
		exceptionID = cID;
		
	}
	
	public void setDisplayName(String alias){
		
		exceptionDisplayName = alias;
		
	}
	
	public byte getFlag() {
		
		return exceptionFlag;
	}
	
	/**
	 * Returns the alias only when the caller's ID matches this object's ID, and null otherwise.
	 */
	public String getDisplayName(int cID) {
		
		if(exceptionID == cID)
			return exceptionDisplayName;
		else 
			return null;
		
	}
	
	public int getMethodMonitioringID(int ID){
		
		if(exceptionID == ID)
			return exceptionID;
		else 
			return -1;
		
	}
	
	public ExceptionProperties updateExceptionProp(String exceptStr, String display, int exceptID, byte Flag){
		
		exceptionName  = exceptStr;
		exceptionDisplayName  = display;
		exceptionID   = exceptID;
		exceptionFlag =  Flag;
		return this;
		
	}
	
	public int getExceptionID(){
		
		return exceptionID;
	}
	
	public String logAllProperties(){
		
		return "Monitoring Exception ID = "+ exceptionID + " Exception Flag = " + String.format("%04X", exceptionFlag) + " Exception Name = " + exceptionName + " Exception Display Name = " + exceptionDisplayName;
		
	}
	
	public void clearFlag(byte flag){
		
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Exception from monitoring. Exception Name = "+ exceptionName + " is removed for monitoring in this Test Run . So, Previous Flag : "+ String.format("%04X", exceptionFlag) );
		// Clears only the given bits: a flag of 0x03 cleared with 0x01 becomes 0x02.
		exceptionFlag &= (~flag);
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Exception from monitoring. Exception Name = "+ exceptionName + " is removed for monitoring in this Test Run . So, Setting Flag to "+ String.format("%04X", exceptionFlag));
		
	}

}
