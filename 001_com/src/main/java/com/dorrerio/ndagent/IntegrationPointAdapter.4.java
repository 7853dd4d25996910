/*
 * Instruments methods with an ASM adapter that wraps each non-constructor method body in a
 * Throwable handler when any callout flag in ndAgentFlags is set. The handler code is appended in
 * visitMaxs, after the method's own instructions. It stores the caught Throwable and, only if
 * NDSys reports try-catch mode enabled, calls two NDSys exception hooks. It then returns a
 * zero-like default instead of rethrowing.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class IntegrationPointAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Checked with startsWith("<init>") to skip constructors; the empty default never matches, so
   * nothing is skipped on that account.
   */
  private String methodName = "";

  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

  private class MethodProcessor extends TryCatchLocalAdapter
  {
    // Labels of the try/catch block wrapped around the method body
    private final Label kTryBlockStart = new Label();
    private final Label kTryBlockEnd = new Label();
    private final Label khandler = new Label();
    private final Label kCatchBlockEnd = new Label();

    /**
     * Slot is allocated when the adapter is constructed and holds the caught Throwable while the
     * handler runs.
     */
    private int throwableObj = newLocal (Type.getType ("Ljava/lang/Throwable;"));

    // unknown/rarely used method types can be processed as return type = Object
    private int methRetType = 0;

    private void addTryFinallyCodeCallout(MethodVisitor mv)
    {
      mv.visitLabel(kTryBlockEnd);
      // Normal flow leaving the try range jumps over the handler straight to the default return.
      mv.visitJumpInsn(GOTO, kCatchBlockEnd); 
      mv.visitLabel(khandler);

      Label tryModeOff = new Label();

      // Pops the exception the JVM pushes on handler entry, leaving an empty stack for the static
      // calls.
      mv.visitVarInsn(ASTORE, throwableObj);

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      // IFEQ branches when isEnableTrycatchMode returns false, skipping both hooks; either way
      // control reaches the default return.
      mv.visitJumpInsn(IFEQ, tryModeOff);

      Label exitLabel = new Label();
      mv.visitLabel(exitLabel);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCallExceptionCase", "()V");

      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleIntegrationPointMonitorExceptionCase", "(Ljava/lang/Throwable;)V");

      mv.visitLabel(tryModeOff);
      mv.visitLabel(kCatchBlockEnd);

      addReturnStatementInFinally(mv);
    }

    private void addReturnStatementInFinally(MethodVisitor mv)
    {
      // based on return type of each method. load const to zero and return
      switch(methRetType)
      {
        case 0: // Object
          mv.visitInsn(ACONST_NULL);
          mv.visitInsn(ARETURN);
          break;

        case 1: // int
          mv.visitInsn(ICONST_0);
          mv.visitInsn(IRETURN);
          break;

        case 2: // long
          mv.visitInsn(LCONST_0);
          mv.visitInsn(LRETURN);
          break;

        case 3: // float
          mv.visitInsn(FCONST_0);
          mv.visitInsn(FRETURN);
          break;

        case 4: // double
          mv.visitInsn(DCONST_0);
          mv.visitInsn(DRETURN);
          break;

        default: // void
          mv.visitInsn(RETURN);
          break;
      }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      // Constructors are not instrumented
      if ((ndAgentFlags.httpCallOut || ndAgentFlags.customCallOut || ndAgentFlags.FtpCallout || ndAgentFlags.advCustomCallOut ||
                ndAgentFlags.LDAPCallout) && !methodName.startsWith("<init>"))
      {
        super.visitTryCatchBlock(kTryBlockStart, kTryBlockEnd, khandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      // Called last because visitMaxs ends the method's code in ASM, so the appended handler must
      // come before it.
      super.visitMaxs(maxStack, maxLocals);
    }
  }
}
