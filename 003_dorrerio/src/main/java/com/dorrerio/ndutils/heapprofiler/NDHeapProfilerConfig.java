/*
 * Holds the settings for one heap profiling run and turns them into derived values. Callers fill
 * the raw fields through the setters, then call validate(), which rejects non-positive inputs and
 * an unknown profiler type, computes the two pass durations, the per-class stack trace cap and the
 * map size, and sorts the black and white list entries into package names and class names. The
 * sorted lists and their string forms are only filled by validate(), so their getters return empty
 * lists and null strings until it has succeeded.
 */
package com.dorrerio.ndutils.heapprofiler;

import java.util.ArrayList;
import java.util.List;

public class NDHeapProfilerConfig {
  /**
   * Name of object.
   * This is just for informative way.
   */
  private String name;
  
  /**
   * id of this object.
   */
  private int id;
  
  /**
   * Total Memory Leak Timer.
   */
  private long duration;
  
  /**
   * Interval for acquiring memory heap data.
   */
  private int frequency;
  
  /**
   * Number of top classes to instrument.
   */
  private int topNClassToInstrument;
  
  /**
   * Time period in % of duration to identify top classes.
   */
  private int durTopClassFind;
    
  /**
   * 	Number of Top StackTraces taken
   */
  private int maxStackTraceCount;
  
  /**
   * the depth of each stack trace to store
   */
  private int stackTraceDepth;
  
  /** 
   * fqcs has to be in black list
   */
  private List<String> blackListClasses;
  
  /**
   * fqcs has to be in white list
   */
  private List<String> whiteListClasses;
  
  /**
   * 	type of memory profiler, valid values are 1 to 3.
   */
  private int memoryProfilerType;
  
  /**
   * Calculation : maxStackTraceCount / topNClassToInstrument
   * 	maximun stack Trace Count per Class
   */
  private int maxStackTraceCountPerClass;

  /**
   * Set to 10000 in validate, maximum number of classes to store in a map.
   */
  private int maxMapSize;
  
  /**
   * Pass1 Duration, duration * durTopClassFind / 100
   */
  private long pass1Duration;
  
  /**
   * Pass2 Duration, duration - pass1Duration
   */
  private long pass2Duration;
  
  /**
   * Copied from frequency by validate(); not an independent setting.
   */
  private int overhead;
  
  /**
   * Set by validate() to the string form of the fully qualified class part of the black list only,
   * not the package part.
   */
  private String blackList;
  
  /**
   * Set by validate() to the string form of the whole white list, packages and classes together.
   */
  private String whiteList;
  
  /**
   * Black list entries that isFqc() rejects; starts empty and is only appended to, so each
   * validate() call adds the entries again.
   */
  private List<String> blackListPackag = new ArrayList<String>();
  
  /**
   * Black list entries that isFqc() accepts as class names; appended to in the same way as the
   * package list.
   */
  private List<String> blackListFqcs = new ArrayList<String>();
  
  private String blackListPackagString;
  
  private String blackListFqcsString;
  
  /**
   * White list counterparts of the black list package and class lists, filled by
   * seperateWhiteListPkgAndFqcs().
   */
  private List<String> whiteListPackag = new ArrayList<String>();
  
  private List<String> whiteListFqcs = new ArrayList<String>();
  
  private String whiteListPackagString;
  
  private String whiteListFqcsString;
  
