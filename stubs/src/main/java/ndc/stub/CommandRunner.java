/*
 * Stand-in for the collector (NDC): turns the user's commands, one per line from the --commands
 * file and then from standard input, into the control requests the agent's Server understands.
 *
 *   start [PROFILE.xml] [ENTRIES.txt] [KEY=VALUE;...]
 *                                        start_instrumentation with an instrumentation profile
 *                                        (default: the example application's profile) and an
 *                                        entry points file (NDEntryPointsFile; default: the
 *                                        example's); a KEY=@PATH field sends the local file PATH
 *                                        as the file keyword KEY, served when the agent asks
 *   thread_dump [gz]                     get_thread_dump; the dump comes back on a bulk connection
 *   heap_dump                            get_heap_dump, then fetch the .hprof file it names
 *   modify [PROFILE.xml] [KEY=VALUE;...] change keywords at run time (KEY=@PATH as in start);
 *                                        a profile is sent as the new instrumentation profile
 *   upload LOCAL_FILE [FILE_TYPE]        upload_file_req (FILE_TYPE: scripts (default), logs,
 *                                        config, or a folder inside the agent's ndHome)
 *   download FILE_NAME [FILE_TYPE]       download_file_req (FILE_TYPE default logs)
 *   run_sync SCRIPT [ARGS]               run_sync_command_req for a script in ndHome/scripts
 *   monitor NAME RECORD_ID CONFIG.json   cm_init_monitor: a JMX MBean monitor whose records carry
 *                                        RECORD_ID, with the local config file URL-encoded
 *   stop                                 stop_instrumentation
 *   send RAW_LINE                        any other control line, as it is
 *   wait TEXT [SECONDS]                  wait for a received line holding TEXT (default 60 s)
 *   sleep SECONDS
 *   quit
 */
