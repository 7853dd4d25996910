package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;

/**
 * Class visitor for the HttpHandler and Runnable classes that Undertow dispatched to a worker
 * (NDSysEx.UnderTowClassMap, filled by retranformHttpHandlerOrRunnable). The task takes over the
 * transaction context kept on the exchange, writes the dummy entry and exit records around its
 * work and leaves the worker thread without a context.
 */
public class HttpHandlerAdapter extends ClassVisitor implements Opcodes
{
  public HttpHandlerAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    if (methodVisitor == null || (access & (ACC_ABSTRACT | ACC_STATIC | ACC_NATIVE)) != 0)
      return methodVisitor;

    if (name.equals("handleRequest") && desc.equals("(Lio/undertow/server/HttpServerExchange;)V"))
      return new HttpHandlerMethodProcessor(methodVisitor, access, name, desc, true);
    if (name.equals("run") && desc.equals("()V"))
      return new HttpHandlerMethodProcessor(methodVisitor, access, name, desc, false);
    return methodVisitor;
  }

  private class HttpHandlerMethodProcessor extends TryCatchAdviceAdapter
  {
    private final boolean hasExchangeArg;

    HttpHandlerMethodProcessor(MethodVisitor mv, int access, String name, String desc, boolean hasExchangeArg)
    {
      super(ASM7, mv, access, name, desc);
      this.hasExchangeArg = hasExchangeArg;
    }

    @Override
    protected void onMethodEnter()
    {
      addTryBlockOnMethodEntry(mv);
      // A Runnable has no exchange argument; the exchange of the current servlet request is used.
      if (hasExchangeArg)
        mv.visitVarInsn(ALOAD, 1);
      else
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getExchangeObject", "()Ljava/lang/Object;", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getAndSetTranxContext", "(Ljava/lang/Object;)V", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V", false);
      addCatchBlockOnMethodEntry(mv);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callExitMethod", "()V", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "reset", "()V", false);
    }
  }
}
