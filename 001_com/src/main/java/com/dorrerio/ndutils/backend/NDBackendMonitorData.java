/*
 * Gathers call statistics for one thread id: counts, duration sum, minimum and maximum, error
 * counts and durations, request and response network delays, an optional t-digest of durations,
 * and per-second call counts in bucket. The three update methods are synchronized and add into the
 * same fields. init copies the cumulative counts into the previous-count fields and resets the
 * values kept per interval, while only initOnStartInstrumentation zeroes the cumulative counts.
 * The digest is created only when IP percentile is enabled at the time initTdigest runs.
 * Per-second slots count seconds from the base time captured at init.
 */
package com.dorrerio.ndutils.backend;

import com.dorrerio.commons.digest.CommonDigest;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDTDigestPercentileBean;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTMonitor;

import java.util.List;

public class NDBackendMonitorData
{
  /**
   * Set once in the constructor; read by getThreadId and toString.
   */
  private long threadId;

  /**
   * Keeps growing across init calls; cumCount minus prevCumCount is the number of calls recorded
   * since the last init.
   */
  private long cumCount; 
  private long minRequestDelay;
  private long maxRequestDelay;
  private long minResponseDelay;
  private long maxResponseDelay;
  private long requestDelay;
  private long responseDelay;
  /**
   * Reset by init each interval, unlike cumCount.
   */
  private double sumDuration;
  private double ErrorSumDuration;
  private double minDuration;
  private double maxDuration;

  private long errorCumCount;
  private long errorPrevCumCount;
  private double errorMinDuration;
  private double errorMaxDuration;

  private long prevCumCount;  

  /**
   * Null when IP percentile is disabled, or after clearTdigest until initTdigest runs again.
   */
  private CommonDigest tdigest = null; 
  
  /**
   * Set by every update method; in this class only setCountUpdated clears it.
   */
  private boolean isCountUpdated;
  
  /**
   * Per-second call counts for the current interval. It is allocated on first use with
   * NDSettings.ndMonitorIntervalInSecs slots and dropped by init.
   */
  public int[] bucket = null;
  
  /**
   * Reset by init to these starting extremes, so the first real value replaces each one.
   */
  public int minTpsForCallout = Integer.MAX_VALUE;
  public int maxTpsForCallout = 0;
  
  /**
   * Copy of NDBackendMonitor.baseTime taken at init; slot 0 of bucket is the second that starts at
   * this time.
   */
  public long localBaseTime = 0;
  
  public long totalCount = 0;
  
  public int getMinTpsForCallout() {
      return minTpsForCallout;
  }
  
  public int getMaxTpsForCallout() {
      return maxTpsForCallout;
  }
  
  public long getTotalCount() {
      return totalCount;
  }
  
  public long getLocalBaseTime() {
      return localBaseTime;
  }
  
  public CommonDigest getTdigest() {
      return tdigest;
  }

  public void setTdigest(CommonDigest tdigest) {
      this.tdigest = tdigest;
  }
  
  public void setCountUpdated(boolean isCountUpdated) {
      this.isCountUpdated = isCountUpdated;
  }

  /**
   * This constructor will initialize all values
   */
  public NDBackendMonitorData(long threadId)
  {
    this.threadId = threadId;
    // A new object has zero counts, so init also leaves both previous counts at 0.
    init();
    initTdigest();
  }


  public long getThreadId()
  {
    return threadId;
  }

  /**
   *  Method to initialize all variables
   */
  public void init()
  {
    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "init called.");

    // Cumulative counts carry over here and are not zeroed; only the per-interval fields below are
    // reset.
    prevCumCount = cumCount;
    
    errorPrevCumCount = errorCumCount;
    
    // Integer.MAX_VALUE serves as the starting minimum, so the first duration recorded replaces
    // it. If no call arrives before the next init, the getters return it unchanged.
    minDuration = Integer.MAX_VALUE;
    maxDuration = 0;
    
    errorMinDuration = Integer.MAX_VALUE;
    errorMaxDuration = 0;
    
