/*
 * Registers three Spanner client classes as spannerDB and transforms each through
 * FrameworkClassLoader. ASM then checks that getDatabaseClient, write, executeQuery and read call
 * the backend-name, query-building and callout hooks.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;

public class SpannerAdapterTest
{
  /**
   * Returns true when a method whose name plus descriptor starts with the prefix contains an
   * invocation of a method named hook; the owner is not checked.
   */
  static boolean calls(byte[] b, String method, String hook)
  {
    ClassNode cn = new ClassNode();
    new ClassReader(b).accept(cn, 0);
    return cn.methods.stream().filter(m -> (m.name + m.desc).startsWith(method)).anyMatch(m ->
        java.util.Arrays.stream(m.instructions.toArray()).anyMatch(i -> i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(hook)));
  }

  /** The client classes, routed as spannerDB, verify and feed the SPANNER backend and query hooks. */
  @Test
  public void clientCallsAreWrappedAsSpannerCallouts() throws Exception
  {
    NDClassTypeConfig.SpannerClassEntryMap.put("com.google.cloud.spanner.SpannerImpl", "spannerDB");
    NDClassTypeConfig.SpannerClassEntryMap.put("com.google.cloud.spanner.DatabaseClientImpl", "spannerDB");
    // AbstractReadContext is registered too, because both the executeQuery and read checks run on
    // its bytes.
    NDClassTypeConfig.SpannerClassEntryMap.put("com.google.cloud.spanner.AbstractReadContext", "spannerDB");
    assertTrue(calls(FrameworkClassLoader.transform("com.google.cloud.spanner.SpannerImpl"), "getDatabaseClient(", "fetchSpannerBackendName"));
    assertTrue(calls(FrameworkClassLoader.transform("com.google.cloud.spanner.DatabaseClientImpl"), "write(Ljava/lang/Iterable;", "createWriteQuery"));
    // The bytes are transformed once and reused for both checks.
    byte[] rc = FrameworkClassLoader.transform("com.google.cloud.spanner.AbstractReadContext");
    assertTrue(calls(rc, "executeQuery(Lcom/google/cloud/spanner/Statement;", "dumpSpannerDBCallOutRecordForEntry"));
    assertTrue(calls(rc, "read(Ljava/lang/String;", "createReadQuery"));
  }
}
