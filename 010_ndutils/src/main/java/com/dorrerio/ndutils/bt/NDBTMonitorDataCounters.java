/*
 * Accumulates timing statistics for each transaction. It keeps a running count, sum, minimum and
 * maximum of durations, both overall and in four category buckets, plus CPU-time totals.
 * updateBTDataCounters sends each sample, by its category byte, into the overall counters and at
 * most one bucket. updateChildCPUTime adds CPU time without counting a sample.
 * updateBTDataCountersForAggregate folds one instance into another and then resets the source, so
 * repeated merges carry only the samples recorded since the previous merge. An empty min field
 * holds its type's MAX_VALUE and an empty max holds 0, so the first sample sets both.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

public class NDBTMonitorDataCounters
{
  /**
   * Number of samples given to updateBTDataCounters with a category from 9 to 13; duration is the
   * sum of their durations.
   */
  private int count;
  private int duration;
  private int minDuration;
  private int maxDuration;
  /**
   * Sum of the CPU time of counted samples, plus any extra time added by updateChildCPUTime.
   */
  private long cpuTime;
  private long minCpuTime;
  private long maxCpuTime;

  /**
   * Bucket for category 10 samples; the slow, very slow and error buckets below take categories
   * 11, 12 and 13.
   */
  private int normalCount;
  private int normalDuration;
  private int minNormalDuration;
  private int maxNormalDuration;

  private int slowCount;
  private int slowDuration;
  private int minSlowDuration;
  private int maxSlowDuration;

  private int verySlowCount;
  private int verySlowDuration;
  private int minVerySlowDuration;
  private int maxVerySlowDuration;

  private int errorCount;
  private int errorDuration;
  private int minErrorDuration;
  private int maxErrorDuration;

  public NDBTMonitorDataCounters()
  {
    init();
  }

  /**
   * Sets every count and sum to 0 and every min to its type's MAX_VALUE. A min read before any
   * sample therefore returns that sentinel rather than 0. Also called on the source object after
   * it is merged into an aggregate.
   */
  public void init()
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "init called.");

    count = 0;
    normalCount = 0;
    slowCount = 0;
    verySlowCount = 0;
    errorCount = 0;
    minDuration = Integer.MAX_VALUE;
    maxDuration = 0;
    duration = 0;

    minCpuTime = Long.MAX_VALUE;
    maxCpuTime = 0;
    cpuTime = 0;

    minSlowDuration = Integer.MAX_VALUE;
    maxSlowDuration = 0;
    slowDuration = 0;

    minNormalDuration = Integer.MAX_VALUE;
    maxNormalDuration = 0;
    normalDuration = 0;

    minVerySlowDuration = Integer.MAX_VALUE;
    maxVerySlowDuration = 0;
    verySlowDuration = 0;

    minErrorDuration = Integer.MAX_VALUE;
    maxErrorDuration = 0;
    errorDuration = 0;
    // Logs the reset state through toString when the trace level is above 1.
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " init()| " + toString());
  }

  /**
   * Clears the counts and then runs init, which resets all fields.
   */
  public void initOnStartInstrumentation()
  {
    count = 0;
    normalCount = 0;
    slowCount = 0;
    verySlowCount = 0;
    errorCount = 0;
    init();
  }

  public long getCpuTime()
  {
    return cpuTime;
  }

  public long getMinCpuTime()
  {
    return minCpuTime;
  }

  public long getMaxCpuTime()
  {
    return maxCpuTime;
  }

  public int getCount()
  {
    return count;
  }

  public int getDuration()
  {
    return duration;
  }

  public int getMinDuration()
  {
    return minDuration;
  }

  public int getMaxDuration()
  {
    return maxDuration;
  }

  public int getNormalCount()
  {
    return normalCount;
  }

  public int getNormalDuration()
  {
    return normalDuration;
  }

  public int getMinNormalDuration()
  {
    return minNormalDuration;
  }

  public int getMaxNormalDuration()
  {
    return maxNormalDuration;
  }

  public int getSlowCount()
  {
    return slowCount;
  }

  public int getSlowDuration()
  {
    return slowDuration;
  }

  public int getMinSlowDuration()
  {
    return minSlowDuration;
  }

  public int getMaxSlowDuration()
  {
    return maxSlowDuration;
  }

  public int getVerySlowCount()
  {
    return verySlowCount;
  }

  public int getVerySlowDuration()
  {
    return verySlowDuration;
  }

  public int getMinVerySlowDuration()
  {
    return minVerySlowDuration;
  }

  public int getMaxVerySlowDuration()
  {
    return maxVerySlowDuration;
  }

  public int getErrorCount()
  {
    return errorCount;
  }

  public int getErrorDuration()
  {
    return errorDuration;
  }

  public int getMinErrorDuration()
  {
    return minErrorDuration;
  }

  public int getMaxErrorDuration()
  {
    return maxErrorDuration;
  }

  /**
   * Merges currentObj into this instance. Counts, durations and CPU times are summed, and each min
   * and max keeps the more extreme of the two values. For example, a target with count 5 and max
   * 40, merged with a source of count 3 and max 70, ends with count 8 and max 70. An empty source
   * leaves the mins as they were, because its MAX_VALUE sentinels never compare lower.
   */
  public void updateBTDataCountersForAggregate(NDBTMonitorDataCounters currentObj)
  {   
    //Consolidate Data    
    if(currentObj.getMinDuration() < minDuration)
      minDuration = currentObj.getMinDuration();
    if(currentObj.getMaxDuration() > maxDuration)
      maxDuration = currentObj.getMaxDuration();

    count += currentObj.getCount();
    duration += currentObj.getDuration();

    if(currentObj.getMinCpuTime() < minCpuTime)
      minCpuTime = currentObj.getMinCpuTime();
    if(currentObj.getMaxCpuTime() > maxCpuTime)
      maxCpuTime = currentObj.getMaxCpuTime();

    cpuTime += currentObj.getCpuTime();

    if(currentObj.getMinNormalDuration() < minNormalDuration)
      minNormalDuration = currentObj.getMinNormalDuration();
    if(currentObj.getMaxNormalDuration() > maxNormalDuration)
      maxNormalDuration = currentObj.getMaxNormalDuration();

    normalCount += currentObj.getNormalCount();
    normalDuration += currentObj.getNormalDuration();

    if(currentObj.getMinSlowDuration() < minSlowDuration)
      minSlowDuration = currentObj.getMinSlowDuration();
    if(currentObj.getMaxSlowDuration() > maxSlowDuration)
      maxSlowDuration = currentObj.getMaxSlowDuration();

    slowCount += currentObj.getSlowCount();
    slowDuration += currentObj.getSlowDuration();

    if(currentObj.getMinVerySlowDuration() < minVerySlowDuration)
      minVerySlowDuration = currentObj.getMinVerySlowDuration();
    if(currentObj.getMaxVerySlowDuration() > maxVerySlowDuration)
      maxVerySlowDuration = currentObj.getMaxVerySlowDuration();

    verySlowCount += currentObj.getVerySlowCount();
    verySlowDuration += currentObj.getVerySlowDuration();

    if(currentObj.getMinErrorDuration() < minErrorDuration)
      minErrorDuration = currentObj.getMinErrorDuration();
    if(currentObj.getMaxErrorDuration() > maxErrorDuration)
      maxErrorDuration = currentObj.getMaxErrorDuration();

    errorCount += currentObj.getErrorCount();
    errorDuration += currentObj.getErrorDuration();
    
    //Reset the source counters so only the difference is pushed in the next call
    currentObj.init();
    
  }
  
  /**
   * This method is used for updating the data for business transaction methods of the application
   * @param duration
   * @param category
   * @param fpCPUTimeInMS
   */
  public void updateBTDataCounters(int duration, byte category, long fpCPUTimeInMS)
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateCount called. duration: " + duration + " id: " + Thread.currentThread().getId());
    // Category 9 updates only the overall count, duration and CPU fields, and 10 to 13 each also
    // update one bucket. Any other value changes no field, though the trace lines still run.
    switch(category)
    {
      case 10:
        updateGenericCounterForFP(duration, fpCPUTimeInMS);
        updateCounterForNormal(duration);
        break;
             
      case 11:
        updateGenericCounterForFP(duration, fpCPUTimeInMS);
        updateCounterForSlow(duration);
        break;
            
      case 12:
        updateGenericCounterForFP(duration, fpCPUTimeInMS);
        updateCounterForVerySlow(duration);
        break;
            
      case 13:
        updateGenericCounterForFP(duration, fpCPUTimeInMS);
        updateCounterForError(duration);
        break;
      case 9:
        updateGenericCounterForFP(duration, fpCPUTimeInMS);
        break;
    }
    if (NDBTMonitor.getBtMonitorTraceLevel() > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateDuration() | " + toString());
  }

  /**
   * Records one sample in the error bucket. The very slow, slow and normal helpers below apply the
   * same min, max, count and sum steps to their own fields.
   */
  private void updateCounterForError(int duration)
  {
    if(duration < minErrorDuration)
      minErrorDuration = duration;
    if(duration > maxErrorDuration)
      maxErrorDuration = duration;

    errorCount++;
    errorDuration += duration;
  }

  private void updateCounterForVerySlow(int duration)
  {
    if(duration < minVerySlowDuration)
      minVerySlowDuration = duration;
    if(duration > maxVerySlowDuration)
      maxVerySlowDuration = duration;

    verySlowCount++;
    verySlowDuration += duration;
  }

  private void updateCounterForSlow(int duration)
  {
    if(duration < minSlowDuration)
      minSlowDuration = duration;
    if(duration > maxSlowDuration)
      maxSlowDuration = duration;

    slowCount++;
    slowDuration += duration;
  }

  private void updateCounterForNormal(int duration)
  {
    if(duration < minNormalDuration)
      minNormalDuration = duration;
    if(duration > maxNormalDuration)
      maxNormalDuration = duration;

    normalCount++;
    normalDuration += duration;
  }

  /**
   * Updates the overall duration and CPU statistics. The parameter is named dur to keep it apart
   * from the duration field it is added into, which is an int sum, while CPU times are summed as a
   * long.
   */
  private void updateGenericCounterForFP(int dur, long fpCPUTimeInMS)
  {
    if(dur < minDuration)
      minDuration = dur;
    if(fpCPUTimeInMS < minCpuTime)
      minCpuTime = fpCPUTimeInMS;
    if(dur > maxDuration)
      maxDuration = dur;
    if(fpCPUTimeInMS > maxCpuTime)
      maxCpuTime = fpCPUTimeInMS;

    count++;
    duration += dur;
    cpuTime += fpCPUTimeInMS;
  }

  /**
   * Reports only the overall count, the error count and the duration min, max and sum; the other
   * buckets and the CPU fields are left out.
   */
  @Override
  public String toString()
  {
    return "Business Transaction Method :  " +"Cumulative Count = "+ count +", Error cumulative Count = " + errorCount + ", Minimum Duration = " + minDuration +  ", Maximum Duration  = "+ maxDuration + ", sumDuration = " + duration;
  }
  
  public static void main(String args[])
  {
    new NDBTMonitorDataCounters();
  }

  /**
   * Adds CPU time to the total without changing count or the CPU min and max, so cpuTime can be
   * larger than the sum of the per-sample CPU values.
   */
  public void updateChildCPUTime(long fpCPUTime)
  {
    cpuTime = cpuTime + fpCPUTime;
  }
}
