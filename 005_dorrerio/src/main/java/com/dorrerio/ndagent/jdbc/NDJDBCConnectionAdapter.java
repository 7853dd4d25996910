/*
 * Rewrites JDBC connection classes as they load so that prepared and callable statements they
 * return are recorded together with their SQL text. visit stores the class name. visitMethod joins
 * the dotted class name, method name and descriptor into one string. When that string contains one
 * of the listed createStatement, prepareStatement or prepareCall signatures, visitMethod wraps the
 * downstream method visitor in MethodProcessor. MethodProcessor inserts a call to
 * NDSysEx.saveQueryInMap before the returns of the prepare methods. visit must run before
 * visitMethod, because the match string is built from the name that visit stores.
 */
package com.dorrerio.ndagent.jdbc;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class NDJDBCConnectionAdapter extends ClassVisitor implements Opcodes {
    /**
     * Dotted form of the class name, used only to build the match string.
     */
    private String class_name;
    private String fqname = "";
    /**
     * Internal slash-separated form of the class name as passed to visit.
     */
    private String className;
    private int sqlId;
    /**
     * Shared by every MethodProcessor of this adapter and reset by each constructor, so it holds
     * the code for the most recently matched method.
     */
    private int methRetType = 0;
    
    //Storing return type of method
    private static final int RTYPE_OBJECT                 = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL    = 1;
    private static final int RTYPE_LONG                   = 2;
    private static final int RTYPE_FLOAT                  = 3;
    private static final int RTYPE_DOUBLE                 = 4;
    
    public NDJDBCConnectionAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The header is forwarded unchanged before the names are captured, so the output class
        // keeps its version, access and supertypes.
        cv.visit(version, access, name, signature, superName, interfaces);
        className = name;
        class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor;

        methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

        // For example, class a/b/Conn with method prepareStatement and descriptor
        // (Ljava/lang/String;)Ljava/sql/PreparedStatement; gives
        // a.b.Conn.prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;.
        fqname = class_name + "." + name + "" + desc;
        // The test is a substring match, so the owning class plays no part. Methods that match
        // none of the signatures keep the plain downstream visitor.
        if (fqname.contains("createStatement()Ljava/sql/Statement;") ||
            fqname.contains("createStatement(II)Ljava/sql/Statement;") ||
            fqname.contains("createStatement(III)Ljava/sql/Statement;") ||
            fqname.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
            fqname.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") ||
            fqname.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") ||
            fqname.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") ||
            fqname.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") ||
            fqname.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
            fqname.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;") || 
            fqname.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;")) {
            // createStatement variants are wrapped as well, but visitInsn injects nothing for
            // them, so they only receive the larger limits set in visitMaxs.
            methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
       }
       return methodVisitor;
    }

    /**
     * Rewrites one matched method. The constructor records its return kind, visitInsn adds the
     * statement-recording hook, and visitMaxs enlarges the limits.
     */
    private class MethodProcessor extends LocalVariablesSorter {

        private String fq_method_name;
        private String method_name;
        private String returnType;

        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, desc, mv);
            fq_method_name = fqmname;
            setReturnTypeMethod(desc);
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
            
        }

        @Override
        public void visitInsn(int opcode) {
            // () ->Object,Primitive,Void
            if ((opcode >= IRETURN && opcode <= RETURN)
                    && (fq_method_name.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
                        fq_method_name.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") ||
                        fq_method_name.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") ||
                        fq_method_name.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") ||
                        fq_method_name.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") ||
                        fq_method_name.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
                        fq_method_name.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;") ||
                        fq_method_name.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;"))) {
                // The DUP copies the value on top of the stack. That is the returned statement.
                // saveQueryInMap consumes the copy and the original is
                // still there for the return. Slot 1 holds the SQL String argument because slot 0
                // is "this".
                mv.visitInsn(DUP);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "saveQueryInMap", "(Ljava/lang/Object;Ljava/lang/String;)V");
            }
            // The original opcode is always emitted after the hook, so non-return instructions and
            // unmatched methods pass through unchanged.
            mv.visitInsn(opcode);
        }

        @Override
        public void visitEnd() {
            mv.visitEnd();
        }

        /**
         * The hook pushes at most two extra stack entries, the DUP copy and the SQL string, which
         * fits within the 8 added here.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            //Need to modify these values as these needs to be incremented by values used while instrumentation.
            super.visitMaxs(maxStack + 8, maxLocals + 2);
        }
    }
}
