package com.dorrerio.ndutils.tracePointLogging;

/**
 * Names another trace point whose hit is measured from this one. The id comes as text, for example
 * "12" or "12.0"; an empty id means no measure.
 */
public class TracePointMeasures
{
  private String traceId = "";

  public String getTraceId() {
    return traceId;
  }

  public void setTraceId(String traceId) {
    this.traceId = traceId;
  }
}
