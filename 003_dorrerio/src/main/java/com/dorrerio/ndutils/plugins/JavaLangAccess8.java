/*
 * Defines classes by reflectively calling defineClass on the sun.misc.Unsafe instance. The static
 * initializer fetches that instance once, when the class initializes. If the fetch fails, the
 * shared static unsafe field stays null and defineClass cannot proceed. Failures inside
 * defineClass are swallowed and yield null. Registering a shutdown hook and getLangAccess do
 * nothing here.
 */
package com.dorrerio.ndutils.plugins;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

public class JavaLangAccess8 implements JavaLangAccess {

  private static Class unsafeClass = null;
  public static Unsafe unsafe = null;

  static {
    try {
      if(NDSys.getBCITrace() > 0)
        com.dorrerio.ndutils.NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess8 inside static");
      unsafeClass = Class.forName("sun.misc.Unsafe");
      // Unsafe cannot be constructed from here, so its private static instance field is read
      // instead. setAccessible lifts the private access, and get(null) works because the field is
      // static.
      Field f = unsafeClass.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      unsafe = (Unsafe)f.get(null);
    }
    catch (Exception | Error e) {
      if(NDSys.getBCITrace() > 0)
        com.dorrerio.ndutils.NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess8 in exception "+e);
    }
  }

  public JavaLangAccess8() {
    if(NDSys.getBCITrace() > 0)
      com.dorrerio.ndutils.NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess8 constructor invoke");

  }

  @Override
  public Class<?> defineClass(ClassLoader cl, String name, byte[] b, ProtectionDomain pd, String source) {

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess8 defineClass inside");

    // Needs unsafe to be non-null, because getClass is called on it before the try block.
    Class clazz = unsafe.getClass();
    Method define = null;
    Class<?> defined = null;
    try {
      if(clazz != null) {
        // Looks up the six-argument overload taking name, bytes, offset, length, loader and
        // protection domain. The source argument of this method is never used.
        define = clazz.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ClassLoader.class, ProtectionDomain.class);
        if (define != null) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess8 going to invoke define method");
          // The whole array is passed, offset 0 to b.length; the Class returned by invoke is
          // kept.
          defined = (Class<?>) define.invoke(unsafe, name, b, 0, b.length, cl, pd);
        }
        else if (NDSys.getBCITrace() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "JavaLangAccess8 defineClass define method is null");
      }
      else if (NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "JavaLangAccess8 defineClass unsafe class is null");
    }
    catch (Exception e) {
      // A missing method, an illegal access or an exception thrown by the definition itself all
      // end here. They are logged only when BCI error logging is on, and defined stays null.
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "JavaLangAccess8 defineClass exception in Reflection "+e);
    }
    if(NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess8 defineClass after"+clazz.getName());
    // The value returned is the result of invoke, or null if the class was not defined.
    return defined;
  }

  @Override
  public void registerShutdownHook(int paramInt, boolean paramBoolean, Runnable paramRunnable) {
  }

  public void getLangAccess() {
  }
}
