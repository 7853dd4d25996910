/*
 * Feeds each agent monitor through its update API, runs one report step and checks the text it
 * writes to the monitor data connection. The monitors covered are BT, OpenTelemetry export,
 * backend, method, exception, HTTP condition, thread CPU, GC and JMX MBean. report wires a proxy
 * Connection that copies every sent ByteBuffer into a string. It installs that proxy in the
 * agent's NIO dispatcher by reflection and marks the dispatcher active. It then builds the
 * monitors' vector prefixes before running the step. Settings, monitor lists and the dispatcher
 * are static agent state shared by all tests. The expected numbers assume a 10 s interval, so 2
 * requests give a rate of 0.2.
 */
package com.dorrerio.ndutils.monitors;

import static org.junit.Assert.*;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.ndotel.NDMetricExporter;
import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.commons.monitors.jmxmon.utils.MbeanLoader;
import com.dorrerio.ndutils.NDCServerConfig;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDExceptionStats;
import com.dorrerio.ndutils.NDHttpConditionStats;
import com.dorrerio.ndutils.NDMethodManager;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDThreadMonitor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NIODataDispatcher;
import com.dorrerio.ndutils.NIOSettings;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.mbean.GCDataReader;
import com.dorrerio.ndutils.mbean.NDMBeanMonitor;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.common.InstrumentationScopeInfo;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableHistogramData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableHistogramPointData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableMetricData;
import io.opentelemetry.sdk.resources.Resource;
import org.junit.Test;

public class MonitorsTest {

  /**
   * Lets a report step be a lambda that may throw checked exceptions.
   */
  interface Step { void run(NDAutoSensorUsingStackTrace as) throws Exception; }

  /** Runs one report step of the monitor thread and returns what it wrote on the monitor data connection. */
  static String report(String sendMethod) throws Exception {
    return report(as -> {
      // The send methods are private and take no arguments, so they are looked up by name and
      // opened by reflection.
      Method m = NDAutoSensorUsingStackTrace.class.getDeclaredMethod(sendMethod);
      m.setAccessible(true);
      m.invoke(as);
    });
  }

