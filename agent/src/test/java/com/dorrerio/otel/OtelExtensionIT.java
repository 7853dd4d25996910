package com.dorrerio.otel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The example started with the OpenTelemetry javaagent and the ndotel extension: the extension's
 * customizer starts the agent through bootstrapWithOtelAgent, NDSampler samples, NDPropagator adds
 * its tracestate member, NDSpanProcessor names the business transaction, and NDMetricExporter's
 * BT and backend monitor records reach the collector stand-in. Spans are printed by the logging
 * exporter; nothing is sent outside this machine.
 */
public class OtelExtensionIT {

  @Test
  public void exampleRunsThroughNdotelProviders() throws Exception {
    String ndHome = new File(System.getProperty("ndHome", "target/ndHome")).getAbsolutePath();
    File out = File.createTempFile("otel-it", ".log");
    try (CollectorStandIn ndc = new CollectorStandIn()) {
      List<String> cmd = new ArrayList<>();
      cmd.add(CollectorStandIn.java());
      cmd.add("-javaagent:" + System.getProperty("otelAgentJar"));
      cmd.add("-Dotel.javaagent.extensions=" + ndHome + "/lib/ndotel.jar");
      cmd.add("-Dotel.traces.sampler=demo");
      cmd.add("-Dotel.propagators=demo,baggage");
      cmd.add("-Dotel.traces.exporter=logging");
      cmd.add("-Dotel.metrics.exporter=cav-nd-metrics-exporter");
      cmd.add("-Dotel.metric.export.interval=1000");
      cmd.add("-Dotel.logs.exporter=none");
      // Every cav.<name> property becomes the agent argument <name>.
      cmd.add("-Dcav.ndHome=" + ndHome);
      cmd.add("-Dcav.ndAgentJar=" + ndHome + "/lib/ndagent-with-dep.jar");
      for (String arg : ("tier=otelTier,server=otelSrv,instance=otelApp," + ndc.agentArgs()).split(","))
        cmd.add("-Dcav." + arg);
      cmd.add("-cp");
      cmd.add(new File("target/test-classes").getAbsolutePath());
      cmd.add(OtelExampleApp.class.getName());
      Process app = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
      try {
        ndc.command("start enableBTMonitor=1;enableBackendMonitor=1");
        ndc.await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");
        ndc.await("74,", ":otelTier_otelSrv_otelApp_/echo|");
        ndc.await("75,", ":otelTier_otelSrv_otelApp_HTTP_127.0.0.1|");
      } finally {
        app.destroyForcibly().waitFor();
      }
    }
    String log = new String(Files.readAllBytes(out.toPath()));
    assertTrue(log, log.contains("NDAutoConfigurationCustomizerProvider.java | configure | agentArgs"));
    assertTrue(log, log.contains("ND-INFO  : Staring BCIAgent"));
    assertTrue(log, log.matches("(?s).*ECHO tracestate=dorrerio=[A-Za-z0-9+/]+.*"));
    // Server span sampled by NDSampler and tagged by NDSpanProcessor.
    assertTrue(log, log.matches("(?s).*'GET /echo' : [^\n]*SERVER[^\n]*cav\\.btName=/echo.*"));
  }
}
