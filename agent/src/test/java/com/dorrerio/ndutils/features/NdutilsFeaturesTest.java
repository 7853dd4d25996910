/*
 * Exercises agent features through their static entry points rather than through instrumented
 * code. The features covered are trace points, run-time keyword changes, keyword file fetches, FTP
 * callouts, transaction tags, request-parameter capture, the heap profiler, class meta details, BT
 * naming and URL matching, CPU havoc and entry points. Tests that need a transaction first prepare
 * the context from NDTransactionManager with validContext, call NDSys or a processor, and read
 * back what was recorded in that same context. Where the JVM is needed, NDSys.instrumentation is
 * replaced by a proxy with fixed answers. Settings are static and shared between tests, so the
 * tests that install BT rules or a policy restore them in finally blocks.
 */
package com.dorrerio.ndutils.features;

import static org.junit.Assert.*;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndagent.NDClassMetaDetailsAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDFileBasedKeywordHandler;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDRuntimeChanges;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.bt.PatternBasedBT;
import com.dorrerio.ndutils.havoc.NDCPUUtilHavoc;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerTimer;
import com.dorrerio.ndutils.session.NDCustomDataHeader;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tracePointLogging.TracePoint;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.ndutils.tracePointLogging.VarDetail;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.Opcodes;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class NdutilsFeaturesTest {

  /**
   * Stamps the context with the current test run and the default BT threshold so the calls below
   * find it set up for this run. The same object is returned for assertions.
   */
  private static NDTransactionContext validContext() {
    NDTransactionContext ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    return ctx;
  }

  /** A heap profiler session (top class 1, memory profiler type 1) over the fake instrumentation. */
  private static void startHeapProfiler() {
    // The config must parse before the fake instrumentation is installed and the manager's state
    // is reset for the test.
    assertTrue(NDHeapProfilerManager.parseHeapProfilerConfig("{\"name\":\"t\",\"id\":1,\"duration\":600,\"frequency\":6,"
        + "\"topNClassToInstrument\":1,\"durTopClassFind\":25,\"maxStackTraceCount\":10,\"memoryProfilerType\":1,"
        + "\"blackListClasses\":[],\"whiteListClasses\":[]}"));
    NDSys.instrumentation = fakeInstrumentation();
    NDHeapProfilerManager.reset();
  }

  /** Stand-in for the JVM's Instrumentation: every object is 32 bytes, retransform does nothing. */
  private static Instrumentation fakeInstrumentation() {
    // Methods returning long, such as getObjectSize, answer 32, so two objects of one class total
    // 64 bytes. Class[] queries answer an empty array, boolean queries false and the rest null.
    return (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(), new Class[]{Instrumentation.class},
        (p, m, a) -> m.getReturnType() == long.class ? 32L : m.getReturnType() == Class[].class ? new Class[0]
            : m.getReturnType() == boolean.class ? false : null);
  }

  @Test
  public void tracePointIsHitInTransactionResolvesItsTagAndReachesBTMonitor() {
    String fqm = "a.b.Shop.buy(I)V";
    TracePointProcessor.processTracePoints("[{\"id\":7,\"fqm\":\"" + fqm + "\",\"lno\":12,\"enable\":true,"
        + "\"tagName\":\"step\",\"tagValue\":\"pay\",\"threshold\":{\"hitLimit\":1}}]");
    assertTrue(TracePointProcessor.isTracePointMethod(fqm));
    NDTransactionContext ctx = validContext();
    HashMap<VarDetail, Object> locals = new HashMap<>();
    VarDetail qty = new VarDetail();
    qty.setName("qty");
    qty.setType(1);
    locals.put(qty, 3);

    // Cleared so that the tag check below sees only what this hit resolves.
    ctx.getResolvedTrxTags().clear();
    TracePointProcessor.processContent(null, fqm, 12, locals, 1L, true);

    TracePoint tp = TracePointProcessor.tracePointConfMap.get(fqm).get(12);
    assertEquals(1, tp.getInvocationCount());
    // The hit is appended to the context's list of hit trace points, so the newest entry carries
    // id 7.
    assertEquals(7L, ctx.getTracePointHitted().get(ctx.getTracePointHitted().size() - 1).getTraceId());
    assertEquals("step=pay", NDTransactionTagsManager.createTagSequenceFromResolvedTags(ctx.getResolvedTrxTags()));
    StringBuilder sb = new StringBuilder();
    // Dumping writes a 113 record naming the method and resets the trace point's invocation count,
    // as the next assertion shows.
    NDBTMonitor.dump113RecordForEveryTracePoint(sb);
    assertTrue(sb.toString(), sb.toString().startsWith("113,") && sb.toString().contains(fqm + "|"));
    assertEquals(0, tp.getInvocationCount());

    TracePointProcessor.processContent(null, fqm, 12, locals, 1L, true); // over the hit limit: removed
    assertFalse(TracePointProcessor.isTracePointMethod(fqm));
  }

  /** A run-time change without the trace point file keeps the trace points; its NA removes them. */
  @Test
  public void runTimeChangeKeepsTracePointsUnlessItsFileIsNA() throws Exception {
    String fqm = "a.b.Shop.pay(I)V";
    // Set before the keyword changes so that any retransformation they request goes to the proxy.
    NDSys.instrumentation = fakeInstrumentation();
    TracePointProcessor.processTracePoints("[{\"id\":8,\"fqm\":\"" + fqm + "\",\"lno\":5,\"enable\":true,\"threshold\":{\"hitLimit\":5}}]");
    // This change names another keyword and not ndMethodTracePointFile.
    new NDFileBasedKeywordHandler().parseFileBasedKeywords("ndMonitorInterval=5000;", null, null, true);
    assertTrue(TracePointProcessor.isTracePointMethod(fqm));
    new NDFileBasedKeywordHandler().parseFileBasedKeywords("ndMethodTracePointFile=NA;", null, null, true);
    assertFalse(TracePointProcessor.isTracePointMethod(fqm));
  }

  /** A keyword file that the connection cuts short ends its fetch at the first failed read. */
  @Test(timeout = 60000)
  public void keywordFileCutShortEndsItsFetch() throws Exception {
    // Counts readResponse calls so the test can tell a single failed read from a retry loop; the
    // 60-second timeout fails a fetch that never ends.
    int[] reads = {0};
    Connection ndc = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
      // The file header answers with size 40 and lmd 2, the same values the keyword carries.
      if (m.getName().equals("readResponseLine"))
        return "nd_control_rep:action=file;keyword=ndMethodTracePointFile;size=40;lmd=2;";
      if (m.getName().equals("readResponse")) {
        reads[0]++;
        return -1; // the connection ends before the file
      }
      return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
    });
    // The keyword value is URL-encoded as tp.json;size=40;lmd=2, and the current thread is passed
    // as the handler's thread argument.
    new NDFileBasedKeywordHandler().parseFileBasedKeywords("ndMethodTracePointFile=tp.json%3Bsize%3D40%3Blmd%3D2;", ndc, Thread.currentThread(), true);
    // Exactly one read means the fetch stopped at the first -1 instead of reading again.
    assertEquals(1, reads[0]);
  }

  /** Hotspot and auto-instrumentation keywords survive the auto sensor keyword of the same message. */
  @Test
  public void runTimeChangeWithAutoSensorKeywordKeepsItsOtherKeywords() {
    NDRuntimeChanges changes = new NDRuntimeChanges();
    // All three keywords are accepted with an empty result; the assertions read the settings only
    // after the auto sensor changes are applied.
    assertEquals("", changes.handleRunTimeChangeCase("maxThreadsforTransactionHostspot=7;autoInstrPct=40;ASStateReport=2;"));
    changes.applyASRunTimeChanges();
    assertEquals(7, NDSettings.ndASSettings.getMaxTransactionThreadsforHotspot());
    assertEquals(40f, NDSettings.ndASSettings.getAutoInstrPct(), 0f);
  }

  /** A run-time change of the BT rule override policy sets the policy that method-data BT rules follow. */
  @Test
  public void runTimeChangeSetsBTRuleOverridePolicy() {
    try {
      assertEquals("", new NDRuntimeChanges().handleRunTimeChangeCase("BTRuleOverridePolicy=0;"));
      assertEquals(0, NDMethodDataBT.getBtRuleOverriedPolicy());
    } finally {
      // The policy is static and shared with the other BT rule tests, so it is set back to 1.
      NDMethodDataBT.setBtRuleOverriedPolicy("1");
    }
  }

  /** An FTP command answered with an error code is recorded at its start offset in the flowpath. */
  @Test
  public void ftpCalloutEndingInErrorIsRecordedAtItsStartOffset() {
    Server.InstrumentationBusy = true;
    NDSys.setDumpSQLQuery("1");
    NDTransactionContext ctx = validContext();
    // The flowpath started 50 ms before now, with its timestamp kept relative to
    // Server.cavEpochDiffTime.
    ctx.setFlowPathTimeStampInMS(System.currentTimeMillis() - 50 - Server.cavEpochDiffTime);
    NDSys.handleFTPBackendCall("127.0.0.1", "ftp.local", 21, "RETR", "a.txt");
    // The expected offset is the callout's tier start, shifted by the same difference, minus the
    // flowpath start: about 50 ms plus the time taken so far.
    long offset = ctx.getTierStartTime() - Server.cavEpochDiffTime - ctx.getFlowPathTimeStampInMS();
    // Cleared so that the record checked is the exit record alone.
    ctx.getSequenceBlob().setLength(0);
    NDSys.dumpCallOutRecordForFTPExit(550); // file unavailable
    String record = ctx.getSequenceBlob().toString();
    assertTrue(record, record.startsWith("E") && record.contains(":" + offset + ":550:"));
  }

  @Test
  public void tagsFromRuleAndRequestHeaderAreResolvedIntoTransaction() {
    NDTransactionContext ctx = validContext();
    ctx.getResolvedTrxTags().clear();
    // The spec is URL-encoded with spaces and reads env 0 prod and tenant 2 X-Tenant, parsed for a
    // bTRule source.
    ArrayList<NDTag> tags = NDTransactionTagsManager.parseTransactionTags("env%200%20prod&tenant%202%20X-Tenant", "bTRule");
    NDSys.resolveInlineTags(tags);
    // The header name arrives in lower case, so tenant resolves only if it matches X-Tenant
    // without regard to case.
    NDSys.resolveTxTagsFromRequestHeader("x-tenant", "acme", null, tags);
    assertEquals("env=prod&tenant=acme", NDTransactionTagsManager.createTagSequenceFromResolvedTags(ctx.getResolvedTrxTags()));
    // The same resolved tags are rendered as a JSON object, in the order they were resolved.
    assertEquals("{\"env\":\"prod\",\"tenant\":\"acme\"}", NDTransactionTagsManager.jsonOfTagSequence(ctx.getResolvedTrxTags()));
  }

  @Test
  public void requestParameterFieldIsCapturedBetweenItsBounds() {
    NDTransactionContext ctx = validContext();
    // Capture rule for the parameter user with the URL-encoded bounds id= and ;, so only 42 is
    // kept from the value id=42;x.
    NDSettings.ndSessionSettings.setHttpReqParameterAttrList(new ArrayList<>(Arrays.asList("HTTP_REQ_PARAMETER|user|1|uid:2:id%3D:%3B")));
    // Cleared so that the suffix check sees only this capture.
    ctx.getHeaderNameValueId2Specific().setLength(0);
    NDCustomDataHeader.handleCapturedHttpReqParameter("user=id=42;x&other=1");
    String captured = ctx.getHeaderNameValueId2Specific().toString();
    // The captured value is written in angle brackets, and the entry ends with |.
    assertTrue(captured, captured.endsWith(":2:<42>|"));
  }

  @Test
  public void heapProfilerCountsAllocationsPerClassAndStopsForcefully() throws Exception {
    startHeapProfiler();
    NDHeapProfilerManager.captureSizeAndCount = true;
    // With the fake's 32 bytes per object, this gives 2 Points totalling 64 bytes and 1 Date.
    NDHeapProfilerManager.objectInitSize(new java.awt.Point());
    NDHeapProfilerManager.objectInitSize(new java.awt.Point());
    NDHeapProfilerManager.objectInitSize(new java.util.Date());
    assertEquals(2, NDHeapProfilerManager.objectSizeCountMap.get("java.awt.Point").getCount());
    assertEquals(64, NDHeapProfilerManager.objectSizeCountMap.get("java.awt.Point").getTotalSize());
    // Keeps the top class only; Point leads Date in both count and total size.
    NDHeapProfilerManager.sortMapAndRetransformTopCls(1);
    assertEquals(Arrays.asList("java.awt.Point"), new ArrayList<>(NDHeapProfilerManager.sortedMap.keySet()));

    // The timer is built from the parsed configuration, started, and stopped at once while the
    // session flag is set.
    NDHeapProfilerTimer timer = new NDHeapProfilerTimer(NDHeapProfilerManager.configuration);
    NDHeapProfilerManager.isHeapProfilerSessionRunning = true;
    timer.startSession();
    timer.stopForcefullyHeapProfiler();
    Thread.sleep(1200); // the cancelled pass 1 task would switch capture on again within a second
    assertFalse(NDHeapProfilerManager.captureSizeAndCount || NDHeapProfilerManager.heapProfilerSessionPass1
        || NDHeapProfilerManager.isHeapProfilerSessionRunning);
  }

  /** Compiled with debug info, so its arguments and line numbers can be read back. */
  static class Sample {
    static int add(int x, long y) {
      // The long local z gives the method a local variable entry besides its two arguments.
      long z = x + y;
      return (int) z;
    }
  }

  @Test
  public void classMetaDetailsListMethodArgumentsLocalsAndLines() throws Exception {
    String cls = Sample.class.getName();
    // The class is marked as a pending meta data request, with an empty value, before it is read.
    NDClassMetaDetailsProvider.pendingMetaDataReq.put(cls, "");
    // ClassReader(String) reads the class file through the system class loader.
    ClassReader cr = new ClassReader(Sample.class.getName());
    // ClassWriter(0) computes no frames or maxes; it only receives what the adapter passes on.
    NDClassMetaDetailsAdapter adapter = new NDClassMetaDetailsAdapter(Opcodes.ASM7, new ClassWriter(0));
    cr.accept(adapter, 0);
    // clsMetaDetails is private, so it is read reflectively and serialized with Gson to check what
    // was collected.
    Field f = NDClassMetaDetailsAdapter.class.getDeclaredField("clsMetaDetails");
    f.setAccessible(true);
    String json = new Gson().toJson(f.get(adapter));
    assertTrue(json, json.contains("\"name\":\"add\",\"signature\":\"(IJ)I\""));
    assertTrue(json, json.contains("\"methodArgs\":[{\"name\":\"x\",\"type\":\"int\"},{\"name\":\"y\",\"type\":\"long\"}]"));
    assertTrue(json, json.contains("\"localVar\":[{\"name\":\"z\",\"type\":\"long\"}]"));
    assertFalse(json, json.contains("\"startLineNo\":0"));
  }

  @Test
  public void businessTransactionIsMatchedByUrlPattern() {
    // No "5|" line: the state table starts with its default size.
    PatternBasedBT bt = PatternBasedBT.generatePatternBasedBTStateMachine(new String[]{
        "7|Orders|5|0|/orders|0|0", "7|Users|6|1|/users*|0|0"});
    // 5 and 6 are the BT ids. /orders has to match exactly, while /users* covers any path starting
    // with /users.
    assertEquals(5, bt.getBTIDFromURL("/orders"));
    assertEquals(6, bt.getBTIDFromURL("/users/42"));
    assertNotEquals(5, bt.getBTIDFromURL("/ordersX"));
  }

  @Test
  public void cpuHavocStartsLoadThreadsAndStopsOnRequest() throws Exception {
    NDNetHavocRequestBean bean = new NDNetHavocRequestBean();
    // CPU havoc is enabled in mode 2, with shoot-up, stable and tumble durations of 2 each.
    bean.setHavocType(NDNetHavocMonitor.HavocType.Cpu_Utilization.getValue());
    bean.setEnable(1);
    bean.setCpuUtilizationMod(2);
    bean.setShootUpDuration(2);
    bean.setStableDuration(2);
    bean.setTumbleDuration(2);
    NDNetHavocMonitor.applyHavoc(bean);
    // Waits up to 5 seconds for a load thread to appear.
    long end = System.currentTimeMillis() + 5000;
    while (!loadThreadAlive() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertTrue(loadThreadAlive());
    // Setting the static stop flag must end every matching thread within 3 seconds.
    NDCPUUtilHavoc.isHavocStopped = true;
    end = System.currentTimeMillis() + 3000;
    while (loadThreadAlive() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertFalse(loadThreadAlive());
  }

  private static boolean loadThreadAlive() {
    // Scans every live thread in the JVM for a name made of Thread optionally followed by digits,
    // the names by which the load threads are found.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread\\d*") && t.isAlive());
  }

  /** A rule matching on all criteria names only the requests whose URI its URI criterion matches. */
  @Test
  public void ruleOnAllCriteriaChecksItsUri() {
    // The URI criterion requires the path to start with /cart, and MethodValue adds the HTTP
    // method, which gives Cart.GET.
    assertTrue(NDBTRuleExecutor.configureNamingRulesForBT(new String[]{
        "2|8|-|Cart|-|1|1|URI[input1=startswith && input2=/cart]|[MethodValue]"}));
    try {
      assertEquals("Cart.GET", NDBTRuleExecutor.executeRulesAndReturnBTName("/cart/add", "", "GET", null));
      assertNotEquals("Cart", NDBTRuleExecutor.executeRulesAndReturnBTName("/home", "", "GET", null));
    } finally {
      // An empty rule list clears the rules for the tests after this one.
      NDBTRuleExecutor.configureNamingRulesForBT(new String[0]);
    }
  }

  @Test
  public void heapProfilerPass2SamplesAnObjectOnceWhenItsConstructorDelegates() throws Exception {
    startHeapProfiler();
    String cls = "org.hamcrest.StringDescription"; // its no-argument constructor delegates to this(new StringBuilder())
    // A key in sortedMap, here with a null value, makes the class one that pass 2 samples.
    NDHeapProfilerManager.sortedMap.put(cls, null);
    NDHeapProfilerManager.heapProfilerSessionPass2 = true;
    // The class is loaded through a FrameworkClassLoader made for it rather than through the
    // test's own loader.
    Class<?> c = new com.dorrerio.ndagent.frameworks.FrameworkClassLoader(cls, cls).loadClass(cls);
    NDHeapProfilerManager.captureSizeAndCount = true;
    try {
      c.getConstructor().newInstance();
    } finally {
      NDHeapProfilerManager.captureSizeAndCount = false;
      NDHeapProfilerManager.heapProfilerSessionPass2 = false;
    }
    // One object gives one sample: the delegating constructor pair must not count it twice.
    assertEquals(1, NDHeapProfilerManager.stackTraceSizeCountMap.get(cls).getCount());
  }

  /** An entry point update keeps the run() entry point of a Thread subclass found at class load. */
  @Test
  public void entryPointUpdateKeepsThreadRunEntryFoundAtClassLoad() {
    NDSys.instrumentation = fakeInstrumentation();
    String run = "t.pool.Worker.run()V";
    // Records run() as a thread entry, as at class load, and lists it as an entry point.
    NDEntryPointsProcessor.addOrRemoveFromMaps("thread", 1, run, NDClassTypeConfig.ThreadMethodEntryMap); // as NDInstrument does
    NDEntryPointsProcessor.NDEntryPointList.add(run);
    // An update that names only another entry must leave run() in the list.
    NDEntryPointsProcessor.handleEntryPoints(new String[]{"t.pool.Job.go()V|Entry|1"});
    assertTrue(NDEntryPointsProcessor.NDEntryPointList.contains(run));
  }

  /** A method-data rule whose method has no signature is left out; the rules after it still apply. */
  @Test
  public void methodDataRuleWithoutASignatureLeavesTheNextRule() {
    try {
      // The first rule's method has no signature and is left out, yet the call still reports
      // success.
      assertTrue(NDBTRuleExecutor.configureNamingRulesForBT(new String[]{
          "8|shop.Cart|0|0|0|0%3AEXCEPTION%3ABad", "8|shop.Cart.pay(I)I|0|0|0|0%3AEXCEPTION%3APay"}));
      assertTrue(NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().containsKey("shop.Cart.pay(I)I"));
    } finally {
      NDBTRuleExecutor.configureNamingRulesForBT(new String[0]);
    }
  }
}
