package com.dorrerio.ndutils.message;

/**
 * One entry of a skipTaskClasses / doNotDumpMethods list: {"fqm": "...", "type": "Runnable"}.
 */
public class NDIgnoreFQMBean
{
  private String fqm;
  private String type;

  public String getFqm()
  {
    return fqm;
  }

  public String getType()
  {
    return type;
  }
}
