/*
 * Holds garbage-collection figures for a HotSpot-style JVM: used, allocated and used-percentage
 * values for eden, survivor, perm gen and metaspace, on top of the counters, times, freed-memory
 * and heap figures inherited from GenericGcModel. Callers fill the fields through the setters and
 * the inherited state, then call printResult to get one separator-delimited line. The jvmType
 * given to the constructor sets that line's layout. With "SunHotSpot8", the metaspace triple sits
 * in the slot where any other value puts the perm-gen triple, so both layouts have the same 42
 * columns. toString gives a labelled dump of the same state.
 */
package com.dorrerio.ndutils.mbean;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

/**
 * Adds space-level memory fields to the inherited GC state. No field here is derived from another
 * inside this class, so whoever sets a space's used, allocated and percentage values must keep
 * them consistent.
 */
public class SunGcModel extends GenericGcModel{
	 
  
   /**
    * Used amounts per space. toString shows the eden and survivor used amounts, but printResult
    * emits only their allocated size and percentage, while perm gen and metaspace get all three
    * values.
    */
   private double edenSpaceUsedMemory = 0.0d;
   private double survivorUsedMemory = 0.0d;
   private double permGenUsedMemory = 0.0d;
   private double metaspaceUsedMemory = 0.0d;
   
   /**
    * Allocated sizes per space, printed next to the matching used or percentage values in
    * printResult.
    */
   private double edenSpaceAllocatedMemory = 0.0d;
   private double survivorAllocatedMemory = 0.0d;
   private double permGenAllocatedMemory = 0.0d;
   private double metaspaceAllocatedMemory = 0.0d;
   
   /**
    * Percentages are stored exactly as set. Nothing here checks that they fall within 0 to 100 or
    * recomputes them from the used and allocated values.
    */
   private double permGenUsedMemoryPct = 0.0d;
   private double survivorUsedMemoryPct = 0.0d;
   private double edenSpaceUsedMemoryPct = 0.0d;
   private double youngGenUsedMemoryPct = 0.0d;
   /**
    * Protected rather than private, unlike the other percentages, so subclasses and classes in
    * this package can assign it without the setter.
    */
   protected double tenuredGenUsedMemoryPct = 0.0d;
   private double metaspaceUsedMemoryPct = 0.0d;
   
   /**
    * Layout selector read on every printResult call. It is compared case-insensitively with
    * "SunHotSpot8" and must be non-null, since equalsIgnoreCase is called on it.
    */
   private String jvmType;

    /**
     * The JVM type cannot be changed after construction because there is no setter, so switching
     * layouts takes a new instance.
     */
    public SunGcModel(String jvmType)
    {
      this.jvmType = jvmType;
    }
    
   /**
    * Setters and getters in this block store and return the raw double with no validation or unit
    * conversion, so printResult prints whatever the caller last set.
    */
   public double getEdenSpaceAllocatedMemory() {
     return edenSpaceAllocatedMemory;
   }

   public void setEdenSpaceAllocatedMemory(double edenSpaceAllocatedMemory) {
     this.edenSpaceAllocatedMemory = edenSpaceAllocatedMemory;
   }

   public double getSurvivorAllocatedMemory() {
     return survivorAllocatedMemory;
   }

   public void setSurvivorAllocatedMemory(double survivorAllocatedMemory) {
     this.survivorAllocatedMemory = survivorAllocatedMemory;
   }

   public double getPermGenAllocatedMemory() {
     return permGenAllocatedMemory;
   }

   public void setPermGenAllocatedMemory(double permGenAllocatedMemory) {
     this.permGenAllocatedMemory = permGenAllocatedMemory;
   }

  /**
   * A percentage set here is printed through fmtDouble as is. A caller passing a fraction such as
   * 0.42 instead of 42 gets 0.42 in the output.
   */
  public double getPermGenUsedMemoryPct() {
    return permGenUsedMemoryPct;
  }

  public void setPermGenUsedMemoryPct(double permGenUsedMemoryPct) {
    this.permGenUsedMemoryPct = permGenUsedMemoryPct;
  }

  public double getSurvivorUsedMemoryPct() {
    return survivorUsedMemoryPct;
  }

  public void setSurvivorUsedMemoryPct(double survivorUsedMemoryPct) {
    this.survivorUsedMemoryPct = survivorUsedMemoryPct;
  }

  public double getEdenSpaceUsedMemoryPct() {
    return edenSpaceUsedMemoryPct;
  }

  public void setEdenSpaceUsedMemoryPct(double edenSpaceUsedMemoryPct) {
    this.edenSpaceUsedMemoryPct = edenSpaceUsedMemoryPct;
  }

