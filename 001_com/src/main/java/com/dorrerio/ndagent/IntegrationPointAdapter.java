/*
 * Rewrites classes with ASM by forwarding every class event unchanged to the next visitor, and
 * wrapping selected methods in a MethodProcessor. visit must run first, because it records the
 * dotted class name that visitMethod uses. For each method, visitMethod builds a key from the
 * class name, method name and descriptor, and asks NDClassTypeConfig for flags. Methods flagged as
 * inside an entry point get the wrapper, which reserves extra locals and classifies the return
 * type. The fields for name, descriptor and flags are overwritten per method, so they only
 * describe the method visited last.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class IntegrationPointAdapter extends ClassVisitor implements Opcodes {

	private String class_name;
    private String headerName = NDHelper.headerName;
    private String cavRequestNetDelayHeader = NDHelper.cavRequestNetDelayHeader;
    private String cavResponseNetDelayHeader = NDHelper.cavResponseNetDelayHeader;
    private String requestLength = "Content-Length";
    /**
     * These three fields and ndAgentFlags are reassigned on every visitMethod call rather than
     * kept per method.
     */
    private String fqname = "";
    private String methodName = "";
    private String fqdesc = "";
    private int startTime, startTimeInNano;
    int cookieObj,cookieStr;
    private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
    private String otlMethod = "";
    private String otlMethodSignature = "";

    // Return types - 0 -> Object, 1 -> boolean/char/byte/short/int, 2 -> long, 3 -> float, 4 -> double, 5 -> void or other
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    public IntegrationPointAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        // ASM gives internal names with slashes, so for example "com/x/Foo" becomes "com.x.Foo"
        // before it is used in the lookup key.
        class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The next visitor's method visitor is obtained first, so a wrapper delegates to it and an
        // unflagged method passes through untouched.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

        // For example, class com.x.Foo, method run and descriptor (I)V give "com.x.Foo.run(I)V";
        // the empty string adds nothing.
        fqname = class_name + "." + name + "" + desc;

        methodName = name;
        fqdesc = desc;

        ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);

        // isMethodInsideEntryPoint this is the flag whether method is entry point
        if (ndAgentFlags.isMethodInsideEntryPoint)
        {
        		methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
        }

        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    private class MethodProcessor extends TryCatchLocalAdapter {
        private final Label kTryBlockStart = new Label();
        private final Label kTryBlockEnd = new Label();
        private final Label lCatchBlockStart = new Label();
        private final Label khandler = new Label();
        private final Label kCatchBlockEnd = new Label();
        private final Label kFinallyBlockEnd = new Label();

        /**
         * Field initializers run after the superclass constructor, so these locals are reserved
         * before setReturnTypeMethod runs in the constructor body.
         */
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
        private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
        private int bigQueryUrl = newLocal(Type.getType("Ljava/lang/Object;"));
        private int requestDelayHeader = newLocal(Type.getType("Ljava/lang/Object;"));
        private int responseStartTimeHeader = newLocal(Type.getType("Ljava/lang/Object;"));
        private int responseHeaderValue = newLocal(Type.getType("Ljava/lang/Object;"));
        private int argumentValue = newLocal(Type.getType("Ljava/lang/String;"));
        private int returnValueIndex = newLocal(Type.getType("Ljava/lang/String;"));

        private int methRetType = 0; // Object

        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(458752, access, method_name, desc, mv); // ASM7 API level
            setReturnTypeMethod(desc);
        }

        /**
         * The return type is read from the first character after ')'. For example,
         * "(Ljava/lang/String;)J" yields 'J' and so RTYPE_LONG, and "()V" falls to the default and
         * yields 5.
         */
        private void setReturnTypeMethod(String desc) {
            // This is set before parsing so that RTYPE_OBJECT remains if charAt throws.
            methRetType = RTYPE_OBJECT;
            try {
                // If ')' is missing, indexOf gives -1 and the index becomes 0, so '(' is read and
                // the default case applies. If ')' is the last character, charAt throws and the
                // catch keeps RTYPE_OBJECT.
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);
                switch(firstChar) {
                case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'J': methRetType = RTYPE_LONG; break;
                case 'F': methRetType = RTYPE_FLOAT; break;
                case 'D': methRetType = RTYPE_DOUBLE; break;
                case 'L': methRetType = RTYPE_OBJECT; break;
                case '[': methRetType = RTYPE_OBJECT; break;
                default:
                    methRetType = 5; // void or not a valid return type
                }
            } catch (Exception ex) {
                // Problem in parsing the method description
                if (NDHelper.logLevel > 5) ex.printStackTrace();
            }
        }
    }; 

}
