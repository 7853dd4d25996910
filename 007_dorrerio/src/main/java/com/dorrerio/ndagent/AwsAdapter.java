package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class visitor for AWS Lambda handlers (classes implementing RequestHandler or
 * RequestStreamHandler, collected by NDInstrument.handleAutoLambdaFunctionDetection). Each
 * handleRequest(event, ..., Context) starts a transaction through
 * NDSysEx.processLambdaFunctionRequestEvent, hands the returned event to
 * processLambdaFunctionResponseEvent, and ends the transaction through NDSys.resetTrxId.
 */
public class AwsAdapter extends ClassVisitor implements Opcodes
{
  private String class_name;

  private static final String LAMBDA_CONTEXT = "Lcom/amazonaws/services/lambda/runtime/Context;";

  public AwsAdapter(int api, ClassVisitor cv)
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
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

    // The compiler's bridge handleRequest(Object, Context) only forwards to the typed one, so it
    // is left alone; otherwise each request would be entered twice.
    if (name.equals("handleRequest") && (access & (ACC_BRIDGE | ACC_STATIC | ACC_ABSTRACT)) == 0)
    {
      Type[] args = Type.getArgumentTypes(desc);
      if (args.length >= 2 && args[args.length - 1].getDescriptor().equals(LAMBDA_CONTEXT) && args[0].getSort() == Type.OBJECT)
      {
        String fqname = class_name + "." + name + desc;
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AwsAdapter | instrumenting lambda handler " + fqname);
        methodVisitor = new MethodProcessor(fqname, access, name, desc, methodVisitor);
      }
    }
    return methodVisitor;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();
    private final String fq_method_name;
    private final Type[] args;
    private int throwableObj;

    public MethodProcessor(String fqmname, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      fq_method_name = fqmname;
      args = Type.getArgumentTypes(desc);
    }

    @Override
    protected void onMethodEnter()
    {
      throwableObj = newLocal(Type.getType(Throwable.class));
      super.addTryBlockOnMethodEntry(mv);

      // Slot 1 is the request event (an InputStream for stream handlers), the last argument is
      // the Lambda Context.
      int ctxSlot = 1;
      for (int i = 0; i < args.length - 1; i++)
        ctxSlot += args[i].getSize();
      mv.visitVarInsn(ALOAD, 1);
      mv.visitVarInsn(ALOAD, ctxSlot);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processLambdaFunctionRequestEvent", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);

      super.addCatchBlockOnMethodEntry(mv);
      mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // A throw is handled by the handler added in visitMaxs.
      if (opcode == ATHROW)
        return;
      if (opcode == ARETURN)
      {
        Label noResponse = new Label();
        mv.visitInsn(DUP);
        mv.visitJumpInsn(IFNULL, noResponse);
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processLambdaFunctionResponseEvent", "(Ljava/lang/Object;)V", false);
        mv.visitLabel(noResponse);
      }
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V", false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // Any throwable leaving the handler ends the transaction as unhandled and is thrown on.
      mv.visitLabel(bodyEnd);
      mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, throwableObj);
      mv.visitLdcInsn(NDHelper.getMethodId(fq_method_name));
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V", false);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
      super.visitMaxs(maxStack + 4, maxLocals);
    }
  }
}
