package com.dorrerio.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.sun.tools.attach.VirtualMachine;

/**
 * The other ways in (attach to a running JVM, CAV_APP_AGENT_* variables with the settings file)
 * and the control connection's keep-alive: heart beat, reconnect and the backup collector. The test
 * plays the collector on loopback server sockets.
 */
public class StartModesIT
{
  static final File HOME = new File(AgentStartIT.ND_HOME).getAbsoluteFile();

  /** The host application: says it is up, then waits. */
  public static class Idle
  {
    public static void main(String[] args) throws Exception
    {
      System.out.println("ready");
      Thread.sleep(Long.parseLong(args[0]));
    }
  }

  private static ServerSocket collector() throws Exception
  {
    ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    s.setSoTimeout(40000);
    return s;
  }

  /** Idle in a child JVM, under -javaagent:ndmain.jar=agentArgs unless agentArgs is null; output in out. */
  private static Process idle(String agentArgs, Map<String, String> env, File out) throws Exception
  {
    String java = System.getProperty("java.home") + "/bin/java", cp = System.getProperty("java.class.path");
    ProcessBuilder pb = agentArgs == null ? new ProcessBuilder(java, "-cp", cp, Idle.class.getName(), "150000")
        : new ProcessBuilder(java, "-javaagent:" + HOME + "/lib/ndmain.jar=" + agentArgs, "-cp", cp, Idle.class.getName(), "150000");
    if (env != null)
      pb.environment().putAll(env);
    return pb.redirectErrorStream(true).redirectOutput(out).start();
  }

