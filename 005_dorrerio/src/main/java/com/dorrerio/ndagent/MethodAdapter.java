/*
 * Rewrites the bytecode of selected methods, as an ASM ClassVisitor, so that each chosen method
 * reports entry and exit records to the NDSys runtime. visit records the class names, visitMethod
 * decides for each method whether to wrap the downstream visitor in a MethodProcessor, and that
 * processor injects a prologue in visitCode and an epilogue before returns and throws in
 * visitInsn. Which records, HTTP captures, cookies, headers, injected exceptions and delays get
 * emitted is decided at transformation time from NDClassTypeConfig flags, NDSys settings and the
 * instrumentation level. Runtime values the epilogue needs travel from the prologue in extra local
 * slots. Per-method state such as ndAgentFlags and the start and end labels lives in outer-class
 * fields, so methods must be visited one at a time, with visitCode before that method's visitInsn
 * and visitEnd calls.
 */
package com.dorrerio.ndagent;

import static com.dorrerio.org.objectweb.asm.Opcodes.*;

import com.dorrerio.ndutils.AddDelay;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDMethodManager;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class MethodAdapter extends ClassVisitor {

    private final boolean useMethodNameInRecords = false;
    private String class_name;
    private String className;
    /**
     * Written by the MethodProcessor of the method currently being visited and read again in its
     * visitEnd. Because these labels are shared by the whole class adapter, they only hold the
     * current method's labels while that method is being visited.
     */
    Label methEndLabel, methStartabel;
    private String signature_name;
    /**
     * Flags for the method currently being transformed, assigned in MethodProcessor.visitCode and
     * read later by visitInsn and the cookie and capture helpers of the same method. They are only
     * assigned when the instrumentation level exceeds INSTR_LEVEL_NO_DUMP_REC. visitInsn only
     * reads them above INSTR_LEVEL_NO_EXIT_METHOD, a higher threshold, so by then visitCode has
     * already set them for that method.
     */
    private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
    /**
     * Thresholds compared with NDSys.getInstrLevel(). The generator emits a feature only when the
     * level is strictly greater than its threshold. For example, at level 6 the thread id and
     * entry records are emitted (6 > 1 and 6 > 5), but exit records are not, because they need a
     * level above 6.
     */
    private static final int INSTR_LEVEL_NO_EXIT_METHOD = 6;
    private static final int INSTR_LEVEL_NO_DUMP_REC = 5;
    private static final int INSTR_LEVEL_NO_WALL_TIME = 4;
    private static final int INSTR_LEVEL_NO_CPU_TIME = 3;
    private static final int INSTR_LEVEL_NO_MANAGE_FACTORY = 2;
    private static final int INSTR_LEVEL_NO_THREAD_ID = 1;

    public MethodAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    /**
     * Forwards the header unchanged, then keeps three forms of class data for later decisions. The
     * dotted name is used for configuration lookups and fully qualified method names, for example
     * "com/x/Foo" becomes "com.x.Foo". The slash form is also stored, and so is the class's
     * generic signature, which may be null.
     */
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);

        class_name = name.replace('/', '.');
        className = name;
        signature_name = signature;
    }

    /**
     * Tests the ACC_ABSTRACT bit; such methods have no body to instrument.
     */
    public boolean isAbstract(int access) {
        if ((access & Opcodes.ACC_ABSTRACT) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the ACC_NATIVE bit; native methods also have no bytecode body.
     */
    public boolean isNative(int access) {
        if ((access & Opcodes.ACC_NATIVE) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Always obtains the downstream method visitor first, so an uninstrumented method is copied
     * unchanged. A method is wrapped only if it is neither a constructor, a static initializer,
     * abstract nor native, and it passes one of three checks. The value passed to genMethodFlag is
     * true for the Undertow or WebFlux route and for the explicit instrument list, and false when
     * the method is only in the current monitoring list.
     */
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);

        if (name.startsWith("<clinit>") || name.startsWith("<init>") || isAbstract(access) || isNative(access)) {
            return mv2;
        }

        // Builds the key used by every lookup below: dotted class name, a dot, the method name and
        // its descriptor. For example, class com.x.Foo with method bar and descriptor (I)V gives
        // "com.x.Foo.bar(I)V". The empty string literal adds nothing.
        String fqname = class_name + "." + name + "" + desc;
        // Undertow and Spring WebFlux classes are checked first and bypass the instrument and
        // monitor lists entirely. Any match among the four checks is enough.
        if(NDClassTypeConfig.isUnderTowClassToRedefine(class_name) ||NDClassTypeConfig.isUnderTowClass(class_name) || NDSysEx.UnderTowClassMap.containsKey(class_name) || NDClassTypeConfig.isSpringWebFluxClass(class_name)){

            // Undertow and Spring WebFlux classes are always instrumented
            byte mthdInstrFlag = NDMethodManager.genMethodFlag(fqname, true);

            // Call method adapter
            mv2 = new MethodProcessor(fqname, name, access, desc, mv2, mthdInstrFlag);
        }else{
        // Outside the Undertow and WebFlux classes, the instrument list takes priority over the
        // monitoring list, so a method in both is registered with the true flag.
        if (NDInstrumentManager.isMethodToInstrument(fqname)) {
            byte mthdInstrFlag = NDMethodManager.genMethodFlag(fqname, true);

            //Calling Method processor
            mv2 = new MethodProcessor(fqname, name, access, desc, mv2, mthdInstrFlag);
        } else if (NDMethodMonitor.isMethodInCurrentMonitoringList(fqname)) // check if fq name is a part of current monitor list
        {
             byte mthdInstrFlag = NDMethodManager.genMethodFlag(fqname, false);

            //Calling Method processor
            mv2 = new MethodProcessor(fqname, name, access, desc, mv2, mthdInstrFlag);
        }
        }
        return mv2;
    }

    public void visitEnd() {
        cv.visitEnd();
    } 

    /**
     * Method-level rewriter. It extends LocalVariablesSorter so that newLocal hands out fresh
     * local slots beyond the method's own. All injected instructions go straight to mv, the next
     * visitor, with those already-final slot numbers, so the sorter's remapping is applied only to
     * the original code passed through super.
     */
    private class MethodProcessor extends LocalVariablesSorter {
        
        private String fq_method_name;
        private String cookieParameterObject, httpServletRequestObjectType, httpServletResponseObjectType, cookieObjectType;
        private String methodNameWithDesc;
        /**
         * Local slot numbers, not values. Most are assigned in visitCode through newLocal. At
         * runtime those slots carry data from the injected prologue to the epilogues emitted
         * before each return or throw.
         */
        private int threadObj, threadId, spareLongA, dumpResult, waitTime, syncTime, spareLongB, spareLongC, startTime,
                cookieObj, cookieStr, playReqObj, playResObj, entrySeq, callStackDepth,cookieName,responseCookieObj;
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
        /**
         * Registry id for this method, obtained once at transformation time and embedded as an LDC
         * constant in every injected call.
         */
        private int methodId = 0;
        private long cpuTime = 0;
          

        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv, byte methodFlag) {
            // Passes ASM7 as the API level and hands access and descriptor to
            // LocalVariablesSorter, which uses them to work out where the method's own arguments
            // end and new locals can begin.
            super(ASM7, access, desc, mv);
            this.fq_method_name = fqmname;
            
            // Chooses between the jakarta and javax servlet types by whether the fully qualified
            // name, including the descriptor, contains "jakarta". For example, a descriptor taking
            // Ljakarta/servlet/http/HttpServletRequest; selects the jakarta set. These strings
            // then drive every servlet cast, cookie construction and addCookie descriptor below.
            if(fq_method_name.contains("jakarta")){
               cookieParameterObject = "Ljakarta/servlet/http/Cookie;";
               httpServletRequestObjectType = "jakarta/servlet/http/HttpServletRequest";
               httpServletResponseObjectType = "jakarta/servlet/http/HttpServletResponse";
               cookieObjectType = "jakarta/servlet/http/Cookie";
            }
            else{
               cookieParameterObject = "Ljavax/servlet/http/Cookie;";
               httpServletRequestObjectType = "javax/servlet/http/HttpServletRequest";
               httpServletResponseObjectType = "javax/servlet/http/HttpServletResponse";
               cookieObjectType = "javax/servlet/http/Cookie";
            }
            this.methodNameWithDesc = method_name + desc;

            // Registration happens once per transformed method when the processor is built, not
            // when the method later runs.
            this.methodId = NDMethodManager.addMethodAtMethodDiscovery(this.fq_method_name, methodFlag);
        }

        public void visitCode() {
            // Calling super first keeps the visitor order correct. Everything emitted below
            // becomes a prologue that runs before the method's original first instruction.
            super.visitCode();

            // All locals are allocated here, at the start of the code, so each method body gets
            // its own slots. The two Play locals and the responseCookieObj slot are allocated even
            // when no Play or cookie code is emitted later.
            this.threadObj = newLocal(Type.getType("Ljava/lang/Thread;"));
            this.threadId = newLocal(Type.LONG_TYPE);

            this.spareLongA = newLocal(Type.LONG_TYPE);
            this.dumpResult = newLocal(Type.LONG_TYPE);
            this.waitTime = newLocal(Type.LONG_TYPE);
            this.syncTime = newLocal(Type.LONG_TYPE);
            this.spareLongB = newLocal(Type.LONG_TYPE);
            this.spareLongC = newLocal(Type.LONG_TYPE);
            this.startTime = newLocal(Type.LONG_TYPE);
            this.entrySeq = newLocal(Type.LONG_TYPE);
            this.callStackDepth = newLocal(Type.LONG_TYPE);

            this.cookieObj = newLocal(Type.getType(cookieParameterObject));
            this.cookieStr = newLocal(Type.getType("Ljava/lang/String;"));
            this.playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));
            this.playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));
            this.cookieName = newLocal(Type.getType("Ljava/lang/String;"));
            this.responseCookieObj = newLocal(Type.getType("Ljava/lang/Object;"));

            //Start Label for Variable Start Time
            Label startTimeLabel = new Label();
            // The start time is taken before any other injected work, so the entry dump, wait and
            // sync queries and any configured delay all fall inside the measured interval.
            mv.visitLabel(startTimeLabel);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
            mv.visitVarInsn(LSTORE, startTime);

            //Start Label for Method
            methStartabel = new Label();
            // Marks the scope start used by visitEnd for the ndMethodSeqNum debug variable.
            mv.visitLabel(methStartabel);

            // Whenever entry records are emitted (level > 5), this block has also run (level > 1),
            // so threadId is always stored before the entry and exit calls load it.
            if (NDSys.getInstrLevel() > INSTR_LEVEL_NO_THREAD_ID) {
                //Store the current thread and its id in local variables
                Label threadLabel = new Label();
                mv.visitLabel(threadLabel);

                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");  //Thread.currentThread();
                mv.visitVarInsn(ASTORE, threadObj);

                Label threadIdLabel = new Label();
                mv.visitLabel(threadIdLabel);
                mv.visitVarInsn(ALOAD, threadObj);
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J");
                mv.visitVarInsn(LSTORE, threadId);
            }

            // All decisions in this block are made in Java at transformation time, and only the
            // chosen branch is written into the method. At runtime there is no branching over
            // these flags.
            if (NDSys.getInstrLevel() > INSTR_LEVEL_NO_DUMP_REC) {
                Label entryLabel = new Label();
                mv.visitLabel(entryLabel);
                // The methodId pushed here is consumed by getMethodEntrySeqNum. The sequence
                // number and the current call-stack depth are kept in locals for the exit record.
                mv.visitLdcInsn(this.methodId);
                // A plain Java call at transformation time, not emitted code. It also sets the
                // outer ndAgentFlags field that visitInsn reads for this same method.
                ndAgentFlags = NDClassTypeConfig.isMethodEntry(fq_method_name);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", 
                    "getMethodEntrySeqNum","(I)J");
            mv.visitVarInsn(LSTORE, entrySeq);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", 
                    "getCallStackDepth","()J");
            mv.visitVarInsn(LSTORE, callStackDepth);

                // Common arguments of every entry dump call
                mv.visitLdcInsn(this.methodId);
                mv.visitVarInsn(LLOAD, this.threadId);
                mv.visitVarInsn(LLOAD, this.startTime);

                // The branches are tested in order and the first match wins. A plain service entry
                // point must have none of the generic, JMS, Play or non-servlet flags, so an entry
                // carrying any of those falls through to a later branch.
                if(ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.genericEntry && !ndAgentFlags.jmsCall && !ndAgentFlags.playEntryPoint && !ndAgentFlags.isNonServletEntryPoint) {
                    // Slot 0 is the receiver, passed as the Object argument of
                    // dumpServiceMethodEntryWithPageName.
                    mv.visitVarInsn(ALOAD,0);
                    Label dumpLabel = new Label();
                    mv.visitLabel(dumpLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpServiceMethodEntryWithPageName", "(IJJLjava/lang/Object;)J");
                    // Each branch stores the long result of its entry dump in dumpResult and the
                    // thread's wait and sync times at entry in waitTime and syncTime. The exit
                    // record later passes back these three values together with startTime.
                    mv.visitVarInsn(LSTORE, this.dumpResult);

                    mv.visitLdcInsn(this.methodId);
                    mv.visitVarInsn(LLOAD, this.threadId);
                    Label waitLabel = new Label();
                    mv.visitLabel(waitLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                    mv.visitVarInsn(LSTORE, this.waitTime);

                    mv.visitLdcInsn(this.methodId);
                    mv.visitVarInsn(LLOAD, this.threadId);
                    Label syncLabel = new Label();
                    mv.visitLabel(syncLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                    mv.visitVarInsn(LSTORE, this.syncTime);
                }else if(ndAgentFlags.underTowEntry) {
                        Label dumpLabel = new Label();
                        mv.visitLabel(dumpLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodEntry", "(IJJ)J");
                        mv.visitVarInsn(LSTORE, this.dumpResult);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label waitLabel = new Label();
                        mv.visitLabel(waitLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.waitTime);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label syncLabel = new Label();
                        mv.visitLabel(syncLabel);
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.syncTime);
                
                }else if(ndAgentFlags.isNonServletEntryPoint){
                        Label dumpLabel = new Label();
                        mv.visitLabel(dumpLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpServiceMethodEntryWithoutPageNameForUnderTow", "(IJJ)J");
                        mv.visitVarInsn(LSTORE, this.dumpResult);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label waitLabel = new Label();
                        mv.visitLabel(waitLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.waitTime);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label syncLabel = new Label();
                        mv.visitLabel(syncLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.syncTime);

                }else if(ndAgentFlags.genericEntry || (ndAgentFlags.playEntryPoint && !class_name.equals("java.util.concurrent.CompletableFuture") && !class_name.equals("scala.concurrent.impl.Promise$Transformation"))){
                        mv.visitLdcInsn(this.fq_method_name);
                        Label dumpLabel = new Label();
                        mv.visitLabel(dumpLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpServiceMethodEntryWithoutPageName", "(IJJLjava/lang/String;)J");
                        mv.visitVarInsn(LSTORE, this.dumpResult);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label waitLabel = new Label();
                        mv.visitLabel(waitLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.waitTime);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label syncLabel = new Label();
                        mv.visitLabel(syncLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.syncTime);

                }else if(ndAgentFlags.jmsCall) {
                    if(fq_method_name.startsWith("org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;")) {
                            // For the ActiveMQ dispatch, slot 1 is the MessageDispatch parameter.
                            // Its message's destination becomes the page argument.
                            mv.visitVarInsn(ALOAD, 1);
                            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/MessageDispatch", "getMessage", "()Lorg/apache/activemq/command/Message;");
                            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/Message", "getDestination", "()Lorg/apache/activemq/command/ActiveMQDestination;");
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpJMSServiceCallEntryWithPageName", "(IJJLjava/lang/Object;)J");
                            mv.visitVarInsn(LSTORE, this.dumpResult);

                            mv.visitLdcInsn(this.methodId);
                            mv.visitVarInsn(LLOAD, this.threadId);
                            Label waitLabel = new Label();
                            mv.visitLabel(waitLabel);
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                            mv.visitVarInsn(LSTORE, this.waitTime);

                            mv.visitLdcInsn(this.methodId);
                            mv.visitVarInsn(LLOAD, this.threadId);
                            Label syncLabel = new Label();
                            mv.visitLabel(syncLabel);
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                            mv.visitVarInsn(LSTORE, this.syncTime);
                    }else if (fq_method_name.startsWith("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener.onMessage(Ljavax/jms/Message;")) {
                        // For the IBM MQ listener, slot 1 is the javax.jms.Message parameter. Its
                        // JMS destination becomes the page argument.
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpJMSServiceCallEntryWithPageName", "(IJJLjava/lang/Object;)J");
                        mv.visitVarInsn(LSTORE, this.dumpResult);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label waitLabel = new Label();
                        mv.visitLabel(waitLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.waitTime);

                        mv.visitLdcInsn(this.methodId);
                        mv.visitVarInsn(LLOAD, this.threadId);
                        Label syncLabel = new Label();
                        mv.visitLabel(syncLabel);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                        mv.visitVarInsn(LSTORE, this.syncTime);
                    }
                    else if(fq_method_name.startsWith("com.rabbitmq.client.impl.ConsumerDispatcher.handleDelivery(Lcom/rabbitmq/client/Consumer;Ljava/lang/String;Lcom/rabbitmq/client/Envelope;Lcom/rabbitmq/client/AMQP$BasicProperties;[B)V")) {
                            // For RabbitMQ, the dispatcher's own connection field gives the broker
                            // address. Its host name string is passed as the Object argument.
                            mv.visitVarInsn(ALOAD, 0);
                            mv.visitFieldInsn(GETFIELD, "com/rabbitmq/client/impl/ConsumerDispatcher", "connection", "Lcom/rabbitmq/client/impl/AMQConnection;");
                            mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getAddress", "()Ljava/net/InetAddress;");
                            mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/InetAddress", "getHostName", "()Ljava/lang/String;");
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpJMSServiceCallEntryWithPageName", "(IJJLjava/lang/Object;)J");
                            mv.visitVarInsn(LSTORE, this.dumpResult);

                            mv.visitLdcInsn(this.methodId);
                            mv.visitVarInsn(LLOAD, this.threadId);
                            Label waitLabel = new Label();
                            mv.visitLabel(waitLabel);
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                            mv.visitVarInsn(LSTORE, this.waitTime);

                            mv.visitLdcInsn(this.methodId);
                            mv.visitVarInsn(LLOAD, this.threadId);
                            Label syncLabel = new Label();
                            mv.visitLabel(syncLabel);
                            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                            mv.visitVarInsn(LSTORE, this.syncTime);
                    }
                }
                else if(ndAgentFlags.isThreadCall) {

                    // Thread entry calls use their own dump method with only the three common
                    // arguments.
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodEntryForThread", "(IJJ)J");
                    mv.visitVarInsn(LSTORE, this.dumpResult);

                    mv.visitLdcInsn(this.methodId);
                    mv.visitVarInsn(LLOAD, this.threadId);
                    Label waitLabel = new Label();
                    mv.visitLabel(waitLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                    mv.visitVarInsn(LSTORE, this.waitTime);

                    mv.visitLdcInsn(this.methodId);
                    mv.visitVarInsn(LLOAD, this.threadId);
                    Label syncLabel = new Label();
                    mv.visitLabel(syncLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                    mv.visitVarInsn(LSTORE, this.syncTime);
                }
                else {

                    Label dumpLabel = new Label();
                    mv.visitLabel(dumpLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodEntry", "(IJJ)J");
                    mv.visitVarInsn(LSTORE, this.dumpResult);

                    mv.visitLdcInsn(this.methodId);
                    mv.visitVarInsn(LLOAD, this.threadId);
                    Label waitLabel = new Label();
                    mv.visitLabel(waitLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadWaitTimeOnMethodStart", "(IJ)J");
                    mv.visitVarInsn(LSTORE, this.waitTime);

                    mv.visitLdcInsn(this.methodId);
                    mv.visitVarInsn(LLOAD, this.threadId);
                    Label syncLabel = new Label();
                    mv.visitLabel(syncLabel);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getThreadSyncTimeOnMethodStart", "(IJ)J");
                    mv.visitVarInsn(LSTORE, this.syncTime);
                }

                // When the method's fully qualified name is a key of exceptionListFields, a
                // generateException call naming this method is placed in the prologue, after the
                // entry record has been written.
                if (NDSys.exceptionListFields.containsKey(fq_method_name)) {
                    mv.visitLdcInsn(fq_method_name);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "generateException", "(Ljava/lang/String;)V");
                }

                // For plain servlet entry points, the cookie and optional header are set on entry
                // in mode 0, using the response from local slot 2. Jersey, JMS, generic, Play,
                // non-servlet and Undertow entries are excluded here.
                if(!ndAgentFlags.jmsCall && !ndAgentFlags.genericEntry && ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.jerseyCall && !ndAgentFlags.playEntryPoint && !ndAgentFlags.isNonServletEntryPoint && !ndAgentFlags.underTowEntry){
                    setCookieInResponseObject(2, 0);
                }
                // WebFlux's DispatcherHandler.handle gets its cookie from the exchange in slot 1.
                // Only when that test fails can a Jersey entry point get its entry cookie, taken
                // from slot 4.
                if(fq_method_name.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;")) {
                    setCookieInResponseObjectForSpringWebflux(1, 0);
                }
                 else if(ndAgentFlags.jerseyCall){
                    setCookieInResponseObject(4, 0);}

                //check using pct
                if (NDSys.getExceptionPct() > 0) {
                    if (fq_method_name.contains(NDSys.getMethodForException())) {
                        mv.visitLdcInsn(fq_method_name);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
                                "generateException", "(Ljava/lang/String;)V");
                    }
                }

                /*Add a delay to the method if configured:
                 busy wait when CPU hogging is wanted, otherwise wait on a lock
                 */
                if(AddDelay.isDelayMethodsAvailable() && AddDelay.putDelayInMethodmap.containsKey(methodId)) {
                    // The loop's deadline needs a long slot of its own. It is allocated here only
                    // when a delay is emitted.
                    int loopEndTime = newLocal(Type.LONG_TYPE);
                    Label label = new Label();
                    Label label1 = new Label();
                   
                    mv.visitLdcInsn(methodId);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/AddDelay", "ifDelayWithCpuHogging", "(I)Z");
                    // A false (zero) result jumps to the lock-wait path at label; a true result
                    // falls into the busy loop.
                    mv.visitJumpInsn(IFEQ, label);

                    mv.visitLdcInsn(methodId);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/AddDelay", "getDelayTimeInMethod", "(I)J");
                    mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
                    // The deadline is delay plus the current time. For example, a 200 ms delay at
                    // time 1000 gives an end time of 1200.
                    mv.visitInsn(LADD);
                    mv.visitVarInsn(LSTORE, loopEndTime);

                    Label label4 = new Label();
                    mv.visitLabel(label4);
                    mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
                    mv.visitVarInsn(LLOAD, loopEndTime);
                    // LCMP yields -1 while now is before the deadline, so IFLT keeps spinning. In
                    // the example, the loop repeats until currentTimeMillis returns 1200 or more.
                    mv.visitInsn(LCMP);
                    mv.visitJumpInsn(IFLT, label4);
                        
                    mv.visitJumpInsn(GOTO, label1);
                    mv.visitLabel(label);
                    addWaitInByteCode();
                    mv.visitLabel(label1);
                }
            }
        }

    /**
     * Emits code that reads the current Play request's URI and, if
     * checkConditionsForCookieSettingInResponse approves it, sets a cookie on the current Play
     * response. The cookie is named by getFPHeaderName and its value comes from
     * getCookieValueForHandledExceptionForPlay.
     */
    private void setCookieInResponseObjectForPlay() {
        mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
        mv.visitVarInsn(ASTORE, playReqObj);
        mv.visitVarInsn(ALOAD, playReqObj);
        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "checkConditionsForCookieSettingInResponse", "(Ljava/lang/String;)Z");
        Label ifeq2 = new Label();
        // A false (zero) result skips straight to ifeq2, leaving the response untouched.
        mv.visitJumpInsn(IFEQ, ifeq2);
        Label label2 = new Label();
        mv.visitLabel(label2);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueForHandledExceptionForPlay", "()Ljava/lang/String;");
        mv.visitVarInsn(ASTORE, cookieStr);
        Label label3 = new Label();
        mv.visitLabel(label3);
        mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
        mv.visitVarInsn(ASTORE, playResObj);
        mv.visitVarInsn(ALOAD, playResObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, cookieStr);
        mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response", "setCookie", "(Ljava/lang/String;Ljava/lang/String;)V");
        mv.visitLabel(ifeq2);
    }

    /**
     * Emits the Play response-status capture just before a method returns. At ARETURN, the result
     * is duplicated, cast to play.mvc.Result and its status passed on, which leaves the original
     * result in place for the return. Interface or virtual dispatch follows isPlayResultInterface.
     * The response capture is then emitted for any opcode.
     */
    private void dumpHttpResponseStatusPlay(int opcode) {

        // Skips all response capture when the descriptor or the class's generic signature mentions
        // CompletionStage. The null check covers classes with no generic signature.
        if(fq_method_name.contains("Ljava/util/concurrent/CompletionStage") || (null != signature_name && signature_name.contains("Ljava/util/concurrent/CompletionStage<"))) {
                return;
        }
        if(opcode == ARETURN) {

            Label label6 = new Label();
            mv.visitLabel(label6);
            mv.visitInsn(DUP);
            mv.visitTypeInsn(CHECKCAST, "play/mvc/Result");
            if(NDClassTypeConfig.isPlayResultInterface){
                mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Result", "status", "()I");  
            }else{
                mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Result", "status", "()I");   
            }
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseStatusCodeForPlay", "(I)V");
        }
        captureResponseObjectForPlay();
    }

    /**
     * The Play version test happens at two levels. At transformation time, play_version below 28
     * emits a runtime check against 26. Below 26, the response headers come from Http.Context;
     * from 26 on, the value on top of the stack (at ARETURN, the result) is duplicated and passed
     * to dumpHttpResponseForPlay2_6. Versions of 28 or above emit only the second form.
     */
    private void captureResponseObjectForPlay() {
        
        Label label5 = new Label();
        Label label6 = new Label();
        if(NDSysEx.play_version < 28) {
            mv.visitLabel(label6);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getPlay_version", "()I");
            mv.visitIntInsn(BIPUSH, 26);	
            Label label7 = new Label();
            // IF_ICMPGE jumps when the runtime version is 26 or more. For example, 25 falls
            // through to the Context-based header capture, and 26 jumps to label7.
            mv.visitJumpInsn(IF_ICMPGE, label7);
            mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");  
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInNormalCaseForPlay", "(Ljava/util/Map;)V");
            mv.visitJumpInsn(GOTO, label5);
            mv.visitLabel(label7);
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseForPlay2_6", "(Ljava/lang/Object;)V");
            mv.visitLabel(label5);
        } else {
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseForPlay2_6", "(Ljava/lang/Object;)V");
            mv.visitLabel(label5);
        }
    }

        /**
         * Injects the exit epilogue in front of each return opcode (IRETURN through RETURN) and
         * ATHROW, but only above INSTR_LEVEL_NO_EXIT_METHOD. Because the code comes before the
         * original instruction, the returned value or thrown object is still on the operand stack
         * below it. Each injected sequence must leave that stack as it found it.
         */
        public void visitInsn(int opcode) {

            if ((NDSys.getInstrLevel() > INSTR_LEVEL_NO_EXIT_METHOD) && (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)) {
                // For Undertow's ServletHandler.handleRequest, slot 1 is the HttpServerExchange.
                // Its response code is reported through dumpStatusCodeForUnderTow.
                if(ndAgentFlags.underTowEntry && fq_method_name.equals("io.undertow.servlet.handlers.ServletHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V")){
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getResponseCode", "()I");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStatusCodeForUnderTow", "(I)V");
                }   
                if(ndAgentFlags.isAsyncHttpService == true) {
                /*
                0: reactor/ipc/netty/http/server/HttpServerOperations.onHandlerStart()V
                1: reactor/netty/http/server/HttpServerOperations.onInboundNext(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V */
                    if(fq_method_name.startsWith("reactor.ipc.netty.http.server.HttpServerOperations.onHandlerStart()V")) {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/ipc/netty/http/server/HttpServerOperations", "status", "()Lio/netty/handler/codec/http/HttpResponseStatus;");
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/netty/handler/codec/http/HttpResponseStatus", "code", "()I");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStatusCodeForUnderTow", "(I)V");
                    }
                    if(fq_method_name.startsWith("reactor.netty.http.server.HttpServerOperations.onInboundNext(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V")) {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/netty/http/server/HttpServerOperations", "status", "()Lio/netty/handler/codec/http/HttpResponseStatus;");
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/netty/handler/codec/http/HttpResponseStatus", "code", "()I");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStatusCodeForUnderTow", "(I)V");
                    }
                }
                // The response is captured in exactly one way: the Play path, then servlet with
                // the response in slot 2, then Jersey with slot 4, then WebFlux. Other entries
                // capture nothing here.
                if (ndAgentFlags.playEntryPoint && !class_name.equals("java.util.concurrent.CompletableFuture") && !class_name.equals("scala.concurrent.impl.Promise$Transformation")) {
                    dumpHttpResponseStatusPlay(opcode);
                } else{
                    if ((!ndAgentFlags.jerseyCall) && ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.genericEntry && !ndAgentFlags.jmsCall && !ndAgentFlags.playEntryPoint && !ndAgentFlags.isNonServletEntryPoint && !ndAgentFlags.underTowEntry) {
                        captureResponseObject(2);
                    } else if ((ndAgentFlags.jerseyCall) && ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.playEntryPoint && !ndAgentFlags.isNonServletEntryPoint && !ndAgentFlags.underTowEntry) {
                        captureResponseObject(4);
                    } 
                    else if (fq_method_name.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;")) {
                        captureResponseObjectForSpringWebflux(1);
                    }
                }
                // The Jersey request is read from slot 3 and cast every time. The arguments are
                // pushed in the order of the descriptor: start time, URI, query string, request.
                // The mode 1 cookie call then marks this as the exit-time cookie.
                if ((ndAgentFlags.jerseyCall) && ndAgentFlags.isServiceEntryPoint) {
                    mv.visitVarInsn(LLOAD, startTime);
                    mv.visitVarInsn(ALOAD, 3); //this is required for request parameters
                    mv.visitTypeInsn(CHECKCAST, httpServletRequestObjectType);
                    mv.visitMethodInsn(INVOKEINTERFACE, httpServletRequestObjectType, "getRequestURI", "()Ljava/lang/String;");
                    mv.visitVarInsn(ALOAD, 3); //this is required for request query
                    mv.visitTypeInsn(CHECKCAST, httpServletRequestObjectType);
                    mv.visitMethodInsn(INVOKEINTERFACE, httpServletRequestObjectType, "getQueryString", "()Ljava/lang/String;");
                    mv.visitVarInsn(ALOAD, 3); //request object
                    mv.visitTypeInsn(CHECKCAST, httpServletRequestObjectType);
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequest", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
                    setCookieInResponseObject(4, 1);
                } else if(ndAgentFlags.isServiceEntryPoint) {
                    // For servlet entries, the request in slot 1 is cast only when the WebLogic
                    // JSP or Hessian flags are set. Otherwise, the value loaded from slot 1 goes
                    // to the interface calls without a cast.
                    if (!ndAgentFlags.jmsCall && !ndAgentFlags.jerseyCall && !ndAgentFlags.genericEntry) {//If Servlet doService is exiting
                        mv.visitVarInsn(LLOAD, startTime);
                        mv.visitVarInsn(ALOAD, 1); //this is required for request parameters
                        if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
                            mv.visitTypeInsn(CHECKCAST, httpServletRequestObjectType);
                        }
                        mv.visitMethodInsn(INVOKEINTERFACE, httpServletRequestObjectType, "getRequestURI", "()Ljava/lang/String;");
                        mv.visitVarInsn(ALOAD, 1); //this is required for request query
                        if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
                            mv.visitTypeInsn(CHECKCAST, httpServletRequestObjectType);
                        }
                        mv.visitMethodInsn(INVOKEINTERFACE, httpServletRequestObjectType, "getQueryString", "()Ljava/lang/String;");
                        mv.visitVarInsn(ALOAD, 1); //request object
                        if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
                            mv.visitTypeInsn(CHECKCAST, httpServletRequestObjectType);
                        }
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequest", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
                        //Cookie part
                        setCookieInResponseObject(2, 1);
                    }
                } else if (ndAgentFlags.playEntryPoint && !class_name.equals("java.util.concurrent.CompletableFuture") && !class_name.equals("scala.concurrent.impl.Promise$Transformation")) {//If ActionMethod is exiting
                        Label label1 = new Label();
                    // At transformation time, Play versions below 28 get a runtime version check
                    // from playVersionCheck on the request. Versions from 28 on use only the Play
                    // 2.8 capture, which reads the request parameter directly.
                    if(NDSysEx.play_version < 28) {
                        mv.visitVarInsn(LLOAD, startTime);
                        mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
                        mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
                        mv.visitVarInsn(ASTORE, playReqObj);
                        mv.visitVarInsn(ALOAD, playReqObj);
                        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                        mv.visitVarInsn(ALOAD, playReqObj);/*request QueryString parameters*/
                        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                        // processPlayMap turns the query-string map into a String, giving the
                        // first three dumpHttpRequestForPlay arguments: start time, URI and query
                        // string.
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                        mv.visitVarInsn(ALOAD, playReqObj);
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "playVersionCheck", "(Ljava/lang/Object;)I");
                        mv.visitIntInsn(BIPUSH, 26);	
                        Label label3 = new Label();
                        // IF_ICMPGE jumps when playVersionCheck returns 26 or more. Below 26,
                        // headers() and method() are used; from 26 on, getHeaders().toMap()
                        // supplies the header map.
                        mv.visitJumpInsn(IF_ICMPGE, label3);

                        mv.visitVarInsn(ALOAD, playReqObj);
                        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "headers", "()Ljava/util/Map;");
                        mv.visitVarInsn(ALOAD, playReqObj);
                        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");
                        Label label4 = new Label();
                        mv.visitJumpInsn(GOTO, label4);
                        mv.visitLabel(label3);
                        mv.visitVarInsn(ALOAD, playReqObj);
                        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeaders", "()Lplay/mvc/Http$Headers;");
                        mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Headers", "toMap", "()Ljava/util/Map;");
                        mv.visitVarInsn(ALOAD, playReqObj);
                        mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay2_6", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");
                        Label label5 = new Label();
                        mv.visitJumpInsn(GOTO, label5);

                        mv.visitLabel(label1);
                        captureRequestHeaderForPlay2_8();
                        mv.visitLabel(label4);
                    } else {
                        captureRequestHeaderForPlay2_8();
                    }
                } else if(fq_method_name.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;")) {
                        // The WebFlux exchange in slot 1 supplies the URI path, the query
                        // parameters as a single-value map turned into a String by getParameters,
                        // the headers as a single-value map, and the method name. Together they
                        // fill the same five-argument dumpHttpRequestForPlay descriptor used for
                        // Play.
                        mv.visitVarInsn(LLOAD, startTime);
                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest", "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest", "getURI", "()Ljava/net/URI;");
                        mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URI", "getPath", "()Ljava/lang/String;");

                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest", "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest", "getQueryParams", "()Lorg/springframework/util/MultiValueMap;");
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/util/MultiValueMap", "toSingleValueMap", "()Ljava/util/Map;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getParameters", "(Ljava/util/Map;)Ljava/lang/String;"); //QueryString Param

                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest", "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest", "getHeaders", "()Lorg/springframework/http/HttpHeaders;");
                        mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/http/HttpHeaders", "toSingleValueMap", "()Ljava/util/Map;");

                        mv.visitVarInsn(ALOAD, 1);
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest", "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
                        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest", "getMethodValue", "()Ljava/lang/String;");
                        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");

                        //Cookie part
                        setCookieInResponseObjectForSpringWebflux(1,1);
                    }
                // Pushes the exit arguments in descriptor order (IJJJJJJJ): id, thread id, entry
                // result, start time, wait, sync, call-stack depth and entry sequence. That is 1 +
                // 7×2 = 15 operand slots on top of any return value.
                mv.visitLdcInsn(this.methodId);
                mv.visitVarInsn(LLOAD, this.threadId);
                mv.visitVarInsn(LLOAD, this.dumpResult);
                mv.visitVarInsn(LLOAD, this.startTime);
                mv.visitVarInsn(LLOAD, this.waitTime);
                mv.visitVarInsn(LLOAD, this.syncTime);
                mv.visitVarInsn(LLOAD,this.callStackDepth);
                mv.visitVarInsn(LLOAD,this.entrySeq);
                // Service, generic, Play (outside the two excluded classes) and non-servlet
                // entries end with dumpServiceMethodExit; thread calls use
                // dumpMethodExitForThread. Undertow and all remaining methods use dumpMethodExit.
                if(ndAgentFlags.isServiceEntryPoint || ndAgentFlags.genericEntry || (ndAgentFlags.playEntryPoint && !class_name.equals("java.util.concurrent.CompletableFuture") && !class_name.equals("scala.concurrent.impl.Promise$Transformation")) || ndAgentFlags.isNonServletEntryPoint){
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpServiceMethodExit", "(IJJJJJJJ)V");
                }else if(ndAgentFlags.isThreadCall){
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodExitForThread", "(IJJJJJJJ)V");
                }else if(ndAgentFlags.underTowEntry){
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodExit", "(IJJJJJJJ)V");
                }
                else{
                    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodExit", "(IJJJJJJJ)V");
            }
                // Once the exit record is written, the startTime slot is set back to zero.
                mv.visitInsn(LCONST_0);
                mv.visitVarInsn(LSTORE, startTime);
            }

            // Passes the original return or throw on through LocalVariablesSorter, whether or not
            // an epilogue was emitted.
            super.visitInsn(opcode);         
        }

        /**
         * For trace-point methods, adds a debug LocalVariableTable entry named ndMethodSeqNum of
         * type long. It covers the range from methStartabel to a new end label and points at the
         * entrySeq slot, so the entry sequence number appears as a named local. mv is used
         * directly because entrySeq is already a final slot number.
         */
        public void visitEnd(){
            if(TracePointProcessor.isTracePointMethod(fq_method_name)){
                methEndLabel = new Label();
                mv.visitLabel(methEndLabel);
                mv.visitLocalVariable("ndMethodSeqNum", "J", null, methStartabel, methEndLabel, this.entrySeq);
            }
            super.visitEnd();
        }

        /**
         * Emits the equivalent of synchronized (name) { name.wait(delay); } wrapped in
         * try/catch(Exception), with the method's fully qualified name as the lock. String
         * constants loaded by LDC are interned, so the object locked at MONITORENTER is the same
         * one wait is called on. The same object is shared by every call that loads that constant.
         */
        private void addWaitInByteCode() {

            int lockObj = newLocal(Type.getType("Ljava/lang/String;"));
            Label label7 = new Label();
            Label label8 = new Label();
            Label label9 = new Label();
            // These two catch-all entries follow the pattern javac uses for synchronized blocks:
            // any throwable between entering the monitor and the normal MONITOREXIT releases the
            // lock and rethrows. They are registered before the Exception handler, and the JVM
            // searches the handler table in order, so the inner entries win.
            mv.visitTryCatchBlock(label7, label8, label9, null);
            Label label10 = new Label();
            mv.visitTryCatchBlock(label9, label10, label9, null);
            Label label11 = new Label();
            Label label12 = new Label();
            // Any Exception from the delay, including InterruptedException, is caught. The handler
            // restores the interrupt status for InterruptedException, stores the exception into
            // lockObj and execution continues past the delay.
            mv.visitTryCatchBlock(label11, label12, label12, "java/lang/Exception");
            mv.visitLabel(label11);
            mv.visitLdcInsn(this.fq_method_name);
            // DUP keeps one reference for MONITORENTER and stores the other in lockObj, so both
            // exit paths can release the same monitor.
            mv.visitInsn(DUP);
            mv.visitVarInsn(ASTORE, lockObj);
            mv.visitInsn(MONITORENTER);
            mv.visitLabel(label7);
            mv.visitLdcInsn(this.fq_method_name);
            mv.visitLdcInsn(this.methodId);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/AddDelay", "getDelayTimeInMethod", "(I)J");
            // Object.wait(long) needs the monitor held by the current thread, which the
            // MONITORENTER above provides. It releases the lock while waiting for up to the
            // configured milliseconds.
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "wait", "(J)V");

            Label label17 = new Label();
            mv.visitLabel(label17);
            mv.visitVarInsn(ALOAD, lockObj);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(label8);
            Label label18 = new Label();
            // The normal path jumps past both handlers to label18.
            mv.visitJumpInsn(GOTO, label18);
            // Catch-all handler: releases the monitor and rethrows. The rethrow still lies within
            // label11..label12, so an Exception reaches the outer handler.
            mv.visitLabel(label9);
            mv.visitVarInsn(ALOAD, lockObj);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(label10);
            mv.visitInsn(ATHROW);
            mv.visitLabel(label12);
            mv.visitInsn(DUP);
            mv.visitTypeInsn(INSTANCEOF, "java/lang/InterruptedException");
            Label label13 = new Label();
            mv.visitJumpInsn(IFEQ, label13);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Thread", "interrupt", "()V");
            mv.visitLabel(label13);
            mv.visitVarInsn(ASTORE, lockObj);
            Label label14 = new Label();
            mv.visitLabel(label14);
            mv.visitLabel(label18);
        }

        /**
         * Emits code that, when checkConditionsForCookieSettingInResponse(mode) allows it, adds a
         * cookie to the servlet response held in local slot obj and may also set an extra response
         * header. Mode 0 is used for calls from the prologue and mode 1 for calls from the exit
         * path. Slot 2 is used for servlet entries and slot 4 for Jersey. A false condition skips
         * everything by jumping to ifeq1.
         */
        private void setCookieInResponseObject(int obj,int mode) {

            mv.visitIntInsn(BIPUSH, mode);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "checkConditionsForCookieSettingInResponse", "(I)Z");
            Label ifeq1 = new Label();
            mv.visitJumpInsn(IFEQ, ifeq1);
            Label label2 = new Label();
            mv.visitLabel(label2);
            mv.visitVarInsn(ALOAD, obj);//response object parameter
            if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
                mv.visitTypeInsn(CHECKCAST, httpServletResponseObjectType);
            }
            mv.visitIntInsn(BIPUSH, mode);
            // The cookie value is computed from the response object and the mode, then kept in
            // cookieStr for the Cookie constructor.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueWithSessionId", "(Ljava/lang/Object;I)Ljava/lang/String;");
            mv.visitVarInsn(ASTORE, cookieStr);
            Label label3 = new Label();
            mv.visitLabel(label3);
            // NEW, DUP, arguments and then INVOKESPECIAL <init> is the required order for building
            // an object. The DUP leaves one reference to store in cookieObj after the constructor
            // consumes the other.
            mv.visitTypeInsn(NEW, cookieObjectType);
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
            mv.visitVarInsn(ALOAD, cookieStr);
            mv.visitMethodInsn(INVOKESPECIAL, cookieObjectType, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
            mv.visitVarInsn(ASTORE, cookieObj);
            Label label4 = new Label();
            mv.visitLabel(label4);
            mv.visitVarInsn(ALOAD, cookieObj);
            mv.visitLdcInsn("/");
            mv.visitMethodInsn(INVOKEVIRTUAL, cookieObjectType, "setPath", "(Ljava/lang/String;)V");

            //set domain in cookie if a cookie domain name is available
            Label label5 = new Label();
            // The first getCookieDomainName call only feeds the IFNULL test, which consumes it. A
            // second call supplies the value, so the domain is set only when a non-null name is
            // returned.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieDomainName", "()Ljava/lang/String;");
            mv.visitJumpInsn(IFNULL, label5);

            mv.visitVarInsn(ALOAD, cookieObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieDomainName", "()Ljava/lang/String;");
            mv.visitMethodInsn(INVOKEVIRTUAL, cookieObjectType, "setDomain", "(Ljava/lang/String;)V");
            mv.visitLabel(label5);
            mv.visitVarInsn(ALOAD, obj); //response object parameter
            if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
                mv.visitTypeInsn(CHECKCAST, httpServletResponseObjectType);
            }
            mv.visitVarInsn(ALOAD, cookieObj);
            // The addCookie descriptor is built from cookieParameterObject, so it names the same
            // javax or jakarta Cookie type as the object created above.
            mv.visitMethodInsn(INVOKEINTERFACE, httpServletResponseObjectType, "addCookie", "(" + cookieParameterObject + ")V");

            /*
            * Check if the X-Header is to be set
            */
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isXheaderSet", "()Z");
            // When no X-Header is wanted, execution jumps to the same end label used by the failed
            // condition check.
            mv.visitJumpInsn(IFEQ, ifeq1);

            /*
            * X-Header is set in Response Header
            */
            mv.visitVarInsn(ALOAD, obj); //response object parameter
            // The stack ends up as response, header name, header value, in the order that
            // setHeader's receiver and arguments need. The value comes from getXHeaderValue for
            // the response and mode.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getXHeaderName", "()Ljava/lang/String;");
            mv.visitVarInsn(ALOAD, obj);
            if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
                mv.visitTypeInsn(CHECKCAST, httpServletResponseObjectType);
            }
            mv.visitIntInsn(BIPUSH, mode);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getXHeaderValue", "(Ljava/lang/Object;I)Ljava/lang/String;");
            mv.visitMethodInsn(INVOKEINTERFACE, httpServletResponseObjectType, "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");

            mv.visitLabel(ifeq1);
        }

        /**
         * The WebFlux version of the cookie step. It reads the response from the ServerWebExchange
         * in slot obj, computes the value with getCookieValueWithSessionId(response, mode), and
         * keeps both name and value in locals. It then passes response, exchange, name and value
         * to setCookieForSpringWebflux. It is skipped when the condition check for mode returns
         * false.
         */
        private void setCookieInResponseObjectForSpringWebflux(int obj,int mode) {
            Label label1 = new Label();
            mv.visitIntInsn(BIPUSH, mode);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "checkConditionsForCookieSettingInResponse", "(I)Z");
            mv.visitJumpInsn(IFEQ, label1);
            Label label2 = new Label();
            mv.visitLabel(label2);
            mv.visitVarInsn(ALOAD, obj);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getResponse", "()Lorg/springframework/http/server/reactive/ServerHttpResponse;");
            mv.visitIntInsn(BIPUSH, mode);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueWithSessionId", "(Ljava/lang/Object;I)Ljava/lang/String;");
            mv.visitVarInsn(ASTORE, this.cookieStr);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
            mv.visitVarInsn(ASTORE, this.cookieName);

            mv.visitVarInsn(ALOAD, obj);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getResponse", "()Lorg/springframework/http/server/reactive/ServerHttpResponse;");
            mv.visitVarInsn(ALOAD, obj);
            mv.visitVarInsn(ALOAD, this.cookieName);
            mv.visitVarInsn(ALOAD, this.cookieStr);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setCookieForSpringWebflux", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
            mv.visitLabel(label1);
        }
        
        /**
         * Passes the response parameter in slot obj to dumpHttpResponseInNormalCase. It is cast to
         * the servlet response type for WebLogic JSP, Hessian and Jersey entries. Nothing is left
         * on the stack.
         */
        private void captureResponseObject(int obj){
            Label label = new Label();
            mv.visitLabel(label);
            mv.visitVarInsn(ALOAD, obj); //response object parameter
            if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut || ndAgentFlags.jerseyCall) {
                mv.visitTypeInsn(CHECKCAST, httpServletResponseObjectType);
            }
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInNormalCase", "(Ljava/lang/Object;)V");
        }
        
        /**
         * Always reads the exchange from slot 1 and passes its response headers, as a single-value
         * map, to dumpHttpResponseInNormalCaseForPlay.
         */
        private void captureResponseObjectForSpringWebflux(int obj){
            Label label = new Label();
            mv.visitLabel(label);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getResponse", "()Lorg/springframework/http/server/reactive/ServerHttpResponse;");
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpResponse", "getHeaders", "()Lorg/springframework/http/HttpHeaders;");
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/springframework/http/HttpHeaders", "toSingleValueMap", "()Ljava/util/Map;");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInNormalCaseForPlay", "(Ljava/util/Map;)V");
        }

        /**
         * Pads the declared limits for the injected code. The exit call alone adds 15 operand
         * slots on top of a possible return value, and the prologue's long pushes and locals also
         * exceed what the original method declared.
         */
        public void visitMaxs(int maxStack, int maxLocals) {
            //Extra room for the injected instructions and locals
            super.visitMaxs(maxStack + 40, maxLocals + 10);
        }
        
        /**
         * Used for Play 2.8 and later. checkPlayMethodHasRequestParam returns the local slot of a
         * Http$Request parameter, and a result of zero or below emits nothing. For a positive
         * slot, the same five dumpHttpRequestForPlay2_6 arguments are built from that parameter:
         * start time, URI, processed query string, header map and method.
         */
        private void captureRequestHeaderForPlay2_8() {
            int index = NDSysEx.checkPlayMethodHasRequestParam(fq_method_name, "play/mvc/Http$Request");
            if(index > 0) {
                mv.visitVarInsn(LLOAD, startTime);
                mv.visitVarInsn(ALOAD, index);
                mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                mv.visitVarInsn(ALOAD, index);/*request QueryString parameters*/
                mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");

                mv.visitVarInsn(ALOAD, index);
                mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeaders", "()Lplay/mvc/Http$Headers;");
                mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Headers", "toMap", "()Ljava/util/Map;");
                mv.visitVarInsn(ALOAD, index);
                mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay2_6", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");
            }
        }   
    }
}
