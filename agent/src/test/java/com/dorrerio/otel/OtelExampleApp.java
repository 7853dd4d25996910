/*
 * Serves /echo on a loopback port picked by the system and calls it every 500 ms until the
 * deadline, printing an ECHO line with the tracestate the server received and a CLIENT line with
 * the status and body.
 */
package com.dorrerio.otel;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/** Run under the OpenTelemetry javaagent: a request every half second, for args[0] ms, to an endpoint that echoes tracestate. */
public class OtelExampleApp {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", ex -> {
      // String.valueOf turns a missing header into the text "null".
      String state = String.valueOf(ex.getRequestHeaders().getFirst("tracestate"));
      System.out.println("ECHO tracestate=" + state);
      byte[] body = state.getBytes();
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    long end = System.currentTimeMillis() + Long.parseLong(args.length > 0 ? args[0] : "60000");
    // The do-while sends at least one request even when the duration is 0.
    do {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo").openConnection();
      try (InputStream in = c.getInputStream()) {
        System.out.println("CLIENT status=" + c.getResponseCode() + " body=" + new String(in.readAllBytes()));
      }
      Thread.sleep(500);
    } while (System.currentTimeMillis() < end);
    server.stop(0);
  }
}
