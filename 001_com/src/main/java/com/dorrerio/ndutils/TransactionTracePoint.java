package com.dorrerio.ndutils;

/**
 * A trace point hit inside one transaction: the trace point id and the time of its latest hit, so
 * the time between two trace points of the same transaction can be measured.
 */
public class TransactionTracePoint
{
  private long traceId;
  private long startTime;

  public long getTraceId() {
    return traceId;
  }

  public void setTraceId(long traceId) {
    this.traceId = traceId;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }
}
