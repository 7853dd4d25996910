/*
 * Instruments Undertow request handling to start and end a transaction around each configured
 * handler method. visit adds a public Object field to HttpServerExchange. visitMethod wraps in
 * UnderTowMethodProcessor either the exact dispatch(Executor, Runnable) method or an instance
 * method configured as an Undertow method whose first argument is the exchange. For dispatch, the
 * entry code links the exchange's context to the task. For a handler, the entry code reads header,
 * URI, query string and method from the exchange held in slot 1 and starts the transaction, and
 * endTransaction runs before each normal return and in a Throwable handler around the body.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;

/**
 * Class visitor for the Undertow classes of UnderTowClassEntryMap. HttpServerExchange gets the
 * cavTransactionContext field, and its dispatch(Executor, Runnable) hands the context on to the
 * dispatched task (retransformed by HttpHandlerAdapter). An UNDERTOW method taking the exchange
 * as first argument starts the flowpath on entry and ends it on exit, also when an exception
 * leaves it, unless the exchange was dispatched, in which case only the service depth is given
 * back.
 */
public class UnderTowAdapter extends ClassVisitor implements Opcodes
{
  /**
   * DISPATCH is a method name plus descriptor, the same shape as the tail of fqname, so a single
   * string comparison matches the method.
   */
  private static final String EXCHANGE = "io/undertow/server/HttpServerExchange";
  private static final String DISPATCH = "dispatch(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;";

  private String class_name;
  /**
   * Header name read once when the adapter is built; it goes into the generated code as a
   * constant.
   */
  private String headerName = NDHelper.headerName;

  public UnderTowAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');

    if (name.equals(EXCHANGE))
    {
      // The field is public, so code outside the class can reach it.
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, "cavTransactionContext", "Ljava/lang/Object;", null, null);
      if (fv != null)
        fv.visitEnd();
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // Abstract and native methods have no body to wrap.
    if (methodVisitor == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
      return methodVisitor;

    String fqname = class_name + "." + name + desc;
    if (fqname.equals("io.undertow.server.HttpServerExchange." + DISPATCH))
      return new UnderTowMethodProcessor(methodVisitor, access, name, desc, true);
    // For example, a method handleRequest(Lio/undertow/server/HttpServerExchange;)V qualifies only
    // if NDClassTypeConfig lists its dotted full name with descriptor; the instance check makes
    // slot 1 the exchange.
    if ((access & ACC_STATIC) == 0 && desc.startsWith("(L" + EXCHANGE + ";") && NDClassTypeConfig.isUnderTowMethod(fqname))
      return new UnderTowMethodProcessor(methodVisitor, access, name, desc, false);
    return methodVisitor;
  }

  private class UnderTowMethodProcessor extends TryCatchAdviceAdapter
  {
    private final boolean isDispatch;
    private final Label bodyStart = new Label();

    UnderTowMethodProcessor(MethodVisitor mv, int access, String name, String desc, boolean isDispatch)
    {
      super(ASM7, mv, access, name, desc);
      this.isDispatch = isDispatch;
    }

    @Override
    protected void onMethodEnter()
    {
      // Both paths share one guarded region: a failure in either entry call is dropped and the
      // method runs as normal.
      addTryBlockOnMethodEntry(mv);
      if (isDispatch)
      {
        // this is the exchange, slot 2 the task that will run on the executor
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "cavTransactionContextSetWrapper", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
      }
      else
      {
        // The stack is built in descriptor order for initOnServiceMethodEntryForUnderTow: header
        // value (null when the request lacks it), request URI, query string, method name as text,
        // the exchange, then the current time in milliseconds.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContext", "(Ljava/lang/Object;)V", false);

        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "getRequestHeaders", "()Lio/undertow/util/HeaderMap;", false);
        mv.visitLdcInsn(headerName);
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/util/HeaderMap", "getFirst", "(Ljava/lang/String;)Ljava/lang/String;", false);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "getRequestURI", "()Ljava/lang/String;", false);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "getQueryString", "()Ljava/lang/String;", false);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "getRequestMethod", "()Lio/undertow/util/HttpString;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/util/HttpString", "toString", "()Ljava/lang/String;", false);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForUnderTow", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;J)V", false);
      }
      addCatchBlockOnMethodEntry(mv);
    }

    @Override
    public void visitCode()
    {
      // For a method that is not a constructor, AdviceAdapter runs onMethodEnter inside visitCode,
      // so bodyStart lands after the entry code and the end-of-transaction handler does not cover
      // that code.
      super.visitCode();
      if (!isDispatch)
        mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // a throw ends the transaction in the handler that visitMaxs adds
      if (!isDispatch && opcode != ATHROW)
        endTransaction(false);
    }

    /**
     * Whatever the handler throws, or a callee throws through it, ends the transaction with the
     * status Undertow answers it with (500 unless the response has started) and goes on up.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      if (!isDispatch)
      {
        Label handler = new Label();
        // The range runs from bodyStart up to the handler itself, so it covers the whole original
        // body plus the exit code inserted before each return; the throwable stays on the stack
        // under the values endTransaction pushes and pops, and the final ATHROW rethrows it.
        mv.visitTryCatchBlock(bodyStart, handler, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        endTransaction(true);
        mv.visitInsn(ATHROW);
      }
      super.visitMaxs(maxStack, maxLocals);
    }

    private void endTransaction(boolean thrown)
    {
      // A dispatched exchange only gives back the service depth; otherwise a status is dumped and
      // the transaction id is reset.
      Label dispatched = new Label();
      Label status = new Label();
      Label done = new Label();
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "isDispatched", "()Z", false);
      mv.visitJumpInsn(IFNE, dispatched);
      if (thrown)
      {
        Label started = new Label();
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "isResponseStarted", "()Z", false);
        mv.visitJumpInsn(IFNE, started);
        // Both branches leave one int on the stack at status. For example, if a handler throws
        // before writing anything, isResponseStarted is false and 500 is dumped; if a 200 response
        // had already started, getStatusCode gives 200.
        mv.visitIntInsn(SIPUSH, 500);
        mv.visitJumpInsn(GOTO, status);
        mv.visitLabel(started);
      }
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEVIRTUAL, EXCHANGE, "getStatusCode", "()I", false);
      mv.visitLabel(status);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStatusCodeForUnderTow", "(I)V", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxIdForUnderTow", "()V", false);
      mv.visitJumpInsn(GOTO, done);
      mv.visitLabel(dispatched);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleServiceDepthForUderTow", "()V", false);
      mv.visitLabel(done);
    }
  }
}
