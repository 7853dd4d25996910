/*
 * Registers PgPreparedStatement and PgStatement as postgresDB, transforms both through
 * FrameworkClassLoader, and checks with ASM that their executeWithFlags methods call the query
 * entry hook. For PgStatement it also checks the prepared DB callout exit hook.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;

public class PostgresAdapterTest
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

  /** The driver's statement classes, routed as postgresDB, verify and call the DB callout hooks on executeWithFlags. */
  @Test
  public void driverExecutionIsWrappedAsDbCallout() throws Exception
  {
    NDClassTypeConfig.PostgresClassEntryMap.put("org.postgresql.jdbc.PgPreparedStatement", "postgresDB");
    NDClassTypeConfig.PostgresClassEntryMap.put("org.postgresql.jdbc.PgStatement", "postgresDB");
    byte[] ps = FrameworkClassLoader.transform("org.postgresql.jdbc.PgPreparedStatement");
    byte[] st = FrameworkClassLoader.transform("org.postgresql.jdbc.PgStatement");
    // The two statement classes are checked on different executeWithFlags signatures: an int-only
    // one on the prepared statement and a CachedQuery one on the plain statement.
    assertTrue(calls(ps, "executeWithFlags(I)Z", "handleQueryAtEntry"));
    assertTrue(calls(st, "executeWithFlags(Lorg/postgresql/core/CachedQuery;I)Z", "handleQueryAtEntry"));
    assertTrue(calls(st, "executeWithFlags(Lorg/postgresql/core/CachedQuery;I)Z", "dumpPreparedDBCallOutRecordForExit"));
  }
}
