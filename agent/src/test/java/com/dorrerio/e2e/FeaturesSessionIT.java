package com.dorrerio.e2e;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The features session (stubs/commands/features.txt) in child processes, as CollectorSessionIT
 * runs the plain one: the stand-in serves the file keywords it names, and a request to the
 * example shows each feature at the stand-in; a second request meets the generated exception.
 */
public class FeaturesSessionIT {
  private final CollectorSessionIT s = new CollectorSessionIT();
  private Process app;

  @After
  public void stopChildren() {
    if (app != null) app.destroyForcibly();
    if (s.stub != null) s.stub.destroyForcibly();
  }

  @Test
  public void fileKeywordFeaturesReachTheCollector() throws Exception {
    File ndHome = new File(System.getProperty("ndHome", "target/ndHome")).getAbsoluteFile();
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    File stubJar = new File(System.getProperty("stubJar")).getAbsoluteFile();
    File work = Files.createTempDirectory("nd-e2e").toFile();
    int ndcPort = CollectorSessionIT.freePort();
    int appPort = CollectorSessionIT.freePort();

    // The session names its files from the project's root.
    s.stubOut = new File(work, "stub.out");
    s.stub = new ProcessBuilder(java, "-jar", stubJar.getPath(), "--port", String.valueOf(ndcPort), "--out", new File(work, "files").getPath(),
        "--commands", "stubs/commands/features.txt")
        .directory(stubJar.getParentFile().getParentFile().getParentFile())
        .redirectErrorStream(true).redirectOutput(s.stubOut).start();
    s.await("listening on 127.0.0.1:" + ndcPort);
    String agentArgs = "server=exsrv,tier=extier,instance=example,ndcHost=127.0.0.1,ndcPort=" + ndcPort + ",ndHome=" + ndHome
        + ",ndAgentJar=" + ndHome + "/lib/ndagent-with-dep.jar,NDC_COMM_PROTOCOL=TCP,sleepInterval=1000";
    app = new ProcessBuilder(java, "-javaagent:" + ndHome + "/lib/cavagent.jar=" + agentArgs, "-jar", System.getProperty("exampleJar"),
        "--port", String.valueOf(appPort))
        .redirectErrorStream(true).redirectOutput(new File(work, "app.out")).start();
    s.await("bytes of NDTryCatchInstrFilterList file try_catch.json>");
    s.await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");

    String url = "http://127.0.0.1:" + appPort + "/order?id=1";
    CollectorSessionIT.get(url);
    s.await("<] 7,", ",OrderBT");                          // BTRuleConfig names /order
    s.await("<] 4,", ":::,200,13,");                        // BTErrorRules: 200 counts as an error
    s.await("<] 19,", ":<1>");                             // captureCustomData: the id parameter
    s.await("<] 20,", ",80,", "|2,1,0,teapot");            // ndMethodTracePointFile: checkStock line 80
    s.await("<] 32,", "java.lang.IllegalStateException");  // NDTryCatchInstrFilterList
    s.await("flowpath header: 2,", "f:", "/order?id=1", ",pool-1-thread-");  // the pool task, a child
    s.await("bytes of enableCaptureVarForException file capture_var.json>");
    s.await("Dynamic_Diagnostics_req:action=ai_status;status=Complete;", "transaction=OrderBT");

    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    assertEquals(500, c.getResponseCode());                 // generateExceptionConfFile: checkStock throws
    s.await("<] 32,", "java.lang.IllegalArgumentException");
    s.await("<] 4,", ":::,500,");
  }
}
