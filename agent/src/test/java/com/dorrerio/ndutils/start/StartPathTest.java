/*
 * Drives the agent's Server through its non-public collector-message handler, with a dynamic proxy
 * standing in for the collector's control connection: whatever the agent sends is appended to
 * `sent`, and each line it reads is taken from `toRead`, so an empty queue acts as a read timeout.
 * Each step clears `sent`, feeds one message, then compares the reply text. Server.connection and
 * several NDSys, ReqResBodyProcessor and NDCServerConfig values are static, so every test assigns
 * what it relies on before running. Other tests cover collector failover order, the app-log
 * buffer, thread callouts and request and response body capture on HttpClient streams.
 */
package com.dorrerio.ndutils.start;

import static org.junit.Assert.*;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionError;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.ndutils.NDCServerConfig;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.ReqResBodyProcessor;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;

public class StartPathTest {

  /**
   * Everything the agent sent, decoded with the default charset; reset with setLength(0) so each
   * assertion sees one exchange only.
   */
  private final StringBuilder sent = new StringBuilder();
  /**
   * Lines the agent will read, served first in, first out.
   */
  private final ArrayDeque<String> toRead = new ArrayDeque<>();

  /** Control connection of the collector: records what the agent sends, serves queued lines. */
  private Connection controlConnection() {
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
      switch (m.getName()) {
        // The three-argument form is (bytes, offset, length) and the two-argument form is (bytes,
        // length), so the last argument is always the length; for example ("abc", 1, 2) appends
        // "bc".
        case "sendRequest": sent.append(new String((byte[]) a[0], a.length == 3 ? (int) a[1] : 0, (int) a[a.length - 1])); return null;
        case "readResponseLine":
          // The socket-timeout exception is how the tests make content that never arrives.
          if (toRead.isEmpty()) throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "timed out");
          return toRead.poll();
        case "toString": return "collector";
        // Boolean and int methods need non-null answers, because a proxy returning null for a
        // primitive return type throws NullPointerException.
        default: return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
      }
    });
  }

  private static void receive(Server server, String msg) throws Exception {
    // getDeclaredMethod plus setAccessible reaches the handler even though it is not public.
    Method m = Server.class.getDeclaredMethod("handleReceivedClientMessageFromNDCollector", String.class);
    m.setAccessible(true);
    m.invoke(server, msg);
  }

  @Test
  public void autoDiscoveryWithSettingsFileAndLoadedClassDiscoveryAnswerTheCollector() throws Exception {
    // Only String and Integer are reported as loaded, which is where totalClasses=2 in the replies
    // comes from.
    NDSys.instrumentation = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(), new Class[]{Instrumentation.class},
        (p, m, a) -> m.getName().equals("getAllLoadedClasses") ? new Class[]{String.class, Integer.class} : null);
    Server.connection = controlConnection();
    Server server = new Server();

    receive(server, "nd_control_req:action=auto_discovery;adsf=ad.txt;");
    assertEquals("nd_control_req:action=send_file_content;adsf=ad.txt;\n", sent.toString());

    String[] file = {"# filtres du café", "wpfc=java.lang.String", "wpfm=isEmpty", "mode=0"};
    int size = 0; // in bytes, as the collector counts it
    // With a UTF-8 default charset "é" is two bytes, so the sizes are 19 + 22 + 13 + 7 = 61, not
    // the character count.
    for (String line : file) { toRead.add(line); size += line.getBytes().length + 1; }
    sent.setLength(0);
    receive(server, "nd_control_rep:action=send_file_content;adsf=ad.txt;size=" + size + ";");
    String out = sent.toString();
    assertTrue(out, out.startsWith("nd_control_rep:action=send_file_content;adsf=ad.txt;result=Success;\n"
        + "public boolean java.lang.String.isEmpty()\nnd_control_rep:action=auto_discovery;result=Success;totalTimeTaken="));
    // Of String's methods only isEmpty passes the wpfm filter, giving totalMethods=1.
    assertTrue(out, out.endsWith(";totalClasses=2;totalMethods=1;\n"));

    sent.setLength(0); // the file content does not come: error reply, no discovery
    // The queue is empty, so the first read times out; the reply is an error and no auto_discovery
    // line follows.
    receive(server, "nd_control_rep:action=send_file_content;adsf=ad.txt;size=20;");
    assertEquals("nd_control_rep:action=send_file_content;adsf=ad.txt;result=Error:<Unable to receive content of specified file for auto discovery filter settings>\n", sent.toString());

    sent.setLength(0);
    // This request carries its filters inline, so there is no file round trip, and the reply uses
    // the ndc_rep prefix.
    receive(server, "ndc_req:action=discover_loaded_classes;wpfc=java.lang.Integer;wpfm=bitCount;mode=0;");
    assertTrue(sent.toString(), sent.toString().matches("public static int java.lang.Integer.bitCount\\(int\\)\n"
        + "ndc_rep:action=discover_loaded_classes;result=Success;totalTimeTaken=\\d+;totalClasses=2;totalMethods=1;\n"));
  }

  @Test
  public void profileWithNonAsciiTextEndsAtItsByteSize() throws Exception {
    NDSys.targetInstrrofileContentTimeOut = 1; // one read timeout ends a profile that never completes
    Server.connection = controlConnection();
    Server server = new Server();
    String[] profile = {"<?xml version=\"1.0\"?>", "<!-- prix du café -->", "<instrumentationprofile>", "</instrumentationprofile>"};
    int size = 0;
    for (String line : profile) size += line.getBytes().length + 1;
    // Announces a profile of `size` bytes; the line passed on the next call and the queued lines
    // make up exactly that many bytes.
    receive(server, "nd_control_rep:action=instrumentation_profile;result=Ok;instrProfile=p.xml;size=" + size + ";lmd=1;");
    toRead.addAll(Arrays.asList(profile).subList(1, profile.length));
    toRead.add("nd_control_req:action=modify;flushInterval=2000;");
    receive(server, profile[0]);
    // The modify request is still queued, so reading stopped at the announced byte count instead
    // of taking one more line.
    assertEquals("[nd_control_req:action=modify;flushInterval=2000;]", toRead.toString());
  }

  @Test
  public void failoverGoesThroughEveryCollectorOfTheSettings() {
    NDCServerConfig ndc = new NDCServerConfig();
    ndc.addNDCServers("backup1", "7001", false); // backups before the primary, as a settings file may list them
    ndc.addNDCServers("backup2", "7002", false);
    ndc.addNDCServers("primary", "7000", true);
    ndc.addNDCServers("primary", "7003", true);  // the primary's port changed
    StringBuilder ring = new StringBuilder();
    // Each step starts from the array index of the collector just returned, as a reconnect loop
    // would.
    for (int i = 0, idx = 0; i < 3; i++) {
      NDCServerConfig.Servers next = ndc.getNextNDCServer(idx);
      ring.append(next.getNdcHost() + ":" + next.getPort() + " ");
      idx = next.getArrIndex();
    }
    // Cleared before the assertion so that a failure still leaves the shared settings empty.
    ndc.cleareNDCServerSettings();
    // Three steps reach three distinct collectors, and the second entry for primary leaves only
    // port 7003.
    assertEquals("backup1:7001 backup2:7002 primary:7003 ", ring.toString());
  }

  @Test
  public void sourceCodeManagerSetsLogBufferThatKeepsLastAppLogLines() {
    // A buffer size of 2 keeps the last two lines, so logging "one", "two", "three" leaves
    // "two\nthree".
    NDSourceCodeManager.parseExceptionVarConfig("{\"enableExceptionCapture\":true,\"logBufferSize\":2}");
    for (String line : new String[]{"one", "two", "three"})
      NDSys.updateLoggerAccessLog(line, "info");
    assertEquals("two\nthree", NDSysEx.getGlobalData().getLogQueue().displayQueue());
  }

  @Test
  public void startInstrumentationTurnsOnThreadCallouts() {
    new Server().findStatusFromClientMsg("nd_control_req:action=start_instrumentation;status=starting;enableThreadCallout=1;");
    assertTrue(ThreadCallOutHandler.isThreadCallOutEnabled());
  }

  /** Stands for sun.net.NetworkClient, whose subclass HttpClient the adapter hands to NDSysEx. */
  static class NetworkClient { PrintStream serverOutput; InputStream serverInput; }
  /**
   * NDSysEx is given an instance whose class extends one with serverOutput and serverInput fields.
   */
  static class HttpClient extends NetworkClient { }

  @Test
  public void httpClientStreamsCaptureOnlyBodiesOfEachRequestAndResponse() throws Exception {
    ReqResBodyProcessor.setIscaptureBodyDisable(false);
    // Body capture is switched on here and switched off again after the reads, because these
    // settings are static.
    ReqResBodyProcessor.setBodyCaptureSize(0);
    NDTransactionContext ctx = NDTransactionManager.getContext();
    ctx.setTraceRequestFromCavNV(3);
    ctx.setFPHeaderDumped(true);
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    HttpClient client = new HttpClient();
    client.serverOutput = new PrintStream(wire);
    // Two responses back to back: the first has a two-byte body "ok", the second has no
    // Content-Length and ends with "yes".
    client.serverInput = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nokHTTP/1.1 200 OK\r\n\r\nyes".getBytes());
    NDSysEx.setPrintStream(client);
    NDSysEx.setInputStream(client);
    NDSysEx.setPrintStream(client); // wrapped once only

    client.serverOutput.print("POST /a HTTP/1.1\r\n");
    client.serverOutput.print("Host: h\r\n\r\n");
    client.serverOutput.write("ab".getBytes());
    client.serverOutput.print("GET /b HTTP/1.1\r\n\r\n");
    client.serverOutput.flush();
    byte[] in = new byte[100];
    // 17 + 19 + 2 header bytes plus the 2-byte body make exactly 40.
    int n = client.serverInput.read(in, 0, 40); // headers and body "ok"
    // Eight bytes are exactly "HTTP/1.1" of the second status line.
    n += client.serverInput.read(in, n, 8);     // HttpClient peeks at the next status line
    n += client.serverInput.read(in, n, 100 - n);
    ReqResBodyProcessor.setIscaptureBodyDisable(true);

    // The wrapped stream passes every byte through unchanged.
    assertEquals("POST /a HTTP/1.1\r\nHost: h\r\n\r\nabGET /b HTTP/1.1\r\n\r\n", wire.toString());
    assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nokHTTP/1.1 200 OK\r\n\r\nyes", new String(Arrays.copyOf(in, n)));
    // Only bodies are captured, as hex: "ab" becomes 6162, and the body-less GET adds nothing.
    assertEquals("6162", ctx.getCapturedRequestBody().toString());
    // The bodies of both responses, "ok" then "yes", are joined into one hex string.
    assertEquals("6f6b796573", ctx.getCapturedResponseBody().toString());
  }
}
