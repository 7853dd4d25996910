/*
 * Accumulates call count and duration statistics for one method ID. updateDuration adds a sample,
 * and init starts a new interval: it saves cumCount into prevCumCount and resets min, max and sum.
 * cumCount keeps running across intervals, so cumCount minus prevCumCount is the call count since
 * the last init. Only init and updateDuration are synchronized.
 */
package com.dorrerio.ndutils;

public class NDMethodMonitorData {
	
  private int methodId;
  private long cumCount;
  private long prevCumCount;
  private long sumDuration;
  private int minDuration;
  private int maxDuration;
  
  private boolean isCountUpdated; // used for checking count updated . true when duration is added using updateDuration method
 
  
  /**
   * init does not touch this flag, so it stays true until a caller clears it here.
   */
  public void setCountUpdated(boolean isCountUpdated) {
    this.isCountUpdated = isCountUpdated;
  }


  public NDMethodMonitorData(int methodId) {
    this.methodId = methodId;
    init();
  }
  
  public int getMethodId() {
    return methodId;
  }
  
  /**
   * Description : initialize the object
   */
  public synchronized void init()
  {
    prevCumCount = cumCount;  //(cumCount-prevCumCount) gives existing count 
    // Starting at Integer.MAX_VALUE makes the first sample the minimum, and with no samples
    // getMinDuration returns Integer.MAX_VALUE.
    minDuration = Integer.MAX_VALUE;
    maxDuration = 0;
    sumDuration = 0;
    if (NDMethodMonitor.ndMethodMonTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"", "", " init()| " + toString());
  }
  
  public void initOnStartInstrumentation()
  {
    // Zeroing first means init then sets prevCumCount to 0 as well.
    cumCount = 0;
    init();
  }

  public long getCumCount() {
    return cumCount;
  }

  public long getSumDuration() {
    return sumDuration;
  }

  public int getMinDuration() {
    return minDuration;
  }
  
  public int getMaxDuration() {
    return maxDuration;
  }

  public long getPrevCumCount()
  {
    return prevCumCount;
  }

  /**
   * Samples 3 and 7 after init give min 3, max 7, sum 10 and cumCount up by 2.
   */
  public synchronized void updateDuration( int duration)
  {
    if(duration < minDuration)
      minDuration = duration;
    
    if(duration > maxDuration)
      maxDuration = duration;
    
    cumCount++;
    sumDuration += duration;
    isCountUpdated = true;
   
    if(NDMethodMonitor.ndMethodMonTraceLevel > 4)  NDListener.logBCITrace(Server.TestRunIDValue,"", "", "updateDuration() | " + toString());
  }
  
  public boolean getIsCountUpdated()
  {
    return isCountUpdated;
  }
  
  @Override
  public String toString() {
    // The text includes methodPropToString for the same ID, which reports "Invalid methodID" when
    // no properties entry exists.
    return "Method Data: Method Id = " + methodId + NDMethodManager.methodPropToString(methodId) +", Cumulative Count = " + cumCount + ", Previous Cumulative Count = " + prevCumCount + ", Minimum Duration = " + minDuration + ", Maximum Duration  = " + maxDuration;
  }
  
  /**
   * After the third sample, init sets prevCumCount to 3, and the next three samples bring cumCount
   * to 6 with a fresh min, max and sum. The returned strings are discarded.
   */
  public static void main(String[] args) {
    NDMethodMonitorData ndMethodMonitorData = new NDMethodMonitorData(33);
    ndMethodMonitorData.updateDuration(3333);
    ndMethodMonitorData.toString();
    ndMethodMonitorData.updateDuration(33221);
    ndMethodMonitorData.toString();
    ndMethodMonitorData.updateDuration(3321233);
    ndMethodMonitorData.toString();
    ndMethodMonitorData.init();
    ndMethodMonitorData.updateDuration(7777777);
    ndMethodMonitorData.toString();
    ndMethodMonitorData.updateDuration(2222);
    ndMethodMonitorData.toString();
    ndMethodMonitorData.updateDuration(44444);
    ndMethodMonitorData.toString();
  }

  
}
