package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import com.dorrerio.otel.CollectorStandIn;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Netty, Undertow, Reactor, OkHttp and the AWS SDK under the agent: FrameworksApp runs in a child
 * JVM started through the cavagent jar; the collector stand-in starts instrumentation with entry
 * points for the framework classes, and each framework's call must come back as a flowpath or a
 * callout in it.
 * The app is an AWS SDK client, no Lambda function: the Lambda events are left off its class path.
 */
public class FrameworksIT
{
  static final String ND_HOME = new File(System.getProperty("ndHome", "target/ndHome")).getAbsolutePath();
  static final String ENTRY_POINTS = "io.netty.channel.DefaultChannelPipeline|NETTY|1\n"
      + "io.netty.handler.codec.http.HttpServerKeepAliveHandler|NETTY|1\n"
      + "io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;|UNDERTOW|1\n"
      + "io.undertow.server.handlers.PathHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V|UNDERTOW|1\n"
      + "okhttp3.internal.connection.RealCall.enqueue(Lokhttp3/Callback;)V|AsyncHttpCallout|1\n"
      + "com.amazonaws.http.AmazonHttpClient.execute(Lcom/amazonaws/Request;Lcom/amazonaws/http/HttpResponseHandler;Lcom/amazonaws/http/HttpResponseHandler;Lcom/amazonaws/http/ExecutionContext;Lcom/amazonaws/RequestConfig;)Lcom/amazonaws/Response;|HttpCallout|1\n"
      + "sun.net.www.protocol.http.HttpURLConnection.getInputStream()Ljava/io/InputStream;|JdkHttpClient|1\n";

  static CollectorStandIn ndc;
  static Process app;

  @BeforeClass
  public static void runApp() throws Exception
  {
    File entries = File.createTempFile("frameworks-entry-points", ".txt");
    Files.write(entries.toPath(), ENTRY_POINTS.getBytes());
    ndc = new CollectorStandIn();
    app = new ProcessBuilder(CollectorStandIn.java(), "-javaagent:" + ND_HOME + "/lib/cavagent.jar=ndHome=" + ND_HOME + ",ndAgentJar=" + ND_HOME
        + "/lib/ndagent-with-dep.jar,tier=fwTier,server=fwSrv,instance=fwApp," + ndc.agentArgs(),
        "-cp", System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*aws-lambda-java-events[^" + File.pathSeparator + "]*", ""),
        FrameworksApp.class.getName())
        .redirectErrorStream(true).redirectOutput(File.createTempFile("frameworks-it", ".log")).start();
    ndc.await("nd_ctrl_msg_rep:result=Ok;");
    ndc.command("start " + entries.getPath() + " enableReactorLibSupport=1");
    ndc.await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");
    ndc.await("nd_data_msg_req:");
    OutputStream go = app.getOutputStream();
    go.write("go\n".getBytes());
    go.flush();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    if (app != null) app.destroyForcibly().waitFor();
    if (ndc != null) ndc.close();
  }

  /** The flowpath record (type 4) of the transaction named {@code bt}. */
  static String flowpath(String bt) throws Exception
  {
    String header = ndc.await("flowpath header: 2,", "," + bt + ",");
    String fp = header.substring(header.indexOf("2,") + 2, header.indexOf(':', header.indexOf("2,")));
    return ndc.await("] 4," + fp + ":::");
  }

  /** Asserts that the flowpath of {@code bt} holds a callout (sync T or async a) to {@code path}. */
  static void assertCallout(String bt, String path) throws Exception
  {
    String meta = ndc.await("resource url meta: 26,", path);
    String urlId = meta.split("26,")[1].split(",")[0];
    String record = flowpath(bt);
    assertTrue(record, Pattern.compile("_[Ta]\\d+:[^_]*:-:\\d+(:0)?:" + urlId + "(:|_|$)").matcher(record).find());
  }

  @Test
  public void nettyRequestIsATransaction() throws Exception
  {
    assertTrue(flowpath("/nettyOrder?id=1").contains(",200,"));
  }

  @Test
  public void undertowRequestIsATransaction() throws Exception
  {
    assertTrue(flowpath("/undertowOrder").contains(",200,"));
  }

  /** The exception leaves the entry handler: the transaction ends with the 500 Undertow answers. */
  @Test
  public void undertowRequestThatThrowsIsATransactionWith500() throws Exception
  {
    assertTrue(flowpath("/undertowFail").contains(",500,"));
  }

  @Test
  public void reactorStepOnAnotherThreadJoinsTheTransaction() throws Exception
  {
    assertCallout("/reactorOrder", "/reactorBackend");
  }

  @Test
  public void okHttpEnqueueIsAnAsyncCallout() throws Exception
  {
    assertCallout("/okhttpOrder", "/okhttpBackend");
  }

  @Test
  public void awsSdkCallIsACalloutToItsEndpoint() throws Exception
  {
    assertCallout("/awsOrder", "//localhost:");
  }
}
