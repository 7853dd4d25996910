/*
 * Transforms ActiveMQ's consumer and producer through FrameworkClassLoader.transform, after
 * registering them in the static NDClassTypeConfig maps and enabling the JMS interface flag. It
 * then parses the resulting bytes with ASM to check that named methods call the JMS hooks. Nothing
 * resets these static settings, so they stay set for later tests in the same JVM.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;

public class JMSAdapterTest
{
  /**
   * Returns true when some method whose name plus descriptor starts with the prefix contains an
   * invocation of a method named hook. Only the invoked name is compared, not its owner or
   * descriptor.
   */
  static boolean calls(byte[] b, String method, String hook)
  {
    ClassNode cn = new ClassNode();
    new ClassReader(b).accept(cn, 0);
    // A prefix such as "dispatch(" matches every overload of dispatch.
    return cn.methods.stream().filter(m -> (m.name + m.desc).startsWith(method)).anyMatch(m ->
        java.util.Arrays.stream(m.instructions.toArray()).anyMatch(i -> i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(hook)));
  }

  /** ActiveMQ's consumer and producer: the JMSCall entry, and the interface-based consumer and producer adapters. */
  @Test
  public void activeMqClassesGetJmsHooks() throws Exception
  {
    String consumer = "org.apache.activemq.ActiveMQMessageConsumer";
    NDClassTypeConfig.ClassEntryMap.put(consumer, "JMSCall");
    NDClassTypeConfig.MethodEntryMap.put(consumer + ".dispatch(Lorg/apache/activemq/command/MessageDispatch;)V", "JMSCall");
    NDSysEx.isJmsInterfaceCapturingEnabled = true;
    NDClassTypeConfig.GenericJmsEntryMap.put("org.apache.activemq.ActiveMQMessage", "GenericJMS");
    byte[] c = FrameworkClassLoader.transform(consumer);
    assertTrue(calls(c, "dispatch(", "initOnServiceEntryMethodForActiveMQ"));
    assertTrue(calls(c, "setMessageListener(", "retranformMessageListener"));
    byte[] p = FrameworkClassLoader.transform("org.apache.activemq.ActiveMQMessageProducer");
    // The prefix ends before the return type, so it matches the six-argument send whatever it
    // returns.
    assertTrue(calls(p, "send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;", "handleGenericJmsCalls"));
  }
}
