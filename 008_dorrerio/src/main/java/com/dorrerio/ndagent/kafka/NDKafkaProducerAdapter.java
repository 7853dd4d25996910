/*
 * Instruments the Kafka producer client during class loading using ASM. Each class is passed
 * through to the next visitor unchanged except in two ways. A public String field is added to
 * producer classes. A method adapter is wrapped around two KafkaProducer constructors, every
 * KafkaProducer send overload and ProduceRequestResult.done(). The constructors hand a remote
 * address and the producer instance to NDKafkaProcessor on exit. Send timestamps the call, reports
 * the backend call, writes a custom header into the record and reports the returned object as an
 * async start. done() reports completion keyed by the result's hash code.
 */
package com.dorrerio.ndagent.kafka;

import com.dorrerio.ndagent.TryCatchAdviceAdapter;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class NDKafkaProducerAdapter extends ClassVisitor implements Opcodes{

  /**
   * Dotted form of the class name, used for prefix matching against fully qualified method names;
   * className keeps the slash-separated internal form.
   */
  private String class_name;
  private String className;
  private String mname = "";
  private int startTime;
  private int startTimeInNano;
  private String headerName = NDHelper.headerName;
  /**
   * Name of the public String field injected into producer classes; the send instrumentation
   * passes this same name to getBackendNameFromField, so the two must stay identical.
   */
  private String backendfieldName = "cavRemoteBackendName";
  
  /**
   * Return-type categories that decide which zero or null return addReturnStatementInFinally
   * emits.
   */
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;
  
  public NDKafkaProducerAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
    className = name;
    
    // A prefix test, so nested classes whose dotted names begin with the producer's name also get
    // the extra field.
    if(class_name.startsWith("org.apache.kafka.clients.producer.KafkaProducer"))
    {
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, backendfieldName, "Ljava/lang/String;", null, null);
      if (fv != null)
      {
        fv.visitEnd();
      }
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
  {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    // mname holds the name and descriptor of the method visited most recently by this adapter.
    mname = name + desc;
    // For example, KafkaProducer's done-less send(ProducerRecord) yields
    // "org.apache.kafka.clients.producer.KafkaProducer.send(Lorg/apache/kafka/clients/producer/ProducerRecord;)Ljava/util/concurrent/Future;",
    // which matches the send prefix below.
    String fqname = class_name + "." + mname;
    
    if (fqname.startsWith("org.apache.kafka.clients.producer.KafkaProducer.<init>(Lorg/apache/kafka/clients/producer/ProducerConfig;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/clients/Metadata;Lorg/apache/kafka/clients/KafkaClient;)V")
        || fqname.startsWith("org.apache.kafka.clients.producer.KafkaProducer.<init>(Ljava/util/Map;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/clients/producer/internals/ProducerMetadata;Lorg/apache/kafka/clients/KafkaClient;Lorg/apache/kafka/clients/producer/internals/ProducerInterceptors;Lorg/apache/kafka/common/utils/Time;)V") 
        || fqname.startsWith("org.apache.kafka.clients.producer.KafkaProducer.send(") 
        || fqname.startsWith("org.apache.kafka.clients.producer.internals.ProduceRequestResult.done()V")
       ) 
    {
      // Only the matched methods are rewritten; every other method keeps the visitor returned by
      // the next class visitor.
      mv = new MethodProcessorForAsyncKafka(fqname, name, access, desc, mv);
    }

    return mv;
  }

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }
  
  /**
   * One instance per instrumented method. It holds that method's labels and local slots, and
   * chooses its behaviour by substring tests on the fully qualified name.
   */
  private class MethodProcessorForAsyncKafka extends TryCatchAdviceAdapter 
  {

    private final Label dTryBlockStart = new Label();
    private final Label dTryBlockEnd = new Label();
    private final Label dhandler = new Label();
    private final Label dCatchBlockEnd = new Label();
    /**
     * Local slots are allocated at construction, so every wrapped method reserves them whether or
     * not it reaches the handler code.
     */
    private int throwableObj = newLocal(Type.LONG_TYPE);
    private int backendName = newLocal(Type.getType("Ljava/lang/String;"));
    private int methRetType = 0; // ret type as RTYPE_OBJECT
    private String fq_method_name;

    public MethodProcessorForAsyncKafka(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM5, mv, access, method_name, desc);
      setReturnTypeMethod(desc);
      this.fq_method_name = fqmname; 
    }

    /**
     * Reads the first character after ')' in the descriptor. For "(Ljava/lang/String;)J" that
     * character is 'J', which gives RTYPE_LONG. 'V' falls to the default value 5, which later
     * produces a plain RETURN. If the lookup throws, the RTYPE_OBJECT set first is kept.
     */
    private void setReturnTypeMethod(String desc)
    {
      methRetType = RTYPE_OBJECT;
      try {

        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);

        switch (firstChar) {
          case 'B':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'C':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'S':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'Z':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'I':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'L':
            methRetType = RTYPE_OBJECT;
            break;
          case '[':
            methRetType = RTYPE_OBJECT;
            break;
          case 'F':
            methRetType = RTYPE_FLOAT;
            break;
          case 'D':
            methRetType = RTYPE_DOUBLE;
            break;
          case 'J':
            methRetType = RTYPE_LONG;
            break;
          default:
            methRetType = 5;
            break;
        }
      } catch (Exception e) {
        if (NDHelper.logLevel > 5) e.printStackTrace();
      }
    }
    
    @Override
    protected void onMethodEnter()
    {
      super.onMethodEnter();
      // The send instrumentation is emitted between the superclass's entry try and catch helpers,
      // so this order of calls must be kept.
      super.addTryBlockOnMethodEntry(mv);
      
      if(fq_method_name.contains(".send(Lorg/apache/kafka/clients/producer/ProducerRecord;"))
      {
        // startTime and startTimeInNano are fields of the outer adapter, so the slot numbers are
        // overwritten by each send method it instruments.
        startTime = newLocal(Type.LONG_TYPE);
        Label timerStart = new Label();
        Label skipTimer = new Label();
        Label skipHeader = new Label();
        
        mv.visitLabel(timerStart);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        mv.visitVarInsn(LSTORE, startTime);
        
        startTimeInNano = newLocal(Type.LONG_TYPE);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
        mv.visitVarInsn(LSTORE, startTimeInNano);
        
        mv.visitVarInsn(ALOAD, 0);
        mv.visitJumpInsn(IFNULL, skipTimer);
        
        mv.visitVarInsn(ALOAD, 1);
        // With a null record the reporting and header steps are skipped entirely.
        mv.visitJumpInsn(IFNULL, skipHeader);
        
        mv.visitVarInsn(LLOAD, startTime);
        mv.visitVarInsn(LLOAD, startTimeInNano);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(backendfieldName);
        // The two timestamps pushed above stay on the stack and become the two long arguments of
        // handleHTTPAsyncKafkaBackendCall, together with the backend name and the record's topic.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getBackendNameFromField", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/kafka/clients/producer/ProducerRecord", "topic", "()Ljava/lang/String;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHTTPAsyncKafkaBackendCall", "(JJLjava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        
        // The string returned by the backend call is still on the stack and becomes the first
        // argument of setCustomHeader; headerName and the record follow it.
        mv.visitLdcInsn(headerName);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setCustomHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
        // setCustomHeader's Object result is discarded to leave the operand stack as the original
        // method body expects it.
        mv.visitInsn(POP);
       
        mv.visitLabel(skipTimer);
        mv.visitLabel(skipHeader);
      }
      
      super.addCatchBlockOnMethodEntry(mv);
    }
    
    @Override
    protected void onMethodExit(int opcode) 
    {
      // The range IRETURN..RETURN covers every return opcode, so constructors report on both
      // normal return and throw.
      if((opcode >= IRETURN && opcode <= RETURN) || opcode == ATHROW) 
      {
        if (fq_method_name.contains(".<init>(Lorg/apache/kafka/clients/producer/ProducerConfig;"))
        {
          // Argument 1 is the constructor's config or map parameter; the derived address is passed
          // with this producer to setRemoteBackendName.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getRemoteAddress", "(Ljava/lang/Object;)Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setRemoteBackendName", "(Ljava/lang/String;Ljava/lang/Object;)V");
        }
        
        if (fq_method_name.contains(".<init>(Ljava/util/Map;"))
        {
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getRemoteAddress", "(Ljava/util/Map;)Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setRemoteBackendName", "(Ljava/lang/String;Ljava/lang/Object;)V");
        }
        
        // Throws are excluded because the return value must be on the stack. DUP keeps the
        // original for the real return, while the copies feed the null check and
        // processAsyncStart.
        if(opcode != ATHROW && fq_method_name.contains(".send(Lorg/apache/kafka/clients/producer/ProducerRecord;"))
        {
          Label skipAsyncStart = new Label();

          mv.visitInsn(DUP);
          mv.visitJumpInsn(IFNULL, skipAsyncStart);

          mv.visitInsn(DUP);
          mv.visitLdcInsn(fq_method_name);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");

          mv.visitLabel(skipAsyncStart);
        }
        if(fq_method_name.contains(".done()V"))
        {
          Label skipAsyncComplete = new Label();

          mv.visitVarInsn(ALOAD, 0);
          mv.visitJumpInsn(IFNULL, skipAsyncComplete);

          mv.visitVarInsn(ALOAD, 0);
          // Completion is reported by the result object's hash code rather than by passing the
          // object itself.
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/kafka/clients/producer/internals/ProduceRequestResult", "hashCode", "()I");
          mv.visitLdcInsn(fq_method_name);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncComplete", "(ILjava/lang/String;)V");

          mv.visitLabel(skipAsyncComplete);
        }
      }

      super.onMethodExit(opcode);
    }
    
    @Override
    public void visitCode() {
      super.visitCode();
  
      // Constructors get no whole-body try region. This check and the one in visitMaxs both
      // exclude names containing "<init>" and must stay in step, or the try-catch entry would
      // reference an unplaced label.
      if(!fq_method_name.contains("<init>")) 
      {
        mv.visitLabel(dTryBlockStart);
      } 
    }
  
    @Override
    public void visitInsn(int opcode) {
      super.visitInsn(opcode);
    }
  
    /**
     * Emits the handler for the whole-body try block. Normal flow jumps past it. A caught
     * Throwable is reported only in try-catch mode, and is then rethrown to the caller.
     */
    private void addTryFinallyCodeCallout(MethodVisitor mv) 
    {
      mv.visitLabel(dTryBlockEnd);
  
      mv.visitJumpInsn(GOTO, dCatchBlockEnd);
      mv.visitLabel(dhandler);
  
      Label skipTrycatchLog = new Label();
  
      // report the caught throwable only when try-catch mode is enabled
      mv.visitVarInsn(ASTORE, throwableObj);
      // The throwable is stored before the mode check so it is still available for reporting and
      // for the final rethrow.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      mv.visitJumpInsn(IFEQ, skipTrycatchLog);
  
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleExceptionInCallouts", "(Ljava/lang/Throwable;)V");
  
      mv.visitLabel(skipTrycatchLog);
      mv.visitLabel(dCatchBlockEnd);
  
      mv.visitVarInsn(ALOAD, throwableObj);
  
      mv.visitInsn(ATHROW);
    }
  
    
    /**
     * Emits a default return matching methRetType, for example LCONST_0 then LRETURN for
     * RTYPE_LONG, and a bare RETURN for void or unrecognised types.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) 
    {
      switch(methRetType) 
      {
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

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      if(!fq_method_name.contains("<init>")) {
        // The try-catch entry is registered here, after the whole body has been visited, and the
        // handler code is appended after the last original instruction.
        super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      // need to increase based on number of local variables
      super.visitMaxs(maxStack + 20, maxLocals + 5);
    }
  }
}
