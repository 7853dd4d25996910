package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Request/response body capture in the listed stream and writer classes
 * (NDClassTypeConfig.isReqResBodyCapturing): read(byte[],int,int) passes the bytes read to
 * ReqResBodyProcessor.captureReqBody on return; write(byte[],int,int), write(char[],int,int) and
 * write/print(String) pass what is written to ReqResBodyProcessor.captureResBody at entry.
 */
public class ReqResBodyCapturingAdapter extends ClassVisitor
{
  private static final String HOOK_CLASS = "com/dorrerio/ndutils/ReqResBodyProcessor";

  public ReqResBodyCapturingAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null || (access & Opcodes.ACC_STATIC) != 0)
      return mv;
    final boolean isRead = name.equals("read") && desc.equals("([BII)I");
    final boolean isWrite = (name.equals("write") || name.equals("print"))
        && (desc.equals("([BII)V") || desc.equals("([CII)V") || desc.equals("(Ljava/lang/String;)V"));
    if (!isRead && !isWrite)
      return mv;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      @Override
      protected void onMethodEnter()
      {
        if (!isWrite)
          return;
        if (desc.equals("(Ljava/lang/String;)V"))
        {
          loadArg(0);
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "captureResBody", "(Ljava/lang/String;)V", false);
        }
        else
        {
          loadArgs(0, 3);
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "captureResBody", "(" + desc.substring(1, 3) + "II)V", false);
        }
      }

      @Override
      protected void onMethodExit(int opcode)
      {
        if (!isRead || opcode != IRETURN)
          return;
        // the number of bytes read, as returned; the bytes start at the given offset, and the
        // hook takes that many from the copy
        dup();
        loadArg(0);
        loadArg(1);
        loadArg(0);
        arrayLength();
        mv.visitMethodInsn(INVOKESTATIC, "java/util/Arrays", "copyOfRange", "([BII)[B", false);
        mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "captureReqBody", "(I[B)V", false);
      }
    };
  }
}
