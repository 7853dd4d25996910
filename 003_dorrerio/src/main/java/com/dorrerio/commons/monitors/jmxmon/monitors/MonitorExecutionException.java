/*
 * Checked exception carrying an optional message; getMessage returns it, or null after the
 * no-argument constructor.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

public class MonitorExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;
    private String message;
	
	public MonitorExecutionException()
	{
	}

	public MonitorExecutionException(String msg)
	{
		message = msg;
	}

	public String getMessage()
	{
		return message;
	}
}
