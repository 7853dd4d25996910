package com.dorrerio.ndagent.generic;

import com.dorrerio.ndutils.generic.GenericCalloutProcessor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Generic integration points: each method configured as one (its fqm is a key of
 * GenericCalloutProcessor.genericIntegrationDataMap) passes {this, arguments...} to
 * IntegrationPointProcessor.methodEntryProcessor at entry, and {this, arguments..., return value}
 * to methodExitProcessor on return; the operations configured for the point do the rest.
 */
public class GenericIntegrationPointAdapter extends ClassVisitor
{
  public GenericIntegrationPointAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  private String class_name;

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
    final String fqname = class_name + "." + name + desc;
    if (mv == null || !GenericCalloutProcessor.genericIntegrationDataMap.containsKey(fqname))
      return mv;
    final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      /** Pushes the value array ({this, arguments..., boxed return value in retLocal}) and fqname. */
      private void pushValues(int retLocal)
      {
        Type[] args = getArgumentTypes();
        push(args.length + 1 + (retLocal >= 0 ? 1 : 0));
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
        if (retLocal >= 0)
        {
          dup();
          push(args.length + 1);
          loadLocal(retLocal);
          arrayStore(Type.getType(Object.class));
        }
        dup();
        push(0);
        if (isStatic) mv.visitInsn(ACONST_NULL); else loadThis();
        arrayStore(Type.getType(Object.class));
        for (int i = 0; i < args.length; i++)
        {
          dup();
          push(i + 1);
          loadArg(i);
          box(args[i]);
          arrayStore(Type.getType(Object.class));
        }
        push(fqname);
      }

      @Override
      protected void onMethodEnter()
      {
        pushValues(-1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/generic/IntegrationPointProcessor", "methodEntryProcessor", "([Ljava/lang/Object;Ljava/lang/String;)V", false);
      }

      @Override
      protected void onMethodExit(int opcode)
      {
        if (opcode == ATHROW)
          return;
        int retLocal = -1;
        if (opcode != RETURN)
        {
          // a copy of the returned value, boxed, for the array; the original stays for the return
          if (getReturnType().getSize() == 2) dup2(); else dup();
          box(getReturnType());
          retLocal = newLocal(Type.getType(Object.class));
          storeLocal(retLocal);
        }
        pushValues(retLocal);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/generic/IntegrationPointProcessor", "methodExitProcessor", "([Ljava/lang/Object;Ljava/lang/String;)V", false);
      }
    };
  }
}
