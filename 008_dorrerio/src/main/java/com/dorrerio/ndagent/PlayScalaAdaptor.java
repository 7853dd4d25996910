/*
 * Rewrites Play request-handling methods so that, at run time, they start and end per-request
 * tracking through the NDSys, NDSysEx and NDHttpCapture helpers. The outer visitor builds a
 * dotted, fully qualified name for each method. It wraps a method in MethodProcessor only when
 * NDClassTypeConfig flags it as inside an entry point. MethodProcessor injects code in three
 * places: at method start, before each return or throw, and after the original body. At start it
 * records the time and opens a guarded range; for three known Play signatures it also reads the
 * request, initialises the service entry and dumps the request. Flags and local slots live in
 * outer fields, so each method must be fully visited before the next visitMethod call, which is
 * how ClassReader drives visitors.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class PlayScalaAdaptor extends ClassVisitor {
    private String         class_name;					//Class enhanced define class signature
    /**
     * Copied once from NDHelper when the adaptor is built, then pushed as an LDC constant into
     * instrumented code, so the header name used at run time is fixed when the class is
     * transformed.
     */
    private String         headerName = NDHelper.headerName;
    private String fqname = "";
    private String methodName = "";
    private int index = -1;
	
    /**
     * Local-variable slot numbers, not values. MethodProcessor.visitCode reassigns them for every
     * instrumented method, and the helper methods read them afterwards to emit loads and stores.
     */
    int cookieObj,cookieStr, playReqObj,playResObj, playReqHeadObj;
   
    /**
     * Slot of the long local that holds System.currentTimeMillis() taken at method entry; it is
     * later passed as the first argument of the request dump.
     */
    int startTime;

    /**
     * Set in visitMethod and read later by MethodProcessor.visitCode and visitMaxs. It is only
     * correct while the same method's body is still being visited.
     */
    private NDClassTypeConfig.NDAgentFlags ndAgentFlags;    

    
	//Used in finally block to return method value
    private static final int RTYPE_OBJECT   = 0;		// L = Object, [ = Array 
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL   = 1;	// I,C,B,S,Z
    private static final int RTYPE_LONG     = 2;		// J
    private static final int RTYPE_FLOAT    = 3;		// F
    private static final int RTYPE_DOUBLE   = 4;		// D
    
    public PlayScalaAdaptor(int api, ClassVisitor cv) {
	    super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      cv.visit(version, access, name, signature, superName, interfaces);
      // Internal names use '/', so a class such as play/core/j/JavaAction becomes
      // play.core.j.JavaAction; the dotted form is what the fqname string matches in
      // MethodProcessor expect.
      class_name = name.replace('/', '.');
      return;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      // The downstream visitor is obtained first, so a method that is not instrumented is passed
      // through unchanged.
      MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

      // Example: class play/http/DefaultActionCreator$1, method call, desc
      // (Lplay/mvc/Http$Request;)Ljava/util/concurrent/CompletionStage; gives
      // play.http.DefaultActionCreator$1.call(Lplay/mvc/Http$Request;)Ljava/util/concurrent/CompletionStage;,
      // which the startsWith check in visitCode accepts.
      fqname = class_name + "." + name + "" + desc;
      methodName = name;
       
      ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);
      // Only methods flagged as inside an entry point are recorded in the current instrumentation
      // map and wrapped; every other method keeps the plain visitor.
      if(ndAgentFlags.isMethodInsideEntryPoint) {
        NDInstrumentManager.addMethodInCurrentInstrMap(fqname);        
        methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
      }
     return methodVisitor;
    }     

    @Override
    public void visitEnd() {        
      cv.visitEnd();
    }    
    
    private class MethodProcessor extends TryCatchLocalAdapter {
        private final Label lTryBlockStart = new Label();
        private final Label handler = new Label();
        private final Label lCatchBlockEnd = new Label();
        /**
         * Slot reserved when the processor is constructed, before visitCode runs, for the
         * exception caught by the catch-all handler that visitMaxs appends.
         */
        private int    throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
         /**
          * Shadows the outer fqname, so this processor keeps its own method's name even after the
          * outer field is overwritten for the next method.
          */
         private String fqname = "";
        /**
         * One of the RTYPE_* codes, or 5 for a void or unknown return. It selects the default
         * return emitted after the catch-all handler.
         */
        private int methRetType = 0;  
        
        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
          super(Opcodes.ASM7, access, desc, mv);
          fqname = fqmname;          
          setReturnTypeMethod(desc);        
        }

        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT;

            try {
              // The return type starts right after ')'. For (Ljava/lang/String;)J this gives the
              // index of 'J', so the result is RTYPE_LONG.
              int rTypeStartIdx = desc.indexOf(')') + 1;
              // Because any exception is swallowed below, a descriptor with nothing after ')'
              // makes charAt throw, and methRetType keeps the RTYPE_OBJECT set above.
              char firstChar = desc.charAt(rTypeStartIdx);//Note: L, [ char, so using first char to find return type only
              switch(firstChar) {  
                  case 'L':
                        methRetType = RTYPE_OBJECT;
                  break;
                case '[': 
                  methRetType = RTYPE_OBJECT; 
                break;
              
                case 'I':
                  methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; 
                break;
                
                case 'C':
                  methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; 
                break;

                case 'B': 
                  methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; 
                break;

                case 'S': 
                  methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; 
                break;

                case 'Z': 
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

                default:
                  // 'V' lands here; addReturnStatementInFinally maps any value outside 0 to 4 to a
                  // plain RETURN.
                  methRetType = 5;//RTYPE_VOID defaultCase is Void
              }
            } catch (Exception exp) {}
        }

      @Override
      public void visitCode() {
        super.visitCode();
        // New slots are taken per instrumented method and written into the shared outer fields
        // that the helper methods below emit loads and stores against.
        startTime = newLocal(Type.LONG_TYPE);
        cookieStr =  newLocal(Type.getType("Ljava/lang/String;"));
        cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));
        playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));
        playReqHeadObj = newLocal(Type.getType("Lplay/mvc/Http$RequestHeader;"));
        playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));
        
        // Holds the header name that NDSys.getBTHeader returns at run time; it is then read back
        // to look up that header on the request.
        int btHeaderName =  newLocal(Type.getType("Ljava/lang/String;"));
        
        //store start time
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        // The time is stored before lTryBlockStart, so this store lies outside the range the
        // catch-all handler guards.
        mv.visitVarInsn(Opcodes.LSTORE,startTime );

        //start tryblock
        mv.visitLabel(lTryBlockStart);
      
       // Runs during transformation, not in the instrumented method; it logs the entry flag and
       // the name being rewritten.
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayScalaAdaptor | visit code " + ndAgentFlags.PlayServiceEntry + " fqname  " + fqname);
       // Both the flag and the Play version are checked while transforming, so a method that fails
       // either test gets only the start-time store and no injected init code.
       if(ndAgentFlags.PlayServiceEntry && NDSysEx.play_version >= 28) {
           if (fqname.contains("play.core.j.JavaAction.apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future")) {
              // JavaAction.apply is an instance method, so slot 1 is its Request parameter. asJava
              // converts it to the Java API request that callInitOnServiceMethodEntry works on.
              mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/api/mvc/Request","asJava", "()Lplay/mvc/Http$Request;");
              mv.visitVarInsn(Opcodes.ASTORE, playReqObj);
            callInitOnServiceMethodEntry(btHeaderName);
         }else if(fqname.startsWith("play.api.mvc.Action.$anonfun$apply$") && fqname.contains("(Lplay/api/mvc/Action;Lplay/api/mvc/RequestHeader;Lscala/util/Either;)Lscala/concurrent/Future")){
           
            // This $anonfun$apply$ method takes (Action, RequestHeader, Either); because the name
            // test assumes it is static, slot 0 is the Action and slot 1 is the RequestHeader.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/api/mvc/RequestHeader","asJava", "()Lplay/mvc/Http$RequestHeader;");
            mv.visitVarInsn(Opcodes.ASTORE, playReqHeadObj);
          
           //call init method
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          // Stack layout for the init call: Optional(header) from headerName, method, processed
          // query string, uri, and Optional(correlation header). getBTHeader then consumes its own
          // three pushed strings and leaves those five in place. The last Optional, looked up by
          // the returned name, completes the six arguments.
          mv.visitLdcInsn(headerName);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","header", "(Ljava/lang/String;)Ljava/util/Optional;");
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","method", "()Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","queryString", "()Ljava/util/Map;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","uri", "()Ljava/lang/String;");
          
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
          // The returned name is kept in a local, so it can be pushed as the argument of the
          // following header lookup.
          mv.visitVarInsn(Opcodes.ASTORE,  btHeaderName);
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
              
          // The request dump uses the RequestHeader slot, because this branch has no full Request
          // object.
          captureRequestHeaderForMvcPlay();
          
       } else if (fqname.startsWith("play.http.DefaultActionCreator$1.call(Lplay/mvc/Http$Request;)Ljava/util/concurrent/CompletionStage")) {
          // DefaultActionCreator$1.call already receives a Java Http$Request in slot 1, so it is
          // stored without conversion.
          mv.visitVarInsn(Opcodes.ALOAD, 1);
          mv.visitVarInsn(Opcodes.ASTORE, playReqObj);
          callInitOnServiceMethodEntry(btHeaderName);
        }
      }        
      }
      
      /**
       * Emits the same six-argument init call as the RequestHeader branch, but against the
       * playReqObj slot. It then calls callInitMethod, which the RequestHeader branch does not,
       * and dumps the request. playReqObj must already be stored before this runs.
       */
      private void callInitOnServiceMethodEntry(int btHeaderName){
          //call init method
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitLdcInsn(headerName);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","header", "(Ljava/lang/String;)Ljava/util/Optional;");
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","method", "()Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","queryString", "()Ljava/util/Map;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","uri", "()Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
          
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ASTORE,  btHeaderName);
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
          
          // Called only after initOnServiceMethodEntryForPlayOptional has set up the entry, since
          // it directly follows that call.
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
          
          captureRequestHeaderForPlay();
      }

    @Override
      public void visitInsn(int opcode) {
        // On IRETURN through RETURN and on ATHROW, the hook runs just
        // before the original instruction, so the value on top of the stack (return value or
        // exception) is still there to DUP and pass on.
        if(((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW) && NDSysEx.play_version >= 28) { //return opcode or athrow 
        // The matched methods return a Future or CompletionStage. DUP leaves one copy for the
        // original ARETURN, or for ATHROW's exception, and passes the other to the reset helper.
        if(fqname.contains("play.core.j.JavaAction.apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future")){
          mv.visitInsn(Opcodes.DUP);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionForPlay", "(Ljava/lang/Object;)V");
        }else if(fqname.startsWith("play.api.mvc.Action.$anonfun$apply$") && fqname.contains("(Lplay/api/mvc/Action;Lplay/api/mvc/RequestHeader;Lscala/util/Either;)Lscala/concurrent/Future")){
          mv.visitInsn(Opcodes.DUP);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionForPlay", "(Ljava/lang/Object;)V");
        } else if(fqname.contains("play.http.DefaultActionCreator$1.call(Lplay/mvc/Http$Request;)Ljava/util/concurrent/CompletionStage")){
          // Here the returned CompletionStage is handed to setTransactionContextPlay, and the
          // transaction manager is reset afterwards, all before control leaves the method.
          mv.visitInsn(Opcodes.DUP);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setTransactionContextPlay", "(Ljava/util/concurrent/CompletionStage;)V");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "reset", "()V");
        }
        }
      // The original instruction is always emitted, after any injected hook, so the method's own
      // return or throw is preserved.
      super.visitInsn(opcode);
    }

    /**
     * Appended after the original body. The GOTO skips over the handler to the default return, and
     * the handler is the target of the catch-all entry that visitMaxs registers.
     */
    private void addTryFinallyCode(MethodVisitor mv) {
      //visiting the bytecode that is to be added at the end of every method in instrumented class to restart the Try Catch
      mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);
      
      //start catch block
      mv.visitLabel(handler);
      // The handler starts with the caught Throwable on the stack, so it is stored before any
      // helper call can change the stack.
      mv.visitVarInsn(Opcodes.ASTORE,  throwableObj);
      
      if(ndAgentFlags.playEntryPoint) {}

      final Label handlerStart = new Label();
      mv.visitLabel(handlerStart);
      //reset transaction id depth
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
      
      // The method id is computed while transforming and embedded as a constant, so resetTrxId
      // receives (int id, Throwable) at run time.
      mv.visitLdcInsn(NDHelper.getMethodId(fqname));
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");

      // After the resets, control falls through to the default return, so the handler does not
      // rethrow; the caller gets null or zero for the method's return type.
      mv.visitLabel(lCatchBlockEnd);
      Label afterCatchEnd = new Label();
      mv.visitLabel(afterCatchEnd);
      addReturnStatementInFinally(mv);
    }
 
    /**
     * Pushes the zero value matching methRetType and returns it. For example, RTYPE_FLOAT emits
     * FCONST_0 then FRETURN, and a void method (code 5) emits only RETURN.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) {
      switch(methRetType) {
        case RTYPE_OBJECT: 
              mv.visitInsn(Opcodes.ACONST_NULL);  //return null object
              mv.visitInsn(Opcodes.ARETURN);
              break;
        case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:  
              mv.visitInsn(Opcodes.ICONST_0);  //return 0
              mv.visitInsn(Opcodes.IRETURN);  
              break;      
        case RTYPE_LONG:  
              mv.visitInsn(Opcodes.LCONST_0);    //return 0
              mv.visitInsn(Opcodes.LRETURN);
              break;      
        case RTYPE_FLOAT:
              mv.visitInsn(Opcodes.FCONST_0);  //return 0
              mv.visitInsn(Opcodes.FRETURN);   
            break;      
        case RTYPE_DOUBLE: 
              mv.visitInsn(Opcodes.DCONST_0);  //return 0
              mv.visitInsn(Opcodes.DRETURN);   
            break;      
        default:  mv.visitInsn(Opcodes.RETURN);  //for Void method
                     break;                        
      }//switch
    }

    
    private void captureResponseObjectForPlay(){
      
       Label lStart = new Label();
        if (NDSysEx.play_version < 28){
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
          mv.visitVarInsn(Opcodes.ASTORE, playResObj);

           mv.visitVarInsn(Opcodes.ALOAD, playResObj);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "(Ljava/util/Map;)V");

          }
    }
    
    private void setCookieInResponseObjectForPlay(){
       
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
        mv.visitVarInsn(Opcodes.ASTORE, playReqObj);

        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
        Label cookieStart = new Label();
        mv.visitLabel(cookieStart);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueForUnHandledException", "()Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ASTORE, cookieStr); 
        
        Label cookieEnd = new Label();
        mv.visitLabel(cookieEnd);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
        mv.visitVarInsn(Opcodes.ASTORE, playResObj);
        
        mv.visitVarInsn(Opcodes.ALOAD, playResObj);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ALOAD, cookieStr); 
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "setCookie", "(Ljava/lang/String;Ljava/lang/String;)V");
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      //Try catch added in Play Entry handlers only
      //also Put dummy finally at end of method
      if(ndAgentFlags.PlayServiceEntry) { 
        // The null type makes the handler catch every Throwable. Registering it here, after the
        // method's own try-catch entries, puts it last in the exception table, so existing
        // handlers are matched first for their ranges.
        super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
        addTryFinallyCode(mv);
      }
      // The limits passed on are enlarged for the extra stack values and locals the injected code
      // uses; they are added to both instrumented and uninstrumented paths of this processor.
      super.visitMaxs(maxStack + 24, maxLocals + 6);
    }
    
    /**
     * Pushes startTime (long), uri, processed query string, full header map and HTTP method, in
     * that order. This matches the (J, String, String, Map, String) signature of
     * dumpHttpRequestForPlay2_6.
     */
    private void captureRequestHeaderForPlay(){
          //dump request header
          mv.visitVarInsn(Opcodes.LLOAD, startTime);
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","uri","()Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","queryString", "()Ljava/util/Map;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","getHeaders","()Lplay/mvc/Http$Headers;");
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Headers","toMap","()Ljava/util/Map;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request","method","()Ljava/lang/String;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay2_6", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");
    }
    
     /**
      * Same argument order as captureRequestHeaderForPlay, but read through the RequestHeader slot
      * filled in the $anonfun$apply$ branch of visitCode.
      */
     private void captureRequestHeaderForMvcPlay(){
          //dump request header
          mv.visitVarInsn(Opcodes.LLOAD, startTime);
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","uri","()Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","queryString", "()Ljava/util/Map;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","getHeaders","()Lplay/mvc/Http$Headers;");
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Headers","toMap","()Ljava/util/Map;");
          
          mv.visitVarInsn(Opcodes.ALOAD, playReqHeadObj);
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$RequestHeader","method","()Ljava/lang/String;");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestForPlay2_6", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");
    }
  }
}
