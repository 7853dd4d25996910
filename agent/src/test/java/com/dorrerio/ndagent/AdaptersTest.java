/*
 * Loads small application classes through FrameworkClassLoader, which runs the agent's transform
 * on them, then calls them by reflection and checks what the agent's static state recorded:
 * exception IDs, app-log lines sent to a socket, a flowpath carried to a pool thread, injected
 * script snippets, a transaction name set by a method rule, and captured body bytes. Each test
 * first registers its class in one of NDClassTypeConfig's static maps so the transform picks an
 * adapter for it. inTransaction puts the test thread in transaction 4711 at depth 1, and
 * outOfTransaction clears those fields. A few tests call NDInstrument.transform directly on class
 * bytes.
 */
package com.dorrerio.ndagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDNVTagInjectProcessor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.NDTryCatchCaptureSetting;
import com.dorrerio.ndutils.ReqResBodyProcessor;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.exception.NDExceptionManager;
import com.dorrerio.ndutils.logs.NDAppLogHandler;

/** The base adapters, each routed by ClassAdapter to a class of its own, checked, run, and seen reaching its hooks. */
public class AdaptersTest
{
  /**
   * Only constructed, never thrown: its String constructor is the method registered as an
   * exception entry point.
   */
  public static class AppException extends RuntimeException { public AppException(String m) { super(m); } }

  public static class Catcher
  {
    /**
     * Throws and catches a JDK error inside one method, so handled-exception capture has a catch
     * block to instrument; returns the error's message.
     */
    public static String run() { try { throw new java.util.zip.ZipError("handled"); } catch (java.util.zip.ZipError e) { return e.getMessage(); } }
  }

  public static class AppLog { public void info(String msg) {} }

  /**
   * Starts a new thread for the task and joins it, so whatever the task records is visible when
   * execute returns.
   */
  public static class Pool { public void execute(Runnable r) throws Exception { Thread t = new Thread(r); t.start(); t.join(); } }

  /**
   * write appends and toString returns all text written, letting the test read the response after
   * injection.
   */
  public static class HtmlOut { final StringBuilder body = new StringBuilder(); public void write(String s) { body.append(s); } public String toString() { return body.toString(); } }

  private NDTransactionContext ctx;

  /** Transformed and verified by FrameworkClassLoader (as NDInstrument does), then loaded on its own. */
  static Class<?> load(Class<?> c) throws Exception
  {
    // The loaded class is not the one compiled into this test, so callers reach its members only
    // through reflection.
    return new com.dorrerio.ndagent.frameworks.FrameworkClassLoader(c.getName(), c.getName()).loadClass(c.getName());
  }

  @Before
  public void inTransaction()
  {
    // getContext returns the calling thread's context, so instrumented code run on another thread
    // sees it only if a callout carries it over.
    ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    // 4711 is the id later assertions look for in log lines and flowpath headers.
    ctx.setTrxId("4711");
    ctx.setServiceMethodDepth(1);
    ctx.setTargetDepth(1);
  }

  @After
  public void outOfTransaction()
  {
    ctx.setTrxId(null);
    ctx.setServiceMethodDepth(0);
    ctx.setTargetDepth(0);
  }

  @Test
  public void thrownAndHandledExceptionsReachTheExceptionStats() throws Exception
  {
    NDSettings.ndExceptionCaptureSettings.parseExceptionCaptureSettings("instrExceptions=0%201%201");
    String thrown = AppException.class.getName();
    // Registers the class and its String constructor as exception entry points, so building an
    // instance is enough to get an ID for the class name.
    NDClassTypeConfig.ExceptionClassEntryMap.put(thrown, "Exception");
    NDClassTypeConfig.ExceptionMethodEntryMap.put(thrown + ".<init>(Ljava/lang/String;)V", "Exception");
    load(AppException.class).getConstructor(String.class).newInstance("thrown");
    assertNotNull(NDExceptionManager.getExceptionID(thrown));

    // Handled-exception capture is on only around the Catcher call and is switched off in finally
    // so later tests run without it.
    NDTryCatchCaptureSetting.setTryCatchCaptEnable(true);
    NDClassTypeConfig.HandledExcepClassEntryMap.put(Catcher.class.getName(), "");
    try { assertEquals("handled", load(Catcher.class).getMethod("run").invoke(null)); }
    finally { NDTryCatchCaptureSetting.setTryCatchCaptEnable(false); }
    // The ZipError was caught inside run and never left it, yet it still has an ID.
    assertNotNull(NDExceptionManager.getExceptionID("java.util.zip.ZipError"));
  }

