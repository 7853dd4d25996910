/*
 * Rewrites servlet entry-point methods with ASM so that each request is reported to NDSys on entry
 * and on exit. visitMethod builds a method key from the class name, method name and descriptor,
 * asks NDClassTypeConfig for flags, and wraps only service entry points in a MethodProcessor. That
 * processor adds code at the start of the body (visitCode) and before every return (visitInsn).
 * From visitMaxs it appends a catch-all handler after the body that dumps request and response
 * data, hands the Throwable to NDSys.resetTrxId, and ends with a default return. The outer fields
 * fqname, ndAgentFlags, startTime and the cookie slots are shared with the current
 * MethodProcessor, so each method's instructions must be visited before the next visitMethod call.
 */
package com.dorrerio.ndagent;

import static com.dorrerio.org.objectweb.asm.Opcodes.ALOAD;
import static com.dorrerio.org.objectweb.asm.Opcodes.CHECKCAST;
import static com.dorrerio.org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static com.dorrerio.org.objectweb.asm.Opcodes.INVOKESTATIC;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Class events pass to the next visitor unchanged; only the bodies of methods picked in
 * visitMethod are rewritten.
 */
public class JakartaHttpServletAdapter extends ClassVisitor {

  /**
   * Dotted form of the class's internal name, set in visit; visitMethod reads it, so visit must
   * run first.
   */
  private String class_name;
  /**
   * Copied from NDHelper.headerName when the adapter is built; the injected code loads it as a
   * string constant, so later changes to that static field do not reach code already rewritten.
   */
  private String headerName  = NDHelper.headerName;
  private String requestLength = "Content-Length";
  /**
   * Also carries the descriptor, for example
   * org.apache.catalina.core.ApplicationFilterChain.doFilter(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V.
   * It is the key passed to NDClassTypeConfig and NDHelper.getMethodId, and the string tested in
   * visitCode.
   */
  private String fqname = ""; //package+classname.methodname
  private String methodName = ""; 
  /**
   * Holds a local-variable slot index, not a time: the long local that receives
   * System.currentTimeMillis() on entry. Each MethodProcessor constructor allocates it.
   */
  private int startTime;
  private int reqTimeStamp;
  /**
   * Slots for the cookie String and Cookie locals. They are allocated in visitCode, so
   * setCookieInResponseObject only emits valid code after visitCode has run for the same method.
   */
  int cookieObj, cookieStr;


  /**
   * Flags for the method being visited. MethodProcessor reads this outer field while emitting
   * code, and uses it to choose casts, argument slots and branches.
   */
  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

  /**
   * Return-kind codes set by setReturnTypeMethod, which pick the default return in
   * addReturnStatementInFinally. Void uses the unnamed value 5, which falls to the default case
   * there.
   */
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;

