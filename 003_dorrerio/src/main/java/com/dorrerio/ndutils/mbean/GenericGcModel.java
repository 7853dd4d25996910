/*
 * Abstract holder for garbage-collection statistics: counts, times, averages, freed memory and
 * heap, young and tenured memory figures, plus raw collection counts and times taken from MBeans.
 * Every field is filled and read only through plain setters and getters, so no figure here is
 * derived from another and keeping them consistent is up to the caller. A subclass supplies
 * printResult to turn the stored values into text. The two shared helpers scale a value to a
 * per-minute rate using the interval field and format doubles to at most three decimals.
 */
package com.dorrerio.ndutils.mbean;

import java.text.DecimalFormat;

public abstract class GenericGcModel {
  /**
   * Every numeric field starts at zero, so a getter called before its setter returns 0 rather than
   * failing.
   */
  protected long numberOfYoungGc = 0;
  protected long numberOfOldGc = 0;
  protected long totalNumberOfGc = 0;
  protected long cumulativeNumberOfGc = 0;
  protected long cumulativeNumberOfOldGc = 0;
  protected long cumulativeNumberOfYoungGc = 0;
  protected double timeTakenByYoungGc = 0;
  protected double timeTakenByOldGc = 0;
  protected double timeTakenByGc = 0;
  protected double cumulativeTimeTakenByYoungGc = 0;
  protected double cumulativeTimeTakenByOldGc = 0;
  protected double cumulativeTimeTakenByGc = 0;
  protected double averageTimePerYoungGc = 0;
  protected double averageTimePerOldGc = 0;
  protected double averageTimePerGc = 0;
  protected double averageUsedTimeInPct = 0;
  protected double cumulativeUsedTimeInPct = 0;
  protected double freedMemoryByYoungGc = 0;
  protected double freedMemoryByOldGc = 0;
  protected double totalFreedMemory = 0;
  protected double cumulativeFreedMemoryByYoungGc = 0;
  protected double cumulativeFreedMemoryByOldGc = 0;
  protected double cumulativeTotalFreedMemory = 0;
  protected double cumulativeAverageFreedMemory = 0;
  protected double heapUsedMemoryPct = 0;
  protected double heapAlloctedMemory = 0;
  protected double heapUsedMemory = 0;
  protected double youngGenAllocatedMemory = 0;
  protected double youngGenUsedMemory = 0;
  protected double tenuredGenAllocatedMemory = 0;
  protected double tenuredGenUsedMemory = 0;
  /**
   * Only stored and returned here; getPerMinValue divides by interval, not by this field.
   */
  protected long cumulativeInterval = 0L;
  /**
   * Divisor for getPerMinValue, defaulting to 10000; the 60 * 1000 factor there treats it as
   * milliseconds.
   */
  protected long interval = 10000;
  /**
   * The four FromMBean fields hold raw readings set from outside; nothing in this class reads them
   * except their getters.
   */
  protected long youngCollectionCountFromMBean = 0;
  protected double youngCollectionTimeFromMBean = 0;
  protected long oldCollectionCountFromMBean = 0;
  protected double oldCollectionTimeFromMBean = 0;
  /**
   * Defaults to a single space and is only exposed through its getter and setter here.
   */
  protected String separator = " ";

  /**
   * Each subclass defines the output layout; nothing in this class fixes its format or says when
   * fields must be set before it is called.
   */
  abstract public String printResult();

  /**
   * All accessors assign or return the field directly with no checks, so negative, NaN or infinite
   * values are stored and returned unchanged.
   */
  public long getYoungCollectionCountFromMBean() {
    return youngCollectionCountFromMBean;
  }

  public void setYoungCollectionCountFromMBean(long youngCollectionCountFromMBean) {
    this.youngCollectionCountFromMBean = youngCollectionCountFromMBean;
  }

  public double getYoungCollectionTimeFromMBean() {
    return youngCollectionTimeFromMBean;
  }

  public void setYoungCollectionTimeFromMBean(double youngCollectionTimeFromMBean) {
    this.youngCollectionTimeFromMBean = youngCollectionTimeFromMBean;
  }

  public long getOldCollectionCountFromMBean() {
    return oldCollectionCountFromMBean;
  }

  public void setOldCollectionCountFromMBean(long oldCollectionCountFromMBean) {
    this.oldCollectionCountFromMBean = oldCollectionCountFromMBean;
  }

  public double getOldCollectionTimeFromMBean() {
    return oldCollectionTimeFromMBean;
  }

  public void setOldCollectionTimeFromMBean(double oldCollectionTimeFromMBean) {
    this.oldCollectionTimeFromMBean = oldCollectionTimeFromMBean;
  }

  public long getNumberOfOldGc() {
    return numberOfOldGc;
  }

  public void setNumberOfOldGc(long numberOfOldGc) {
    this.numberOfOldGc = numberOfOldGc;
  }

