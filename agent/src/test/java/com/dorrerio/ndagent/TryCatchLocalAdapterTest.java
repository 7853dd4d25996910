/*
 * Checks that entry code placed between TryCatchLocalAdapter's try and catch blocks can throw
 * without stopping the method, and that a new local it filled reads as zero afterwards.
 * Target.work is rewritten with ASM, checked with CheckClassAdapter, defined in a fresh loader and
 * invoked.
 */
package com.dorrerio.ndagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.junit.Test;

import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.util.CheckClassAdapter;

public class TryCatchLocalAdapterTest
{
  public static class Target
  {
    public static long work(int x) { return x * 2L; }
  }

  /** Injected entry code that fails after filling a new local: the method must still run, the local read back as 0. */
  @Test
  public void failingEntryCodeIsDroppedAndLocalsDefaulted() throws Exception
  {
    String name = Target.class.getName().replace('.', '/');
    // The untouched bytes of Target come from its class file on the test classpath.
    ClassReader cr = new ClassReader(Target.class.getResourceAsStream("/" + name + ".class"));
    // Frames are recomputed because the injected try range, handler and long local change them;
    // the reader skips the old frames to match.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
    cr.accept(new ClassVisitor(Opcodes.ASM7, cw) {
      @Override
      public MethodVisitor visitMethod(int access, String n, String desc, String sig, String[] ex)
      {
        MethodVisitor mv = super.visitMethod(access, n, desc, sig, ex);
        // Only work is rewritten; the constructor passes through unchanged.
        if (!n.equals("work"))
          return mv;
        return new TryCatchLocalAdapter(Opcodes.ASM7, access, n, desc, mv) {
          int local;
          @Override
          public void visitCode()
          {
            super.visitCode();
            // The try block is opened before the local is created and stored, so the store and the
            // throw both fall inside the protected range that the catch block closes.
            addTryBlockOnMethodEntry(mv);
            local = newLocal(Type.LONG_TYPE);
            mv.visitLdcInsn(5L);
            mv.visitVarInsn(Opcodes.LSTORE, local);
            // Throwing null raises a NullPointerException inside the try range.
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ATHROW);
            addCatchBlockOnMethodEntry(mv);
          }
          @Override
          public void visitInsn(int opcode)
          {
            // At LRETURN the stack holds x * 2L, and the local is added to it: for 21 that is 42 +
            // 0 = 42, while a local that kept the 5 would give 47.
            if (opcode == Opcodes.LRETURN)
            {
              mv.visitVarInsn(Opcodes.LLOAD, local);
              mv.visitInsn(Opcodes.LADD);
            }
            super.visitInsn(opcode);
          }
        };
      }
    }, ClassReader.SKIP_FRAMES);
    byte[] b = cw.toByteArray();

    StringWriter sw = new StringWriter();
    // Any verifier problem is printed to sw, so an empty string means the rewritten class passed.
    CheckClassAdapter.verify(new ClassReader(b), getClass().getClassLoader(), false, new PrintWriter(sw));
    assertTrue(sw.toString(), sw.toString().isEmpty());

    // A child loader defines the rewritten bytes under Target's own name, giving a class separate
    // from the Target already loaded by the test's loader.
    Class<?> c = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() { return defineClass(Target.class.getName(), b, 0, b.length); }
    }.define();
    Method m = c.getMethod("work", int.class);
    assertEquals(42L, m.invoke(null, 21));
  }
}
