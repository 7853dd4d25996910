/*
 * Rewrites selected non-constructor methods so that configured argument values, return values and
 * escaping exceptions are passed to static CaptureCustomData.captureData calls. visitMethod looks
 * up each method's class.name+descriptor key in customDataMidMap, and a hit yields an id.
 * MethodProcessor uses that id to read the per-argument condition lists from conditionMap. It
 * injects argument captures at method entry and return-value captures before each value return. In
 * visitMaxs, once the body is done, it adds a catch-all handler over the whole body that reports
 * the throwable to every attached condition and rethrows it.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class CaptureCustomMethodDataAdapter extends ClassVisitor
{
  /**
   * Dotted form of the class's internal name, set in visit, so visit must run before visitMethod.
   */
  private String class_name;
  /**
   * Key of the method being visited, rebuilt for each method; for example, run(int) returning void
   * in class a/B gives a.B.run(I)V. MethodProcessor also uses it in its error messages.
   */
  private String fqname = "";

  public CaptureCustomMethodDataAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }

  @Override    
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {     
    // The downstream method visitor is obtained first, so methods that are not configured or are
    // rejected still pass through unchanged.
    MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." + name + desc;
    Object mid = CaptureCustomData.getCaptureCustomData().customDataMidMap.get(fqname);
    if(mid != null)
    {
      // Constructors and static initializers are logged as errors and left uninstrumented even
      // when a key matches them.
      if(name.startsWith("<clinit>") || name.startsWith("<init>"))
      {
        NDListener.logBCIError(Server.TestRunIDValue, "CaptureCustomDataMethodAdapter", 
                            "visitMethod", "constructors can not be used to capture custom data - " + fqname);
      }
      else
        mv2 = new MethodProcessor(fqname, name, access, desc, mv2, mid);
    }

    return mv2;
  }

  @Override
  public void visitEnd() 
  {
    cv.visitEnd();
  }

  /**
   * newLocal reserves a fresh slot for the caught throwable, and the injected instructions are
   * sent straight to mv. Argument slots keep their raw numbers, since the sorter only renumbers
   * locals after the parameters.
   */
  private class MethodProcessor extends LocalVariablesSorter implements Opcodes
  {
    /**
     * Marks the start of the original body and of the catch-all range.
     */
    private final Label lTryBlockStart = new Label();
    /**
     * The handler entry is also the end of the protected range, so the range covers everything
     * emitted between visitCode and the handler.
     */
    private final Label handler = new Label();
    private final Label lCatchBlockEnd = new Label();
    private final int customDataMethodId;
    private final CaptureCustomData captureCustomData;
    private boolean isMethodStatic = false;

    /**
     * Allocated in a field initializer, which runs after the superclass constructor has set up the
     * sorter.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));    
    private String fq_method_name;    
    /**
     * Uses the same type codes as the argument switch below (0 object, 1 int, 2 long, 3 float, 4
     * double, 5-8 char, byte, short, boolean) and selects the default return emitted after the
     * handler.
     */
    private byte methRetType = 0; // object type
    private Type[] argTypes;

    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv, Object mid)
    {
      super(Opcodes.ASM7, access, desc, mv);
      // mid comes from customDataMidMap as an Object and must be an Integer for this unboxing cast
      // to succeed.
      customDataMethodId = (int)mid;
      captureCustomData = CaptureCustomData.getCaptureCustomData();

      fq_method_name = fqmname;
      argTypes = Type.getArgumentTypes(desc);

      // getArgumentSlot needs to know about static methods because they have no receiver slot.
      if((access & Opcodes.ACC_STATIC) != 0)
      {
        isMethodStatic = true;
      }

      setReturnTypeMethod(desc);
    }

    private void setReturnTypeMethod(String desc)
    {
      // It is reset first so that a failing lookup leaves code 0, which gives a null return; the
      // stack trace is printed only when NDHelper.logLevel is above 5.
      methRetType = 0;    
      try
      {
        methRetType = CaptureCustomData.getReturnTypeMethod(desc);
      }
      catch(Exception e)
      {
        if(NDHelper.logLevel > 5)
          e.printStackTrace();
      }    
    }

    @Override
    public void visitCode()
    {
      super.visitCode();  
      // The label is placed before any injected code so the argument captures are inside the
      // protected range.
      mv.visitLabel(lTryBlockStart);

      // Keys are argument positions, with -1 for the return value; each entry holds the value's
      // type code and its condition ids.
      Map<Integer, CaptureCustomData.ArgumentDetails> argMap = captureCustomData.conditionMap.get(customDataMethodId);

      if(argMap != null)
      {  
        Iterator<Integer> itr = argMap.keySet().iterator();
        while(itr.hasNext())
        {
          int argumentIndex = itr.next();
          
          //index -1 holds the return value details
          if(argumentIndex == -1)
            continue;

          CaptureCustomData.ArgumentDetails argDetails = argMap.get(argumentIndex);

          byte argDataType = argDetails.getArgumentType();

          // Keys count the receiver as slot 0, so for static methods the index is shifted down by
          // one. A long or double earlier in the list takes two slots, so the slot is computed
          // from the argument types.
          argumentIndex = getArgumentSlot(argumentIndex);

          ArrayList<Integer> conditionIds = argDetails.getConditionAttached();
          // Each condition gets its own capture call, and the value is reloaded every time because
          // captureData consumes it from the stack.
          for(int conditionId: conditionIds)
          {
            // The type code picks the load opcode; codes 5 to 8 are all int-sized on the JVM
            // stack, so ILOAD serves them.
            switch (argDataType)
            {
              case 0: //object
               mv.visitVarInsn(Opcodes.ALOAD, argumentIndex);
               break;
              case 1: //int
              case 5: //char
              case 6: //byte
              case 7: //short
              case 8: //boolean
               mv.visitVarInsn(Opcodes.ILOAD, argumentIndex);
               break;
              case 4: //double
               mv.visitVarInsn(Opcodes.DLOAD, argumentIndex);
               break;  
              case 3: //float
               mv.visitVarInsn(Opcodes.FLOAD, argumentIndex);
               break;  
              case 2: //long
               mv.visitVarInsn(Opcodes.LLOAD, argumentIndex);
               break;
              default:
               NDListener.logBCIError(Server.TestRunIDValue, "CaptureCustomMethodDataAdapter", 
                      "visitCode", "Can not capture data from method " + fqname 
                      + ". Wrong argument type - " + argDataType + ", for argumentIndex - " + argumentIndex);    
               // continue moves on to the next condition, so an unknown type code is logged once
               // per attached condition and no call is emitted.
               continue;
            }
            mv.visitLdcInsn(conditionId);
            // The value's descriptor comes first and the int id second, matching the value-then-id
            // stack order; for example, a long argument gives (JI)V.
            String methodSignature = getMethodSignature(argDataType) + "I)V";
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/customdata/CaptureCustomData", "captureData", methodSignature);
          }
        }
      } 
    }

    /**
     * Maps a key to a local slot; the i < argTypes.length bound stops at the end of the parameter
     * list. For an instance method (String, long, int), key 0 gives 0, key 2 gives 1+1=2 and key 3
     * gives 1+1+2=4; for a static method (long, int), key 2 gives 0+2=2.
     */
    private int getArgumentSlot(int key)
    {
      int slot = (isMethodStatic || key == 0) ? 0 : 1;
      for(int i = 0; i < key - 1 && i < argTypes.length; i++)
        slot += argTypes[i].getSize();
      return slot;
    }

    @Override
    public void visitInsn(int opcode)
    {
      // Covers IRETURN through ARETURN, the opcodes that return a value; a plain RETURN has
      // nothing to capture.
      if((opcode >= Opcodes.IRETURN && opcode < Opcodes.RETURN))
      {
        /*Adding label and maintaining line number*/
        Label l1 = new Label();
        mv.visitLabel(l1);

        Map<Integer, CaptureCustomData.ArgumentDetails> argMap = captureCustomData.conditionMap.get(customDataMethodId);

        if(argMap != null)
        {  
          // Only the -1 entry is used here, because argument entries were handled in visitCode.
          CaptureCustomData.ArgumentDetails argDetails = argMap.get(-1);
          if(argDetails != null)
          {
            byte argDataType = argDetails.getArgumentType();
            ArrayList<Integer> conditionIds = argDetails.getConditionAttached();
            for(int conditionId: conditionIds)
            {
              // long and double fill two stack words, so DUP2 copies them whole; captureData
              // consumes the copy and leaves the original for the return.
              switch (argDataType)
              {
                case 4: //double
                case 2: //long
                 mv.visitInsn(DUP2);
                 break;
           
                default:
                 mv.visitInsn(Opcodes.DUP);
                 break;
              }
              mv.visitLdcInsn(conditionId);
              String methodSignature = getMethodSignature(argDataType) + "I)V";
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/customdata/CaptureCustomData", "captureData", methodSignature);
            }
          }
        }
      }  
      // The return opcode is forwarded after the captures, so the duplicated value's original is
      // still on the stack for it.
      super.visitInsn(opcode);
    }

    private String getMethodSignature(byte loadedDataType)
    {
      // Builds only "(" plus the first parameter's descriptor, and callers append "I)V"; a code
      // outside 0-8 adds nothing.
      String signature = "(";
      switch(loadedDataType)
      {
        case 0:
          signature += "Ljava/lang/Object;";
          break;
        case 1:
          signature += "I";
          break;
        case 5:
          signature += "C";
          break;
        case 6:
          signature += "B";
          break;
        case 7:
          signature += "S";
          break;
        case 8:
          signature += "Z";
          break;
        case 2:
          signature += "J";
          break;
        case 3:
          signature += "F";
          break;
        case 4:
          signature += "D";
          break;
      }
      return signature;
    }

    @Override
    public void visitEnd() 
    {
      mv.visitEnd();
    }    

    private void addTryFinallyCode(MethodVisitor mv)
    {
      // Jumps over the handler to lCatchBlockEnd, where the default-value return is emitted.
      mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);

      /**************\
      * In catch block
      */
      mv.visitLabel(handler);    
      // The throwable is kept in the reserved local so it can be reloaded for printing, for each
      // capture call and for the rethrow.
      mv.visitVarInsn(Opcodes.ASTORE, throwableObj);//store exception object

      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);//load exception for printing
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/customdata/CaptureCustomData", 
                         "printUnhandledException", "(Ljava/lang/Throwable;)V");

      Label l11 = new Label();
      mv.visitLabel(l11);
 
      //Call capture custom data with the exception for all the attached conditions
      Map<Integer, CaptureCustomData.ArgumentDetails> argMap = captureCustomData.conditionMap.get(customDataMethodId);
      if(argMap != null)
      { 
        // Every key is visited, including -1, so every condition attached to any argument or to
        // the return value receives the exception.
        Iterator<Integer> itr = argMap.keySet().iterator();

        while(itr.hasNext())
        {
          int argumentIndex = itr.next();
          CaptureCustomData.ArgumentDetails argDetails = argMap.get(argumentIndex);
          ArrayList<Integer> conditionIds = argDetails.getConditionAttached();
          for(int conditionId: conditionIds)
          {
            mv.visitLdcInsn(conditionId);
            mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/customdata/CaptureCustomData", "captureData", "(ILjava/lang/Throwable;)V");
          }
        }
      }

      // Rethrowing keeps the method's exceptional behaviour unchanged for its callers.
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitInsn(Opcodes.ATHROW);

      /**************\
      * In Finally block
      */

      mv.visitLabel(lCatchBlockEnd);
      //Adding label and maintaining line number    
      Label l6 = new Label();
      // Control reaches this point only through the GOTO emitted before the handler, because the
      // handler ends in ATHROW.
      mv.visitLabel(l6);

      //Add return statement
      addReturnStatementInFinally(mv);  
    }

    /**
     * Emits a return of a default value of the method's return type after the handler, which
     * rethrows the exception: null, 0, 0L, 0.0f or 0.0d, or a plain RETURN for any other code.
     */
    private void addReturnStatementInFinally(MethodVisitor mv)
    {      
      switch(methRetType)
      {
        case 0: //object
          mv.visitInsn(Opcodes.ACONST_NULL);
          mv.visitInsn(Opcodes.ARETURN);        
          break;

        case 1: //int
        case 5: //char
        case 6: //byte
        case 7: //short
        case 8: //boolean
          mv.visitInsn(Opcodes.ICONST_0);//push integer value 0
          mv.visitInsn(Opcodes.IRETURN);        
          break;

        case 2: //long
          mv.visitInsn(Opcodes.LCONST_0);//push long value 0
          mv.visitInsn(Opcodes.LRETURN);        
          break;

        case 3: //float
          mv.visitInsn(Opcodes.FCONST_0);//push float value 0
          mv.visitInsn(Opcodes.FRETURN);        
          break;

        case 4: //double
          mv.visitInsn(Opcodes.DCONST_0);//push double value 0
          mv.visitInsn(Opcodes.DRETURN);        
          break;

        default:
          mv.visitInsn(Opcodes.RETURN);
      }     
    }

    /**
     * This runs after the last original instruction, so the catch-all range is registered here and
     * the handler is appended behind the body. The null type catches any Throwable from
     * lTryBlockStart up to the handler label.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      /*
      *  Adding try catch block.
      */
      super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);

      /*
      *  Adding all the finally block code.
      */
      addTryFinallyCode(mv);    

      /*
      * Extra stack for the injected calls and one extra local for the exception object.
      */
      super.visitMaxs(maxStack + 4, maxLocals + 1);
    }
  }
}
