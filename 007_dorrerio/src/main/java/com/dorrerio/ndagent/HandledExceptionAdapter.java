/*
 * Adds a report of each caught exception to every method that has code. Try/catch entries that
 * name a caught type mark their handler labels. When such a label is visited, the next instruction
 * of any kind is preceded by a DUP of the exception and a call to
 * NDExceptionStats.dumpExceptionRecord. ASM visits a try/catch entry before its labels, so the
 * label set is complete when the handlers appear, and a pending flag carries the mark from the
 * label to the first instruction. The original handler code then works on the same exception as
 * before.
 */
package com.dorrerio.ndagent;

import java.util.HashSet;
import java.util.Set;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Handle;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;

/**
 * For the classes listed for try/catch capturing: at the start of every catch block (a handler
 * with a caught type; finally handlers are left alone) the caught exception is reported to
 * NDExceptionStats and then handled by the original code as before.
 */
public class HandledExceptionAdapter extends ClassVisitor
{
  public HandledExceptionAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // The delegate is asked first; when it returns null, nothing is wrapped and null is passed
    // back.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    // Abstract and native methods have no code and so no handlers.
    if (mv != null && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0)
      mv = new CatchBlockProcessor(api, mv);
    return mv;
  }

  private static class CatchBlockProcessor extends MethodVisitor
  {
    /**
     * Holds handler labels of this method only, since a new processor is made per method; a label
     * shared by several typed entries is stored once, so its exception is reported once.
     */
    private final Set<Label> handlers = new HashSet<Label>();
    /**
     * Set at a handler label and cleared at the next instruction.
     */
    private boolean pending = false;

    CatchBlockProcessor(int api, MethodVisitor mv)
    {
      super(api, mv);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type)
    {
      // A null type marks a finally handler, which is not reported.
      if (type != null)
        handlers.add(handler);
      super.visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public void visitLabel(Label label)
    {
      // The label is forwarded first so the report lands after it, inside the handler; line
      // numbers and frames that follow are not overridden, so they stay ahead of the report.
      super.visitLabel(label);
      if (handlers.contains(label))
        pending = true;
    }

    /** Written before the first instruction of the handler, after its label, line and frame. */
    private void reportCaught()
    {
      if (!pending)
        return;
      // Cleared before emitting so each handler entry gets one report.
      pending = false;
      // the caught exception is on top of the stack
      mv.visitInsn(Opcodes.DUP);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecord", "(Ljava/lang/Throwable;)V", false);
    }

    /**
     * Each instruction kind runs reportCaught first, so the report precedes whatever instruction
     * starts the handler.
     */
    @Override public void visitInsn(int opcode) { reportCaught(); super.visitInsn(opcode); }
    @Override public void visitIntInsn(int opcode, int operand) { reportCaught(); super.visitIntInsn(opcode, operand); }
    @Override public void visitVarInsn(int opcode, int var) { reportCaught(); super.visitVarInsn(opcode, var); }
    @Override public void visitTypeInsn(int opcode, String type) { reportCaught(); super.visitTypeInsn(opcode, type); }
    @Override public void visitFieldInsn(int opcode, String owner, String name, String desc) { reportCaught(); super.visitFieldInsn(opcode, owner, name, desc); }
    @Override public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) { reportCaught(); super.visitMethodInsn(opcode, owner, name, desc, itf); }
    @Override public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) { reportCaught(); super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs); }
    @Override public void visitJumpInsn(int opcode, Label label) { reportCaught(); super.visitJumpInsn(opcode, label); }
    @Override public void visitLdcInsn(Object value) { reportCaught(); super.visitLdcInsn(value); }
    @Override public void visitIincInsn(int var, int increment) { reportCaught(); super.visitIincInsn(var, increment); }
    @Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) { reportCaught(); super.visitTableSwitchInsn(min, max, dflt, labels); }
    @Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) { reportCaught(); super.visitLookupSwitchInsn(dflt, keys, labels); }
    @Override public void visitMultiANewArrayInsn(String desc, int dims) { reportCaught(); super.visitMultiANewArrayInsn(desc, dims); }
  }
}
