/*
 * Runs the example application and a Lambda example in child JVMs under the ndmain.jar agent and
 * checks what plug-ins change. withAgent builds the java command line and sends the child's
 * combined output to a new temp file, which tests read back through redirectOutput() once the
 * child is gone. pluginJar writes a jar into <ndHome>/plugins whose manifest names the plug-in
 * class, and each plug-in test deletes that jar in finally. The Lambda test drives the child
 * through its standard input and waits on the test collector for the records each handler
 * produces.
 */
package com.dorrerio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.dorrerio.otel.CollectorStandIn;
import com.dorrerio.plugin.interceptor.LambdaFunctionProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * Plug-ins under ndmain.jar's premain: a Byte Buddy plug-in jar in <ndHome>/plugins changes a class
 * of the example application, and the Lambda example's handler calls go through
 * LambdaFunctionProcessor, which NDPluginJarLoader defines from
 * <ndHome>/plugins/lambda/nd-lambda-interceptor.jar, into the data the collector stand-in gets.
 */
public class PluginsIT {

  /**
   * Made absolute so the agent arguments and plug-in paths built from it do not depend on the
   * child's working directory.
   */
  static final String ND_HOME = new File(System.getProperty("ndHome", "target/ndHome")).getAbsolutePath();
  static final String TEST_CLASSES = new File("target/test-classes").getAbsolutePath();

