package com.dorrerio.plugins;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * Plug-ins under ndmain.jar's premain: a Byte Buddy plug-in jar in <ndHome>/plugins changes a class
 * of the application, and the Lambda example's handler calls go through LambdaFunctionProcessor,
 * which NDPluginJarLoader defines from <ndHome>/plugins/lambda/nd-lambda-interceptor.jar.
 */
public class PluginsIT {

  static final String ND_HOME = new File(System.getProperty("ndHome", "target/ndHome")).getAbsolutePath();
  static final String TEST_CLASSES = new File("target/test-classes").getAbsolutePath();

  static String runWithAgent(String classPath, String mainClass) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-javaagent:" + ND_HOME + "/lib/ndmain.jar=ndHome=" + ND_HOME + ",ndAgentJar=" + ND_HOME
        + "/lib/ndagent-with-dep.jar,ndcHost=127.0.0.1,ndcPort=" + System.getProperty("ndcPort", "7892") + ",tier=pluginTier");
    cmd.add("-cp");
    cmd.add(classPath);
    cmd.add(mainClass);
    File out = File.createTempFile("plugins-it", ".log");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void pluginJarInstrumentsApplicationClass() throws Exception {
    File jar = new File(ND_HOME, "plugins/greeting-plugin.jar");
    jar.getParentFile().mkdirs();
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue("AdviceClassName", GreetingPlugin.class.getName());
    try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), mf)) {
      for (String name : new String[] {"GreetingPlugin.class", "GreetingPlugin$GreetAdvice.class"}) {
        jos.putNextEntry(new JarEntry("com/dorrerio/plugins/" + name));
        jos.write(Files.readAllBytes(new File(TEST_CLASSES, "com/dorrerio/plugins/" + name).toPath()));
        jos.closeEntry();
      }
    }
    try {
      String log = runWithAgent(TEST_CLASSES, PluginTarget.class.getName());
      assertTrue(log, log.contains("GREET hello [plugin]"));
    } finally {
      jar.delete();
    }
  }

  @Test
  public void lambdaHandlersGoThroughInterceptor() throws Exception {
    StringBuilder cp = new StringBuilder(TEST_CLASSES);
    for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
      if (e.contains("aws-lambda-java") || e.contains("joda-time")) cp.append(File.pathSeparator).append(e);
    assertTrue(new File(ND_HOME, "plugins/lambda/nd-lambda-interceptor.jar").isFile());

    String log = runWithAgent(cp.toString(), LambdaExample.class.getName());
    assertTrue(log, log.contains("API hello /orders"));
    assertTrue(log, log.contains("SNS got order-7"));
    assertTrue(log, log.contains("PROCESSOR com.dorrerio.plugin.interceptor.LambdaFunctionProcessor"));
  }
}