  @Test
  public void logLineReachesTheAppLogHandlerAndTheCollector() throws Exception
  {
    NDClassTypeConfig.LogClassEntryMap.put(AppLog.class.getName(), "");
    NDClassTypeConfig.LogMethodEntryMap.put(AppLog.class.getName() + ".info(Ljava/lang/String;)V", "1");
    Class<?> log = load(AppLog.class);
    // The test acts as the log collector: one backlog slot on the loopback address.
    try (ServerSocket collector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      // The handler connects to the collector port and sends the given request line first.
      NDSys.ndAppLogHandler.init("127.0.0.1", collector.getLocalPort(), "nd_data_req:action=app_log;\n");
      Thread sender = new Thread(NDSys.ndAppLogHandler);
      // A daemon thread does not keep the JVM from exiting if the sender never stops.
      sender.setDaemon(true);
      sender.start();
      try (Socket s = collector.accept())
      {
        // Each readLine waits at most 20 seconds and then throws SocketTimeoutException instead of
        // blocking.
        s.setSoTimeout(20000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        assertTrue(in.readLine().startsWith("nd_data_req"));
        // Answers the request line with ok before any log call is made.
        s.getOutputStream().write("ok\n".getBytes());
        log.getMethod("info", String.class).invoke(log.getConstructor().newInstance(), "order 7 placed");
        String line = in.readLine();
        // The line is comma separated: trx id 4711, level INFO, class name and method name must
        // appear as fields, and the message must come last.
        assertTrue(line, line.contains(",4711,") && line.contains(",INFO," + AppLog.class.getName() + ",info,") && line.endsWith("order 7 placed"));
      }
      finally { NDAppLogHandler.setToStopThread(true); }
    }
  }

  @Test
  public void executorTaskCarriesTheTransactionToItsThread() throws Exception
  {
    NDClassTypeConfig.ExecutorClassEntryMap.put(Pool.class.getName(), "");
    NDClassTypeConfig.ExecutorMethodEntryMap.put(Pool.class.getName() + ".execute(Ljava/lang/Runnable;)V", "");
    // Both thread-callout settings are restored in finally.
    NDSys.setEnableNewThreadCallout(true);
    ThreadCallOutHandler.setThreadCallOutParameters("1");
    String[] seen = new String[1];
    try
    {
      Class<?> pool = load(Pool.class);
      // The lambda runs on the pool thread and stores the flowpath header it sees there; a
      // one-element array is used because a lambda cannot assign a local.
      pool.getMethod("execute", Runnable.class).invoke(pool.getConstructor().newInstance(), (Runnable) () -> seen[0] = NDTransactionManager.getContext().getFPInstanceForFPHdr());
    }
    finally
    {
      NDSys.setEnableNewThreadCallout(false);
      ThreadCallOutHandler.setThreadCallOutParameters("0");
    }
    // the pool thread runs a child flowpath of its own whose header names the parent: "child:firstTier:parent:"
    assertTrue(seen[0], seen[0].matches("\\d+:[^:]*:4711:"));
  }

  @Test
  public void snippetIsInjectedIntoTheHtmlResponse() throws Exception
  {
    NDClassTypeConfig.JsAutoInjectMap.put(HtmlOut.class.getName(), "");
    // One rule with the <head> marker and the script; the expected output shows the script placed
    // right after the first <head>.
    NDNVTagInjectProcessor.configureNamingRulesForNVTagInjecting(new String[] {"2|rum|<head>|0|-|<script src=\"/nv.js\"></script>"});
    ctx.setNvTagInjectingEnable(true);
    Class<?> out = load(HtmlOut.class);
    Object page = out.getConstructor().newInstance();
    out.getMethod("write", String.class).invoke(page, "<html><head></head></html>");
    // This second <head> stays untouched: the assertion expects only one injection for the
    // response.
    out.getMethod("write", String.class).invoke(page, "<head>");
    assertEquals("<html><head><script src=\"/nv.js\"></script></head></html><head>", page.toString());
  }

  public static class Payment
  {
    /**
     * Package-private and called by pay, so the exception starts one frame below the method the
     * rule names.
     */
    static void charge(int cents) { if (cents < 0) throw new IllegalArgumentException("refund"); }
    public static int pay(int cents) { charge(cents); return cents; }
  }

  @Test
  public void exceptionOfACalledMethodPicksTheMethodRulesTransaction() throws Exception
  {
    // The rule is keyed on pay(I)I; the assertion below expects an exception raised in charge to
    // set the transaction name PaymentFailed.
    NDBTRuleExecutor.configureNamingRulesForBT(new String[] {"8|" + Payment.class.getName() + ".pay(I)I|0|0|0|0%3AEXCEPTION%3APaymentFailed"});
    try
    {
      Class<?> payment = load(Payment.class);
      // With -5, charge throws IllegalArgumentException, which reflection wraps in
      // InvocationTargetException.
      try { payment.getMethod("pay", int.class).invoke(null, -5); }
      catch (java.lang.reflect.InvocationTargetException e) { assertTrue(e.getCause() instanceof IllegalArgumentException); }
      assertEquals("PaymentFailed", ctx.getBTObj().getBtName());
    }
    finally { NDBTRuleExecutor.configureNamingRulesForBT(new String[0]); }
  }

  /**
   * With COMPUTE_FRAMES, ASM calls getCommonSuperClass when two types meet at a frame; here both
   * types are unknown to the loader, so the call must throw.
   */
  @Test(expected = RuntimeException.class)
  public void framesOverTypesThatCannotBeFoundFailTheTransformInDefaultMode() throws Exception
  {
    // In the default safety-net mode a non-entry-point class is left untransformed rather than given Object frames.
    new NDClassWriter(getClass().getClassLoader(), com.dorrerio.org.objectweb.asm.ClassWriter.COMPUTE_FRAMES, false, "a/B")
        .getCommonSuperClass("no/such/First", "no/such/Second");
  }

  public static class Left {}
  public static class Right {}
  /**
   * The two branches return unrelated types, so the frame after the conditional needs their common
   * superclass, which is what the blind loader below cannot supply.
   */
  public static class Pick { public Object pick(boolean left) { return left ? new Left() : new Right(); } }

  /** A class on an early path (here Netty) after an entry point class is written as a plain class, not as that entry point. */
  @Test
  public void earlyPathClassAfterAnEntryPointClassIsNotWrittenAsOne() throws Exception
  {
    // Config keys use dotted names while transform gets slashed ones; a.Pick and a.Entry are two
    // names given to the same Pick bytes.
    NDClassTypeConfig.NettyClassEntryMap.put("a.Pick", "");
    NDClassTypeConfig.ClassEntryMap.put("a.Entry", "");
    byte[] pick;
    // Pick's compiled bytes from the test classpath, passed to transform under the names above.
    try (java.io.InputStream in = Pick.class.getResourceAsStream("AdaptersTest$Pick.class")) { pick = in.readAllBytes(); }
    ClassLoader blind = new ClassLoader(null) {}; // finds neither Left nor Right, so pick's frames cannot be merged
    NDInstrument instrument = new NDInstrument();
    assertSame(pick, instrument.transform(blind, "a/Pick", null, null, pick)); // left as it is, in the default mode
    // Transforming a registered entry point in between must not change the next a/Pick result,
    // which still has to be the same array.
    instrument.transform(blind, "a/Entry", null, null, pick);
    assertSame(pick, instrument.transform(blind, "a/Pick", null, null, pick));
  }

  /** A JDK class as its loader hands it to the transformer: loaded (a retransform) or loading. */
  static void transform(NDInstrument instrument, Class<?> c, boolean loaded) throws Exception
  {
    // A null loader, and the Class only when it is already loaded, is how the JVM calls a
    // transformer for a bootstrap class, first at load and later at retransform.
    String name = c.getName().replace('.', '/');
    // Reads the JDK's own class file through Object's resource lookup.
    try (java.io.InputStream in = Object.class.getResourceAsStream("/" + name + ".class")) { instrument.transform(null, name, loaded ? c : null, null, in.readAllBytes()); }
  }

  /**
   * Collection stands for a logger interface of the interface entry points. When a changed file starts the logger maps
   * over, the retransform finds the implementor and its direct subclasses again; a class that loads next below a class
   * found earlier as a subclass of a subclass (AbstractSequentialList) is a logger class too.
   */
  @Test
  public void loggerClassBelowAnEarlierFoundSubclassIsFoundAfterTheInterfaceEntryPointsChange() throws Exception
  {
    NDInstrument instrument = new NDInstrument();
    NDEntryPointsProcessor.isInterfaceBaseEntryPoint = true;
    // Only size() is configured at first: AbstractCollection is retransformed as loaded, then
    // AbstractList and AbstractSequentialList load below it.
    NDEntryPointsProcessor.handleInterfaceEntryPoints(new String[] {"java.util.Collection.size()I|Slf4jLogger|1"});
    transform(instrument, java.util.AbstractCollection.class, true);
    transform(instrument, java.util.AbstractList.class, false);
    transform(instrument, java.util.AbstractSequentialList.class, false);
    // Adding isEmpty() changes the interface entry points, and the two retransforms that follow
    // find the implementor and its direct subclass again.
    NDEntryPointsProcessor.handleInterfaceEntryPoints(new String[] {"java.util.Collection.size()I|Slf4jLogger|1", "java.util.Collection.isEmpty()Z|Slf4jLogger|1"});
    transform(instrument, java.util.AbstractCollection.class, true);
    transform(instrument, java.util.AbstractList.class, true);
    // LinkedList loads fresh and extends AbstractSequentialList, which was found only in the first
    // round, as a subclass of a subclass.
    transform(instrument, java.util.LinkedList.class, false);
    assertTrue(NDClassTypeConfig.LoggerClassEntryMap.containsKey("java.util.LinkedList"));
  }

  /**
   * Keeps exactly the bytes that reach write, so the test can compare them after injection.
   */
  public static class HtmlBytes { public final java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream(); public void write(byte[] b, int off, int len) { body.write(b, off, len); } }

  @Test
  public void snippetInjectedIntoALatin1ByteResponseKeepsItsBytes() throws Exception
  {
    NDClassTypeConfig.JsAutoInjectMap.put(HtmlBytes.class.getName(), "");
    NDNVTagInjectProcessor.configureNamingRulesForNVTagInjecting(new String[] {"2|rum|<head>|0|-|<script src=\"/nv.js\"></script>"});
    ctx.setNvTagInjectingEnable(true);
    Class<?> out = load(HtmlBytes.class);
    Object page = out.getConstructor().newInstance();
    // é is one byte in ISO-8859-1, and the assertion decodes with the same charset, so it passes
    // only if that byte comes through the injection unchanged.
    byte[] html = "<html><head></head><p>caf\u00e9</p></html>".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    out.getMethod("write", byte[].class, int.class, int.class).invoke(page, html, 0, html.length);
    // Read through reflection because body belongs to the transformed class.
    byte[] sent = ((java.io.ByteArrayOutputStream) out.getDeclaredField("body").get(page)).toByteArray();
    assertEquals("<html><head><script src=\"/nv.js\"></script></head><p>caf\u00e9</p></html>", new String(sent, java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  public static class BodyIn extends java.io.InputStream
  {
    /**
     * Seven bytes, so one full read returns 7.
     */
    final java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream("order=1".getBytes());
    public int read() { return in.read(); }
    public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
  }

  @Test
  public void bytesReadFromABodyCaptureStreamAreCapturedFromTheOffset() throws Exception
  {
    NDClassTypeConfig.reqResBodyCaptureMap.put(BodyIn.class.getName(), "");
    ReqResBodyProcessor.setBodyCaptureSize(0);
    ctx.setFPHeaderDumped(true);
    // Clears any request body captured by an earlier test.
    ctx.setCapturedRequestBody(null);
    Class<?> in = load(BodyIn.class);
    Object stream = in.getConstructor().newInstance();
    java.lang.reflect.Method read = in.getMethod("read", byte[].class, int.class, int.class);
    byte[] b = new byte[10];
    // Offset 2 with room for 8 returns all 7 bytes into b[2] to b[8]; the capture must start at
    // index 2, not 0.
    assertEquals(7, read.invoke(stream, b, 2, 8));
    // End of stream returns -1, which must add nothing to the capture.
    assertEquals(-1, read.invoke(stream, b, 9, 1));
    // Two hex digits per byte: 14 digits for the 7 bytes read, taken from the offset.
    assertEquals("6f726465723d31", ctx.getCapturedRequestBody().toString());
  }
}
