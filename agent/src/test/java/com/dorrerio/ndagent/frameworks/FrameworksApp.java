/*
 * Starts a loopback JDK HttpServer as the backend, prints READY and blocks until a line arrives on
 * standard input, then starts a Netty server and an Undertow server on free loopback ports. It
 * requests each route once and prints each answer or the exception it caused, then prints DONE and
 * sleeps until the process is killed. The Undertow routes for Reactor, OkHttp and S3 each call the
 * backend before they answer. The order matters: backendPort is set, and the parent has been
 * released through standard input, before any framework code runs.
 */
package com.dorrerio.ndagent.frameworks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerKeepAliveHandler;
import io.netty.handler.codec.http.HttpVersion;
import io.undertow.Handlers;
import io.undertow.Undertow;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * The application FrameworksIT runs under the agent: once the collector has started
 * instrumentation (a line on standard input), a request to a Netty HTTP server, one to an Undertow
 * server, one whose handler throws, and, inside Undertow requests, a Reactor pipeline whose step
 * runs on another thread, an OkHttp enqueue call and an AWS SDK (S3) call; these call a plain
 * loopback backend.
 */
public class FrameworksApp
{
  /**
   * Written once in main before any server starts; read later by reactor, okhttp and aws on
   * request and worker threads.
   */
  static int backendPort;

  public static void main(String[] args) throws Exception
  {
    // Port 0 lets the system pick a free port, and a backlog of 0 lets the system pick its default
    // queue length.
    HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets 200 with the body "ok"; the declared length of 2 must match the two bytes
    // written, or the client reads a short or truncated body.
    backend.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("ok".getBytes()); x.close(); });
    backend.start();
    backendPort = backend.getAddress().getPort();
    // The parent waits for READY before it configures instrumentation; readLine then holds every
    // framework call until the parent writes its line. End of input returns null and also lets the
    // app go on.
    System.out.println("READY");
    new BufferedReader(new InputStreamReader(System.in)).readLine();

    // The same group is passed once to group(), so it both accepts connections and serves them.
    MultiThreadIoEventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    Channel netty = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch)
          {
            // The codec turns bytes into HTTP messages, and the keep-alive handler manages reuse
            // of the connection. The last handler matches only the request head, so content parts
            // are passed on past it.
            ch.pipeline().addLast(new HttpServerCodec(), new HttpServerKeepAliveHandler(), new SimpleChannelInboundHandler<HttpRequest>() {
              @Override
              protected void channelRead0(ChannelHandlerContext ctx, HttpRequest req)
              {
                DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                // A zero Content-Length lets the client finish reading without the connection
                // being closed, so the printed Netty answer is empty.
                res.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
                ctx.writeAndFlush(res);
              }
            });
          }
        }).bind("127.0.0.1", 0).sync().channel();
    // sync() waits for the bind, so the bound channel's local address holds the real port.
    System.out.println("netty " + get(((InetSocketAddress) netty.localAddress()).getPort(), "/nettyOrder?id=1"));

    // Prefix paths route each request; the Reactor, OkHttp and S3 handlers call the backend before
    // sending. /undertowFail throws from its handler, which Undertow answers with a 500.
    Undertow undertow = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(Handlers.path()
        .addPrefixPath("/undertowOrder", x -> x.getResponseSender().send("undertow"))
        .addPrefixPath("/reactorOrder", x -> x.getResponseSender().send(reactor()))
        .addPrefixPath("/okhttpOrder", x -> x.getResponseSender().send(okhttp()))
        .addPrefixPath("/undertowFail", x -> { throw new IllegalStateException("order failed"); })
        .addPrefixPath("/awsOrder", x -> x.getResponseSender().send(aws()))).build();
    undertow.start();
    // The builder added exactly one listener, so index 0 is it.
    int port = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
    // Requests run one after another, so each route's backend call belongs to its own request.
    for (String path : new String[] {"/undertowOrder", "/reactorOrder", "/okhttpOrder", "/undertowFail", "/awsOrder"})
      try
      {
        System.out.println(path + " " + get(port, path));
      }
      catch (IOException e)
      {
        // HttpURLConnection throws IOException when the status is 400 or above, so the 500 from
        // /undertowFail is printed here and the loop goes on.
        System.out.println(path + " " + e);
      }
    System.out.println("DONE");
    // Keeps the JVM and its servers alive until the parent destroys the process.
    Thread.sleep(Long.MAX_VALUE);
  }

  /** The backend call runs on a Reactor worker thread, not on the request's thread. */
  static String reactor()
  {
    // block() waits on the request thread for the mapped value. An IOException is wrapped in a
    // RuntimeException so that block() rethrows it.
    return Mono.just("/reactorBackend").publishOn(Schedulers.boundedElastic()).map(p -> {
      try { return get(backendPort, p); } catch (IOException e) { throw new RuntimeException(e); }
    }).block();
  }

  static String okhttp() throws Exception
  {
    // The future carries the callback's result from OkHttp's dispatcher thread back to the calling
    // thread.
    CompletableFuture<String> done = new CompletableFuture<>();
    new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + backendPort + "/okhttpBackend").build()).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) throws IOException
      {
        // string() reads the whole body and closes it.
        done.complete(response.body().string());
      }

      @Override
      public void onFailure(Call call, IOException e)
      {
        done.completeExceptionally(e);
      }
    });
    // The wait is bounded at 30 seconds; a timeout, or the failure passed to
    // completeExceptionally, propagates out of the handler.
    return done.get(30, TimeUnit.SECONDS);
  }

  /** The backend stands in for S3, named by localhost so that its URL differs from the other calls'. */
  static String aws()
  {
    // Path-style access puts the bucket in the path (/orders/1) rather than the host name, so the
    // loopback backend receives the request. Anonymous credentials skip request signing, and the
    // region is required by the endpoint configuration.
    return AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://localhost:" + backendPort, "us-east-1"))
        .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials())).build()
        .getObjectAsString("orders", "1");
  }

  /**
   * try-with-resources closes the stream. The body is decoded with the platform default charset.
   */
  static String get(int port, String path) throws IOException
  {
    try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream())
    {
      return new String(in.readAllBytes());
    }
  }
}
