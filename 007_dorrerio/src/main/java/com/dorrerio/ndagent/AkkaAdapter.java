/*
 * Adds a call into NDSysEx at entry and at each exit of every concrete method whose dotted key is
 * marked AkkaEntry. visit must run before visitMethod, because the class_name it sets forms each
 * method's key. The entry call sits inside the try/catch laid out by addTryBlockOnMethodEntry and
 * addCatchBlockOnMethodEntry.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class visitor for the classes entered as AkkaEntry. Each AkkaEntry method of the class starts a
 * Play transaction named by the method: non-blocking when it returns an object (a future of the
 * response), blocking otherwise; the exit resets it through NDSysEx.resetTransactionForPlay.
 */
public class AkkaAdapter extends ClassVisitor implements Opcodes
{
  private String class_name;

  public AkkaAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    // Internal names use slashes; the dotted form gives keys such as
    // com.example.Shop.buy(I)Ljava/lang/Object; as looked up in NDClassTypeConfig.
    class_name = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // Abstract and native methods have no bytecode to advise, and a null visitor means the method
    // is dropped downstream.
    if (methodVisitor == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
      return methodVisitor;

    String fqname = class_name + "." + name + desc;
    if (NDClassTypeConfig.isMethodEntry(fqname).isAkkaEntry)
      methodVisitor = new AkkaMethodProcessor(methodVisitor, access, name, desc, fqname);
    return methodVisitor;
  }

  private class AkkaMethodProcessor extends TryCatchAdviceAdapter
  {
    private final String fqname;
    private final boolean isBlocking;
    private final boolean isStatic;

    AkkaMethodProcessor(MethodVisitor mv, int access, String name, String desc, String fqname)
    {
      super(ASM7, mv, access, name, desc);
      this.fqname = fqname;
      int sort = Type.getReturnType(desc).getSort();
      this.isBlocking = sort != Type.OBJECT && sort != Type.ARRAY;
      this.isStatic = (access & ACC_STATIC) != 0;
    }

    @Override
    protected void onMethodEnter()
    {
      addTryBlockOnMethodEntry(mv);
      mv.visitLdcInsn(fqname);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", isBlocking ? "initOnPlayServiceForBlocking" : "initOnPlayServiceForNonBlocking", "(Ljava/lang/String;)V", false);
      addCatchBlockOnMethodEntry(mv);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // On ARETURN the DUP copy is what resetTransactionForPlay consumes, leaving the original for
      // the return; on every other exit the method name (static) or this is pushed instead, so the
      // value below on the stack is untouched.
      if (opcode == ARETURN)
        mv.visitInsn(DUP);
      else if (isStatic)
        mv.visitLdcInsn(fqname);
      else
        mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionForPlay", "(Ljava/lang/Object;)V", false);
    }
  }
}
