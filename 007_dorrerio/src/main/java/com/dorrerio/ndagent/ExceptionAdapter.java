/*
 * Methods are chosen by their dotted class.method plus descriptor key and wrapped in
 * ExceptionMethodProcessor, which adds NDExceptionStats.dumpExceptionRecord calls. A constructor
 * reports nothing at entry, so a cause passed into it is not reported there; it reports the built
 * object at exit. Exits by throwing report nothing.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Instruments the methods listed with type "Exception" (NDClassTypeConfig.isMethodExceptionType).
 * A listed constructor reports the new Throwable (this) to NDExceptionStats when it returns; any
 * other listed method reports each Throwable argument it is given, at entry.
 */
public class ExceptionAdapter extends ClassVisitor
{
  private String class_name;

  public ExceptionAdapter(int api, ClassVisitor cv)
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
    if (mv != null && NDClassTypeConfig.isMethodExceptionType(fqname))
      mv = new ExceptionMethodProcessor(mv, access, name, desc);
    return mv;
  }

  /**
   * Matches only parameters declared exactly as Throwable, Exception, Error or RuntimeException; a
   * parameter declared as a subclass such as java/io/IOException, or an array, is not reported.
   */
  static boolean isThrowableType(Type t)
  {
    if (t.getSort() != Type.OBJECT)
      return false;
    String n = t.getInternalName();
    return n.equals("java/lang/Throwable") || n.equals("java/lang/Exception") || n.equals("java/lang/Error") || n.equals("java/lang/RuntimeException");
  }

  private class ExceptionMethodProcessor extends AdviceAdapter
  {
    private final boolean isConstructor;

    ExceptionMethodProcessor(MethodVisitor mv, int access, String name, String desc)
    {
      super(Opcodes.ASM7, mv, access, name, desc);
      isConstructor = "<init>".equals(name);
    }

    @Override
    protected void onMethodEnter()
    {
      // Constructor arguments are not reported; the new object itself is reported at exit instead.
      if (isConstructor)
        return;
      Type[] args = getArgumentTypes();
      // Each match adds its own call, so (Ljava/lang/Exception;Ljava/lang/Error;)V reports twice,
      // argument 0 then argument 1.
      for (int i = 0; i < args.length; i++)
      {
        if (isThrowableType(args[i]))
        {
          loadArg(i);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecord", "(Ljava/lang/Throwable;)V", false);
        }
      }
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // Skipping ATHROW means a constructor that fails does not report a half-built Throwable.
      if (isConstructor && opcode != ATHROW)
      {
        loadThis();
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecord", "(Ljava/lang/Throwable;)V", false);
      }
    }
  }
}
