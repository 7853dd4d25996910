/*
 * Supplies NDSampler to autoconfiguration as a sampler named "demo", chosen when the
 * otel.traces.sampler property names "demo"; config is ignored and each call builds a new
 * instance.
 */
package com.dorrerio.ndotel;

import com.google.auto.service.AutoService;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.traces.ConfigurableSamplerProvider;
import io.opentelemetry.sdk.trace.samplers.Sampler;

@AutoService(ConfigurableSamplerProvider.class)
public class NDConfigurableSamplerProvider implements ConfigurableSamplerProvider {
  @Override
  public Sampler createSampler(ConfigProperties config) {
    return new NDSampler();
  }

  @Override
  public String getName() {
    return "demo";
  }
}
