/*
 * Autoconfiguration provider that creates NDMetricExporter under the name
 * "cav-nd-metrics-exporter", the name the otel.metrics.exporter property must list for it to be
 * used. Each createExporter call logs when BCI tracing is above 1 and returns a new exporter,
 * taking nothing from config.
 */
package com.dorrerio.ndotel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.google.auto.service.AutoService;

import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.metrics.ConfigurableMetricExporterProvider;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

@AutoService(ConfigurableMetricExporterProvider.class)
public class NDMetricExporterConfigurer implements ConfigurableMetricExporterProvider {

	@Override
	public MetricExporter createExporter(ConfigProperties config) {

		if (NDSys.getBCITrace() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",
					" NDMetricExporterConfigurer | createExporter | Initializing DemoMetricExporter.");
		return new NDMetricExporter();
	}

	@Override
	public String getName() {
		
		return "cav-nd-metrics-exporter";
	}
}
