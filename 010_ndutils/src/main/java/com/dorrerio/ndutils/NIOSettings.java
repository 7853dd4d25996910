/*
 * Plain holder of public, mutable int settings with defaults; this class neither checks nor uses
 * them.
 */
package com.dorrerio.ndutils;

public class NIOSettings 
{
  public int minBuffers = 2;     
  public int maxBuffers = 16;
  /**
   * 256*1024 equals 262144, matching the reportBufferMaxSize default below.
   */
  public int dataBufferSize = 256*1024;
  public int resumeBuffFreePct = 25;
  public int allocAfterFailure = 0;
  public int reportBufferMaxSize = 256*1024;
  public int traceLevel;
}
