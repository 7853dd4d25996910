/*
 * Checks that library and application classes transformed by the agent call its hooks when run
 * inside a transaction. Some tests only inspect the transformed bytes with calls, which scans them
 * with ASM's tree API; others load the class through FrameworkClassLoader, drive it by reflection
 * against loopback sockets or unreachable ports, and then read the thread's context: sequence blob
 * records, backend call depth, service-method depth and flowpath headers. inTransaction puts the
 * test thread in transaction 4711 at depth 1, and tests that must start their own transaction
 * reset it first. Many cases check failure paths: an exception from instrumented code must still
 * reach the caller, and depths must end at 0.
 */
package com.dorrerio.ndagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorrerio.ndagent.frameworks.FrameworkClassLoader;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.executor.NDWrapperRunnable;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;

/** Callouts inside a transaction: each library class routed by ClassAdapter to its adapter, checked, and run where cheap. */
public class CalloutsTest
{
  /**
   * Written by Job on a new thread and read by the test thread after join; the servlets write it
   * on the test thread.
   */
  public static volatile String seen;

  public static class Job implements Runnable { public void run() { seen = NDTransactionManager.getContext().getFPInstanceForFPHdr(); } }

  public static class Shop extends HttpServlet
  {
    /**
     * Reads depth and validity while still inside service, since the flowpath is over once service
     * returns.
     */
    @Override protected void service(HttpServletRequest req, HttpServletResponse res) { NDTransactionContext c = NDTransactionManager.getContext(); seen = c.getServiceMethodDepth() + ":" + c.isValidContext(); }
  }

  /**
   * The long argument takes two local slots, so in this instance method the String sits in slot 3:
   * this in 0, id in 1 and 2, sku in 3.
   */
  public static class Quote { public String price(long id, String sku) { return sku + id; } }

  private NDTransactionContext ctx;

  @Before
  public void inTransaction()
  {
    // These two global flags are set before every test and are not reset by outOfTransaction.
    Server.InstrumentationBusy = true;
    NDBackendManager.setBackendMonitorEnabled(1);
    ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    ctx.setTrxId("4711");
    ctx.setServiceMethodDepth(1);
    ctx.setTargetDepth(1);
    // Cleared so that a hook that never runs leaves null.
    seen = null;
  }

  @After
  public void outOfTransaction()
  {
    ctx.resetTrxId();
    ctx.setServiceMethodDepth(0);
    ctx.setTargetDepth(0);
  }

  /** The bytes NDInstrument would define for cls (FrameworkClassLoader's transform, which also verifies them). */
  static byte[] transform(String cls) throws Exception
  {
    return FrameworkClassLoader.transform(cls);
  }

  static boolean calls(byte[] b, String method, String hook)
  {
    // Reading with no flags gives a full tree of every method's instructions.
    ClassNode cn = new ClassNode();
    new ClassReader(b).accept(cn, 0);
    // A method matches when name plus descriptor starts with the given text, so
    // poll(Ljava/time/Duration;) matches whatever the return type; any call whose name equals hook
    // counts, whatever its owner or descriptor.
    return cn.methods.stream().filter(m -> (m.name + m.desc).startsWith(method)).anyMatch(m ->
        Arrays.stream(m.instructions.toArray()).anyMatch(i -> i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(hook)));
  }

