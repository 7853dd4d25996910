/*
 * Rewrites selected methods of asynchronous HTTP and web-service client classes so that calls into
 * the NDSys and NDSysEx helpers run when those methods start and just before they return.
 * visitMethod builds a dotted class, method and descriptor string and asks NDClassTypeConfig
 * whether the method lies inside an entry point; only then is a MethodProcessor placed in the
 * visitor chain. The processor matches that string against fixed library signatures. It injects
 * timing capture and start hooks in visitCode, result and hash-code hooks before each return in
 * visitInsn, and a rethrowing Throwable handler plus a default return in visitMaxs. The name,
 * flags and timing-slot fields live on the outer instance, so each method must be fully visited
 * before the next visitMethod call.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class AsyncIntegrationPointAdapter extends ClassVisitor implements Opcodes {

    private String class_name;
    /**
     * Header name written on outgoing Apache async requests, copied from NDHelper when the adapter
     * is constructed.
     */
    private String headerName = NDHelper.headerName;
    private String requestLength = "Content-Length";
    /**
     * Dotted owner, method name and descriptor of the method being visited; every branch in
     * MethodProcessor tests it with contains or startsWith.
     */
    private String fqname = "";
    private String methodName = "";
    /**
     * Local slots obtained from newLocal in visitCode, only when the async callout flag is set;
     * they are written through mv directly, so the sorter does not remap them again.
     */
    private int startTime;
    private int startTimeInNano;
    int cookieObj;
    int cookieStr;
    /**
     * Flags for the current method, replaced on every visitMethod call and read later by the
     * processor in visitCode and visitMaxs.
     */
    private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
    /**
     * Method name and parameter list passed as plain strings to setOtlHeaders; both are set in
     * visitCode just before that call is emitted.
     */
    private String otlMethod = "";
    private String otlMethodSignature = "";

    //For return type of a method
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL  = 1;
    private static final int RTYPE_LONG   = 2;
    private static final int RTYPE_FLOAT  = 3;
    private static final int RTYPE_DOUBLE = 4;

    public AsyncIntegrationPointAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        // Internal names use slashes, so "a/b/C" becomes "a.b.C", the form the fqname checks
        // expect.
        class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);
        MethodVisitor mv;

        // Example: method run with descriptor "()V" in class a.b.C gives "a.b.C.run()V", which is
        // the text the library signature checks search in.
        fqname = class_name + "." + name + "" + desc;
        methodName = name;

        ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);
        //instrument only methods flagged as inside an entry point
        if (ndAgentFlags.isMethodInsideEntryPoint) {
            // The processor wraps the next visitor, so everything it emits reaches mv2; methods
            // that are not flagged pass through unchanged.
            mv = new MethodProcessor(fqname, name, access, desc, mv2);
        } else {
            mv = mv2;
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    /**
     * Extends LocalVariablesSorter so newLocal can add slots after the arguments without clashing
     * with the method's own locals. Injected loads and stores go to mv directly, bypassing the
     * sorter's remapping, so argument slots such as 1, 2 and 7 and the indices newLocal returns
     * are used as real slot numbers.
     */
    private class MethodProcessor extends LocalVariablesSorter {

        /**
         * kTryBlockStart is placed in visitCode and the other labels in visitMaxs after the body;
         * kTryBlockStart to kTryBlockEnd is the protected range and khandler is its handler.
         */
        private final Label kTryBlockStart = new Label();
        private final Label kTryBlockEnd = new Label();
        private final Label lCatchBlockStart = new Label();
        private final Label khandler = new Label();
        private final Label kCatchBlockEnd = new Label();
        private final Label kFinallyBlockEnd = new Label();
        /**
         * Field initialisers run after the super constructor has fixed the argument layout, so
         * newLocal gives slots above the arguments; trxID later holds the String returned by
         * handleHttpAsyncRequestProducerObject.
         */
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
        private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
        private int methRetType = RTYPE_OBJECT;

        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, desc, mv);
            // Decided once per method from the descriptor, before any code is visited, for the
            // default return that visitMaxs appends.
            setReturnTypeMethod(desc);
        }
        
        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT;

            try {
                // The return type starts right after ')'. Example: "(Ljava/lang/String;)I" has ')'
                // at index 19, so index 20 is 'I' and the code becomes 1. If nothing follows ')',
                // charAt throws, the catch prints only when logLevel exceeds 5, and the code stays
                // RTYPE_OBJECT from the reset above.
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);

                switch (firstChar) {
                    case 'L':  //Object
                    case '[':
                        methRetType = RTYPE_OBJECT;
                        break;
                    case 'Z':  //Boolean
                    case 'I':  //Integer
                    case 'C':  //Character
                    case 'B':  //Byte
                    case 'S':  //Short
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'J':  //Long
                        methRetType = RTYPE_LONG;
                        break;
                    case 'F':  //Float
                        methRetType = RTYPE_FLOAT;
                        break;
                    case 'D':  //Double
                        methRetType = RTYPE_DOUBLE;
                        break;
                    default:
                        // Reached for 'V'; addReturnStatementInFinally has no case for 5, so its
                        // default branch emits a plain RETURN.
                        methRetType = 5;
                        break;
                }
            } catch (Exception e) {
                if (NDHelper.logLevel > 5) {
                    e.printStackTrace();
                }
            }
        }   

        @Override
        public void visitCode() {
            super.visitCode();            

            // Insert a label at the beginning of main method as start label of its try block.
            // Actually at this point coming instructions will be inserted into protected region.
            mv.visitLabel(kTryBlockStart);

            Label afterTryStart = new Label();
            mv.visitLabel(afterTryStart);

            // Entry hooks depend on this flag, while the return hooks in visitInsn depend only on
            // fqname.
            if (ndAgentFlags.AsynchttpCallOut) {
                startTime = newLocal(Type.LONG_TYPE);
                Label timeStartLabel = new Label();
                mv.visitLabel(timeStartLabel);
                // Wall-clock and nanosecond start readings are stored before any library code runs
                // so the handlers below can receive both.
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
                mv.visitVarInsn(Opcodes.LSTORE, startTime);
                
                startTimeInNano = newLocal(Type.LONG_TYPE);
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
                mv.visitVarInsn(Opcodes.LSTORE, startTimeInNano);
                
                //ApacheNioClient start (In case of Async client)
                if (fqname.contains("org.apache.http.impl.nio.client.InternalHttpAsyncClient.execute(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;")) {
                    // Apache NIO client: the first argument, the request producer, goes with both
                    // start times to the helper, and its String result is stored in trxID.
                    mv.visitVarInsn(LLOAD, startTime);//start time
                    mv.visitVarInsn(LLOAD, startTimeInNano);//start time in nanoseconds
                    mv.visitVarInsn(ALOAD, 1);// first argument
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHttpAsyncRequestProducerObject", "(JJLjava/lang/Object;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ASTORE, trxID);
                    
                    Label skipHeaderLabel = new Label();
                    mv.visitVarInsn(Opcodes.ALOAD, trxID);
                    // A null trxID skips both header calls but still reaches entryOnBackendCall at
                    // skipHeaderLabel.
                    mv.visitJumpInsn(Opcodes.IFNULL, skipHeaderLabel);

                    // generateRequest is called on the producer and its result cast to HttpMessage
                    // so setHeader(headerName, trxID) can be invoked on it.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/nio/protocol/HttpAsyncRequestProducer", "generateRequest", "()Lorg/apache/http/HttpRequest;");
                    mv.visitTypeInsn(Opcodes.CHECKCAST, "org/apache/http/HttpMessage");

                    mv.visitLdcInsn(headerName);
                    mv.visitVarInsn(Opcodes.ALOAD, trxID);

                    mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpMessage", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
                    otlMethod = "setHeader";
                    otlMethodSignature = "String.class,String.class";

                    // generateRequest is called a second time to get the message passed to
                    // setOtlHeaders together with the method name and parameter list strings.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/nio/protocol/HttpAsyncRequestProducer", "generateRequest", "()Lorg/apache/http/HttpRequest;");
                    mv.visitTypeInsn(Opcodes.CHECKCAST, "org/apache/http/HttpMessage");

                    mv.visitLdcInsn(otlMethod);
                    mv.visitLdcInsn(otlMethodSignature);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");

                    mv.visitLabel(skipHeaderLabel);
                    // Placed after the label so both paths, header set or skipped, record the
                    // backend call entry; the matching exitOnBackendCall is added before the
                    // return in visitInsn.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
                }
                
                else if (fqname.contains("org.apache.http.concurrent.BasicFuture.failed(Ljava/lang/Exception;)Z")) {
                    // BasicFuture.failed gets only this entry call; the matching exitOnFailedCall
                    // is added before its return.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "entryOnFailedCall", "()V");
                } 
                
                else if (fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvokeAsync(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;")) {
                    // CXF JAX-RS async: the current URI of this WebClient goes with both start
                    // times to a helper that records the call without touching headers.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);      // Load 'this' (WebClient instance)
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, 
                                       "org/apache/cxf/jaxrs/client/WebClient", 
                                       "getCurrentURI", 
                                       "()Ljava/net/URI;");
                    mv.visitVarInsn(LLOAD, startTime); // Start time
                    mv.visitVarInsn(LLOAD, startTimeInNano); // Start time in nanoseconds
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                                    "com/dorrerio/ndutils/NDSys", 
                                    "handleHTTPBackendCallWithoutHeadersAsync", 
                                    "(Ljava/net/URI;JJ)V");
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
                }
                else if (fqname.startsWith("play.libs.ws.ahc.AhcWSRequest")) {
                // Play WS: every flagged method whose name starts with the AhcWSRequest class gets
                // this call with the request URL and no timing values.
                mv.visitVarInsn(Opcodes.ALOAD, 0); // Push 'this'
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, 
                                 "play/libs/ws/ahc/AhcWSRequest", 
                                 "getUrl", 
                                 "()Ljava/lang/String;"); // Call getUrl()
    
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                                 "com/dorrerio/ndutils/NDSysEx", 
                                 "handleHttpPlayAsyncCallout", 
                                 "(Ljava/lang/String;)V");
                } 
                
                else if (fqname.contains("org.asynchttpclient.DefaultAsyncHttpClient.execute")) {
                // AsyncHttpClient execute: both start times and the first argument go to
                // handleHttpAsyncCallout before the backend entry is recorded.
                mv.visitVarInsn(LLOAD, startTime); // Start time
                mv.visitVarInsn(LLOAD, startTimeInNano); // Start time in nanoseconds
                mv.visitVarInsn(Opcodes.ALOAD, 1); 
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                                 "com/dorrerio/ndutils/NDSysEx", 
                                 "handleHttpAsyncCallout", 
                                 "(JJLjava/lang/Object;)Ljava/lang/String;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
                }
            }
        }

        /**
         * IRETURN through RETURN are the six return opcodes, so hooks run just before each return,
         * with the method's result, if any, on the stack top. Every branch leaves the stack as it
         * found it, so the original return emitted at the end still sees its value. These hooks
         * are not gated by the async callout flag.
         */
        @Override
        public void visitInsn(int opcode) {
            // Instrument only the return instructions (IRETURN .. RETURN) of the method

            if (opcode >= IRETURN && opcode <= RETURN) {
                 // Instrumentation for Apache Async client 'start'
                if(fqname.contains("org.apache.http.impl.nio.client.InternalHttpAsyncClient.execute(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;")){
                    // Apache NIO execute: the backend exit pairs with entryOnBackendCall from
                    // visitCode, then a copy of the returned Future goes with fqname to the tier
                    // start hook.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processAsyncTierCalloutStart","(Ljava/lang/Object;Ljava/lang/String;)V");
                }else if(fqname.contains("org.apache.http.concurrent.BasicFuture.completed(Ljava/lang/Object;)Z")){
                    // Step 1: Load `this` and compute hashcode
                    mv.visitVarInsn(ALOAD, 0);                      // Load `this`
                    // Stack before this is [r], the method's boolean result; the hash makes it [r,
                    // h], SWAP gives [h, r] and DUP_X1 gives [r, h, r], so after the call only r
                    // remains for IRETURN.
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");  // hashcode = this.hashCode()

                    // The hashcode is swapped under the method's own return value, which is then
                    // copied above it, so with the argument and fqname the call gets the operands
                    // its descriptor (IZLjava/lang/Object;Ljava/lang/String;) lists, the real result
                    // in the Z slot.
                    mv.visitInsn(SWAP);
                    mv.visitInsn(DUP_X1);
                    mv.visitVarInsn(ALOAD, 1);                      // Load argument 1 (v)
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndCompleteCase", "(IZLjava/lang/Object;Ljava/lang/String;)V");
                }else if(fqname.contains("org.apache.http.concurrent.BasicFuture.failed(Ljava/lang/Exception;)Z")){
                    // Step 1: Load `this` and compute hashcode
                    mv.visitVarInsn(ALOAD, 0);                      // load `this`
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I"); // compute `this.hashCode()`
                    // Pairs with the entryOnFailedCall injected at method start.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "exitOnFailedCall", "(I)V"); // call exitOnFailedCall(hashcode)

                    // Step 2: Load `this` again and compute hashcode again (to pass same hashcode to processAsyncCalloutEndFailedCase)
                    mv.visitVarInsn(ALOAD, 0);                      // load `this`
                    mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I"); // compute `this.hashCode()`

                    // Step 3: Push arguments for processAsyncCalloutEndFailedCase, the real result
                    // in the Z slot
                    mv.visitInsn(SWAP);
                    mv.visitInsn(DUP_X1);
                    mv.visitVarInsn(ALOAD, 1);                   // argument 1 (Exception)
                    // The parameter is an Exception, so the cast to Throwable only widens it to
                    // match the helper's descriptor.
                    mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable"); // Cast to Throwable
                    mv.visitLdcInsn(fqname);

                    // Step 4: Call processAsyncCalloutEndFailedCase
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndFailedCase", "(IZLjava/lang/Throwable;Ljava/lang/String;)V");
                }else if(fqname.contains("org.apache.cxf.endpoint.ClientImpl.doInvoke(Lorg/apache/cxf/endpoint/ClientCallback;Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;")){
                    //ClientCallback v1  = (ClientCallback) Callback argument
                    Label end = new Label();
                    // CXF ClientImpl.doInvoke: the first argument, the client callback, is hashed
                    // and recorded as a start under fqname, then handed to
                    // retransformJaxwsClientCallback.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processRedisStart", "(ILjava/lang/String;)V");
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "retransformJaxwsClientCallback", "(Ljava/lang/Object;)V");
                }
                else if(fqname.contains("org.apache.cxf.jaxws.JaxwsClientCallback.handleResponse(Ljava/util/Map;[Ljava/lang/Object;)V")){
                    // JAX-WS callback completion: the callback's own hash goes to
                    // processAsyncCallComplete; handleException below does the same, so success
                    // and failure share one completion call.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");//thisHashCode
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
                }
                else if(fqname.contains("org.apache.cxf.jaxws.JaxwsClientCallback.handleException(Ljava/util/Map;Ljava/lang/Throwable;)V")){
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
                }
                else if(fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvokeAsync(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;")){  
                    
                    // Slot 0 holds this and each of the seven reference parameters takes one slot,
                    // so slot 7 holds the InvocationCallback, the last parameter.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
                    //InvocationCallback Object
                    mv.visitVarInsn(Opcodes.ALOAD, 7);  // Load argument 6 (index 6-> InvocationCallback<?>)
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processRedisStart", "(ILjava/lang/String;)V");

                }else if(fqname.contains("org.apache.cxf.jaxrs.client.JaxrsClientCallback.handleResponse(Ljava/util/Map;[Ljava/lang/Object;)V")){

                    // JAX-RS callback completion uses getCallbackHashCode on this rather than
                    // getHashCode, unlike the JAX-WS branches.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getCallbackHashCode", "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
                    
                }else if(fqname.contains("org.apache.cxf.jaxrs.client.JaxrsClientCallback.handleException(Ljava/util/Map;Ljava/lang/Throwable;)V")){
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getCallbackHashCode", "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
                    
                }
                else if (fqname.startsWith("play.libs.ws.ahc.AhcWSRequest")) {
                    // The returned reference on the stack top is copied and tagged with
                    // transaction type 2; the original stays for the return.
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitIntInsn(Opcodes.BIPUSH, 2);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                      "com/dorrerio/ndutils/NDSysEx", 
                      "setTransactionType", 
                      "(Ljava/lang/Object;I)V");
                    // if(v2 instanceof CompletionStage)
                    Label skipRedisLabel = new Label();
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitTypeInsn(Opcodes.INSTANCEOF, "java/util/concurrent/CompletionStage");
                    // INSTANCEOF leaves 1 or 0 and IFEQ jumps on 0, so only CompletionStage
                    // results are hashed and recorded as a start; both paths reach the label with
                    // just the return value on the stack.
                    mv.visitJumpInsn(Opcodes.IFEQ, skipRedisLabel);
                    // processRedisStart(getHashCode(v2), fqname)
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                      "com/dorrerio/ndutils/NDSysEx", 
                      "getHashCode", 
                      "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                      "com/dorrerio/ndutils/NDSysEx", 
                      "processRedisStart", 
                      "(ILjava/lang/String;)V");
                    // Label to skip when not instance of CompletionStage
                    mv.visitLabel(skipRedisLabel);

                }
                else if(fqname.contains("org.asynchttpclient.DefaultAsyncHttpClient.execute")){
                    // The backend exit pairs with the entry call from visitCode; the object in
                    // slot 2 is then hashed and recorded as a start under fqname.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
                    mv.visitVarInsn(Opcodes.ALOAD, 2);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
                    mv.visitLdcInsn(fqname);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processRedisStart", "(ILjava/lang/String;)V");
                }
                else if((fqname.contains("org.asynchttpclient") && fqname.contains("onCompleted()Ljava/lang/Object;") )) {
                    
                    // Any org.asynchttpclient method matching onCompleted()Object, in whichever
                    // class, reports completion keyed by the hash of this.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);

                    // Step 2: Call getHashCode(v1)
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                        "com/dorrerio/ndutils/NDSysEx", 
                        "getHashCode", 
                        "(Ljava/lang/Object;)I");

                    // Step 3: Push fqname string
                    mv.visitLdcInsn(fqname);

                    // Step 4: Call processAsyncCallComplete
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                        "com/dorrerio/ndutils/NDSysEx", 
                        "processAsyncCallComplete", 
                        "(ILjava/lang/String;)V");
                }
                else if((fqname.contains("org.asynchttpclient") && fqname.contains("onThrowable(Ljava/lang/Throwable;)V") )) {
                    // Same completion call for onThrowable, so handlers that end with an error
                    // reach the same helper as those that complete.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);

                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                        "com/dorrerio/ndutils/NDSysEx", 
                        "getHashCode", 
                        "(Ljava/lang/Object;)I");

                    mv.visitLdcInsn(fqname);

                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, 
                        "com/dorrerio/ndutils/NDSysEx", 
                        "processAsyncCallComplete", 
                        "(ILjava/lang/String;)V");
                }
            } // ends here 'if (opcode >= IRETURN && opcode <= RETURN) '

            // Runs after the hooks so the original instruction, return or not, is always emitted.
            super.visitInsn(opcode);
        }

        /**
         * This is emitted after the method body. The handler rethrows a caught Throwable. The
         * GOTO before it lands on kCatchBlockEnd, which is followed by the default return below.
         */
        private void addTryFinallyCodeCallout(MethodVisitor mv) {

            // End you try catch data
            mv.visitLabel(kTryBlockEnd);

            // jmp to after catch block ends
            mv.visitJumpInsn(GOTO, kCatchBlockEnd);

            // Finally block starts from here
            mv.visitLabel(khandler);
            // khandler receives the caught Throwable as its only stack item, and ATHROW rethrows
            // it unchanged.
            mv.visitInsn(ATHROW);

            mv.visitLabel(kCatchBlockEnd);
            // The only jump to kCatchBlockEnd is the GOTO above; a return of the declared kind
            // closes that path.
            addReturnStatementInFinally(mv);

        }
         /**
          * This returns a zero or null of the method's declared return kind so the added block
          * ends the frame with a type the verifier accepts. Example: "()J" yields LCONST_0
          * followed by LRETURN.
          */
         private void addReturnStatementInFinally(MethodVisitor mv) {
            switch (methRetType) {
                case RTYPE_OBJECT:
                    mv.visitInsn(ACONST_NULL);
                    mv.visitInsn(ARETURN);
                    break;
                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    mv.visitInsn(ICONST_0);
                    mv.visitInsn(IRETURN);
                    break;
                case RTYPE_LONG:
                    mv.visitInsn(LCONST_0);
                    mv.visitInsn(LRETURN);
                    break;
                case RTYPE_FLOAT:
                    mv.visitInsn(FCONST_0);
                    mv.visitInsn(FRETURN);
                    break;
                case RTYPE_DOUBLE:
                    mv.visitInsn(DCONST_0);
                    mv.visitInsn(DRETURN);
                    break;
                default:
                    mv.visitInsn(RETURN);
                    break;
            }
         }
         
        /**
         * visitMaxs comes after every instruction of the body, so the handler and default return
         * are appended after the original code. Constructors are skipped and get no handler, even
         * though visitCode still placed kTryBlockStart.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (ndAgentFlags.AsynchttpCallOut && !methodName.startsWith("<init>")) {
                // The range runs from the first instruction to the end of the original body, and
                // any Throwable raised in it goes to khandler.
                super.visitTryCatchBlock(kTryBlockStart, kTryBlockEnd, khandler, "java/lang/Throwable");
                addTryFinallyCodeCallout(mv);
            }
            // Adds headroom for the injected code: the Apache NIO entry alone pushes two longs and
            // a reference, five stack slots, and each new long local takes two slots.
            super.visitMaxs(maxStack + 20, maxLocals + 5);
        }
    }

}
