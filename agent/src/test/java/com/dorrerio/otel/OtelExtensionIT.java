package com.dorrerio.otel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The example started with the OpenTelemetry javaagent and the ndotel extension: the extension's
 * customizer starts the agent through bootstrapWithOtelAgent, NDSampler samples, NDPropagator adds
 * its tracestate member, and the spans the logging exporter prints carry NDSpanProcessor's
 * attributes. Exporters point at nothing outside this machine.
 */
public class OtelExtensionIT {

  static String run(List<String> cmd) throws Exception {
    File out = File.createTempFile("otel-it", ".log");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void exampleRunsThroughNdotelProviders() throws Exception {
    String ndHome = System.getProperty("ndHome", "target/ndHome");
    String otelJar = System.getProperty("otelAgentJar", System.getProperty("user.home")
        + "/.m2/repository/io/opentelemetry/javaagent/opentelemetry-javaagent/2.31.1/opentelemetry-javaagent-2.31.1.jar");
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-javaagent:" + otelJar);
    cmd.add("-Dotel.javaagent.extensions=" + ndHome + "/lib/ndotel.jar");
    cmd.add("-Dotel.traces.sampler=demo");
    cmd.add("-Dotel.propagators=demo,baggage");
    cmd.add("-Dotel.traces.exporter=logging");
    cmd.add("-Dotel.metrics.exporter=cav-nd-metrics-exporter");
    cmd.add("-Dotel.metric.export.interval=1000");
    cmd.add("-Dotel.logs.exporter=none");
    cmd.add("-Dcav.ndHome=" + ndHome);
    cmd.add("-Dcav.ndAgentJar=" + ndHome + "/lib/ndagent-with-dep.jar");
    cmd.add("-Dcav.ndcHost=127.0.0.1");
    cmd.add("-Dcav.ndcPort=" + System.getProperty("ndcPort", "7892"));
    cmd.add("-Dcav.tier=otelTier");
    cmd.add("-cp");
    cmd.add(new File("target/test-classes").getAbsolutePath());
    cmd.add(OtelExampleApp.class.getName());
    String log = run(cmd);

    assertTrue(log, log.contains("NDAutoConfigurationCustomizerProvider.java | configure | agentArgs"));
    assertTrue(log, log.contains("ND-INFO  : Staring BCIAgent"));
    assertTrue(log, log.contains("CLIENT status=200"));
    assertTrue(log, log.matches("(?s).*ECHO tracestate=dorrerio=[A-Za-z0-9+/]+.*"));
    // Server span sampled by NDSampler and tagged by NDSpanProcessor.
    assertTrue(log, log.matches("(?s).*'GET /echo' : .*SERVER.*cav\\.tierName.*"));
  }
}