  @Test
  public void kafkaSendCarriesTheFlowpathHeaderAndItsCompletionIsHooked() throws Exception
  {
    String producer = "org.apache.kafka.clients.producer.KafkaProducer", result = "org.apache.kafka.clients.producer.internals.ProduceRequestResult";
    NDClassTypeConfig.KafkaProducerClassEntryMap.put(producer, "");
    NDClassTypeConfig.KafkaProducerClassEntryMap.put(result, "");
    // The completion class is registered too, and its done() must call processAsyncComplete.
    assertTrue(calls(transform(result), "done()V", "processAsyncComplete"));

    // Loads the producer package through the transforming loader, so the KafkaProducer used below
    // is the instrumented one.
    ClassLoader kafka = new FrameworkClassLoader("org.apache.kafka.clients.producer.", producer);
    Map<String, Object> conf = new HashMap<>();
    conf.put("bootstrap.servers", "127.0.0.1:9");
    // max.block.ms of 1 makes send's metadata wait time out almost at once.
    conf.put("max.block.ms", 1);
    Object p = kafka.loadClass(producer).getConstructor(Map.class, org.apache.kafka.common.serialization.Serializer.class, org.apache.kafka.common.serialization.Serializer.class)
        .newInstance(conf, new StringSerializer(), new StringSerializer());
    try
    {
      // The transformed constructor fills a public field cavRemoteBackendName with the
      // bootstrap.servers value.
      assertEquals("127.0.0.1:9", p.getClass().getField("cavRemoteBackendName").get(p));
      Class<?> recordClass = kafka.loadClass("org.apache.kafka.clients.producer.ProducerRecord");
      Object record = recordClass.getConstructor(String.class, Object.class, Object.class).newInstance("orders", "k", "v");
      Class<?> callback = kafka.loadClass("org.apache.kafka.clients.producer.Callback");
      Object[] error = new Object[1];
      // The Callback proxy keeps onCompletion's exception argument, answers hashCode and equals by
      // identity, and returns null for all else.
      Object cb = Proxy.newProxyInstance(kafka, new Class<?>[] {callback}, (proxy, m, args) -> {
        if (m.getName().equals("onCompletion")) error[0] = args[1];
        return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
      });
      // The metadata wait fails inside send: the callback and the returned Future get its exception.
      java.util.concurrent.Future<?> f = (java.util.concurrent.Future<?>) p.getClass().getMethod("send", recordClass, callback).invoke(p, record, cb);
      assertTrue(String.valueOf(error[0]), error[0] instanceof org.apache.kafka.common.errors.TimeoutException);
      // The Future's cause must be the very exception object the callback received.
      try { f.get(); fail(); } catch (java.util.concurrent.ExecutionException e) { assertTrue(e.getCause() == error[0]); }
      Headers headers = (Headers) recordClass.getMethod("headers").invoke(record);
      // The instrumented send added the flowpath header to the record even though the send failed.
      assertNotNull(headers.lastHeader(NDHelper.headerName));
    }
    finally { p.getClass().getMethod("close", java.time.Duration.class).invoke(p, java.time.Duration.ZERO); }
  }

  @Test
  public void kafkaConsumerPollStartsAndCommitEndsTheTransaction() throws Exception
  {
    String consumer = "org.apache.kafka.clients.consumer.KafkaConsumer";
    NDClassTypeConfig.KafkaConsumerClassEntryMap.put(consumer, "");
    byte[] b = transform(consumer);
    // Bytes only: the constructor records the remote address, poll(Duration) starts the
    // transaction, and commitSync() calls both handleBackendCallForJMSAtExit and resetTrxId.
    assertTrue(calls(b, "<init>(Lorg/apache/kafka/clients/consumer/ConsumerConfig;", "setRemoteAddressForConsumer"));
    assertTrue(calls(b, "poll(Ljava/time/Duration;)", "initOnServiceMethodEntryForKafka"));
    assertTrue(calls(b, "commitSync()V", "handleBackendCallForJMSAtExit") && calls(b, "commitSync()V", "resetTrxId"));

    // Both throw, unsubscribed and without a group id, through the injected catch.
    Map<String, Object> conf = new HashMap<>();
    conf.put("bootstrap.servers", "127.0.0.1:9");
    Object c = new FrameworkClassLoader("org.apache.kafka.clients.consumer.", consumer).loadClass(consumer)
        .getConstructor(Map.class, Deserializer.class, Deserializer.class).newInstance(conf, new StringDeserializer(), new StringDeserializer());
    try
    {
      // With no subscription, poll throws IllegalStateException, which must pass unchanged through
      // the injected code.
      try { c.getClass().getMethod("poll", java.time.Duration.class).invoke(c, java.time.Duration.ZERO); fail(); }
      catch (java.lang.reflect.InvocationTargetException e) { assertTrue(e.getCause() instanceof IllegalStateException); }
      // With no group id, commitSync throws InvalidGroupIdException, likewise unchanged.
      try { c.getClass().getMethod("commitSync").invoke(c); fail(); }
      catch (java.lang.reflect.InvocationTargetException e) { assertTrue(e.getCause() instanceof org.apache.kafka.common.errors.InvalidGroupIdException); }
    }
    finally { c.getClass().getMethod("close").invoke(c); }
  }