  public JakartaHttpServletAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  @Override
  public void visit (int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The header is forwarded as is. The class name turns from internal to dotted form, so a/b/C
    // becomes a.b.C.
    cv.visit(version, access, name, signature, superName, interfaces);
    this.class_name = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod (int access, String name, String desc, String signature, String[] exceptions) {
    // The next visitor's method visitor is fetched first, so methods that are not entry points are
    // copied through with no change.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    this.fqname = class_name + "." + name + "" + desc;
    this.methodName = name;
    // Overwrites the shared flags for this method. A MethodProcessor made below reads them later
    // through this outer field rather than a copy.
    ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);

    // Only add code to the entry point Service method. 
    if (ndAgentFlags.isServiceEntryPoint) {
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
    }
    return methodVisitor;
  }

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }

  /**
   * Emits the instrumentation for one entry-point method. LocalVariablesSorter renumbers the
   * body's own locals so that the slots returned by newLocal do not clash with them.
   */
  private class MethodProcessor extends LocalVariablesSorter { 
    private final Label    lTryBlockStart = new Label();
    private final Label    lTryBlockEnd   = new Label();
    private final Label    lCatchBlockStart = new Label();
    private final Label    handler = new Label();
    private final Label    lCatchBlockEnd  = new Label();

    /**
     * Field initialisers run after the super call and before the constructor body, so these slots
     * are allocated before startTime and reqTimeStamp. throwableObj holds the exception caught by
     * the handler.
     */
    private int throwableObj    = newLocal(Type.getType("Ljava/lang/Throwable;"));
    private int trxID           = newLocal(Type.LONG_TYPE);

    private int methRetType = RTYPE_OBJECT;

    public MethodProcessor (String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      // The ASM API level is fixed at ASM7, whatever api value was passed to the outer adapter.
      super(Opcodes.ASM7, access, desc, mv);
      startTime = newLocal(Type.LONG_TYPE);
      reqTimeStamp = newLocal(Type.LONG_TYPE);
      setReturnTypeMethod(desc);
    }

    /**
     * Reads the first character after ')' in the descriptor. For
     * (Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V that is 'V', which
     * falls to the default case and gives 5. For ()J it is 'J', which gives RTYPE_LONG.
     */
    private void setReturnTypeMethod(String desc) {
      methRetType = RTYPE_OBJECT;
      try {
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        switch(firstChar) {
          case 'Z':	methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                    break;
          case 'C':	methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                    break;
          case 'B':	methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                    break;
          case 'S':	methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                    break;
          case 'I':	methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                    break;
          case 'J':	methRetType = RTYPE_LONG;
                    break;
          case 'F':	methRetType = RTYPE_FLOAT;
                    break;
          case 'D':	methRetType = RTYPE_DOUBLE;
                    break;
          case 'L':	methRetType = RTYPE_OBJECT;
                    break;
          case '[':	methRetType = RTYPE_OBJECT;
                    break;
          default:	methRetType = 5; // void case
                    break;
        }
      } catch (Exception e) {
        // If nothing follows ')', charAt throws and the kind stays RTYPE_OBJECT as set on entry.
        // The stack trace is printed only when the log level is above 5.
        if (NDHelper.logLevel > 5)
          e.printStackTrace();
      }
    }

    @Override
    public void visitCode() {
      // Runs once before the first instruction of the original body. Everything emitted here
      // therefore executes on method entry, inside the range that the catch-all handler covers.
      super.visitCode();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", String.format("JakartaHttpServletAdapter.java | visitCode | fqname = %s", fqname));

      // New slots are allocated for each method. The instructions that use them are written
      // straight to mv, so that LocalVariablesSorter does not remap these already-new slot numbers
      // a second time.
      cookieStr  = newLocal(Type.getType("Ljava/lang/String;"));
      cookieObj  = newLocal(Type.getType("Ljakarta/servlet/http/Cookie;"));
      int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
      // Marks the start of the range covered by the catch-all handler that visitMaxs registers.
      mv.visitLabel(lTryBlockStart);

      Label startTimeLabel = new Label();
      mv.visitLabel(startTimeLabel);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System"
              , "currentTimeMillis"
              , "()J"
              );
      mv.visitVarInsn(Opcodes.LSTORE, startTime);
      // fqname includes the descriptor, so only Tomcat's ApplicationFilterChain.doFilter taking
      // the jakarta request and response matches this test.
      if(fqname.startsWith("org.apache.catalina.core.ApplicationFilterChain.doFilter(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V")) {   
         // incase of queue time case call, for tomcat request startTime would be the reqqTime
         Label skipQueueTimeLabel = new Label();
         // Slot 1 is the first argument of an instance method, the request. IFEQ skips the
         // queue-time call when the request is not a RequestFacade.
         mv.visitVarInsn(Opcodes.ALOAD,  1);
         mv.visitTypeInsn(Opcodes.INSTANCEOF, "org/apache/catalina/connector/RequestFacade");
         mv.visitJumpInsn(Opcodes.IFEQ, skipQueueTimeLabel);
         // start time is sent to NDSys, this is the time the method runs in tomcat
         mv.visitVarInsn(Opcodes.ALOAD,  1);
         mv.visitVarInsn(Opcodes.LLOAD, startTime);
         mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys"
                  , "getQueueTimeForTomcat"
                  , "(Ljava/lang/Object;J)V"
                  );
         mv.visitLabel(skipQueueTimeLabel);
      }

      Label skipNetDelayLabel = new Label();
      // Whether to capture net delay is decided at run time. IFEQ jumps to skipNetDelayLabel when
      // isEnableCaptureNetDelay returns false.
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
      mv.visitJumpInsn(Opcodes.IFEQ, skipNetDelayLabel);

      // The response in slot 2 is pushed first because setRequestDelay takes the object before the
      // header value.
      mv.visitVarInsn(Opcodes.ALOAD,  2);
      // For these entry kinds the argument is cast before use. The same test recurs wherever slots
      // 1 and 2 are loaded.
      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletResponse");
      }
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitLdcInsn(headerName);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getHeader"
              , "(Ljava/lang/String;)Ljava/lang/String;"
              );

      //calling 1. setRequestDelay
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys"
              , "setRequestDelay"
              , "(Ljava/lang/Object;Ljava/lang/String;)V"
              );

      // From here the code pushes the ten arguments of initOnServiceMethodEntry in order. They are
      // the headerName header, method, query string, URI, correlation header, the header named by
      // getBTHeader, cookie array, request, its hashCode and the response.
      mv.visitLabel(skipNetDelayLabel);
      //Getting trxid, ts and snid
      mv.visitVarInsn(Opcodes.ALOAD,  1);

      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut || ndAgentFlags.entryForATGDynamoReq) { 
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
      }

      mv.visitLdcInsn(headerName);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getHeader"
              , "(Ljava/lang/String;)Ljava/lang/String;"
              );

      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getMethod"
              , "()Ljava/lang/String;"
              );
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getQueryString"
              , "()Ljava/lang/String;"
              );
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getRequestURI"
              , "()Ljava/lang/String;"
              );

      // The request is pushed before the static call, so it lies under the returned header name,
      // ready for getHeader. The header name is chosen at run time.
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys"
              , "getCorrelationIdHeader"
              , "()Ljava/lang/String;"
              );
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getHeader"
              , "(Ljava/lang/String;)Ljava/lang/String;"
              );

      // These three values feed getBTHeader, not initOnServiceMethodEntry. Its result is used as a
      // header name, kept in btHeaderName, and then looked up on the request.
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getMethod"
              , "()Ljava/lang/String;"
              );
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getQueryString"
              , "()Ljava/lang/String;"
              );
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getRequestURI"
              , "()Ljava/lang/String;"
              );
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys"
              , "getBTHeader"
              , "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"
              );
      mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);

      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitVarInsn(Opcodes.ALOAD,  btHeaderName);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getHeader"
              , "(Ljava/lang/String;)Ljava/lang/String;"
              );
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
      }
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "getCookies"
              , "()[Ljakarta/servlet/http/Cookie;"
              );
      // The request is loaded twice: one copy becomes an argument itself, and hashCode consumes
      // the other, leaving the int as the ninth argument.
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitVarInsn(Opcodes.ALOAD,  1);
      mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest"
              , "hashCode"
              , "()I"
              );
      mv.visitVarInsn(Opcodes.ALOAD,  2);

      // The descriptor returns void and consumes all ten pushed values, so the stack is empty
      // again before the original body starts.
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys"
              , "initOnServiceMethodEntry"
              , "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V"
              );
    }


    @Override
    public void visitInsn (int opcode) {
      // The range IRETURN..RETURN covers all six return opcodes. This makes every return written
      // in the original body clear the transaction id first.
      if(opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
        // This is emitted before the return opcode, so the return value already on the stack stays
        // beneath the call, which takes no arguments and returns nothing. ATHROW is outside the
        // range, so thrown exits reach the handler instead.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
      }

      super.visitInsn(opcode);  
    }

    @Override 
      public void visitEnd(){
        // Forwards the end of the method straight to the next visitor.
        mv.visitEnd(); 
      }


    private void addTryFinallyCode(MethodVisitor mv) {
      // Appended after the original body by visitMaxs. The GOTO jumps over the handler code to
      // lCatchBlockEnd and the default return.
      mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);
      mv.visitLabel(handler);
      // At handler the stack holds only the Throwable, with the same locals as the previous frame,
      // which F_SAME1 declares.
      mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"});
      mv.visitVarInsn(Opcodes.ASTORE, throwableObj);

      // The response dump runs in the handler, so it happens only when the body exits by an
      // exception.
      if(ndAgentFlags.isServiceEntryPoint) {
        //Call captureResponseObject() and passed index of response object
        captureResponseObject(2);
      }

      // The inner jmsCall test repeats the outer one. This first branch takes every non-JMS,
      // non-Jersey entry point, so Jersey calls reach the Jersey branch below.
      if(ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.jmsCall && !ndAgentFlags.jerseyCall) {    
        if (!ndAgentFlags.jmsCall) {
        mv.visitVarInsn(ALOAD, 1); // 1 is index of servlet request
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
          mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
        }

        // dumpHttpRequestInUnhandledExcCase takes the URI, the query string and the request,
        // pushed in that order.
        mv.visitMethodInsn(INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest",
            "getRequestURI", "()Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 1);
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
          mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
        }
        mv.visitMethodInsn(INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest",
            "getQueryString", "()Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 1); 
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
          mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
        }        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture",
            "dumpHttpRequestInUnhandledExcCase",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
        }
      }
      else if(ndAgentFlags.jerseyCall && ndAgentFlags.isServiceEntryPoint) {

        // Jersey entry points are read from slot 3 as the request, and each load is cast before
        // the interface call.
        mv.visitVarInsn(ALOAD, 3);
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
        mv.visitMethodInsn(INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest",
            "getRequestURI", "()Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 3);
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
        mv.visitMethodInsn(INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest",
            "getQueryString", "()Ljava/lang/String;");

        mv.visitVarInsn(ALOAD, 3); 
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture",
            "dumpHttpRequestInUnhandledExcCase",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");


      }


      Label beforeResetTrxLabel = new Label();
      mv.visitLabel(beforeResetTrxLabel);
      // The method id is computed now, during instrumentation, and stored in the bytecode as an
      // int constant.
      mv.visitLdcInsn(NDHelper.getMethodId(fqname));
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");

      mv.visitLabel(lCatchBlockEnd);

      // resetTrxId throws the caught Throwable again. The code after it returns a default value of
      // the method's return type.
      mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
      // The default return follows, so the rewritten method still ends in a return of its own
      // type.
      Label afterHandlerLabel = new Label();
      mv.visitLabel(afterHandlerLabel);
      addReturnStatementInFinally(mv);

    }

    /**
     * Maps methRetType to a zero value and a matching return. Boolean, char, byte, short and int
     * give 0, long gives 0L, float 0.0f, double 0.0, objects and arrays null, and 5 (void) a plain
     * RETURN.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) {
      // Here, depending on the return type of the method return the relevant constant based on  return type.
      switch (methRetType) {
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
        case RTYPE_OBJECT:
          mv.visitInsn(Opcodes.ACONST_NULL);
          mv.visitInsn(Opcodes.ARETURN);
          break;
        default:
          mv.visitInsn(Opcodes.RETURN);
      }
    }

    /** 
     * This method will capture the response object if available 
     *
     * @param parameterIndex  arg index where written servlet response object
     */
    private void captureResponseObject(int parameterIndex) {
      Label captureStartLabel = new Label();
      mv.visitLabel(captureStartLabel); 

      mv.visitVarInsn(ALOAD, parameterIndex);
      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletResponse");
      }
      // The response is passed as an Object, so the call takes whatever the slot holds.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture",
          "dumpHttpResponseInUnhandledExcCase", "(Ljava/lang/Object;)V");
    }

    /** 
     * This method will check Conditions of URI for Response Object
     *
     * @param parameterIndex  arg index where written servlet response object
     */

    private void setCookieInResponseObject(int parameterIndex) {

      //Get the request URI and pass to checkConditionsForCookieSettingInResponse method
      mv.visitVarInsn(ALOAD, 1);
      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletRequest");
      }

      // The URI decides at run time whether a cookie is added. IFEQ below skips the whole block
      // when the check returns false.
      mv.visitMethodInsn(INVOKEINTERFACE, "jakarta/servlet/http/HttpServletRequest",
          "getRequestURI", "()Ljava/lang/String;");


      // Here we check the URI patterns for which we can add a cookie in response and not generate the broken trace URL
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture",
          "checkConditionsForCookieSettingInResponse", "(Ljava/lang/String;)Z"); 

      Label skipCookieLabel = new Label();
      mv.visitJumpInsn(Opcodes.IFEQ, skipCookieLabel);

      Label cookieStartLabel = new Label();
      mv.visitLabel(cookieStartLabel);


      //Get the cookie value from the method

      //fetching cookie val from NDSys and creating and Object of JakartaCookie
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
          "getCookieValueForUnHandledException", "()Ljava/lang/String;");

      // The value is stored so it can be loaded after NEW and DUP, which keeps the constructor
      // arguments in the right order.
      mv.visitVarInsn(Opcodes.ASTORE, cookieStr);

      Label cookieValueEndLabel = new Label();
      mv.visitLabel(cookieValueEndLabel);

      // NEW then DUP leaves two references. INVOKESPECIAL consumes one along with the
      // getFPHeaderName name and the stored value, and the other is stored in cookieObj.
      mv.visitTypeInsn(Opcodes.NEW, "jakarta/servlet/http/Cookie");
      mv.visitInsn(Opcodes.DUP);


      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
          "getFPHeaderName", "()Ljava/lang/String;");


      mv.visitVarInsn(Opcodes.ALOAD, cookieStr);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "jakarta/servlet/http/Cookie", "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");

      mv.visitVarInsn(Opcodes.ASTORE, cookieObj);

      Label cookieObjEndLabel = new Label();
      mv.visitLabel(cookieObjEndLabel);

      //Initiallized the path for sysmap cookie
      mv.visitVarInsn(Opcodes.ALOAD, cookieObj);
      mv.visitLdcInsn("/");
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "jakarta/servlet/http/Cookie", "setPath", "(Ljava/lang/String;)V");

      // The response slot comes from parameterIndex, the same index later used for the normal-case
      // dump.
      mv.visitVarInsn(ALOAD, parameterIndex);

      // else it will throw a Verify Error 
      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletResponse");
      }

      mv.visitVarInsn(ALOAD, cookieObj);
      mv.visitMethodInsn(INVOKEINTERFACE, "jakarta/servlet/http/HttpServletResponse",
          "addCookie", "(Ljakarta/servlet/http/Cookie;)V");

      mv.visitVarInsn(ALOAD, parameterIndex);

      // else it will throw a Verify Error 
      if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
        mv.visitTypeInsn(CHECKCAST, "jakarta/servlet/http/HttpServletResponse");
      }

      // The response is dumped after the cookie is added and still inside the branch, so neither
      // step happens when the URI check fails.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture",
          "dumpHttpResponseInNormalCase", "(Ljava/lang/Object;)V");

      mv.visitLabel(skipCookieLabel);
    }

    @Override
    public void visitMaxs (int maxStack, int maxLocals) {
      // Runs after the last body instruction, so the handler lands at the end of the method. The
      // null type makes the range from lTryBlockStart to handler catch every Throwable.
      if (ndAgentFlags.isServiceEntryPoint) {
        super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
        addTryFinallyCode(mv);
      }
      // Stack and local limits are raised by fixed margins to make room for the injected calls and
      // locals.
      super.visitMaxs(maxStack + 16, maxLocals + 4);
    }
  }
}
