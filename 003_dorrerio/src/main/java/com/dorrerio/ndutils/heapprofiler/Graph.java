package com.dorrerio.ndutils.heapprofiler;

import java.util.Arrays;

/**
 * Holds two parallel per-slot arrays, size and count, that are always created with the same length
 * so one index addresses both.
 */
public class Graph 
{
  /**
   * It store the size based on at particular time on basis of slots.
   */
  private long size[];

  /**
   * It store the count based on at particular time on basis of slots.
   */
  private long count[];

  public long[] getSize() {
    return size;
  }

  public void setSize(long[] size) {
    this.size = size;
  }

  public long[] getCount() {
    return count;
  }

  public void setCount(long[] count) {
    this.count = count;
  }
  
  /**
   * A negative totalSlots throws NegativeArraySizeException; zero gives empty arrays on which
   * every indexed access throws.
   */
  public Graph(int totalSlots)
  {
    size = new long[totalSlots];
    count = new long[totalSlots];
  }

  public long getSizeAt(int index)
  {
    return size[index];
  }
  
  public long getCountAt(int index)
  {
    return count[index];
  }
  
  /**
   * This method increase count and size in this object.
   * 
   * @param index
   * @param size
   */
  public void increaseCountAndSize(int index, long  size)
  {
    // Count goes up by one and size by the passed amount, so after two calls with 100 and 40 at
    // index 2 the slot holds count 2 and size 140.
    setCountAt(index, getCountAt(index) + 1);
    setSizeAt(index, getSizeAt(index) + size);
  }
  
  public void setSizeAt(int index, long size)
  {
    this.size[index] = size;
  }
  
  public void setCountAt(int index, long count)
  {
    this.count[index] = count;
  }
  
  /**
   * Always returns slot 0 whatever time is passed, so every caller that maps a time through it
   * lands in the first slot.
   */
  public int  getSlot(long currentTime)
  {
    return 0;
  }
  
  @Override
  public String toString() {
    return "Graph [size=" + Arrays.toString(size) + ", count=" + Arrays.toString(count) + "]";
  }
}
