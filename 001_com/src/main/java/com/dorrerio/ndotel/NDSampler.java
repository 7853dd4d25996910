package com.dorrerio.ndotel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.data.LinkData;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.sdk.trace.samplers.SamplingDecision;
import io.opentelemetry.sdk.trace.samplers.SamplingResult;

import java.util.List;

/**
 * Samples traces the way the agent includes flowpaths: a new trace is kept for
 * bciInstrSessionPct percent of the requests, and every span of a trace follows the decision
 * taken for its parent.
 */
public class NDSampler implements Sampler {

  @Override
  public SamplingResult shouldSample(Context parentContext, String traceId, String name, SpanKind spanKind,
      Attributes attributes, List<LinkData> parentLinks) {

    SpanContext parent = Span.fromContext(parentContext).getSpanContext();
    boolean sampled;
    if (parent.isValid()) {
      sampled = parent.isSampled();
    } else {
      // Same draw as NDSys.handleIncludeAndExcludeCase: 0.00..99.99 against the percentage.
      float curRandomNumber = (int) (Math.random() * 10000) / 100f;
      sampled = curRandomNumber <= NDSys.getBCIInstrumentSessionPct();
    }

    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDSampler | shouldSample | name: " + name + " kind: " + spanKind
          + " parentValid: " + parent.isValid() + " sampled: " + sampled);

    return sampled ? SamplingResult.create(SamplingDecision.RECORD_AND_SAMPLE) : SamplingResult.create(SamplingDecision.DROP);
  }

  @Override
  public String getDescription() {
    return "NDSampler{bciInstrSessionPct}";
  }
}
