/*
 * Rewrites Spring WebFlux bytecode at load time with ASM so that request handling calls into the
 * agent's NDSys, NDSysEx and related tracking classes. The class visitor passes every class
 * through to the next visitor. It adds a public Object field cavTransactionContext to the server
 * exchange and response classes, and wraps a fixed set of methods in SpringWebfluxMethodProcessor,
 * chosen by matching the dotted class name plus method name and descriptor. That processor injects
 * entry calls in visitCode and exit calls before each return or throw in visitInsn. For
 * DispatcherHandler.handle only, it also appends a catch-all handler in visitMaxs. visit must run
 * before visitMethod, because the name matching relies on the dottedClassName that visit sets.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * ClassVisitor that forwards each event to cv and alters only the classes and methods named in
 * visit and visitMethod; its name fields hold the class last seen by visit.
 */
public class SpringWebFluxAdapter extends ClassVisitor implements Opcodes 
{
  /**
   * Class name with slashes turned into dots, set in visit and used to build the fully qualified
   * method names that decide instrumentation.
   */
  private String dottedClassName;  
  private String className;  
  private static String methodSignature = "";


  /**
   * Local slot index reserved with newLocal in visitCode of each instrumented method; it lives on
   * the outer adapter, so each new method processor overwrites it.
   */
  private int startTime;
  private int startTimeInNano;

  // these constants are used in the method instrumentation for optimising the code for
  // particular return types. For source return types other than those predefined, use the RTYPE_OBJECT.
  private static final int RTYPE_OBJECT=0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL=1;
  private static final int RTYPE_LONG=2;
  private static final int RTYPE_FLOAT=3;
  private static final int RTYPE_DOUBLE=4;
  
  /**
   * Name of the request header read through HttpHeaders.getFirst at the start of
   * DispatcherHandler.handle; it is read from NDHelper once, when the adapter is built.
   */
  private String headerName = NDHelper.headerName;
  
  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
  
  /**
   * api selects the ASM API level and cv is the visitor that receives every forwarded event.
   */
  public SpringWebFluxAdapter(int api, ClassVisitor cv){ 
    super(api, cv);
  }
  
  
  
  @Override  
  public void visit(final int version, final int access, 
      final String name, final String signature, 
      final String superName, final String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    // ASM gives internal names with slashes, e.g.
    // org/springframework/web/reactive/DispatcherHandler becomes
    // org.springframework.web.reactive.DispatcherHandler, the form the method tests below compare
    // against.
    dottedClassName = name.replace('/', '.');
    this.className = name;
    
    // The match ignores case, and the added field is a public Object with no initial value, so the
    // injected NDSysEx helpers can keep any context object on these exchange and response
    // instances.
    if (dottedClassName.equalsIgnoreCase("org.springframework.web.server.adapter.DefaultServerWebExchange") ||
        dottedClassName.equalsIgnoreCase("org.springframework.http.server.reactive.AbstractServerHttpResponse")) {
      FieldVisitor fv;
      fv = cv.visitField(ACC_PUBLIC, "cavTransactionContext", "Ljava/lang/Object;", null, null);
      // The next visitor may return null for a field it drops, so visitEnd is called only on a
      // real visitor.
      if (fv != null) {
        fv.visitEnd();
      } 
    }
  }
  
  @Override  
  public MethodVisitor visitMethod(final int access, final String name, 
      final String desc, final String signature, String[] exceptions) 
  {
    // The method is first created on the next visitor; when it is instrumented, the processor
    // wraps that visitor so injected and original instructions reach the same output method.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, 
        signature, exceptions);

    // This is local to the call, so it holds the method being visited by this adapter.
    String methodSignature = name + desc;

     // Example: handle in DispatcherHandler gives
     // org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;,
     // which the first test below matches.
     String fqname = dottedClassName + "."+ methodSignature;    

