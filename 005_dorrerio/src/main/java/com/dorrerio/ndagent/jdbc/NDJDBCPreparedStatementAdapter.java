/*
 * Instruments PreparedStatement implementations so that execute calls are timed and reported and
 * parameter setters report their values. visitMethod builds the same dotted name-plus-descriptor
 * string as the connection adapter and wraps matched methods in MethodProcessor, logging each
 * match when NDSys.bciTraceLevel is above 4. For the execute family, visitCode feeds start times,
 * the stored SQL and a connection object into an entry record. Normal returns and thrown
 * exceptions both call an exit wrapper with the statement. Each set* method passes index, value
 * and statement to a per-type NDSys dump method, and addBatch(String) stores its SQL through
 * NDSysEx.saveQueryInMap.
 */
package com.dorrerio.ndagent.jdbc;

import com.dorrerio.ndagent.TryCatchLocalAdapter;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class NDJDBCPreparedStatementAdapter extends ClassVisitor implements Opcodes {
    private String class_name;
    private String fqname = "";
    private String className;
    /**
     * Local slot index of the start time inside the method being rewritten. It is an outer field,
     * so each rewritten method overwrites it.
     */
    private int startTime;
    /**
     * Local slot index of the System.nanoTime value. It is shared and overwritten in the same way
     * as startTime.
     */
    private int startTimeInNano;
    private int sqlId;
    private int backendId;
    /**
     * Shared by all MethodProcessor instances and rewritten by each constructor.
     */
    private int methRetType = 0;
    
    //Storing return type of method
    private static final int RTYPE_OBJECT                 = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL    = 1;
    private static final int RTYPE_LONG                   = 2;
    private static final int RTYPE_FLOAT                  = 3;
    private static final int RTYPE_DOUBLE                 = 4;
    
    public NDJDBCPreparedStatementAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        class_name = name.replace('/', '.');
        className = name;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor;

        methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

        fqname = class_name + "." + name + "" + desc;

        // Substring tests on the joined string match these signatures whatever the owning class
        // is.
        if (fqname.contains("executeQuery()Ljava/sql/ResultSet;") ||
            fqname.contains("executeUpdate()I") ||
            fqname.contains("execute()Z") ||
            fqname.contains("executeBatch()[I") ||
            fqname.contains("addBatch(Ljava/lang/String;)V") ||
            fqname.contains("setInt(II)V") ||
            fqname.contains("setString(ILjava/lang/String;)V") ||
            fqname.contains("setDate(ILjava/sql/Date;)V") ||
            fqname.contains("setLong(IJ)V") ||
            fqname.contains("setFloat(IF)V") ||
            fqname.contains("setDouble(ID)V") ||
            fqname.contains("setBoolean(IZ)V") ||
            fqname.contains("setTimestamp(ILjava/sql/Timestamp;)V")) {
            if(NDSys.bciTraceLevel > 4) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJDBCPreparedStatementAdapter | visitMethod | FQM for entry point : " + fqname);
            }
            // The outer fqname still holds this method's string while MethodProcessor's visitCode
            // and visitMaxs run.
            methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
        }
        return methodVisitor;
    }

    @Override
    public void visitEnd() {
       // Forwards the end of the class so the downstream writer can finish it.
       cv.visitEnd();
    }

    /**
     * Rewrites one matched method. visitCode adds the entry hooks, visitInsn adds exit hooks
     * before returns, and visitMaxs adds an exception path and raises the limits.
     */
    private class MethodProcessor extends TryCatchLocalAdapter{

        private String fq_method_name;
        private String method_name;
        /**
         * Each instance creates its own labels, so every rewritten method gets a separate try
         * range and handler.
         */
        private final Label bodyStart = new Label();
        private final Label bodyEnd = new Label();
        private final Label handler = new Label();

        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, method_name, desc, mv);
            setReturnTypeMethod(desc);
            this.method_name = method_name;
            fq_method_name = fqmname;
        }

        private void setReturnTypeMethod(String desc) {
            methRetType = 0;
            try {
                //extract return type from desc. start after ")"
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);
                switch (firstChar) {
                    case 'B':    //Byte
                    case 'C':    //Char 
                    case 'S':    //Short
                    case 'I':    //Int
                    case 'Z':    //Boolean
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                        
                    case 'F':
                        methRetType = RTYPE_FLOAT;
                        break;
                        
                    case 'D':
                        methRetType = RTYPE_DOUBLE;
                        break;
                        
                    case 'J':    //Long
                        methRetType = RTYPE_LONG;
                        break;
                
                    case 'L':    //Class
                    case '[':    //Array
                        methRetType = RTYPE_OBJECT;
                        break;
                        
                    default:     //It should be void
                        methRetType = 5;
                }
            } catch (Exception e) {
                if(NDHelper.logLevel > 5) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // The entry hooks emitted below sit between this call and addCatchBlockOnMethodEntry,
            // so the two calls must stay in this order around them.
            super.addTryBlockOnMethodEntry(mv);
            //if (method is executeQuery with no parameter)
            if (fq_method_name.contains("executeQuery()Ljava/sql/ResultSet;") ||
                fq_method_name.contains("executeUpdate()I") ||
                fq_method_name.contains("execute()Z") ||
                fqname.contains("executeBatch()[I")) {
                //startTime variable
                startTime = newLocal(Type.LONG_TYPE);
                // LSTORE followed by LLOAD keeps the value in the new local and also leaves a copy
                // on the stack as the first long argument of the entry record call.
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
                mv.visitVarInsn(LSTORE, startTime);
                mv.visitVarInsn(LLOAD, startTime);

                startTimeInNano = newLocal(Type.LONG_TYPE);
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
                mv.visitVarInsn(LSTORE, startTimeInNano);
                mv.visitVarInsn(LLOAD, startTimeInNano);

                // At this point the stack holds two longs, which take four slots. The query string
                // and, briefly, this plus the connection object bring it to six slots before
                // dumpPreparedDBCallOutRecordForEntry consumes them all.
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getQueryFromMap", "(Ljava/lang/Object;)Ljava/lang/String;");

                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getConnectionObject", "(Ljava/lang/Object;)Ljava/lang/Object;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
            }
            
            
            // Slot 0 is this, slot 1 is the int parameter index, and slot 2 holds the value. A
            // long or double value occupies slots 2 and 3.
            if(fq_method_name.contains("setString(ILjava/lang/String;)V")) {
                //dumpStringSQLParameter(int index, String value);
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(ALOAD, 2);    //Value
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStringSQLParameter", "(ILjava/lang/String;Ljava/lang/Object;)V");
            } else if(fq_method_name.contains("setInt(II)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(ILOAD, 2);    //Value
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpIntegerSQLParameter", "(IILjava/lang/Object;)V");
            } else if(fq_method_name.contains("setLong(IJ)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(LLOAD, 2);    //Value
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpLongSQLParameter", "(IJLjava/lang/Object;)V");
            } else if(fq_method_name.contains("setFloat(IF)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(FLOAD, 2);    //Value
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpFloatSQLParameter", "(IFLjava/lang/Object;)V");
            } else if(fq_method_name.contains("setBoolean(IZ)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(ILOAD, 2);    //Value
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpBooleanSQLParameter", "(IZLjava/lang/Object;)V");
            } else if(fq_method_name.contains("setDate(ILjava/sql/Date;)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(ALOAD, 2);    //Date object
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpDateSQLParameter", "(ILjava/sql/Date;Ljava/lang/Object;)V");
            } else if(fq_method_name.contains("setTimestamp(ILjava/sql/Timestamp;)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(ALOAD, 2);    //Time stamp object
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpTimeStampSQLParameter", "(ILjava/sql/Timestamp;Ljava/lang/Object;)V");
            } else if(fq_method_name.contains("setDouble(ID)V")) {
                mv.visitVarInsn(ILOAD, 1);    //index
                mv.visitVarInsn(DLOAD, 2);    //Value
                // The primitive double is boxed here because dumpDoubleSQLParameter takes a
                // Double, not a double.
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpDoubleSQLParameter", "(ILjava/lang/Double;Ljava/lang/Object;)V");
            } 

            if (fq_method_name.contains("addBatch(Ljava/lang/String;)V")) {
                // The argument order, statement first and then the SQL string, is the same pair
                // that the connection adapter records for prepareStatement.
                mv.visitVarInsn(ALOAD, 0); 
                mv.visitVarInsn(ALOAD, 1); 
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "saveQueryInMap", "(Ljava/lang/Object;Ljava/lang/String;)V");
            }

            super.addCatchBlockOnMethodEntry(mv);
            // bodyStart is placed after all injected entry code, so the Throwable handler added in
            // visitMaxs covers only the original body.
            mv.visitLabel(bodyStart);
        }

        @Override
        public void visitInsn(int opcode) {
            // () ->Object,Primitive,Void
            // Returns only: a throw, the method's own or a called method's, reaches the handler
            // added in visitMaxs.
            if ((opcode >= 172 && opcode <= 177)
                    && (fq_method_name.contains("executeQuery()Ljava/sql/ResultSet;") ||
                        fq_method_name.contains("executeUpdate()I") ||
                        fq_method_name.contains("execute()Z") ||
                        fqname.contains("executeBatch()[I"))) {
                // For executeUpdate, the int result is already on the stack. this is pushed above
                // it and consumed by the call, so IRETURN still returns the original int.
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExitWrapper", "(Ljava/lang/Object;)V");
                
            }
            mv.visitInsn(opcode);
        }

        @Override
        public void visitEnd() {
            mv.visitEnd();
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // The handler is emitted after the last original instruction, so it is reached only
            // through the exception table and never by falling through.
            if (fq_method_name.contains("executeQuery()Ljava/sql/ResultSet;") ||
                fq_method_name.contains("executeUpdate()I") ||
                fq_method_name.contains("execute()Z") ||
                fqname.contains("executeBatch()[I")) {
                // Whatever the body throws also runs the exit hook, then is thrown on unchanged.
                mv.visitLabel(bodyEnd);
                mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
                mv.visitLabel(handler);
                // On entry to the handler, the caught Throwable is on the stack. this is pushed
                // above it and consumed by the exit call, which leaves the Throwable for ATHROW.
                mv.visitVarInsn(ALOAD, 0);    //Object of class i.e "this"
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExitWrapper", "(Ljava/lang/Object;)V");
                mv.visitInsn(ATHROW);
            }
            //Need to modify these values as these needs to be incremented by values used while instrumentation.
            super.visitMaxs(maxStack + 8, maxLocals + 2);
        }
    }
}
