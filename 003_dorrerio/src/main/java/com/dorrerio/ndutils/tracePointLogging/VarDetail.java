package com.dorrerio.ndutils.tracePointLogging;

/**
 * Key of one captured value at a trace point: the variable name and where it comes from (1 method
 * argument, 3 local variable, 5 class field), as TracePointAdapter builds it in the instrumented
 * method.
 */
public class VarDetail
{
  private String name;
  private int type;

  public VarDetail()
  {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return name + ":" + type;
  }
}