  public double getTenuredGenUsedMemoryPct() {
    return tenuredGenUsedMemoryPct;
  }

  public void setTenuredGenUsedMemoryPct(double tenuredGenUsedMemoryPct) {
    this.tenuredGenUsedMemoryPct = tenuredGenUsedMemoryPct;
  }

  public double getYoungGenUsedMemoryPct() {
    return youngGenUsedMemoryPct;
  }

  public void setYoungGenUsedMemoryPct(double youngGenUsedMemoryPct) {
    this.youngGenUsedMemoryPct = youngGenUsedMemoryPct;
  }

  public double getEdenSpaceUsedMemory() {
    return edenSpaceUsedMemory;
  }

  public void setEdenSpaceUsedMemory(double edenSpaceUsedMemory) {
    this.edenSpaceUsedMemory = edenSpaceUsedMemory;
  }

  public double getSurvivorUsedMemory() {
    return survivorUsedMemory;
  }

  public void setSurvivorUsedMemory(double survivorUsedMemory) {
    this.survivorUsedMemory = survivorUsedMemory;
  }

  public double getPermGenUsedMemory() {
    return permGenUsedMemory;
  }

  public void setPermGenUsedMemory(double permGenUsedMemory) {
    this.permGenUsedMemory = permGenUsedMemory;
  }

  public double getMetaspaceUsedMemory() {
    return metaspaceUsedMemory;
  }

  public void setMetaspaceUsedMemory(double metaspaceUsedMemory) {
    this.metaspaceUsedMemory = metaspaceUsedMemory;
  }

  public double getMetaspaceAllocatedMemory() {
    return metaspaceAllocatedMemory;
  }

  public void setMetaspaceAllocatedMemory(double metaspaceAllocatedMemory) {
    this.metaspaceAllocatedMemory = metaspaceAllocatedMemory;
  }
  
  public double getMetaspaceUsedMemoryPct() {
    return metaspaceUsedMemoryPct;
  }

  public void setMetaspaceUsedMemoryPct(double metaspaceUsedMemoryPct) {
    this.metaspaceUsedMemoryPct = metaspaceUsedMemoryPct;
  }
  /**
   * Prints both the perm-gen and the metaspace values whatever jvmType is. The second half repeats
   * several survivor, tenured, perm-gen and heap entries, so a reader matching by label will meet
   * duplicates.
   */
  @Override
  public String toString(){
    return "numberOfYoungGc = " + numberOfYoungGc + ", numberofOldGc = " + numberOfOldGc + ", numberOfGC = " + totalNumberOfGc + ", cumulativeNumberOfYoungGc = " + cumulativeNumberOfYoungGc + ", cumulativeNumberOfOldGc = " + cumulativeNumberOfOldGc + ", cumulativeNumberOfGc = " + cumulativeNumberOfGc + ", timeTakenByYoungGc = " + timeTakenByYoungGc + ", timeTakenByOldGc = " + timeTakenByOldGc + ", timeTakenByGc = " + timeTakenByGc + ", cumulativeTimeTakenByYoungGc = " + cumulativeTimeTakenByYoungGc + ", averageTimePerYoungGc = " + averageTimePerYoungGc + ", averageTimePerOldGc = " + averageTimePerOldGc + ",averageTimePerGc = " + averageTimePerGc + ", averageUsedTimeInPct =" + averageUsedTimeInPct + ", cumulativeUsedTimeInPct = " + cumulativeUsedTimeInPct + ", cumulativeTimeTakenByOldGc = " + cumulativeTimeTakenByOldGc + ", cumulativeTimeTakenByGc = " + cumulativeTimeTakenByGc + ", freedMemoryByYoungGc = " + freedMemoryByYoungGc + ", freedMemoryByOldGc =" + freedMemoryByOldGc + ", totalFreedMemory = " + totalFreedMemory + ", cumulativeFreedMemoryByYoungGc = " + cumulativeFreedMemoryByYoungGc + ", cumulativeFreedMemoryByOldGc =" + cumulativeFreedMemoryByOldGc + ", cumulativeTotalFreedMemory = " + cumulativeTotalFreedMemory + ", cumulativeAverageFreedMemory = " + cumulativeAverageFreedMemory + ", youngGenUsedMemory = " + youngGenUsedMemory + ", edenSpaceUsedMemory = " + edenSpaceUsedMemory + ", survivorUsedMemory = " + survivorUsedMemory + ", permGenUsedMemory =" + permGenUsedMemory + ", tenuredGenUsedMemory = " + tenuredGenUsedMemory + ",heapUsedMemory = " + heapUsedMemory + ",edenSpaceAllocatedMemory =" + edenSpaceAllocatedMemory + ", survivorAllocatedMemory = " + survivorAllocatedMemory + ",tenuredGenAllocatedMemory = " +   tenuredGenAllocatedMemory + ", permGenAllocatedMemory = " + permGenAllocatedMemory + ",heapAlloctedMemory = " + heapAlloctedMemory + ",youngGenAllocatedMemory =" + youngGenAllocatedMemory + ", heapUsedMemoryPct = " + heapUsedMemoryPct + ",permGenUsedMemoryPct = " + permGenUsedMemoryPct + ", tenuredGenUsedMemoryPct = " + tenuredGenUsedMemoryPct + ", survivorUsedMemoryPct = " + survivorUsedMemoryPct + ", edenSpaceUsedMemoryPct = " + edenSpaceUsedMemoryPct + ", youngGenUsedMemoryPct = " + youngGenUsedMemoryPct +
    ", survivorAllocatedMemory = " + survivorAllocatedMemory + ", survivorUsedMemoryPct = " + survivorUsedMemoryPct +
    ", tenuredGenAllocatedMemory = " + tenuredGenAllocatedMemory + ", tenuredGenUsedMemory = " + tenuredGenUsedMemory + ", permGenAllocatedMemory = " + permGenAllocatedMemory + ", permGenUsedMemory = " + permGenUsedMemory + ", permGenUsedMemoryPct = " + permGenUsedMemoryPct + ", heapAlloctedMemory = " + heapAlloctedMemory + ", heapUsedMemory = " + heapUsedMemory + ", heapUsedMemoryPct = " + heapUsedMemoryPct
            + ", metaspaceUsedMemory = " + metaspaceUsedMemory + ", metaspaceAllocatedMemory = " + metaspaceAllocatedMemory + ", metaspaceUsedMemoryPct = " + metaspaceUsedMemoryPct;
  }

