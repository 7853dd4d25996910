package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Injects the configured JS snippet (NDNVTagInjectProcessor) into HTML responses. In the listed
 * response writer/stream classes (NDClassTypeConfig.isJsAutoInject): a String written or printed
 * is replaced by injectNVAgentV3's result; a char[] or byte[] written with offset and length is
 * replaced by injectNVAgentChar's/injectNVAgent's result and its length by changePayLoadLength.
 */
public class JSAutoInjectAdapter extends ClassVisitor
{
  private static final String HOOK_CLASS = "com/dorrerio/ndutils/NDNVTagInjectProcessor";

  public JSAutoInjectAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null || (access & Opcodes.ACC_STATIC) != 0 || !(name.equals("write") || name.equals("print")))
      return mv;
    final int kind = desc.equals("(Ljava/lang/String;)V") ? 1 : desc.equals("([CII)V") ? 2 : desc.equals("([BII)V") ? 3 : 0;
    if (kind == 0)
      return mv;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      @Override
      protected void onMethodEnter()
      {
        loadArg(0);
        if (kind == 1)
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "injectNVAgentV3", "(Ljava/lang/String;)Ljava/lang/String;", false);
        else if (kind == 2)
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "injectNVAgentChar", "([C)[C", false);
        else
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "injectNVAgent", "([B)[B", false);
        storeArg(0);
        if (kind != 1)
        {
          loadArg(2);
          mv.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, "changePayLoadLength", "(I)I", false);
          storeArg(2);
        }
      }
    };
  }
}
