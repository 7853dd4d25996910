package com.dorrerio.frameworks;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.async.SingleResultCallback;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;

import com.sun.net.httpserver.HttpServer;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedAbstractActor;
import akka.pattern.Patterns;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * The application of AsyncHandOffFrameworksIT (outside the agent's own packages, which it leaves alone):
 * waits for a line on standard input, sent after start_instrumentation, then runs one call.
 */
public class AsyncHandOffFrameworksApp
{
  public static void main(String[] args) throws Exception
  {
    // Play auto detection retransforms the controllers already loaded at start_instrumentation.
    System.out.println("loaded " + OrderController.class);
    new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).readLine();
    Calls.class.getMethod(args[0]).invoke(null);
    System.out.println("CALL DONE " + args[0]);
    Thread.sleep(120_000);
  }

  /** A Play controller; Play's router calls its action on the controller instance. */
  public static class OrderController extends Controller
  {
    public Result order()
    {
      return ok("order 1");
    }
  }

  public static class OrderActor extends UntypedAbstractActor
  {
    @Override
    public void onReceive(Object message)
    {
      getSender().tell("done " + message, getSelf());
    }
  }

  /** The OkHttp callback, in a package the agent instruments. */
  public static class OrderCallback implements Callback
  {
    final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void onResponse(Call call, Response response)
    {
      System.out.println("OKHTTP " + response.code());
      done.countDown();
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
      System.out.println("OKHTTP failed " + e);
      done.countDown();
    }
  }

  /** mongo and okhttp are transactions (genericEntry in AsyncHandOffFrameworksIT's entry points); the others start their own. */
  public static class Calls
  {
    public static void mongo() throws Exception
    {
      int closed;
      try (ServerSocket s = new ServerSocket(0))
      {
        closed = s.getLocalPort();
      }
      MongoClient client = MongoClients.create(MongoClientSettings.builder()
          .applyConnectionString(new ConnectionString("mongodb://127.0.0.1:" + closed))
          .applyToClusterSettings(b -> b.serverSelectionTimeout(2, TimeUnit.SECONDS)).build());
      CountDownLatch done = new CountDownLatch(1);
      client.getDatabase("nd").getCollection("orders").insertOne(new Document("id", 1), new SingleResultCallback<Void>() {
        @Override
        public void onResult(Void result, Throwable t)
        {
          System.out.println("MONGO failed as expected: " + t);
          done.countDown();
        }
      });
      done.await(30, TimeUnit.SECONDS);
    }

    /** An enqueued call to a loopback server that answers 201. */
    public static void okhttp() throws Exception
    {
      HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      backend.createContext("/", x -> { x.sendResponseHeaders(201, -1); x.close(); });
      backend.start();
      OrderCallback cb = new OrderCallback();
      new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + backend.getAddress().getPort() + "/okhttpCreated").build()).enqueue(cb);
      cb.done.await(30, TimeUnit.SECONDS);
    }

    /** The handler hands the request to a worker thread with exchange.dispatch, which runs it through a Runnable. */
    public static void undertow() throws Exception
    {
      Undertow server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(new DispatchHandler()).build();
      server.start();
      int port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
      try (InputStream in = new URL("http://127.0.0.1:" + port + "/undertowDispatch").openStream())
      {
        System.out.println("UNDERTOW " + new String(in.readAllBytes()));
      }
    }

    public static void play()
    {
      System.out.println("PLAY " + new OrderController().order().status());
    }

    public static void akka() throws Exception
    {
      ActorSystem system = ActorSystem.create("nd");
      ActorRef actor = system.actorOf(Props.create(OrderActor.class));
      System.out.println("AKKA " + Patterns.ask(actor, "order 1", Duration.ofSeconds(10)).toCompletableFuture().get());
      system.terminate();
    }
  }

  /** Undertow's usual way to leave the IO thread: the handler dispatches itself to a worker. */
  public static class DispatchHandler implements io.undertow.server.HttpHandler
  {
    @Override
    public void handleRequest(HttpServerExchange exchange)
    {
      if (exchange.isInIoThread())
        exchange.dispatch(this);
      else
        exchange.getResponseSender().send("dispatched on " + Thread.currentThread().getName());
    }
  }
}