  static String report(Step step) throws Exception {
    StringBuilder wire = new StringBuilder();
    Connection conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
      // Only the one-ByteBuffer sendRequest is captured. It drains the buffer's remaining bytes as
      // UTF-8 and returns their count as bytes written.
      if (m.getName().equals("sendRequest") && a.length == 1 && a[0] instanceof ByteBuffer) {
        ByteBuffer bb = (ByteBuffer) a[0];
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        wire.append(new String(b, StandardCharsets.UTF_8));
        return b.length;
      }
      // Every other Connection method returns true if it returns boolean and null otherwise.
      return m.getReturnType() == boolean.class ? true : null;
    });
    NDCServerConfig ndc = NDSettings.ndBCISettings.getNdcServers();
    // Adds a local NDC server only when none is active, so repeated reports reuse the first one.
    if (ndc.getCurrentActiveServer() == null) {
      ndc.addNDCServers("127.0.0.1", "7892", true);
      ndc.currentActiveServer = ndc.getPrimaryNDCServer();
    }
    NIODataDispatcher nio = Server.getNioDispatcherObj();
    // Port 0 and the empty fields only initialise the dispatcher. Its connection is replaced by
    // the proxy right after, and NIOState is set active so sends go through.
    nio.init("127.0.0.1", 0, "", "test", new NIOSettings());
    set(NIODataDispatcher.class, nio, "connection", conn);
    nio.NIOState = NIODataDispatcher.NIO_STATE_ACTIVE;
    NDAutoSensorUsingStackTrace as = NDSys.ndAutoSensorUsingStackTrace;
    as.asSettings = NDSettings.ndASSettings;
    set(NDAutoSensorUsingStackTrace.class, as, "nioDataDispatcher", nio);
    NDSettings.monitorDataDumpMode = 1;
    // the vector prefixes the monitor thread builds when it starts
    NDHttpConditionStats.createVectorPrefix();
    NDExceptionMonitor.createVectorPrefix();
    NDMethodMonitor.createVectorPrefix();
    NDBackendMonitor.createVectorPrefix();
    NDThreadMonitor.createVectorPrefix();
    NDMBeanMonitor.createVectorPrefix();
    step.run(as);
    return wire.toString();
  }

  static void set(Class<?> c, Object o, String name, Object v) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, v);
  }

  @Test
  public void btMonitorReportsTransactionsEndedInTheInterval() throws Exception {
    NDBTMonitor.setBTMonitorOn(true);
    NDBTConfigModel.BTThreashold bt = NDBTManager.getIDObjectOfBT("Checkout");
    NDTransactionManager.getContext().setBTObj(bt);
    // Durations 40 and 60 give avg 50.0, min 40.0 and max 60. Two requests over 10 s give the 0.2
    // tps.
    NDBTMonitor.updateCounterAndDurationForBT(bt.getBtId(), 40, (byte) 10, 0, 0, 0, 0); // normal
    NDBTMonitor.updateCounterAndDurationForBT(bt.getBtId(), 60, (byte) 11, 0, 0, 0, 0); // slow
    String out = report("sendBTMonitoringReport");
    // avg tps, min/max tps, total, avg/min/max response time, count
    assertTrue(out, out.contains("Checkout||0.2 2 2 2 50.0 40.0 60 2 "));
    assertTrue(out, out.contains("AllTransactions||0.2 2 2 2 50.0 40.0 60 2 "));
  }

  @Test
  public void otelBtMonitorCountsEveryRequestOfAnExportedPoint() throws Exception {
    NDBTMonitor.setBTMonitorOn(true);
    NDBTConfigModel.BTThreashold bt = NDBTManager.getIDObjectOfBT("OtelCheckout");
    NDTransactionManager.getContext().setBTObj(bt);
    // one exported histogram point holding five requests
    NDBTMonitor.updateBTCounterAndDurationForOtelAgent(bt.getBtId(), 200, (byte) 10, 5, 20, 60, new ArrayList<>(), new ArrayList<>());
    String out = report("sendBTMonitoringReport");
    // avg tps, min/max tps, total
    assertTrue(out, out.contains("OtelCheckout||0.5 5 5 5 "));
  }

  /** Five requests of 20 to 60 ms, 200 ms in all, as a histogram in nanoseconds. */
  static MetricData nanosHistogram(String name, Attributes attrs) {
    // The sum of 200,000,000 ns is 200 ms, with min 20 ms and max 60 ms. Bucket counts of 3 below
    // and 2 above the 50 ms boundary give 5 requests.
    return ImmutableMetricData.createDoubleHistogram(Resource.empty(), InstrumentationScopeInfo.create("test"), name, "", "ns",
        ImmutableHistogramData.create(AggregationTemporality.DELTA, List.of(ImmutableHistogramPointData.create(0, 1, attrs,
            200_000_000, true, 20_000_000, true, 60_000_000, List.of(50_000_000.0), List.of(3L, 2L)))));
  }

  @Test
  public void otelExportOfNanosecondHistogramsRecordsMilliseconds() throws Exception {
    NDBTMonitor.setBTMonitorOn(true);
    NDBackendManager.setBackendMonitorEnabled(1);
    AttributeKey<String> host = AttributeKey.stringKey("server.address");
    // The server histogram becomes the BT named by its http.route. The client histogram and the
    // redis db histogram become backends named from server.address, the db one also carrying
    // REDIS.
    new NDMetricExporter().export(List.of(
        nanosHistogram("http.server.request.duration", Attributes.of(AttributeKey.stringKey("http.route"), "/otelNanos")),
        nanosHistogram("http.client.request.duration", Attributes.of(host, "nanos.client")),
        nanosHistogram("db.client.operation.duration", Attributes.of(AttributeKey.stringKey("db.system"), "redis", host, "nanos.db"))));
    String bt = report("sendBTMonitoringReport");
    // avg tps, min/max tps, total, avg/min/max response time in ms
    assertTrue(bt, bt.contains("/otelNanos||0.5 5 5 5 40.0 20.0 60 "));
    String backends = report("sendBackendMonitoringReport");
    // count, avg/min/max tps, callouts, avg/min/max duration in ms
    assertTrue(backends, backends.contains("_nanos.client|5 0.5 5 5 5 40.0 20.0 60.0 5 "));
    assertTrue(backends, backends.contains("_REDIS_nanos.db|5 0.5 5 5 5 40.0 20.0 60.0 5 "));
  }

  @Test
  public void backendMonitorReportsCalloutsOfTheInterval() throws Exception {
    NDBackendManager.setBackendMonitorEnabled(1);
    // Callouts of 30 and 50 ms give avg 40.0, min 30.0 and max 50.0; two callouts over 10 s give
    // 0.2.
    NDBackendMonitor.updateBackendMonitoringData("PayDB", 30, true);
    NDBackendMonitor.updateBackendMonitoringData("PayDB", 50, true);
    String out = report("sendBackendMonitoringReport");
    // count, avg/min/max tps, callouts, avg/min/max duration, count
    assertTrue(out, out.contains("PayDB|2 0.2 2 2 2 40.0 30.0 50.0 2 "));
  }

  @Test
  public void httpBackendNameKeepsTheHostWhenTheQueryNamesHttps() {
    // The backend name takes the host from the http scheme even though "https" appears in the
    // query.
    assertEquals("HTTP_127.0.0.1", NDBackendManager.generateHTTPBackendName("http://127.0.0.1:8080/price?from=https"));
  }

  @Test
  public void methodMonitorReportsDurationsOfAMonitoredMethod() throws Exception {
    // The method gets its display name CartPay in the monitoring list before discovery, so
    // discovery gives it a monitor id.
    NDMethodMonitor.currMonitoringMethodList.put("shop.Cart.pay(I)V", "CartPay");
    int mid = NDMethodManager.addMethodAtMethodDiscovery("shop.Cart.pay(I)V", NDMethodManager.genMethodFlag("shop.Cart.pay(I)V", false));
    int monID = NDMethodManager.getMethodMonitorId(mid);
    long tid = Thread.currentThread().getId();
    // Durations 10 and 30 give avg 20.0. CPU of 2,000,000 and 4,000,000 ns is reported as 2.0 and
    // 4.0 ms with avg 3.0.
    NDMethodMonitor.updateMethodDuration(monID, mid, tid, 10, 2_000_000);
    NDMethodMonitor.updateMethodDuration(monID, mid, tid, 30, 4_000_000);
    String out = report("sendMethodMonitoringReport");
    // count, rate, avg/min/max duration, invocations, avg/min/max cpu ms, invocations
    assertTrue(out, out.contains("CartPay|2 0.2 20.0 10.0 30 2 3.0 2.0 4.0 2\n"));
  }

  @Test
  public void methodMonitorReportsTheCpuMinimumOfAnIdleMethodAsUnset() throws Exception {
    NDMethodMonitor.currMonitoringMethodList.put("shop.Cart.idle()V", "CartIdle");
    NDMethodManager.addMethodAtMethodDiscovery("shop.Cart.idle()V", NDMethodManager.genMethodFlag("shop.Cart.idle()V", false));
    String out = report("sendMethodMonitoringReport");
    // no call in the interval: the cpu minimum is unset, as the duration minimum is
    assertTrue(out, out.contains("CartIdle|0 0.0 0.0 " + Double.MAX_VALUE + " 0 0 0.0 " + Double.MAX_VALUE + " 0.0 0\n"));
  }

  @Test
  public void methodMonitorListOfTheStartMessageTurnsMonitoringOn() throws Exception {
    Server.methodMonitoringFileBased = false;
    Method handle = Server.class.getDeclaredMethod("handleMethodMonitoring", String.class);
    handle.setAccessible(true);
    // The semicolon in the signature is sent as %3B because ";" ends the list. A method without
    // ":name" is stored with "NA".
    handle.invoke(new Server(), "nd_control_req:action=start_instrumentation;ndMethodMonitoringList=shop.Cart.ship(Ljava/lang/String%3B)V:CartShip,shop.Cart.tax()I;");
    assertEquals("CartShip", NDMethodMonitor.currMonitoringMethodList.get("shop.Cart.ship(Ljava/lang/String;)V"));
    assertEquals("NA", NDMethodMonitor.currMonitoringMethodList.get("shop.Cart.tax()I"));
  }

  @Test
  public void exceptionMonitorCountsThrownExceptionsOfTheMonitoredClass() throws Exception {
    // List entries are "class:name"; the exception class is reported under BadState.
    NDExceptionMonitor.parseExceptionMonitoringList("java.lang.IllegalStateException:BadState", null, false);
    NDExceptionStats.handleExceptionParameters(System.currentTimeMillis(), new IllegalStateException("x"), -1, 0, -1, -1, false);
    NDExceptionStats.handleExceptionParameters(System.currentTimeMillis(), new IllegalStateException("y"), -1, 0, -1, -1, false);
    String out = report("sendExceptionMonitoringReport");
    // Two thrown IllegalStateExceptions give count 2 and rate 0.2 on a line of record 63.
    assertTrue(out, out.startsWith("63,") && out.contains("BadState|2 0.2 \n"));
  }

  @Test
  public void httpConditionMonitorCountsRequestsMatchingTheCondition() throws Exception {
    NDHttpConditionStats.manageAllSpecifiedConditions(new String[]{"DoNotTrack|ReqHdr.DNT = 1|0"});
    // Header values sit in an array indexed by position id. The map gives the slot that the DNT
    // condition reads.
    String[] hdrs = new String[NDHttpConditionStats.getNextPositionID() + 1];
    hdrs[NDHttpConditionStats.httpStatsCondReqHdrsMap.get("DNT")] = "1";
    NDHttpConditionStats.evaluateConditionAndUpdateCount(hdrs, Thread.currentThread().getId());
    hdrs[NDHttpConditionStats.httpStatsCondReqHdrsMap.get("DNT")] = "0";
    // Only the first request, with DNT equal to "1", matches, so count 1 and rate 0.1 are
    // expected.
    NDHttpConditionStats.evaluateConditionAndUpdateCount(hdrs, Thread.currentThread().getId());
    String out = report("sendConditionMonitoringReport");
    assertTrue(out, out.startsWith("62,") && out.contains("DoNotTrack|1 0.1 \n"));
  }

  @Test
  public void threadMonitorReportsBusyThreadsCpuFromTheJvm() throws Exception {
    NDThreadMonitor.handleJVMThreadMonitoring("1%200%201");
    CountDownLatch go = new CountDownLatch(1), spun = new CountDownLatch(1), done = new CountDownLatch(1);
    // The worker burns 1.2 s of CPU between the two reports.
    spinner("busy-worker", 1_200_000_000L, go, spun, done).start();
    assertEquals("", report("sendThreadMonitoringReport")); // first sample only takes the baseline
    go.countDown();
    spun.await();
    String out = report("sendThreadMonitoringReport");
    done.countDown();
    // Takes the integer part of the CPU percent after the thread name on a record-81 line.
    Matcher m = Pattern.compile("81,[^\n]*busy-worker[^|]*\\|(\\d+)\\.\\d+ ").matcher(out);
    assertTrue(out, m.find());
    assertTrue(out, Integer.parseInt(m.group(1)) >= 50); // cpu % of the interval
  }

  /** A thread that waits for go, spins for nanos of cpu, counts spun down and waits for done. */
  static Thread spinner(String name, long nanos, CountDownLatch go, CountDownLatch spun, CountDownLatch done) {
    return new Thread(() -> {
      try {
        go.await();
        // Busy loop that spends CPU until the given nanoseconds of wall time pass.
        for (long end = System.nanoTime() + nanos; System.nanoTime() < end; ) { }
        spun.countDown();
        done.await();
      } catch (InterruptedException e) { }
    }, name);
  }

  @Test
  public void threadMonitorTracingStatusFetchesItsMXBeanFirst() throws Exception {
    NDThreadMonitor.handleJVMThreadMonitoring("1%200%201");
    NDThreadMonitor.setThreadMonitoringTraceLevel(3);
    set(NDThreadMonitor.class, null, "tmxBean", null);
    set(NDThreadMonitor.class, null, "prevDumpTimeStamp", System.currentTimeMillis() - 10_000); // one interval ago
    try {
      assertTrue(NDThreadMonitor.generateThreadCpuTimeMonitorReport(new StringBuilder()));
    } finally {
      NDThreadMonitor.setThreadMonitoringTraceLevel(0);
    }
  }

  @Test
  public void gcMonitorReportsCollectorsFromTheJvm() throws Exception {
    NDMBeanMonitor.setEnableJavaGCMonitor("1");
    NDSys.ndAutoSensorUsingStackTrace.mbeanMonitor.gcDataReader = new GCDataReader();
    // The first GC report only records the baseline and writes nothing; the second needs a
    // record-76 line with a collector name and numbers.
    assertEquals("", report("sendJavaGCMonitoringReport")); // first sample only takes the baseline
    System.gc();
    String out = report("sendJavaGCMonitoringReport");
    assertTrue(out, Pattern.compile("^76,0\\|0\\|1:[^|]*\\|[0-9. ]+\n").matcher(out).find());
  }

  @Test
  public void jmxMBeanMonitorReportsTheConfiguredAttribute() throws Exception {
    NDMonitorManager mm = NDMonitorManager.getInstance();
    NDListener logger = new NDListener();
    // Record ids and vectors are built from these prefixes, so the expected line starts
    // "7,0|0|1:Tier>Server>App>".
    mm.init("0|0|", "Tier>Server>App>", logger);
    mm.createMBeanServer(false, logger, false);
    String config = "{\"Monitor\":{\"monitorName\":\"JVMThreads\",\"isEnabled\":true,\"vector\":{\"defString\":\"Threads\"},"
        + "\"mbeans\":{\"beans\":[{\"objectNamePattern\":\"java.lang:type=Threading\",\"attribute\":[{\"name\":\"ThreadCount\",\"type\":1}]}]}}}";
    // The JSON config is URL-encoded inside the start message. RECORD_ID 7 becomes the record id
    // of the output line.
    mm.parseStartMonitorMsg("cm_init_monitor:MON_NAME=JVMThreads;RECORD_ID=7;CONFIG=" + URLEncoder.encode(config, "UTF-8"));
    String out = report(as -> {
      StringBuilder sb = new StringBuilder();
      NDMonitorManager.getInstance().executeMBeanMonitors(sb);
      as.dumpVectors(sb);
    });
    // The whole output must be exactly one line whose ThreadCount value is a positive integer.
    assertTrue(out, out.matches("7,0\\|0\\|1:Tier>Server>App>Threads\\|[1-9]\\d* \n"));
  }

  @Test
  public void jmxMonitorsFallBackToThePlatformServerWhenTheSecureConnectionFails() throws Exception {
    NDMonitorManager mm = NDMonitorManager.getInstance();
    NDListener logger = new NDListener();
    mm.init("0|0|", "Tier>Server>App>", logger);
    // Port 1 refuses the secure JMX connection, so createMBeanServer must fall back to the
    // platform MBean server.
    mm.setJmxUrl("service:jmx:rmi:///jndi/rmi://127.0.0.1:1/jmxrmi"); // nothing listens there
    mm.createMBeanServer(true, logger, true);
    assertSame(ManagementFactory.getPlatformMBeanServer(), mm.getServer());
  }

  @Test
  public void mbeanDumpKeepsTheAttributesOfAnMBeanWithACompositeDataArray() throws Exception {
    MbeanLoader loader = new MbeanLoader(ManagementFactory.getPlatformMBeanServer(), new NDListener());
    assertTrue(loader.loadMbeanData());
    File dump = File.createTempFile("mbeans", ".json");
    dump.deleteOnExit();
    // Writes the loaded MBean data as JSON to the temp file that the check reads back.
    loader.getMbeanLoadedFileForJavaAgent(dump.getPath());
    // HotSpotDiagnostic's DiagnosticOptions is a CompositeData[].
    assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("\"Name\":\"DiagnosticOptions\""));
  }

  @Test
  public void threadMonitorReportsAThreadUnderOnePercentCpu() throws Exception {
    NDThreadMonitor.handleJVMThreadMonitoring("1%200%201");
    CountDownLatch go = new CountDownLatch(1), spun = new CountDownLatch(1), done = new CountDownLatch(1);
    spinner("light-worker", 100_000_000L, go, spun, done).start();
    try {
      report("sendThreadMonitoringReport"); // baseline for the new thread
      go.countDown();
      spun.await();
      set(NDThreadMonitor.class, null, "prevDumpTimeStamp", System.currentTimeMillis() - 100_000); // 0.1 s of cpu in 100 s
      String out = report("sendThreadMonitoringReport");
      assertTrue(out, Pattern.compile("81,[^\n]*light-worker[^|]*\\|0\\.\\d+ ").matcher(out).find());
    } finally {
      done.countDown();
      // Resets the thread monitor's stored samples so the spinner threads do not affect later
      // tests.
      NDThreadMonitor.cleanMemoryAtStartOfTest();
    }
  }

  @Test
  public void httpBackendNameFallsBackToTheHostWhenNoHttpRuleApplies() {
    NDBackendManager.parseBackendPointsNamingInfo(new String[]{"HTTP|ServiceName"});
    try {
      assertEquals("127.0.0.1", NDBackendManager.generateHttpBackendName("http://127.0.0.1:8080/price", "127.0.0.1", 8080));
    } finally {
      // Removes the HTTP naming rule so later tests use the default HTTP backend naming.
      NDBackendManager.backendCallNamingRules.remove(NDBackendManager.HTTP_CALL_OUT);
    }
  }
}