  public long getNumberOfYoungGc() {
    return numberOfYoungGc;
  }

  public void setNumberOfYoungGc(long numberOfYoungGc) {
    this.numberOfYoungGc = numberOfYoungGc;
  }

  public long getTotalNumberOfGc() {
    return totalNumberOfGc;
  }

  public void setTotalNumberOfGc(long totalNumberOfGc) {
    this.totalNumberOfGc = totalNumberOfGc;
  }

  public long getCumulativeNumberOfGc() {
    return cumulativeNumberOfGc;
  }

  public void setCumulativeNumberOfGc(long cumulativeNumberOfGc) {
    this.cumulativeNumberOfGc = cumulativeNumberOfGc;
  }

  public long getCumulativeNumberOfOldGc() {
    return cumulativeNumberOfOldGc;
  }

  public void setCumulativeNumberOfOldGc(long cumulativeNumberOfOldGc) {
    this.cumulativeNumberOfOldGc = cumulativeNumberOfOldGc;
  }

  public long getCumulativeNumberOfYoungGc() {
    return cumulativeNumberOfYoungGc;
  }

  public void setCumulativeNumberOfYoungGc(long cumulativeNumberOfYoungGc) {
    this.cumulativeNumberOfYoungGc = cumulativeNumberOfYoungGc;
  }

  public double getTimeTakenByYoungGc() {
    return timeTakenByYoungGc;
  }

  public void setTimeTakenByYoungGc(double timeTakenByYoungGc) {
    this.timeTakenByYoungGc = timeTakenByYoungGc;
  }

  public double getTimeTakenByOldGc() {
    return timeTakenByOldGc;
  }

  public void setTimeTakenByOldGc(double timeTakenByOldGc) {
    this.timeTakenByOldGc = timeTakenByOldGc;
  }

  public double getTimeTakenByGc() {
    return timeTakenByGc;
  }

  public void setTimeTakenByGc(double timeTakenByGc) {
    this.timeTakenByGc = timeTakenByGc;
  }

  public double getCumulativeTimeTakenByYoungGc() {
    return cumulativeTimeTakenByYoungGc;
  }

  public void setCumulativeTimeTakenByYoungGc(double cumulativeTimeTakenByYoungGc) {
    this.cumulativeTimeTakenByYoungGc = cumulativeTimeTakenByYoungGc;
  }

  public double getCumulativeTimeTakenByOldGc() {
    return cumulativeTimeTakenByOldGc;
  }

  public void setCumulativeTimeTakenByOldGc(double cumulativeTimeTakenByOldGc) {
    this.cumulativeTimeTakenByOldGc = cumulativeTimeTakenByOldGc;
  }

  public double getCumulativeTimeTakenByGc() {
    return cumulativeTimeTakenByGc;
  }

  public void setCumulativeTimeTakenByGc(double cumulativeTimeTakenByGc) {
    this.cumulativeTimeTakenByGc = cumulativeTimeTakenByGc;
  }

  public double getAverageTimePerYoungGc() {
    return averageTimePerYoungGc;
  }

  public void setAverageTimePerYoungGc(double averageTimePerYoungGc) {
    this.averageTimePerYoungGc = averageTimePerYoungGc;
  }

  public double getAverageTimePerOldGc() {
    return averageTimePerOldGc;
  }

  public void setAverageTimePerOldGc(double averageTimePerOldGc) {
    this.averageTimePerOldGc = averageTimePerOldGc;
  }

  public double getAverageTimePerGc() {
    return averageTimePerGc;
  }

  public void setAverageTimePerGc(double averageTimePerGc) {
    this.averageTimePerGc = averageTimePerGc;
  }

  public double getAverageUsedTimeInPct() {
    return averageUsedTimeInPct;
  }

  public void setAverageUsedTimeInPct(double averageUsedTimeInPct) {
    this.averageUsedTimeInPct = averageUsedTimeInPct;
  }

  public double getCumulativeUsedTimeInPct() {
    return cumulativeUsedTimeInPct;
  }

  public void setCumulativeUsedTimeInPct(double cumulativeUsedTimeInPct) {
    this.cumulativeUsedTimeInPct = cumulativeUsedTimeInPct;
  }

  public double getFreedMemoryByYoungGc() {
    return freedMemoryByYoungGc;
  }

  public void setFreedMemoryByYoungGc(double freedMemoryByYoungGc) {
    this.freedMemoryByYoungGc = freedMemoryByYoungGc;
  }

  public double getFreedMemoryByOldGc() {
    return freedMemoryByOldGc;
  }

  public void setFreedMemoryByOldGc(double freedMemoryByOldGc) {
    this.freedMemoryByOldGc = freedMemoryByOldGc;
  }

  public double getTotalFreedMemory() {
    return totalFreedMemory;
  }

  public void setTotalFreedMemory(double totalFreedMemory) {
    this.totalFreedMemory = totalFreedMemory;
  }