package ndc.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CommandRunner implements Runnable {
  static final String DEFAULT_PROFILE = "example_profile.xml";
  /** The example's entry points (servlet service, HTTP client), sent as the NDEntryPointsFile keyword. */
  static final String ENTRY_POINTS = "example_entry_points.txt";
  private static final Pattern HEAP_DUMP_FILE = Pattern.compile("check\\s+(\\S+)\\s+where heapdumps");

  private final CollectorStub stub;
  private final String commandsFile;
  private int testRun = 1000;
  /** Received lines before this index are not looked at by "wait". */
  private int mark;

  CommandRunner(CollectorStub stub, String commandsFile) {
    this.stub = stub;
    this.commandsFile = commandsFile;
  }

  @Override
  public void run() {
    try {
      if (commandsFile != null) {
        runAll(new FileReader(commandsFile));
      }
      runAll(new InputStreamReader(System.in));
    } catch (Exception e) {
      stub.log("stub", "commands stopped: " + e);
    }
  }

  private void runAll(Reader reader) throws IOException, InterruptedException {
    BufferedReader br = new BufferedReader(reader);
    String line;
    while ((line = br.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      stub.log("cmd", line);
      try {
        execute(line);
      } catch (IOException | RuntimeException e) {
        stub.log("stub", "command failed: " + e);
      }
    }
  }

  private void execute(String line) throws IOException, InterruptedException {
    String[] w = line.split("\\s+", 2);
    String arg = w.length > 1 ? w[1].trim() : "";
    switch (w[0]) {
      case "start": start(arg); break;
      case "thread_dump":
        send("nd_meta_data_req:action=get_thread_dump;" + ("gz".equals(arg) ? "CompressMode=1;" : ""));
        break;
      case "heap_dump": heapDump(); break;
      case "modify": modify(arg); break;
      case "upload": upload(arg); break;
      case "download": {
        String[] a = arg.split("\\s+");
        download(a[0], a.length > 1 ? a[1] : "logs");
        break;
      }
      case "run_sync": {
        String[] a = arg.split("\\s+", 2);
        // The agent splits fields on ';' and '=', and turns %3B and %3D back in the arguments.
        String args = a.length > 1 ? ";Arguments=" + a[1].replace(";", "%3B").replace("=", "%3D") : "";
        send("run_sync_command_req:Id=" + stub.requestIds.incrementAndGet() + ";Command=" + a[0] + args + ";TimeOut=60000;");
        break;
      }
      case "monitor": {
        String[] a = arg.split("\\s+");
        String config = new String(Files.readAllBytes(new File(a[2]).toPath()), "UTF-8");
        send("cm_init_monitor:MON_NAME=" + a[0] + ";RECORD_ID=" + a[1] + ";CONFIG=" + URLEncoder.encode(config, "UTF-8"));
        break;
      }
      case "stop": send("nd_control_req:action=stop_instrumentation;status=stopping;"); break;
      case "send": send(arg); break;
      case "wait": {
        String[] a = arg.split("\\s+(?=\\d+$)");
        long seconds = a.length > 1 ? Long.parseLong(a[1]) : 60;
        String got = stub.awaitReceived(mark, a[0], seconds * 1000);
        stub.log("stub", got == null ? "wait timed out: " + a[0] : "seen: " + a[0]);
        break;
      }
      case "sleep": Thread.sleep(Long.parseLong(arg) * 1000); break;
      case "quit": stub.log("stub", "bye"); System.exit(0); break;
      default: stub.log("stub", "unknown command: " + w[0]);
    }
  }

  private void send(String line) throws IOException, InterruptedException {
    ControlSession c = stub.awaitControl();
    mark = stub.receivedCount();
    c.send(line);
  }

  private void start(String arg) throws IOException, InterruptedException {
    String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+", 2);
    String extra = "";
    CollectorStub.Profile p;
    if (a.length > 0 && a[0].endsWith(".xml")) {
      p = load(a[0]);
      extra = a.length > 1 ? a[1] : "";
    } else {
      try (InputStream in = CommandRunner.class.getResourceAsStream(DEFAULT_PROFILE)) {
        p = CollectorStub.Profile.load(DEFAULT_PROFILE, in, 1700000000L);
      }
      extra = arg;
    }
    stub.profiles.put(p.name, p);
    CollectorStub.Profile entries;
    String[] e = extra.split("\\s+", 2);
    if (e[0].endsWith(".txt")) {
      entries = load(e[0]);
      extra = e.length > 1 ? e[1] : "";
    } else {
      try (InputStream in = CommandRunner.class.getResourceAsStream(ENTRY_POINTS)) {
        entries = CollectorStub.Profile.load(ENTRY_POINTS, in, 1700000000L);
      }
    }
    stub.keywordFiles.put("NDEntryPointsFile", entries);
    ControlSession c = stub.awaitControl();
    // The agent names itself in its opening request; the start request hands the names back.
    String appName = orDefault(c.agent.get("appName"), "default");
    String tierName = orDefault(c.agent.get("tierName"), "default");
    String server = orDefault(c.agent.get("ndAppServerHost"), "default");
    testRun++;
    send("nd_control_req:action=start_instrumentation;status=starting;testIdx=" + testRun
        + ";nsStartTimeStamp=" + (System.currentTimeMillis() / 1000) + ";cavEpochDiff=1388534400"
        + ";appName=" + appName + ";appID=0;tierName=" + tierName + ";tierID=0;ndAppServerHost=" + server
        + ";ndAppServerID=0;ndCollectorIP=127.0.0.1;ndCollectorPort=" + stub.port
        + ";numInstrProfile=1;instrProfile=" + p.name + ";size=" + p.content.length + ";lmd=" + p.lmd
        + ";bciInstrSessionPct=100;flushInterval=100;enableIPResourceURL=1;enableThreadCallout=1;NDEntryPointsFile="
        + URLEncoder.encode(entries.name + ";size=" + entries.content.length + ";lmd=" + entries.lmd, "UTF-8") + ";"
        + keywordFields(extra));
  }

  private void modify(String arg) throws IOException, InterruptedException {
    String[] a = arg.split("\\s+", 2);
    String profile = "";
    if (a[0].endsWith(".xml")) {
      CollectorStub.Profile p = load(a[0]);
      stub.profiles.put(p.name, p);
      profile = "numInstrProfile=1;instrProfile=" + p.name + ";size=" + p.content.length + ";lmd=" + p.lmd + ";";
      arg = a.length > 1 ? a[1] : "";
    }
    send("nd_control_req:action=modify;" + profile + keywordFields(arg));
  }

  /**
   * "KEY=VALUE;..." fields as they are, but for KEY=@PATH: the file is registered under KEY and
   * its field becomes "KEY=name;size=..;lmd=.." (URL-encoded), as NDEntryPointsFile is sent.
   */
  private String keywordFields(String fields) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (String f : fields.split(";")) {
      int at = f.indexOf("=@");
      if (at > 0) {
        CollectorStub.Profile p = load(f.substring(at + 2));
        stub.keywordFiles.put(f.substring(0, at), p);
        f = f.substring(0, at) + "=" + URLEncoder.encode(p.name + ";size=" + p.content.length + ";lmd=" + p.lmd, "UTF-8");
      }
      if (!f.isEmpty()) {
        sb.append(f).append(';');
      }
    }
    return sb.toString();
  }

  private static CollectorStub.Profile load(String path) throws IOException {
    File f = new File(path);
    try (InputStream in = new FileInputStream(f)) {
      return CollectorStub.Profile.load(f.getName(), in, f.lastModified() / 1000);
    }
  }

  /**
   * The agent answers get_heap_dump at once with the file it writes, then writes it on another
   * thread; the file is fetched back with a download once the dump has had time to finish.
   */
  private void heapDump() throws IOException, InterruptedException {
    send("nd_meta_data_req:action=get_heap_dump;live=1;");
    String reply = stub.awaitReceived(mark, "get_heap_dump;result=", 60_000);
    Matcher m = reply == null ? null : HEAP_DUMP_FILE.matcher(reply);
    if (m == null || !m.find()) {
      stub.log("stub", "no heap dump to fetch");
      return;
    }
    File dump = new File(m.group(1));
    Thread.sleep(3000);
    download(dump.getName(), dump.getParent());
    stub.awaitReceived(mark, "<file Id=", 120_000);
  }

  private void upload(String arg) throws IOException, InterruptedException {
    String[] a = arg.split("\\s+");
    File f = new File(a[0]);
    byte[] content = Files.readAllBytes(f.toPath());
    String id = String.valueOf(stub.requestIds.incrementAndGet());
    stub.pendingUploads.put(id, content);
    send("upload_file_req:Id=" + id + ";FileName=" + f.getName() + ";FileType=" + (a.length > 1 ? a[1] : "scripts")
        + ";Size=" + content.length + ";TimeOut=60000;");
    // Later commands may use the file, so they wait until the agent has it.
    stub.awaitReceived(mark, "<upload Id=" + id + " done", 60_000);
  }

  private void download(String name, String fileType) throws IOException, InterruptedException {
    send("download_file_req:Id=" + stub.requestIds.incrementAndGet() + ";FileName=" + name + ";FileType=" + fileType
        + ";TimeOut=60000;");
  }

  private static String orDefault(String v, String d) {
    return v == null || v.isEmpty() || "NA".equals(v) ? d : v;
  }
}
