package com.dorrerio.ndutils.plugins;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Defines the AWS Lambda interceptor (com.dorrerio.plugin.interceptor.LambdaFunctionProcessor,
 * from <ndHome>/plugins/lambda/nd-lambda-interceptor.jar) in the class loader of the Lambda
 * events, so that NDSysEx finds it there by name. The class is defined through the JavaLangAccess
 * variant for the running Java version.
 */
public class NDPluginJarLoader
{
  public static final String AWS_LAMBDA_PROCESSOR = "com.dorrerio.plugin.interceptor.LambdaFunctionProcessor";

  private static JavaLangAccess javaLangAccess = null;

  // Loaders the processor is already defined in; a second define would fail with LinkageError.
  private static final Map<ClassLoader, Boolean> loadedIn = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

  /**
   * Kept in a folder of its own under plugins, so DorrerioApmAgent, which takes every jar directly
   * in plugins as a Byte Buddy plug-in, does not pick it up.
   */
  public static String getAwsLambdaJar()
  {
    return Paths.get(NDSys.getNDHome(), "plugins", "lambda", "nd-lambda-interceptor.jar").toString();
  }

  /**
   * Bytes of the entry named classFileName, or ending in "/" + classFileName; null when the jar
   * has no such entry or cannot be read.
   */
  public static byte[] getClassBytes(String classFileName, String jarPath)
  {
    try (JarFile jarFile = new JarFile(jarPath))
    {
      return getClassBytes(classFileName, jarFile);
    }
    catch (IOException e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDPluginJarLoader", "getClassBytes", "Unable to read " + classFileName + " from " + jarPath, e);
      return null;
    }
  }

  private static byte[] getClassBytes(String classFileName, JarFile jarFile) throws IOException
  {
    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements())
    {
      JarEntry entry = entries.nextElement();
      if (entry.getName().equals(classFileName) || entry.getName().endsWith("/" + classFileName))
      {
        try (InputStream in = jarFile.getInputStream(entry))
        {
          return in.readAllBytes();
        }
      }
    }
    return null;
  }

  /**
   * Called by NDInstrument while the loader loads APIGatewayProxyRequestEvent. The jar is closed
   * here.
   */
  public static void loadAwsLambdaPlugin(ClassLoader loader, ProtectionDomain domain, JarFile jar)
  {
    try
    {
      if (loader == null || loadedIn.containsKey(loader))
        return;

      byte[] bytes = getClassBytes("LambdaFunctionProcessor.class", jar);
      if (bytes == null)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDPluginJarLoader", "loadAwsLambdaPlugin", "LambdaFunctionProcessor.class not found in " + jar.getName());
        return;
      }
      Class<?> cls = getJavaLangAccess().defineClass(loader, AWS_LAMBDA_PROCESSOR, bytes, domain, null);
      loadedIn.put(loader, Boolean.TRUE);
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDPluginJarLoader | loadAwsLambdaPlugin | defined " + cls + " in " + loader);
    }
    catch (Throwable e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDPluginJarLoader", "loadAwsLambdaPlugin", "Unable to define " + AWS_LAMBDA_PROCESSOR + " in " + loader + ": " + e);
    }
    finally
    {
      try
      {
        jar.close();
      }
      catch (IOException ignore)
      {
      }
    }
  }

  /**
   * Called by NDSysEx before it loads the processor by name from contextCL; defines it there
   * unless the loader already reaches it.
   */
  public static void loadAwsLambdPlugin(ClassLoader contextCL, Object obj) throws IOException
  {
    if (contextCL == null || loadedIn.containsKey(contextCL))
      return;
    try
    {
      contextCL.loadClass(AWS_LAMBDA_PROCESSOR);
      loadedIn.put(contextCL, Boolean.TRUE);
      return;
    }
    catch (ClassNotFoundException e)
    {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDPluginJarLoader | loadAwsLambdPlugin | not yet in " + contextCL + ", defining it");
    }
    loadAwsLambdaPlugin(contextCL, obj.getClass().getProtectionDomain(), new JarFile(getAwsLambdaJar()));
  }

  /**
   * 8: Unsafe (JavaLangAccess8); 9 to 11: jdk.internal.misc (JavaLangAccess9); 12 and later:
   * jdk.internal.access (JavaLangAccess11). When the chosen one cannot reach the JDK internals,
   * ClassLoader.defineClass is called by reflection (JavaLangAccessReflect).
   */
  static synchronized JavaLangAccess getJavaLangAccess()
  {
    if (javaLangAccess != null)
      return javaLangAccess;

    String spec = System.getProperty("java.specification.version");
    int version = spec.startsWith("1.") ? Integer.parseInt(spec.substring(2)) : Integer.parseInt(spec);
    try
    {
      if (version <= 8)
      {
        if (JavaLangAccess8.unsafe != null)
          javaLangAccess = new JavaLangAccess8();
      }
      else
      {
        if (version >= 12 && NDSys.instrumentation != null)
        {
          // ndutil.jar is in the boot loader's unnamed module; java.base exports
          // jdk.internal.access to it only when asked.
          Module base = Object.class.getModule();
          NDSys.instrumentation.redefineModule(base, Collections.<Module>emptySet(),
              Collections.singletonMap("jdk.internal.access", Collections.singleton(NDPluginJarLoader.class.getModule())),
              Collections.<String, Set<Module>>emptyMap(), Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        }
        // JavaLangAccess9 is compiled only by JDKs that still hold jdk.internal.misc.SharedSecrets,
        // so both are looked up by name.
        String name = version <= 11 ? "com.dorrerio.ndutils.plugins.JavaLangAccess9" : "com.dorrerio.ndutils.plugins.JavaLangAccess11";
        Class<?> cls = Class.forName(name);
        Object access = cls.getConstructor().newInstance();
        cls.getMethod("getLangAccess").invoke(access);
        if (cls.getField("javaLangAccess").get(access) != null)
          javaLangAccess = (JavaLangAccess) access;
      }
    }
    catch (Throwable e)
    {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDPluginJarLoader | getJavaLangAccess | java " + version + " access unavailable: " + e);
    }
    if (javaLangAccess == null)
      javaLangAccess = new JavaLangAccessReflect();

    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDPluginJarLoader | getJavaLangAccess | java " + version + " uses " + javaLangAccess.getClass().getName());
    return javaLangAccess;
  }
}
