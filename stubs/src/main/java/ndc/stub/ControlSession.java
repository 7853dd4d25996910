/*
 * Stand-in for the collector (NDC): its side of the agent's control connection (the agent's
 * Server class). The agent opens it with an "nd_ctrl_msg_req:" line and reads one
 * "nd_ctrl_msg_rep:" reply; after that the collector sends requests and the agent answers them.
 */
package ndc.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class ControlSession {
  private final CollectorStub stub;
  private final String tag;
  private final LineInput in;
  private final OutputStream out;
  /** Fields of the agent's opening request (appName, tierName, ndAppServerHost, ndHome, ...). */
  final Map<String, String> agent = new LinkedHashMap<>();
  private volatile boolean closed;

  ControlSession(CollectorStub stub, int id, LineInput in, OutputStream out) {
    this.stub = stub;
    this.tag = "ctrl#" + id;
    this.in = in;
    this.out = out;
  }

  boolean isClosed() {
    return closed;
  }

  /** Answers the agent's opening request; the session takes commands only after this. */
  void open(String opening) throws IOException {
    stub.received(tag + " <", opening);
    agent.putAll(fields(opening.substring(opening.indexOf(':') + 1)));
    // No test run is going on until a start_instrumentation is sent. "state=" turns the agent's
    // heart beat on; a state of 0 would mean the collector is in a failed-over state.
    send("nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;state=1;");
  }

  void run() throws IOException {
    try {
      String line;
      while ((line = in.readLine()) != null) {
        stub.received(tag + " <", line);
        answer(line);
      }
      stub.log(tag, "closed by the agent");
    } finally {
      closed = true;
      stub.controlClosed(this);
    }
  }

  /** Answers what the agent asks on its own; everything else is only printed. */
  private void answer(String line) throws IOException {
    if (line.startsWith("nd_control_req:action=reconnect;heartBeat")) {
      send("nd_control_rep:action=reconnect;result=Ok;");
    } else if (line.startsWith("nd_control_req:action=send_instrumentation_profile;")) {
      sendProfile(fields(line).get("instrProfile"));
    } else if (line.startsWith("nd_control_req:action=send_file;")) {
      sendKeywordFile(fields(line).get("keyword"));
    }
  }

  /** The agent reads "size" bytes of profile lines after this acknowledgement. */
  private void sendProfile(String name) throws IOException {
    CollectorStub.Profile p = name == null ? null : stub.profiles.get(name);
    if (p == null) {
      stub.log("stub", "the agent asked for an unknown instrumentation profile: " + name);
      return;
    }
    synchronized (out) {
      send("nd_control_rep:action=instrumentation_profile;result=Ok;instrProfile=" + p.name
          + ";size=" + p.content.length + ";lmd=" + p.lmd + ";");
      out.write(p.content);
      out.flush();
    }
    stub.log(tag + " >", "<" + p.content.length + " bytes of instrumentation profile " + p.name + ">");
  }

  /** The agent reads "size" characters of the keyword's file after this header. */
  private void sendKeywordFile(String keyword) throws IOException {
    CollectorStub.Profile f = keyword == null ? null : stub.keywordFiles.get(keyword);
    if (f == null) {
      stub.log("stub", "the agent asked for the file of an unknown keyword: " + keyword);
      return;
    }
    synchronized (out) {
      send("nd_control_rep:action=file;keyword=" + keyword + ";size=" + f.content.length + ";lmd=" + f.lmd + ";");
      out.write(f.content);
      out.flush();
    }
    stub.log(tag + " >", "<" + f.content.length + " bytes of " + keyword + " file " + f.name + ">");
  }

  void send(String line) throws IOException {
    synchronized (out) {
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
    stub.log(tag + " >", line);
  }

  /** "a=1;b=2;" to a map; a field without '=' is kept with an empty value. */
  static Map<String, String> fields(String text) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String f : text.split(";")) {
      int eq = f.indexOf('=');
      if (eq > 0) {
        m.put(f.substring(0, eq).trim(), f.substring(eq + 1));
      } else if (!f.isEmpty()) {
        m.put(f.trim(), "");
      }
    }
    return m;
  }
}