  static ProcessBuilder withAgent(String agentArgs, String... command) throws Exception {
    // Two extra slots hold the launcher and the -javaagent option, which go before the caller's
    // command.
    String[] cmd = new String[command.length + 2];
    cmd[0] = CollectorStandIn.java();
    // The caller's agentArgs come last, after the fixed ndHome, ndAgentJar, tier, server and
    // instance keys.
    cmd[1] = "-javaagent:" + ND_HOME + "/lib/ndmain.jar=ndHome=" + ND_HOME + ",ndAgentJar=" + ND_HOME
        + "/lib/ndagent-with-dep.jar,tier=pluginTier,server=pluginSrv,instance=pluginApp," + agentArgs;
    System.arraycopy(command, 0, cmd, 2, command.length);
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("plugins-it", ".log"));
  }

  /** Writes <ndHome>/plugins/JAR with the advice class in its manifest and the given test classes. */
  static File pluginJar(String jarName, Class<?> advice, String... classFiles) throws Exception {
    File jar = new File(ND_HOME, "plugins/" + jarName);
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The agent finds the plug-in class through this attribute, for example
    // com.dorrerio.plugins.PricePlugin.
    mf.getMainAttributes().putValue("AdviceClassName", advice.getName());
    try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), mf)) {
      for (String name : classFiles) {
        // Each nested advice class is its own class file, so callers list files such as
        // PricePlugin$PriceAdvice.class next to the outer class.
        jos.putNextEntry(new JarEntry("com/dorrerio/plugins/" + name));
        jos.write(Files.readAllBytes(new File(TEST_CLASSES, "com/dorrerio/plugins/" + name).toPath()));
        jos.closeEntry();
      }
    }
    return jar;
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket closes on return so the example
    // application can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void pluginJarInstrumentsExampleClass() throws Exception {
    File jar = pluginJar("price-plugin.jar", PricePlugin.class, "PricePlugin.class", "PricePlugin$PriceAdvice.class");
    int port = freePort();
    // No collector: the plug-ins are installed at start, before any session.
    Process app = withAgent("ndcHost=127.0.0.1,ndcPort=1", "-jar", System.getProperty("exampleJar"), "--port", String.valueOf(port)).start();
    try {
      String body = get("http://127.0.0.1:" + port + "/order?id=1");
      // For id=1 PriceServlet returns 100 + 25 * 1 = 125, and the advice adds " [plugin]" to the
      // value fetchPrice returns.
      assertTrue(body, body.contains("price=125 [plugin]\n"));
    } finally {
      app.destroyForcibly().waitFor();
      jar.delete();
    }
  }

  @Test
  public void everyAdviceOfPluginReachesEveryMatchingClass() throws Exception {
    File jar = pluginJar("log-plugin.jar", LogPlugin.class, "LogPlugin.class", "LogPlugin$DoGetAdvice.class", "LogPlugin$LoadItemAdvice.class");
    int port = freePort();
    ProcessBuilder pb = withAgent("ndcHost=127.0.0.1,ndcPort=1", "-jar", System.getProperty("exampleJar"), "--port", String.valueOf(port));
    Process app = pb.start();
    try {
      get("http://127.0.0.1:" + port + "/order?id=1"); // OrderServlet calls PriceServlet
    } finally {
      app.destroyForcibly().waitFor();
      jar.delete();
    }
    // The file is read only after waitFor, so it holds everything the child wrote.
    String log = new String(Files.readAllBytes(pb.redirectOutput().file().toPath()));
    // The first two calls come from the /order request itself; PriceServlet.doGet comes from the
    // HTTP call that fetchPrice makes.
    for (String call : new String[] {"OrderServlet.doGet", "OrderServlet.loadItem", "PriceServlet.doGet"})
      assertTrue(log, log.contains("PLUGIN ndexample." + call + "\n"));
  }

  @Test
  public void lambdaHandlersGoThroughInterceptor() throws Exception {
    // The child's classpath is the test classes plus only the Lambda library and joda-time entries
    // taken from this JVM's classpath.
    StringBuilder cp = new StringBuilder(TEST_CLASSES);
    for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
      if (e.contains("aws-lambda-java") || e.contains("joda-time")) cp.append(File.pathSeparator).append(e);

    try (CollectorStandIn ndc = new CollectorStandIn()) {
      ProcessBuilder pb = withAgent(ndc.agentArgs(), "-cp", cp.toString(), LambdaExample.class.getName());
      Process app = pb.start();
      try {
        ndc.command("start");
        ndc.await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");
        // The data connection must be up before the handlers run, or their records would have
        // nowhere to go.
        ndc.await("nd_data_msg_req:");
        OutputStream invoke = app.getOutputStream();
        // The line is flushed at once because the child reads it from its standard input.
        invoke.write("invoke\n".getBytes());
        invoke.flush();
        ndc.await("flowpath header: 2,", ",/orders?id=7,"); // the query string as the raw query
        ndc.await("] 4,", ":::,200,"); // the status code of the handler's response event
        ndc.await("flowpath header: 2,", ",/health,"); // a request without a query string
        ndc.await("flowpath header: 2,", ",snsFn,");
        ndc.await("flowpath header: 2,", ",echoFn,"); // a String event, a JDK type
      } finally {
        app.destroyForcibly().waitFor();
      }
      String log = new String(Files.readAllBytes(pb.redirectOutput().file().toPath()));
      assertTrue(log, log.contains("API hello /orders"));
      assertTrue(log, log.contains("SNS got order-7"));
      assertTrue(log, log.contains("STRING echo order-7"));
      assertTrue(log, log.contains("PROCESSOR com.dorrerio.plugin.interceptor.LambdaFunctionProcessor"));
    }
  }

  static String get(String url) throws Exception {
    // Retries only while the connection is refused, every 500 ms for up to 60 s; any other
    // IOException, such as an error status, ends the call at once.
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      try (InputStream in = new URL(url).openStream()) {
        return new String(in.readAllBytes());
      } catch (ConnectException e) {
        if (System.currentTimeMillis() > end) throw e;
        Thread.sleep(500);
      }
    }
  }

  @Test
  public void lambdaResponseKeepsTheFunctionsOwnCookie() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Set-Cookie", "SESSION=abc");
    APIGatewayProxyResponseEvent res = new APIGatewayProxyResponseEvent().withStatusCode(200).withHeaders(headers);
    // Runs in this JVM on a response that already carries the function's own Set-Cookie header,
    // which must come out unchanged.
    LambdaFunctionProcessor.parseAPIGatewayProxyResponseEvent(res);
    assertEquals("SESSION=abc", res.getHeaders().get("Set-Cookie"));
  }
}
