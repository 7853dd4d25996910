/*
 * Counts how often one condition is hit. updateCount adds to a running total and raises a flag.
 * init copies that total into prevCumCount, so the difference is the count since the last
 * snapshot. initOnStartInstrumentation zeroes the total first.
 */
package com.dorrerio.ndutils;

public class NDHttpConditionMonitorData {
  private int conditionId;
  private long cumCount;
  private long prevCumCount;
  private boolean isCountUpdated;
  
  public void setCountUpdated(boolean isCountUpdated){
    this.isCountUpdated = isCountUpdated;
  }
  
  public NDHttpConditionMonitorData(int cID){
    conditionId = cID;
    init();
  }
  
  public int getMethodId(){
    return conditionId;
  }
  
  public synchronized void init(){
    prevCumCount = cumCount;
    if(NDSettings.ndHttpCaptureSettings.getHttpTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpConditionMonitorData init()| " + toString());
  }
  
  public synchronized void initOnStartInstrumentation() {
    cumCount = 0;
    init();
  }
  
  public long getCumCount(){
    return cumCount;
  }
  
  public long getPrevCumCount(){
    return prevCumCount;
  }
  
  /**
   * Synchronized like init, so an increment and a snapshot cannot interleave; the flag stays true
   * until setCountUpdated(false) resets it.
   */
  public synchronized void updateCount(){
    cumCount++;
    isCountUpdated = true;
    
    if(NDSettings.ndHttpCaptureSettings.getHttpTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","updateCount() | " + toString());
  }
  
  public boolean getIsCountUpdated(){
    return  isCountUpdated;
  }
  
  @Override
  public String toString(){
    // The text from NDHttpConditionManager.conditionPropToString is appended directly after the id
    // with no separator.
    return "Http Condition Data: Condition Id = " + conditionId + 
            NDHttpConditionManager.conditionPropToString(conditionId)+", Cumulative Count = "+cumCount+", Previous Cumulative Count = "+prevCumCount;
  }
  
  public static void main(String[] args){
    NDHttpConditionMonitorData ndHttpCondData = new NDHttpConditionMonitorData(33);
    
    ndHttpCondData.updateCount();
    System.out.println(ndHttpCondData.toString());
    ndHttpCondData.updateCount();
    System.out.println(ndHttpCondData.toString());
    
    ndHttpCondData.updateCount();
    System.out.println(ndHttpCondData.toString());
    
    // Three updates leave cumCount 3, so init sets prevCumCount to 3; the next three updates print
    // totals 4, 5 and 6 against a previous count of 3.
    ndHttpCondData.init();
     ndHttpCondData.updateCount(); 
     System.out.println(ndHttpCondData.toString());
    ndHttpCondData.updateCount();
    System.out.println(ndHttpCondData.toString());
    
    ndHttpCondData.updateCount();
    System.out.println(ndHttpCondData.toString());
    
    
  }
  
}
