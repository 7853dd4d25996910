/*
 * Rewrites the bytecode of JDK and WebLogic HTTP connection classes so that chosen connect,
 * stream, request-writing and response-parsing methods report to the NDSys and NDSysEx hooks when
 * they start and when they return. visitMethod wraps every method of a matching class in a
 * MethodProcessor. Its visitCode records start times, allocates locals and, when the method's
 * class, name and descriptor match a known target, emits the entry callout. visitInsn then emits
 * the matching exit callout before each return, and visitMaxs appends a Throwable handler over the
 * body of non-constructors. The outer fields fqname, startTime and startTimeInNano are shared by
 * all MethodProcessors, so each method must be fully visited before visitMethod is called for the
 * next one.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/*  Class to instrument JDKHttpclient calls          */
public class JdkHttpClientAdapter extends ClassVisitor implements Opcodes {
    private String class_name;
    private String fqname = "";
    /**
     * Read once from NDHelper when the adapter is built and written into the generated code as a
     * constant, so later changes to NDHelper.headerName do not reach classes already transformed.
     */
    private String headerName;
    /**
     * Set while generating the HttpURLConnection entry code and emitted as string constants for
     * NDSys.setOtlHeaders; they carry no per-request state.
     */
    private String otlMethod = "";
    private String otlMethodSignature = "";
    /**
     * Local slots reassigned by newLocal in visitCode for each method; the entry helpers load them
     * with LLOAD because each holds a long that takes two slots.
     */
    private int startTime;  // Add new local variable
    private int startTimeInNano; 
    /**
     * Return kinds chosen by setReturnTypeMethod; addReturnStatementInFinally maps each to the
     * default-value return on the handler path, and a void method gets 5, which falls to the plain
     * RETURN default.
     */
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    public JdkHttpClientAdapter(int api, ClassVisitor cv) {
        super(api, cv);
        this.headerName =  NDHelper.headerName;
    }

    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        class_name = name.replace('/', '.');
    }

    public MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        fqname = class_name + "." + name + "" + desc;
        // startsWith also takes in nested classes whose names add a dollar suffix to these
        // prefixes; every method of a matching class gets a MethodProcessor even when no callout
        // targets it, so it still gains the timing locals and, if not a constructor, the Throwable
        // handler.
        if(class_name.startsWith("sun.net.www.protocol.http.HttpURLConnection") || class_name.startsWith("sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection") || class_name.startsWith("sun.net.www.http.HttpClient") || class_name.startsWith("weblogic.net.http.HttpClient") || class_name.startsWith("weblogic.net.http.HttpURLConnection"))
        {
            mv = new MethodProcessor(fqname, name, access, desc, mv);
        }
        return mv;
    }

    /**
     * Forwards straight to the next visitor and adds no class-level members.
     */
    public void visitEnd() {
        cv.visitEnd();
    }

    /**
     * Per-method rewriter: visitCode adds the prologue and entry callout, visitInsn the exit
     * callout before each return, and visitMaxs the trailing handler; injected instructions go
     * straight to mv so indices from newLocal, already in the rewritten frame, are not remapped a
     * second time.
     */
    private class MethodProcessor extends LocalVariablesSorter {
        private int methRetType = RTYPE_OBJECT;
        /**
         * Allocated in a field initializer, which runs after the LocalVariablesSorter constructor
         * has set up the frame, so the slot exists before visitCode; it holds the String returned
         * by handleJdkHttpClientBackendCall.
         */
        private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
        private final Label kTryBlockStart = new Label();
        private final Label kTryBlockEnd = new Label();
        private final Label lCatchBlockStart = new Label();
        private final Label khandler = new Label();
        private final Label kCatchBlockEnd = new Label();
        private final Label kFinallyBlockEnd = new Label();
        /**
         * Holds the caught Throwable in the appended handler so that both the rethrow branch and
         * the hook branch can reload it.
         */
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
        /**
         * Int-typed flag set to 0 in visitCode and to 1 by the HttpURLConnection entry helpers;
         * their exit helpers test it so the exit callout runs only where the entry callout ran.
         */
        private int entryDone;
        
        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, desc, mv);
            // fqmname and method_name are not stored; the class reads the outer fqname instead,
            // which at this point already names this method.
            setReturnTypeMethod(desc);
        }

        /**
         * Looks at the first character after the closing parenthesis: for (Ljava/lang/String;I)V
         * that is V, reaching the default, and for ()J it is J, giving RTYPE_LONG.
         */
        private void setReturnTypeMethod(String desc){
            methRetType = RTYPE_OBJECT;
            try{
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);
                switch(firstChar){
                    case 'Z': //Boolean
                    case 'I': //Integer
                    case 'S': //Short 
                    case 'B': //Byte
                    case 'C': //Char
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'L': // Object type
                        methRetType = RTYPE_OBJECT;
                        break;
                    case 'J' :
                        methRetType = RTYPE_LONG;
                        break;
                    case '[':
                        methRetType = RTYPE_OBJECT;
                        break;
                    case 'D':
                        methRetType = RTYPE_DOUBLE;                   
                        break;
                    case 'F' :
                        methRetType = RTYPE_FLOAT;
                        break;
                    default:
                        // void: plain return
                        methRetType = 5; 
                        break;
                }
            }catch(Exception e){
                // If ')' is the last character, charAt throws; the exception is only logged and
                // methRetType keeps RTYPE_OBJECT from the first line.
                if (NDHelper.logLevel > 5) { e.printStackTrace();}
            }
        }
        
        /**
         * Reports the start times and getURL() to handleJdkHttpClientBackendCall, keeps its String
         * result in trxID, adds the header only when the connection is neither connected nor
         * connecting and the result is non-null, then calls entryOnBackendCall and sets entryDone.
         */
        public void onHttpURLConnectionEntry(){
            Label skipHeader = new Label();
            Label skipCall = new Label();
            
            mv.visitVarInsn(Opcodes.LLOAD, startTime);             // start time in millis
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);       // start time in nano
            mv.visitVarInsn(Opcodes.ALOAD, 0);                     // target end point.
            mv.visitMethodInsn(INVOKEVIRTUAL, "sun/net/www/protocol/http/HttpURLConnection", "getURL", "()Ljava/net/URL;");
            // The stack holds two longs and a URL, five slots, which this call consumes, leaving
            // its String result for ASTORE.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleJdkHttpClientBackendCall", "(JJLjava/lang/Object;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);

            // The backend call is reported before these checks, so it is recorded even when the
            // header step is skipped; URLConnection.setRequestProperty throws
            // IllegalStateException once connected, so the header is added only while both flags
            // are false.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, "sun/net/www/protocol/http/HttpURLConnection", "connected", "Z"); // checking if connected is true or false
            mv.visitJumpInsn(IFNE, skipCall);  // Jump to skipCall if connected is true

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, "sun/net/www/protocol/http/HttpURLConnection", "connecting", "Z"); // checking if connecting is true or false
            mv.visitJumpInsn(IFNE, skipCall);  // Jump to skipCall if connecting is true
            
            // A null transaction id skips both the header and setOtlHeaders.
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, skipHeader);
            
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sun/net/www/protocol/http/HttpURLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
         
            // These assignments happen during instrumentation; the values only feed the two
            // constants loaded below.
            otlMethod =  "setRequestProperty";
            otlMethodSignature = "String.class,String.class";
            mv.visitVarInsn(Opcodes.ALOAD, 0); // To Load HttpUrlObj for header inyection
            mv.visitLdcInsn(otlMethod); // pass the method name on which instrumnetation need to be done
            mv.visitLdcInsn(otlMethodSignature); // pass the method signature on the above method for overloding resolution
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");

            // Both labels mark the same spot, so every skip path still reaches entryOnBackendCall.
            mv.visitLabel(skipHeader);
            mv.visitLabel(skipCall);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
            // Set after entryOnBackendCall, so entryDone is 1 only on paths that made the entry
            // call.
            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitVarInsn(Opcodes.ISTORE, entryDone);
        }

        /**
         * Skips everything when entryDone is 0; otherwise calls exitOnBackendCall and then one
         * handleHTTPBackendCallMonitor overload. The sequence leaves the operand stack as it found
         * it, so the value about to be returned stays on top.
         */
        public void onHttpURLConnectionExit(){
            Label end = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, entryDone);
            mv.visitJumpInsn(IFEQ, end);
            // Remove the monitor from stack
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            // Evaluated in the agent while the class is transformed, not in the target method, so
            // the status-code variant is fixed per class; here fqname names a sun
            // HttpURLConnection method, and only getInputStream qualifies.
            if(NDSys.isEnableStatusCodeErrorDetection() && fqname.contains(".getInputStream("))
            {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "sun/net/www/protocol/http/HttpURLConnection", "getResponseCode", "()I");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
                // Jumps past the no-argument overload so that this path makes exactly one monitor
                // call.
                mv.visitJumpInsn(GOTO, end); 
            }
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(end);
        }

        /**
         * Reads the url field directly, sets no header and leaves entryDone alone, because this
         * entry and onHttpClientExit are both emitted without a runtime guard for the same seven
         * methods and stay paired.
         */
        public void onHttpClientEntry(){
            mv.visitVarInsn(Opcodes.LLOAD, startTime);             // start time in millis
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);       // start time in nano
            mv.visitVarInsn(Opcodes.ALOAD, 0);                     // target end point.
            mv.visitFieldInsn(Opcodes.GETFIELD, "sun/net/www/http/HttpClient", "url", "Ljava/net/URL;");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleJdkHttpClientBackendCall", "(JJLjava/lang/Object;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }

        /**
         * Not guarded by entryDone, matching the unguarded onHttpClientEntry; the two calls take
         * no arguments and push nothing, so the return value below them is untouched.
         */
        public void onHttpClientExit(){
            // Remove the monitor from stack
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
        }

        /**
         * WebLogic counterpart of onHttpURLConnectionEntry: it checks state through isConnected()
         * rather than the connected and connecting fields, and it makes no setOtlHeaders call.
         */
        public void onWeblogicHttpURLConnectionEntry(){
            Label skipHeader = new Label();
            Label skipCall = new Label();
            mv.visitVarInsn(Opcodes.LLOAD, startTime);             // start time in millis
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);       // start time in nano
            mv.visitVarInsn(Opcodes.ALOAD, 0);                     // target end point.
            mv.visitMethodInsn(INVOKEVIRTUAL, "weblogic/net/http/HttpURLConnection", "getURL", "()Ljava/net/URL;");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleJdkHttpClientBackendCall", "(JJLjava/lang/Object;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "weblogic/net/http/HttpURLConnection", "isConnected", "()Z"); // checking if connected is true or false
            mv.visitJumpInsn(IFNE, skipCall);  // Jump to skipCall if connected is true
            
            // Skips the header when the backend-call handler returned null.
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, skipHeader);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "weblogic/net/http/HttpURLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
            
            // Shared landing point for the connected and null-id skips, ahead of
            // entryOnBackendCall.
            mv.visitLabel(skipHeader);
            mv.visitLabel(skipCall);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitVarInsn(Opcodes.ISTORE, entryDone);
        }

        /**
         * Mirrors onHttpURLConnectionExit for the WebLogic class: guarded by entryDone, with the
         * response-code variant chosen during transformation for getInputStream only.
         */
        public void onWeblogicHttpURLConnectionExit(){
            Label end = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, entryDone);
            mv.visitJumpInsn(IFEQ, end);
            // Remove the monitor from stack
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if(NDSys.isEnableStatusCodeErrorDetection() && fqname.contains(".getInputStream("))
            {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, "weblogic/net/http/HttpURLConnection", "getResponseCode", "()I");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
                mv.visitJumpInsn(GOTO, end); 
            }
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(end);
        }

        /**
         * Reads the WebLogic HttpClient url field; like onHttpClientEntry it has no guard and is
         * paired with an unguarded exit for the same three methods.
         */
        public void onWeblogicHttpClientEntry(){
            mv.visitVarInsn(Opcodes.LLOAD, startTime);             // start time in millis
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);       // start time in nano
            mv.visitVarInsn(Opcodes.ALOAD, 0);                     // target end point.
            mv.visitFieldInsn(Opcodes.GETFIELD, "weblogic/net/http/HttpClient", "url", "Ljava/net/URL;");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleJdkHttpClientBackendCall", "(JJLjava/lang/Object;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);
                    
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }

        public void onWeblogicHttpClientExit(){
            // Remove the monitor from stack
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
        }

        /**
         * Runs once before the original body: it opens the protected range, captures both clocks,
         * zeroes entryDone, then the else-if chain emits at most one entry callout by matching
         * fqname.
         */
        public void visitCode(){
            super.visitCode();
            // Placed before the prologue, so in non-constructors the appended handler also covers
            // the injected timing and entry code.
            mv.visitLabel(kTryBlockStart);

            // Allocated here, not in field initializers, and stored in the outer fields that the
            // entry helpers read while this method is being generated.
            startTime = newLocal(Type.LONG_TYPE); 
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
            mv.visitVarInsn(Opcodes.LSTORE, startTime);
            startTimeInNano = newLocal(Type.LONG_TYPE); 
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
            mv.visitVarInsn(Opcodes.LSTORE, startTimeInNano); 
            // Assigned 0 up front because the exit code loads entryDone on every return path,
            // including paths where the entry was skipped, and the verifier rejects a load from a
            // local that may be unassigned.
            entryDone = newLocal(Type.BOOLEAN_TYPE);
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, entryDone);

            // A method of a matching class that hits none of these branches still keeps the
            // prologue above.
            if (fqname.startsWith("sun.net.www.protocol.http.HttpURLConnection.connect()V")) {
                Label skip = new Label();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, "sun/net/www/protocol/http/HttpURLConnection", "connected", "Z"); // checking if connected is true or false
                mv.visitJumpInsn(IFNE, skip);  // Jump to skip if connected is true

                // The code below will inject your custom logic if connected is false
                onHttpURLConnectionEntry();
                mv.visitLabel(skip);    // Label to jump if connected is true
            }else if (fqname.startsWith("sun.net.www.protocol.http.HttpURLConnection.getInputStream()Ljava/io/InputStream;")) {
                //HttpURLConnection: java.io.InputStream getInputStream()
                Label skip = new Label();
                // When the inputStream field is already non-null, the entry is skipped at run time
                // and, through entryDone, so is the exit.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, "sun/net/www/protocol/http/HttpURLConnection", "inputStream", "Ljava/io/InputStream;");
                mv.visitJumpInsn(IFNONNULL, skip);
                
                onHttpURLConnectionEntry();
                mv.visitLabel(skip);    // Label to jump if inputStream is already set
            }else if (fqname.contains("sun.net.www.protocol.http.HttpURLConnection.getOutputStream()Ljava/io/OutputStream;")) {
                // No runtime guard here; the connected and connecting checks inside
                // onHttpURLConnectionEntry affect only the header.
                onHttpURLConnectionEntry();
            }else if (fqname.startsWith("sun.net.www.http.HttpClient.openServer(Ljava/lang/String;I)V") || fqname.startsWith("sun.net.www.http.HttpClient.openServer()V") || fqname.startsWith("sun.net.www.http.HttpClient.writeRequests(Lsun/net/www/MessageHeader;)V") || fqname.startsWith("sun.net.www.http.HttpClient.writeRequests(Lsun/net/www/MessageHeader;Lsun/net/www/http/PosterOutputStream;)V") || fqname.startsWith("sun.net.www.http.HttpClient.writeRequests(Lsun/net/www/MessageHeader;Lsun/net/www/http/PosterOutputStream;Z)V") || fqname.startsWith("sun.net.www.http.HttpClient.parseHTTP(Lsun/net/www/MessageHeader;Lsun/net/ProgressSource;Lsun/net/www/protocol/http/HttpURLConnection;)Z") || fqname.startsWith("sun.net.www.http.HttpClient.parseHTTPHeader(Lsun/net/www/MessageHeader;Lsun/net/ProgressSource;Lsun/net/www/protocol/http/HttpURLConnection;)Z")) {
                onHttpClientEntry();
            }else if (fqname.startsWith("weblogic.net.http.HttpURLConnection.connect()V")) {
                // If Already Connected then no need to update request header 
                Label skip = new Label();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "weblogic/net/http/HttpURLConnection", "isConnected", "()Z"); // checking if connected is true or false
                mv.visitJumpInsn(IFNE, skip);  // Jump to skip if connected is true

                // The code below will inject your custom logic if connected is false
                onWeblogicHttpURLConnectionEntry();
                mv.visitLabel(skip);    // Label to jump if connected is true  
            }else if (fqname.startsWith("weblogic.net.http.HttpURLConnection.getInputStream()Ljava/io/InputStream;")) {
                //HttpURLConnection: java.io.InputStream getInputStream()
                Label skip = new Label();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, "weblogic/net/http/HttpURLConnection", "inputStream", "Ljava/io/InputStream;");
                mv.visitJumpInsn(IFNONNULL, skip);
                
                onWeblogicHttpURLConnectionEntry();
                mv.visitLabel(skip);    // Label to jump if inputStream is already set
            }else if (fqname.contains("weblogic.net.http.HttpURLConnection.getOutputStream()Ljava/io/OutputStream;")) {
                onWeblogicHttpURLConnectionEntry();
            }else if (fqname.startsWith("weblogic.net.http.HttpURLConnection.writeRequests()V")) {
                onWeblogicHttpURLConnectionEntry();
            }else if (fqname.startsWith("weblogic.net.http.HttpClient.openServer(Ljava/lang/String;I)V") || fqname.startsWith("weblogic.net.http.HttpClient.openServer()V") || fqname.startsWith("weblogic.net.http.HttpClient.parseHTTP(Lsun/net/www/MessageHeader;)V")) {
                onWeblogicHttpClientEntry();
            }else if (fqname.startsWith("sun.net.www.http.HttpClient.getOutputStream()Ljava/io/OutputStream;")) {
                // These two branches only hand the HttpClient instance to NDSysEx; they set no
                // entryDone and have no exit callout in visitInsn.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setPrintStream", "(Ljava/lang/Object;)V");
            }else if (fqname.startsWith("sun.net.www.http.HttpClient.getInputStream()Ljava/io/InputStream;")) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setInputStream", "(Ljava/lang/Object;)V");
            }
            
        }
        
        public void visitInsn(int opcode){
            // IRETURN through RETURN spans the six return opcodes; ATHROW is outside the range, so
            // thrown exits reach only the handler appended in visitMaxs.
            if (opcode >= IRETURN && opcode <= RETURN){
                // The exit callout is emitted on every path but only runs when the entry callout
                // ran, so connect() on an already connected instance reports nothing.
                if (fqname.startsWith("sun.net.www.protocol.http.HttpURLConnection.connect()V") || fqname.startsWith("sun.net.www.protocol.http.HttpURLConnection.getInputStream()Ljava/io/InputStream;") || fqname.startsWith("sun.net.www.protocol.http.HttpURLConnection.getOutputStream()Ljava/io/OutputStream;")) {
                    onHttpURLConnectionExit(); 
                }else if (fqname.startsWith("sun.net.www.http.HttpClient.openServer(Ljava/lang/String;I)V") || fqname.startsWith("sun.net.www.http.HttpClient.openServer()V") || fqname.startsWith("sun.net.www.http.HttpClient.writeRequests(Lsun/net/www/MessageHeader;)V") || fqname.startsWith("sun.net.www.http.HttpClient.writeRequests(Lsun/net/www/MessageHeader;Lsun/net/www/http/PosterOutputStream;)V") || fqname.startsWith("sun.net.www.http.HttpClient.writeRequests(Lsun/net/www/MessageHeader;Lsun/net/www/http/PosterOutputStream;Z)V") || fqname.startsWith("sun.net.www.http.HttpClient.parseHTTP(Lsun/net/www/MessageHeader;Lsun/net/ProgressSource;Lsun/net/www/protocol/http/HttpURLConnection;)Z") || fqname.startsWith("sun.net.www.http.HttpClient.parseHTTPHeader(Lsun/net/www/MessageHeader;Lsun/net/ProgressSource;Lsun/net/www/protocol/http/HttpURLConnection;)Z")) {
                    onHttpClientExit(); 
                }else if (fqname.startsWith("weblogic.net.http.HttpURLConnection.connect()V") || fqname.startsWith("weblogic.net.http.HttpURLConnection.getInputStream()Ljava/io/InputStream;") || fqname.contains("weblogic.net.http.HttpURLConnection.getOutputStream()Ljava/io/OutputStream;") || fqname.startsWith("weblogic.net.http.HttpURLConnection.writeRequests()V")) {
                    onWeblogicHttpURLConnectionExit(); 
                }else if (fqname.startsWith("weblogic.net.http.HttpClient.openServer(Ljava/lang/String;I)V") || fqname.startsWith("weblogic.net.http.HttpClient.openServer()V") || fqname.startsWith("weblogic.net.http.HttpClient.parseHTTP(Lsun/net/www/MessageHeader;)V")) {
                    onWeblogicHttpClientExit(); 
                }
            }
            // The original return is passed on after the callout; returns written by
            // addReturnStatementInFinally go straight to mv and never come through here.
            super.visitInsn(opcode);
        }

        /**
         * Called once after the body, so kTryBlockEnd lands after the last original instruction
         * and the handler code follows it.
         */
        public void visitMaxs(int maxStack, int maxLocals){
            //if not constructor then we adding try catch code
            if(!fqname.contains(".<init>("))
            {
                //creating new try catch block before overloading existing maxStack,maxLocals
                super.visitTryCatchBlock(kTryBlockStart, kTryBlockEnd, khandler, "java/lang/Throwable");
                // The handler declared just above comes after the method's own handlers in the
                // exception table, so it only receives exceptions they do not catch; this call
                // then appends the handler code itself.
                addTryFinallyCodeCallout(mv);
            }
            // LocalVariablesSorter.visitMaxs passes its own count of used slots, including those
            // from newLocal, in place of the local figure; the stack margin of 16 exceeds the five
            // slots the deepest injected sequence pushes.
            super.visitMaxs(maxStack + 16, maxLocals + 4);
        }
        
         // Add the monitor code to declare try-catch-finally code
        private void addTryFinallyCodeCallout(MethodVisitor mv){ 
            // Closes the protected range; the GOTO skips the handler if execution falls through
            // from the body.
            mv.visitLabel(kTryBlockEnd);
            mv.visitJumpInsn(Opcodes.GOTO, kCatchBlockEnd);
            mv.visitLabel(khandler);
            Label skipTrycatch = new Label();
            // The JVM pushes the caught Throwable on entry to the handler; it is saved before the
            // mode check consumes the stack.
            mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
            // Unlike the status-code option, this mode is checked at run time for each caught
            // Throwable; when it is off, the Throwable is rethrown unchanged.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
            mv.visitJumpInsn(IFEQ, skipTrycatch);
            
            Label exceptionCase = new Label();
            mv.visitLabel(exceptionCase);
            
            // write monitor exit call in case of exception
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCallExceptionCase", "()V");
            // cal instrumentation handler with appended throwable obj
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleIntegrationPointMonitorExceptionCase", "(Ljava/lang/Throwable;)V");
            // The hook rethrows the Throwable itself, except on AWS Lambda, where it returns and the
            // method ends with the default return.
            mv.visitJumpInsn(GOTO, kCatchBlockEnd);
            
            mv.visitLabel(skipTrycatch); 
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitInsn(ATHROW);
            
            mv.visitLabel(kCatchBlockEnd);
                      
            // The code at kCatchBlockEnd has to end in a return whose opcode matches the method descriptor,
            // or the class fails verification; the default value chosen per return kind is emitted
            // below.
            addReturnStatementInFinally(mv);
        }
        
        private void addReturnStatementInFinally(MethodVisitor mv){
            switch (methRetType) {
                case RTYPE_OBJECT:
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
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
                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    break;
                default:
                    mv.visitInsn(Opcodes.RETURN);
                    break;
            }
        }        
    }
}