  /**
   * Returns false as soon as a check fails, leaving every derived field at its previous value;
   * only a true result means the derived fields are current.
   */
  public boolean validate() {
    // reject non-positive parameters and an unknown profiler type.
    if ((duration <= 0) || (durTopClassFind <= 0) || (frequency <= 0) 
      || (topNClassToInstrument <= 0) || (maxStackTraceCount <= 0)
      || (memoryProfilerType <= 0) || (memoryProfilerType > 3))
      return false;
    
    // Integer arithmetic truncates: duration 600 with durTopClassFind 20 gives pass1 120 and pass2
    // 480, while duration 25 with 10 gives pass1 2. durTopClassFind is only checked to be
    // positive, so 150 on 600 gives pass1 900 and pass2 -300.
    pass1Duration = (duration * durTopClassFind) / 100;
    pass2Duration = duration - pass1Duration;
    overhead = frequency;
    maxMapSize = 10000;
    // Integer division, e.g. 50 traces over 8 classes gives 6 per class; a topN larger than the
    // trace count gives 0. The earlier check keeps topNClassToInstrument above zero, so this
    // cannot divide by zero.
    maxStackTraceCountPerClass = maxStackTraceCount/topNClassToInstrument;
    
    // Both lists must have been set before validate(), since size() is called on them; an empty
    // list simply skips the split.
    if (blackListClasses.size() != 0)
      seperateBlackListPkgAndFqcs(blackListClasses);
    if (whiteListClasses.size() != 0)
      seperateWhiteListPkgAndFqcs(whiteListClasses);
    // now convert into String.
    blackListPackagString = blackListPackag.toString();
    // Each string is List.toString(), e.g. "[java.util, com.x]", or "[]" when the list is empty.
    blackListFqcsString = blackListFqcs.toString();
    whiteListPackagString = whiteListPackag.toString();
    whiteListFqcsString = whiteListFqcs.toString();
    
    // These two are built differently: blackList holds only class names, whiteList holds every
    // white list entry unsplit.
    blackList = blackListFqcs.toString();
    whiteList = whiteListClasses.toString();
    return true;
  }
  
  public long getPass1Duration() {
    return pass1Duration;
  }

  public void setPass1Duration(long pass1Duration) {
    this.pass1Duration = pass1Duration;
  }

  public long getPass2Duration() {
    return pass2Duration;
  }

  public void setPass2Duration(long pass2Duration) {
    this.pass2Duration = pass2Duration;
  }

  public int getOverhead() {
    return overhead;
  }

