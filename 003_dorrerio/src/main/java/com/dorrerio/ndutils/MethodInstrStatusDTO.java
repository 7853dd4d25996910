/*
 * Carries one method's instrumentation status as a mutable bean: a pattern string, a method id, a
 * transform flag, a list of config strings and a message, each with a plain getter and setter.
 * Nothing is validated or copied, so getConfig returns the same list reference that was passed to
 * setConfig.
 */
package com.dorrerio.ndutils;

import java.util.List;

public class MethodInstrStatusDTO 
{

  private String fqpattern;
  private int methodId;
  private boolean isTransform;
  private List <String> config;
  private String messsage;
  
  public String getFqpattern()
  {
    return fqpattern;
  }
  public void setFqpattern(String fqpattern)
  {
    this.fqpattern = fqpattern;
  }
  public int getMethodId()
  {
    return methodId;
  }
  public void setMethodId(int methodId)
  {
    this.methodId = methodId;
  }
  public boolean isTransform()
  {
    return isTransform;
  }
  public void setTransform(boolean isTransform)
  {
    this.isTransform = isTransform;
  }
  public List<String> getConfig()
  {
    return config;
  }
  public void setConfig(List<String> config)
  {
    this.config = config;
  }
  public String getMesssage()
  {
    return messsage;
  }
  public void setMesssage(String messsage)
  {
    this.messsage = messsage;
  }
  
}
