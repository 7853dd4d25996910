package com.dorrerio.otel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The collector stand-in (stubs/) in a child process; tests read what the agent sent it. */
public class CollectorStandIn implements AutoCloseable {
  static final long TIMEOUT = 120_000;

  public final int port;
  private final Process stub;
  private final File out;

  public CollectorStandIn() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    File work = Files.createTempDirectory("nd-stub").toFile();
    out = new File(work, "stub.out");
    stub = new ProcessBuilder(java(), "-jar", System.getProperty("stubJar"), "--port", String.valueOf(port),
        "--out", new File(work, "files").getPath()).redirectErrorStream(true).redirectOutput(out).start();
    await("listening on 127.0.0.1:" + port);
  }

  public static String java() {
    return System.getProperty("java.home") + "/bin/java";
  }

  /** Agent arguments that reach this stand-in over plain TCP without the first minute's wait. */
  public String agentArgs() {
    return "ndcHost=127.0.0.1,ndcPort=" + port + ",NDC_COMM_PROTOCOL=TCP,sleepInterval=1000";
  }

  public void command(String line) throws IOException {
    OutputStream in = stub.getOutputStream();
    in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    in.flush();
  }

  /** Waits for a line of the stand-in's output holding every one of {@code texts}. */
  public String await(String... texts) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT;
    List<String> lines;
    do {
      lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
      for (String l : lines)
        if (Arrays.stream(texts).allMatch(l::contains)) return l;
      Thread.sleep(200);
    } while (stub.isAlive() && System.currentTimeMillis() < end);
    throw new AssertionError("no line with " + Arrays.toString(texts) + " at the stand-in:\n" + String.join("\n", lines));
  }

  @Override
  public void close() {
    stub.destroyForcibly();
  }
}
