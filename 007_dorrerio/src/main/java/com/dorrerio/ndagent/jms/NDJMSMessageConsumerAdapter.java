/*
 * Instruments JMS message consumers so that each delivered message becomes a transaction.
 * visitMethod selects onMessage(Message) and setMessageListener(MessageListener) by exact
 * descriptor. MethodProcessor passes the listener on for retransformation. For onMessage it starts
 * the transaction from the message at entry, closes it before each normal return, and closes it in
 * a Throwable handler around the body before rethrowing. Entry calls sit in a guarded region, so
 * their failures leave the method running.
 */
package com.dorrerio.ndagent.jms;

import com.dorrerio.ndagent.TryCatchAdviceAdapter;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class visitor for classes implementing the JMS consumer interfaces (MessageConsumer,
 * MessageListener, JMSConsumer), applied when JMS interface capturing is on.
 * setMessageListener(listener) has the listener's class retransformed
 * (NDSysEx.retranformMessageListener), so that its onMessage is wrapped too. onMessage(message)
 * is a JMS transaction: it starts from the flowpath header in the message
 * (NDSys.initOnServiceEntryMethodForGenericJMS), dumps the message (NDJMSCapture.dumpJMSRequest),
 * and at exit closes the inbound backend and ends the transaction.
 */
public class NDJMSMessageConsumerAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted class name, joined with the method name and descriptor into the fully qualified name
   * used for tracing and for the method id.
   */
  private String class_name;
  private String headerName = NDHelper.headerName;

  public NDJMSMessageConsumerAdapter(int api, ClassVisitor cv)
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
    // Static and abstract methods lack a receiver or code, and the injected code needs slot 1 to
    // be the message or listener argument; bridge methods are passed through unchanged.
    if ((access & (ACC_ABSTRACT | ACC_STATIC | ACC_BRIDGE)) != 0)
      return methodVisitor;

    boolean onMessage = name.equals("onMessage") && desc.equals("(Ljavax/jms/Message;)V");
    boolean setListener = name.equals("setMessageListener") && desc.equals("(Ljavax/jms/MessageListener;)V");
    if (onMessage || setListener)
    {
      String fqname = class_name + "." + name + desc;
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJMSMessageConsumerAdapter | instrumenting " + fqname);
      methodVisitor = new MethodProcessor(onMessage, fqname, access, name, desc, methodVisitor);
    }
    return methodVisitor;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();
    private final boolean onMessage;
    private final String fq_method_name;
    private int throwableObj;

    public MethodProcessor(boolean onMessage, String fqmname, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      this.onMessage = onMessage;
      fq_method_name = fqmname;
    }

    @Override
    protected void onMethodEnter()
    {
      if (!onMessage)
      {
        super.addTryBlockOnMethodEntry(mv);
        // Slot 1 is the listener being set.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "retranformMessageListener", "(Ljava/lang/Object;)V", false);
        super.addCatchBlockOnMethodEntry(mv);
        return;
      }

      // Allocated before the entry region, so that region's handler resets it to null along with
      // any other new local.
      throwableObj = newLocal(Type.getType(Throwable.class));
      super.addTryBlockOnMethodEntry(mv);
      Label noMessage = new Label();
      mv.visitVarInsn(ALOAD, 1);
      // A null message skips the start and the dump, yet the body still runs and the exit callouts
      // still fire.
      mv.visitJumpInsn(IFNULL, noMessage);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitLdcInsn(headerName);
      // Arguments for initOnServiceEntryMethodForGenericJMS in order: the header property read
      // from the message (null if the message lacks it), then the message's destination.
      mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getStringProperty", "(Ljava/lang/String;)Ljava/lang/String;", true);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;", true);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceEntryMethodForGenericJMS", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDJMSCapture", "dumpJMSRequest", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
      mv.visitLabel(noMessage);
      super.addCatchBlockOnMethodEntry(mv);
      // Placed after the entry region, so the body handler covers only the original code and the
      // exit callouts.
      mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // Throws are handled by the code added in visitMaxs; skipping them here keeps the
      // transaction from being ended twice.
      if (!onMessage || opcode == ATHROW)
        return;
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit", "()V", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V", false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      if (onMessage)
      {
        // A throwable leaving onMessage ends the transaction as unhandled and is thrown on.
        mv.visitLabel(bodyEnd);
        mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        mv.visitVarInsn(ASTORE, throwableObj);
        // The method id is computed once while instrumenting and put in as a constant int, the
        // first argument of resetTrxId(int, Throwable).
        mv.visitLdcInsn(NDHelper.getMethodId(fq_method_name));
        mv.visitVarInsn(ALOAD, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V", false);
        mv.visitVarInsn(ALOAD, throwableObj);
        // Written to mv, not through this adapter, so AdviceAdapter adds no exit code before this
        // rethrow.
        mv.visitInsn(ATHROW);
      }
      // Six extra stack slots for the injected calls.
      super.visitMaxs(maxStack + 6, maxLocals);
    }
  }
}
