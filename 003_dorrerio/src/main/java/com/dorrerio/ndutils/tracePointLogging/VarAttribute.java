package com.dorrerio.ndutils.tracePointLogging;

/**
 * One variable named in a trace point configuration (argument, local variable, class field or
 * return data) whose value is to be traced.
 */
public class VarAttribute
{
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