  @Test
  public void jedisCommandIsRecordedAsARedisCallout() throws Exception
  {
    NDClassTypeConfig.NoSQLClassEntryMap.put("redis.clients.jedis.Jedis", "");
    NDSys.setDumpSQLQuery("1");
    Class<?> jedis = new FrameworkClassLoader("redis.clients.jedis.", "redis.clients.jedis.Jedis").loadClass("redis.clients.jedis.Jedis");
    // Emptied so the assertion sees only the record of this get.
    ctx.getSequenceBlob().setLength(0);
    int port;
    try (ServerSocket redis = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      Thread server = new Thread(() -> {
        // Serves one connection: reads the request once and answers with the three-byte bulk
        // string bar.
        try (Socket s = redis.accept()) { s.getInputStream().read(new byte[256]); s.getOutputStream().write("$3\r\nbar\r\n".getBytes()); }
        catch (Exception e) { throw new RuntimeException(e); }
      });
      server.start();
      port = redis.getLocalPort();
      Object client = jedis.getConstructor(String.class, int.class).newInstance("127.0.0.1", port);
      assertEquals("bar", jedis.getMethod("get", String.class).invoke(client, "foo"));
      // Joins the server thread before the listening socket is closed.
      server.join();
    }
    // The backend name is built from host and port; its meta id must be the second field of the
    // record.
    String record = ctx.getSequenceBlob().toString(), redisBackend = "" + NDBackendManager.generateRedisBackendName("127.0.0.1", port);
    // A record starts with T and digits, has the meta id between colons, and ends with an
    // underscore.
    assertTrue(record, record.matches("T\\d+:" + NDBackendMonitor.getBackendMetaId(redisBackend) + ":.*_"));
    // Depth back at 0 shows the callout's exit hook ran.
    assertEquals(0, ctx.getBackendCallDepth());
  }

  @Test
  public void servletRequestStartsAndEndsAFlowpath() throws Exception
  {
    // Leaves the transaction so the servlet entry starts a new flowpath instead of nesting in
    // 4711.
    ctx.resetTrxId();
    ctx.setServiceMethodDepth(0);
    String service = Shop.class.getName() + ".service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    // Both the class and the full service method are registered as HttpServletService.
    NDClassTypeConfig.ClassEntryMap.put(Shop.class.getName(), "HttpServletService");
    NDClassTypeConfig.MethodEntryMap.put(service, "HttpServletService");
    Class<?> shop = AdaptersTest.load(Shop.class);
    Map<String, Object> answers = new HashMap<>();
    // The request answers only these getters; any other returns null, false or a zero.
    answers.put("getRequestURI", "/shop/cart");
    answers.put("getMethod", "GET");
    Method serviceMethod = shop.getDeclaredMethod("service", HttpServletRequest.class, HttpServletResponse.class);
    // service is protected, so it is looked up as declared and made accessible.
    serviceMethod.setAccessible(true);
    serviceMethod.invoke(shop.getConstructor().newInstance(), standIn(HttpServletRequest.class, answers), standIn(HttpServletResponse.class, answers));
    assertEquals("1:true", seen); // inside service(): a flowpath of depth 1 was started
    assertFalse(NDTransactionManager.getContext().isValidContext()); // and ended on return
    // Service-method depth is back at 0 after return.
    assertEquals(0, NDTransactionManager.getContext().getServiceMethodDepth());
  }

