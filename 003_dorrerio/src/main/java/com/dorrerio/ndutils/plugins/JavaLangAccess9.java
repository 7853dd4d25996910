/*
 * Defines classes and registers shutdown hooks through the JDK's internal JavaLangAccess, which
 * getLangAccess takes from jdk.internal.misc.SharedSecrets. Both defineClass and
 * registerShutdownHook dereference the javaLangAccess field, so getLangAccess must have run and
 * succeeded before either is called.
 */
package com.dorrerio.ndutils.plugins;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.security.ProtectionDomain;

import jdk.internal.misc.SharedSecrets;

public class JavaLangAccess9 implements JavaLangAccess {

  public jdk.internal.misc.JavaLangAccess javaLangAccess = null;

  public JavaLangAccess9() {
    if(NDSys.getBCITrace() > 0)
      com.dorrerio.ndutils.NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess9 java9 constructor invoke");
  }

  public void getLangAccess() {
    try {

      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess9 getLangAccess inside");
      javaLangAccess = SharedSecrets.getJavaLangAccess();

    }
    catch (Exception e) {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exception JavaLangAccess9 getLangAccess "+e);
    }
    catch (Error e) {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "error JavaLangAccess9 getLangAccess "+e);
    }
  }

  @Override
  public Class<?> defineClass(ClassLoader cl, String name, byte[] b, ProtectionDomain pd, String source) {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess9 defineClass inside");
    Class result = javaLangAccess.defineClass(cl, name, b, pd, source);
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess9 defineClass after"+result.getName());
    return result;
  }

  @Override
  public void registerShutdownHook(int paramInt, boolean paramBoolean, Runnable paramRunnable) {
    // Passes all three arguments unchanged to the internal registration.
    javaLangAccess.registerShutdownHook(paramInt, paramBoolean, paramRunnable);
  }

}
