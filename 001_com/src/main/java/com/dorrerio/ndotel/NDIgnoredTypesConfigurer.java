/*
 * Registers an ignored-types configurer whose configure adds nothing to the builder, so the agent
 * keeps its default set of ignored classes.
 */
package com.dorrerio.ndotel;

import com.google.auto.service.AutoService;

import io.opentelemetry.javaagent.extension.ignore.IgnoredTypesBuilder;
import io.opentelemetry.javaagent.extension.ignore.IgnoredTypesConfigurer;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;

@AutoService(IgnoredTypesConfigurer.class)
public class NDIgnoredTypesConfigurer implements IgnoredTypesConfigurer {
  public void configure(IgnoredTypesBuilder builder, ConfigProperties config) {
  }
}
