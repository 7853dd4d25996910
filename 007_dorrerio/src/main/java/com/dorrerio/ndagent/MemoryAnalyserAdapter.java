/*
 * Adds a heap profiler hook to every constructor of the visited class, called with `this` just
 * before the constructor returns normally. `visit` records the dotted class name. `visitMethod`
 * uses that name to pick the hook: `objectInitSize` for `java.lang.Object`,
 * `processObjAndGetSample` for any other class. Each constructor gets its own `AdviceAdapter`,
 * which notes whether the constructor hands off to another constructor of the same class. Such
 * constructors, and exits by throw, make no call, so each object is reported once, by its own
 * class's constructor.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Heap profiler. Pass 1 instruments java.lang.Object: every constructed object is passed to
 * NDHeapProfilerManager.objectInitSize. Pass 2 instruments the constructors of the classes chosen
 * in pass 1: each new instance is passed to NDHeapProfilerManager.processObjAndGetSample.
 * Both calls are made when the constructor returns, when the object is initialised.
 */
public class MemoryAnalyserAdapter extends ClassVisitor
{
  /**
   * Dotted class name set in `visit`; `visitMethod` depends on `visit` having run first for the
   * same class.
   */
  private String class_name;

  public MemoryAnalyserAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    // Only constructors are wrapped; a null visitor means the next visitor dropped the method, so
    // there is nothing to wrap.
    if (mv == null || !"<init>".equals(name))
      return mv;
    final boolean object_hook = "java.lang.Object".equals(class_name);
    final String hook = object_hook ? "objectInitSize" : "processObjAndGetSample";
    // Method instructions name their owner in slash form, e.g. `com.a.Foo` becomes `com/a/Foo`,
    // for the comparison in `visitMethodInsn`.
    final String owner_name = class_name.replace('.', '/');
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      private boolean entered;
      private boolean delegates;

      @Override
      protected void onMethodEnter()
      {
        // In a constructor `AdviceAdapter` calls this once the `super(...)` or `this(...)` call
        // has been emitted.
        entered = true;
      }

      @Override
      public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf)
      {
        // Only the call during which `onMethodEnter` fires sees `before` false and `entered` true.
        // If that call targets this class, it is `this(...)`; e.g. `Foo(){this(0);}` sets
        // `delegates`.
        boolean before = entered;
        super.visitMethodInsn(opcode, owner, mname, mdesc, itf);
        if (!before && entered && owner_name.equals(owner))
          delegates = true;
      }

      @Override
      protected void onMethodExit(int opcode)
      {
        // A delegating constructor leaves the report to the constructor it called, which runs the
        // same hook.
        if (opcode == ATHROW || delegates)
          return;
        Label skip = new Label();
        // For classes other than Object, the hook fires only when the runtime class is exactly
        // this class. E.g. `new Bar()` where Bar extends Foo: inside `Foo.<init>`, `getName()`
        // gives "Bar", not "Foo", so it jumps to `skip` and only `Bar.<init>` reports.
        if (!object_hook)
        {
          loadThis();
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
          mv.visitLdcInsn(class_name);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
          mv.visitJumpInsn(IFEQ, skip);
        }
        loadThis();
        // The hook is static, takes the object and returns void, so the stack is back to how it
        // was before the return instruction.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/heapprofiler/NDHeapProfilerManager", hook, "(Ljava/lang/Object;)V", false);
        if (!object_hook)
          mv.visitLabel(skip);
      }
    };
  }
}
