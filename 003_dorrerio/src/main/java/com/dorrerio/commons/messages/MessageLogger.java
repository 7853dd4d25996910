/*
 * Declares the logging calls that the message classes make, each tagged with the calling class and
 * method names; the error variants can also carry a Throwable.
 */
package com.dorrerio.commons.messages;

public interface MessageLogger {

	public void logAlways(String className, String methodName, String logMessage);

	public void logMessageTrace(String className, String methodName, String message);

	public void logMessageDebug(String className, String methodName, String message);

	public void logMessageError(String className, String methodName, String msg);

	public void logMessageError(String className, String methodName, String msg, Throwable thrown);

	public void error(String className, String methodName, String msg, Throwable thrown);
}
