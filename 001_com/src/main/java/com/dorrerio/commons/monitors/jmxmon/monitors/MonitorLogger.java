/*
 * Declares a logging contract in which every call names the class and method it comes from. It has
 * separate entry points for always-on, MBean trace, debug and error output, and byte level
 * constants that run from FATAL (0) to TRACE (5).
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

public interface MonitorLogger
{
  public static final byte FATAL = 0;
  public static final byte ERROR = 1;
  public static final byte WARN  = 2;
  public static final byte INFO  = 3;
  public static final byte DEBUG = 4;
  public static final byte TRACE = 5;

  public void logAlways(String className, String methodName, String msg);

  public void logMbeanTrace(String className, String methodName, String msg);

  public void logMbeanDebug(String className, String methodName, String msg);

  public void logMbeanError(String className, String methodName, String msg);

  public void logMbeanError(String className, String methodName, String msg, Throwable t);

  public void error(String className, String methodName, String msg, Throwable t);

  public byte getDebugLevel();
}
