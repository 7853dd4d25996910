/*
 * Offers NDPropagator to autoconfiguration under the name "demo", chosen when otel.propagators
 * lists "demo"; config is ignored and each call returns a new propagator.
 */
package com.dorrerio.ndotel;

import com.google.auto.service.AutoService;

import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigurablePropagatorProvider;

@AutoService(ConfigurablePropagatorProvider.class)
public class NDPropagatorProvider implements ConfigurablePropagatorProvider {

  @Override
  public TextMapPropagator getPropagator(ConfigProperties config) {
    return new NDPropagator();
  }

  @Override
  public String getName() {
    return "demo";
  }
}
