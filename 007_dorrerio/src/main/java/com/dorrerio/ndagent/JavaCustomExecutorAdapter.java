package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * New thread callout mode, for executor classes: in each listed executor method
 * (NDClassTypeConfig.isMethodExecutorType) every Runnable or Callable argument is replaced, at
 * entry, by what ThreadCallOutHandler.saveParentThreadLocalsForThreadPoolWrapperExecutor returns,
 * so the task carries the submitting thread's transaction to the thread that runs it.
 */
public class JavaCustomExecutorAdapter extends ClassVisitor
{
  private String class_name;

  public JavaCustomExecutorAdapter(int api, ClassVisitor cv)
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
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    String fqname = class_name + "." + name + desc;
    if (mv == null || !NDClassTypeConfig.isMethodExecutorType(fqname))
      return mv;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      @Override
      protected void onMethodEnter()
      {
        Type[] args = getArgumentTypes();
        for (int i = 0; i < args.length; i++)
        {
          String d = args[i].getDescriptor();
          if (d.equals("Ljava/lang/Runnable;") || d.equals("Ljava/util/concurrent/Callable;"))
          {
            loadArg(i);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "(" + d + ")" + d, false);
            storeArg(i);
          }
        }
      }
    };
  }
}
