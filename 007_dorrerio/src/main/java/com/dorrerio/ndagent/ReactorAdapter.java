package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class visitor for Reactor classes (NDSysEx.isReactorClass) that act as subscribers. The
 * transaction context current at onSubscribe is kept in a cavTransactionContext field of the
 * subscriber; onNext, onComplete and onError run under that context, whatever thread signals
 * them, and give the thread its own context back on exit.
 */
public class ReactorAdapter extends ClassVisitor implements Opcodes
{
  private boolean isSubscriber = false;

  public ReactorAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    if (methodVisitor == null || (access & (ACC_ABSTRACT | ACC_STATIC | ACC_NATIVE)) != 0)
      return methodVisitor;

    String method = name + desc;
    if (method.equals("onSubscribe(Lorg/reactivestreams/Subscription;)V"))
    {
      isSubscriber = true;
      return new ReactorMethodProcessor(methodVisitor, access, name, desc, true);
    }
    if (method.equals("onNext(Ljava/lang/Object;)V") || method.equals("onComplete()V") || method.equals("onError(Ljava/lang/Throwable;)V"))
    {
      isSubscriber = true;
      return new ReactorMethodProcessor(methodVisitor, access, name, desc, false);
    }
    return methodVisitor;
  }

  @Override
  public void visitEnd()
  {
    // NDSysEx stores the context with getDeclaredField, so each subscriber class declares its own
    // field.
    if (isSubscriber)
    {
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, "cavTransactionContext", "Ljava/lang/Object;", null, null);
      if (fv != null)
        fv.visitEnd();
    }
    cv.visitEnd();
  }

  private class ReactorMethodProcessor extends TryCatchAdviceAdapter
  {
    private final boolean isSubscribe;
    private int prevContext = -1;
    private final Label bodyStart = new Label();

    ReactorMethodProcessor(MethodVisitor mv, int access, String name, String desc, boolean isSubscribe)
    {
      super(ASM7, mv, access, name, desc);
      this.isSubscribe = isSubscribe;
    }

    @Override
    protected void onMethodEnter()
    {
      if (!isSubscribe)
        prevContext = newLocal(Type.getObjectType("com/dorrerio/ndutils/NDTransactionContext"));
      addTryBlockOnMethodEntry(mv);
      if (isSubscribe)
      {
        // Only a subscription made inside a transaction is tied to it.
        Label skip = new Label();
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkIfContextValid", "()Z", false);
        mv.visitJumpInsn(IFEQ, skip);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContextWebFlux", "(Ljava/lang/Object;)V", false);
        mv.visitLabel(skip);
      }
      else
      {
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "getContext", "()Lcom/dorrerio/ndutils/NDTransactionContext;", false);
        mv.visitVarInsn(ASTORE, prevContext);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getAndSetTranxContext", "(Ljava/lang/Object;)V", false);
      }
      addCatchBlockOnMethodEntry(mv);
    }

    @Override
    public void visitCode()
    {
      super.visitCode();
      if (!isSubscribe)
        mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      if (isSubscribe)
        return;
      mv.visitVarInsn(ALOAD, prevContext);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "setContext", "(Lcom/dorrerio/ndutils/NDTransactionContext;)V", false);
    }

    /** Whatever the method throws, or a callee throws through it, gives the thread its context back and goes on up. */
    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      if (!isSubscribe)
      {
        Label handler = new Label();
        mv.visitTryCatchBlock(bodyStart, handler, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        mv.visitVarInsn(ALOAD, prevContext);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "setContext", "(Lcom/dorrerio/ndutils/NDTransactionContext;)V", false);
        mv.visitInsn(ATHROW);
      }
      super.visitMaxs(maxStack, maxLocals);
    }
  }
}