  /**
   * Builds one output line whose column order depends on jvmType. Both branches share the first 36
   * columns and the last 3 and differ only in columns 37 to 39.
   */
  @Override
  public String printResult(){
    
    // Only this exact text, in any letter case, picks the metaspace layout. Any other non-null
    // value, such as "SunHotSpot7" or an empty string, falls to the perm-gen branch.
    if (jvmType.equalsIgnoreCase("SunHotSpot8")) 
    {
      // Tracing happens only when the monitor's trace level is above 3, so ordinary runs build the
      // line without logging.
      if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Getting values for Java 8 ");

      // The columns in order: 1 to 3 are per-minute young, old and total GC counts, 4 to 6 the
      // cumulative counts, 7 to 9 per-minute times, and 10 to 12 cumulative times. Columns 13 to
      // 24 are three groups of four, each an average written three times followed by the raw
      // count, so 16, 20 and 24 hold counts that bypass getPerMinValue. Columns 25 and 26 are
      // used-time percentages, 27 to 29 young gen, 30 and 31 eden, 32 and 33 survivor, 34 to 36
      // tenured, 37 to 39 metaspace and 40 to 42 heap. The trailing '\n' is a char appended to a
      // String, so it adds a newline rather than its numeric code.
      return getPerMinValue(numberOfYoungGc) + separator +
                       getPerMinValue(numberOfOldGc) + separator +
                       getPerMinValue(totalNumberOfGc) + separator + 
                       cumulativeNumberOfYoungGc + separator +
                       cumulativeNumberOfOldGc + separator + 
                       cumulativeNumberOfGc+ separator + 
                       getPerMinValue(timeTakenByYoungGc) + separator +
                       getPerMinValue(timeTakenByOldGc) + separator +
                       getPerMinValue(timeTakenByGc) + separator +
                       fmtDouble(cumulativeTimeTakenByYoungGc) + separator +
                       fmtDouble(cumulativeTimeTakenByOldGc) + separator +
                       fmtDouble(cumulativeTimeTakenByGc) + separator +
                       //Average Time Per Young GC
                       fmtDouble(averageTimePerYoungGc) + separator +
                       fmtDouble(averageTimePerYoungGc) + separator +
                       fmtDouble(averageTimePerYoungGc) + separator +
                       numberOfYoungGc + separator +
                       
                       //Average Time Per Old GC
                       fmtDouble(averageTimePerOldGc) + separator +
                       fmtDouble(averageTimePerOldGc) + separator +
                       fmtDouble(averageTimePerOldGc) + separator +
                       numberOfOldGc + separator +
                       
                       //Average Time Per GC
                       fmtDouble(averageTimePerGc) + separator +
                       fmtDouble(averageTimePerGc) + separator +
                       fmtDouble(averageTimePerGc) + separator +
                       totalNumberOfGc + separator +
                       
                       fmtDouble(averageUsedTimeInPct) + separator +
                       fmtDouble(cumulativeUsedTimeInPct) + separator +
                       
                       fmtDouble(youngGenAllocatedMemory) + separator +
                       fmtDouble(youngGenUsedMemory) + separator +
                       fmtDouble(youngGenUsedMemoryPct) + separator +
                       
                       fmtDouble(edenSpaceAllocatedMemory) + separator +
                       fmtDouble(edenSpaceUsedMemoryPct) + separator +
                       
                       fmtDouble(survivorAllocatedMemory) + separator + 
                       fmtDouble(survivorUsedMemoryPct) + separator +
                       
                       fmtDouble(tenuredGenAllocatedMemory) + separator +
                       fmtDouble(tenuredGenUsedMemory) + separator +
                       fmtDouble(tenuredGenUsedMemoryPct) + separator +
                       
                       fmtDouble(metaspaceAllocatedMemory) + separator +
                       fmtDouble(metaspaceUsedMemory) + separator +
                       fmtDouble(metaspaceUsedMemoryPct) + separator +
                       
                       fmtDouble(heapAlloctedMemory) + separator + 
                       fmtDouble(heapUsedMemory) +  separator +
                       fmtDouble(heapUsedMemoryPct) + 
                       '\n';
     
       }
    else{
      
      // Same trace rule as the first branch. The message text is all that marks which layout was
      // chosen in the log.
      if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Getting values for Java 7");

    // Column for column the same as the first branch except 37 to 39, which carry perm-gen
    // allocated, used and percentage instead of metaspace. A consumer therefore needs to know
    // jvmType to read those three columns; the column count alone cannot tell the layouts apart.
    // Metaspace values set on this object are not printed in this layout, and perm-gen values are
    // not printed in the other.
    return getPerMinValue(numberOfYoungGc) + separator +
                     getPerMinValue(numberOfOldGc) + separator + 
                     getPerMinValue(totalNumberOfGc) + separator + 
                     cumulativeNumberOfYoungGc + separator +
                     cumulativeNumberOfOldGc + separator + 
                     cumulativeNumberOfGc+ separator + 
                     getPerMinValue(timeTakenByYoungGc) + separator +
                     getPerMinValue(timeTakenByOldGc) + separator +
                     getPerMinValue(timeTakenByGc) + separator +
                     fmtDouble(cumulativeTimeTakenByYoungGc) + separator +
                     fmtDouble(cumulativeTimeTakenByOldGc) + separator +
                     fmtDouble(cumulativeTimeTakenByGc) + separator +
                     
                     //Average Time Per Young GC
                     fmtDouble(averageTimePerYoungGc) + separator +
                     fmtDouble(averageTimePerYoungGc) + separator +
                     fmtDouble(averageTimePerYoungGc) + separator +
                     numberOfYoungGc + separator +
                     
                     //Average Time Per Old GC
                     fmtDouble(averageTimePerOldGc) + separator +
                     fmtDouble(averageTimePerOldGc) + separator +
                     fmtDouble(averageTimePerOldGc) + separator +
                     numberOfOldGc + separator +
       
                     //Average Time Per GC
                     fmtDouble(averageTimePerGc) + separator +
                     fmtDouble(averageTimePerGc) + separator +
                     fmtDouble(averageTimePerGc) + separator +
                     totalNumberOfGc + separator +
  
                     fmtDouble(averageUsedTimeInPct) + separator +
                     fmtDouble(cumulativeUsedTimeInPct) + separator +
                     
                      fmtDouble(youngGenAllocatedMemory) + separator +
                      fmtDouble(youngGenUsedMemory) + separator + 
                      fmtDouble(youngGenUsedMemoryPct) + separator + 
                      fmtDouble(edenSpaceAllocatedMemory) + separator +
                      fmtDouble(edenSpaceUsedMemoryPct) + separator +
                      
                      fmtDouble(survivorAllocatedMemory) + separator + 
                      fmtDouble(survivorUsedMemoryPct) + separator +
                      
                      fmtDouble(tenuredGenAllocatedMemory) + separator +
                      fmtDouble(tenuredGenUsedMemory) + separator +
                      fmtDouble(tenuredGenUsedMemoryPct) + separator +
                     
                      fmtDouble(permGenAllocatedMemory) + separator +
                      fmtDouble(permGenUsedMemory) + separator +
                      fmtDouble(permGenUsedMemoryPct) + separator +
                      fmtDouble(heapAlloctedMemory) + separator + 
                      fmtDouble(heapUsedMemory) +  separator +
                      fmtDouble(heapUsedMemoryPct) + 
                      '\n';
    }
   }
  

}
