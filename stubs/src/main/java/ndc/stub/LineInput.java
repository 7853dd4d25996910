/*
 * Stand-in for the collector (NDC), the agent's peer, which is not part of this project.
 * Reads what the agent writes on a connection: '\n'-ended text lines, and raw byte payloads
 * whose length a header line announced (thread dumps, files).
 */
package ndc.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LineInput {
  private final InputStream in;

  LineInput(InputStream in) {
    this.in = new BufferedInputStream(in, 64 * 1024);
  }

  /** Next line without its '\n' (and a '\r' before it), or null at the end of the stream. */
  String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(256);
    int b;
    while ((b = in.read()) != -1) {
      if (b == '\n') {
        return toText(line);
      }
      line.write(b);
    }
    return line.size() > 0 ? toText(line) : null;
  }

  byte[] readExactly(long n) throws IOException {
    byte[] buf = new byte[(int) n];
    int off = 0;
    while (off < buf.length) {
      int r = in.read(buf, off, buf.length - off);
      if (r == -1) {
        throw new EOFException("connection closed after " + off + " of " + n + " bytes");
      }
      off += r;
    }
    return buf;
  }

  byte[] readToEnd() throws IOException {
    return in.readAllBytes();
  }

  private static String toText(ByteArrayOutputStream line) {
    byte[] b = line.toByteArray();
    int len = b.length;
    if (len > 0 && b[len - 1] == '\r') {
      len--;
    }
    return new String(b, 0, len, StandardCharsets.UTF_8);
  }
}
