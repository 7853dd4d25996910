/*
 * Wraps each method whose dotted class name, "." and name plus descriptor is a key of the
 * method-data condition map, so its outcome reaches `NDMethodDataBT.BtMethodInvoked`.
 * `onMethodEnter` marks where the guarded range starts. `onMethodExit` reports each normal return
 * with its value. `visitMaxs` appends a catch-all handler that reports any throwable and throws it
 * on. `visit` must run first to supply the class name.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Method based business transaction rules: each method with a rule
 * (NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap()) passes its return value, or
 * its thrown exception, to NDMethodDataBT.BtMethodInvoked with its fqm, which picks the BT.
 */
public class MethodBusinessTrxAdapter extends ClassVisitor
{
  private static final String HOOK_CLASS = "com/dorrerio/ndutils/bt/NDMethodDataBT";

  public MethodBusinessTrxAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  private String class_name;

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
    // E.g. class `com.a.B`, method `foo(I)Ljava/lang/String;` gives key
    // `com.a.B.foo(I)Ljava/lang/String;`; the map key must match exactly.
    final String fqname = class_name + "." + name + desc;
    // The map is read once per method, while the class is being transformed.
    if (mv == null || !NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().containsKey(fqname))
      return mv;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      // Marks the guarded range start; in constructors that is after the super call, since
      // `onMethodEnter` fires there.
      private final Label start = new Label();

      @Override
      protected void onMethodEnter()
      {
        mv.visitLabel(start);
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals)
      {
        Label handler = new Label();
        // The range runs from `start` up to the handler, so it covers the original body and the
        // return hooks added in `onMethodExit`.
        mv.visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        // BtMethodInvoked(String, Throwable) rethrows the exception itself
        dup();
        push(fqname);
        swap();
        mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "BtMethodInvoked", "(Ljava/lang/String;Ljava/lang/Throwable;)V", false);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
      }

      @Override
      protected void onMethodExit(int opcode)
      {
        if (opcode == ATHROW)
        {
          // exceptions leaving the method are reported by the handler added in visitMaxs
          return;
        }
        // Void methods have no value to pass, so the one-argument `(String)` overload is used.
        if (opcode == RETURN)
        {
          push(fqname);
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "BtMethodInvoked", "(Ljava/lang/String;)V", false);
          return;
        }
        Type rt = getReturnType();
        // References are passed as Object; primitives keep their own descriptor, e.g. int gives
        // `(ILjava/lang/String;)V` and long gives `(JLjava/lang/String;)V`.
        String rd = (rt.getSort() == Type.OBJECT || rt.getSort() == Type.ARRAY) ? "Ljava/lang/Object;" : rt.getDescriptor();
        // long and double take two stack words; the copy is consumed by the hook, leaving the
        // original for the return instruction.
        if (rt.getSize() == 2) dup2(); else dup();
        push(fqname);
        mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "BtMethodInvoked", "(" + rd + "Ljava/lang/String;)V", false);
      }
    };
  }
}
