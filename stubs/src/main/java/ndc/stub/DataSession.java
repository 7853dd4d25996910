/*
 * Stand-in for the collector (NDC): its side of the connections the agent opens besides the
 * control connection. Each announces itself with one "<kind>_req:" line:
 * - data connections (the agent's NDDataDispatcher, NIODataDispatcher, app log): e.g.
 *   "nd_data_msg_req:", "app_log_data_req:", "auto_sensor_thread_hotspot_data_req:"; the agent
 *   reads one reply line, then sends records, one per line;
 * - bulk connections (the agent's NDBulkDataConnection): "download_file_data_req:" followed by
 *   the file, "upload_file_data_req:" after which the agent reads the file's bytes, and
 *   "nd_meta_data_rep:action=get_thread_dump;...;Size=N;CompressMode=0|1;..." followed by the
 *   thread dump (NDThreadDumpProvider).
 */
package ndc.stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class DataSession {
  private final CollectorStub stub;
  private final String tag;
  private final LineInput in;
  private final OutputStream out;

  DataSession(CollectorStub stub, int id, LineInput in, OutputStream out) {
    this.stub = stub;
    this.tag = "data#" + id;
    this.in = in;
    this.out = out;
  }

  void run(String opening) throws IOException {
    stub.received(tag + " <", opening);
    if (opening.startsWith("download_file_data_req:")) {
      receiveFile(opening);
      return;
    }
    if (opening.startsWith("upload_file_data_req:")) {
      sendFile(opening);
      return;
    }
    if (opening.startsWith("nd_meta_data_rep:action=get_thread_dump;")) {
      receiveThreadDump(opening);
      return;
    }
    int colon = opening.indexOf(':');
    if (colon > 0 && opening.substring(0, colon).endsWith("_req")) {
      String reply = opening.substring(0, colon - 4) + "_rep:result=Ok;";
      out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      stub.log(tag + " >", reply);
    }
    long records = 0;
    String line;
    while ((line = in.readLine()) != null) {
      // The agent's data heart beat is an empty line.
      if (!line.isEmpty()) {
        records++;
        stub.received(tag + " <", label(line) + line);
      }
    }
    stub.log(tag, "closed by the agent after " + records + " records");
  }

  /** The file follows the header, after a "File Downloaded" line, until the agent closes. */
  private void receiveFile(String header) throws IOException {
    Map<String, String> f = ControlSession.fields(header.substring(header.indexOf(':') + 1));
    byte[] body = in.readToEnd();
    byte[] marker = "File Downloaded\n".getBytes(StandardCharsets.US_ASCII);
    int skip = startsWith(body, marker) ? marker.length : 0;
    byte[] content = java.util.Arrays.copyOfRange(body, skip, body.length);
    String name = new File(f.getOrDefault("FileName", "download_" + f.get("Id"))).getName();
    File saved = stub.saveFile("downloads/" + name, content);
    String head = new String(content, 0, Math.min(18, content.length), StandardCharsets.US_ASCII).replaceAll("[^\\x20-\\x7e]", ".");
    stub.received(tag + " <", "<file Id=" + f.get("Id") + " " + name + ": " + content.length + " of Size=" + f.get("Size")
        + " bytes, saved to " + saved.getPath() + ", starts with \"" + head + "\">");
  }

  /** The dump follows its header: "Size" bytes, gzip-compressed when CompressMode=1. */
  private void receiveThreadDump(String header) throws IOException {
    Map<String, String> f = ControlSession.fields(header.substring(header.indexOf(':') + 1));
    long size = Long.parseLong(f.get("Size"));
    boolean gzip = "1".equals(f.get("CompressMode"));
    byte[] payload = in.readExactly(size);
    in.readToEnd();
    if (gzip) {
      payload = new GZIPInputStream(new ByteArrayInputStream(payload)).readAllBytes();
    }
    String text = new String(payload, StandardCharsets.UTF_8);
    File saved = stub.saveFile("thread_dump_" + stub.threadDumps.incrementAndGet() + ".txt", payload);
    int threads = 0;
    for (String l : text.split("\n")) {
      if (l.startsWith("\"")) {
        threads++;
      }
    }
    stub.received(tag + " <", "<thread dump: " + size + " bytes, " + threads + " threads, saved to " + saved.getPath() + ">");
    stub.received(tag + " <", text.contains("\n") ? text.substring(0, text.indexOf('\n')) : text);
  }

  private void sendFile(String header) throws IOException {
    Map<String, String> f = ControlSession.fields(header.substring(header.indexOf(':') + 1));
    byte[] content = stub.pendingUploads.remove(f.get("Id"));
    if (content == null) {
      stub.log("stub", "no upload is waiting for Id=" + f.get("Id"));
      return;
    }
    out.write(content);
    out.flush();
    stub.log(tag + " >", "<" + content.length + " bytes of " + f.get("FileName") + ">");
    // The agent closes once it has read the announced size and written the file.
    in.readToEnd();
    stub.received(tag + " <", "<upload Id=" + f.get("Id") + " done: " + content.length + " bytes of " + f.get("FileName") + ">");
  }

  /** Names of the record kinds read from the agent's code, shown before the raw record. */
  private static String label(String record) {
    int comma = record.indexOf(',');
    String id = comma > 0 ? record.substring(0, comma) : "";
    switch (id) {
      case "2": return "flowpath header: ";
      case "82": return "flowpath header (thread): ";
      case "22": return "sql (prepared) meta: ";
      case "23": return "sql meta: ";
      case "26": return "resource url meta: ";
      case "11": return "meta data mark: ";
      default: return "";
    }
  }

  private static boolean startsWith(byte[] body, byte[] prefix) {
    if (body.length < prefix.length) {
      return false;
    }
    for (int i = 0; i < prefix.length; i++) {
      if (body[i] != prefix[i]) {
        return false;
      }
    }
    return true;
  }
}
