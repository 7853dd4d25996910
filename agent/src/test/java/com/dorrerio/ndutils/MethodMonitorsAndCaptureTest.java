/*
 * Exercises method monitors, stack-sampling hotspots, session attribute capture, cookie flowpath
 * chains, trace points and custom data capture. It uses small nested classes from the test class
 * path. Tests set static settings and the current thread's transaction context; where a test
 * changes header format or trx id, it restores them in finally.
 */
package com.dorrerio.ndutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.junit.Test;

import com.dorrerio.ndagent.frameworks.FrameworkClassLoader;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.ndutils.hotspots.IQueueElement;
import com.dorrerio.ndutils.hotspots.MethodHotspotBean;
import com.dorrerio.ndutils.session.NDSessionCapture;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.LineNumberNode;

/** Method monitors, thread hotspots and session data capture. */
public class MethodMonitorsAndCaptureTest
{
  public static class Pricing { public int price(int n) { return n * 2; } }

  public static class Session
  {
    public Enumeration<String> getAttributeNames() { return Collections.enumeration(Arrays.asList("cart")); }
    /**
     * Every attribute name gets the same value, which the session tests cut fields from.
     */
    public Object getAttribute(String name) { return "items=3;owner=ann"; }
  }

  public static class Request { public Object getSession(boolean create) { return new Session(); } }

  public static class Ticket { public int seats; public Ticket(int n) { seats = n; } }

  public static class Quote { public String price(long id, String sku) { return sku + id; } }

  /**
   * The cookie's first field already holds four colon-separated flowpath ids.
   */
  public static class Cookie { public String getName() { return "CavNV"; } public String getValue() { return "11:12:13:14,0,1001,0,0"; } }

  /** Under the new header format, a cookie already holding the most flowpath ids (4) takes the current id in place of its last. */
  @Test
  public void fullCookieChainTakesTheCurrentFlowpathIdLast() throws Exception
  {
    NDSettings.ndHttpCaptureSettings.enableFPIDInRepOld("1");
    // With the chain full, the last id is dropped for the current one: 11:12:13:14 becomes
    // 11:12:13:15.
    NDTransactionManager.getContext().setTrxId("15");
    try
    {
      String value = NDSys.getCookieValueForHandledException(null, new Object[] {new Cookie()});
      assertTrue(value, value.startsWith("11:12:13:15,"));
    }
    finally
    {
      // Restoring the old format and trx id keeps other tests in this JVM from seeing them.
      NDSettings.ndHttpCaptureSettings.enableFPIDInRepOld("0");
      NDTransactionManager.getContext().resetTrxId();
    }
  }

  @Test
  public void listedMethodIsCountedByTheMethodMonitor() throws Exception
  {
    // The key is the class name, a dot, the method name and its JVM descriptor, matching the
    // entry's part after "pricing|".
    String fqm = Pricing.class.getName() + ".price(I)I";
    Server.methodMonitoringFileBased = true;
    NDMethodMonitor.setMethodMonList(new String[] {"pricing|" + fqm});
    NDMethodMonitor.manageMethodMonitorKeywords("ndMethodMonFile=mm.txt;");
    // A fresh copy of Pricing is loaded through FrameworkClassLoader and called reflectively,
    // rather than the copy already loaded by the test class path.
    Class<?> c = new FrameworkClassLoader(Pricing.class.getName(), Pricing.class.getName()).loadClass(Pricing.class.getName());
    Object p = c.getConstructor().newInstance();
    // Three calls (0, 1, 2) give the count of 3 the report must show.
    for (int i = 0; i < 3; i++)
      c.getMethod("price", int.class).invoke(p, i);
    StringBuilder report = new StringBuilder();
    assertTrue(NDMethodMonitor.generateMethodMonitorReport(report));
    assertTrue(report.toString(), report.toString().startsWith("61,") && report.toString().contains("pricing|3 ")); // 3 invocations this interval
  }

  @Test
  public void threadStuckInOneMethodIsReportedAsAHotspot() throws Exception
  {
    NDAutoSensorUsingStackTrace as = new NDAutoSensorUsingStackTrace();
    as.asSettings = new NDASSettings();
    as.asGraphData = new ASGraphData();
    // Three samples are taken below against a match count of 2, so the unchanged stack passes the
    // threshold.
    as.asSettings.setThresholdMatchCount("2");
    as.asSettings.setThreadFilteringStackDepth("1");
    // Only threads named stuck-worker are sampled.
    as.asSettings.setASPositiveThreadFilters("stuck-worker");
    Thread stuck = new Thread(() -> { try { Thread.sleep(60000); } catch (InterruptedException e) { } }, "stuck-worker");
    stuck.setDaemon(true);
    stuck.start();
    // Waiting for TIMED_WAITING makes sure the thread is inside Thread.sleep before the first
    // sample.
    while (stuck.getState() != Thread.State.TIMED_WAITING)
      Thread.sleep(5);
    try
    {
      for (int i = 0; i < 3; i++)
        as.getAndProcessAllMethoHotspots(System.currentTimeMillis());
    }
    finally { stuck.interrupt(); }
    // ISO-8859-1 maps each byte to one char, so the record text is read from the first 4096 bytes
    // unchanged.
    String record = new String(as.byteArray, 0, 4096, StandardCharsets.ISO_8859_1);
    assertTrue(record, record.startsWith("52,") && record.contains("," + stuck.getId() + ",stuck-worker,") && record.contains("java.lang.Thread.sleep"));
  }

