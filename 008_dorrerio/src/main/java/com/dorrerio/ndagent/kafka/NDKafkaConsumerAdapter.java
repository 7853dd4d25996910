/*
 * Rewrites class bytecode with ASM so that Kafka consumer activity and configured message-handler
 * methods report to the NDSys runtime. visit adds a public String field to KafkaConsumer classes.
 * visitMethod then hands each method to one of two nested method adapters, or returns the
 * downstream visitor unchanged. MethodProcessorForKafkaConsumer injects calls at the exits of
 * poll, the ConsumerConfig constructor and the commit methods.
 * MethodProcessorForKafkaConsumerRecord injects calls on entry and at exit of methods that take a
 * ConsumerRecord or JMS Message. Outside constructors, both adapters wrap the whole body in a
 * Throwable handler that may report the exception and then rethrows it.
 */
package com.dorrerio.ndagent.kafka;

import com.dorrerio.ndagent.TryCatchAdviceAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class NDKafkaConsumerAdapter extends ClassVisitor implements Opcodes
{
  /**
   * visit sets both names for the class being visited, and visitMethod reads dottedClassName to
   * build fully qualified method names.
   */
  private String dottedClassName, className;
  private static String mname="";
  private int startTime, startTimeInNano;
  /**
   * Name of the JMS string property read from an incoming Message on entry to a generic JMS
   * handler; being static, one value is shared by all adapters.
   */
  public static String headerName="CavNDFPInstance";
  /**
   * visit declares a field with this name, and poll exit passes the same name to
   * getBackendNameFromField.
   */
  private String backendfieldName="cavRemoteAddress";
  /**
   * Return-type categories computed by setReturnTypeMethod from a method descriptor; a descriptor
   * letter not listed here, such as V, yields the value 5, which falls to the void case.
   */
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;
  public NDKafkaConsumerAdapter(int api, ClassVisitor cv) 
  {
    super(api, cv);
  }
  
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    // The dotted form feeds the prefix test below and every fully qualified method name built in
    // visitMethod.
    dottedClassName = name.replace('/', '.');
    className = name;
    
    // This is a prefix test, so every class whose dotted name begins with this text gets the extra
    // field.
    if(dottedClassName.startsWith("org.apache.kafka.clients.consumer.KafkaConsumer")){
      // The field is emitted right after the class header with no initial value, so it starts as
      // null in each instance.
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, backendfieldName, "Ljava/lang/String;" , null, null);
      if (fv != null)
        fv.visitEnd();
    }
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
  {
    // The downstream visitor is obtained first so that a chosen adapter can wrap it.
    MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);

    // A local copy holds this method's name plus descriptor, so concurrent visits do not share it.
    String mname = name + desc;
    String fqname = dottedClassName + "." + mname;

    // Configured custom methods are checked first, so a KafkaConsumer method that is also
    // configured gets the record adapter rather than the consumer one.
    if(NDClassTypeConfig.isKafkaCustomMethod(fqname))
    {
      mv2 = new MethodProcessorForKafkaConsumerRecord(fqname, name, access, desc, mv2);
    } 
    
    else if (fqname.contains("org.apache.kafka.clients.consumer.KafkaConsumer.poll(") || 
            fqname.contains("org.apache.kafka.clients.consumer.KafkaConsumer.<init>(Lorg/apache/kafka/clients/consumer/ConsumerConfig;Lorg/apache/kafka/common/serialization/Deserializer;Lorg/apache/kafka/common/serialization/Deserializer;)V") || 
            fqname.contains("org.apache.kafka.clients.consumer.KafkaConsumer.commitSync(") || 
            fqname.contains("org.apache.kafka.clients.consumer.KafkaConsumer.commitAsync(")){
      // Any poll overload and either commit overload matches by prefix, but of the constructors
      // only the exact three-argument ConsumerConfig one matches.
      mv2 = new MethodProcessorForKafkaConsumer(fqname, name, access, desc, mv2);
    }
    
    return mv2;
  }
  
  @Override
  public void visitEnd() 
  {
    cv.visitEnd();
  }
    
  private class MethodProcessorForKafkaConsumer extends TryCatchAdviceAdapter
  {
    private final Label dTryBlockStart = new Label();
    private final Label dTryBlockEnd = new Label();
    private final Label dhandler = new Label();
    private final Label dCatchBlockEnd = new Label();
    /**
     * Local slot for the Throwable caught by the added handler, reserved through newLocal while
     * the adapter is being constructed.
     */
    private int throwableObj = newLocal(Type.LONG_TYPE);//catch block throwable
    /**
     * Holds one of the RTYPE categories, filled by setReturnTypeMethod in the constructor.
     */
    private int methRetType = RTYPE_OBJECT;
    private String fq_method_name;
    
    public MethodProcessorForKafkaConsumer(String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
    {
      super(Opcodes.ASM5, mv, access, method_name, desc);
      setReturnTypeMethod(desc);
      
      fq_method_name = fqmname;
    }

    /**
     * Reads the first character after the closing parenthesis. For (J)Ljava/lang/String; that is
     * L, giving RTYPE_OBJECT; for ()V it is V, which hits the default and gives 5. If the lookup
     * throws, methRetType keeps the RTYPE_OBJECT set at the top.
     */
    private void setReturnTypeMethod(String desc) 
    {
      methRetType = RTYPE_OBJECT;

      try
      {
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        switch(firstChar) 
        {
          case 'B':
          case 'C':
          case 'Z':
          case 'I':
          case 'S':methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                  break;

          case 'L':methRetType = RTYPE_OBJECT;
                  break;

          case 'J':methRetType = RTYPE_LONG;
                  break;

          case 'F':methRetType = RTYPE_FLOAT;
                  break;

          case 'D':methRetType = RTYPE_DOUBLE;
                  break;

          case '[':methRetType = RTYPE_OBJECT;
                  break;

          default:methRetType = 5;
        }
      }
      catch(Exception e)
      {
        if(NDHelper.logLevel > 5)
          e.printStackTrace();
      }
    }
      
    protected void onMethodEnter() 
    {
      super.onMethodEnter();
    }
    
    protected void onMethodExit(int opcode) 
    {
      // IRETURN through RETURN spans every return opcode, so this runs before each return and each
      // explicit throw in the method.
      if (opcode >= IRETURN && opcode <= RETURN || opcode  == ATHROW) 
      {
        if(fq_method_name.contains(".poll("))
        {
          // if (this != null)
          //   NDSys.initOnServiceMethodEntryForKafka(NDKafkaProcessor.getConsumerHeader(<value on stack>),
          //       NDKafkaProcessor.getBackendNameFromField(this, backendfieldName), "");
          Label l20 = new Label();
          // The null test loads and consumes its own reference to this, leaving the value already
          // on the stack untouched.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitJumpInsn(IFNULL, l20);//jump to the label
          // On a normal exit the stack top is the value poll is about to return. DUP copies it for
          // getConsumerHeader so the original still reaches the return; on a throw exit, the
          // copied value is the Throwable.
          mv.visitInsn(DUP);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getConsumerHeader", "(Ljava/lang/Object;)Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(backendfieldName);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getBackendNameFromField", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
          mv.visitLdcInsn("");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForKafka", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");  // calling a static method
          mv.visitLabel(l20);
        }
        
        // NDKafkaProcessor.setRemoteAddressForConsumer(NDKafkaProcessor.getRemoteAddressForConsumer(Fparm0), this);
        if(fq_method_name.contains(".<init>(Lorg/apache/kafka/clients/consumer/ConsumerConfig;"))
        {
          // Local 1 is the first parameter, the ConsumerConfig. The address derived from it is
          // passed together with this to setRemoteAddressForConsumer, and at this point the
          // superclass constructor has already run.
          mv.visitVarInsn(Opcodes.ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getRemoteAddressForConsumer", "(Ljava/lang/Object;)Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "setRemoteAddressForConsumer", "(Ljava/lang/String;Ljava/lang/Object;)V");
        }
        
        if(fq_method_name.contains("org.apache.kafka.clients.consumer.KafkaConsumer.commitSync(") || 
                  fq_method_name.contains("org.apache.kafka.clients.consumer.KafkaConsumer.commitAsync("))
        {
          // handleBackendCallForJMSAtExit runs before resetTrxId, and both run on every return or
          // explicit throw of a commit method.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit","()V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId","()V");
        }
      }
     
      super.onMethodExit(opcode);
           
    }
    
    @Override
    public void visitCode() 
    {
      super.visitCode();

      // Constructors get no try range. visitMaxs applies the same <init> test, so the start label,
      // the handler and the try-catch entry are emitted together or not at all.
      if(!fq_method_name.contains("<init>"))
        mv.visitLabel(dTryBlockStart);
      
      Label l10 = new Label();
      mv.visitLabel(l10);
    }
    
    @Override
    public void visitInsn(int opcode) 
    {
      super.visitInsn(opcode);
    }
    
    /**
     * Emits the end of the try range, a jump over the handler, and the handler itself. The handler
     * stores the Throwable, reports it only when try/catch mode is enabled, and then rethrows it.
     */
    private void addTryFinallyCodeCallout(MethodVisitor mv) 
    {
      // visitMaxs calls this after the last original instruction, so the try range ends after the
      // whole original body.
      mv.visitLabel(dTryBlockEnd);

      mv.visitJumpInsn(GOTO, dCatchBlockEnd);

      mv.visitLabel(dhandler);

      Label l6 = new Label();

      // The JVM enters a handler with the caught Throwable as the only stack item; storing it
      // empties the stack and keeps the Throwable for the rethrow.
      mv.visitVarInsn(ASTORE, throwableObj);

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      // When isEnableTrycatchMode returns false, IFEQ skips the reporting call and goes straight
      // to the rethrow.
      mv.visitJumpInsn(Opcodes.IFEQ, l6);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleExceptionInCallouts", "(Ljava/lang/Throwable;)V");


      mv.visitLabel(l6);

      mv.visitLabel(dCatchBlockEnd);

      // The application gets its own Throwable back.
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
    }

    /**
     * Pushes the zero or null default that matches methRetType and returns it. For example, a long
     * method gets LCONST_0 then LRETURN, and category 5 gets a plain RETURN.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) 
    {
      switch(methRetType) 
      {
        case RTYPE_OBJECT:mv.visitInsn(ACONST_NULL);//null
                          mv.visitInsn(ARETURN);
                          break;

        case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                          mv.visitInsn(ICONST_0);//0
                          mv.visitInsn(IRETURN);
                          break;

        case RTYPE_LONG:  mv.visitInsn(LCONST_0);//0
                          mv.visitInsn(LRETURN);
                          break;

        case RTYPE_FLOAT: mv.visitInsn(FCONST_0);//0.0
                          mv.visitInsn(FRETURN);
                          break;
        case RTYPE_DOUBLE:
                          mv.visitInsn(DCONST_0);//0.0
                          mv.visitInsn(DRETURN);
                          break;    

        default:mv.visitInsn(RETURN);//void
                break;
      }
    }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      if(!fq_method_name.contains("<init>"))
      {
        // One Throwable entry covers everything from the start label placed in visitCode to the
        // end label placed by addTryFinallyCodeCallout, and routes to the handler emitted just
        // after that end label.
        super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      // Stack and local maximums are raised by fixed margins of 20 and 5 to leave room for the
      // injected instructions and the Throwable slot.
      super.visitMaxs(maxStack + 20, maxLocals + 5);
    }
  }
  
  /**
   * Used for configured custom methods. It injects tracing setup from the ConsumerRecord or JMS
   * Message parameter on entry, and teardown calls at returns and in the added handler.
   */
  private class MethodProcessorForKafkaConsumerRecord extends TryCatchAdviceAdapter
  {
    private final Label dTryBlockStart = new Label();
    private final Label dTryBlockEnd = new Label();
    private final Label dhandler = new Label();
    private final Label dCatchBlockEnd = new Label();
    /**
     * Local slot for the Throwable caught by the handler that addTryFinallyCodeCallout emits.
     */
    private int throwableObj = newLocal(Type.LONG_TYPE);//catch block throwable
    private int methRetType = RTYPE_OBJECT;
    private String fq_method_name;
    
    public MethodProcessorForKafkaConsumerRecord(String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
    {
      super(Opcodes.ASM5, mv, access, method_name, desc);
      setReturnTypeMethod(desc);

      fq_method_name = fqmname;
    }

    private void setReturnTypeMethod(String desc) 
    {
      methRetType = RTYPE_OBJECT;

      try
      {
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        switch(firstChar) 
        {
          case 'B':
          case 'C':
          case 'Z':
          case 'I':
          case 'S':methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                  break;

          case 'L':methRetType = RTYPE_OBJECT;
                  break;

          case 'J':methRetType = RTYPE_LONG;
                  break;

          case 'F':methRetType = RTYPE_FLOAT;
                  break;

          case 'D':methRetType = RTYPE_DOUBLE;
                  break;

          case '[':methRetType = RTYPE_OBJECT;
                  break;

          default:methRetType = 5;
        }
      }
      catch(Exception e)
      {
        if(NDHelper.logLevel > 5)
          e.printStackTrace();
      }
    }
      
    protected void onMethodEnter() 
    {
      super.onMethodEnter();

      // Both the Kafka and the JMS entry code are placed between addTryBlockOnMethodEntry and the
      // closing addCatchBlockOnMethodEntry call.
      super.addTryBlockOnMethodEntry(mv);
      
      if(fq_method_name.contains( "Lorg/apache/kafka/clients/consumer/ConsumerRecord;")) 
      { // For Kafka
        // The parameter's local index comes from configuration for this fully qualified name; -1
        // means no index is known, and the injection is skipped.
        int customLogMsgFieldIdx = NDEntryPointsProcessor.getKafkaMessageConsumerIndex(fq_method_name);

        if (customLogMsgFieldIdx != -1) 
        {
          // if (Parm != null)
          //   NDSys.initOnServiceMethodEntryForKafka(NDKafkaProcessor.getCustomHeader(Parm), "", Parm.topic());
          Label l21 = new Label();
          // The record is loaded three times: for the null test, for getCustomHeader and for
          // topic(). The results, with the empty string between them, become the three arguments
          // in that order.
          mv.visitVarInsn(ALOAD, customLogMsgFieldIdx);
          mv.visitJumpInsn(IFNULL, l21);//jump to the label
          mv.visitVarInsn(ALOAD, customLogMsgFieldIdx);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/kafka/NDKafkaProcessor", "getCustomHeader", "(Ljava/lang/Object;)Ljava/lang/String;");
          mv.visitLdcInsn("");
            mv.visitVarInsn(ALOAD, customLogMsgFieldIdx);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/kafka/clients/consumer/ConsumerRecord", "topic", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForKafka", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");  // calling a static method
          mv.visitLabel(l21);
        }
      }
      
      // This is for genericJMS client through Kafka server
      if(fq_method_name.contains("Ljavax/jms/Message;")) 
      { 
        // The Kafka and JMS checks are independent, so a method whose descriptor names both
        // parameter types gets both injections.
        int customLogMsgFieldIdx = NDEntryPointsProcessor.getKafkaMessageConsumerIndex(fq_method_name);

        if (customLogMsgFieldIdx != -1) 
        {
          // if (Parm != null)
          //   NDSys.initOnServiceEntryMethodForGenericJMS(Parm.getStringProperty(headerName), Parm.getJMSDestination());
          Label l21 = new Label();
          // The Message is loaded for the null test, then for getStringProperty with headerName,
          // then for getJMSDestination. The destination is passed to
          // initOnServiceEntryMethodForGenericJMS as a plain Object.
          mv.visitVarInsn(ALOAD, customLogMsgFieldIdx);
          mv.visitJumpInsn(IFNULL, l21);//jump to the label
          mv.visitVarInsn(ALOAD, customLogMsgFieldIdx);

          mv.visitLdcInsn(headerName);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getStringProperty", "(Ljava/lang/String;)Ljava/lang/String;");
          
          mv.visitVarInsn(ALOAD, customLogMsgFieldIdx);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceEntryMethodForGenericJMS", "(Ljava/lang/String;Ljava/lang/Object;)V");  // calling a static method
          mv.visitLabel(l21);
        }
      }
      super.addCatchBlockOnMethodEntry(mv);
    }
    
    protected void onMethodExit(int opcode) 
    {
      // && binds tighter than ||, so this fires before every return but before a throw only in a
      // constructor. In other methods, a throw reaches the teardown through the handler added in
      // addTryFinallyCodeCallout.
      if (opcode >= IRETURN && opcode <= RETURN || opcode  == ATHROW && fq_method_name.contains("<init>")) 
      {
        if(fq_method_name.contains( "Lorg/apache/kafka/clients/consumer/ConsumerRecord;") || fq_method_name.contains( "Ljavax/jms/Message;"))
        {
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit","()V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId","()V");
        }
      }
      
      super.onMethodExit(opcode);
    }
    
    @Override
    public void visitCode() 
    {
      super.visitCode();

      // Constructors get no try range; visitMaxs applies the same <init> test before adding the
      // handler.
      if(!fq_method_name.contains("<init>"))
        mv.visitLabel(dTryBlockStart);
      
      Label l10 = new Label();
      mv.visitLabel(l10);
    }
    
    @Override
    public void visitInsn(int opcode) 
    {
      super.visitInsn(opcode);
    }
    
    private void addTryFinallyCodeCallout(MethodVisitor mv) 
    {
      mv.visitLabel(dTryBlockEnd);

      mv.visitJumpInsn(GOTO, dCatchBlockEnd);

      mv.visitLabel(dhandler);

      Label l6 = new Label();

      mv.visitVarInsn(ASTORE, throwableObj);

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      mv.visitJumpInsn(Opcodes.IFEQ, l6);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleExceptionInCallouts", "(Ljava/lang/Throwable;)V");


      mv.visitLabel(l6);

      // The teardown is repeated here, so a method that exits by an exception makes the same exit
      // calls as a normal return before its Throwable is rethrown.
      if(fq_method_name.contains( "Lorg/apache/kafka/clients/consumer/ConsumerRecord;") || fq_method_name.contains( "Ljavax/jms/Message;"))
      {
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit","()V");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId","()V");
      }

      mv.visitLabel(dCatchBlockEnd);

      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
    }

    private void addReturnStatementInFinally(MethodVisitor mv) 
    {
      switch(methRetType) 
      {
        case RTYPE_OBJECT:mv.visitInsn(ACONST_NULL);//null
                          mv.visitInsn(ARETURN);
                          break;

        case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                          mv.visitInsn(ICONST_0);//0
                          mv.visitInsn(IRETURN);
                          break;

        case RTYPE_LONG:  mv.visitInsn(LCONST_0);//0
                          mv.visitInsn(LRETURN);
                          break;

        case RTYPE_FLOAT: mv.visitInsn(FCONST_0);//0.0
                          mv.visitInsn(FRETURN);
                          break;
        case RTYPE_DOUBLE:
                          mv.visitInsn(DCONST_0);//0.0
                          mv.visitInsn(DRETURN);
                          break;    

        default:mv.visitInsn(RETURN);//void
                break;
      }
    }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      // Only non-constructor methods get the try-catch entry and handler, matching the start label
      // placed in visitCode.
      if(!fq_method_name.contains("<init>"))
      {
        super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      super.visitMaxs(maxStack + 20, maxLocals + 5);
    }
  }
}
