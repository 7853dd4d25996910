/*
 * Launches App in a child JVM with the agent jar under test and a generated instrumentation
 * profile, and plays the collector with a loopback ServerSocket. start writes
 * instrprof/start-test.xml naming AgentStartIT$Work and passes its name through
 * targetInstrumentationList. It then waits for the agent's connection and returns the child's
 * combined output once the child has ended. assertStarted requires no stack-trace frames, the
 * output of Work and a TRANSFORMED entry for Work. The refusal test gives no ndAgentJar and
 * expects an error message while the application still runs.
 */
package com.dorrerio.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts a small application in a child JVM with the agent (through the cavagent jar and through
 * ndmain.jar) and checks the start: no stack trace, the application's class transformed, and the
 * control connection opened to the given collector address.
 */
public class AgentStartIT
{
  /**
   * Relative here and made absolute at each use.
   */
  static final String ND_HOME = System.getProperty("ndHome", "target/ndHome");

  /** The application: loads and runs Work, then prints what the agent recorded for it. */
  public static class App
  {
    public static void main(String[] args) throws Exception
    {
      // Work runs first so its class is already loaded, and so offered for transformation, before
      // the map is read.
      new Work().run();
      // A null loader means the bootstrap loader, so the class must be visible there or forName
      // throws ClassNotFoundException.
      Class<?> cfg = Class.forName("com.dorrerio.ndutils.NDClassTypeConfig", true, null);
      Field f = cfg.getField("transformedClassMap");
      for (Object key : ((Map<?, ?>) f.get(null)).keySet())
        System.out.println("TRANSFORMED " + key);
      // Keeps the JVM alive for args[0] ms: 8000 in start, so the agent has time to connect, and 0
      // in the refusal test.
      Thread.sleep(Long.parseLong(args[0]));
    }
  }

  public static class Work implements Runnable
  {
    public void run()
    {
      System.out.println("work done");
    }
  }

  private static String start(String agentJar, String extraArgs, ServerSocket collector) throws Exception
  {
    File home = new File(ND_HOME).getAbsoluteFile();
    try (FileWriter w = new FileWriter(new File(home, "instrprof/start-test.xml")))
    {
      w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><instrumentationprofile>\n"
          + "<package><name>com.dorrerio.start</name><instrument>yes</instrument>\n"
          + "<class><name>AgentStartIT$Work</name><instrument>yes</instrument><type>class</type></class>\n"
          + "</package></instrumentationprofile>\n");
    }
    // extraArgs starts with a comma, and the port is the one the test's ServerSocket is listening
    // on.
    String args = "ndHome=" + home + extraArgs + ",ndcHost=127.0.0.1,ndcPort="
        + collector.getLocalPort() + ",NDC_COMM_PROTOCOL=TCP,sleepInterval=1000,targetInstrumentationList=start-test.xml";
    File out = File.createTempFile("agent-start", ".out");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + home + "/lib/" + agentJar + "=" + args,
        "-cp", System.getProperty("java.class.path"), App.class.getName(), "8000")
        .redirectErrorStream(true).redirectOutput(out).start();
    // If the agent does not connect within 30 s, accept throws SocketTimeoutException and the test
    // fails.
    collector.setSoTimeout(30000);
    try (Socket s = collector.accept())
    {
      assertTrue(s.getInetAddress().isLoopbackAddress());
    }
    finally
    {
      // Gives App up to 20 s to finish its 8 s sleep, then destroys it if it is still running.
      p.waitFor(20, TimeUnit.SECONDS);
      p.destroy();
    }
    return new String(Files.readAllBytes(out.toPath()));
  }

  private static void assertStarted(String output)
  {
    // Lines of a printed stack trace contain a tab followed by "at ".
    assertFalse(output, output.contains("\tat "));
    assertTrue(output, output.contains("work done"));
    // The two texts may be on different lines.
    assertTrue(output, output.contains("TRANSFORMED") && output.contains("Work"));
  }

  @Test
  public void cavagentJarStartsAgentAndConnects() throws Exception
  {
    try (ServerSocket collector = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      assertStarted(start("cavagent.jar", ",ndAgentJar=" + new File(ND_HOME).getAbsolutePath() + "/lib/ndagent-with-dep.jar,tier=T,server=S,instance=I", collector));
    }
  }

  @Test
  public void ndmainJarStartsAgentAndConnects() throws Exception
  {
    try (ServerSocket collector = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      assertStarted(start("ndmain.jar", ",ndAgentJar=" + new File(ND_HOME).getAbsolutePath() + "/lib/ndagent-with-dep.jar,tier=T,server=S,instance=I", collector));
    }
  }

  @Test
  public void cavagentJarWithNdlPortNamesItsLogsByThePort() throws Exception
  {
    try (ServerSocket collector = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      // No instance: an agent given its ndlPort names its logs (and settings file) by that port.
      File log = new File(ND_HOME, "logs/nd_bci_" + collector.getLocalPort() + "_debug.log");
      // Deleted first, so the exists check later proves that this run created the file.
      log.delete();
      assertStarted(start("cavagent.jar", ",ndAgentJar=" + new File(ND_HOME).getAbsolutePath() + "/lib/ndagent-with-dep.jar,tier=T,server=S,ndlPort="
          + collector.getLocalPort(), collector));
      assertTrue(log.getPath(), log.exists());
    }
  }

  @Test
  public void missingNdAgentJarIsRefused() throws Exception
  {
    File home = new File(ND_HOME).getAbsoluteFile();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + home + "/lib/ndmain.jar=ndHome=" + home + ",tier=T,server=S,instance=I",
        "-cp", System.getProperty("java.class.path"), App.class.getName(), "0")
        .redirectErrorStream(true).start();
    // Reads until the child closes its output, which happens when it exits because it only sleeps
    // 0 ms.
    String output = new String(p.getInputStream().readAllBytes());
    p.waitFor(20, TimeUnit.SECONDS);
    assertTrue(output, output.contains("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing"));
    // The application must still run after the agent refuses to start.
    assertTrue(output, output.contains("work done"));
  }
}
