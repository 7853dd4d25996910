/*
 * Injects calls into configured logging and exception methods so that log messages and error
 * records reach the NDSys and NDExceptionStats hooks. visitMethod forwards each method to the next
 * class visitor and builds the fully qualified name-plus-descriptor key. If NDClassTypeConfig
 * lists that key as a custom log or custom exception method, visitMethod wraps the returned method
 * visitor in the matching processor; a method on both lists gets the exception processor
 * outermost. The processors insert code in visitCode, at the start of the body, and read the outer
 * fqname, startTime and level fields. Each method's code must therefore be visited before the next
 * visitMethod call overwrites them.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

//this class instruments custom log and custom exception methods
public class CustomLogAdapter extends ClassVisitor {
	
	/**
	 * Dotted class name stored in visit; it forms the prefix of every fqname.
	 */
	private String class_name;
  
	//method name with descriptor
	private String mname = "";
	/**
	 * Key matched against configuration. For example, class
	 * "org/apache/catalina/valves/AccessLogValve" with method log and descriptor
	 * "(Ljava/io/CharArrayWriter;)V" gives
	 * "org.apache.catalina.valves.AccessLogValve.log(Ljava/io/CharArrayWriter;)V".
	 */
	private String fqname = "";
	/**
	 * Local slots created per method by ExceptionMethodProcessor; as shared fields they hold the
	 * slots of the most recently started method.
	 */
	private int startTime;
	private int level;

  public CustomLogAdapter(int api, ClassVisitor cv){
    super (api, cv);
  }

  // This visitor method is called when the class signature is visited
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
  { 
    // Forwarded first; the name is then stored for use by visitMethod.
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }

  // This visitor method is called when the method of the class is visited
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
  {
    // The delegate's visitor is obtained first and then wrapped, so injected code still passes
    // through every visitor further down.
    MethodVisitor mv2 = cv.visitMethod (access, name, desc, signature, exceptions);
    mname = name + desc;
    fqname = class_name + "." + mname;

    if(NDClassTypeConfig.isCustomLogMethod(fqname))
      mv2 = new LogMethodProcessor (fqname, name, access, desc, mv2);
    
    if(NDClassTypeConfig.isCustomExceptionMethod(fqname))
      mv2 = new ExceptionMethodProcessor (fqname, name, access, desc, mv2);

    return mv2;
  }

  // called when visiting a class ends
  public void visitEnd() 
  {
    cv.visitEnd();
  }
  
  //this class handles the log methods
  private class LogMethodProcessor extends LocalVariablesSorter  
  {
    // Constructor of LogMethodProcessor
    public LogMethodProcessor (String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
    {
      super (Opcodes.ASM7, access, desc, mv);
    }

    // Instruments at the start of method or after <init> of constructor
    public void visitCode()
    {
      super.visitCode();

      Label l0 = new Label();
      mv.visitLabel(l0);

      Label l99 = new Label();
      mv.visitLabel(l99);

      
      //i. org.apache.catalina.valves.AccessLogValve.log(CharArrayWriter arrayWriter);
      if(fqname.startsWith ("org.apache.catalina.valves.AccessLogValve.log(Ljava/io/CharArrayWriter;)V"))
      {
        // Slot 1 is the first parameter of an instance method, here the CharArrayWriter, passed in
        // unchanged.
        mv.visitVarInsn (Opcodes.ALOAD, 1);
        mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "updateTomcatAccessLog", "(Ljava/io/CharArrayWriter;)V");
        
      }
      else if(fqname.startsWith ("ch.qos.logback.core.encoder.LayoutWrappingEncoder.convertToBytes(Ljava/lang/String;)[B"))
      {
        // The returned string is stored back into the parameter, so the method encodes whatever
        // updateJettyLogbackAccessLog returns instead of the original message.
        mv.visitVarInsn (Opcodes.ALOAD, 1);
        mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "updateJettyLogbackAccessLog", "(Ljava/lang/String;)Ljava/lang/String;");
        mv.visitVarInsn (Opcodes.ASTORE, 1);
        
      }
      //iii. public byte[] getBytes()
      else if(fqname.startsWith ("weblogic.servlet.logging.FormatStringBuffer.getBytes()[B"))
      {
        // Pushes this, appends the string from updateWeblogicAccessLog to the buffer, and pops the
        // buffer that append returns, leaving the stack empty before the original body runs.
        mv.visitVarInsn (Opcodes.ALOAD, 0);
        mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "updateWeblogicAccessLog", "()Ljava/lang/String;");
        mv.visitMethodInsn (Opcodes.INVOKEVIRTUAL, "weblogic/servlet/logging/FormatStringBuffer", "append", "(Ljava/lang/String;)Lweblogic/servlet/logging/FormatStringBuffer;");
        mv.visitInsn (Opcodes.POP);
      }
      

      //vi. public void log(String msg)
      else if(fqname.startsWith ("org.apache.catalina.valves.AccessLogValve.log(Ljava/lang/String;)V"))
      {
        //NDSys.updateJettyLogbackAccessLog(msg);
        mv.visitVarInsn (Opcodes.ALOAD, 1);
        mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "updateJettyLogbackAccessLog", "(Ljava/lang/String;)Ljava/lang/String;");
        mv.visitVarInsn (Opcodes.ASTORE, 1);
      }
      
      //vii. public boolean log(WsByteBuffer buffer)
      else if(fqname.startsWith ("com.ibm.ws.http.logging.internal.LoggerOffThread.log(Lcom/ibm/wsspi/bytebuffer/WsByteBuffer;)Z"))
      {
        // The hook returns void, so the WsByteBuffer parameter is only passed in.
        mv.visitVarInsn (Opcodes.ALOAD, 1);
        mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "updateWebSphereLogbackAccessLog", "(Ljava/lang/Object;)V");
      }
      else
      {
        // The slot comes from per-method configuration and must hold a String reference, since the
        // loaded value is passed as a String and the result is stored back into the same slot.
        int customLogMsgFieldIdx = NDEntryPointsProcessor.getCustomLoggerMessageIndex (fqname);

        //ALOAD idx
        //INVOKESTATIC com/dorrerio/ndutils/NDSys.handleCustomLogUpdation (Ljava/lang/String;)Ljava/lang/String;
        //ASTORE idx
        mv.visitVarInsn (Opcodes.ALOAD, customLogMsgFieldIdx);        
        mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleCustomLogUpdation", "(Ljava/lang/String;)Ljava/lang/String;");
        mv.visitVarInsn (Opcodes.ASTORE, customLogMsgFieldIdx);
      }
    }

    public void visitInsn (int opcode)
    {
      super.visitInsn (opcode);
    }
    
    // visitMaxs is called after all the instructions of the method are visited
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // Enlarges the declared stack and local limits to leave room for the injected instructions.
      super.visitMaxs(maxStack + 28, maxLocals + 9);
    }
  }
  
  //this class handles the exception methods
  private class ExceptionMethodProcessor extends LocalVariablesSorter  
  { 
    public ExceptionMethodProcessor (String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
    {
      super (Opcodes.ASM7, access, desc, mv);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // newLocal gives a slot in the rewritten frame, which is why the instructions below go
        // straight to mv instead of through this sorter's remapping.
        startTime = newLocal (Type.LONG_TYPE);

        Label l1 = new Label();
        mv.visitLabel(l1);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        mv.visitVarInsn (Opcodes.LSTORE, startTime);
        // Logback LoggingEvent constructor: slot 3 is the Level, 4 the message and 5 the
        // Throwable. levelStr is read from the Level into a new local and passed, with the start
        // time, message and throwable, to dumpErrorRecord.
        if(fqname.startsWith ("ch.qos.logback.classic.spi.LoggingEvent.<init>(Ljava/lang/String;Lch/qos/logback/classic/Logger;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Throwable;[Ljava/lang/Object;)")) {
          level = newLocal (Type.getType("Ljava/lang/String;")); 
          mv.visitVarInsn (Opcodes.LLOAD, startTime);
          mv.visitVarInsn(Opcodes.ALOAD, 3);
          mv.visitFieldInsn(Opcodes.GETFIELD, "ch/qos/logback/classic/Level", "levelStr", "Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ASTORE, level);
          
          mv.visitVarInsn (Opcodes.ALOAD, level);
          mv.visitVarInsn (Opcodes.ALOAD, 4);
          mv.visitVarInsn (Opcodes.ALOAD, 5);
          mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpErrorRecord", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)V");
          
        }
        else if (fqname.startsWith ("java.lang.Throwable.printStackTrace(")) {
          
          
            Label l0 = new Label();
            mv.visitLabel(l0);

            Label l99 = new Label();
            mv.visitLabel(l99);

            //NDExceptionStats.dumpExceptionRecordForThrowableEntry(startTime, ex);
            mv.visitVarInsn (Opcodes.LLOAD, startTime);
            // The index of the Throwable argument comes from configuration for this method.
            int customExceptionMsgFieldIdx = NDEntryPointsProcessor.getCustomLoggerErrorMessageIndex (fqname);
            mv.visitVarInsn (Opcodes.ALOAD, customExceptionMsgFieldIdx);
            mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecordForThrowableEntry", "(JLjava/lang/Throwable;)V");
            
        } else {
            
            Label l0 = new Label();
            mv.visitLabel(l0);

            Label l99 = new Label();
            mv.visitLabel(l99);

            //NDExceptionStats.dumpExceptionRecord(startTime, ex);
            mv.visitVarInsn (Opcodes.LLOAD, startTime);
            int customExceptionMsgFieldIdx = NDEntryPointsProcessor.getCustomLoggerErrorMessageIndex (fqname);
            mv.visitVarInsn (Opcodes.ALOAD, customExceptionMsgFieldIdx);
            mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecord", "(JLjava/lang/Throwable;)V");
            
          
        }
     }
    
    @Override
    public void visitInsn(int opcode) {
      // Only normal returns, IRETURN through RETURN, get the exit call; only for printStackTrace
      // is it paired with the entry call from visitCode.
      if(opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
        if(fqname.startsWith ("java.lang.Throwable.printStackTrace(")) {
          mv.visitMethodInsn (Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecordForThrowableExit", "()V");
        }
      }
      super.visitInsn(opcode);
    }

    // visitMaxs is called after all the instructions of the method are visited
    public void visitMaxs(int maxStack, int maxLocals)
    {
      super.visitMaxs(maxStack + 28, maxLocals + 9);
    }
  }
}
