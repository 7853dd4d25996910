/*
 * Mutable settings for one mutex lock profiling session: an id, a name, a total duration in
 * seconds, the percentage of that time given to finding the top locks, and caps on locks, threads
 * and stack traces. NDNativeAgentProfiling fills the object from JSON with Gson. It then
 * overwrites the two per-unit caps in calculateDerivedValues and passes the values to the native
 * session start.
 */
package com.dorrerio.ndutils.nativeagent;

public class NDMutexProfilingConfig {

  private long id;
  private String name;
  private long duration;
  private int topNmutexlocks;
  private int maxlockcount;
  /**
   * Starts at 1 and stays 1 when JSON omits it and maxlockcount is 0. Otherwise it becomes
   * maxthreadcount / maxlockcount by integer division, for example 10 / 4 = 2.
   */
  private int maxthreadperlockcount = 1;
  private int maxthreadcount;
  private int maxstacktracecount;
  /**
   * Starts at 1 and stays 1 when maxthreadcount is 0. Otherwise it becomes maxstacktracecount /
   * maxthreadcount, for example 50 / 10 = 5.
   */
  private int maxstacktracecountperthread = 1;
  private long sessionOverhead;
  /**
   * Percentage of duration used for the summary phase. With a duration of 120 and a value of 25,
   * the summary phase gets 120 * 25 / 100 = 30 s and the detail phase gets the remaining 90 s.
   */
  private long durTopMutexlocksFind;

  public long getSessionOverhead() {
    return sessionOverhead;
  }

  public void setSessionOverhead(long sessionOverhead) {
    this.sessionOverhead = sessionOverhead;
  }

  public long getDurTopMutexlocksFind() {
    return durTopMutexlocksFind;
  }

  public void setDurTopMutexlocksFind(long durTopMutexlocksFind) {
    this.durTopMutexlocksFind = durTopMutexlocksFind;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public int getTopNmutexlocks() {
    return topNmutexlocks;
  }

  public void setTopNmutexlocks(int topNmutexlocks) {
    this.topNmutexlocks = topNmutexlocks;
  }

  public int getMaxlockcount() {
    return maxlockcount;
  }

  public void setMaxlockcount(int maxlockcount) {
    this.maxlockcount = maxlockcount;
  }

  public int getMaxthreadperlockcount() {
    return maxthreadperlockcount;
  }

  public void setMaxthreadperlockcount(int maxthreadperlockcount) {
    this.maxthreadperlockcount = maxthreadperlockcount;
  }

  public int getMaxthreadcount() {
    return maxthreadcount;
  }

  public void setMaxthreadcount(int maxthreadcount) {
    this.maxthreadcount = maxthreadcount;
  }

  public int getMaxstacktracecount() {
    return maxstacktracecount;
  }

  public void setMaxstacktracecount(int maxstacktracecount) {
    this.maxstacktracecount = maxstacktracecount;
  }

  public int getMaxstacktracecountperthread() {
    return maxstacktracecountperthread;
  }

  public void setMaxstacktracecountperthread(int maxstacktracecountperthread) {
    this.maxstacktracecountperthread = maxstacktracecountperthread;
  }

  public String getName() {
    return name;
  }
  
  /**
   * Gson fills the field named id directly, so the JSON key is "id" whatever the accessors are
   * called.
   */
  public long getid() {
    return id;
  }
  
  public void setid(long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

}