  public void setOverhead(int overhead) {
    this.overhead = overhead;
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public int getFrequency() {
    return frequency;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public int getTopNClassToInstrument() {
    return topNClassToInstrument;
  }

  public void setTopNClassToInstrument(int topNClassToInstrument) {
    this.topNClassToInstrument = topNClassToInstrument;
  }

  public int getDurTopClassFind() {
    return durTopClassFind;
  }

  public void setDurTopClassFind(int durTopClassFind) {
    this.durTopClassFind = durTopClassFind;
  }

  public int getMaxStackTraceCount() {
    return maxStackTraceCount;
  }

  public void setMaxStackTraceCount(int maxStackTraceCount) {
    this.maxStackTraceCount = maxStackTraceCount;
  }
  
  public int getMaxStackTraceCountPerClass() {
    return maxStackTraceCountPerClass;
  }

  public void setMaxStackTraceCountPerClass(int maxStackTraceCountPerClass) {
    this.maxStackTraceCountPerClass = maxStackTraceCountPerClass;
  }

  public int getStackTraceDepth() {
    return stackTraceDepth;
  }

  public void setStackTraceDepth(int stackTraceDepth) {
    this.stackTraceDepth = stackTraceDepth;
  }
  
  public int getMaxMapSize() {
    return maxMapSize;
  }

  public void setMaxMapSize(int maxMapSize) {
    this.maxMapSize = maxMapSize;
  }
  
  public List<String> getBlackListClasses() {
    return blackListClasses;
  }

  /**
   * The list is kept by reference, and validate() reads it as it stands at that moment.
   */
  public void setBlackListClasses(List<String> blackListClasses) {
    this.blackListClasses = blackListClasses;
  }

  public List<String> getWhiteListClasses() {
    return whiteListClasses;
  }

  public void setWhiteListClasses(List<String> whiteListClasses) {
    this.whiteListClasses = whiteListClasses;
  }
  
  @Override
  public String toString() {
    return "NDHeapProfilerConfig [name=" + name + ", id=" + id + ", duration=" + duration + ", frequency=" + frequency
        + ", topNClassToInstrument=" + topNClassToInstrument + ", durTopClassFind=" + durTopClassFind + ", maxStackTraceCount="
        + maxStackTraceCount + ", stackTraceDepth=" + stackTraceDepth + ", blackListClasses=" + blackListClasses
        + ", whiteListClasses=" + whiteListClasses + ", maxStackTraceCountPerClass=" + maxStackTraceCountPerClass
        + ", maxMapSize=" + maxMapSize + ", pass1Duration=" + pass1Duration + ", pass2Duration=" + pass2Duration
        + ", overhead=" + overhead + ", memoryProfilerType=" + memoryProfilerType + "]";
  }

  public String getBlackList() {
    return blackList;
  }

  public void setBlackList(String blackList) {
    this.blackList = blackList;
  }

  public String getWhiteList() {
    return whiteList;
  }

  public void setWhiteList(String whiteList) {
    this.whiteList = whiteList;
  }

  public int getMemoryProfilerType() {
    return memoryProfilerType;
  }

  public void setMemoryProfilerType(int memoryProfilerType) {
    this.memoryProfilerType = memoryProfilerType;
  }

  public List<String> getBlackListPackag() {
    return blackListPackag;
  }

  public void setBlackListPackag(List<String> blackListPackag) {
    this.blackListPackag = blackListPackag;
  }

  public List<String> getBlackListFqcs() {
    return blackListFqcs;
  }

  public void setBlackListFqcs(List<String> blackListFqcs) {
    this.blackListFqcs = blackListFqcs;
  }

  public String getBlackListPackagString() {
    return blackListPackagString;
  }

  public void setBlackListPackagString(String blackListPackagString) {
    this.blackListPackagString = blackListPackagString;
  }

  public String getBlackListFqcsString() {
    return blackListFqcsString;
  }

  public void setBlackListFqcsString(String blackListFqcsString) {
    this.blackListFqcsString = blackListFqcsString;
  }

  public List<String> getWhiteListPackag() {
    return whiteListPackag;
  }

  public void setWhiteListPackag(List<String> whiteListPackag) {
    this.whiteListPackag = whiteListPackag;
  }

  public List<String> getWhiteListFqcs() {
    return whiteListFqcs;
  }

  public void setWhiteListFqcs(List<String> whiteListFqcs) {
    this.whiteListFqcs = whiteListFqcs;
  }

  public String getWhiteListPackagString() {
    return whiteListPackagString;
  }

  public void setWhiteListPackagString(String whiteListPackagString) {
    this.whiteListPackagString = whiteListPackagString;
  }

  public String getWhiteListFqcsString() {
    return whiteListFqcsString;
  }

  public void setWhiteListFqcsString(String whiteListFqcsString) {
    this.whiteListFqcsString = whiteListFqcsString;
  }

  /**
   * Each entry lands in exactly one of the two lists, in input order; duplicates are kept as
   * given.
   */
  void seperateBlackListPkgAndFqcs(List<String> blackList)
  {
    for(String s : blackList)
    {
      if (isFqc(s))
        blackListFqcs.add(s);
      else
        blackListPackag.add(s);
    }
  }
  
  /**
   * Same split as the black list version, writing into the white list fields.
   */
  void seperateWhiteListPkgAndFqcs(List<String> whiteList)
  {
    for(String s : whiteList)
    {
      if (isFqc(s))
        whiteListFqcs.add(s);
      else
        whiteListPackag.add(s);
    }
  }
  
  // a name whose last segment does not start with a lower case letter is taken as a class
  boolean isFqc(String s)
  {
    // Splits on a literal dot, so "java.util.HashMap" gives a last segment "HashMap" and counts as
    // a class, while "java.util" ends in "util" and counts as a package. A trailing dot is dropped
    // by split, so "java.util." is also a package.
    String arr[] = s.split("[.]");
    // Only a string made of dots alone, such as ".", yields no segments and is taken as a package.
    if (arr.length == 0)
      return false;
    
    // An empty entry yields one empty segment, and charAt(0) on it throws
    // StringIndexOutOfBoundsException.
    char chr = arr[arr.length-1].charAt(0);
    // Anything other than a lower case letter counts as a class start, so a last segment beginning
    // with a digit, '_' or '$' is treated as a class name.
    if (Character.isLowerCase(chr))
      return false;
    
    return true;
  }
}