  /** One line the agent sent on the control connection (unbuffered: the next read sees the rest). */
  private static String line(Socket s) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (int c; (c = s.getInputStream().read()) != '\n'; sb.append((char) c))
      assertTrue(sb.toString(), c != -1);
    return sb.toString();
  }

  /** Reads the agent's opening request on the control connection and answers it. */
  private static String handshake(Socket s, String reply) throws Exception
  {
    s.setSoTimeout(90000);
    String opening = line(s);
    assertTrue(opening, opening.startsWith("nd_ctrl_msg_req:"));
    OutputStream out = s.getOutputStream();
    out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
    return opening;
  }

  @Test
  public void attachedAgentConnectsFromRunningJvm() throws Exception
  {
    try (ServerSocket collector = collector())
    {
      File out = File.createTempFile("start-modes", ".out");
      Process p = idle(null, null, out);
      try
      {
        while (!new String(Files.readAllBytes(out.toPath())).contains("ready"))
          Thread.sleep(100);
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(p.pid()));
        // No ndAgentJar: agentmain finds it under ndHome.
        vm.loadAgent(HOME + "/lib/ndmain.jar", "ndHome=" + HOME + ",tier=AT,server=AS,instance=AI,ndcHost=127.0.0.1,ndcPort="
            + collector.getLocalPort() + ",NDC_COMM_PROTOCOL=TCP,sleepInterval=1000");
        vm.detach();
        try (Socket s = collector.accept())
        {
          String opening = handshake(s, "nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;");
          assertTrue(opening, opening.contains("appName=AI;ndAppServerHost=AS;tierName=AT;"));
        }
        String output = new String(Files.readAllBytes(out.toPath()));
        assertFalse(output, output.contains("\tat "));
      }
      finally
      {
        p.destroy();
      }
    }
  }

  @Test
  public void environmentGoesToSettingsFileWhichIsReadAgainOnReconnect() throws Exception
  {
    File conf = new File(HOME, "config/ndsettings_ET_ES_EI.conf");
    conf.delete();
    try (ServerSocket first = collector(); ServerSocket second = collector())
    {
      // ndHome from the environment too: the ndHome folder in the ndAgentJar path is no ndHome key.
      Process p = idle("ndAgentJar=" + HOME + "/lib/ndagent-with-dep.jar,sleepInterval=1000",
          Map.of("CAV_APP_AGENT_NDHOME", HOME.getPath(), "CAV_APP_AGENT_NDCHOST", "127.0.0.1", "CAV_APP_AGENT_NDCPORT", "" + first.getLocalPort(), "CAV_APP_AGENT_TIER", "ET",
              "CAV_APP_AGENT_SERVER", "ES", "CAV_APP_AGENT_INSTANCE", "EI", "CAV_APP_AGENT_NDC_COMM_PROTOCOL", "TCP"), File.createTempFile("start-modes", ".out"));
      try
      {
        try (Socket s = first.accept())
        {
          String opening = handshake(s, "nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;");
          assertTrue(opening, opening.contains("appName=EI;ndAppServerHost=ES;tierName=ET;") && opening.contains("ndHome=" + HOME + ";"));
          String settings = new String(Files.readAllBytes(conf.toPath()));
          assertTrue(settings, settings.contains("ndcHost=127.0.0.1\nndcPort=" + first.getLocalPort() + "\n") && settings.contains("instance=EI\n"));
          // The collector moves: the agent takes the new address from the file when it reconnects
          // (edited a second on, once the agent has noted the file's size and time for this connection).
          Thread.sleep(1000);
          Files.write(conf.toPath(), settings.replace("ndcPort=" + first.getLocalPort(), "ndcPort=" + second.getLocalPort()).getBytes());
        }
        try (Socket s = second.accept())
        {
          assertTrue(handshake(s, "nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;").contains("appName=EI;"));
        }
      }
      finally
      {
        p.destroy();
        conf.delete();
      }
    }
  }

  @Test
  public void nonNumericPortVariableLeavesTheArgumentsPort() throws Exception
  {
    try (ServerSocket collector = collector())
    {
      Process p = idle("ndHome=" + HOME + ",ndAgentJar=" + HOME + "/lib/ndagent-with-dep.jar,tier=NT,server=NS,instance=NI,ndcHost=127.0.0.1,ndcPort="
          + collector.getLocalPort() + ",NDC_COMM_PROTOCOL=TCP,sleepInterval=1000", Map.of("CAV_APP_AGENT_NDCPORT", "none"), File.createTempFile("start-modes", ".out"));
      try (Socket s = collector.accept())
      {
        assertTrue(handshake(s, "nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;").contains("appName=NI;"));
      }
      finally
      {
        p.destroy();
        new File(HOME, "config/ndsettings_NT_NS_NI.conf").delete();
      }
    }
  }

  @Test
  public void heartBeatGoesOutAndBackupTakesOverWhenPrimaryGoes() throws Exception
  {
    try (ServerSocket backup = collector())
    {
      ServerSocket primary = collector();
      int primaryPort = primary.getLocalPort();
      Process p = idle("ndHome=" + HOME + ",ndAgentJar=" + HOME + "/lib/ndagent-with-dep.jar,tier=BT,server=BS,instance=BI,ndcHost=127.0.0.1,ndcPort="
          + primaryPort + ",backupNdcHostName=127.0.0.1,backupNdcPort=" + backup.getLocalPort() + ",NDC_COMM_PROTOCOL=TCP,sleepInterval=1000", null, File.createTempFile("start-modes", ".out"));
      try
      {
        try (Socket s = primary.accept())
        {
          // state= turns the heart beat on; the retry policy: switch after the first failed retry, 1 s apart.
          handshake(s, "nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;state=1;retryPolicy=0%1;");
          // One heart beat per minute of silence on the control connection.
          String beat = line(s);
          assertTrue(beat, beat.startsWith("nd_control_req:action=reconnect;heartBeat 1;"));
          primary.close();
        }
        try (Socket s = backup.accept())
        {
          String opening = handshake(s, "nd_ctrl_msg_rep:result=Ok;status=NOT_RUNNING;");
          assertTrue(opening, opening.contains("connDestination=127.0.0.1:" + primaryPort + ";"));
        }
      }
      finally
      {
        p.destroy();
      }
    }
  }
}
