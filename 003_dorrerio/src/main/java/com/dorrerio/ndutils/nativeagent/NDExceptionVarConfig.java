/*
 * Mutable holder for exception capture settings: a rate, a log buffer size, an on/off switch, a
 * stack trace depth, a list of blacklisted names, an object value size, and a nested object with
 * four flags that choose which kinds of variables to capture. Every field sits behind a get/set
 * pair with no checks. Until they are set, the ints are 0, the switch is false, and the list and
 * nested object are null.
 */
package com.dorrerio.ndutils.nativeagent;

import java.util.ArrayList;

public class NDExceptionVarConfig 
{
  private int rate;
  private int logBufferSize;
  private boolean enableExceptionCapture;
  private EnableVarCapture enableVarCapture;
  private int stackTraceDepth;
  /**
   * The setter stores the given list and the getter returns that same list, so changes made
   * through either reference show up in this config.
   */
  private ArrayList<String> exceptionBlackList;
  
  private int objectValueSize;
  
  public int getRate() {
    return rate;
  }

  public void setRate(int rate) {
    this.rate = rate;
  }
    /**
     * The accessor names use a lowercase "l" after get/set, and callers must use that exact
     * spelling.
     */
    public int getlogBufferSize() {
        return logBufferSize;
    }

    public void setlogBufferSize(int logBufferSize) {
        this.logBufferSize = logBufferSize;
    }

  
  public boolean isEnableExceptionCapture() {
    return enableExceptionCapture;
  }

  public void setEnableExceptionCapture(boolean enableExceptionCapture) {
    this.enableExceptionCapture = enableExceptionCapture;
  }

  /**
   * The accessor names differ from the field name, and the getter returns null until the setter
   * has been called.
   */
  public EnableVarCapture getEnableVarCaptureObject() {
    return enableVarCapture;
  }

  public void setEnableVarCaptureObject(EnableVarCapture enableVarCaptureObject) {
    this.enableVarCapture = enableVarCaptureObject;
  }

  public int getStackTraceDepth() {
    return stackTraceDepth;
  }

  public void setStackTraceDepth(int stackTraceDepth) {
    this.stackTraceDepth = stackTraceDepth;
  }

  public ArrayList<String> getExceptionBlackList() {
    return exceptionBlackList;
  }

  public void setExceptionBlackList(ArrayList<String> exceptionBlackList) {
    this.exceptionBlackList = exceptionBlackList;
  }
  
  public int getObjectValueSize() {
    return objectValueSize;
  }

  public void setObjectValueSize(int objectValueSize) {
    this.objectValueSize = objectValueSize;
  }

  /**
   * EnableVarCapture is an inner (non-static) class, so each instance must be created through an
   * existing NDExceptionVarConfig, for example outer.new EnableVarCapture(). All four flags start
   * as false.
   */
  public class EnableVarCapture
  {
    private boolean isClassVar;
    private boolean ismethodArg;
    private boolean ismethodLocal;
    private boolean isthreadLocalVar;
    
    
    /**
     * The accessor pair is spelled "Clas" with one "s" but reads and writes isClassVar.
     */
    public boolean isClasVar()
    {
      return isClassVar;
    }
    
    public void setClasVar(boolean isClasVar)
    {
      this.isClassVar = isClasVar;
    }
    
    public boolean isMethodArg()
    {
      return ismethodArg;
    }
    
    public void setMethodArg(boolean ismethodArg)
    {
      this.ismethodArg = ismethodArg;
    }
    
    public boolean isMethodLocal()
    {
      return ismethodLocal;
    }
    
    public void setMethodLocal(boolean ismethodLocal)
    {
      this.ismethodLocal = ismethodLocal;
    }
    
    public boolean isthreadLocalVar()
    {
      return isthreadLocalVar;
    }
    
    public void setThreadLocalVar(boolean isthreadLocalVar)
    {
      this.isthreadLocalVar = isthreadLocalVar;
    }
  }
  
}
