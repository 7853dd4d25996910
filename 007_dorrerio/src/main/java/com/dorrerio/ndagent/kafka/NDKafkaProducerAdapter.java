/*
 * Rewrites Kafka producer bytecode to report asynchronous backend calls. It adds a public String
 * field to KafkaProducer, which the two matched constructors fill with a remote backend name when
 * they exit. send records start times, tags the record with a custom header and starts a callout
 * for a non-null callback. At exit, done and onCompletion methods report completion. visit must
 * run before visitMethod because it sets the class name used for matching, and each matched method
 * is wrapped in MethodProcessorForAsyncKafka. For methods other than constructors, that wrapper
 * also emits a Throwable handler around the body from visitMaxs.
 */
package com.dorrerio.ndagent.kafka;

import com.dorrerio.ndagent.TryCatchAdviceAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class NDKafkaProducerAdapter extends ClassVisitor implements Opcodes 
{
  private String class_name, className;
  
  /**
   * The header name is read from NDHelper when the adapter is built. backendfieldName must equal
   * the field name added in visit, because send reads that field back by this name.
   */
  private String headerName = NDHelper.headerName;
  private String backendfieldName = "cavRemoteBackendName";
  
  /**
   * These hold local slot indexes allocated in send's onMethodEnter; they belong to the adapter,
   * so an allocation for a later send method replaces them.
   */
  private int startTime;
  private int startTimeInNano;
  
  /**
   * These are return-kind codes; setReturnTypeMethod uses 5 for a void return or an unrecognised
   * character.
   */
  private final static int RTYPE_OBJECT = 0;
  private final static int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private final static int RTYPE_LONG = 2;
  private final static int RTYPE_FLOAT = 3;
  private final static int RTYPE_DOUBLE = 4;
  
  public NDKafkaProducerAdapter(int api, ClassVisitor cv) 
  {
    super(api, cv);

  }

  @Override
  public void visit(int version, 
                    int access, 
                    String name, 
                    String signature,
                    String superName, 
                    String[] interfaces) 
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/','.');
    className = name;

    // startsWith also matches names that extend this one, such as nested KafkaProducer$...
    // classes, so those classes get the field too.
    if(class_name.startsWith("org.apache.kafka.clients.producer.KafkaProducer"))
    {
      // Adds a public String field with no initial value. The constructor exit code writes it and
      // send reads it by name.
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, "cavRemoteBackendName", "Ljava/lang/String;", null, null);
      // The delegate may return null to drop the field, and then there is nothing to end.
      if (fv != null) 
      {
          fv.visitEnd();
      }
    }
  }  
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

    String mname = name + desc;
    // For example, class org.apache.kafka.clients.producer.internals.ProduceRequestResult with
    // method done and descriptor ()V gives
    // org.apache.kafka.clients.producer.internals.ProduceRequestResult.done()V.
    String fqname = (class_name + "." + mname);
    
    // The four fixed strings pin both the class and the exact descriptor. Every method of a class
    // that the config flags as an async producer class is also wrapped, and this is the only way
    // an onCompletion method reaches the exit branch below.
    if (fqname.startsWith("org.apache.kafka.clients.producer.KafkaProducer.<init>(Lorg/apache/kafka/clients/producer/ProducerConfig;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/clients/Metadata;Lorg/apache/kafka/clients/KafkaClient;)V")
       || fqname.startsWith("org.apache.kafka.clients.producer.KafkaProducer.<init>(Ljava/util/Map;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/common/serialization/Serializer;Lorg/apache/kafka/clients/producer/internals/ProducerMetadata;Lorg/apache/kafka/clients/KafkaClient;Lorg/apache/kafka/clients/producer/internals/ProducerInterceptors;Lorg/apache/kafka/common/utils/Time;)V")
       || fqname.startsWith("org.apache.kafka.clients.producer.KafkaProducer.send(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;") 
       || fqname.startsWith("org.apache.kafka.clients.producer.internals.ProduceRequestResult.done()V") 
       || NDClassTypeConfig.isKafkaProducerAsyncClass(class_name))
    { 
      methodVisitor = new MethodProcessorForAsyncKafka(fqname, name, access, desc, methodVisitor);
    }
    
    return methodVisitor;
  }

  @Override
  public void visitEnd() 
  {
    cv.visitEnd();
  }
  
  
  /**
   * Instruments one method. The four labels mark the injected try range, its handler and the
   * handler's end, and the two locals are allocated in the constructor before any body code is
   * visited.
   */
  private class MethodProcessorForAsyncKafka extends TryCatchAdviceAdapter
  {
    private final Label dTryBlockStart = new Label();
    private final Label dTryBlockEnd = new Label();
    private final Label dhandler = new Label();
    private final Label dCatchBlockEnd = new Label();
    private int throwableObj;
    
    private int backendName;

    /**
     * Each wrapped method has its own instance, so each keeps its own return kind here.
     */
    private int methRetType = 0;
    private String fq_method_name;
    
    public MethodProcessorForAsyncKafka(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      // The superclass gets only the short method name, while fq_method_name keeps the class and
      // descriptor for the contains tests in the entry and exit hooks.
      super(ASM5, mv, access, method_name, desc);
      
      throwableObj = newLocal(Type.LONG_TYPE);
      backendName = newLocal(Type.getType("Ljava/lang/String;"));
      
      setReturnTypeMethod(desc);
      
      fq_method_name = fqmname;
    }
    
    /**
     * Reads the descriptor character after ')'. The send descriptor ends in
     * Ljava/util/concurrent/Future; and gives RTYPE_OBJECT, while ()V gives 5.
     */
    private void setReturnTypeMethod(String desc) 
    {
      methRetType = RTYPE_OBJECT;
      try
      {      
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        
        switch (firstChar)
        {
          case 'V':
            methRetType = 5;
            break;  
          case '[':
          case 'L':
            methRetType = RTYPE_OBJECT;// java.lang.Object
            break;
          case 'I':
          case 'Z':
          case 'C':
          case 'B':
          case 'S': // INT, CHAR, BYTE, SHORT, BOOLEAN
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'J': // LONG
            methRetType = RTYPE_LONG;
            break;
          case 'F': // FLOAT
            methRetType = RTYPE_FLOAT;
            break;
          case 'D': // DOUBLE
            methRetType = RTYPE_DOUBLE;
            break;
          default: 
            methRetType = 5;
            break;
        }       
      }        
      catch (Exception e)
      {
        // With an empty descriptor, charAt throws and methRetType stays RTYPE_OBJECT; the trace
        // prints only above log level 5.
        if (NDHelper.logLevel > 5)
          e.printStackTrace();   
      }
    }//setReturnTypeMethod 
    
    /**
     * The superclass's try-block and catch-block entry calls bracket the send code, so the send
     * code is emitted between them.
     */
    protected void onMethodEnter()
    {
      super.onMethodEnter();
      super.addTryBlockOnMethodEntry(mv);
      
      if (fq_method_name.contains(".send(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;"))
      {
        // Record start times and, when both this and the record are non-null, set the custom header on the record
        startTime = newLocal(Type.LONG_TYPE);
        Label startLabel = new Label();
        Label noStartLabel = new Label();
        Label noRequestLabel = new Label();

        mv.visitLabel(startLabel);
        
        // Wall-clock milliseconds and nanoTime are each stored in a fresh long local at entry, for
        // the backend call below.
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        mv.visitVarInsn(LSTORE, startTime);
        
        startTimeInNano = newLocal(Type.LONG_TYPE);

        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
        mv.visitVarInsn(LSTORE, startTimeInNano);

        // Slot 0 is this and slot 1 is the ProducerRecord. If either is null, the header and
        // callout code is skipped, and both skip labels are bound at the same point.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitJumpInsn(IFNULL, noStartLabel);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitJumpInsn(IFNULL, noRequestLabel);
        
        // Pushes start milliseconds, start nanos, the backend name read from this object's
        // cavRemoteBackendName field, the record's topic and the Callback, in the order the
        // (JJLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;) descriptor expects; the
        // String that comes back stays on the stack.
        mv.visitVarInsn(LLOAD, startTime);
        mv.visitVarInsn(LLOAD, startTimeInNano);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(backendfieldName);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getBackendNameFromField", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/kafka/clients/producer/ProducerRecord", "topic", "()Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHTTPAsyncKafkaBackendCall", "(JJLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;");
        
        // The header name is pushed on top of the returned String, so setCustomHeader receives
        // that String first, the header name second and the record third; its Object result is
        // then popped.
        mv.visitLdcInsn(headerName);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setCustomHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitInsn(POP);

        // A callback's callout starts before send goes on: send runs the callback itself when it
        // fails, e.g. on a metadata timeout.
        mv.visitVarInsn(ALOAD, 2);
        // A null Callback skips the start callout by reusing noStartLabel as the join point.
        mv.visitJumpInsn(IFNULL, noStartLabel);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitLdcInsn(fq_method_name);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processKafkaSendAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");
        
        // Both skip labels are bound here, so all three null checks rejoin before the superclass
        // adds its catch part.
        mv.visitLabel(noStartLabel);
        mv.visitLabel(noRequestLabel);
      }
      
      super.addCatchBlockOnMethodEntry(mv);
    }//onMethodEnter
    
    protected void onMethodExit(int opcode) 
    {
      // Exit code is emitted before every return opcode from IRETURN to RETURN and before each
      // ATHROW. For any opcode, the superclass hook runs afterwards.
      if ((opcode >= IRETURN && opcode <= RETURN) || opcode == ATHROW)
      {
      // For the ProducerConfig constructor, slot 1 goes to getRemoteAddress. The String it returns
      // stays beneath this on the stack, so setRemoteBackendName receives the String and then the
      // producer.
      if (fq_method_name.contains(".<init>(Lorg/apache/kafka/clients/producer/ProducerConfig;"))
      {
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getRemoteAddress", "(Ljava/lang/Object;)Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setRemoteBackendName", "(Ljava/lang/String;Ljava/lang/Object;)V");
      }
      
      // The Map-based constructor takes the same steps but calls the Map overload of
      // getRemoteAddress.
      if (fq_method_name.contains(".<init>(Ljava/util/Map;"))
      {
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getRemoteAddress", "(Ljava/util/Map;)Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setRemoteBackendName", "(Ljava/lang/String;Ljava/lang/Object;)V");
      }
      
      if (fq_method_name.contains(".send(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;"))
      {    
        // Slot 2 is the send Callback argument; without one the backend call ends here.
        Label hasCallback = new Label();
        mv.visitVarInsn(ALOAD, 2);
        mv.visitJumpInsn(IFNONNULL, hasCallback);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitLdcInsn(fq_method_name);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processKafkaSendAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");
        mv.visitLabel(hasCallback);
      }
      
      // This branch matches any wrapped method whose full name contains .done()V. Slot 0's
      // hashCode is the int that processAsyncComplete gets, and a null in slot 0 skips the call.
      if (fq_method_name.contains(".done()V"))
      {    
        Label endLabel = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitJumpInsn(IFNULL, endLabel);
        
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/kafka/clients/producer/internals/ProduceRequestResult", "hashCode", "()I");
        mv.visitLdcInsn(fq_method_name);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncComplete", "(ILjava/lang/String;)V");
        mv.visitLabel(endLabel);
      }
      
      if (fq_method_name.contains(".onCompletion(Lorg/apache/kafka/clients/producer/RecordMetadata;Ljava/lang/Exception;)V"))
      {    
        // Slot 2 is the send's exception: with one the callout ends as failed.
        Label failed = new Label();
        Label endLabel = new Label();
        mv.visitVarInsn(ALOAD, 2);
        mv.visitJumpInsn(IFNONNULL, failed);
        // On success the callback object itself is passed. The failure path passes the callback's
        // hashCode together with the exception, so the two reporting calls identify the callout in
        // different forms.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(fq_method_name);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncComplete", "(Ljava/lang/Object;Ljava/lang/String;)V");
        mv.visitJumpInsn(GOTO, endLabel);
        mv.visitLabel(failed);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "hashCode", "()I");
        mv.visitVarInsn(ALOAD, 2);
        mv.visitLdcInsn(fq_method_name);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processCompleteExceptionally", "(ILjava/lang/Throwable;Ljava/lang/String;)V");
        mv.visitLabel(endLabel);
      }
      }
      
      super.onMethodExit(opcode);
    }//onMethodExit
    
    @Override
    public void visitCode()
    {
      super.visitCode();
      
      // Constructors get no try-start label; this matches visitMaxs, which registers the handler
      // only for methods that are not constructors.
      if(!fq_method_name.contains("<init>"))
      {
        mv.visitLabel(dTryBlockStart);
      }
    }    
    
    @Override
    public void visitInsn(int opcode)
    {
      super.visitInsn(opcode);
    }
    
    /**
     * Emitted at the end of the method body: normal flow jumps over the handler, which stores the
     * Throwable, reports it only when try/catch mode is on, then rethrows it.
     */
    private void addTryFinallyCodeCallout(MethodVisitor mv) 
    {
      mv.visitLabel(dTryBlockEnd);
      mv.visitJumpInsn(GOTO, dCatchBlockEnd);
      mv.visitLabel(dhandler);

      Label l1 = new Label();
      // The handler starts with the caught Throwable on the stack, and it is saved so it can be
      // reported and then thrown again.
      mv.visitVarInsn(ASTORE, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      mv.visitJumpInsn(IFEQ, l1);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleExceptionInCallouts","(Ljava/lang/Throwable;)V");
      mv.visitLabel(l1);
      mv.visitLabel(dCatchBlockEnd);
      // The application gets its own Throwable back.
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
    }

    private void addReturnStatementInFinally(MethodVisitor mv)
    {
      // Pushes the zero value for the method's return kind and returns it, so RTYPE_LONG emits
      // LCONST_0 then LRETURN; code 5 falls to the default and emits a plain RETURN.
      switch (methRetType)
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
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // visitMaxs comes after all body instructions, so registering the try block and emitting the
      // handler here puts both after the method's own code.
      if(!fq_method_name.contains("<init>"))
      {
        super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      // This adds 20 stack slots and 5 locals to what was declared, so a declared 4 and 6 become
      // 24 and 11.
      super.visitMaxs(maxStack+20, maxLocals+5);
    }
  }
}