  static <T> T standIn(Class<T> type, Map<String, Object> answers)
  {
    // Each call is answered by method name from answers, and hashCode by identity.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
      Object v = m.getName().equals("hashCode") ? System.identityHashCode(proxy) : answers.get(m.getName());
      Class<?> r = m.getReturnType();
      // With no answer, object and void methods get null, boolean false, long 0L, and anything
      // else an Integer 0, which suits int getters.
      return v != null || !r.isPrimitive() || r == void.class ? v : r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : (Object) 0;
    }));
  }

  @Test
  public void plainThreadRunsAChildFlowpathOfTheStartingTransaction() throws Exception
  {
    NDClassTypeConfig.ThreadClassEntryMap.put("java.lang.Thread", "Thread");
    // Registers Thread.start() and Job.run() as thread entry points.
    NDClassTypeConfig.ThreadMethodEntryMap.put("java.lang.Thread.start()V", "Thread");
    NDClassTypeConfig.ThreadClassEntryMap.put(Job.class.getName(), "Thread");
    NDClassTypeConfig.ThreadMethodEntryMap.put(Job.class.getName() + ".run()V", "Thread");
    NDSys.setEnableNewThreadCallout(true);
    ThreadCallOutHandler.setThreadCallOutParameters("1");
    try
    {
      // Only checks that the transformed start() calls the hook; the Thread used below is the
      // JDK's own class, not the transformed one.
      assertTrue(calls(transform("java.lang.Thread"), "start()V", "saveParentThreadLocalsForNormalThread"));
      // Job is loaded transformed, so its run() picks up the saved parent locals on the new
      // thread.
      Thread t = new Thread((Runnable) AdaptersTest.load(Job.class).getConstructor().newInstance());
      ThreadCallOutHandler.saveParentThreadLocalsForNormalThread(t.getId()); // what the transformed Thread.start() calls first
      t.start();
      t.join();
    }
    finally
    {
      NDSys.setEnableNewThreadCallout(false);
      ThreadCallOutHandler.setThreadCallOutParameters("0");
    }
    // The child header names the parent: digits, then any text, then 4711, each ended by a colon.
    assertTrue(seen, seen != null && seen.matches("\\d+:[^:]*:4711:"));
  }

  /** An advanced custom callout that captures the argument after a long: the class verifies and runs. */
  @Test
  public void advancedCustomCalloutCapturesTheArgumentAfterALong() throws Exception
  {
    // The type string names an advanced custom callout; the rule below captures argument index 2,
    // the String sku after the long.
    String cls = Quote.class.getName(), fqm = cls + ".price(JLjava/lang/String;)Ljava/lang/String;", type = "advCustomCallout:quote:Arg:2:0";
    NDClassTypeConfig.ClassEntryMap.put(cls, type);
    NDClassTypeConfig.MethodEntryMap.put(fqm, type);
    NDEntryPointsProcessor.AdvCustomCalloutMapProperties rule = new NDEntryPointsProcessor.AdvCustomCalloutMapProperties();
    rule.setArgumentIndex(true);
    rule.setIndex(2);
    NDClassTypeConfig.advCustomCalloutMap.put(fqm, rule);
    Class<?> c = AdaptersTest.load(Quote.class);
    // Loading verifies the transformed bytes, so the class must load before returning sku followed
    // by id, here tea7.
    assertEquals("tea7", c.getMethod("price", long.class, String.class).invoke(c.getConstructor().newInstance(), 7L, "tea"));
  }

  /**
   * start() is declared in this class, so the thread-type transform has a start() of its own to
   * hook.
   */
  public static class Worker extends Thread { @Override public synchronized void start() { super.start(); } }

  /** A thread-type start() that fails (a thread started twice) still throws to its caller. */
  @Test
  public void threadStartedTwiceStillThrows() throws Exception
  {
    NDClassTypeConfig.ThreadClassEntryMap.put(Worker.class.getName(), "Thread");
    NDClassTypeConfig.ThreadMethodEntryMap.put(Worker.class.getName() + ".start()V", "Thread");
    NDSys.setEnableNewThreadCallout(true);
    try
    {
      Thread t = (Thread) AdaptersTest.load(Worker.class).getConstructor().newInstance();
      t.start();
      t.join();
      // A finished thread started again throws IllegalThreadStateException, and the instrumented
      // start() must let it reach the caller.
      try { t.start(); fail(); } catch (IllegalThreadStateException e) { }
    }
    finally { NDSys.setEnableNewThreadCallout(false); }
  }

  /**
   * parseInt fails on a value that is not a number, so the handler throws.
   */
  public static class Listener { public void handle(org.apache.kafka.clients.consumer.ConsumerRecord<String, String> r) { Integer.parseInt(r.value()); } }

  /** A configured Kafka record handler that fails on its record still ends the transaction the record started. */
  @Test
  public void failingRecordHandlerEndsItsTransaction() throws Exception
  {
    // Leaves transaction 4711 so the record starts a transaction of its own.
    ctx.resetTrxId();
    ctx.setServiceMethodDepth(0);
    String cls = Listener.class.getName();
    NDClassTypeConfig.KafkaCustomClassEntryMap.put(cls, "");
    NDClassTypeConfig.KafkaCustomMethodEntryMap.put(cls + ".handle(Lorg/apache/kafka/clients/consumer/ConsumerRecord;)V", "kafkaConsumerCustom:1");
    Class<?> c = AdaptersTest.load(Listener.class);
    // The value seven makes the handler throw NumberFormatException.
    Object record = new org.apache.kafka.clients.consumer.ConsumerRecord<>("orders", 0, 0L, "k", "seven");
    try { c.getMethod("handle", record.getClass()).invoke(c.getConstructor().newInstance(), record); fail(); }
    catch (java.lang.reflect.InvocationTargetException e) { assertTrue(e.getCause() instanceof NumberFormatException); }
    // Depth 0 shows the record's transaction ended even though the handler threw.
    assertEquals(0, NDTransactionManager.getContext().getServiceMethodDepth());
  }

  public static class Till extends HttpServlet
  {
    @Override protected void service(HttpServletRequest req, HttpServletResponse res)
    {
      // The exception is thrown and caught inside service and never leaves it.
      try { throw new IllegalStateException("retry"); } catch (IllegalStateException e) { }
      NDTransactionContext c = NDTransactionManager.getContext();
      seen = c.getServiceMethodDepth() + ":" + c.isValidContext();
    }
  }

  /** A servlet that throws and catches an exception of its own keeps its flowpath until it returns. */
  @Test
  public void servletKeepsItsFlowpathAfterAnExceptionItHandles() throws Exception
  {
    ctx.resetTrxId();
    ctx.setServiceMethodDepth(0);
    String service = Till.class.getName() + ".service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    NDClassTypeConfig.ClassEntryMap.put(Till.class.getName(), "HttpServletService");
    NDClassTypeConfig.MethodEntryMap.put(service, "HttpServletService");
    Class<?> till = AdaptersTest.load(Till.class);
    Map<String, Object> answers = new HashMap<>();
    answers.put("getRequestURI", "/till");
    Method serviceMethod = till.getDeclaredMethod("service", HttpServletRequest.class, HttpServletResponse.class);
    serviceMethod.setAccessible(true);
    serviceMethod.invoke(till.getConstructor().newInstance(), standIn(HttpServletRequest.class, answers), standIn(HttpServletResponse.class, answers));
    // Depth 1 and a valid context inside service show the flowpath survived the caught exception;
    // depth 0 afterwards shows it ended on return.
    assertEquals("1:true", seen);
    assertEquals(0, NDTransactionManager.getContext().getServiceMethodDepth());
  }

  /** OkHttp's enqueue of a call already enqueued still throws to the caller through the async callout's handler. */
  @Test
  public void okHttpEnqueueErrorReachesTheCaller() throws Exception
  {
    String realCall = "okhttp3.internal.connection.RealCall";
    NDClassTypeConfig.AsyncHttpClassEntryMap.put(realCall, "AsyncHttpCallout");
    // RealCall.enqueue(Callback) is registered as an async HTTP callout.
    NDClassTypeConfig.AsyncHttpMethodEntryMap.put(realCall + ".enqueue(Lokhttp3/Callback;)V", "AsyncHttpCallout");
    ClassLoader ok = new FrameworkClassLoader("okhttp3.", realCall);
    Object client = ok.loadClass("okhttp3.OkHttpClient").getConstructor().newInstance();
    Class<?> builder = ok.loadClass("okhttp3.Request$Builder"), callback = ok.loadClass("okhttp3.Callback");
    Object b = builder.getMethod("url", String.class).invoke(builder.getConstructor().newInstance(), "http://127.0.0.1:9/");
    Object call = client.getClass().getMethod("newCall", ok.loadClass("okhttp3.Request")).invoke(client, builder.getMethod("build").invoke(b));
    // A callback that ignores every event, with identity hashCode and equals.
    Object cb = Proxy.newProxyInstance(ok, new Class<?>[] {callback}, (proxy, m, args) ->
        m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null);
    Method enqueue = call.getClass().getMethod("enqueue", callback);
    try
    {
      enqueue.invoke(call, cb);
      // OkHttp allows a call to be enqueued once, so the second enqueue throws
      // IllegalStateException, which must pass through the callout's handler.
      try { enqueue.invoke(call, cb); fail(); }
      catch (java.lang.reflect.InvocationTargetException e) { assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalStateException); }
    }
    finally
    {
      // Shuts down the dispatcher's executor so its threads do not outlive the test.
      Object dispatcher = client.getClass().getMethod("dispatcher").invoke(client);
      ((java.util.concurrent.ExecutorService) dispatcher.getClass().getMethod("executorService").invoke(dispatcher)).shutdown();
    }
  }

  @Test
  public void listedJedisCountCommandIsRecordedWithTheFilterOn() throws Exception
  {
    NDClassTypeConfig.NoSQLClassEntryMap.put("redis.clients.jedis.Jedis", "");
    NDSys.setDumpSQLQuery("1");
    // Turns on the Jedis command filter; finally turns it off again.
    com.dorrerio.ndutils.NDNoSQLProcessor.setEnableFilterForJedisClient("1");
    try
    {
      Class<?> jedis = new FrameworkClassLoader("redis.clients.jedis.", "redis.clients.jedis.Jedis").loadClass("redis.clients.jedis.Jedis");
      ctx.getSequenceBlob().setLength(0);
      try (ServerSocket redis = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
        Thread server = new Thread(() -> {
          // Answers the one request with the integer reply 3.
          try (Socket s = redis.accept()) { s.getInputStream().read(new byte[256]); s.getOutputStream().write(":3\r\n".getBytes()); }
          catch (Exception e) { throw new RuntimeException(e); }
        });
        server.start();
        Object client = jedis.getConstructor(String.class, int.class).newInstance("127.0.0.1", redis.getLocalPort());
        // pfcount returns the reply as the long 3.
        assertEquals(3L, jedis.getMethod("pfcount", String.class).invoke(client, "visits"));
        server.join();
      }
      // A record in the blob shows pfcount was recorded with the filter on.
      assertTrue(ctx.getSequenceBlob().toString(), ctx.getSequenceBlob().toString().matches("T\\d+:.*_"));
    }
    finally { com.dorrerio.ndutils.NDNoSQLProcessor.setEnableFilterForJedisClient("0"); }
  }

  public static class Stmt
  {
    /**
     * Both public methods fail in the package-private send, so the exception comes from a nested
     * call, not from the instrumented method itself.
     */
    public java.sql.ResultSet executeQuery() throws java.sql.SQLException { return send(); }
    public boolean execute(String sql) throws java.sql.SQLException { return send() != null; }
    java.sql.ResultSet send() throws java.sql.SQLException { throw new java.sql.SQLException("connection lost"); }
  }

  /** A prepared executeQuery() and a plain execute(String) whose driver fails in a nested call still end their DB callout. */
  @Test
  public void statementFailingInTheDriverEndsItsDbCallout() throws Exception
  {
    NDClassTypeConfig.GenericJdbcEntryMap.put(Stmt.class.getName(), "");
    NDSys.setDumpSQLQuery("1");
    Class<?> c = AdaptersTest.load(Stmt.class);
    Object s = c.getConstructor().newInstance();
    // Ties the SQL to the statement object, as a prepared statement would, since executeQuery
    // takes no SQL argument.
    com.dorrerio.ndutils.NDSysEx.saveQueryInMap(s, "SELECT NAME FROM ITEM");
    ctx.getSequenceBlob().setLength(0);
    try { c.getMethod("executeQuery").invoke(s); fail(); }
    catch (java.lang.reflect.InvocationTargetException e) { assertTrue(e.getCause() instanceof java.sql.SQLException); }
    // Depth back at 0 and a record in the blob show the DB callout ended despite the exception.
    assertEquals(0, ctx.getBackendCallDepth());
    assertTrue(ctx.getSequenceBlob().toString(), ctx.getSequenceBlob().toString().matches("T\\d+:.*_"));

    ctx.getSequenceBlob().setLength(0);
    // The plain execute gets its SQL as the argument instead.
    try { c.getMethod("execute", String.class).invoke(s, "SELECT STOCK FROM ITEM"); fail(); }
    catch (java.lang.reflect.InvocationTargetException e) { assertTrue(e.getCause() instanceof java.sql.SQLException); }
    assertEquals(0, ctx.getBackendCallDepth());
    assertTrue(ctx.getSequenceBlob().toString(), ctx.getSequenceBlob().toString().matches("T\\d+:.*_"));
  }

  /** A pool task that the agent wraps still fails to its executor when it throws. */
  @Test
  public void wrappedPoolTaskFailureReachesTheExecutor() throws Exception
  {
    // A null second argument still yields an NDWrapperRunnable.
    Runnable task = NDWrapperRunnable.wrap((Runnable) () -> { throw new IllegalStateException("task"); }, null);
    assertTrue(task instanceof NDWrapperRunnable);
    // run rethrows the task's own exception, with the same message.
    try { task.run(); fail(); } catch (IllegalStateException e) { assertEquals("task", e.getMessage()); }
  }
}
