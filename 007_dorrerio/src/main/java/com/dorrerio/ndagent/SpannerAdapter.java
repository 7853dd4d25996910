/*
 * Instruments Cloud Spanner client methods as database callouts. visitMethod picks a call kind
 * from the method name and the type of its first argument, and MethodProcessor injects code for
 * that kind. A DatabaseId lookup gets only a backend-name call at entry. A query, read or write
 * gets a timed entry record built from its first argument, an exit record before each normal
 * return, and a Throwable handler around the body that reports the exception and rethrows it. Each
 * injected entry call sits in a guarded region, so a failure in it leaves the original method
 * running.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class visitor for the Cloud Spanner client classes listed as spannerDB entries (SpannerImpl,
 * DatabaseClientImpl, AbstractReadContext, the transaction context, ...).
 * getDatabaseClient(DatabaseId) records project, instance and database for the SPANNER backend
 * name (NDSysEx.fetchSpannerBackendName). Statement calls (executeQuery, executeUpdate, ...), reads
 * (read, readRow, readUsingIndex, ...) and mutation writes (write, writeAtLeastOnce, buffer) are
 * DB callouts: the query text comes from NDSysEx.fetchSpannerQuery, createReadQuery or
 * createWriteQuery, the entry goes to NDSQLProcessor.dumpSpannerDBCallOutRecordForEntry and the exit
 * to dumpPreparedDBCallOutRecordForExit.
 */
public class SpannerAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted name of the class being visited, set in visit and used only in the trace message.
   */
  private String class_name;

  /**
   * Call kinds returned by getCallKind; 0 means the method is passed through unchanged.
   */
  private static final int QUERY_STATEMENT = 1;
  private static final int QUERY_READ = 2;
  private static final int QUERY_WRITE = 3;
  private static final int DATABASE_ID = 4;

  public SpannerAdapter(int api, ClassVisitor cv)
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
    // Abstract methods have no code, and the injected code reads the first argument from slot 1,
    // which holds it only in an instance method; bridge and synthetic methods are passed through
    // unchanged.
    if ((access & (ACC_ABSTRACT | ACC_STATIC | ACC_BRIDGE | ACC_SYNTHETIC)) != 0)
      return methodVisitor;

    // Matching uses only the name and the descriptor prefix, so every overload whose first
    // parameter has the listed type is instrumented; for example
    // read(Ljava/lang/String;Lcom/google/cloud/spanner/KeySet;...) gives QUERY_READ.
    int kind = getCallKind(name, desc);
    if (kind != 0)
    {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SpannerAdapter | instrumenting " + class_name + "." + name + desc);
      methodVisitor = new MethodProcessor(kind, access, name, desc, methodVisitor);
    }
    return methodVisitor;
  }

  /**
   * Which callout a method makes, from its name and first argument; 0 for none.
   */
  private static int getCallKind(String name, String desc)
  {
    if (name.equals("getDatabaseClient") && desc.startsWith("(Lcom/google/cloud/spanner/DatabaseId;)"))
      return DATABASE_ID;
    if ((name.equals("executeQuery") || name.equals("analyzeQuery") || name.equals("executeUpdate")
        || name.equals("analyzeUpdate") || name.equals("executePartitionedUpdate"))
        && desc.startsWith("(Lcom/google/cloud/spanner/Statement;"))
      return QUERY_STATEMENT;
    if ((name.equals("read") || name.equals("readRow") || name.equals("readUsingIndex") || name.equals("readRowUsingIndex"))
        && desc.startsWith("(Ljava/lang/String;"))
      return QUERY_READ;
    if ((name.equals("write") || name.equals("writeAtLeastOnce") || name.equals("buffer"))
        && desc.startsWith("(Ljava/lang/Iterable;"))
      return QUERY_WRITE;
    return 0;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    /**
     * The range bodyStart..bodyEnd is what handler covers; bodyStart is placed after the entry
     * code, so the handler only sees throwables from the original body and the exit callouts.
     */
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();
    private final int kind;
    /**
     * Slot of the caught Throwable; it is allocated before the entry try region, so that region's
     * handler also resets it to null.
     */
    private int throwableObj;

    public MethodProcessor(int kind, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      this.kind = kind;
    }

    @Override
    protected void onMethodEnter()
    {
      if (kind == DATABASE_ID)
      {
        // Slot 1 is the DatabaseId argument; a failure in fetchSpannerBackendName is dropped by
        // the entry handler.
        super.addTryBlockOnMethodEntry(mv);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "fetchSpannerBackendName", "(Ljava/lang/Object;)V", false);
        super.addCatchBlockOnMethodEntry(mv);
        return;
      }

      // If the entry code throws, the entry handler sets both times to 0 and throwableObj to null
      // before the body runs.
      throwableObj = newLocal(Type.getType(Throwable.class));
      int startTime = newLocal(Type.LONG_TYPE);
      int startTimeInNano = newLocal(Type.LONG_TYPE);

      // The backend call depth raised here is lowered by the exit or exception callouts.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J", false);
      mv.visitVarInsn(LSTORE, startTime);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
      mv.visitVarInsn(LSTORE, startTimeInNano);

      // Stack for the entry record: two longs (start time, then the nanoTime value) followed by
      // the query text computed from argument 1, matching the (JJLjava/lang/String;)V descriptor.
      super.addTryBlockOnMethodEntry(mv);
      mv.visitVarInsn(LLOAD, startTime);
      mv.visitVarInsn(LLOAD, startTimeInNano);
      mv.visitVarInsn(ALOAD, 1);
      if (kind == QUERY_STATEMENT)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "fetchSpannerQuery", "(Ljava/lang/Object;)Ljava/lang/String;", false);
      else if (kind == QUERY_READ)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "createReadQuery", "(Ljava/lang/String;)Ljava/lang/String;", false);
      else
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "createWriteQuery", "(Ljava/lang/Object;)Ljava/lang/String;", false);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpSpannerDBCallOutRecordForEntry", "(JJLjava/lang/String;)V", false);
      super.addCatchBlockOnMethodEntry(mv);

      mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // A throw is left to the handler added in visitMaxs, so the exit record is written only on
      // normal returns.
      if (kind != DATABASE_ID && opcode != ATHROW)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V", false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      if (kind != DATABASE_ID)
      {
        // The handler code is appended after the original body and is reachable only through the
        // exception table; its ATHROW is written to mv, not through this adapter, so AdviceAdapter
        // does not call onMethodExit for it.
        mv.visitLabel(bodyEnd);
        mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
        mv.visitLabel(handler);
        // The throwable is stored, the backend call state is closed, the exception is reported,
        // and then the same object is rethrown, so callers see the original exception.
        mv.visitVarInsn(ASTORE, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V", false);
        mv.visitVarInsn(ALOAD, throwableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V", false);
        mv.visitVarInsn(ALOAD, throwableObj);
        mv.visitInsn(ATHROW);
      }
      // Six extra stack slots cover the injected entry code, whose deepest point is two longs
      // (four slots) plus the first argument.
      super.visitMaxs(maxStack + 6, maxLocals);
    }
  }
}