    minDuration = Integer.MAX_VALUE;
    maxDuration = 0;
    
    minRequestDelay = Integer.MAX_VALUE;
    maxRequestDelay = 0;
    
    minResponseDelay = Integer.MAX_VALUE;
    maxResponseDelay = 0;
    
    sumDuration = 0;
    ErrorSumDuration = 0;
    
    requestDelay = 0; 
    responseDelay = 0;
    
    // Dropping the array makes the next updateTpsPerSecond allocate a new zero-filled one.
    bucket = null;
    minTpsForCallout = Integer.MAX_VALUE;
    maxTpsForCallout = 0;
    totalCount = 0;
    
    localBaseTime = NDBackendMonitor.baseTime;
    
    if(NDMethodMonitor.ndMethodMonTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue , "", "", " init()| " + this.toString());

    
  }
  
  /**
   * Builds a new digest from the NDTDigestPercentileBean settings and replaces any earlier one.
   * When percentile is off, any existing digest is left as it is.
   */
  public void initTdigest(){
      if(NDTDigestPercentileBean.isEnableIPPercentile()) {
          tdigest = new CommonDigest(NDTDigestPercentileBean.getCompressFactBTPercentile(), NDTDigestPercentileBean.getDigestType(), NDTDigestPercentileBean.getSerializeModeBTPercentile());
      }
  }
  
  public void clearTdigest(){
      tdigest = null;
  }

  /**
   *  Method to initialize all variables 
   */
  public void initOnStartInstrumentation()
  {
    // Zeroed before init so that the previous counts also start at 0.
    cumCount = 0;
    errorCumCount = 0;
    
    init();
    initTdigest();
  }

  public long getCumCount()
  {
    return cumCount;
  }
  
  public double getErrorSumDuration() {
    return ErrorSumDuration;
  }


  public double getSumDuration()
  {
    return sumDuration;
  }
  
  
  
  public long getRequestDelay()
  {
    return requestDelay;
  }
  
  
  public long getMinRequestDelay()
  {
    return minRequestDelay;
  }
  
  public long getMaxRequestDelay()
  {
    return maxRequestDelay;
  }
  
  public long getResponseDelay()
  {
    return responseDelay;
  }
  
  
  public long getMinResponseDelay()
  {
    return minResponseDelay;
  }
  
  public long getMaxResponseDelay()
  {
    return maxResponseDelay;
  }
  
  
 
  
  public double getErrorMinDuration() {
    return errorMinDuration;
  }

  public double getMinDuration()
  {
    return minDuration;
  }

  public double getErrorMaxDuration() {
    return errorMaxDuration;
  }

  public double getMaxDuration()
  {
    return maxDuration;
  }

  public long getPrevCumCount()
  {
    return prevCumCount;
  }
  
  public long getErrorCumCount() {
    return errorCumCount;
  }


  public void setErrorCumCount(long errorCumCount) {
    this.errorCumCount = errorCumCount;
  }


  public long getErrorPrevCumCount() {
    return errorPrevCumCount;
  }


  public void setErrorPrevCumCount(long errorPrevCumCount) {
    this.errorPrevCumCount = errorPrevCumCount;
  }


  /**
   *  Records one call's duration and network delays.
   */
  public synchronized void updateCount(double duration,boolean isSuccess, long requestNetworkDelay,long responseNetworkDelay)
  {
   
    if(NDMethodMonitor.ndMethodMonTraceLevel>4)
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "updateCount called. duration: " +  duration + " id: " + Thread.currentThread().getId());
    
    // Each extreme is checked on its own, so one call can set both; for example, the first call
    // with duration 12 sets min and max to 12.
    if(duration < minDuration)
      minDuration = duration;
    if(duration > maxDuration)
      maxDuration = duration;
    
    if(requestNetworkDelay < minRequestDelay)
        minRequestDelay = requestNetworkDelay;
      if(requestNetworkDelay > maxRequestDelay)
        maxRequestDelay = requestNetworkDelay;
      
      if(responseNetworkDelay < minResponseDelay)
        minResponseDelay = responseNetworkDelay;
      if(responseNetworkDelay > maxResponseDelay)
        maxResponseDelay = responseNetworkDelay;
      
    cumCount++;
    sumDuration = sumDuration + duration;
    
    requestDelay = requestDelay + requestNetworkDelay;
    responseDelay = responseDelay + responseNetworkDelay;
    
    // A failed call is counted in both the overall totals and the error totals.
    if(!isSuccess)
      {
      ErrorSumDuration = ErrorSumDuration + duration;
        errorCumCount++;
        if(errorMinDuration > duration)
          errorMinDuration = duration;
        if(errorMaxDuration < duration)
          errorMaxDuration = duration;
      }
    
    isCountUpdated = true;
    
      if(NDTDigestPercentileBean.isEnableIPPercentile()){
          tdigest.add(duration); 
      }
    
    if(NDMethodMonitor.ndMethodMonTraceLevel>4)
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "updateDuration() | " + this.toString());
  }
  
  
  /**
   * Takes a pre-aggregated histogram. Min and max come from the arguments, and cumCount grows by
   * count. errorCumCount also grows by count for a failed batch.
   */
  public synchronized void updateCountForOtel(double duration, boolean isSuccess, long requestNetworkDelay, long responseNetworkDelay,
		  double sum, long count, double min, double max,List<Double> boundaries, List<Long> counts) {
		   
	    if(NDMethodMonitor.ndMethodMonTraceLevel>4)
	      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "updateCount called. duration: " +  duration + " id: " + Thread.currentThread().getId());
	    
	    // The batch's own min and max set the duration extremes, and sumDuration grows by
	    // duration.
	    if(min < minDuration)
	      minDuration = min;
	    if(max > maxDuration)
	      maxDuration = max;
	    
	    if(requestNetworkDelay < minRequestDelay)
	        minRequestDelay = requestNetworkDelay;
	      if(requestNetworkDelay > maxRequestDelay)
	        maxRequestDelay = requestNetworkDelay;
	      
	      if(responseNetworkDelay < minResponseDelay)
	        minResponseDelay = responseNetworkDelay;
	      if(responseNetworkDelay > maxResponseDelay)
	        maxResponseDelay = responseNetworkDelay;
	      
	    cumCount = cumCount + (int) count;
	    sumDuration = sumDuration + duration;
	    
	    requestDelay = requestDelay + requestNetworkDelay;
	    responseDelay = responseDelay + responseNetworkDelay;
	    
	    if(!isSuccess)
	      {
	      ErrorSumDuration = ErrorSumDuration + duration;
	        errorCumCount += count;
	        if(errorMinDuration > duration)
	          errorMinDuration = duration;
	        if(errorMaxDuration < duration)
	          errorMaxDuration = duration;
	      }
	    
	    isCountUpdated = true;
	    
	      if(NDTDigestPercentileBean.isEnableIPPercentile()){
	    	  // Each histogram boundary feeds the digest the midpoint of its bucket,
	    	  // for example bounds 10 and 30 give 5 and then 20. The value is added once per
	    	  // call counted in that bucket.
	    	  Double prev = 0.0;
	    	  // i walks counts in step with boundaries, so counts.get(i) is the number of calls in
	    	  // the bucket that ends at the i-th bound. Only as many counts as there are bounds
	    	  // are read.
	    	  int i = 0;
	    	  for(Double bound : boundaries) {
	    		  Double avTime = (bound + prev)/2;
	    		  // A bucket count of 3 adds its midpoint three times; a count of 0 adds nothing.
	    		  for(long c = counts.get(i++); c > 0; c--) tdigest.add(avTime.doubleValue());
	    		  prev = bound;
	    	  }
	      }
	    
	    if(NDMethodMonitor.ndMethodMonTraceLevel>4)
	      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "updateDuration() | " + this.toString());
	  }
  
  
  /**
   * Merges a batch: cumCount grows by totalCount, errorCumCount grows by totalCount for a failed
   * batch, and delays are left unchanged.
   */
  public synchronized void updateTotalCount(double totalDur, int totalCount,double min, double max,boolean isSuccess)
  {
   
    if(NDMethodMonitor.ndMethodMonTraceLevel>4)
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "updateCount called. duration: " +  totalDur + " id: " + Thread.currentThread().getId());
    
    if(min < minDuration)
      minDuration = min;
    if(max > maxDuration)
      maxDuration = max;
    
    // Here the error path changes only the error count; error sum, error min and error max stay as
    // they were.
    cumCount += totalCount;
    sumDuration = sumDuration + totalDur;
    
    if(!isSuccess)
      {
        errorCumCount += totalCount;
        
      }
    
    isCountUpdated = true;
    
    if(NDMethodMonitor.ndMethodMonTraceLevel>4)
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "updateDuration() | " + this.toString());
  }
  
  public boolean getIsCountUpdated(){
      return isCountUpdated;
  }
  
 
  
  @Override
  public String toString()
  {
    return ("Backend Method Data: " +
            "Thread Id = " + threadId +
            ", Cumulative Count = " + cumCount +
            ", Previous Cumulative Count = " + prevCumCount +
            ", Error cumulative Count = " + errorCumCount +
            ", Previous Error Cumulative Count = " + errorPrevCumCount +
            ", Minimum Duration = " + minDuration +
            ", Maximum Duration  = " + maxDuration +
            ", sumDuration = " + sumDuration);
  }
  
  public static void main(String[] args)
  {
    // Constructing the object runs init and, when percentile is enabled, creates a digest.
    NDBackendMonitorData m = new NDBackendMonitorData(33);
  }
  
  
  /**
   * The parameter is not read; the array size comes from NDSettings.ndMonitorIntervalInSecs. Each
   * call adds 1 to the slot for the current second, and an exception is logged without counting
   * the call.
   */
  public void updateTpsPerSecond(int ndMonitorIntervalInSecs)
  {
    try{
      if(bucket == null)
        bucket = new int[NDSettings.ndMonitorIntervalInSecs];
      
      Integer slotNo = calculateSlotNumber();
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue , "", "", " updateTpsPerSecond called Slot no : " + slotNo + " bucket length : " + bucket.length);
      bucket[slotNo] = bucket[slotNo] + 1;
    }catch (Exception e) {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue , "" , "" , "Exception while updateTpsPerSecond - ", e);
    }
  }
  
  /**
   * Uses the same slot logic but adds count, narrowed to int, instead of 1.
   */
  public void updateTpsPerSecondForOtel(int ndMonitorIntervalInSecs,long count)
  {
    try{
      if(bucket == null)
        bucket = new int[NDSettings.ndMonitorIntervalInSecs];
      
      Integer slotNo = calculateSlotNumber();
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue , "", "", " updateTpsPerSecond called Slot no : " + slotNo + " bucket length : " + bucket.length);
      bucket[slotNo] = bucket[slotNo] + (int)count;
    }catch (Exception e) {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue , "" , "" , "Exception while updateTpsPerSecond - ", e);
    }
  }
  
  /**
   * The slot is the number of whole seconds since localBaseTime, held between 0 and length minus
   * 1. For example, 3,500 ms after the base gives slot 3. With 60 slots, 75 s after the base gives
   * 59, so calls after the interval ends all go into the last slot. The callers allocate bucket
   * first.
   */
  private int calculateSlotNumber() 
  {
    try{
      long currentTime = System.currentTimeMillis();
      int slotNumber = (int) ((currentTime - getLocalBaseTime()) / 1000);
      if (slotNumber < 0)
        return 0; // This is safety. This will not happen because current time will always be more than the base time.
      if (slotNumber <= bucket.length -1 )
        return slotNumber;
      else
        return bucket.length -1;
    }catch (Exception e) {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue , "" , "" , "Exception while calculate slot number- ", e);
    }
    // Reached only after an exception, which sends the call to slot 0.
    return 0;
  
    
  }

}
