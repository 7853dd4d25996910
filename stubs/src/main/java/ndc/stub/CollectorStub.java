/*
 * Stand-in for the collector (NDC), the agent's peer, which commands agents and is not part of
 * this project. Written from the agent's side of the talk (Server, NDListener,
 * NDBulkDataConnection, NDDataDispatcher, NIODataDispatcher, NDMessageHandler): it listens on a
 * loopback port, answers the agent's opening control request, sends the control requests a user
 * gives it (from a file and then standard input), accepts the data connections the agent opens,
 * and prints every control line and data record it receives.
 *
 * Usage: java -jar nd-collector-stub.jar --port N [--commands FILE] [--out DIR]
 */
package ndc.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CollectorStub {

  final int port;
  final File outDir;
  /** Profiles offered in start_instrumentation, by the name the agent asks them back with. */
  final Map<String, Profile> profiles = new ConcurrentHashMap<>();
  /** Files of file-based keywords offered in start_instrumentation, by keyword. */
  final Map<String, Profile> keywordFiles = new ConcurrentHashMap<>();
  /** Content waiting for the bulk connection of an upload_file_req, by request Id. */
  final Map<String, byte[]> pendingUploads = new ConcurrentHashMap<>();
  final AtomicInteger requestIds = new AtomicInteger(0);
  final AtomicInteger threadDumps = new AtomicInteger(0);
  private final AtomicInteger connectionIds = new AtomicInteger(0);
  /** Every line printed as received, for the "wait" command. */
  private final List<String> received = new ArrayList<>();
  private volatile ControlSession control;

  CollectorStub(int port, File outDir) {
    this.port = port;
    this.outDir = outDir;
  }

  public static void main(String[] args) throws Exception {
    int port = -1;
    String commands = null;
    String out = "ndc-stub-out";
    for (int i = 0; i < args.length; i++) {
      if ("--port".equals(args[i]) && i + 1 < args.length) {
        port = Integer.parseInt(args[++i]);
      } else if ("--commands".equals(args[i]) && i + 1 < args.length) {
        commands = args[++i];
      } else if ("--out".equals(args[i]) && i + 1 < args.length) {
        out = args[++i];
      } else {
        usage("unknown argument " + args[i]);
      }
    }
    if (port < 0) {
      usage("--port is required");
    }
    CollectorStub stub = new CollectorStub(port, new File(out));
    stub.outDir.mkdirs();
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    stub.log("stub", "listening on 127.0.0.1:" + server.getLocalPort() + ", files go to " + stub.outDir.getAbsolutePath());
    Thread commandThread = new Thread(new CommandRunner(stub, commands), "stub-commands");
    commandThread.setDaemon(true);
    commandThread.start();
    while (true) {
      Socket socket = server.accept();
      Thread t = new Thread(() -> stub.serve(socket), "stub-conn");
      t.setDaemon(true);
      t.start();
    }
  }

  private static void usage(String problem) {
    System.err.println(problem);
    System.err.println("usage: java -jar nd-collector-stub.jar --port N [--commands FILE] [--out DIR]");
    System.exit(2);
  }

  /** The first line tells what the agent opened: the control connection or a data connection. */
  private void serve(Socket socket) {
    int id = connectionIds.incrementAndGet();
    try (Socket s = socket) {
      LineInput in = new LineInput(s.getInputStream());
      OutputStream out = s.getOutputStream();
      String first = in.readLine();
      if (first == null) {
        return;
      }
      if (first.startsWith("nd_ctrl_msg_req:")) {
        ControlSession session = new ControlSession(this, id, in, out);
        session.open(first);
        synchronized (this) {
          control = session;
          notifyAll();
        }
        session.run();
      } else {
        new DataSession(this, id, in, out).run(first);
      }
    } catch (IOException e) {
      log("conn#" + id, "closed: " + e.getMessage());
    }
  }

  ControlSession awaitControl() throws InterruptedException {
    synchronized (this) {
      if (control == null || control.isClosed()) {
        log("stub", "waiting for the agent's control connection");
      }
      while (control == null || control.isClosed()) {
        wait(1000);
      }
    }
    return control;
  }

  void controlClosed(ControlSession session) {
    if (control == session) {
      control = null;
    }
  }

  /** Prints a line sent by the stub. */
  void log(String tag, String line) {
    synchronized (System.out) {
      System.out.println("[" + tag + "] " + line);
      System.out.flush();
    }
  }

  /** Prints a line received from the agent and keeps it for "wait". */
  void received(String tag, String line) {
    log(tag, line);
    synchronized (received) {
      received.add(line);
      received.notifyAll();
    }
  }

  int receivedCount() {
    synchronized (received) {
      return received.size();
    }
  }

  /** Waits for a received line, from index {@code from} on, that contains {@code text}. */
  String awaitReceived(int from, String text, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    synchronized (received) {
      int i = from;
      while (true) {
        for (; i < received.size(); i++) {
          if (received.get(i).contains(text)) {
            return received.get(i);
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        received.wait(left);
      }
    }
  }

  File saveFile(String name, byte[] content) throws IOException {
    File f = new File(outDir, name);
    f.getParentFile().mkdirs();
    try (OutputStream os = new java.io.FileOutputStream(f)) {
      os.write(content);
    }
    return f;
  }

  /** An instrumentation profile or a keyword file as sent on the control connection. */
  static final class Profile {
    final String name;
    final byte[] content;
    final long lmd;

    Profile(String name, byte[] content, long lmd) {
      this.name = name;
      this.content = content;
      this.lmd = lmd;
    }

    /**
     * Reads a profile and ends every line with '\n': the agent counts each line it reads as its
     * length plus one and stops when that count equals the announced size.
     */
    static Profile load(String name, InputStream in, long lmd) throws IOException {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      StringBuilder sb = new StringBuilder();
      for (String line : text.split("\r?\n")) {
        if (!line.isEmpty()) {
          sb.append(line).append('\n');
        }
      }
      return new Profile(name, sb.toString().getBytes(StandardCharsets.UTF_8), lmd);
    }
  }
}
