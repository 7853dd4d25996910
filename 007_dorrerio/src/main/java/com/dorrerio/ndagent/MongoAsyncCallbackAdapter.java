package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;

/**
 * Class visitor for the callback classes of asynchronous Mongo calls. NoSQLAdapter starts such a
 * call with NDSysEx.processMongoAsyncStart, keyed by the callback's hashCode, and has the callback
 * class registered as mongoasync and retransformed (NDNoSQLProcessor.retransformMongoCallback).
 * Here the callback's onResult(result, throwable) closes that call: processAsyncComplete when the
 * throwable is null, processCompleteExceptionally with it otherwise, both with this.hashCode().
 */
public class MongoAsyncCallbackAdapter extends ClassVisitor implements Opcodes
{
  private String class_name;

  private static final String ON_RESULT_DESC = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

  public MongoAsyncCallbackAdapter(int api, ClassVisitor cv)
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
    // SingleResultCallback.onResult erases to (Object, Throwable); a typed override of a generic
    // callback is reached through this bridge, so only this descriptor is wrapped.
    if (name.equals("onResult") && desc.equals(ON_RESULT_DESC) && (access & (ACC_ABSTRACT | ACC_STATIC)) == 0)
    {
      String fqname = class_name + "." + name + desc;
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MongoAsyncCallbackAdapter | instrumenting " + fqname);
      methodVisitor = new MethodProcessor(fqname, access, name, desc, methodVisitor);
    }
    return methodVisitor;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    private final String fq_method_name;

    public MethodProcessor(String fqmname, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      fq_method_name = fqmname;
    }

    @Override
    protected void onMethodEnter()
    {
      super.addTryBlockOnMethodEntry(mv);
      Label failed = new Label();
      Label done = new Label();
      mv.visitVarInsn(ALOAD, 2);
      mv.visitJumpInsn(IFNONNULL, failed);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "hashCode", "()I", false);
      mv.visitLdcInsn(fq_method_name);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncComplete", "(ILjava/lang/String;)V", false);
      mv.visitJumpInsn(GOTO, done);

      mv.visitLabel(failed);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "hashCode", "()I", false);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitLdcInsn(fq_method_name);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processCompleteExceptionally", "(ILjava/lang/Throwable;Ljava/lang/String;)V", false);
      mv.visitLabel(done);
      super.addCatchBlockOnMethodEntry(mv);
    }
  }
}
