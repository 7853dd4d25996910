/*
 * Plain data holder with no logic: every member is a field with a getter and setter. Gson builds
 * it through the implicit no-argument constructor, so field initializers run first and any key
 * missing from the JSON keeps its initial value. The four transient fields start at zero or false
 * in each object and change only through their setters.
 */
package com.dorrerio.ndutils.tracePointLogging;

import java.util.ArrayList;
import java.util.List;

/**
 * One trace point of the method trace points file: the method (fqm) and line it sits on, what to
 * trace there and the hit limit. Built by Gson from the file's JSON array; the transient fields
 * are the counters kept while the agent runs.
 */
public class TracePoint
{
  private long id;
  private String fqm;
  private int lno;
  private boolean enable;
  private String message;
  private String tagName;
  private String tagValue;
  /**
   * These trace flags are plain booleans, so a key missing from the JSON reads as false.
   */
  private boolean traceAll;
  private boolean traceAllArgs;
  private boolean traceAllLclVars;
  private boolean traceAllClsFlds;
  private boolean traceRetVal;
  private boolean st;
  /**
   * The three variable lists and returnData have no initializer, so they are null, not empty, when
   * the JSON leaves them out; code reading them must check for null.
   */
  private List<VarAttribute> argument;
  private List<VarAttribute> localVar;
  private List<VarAttribute> classField;
  private VarAttribute returnData;
  /**
   * cond and threshold are likewise null when absent; a cond given as an empty object still holds
   * exp as the empty string.
   */
  private Condition cond;
  private Threshold threshold;
  /**
   * Starts as an empty list, so it is non-null when the key is missing from the JSON;
   * setMeasuresTracePointList(null) can still make it null.
   */
  private List<TracePointMeasures> measuresTracePointList = new ArrayList<TracePointMeasures>();

  /**
   * Transient keeps Gson from reading or writing these counters, so reloading the file gives fresh
   * objects with them back at zero and false.
   */
  private transient int occurrence;
  private transient int invocationCount;
  private transient long duration;
  private transient boolean tracePointTriggered;

  /**
   * Script expression over the captured variables, for example "count > 10"; the trace point is
   * logged only when it is true.
   */
  public static class Condition
  {
    /**
     * Starts empty, so a Condition built without an exp key holds "" rather than null.
     */
    private String exp = "";

    public String getExp() {
      return exp;
    }

    public void setExp(String exp) {
      this.exp = exp;
    }
  }

  /**
   * Number of hits after which the trace point is no longer logged.
   */
  public static class Threshold
  {
    /**
     * Stays 0 when the JSON has no hitLimit key.
     */
    private int hitLimit;

    public int getHitLimit() {
      return hitLimit;
    }

    public void setHitLimit(int hitLimit) {
      this.hitLimit = hitLimit;
    }
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getFqm() {
    return fqm;
  }

  public void setFqm(String fqm) {
    this.fqm = fqm;
  }

  public int getLno() {
    return lno;
  }

  public void setLno(int lno) {
    this.lno = lno;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getTagName() {
    return tagName;
  }

  public void setTagName(String tagName) {
    this.tagName = tagName;
  }

  public String getTagValue() {
    return tagValue;
  }

  public void setTagValue(String tagValue) {
    this.tagValue = tagValue;
  }

  public boolean isTraceAll() {
    return traceAll;
  }

  public void setTraceAll(boolean traceAll) {
    this.traceAll = traceAll;
  }

  public boolean isTraceAllArgs() {
    return traceAllArgs;
  }

  public void setTraceAllArgs(boolean traceAllArgs) {
    this.traceAllArgs = traceAllArgs;
  }

  public boolean isTraceAllLclVars() {
    return traceAllLclVars;
  }

  public void setTraceAllLclVars(boolean traceAllLclVars) {
    this.traceAllLclVars = traceAllLclVars;
  }

  public boolean isTraceAllClsFlds() {
    return traceAllClsFlds;
  }

  public void setTraceAllClsFlds(boolean traceAllClsFlds) {
    this.traceAllClsFlds = traceAllClsFlds;
  }

  public boolean isTraceRetVal() {
    return traceRetVal;
  }

  public void setTraceRetVal(boolean traceRetVal) {
    this.traceRetVal = traceRetVal;
  }

  public boolean isSt() {
    return st;
  }

  public void setSt(boolean st) {
    this.st = st;
  }

  public List<VarAttribute> getArgument() {
    return argument;
  }

  /**
   * Stores the given list itself, not a copy; later changes to that list show through getArgument.
   */
  public void setArgument(List<VarAttribute> argument) {
    this.argument = argument;
  }

  public List<VarAttribute> getLocalVar() {
    return localVar;
  }

  public void setLocalVar(List<VarAttribute> localVar) {
    this.localVar = localVar;
  }

  public List<VarAttribute> getClassField() {
    return classField;
  }

  public void setClassField(List<VarAttribute> classField) {
    this.classField = classField;
  }

  public VarAttribute getReturnData() {
    return returnData;
  }

  public void setReturnData(VarAttribute returnData) {
    this.returnData = returnData;
  }

  public Condition getCond() {
    return cond;
  }

  public void setCond(Condition cond) {
    this.cond = cond;
  }

  public Threshold getThreshold() {
    return threshold;
  }

  public void setThreshold(Threshold threshold) {
    this.threshold = threshold;
  }

  public List<TracePointMeasures> getMeasuresTracePointList() {
    return measuresTracePointList;
  }

  public void setMeasuresTracePointList(List<TracePointMeasures> measuresTracePointList) {
    this.measuresTracePointList = measuresTracePointList;
  }

  public int getOccurrence() {
    return occurrence;
  }

  /**
   * The counter setters only store the value given; incrementing, and any check against the
   * threshold, is left to the caller.
   */
  public void setOccurrence(int occurrence) {
    this.occurrence = occurrence;
  }

  public int getInvocationCount() {
    return invocationCount;
  }

  public void setInvocationCount(int invocationCount) {
    this.invocationCount = invocationCount;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public boolean isTracePointTriggered() {
    return tracePointTriggered;
  }

  public void setTracePointTriggered(boolean tracePointTriggered) {
    this.tracePointTriggered = tracePointTriggered;
  }
}
