package com.dorrerio.ndutils;

/**
 * NDHavocException for showing any blocking or any exception for havoc.
 */
public class NDHavocException extends Exception {
	
	/**
	 * Only a message is carried; no cause is chained.
	 */
	public NDHavocException(String msg)
	{
	  super(msg);
	}

}
