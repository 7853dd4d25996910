/*
 * Rewrites database driver classes with ASM, injecting static calls into NDSQLProcessor and NDSys
 * that receive query text, connections, timestamps and thrown exceptions. visit() records the
 * class name, flags DB2 prepared classes and may add a public ndPreparedQuery String field.
 * visitMethod() matches the method name plus descriptor, and its fully qualified form, against
 * fixed prefixes and wraps the downstream MethodVisitor in one inner processor. Most processors
 * emit entry code in visitCode and exit code before returns or throws in visitInsn; three also
 * append a Throwable handler in visitMaxs. The processors read outer fields set by visit() and
 * visitMethod(), so those calls must come before each method's code.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class-level adapter that forwards class events to cv and chooses, for each method, which inner
 * processor rewrites its bytecode. It implements Opcodes so the opcode constants can be used
 * unqualified, both here and in the inner classes.
 */
public class DBAdapter extends ClassVisitor implements Opcodes {

    /**
     * Dotted binary name; for example org/postgresql/jdbc2/AbstractJdbc2Statement becomes
     * org.postgresql.jdbc2.AbstractJdbc2Statement. Every prefix test against driver class names
     * uses this form.
     */
    private String class_name;
    /**
     * Internal slash-separated name as passed to visit(). It is the owner in emitted GETFIELD and
     * INVOKEVIRTUAL instructions that target the class being rewritten, including reads of the
     * added ndPreparedQuery field.
     */
    private String className;
    /**
     * Static, so every DBAdapter instance shares it. visitMethod overwrites it with name plus
     * descriptor, e.g. executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;, and
     * DBMethodProcessorForQueryParameter later reads it to pick its callout.
     */
    private static String mname = "";

    /**
     * Local slot of the start time returned by NDSQLProcessor.getStartTime(). An inner processor
     * sets it in visitCode and reads it in code emitted for the same method, so it only has
     * meaning while that method is being visited.
     */
    private int startTime;
    /**
     * Local slot for the System.nanoTime() reading taken on entry. Like startTime, it is
     * overwritten for each instrumented method.
     */
    private int startTimeInNano;
    /**
     * Static flag recomputed on every visit() call from NDClassTypeConfig.isDB2PreparedClass.
     * visitMethod uses it to route methods, visit() uses it to force the ndPreparedQuery field,
     * and the execute processor uses it to pick the DB2 entry callout.
     */
    private static boolean isDB2Class = false;

    /**
     * Codes for the kind of default value the appended handler returns. setReturnTypeMethod maps
     * the descriptor's return character onto them, and uses 5 for void and any other character.
     */
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    /**
     * Only the API level and the downstream visitor are stored. Class events not overridden here
     * pass to cv unchanged.
     */
    public DBAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    /**
     * Runs once per class before any visitMethod call, so the name fields and isDB2Class are ready
     * when the method processors are built.
     */
    @Override
    public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        // Forwarded first because ASM expects visit before visitField. The ndPreparedQuery field
        // below could not be emitted any earlier.
        cv.visit(version, access, name, signature, superName, interfaces);
        this.class_name = name.replace('/', '.');
        this.className = name;
        
       // The flag is static, so both branches assign it. Otherwise a value from the previous class
       // would carry over.
       if(NDClassTypeConfig.isDB2PreparedClass(class_name))
       {
           isDB2Class = true;
       }
       else 
       {    
           isDB2Class = false;
       }

