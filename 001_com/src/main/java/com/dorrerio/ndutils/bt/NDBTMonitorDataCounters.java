/*
 * Accumulates timing statistics for one business transaction and tag sequence: counts, summed
 * durations, minimums and maximums overall and per category, CPU, wait, sync and queue times, an
 * optional t-digest of durations, and per-second hit buckets. Samples arrive through
 * updateBTDataCounters or updateBTDataCountersForOtelAgent, which dispatch on a category byte to
 * private helpers, while updateTpsPerSecond adds hits to the bucket slot for the current second.
 * An aggregate instance absorbs a live one through updateBTDataCountersForAggregate, which sums
 * and min/max-merges the counters and buckets and then calls init on the source, and through
 * updatePercentileBTDataForAggregate, which merges the source digest and rebuilds it. Reset values
 * and the bucket base time come from init; whether a digest exists depends on
 * NDTDigestPercentileBean when initTdigest runs.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.digest.CommonDigest;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDTDigestPercentileBean;
import com.dorrerio.ndutils.Server;

import java.util.List;

public class NDBTMonitorDataCounters
{
  //Tag Sequence Info
  private boolean isTagSequenceDumped = false;
  private int id;
  private int btID;
  private int tagSequenceId;
  private String btName ;
  private String tagSequenceName = "";
  private String tagSequenceJson = "";

  //Tag Sequence Counters
  private int count;
  /**
   * Sum of durations of every sample counted in count, so duration divided by count gives the
   * mean; all the duration fields are int and the category sums add to the same totals.
   */
  private int duration;
  private int minDuration;
  private int maxDuration;
  //These CPU counters are in msec
  private long cpuTime ;
  private long minCpuTime;
  private long maxCpuTime;

  /**
   * Wait, sync and queue totals are summed per sample, and updateChildCPUTime adds to them too, so
   * they can exceed what the count of samples alone contributed.
   */
  private long cumWaitTime ;
  private long minWaitTime;
  private long maxWaitTime;

  private long cumSyncTime ;
  private long minSyncTime;
  private long maxSyncTime;

  private long cumQueueTime ;
  private long minQueueTime;
  private long maxQueueTime;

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
  
  //TDigest
  private CommonDigest tdigest = null;
  
  /**
   * Hits per second of the interval, with slot i covering the second starting i seconds after
   * localBaseTime; it stays null until the first updateTpsPerSecond or bucket merge.
   */
  private int bucket[] = null;
  /**
   * Smallest non-zero per-second hit count seen by calculateMinMaxTps; it stays Integer.MAX_VALUE
   * if every slot was zero or no bucket exists.
   */
  private int minTpsForBt = Integer.MAX_VALUE ;
  private int maxTpsForBt = 0;
  /**
   * Start time in milliseconds that slot numbers are measured from, copied from
   * NDBTMonitor.baseTime on each init.
   */
  private long localBaseTime = 0;
  /**
   * Total hits merged in from other instances' buckets; updateTpsPerSecond does not add to it.
   */
  private long totalCount = 0;
  
  public boolean isTagSequenceDumped()
  {
    return isTagSequenceDumped;
  }

  public void setTagSequenceDumped(boolean isTagSequenceDumped)
  {
    this.isTagSequenceDumped = isTagSequenceDumped;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public String getBtName()
  {
    return btName;
  }

  public void setBtName(String btName)
  {
    this.btName = btName;
  }

  public String getTagSequenceName()
  {
    return tagSequenceName;
  }

  public void setTagSequenceName(String tagSequenceName)
  {
    this.tagSequenceName = tagSequenceName;
  }

  public String getTagSequenceJson()
  {
    return tagSequenceJson;
  }

  public void setTagSequenceJson(String tagSequenceJson)
  {
    this.tagSequenceJson = tagSequenceJson;
  }

  public int getBtID()
  {
    return btID;
  }

  public void setBtID(int btID)
  {
    this.btID = btID;
  }

  public int getTagSequenceId()
  {
    return tagSequenceId;
  }

  public void setTagSequenceId(int tagSequenceId)
  {
    this.tagSequenceId = tagSequenceId;
  }

  public int getMinTpsForBt()
  {
    return minTpsForBt;
  }

  public int getMaxTpsForBt()
  {
    return maxTpsForBt;
  }
  
  public long getTotalCount()
  {
    return totalCount;
  }

  public long getLocalBaseTime()
  {
    return localBaseTime;
  }

  /**
   * A new instance starts with every counter reset and, only if BT percentile is enabled at this
   * moment, a fresh digest.
   */
  public NDBTMonitorDataCounters()
  {
    init();
    initTdigest();
  }
  
  public CommonDigest getTdigest()
  {
    return tdigest;
  }
  
  public void setTdigest(CommonDigest tdigest)
  {
    this.tdigest = tdigest;
  }
  
  /**
   * Builds a new digest only when BT percentile is enabled, using the compression, type and
   * serialize mode from NDTDigestPercentileBean; when disabled the field keeps whatever it held
   * before, which may be null or an older digest.
   */
  public void initTdigest()
  {      
    if (NDTDigestPercentileBean.isEnableBTPercentile())
    {
      tdigest = new CommonDigest( NDTDigestPercentileBean.getCompressFactBTPercentile(), NDTDigestPercentileBean.getDigestType(), NDTDigestPercentileBean.getSerializeModeBTPercentile());
    }
  }
  
  /**
   * After this, updateBTDataCounters adds into a null digest if percentile is enabled, so
   * initTdigest must run before the next sample in that case.
   */
  public void clearTdigest()
  {
    tdigest = null;
  }

  public void init()
  {
    // Trace level above 4 logs the call itself; level above 1 logs the reset state at the end.
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "init called.");
    }
    count               = 0;
    normalCount         = 0;
    slowCount           = 0;
    verySlowCount       = 0;
    errorCount          = 0;

    // Every minimum starts at its type's MAX_VALUE and every maximum at 0, so the first sample
    // replaces both; an instance with no samples reports MAX_VALUE as its minimum, and the merge
    // code relies on this to leave the target's minimum unchanged.
    minDuration         = Integer.MAX_VALUE;
    maxDuration         = 0;
    duration            = 0;

    minCpuTime          = Long.MAX_VALUE;
    maxCpuTime          = 0;
    cpuTime             = 0;

    minSlowDuration     = Integer.MAX_VALUE;
    maxSlowDuration     = 0;
    slowDuration        = 0;
    
    minWaitTime         = Long.MAX_VALUE;
    maxWaitTime         = 0;
    cumWaitTime         = 0;

    minSyncTime         = Long.MAX_VALUE;
    maxSyncTime         = 0;
    cumSyncTime         = 0;
    
    minQueueTime        = Long.MAX_VALUE;
    maxQueueTime        = 0;
    cumQueueTime        = 0;

    minNormalDuration   = Integer.MAX_VALUE;
    maxNormalDuration   = 0;
    normalDuration      = 0;
    
    minVerySlowDuration = Integer.MAX_VALUE;
    maxVerySlowDuration = 0;
    verySlowDuration    = 0;
    
    minErrorDuration = Integer.MAX_VALUE;
    maxErrorDuration    = 0;
    errorDuration       = 0;
    
    // Refreshing the base time here makes the next interval's slot 0 line up with the current
    // NDBTMonitor.baseTime.
    localBaseTime      = NDBTMonitor.baseTime;
    // Dropping the array makes the next updateTpsPerSecond allocate a zeroed one of the current
    // configured interval length.
    bucket = null;
    totalCount         = 0;
    // The per-second min and max restart with the interval, since calculateMinMaxTps only ever
    // narrows or widens them.
    minTpsForBt = Integer.MAX_VALUE;
    maxTpsForBt = 0;
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " init()| " + this.toString());
    }
  }
  
  /**
   * Resets the counters through init and then builds a new digest, unlike init alone, which leaves
   * the digest untouched.
   */
  public void initOnStartInstrumentation()
  {
    // set all counters to default
    count               = 0;
    normalCount         = 0;
    slowCount           = 0;
    verySlowCount       = 0;
    errorCount          = 0;

    // init already zeroes the five counts set above and all other counters, bucket and base time.
    init();
    initTdigest();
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
  
  public long getCumWaitTime()
  {
    return cumWaitTime;
  }

  public long getMinWaitTime()
  {
    return minWaitTime;
  }

  public long getMaxWaitTime()
  {
    return maxWaitTime;
  }
  
  public long getCumSyncTime()
  {
    return cumSyncTime;
  }

  public long getMinSyncTime()
  {
    return minSyncTime;
  }

  public long getMaxSyncTime()
  {
    return maxSyncTime;
  }
  
  public long getCumQueueTime()
  {
    return cumQueueTime;
  }

  public long getMinQueueTime()
  {
    return minQueueTime;
  }

  public long getMaxQueueTime()
  {
    return maxQueueTime;
  }
  
  public String toString()
  {
    // Reports only the overall and error counts, the overall duration min, max and sum, and the
    // identifiers; category durations, CPU and queue figures are left out.
    return "Business Transaction Method : " + " Cumulative Count = " + count + ", Error cumulative Count = " + errorCount + 
           ", Minimum Duration = " + minDuration + ", Maximum Duration  = " + maxDuration + ", sumDuration = " + duration + 
           ", id = " + this.getId() + ", btID = " + this.getBtID() + ", tagSequenceId = " + this.getTagSequenceId() +
           ", tagSequenceName = " + this.getTagSequenceName();
           
  }
  
  /**
   * This method is used to update data Counters
   * here we are collecting aggregated data and initialize current object
   */
  public void updateBTDataCountersForAggregate( NDBTMonitorDataCounters currentObj )
  {
     
    // Min Duration
    if ( currentObj.getMinDuration() < this.minDuration )
      this.minDuration = currentObj.getMinDuration();
        
    // Max Duration
    if ( currentObj.getMaxDuration() > this.maxDuration )
      this.maxDuration = currentObj.getMaxDuration(); 
    
    // count
    this.count += currentObj.getCount(); 

    // duration
    this.duration += currentObj.getDuration();

     // Min CPU Time
    if ( currentObj.getMinCpuTime() < this.minCpuTime )
      this.minCpuTime = currentObj.getMinCpuTime();
    
    // Max CPU Time
    if ( currentObj.getMaxCpuTime() > this.maxCpuTime )
      this.maxCpuTime = currentObj.getMaxCpuTime(); 
    // Like the wait, sync and queue totals below, CPU time is merged by plain addition while its
    // minimum and maximum are merged by comparison; a source that saw no samples still holds
    // MAX_VALUE and 0 from init, so it changes neither bound.
    this.cpuTime += currentObj.getCpuTime(); 
    
    // Min Wait Time
    if ( currentObj.getMinWaitTime() < this.minWaitTime )
      this.minWaitTime = currentObj.getMinWaitTime();
    // Max Wait Time
    if ( currentObj.getMaxWaitTime() > this.maxWaitTime )
      this.maxWaitTime = currentObj.getMaxWaitTime(); 
    // cumulative wait Time
    this.cumWaitTime += currentObj.getCumWaitTime(); 
    
    // Min Sync Time
    if ( currentObj.getMinSyncTime() < this.minSyncTime )
      this.minSyncTime = currentObj.getMinSyncTime();
    // Max Sync Time
    if ( currentObj.getMaxSyncTime() > this.maxSyncTime )
      this.maxSyncTime = currentObj.getMaxSyncTime(); 
    // Sync time total is added after its bounds, in the same way as CPU time.
    this.cumSyncTime += currentObj.getCumSyncTime(); 
    
    // Min Queue Time
    if ( currentObj.getMinQueueTime() < this.minQueueTime )
      this.minQueueTime = currentObj.getMinQueueTime();
    // Max Queue Time
    if ( currentObj.getMaxQueueTime() > this.maxQueueTime )
      this.maxQueueTime = currentObj.getMaxQueueTime();
    // The queue time total is merged last of the timing groups; the category groups below follow
    // the same pattern of min, max, count and sum.
    this.cumQueueTime += currentObj.getCumQueueTime();
    
    // Min Normal Duration
    if ( currentObj.getMinNormalDuration() < this.minNormalDuration )
      this.minNormalDuration = currentObj.getMinNormalDuration();
    // Max Normal Duration
    if ( currentObj.getMaxNormalDuration() > this.maxNormalDuration )
      this.maxNormalDuration = currentObj.getMaxNormalDuration();
    // normal count
    this.normalCount += currentObj.getNormalCount();
    // normal duration
    this.normalDuration += currentObj.getNormalDuration();
    
    // Min Slow Duration
    if ( currentObj.getMinSlowDuration() < this.minSlowDuration )
      this.minSlowDuration = currentObj.getMinSlowDuration();
    // Max Slow Duration
    if ( currentObj.getMaxSlowDuration() > this.maxSlowDuration )
      this.maxSlowDuration = currentObj.getMaxSlowDuration();
    // slow count
    this.slowCount += currentObj.getSlowCount();
    // slow duration
    this.slowDuration += currentObj.getSlowDuration();
    
    // Min Very Slow Duration
    if ( currentObj.getMinVerySlowDuration() < this.minVerySlowDuration )
      this.minVerySlowDuration = currentObj.getMinVerySlowDuration();
    // Max Very Slow Duration
    if ( currentObj.getMaxVerySlowDuration() > this.maxVerySlowDuration )
      this.maxVerySlowDuration = currentObj.getMaxVerySlowDuration();
    // very slow count
    this.verySlowCount += currentObj.getVerySlowCount();
    // very slow duration
    this.verySlowDuration += currentObj.getVerySlowDuration();
    
    // Min Error Duration
    if ( currentObj.getMinErrorDuration() < this.minErrorDuration )
      this.minErrorDuration = currentObj.getMinErrorDuration();
    // Max Error Duration
    if ( currentObj.getMaxErrorDuration() > this.maxErrorDuration )
      this.maxErrorDuration = currentObj.getMaxErrorDuration();
    // error count
    this.errorCount += currentObj.getErrorCount();
    // error duration
    this.errorDuration += currentObj.getErrorDuration();
    
    // aggregating bucket data
    aggregateBtBucketData(currentObj);
    // Initialize the current obj data
    currentObj.init();
  }//updateBTDataCountersForAggregate
    
  /**
   * Adds the source's per-second slots into this object's slots and into totalCount; a source with
   * no bucket adds nothing, and a missing target bucket is created with the source's length. If
   * the target bucket is shorter, the index exception is caught and logged, so the slots added
   * before it stay added.
   */
  private void aggregateBtBucketData(NDBTMonitorDataCounters currentObj)
  {
    try
    {
      if(currentObj.bucket == null)
      {
        return;
      }
      if(this.bucket == null)
      {
        bucket = new int[currentObj.bucket.length];
      }
      for(int i=0; i<currentObj.bucket.length ; i++)
      {
        this.totalCount += currentObj.bucket[i];
        this.bucket[i] = currentObj.bucket[i] + this.bucket[i];
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while aggregateBtBucketData - ", e);
    }
  }
  
  /*
  Desc - This method is used to update the percentile from tdigest object
  Parameters - currentObj previous btDataCounter object data
  */
  
  public void updatePercentileBTDataForAggregate( NDBTMonitorDataCounters currentObj )
  {
    try
    {
      // The merge happens only when both objects hold a digest; whether or not it happens, the
      // source gets a freshly built digest afterwards, so its samples are not counted twice on the
      // next merge.
      if (null != currentObj.getTdigest() && tdigest != null)
      {
        tdigest.add(currentObj.getTdigest());
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while updatePercentileBTDataForAggregate - ", e);
    }
    //after update the tdigest data for aggregate , again init the tdigest object
    currentObj.initTdigest();
  }
  
  /**
   * Every call with percentile enabled adds the duration to the digest, even for categories
   * outside 9 to 13, while the counters below change only for categories 9 to 13.
   */
  public void updateBTDataCounters(int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateCount called." + " duration: " + duration + " id: " + Thread.currentThread().getId());
    }
	
	  // Requires a digest built by initTdigest while percentile was enabled; a null digest here
	  // throws, and this method does not catch it.
	  if(NDTDigestPercentileBean.isEnableBTPercentile())
	  {
		  tdigest.add(duration);
    }
    
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4 && NDTDigestPercentileBean.isEnableBTPercentile())
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "tdigest updateBTDataCounters this - " + tdigest + " duration: " + duration );
    }

    // Category 9 updates only the overall counters; 10 to 13 also update the normal, slow, very
    // slow or error group. For example, category 11 with duration 40 raises count and slowCount by
    // one and adds 40 to both duration and slowDuration.
    switch(category)
    {
        case 9:
            //Update the Counters for FP
          updateGenericCounterForFP(duration, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
          break;
        case 10:
          //Update the Counters for FP
          updateGenericCounterForFP(duration, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
          updateCounterForNormal(duration);
          break;
        case 11:
          //Update the Counters for FP
          updateGenericCounterForFP(duration, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
          updateCounterForSlow(duration);
          break;
        case 12:
          //Update the Counters for FP
          updateGenericCounterForFP(duration, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
           updateCounterForVerySlow(duration);
          break;
        case 13:
          //Update the Counters for FP
          updateGenericCounterForFP(duration, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
          updateCounterForError(duration);
          break;
        default:
          break;
    }
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateDuration() | " + this.toString());
    }
  }
  
  /**
   * Takes a pre-aggregated histogram instead of one sample: sum, count, min and max feed the
   * overall counters, and boundaries with counts feed the digest.
   */
  public void updateBTDataCountersForOtelAgent(double sum, byte category, long count, double min, double max, List<Double> boundaries, List<Long> counts)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateCount called." + " duration: " + duration + " id: " + Thread.currentThread().getId());
    }
    // Reads one counts entry per boundary in order, so counts must hold at least as many entries
    // as boundaries; a count past the last boundary is never read. The first bucket's lower edge
    // is taken as 0.
    if(NDTDigestPercentileBean.isEnableBTPercentile()) {
      Double prev = 0d;
      int idx = 0;
      for (Double bound : boundaries) {
        // Each bucket gets its midpoint as the representative value.
        // For bounds 10 then 30 this gives 5, then 20.
        Double avTime = (bound + prev) / 2;
        // Every bucket is given one sample for each hit in its own entry of counts.
        for (long k = counts.get(idx++); k > 0; k--) tdigest.add(avTime.doubleValue());
        prev = bound;
      }
    }
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4 && NDTDigestPercentileBean.isEnableBTPercentile())
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "tdigest updateBTDataCounters this - " + tdigest + " duration: " + duration );
    }

    // Only category 10 changes counters here, and only the overall ones: normalCount and the other
    // category groups stay as they were.
    switch(category)
    {
        case 10:
          //Update the Counters for FP
          updateGenericCounterForFPForOtelAgent(sum, count, min, max);
          break;
        default:
          break;
    }
    if(NDBTMonitor.getBtMonitorTraceLevel() > 4)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDBTMonitorDataCounters|updateTagSequenceCountersForOtelAgent() | " + this.toString());
    }
  }
  
  /**
   * method to update counter for error with duration
   * @param duration
   */
  private void updateCounterForError(int duration)
  {
    // The error group keeps its own min, max, count and sum so error timings can be reported apart
    // from the overall figures.
    if (duration < minErrorDuration)  minErrorDuration = duration;
    if (duration > maxErrorDuration)  maxErrorDuration = duration;

    errorCount++;
    errorDuration+= duration;
  }
  
  /**
   * method to update counter for very slow duration
   * @param duration
   */
  private void updateCounterForVerySlow(int duration)
  {
    // Very slow samples get their own min, max, count and sum, separate from the overall figures.
    if (duration < minVerySlowDuration)  minVerySlowDuration = duration;
    if (duration > maxVerySlowDuration)  maxVerySlowDuration = duration;

    verySlowCount++;
    verySlowDuration+= duration;
  }

  /**
   * method to update counter for slow duration
   * @param duration
   */
  private void updateCounterForSlow(int duration)
  {
    // Slow samples get their own min, max, count and sum, separate from the overall figures.
    if (duration < minSlowDuration)  minSlowDuration = duration;
    if (duration > maxSlowDuration)  maxSlowDuration = duration;

    slowCount++;
    slowDuration+= duration;
  }
  
  /**
   * method to update counter for normal duration
   * @param duration
   */
  private void updateCounterForNormal(int duration)
  {
    // Normal samples get their own min, max, count and sum, separate from the overall figures.
    if (duration < minNormalDuration)  minNormalDuration = duration;
    if (duration > maxNormalDuration)  maxNormalDuration = duration;

    normalCount++;
    normalDuration+= duration;
  }

  /**
   * method to update Generic Counter 
   * @param dur
   */
  private void updateGenericCounterForFP(int dur, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    //For Min Values
    if (dur < minDuration)  minDuration = dur;
    // CPU, wait, sync and queue values for the sample are compared independently, so the minimum
    // of each may come from a different sample.
    if (fpCPUTimeInMS < minCpuTime)  minCpuTime = fpCPUTimeInMS;
    if (fpCumWaitTime < minWaitTime) minWaitTime = fpCumWaitTime;
    if (fpCumSyncTime < minSyncTime) minSyncTime = fpCumSyncTime;
    if (fpCumQueueTime < minQueueTime) minQueueTime = fpCumQueueTime;
    
    //For Max value
    if (dur > maxDuration)  maxDuration = dur;
    if (fpCPUTimeInMS > maxCpuTime)  maxCpuTime = fpCPUTimeInMS;
    if (fpCumWaitTime > maxWaitTime) maxWaitTime = fpCumWaitTime;
    if (fpCumSyncTime > maxSyncTime) maxSyncTime = fpCumSyncTime;
    if (fpCumQueueTime > maxQueueTime) maxQueueTime = fpCumQueueTime;
    
    //Increment the count and the duration
    count++;
    // The int sum can wrap past Integer.MAX_VALUE on long intervals, since duration is int while
    // the CPU and timing totals are long.
    duration+= dur;
    cpuTime += fpCPUTimeInMS;
    cumWaitTime += fpCumWaitTime;
    cumSyncTime += fpCumSyncTime;
    cumQueueTime += fpCumQueueTime;
  }

  /**
   * method to update Generic Counter for Otelagent
   */
  private void updateGenericCounterForFPForOtelAgent(double sum, long count, double min, double max)
  {
    //For Min Values
    if (min < minDuration)  minDuration = (int) min;

    //For Max value
    if (max > maxDuration)  maxDuration = (int) max;

    //Increment the count and the duration
    this.count += count;
    // Compound assignment narrows back to int after adding, so duration 5 and sum 12.9 give (int)
    // 17.9, which is 17; min and max are likewise truncated by the casts above.
    duration+= sum;
  }
  
  public static void main(String[] args)
  {
    // Building one instance runs init and initTdigest once.
    new NDBTMonitorDataCounters();
  }

  /**
   * Adds a child's CPU, wait, sync and queue time to the totals only; count and every minimum and
   * maximum stay unchanged.
   */
  public void updateChildCPUTime(long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime )
  {
    cpuTime             += fpCPUTime;
    cumWaitTime         += fpCumWaitTime;
    cumSyncTime         += fpCumSyncTime;
    cumQueueTime        += fpCumQueueTime;
  }
  
  public void updateTpsPerSecond(int ndMonitorIntervalInSecs, long count)
  {
    try
    {
      // The bucket size comes from NDSettings.ndMonitorIntervalInSecs when it is first created,
      // giving one slot per second of the monitor interval.
      if(bucket == null)
      {
        bucket = new int[NDSettings.ndMonitorIntervalInSecs];
      }
      // The slot is the current second since localBaseTime, clamped into the array, so late hits
      // pile into the last slot.
      Integer slotNo = calculateSlotNumber();
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2 )
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " updateTpsPerSecond called Slot no : "+slotNo + " bucket length : " + bucket.length );
      }
      // Hits are narrowed to int before adding; any exception, such as a zero-length bucket, is
      // caught and logged only when the error level is above 1.
      bucket[slotNo] = bucket[slotNo] +(int) count;
    }
    catch(Exception e)
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1 )
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while updateTpsPerSecond - ", e);
      }
    }
  }
  
  /**
   * With localBaseTime 10,000 ms and a current time of 13,500 ms the slot is 3; with a 60-slot
   * bucket and 100 seconds elapsed, 100 is clamped to 59.
   */
  private int calculateSlotNumber()
  {
    try
    {
      long currentTime  = System.currentTimeMillis();
      int slotNumber = (int)((currentTime - getLocalBaseTime())/1000);
      // A clock earlier than the base time gives a negative slot, which is mapped to slot 0.
      if(slotNumber < 0 )
      {
        return 0;
      }
      if(slotNumber <= bucket.length-1)
      {
        return slotNumber;
      }
      return bucket.length - 1;
    }
    catch(Exception e)
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1 )
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calculate slot number- ", e);
      }
    }
    // Reached only after an exception, so any failure puts the hits into slot 0.
    return 0;
  }
  
  /**
   * Widens the stored per-second min and max with the current bucket; for slots {0, 4, 7} the min
   * becomes 4 and the max 7, since zero slots are skipped for the minimum. The values persist
   * across calls until init resets them.
   */
  public void calculateMinMaxTps()
  {
    try
    {
      if(bucket != null && bucket.length >0)
      {
        for(int i=0;i<bucket.length; i++)
        {
          // Zero slots are skipped so seconds with no traffic do not drive the minimum to 0.
          if(minTpsForBt > bucket[i] && bucket[i]!=0 )
          {
            minTpsForBt = bucket[i];
          }
          if(maxTpsForBt < bucket[i])
          {
            maxTpsForBt = bucket[i];
          }
        }
      }
    }
    catch(Exception e)
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1 )
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calculate min max tps- ", e);
      }
    }
  }
}
