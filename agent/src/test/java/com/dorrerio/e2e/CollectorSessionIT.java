package com.dorrerio.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A collector session in child processes: the collector stand-in (stubs/), and the example
 * application (example/) started under the agent through NDAgentMain. A request to the example
 * endpoint must reach the stand-in as a flowpath with its JDBC and HTTP callouts; a thread dump
 * and a heap dump asked through the stand-in must come back, and so must a class file;
 * stop_instrumentation is answered.
 */
public class CollectorSessionIT {
  private static final long TIMEOUT = 120_000;

  private Process stub;
  private Process app;
  private File stubOut;

  @After
  public void stopChildren() {
    if (app != null) app.destroyForcibly();
    if (stub != null) stub.destroyForcibly();
  }

  @Test
  public void requestAndCommandsGoThroughTheCollector() throws Exception {
    int appPort = startSession();
    command("start");
    await("nd_control_req:action=send_instrumentation_profile;");
    await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");
    await("nd_data_msg_req:");

    String body = get("http://127.0.0.1:" + appPort + "/order?id=1");
    assertTrue(body, body.contains("item=teapot") && body.contains("price=125") && body.contains("stock=out of stock"));
    await("flowpath header: 2,", "/order");
    await("sql (prepared) meta: 22,", "FROM ITEM WHERE ID = ?");
    await("resource url meta: 26,", "/price");

    command("thread_dump");
    await("Full thread dump");
    await("nd_meta_data_rep:status=get_thread_dump_complete;result=Ok;");

    command("heap_dump");
    await("nd_meta_data_rep:action=get_heap_dump;result=Ok");
    await("<file Id=", "starts with \"JAVA PROFILE");

    // Under cavagent.jar too, the class file comes back through a retransform.
    command("send nd_control_req:action=send_classContent;FQC=ndexample.OrderServlet;");
    await("nd_control_rep:action=sending_classContent_transfer;Size=", "FQC=ndexample.OrderServlet;");

    command("stop");
    await("nd_control_rep:action=stop_instrumentation;status=stopping;result=Ok;");
  }

  /**
   * The monitors session (stubs/commands/monitors.txt): its monitor files are asked for and
   * served, and the next interval's method, HTTP condition, exception and JMX records count the
   * requests made.
   */
  @Test
  public void monitorsSessionCountsTheRequests() throws Exception {
    int appPort = startSession("--commands", "stubs/commands/monitors.txt");
    await("nd_control_req:action=send_file;keyword=HTTPStatsCondCfg;");
    await("cm_init_monitor_rep:result=Monitor ExampleJVM parsed");
    get("http://127.0.0.1:" + appPort + "/order?id=1"); // out of stock: throws
    get("http://127.0.0.1:" + appPort + "/order?id=2");
    await("61,extier_exsrv_example_loadItem|2 ");
    await("62,extier_exsrv_example_DoNotTrack|2 ");
    await("63,extier_exsrv_example_OutOfStock|1 ");
    await("100,0|0|1:extier_exsrv_example_ExampleJVM|");
  }

  /**
   * The features session (stubs/commands/features.txt): the stand-in serves the file keywords it
   * names, and a request to the example shows each feature; a second request meets the generated
   * exception.
   */
  @Test
  public void fileKeywordFeaturesReachTheCollector() throws Exception {
    int appPort = startSession("--commands", "stubs/commands/features.txt");
    await("bytes of NDTryCatchInstrFilterList file try_catch.json>");
    await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");

    String url = "http://127.0.0.1:" + appPort + "/order?id=1";
    get(url);
    await("<] 7,", ",OrderBT");                          // BTRuleConfig names /order
    await("<] 4,", ":::,200,13,");                        // BTErrorRules: 200 counts as an error
    await("<] 19,", ":<1>");                             // captureCustomData: the id parameter
    await("<] 20,", ",80,", ",1,0,teapot");              // ndMethodTracePointFile: checkStock line 80, argument 0
    await("<] 32,", "java.lang.IllegalStateException");  // NDTryCatchInstrFilterList
    await("flowpath header: 2,", "f:", "/order?id=1", ",pool-1-thread-");  // the pool task, a child
    await("bytes of enableCaptureVarForException file capture_var.json>");
    await("Dynamic_Diagnostics_req:action=ai_status;status=Complete;", "transaction=OrderBT");

    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    assertEquals(500, c.getResponseCode());               // generateExceptionConfFile: checkStock throws
    await("<] 32,", "java.lang.IllegalArgumentException");
    await("<] 4,", ":::,500,");
  }

  /** Starts the stand-in, in the project's folder, with {@code stubArgs}, and the example under the agent; returns the example's port. */
  private int startSession(String... stubArgs) throws Exception {
    File ndHome = new File(System.getProperty("ndHome", "target/ndHome")).getAbsoluteFile();
    File agentJar = new File(ndHome, "lib/cavagent.jar");
    assertTrue("agent jar " + agentJar, agentJar.isFile());
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    File work = Files.createTempDirectory("nd-e2e").toFile();
    int ndcPort = freePort();
    int appPort = freePort();

    stubOut = new File(work, "stub.out");
    List<String> stubCmd = new ArrayList<>(Arrays.asList(java, "-jar", System.getProperty("stubJar"), "--port", String.valueOf(ndcPort),
        "--out", new File(work, "files").getPath()));
    stubCmd.addAll(Arrays.asList(stubArgs));
    stub = new ProcessBuilder(stubCmd).directory(new File(System.getProperty("stubJar")).getParentFile().getParentFile().getParentFile())
        .redirectErrorStream(true).redirectOutput(stubOut).start();
    await("listening on 127.0.0.1:" + ndcPort);

    // "server" is looked up anywhere in the argument, so it comes before the ndHome path.
    String agentArgs = "server=exsrv,tier=extier,instance=example,ndcHost=127.0.0.1,ndcPort=" + ndcPort + ",ndHome=" + ndHome
        + ",ndAgentJar=" + ndHome + "/lib/ndagent-with-dep.jar,NDC_COMM_PROTOCOL=TCP,sleepInterval=1000";
    app = new ProcessBuilder(java, "-javaagent:" + agentJar + "=" + agentArgs, "-jar", System.getProperty("exampleJar"),
        "--port", String.valueOf(appPort))
        .redirectErrorStream(true).redirectOutput(new File(work, "app.out")).start();

    await("nd_ctrl_msg_req:");
    await("nd_ctrl_msg_rep:result=Ok;");
    return appPort;
  }

  private void command(String line) throws IOException {
    OutputStream in = stub.getOutputStream();
    in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    in.flush();
  }

  /** Waits for a line of the stand-in's output holding every one of {@code texts}. */
  private void await(String... texts) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (System.currentTimeMillis() < end) {
      List<String> lines = Files.readAllLines(stubOut.toPath(), StandardCharsets.UTF_8);
      for (String l : lines) {
        if (java.util.Arrays.stream(texts).allMatch(l::contains)) {
          return;
        }
      }
      assertTrue("stand-in ended:\n" + String.join("\n", lines), stub.isAlive());
      Thread.sleep(200);
    }
    throw new AssertionError("no line with " + java.util.Arrays.toString(texts) + " at the stand-in:\n" + new String(Files.readAllBytes(stubOut.toPath()), StandardCharsets.UTF_8));
  }

  private static String get(String url) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (true) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("DNT", "1");
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      } catch (java.net.ConnectException e) {
        if (System.currentTimeMillis() > end) throw e;
        Thread.sleep(500);
      }
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
