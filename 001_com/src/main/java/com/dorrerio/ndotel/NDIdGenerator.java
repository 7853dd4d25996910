/*
 * Generates span and trace IDs from two static counters shared by every instance, as zero-padded
 * decimal digits: the first span ID is fifteen zeros then "1", and trace IDs are 32 characters
 * long.
 */
package com.dorrerio.ndotel;

import io.opentelemetry.sdk.trace.IdGenerator;

import java.util.concurrent.atomic.AtomicLong;

public class NDIdGenerator implements IdGenerator {
 
  private static final AtomicLong traceId = new AtomicLong(0);
  private static final AtomicLong spanId = new AtomicLong(0);
 
  @Override
  public String generateSpanId() {
    return String.format("%016d", spanId.incrementAndGet());
  }
 
  @Override
  public String generateTraceId() {
    return String.format("%032d", traceId.incrementAndGet());
  }
}
