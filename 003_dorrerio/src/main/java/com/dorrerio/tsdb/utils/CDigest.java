package com.dorrerio.tsdb.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Counting digest: a log-linear histogram of values. Values below subBucketCount have a bucket of
 * their own; above that, each power of two [2^e, 2^(e+1)) is cut into subBucketCount buckets of
 * equal width, so a bucket is never wider than 1/subBucketCount of the values it holds. Values
 * are truncated to whole numbers and kept within [0, 2^bitCount - 1]; the least and greatest value
 * seen are kept exactly. With bitCount 32 and subBucketCount 32 there are 896 buckets, with
 * bitCount 64 there are 1920.
 */
public class CDigest
{
  private static final byte VERSION = 1;

  private final int bitCount;
  private final int subBucketCount;
  // log2 of subBucketCount
  private final int subBucketBits;
  private final long[] counts;
  private long totalCount = 0;
  private double min = Double.MAX_VALUE;
  private double max = -Double.MAX_VALUE;

  /**
   * @param bitCount bits of the greatest value told apart (at most 64)
   * @param subBucketCount buckets per power of two, a power of two itself
   */
  public CDigest(int bitCount, int subBucketCount)
  {
    if (Integer.bitCount(subBucketCount) != 1 || bitCount > 64 || Integer.numberOfTrailingZeros(subBucketCount) > bitCount)
      throw new IllegalArgumentException("Invalid CDigest layout : bitCount=" + bitCount + ", subBucketCount=" + subBucketCount);
    this.bitCount = bitCount;
    this.subBucketCount = subBucketCount;
    this.subBucketBits = Integer.numberOfTrailingZeros(subBucketCount);
    this.counts = new long[subBucketCount * (bitCount - subBucketBits + 1)];
  }

  private int bucketIndex(double value)
  {
    long v;
    if (value <= 0 || Double.isNaN(value))
      v = 0;
    else if (bitCount < 64 && value >= (double) (1L << bitCount))
      v = (1L << bitCount) - 1;
    else
      v = (long) value;
    if (v < subBucketCount)
      return (int) v;
    int exponent = 63 - Long.numberOfLeadingZeros(v);
    int shift = exponent - subBucketBits;
    return subBucketCount + shift * subBucketCount + (int) ((v >>> shift) - subBucketCount);
  }

  private double bucketLow(int index)
  {
    if (index < subBucketCount)
      return index;
    int shift = (index - subBucketCount) / subBucketCount;
    int sub = (index - subBucketCount) % subBucketCount;
    return (double) (subBucketCount + sub) * Math.pow(2, shift);
  }

  private double bucketWidth(int index)
  {
    if (index < subBucketCount)
      return 1;
    return Math.pow(2, (index - subBucketCount) / subBucketCount);
  }

  public void update(double value)
  {
    counts[bucketIndex(value)]++;
    totalCount++;
    if (value < min)
      min = value;
    if (value > max)
      max = value;
  }

  /**
   * Adds the counts of another digest of the same layout to this one.
   */
  public void merge(CDigest other)
  {
    if (other.bitCount != bitCount || other.subBucketCount != subBucketCount)
      throw new IllegalArgumentException("Cannot merge CDigest(" + other.bitCount + ", " + other.subBucketCount
          + ") into CDigest(" + bitCount + ", " + subBucketCount + ")");
    for (int i = 0; i < counts.length; i++)
      counts[i] += other.counts[i];
    totalCount += other.totalCount;
    if (other.min < min)
      min = other.min;
    if (other.max > max)
      max = other.max;
  }

  /**
   * Value below which the fraction q (0 to 1) of the values lie: the middle of the bucket that
   * holds that rank, kept within the least and greatest value seen; q 0 and 1 give those two
   * exactly. 0 when the digest is empty.
   */
  public double valueAt(double q)
  {
    if (totalCount == 0)
      return 0;
    if (q <= 0)
      return min;
    if (q >= 1)
      return max;
    double rank = q * totalCount;
    long seen = 0;
    for (int i = 0; i < counts.length; i++)
    {
      seen += counts[i];
      if (counts[i] > 0 && seen >= rank)
      {
        // the middle of the whole numbers the bucket holds
        double value = bucketLow(i) + (bucketWidth(i) - 1) / 2;
        return Math.max(min, Math.min(max, value));
      }
    }
    return max;
  }

  /**
   * Little-endian bytes: version, bitCount and subBucketCount (one byte each), total count, least
   * and greatest value, the number of buckets in use, then the index (int) and count (long) of each
   * bucket in use.
   */
  public byte[] pack()
  {
    int used = 0;
    for (long count : counts)
      if (count > 0)
        used++;
    ByteBuffer bb = ByteBuffer.allocate(3 + 8 + 8 + 8 + 4 + used * 12).order(ByteOrder.LITTLE_ENDIAN);
    bb.put(VERSION).put((byte) bitCount).put((byte) subBucketCount);
    bb.putLong(totalCount).putDouble(totalCount == 0 ? 0 : min).putDouble(totalCount == 0 ? 0 : max);
    bb.putInt(used);
    for (int i = 0; i < counts.length; i++)
    {
      if (counts[i] > 0)
        bb.putInt(i).putLong(counts[i]);
    }
    return bb.array();
  }
}
