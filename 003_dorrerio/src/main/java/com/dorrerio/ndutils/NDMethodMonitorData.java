/*
 * Accumulates, for one method, a call count along with sums, minimums and maximums of wall
 * duration and CPU time. `updateDuration` adds one call. `init` starts a new interval by saving
 * the running count in `prevCumCount` and resetting the duration and CPU figures. A reader can
 * take `cumCount - prevCumCount` as the calls in the interval. `init` and `updateDuration` are
 * synchronized; the plain getters and setters are not.
 */
package com.dorrerio.ndutils;

public class NDMethodMonitorData
{
  private int methodId;
  private long cumCount;
  private long prevCumCount;
  private long sumDuration;
  private int minDuration;
  private int maxDuration;
  private long cpuCumDuration;
  private long cpuMinDuration;
  private long cpuMaxDuration;
  private boolean isCountUpdated;

  public void setCountUpdated(boolean isCountUpdated)
  {
    this.isCountUpdated = isCountUpdated;
  }

  public long getCpuCumDuration() {
    return this.cpuCumDuration;
  }

  public long getCpuMinDuration() {
    return this.cpuMinDuration;
  }

  public void setCpuMinDuration(long cpuMinDuration) {
    this.cpuMinDuration = cpuMinDuration;
  }

  public long getCpuMaxDuration() {
    return this.cpuMaxDuration;
  }

  public void setCpuMaxDuration(long cpuMaxDuration) {
    this.cpuMaxDuration = cpuMaxDuration;
  }

  public void setCpuCumDuration(long cpuCumDuration)
  {
    this.cpuCumDuration = cpuCumDuration;
  }

  /**
   * `cumCount` is still 0 here, so `init` leaves `prevCumCount` at 0.
   */
  public NDMethodMonitorData(int methodId)
  {
    this.methodId = methodId;
    init();
  }

  public int getMethodId()
  {
    return this.methodId;
  }

  public synchronized void init()
  {
    // `cumCount` is kept across intervals. For example, a count of 120 sets `prev` to 120, and
    // five more calls give 125, an interval delta of 5.
    this.prevCumCount = this.cumCount;
    // Minimums start at `Integer.MAX_VALUE` so the first call replaces them. With no calls in an
    // interval they stay 2147483647 and the maximums stay 0.
    this.minDuration = 2147483647;
    this.maxDuration = 0;
    this.sumDuration = 0L;
    this.cpuCumDuration = 0L;
    this.cpuMaxDuration = 0L;
    this.cpuMinDuration = 2147483647L;

    if (NDMethodMonitor.ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " init()| " + toString());
  }

  /**
   * Unlike `init`, this zeroes `cumCount` first, so `prevCumCount` also becomes 0.
   */
  public void initOnStartInstrumentation() {
    this.cumCount = 0L;
    init();
  }

  public long getCumCount()
  {
    return this.cumCount;
  }

  public long getSumDuration()
  {
    return this.sumDuration;
  }

  public int getMinDuration()
  {
    return this.minDuration;
  }

  public int getMaxDuration()
  {
    return this.maxDuration;
  }

  public long getPrevCumCount()
  {
    return this.prevCumCount;
  }

  /**
   * After `init`, calls with durations 40 and 10 give min 10, max 40, sum 50 and a count 2 higher.
   * `isCountUpdated` is set true here and cleared only through `setCountUpdated`.
   */
  public synchronized void updateDuration(int duration, long cpuTime)
  {
    if (duration < this.minDuration) {
      this.minDuration = duration;
    }
    if (duration > this.maxDuration) {
      this.maxDuration = duration;
    }
    this.cumCount += 1L;
    this.sumDuration += duration;

    if (cpuTime < this.cpuMinDuration) {
      this.cpuMinDuration = cpuTime;
    }
    if (cpuTime > this.cpuMaxDuration) {
      this.cpuMaxDuration = cpuTime;
    }
    this.cpuCumDuration += cpuTime;

    this.isCountUpdated = true;

    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateDuration() | " + toString());
  }

  public boolean getIsCountUpdated()
  {
    return this.isCountUpdated;
  }

  /**
   * The text from `NDMethodManager.methodPropToString` follows the method id directly, with no
   * separator between them.
   */
  public String toString()
  {
    return "Method Data: Method Id = " + this.methodId + NDMethodManager.methodPropToString(this.methodId) + ", Cumulative Count = " + this.cumCount + ", Previous Cumulative Count = " + this.prevCumCount + ", Minimum Duration = " + this.minDuration + ", Maximum Duration  = " + this.maxDuration + ", CPU time = " + this.cpuCumDuration;
  }

  public static void main(String[] args)
  {
    NDMethodMonitorData methodMonitoringData = new NDMethodMonitorData(33);
  }
}
