package com.dorrerio.commons.agent.impl;

import java.nio.BufferOverflowException;

/**
 * Fixed-size ring of bytes: write appends at the write index and read takes from the read index,
 * both wrapping at the end of the array, so the space of bytes already read is used again.
 */
public class CircularByteBuffer
{
  private final byte[] buf;
  private int readIndex = 0;
  private int writeIndex = 0;
  // bytes written and not yet read; tells a full ring from an empty one when the indexes meet
  private int available = 0;

  public CircularByteBuffer(int capacity)
  {
    buf = new byte[capacity];
  }

  public boolean isEmpty()
  {
    return available == 0;
  }

  public int getReadIndex()
  {
    return readIndex;
  }

  public int getWriteIndex()
  {
    return writeIndex;
  }

  /**
   * Adds len bytes of src from off. Nothing is written when they do not all fit.
   */
  public void write(byte[] src, int off, int len) throws BufferOverflowException
  {
    if (len > buf.length - available)
      throw new BufferOverflowException();
    int first = Math.min(len, buf.length - writeIndex);
    System.arraycopy(src, off, buf, writeIndex, first);
    System.arraycopy(src, off + first, buf, 0, len - first);
    writeIndex = (writeIndex + len) % buf.length;
    available += len;
  }

  /**
   * Moves at most len bytes into dst from off and returns how many were moved; 0 when empty.
   */
  public int read(byte[] dst, int off, int len)
  {
    int count = Math.min(len, available);
    int first = Math.min(count, buf.length - readIndex);
    System.arraycopy(buf, readIndex, dst, off, first);
    System.arraycopy(buf, 0, dst, off + first, count - first);
    readIndex = (readIndex + count) % buf.length;
    available -= count;
    return count;
  }

  public void reset()
  {
    readIndex = 0;
    writeIndex = 0;
    available = 0;
  }
}
