package com.dorrerio.ndutils;

/**
 * ********************************************************************************************************
 * **** Name : CalloutCounters Purpose : This class will use to record the min, max and counter values for the callout
 * functions. These values will be use in heartbeat report.
 * *********************************************************************************************************
 */
class CalloutCounters
{
  /**
   * The sentinels are int limits stored as double. Until the first update, min reads as 2147483647
   * and max as -2147483648, so check that totalCounts is above 0 before reporting them. A duration
   * outside the int range still updates min and max correctly because the comparison is done in
   * double.
   */
  double minDur = Integer.MAX_VALUE;    // Minimum time
  double maxDur = Integer.MIN_VALUE;    // Maximum time
  double totalDur = 0;                  // Total duration
  int totalCounts = 0;                  // Total counts of calls
  int errorCounts = 0;                  // Total error counts
  
  // initialization of the arguments
  public void resetCounts()
  {
    minDur = Integer.MAX_VALUE;
    maxDur = Integer.MIN_VALUE;
    totalDur = 0;
    totalCounts = 0;
    errorCounts = 0;
  }

  // increment the values of minimum, maximum and total count based on the duration
  public void updateCounters(double duration)
  {
    // The first update sets both min and max, because any ordinary duration is below the min
    // sentinel and above the max sentinel.
    if (duration < minDur)
      minDur = duration;
    
    if (duration > maxDur)
      maxDur = duration;
    
    // totalCounts is an int and wraps to a negative number after 2147483647 calls without a reset.
    totalCounts++;
    totalDur = totalDur + duration;
  }

  // increment the values of minimum, maximum, total counts and error count
  
  public void updateCounters(double duration, boolean isErrorCase)
  {
    if (duration < minDur)
      minDur = duration;
    
    if (duration > maxDur)
      maxDur = duration;
    
    totalCounts++;
    
    if (isErrorCase)
      errorCounts++;
    
    totalDur = totalDur + duration;
  }

  // below functions return the values of minimum, maximum,total duration, total count and error count
  public double getMinDur()
  {
    return minDur;
  }

  public double getMaxDur()
  {
    return maxDur;
  }

  public double getTotalDur()
  {
    return totalDur;
  }

  public int getTotalCounts()
  {
    return totalCounts;
  }

  /**
   * The lowercase "e" is part of the existing accessor name, so callers must use it as spelled.
   */
  public int geterrorCounts()
  {
    return errorCounts;
  }
}
