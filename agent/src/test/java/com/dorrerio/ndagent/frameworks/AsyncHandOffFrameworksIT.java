package com.dorrerio.ndagent.frameworks;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

import com.dorrerio.frameworks.AsyncHandOffFrameworksApp;
import com.dorrerio.otel.CollectorStandIn;

/**
 * The real async Mongo driver, OkHttp, Undertow, Play and Akka classes, loaded in a child JVM under the
 * agent after start_instrumentation from the collector stand-in: each call of the app must reach
 * the stand-in as a callout in the app's transaction or as a transaction of its own. Mongo is
 * pointed at a closed local port; the Play action is called on the controller as Play's router
 * would, without a Play server.
 */
public class AsyncHandOffFrameworksIT
{
  private static final String ENTRY_POINTS = String.join("\n",
      "com.dorrerio.frameworks.AsyncHandOffFrameworksApp$Calls.mongo()V|genericEntry:/mongo|1",
      "com.mongodb.async.client.MongoCollectionImpl|mongodb|1",
      "com.dorrerio.frameworks.AsyncHandOffFrameworksApp$Calls.okhttp()V|genericEntry:/okhttp|1",
      "okhttp3.internal.connection.RealCall.enqueue(Lokhttp3/Callback;)V|AsyncHttpCallout|1",
      "io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;|UNDERTOW|1",
      "com.dorrerio.frameworks.AsyncHandOffFrameworksApp$DispatchHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V|UNDERTOW|1",
      "com.dorrerio.frameworks.AsyncHandOffFrameworksApp$OrderActor.onReceive(Ljava/lang/Object;)V|AkkaEntry|1") + "\n";

  private static Process run(String call, CollectorStandIn ndc, String keywords) throws Exception
  {
    return run(AsyncHandOffFrameworksApp.class, ENTRY_POINTS, call, ndc, keywords);
  }

  /** Starts {@code appClass} under the agent, sends start_instrumentation with its entry points and {@code keywords}, then lets the app run {@code call}. */
  static Process run(Class<?> appClass, String entryPoints, String call, CollectorStandIn ndc, String keywords) throws Exception
  {
    String ndHome = new File(System.getProperty("ndHome", "target/ndHome")).getAbsolutePath();
    File work = Files.createTempDirectory("nd-frameworks").toFile();
    File entries = new File(work, "frameworks_entry_points.txt");
    Files.write(entries.toPath(), entryPoints.getBytes());
    Process app = new ProcessBuilder(CollectorStandIn.java(),
        "-javaagent:" + ndHome + "/lib/cavagent.jar=tier=fwTier,server=fwSrv,instance=fwApp,ndHome=" + ndHome
            + ",ndAgentJar=" + ndHome + "/lib/ndagent-with-dep.jar," + ndc.agentArgs(),
        "-cp", System.getProperty("java.class.path"), appClass.getName(), call)
        .redirectErrorStream(true).redirectOutput(new File(work, "app.out")).start();
    ndc.command("start " + entries + " enableBackendMonitor=1;" + keywords);
    ndc.await("nd_control_rep:action=start_instrumentation;status=starting;result=Ok;");
    OutputStream in = app.getOutputStream();
    in.write("go\n".getBytes());
    in.flush();
    return app;
  }

  /** insertOne against a closed port: the async callout of /mongo, ended as failed (-1) by the callback's onResult. */
  @Test
  public void mongoAsyncInsertUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("mongo", ndc, "dumpSQLQuery=1");
      try
      {
        ndc.await("sql (prepared) meta: 22,", ",ORDERS_INSERT");
        ndc.await("flowpath header: 2,", ",/mongo,");
        ndc.await("] 80,", ",A1:", ":-1:");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** An enqueued OkHttp call of /okhttp: its callback ends the async callout with the status the server answered. */
  @Test
  public void okHttpCallbackEndsTheCalloutWithItsStatusUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("okhttp", ndc, "");
      try
      {
        String meta = ndc.await("resource url meta: 26,", "/okhttpCreated");
        ndc.await("] 80,", ",OkHttp ", ":201:" + meta.split("26,")[1].split(",")[0] + ":");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** exchange.dispatch: the transaction begun on the IO thread ends, with its status, on the worker. */
  @Test
  public void undertowDispatchedRunnableUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("undertow", ndc, "");
      try
      {
        String header = ndc.await("flowpath header: 2,", ",/undertowDispatch,", ",XNIO-1 task-");
        ndc.await("] 4," + header.split("header: 2,")[1].split(":")[0] + ":::,200,");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** A play.mvc.Controller action found by auto detection is a transaction. */
  @Test
  public void playControllerActionUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("play", ndc, "enableAutoDetectPlayEntryPoint=1");
      try
      {
        ndc.await("flowpath header: 2,", ",com.dorrerio.frameworks.AsyncHandOffFrameworksApp$OrderController.order()Lplay/mvc/Result;,");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** An AkkaEntry actor method, called by Akka's dispatcher, is a transaction. */
  @Test
  public void akkaActorMessageUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("akka", ndc, "");
      try
      {
        ndc.await("flowpath header: 2,", "$OrderActor.onReceive(Ljava/lang/Object;)V,", ",nd-akka.actor.default-dispatcher-");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }
}
