package com.dorrerio.ndutils.heapprofiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Result of one heap profiler run, matched to its request by id; the collections are built empty
 * in the constructor so callers can add to them without null checks.
 */
public class NDHeapProfilerResponse 
{
  /**
   * id of request object.
   */
  private int id;
  
  /**
   * It is name of heap profiler.
   */
  private String name;

  /**
   * It contains duration of heap profiler.
   */
  private long duration;
  
  /**
   * Carries the same type value as the request, where validate accepts only 1 to 3.
   */
  private int memoryProfilerType;

  /**
   * It stores start time.
   */
  private long startTime;
  
  /**
   * It store max heap size.
   */
  private long heapMaxSize;
  
  /**
   * It stores used heap size before duration.
   */
  private long usedHeapBefore;
  
  /**
   * It stores used heap size after duration.
   */
  private long usedHeapAfter;
            
  /**
   * It stores free heap before duration.
   */
  private long freeHeapBefore;
      
  /**
   * It stores free heap after duration.
   */
  private long freeHeapAfter;
  
  /**
   * It is status a string.
   */
  private String status;
  
  /**
   * It store top N classes in it.
   */
  private Map<String, NDHeapProfilerSizeCountBean> topNClasses;
  
  /**
   * It also store topN classes but this is used for send memory leak list
   * in response. It contains fqcs list.
   */
  private ArrayList<String> memoryLeakTopNClasses;
  
  /**
   * it contains Stack traces hash codes for which stack traces has been send in response.
   */
  private Set<Integer> stackTraceHash;
  
  /**
   * it contains stack traces based on FQCS(key).
   */
  private Map<String, NDHeapProfilerStackTracesBean> stackTraceSizeCountMap;
  
  /**
   * The setters below replace these collections outright, so a caller holding an old reference
   * will not see later changes.
   */
  public NDHeapProfilerResponse() 
  {
    topNClasses = new HashMap<String, NDHeapProfilerSizeCountBean>();
    memoryLeakTopNClasses = new ArrayList<String>();
    // Hash codes can collide, so two different stack traces with the same hash are treated as one
    // already sent.
    stackTraceHash = new HashSet<Integer>();
    stackTraceSizeCountMap = new HashMap<String,  NDHeapProfilerStackTracesBean>();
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

  public int getMemoryProfilerType() {
    return memoryProfilerType;
  }

  public void setMemoryProfilerType(int memoryProfilerType) {
    this.memoryProfilerType = memoryProfilerType;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getHeapMaxSize() {
    return heapMaxSize;
  }

  public void setHeapMaxSize(long heapMaxSize) {
    this.heapMaxSize = heapMaxSize;
  }

  public long getUsedHeapBefore() {
    return usedHeapBefore;
  }

  public void setUsedHeapBefore(long usedHeapBefore) {
    this.usedHeapBefore = usedHeapBefore;
  }

  public long getUsedHeapAfter() {
    return usedHeapAfter;
  }

  public void setUsedHeapAfter(long usedHeapAfter) {
    this.usedHeapAfter = usedHeapAfter;
  }

  public long getFreeHeapBefore() {
    return freeHeapBefore;
  }

  public void setFreeHeapBefore(long freeHeapBefore) {
    this.freeHeapBefore = freeHeapBefore;
  }

  public long getFreeHeapAfter() {
    return freeHeapAfter;
  }

  public void setFreeHeapAfter(long freeHeapAfter) {
    this.freeHeapAfter = freeHeapAfter;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Returns the live map rather than a copy, so changes by the caller show in the response.
   */
  public Map<String, NDHeapProfilerSizeCountBean> getTopNClasses() {
    return topNClasses;
  }

  public void setTopNClasses(Map<String, NDHeapProfilerSizeCountBean> topNClasses) {
    this.topNClasses = topNClasses;
  }

  public  ArrayList<String> getMemoryLeakTopNClasses() {
    return memoryLeakTopNClasses;
  }

  public void setMemoryLeakTopNClasses(ArrayList<String> memoryLeakTopNClasses) {
    this.memoryLeakTopNClasses = memoryLeakTopNClasses;
  }

  public Map<String, NDHeapProfilerStackTracesBean> getStackTraceSizeCountMap() {
    return stackTraceSizeCountMap;
  }

  public void setStackTraceSizeCountMap(Map<String, NDHeapProfilerStackTracesBean> stackTraceSizeCountMap) {
    this.stackTraceSizeCountMap = stackTraceSizeCountMap;
  }

  public Set<Integer> getStackTraceHash() {
    return stackTraceHash;
  }

  public void setStackTraceHash(Set<Integer> stackTraceHash) {
    this.stackTraceHash = stackTraceHash;
  }
}
