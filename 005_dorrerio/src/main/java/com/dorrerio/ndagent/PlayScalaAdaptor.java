/*
 * Rewrites the bytecode of two Play framework request methods as classes pass through an ASM
 * visitor chain, so that each request they handle opens and closes a monitored transaction. For
 * every method, PlayScalaAdaptor builds a string from the dotted class name, method name and
 * descriptor, asks NDClassTypeConfig for flags, and wraps the method in MethodProcessor when those
 * flags say so. MethodProcessor adds entry code at the start of the body, extra calls before each
 * return or throw, and a catch-all handler appended at visitMaxs. The outer fields hold the flags
 * and local-slot numbers of the method being rewritten, which the inner visitor reads; this works
 * because ClassReader visits one method completely before starting the next.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class PlayScalaAdaptor extends ClassVisitor
{
  /**
   * Internal class name with '/' turned into '.', set in visit; it forms the first part of every
   * fqname built in visitMethod.
   */
  private String class_name;
  /**
   * Read from NDHelper once, when the adaptor is built; MethodProcessor pushes it with LDC, so the
   * value at that moment is fixed into the rewritten bytecode.
   */
  private String headerName = NDHelper.headerName;
  private String fqname = "";
  private String methodName = "";
  private int index = -1;
  /**
   * Local-variable slot numbers returned by newLocal in MethodProcessor.visitCode. They live on
   * the outer object, so each instrumented method overwrites them, and the helper methods read the
   * values of the method currently being visited.
   */
  int cookieObj; 
  int cookieStr;
  int playReqObj; 
  int playResObj;                           
  int playReqHeadObj;
  int startTime;
  
  /**
   * Flags for the method most recently passed to visitMethod. MethodProcessor reads them in
   * visitCode and visitMaxs, which run before the next visitMethod call replaces them.
   */
  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
  
  // Return type of Method
  private static final int RTYPE_OBJECT = 0;// Object and Arrays
  /**
   * Codes chosen by setReturnTypeMethod and used by addReturnStatementInFinally to pick a default
   * return; void and any other type end up as 5, which falls to the plain RETURN case.
   */
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;
  
  public PlayScalaAdaptor(int api, final ClassVisitor cv) {
    super(api, cv);
  }

  // This method is called once when class is visited.
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    // Example: "play/core/j/JavaAction" becomes "play.core.j.JavaAction", the form that the fqname
    // tests in MethodProcessor expect.
    class_name = name.replace('/', '.');
  }
  
  // This method is called for every method in the class.
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

    // The descriptor is appended with no separator. Example: class play.core.j.JavaAction, method
    // apply, descriptor (Lplay/api/mvc/Request;)Lscala/concurrent/Future; gives
    // "play.core.j.JavaAction.apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future;", which is
    // the text that visitCode and visitInsn search with contains.
    fqname = class_name + "." + name + "" + desc;
    methodName = name;
    // check is it what we interested or not
    ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);

    // Methods without this flag get the next visitor in the chain unchanged, so they are copied
    // with no injected code.
    if (ndAgentFlags.isMethodInsideEntryPoint) {

        methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
    }
    return methodVisitor;
  }

     
    // This method is called once after all members of the class are visited.
    @Override
    public void visitEnd() 
    {
        cv.visitEnd();
    }

  // This is an inner class to process each method.
  private class MethodProcessor  extends LocalVariablesSorter
  {

    /**
     * lTryBlockStart and handler bound the catch-all range that visitMaxs registers;
     * lCatchBlockEnd marks where the handler code ends, just before the default return.
     */
    private final Label lTryBlockStart = new Label();
    private final Label handler = new Label();
    private final Label lCatchBlockEnd = new Label();
    /**
     * Field initialisers run after the LocalVariablesSorter constructor, so newLocal can already
     * give a fresh slot here for the handler's caught Throwable.
     */
    private  int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    private String fqname = "";
    /**
     * Takes one of the RTYPE codes or 5 for void; setReturnTypeMethod fills it in from the
     * descriptor during construction.
     */
    private int methRetType = 0;//RTYPE_OBJECT = 0;  // Object and Arrays
    
    /**
     * The fqname argument is kept in this class's own fqname field, which hides the outer one;
     * method_name is not used.
     */
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      fqname = fqmname;
      setReturnTypeMethod(desc);
    }
    
    /**
     * Reads the first character after ')' in the descriptor. Example:
     * "(Lplay/api/mvc/Request;)Lscala/concurrent/Future;" gives 'L', so RTYPE_OBJECT; "()V" gives
     * 'V', which falls to the default case.
     */
    private void setReturnTypeMethod(String desc)
    {
      methRetType = RTYPE_OBJECT;
      try {
        // desc is (...)X where X is return type
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        switch (firstChar) {
          case 'I' :
          case 'C' :
          case 'Z' :
          case 'B' :
          case 'S':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
          break;

          case 'J':
            methRetType = RTYPE_LONG;
            break;

          case 'F':
            methRetType = RTYPE_FLOAT;
            break;

          case 'D':
            methRetType = RTYPE_DOUBLE;
            break;

          case '[':
          case 'L':
            methRetType = RTYPE_OBJECT;
            break;

          // 'V' and any character not listed get 5, so addReturnStatementInFinally emits a plain
          // RETURN.
          default:
            // void and anything else
            methRetType = 5;
        }
      } catch (Exception e) {
        // Reached when nothing follows ')': for "()" the index is 2 and charAt throws, so the
        // method is treated as returning an object.
        methRetType = RTYPE_OBJECT;
      }//end of catch
    }//end of setReturnTypeMethod

    @Override
    public void visitCode()
    {
        super.visitCode();
        
        // Each newLocal call gives a fresh slot past the method's own locals; the long takes two
        // slots. Because these numbers are already final, they are passed straight to mv rather
        // than through this visitor's remapping.
        startTime  = newLocal(Type.LONG_TYPE);
        cookieStr = newLocal(Type.getType("Ljava/lang/String;"));          
        cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));          
        playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));
        playReqHeadObj = newLocal(Type.getType("Lplay/mvc/Http$RequestHeader;"));                  
        playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));  
        
        // Holds the header name from NDSys.getBTHeader, so it can be loaded again after the other
        // arguments for the entry call are already on the stack.
        int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
        
        // The entry time is stored before lTryBlockStart, so this store is outside the protected
        // range; captureRequestHeaderForPlay and captureRequestHeaderForMvcPlay push it later as
        // their first long argument.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        mv.visitVarInsn(Opcodes.LSTORE, startTime);
        
        mv.visitLabel(lTryBlockStart);
        
        // This logging call runs while the class is being rewritten; it is not emitted into the
        // instrumented method.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayScalaAdaptor | visit code "+ndAgentFlags.PlayServiceEntry + " fqname  "+ fqname );

        if (ndAgentFlags.PlayServiceEntry) 
        {
            // JavaAction.apply is an instance method, so slot 0 is this and slot 1 is its Request
            // parameter. Argument slots sit below the first new local and are not remapped.
            if(fqname.contains("play.core.j.JavaAction.apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future"))
            {
                // Builds the six arguments of initOnServiceMethodEntryForPlayOptional from left to
                // right: header(headerName), method(), processed query string, uri(),
                // header(correlation id name), and finally header(BT header name).
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/api/mvc/Request", "asJava", "()Lplay/mvc/Http$Request;");
                mv.visitVarInsn(Opcodes.ASTORE,  playReqObj);
                mv.visitVarInsn(Opcodes.ALOAD,  playReqObj );
                mv.visitLdcInsn(headerName);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                // Receiver first, then the name: the Request loaded just before stays under the
                // correlation-id header name, so header() takes both and leaves an Optional as the
                // fifth argument.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                // Uses the three strings pushed just before (method, processed query, uri) and
                // returns a header name. Storing it in btHeaderName takes it off the stack,
                // leaving the five arguments built so far underneath.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ASTORE, btHeaderName );
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj );
                mv.visitVarInsn(Opcodes.ALOAD, btHeaderName );
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                // Consumes every value pushed since the start of this branch; the stack is empty
                // again before the request is captured.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
                // Emits the request dump that reuses playReqObj and the stored start time, so it
                // must come after playReqObj is set above.
                captureRequestHeaderForPlay();
                
            }
            else if(fqname.startsWith("play.api.mvc.Action.$anonfun$apply$") && fqname.contains("(Lplay/api/mvc/Action;Lplay/api/mvc/RequestHeader;Lscala/util/Either;)Lscala/concurrent/Future"))
            {
                // Same sequence as the JavaAction branch, but on a RequestHeader. The descriptor
                // lists Action first, and the code reads slot 1 as the RequestHeader; this matches
                // a static lambda body, where slot 0 holds the Action.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/api/mvc/RequestHeader", "asJava", "()Lplay/mvc/Http$RequestHeader;");
                mv.visitVarInsn(Opcodes.ASTORE,  playReqHeadObj);
                mv.visitVarInsn(Opcodes.ALOAD,  playReqHeadObj );
                mv.visitLdcInsn(headerName);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "method", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "queryString", "()Ljava/util/Map;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "uri", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "method", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "queryString", "()Ljava/util/Map;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "uri", "()Ljava/lang/String;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ASTORE, btHeaderName );
                mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj );
                mv.visitVarInsn(Opcodes.ALOAD, btHeaderName );
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
                captureRequestHeaderForMvcPlay();
            }
        }
    }
    

    @Override
    public void visitInsn(int opcode) 
    {
        // Matches every return opcode from IRETURN to RETURN, plus ATHROW. The checks use fqname
        // only, not PlayServiceEntry. Both matched methods return a Future, so a reference (the
        // Future or the thrown object) is on the stack to duplicate.
        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW) 
        {
            if(fqname.contains("play.core.j.JavaAction.apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future"))
            {
                // Each DUP gives one copy to a call that consumes it, so the original value is
                // still on the stack for the return or throw that follows. The constant 1 is the
                // transaction-type argument.
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContextWebFlux", "(Ljava/lang/Object;)V");
                mv.visitInsn(Opcodes.DUP);
                mv.visitIntInsn(Opcodes.BIPUSH, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionType", "(Ljava/lang/Object;I)V");
                // Emitted before the original instruction, which super.visitInsn passes on below,
                // so the reset runs just before the method leaves.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");   
            }
            else if(fqname.startsWith("play.api.mvc.Action.$anonfun$apply$") && fqname.contains("(Lplay/api/mvc/Action;Lplay/api/mvc/RequestHeader;Lscala/util/Either;)Lscala/concurrent/Future"))
            {
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContextWebFlux", "(Ljava/lang/Object;)V");
                mv.visitInsn(Opcodes.DUP);
                mv.visitIntInsn(Opcodes.BIPUSH, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionType", "(Ljava/lang/Object;I)V");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");  
            } 
        }
        super.visitInsn(opcode); 
    }

    /**
     * Appended after the last original instruction. The GOTO keeps any flow that reaches this
     * point from running into the handler.
     */
    private void addTryFinallyCode(MethodVisitor mv) 
    {
        mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);

        // The JVM enters the handler with only the caught Throwable on the stack; storing it at
        // once empties the stack and keeps it for resetTrxId.
        mv.visitLabel(handler);
        mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
        
        // This branch emits nothing, so the handler code is the same whether or not the flag is
        // set.
        if (ndAgentFlags.playEntryPoint) 
        {   
        }
        
        
        Label labelAfterHandlerStore = new Label();
        mv.visitLabel(labelAfterHandlerStore);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
        // The method id is worked out now, at rewrite time, and pushed as an int constant; with
        // the stored Throwable it gives the (int, Throwable) arguments of resetTrxId.
        mv.visitLdcInsn(NDHelper.getMethodId(fqname));
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");

        // The handler does not rethrow: after resetTrxId it falls into the default return, so the
        // caught exception ends in a normal return of null, zero or nothing.
        mv.visitLabel(lCatchBlockEnd);
        Label finallyLabel = new Label();
        mv.visitLabel(finallyLabel);
        addReturnStatementInFinally(mv);
    }
    
     private void addReturnStatementInFinally(MethodVisitor mv) {
    // Pushes the zero or null value that matches the return type found at construction; for void
    // (code 5) only RETURN is emitted.
    switch (methRetType) {
      case RTYPE_OBJECT:
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ARETURN);
        break;
      case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitInsn(Opcodes.IRETURN);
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
      default:
        mv.visitInsn(Opcodes.RETURN);
    }
  }
     
    /**
     * The version test runs at rewrite time: below 28 the Http.Context calls are emitted, and
     * otherwise no code is emitted at all.
     */
    private void captureResponseObjectForPlay()
    {
         Label labelAfterGetMtchMethodDepth = new Label();         
         
         if (NDSysEx.play_version < 28)
         {
             mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context" , "current", "()Lplay/mvc/Http$Context;");
             mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context" , "response", "()Lplay/mvc/Http$Response;");
             mv.visitVarInsn(Opcodes.ASTORE,  playResObj);   // store the object of Response            
             mv.visitVarInsn(Opcodes.ALOAD,   playResObj );  // push the Response object                       
             mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");
             mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "(Ljava/util/Map;)V");
        }
    }
     /**
      * Gets the current request and response through Http.Context and sets a cookie whose name
      * comes from NDSys.getFPHeaderName and whose value comes from
      * getCookieValueForUnHandledException.
      */
     private void setCookieInResponseObjectForPlay()
    {
         mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
         mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
         // Overwrites the shared playReqObj slot with the request taken from Http.Context.
         mv.visitVarInsn(Opcodes.ASTORE,  playReqObj);   // store the object of Request 
         mv.visitVarInsn(Opcodes.ALOAD,  playReqObj);
         mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
         Label labelBeforeGetExce = new Label();         
         mv.visitLabel(labelBeforeGetExce);
         mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueForUnHandledException", "()Ljava/lang/String;"); // create string
         mv.visitVarInsn(Opcodes.ASTORE,  cookieStr);      
         Label labelAfterGetExce = new Label();         
         mv.visitLabel(labelAfterGetExce);

         mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
         mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context" , "response", "()Lplay/mvc/Http$Response;");
         mv.visitVarInsn(Opcodes.ASTORE,  playResObj);   // store the object of Response
         mv.visitVarInsn(Opcodes.ALOAD,   playResObj);   // push the Response object  
         mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
         mv.visitVarInsn(Opcodes.ALOAD, cookieStr);
         mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "setCookie", "(Ljava/lang/String;Ljava/lang/String;)V");
        
    }
    
    /**
     * Runs after every original instruction has been visited, which makes it the point where the
     * handler can be appended after the method body.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {

    if (ndAgentFlags.PlayServiceEntry) {
      // The type is null, so the handler catches any Throwable. Because it is registered after the
      // method's own handlers, they come earlier in the exception table and are tried first.
      super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
      addTryFinallyCode(mv);
    }

    // Adds fixed margins to the stack and local sizes to cover the values and slots the injected
    // code uses.
    super.visitMaxs(maxStack + 24, maxLocals + 6);

  }
    
    /**
     * Pushes startTime, uri, processed query string, header map and method in the order the (J,
     * String, String, Map, String) descriptor of dumpHttpRequestForPlay2_6 expects. It needs
     * startTime and playReqObj already stored, which is why visitCode calls it last.
     */
    private void captureRequestHeaderForPlay() 
    {
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ALOAD, playReqObj );
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,"play/mvc/Http$Request", "getHeaders", "()Lplay/mvc/Http$Headers;");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Headers", "toMap", "()Ljava/util/Map;");
        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay2_6", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");     
    }
    
    /**
     * Same argument order as captureRequestHeaderForPlay, but read from the RequestHeader in
     * playReqHeadObj, which the $anonfun branch of visitCode stores first.
     */
    private void captureRequestHeaderForMvcPlay() 
    {
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "uri", "()Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj );
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "queryString", "()Ljava/util/Map;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "getHeaders", "()Lplay/mvc/Http$Headers;");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Headers", "toMap", "()Ljava/util/Map;");
        mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "method", "()Ljava/lang/String;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay2_6", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");     
    }
  }//end of MethodProcessor class
}
