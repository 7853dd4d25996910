/*
 * Checks the ndotel providers directly: NDPropagator writes and reads the traceparent and
 * tracestate headers, NDSampler decides from the parent's sampled flag before the session
 * percentage, and NDOtelStandardSetting takes X-B3 ids from an Undertow-style header map into the
 * transaction context. The percentage, integration setting and transaction id are static or
 * per-thread state, so each is restored in a finally block.
 */
package com.dorrerio.otel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrerio.ndotel.NDPropagator;
import com.dorrerio.ndotel.NDSampler;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NDPropagatorSamplerTest {

  private static final String TRACE = "0af7651916cd43dd8448eb211c80319c";
  private static final String SPAN = "b7ad6b7169203331";

  /**
   * Reads headers from a plain map and answers null for a null carrier.
   */
  private static final TextMapGetter<Map<String, String>> GETTER = new TextMapGetter<Map<String, String>>() {
    public Iterable<String> keys(Map<String, String> c) { return c.keySet(); }
    public String get(Map<String, String> c, String k) { return c == null ? null : c.get(k); }
  };

  @Test
  public void injectAddsAgentMemberAndKeepsCallerState() {
    SpanContext sc = SpanContext.create(TRACE, SPAN, TraceFlags.getSampled(),
        TraceState.builder().put("rojo", "00f067aa0ba902b7").put("dorrerio", "old").build());
    Map<String, String> headers = new HashMap<>();
    new NDPropagator().inject(Context.root().with(Span.wrap(sc)), headers, Map::put);

    // Version 00, then the trace and span ids, then flags 01 for a sampled span.
    assertEquals("00-" + TRACE + "-" + SPAN + "-01", headers.get("traceparent"));
    // Base64 of the span id without padding replaces the caller's entry.
    assertEquals("dorrerio=YjdhZDZiNzE2OTIwMzMzMQ,rojo=00f067aa0ba902b7", headers.get("tracestate"));

    // Extracting the injected headers again gives a remote span context that still carries the
    // agent's member.
    SpanContext back = Span.fromContext(new NDPropagator().extract(Context.root(), headers, GETTER)).getSpanContext();
    assertTrue(back.isRemote());
    assertEquals("YjdhZDZiNzE2OTIwMzMzMQ", back.getTraceState().get("dorrerio"));
  }

  @Test
  public void samplerFollowsParentThenPercentage() {
    NDSampler sampler = new NDSampler();
    Context unsampledParent = Context.root().with(Span.wrap(SpanContext.create(TRACE, SPAN, TraceFlags.getDefault(), TraceState.getDefault())));
    Context sampledParent = Context.root().with(Span.wrap(SpanContext.create(TRACE, SPAN, TraceFlags.getSampled(), TraceState.getDefault())));
    // The percentage is static, so it is saved here and put back in finally.
    float saved = NDSys.getBCIInstrumentSessionPct();
    try {
      NDSys.setBCIInstrumentSessionPct("100");
      // An unsampled parent drops the span even at 100 percent.
      assertEquals(SamplingDecision.DROP, sampler.shouldSample(unsampledParent, TRACE, "s", SpanKind.SERVER, Attributes.empty(), Collections.emptyList()).getDecision());
      assertEquals(SamplingDecision.RECORD_AND_SAMPLE, sampler.shouldSample(Context.root(), TRACE, "s", SpanKind.SERVER, Attributes.empty(), Collections.emptyList()).getDecision());
      NDSys.setBCIInstrumentSessionPct("-1");
      // A sampled parent is followed even when the percentage is -1.
      assertEquals(SamplingDecision.RECORD_AND_SAMPLE, sampler.shouldSample(sampledParent, TRACE, "s", SpanKind.SERVER, Attributes.empty(), Collections.emptyList()).getDecision());
      // With no parent the percentage decides: 100 samples, -1 drops.
      assertEquals(SamplingDecision.DROP, sampler.shouldSample(Context.root(), TRACE, "s", SpanKind.SERVER, Attributes.empty(), Collections.emptyList()).getDecision());
    } finally {
      NDSys.setBCIInstrumentSessionPct(String.valueOf(saved));
    }
  }

  @Test
  public void undertowRequestWithoutTraceparentTakesItsXb3Ids() throws Exception {
    // Undertow's header map answers get(name) with the header's values, or null when it is absent.
    Map<String, ArrayDeque<String>> headers = new HashMap<>();
    headers.put("X-B3-TraceId", new ArrayDeque<>(List.of(TRACE)));
    headers.put("X-B3-SpanId", new ArrayDeque<>(List.of(SPAN)));
    // A transaction id is set for the call and cleared afterwards, together with the integration
    // setting.
    NDTransactionManager.getContext().setTrxId("4711");
    NDOtelStandardSetting.setEnableOTELStandardIntegration("1%201%200%201");
    try {
      // Map.get serves as the reflective header accessor, so each lookup answers with the header's
      // deque or null.
      NDOtelStandardSetting.parseOtlHeaders(headers, Map.class.getMethod("get", Object.class), "undertow");
    } finally {
      NDOtelStandardSetting.setEnableOTELStandardIntegration("0");
      NDTransactionManager.getContext().setTrxId(null);
    }
    // With no traceparent, the X-B3 trace id becomes the trace id and the X-B3 span id the parent
    // id.
    assertEquals(TRACE, NDTransactionManager.getContext().getOtelTraceID());
    assertEquals(SPAN, NDTransactionManager.getContext().getOtelParentID());
  }
}
