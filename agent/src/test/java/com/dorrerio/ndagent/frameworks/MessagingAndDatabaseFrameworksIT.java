package com.dorrerio.ndagent.frameworks;


import org.junit.Test;

import com.dorrerio.frameworks.MessagingAndDatabaseFrameworksApp;
import com.dorrerio.otel.CollectorStandIn;

/**
 * The real ActiveMQ, PostgreSQL driver and Cloud Spanner client classes, loaded in a child JVM
 * under the agent after start_instrumentation from the collector stand-in: each call of the app
 * must reach the stand-in as a callout in the app's transaction (or, for the JMS consumer, as a
 * transaction of its own). PostgreSQL is the local server (PGHOST, PGPORT, PGUSER, PGPASSWORD,
 * PGDATABASE; .ci/run sets it up); Spanner and the Kafka producer are pointed at a closed local port.
 */
public class MessagingAndDatabaseFrameworksIT
{
  private static final String ENTRY_POINTS = String.join("\n",
      "com.dorrerio.frameworks.MessagingAndDatabaseFrameworksApp$Calls.jms()V|genericEntry:/jms|1",
      "com.dorrerio.frameworks.MessagingAndDatabaseFrameworksApp$Calls.postgres()V|genericEntry:/postgres|1",
      "com.dorrerio.frameworks.MessagingAndDatabaseFrameworksApp$Calls.spanner()V|genericEntry:/spanner|1",
      "com.dorrerio.frameworks.MessagingAndDatabaseFrameworksApp$Calls.kafka()V|genericEntry:/kafka|1",
      "org.apache.kafka.clients.producer.KafkaProducer|kafkap|1",
      "org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;)V|JMSCall|1",
      "org.postgresql.jdbc.PgStatement|postgresDB|1",
      "org.postgresql.jdbc.PgPreparedStatement|postgresDB|1",
      "com.google.cloud.spanner.SpannerImpl|spannerDB|1",
      "com.google.cloud.spanner.DatabaseClientImpl|spannerDB|1") + "\n";

  private static Process run(String call, CollectorStandIn ndc, String keywords) throws Exception
  {
    return AsyncHandOffFrameworksIT.run(MessagingAndDatabaseFrameworksApp.class, ENTRY_POINTS, call, ndc, keywords);
  }

  /** The producer's send is a JMSP callout of /jms; the consumer's dispatch a transaction that names /jms as its parent. */
  @Test
  public void jmsSendAndReceiveUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("jms", ndc, "enableJmsInterfaceCapturing=1");
      try
      {
        String fp = ndc.await("flowpath header: 2,", ",/jms,");
        String id = fp.split("header: 2,")[1].split(":")[0];
        ndc.await("91,JMSP,fwTier,");
        ndc.await("flowpath header: 2,", ":" + id + "f:" + id + ":", ",ActiveMQ Session Task-");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** PgPreparedStatement.executeWithFlags: the SQL as sent and the JDBC backend of the /postgres transaction. */
  @Test
  public void postgresQueryUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("postgres", ndc, "dumpSQLQuery=1;enableJdbcInterfaceCapturing=0");
      try
      {
        ndc.await("sql (prepared) meta: 22,", ",SELECT $1 + 1 AS ANSWER");
        ndc.await("flowpath header: 2,", ",/postgres,");
        ndc.await("75,", "_JDBC_127.0.0.1|1 ");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** DatabaseClientImpl.write against a closed port: the write callout and its failure on the SPANNER backend. */
  @Test
  public void spannerWriteUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("spanner", ndc, "dumpSQLQuery=1");
      try
      {
        ndc.await("sql (prepared) meta: 22,", ",WRITE");
        ndc.await("flowpath header: 2,", ",/spanner,");
        ndc.await("75,", "_SPANNER_nd-project_nd-instance_orders|1 ");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }

  /** KafkaProducer.send with a callback, failing on metadata: the Kafka callout (type 23) of /kafka, ended as failed (-1) by the callback. */
  @Test
  public void kafkaSendFailureReachesTheCallbackUnderAgent() throws Exception
  {
    try (CollectorStandIn ndc = new CollectorStandIn())
    {
      Process app = run("kafka", ndc, "dumpSQLQuery=1");
      try
      {
        ndc.await("flowpath header: 2,", ",/kafka,");
        ndc.await("] 80,", ":23:-:", ":-1:");
      }
      finally
      {
        app.destroyForcibly().waitFor();
      }
    }
  }
}
