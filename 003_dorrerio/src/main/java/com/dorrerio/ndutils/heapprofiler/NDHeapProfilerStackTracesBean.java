package com.dorrerio.ndutils.heapprofiler;

import java.util.HashMap;
import java.util.Map;

/**
 * Size and count figures for one stack trace key; the graph is optional and exists only when slots
 * were asked for.
 */
public class NDHeapProfilerStackTracesBean 
{
  /**
   * memoryprofiler type.
   */
  private int type;    
  /**
   * size of stack trace.
   */
  private long size;
  /**
   * no of objects of same stack trace.
   */
  private long count;
  /**
   * total size of one stack trace.
   */
  private long totalSize;
  
  /**
   * It contain hashcodes and stack traces count based on that
   * hashcode.
   */
  private Map<Integer, Integer> hashCodeStackTraceCount;
  
  private Graph graph;
  
  /**
   * A pass2Slots of zero leaves the graph null, so callers must check getGraph before use; a
   * negative value throws from the Graph constructor.
   */
  public NDHeapProfilerStackTracesBean(int pass2Slots)
  {
    hashCodeStackTraceCount = new HashMap<Integer, Integer>();
    if (pass2Slots != 0)
      setGraph(new Graph(pass2Slots));
  }
  
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }
  
  /**
   * This method will set count in increamentby 1 and set totalSize by size * count.
   */
  public void increaseCountAndTotalSiz()
  {
    long cnt = getCount();
    ++cnt;
    setCount(cnt);
    setTotalSize(getCount() * getSize());
  }

  /**
   * This method will set count in increamentby 1 and set totalSize by totalSize + size which is passed.
   * 
   * @param size : New size which needs to add with existing total size.
   */
  public void increaseCountAndTotalSize(long size)
  {
    long cnt = getCount();
    ++cnt;
    setCount(cnt);
    setTotalSize(getTotalSize() + size);
  }
  
  public long getTotalSize() {
    return totalSize;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  public Map<Integer, Integer> getHashCodeStackTraceCount() {
    return hashCodeStackTraceCount;
  }

  public void setHashCodeStackTraceCount(Map<Integer, Integer> hashCodeStackTraceCount) {
    this.hashCodeStackTraceCount = hashCodeStackTraceCount;
  }

  @Override
  public String toString() {
    return "NDHeapProfilerStackTracesBean [size=" + size + ", count=" + count + ", totalSize=" + totalSize
        + ", hashCodeStackTraceCount=" + hashCodeStackTraceCount + ", graph=" + graph + "]";
  }

  public Graph getGraph() {
    return graph;
  }

  public void setGraph(Graph graph) {
    this.graph = graph;
  }
}
