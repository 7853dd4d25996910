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
 * Class visitor for classes implementing the JMS producer interfaces (MessageProducer,
 * QueueSender, TopicPublisher, JMSProducer), applied when JMS interface capturing is on. Each
 * send/publish of a javax.jms.Message is a JMS callout: NDSysEx.handleGenericJmsCalls names the
 * backend from the destination (the Destination argument, or the producer's own through
 * NDSysEx.getDestinationName), the tier call id is set as a string property of the message under
 * the flowpath header name for the consumer side, and the call is closed like the other
 * integration point callouts.
 */
public class NDJMSMessageProducerAdapter extends ClassVisitor implements Opcodes
{
  private String class_name;
  private String headerName = NDHelper.headerName;

  public NDJMSMessageProducerAdapter(int api, ClassVisitor cv)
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
    if ((access & (ACC_ABSTRACT | ACC_STATIC | ACC_BRIDGE)) != 0 || !(name.equals("send") || name.equals("publish")))
      return methodVisitor;

    // Slot of the first javax.jms.Message argument, and of a leading Destination argument.
    Type[] args = Type.getArgumentTypes(desc);
    int slot = 1, messageSlot = -1, destinationSlot = -1;
    for (int i = 0; i < args.length; i++)
    {
      String d = args[i].getDescriptor();
      if (i == 0 && (d.equals("Ljavax/jms/Destination;") || d.equals("Ljavax/jms/Queue;") || d.equals("Ljavax/jms/Topic;")))
        destinationSlot = slot;
      if (messageSlot == -1 && d.startsWith("Ljavax/jms/") && d.endsWith("Message;"))
        messageSlot = slot;
      slot += args[i].getSize();
    }
    if (messageSlot != -1)
    {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJMSMessageProducerAdapter | instrumenting " + class_name + "." + name + desc);
      methodVisitor = new MethodProcessor(messageSlot, destinationSlot, access, name, desc, methodVisitor);
    }
    return methodVisitor;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();
    private final int messageSlot;
    private final int destinationSlot;
    private int throwableObj;

    public MethodProcessor(int messageSlot, int destinationSlot, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      this.messageSlot = messageSlot;
      this.destinationSlot = destinationSlot;
    }

    @Override
    protected void onMethodEnter()
    {
      throwableObj = newLocal(Type.getType(Throwable.class));
      int trxID = newLocal(Type.getType(String.class));
      super.addTryBlockOnMethodEntry(mv);

      if (destinationSlot != -1)
        mv.visitVarInsn(ALOAD, destinationSlot);
      else
      {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getDestinationName", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
      }
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleGenericJmsCalls", "(Ljava/lang/Object;JJ)V", false);

      // Set the tier call id into the message for the consumer.
      Label noTrxLabel = new Label();
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;", false);
      mv.visitVarInsn(ASTORE, trxID);
      mv.visitVarInsn(ALOAD, trxID);
      mv.visitJumpInsn(IFNULL, noTrxLabel);
      mv.visitVarInsn(ALOAD, messageSlot);
      mv.visitJumpInsn(IFNULL, noTrxLabel);
      mv.visitVarInsn(ALOAD, messageSlot);
      mv.visitTypeInsn(CHECKCAST, "javax/jms/Message");
      mv.visitLdcInsn(headerName);
      mv.visitVarInsn(ALOAD, trxID);
      mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V", true);
      mv.visitLabel(noTrxLabel);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V", false);

      super.addCatchBlockOnMethodEntry(mv);
      mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      if (opcode == ATHROW)
        return;
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V", false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // The failed send is recorded as a failed callout and the throwable is thrown on.
      mv.visitLabel(bodyEnd);
      mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCallExceptionCase", "()V", false);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleIntegrationPointMonitorExceptionCase", "(Ljava/lang/Throwable;)V", false);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
      super.visitMaxs(maxStack + 8, maxLocals);
    }
  }
}
