/*
 * Drives the agent's handler for collector commands directly. Each test hands one control message
 * to Server's private handler by reflection and compares the bytes the handler writes to a fake
 * connection. The connection proxy copies every sendRequest into a shared buffer and feeds
 * new-protocol message bodies from a string builder. It answers every line read with a socket
 * time-out, so nothing waits on a real collector. Commands that finish on other threads are
 * awaited by polling the buffer or Server's in-progress flags. Server.connection,
 * NDSys.instrumentation and ND home are static, so each test sets the ones it needs again.
 */
package com.dorrerio.ndutils.commands;

import static org.junit.Assert.*;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionError;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.ndagent.NDInstrument;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicSettings;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Commands the collector sends on the control connection, answered by Server as in a session. */
public class CollectorCommandsTest {

  /**
   * Gives each test a fresh directory to act as ND home, holding the scripts folder and the files
   * that commands write.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Holds every byte the agent sends to the collector. It is guarded by its own lock because sync
   * commands and heap dumps reply from other threads while the test polls it.
   */
  private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  /**
   * Body of the next new-protocol message, which readResponse consumes. Tests append to it before
   * calling receive.
   */
  private final StringBuilder body = new StringBuilder();
  private Server server;

  @Before
  public void connect() {
    // Server.connection is static, so a new proxy is installed over it before each test and no
    // reply reaches a real socket.
    Server.connection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
      switch (m.getName()) {
        case "sendRequest":
          // A String is written as ISO-8859-1, one byte per char, so replies() decoding with the
          // same charset returns the exact text and the raw class or jar bytes.
          byte[] b = a[0] instanceof String ? ((String) a[0]).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) a[0];
          // The offset comes only from the three-argument form, and the length comes from the last
          // argument unless only the array is given. So sendRequest(b, 12) writes b[0..11] and
          // sendRequest(b, 4, 12) writes b[4..15].
          synchronized (sent) { sent.write(b, a.length == 3 ? (int) a[1] : 0, a.length == 1 ? b.length : (int) a[a.length - 1]); }
          return null;
        case "readResponse": // body of a new-protocol message
          // Copies at most the requested count and removes it from the body. A 40-char body read
          // into a 1024-char buffer returns 40, and the next read returns 0.
          int n = Math.min((int) a[2], body.length());
          body.getChars(0, n, (char[]) a[0], (int) a[1]);
          body.delete(0, n);
          return n;
        // No line ever arrives from the collector, so a handler that waits for one gets a socket
        // time-out instead of blocking the test.
        case "readResponseLine": throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "timed out");
        // This is the client name the agent puts in replies, as the bci_stat test expects.
        case "toString": return "collector";
        // Every other call succeeds: boolean methods return true, int methods 0 and the rest null.
        default: return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
      }
    });
    server = new Server();
    Server.InstrumentationBusy = true;
  }

  /**
   * Clears the buffer, passes msg to the handler as a collector message and returns what was sent
   * by the time the handler returned. Replies that background work sends later are read with
   * replies().
   */
  private String receive(String msg) throws Exception {
    synchronized (sent) { sent.reset(); }
    // The handler is private, so it is reached by reflection; anything it throws surfaces as an
    // InvocationTargetException and fails the test.
    Method m = Server.class.getDeclaredMethod("handleReceivedClientMessageFromNDCollector", String.class);
    m.setAccessible(true);
    m.invoke(server, msg);
    return replies();
  }

  private String replies() {
    synchronized (sent) { return new String(sent.toByteArray(), StandardCharsets.ISO_8859_1); }
  }

  /** The JVM's part of retransformation: every retransform-capable transformer sees the class file. */
  private static Instrumentation jvm(Class<?>... loaded) {
    // Transformers registered on this fake, in registration order; each jvm() call gets its own
    // list.
    List<ClassFileTransformer> transformers = new ArrayList<>();
    return (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(), new Class[]{Instrumentation.class}, (p, m, a) -> {
      switch (m.getName()) {
        case "getAllLoadedClasses": return loaded;
        case "addTransformer": transformers.add((ClassFileTransformer) a[0]); return null;
        case "removeTransformer": return transformers.remove(a[0]);
        case "isRetransformClassesSupported": case "isModifiableClass": return true;
        case "retransformClasses":
          for (Class<?> c : (Class<?>[]) a[0]) {
            byte[] bytes;
            // The class file is read as a resource from the class's own package under its simple
            // name, so the compiled bytes start the chain.
            try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) { bytes = in.readAllBytes(); }
            // Iterates over a copy so that a transformer adding or removing transformers does not
            // disturb the loop. A null result keeps the previous bytes, as a ClassFileTransformer
            // returning null means no change.
            for (ClassFileTransformer t : new ArrayList<>(transformers)) {
              byte[] out = t.transform(c.getClassLoader(), c.getName().replace('.', '/'), c, c.getProtectionDomain(), bytes);
              if (out != null) bytes = out;
            }
          }
          return null;
        // Any other boolean capability reports false, and any other call returns null.
        default: return m.getReturnType() == boolean.class ? false : null;
      }
    });
  }

  @Test
  public void modifyChangesKeywordThroughRuntimeChanges() throws Exception {
    // The keyword must reach the SQL settings, not only be acknowledged.
    assertEquals("nd_control_rep:action=modify;result=Ok;\n", receive("nd_control_req:action=modify;status=running;SQLTraceLevel=2;"));
    assertEquals(2, NDSettings.ndSQLSettings.getSqlTraceLevel());
  }

  @Test
  public void resetMonitorAnswersPerEventId() throws Exception {
    assertEquals("nd_control_rep:action=reset_monitor;result=Ok;\n", receive("nd_control_req:action=reset_monitor;monitor_event_id=74;"));
    assertEquals("nd_control_rep:action=reset_monitor;result=Error:<Unsupported event id for resetting monitor counters.>\n",
        receive("nd_control_req:action=reset_monitor;monitor_event_id=9;"));
  }

  @Test
  public void classContentSendsTheLoadedClassFile() throws Exception {
    // The fake JVM lists only this test class, so it is the only class the handler can find as
    // loaded.
    NDSys.instrumentation = jvm(CollectorCommandsTest.class);
    // The default transform returns null and leaves the bytes unchanged, so the expected content
    // is this class file as compiled.
    NDSys.agentTransformer = new ClassFileTransformer() {};
    byte[] file;
    try (InputStream in = getClass().getResourceAsStream("CollectorCommandsTest.class")) { file = in.readAllBytes(); }
    String out = receive("nd_control_req:action=send_classContent;FQC=" + getClass().getName() + ";");
    // Size is the class file's byte length, and the raw bytes follow the header line directly with
    // no closing line.
    assertEquals("nd_control_rep:action=sending_classContent_transfer;Size=" + file.length + ";FQC=" + getClass().getName() + ";\n"
        + new String(file, StandardCharsets.ISO_8859_1), out);
    assertEquals("nd_control_rep:action=sending_classContent_transfer;Status=FAIL;result=Error;Class not loaded in memory;\n",
        receive("nd_control_req:action=send_classContent;FQC=no.Such;"));
  }

  @Test
  public void dynamicDiagnosticsSessionReportsItsStatus() throws Exception {
    // enableDDAI carries a flag and a session name separated by an encoded space. The modify is
    // acknowledged twice, and the status then names the session sess1.
    assertEquals("nd_control_rep:action=modify;result=Ok;\nnd_control_rep:action=modify;result=Ok;\n", receive("nd_control_req:action=modify;status=running;enableDDAI=1%20sess1;"));
    String status = receive("Dynamic_Diagnostics_req:action=ai_status;");
    assertTrue(status, status.startsWith("Dynamic_Diagnostics_rep:action=ai_status;Message=Active;") && status.contains(";session=sess1;"));
  }

  @Test
  public void heapProfilerSessionStartsOnNewProtocolRequest() throws Exception {
    NDSys.setNDHome(tmp.getRoot().getPath());
    String json = "{\"name\":\"mp1\",\"id\":1,\"duration\":600,\"frequency\":1,\"topNClassToInstrument\":2,\"durTopClassFind\":50,"
        + "\"maxStackTraceCount\":4,\"stackTraceDepth\":5,\"blackListClasses\":[],\"whiteListClasses\":[],\"memoryProfilerType\":1}";
    // ContentLength below equals this JSON's length, so readResponse drains the whole body.
    body.append(json);
    String out = receive("NetDiagnosticMessage 2.0;Version:2.0;TxnId:41;TimeStamp:1;SrcComp:NDC;DestComp:JavaAgent;MsgType:0;MsgName:MemoryProfillingRequest;"
        + "Connection:Old;ReadResponse:true;ContentType:json;ContentLength:" + json.length() + ";");
    // The reply names a file built from the request's id 1, padded to 01, and its name mp1.
    assertTrue(out, out.contains("TxnId:41") && out.contains("JsonFile:MemoryProfiling_01_mp1.json"));
    assertTrue(NDHeapProfilerManager.isHeapProfilerSessionRunning);
  }

  @Test
  public void flightRecorderStartsThroughSyncCommand() throws Exception {
    File scripts = tmp.newFolder("scripts");
    // The stub script prints nothing, so the recording row expected in the output does not come
    // from it; it only has to exist under ND home's scripts folder.
    Files.write(new File(scripts, "nsi_flight_recorder_int").toPath(), "#!/bin/sh\n".getBytes());
    NDSys.setNDHome(tmp.getRoot().getPath());
    NDSettings.ndBCISettings.setJavaVersion(System.getProperty("java.version"));
    File jfr = new File(tmp.getRoot(), "rec.jfr");
    receive("run_sync_command_req:Command=nsi_flight_recorder_int;Id=5;Arguments=-o start -d 2s -l " + jfr + ";");
    // Completion is reported from another thread, so the test polls for up to 5 seconds, 100 times
    // 50 ms.
    for (int i = 0; i < 100 && !replies().contains("Result=Complete"); i++) Thread.sleep(50);
    // Output lines are joined with %0A: a header row, then the recording's id, the name rec, the
    // RUNNING state, the 2s duration and the -l path.
    assertTrue(replies(), replies().matches("run_sync_command_rep:Id=5;Result=Success;\nrun_sync_command_rep:Id=5;Result=Complete;Output=RecordingId\\|.*%0A\\d+\\|rec\\|RUNNING\\|2s\\|" + jfr + "\\|\\|\\|\n"));
  }

  @Test
  public void heapDumpCommandWritesToAPathWithAHyphen() throws Exception {
    File scripts = tmp.newFolder("scripts");
    Files.write(new File(scripts, "java_heap_dump").toPath(), "#!/bin/sh\n".getBytes());
    NDSys.setNDHome(tmp.getRoot().getPath());
    // The folder name contains a hyphen, and the argument handling must keep the path whole.
    File dump = new File(tmp.newFolder("heap-dumps"), "app.hprof");
    receive("run_sync_command_req:Command=java_heap_dump;Id=6;Arguments=-l " + dump + ";");
    // Waits up to 10 seconds; the check is on the dump file's size, not on the reply.
    for (int i = 0; i < 200 && !replies().contains("Result=Complete"); i++) Thread.sleep(50);
    assertTrue(replies(), dump.length() > 0);
  }

  @Test
  public void heapDumpOnNewProtocolRequestIsTakenAndAnswered() throws Exception {
    NDSys.setNDHome(tmp.getRoot().getPath());
    // The expected path is ND home's logs folder with the request's TxnId 43 in the file name.
    File dump = new File(tmp.newFolder("logs"), "javacore_43.hprof");
    String out = receive("NetDiagnosticMessage 2.0;Version:2.0;TxnId:43;TimeStamp:1;SrcComp:NDC;DestComp:JavaAgent;MsgType:0;MsgName:nd_meta_data_req;Connection:Old;Command:get_heap_dump;");
    assertTrue(out, out.contains("TxnId:43") && out.contains("Status:Success") && out.contains("Message:" + dump));
    // The dump can still be running when the reply is sent, so the test waits on Server's
    // in-progress flag before checking the file.
    for (int i = 0; i < 200 && Server.isHeapDumpInProgress; i++) Thread.sleep(50);
    assertTrue(dump.length() > 0);
  }

  @Test
  public void filesOutsideNdHomeAreNotSent() throws Exception {
    // ND home is a subfolder, so notes.txt in the temporary root lies outside it.
    NDSys.setNDHome(tmp.newFolder("ndHome").getPath());
    File notes = tmp.newFile("notes.txt");
    // Two requests are refused: a download that names the temporary root as the file's folder, and
    // an async command that asks to download a file by absolute path.
    assertEquals("download_file_rep:Id=9;Result=Error;Output=Invalid file name;\n",
        receive("download_file_req:Id=9;FileName=notes.txt;FileType=" + tmp.getRoot() + ";TimeOut=1000;"));
    assertEquals("run_async_command_rep:Id=8;Result=Error;Output=Error in parsing message , Error in name of file\n",
        receive("run_async_command_req:Command=hello.sh;Id=8;DownloadFile=1;FileName=" + notes + ";"));
  }

  @Test
  public void bciStatAcknowledgesRequest() throws Exception {
    // The client is named by the connection's toString, here collector.
    assertEquals("nd_control_rep:result=Success:<Recieved BCI Status At Runtime message successfuly from Client = collector\n",
        receive("nd_control_req:action=bci_stat;log_bt_settings;"));
  }

  @Test
  public void autoInstrumentationSessionStartsOnModifyAndReportsStatus() throws Exception {
    // enableAutoInstrSession uses the same flag-and-name form as enableDDAI, and the status-only
    // query then reports the session as Running.
    assertEquals("nd_control_rep:action=modify;result=Ok;\n", receive("nd_control_req:action=modify;status=running;enableAutoInstrSession=1%20ai1;"));
    String status = receive("nd_meta_data_req:action=auto_instr_status;statusOnly;");
    assertTrue(status, status.matches("nd_meta_data_rep:action=auto_instr_status;result=.*;Status=Running;elapsedTime=.*;Duration=.*;\n"));
  }

  @Test
  public void jarContentListsAndSendsTheJarOfALoadedClass() throws Exception {
    File jar = tmp.newFile("app.jar");
    // The content is 12 bytes, so the expected UID app.jar_12 joins the jar's file name and its
    // size.
    Files.write(jar.toPath(), "PK-jar-bytes".getBytes());
    byte[] file;
    try (InputStream in = getClass().getResourceAsStream("CollectorCommandsTest.class")) { file = in.readAllBytes(); }
    // The transform call carries a protection domain whose code source is the jar, which is how
    // the agent comes to list that jar.
    new NDInstrument().transform(null, "a/B", null, new ProtectionDomain(new CodeSource(jar.toURI().toURL(), (Certificate[]) null), null), file);
    assertEquals("nd_control_rep:action=start_jarContent_transfer;UID=app.jar_12;\n", receive("nd_control_req:action=start_jarContent_transfer;"));
    // The reply is the header with Size=12, then the jar's raw bytes, then a PASS line.
    assertEquals("nd_control_rep:action=sending_jarContent_transfer;Size=12;UID=app.jar_12;\nPK-jar-bytes"
        + "nd_control_rep:action=sending_jarContent_transfer;Status=PASS;UID=app.jar_12\n", receive("nd_control_req:action=send_jarContent;UID=app.jar_12;"));
  }

  @Test
  public void sendMetaDataWithoutRecordListSendsAllAndEndsComplete() throws Exception {
    String out = receive("nd_meta_data_req:action=send_meta_data;");
    // Without a record list, the stream must end with the complete status and hold no error.
    assertTrue(out, out.endsWith("nd_meta_data_rep:status=complete;\n") && !out.contains("result=Error"));
  }

  @Test
  public void modifyWithChangedInstrumentationProfileAsksForIt() throws Exception {
    // A new profile name and size make the agent answer Ok and then ask the collector for that
    // profile.
    assertEquals("nd_control_rep:action=modify;result=Ok;\nnd_control_req:action=send_instrumentation_profile;status=running;instrProfile=ip.xml\n",
        receive("nd_control_req:action=modify;status=running;numInstrProfile=1;instrProfile=ip.xml;size=10;lmd=1;"));
  }

  @Test
  public void dynamicDiagnosticsSettingsInSequentialAllBTModeWithoutBTsAreApplied() throws Exception {
    // Settings lines are parsed directly. DDMaxMethods must take effect even though the mode
    // All_BT_Seq comes with no BT list.
    NDDynamicSettings.parseDynamicSettingsFile(new String[]{"DDMaxMethods=77", "BT=All_BT_Seq", "duration=60"});
    assertEquals(77, NDSettings.ndDynamicSettings.ddMaxmethods);
  }

  @Test
  public void dynamicDiagnosticsKeepsSamplingAfterATrackedThreadEnds() throws Exception {
    NDSys.setNDHome(tmp.getRoot().getPath());
    NDBTConfigModel.BTThreashold bt = new NDBTConfigModel.BTThreashold("shop", NDBTConfigModel.default_threshold.getThresholds());
    bt.setAIFlag(true);
    // The end time is Long.MAX_VALUE, so the BT stays marked for dynamic diagnostics throughout
    // the test.
    bt.setAIEndTime(Long.MAX_VALUE);
    // The BT is saved from a short-lived thread, so the sampler later meets an entry whose thread
    // has ended.
    Thread tx = new Thread(() -> NDFlowpathGenerator.saveInAllActiveThreads(NDSettings.ndDynamicSettings, bt));
    tx.start();
    tx.join(); // the transaction's thread ends before the sampler reaches it
    receive("nd_control_req:action=modify;status=running;enableDDAI=1%20dd2;");
    Thread sampler = new Thread(NDSys.ndDynamicDiagnostics);
    sampler.start();
    Thread.sleep(300);
    // After 300 ms the sampler must still be running despite the ended thread; it is then told to
    // stop and joined for up to 5 seconds.
    assertTrue(sampler.isAlive());
    NDSys.ndDynamicDiagnostics.setToStopThread(true);
    sampler.join(5000);
  }

  @Test
  public void classContentReportsAFailedRetransform() throws Exception {
    NDSys.agentTransformer = new ClassFileTransformer() {};
    // Unlike jvm(), every capability query here answers true and the class is listed as loaded, so
    // the failure in the reply comes from the retransform.
    NDSys.instrumentation = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(), new Class[]{Instrumentation.class}, (p, m, a) -> {
      switch (m.getName()) {
        case "getAllLoadedClasses": return new Class<?>[]{getClass()};
        case "retransformClasses": throw new UnmodifiableClassException(); // as the JVM does for a class it cannot retransform
        default: return m.getReturnType() == boolean.class ? true : null;
      }
    });
    assertEquals("nd_control_rep:action=sending_classContent_transfer;Status=FAIL;result=Error;Error while retransforming class;\n",
        receive("nd_control_req:action=send_classContent;FQC=" + getClass().getName() + ";"));
  }

  @Test
  public void syncCommandWithMoreOutputThanAPipeHoldsCompletes() throws Exception {
    File scripts = tmp.newFolder("scripts");
    // The script writes 200000 'a' characters to standard output, more than a pipe buffers, so it
    // only ends if its output is read while it runs.
    Files.write(new File(scripts, "big_out").toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\000' a\n".getBytes());
    NDSys.setNDHome(tmp.getRoot().getPath());
    receive("run_sync_command_req:Command=big_out;Id=7;TimeOut=3000;");
    // Polls for up to 10 seconds for either a completion or a timeout reply.
    for (int i = 0; i < 200 && !replies().contains("Result=Complete") && !replies().contains("Timeout"); i++) Thread.sleep(50);
    // The failure message is cut to 200 characters when the output is large.
    assertTrue(replies().length() > 200000 ? replies().substring(0, 200) : replies(), replies().contains("run_sync_command_rep:Id=7;Result=Complete;"));
    // Waits for Server's in-progress flag to clear so that the next test does not start while this
    // command is still marked as running.
    for (int i = 0; i < 100 && Server.isCommandExecutionProgress; i++) Thread.sleep(50);
  }

  @Test
  public void modifyWithAnEmptyHttpKeywordStillAppliesTheOthers() throws Exception {
    // The empty hdrListForValueAsId must not stop urlLength, which comes after it, from taking
    // effect.
    assertEquals("nd_control_rep:action=modify;result=Ok;\n", receive("nd_control_req:action=modify;status=running;hdrListForValueAsId=;urlLength=512;"));
    assertEquals(512, NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLength());
  }
}
