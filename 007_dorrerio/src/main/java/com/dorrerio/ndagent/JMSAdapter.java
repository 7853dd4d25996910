/*
 * Instruments message consumer methods marked jmsCall so that each delivered message starts or
 * joins a transaction and ends it on return or on a thrown exception. visitMethod builds the
 * dotted class.method+descriptor name, checks it against the configuration, picks a broker kind by
 * prefix and wraps the method in MethodProcessor. The entry code reads the broker's destination or
 * connection and the flowpath header, with null checks that skip the init call. Normal returns
 * close the inbound backend and reset the transaction id. A Throwable handler added in visitMaxs
 * over the original body ends the transaction with the method id and the exception, then rethrows
 * it.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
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
 * Class visitor for the consumer side of the message brokers listed as JMSCall entries. Each
 * JMSCall method starts (or joins) a transaction from the flowpath header the producer put in the
 * message: ActiveMQMessageConsumer.dispatch through NDSys.initOnServiceEntryMethodForActiveMQ,
 * RabbitMQ's ConsumerDispatcher.handleDelivery through the same with the RabbitMQ BT name, the IBM
 * MQ listener through initOnServiceEntryMethodForIBMMQ and any other method taking a
 * javax.jms.Message through initOnServiceEntryMethodForGenericJMS. At exit the inbound backend is
 * closed (handleBackendCallForJMSAtExit) and the transaction ended (resetTrxId).
 */
