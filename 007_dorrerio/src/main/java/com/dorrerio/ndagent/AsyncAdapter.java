/*
 * Emits calls at method entry only; nothing is added on exit. The rule type of a method is read
 * from NDAsyncConfig once, when the class is transformed, and fixed into the bytecode, so a later
 * rule change reaches only classes transformed afterwards. Methods not listed as async pass
 * through unchanged, and rule types other than 1, 2 and 3 get no added calls.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDAsyncConfig;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Servlet async processing, from the async rules (NDAsyncConfig): at entry of a START method the
 * request (first argument, else this) hash code goes to NDSys.processAsyncStart; at entry of a
 * DISPATCH or COMPLETE method the response (second argument, else this) and the request hash go
 * to NDSys.processAsyncDispatch/processAsyncComplete.
 */
public class AsyncAdapter extends ClassVisitor
{
  public AsyncAdapter(int api, ClassVisitor cv)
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
    // A null visitor means the method is dropped downstream; isAsyncMethod decides by the dotted
    // class.method plus descriptor key.
    if (mv == null || !NDClassTypeConfig.isAsyncMethod(fqname))
      return mv;
    final int ruleType = NDAsyncConfig.asyncConfigRules.get(fqname).getRuleType();
    final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      private void loadRefArg(int index)
      {
        // Falls back when the argument is missing or not a plain object reference: an int or array
        // argument at that index loads this, or null in a static method, and
        // System.identityHashCode(null) then gives 0.
        Type[] args = getArgumentTypes();
        if (args.length > index && args[index].getSort() == Type.OBJECT)
          loadArg(index);
        else if (!isStatic)
          loadThis();
        else
          mv.visitInsn(ACONST_NULL);
      }

      @Override
      protected void onMethodEnter()
      {
        if (ruleType == 1)
        {
          // The request hash is computed before the name is pushed so the stack matches the
          // (ILjava/lang/String;)V descriptor.
          loadRefArg(0);
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "identityHashCode", "(Ljava/lang/Object;)I", false);
          push(fqname);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processAsyncStart", "(ILjava/lang/String;)V", false);
        }
        else if (ruleType == 2 || ruleType == 3)
        {
          // Pushes follow the descriptor (Object, String, int): for service(req, resp) this passes
          // resp, the method name, then identityHashCode(req).
          loadRefArg(1);
          push(fqname);
          loadRefArg(0);
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "identityHashCode", "(Ljava/lang/Object;)I", false);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", ruleType == 2 ? "processAsyncDispatch" : "processAsyncComplete", "(Ljava/lang/Object;Ljava/lang/String;I)V", false);
        }
      }
    };
  }
}
