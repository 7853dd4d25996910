/*
 * Runs one messaging or database client call, chosen by the first argument, once a line arrives on
 * standard input. main finds the call by name in Calls through reflection, prints CALL DONE with
 * that name, then sleeps two minutes before exiting. Each call prints what it saw. jms does a
 * round trip through a broker embedded in this JVM, postgres runs one query against a server set
 * by PG environment variables, and spanner and kafka aim at a port that was just freed, so their
 * failures are the expected outcome.
 */
package com.dorrerio.frameworks;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.DatabaseId;
import com.google.cloud.spanner.Mutation;
import com.google.cloud.spanner.SessionPoolOptions;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerOptions;

/**
 * The application of MessagingAndDatabaseFrameworksIT (outside the agent's own packages, which it leaves alone):
 * waits for a line on standard input, sent after start_instrumentation, then runs one call.
 */
public class MessagingAndDatabaseFrameworksApp
{
  public static void main(String[] args) throws Exception
  {
    // Blocks until a line arrives, and its content is ignored; if standard input closes first,
    // readLine returns null and the call still runs.
    new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).readLine();
    // args[0] must name a public static no-argument method of Calls, or getMethod throws
    // NoSuchMethodException; an exception the call throws comes out wrapped in
    // InvocationTargetException, and then CALL DONE is not printed.
    Calls.class.getMethod(args[0]).invoke(null);
    System.out.println("CALL DONE " + args[0]);
    Thread.sleep(120_000);
  }

  /** Each method is a transaction (genericEntry in MessagingAndDatabaseFrameworksIT's entry points). */
  public static class Calls
  {
    public static void jms() throws Exception
    {
      Connection c = new ActiveMQConnectionFactory("vm://nd?broker.persistent=false&broker.useJmx=false").createConnection();
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue q = s.createQueue("ndOrders");
      CountDownLatch received = new CountDownLatch(1);
      // The listener only counts the latch down; it is registered before the send below.
      s.createConsumer(q).setMessageListener(m -> received.countDown());
      s.createProducer(q).send(s.createTextMessage("order 1"));
      // Prints true if the message was delivered within 30 seconds and false on timeout; the
      // method returns normally either way.
      System.out.println("JMS received " + received.await(30, TimeUnit.SECONDS));
      c.close();
    }

    public static void postgres() throws Exception
    {
      String url = "jdbc:postgresql://" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "5432") + "/" + env("PGDATABASE", "ndtest");
      try (java.sql.Connection c = DriverManager.getConnection(url, env("PGUSER", "ndtest"), env("PGPASSWORD", "ndtest"));
           PreparedStatement ps = c.prepareStatement("SELECT ? + 1 AS answer"))
      {
        ps.setInt(1, 41);
        try (ResultSet rs = ps.executeQuery())
        {
          // The query yields exactly one row; with 41 bound to the placeholder, this prints PG 42.
          rs.next();
          System.out.println("PG " + rs.getInt(1));
        }
      }
    }

    public static void spanner() throws Exception
    {
      int closed;
      // Binding port 0 gets a free port from the OS, and closing the socket at once leaves that
      // port with nothing listening.
      try (ServerSocket s = new ServerSocket(0))
      {
        closed = s.getLocalPort();
      }
      // The emulator host points the client at the freed port, and the 5 second acquire timeout
      // bounds how long the write waits for a session.
      Spanner spanner = SpannerOptions.newBuilder().setProjectId("nd-project").setEmulatorHost("127.0.0.1:" + closed)
          .setBuiltInMetricsEnabled(false)
          .setSessionPoolOption(SessionPoolOptions.newBuilder().setAcquireSessionTimeout(org.threeten.bp.Duration.ofSeconds(5)).build())
          .build().getService();
      DatabaseClient db = spanner.getDatabaseClient(DatabaseId.of("nd-project", "nd-instance", "orders"));
      try
      {
        // Nothing answers on that port, so the write throws; the catch prints the exception and
        // spanner returns normally.
        db.write(List.of(Mutation.newInsertBuilder("Items").set("Id").to(1L).build()));
      }
      catch (RuntimeException e)
      {
        System.out.println("SPANNER failed as expected: " + e);
      }
    }

    /** A send with a callback to a closed port: the callback gets the metadata timeout, and so does send's Future. */
    public static void kafka() throws Exception
    {
      Properties p = new Properties();
      try (ServerSocket s = new ServerSocket(0))
      {
        p.put("bootstrap.servers", "127.0.0.1:" + s.getLocalPort());
      }
      // Caps send's wait for topic metadata at one second, so the send to the freed port gives up
      // quickly.
      p.put("max.block.ms", "1000");
      try (KafkaProducer<String, String> producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer()))
      {
        OrderCallback cb = new OrderCallback();
        Future<RecordMetadata> f = producer.send(new ProducerRecord<>("ndOrders", "1", "order 1"), cb);
        // cb.error is read right after send returns, so it is non-null only if the callback
        // already ran inside send; isDone shows whether the Future was already completed by then.
        System.out.println("KAFKA callback " + cb.error + ", future done " + f.isDone());
      }
    }

    private static String env(String name, String def)
    {
      String v = System.getenv(name);
      // An empty variable counts as unset.
      return v == null || v.isEmpty() ? def : v;
    }
  }

  public static class OrderCallback implements Callback
  {
    /**
     * volatile because kafka() reads it on the calling thread after send, whichever thread the
     * producer runs the callback on.
     */
    volatile Exception error;

    @Override
    public void onCompletion(RecordMetadata metadata, Exception e)
    {
      error = e;
    }
  }

}
