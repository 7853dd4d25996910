/*
 * Passes info messages, tagged with the constructing class's name, to the shared SimpleLog that
 * formats and writes them.
 */
package com.dorrerio.ndutils.ndlog;

/**
 * Named front of a SimpleLog.
 */
public class SimpleLogger
{
  public final SimpleLog log;
  private final String name;

  public SimpleLogger(SimpleLog log, Class clazz)
  {
    this.log = log;
    this.name = clazz.getName();
  }

  public void info(String message)
  {
    log.log("info", name, message);
  }
}
