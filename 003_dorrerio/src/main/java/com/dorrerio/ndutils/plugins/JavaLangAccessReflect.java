/*
 * Defines one fixed plugin class into a caller-supplied class loader by reflectively calling the
 * loader's protected defineClass. getDefineMethod walks up the loader's class chain to
 * java.lang.ClassLoader and returns the accessible four-argument defineClass. callDefineMethod
 * reads the class bytes from the plugin jar through NDPluginJarLoader and invokes that method on
 * the same loader. defineClass delegates to callDefineMethod, while registering a shutdown hook
 * and getLangAccess do nothing.
 */
package com.dorrerio.ndutils.plugins;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class JavaLangAccessReflect implements JavaLangAccess {

  public JavaLangAccessReflect() {
    if(NDSys.getBCITrace() > 0)
      com.dorrerio.ndutils.NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccessReflect constructor invoke");
  }
  /**
   * Only the loader is used: it always defines
   * com.dorrerio.plugin.interceptor.LambdaFunctionProcessor from the AWS Lambda plugin jar,
   * returning null on missing bytes, a missing method or any invocation failure.
   */
  public static Class callDefineMethod(ClassLoader classLoader) {
    byte repairedServletBytes[] = NDPluginJarLoader.getClassBytes("LambdaFunctionProcessor" + ".class",NDPluginJarLoader.getAwsLambdaJar());
    // An empty array is treated like a missing one, so nothing is defined from zero bytes.
    if (repairedServletBytes == null || repairedServletBytes.length==0) {
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " JavaLangAccessReflect inside loadAwsLambdPlugin byte array is null");
      }
      return null;
    }
    String className=  "com.dorrerio.plugin.interceptor.LambdaFunctionProcessor";
    Method defineClassApi = getDefineMethod(classLoader);
    if (defineClassApi != null) {

      try {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " JavaLangAccessReflect going to call defineClassApi");

        // The loader is both the receiver and the target, so the class lands in that loader.
        // Calling this twice for the same loader makes the second definition throw LinkageError,
        // which invoke wraps in InvocationTargetException; the catch below then leads to a null
        // return.
        Object invokeDefineClass = defineClassApi.invoke(classLoader, className, repairedServletBytes, 0, repairedServletBytes.length);
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccessReflect defineClass invoke successfully..");

        return (Class) invokeDefineClass;
      }
      catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "JavaLangAccessReflect exception in invoking defineClassApi " + e);
      }
    }
    else {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccessReflect defineClassApi is null");
    }

    return null;
  }

  /***
   * @return - get the defineClass() reference on demand
   */
  public static Method getDefineMethod(ClassLoader classLoader) {
    Method classLoaderMethod = null;

    Class<?> currentClass = classLoader.getClass();
    // Every loader class descends from ClassLoader, so the walk meets it before reaching Object.
    // If an exception occurs there, the next step is Object and null is returned.
    while (!currentClass.getName().equals("java.lang.Object")) {

      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "while loop : className : " + currentClass.getName());

      if (currentClass.getName().equals("java.lang.ClassLoader")) {
        try {
          Method[] methods = currentClass.getDeclaredMethods();

          for (Method m : methods) {

            // Method.toString gives text such as "protected final java.lang.Class
            // java.lang.ClassLoader.defineClass(java.lang.String,byte[],int,int) throws
            // java.lang.ClassFormatError". Because the searched text ends with the closing
            // parenthesis, only the name, bytes, offset, length overload matches and the other
            // overloads are skipped.
            if (m.toString().contains("java.lang.ClassLoader.defineClass(java.lang.String,byte[],int,int)")) {

              classLoaderMethod = m;
              // The method is protected, so it must be made accessible before invoke can call it
              // from outside the loader's package.
              classLoaderMethod.setAccessible(true);
              return classLoaderMethod;
            }
          }
        }
        catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "JavaLangAccessReflect | getRefl | exception while getting defineClass()");
        } // catch
      }
      currentClass = currentClass.getSuperclass();
    } //while
    return null;
  }


  @Override
  public Class<?> defineClass(ClassLoader cl, String name, byte[] b, ProtectionDomain pd, String source) {
    if(NDSys.getBCITrace() > 0)
      com.dorrerio.ndutils.NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccessReflect defineClass inside before");
    Class result = callDefineMethod(cl);

    return result;
  }

  @Override
  public void registerShutdownHook(int paramInt, boolean paramBoolean, Runnable paramRunnable) {

  }

  public void getLangAccess() {

  }
}
