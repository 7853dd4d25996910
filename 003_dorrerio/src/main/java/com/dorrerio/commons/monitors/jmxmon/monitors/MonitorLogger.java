/*
 * Logging callbacks the monitors report through; each takes the calling class and method names
 * with a message, and two variants also take a Throwable.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

public interface MonitorLogger
{
  public void logAlways(String classname, String functionName, String msg); 
  public void logMbeanTrace(String className, String methodName, String message);
  public void logMbeanDebug(String className, String methodName, String message);
  public void logMbeanError(String className, String methodName, String message);
  public void logMbeanError(String className, String methodName, String message, Throwable e);
  public void error(String classname, String functionName, String msg, Throwable ex);
}