        // add the ndPreparedQuery field that the execute callouts read the query text from
        if (NDClassTypeConfig.isDBPreparedClass(class_name)
                && !class_name.startsWith("com.mysql.cj.jdbc.StatementImpl")
                && !class_name.startsWith("com.mysql.jdbc.StatementImpl")
                && !class_name.startsWith("com.mysql.jdbc.PreparedStatement")
                && !class_name.startsWith("com.mysql.cj.jdbc.PreparedStatement")
                && !class_name.startsWith("org.apache.openjpa.kernel")
                && !class_name.startsWith("oracle.jdbc")
                && !class_name.startsWith("com.microsoft.sqlserver.jdbc")
                && !class_name.startsWith("com.ibm.ws.rsadapter.jdbc")
                && !class_name.startsWith("weblogic.jdbc.common.internal.RmiDataSource")
                && !class_name.startsWith("java.sql.DriverManager")
                && !class_name.startsWith("org.apache.commons.dbcp.BasicDataSource")
                && !class_name.startsWith("com.datastax.driver.core")
                && !class_name.startsWith("org.neo4j.jdbc.bolt.BoltPreparedStatement")
                || class_name.startsWith("org.postgresql.jdbc2.AbstractJdbc2Statement")
                || class_name.startsWith("weblogic.jdbc.wrapper.PreparedStatement")
                || isDB2Class) {
            // The condition groups as (isDBPreparedClass and none of the excluded prefixes), or a
            // PostgreSQL AbstractJdbc2Statement, or a WebLogic PreparedStatement, or a DB2
            // prepared class. Those last three get the field even where they would fail the first
            // group. The field is public, with no signature and no initial value.
            FieldVisitor fv = cv.visitField(ACC_PUBLIC, "ndPreparedQuery", "Ljava/lang/String;", null, null);
            // visitEnd closes the field declaration. The null check covers a downstream visitor
            // that declines the field.
            if(fv != null) fv.visitEnd();
        }
    }

    /**
     * Branches are tested in order and the first match wins, so a method that fits several lists
     * goes to the earliest one. A method that matches no branch gets the downstream visitor back
     * unwrapped.
     */
    @Override
    public MethodVisitor visitMethod(
            int access, String name, String desc, String signature, String[] exceptions) {

        // The downstream visitor is obtained before any wrapping, so the inner processor writes
        // into it.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        // Name plus descriptor, e.g.
        // prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;. This lets prefix
        // checks such as execute(Ljava/lang/String tell overloads apart.
        this.mname = name + desc;
        String fqname = "";
        // Dotted class name, a dot, then mname. For example,
        // java.sql.DriverManager.getConnection(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;
        // is the form the connection branch matches.
        fqname = class_name + "." + mname;


         // Statement-creating methods: prepareStatement or prepareCall on any class, Spring's
         // NamedParameterJdbcTemplate.query, and the Cassandra prepareAsync(String) variants.
         if (mname.startsWith("prepareStatement") || mname.startsWith("prepareCall")
                 || fqname.startsWith("org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate.query(")
                 || fqname.startsWith("com.datastax.driver.core.SessionManager.prepareAsync(Ljava/lang/String;")
                 ||fqname.startsWith("com.datastax.driver.core.AbstractSession.prepareAsync(Ljava/lang/String;")
                 || fqname.startsWith("com.datastax.oss.driver.api.core.CqlSession.prepareAsync(Ljava/lang/String;")) {
                        
                    // Wrapping also needs SQL query caching enabled (getSQLQueryCaching() above 0)
                    // and a class that NDClassTypeConfig counts as a DB class, outside the listed
                    // driver prefixes. If this fails, the method matched above is returned
                    // uninstrumented; it is not tried against the later branches.
                    if (NDSys.getSQLQueryCaching() > 0 && NDClassTypeConfig.isDBClass(class_name) 
                        && !class_name.startsWith("com.mysql.jdbc.PreparedStatement")
                        && !class_name.startsWith("com.mysql.cj.jdbc.PreparedStatement")
                        && !class_name.startsWith("org.apache.openjpa.kernel")
                        && !class_name.startsWith("oracle.jdbc")
                        && !class_name.startsWith("com.microsoft.sqlserver.jdbc")
                        && !class_name.startsWith("com.ibm.ws.rsadapter.jdbc")
                        && !class_name.startsWith("weblogic.jdbc.common.internal.RmiDataSource")
                        && !class_name.startsWith("java.sql.DriverManager")
                        && !class_name.startsWith("org.apache.commons.dbcp.BasicDataSource")) {
                    // Captures the statement returned from prepare calls, together with the SQL
                    // argument.
                    methodVisitor = new DBMethodProcessorForPreparedQueries(fqname, name, access, desc, methodVisitor);
                }
            
        }
        else
       if (mname.startsWith("execute(Ljava/lang/String")                                  //Non-Prepared Query of DB Normally Executions
		 || fqname.startsWith("org.apache.openjpa.kernel.DelegatingQuery.execute") 
                 || mname.startsWith("executeQuery(Ljava/lang/String") 
                 || mname.startsWith("executeQuery(Lorg/neo4j/jdbc/http/driver/Neo4jStatement;") 
                 || mname.startsWith("executeUpdate(Ljava/lang/String") 
                 || mname.startsWith("executeQueryInternal(Ljava/lang/String")
                 || fqname.startsWith("com.datastax.driver.core.SessionManager.executeAsync(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;")
                 || fqname.startsWith("com.datastax.driver.core.AbstractSession.execute(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;")
                 || fqname.startsWith("com.datastax.driver.core.RequestHandler$SpeculativeExecution.query(Lcom/datastax/driver/core/Host;)Z")
                 || fqname.startsWith("com.datastax.driver.core.RequestHandler.query(Lcom/datastax/driver/core/Host;)")
                 || fqname.startsWith("com.datastax.driver.core.AbstractSession.executeAsync(Ljava/lang/String;")
                 || fqname.startsWith("com.datastax.oss.driver.api.core.CqlSession.execute(Lcom/datastax/oss/driver/api/core/cql/Statement;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;")
                 || fqname.startsWith("com.datastax.oss.driver.api.core.CqlSession.executeAsync(Lcom/datastax/oss/driver/api/core/cql/Statement;)Ljava/util/concurrent/CompletionStage;")
                 || fqname.startsWith("com.datastax.oss.driver.api.core.CqlSession.executeAsync(Ljava/lang/String;")) {

	    // Covers methods that take the query text as an argument, plus Cassandra and OpenJPA entry
	    // points matched by full name. The processor picks its callouts from fq_method_name and
	    // class_name.
	    methodVisitor = new DBMethodProcessorForNonPreparedQueries(fqname, name, access, desc, methodVisitor);
        }
        //this is for prepared query of bothe normally and generic queries.
        else if (mname.startsWith("execute()") && !fqname.startsWith("org.apache.openjpa.kernel.DelegatingQuery")  
                || mname.startsWith("executeQuery()")           
                || mname.startsWith("executeUpdate()")
                || mname.startsWith("executeQueryInternal(Ljava/lang/String")
                || mname.startsWith("executeBatch()")) {

            // With NDSys.enableExecuteBatch off, executeBatch() returns the untouched visitor at
            // once, skipping the later branches.
            if(!NDSys.enableExecuteBatch && mname.startsWith("executeBatch()"))
                 return methodVisitor;

            // No-argument execute calls are wrapped only on the prepared-statement classes
            // recognised here. They are never wrapped on the RmiDataSource, DriverManager or
            // BasicDataSource names, which the connection branch handles.
            if ((NDClassTypeConfig.isDBPreparedClass(class_name)       //Jdbc Prepared Call    
                    || NDClassTypeConfig.isMicrosoftPreparedClass(class_name) 
                    || isDB2Class   //DB2 driver
                    || class_name.startsWith("org.postgresql.jdbc2.AbstractJdbc2Statement") //postgressql driver
                    || class_name.startsWith("oracle.jdbc.driver.OraclePreparedStatementWrapper") //oracle driver
                    || class_name.startsWith("oracle.jdbc.driver.OraclePreparedStatement") //oracle driver
                    || class_name.startsWith("weblogic.jdbc.wrapper.PreparedStatement")  //oracle pool driver
                    || class_name.startsWith("com.ibm.ws.rsadapter.jdbc.WSJdbcPreparedStatement") //DB2/sql server pool driver
                    || class_name.startsWith("org.apache.commons.dbcp.DelegatingPreparedStatement")
                    || NDClassTypeConfig.isMysqlPreparedClass(class_name)
                    || NDClassTypeConfig.isNeo4jPreparedClass(class_name))
                    && !fqname.startsWith("weblogic.jdbc.common.internal.RmiDataSource")
                    && !fqname.startsWith("java.sql.DriverManager")
                    && !fqname.startsWith("org.apache.commons.dbcp.BasicDataSource")) {

                // Entry code reads the SQL from the statement object itself, because these methods
                // take no query argument.
                methodVisitor = new DBMethodProcessorForPreparedExecuteQueries(fqname, name, access, desc, methodVisitor);
            } 
        } else if (fqname.startsWith("weblogic.jdbc.common.internal.RmiDataSource.getConnection()Ljava/sql/Connection;")
                || fqname.startsWith("java.sql.DriverManager.getConnection(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;")
                || fqname.startsWith("org.apache.commons.dbcp.BasicDataSource.getConnection()Ljava/sql/Connection;")) {
            // Connection getters: WebLogic RmiDataSource, DriverManager's three-String
            // getConnection, and DBCP BasicDataSource. The object being returned is handed to
            // dumpConnectionDBCallOutRecord.
            methodVisitor = new DBMethodProcessorForConnectionQueries(fqname, name, access, desc, methodVisitor);
        } else if (fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.start(") || fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.end(") || fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.commit(") || fqname.startsWith("oracle.jdbc.xa.client.OracleXAResource.rollback(")) {
            // Oracle XA start, end, commit and rollback. Each gets a timed record tagged with a
            // static id read from NDSQLProcessor.
            methodVisitor = new DBMethodProcessorForXATransaction(fqname, name, access, desc, methodVisitor);
        } else if (isDB2Class && mname.contains("<init>(")) {
            // Constructors of DB2 prepared classes. This branch is reached only when no earlier
            // branch matched the <init> method.
            methodVisitor = new DBMethodProcessorForDB2(fqname, name, access, desc, methodVisitor);
        } 
        
      // Either the plain downstream visitor or the wrapper chosen above.
      return methodVisitor;
    }

    /**
     * Only forwards; the ndPreparedQuery field was already added in visit().
     */
    @Override
    public void visitEnd() {
        cv.visitEnd();

    }

    /**
     * Wraps a connection-returning method. It records two start times on entry and hands each
     * returned object, with both times, to dumpConnectionDBCallOutRecord. It also encloses the
     * whole body in a Throwable handler appended at visitMaxs.
     */
    private class DBMethodProcessorForConnectionQueries extends TryCatchLocalAdapter {

        /**
         * The four labels mark the protected range, the handler entry, and the point after the
         * handler where the default return goes. They are fields because visitCode, visitInsn and
         * visitMaxs run at different times but must share them.
         */
        private final Label dTryBlockStart = new Label();
        private final Label dTryBlockEnd = new Label();
        private final Label dhandler = new Label();
        private final Label dCatchBlockEnd = new Label();
        /**
         * Slot the handler stores the caught Throwable in. It is taken when the processor is
         * constructed, before visitCode runs.
         */
        private int throwableObj = newLocal(Type.LONG_TYPE);
        /**
         * Selects the default return emitted after the handler; the constructor sets it from the
         * descriptor.
         */
        private int methRetType = RTYPE_OBJECT;
        private String fq_method_name;

        public DBMethodProcessorForConnectionQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
            setReturnTypeMethod(desc);
            fq_method_name = fqmname;
        }

        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT;
            try {
                int rTypeStartIdx = desc.indexOf(')') + 1;

                char firstChar = desc.charAt(rTypeStartIdx);

                switch (firstChar) {
                    case 'Z':
                    case 'S':
                    case 'B':
                    case 'C':
                    case 'I':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;

                        break;

                    case 'J':
                        methRetType = RTYPE_LONG;
                        break;

                    case 'F':
                        methRetType = RTYPE_FLOAT;

                        break;

                    case 'D':
                        methRetType = RTYPE_DOUBLE;

                        break;

                    case '[':
                    case 'L':
                        methRetType = RTYPE_OBJECT;

                        break;

                    case 'V':
                    default:
                        // 5 matches no RTYPE constant, so addReturnStatementInFinally falls to its
                        // default case and emits a bare RETURN.
                        methRetType = 5;
                        break;

                }
            } catch (Exception e) {
                // If an exception occurs, methRetType keeps the RTYPE_OBJECT assigned at the top.
                // The trace is printed only when NDHelper.logLevel is above 5.
                if (NDHelper.logLevel > 5) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void visitCode() {

            super.visitCode();
            // The protected range starts after super.visitCode(), so the timing calls below sit
            // inside it.
            mv.visitLabel(dTryBlockStart);

            // The slot is allocated per method and filled from NDSQLProcessor.getStartTime().
            startTime = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
            mv.visitVarInsn(LSTORE, startTime);

            // A second reading, from System.nanoTime(), in its own long slot. Both values are
            // reloaded at every ARETURN.
            startTimeInNano = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
            mv.visitVarInsn(LSTORE, startTimeInNano);

            Label entryLabel = new Label();
            mv.visitLabel(entryLabel);
        }

        /**
         * Only ARETURN is hooked. Other return opcodes and ATHROW pass through unchanged.
         */
        public void visitInsn(int opcode) {

            if (opcode == ARETURN) {
                // duplicate the returned connection so the callout can consume it
                mv.visitInsn(DUP);
                // The stack is now returned object, object, start time, nano time, matching
                // (Ljava/lang/Object;JJ)V. The call consumes the copy and both longs, leaving the
                // original object for ARETURN.
                mv.visitVarInsn(LLOAD, startTime);
                mv.visitVarInsn(LLOAD, startTimeInNano);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpConnectionDBCallOutRecord", "(Ljava/lang/Object;JJ)V");
            }

            super.visitInsn(opcode);
        }

        /**
         * Appends, after the method's last instruction: dTryBlockEnd, a GOTO past the handler, the
         * handler at dhandler, the rethrow path at skipTraceLabel, and finally the default return
         * at dCatchBlockEnd.
         */
        private void addTryFinallyCodeCallout(MethodVisitor mv) {
            // end of try block
            mv.visitLabel(dTryBlockEnd);
            // skip the catch block after the try block
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            // catch block begin
            mv.visitLabel(dhandler);

            // Target of the IFEQ below, i.e. the rethrow path.
            Label skipTraceLabel = new Label();
            // save the caught throwable
            mv.visitVarInsn(ASTORE, throwableObj);
            // skip the exception callouts unless try-catch mode is enabled
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
            // IFEQ jumps when isEnableTrycatchMode returns false. With the mode off, the throwable
            // is rethrown.
            mv.visitJumpInsn(IFEQ, skipTraceLabel);

            // Start of the path taken when try-catch mode is on.
            Label traceLabel = new Label();
            mv.visitLabel(traceLabel);
            // Called with no arguments, before the Throwable is passed on.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");

            // pass the saved throwable to the exception callout
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
            // The hook rethrows the Throwable itself, except on AWS Lambda, where it returns and the
            // method ends with the default return.
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            // With the mode off, the saved Throwable is reloaded and thrown again unchanged, so
            // the exception still reaches the caller.
            mv.visitLabel(skipTraceLabel);
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitInsn(ATHROW);

            // end catch block
            mv.visitLabel(dCatchBlockEnd);

            // Reached only by the GOTOs to dCatchBlockEnd. It ends the appended code with a return
            // whose type matches the descriptor.
            addReturnStatementInFinally(mv);
        }

        /**
         * Emits a zero or null of the method's return kind, then the matching return. For a long
         * return this is LCONST_0 and LRETURN; for code 5 it is a bare RETURN.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) {
            switch (methRetType) {

                case RTYPE_OBJECT:
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
                    break;

                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    break;

                case RTYPE_LONG:
                    mv.visitInsn(Opcodes.LCONST_0);
                    mv.visitInsn(Opcodes.LRETURN);
                    break;

                case RTYPE_FLOAT:
                    mv.visitInsn(Opcodes.FCONST_0);
                    mv.visitInsn(Opcodes.FRETURN);
                    break;

                case RTYPE_DOUBLE:
                    mv.visitInsn(Opcodes.DCONST_0);
                    mv.visitInsn(Opcodes.DRETURN);
                    break;

                default:
                    mv.visitInsn(Opcodes.RETURN);
                    break;
            }

        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {

            // the try block starts at dTryBlockStart and catches every Throwable
            super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
            // The handler is emitted after the last original instruction, so dTryBlockStart to
            // dTryBlockEnd spans the whole body. A Throwable that reaches the handler is rethrown;
            // only on AWS Lambda does the method return the default from
            // addReturnStatementInFinally after the callouts.
            addTryFinallyCodeCallout(mv);
            // Adds 16 to the max stack and 4 to the max locals before passing them on. This leaves
            // room for the injected longs, the Throwable slot and the callout arguments.
            super.visitMaxs(maxStack + 16, maxLocals + 4);
        }

    }

    /**
     * Wraps DB2 prepared-class constructors. Before each return or throw, it passes this and local
     * slot 3 to NDSQLProcessor.dumpPreparedSQLQuery. It adds no entry code and no handler.
     */
    private class DBMethodProcessorForDB2 extends TryCatchLocalAdapter {

        private String fq_method_name;

        public DBMethodProcessorForDB2(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
            fq_method_name = fqmname;
        }

        /**
         * No entry instrumentation; only the parent adapter's visitCode runs.
         */
        @Override
        public void visitCode() {

            super.visitCode();

        }

        /**
         * IRETURN through RETURN are the six return opcodes. Together with ATHROW, this covers
         * every way the constructor can leave.
         */
        public void visitInsn(int opcode) {

            if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) {

                Label exitCallLabel = new Label();
                mv.visitLabel(exitCallLabel);

                // this and slot 3 fill the (Ljava/lang/Object;Ljava/lang/String;)V arguments. Slot
                // 3 is the constructor's third parameter when the first two each take one slot.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 3);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedSQLQuery", "(Ljava/lang/Object;Ljava/lang/String;)V");

            }

            // Emitted directly on mv after the callout, so the callout runs just before the
            // original return or throw.
            mv.visitInsn(opcode);

        }

        /**
         * Adds 4 stack entries and 1 local as headroom for the two references loaded above.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {

            super.visitMaxs(maxStack + 4, maxLocals + 1);
        }

    }

    /**
     * Wraps prepare methods. Non-Cassandra methods pass the statement they return, with the SQL
     * argument, to dumpPreparedSQLQuery. Cassandra prepareAsync(String) instead passes this and
     * the query to dumpPreparedSQLQueryForCassandra on entry.
     */
    private class DBMethodProcessorForPreparedQueries extends TryCatchLocalAdapter {

        private String fq_method_name;

        public DBMethodProcessorForPreparedQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
            fq_method_name = fqmname;
        }

        /**
         * Any entry code sits between the parent's addTryBlockOnMethodEntry and
         * addCatchBlockOnMethodEntry calls. For non-Cassandra methods nothing is emitted between
         * them.
         */
        @Override
        public void visitCode() {

            super.visitCode();
            super.addTryBlockOnMethodEntry(mv);
            // Matches the three prepareAsync(String) prefixes that visitMethod routes here. Slot 1
            // is their String argument.
            if (fq_method_name.startsWith("com.datastax.driver.core.SessionManager.prepareAsync(Ljava/lang/String;")
                    || fq_method_name.startsWith("com.datastax.driver.core.AbstractSession.prepareAsync(Ljava/lang/String;")
                    || fq_method_name.startsWith("com.datastax.oss.driver.api.core.CqlSession.prepareAsync(Ljava/lang/String;")) {
                Label entryLabel = new Label();
                mv.visitLabel(entryLabel);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedSQLQueryForCassandra", "(Ljava/lang/Object;Ljava/lang/String;)V");
            }
            super.addCatchBlockOnMethodEntry(mv);
        }

        /**
         * Methods of the Cassandra SessionManager, AbstractSession and CqlSession get no exit
         * callout here; their query is passed on entry. Every other method hooks each ARETURN.
         */
        public void visitInsn(int opcode) {

            if (opcode == ARETURN
                    && (!fq_method_name.startsWith("com.datastax.driver.core.SessionManager")
                    && !fq_method_name.startsWith("com.datastax.driver.core.AbstractSession")
                    && !fq_method_name.startsWith("com.datastax.oss.driver.api.core.CqlSession"))) {

                Label exitLabel = new Label();
                mv.visitLabel(exitLabel);

                // duplicate the returned statement so the callout can consume it
                mv.visitInsn(DUP);
                // Slot 1 is the first argument, e.g. the SQL String of prepareStatement(String).
                // The call consumes the copied statement and the String, leaving the original
                // statement for ARETURN.
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedSQLQuery", "(Ljava/lang/Object;Ljava/lang/String;)V");

            }

            mv.visitInsn(opcode);

        }

        /**
         * Adds 4 stack entries and 1 local as headroom for the injected calls.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {

            super.visitMaxs(maxStack + 4, maxLocals + 1);
        }

    }

    /**
     * Wraps no-argument execute, executeQuery, executeUpdate and executeBatch on prepared
     * statements. Entry code records two start times and passes the SQL read from the statement
     * object, usually with its connection, to a driver-specific NDSQLProcessor call. Every return
     * or throw calls dumpPreparedDBCallOutRecordForExit, and a Throwable handler is appended at
     * visitMaxs.
     */
    private class DBMethodProcessorForPreparedExecuteQueries extends TryCatchLocalAdapter implements Opcodes {

        private final Label dTryBlockStart = new Label();
        private final Label dTryBlockEnd = new Label();
        private final Label dhandler = new Label();
        private final Label dCatchBlockEnd = new Label();
        /**
         * Slot for the caught Throwable, allocated when the processor is constructed.
         */
        private int throwableObj = newLocal(Type.LONG_TYPE);
        private int methRetType = RTYPE_OBJECT;

        public DBMethodProcessorForPreparedExecuteQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
            setReturnTypeMethod(desc);
        }

        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT;
            try {
                int rTypeStartIdx = desc.indexOf(')') + 1;

                char firstChar = desc.charAt(rTypeStartIdx);

                switch (firstChar) {
                    case 'Z':
                    case 'S':
                    case 'B':
                    case 'C':
                    case 'I':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;

                        break;

                    case 'J':
                        methRetType = RTYPE_LONG;

                        break;

                    case 'F':
                        methRetType = RTYPE_FLOAT;

                        break;

                    case 'D':
                        methRetType = RTYPE_DOUBLE;

                        break;

                    case '[':
                    case 'L':
                        methRetType = RTYPE_OBJECT;

                        break;

                    case 'V':
                    default:
                        methRetType = 5;
                        break;
                }

            } catch (Exception e) {
                if (NDHelper.logLevel > 5) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Every branch below builds the same stack shape: start time, nano time, then a String and
         * in most branches a connection object. This matches the callee's
         * (JJLjava/lang/String;Ljava/lang/Object;)V, or (JJLjava/lang/String;)V in the last
         * branch.
         */
        @Override
        public void visitCode() {

            super.visitCode();
            // Slot for the start time; its value is stored just below.
            startTime = newLocal(Type.LONG_TYPE);

            // Here the protected range starts before addTryBlockOnMethodEntry, so the entry
            // callout lies inside the Throwable handler's range.
            mv.visitLabel(dTryBlockStart);
            super.addTryBlockOnMethodEntry(mv);

            Label entryLabel = new Label();
            mv.visitLabel(entryLabel);

            // Store, then reload: the value stays in its slot, and a copy remains on the stack as
            // the callout's first long.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
            mv.visitVarInsn(LSTORE, startTime);
            mv.visitVarInsn(LLOAD, startTime);

            // Same store-and-reload for the nano time, which becomes the second long argument.
            startTimeInNano = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
            mv.visitVarInsn(LSTORE, startTimeInNano);
            mv.visitVarInsn(LLOAD, startTimeInNano);

            // PostgreSQL: the SQL comes from the ndPreparedQuery field added in visit(), and the
            // connection from getConnection().
            if (class_name.startsWith("org.postgresql.jdbc2.AbstractJdbc2Statement")) {

                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "org/postgresql/jdbc2/AbstractJdbc2Statement", "getConnection", "()Ljava/sql/Connection;");

                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.startsWith("oracle.jdbc.driver.OraclePreparedStatementWrapper")) {

                // Oracle wrapper: SQL from getOriginalSql() on this class, connection from the
                // wrapper's getConnection().
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getOriginalSql", "()Ljava/lang/String;");

                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/jdbc/driver/OraclePreparedStatementWrapper", "getConnection", "()Ljava/sql/Connection;");

                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.equalsIgnoreCase("oracle.jdbc.driver.OraclePreparedStatement")) {

                // An exact, case-insensitive name match, unlike the prefix test above. Only the
                // OraclePreparedStatement class itself reaches this branch.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getOriginalSql", "()Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/jdbc/driver/OraclePreparedStatement", "getConnection", "()Ljava/sql/Connection;");

                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.equalsIgnoreCase("org.neo4j.jdbc.bolt.BoltPreparedStatement")) {

                // Neo4j Bolt: the SQL is read from the class's own statement field and goes to
                // dumpDBCallOutRecordForNeo4jBOLT.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "statement", "Ljava/lang/String;");

                mv.visitVarInsn(ALOAD, 0);

                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;");

                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDBCallOutRecordForNeo4jBOLT", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            }
            else if (class_name.startsWith("org.apache.commons.dbcp.DelegatingPreparedStatement")) {

                // DBCP delegating statement: SQL from ndPreparedQuery, sent with the connection to
                // dumpDelegatePreparedDBForEntry.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");

                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/commons/dbcp/DelegatingPreparedStatement", "getConnection", "()Ljava/sql/Connection;");

                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDelegatePreparedDBForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.startsWith("com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement")) {

                // SQL Server: SQL from the userSQL field, passed with the connection to the same
                // callout the Oracle branches use.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "userSQL", "Ljava/lang/String;");

                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.equalsIgnoreCase("com.ibm.ws.rsadapter.jdbc.WSJdbcPreparedStatement")) {

                // WebSphere wrapper: SQL from getSql() and connection from getConnection(), both
                // called on this class.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getSql", "()Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/lang/Object;)V");

            } else if (class_name.startsWith("weblogic.jdbc.wrapper.PreparedStatement")) {

                // WebLogic wrapper: SQL from ndPreparedQuery, connection through the wrapper
                // class's getConnection().
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "weblogic/jdbc/wrapper/PreparedStatement", "getConnection", "()Ljava/sql/Connection;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.equalsIgnoreCase("com.mysql.jdbc.PreparedStatement")) {

                // Legacy MySQL PreparedStatement: SQL from getPreparedSql(), sent with the
                // connection to dumpPreparedDBCallOutRecordForOracleRevised.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getPreparedSql", "()Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "com/mysql/jdbc/PreparedStatement", "getConnection", "()Ljava/sql/Connection;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (class_name.equalsIgnoreCase("com.mysql.cj.jdbc.PreparedStatement")) {

                // Same reading for the com.mysql.cj PreparedStatement class, with its own
                // getConnection owner.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getPreparedSql", "()Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "com/mysql/cj/jdbc/PreparedStatement", "getConnection", "()Ljava/sql/Connection;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForOracleRevised", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            } else if (isDB2Class) {
                // DB2 classes read ndPreparedQuery, which visit() always adds when isDB2Class is
                // set.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, className, "getConnection", "()Ljava/sql/Connection;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");

            } else {
                // Fallback for any other recognised prepared class: only the ndPreparedQuery
                // String follows the two longs, with no connection argument.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitFieldInsn(GETFIELD, className, "ndPreparedQuery", "Ljava/lang/String;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecord1Revised", "(JJLjava/lang/String;)V");
            }

            // Paired with the addTryBlockOnMethodEntry call above; the driver-specific entry
            // callout is emitted between the two.
            super.addCatchBlockOnMethodEntry(mv);
        }

        /**
         * The exit call takes no arguments. It runs before every return opcode and before each
         * ATHROW in the original body.
         */
        public void visitInsn(int opcode) {

            if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) {

                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");

            }

            super.visitInsn(opcode);

        }

        /**
         * Sends visitEnd straight to the next visitor instead of through the parent adapter's
         * visitEnd.
         */
        public void visitEnd() {
            mv.visitEnd();
        }

        /**
         * Appended after the whole body, so a Throwable raised by the body or by the injected
         * entry and exit callouts lands at dhandler.
         */
        private void addTryFinallyCodeCallout(MethodVisitor mv) {

            // end of try block
            mv.visitLabel(dTryBlockEnd);
            // skip the catch block after the try block
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            // catch block begin
            mv.visitLabel(dhandler);

            Label skipTraceLabel = new Label();
            // save the caught throwable
            mv.visitVarInsn(ASTORE, throwableObj);
            // skip the exception callouts unless try-catch mode is enabled
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
            // IFEQ consumes the boolean from isEnableTrycatchMode; false (zero) jumps to the
            // rethrow at skipTraceLabel.
            mv.visitJumpInsn(IFEQ, skipTraceLabel);

            Label traceLabel = new Label();
            mv.visitLabel(traceLabel);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");

            // pass the saved throwable to the exception callout
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            mv.visitLabel(skipTraceLabel);
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitInsn(ATHROW);

            // end catch block
            mv.visitLabel(dCatchBlockEnd);

            // Default return for the callout path, shaped by methRetType. For
            // executeQuery()Ljava/sql/ResultSet; it is ACONST_NULL then ARETURN.
            addReturnStatementInFinally(mv);
        }

        /**
         * Each case pairs a zero constant with the return opcode of the same type, so the operand
         * stack matches what the return expects.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) {
            switch (methRetType) {

                case RTYPE_OBJECT:
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
                    break;

                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    break;

                case RTYPE_LONG:
                    mv.visitInsn(Opcodes.LCONST_0);
                    mv.visitInsn(Opcodes.LRETURN);
                    break;

                case RTYPE_FLOAT:
                    mv.visitInsn(Opcodes.FCONST_0);
                    mv.visitInsn(Opcodes.FRETURN);
                    break;

                case RTYPE_DOUBLE:
                    mv.visitInsn(Opcodes.DCONST_0);
                    mv.visitInsn(Opcodes.DRETURN);
                    break;

                default:
                    mv.visitInsn(Opcodes.RETURN);
                    break;
            }

        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // the try block starts at dTryBlockStart and catches every Throwable
            super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
            // Same handler layout as for connection getters.
            addTryFinallyCodeCallout(mv);
            // Stack and locals are raised by 16 and 4 to fit the injected longs, strings,
            // connection and Throwable.
            super.visitMaxs(maxStack + 16, maxLocals + 4);

        }
    }

    /**
     * Wraps methods that take the query as an argument, plus Cassandra, Neo4j and OpenJPA entry
     * points. Entry code passes timing and query text to an NDSQLProcessor call chosen by
     * fq_method_name and class_name. visitInsn emits the matching exit call, and visitMaxs appends
     * the same Throwable handler the other two timed processors use.
     */
    private class DBMethodProcessorForNonPreparedQueries extends TryCatchLocalAdapter {

        private final Label dTryBlockStart = new Label();
        private final Label dTryBlockEnd = new Label();
        private final Label dhandler = new Label();
        private final Label dCatchBlockEnd = new Label();
        private int throwableObj = newLocal(Type.LONG_TYPE);
        private String fq_method_name;
        private int methRetType = RTYPE_OBJECT;

        public DBMethodProcessorForNonPreparedQueries(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
            setReturnTypeMethod(desc);
            fq_method_name = fqmname;
        }

        /**
         * Mapping as in the other processors. For execute(Ljava/lang/String;)Z the character after
         * ')' is 'Z', so the handler's default return is ICONST_0 then IRETURN.
         */
        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT;
            try {
                int rTypeStartIdx = desc.indexOf(')') + 1;

                char firstChar = desc.charAt(rTypeStartIdx);

                switch (firstChar) {
                    case 'Z':
                    case 'S':
                    case 'B':
                    case 'C':
                    case 'I':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;

                        break;

                    case 'J':
                        methRetType = RTYPE_LONG;

                        break;

                    case 'F':
                        methRetType = RTYPE_FLOAT;

                        break;

                    case 'D':
                        methRetType = RTYPE_DOUBLE;

                        break;

                    case '[':
                    case 'L':
                        methRetType = RTYPE_OBJECT;

                        break;

                    case 'V':
                    default:
                        methRetType = 5;
                        break;
                }

            } catch (Exception e) {
                if (NDHelper.logLevel > 5) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Branch order matters. The two Cassandra 3 classes are tested first, then Cassandra 4,
         * RequestHandler, Neo4j HTTP, OpenJPA, Oracle, both MySQL statements, and last a generic
         * String fallback that skips OpenJPA.
         */
        @Override
        public void visitCode() {

            super.visitCode();

            // The protected range starts before the entry code, so a failure in the callouts or in
            // the driver lookups below also reaches the handler.
            mv.visitLabel(dTryBlockStart);
            super.addTryBlockOnMethodEntry(mv);

            // The slot is only reserved here. Each branch that needs it stores getStartTime() into
            // it.
            startTime = newLocal(Type.LONG_TYPE);

            // Unlike startTime, the nano reading is stored for every method routed here, before
            // any branch runs.
            startTimeInNano = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
            mv.visitVarInsn(LSTORE, startTimeInNano);

            Label entryLabel = new Label();
            mv.visitLabel(entryLabel);

            // Cassandra 3 driver classes. Methods of these classes that fail the inner test get no
            // entry call.
            if (fq_method_name.startsWith("com.datastax.driver.core.SessionManager") || fq_method_name.startsWith("com.datastax.driver.core.AbstractSession")) {

                // These are exact names. AbstractSession.executeAsync(Ljava/lang/String;..., which
                // is also routed here, matches neither and gets no entry callout.
                if (fq_method_name.equals("com.datastax.driver.core.SessionManager.executeAsync(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;")
                        || fq_method_name.equals("com.datastax.driver.core.AbstractSession.execute(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;")) {

                    Label notStatementLabel = new Label();
                    Label batchLabel = new Label();
                    Label endLabel = new Label();

                    // Pushes start time and nano time first; the query String chosen below becomes
                    // the third argument.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 1);
                    // Three-way choice on the Statement in slot 1: BoundStatement first, then
                    // BatchStatement, then anything else.
                    mv.visitTypeInsn(INSTANCEOF, "com/datastax/driver/core/BoundStatement");
                    mv.visitJumpInsn(IFEQ, endLabel);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitTypeInsn(CHECKCAST, "com/datastax/driver/core/BoundStatement");
                    // A BoundStatement's query text comes from its PreparedStatement field, via
                    // getQueryString().
                    mv.visitFieldInsn(GETFIELD, "com/datastax/driver/core/BoundStatement", "statement", "Lcom/datastax/driver/core/PreparedStatement;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "com/datastax/driver/core/PreparedStatement", "getQueryString", "()Ljava/lang/String;");
                    // batchLabel is the join point of all three paths; each arrives with the two
                    // longs and one String on the stack.
                    mv.visitJumpInsn(GOTO, batchLabel);
                    mv.visitLabel(endLabel);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitTypeInsn(INSTANCEOF, "com/datastax/driver/core/BatchStatement");
                    mv.visitJumpInsn(IFEQ, notStatementLabel);
                    // For a BatchStatement, the text comes from
                    // NDSQLProcessor.getCassandraBatchQuery() rather than from the argument.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getCassandraBatchQuery", "()Ljava/lang/String;");
                    mv.visitJumpInsn(GOTO, batchLabel);
                    mv.visitLabel(notStatementLabel);
                    mv.visitVarInsn(ALOAD, 1);
                    // Any other statement falls back to its toString().
                    mv.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/driver/core/Statement", "toString", "()Ljava/lang/String;");
                    mv.visitLabel(batchLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandraEntry", "(JJLjava/lang/String;)V");
                }

            } else {
                // Cassandra 4 CqlSession execute and executeAsync taking a Statement, with the
                // same three-way choice as above.
                if (fq_method_name.equals("com.datastax.oss.driver.api.core.CqlSession.execute(Lcom/datastax/oss/driver/api/core/cql/Statement;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;")
                        || fq_method_name.equals("com.datastax.oss.driver.api.core.CqlSession.executeAsync(Lcom/datastax/oss/driver/api/core/cql/Statement;)Ljava/util/concurrent/CompletionStage;")) {

                    Label notStatementLabel = new Label();
                    Label batchLabel = new Label();
                    Label endLabel = new Label();

                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitTypeInsn(INSTANCEOF, "com/datastax/oss/driver/api/core/cql/BoundStatement");
                    mv.visitJumpInsn(IFEQ, endLabel);
                    mv.visitVarInsn(ALOAD, 1);

                    mv.visitTypeInsn(CHECKCAST, "com/datastax/oss/driver/api/core/cql/BoundStatement");
                    // In this API the query text is reached through interface calls,
                    // getPreparedStatement() then getQuery(), rather than through a field.
                    mv.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/BoundStatement", "getPreparedStatement", "()Lcom/datastax/oss/driver/api/core/cql/PreparedStatement;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/PreparedStatement", "getQuery", "()Ljava/lang/String;");
                    mv.visitJumpInsn(GOTO, batchLabel);
                    mv.visitLabel(endLabel);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitTypeInsn(INSTANCEOF, "com/datastax/oss/driver/api/core/cql/BatchStatement");
                    mv.visitJumpInsn(IFEQ, notStatementLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getCassandraBatchQuery", "()Ljava/lang/String;");
                    mv.visitJumpInsn(GOTO, batchLabel);
                    mv.visitLabel(notStatementLabel);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/Statement", "toString", "()Ljava/lang/String;");
                    mv.visitLabel(batchLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedSQLQueryForCassandraEntry", "(JJLjava/lang/String;)V");
                } else if (fq_method_name.startsWith("com.datastax.driver.core.RequestHandler.query(Lcom/datastax/driver/core/Host;)")
                        || fq_method_name.startsWith("com.datastax.driver.core.RequestHandler$SpeculativeExecution.query(Lcom/datastax/driver/core/Host;)Z")) {

                    // RequestHandler query methods only hand their Host argument from slot 1 to
                    // saveCassandraCalloutAddressInTL. getStartTime is not called on this path.
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "saveCassandraCalloutAddressInTL", "(Ljava/lang/Object;)V");
                } else if (fq_method_name.startsWith("org.neo4j.jdbc.http.driver.CypherExecutor.executeQuery(Lorg/neo4j/jdbc/http/driver/Neo4jStatement;)")) {
                    // Neo4j HTTP statement: transaction url and statement text
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 0);
                    // Neo4j HTTP: the transaction URL field is read from this, and the statement
                    // text from the Neo4jStatement argument. The callout takes two Strings after
                    // the longs.
                    mv.visitFieldInsn(GETFIELD, "org/neo4j/jdbc/http/driver/CypherExecutor", "currentTransactionUrl", "Ljava/lang/String;");
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/neo4j/jdbc/http/driver/Neo4jStatement", "getStatement", "()Ljava/lang/String;");
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDBCallOutRecordForNeo4jHTTP", "(JJLjava/lang/String;Ljava/lang/String;)V");
                } else if (fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute(Ljava/util/Map;)Ljava/lang/Object;") || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute()Ljava/lang/Object;") || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute([Ljava/lang/Object;)Ljava/lang/Object;")) {
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 0);
                    // OpenJPA DelegatingQuery execute overloads: the query string comes from
                    // getQueryString() on this.
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/openjpa/kernel/DelegatingQuery", "getQueryString", "()Ljava/lang/String;");

                    // pass the broker connection, or null when there is no broker
                    Label nullBrokerLabel = new Label();
                    // getBroker() is called twice: IFNULL consumes the first result, and the
                    // second feeds getConnection(). A null broker pushes ACONST_NULL instead, so
                    // both paths leave the same stack shape.
                    Label connectionLabel = new Label();
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/openjpa/kernel/DelegatingQuery", "getBroker", "()Lorg/apache/openjpa/kernel/Broker;");
                    mv.visitJumpInsn(IFNULL, nullBrokerLabel);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/openjpa/kernel/DelegatingQuery", "getBroker", "()Lorg/apache/openjpa/kernel/Broker;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/openjpa/kernel/Broker", "getConnection", "()Ljava/lang/Object;");
                    mv.visitJumpInsn(GOTO, connectionLabel);
                    mv.visitLabel(nullBrokerLabel);
                    mv.visitInsn(ACONST_NULL);
                    mv.visitLabel(connectionLabel);
                    // Both paths meet at connectionLabel with two longs, a String and an Object,
                    // matching the descriptor.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpOpenJPADBCallRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
                } else if (class_name.equalsIgnoreCase("oracle.jdbc.driver.OracleStatement")) {
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 0);
                    // Oracle statement: the URL is read through the connection field's url, and
                    // the SQL String is the argument in slot 1.
                    mv.visitFieldInsn(GETFIELD, "oracle/jdbc/driver/OracleStatement", "connection", "Loracle/jdbc/driver/PhysicalConnection;");
                    mv.visitFieldInsn(GETFIELD, "oracle/jdbc/driver/PhysicalConnection", "url", "Ljava/lang/String;");
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedQueryEntry", "(JJLjava/lang/String;Ljava/lang/String;)V");
                } else if (class_name.startsWith("com.mysql.cj.jdbc.StatementImpl")) {
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 0);
                    // MySQL cj statements: the URL comes from
                    // getConnection().getMetaData().getURL(), each call made on the value the
                    // previous one left on the stack.
                    mv.visitMethodInsn(INVOKEVIRTUAL, "com/mysql/cj/jdbc/StatementImpl", "getConnection", "()Ljava/sql/Connection;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/sql/Connection", "getMetaData", "()Ljava/sql/DatabaseMetaData;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/sql/DatabaseMetaData", "getURL", "()Ljava/lang/String;");
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedQueryEntry", "(JJLjava/lang/String;Ljava/lang/String;)V");
                } else if (class_name.startsWith("com.mysql.jdbc.StatementImpl")) {
                    // Same URL lookup for the legacy com.mysql.jdbc StatementImpl.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "com/mysql/jdbc/StatementImpl", "getConnection", "()Ljava/sql/Connection;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/sql/Connection", "getMetaData", "()Ljava/sql/DatabaseMetaData;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/sql/DatabaseMetaData", "getURL", "()Ljava/lang/String;");
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedQueryEntry", "(JJLjava/lang/String;Ljava/lang/String;)V");
                } else if (!fq_method_name.startsWith("org.apache.openjpa.kernel.DelegatingQuery")) {
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                    mv.visitVarInsn(LSTORE, startTime);
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(LLOAD, startTimeInNano);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedSQLQueryEntry", "(JJLjava/lang/String;)V");
                }
            }

            // Runs for every method, including those for which no branch emitted entry code.
            super.addCatchBlockOnMethodEntry(mv);
        }

        /**
         * The exit branches follow the same order and tests as the entry branches in visitCode.
         * The check runs before every return opcode and ATHROW.
         */
        public void visitInsn(int opcode) {

            if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) {

                if (fq_method_name.startsWith("com.datastax.driver.core.SessionManager") || fq_method_name.startsWith("com.datastax.driver.core.AbstractSession")) {

                    if (fq_method_name.equals("com.datastax.driver.core.SessionManager.executeAsync(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;")
                            || fq_method_name.equals("com.datastax.driver.core.AbstractSession.execute(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;")) {

                        // Cassandra 3 exit passes the statement's toString(), not the query text
                        // chosen on entry.
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEVIRTUAL, "com/datastax/driver/core/Statement", "toString", "()Ljava/lang/String;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDBCallOutRecordForCassandraExit", "(Ljava/lang/String;)V");

                    }

                } else {
                    if (fq_method_name.equals("com.datastax.oss.driver.api.core.CqlSession.execute(Lcom/datastax/oss/driver/api/core/cql/Statement;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;")
                            || fq_method_name.equals("com.datastax.oss.driver.api.core.CqlSession.executeAsync(Lcom/datastax/oss/driver/api/core/cql/Statement;)Ljava/util/concurrent/CompletionStage;")) {

                        // Cassandra 4 exit passes the statement text through the Statement
                        // interface's toString().
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEINTERFACE, "com/datastax/oss/driver/api/core/cql/Statement", "toString", "()Ljava/lang/String;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpDBCallOutRecordForCassandraExit", "(Ljava/lang/String;)V");

                    } else if (fq_method_name.startsWith("com.datastax.driver.core.RequestHandler.query(Lcom/datastax/driver/core/Host;)")
                            || fq_method_name.startsWith("com.datastax.driver.core.RequestHandler$SpeculativeExecution.query(Lcom/datastax/driver/core/Host;)Z")) {
                        // the callout address is only saved on entry; nothing is recorded on exit
                    } else if (fq_method_name.startsWith("org.neo4j.jdbc.http.driver.CypherExecutor.executeQuery(Lorg/neo4j/jdbc/http/driver/Neo4jStatement;)")) {
                        // The Neo4j HTTP, OpenJPA, Oracle and MySQL paths close with the
                        // argument-less dumpPreparedDBCallOutRecordForExit.
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
                    } else if (fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute(Ljava/util/Map;)Ljava/lang/Object;") || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute()Ljava/lang/Object;") || fq_method_name.equalsIgnoreCase("org.apache.openjpa.kernel.DelegatingQuery.execute([Ljava/lang/Object;)Ljava/lang/Object;")) {
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
                    } else if (class_name.equalsIgnoreCase("oracle.jdbc.driver.OracleStatement")) {
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
                    } else if (class_name.equalsIgnoreCase("com.mysql.cj.jdbc.StatementImpl") || class_name.equalsIgnoreCase("com.mysql.jdbc.StatementImpl")) {
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
                    } else if (!fq_method_name.startsWith("org.apache.openjpa.kernel.DelegatingQuery")) {
                        // Generic path: the SQL argument from slot 1 is passed again, to
                        // dumpNonPreparedDBCallOutRecordExit.
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpNonPreparedDBCallOutRecordExit", "(Ljava/lang/String;)V");
                    }
                }
            }

            super.visitInsn(opcode);

        }

        /**
         * Same appended layout as the other timed processors. A caught Throwable is either
         * rethrown or, in try-catch mode, passed to the two exception callouts before the default
         * return.
         */
        private void addTryFinallyCodeCallout(MethodVisitor mv) {

            // end of try block
            mv.visitLabel(dTryBlockEnd);
            // skip the catch block after the try block
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            // catch block begin
            mv.visitLabel(dhandler);

            Label skipTraceLabel = new Label();
            // save the caught throwable
            mv.visitVarInsn(ASTORE, throwableObj);
            // skip the exception callouts unless try-catch mode is enabled
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
            mv.visitJumpInsn(IFEQ, skipTraceLabel);

            Label traceLabel = new Label();
            mv.visitLabel(traceLabel);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");

            // pass the saved throwable to the exception callout
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            mv.visitLabel(skipTraceLabel);
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitInsn(ATHROW);

            // end catch block
            mv.visitLabel(dCatchBlockEnd);

            addReturnStatementInFinally(mv);
        }

        /**
         * For void methods such as those with descriptor ending in ')V', methRetType is 5 and the
         * default case emits a bare RETURN.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) {
            switch (methRetType) {

                case RTYPE_OBJECT:
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
                    break;

                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    break;

                case RTYPE_LONG:
                 mv.visitInsn(Opcodes.LCONST_0);
                 mv.visitInsn(Opcodes.LRETURN);
                  break;

                case RTYPE_FLOAT:
                    mv.visitInsn(Opcodes.FCONST_0);
                    mv.visitInsn(Opcodes.FRETURN);
                    break;

                case RTYPE_DOUBLE:
                    mv.visitInsn(Opcodes.DCONST_0);
                    mv.visitInsn(Opcodes.DRETURN);
                    break;

                default:
                    mv.visitInsn(Opcodes.RETURN);
                    break;
            }

        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // the try block starts at dTryBlockStart and catches every Throwable
            super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
            // Appended last, after visitTryCatchBlock has registered dTryBlockStart to
            // dTryBlockEnd for any Throwable.
            addTryFinallyCodeCallout(mv);
            // Same headroom as the other processors that append a handler.
            super.visitMaxs(maxStack + 16, maxLocals + 4);

        }

    }

    /**
     * Wraps Oracle XA resource methods. Start times are stored on entry and, before each return or
     * throw, passed to dumpXATransactionRecord with an id chosen by method name. No handler is
     * appended.
     */
    private class DBMethodProcessorForXATransaction extends TryCatchLocalAdapter {

        private String fqmname;

        public DBMethodProcessorForXATransaction(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
            this.fqmname = fqmname;
        }

        @Override
        public void visitCode() {
            super.visitCode();

            // Slot reserved before the entry label; the getStartTime() value is stored into it
            // just below.
            startTime = newLocal(Type.LONG_TYPE);

            Label entryLabel = new Label();
            mv.visitLabel(entryLabel);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
            mv.visitVarInsn(LSTORE, startTime);

            // Nano reading in a second slot; both values are read at every exit.
            startTimeInNano = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
            mv.visitVarInsn(LSTORE, startTimeInNano);

        }

        public void visitInsn(int opcode) {

            if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) {

                // The two longs pushed here are consumed by the call in whichever branch matches.
                // visitMethod routes only the four OracleXAResource prefixes here, so one branch
                // always matches.
                mv.visitVarInsn(LLOAD, startTime);
                mv.visitVarInsn(LLOAD, startTimeInNano);

                if (fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.start(")) {

                    // Each branch pushes a static long id from NDSQLProcessor as the third
                    // argument of (JJJ)V.
                    mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_START_QUERY_ID", "J");
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");

                } else if (fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.end(")) {

                    mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_END_QUERY_ID", "J");
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");

                } else if (fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.commit(")) {

                    mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_COMMIT_QUERY_ID", "J");
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");

                } else if (fqmname.startsWith("oracle.jdbc.xa.client.OracleXAResource.rollback(")) {

                    mv.visitFieldInsn(GETSTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "XA_TRANSACTION_ROLLBACK_QUERY_ID", "J");
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpXATransactionRecord", "(JJJ)V");
                }

            }

            // The original instruction follows the callout and goes directly to mv.
            mv.visitInsn(opcode);

        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Raises the stack limit by 4 and the locals by 1.
            super.visitMaxs(maxStack + 4, maxLocals + 1);
        }

    }
    
    /**
     * Captures PreparedStatement parameter setters on entry. The parameter index (slot 1), its
     * value (slot 2) and this are passed to an NDSys dump call picked by the method name held in
     * mname.
     */
    private class  DBMethodProcessorForQueryParameter  extends TryCatchLocalAdapter {
        
     
         public DBMethodProcessorForQueryParameter(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {

            super(Opcodes.ASM7, access, method_name, desc, mv);
          
        }

          /**
           * The index is pushed before the name test. Each branch then completes the argument list
           * in the order index, value, Object.
           */
          @Override
        public void visitCode() {

            
                super.visitCode();
                super.addTryBlockOnMethodEntry(mv);   
                Label entryLabel = new Label();
                 mv.visitLabel(entryLabel);
                 // parameter index
                 mv.visitVarInsn(ILOAD,1);

                // mname is the static outer field, holding the name and descriptor from the latest
                // visitMethod call.
                if(mname.startsWith("setString(ILjava/lang/String;)V")){
                    mv.visitVarInsn(ALOAD,2);
                   mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpStringSQLParameter","(ILjava/lang/String;Ljava/lang/Object;)V");
                }
                else if(mname.startsWith("setInt(II)V")){
                    mv.visitVarInsn(ILOAD,2);
                   mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpIntegerSQLParameter","(IILjava/lang/Object;)V");
                }
                else if(mname.startsWith("setLong(IJ)V")){
                    // A long value occupies slots 2 and 3, so LLOAD 2 reads it whole; this is
                    // still at slot 0.
                    mv.visitVarInsn(LLOAD,2);
                      mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpLongSQLParameter","(IJLjava/lang/Object;)V");
                }
                else if(mname.startsWith("setFloat(IF)V")){
                    // A float sits in the single slot 2, read with FLOAD to match the IF part of
                    // the descriptor.
                    mv.visitVarInsn(FLOAD,2);
                     mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpFloatSQLParameter","(IFLjava/lang/Object;)V");
                }
                else if(mname.startsWith("setBoolean(IZ)V")){
                    // Booleans are stored as ints in locals, so ILOAD 2 supplies the Z argument.
                    mv.visitVarInsn(ILOAD,2);
                     mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpBooleanSQLParameter","(IZLjava/lang/Object;)V");
                }
                else if(mname.startsWith("setDate(ILjava/sql/Date;)V")){
                   mv.visitVarInsn(ALOAD,2);
                   mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpDateSQLParameter","(ILjava/sql/Date;Ljava/lang/Object;)V");
                }
                else if(mname.startsWith("setTimestamp(ILjava/sql/Timestamp;)V")){
                   mv.visitVarInsn(ALOAD,2);
                    mv.visitVarInsn(ALOAD, 0);
                   mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpTimeStampSQLParameter","(ILjava/sql/Timestamp;Ljava/lang/Object;)V");
                }
               else if(mname.startsWith("setDouble(ID)V")){
                   // The double is boxed with Double.valueOf because dumpDoubleSQLParameter takes
                   // a java.lang.Double.
                   mv.visitVarInsn(DLOAD,2);
                    mv.visitMethodInsn(INVOKESTATIC,"java/lang/Double","valueOf","(D)Ljava/lang/Double;");
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","dumpDoubleSQLParameter","(ILjava/lang/Double;Ljava/lang/Object;)V");
                }
                 // Paired with addTryBlockOnMethodEntry above, so the parameter callout sits
                 // between the two.
                 super.addCatchBlockOnMethodEntry(mv);
            }

            /**
             * Instructions pass through unchanged; this processor adds nothing at exit.
             */
            public void visitInsn(int opcode) {


                mv.visitInsn(opcode);

            }
            
           @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                // Stack and local limits are passed on without added headroom.
                super.visitMaxs(maxStack, maxLocals);
            }
            
     }

}