public class JMSAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted class name set in visit, which ASM calls before any visitMethod.
   */
  private String class_name;
  /**
   * Read once per adapter; the same header key is used for every broker lookup.
   */
  private String headerName = NDHelper.headerName;

  /**
   * Broker kinds choose the entry code; 0 in visitMethod means the method is returned unwrapped.
   */
  private static final int ACTIVEMQ = 1;
  private static final int RABBITMQ = 2;
  private static final int IBMMQ = 3;
  private static final int GENERIC = 4;

  public JMSAdapter(int api, ClassVisitor cv)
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
    // Static methods are skipped because the entry code takes this from slot 0 and the first
    // argument from slot 1; names starting with '<' are constructors and static initializers.
    if ((access & (ACC_ABSTRACT | ACC_STATIC)) != 0 || name.startsWith("<"))
      return methodVisitor;

    // Example: class org/apache/activemq/ActiveMQMessageConsumer, method dispatch, desc
    // (Lorg/apache/activemq/command/MessageDispatch;)V gives
    // org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;)V,
    // which the first prefix test below matches.
    String fqname = class_name + "." + name + desc;
    // Only methods configured as jmsCall go on.
    if (!NDClassTypeConfig.isMethodEntry(fqname).jmsCall)
      return methodVisitor;

    int broker = 0;
    if (fqname.startsWith("org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;"))
      broker = ACTIVEMQ;
    else if (fqname.startsWith("com.rabbitmq.client.impl.ConsumerDispatcher.handleDelivery(Lcom/rabbitmq/client/Consumer;Ljava/lang/String;Lcom/rabbitmq/client/Envelope;Lcom/rabbitmq/client/AMQP$BasicProperties;[B)V"))
      broker = RABBITMQ;
    else if (desc.startsWith("(Ljavax/jms/Message;"))
      broker = fqname.startsWith("com.ibm.mq.jms.") ? IBMMQ : GENERIC;

    if (broker != 0)
    {
      // The trace line is written only when BCI tracing is on.
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JMSAdapter | instrumenting JMS consumer entry " + fqname);
      methodVisitor = new MethodProcessor(broker, fqname, access, name, desc, methodVisitor);
    }
    return methodVisitor;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    /**
     * bodyStart to bodyEnd spans the original body, and handler catches what leaves it.
     */
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();
    private final int broker;
    private final String fq_method_name;
    /**
     * Slot for the caught Throwable, allocated in onMethodEnter and used by the handler in
     * visitMaxs.
     */
    private int throwableObj;

    public MethodProcessor(int broker, String fqmname, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      this.broker = broker;
      fq_method_name = fqmname;
    }

    @Override
    protected void onMethodEnter()
    {
      throwableObj = newLocal(Type.getType(Throwable.class));
      // Scratch slot typed Object so it can hold either the ActiveMQ Message or the RabbitMQ
      // headers Map; loads from it are cast back before use.
      int message = newLocal(Type.getType(Object.class));
      super.addTryBlockOnMethodEntry(mv);
      // Target of every null-check jump; each jump leaves an empty stack, as the init call does on
      // the fall-through path.
      Label noMessage = new Label();

      if (broker == ACTIVEMQ)
      {
        // NDSys.initOnServiceEntryMethodForActiveMQ(NDSys.generateBTNameForActiveMQ(msg.getDestination().getPhysicalName()), msg.getProperty(headerName))
        mv.visitVarInsn(ALOAD, 1);
        // Slot 1 is the MessageDispatch argument; a null dispatch or a null message skips the init
        // call.
        mv.visitJumpInsn(IFNULL, noMessage);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/MessageDispatch", "getMessage", "()Lorg/apache/activemq/command/Message;", false);
        mv.visitVarInsn(ASTORE, message);
        mv.visitVarInsn(ALOAD, message);
        mv.visitJumpInsn(IFNULL, noMessage);
        mv.visitVarInsn(ALOAD, message);
        mv.visitTypeInsn(CHECKCAST, "org/apache/activemq/command/Message");
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/Message", "getDestination", "()Lorg/apache/activemq/command/ActiveMQDestination;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/ActiveMQDestination", "getPhysicalName", "()Ljava/lang/String;", false);
        // The BT name is pushed before the header value to match the (String, Object) order of the
        // init call.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "generateBTNameForActiveMQ", "(Ljava/lang/String;)Ljava/lang/String;", false);
        mv.visitVarInsn(ALOAD, message);
        mv.visitTypeInsn(CHECKCAST, "org/apache/activemq/command/Message");
        mv.visitLdcInsn(headerName);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/Message", "getProperty", "(Ljava/lang/String;)Ljava/lang/Object;", false);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceEntryMethodForActiveMQ", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
      }
      else if (broker == RABBITMQ)
      {
        // headers = props.getHeaders(); NDSys.initOnServiceEntryMethodForActiveMQ(
        //   NDSys.generateBTNameForRabbitMQ(connection.getAddress().getHostName(), connection.getPort()), headers == null ? null : headers.get(headerName))
        Label noHeaders = new Label();
        Label haveHeader = new Label();
        // The BT name, built from the dispatcher connection's host name and port, stays on the
        // stack while the header is looked up.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "com/rabbitmq/client/impl/ConsumerDispatcher", "connection", "Lcom/rabbitmq/client/impl/AMQConnection;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getAddress", "()Ljava/net/InetAddress;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/InetAddress", "getHostName", "()Ljava/lang/String;", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "com/rabbitmq/client/impl/ConsumerDispatcher", "connection", "Lcom/rabbitmq/client/impl/AMQConnection;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getPort", "()I", false);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "generateBTNameForRabbitMQ", "(Ljava/lang/String;I)Ljava/lang/String;", false);
        // The slot is set to null first so it holds a reference on every path below.
        mv.visitInsn(ACONST_NULL);
        mv.visitVarInsn(ASTORE, message);
        // Slot 4 is the BasicProperties argument: handleDelivery's slots are this 0, Consumer 1,
        // String 2, Envelope 3, properties 4, body 5.
        mv.visitVarInsn(ALOAD, 4);
        mv.visitJumpInsn(IFNULL, noHeaders);
        mv.visitVarInsn(ALOAD, 4);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/AMQP$BasicProperties", "getHeaders", "()Ljava/util/Map;", false);
        mv.visitVarInsn(ASTORE, message);
        mv.visitVarInsn(ALOAD, message);
        mv.visitJumpInsn(IFNULL, noHeaders);
        mv.visitVarInsn(ALOAD, message);
        mv.visitTypeInsn(CHECKCAST, "java/util/Map");
        mv.visitLdcInsn(headerName);
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true);
        // Both paths meet at haveHeader with the BT name and one Object (the header or null) on
        // the stack, so RabbitMQ always reaches the init call.
        mv.visitJumpInsn(GOTO, haveHeader);
        mv.visitLabel(noHeaders);
        mv.visitInsn(ACONST_NULL);
        mv.visitLabel(haveHeader);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceEntryMethodForActiveMQ", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
      }
      else
      {
        // NDSys.initOnServiceEntryMethodFor<IBMMQ|GenericJMS>(msg.getStringProperty(headerName), msg.getJMSDestination())
        mv.visitVarInsn(ALOAD, 1);
        mv.visitJumpInsn(IFNULL, noMessage);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitLdcInsn(headerName);
        // Header first, destination second, matching the hooks' (String, Object) parameters.
        mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getStringProperty", "(Ljava/lang/String;)Ljava/lang/String;", true);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;", true);
        // Both hooks share one descriptor; only the method name depends on the broker.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", broker == IBMMQ ? "initOnServiceEntryMethodForIBMMQ" : "initOnServiceEntryMethodForGenericJMS", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
      }
      // Placed before addCatchBlockOnMethodEntry so a skipped init still goes through the same
      // closing entry code.
      mv.visitLabel(noMessage);
      super.addCatchBlockOnMethodEntry(mv);
      // bodyStart comes after the entry code, so exceptions from the injected calls are not caught
      // by the handler added in visitMaxs.
      mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // An ATHROW may be caught by the method's own handlers, so thrown exits are left to the
      // handler added in visitMaxs.
      if (opcode == ATHROW)
        return;
      // The inbound backend is closed before the transaction id is reset.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit", "()V", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V", false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // A throwable leaving the consumer method ends the transaction as unhandled and is thrown on.
      mv.visitLabel(bodyEnd);
      // This entry is added after all original entries, and the JVM searches the exception table
      // in order, so the method's own handlers over the same code are tried first.
      mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, throwableObj);
      // The method id is computed at instrumentation time and pushed as a constant.
      mv.visitLdcInsn(NDHelper.getMethodId(fq_method_name));
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V", false);
      mv.visitVarInsn(ALOAD, throwableObj);
      // Rethrowing the same object leaves the exception that callers see unchanged.
      mv.visitInsn(ATHROW);
      super.visitMaxs(maxStack + 6, maxLocals);
    }
  }
}