     // The tests use contains, not equals, and the setComplete test has no class part, so any
     // class with a setComplete() method returning Mono is wrapped. The processor's own checks
     // inject nothing for the HandlerResultHandler match, which only gets its max values raised in
     // visitMaxs.
     if(fqname.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;") ||
        fqname.contains("org.springframework.web.reactive.DispatcherHandler.invokeHandler(Lorg/springframework/web/server/ServerWebExchange;Ljava/lang/Object;)Lreactor/core/publisher/Mono;") ||
        fqname.contains("org.springframework.web.reactive.DispatcherHandler.handleResult(Lorg/springframework/web/server/ServerWebExchange;Lorg/springframework/web/reactive/HandlerResult;)Lreactor/core/publisher/Mono;") ||
        fqname.contains("org.springframework.web.reactive.HandlerResultHandler.handleResult(Lorg/springframework/web/server/ServerWebExchange;Lorg/springframework/web/reactive/HandlerResult;)Lreactor/core/publisher/Mono;") || 
        fqname.contains(".setComplete()Lreactor/core/publisher/Mono;")
        ) 
     {

       methodVisitor
       = new SpringWebfluxMethodProcessor(fqname, name, access, desc, methodVisitor);
     }
     
     return methodVisitor;

  }

  @Override
  public void visitEnd() {
    // Forwards the end of the class; the field added in visit was already written to cv.
    cv.visitEnd();
  }
  
  /**
   * Injects the WebFlux transaction tracking calls into the selected
   * DispatcherHandler and setComplete methods.
   */
  private class SpringWebfluxMethodProcessor extends LocalVariablesSorter {

    
    /**
     * uTryBlockStart is placed at the very start of the body and uhandler at the catch code
     * appended in visitMaxs, so the catch range spans the injected entry calls and the whole
     * original body; uCatchBlockEnd marks the default return after the handler.
     */
    private final Label uTryBlockStart = new Label();
    private final Label uTryBlockEnd = new Label();
    private final Label uhandler = new Label();
    private final Label uCatchBlockEnd = new Label();
    
    /**
     * Slot reserved at construction, before any code is visited, to hold the caught Throwable
     * inside the handler.
     */
    private int throwableLocal = newLocal(Type.LONG_TYPE);
    
    String fqname;
    /**
     * Return kind from setReturnTypeMethod, one of the RTYPE constants or 5 for void, which picks
     * the default return emitted after the catch handler.
     */
    private int methRetType = 0;
    
    public SpringWebfluxMethodProcessor(String fqmname, String method_name,
        int access, String desc, MethodVisitor mv) 
    {
      // LocalVariablesSorter uses access and desc to count the slots taken by this and the
      // arguments, so newLocal hands out indices after them.
      super(Opcodes.ASM7, access, desc, mv);
      this.fqname = fqmname;
      setReturnTypeMethod(desc);     
    }

    /**
     * Analyzes the given method descriptor and assigns the method return type.
     * 
     * @param desc Method descriptor
     */
    private void setReturnTypeMethod(String desc) {
      // Reset first, so a failed parse leaves RTYPE_OBJECT, which is 0.
      methRetType = 0;
      try{
        // The return type follows the closing parenthesis; e.g. for
        // (Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono; the
        // character there is L, giving RTYPE_OBJECT.
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        switch (firstChar) {
          case 'L':
          case '[':
            methRetType = RTYPE_OBJECT;
            break;
            
          case 'I':
          case 'B':
          case 'S':
          case 'C':
          case 'Z':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
            
          case 'F':
            methRetType = RTYPE_FLOAT;
            break;

          case 'J': // Long
            methRetType = RTYPE_LONG;
            break;

          case 'D': // Double
            methRetType = RTYPE_DOUBLE;
            break;

          default:
            // 5 matches no RTYPE constant, so addReturnStatementInFinally takes its default branch
            // and emits a bare RETURN; V is the only valid descriptor character that reaches here.
            methRetType = 5; // Void
            break;
        } // switch
      }catch(Exception e){
        // An empty descriptor makes charAt throw; the stack trace is printed only above log level
        // 5, and methRetType keeps 0.
        if (NDHelper.logLevel > 5) {
          e.printStackTrace();
        }
      }
    }

    
    @Override
    public void visitCode() {
      // super.visitCode runs first so the next visitor has started the method code before anything
      // is injected.
      super.visitCode();
      // newLocal returns already-mapped slots, and the code below writes through mv directly, so
      // these indices and the argument slots 0 and 1 are used as they are, not remapped again.
      startTime = newLocal(Type.LONG_TYPE);
      int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));

      // Marked before any injected code, so the catch range added in visitMaxs for handle also
      // covers these calls.
      mv.visitLabel(uTryBlockStart);
      Label startLabel = new Label();
      mv.visitLabel(startLabel);
      Label ifLab1 = new Label();
      Label ifLab2 = new Label();
      
      // In handle, slot 1 is the ServerWebExchange argument. It is stored as transaction context
      // and passed on for the response, then eight values are stacked for
      // initOnServiceMethodEntryForSpringWebflux.
      if ((fqname.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;"))) {
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContextWebFlux",
            "(Ljava/lang/Object;)V");

        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContextInResponse",
            "(Ljava/lang/Object;)V");

        
        mv.visitVarInsn(ALOAD, 1);

        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getHeaders", "()Lorg/springframework/http/HttpHeaders;");
        // Pushes the first value of the header named headerName, the first of the values stacked
        // for the entry call.
        mv.visitLdcInsn(headerName);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/http/HttpHeaders", "getFirst",
            "(Ljava/lang/String;)Ljava/lang/String;");
        
        
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getMethodValue", "()Ljava/lang/String;");
        
        
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getQueryParams", "()Lorg/springframework/util/MultiValueMap;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/util/MultiValueMap", "toSingleValueMap",
            "()Ljava/util/Map;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getParameters",
            "(Ljava/util/Map;)Ljava/lang/String;");
            
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getURI", "()Ljava/net/URI;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URI", "getPath",
            "()Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getHeaders", "()Lorg/springframework/http/HttpHeaders;");
        // getCorrelationHeader takes the request HttpHeaders as a plain Object and leaves a
        // String, the fifth value on the stack.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
                "getCorrelationHeader", "(Ljava/lang/Object;)Ljava/lang/String;");


        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        // The method value, query parameters and path are pushed a second time; getBTHeader below
        // consumes these copies and leaves the first set for the entry call.
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getMethodValue", "()Ljava/lang/String;");
            
            
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
          "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
      mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
          "getQueryParams", "()Lorg/springframework/util/MultiValueMap;");
      mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/util/MultiValueMap", "toSingleValueMap",
          "()Ljava/util/Map;");
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getParameters",
          "(Ljava/util/Map;)Ljava/lang/String;");
            
            
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getURI", "()Ljava/net/URI;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URI", "getPath",
            "()Ljava/lang/String;");
        
        // Stack before: header value, method, parameters, path, correlation header, method,
        // parameters, path; getBTHeader takes the last three, and its result is saved in
        // btHeaderName, leaving five strings.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
            "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        mv.visitVarInsn(ASTORE, btHeaderName);
        
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest","getHeaders", "()Lorg/springframework/http/HttpHeaders;");

        // getHeaderForBT gets the request headers and the stored name and leaves the sixth string.
        mv.visitVarInsn(ALOAD, btHeaderName);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
            "getHeaderForBT", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpRequest",
            "getCookies", "()Lorg/springframework/util/MultiValueMap;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/util/MultiValueMap", "toSingleValueMap", "()Ljava/util/Map;");
        
        // Cookie values become an Object array, the seventh argument; toSingleValueMap keeps the
        // first value for each cookie name.
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "values", "()Ljava/util/Collection;");
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Collection", "toArray", "()[Ljava/lang/Object;");
        
        
        
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getRequest",
            "()Lorg/springframework/http/server/reactive/ServerHttpRequest;");
        // Consumes all eight stacked values (six strings, the cookie array and the request last),
        // leaving the stack as it was on entry.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForSpringWebflux",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;)V");
            
      }
      
      if ((fqname.contains("org.springframework.web.reactive.DispatcherHandler.invokeHandler(Lorg/springframework/web/server/ServerWebExchange;Ljava/lang/Object;)Lreactor/core/publisher/Mono;"))) {
        mv.visitVarInsn(ALOAD, 1);
        // In invokeHandler, slot 1 is again the exchange.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getAndSetTranxContext",
            "(Ljava/lang/Object;)V");
      }
      if (fqname.contains(".setComplete()Lreactor/core/publisher/Mono;"))
      {
        // setComplete is an instance method, so slot 0 is the response object itself.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setThreadLocalInResponse",
          "(Ljava/lang/Object;)V");
      }
      
    }

    
    
    @Override
    public void visitInsn(int opcode) {
      
      // IRETURN through RETURN covers all six return opcodes. Calls go in before the opcode, so
      // the return value or thrown object stays below them on the stack, and each added sequence
      // leaves the stack as it found it.
      if (((opcode >= IRETURN) && (opcode <= RETURN)) || (opcode == ATHROW))  {
        if((fqname.contains("org.springframework.web.reactive.DispatcherHandler.handleResult(Lorg/springframework/web/server/ServerWebExchange;Lorg/springframework/web/reactive/HandlerResult;)Lreactor/core/publisher/Mono;"))) {
          mv.visitVarInsn(ALOAD, 1);
          // getStatusCodeValue reads the exchange and returns an int that
          // dumpStatusCodeForSpringWebflux consumes directly.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getStatusCodeValue", "(Ljava/lang/Object;)I");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStatusCodeForSpringWebflux", "(I)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "printLogForDispatcherHandlerhandleResult", "()V");
        }
        // On each exit of setComplete the order is: exit call, transaction id reset, clearing the
        // context kept on this response, then the transaction manager reset.
        if (fqname.contains(".setComplete()Lreactor/core/publisher/Mono;")) {
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
            "callExitMethod", "()V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
            "resetTrxId", "()V");
          
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
            "resetTransactionContextForResponse", "(Ljava/lang/Object;)V");
          
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager",
            "reset", "()V");
          
        }
      }
      
      // The original opcode is forwarded last, after the injected calls.
      super.visitInsn(opcode);
    }
    
    @Override
    public void visitEnd() {
      // Ends the method on the next visitor directly rather than through the LocalVariablesSorter
      // parent.
      mv.visitEnd();
    }

    
    
    /**
     * Emits the catch handler for the method body: captures the response
     * headers, resets the transaction with the thrown exception and returns
     * a default value for the method's return type.
     */
    private void addTryFinallyCode(MethodVisitor mv) {
      // Code that falls through to here skips the handler and reaches the default return at
      // uCatchBlockEnd.
      mv.visitJumpInsn(GOTO, uCatchBlockEnd);
      mv.visitLabel(uhandler);
      
      // The JVM enters a handler with only the thrown object on the stack; storing it empties the
      // stack and keeps it for resetTrxId.
      mv.visitVarInsn(ASTORE, throwableLocal); 
      
      
      if (fqname.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;")) {
        captureResponseObjectForSpringWebflux();
      }
      
      
      Label beforeResetLabel = new Label();
      mv.visitLabel(beforeResetLabel);
      
      // The method id is looked up from fqname while the class is rewritten and loaded as a
      // constant int.
      mv.visitLdcInsn(NDHelper.getMethodId(fqname));
      mv.visitVarInsn (ALOAD, throwableLocal);
      // The handler does not rethrow: after this call the method returns the default value below
      // in place of the exception.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
              "resetTrxId", "(ILjava/lang/Throwable;)V");
     
       
      
      mv.visitLabel(uCatchBlockEnd);
      Label endLabel = new Label();
      mv.visitLabel(endLabel);
      
      
      // add method return statement here
      addReturnStatementInFinally(mv);
    }
    
    /**
     * Emits the zero or null for the method's return kind; e.g. handle returns Mono, so
     * RTYPE_OBJECT gives ACONST_NULL then ARETURN.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) {
      // create return null statements according to method return type.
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
      }
    }
    
    /**
     * Passes the response headers of the exchange in slot 1 to NDHttpCapture, flattened to one
     * value per name; only handle reaches this, and the inner check repeats that condition.
     */
    private void captureResponseObjectForSpringWebflux() {
      Label captureLabel = new Label();
      mv.visitLabel(captureLabel);
      
      if (fqname.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;")) {
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/web/server/ServerWebExchange", "getResponse",
                "()Lorg/springframework/http/server/reactive/ServerHttpResponse;");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/server/reactive/ServerHttpResponse", "getHeaders",
                "()Lorg/springframework/http/HttpHeaders;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/http/HttpHeaders", "toSingleValueMap",
                "()Ljava/util/Map;");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay",
                "(Ljava/util/Map;)V");
      } 
    }


    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // Only handle gets the catch handler, whose code is appended after the original body just
      // before the max values are written.
      if (fqname.contains("org.springframework.web.reactive.DispatcherHandler.handle(Lorg/springframework/web/server/ServerWebExchange;)Lreactor/core/publisher/Mono;")) {   
        // wrap the whole handle() body in a catch-all handler
        super.visitTryCatchBlock(uTryBlockStart, uhandler, uhandler, null);
        addTryFinallyCode(mv);

      }
      // Extra headroom for the injected pushes, such as the eight arguments stacked for the entry
      // call in handle.
      super.visitMaxs(maxStack + 16,maxLocals + 4);
    }
    
  }
}
