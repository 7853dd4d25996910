package com.dorrerio.ndotel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Base64;
import java.util.Collection;

/**
 * W3C trace context (traceparent/tracestate) with the agent's own tracestate member, as the agent
 * sends it without OpenTelemetry (NDTransactionContext.setOtelTraceState): the incoming
 * tracestate is kept and "dorrerio=<Base64 of this tier's id>" is added, the id here being the
 * current span id. Base64 is written without padding, since '=' is not allowed in a tracestate
 * value.
 */
public class NDPropagator implements TextMapPropagator {

  static final String TRACE_STATE_KEY = "dorrerio";

  private static final TextMapPropagator w3c = W3CTraceContextPropagator.getInstance();

  @Override
  public Collection<String> fields() {
    return w3c.fields();
  }

  @Override
  public <C> void inject(Context context, C carrier, TextMapSetter<C> setter) {
    SpanContext spanContext = Span.fromContext(context).getSpanContext();
    if (!spanContext.isValid())
      return;

    String value = Base64.getEncoder().withoutPadding().encodeToString(spanContext.getSpanId().getBytes());
    TraceState traceState = spanContext.getTraceState().toBuilder().put(TRACE_STATE_KEY, value).build();
    SpanContext withState = SpanContext.create(spanContext.getTraceId(), spanContext.getSpanId(), spanContext.getTraceFlags(), traceState);

    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDPropagator | inject | traceId: " + spanContext.getTraceId()
          + " spanId: " + spanContext.getSpanId() + " tracestate: " + traceState);

    w3c.inject(context.with(Span.wrap(withState)), carrier, setter);
  }

  @Override
  public <C> Context extract(Context context, C carrier, TextMapGetter<C> getter) {
    // The caller's members, its dorrerio entry included, stay in the remote parent's tracestate,
    // so inject above passes them on downstream.
    return w3c.extract(context, carrier, getter);
  }
}
