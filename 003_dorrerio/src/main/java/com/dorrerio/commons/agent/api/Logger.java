/*
 * Logging sink given to connections; in the shown callers the three strings are class name, method
 * name and message, and the Throwable overloads add the cause.
 */
package com.dorrerio.commons.agent.api;

public interface Logger {

  public void info(String msg1 , String msg2 , String msg3);

  public void debug(String msg1 , String msg2 , String msg3);

  public void logAlways(String msg1 , String msg2 , String msg3);

  public void warn(String msg1 , String msg2 , String msg3);

  public void warn(String msg1 , String msg2 , String msg3 , Throwable werr);

  public void error(String msg1 , String msg2 , String msg3);

  public void error(String msg1 , String msg2 , String msg3 , Throwable err);

  public void trace(String msg1 , String msg2 , String msg3);

}
