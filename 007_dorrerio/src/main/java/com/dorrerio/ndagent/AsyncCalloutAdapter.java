/*
 * Chooses methods by name and descriptor alone, without reading any configuration, and adds one
 * call at entry of dispatch methods and one at normal exit of complete methods. Static methods are
 * skipped because there is no this to pass, abstract ones because there is no body to advise.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Async Redis callouts (entry type ASYNCREDISCALLOUT): when a command is dispatched
 * (dispatch(command)) its start is recorded by NDSysEx.processAsyncStart(command, fqm); when a
 * command of the class completes (complete()) its end is recorded by
 * NDSysEx.processAsyncComplete(this, fqm).
 */
public class AsyncCalloutAdapter extends ClassVisitor
{
  public AsyncCalloutAdapter(int api, ClassVisitor cv)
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
    if (mv == null || (access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != 0)
      return mv;
    // Matches a dispatch whose first argument is an object reference other than an array:
    // (Ljava/lang/Object;)V matches, (I)V or ([B)V does not.
    final boolean isDispatch = name.equals("dispatch") && Type.getArgumentTypes(desc).length > 0 && Type.getArgumentTypes(desc)[0].getSort() == Type.OBJECT;
    // Any complete with no arguments qualifies, whatever it returns.
    final boolean isComplete = name.equals("complete") && desc.startsWith("()");
    if (!isDispatch && !isComplete)
      return mv;
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      @Override
      protected void onMethodEnter()
      {
        if (isDispatch)
        {
          loadArg(0);
          push(fqname);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        }
      }

      @Override
      protected void onMethodExit(int opcode)
      {
        // A complete that ends by throwing is not recorded; only normal returns report completion.
        if (isComplete && opcode != ATHROW)
        {
          loadThis();
          push(fqname);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncComplete", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        }
      }
    };
  }
}
