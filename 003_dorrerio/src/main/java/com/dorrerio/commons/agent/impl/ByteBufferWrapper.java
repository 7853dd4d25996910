package com.dorrerio.commons.agent.impl;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * Wraps a bytebuffer which is filled with byte arrays and read back into byte arrays.
 */
public class ByteBufferWrapper
{
  /**
   * Position and limit are shared between put and readResponse, so the caller must flip between
   * writing and reading.
   */
  ByteBuffer buf;

  /*
  * To initialize the bytebuffer with given capacity. In case a operation is performed on 
  * bytebuffer which is beyond its capacity then its leads to Buffer Overflow Exception.
  */
  public ByteBufferWrapper(int capacity)
  {
    buf = ByteBuffer.allocate(capacity);
  }

  /*
  * To empty the bytebuffer.
  */
  public void emptyBuffer()
  {
    buf.clear();
  }

  /*
  * To check if the bytebuffer is completely read or not.
  */
  public boolean hasRemaining()
  {
    return buf.hasRemaining();
  }

  /*
  * To insert the given sequence of bytes into the bytebuffer.
  */
  public void put(byte src[]) throws BufferOverflowException, ReadOnlyBufferException
  {
    buf.put(src);
  }

  /*
  * To read the content of bytebuffer and insert it into the byte array
  */
  public int readResponse(byte dest[],int offset,int length) throws ConnectionException  {
    // When fewer bytes remain than asked for, only the remaining bytes are copied and their count
    // is returned, so a caller can detect a short read without catching BufferUnderflowException.
    int readLength = length;
    if(length <= buf.remaining()) 
      buf.get(dest,offset,length);
    else {
      readLength = buf.remaining();
      // The bytes are copied one at a time into dest starting at offset, and the buffer position
      // advances by readLength, so an empty buffer returns 0 and copies nothing.
      for(int i=0;i<readLength;i++)
        dest[i+offset] = buf.get();
    }
    return readLength;
  }
}