  public double getCumulativeFreedMemoryByYoungGc() {
    return cumulativeFreedMemoryByYoungGc;
  }

  public void setCumulativeFreedMemoryByYoungGc(double cumulativeFreedMemoryByYoungGc) {
    this.cumulativeFreedMemoryByYoungGc = cumulativeFreedMemoryByYoungGc;
  }

  public double getCumulativeFreedMemoryByOldGc() {
    return cumulativeFreedMemoryByOldGc;
  }

  public void setCumulativeFreedMemoryByOldGc(double cumulativeFreedMemoryByOldGc) {
    this.cumulativeFreedMemoryByOldGc = cumulativeFreedMemoryByOldGc;
  }

  public double getCumulativeTotalFreedMemory() {
    return cumulativeTotalFreedMemory;
  }

  public void setCumulativeTotalFreedMemory(double cumulativeTotalFreedMemory) {
    this.cumulativeTotalFreedMemory = cumulativeTotalFreedMemory;
  }

  public double getCumulativeAverageFreedMemory() {
    return cumulativeAverageFreedMemory;
  }

  public void setCumulativeAverageFreedMemory(double cumulativeAverageFreedMemory) {
    this.cumulativeAverageFreedMemory = cumulativeAverageFreedMemory;
  }

  public double getYoungGenUsedMemory() {
    return youngGenUsedMemory;
  }

  public void setYoungGenUsedMemory(double youngGenUsedMemory) {
    this.youngGenUsedMemory = youngGenUsedMemory;
  }

  public double getTenuredGenUsedMemory() {
    return tenuredGenUsedMemory;
  }

  public void setTenuredGenUsedMemory(double tenuredGenUsedMemory) {
    this.tenuredGenUsedMemory = tenuredGenUsedMemory;
  }

  public double getHeapUsedMemory() {
    return heapUsedMemory;
  }

  public void setHeapUsedMemory(double heapUsedMemory) {
    this.heapUsedMemory = heapUsedMemory;
  }

  public double getTenuredGenAllocatedMemory() {
    return tenuredGenAllocatedMemory;
  }

  public void setTenuredGenAllocatedMemory(double tenuredGenAllocatedMemory) {
    this.tenuredGenAllocatedMemory = tenuredGenAllocatedMemory;
  }

  public double getHeapAlloctedMemory() {
    return heapAlloctedMemory;
  }

  public void setHeapAlloctedMemory(double heapAlloctedMemory) {
    this.heapAlloctedMemory = heapAlloctedMemory;
  }

  public void setYoungGenAllocatedMemory(double youngGenAllocatedMemory) {
    this.youngGenAllocatedMemory = youngGenAllocatedMemory;
  }

  public double getYoungGenAllocatedMemory() {
    return youngGenAllocatedMemory;
  }

  public double getHeapUsedMemoryPct() {
    return heapUsedMemoryPct;
  }

  public void setHeapUsedMemoryPct(double heapUsedMemoryPct) {
    this.heapUsedMemoryPct = heapUsedMemoryPct;
  }

  /**
   * Despite the parameter name, only cumulativeInterval changes; interval and so getPerMinValue
   * are unaffected.
   */
  public void setCumulativeInterval(long interval) {
    this.cumulativeInterval = interval;
  }

  public long getCumulativeInterval() {
    return this.cumulativeInterval;
  }

  /**
   * Changes the divisor in getPerMinValue. Zero makes it return "0", and a negative value flips
   * the sign of every per-minute result.
   */
  public void setInterval(long interval) {
    this.interval = interval;
  }

  public long getInterval() {
    return this.interval;
  }

  public String getSeparator() {
    return separator;
  }

  public void setSeparator(String separator) {
    this.separator = separator;
  }

  /**
   * Treats value as an amount counted over one interval and scales it to one minute. With the
   * default interval of 10000, a value of 5 gives 5 * 60000 / 10000 = 30, formatted as "30".
   */
  public String getPerMinValue(double value) {
    double perMinValue = 0;
    // Guards against division by zero; with interval 0 the result is 0 and not infinity or NaN.
    if(interval != 0) {
      perMinValue = (value * 60 * 1000) / interval;
    }
    return fmtDouble(perMinValue);
  }

  // Formats with at most three decimal places, falling back to plain text on failure
  public String fmtDouble(double val) {
    try {
      // Up to three fraction digits with trailing zeros dropped, and no forced integer digit. So
      // 2.34567 gives "2.346", 30.0 gives "30" and 0.5 gives ".5". Rounding is half-even, and the
      // decimal separator comes from the default locale.
      String fmt = "###.###";
      // A new formatter is built on each call, so no DecimalFormat instance is shared between
      // threads.
      DecimalFormat frmt = new DecimalFormat(fmt);
      return (frmt.format(val));
    } catch (Exception e) {
      return val + "";
    }
  }
}
