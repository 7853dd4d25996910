package com.dorrerio.ndutils.heapprofiler;

/**
 * Allocation figures for one class during a heap profiler session: object count, size of the
 * first object, total size and, when slots were asked for, the per-slot graph.
 */
public class NDHeapProfilerSizeCountBean 
{
  /**
   * size of first object of the class.
   */
  private long size;
  /**
   * no of objects created of the class.
   */
  private long count;
  /**
   * total size of all objects of the class.
   */
  private long totalSize;

  private Graph graph;

  /**
   * A pass1Slots of zero leaves the graph null, so callers must check getGraph before use.
   */
  public NDHeapProfilerSizeCountBean(int pass1Slots)
  {
    if (pass1Slots != 0)
      setGraph(new Graph(pass1Slots));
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

  public long getTotalSize() {
    return totalSize;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  /**
   * This method will set count in increamentby 1 and set totalSize by totalSize + size which is passed.
   * 
   * @param size : New size which needs to add with existing total size.
   */
  public void increaseCountAndTotalSize(long size)
  {
    setCount(getCount() + 1);
    setTotalSize(getTotalSize() + size);
  }

  public Graph getGraph() {
    return graph;
  }

  public void setGraph(Graph graph) {
    this.graph = graph;
  }

  @Override
  public String toString() {
    return "NDHeapProfilerSizeCountBean [size=" + size + ", count=" + count + ", totalSize=" + totalSize + ", graph=" + graph + "]";
  }
}
