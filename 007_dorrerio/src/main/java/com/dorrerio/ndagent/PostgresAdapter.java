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
 * Class visitor for the PostgreSQL JDBC driver classes listed as postgresDB entries
 * (org.postgresql.jdbc.PgStatement, PgPreparedStatement). Every statement execution of the driver
 * passes through executeWithFlags: the plain statement path through
 * executeWithFlags(CachedQuery, int), the prepared path through PgPreparedStatement.executeWithFlags(int).
 * Both are wrapped as a DB callout: NDSQLProcessor.handleQueryAtEntry with the native SQL and the
 * connection at entry, dumpPreparedDBCallOutRecordForExit at return, and the DB exception callouts
 * when the execution throws.
 */
public class PostgresAdapter extends ClassVisitor implements Opcodes
{
  private String class_name;

  private static final String STATEMENT_CLASS = "org/postgresql/jdbc/PgStatement";
  private static final String PREPARED_STATEMENT_CLASS = "org.postgresql.jdbc.PgPreparedStatement";
  private static final String CACHED_QUERY_EXECUTE_DESC = "(Lorg/postgresql/core/CachedQuery;I)Z";

  public PostgresAdapter(int api, ClassVisitor cv)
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
    if (!name.equals("executeWithFlags") || (access & (ACC_ABSTRACT | ACC_STATIC)) != 0)
      return methodVisitor;

    boolean cachedQueryArg = desc.equals(CACHED_QUERY_EXECUTE_DESC);
    boolean preparedQuery = desc.equals("(I)Z") && class_name.equals(PREPARED_STATEMENT_CLASS);
    if (cachedQueryArg || preparedQuery)
    {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PostgresAdapter | instrumenting " + class_name + "." + name + desc);
      methodVisitor = new MethodProcessor(cachedQueryArg, access, name, desc, methodVisitor);
    }
    return methodVisitor;
  }

  private class MethodProcessor extends TryCatchAdviceAdapter
  {
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();
    private final boolean cachedQueryArg;
    private int throwableObj;

    public MethodProcessor(boolean cachedQueryArg, int access, String name, String desc, MethodVisitor mv)
    {
      super(ASM7, mv, access, name, desc);
      this.cachedQueryArg = cachedQueryArg;
    }

    @Override
    protected void onMethodEnter()
    {
      throwableObj = newLocal(Type.getType(Throwable.class));
      int startTime = newLocal(Type.LONG_TYPE);
      int startTimeInNano = newLocal(Type.LONG_TYPE);

      // getStartTime raises the backend call depth, which the exit and exception callouts lower
      // again, so it stays outside the guarded region.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J", false);
      mv.visitVarInsn(LSTORE, startTime);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J", false);
      mv.visitVarInsn(LSTORE, startTimeInNano);

      super.addTryBlockOnMethodEntry(mv);
      mv.visitVarInsn(LLOAD, startTime);
      mv.visitVarInsn(LLOAD, startTimeInNano);
      // CachedQuery.query.getNativeSql(): the SQL as sent, with $n placeholders and no values.
      if (cachedQueryArg)
        mv.visitVarInsn(ALOAD, 1);
      else
      {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "org/postgresql/jdbc/PgPreparedStatement", "preparedQuery", "Lorg/postgresql/core/CachedQuery;");
      }
      mv.visitFieldInsn(GETFIELD, "org/postgresql/core/CachedQuery", "query", "Lorg/postgresql/core/Query;");
      mv.visitMethodInsn(INVOKEINTERFACE, "org/postgresql/core/Query", "getNativeSql", "()Ljava/lang/String;", true);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, STATEMENT_CLASS, "connection", "Lorg/postgresql/jdbc/PgConnection;");
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleQueryAtEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V", false);
      super.addCatchBlockOnMethodEntry(mv);

      mv.visitLabel(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      if (opcode != ATHROW)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V", false);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // Same exception callouts as DBAdapter; the throwable is then thrown on unchanged.
      mv.visitLabel(bodyEnd);
      mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V", false);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V", false);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
      super.visitMaxs(maxStack + 6, maxLocals);
    }
  }
}