  @Test
  public void sessionAttributeFieldIsCapturedUpToTheEnd() throws Exception
  {
    NDTransactionContext ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    // The value "items=3;owner=ann" is cut after the left bound "owner=" (%3D is "=") with no
    // right bound, so "ann" is taken up to the end and written as ":2:<ann>|".
    NDSettings.ndSessionSettings.setHttpSessionAttrList(new ArrayList<>(Arrays.asList("SESS_ATTR|cart|1|owner:2:owner%3D:NA")));
    // The buffer is cleared so that only this capture is in it.
    ctx.getHeaderNameValueId2Specific().setLength(0);
    NDSessionCapture.handleCapturedSessionAttributes(new Request());
    String captured = ctx.getHeaderNameValueId2Specific().toString();
    assertTrue(captured, captured.endsWith(":2:<ann>|"));
  }

  /** A trace point on a constructor's first line, before the super call: the class verifies and runs. */
  @Test
  public void tracePointOnAConstructorsFirstLineKeepsTheClassLoadable() throws Exception
  {
    String cls = Ticket.class.getName();
    ClassNode cn = new ClassNode();
    new ClassReader(cls).accept(cn, 0);
    // The first line number in the constructor, which comes before the super call.
    int line = cn.methods.stream().filter(m -> m.name.equals("<init>")).flatMap(m -> Arrays.stream(m.instructions.toArray()))
        .filter(i -> i instanceof LineNumberNode).mapToInt(i -> ((LineNumberNode) i).line).findFirst().getAsInt();
    TracePointProcessor.processTracePoints("[{\"id\":8,\"fqm\":\"" + cls + ".<init>(I)V\",\"lno\":" + line + ",\"enable\":true}]");
    Class<?> c = new FrameworkClassLoader(cls, cls).loadClass(cls);
    // The constructor given 2 must still set seats to 2, so the traced class loads and runs.
    assertEquals(2, c.getDeclaredField("seats").getInt(c.getConstructor(int.class).newInstance(2)));
  }

  /** Custom data captured from the argument after a long: the class verifies and runs. */
  @Test
  public void customDataIsCapturedFromTheArgumentAfterALong() throws Exception
  {
    String cls = Quote.class.getName();
    // In price(JLjava/lang/String;), the long takes two local slots, so the String argument sits
    // in slot 3 rather than 2.
    CaptureCustomData.parseCaptureCustomDataFile(new String[] {"JAVA_METHOD|" + cls + ".price(JLjava/lang/String;)Ljava/lang/String;|ARGS:sku:1:2:EQUALS:tea"});
    Class<?> c = new FrameworkClassLoader(cls, cls).loadClass(cls);
    // Called with 7 and "tea", the method must still return "tea" + 7 = "tea7".
    assertEquals("tea7", c.getMethod("price", long.class, String.class).invoke(c.getConstructor().newInstance(), 7L, "tea"));
  }

  /** A session field with a right bound and no left bound is captured once, and the request goes on. */
  @Test(timeout = 10000)
  public void sessionAttributeFieldWithOnlyARightBoundIsCapturedOnce() throws Exception
  {
    NDTransactionContext ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    // With only the right bound ";" (%3B), the field runs from the start of "items=3;owner=ann" to
    // ";", giving "items=3". It is recorded as "<items%3D3>", and a single "<" shows it was
    // captured once.
    NDSettings.ndSessionSettings.setHttpSessionAttrList(new ArrayList<>(Arrays.asList("SESS_ATTR|cart|1|items:2:NA:%3B")));
    ctx.getHeaderNameValueId2Specific().setLength(0);
    NDSessionCapture.handleCapturedSessionAttributes(new Request());
    String captured = ctx.getHeaderNameValueId2Specific().toString();
    assertTrue(captured, captured.endsWith(":2:<items%3D3>|") && captured.indexOf('<') == captured.lastIndexOf('<'));
  }

  /** A sample deeper than the queued one by more than the filter depth, with a deep compare depth, is queued. */
  @Test
  public void deeperSampleIsQueuedWithADeepCompareDepth() throws Exception
  {
    NDAutoSensorUsingStackTrace as = new NDAutoSensorUsingStackTrace();
    as.asSettings = new NDASSettings();
    as.asGraphData = new ASGraphData();
    as.asSettings.setThreadFilteringStackDepth("1");
    as.asSettings.setThreadStackCompareDepth("50");
    // Six frames, C0 to C5.
    StackTraceElement[] deep = new StackTraceElement[6];
    for (int i = 0; i < deep.length; i++)
      deep[i] = new StackTraceElement("C" + i, "m", "C" + i + ".java", i + 1);
    // The queued sample is the last three frames (C3 to C5) at time 1000; the new sample, at time
    // 2000, is all six, 3 deeper than the queued one against a filter depth of 1.
    MethodHotspotBean bean = new MethodHotspotBean(Thread.currentThread(), Arrays.copyOfRange(deep, 3, 6), 1000L, as);
    bean.compareMethodHotspot(deep, 2000L);
    int queued = 0;
    // next() is in the update clause, so the loop counts elements without using them; 2 means the
    // deeper sample joined the first one.
    for (Iterator<IQueueElement> it = bean.mHotspotQueue.iterator(); it.hasNext(); it.next())
      queued++;
    assertEquals(2, queued);
  }
}
