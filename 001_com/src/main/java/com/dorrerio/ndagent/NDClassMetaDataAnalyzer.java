package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;

import java.util.Map;

/**
 * Answers questions about a class from its bytes or class node, without loading other classes.
 */
public class NDClassMetaDataAnalyzer
{
  private static final String[] EXECUTOR_INTERFACES = {
    "java/util/concurrent/Executor", "java/util/concurrent/ExecutorService", "java/util/concurrent/ScheduledExecutorService"};

  /**
   * True for a concrete class that declares one of the executor interfaces, or whose super class
   * is already registered as an executor class.
   */
  public static boolean isClassImplementsExecutorIntefaces(byte[] bytes, String clname, Class clazz)
  {
    ClassReader reader = new ClassReader(bytes);
    if ((reader.getAccess() & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) != 0)
      return false;
    for (String intf : reader.getInterfaces())
    {
      for (String executor : EXECUTOR_INTERFACES)
      {
        if (executor.equals(intf))
          return true;
      }
    }
    String superName = reader.getSuperName();
    return superName != null && NDClassTypeConfig.ExecutorClassEntryMap.containsKey(superName.replace('/', '.'));
  }

  /**
   * True when the class extends superName directly or extends a class already kept in nodes
   * (keyed by internal name).
   */
  public static boolean isMatching(ClassNode cNode, Map<String, ClassNode> nodes, String superName)
  {
    if (cNode == null || cNode.superName == null)
      return false;
    return superName.equals(cNode.superName) || nodes.containsKey(cNode.superName);
  }
}
