/*
 * Ends an okhttp3 async callout when the callback is called. `visitMethod` matches concrete
 * instance methods by the tail of the dotted name plus descriptor: the `onResponse` tail routes to
 * `processAsyncCalloutEndCompleteCase`, the `onFailure` tail to
 * `processAsyncCalloutEndFailedCase`. Both hooks run once, at entry, inside the base adapter's try
 * and catch blocks, with the callback's hash code, true, the second argument and the full name.
 * Nothing is added at exit.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;

/**
 * Class visitor for classes implementing okhttp3.Callback. RealCall.enqueue starts the async
 * callout keyed by the hash code of the callback (AsyncIntegrationPointAdapter); onResponse and
 * onFailure of that callback end it as completed or failed.
 */
public class OkHttp3Adaptor extends ClassVisitor implements Opcodes
{
  private String class_name;

  public OkHttp3Adaptor(int api, ClassVisitor cv)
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
    if (methodVisitor == null || (access & (ACC_ABSTRACT | ACC_STATIC | ACC_NATIVE)) != 0)
      return methodVisitor;

    // The leading "." in each tail makes the whole method name match, e.g.
    // `com.a.Cb.onResponse(Lokhttp3/Call;Lokhttp3/Response;)V` matches but `xonResponse` does not.
    String fqname = class_name + "." + name + desc;
    if (fqname.endsWith(".onResponse(Lokhttp3/Call;Lokhttp3/Response;)V"))
      return new OkHttp3MethodProcessor(methodVisitor, access, name, desc, fqname, true);
    if (fqname.endsWith(".onFailure(Lokhttp3/Call;Ljava/io/IOException;)V"))
      return new OkHttp3MethodProcessor(methodVisitor, access, name, desc, fqname, false);
    return methodVisitor;
  }

  private class OkHttp3MethodProcessor extends TryCatchAdviceAdapter
  {
    private final String fqname;
    private final boolean isResponse;

    OkHttp3MethodProcessor(MethodVisitor mv, int access, String name, String desc, String fqname, boolean isResponse)
    {
      super(ASM7, mv, access, name, desc);
      this.fqname = fqname;
      this.isResponse = isResponse;
    }

    @Override
    protected void onMethodEnter()
    {
      addTryBlockOnMethodEntry(mv);
      // The callout is looked up by this hash code, called virtually, so a callback that overrides
      // `hashCode` is keyed by its own value.
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "hashCode", "()I", false);
      // The boolean argument is always true for both hooks.
      mv.visitInsn(ICONST_1);
      mv.visitVarInsn(ALOAD, 2); // Response, or the IOException of the failure
      mv.visitLdcInsn(fqname);
      // An IOException already is a Throwable, so the failure hook takes slot 2 with no cast.
      if (isResponse)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndCompleteCase", "(IZLjava/lang/Object;Ljava/lang/String;)V", false);
      else
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndFailedCase", "(IZLjava/lang/Throwable;Ljava/lang/String;)V", false);
      addCatchBlockOnMethodEntry(mv);
    }
  }
}
