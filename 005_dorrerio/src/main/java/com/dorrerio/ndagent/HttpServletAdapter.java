/*
 * Rewrites the bytecode of flagged methods so that instrumentation calls run on entry, before each
 * return, and on any throwable that escapes the method. The class visitor builds a key for each
 * method from the dotted class name, the method name and the descriptor, and asks
 * NDClassTypeConfig for that method's flags. Depending on those flags it wraps the method visitor
 * in one of two processors; methods with neither flag pass through unchanged. Both processors read
 * per-method fields of the outer class (fqname, ndAgentFlags and the slot numbers), so each method
 * must be visited to its end before the next visitMethod call overwrites them. Each processor
 * emits entry code in visitCode and a reset call before each return, then uses visitMaxs to append
 * a catch-all handler and a default return after the original body.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps the next ClassVisitor cv and forwards every visit to it; only the method visitors it
 * returns are replaced.
 */
public class HttpServletAdapter extends ClassVisitor{

  /**
   * Dotted form of the internal class name, set in visit and used as the prefix of every fqname.
   */
  private String className ;

  /**
   * Name of the tracking header read from each request, taken from NDHelper when this adapter is
   * constructed.
   */
  private String headerName = NDHelper.headerName;
  private String requestLength = "Content-Length";

  /**
   * Key of the method being visited, for example
   * com.x.Foo.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V. It is used
   * to look up flags, to pick special cases by string prefix, and to derive the method id that is
   * embedded in the handler.
   */
  private String fqname = "";
  private String methodName = "";

  /**
   * These hold local slot numbers, not times. Each processor's constructor stores the slot
   * returned by newLocal here, and the entry code keeps a currentTimeMillis value in the startTime
   * slot.
   */
  private int startTime;
  private int reqTimeStamp;

  /**
   * Slots for the cookie value and the Cookie object, allocated in the current processor's
   * visitCode and read by setCookieInResponseObject. They belong to whichever method was visited
   * last.
   */
  int cookieObj;
  int cookieStr;
  /**
   * Flags of the method being visited. They are replaced on each visitMethod call and read later
   * by the processor while it emits code.
   */
  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

  /**
   * api is the ASM API level for this class visitor only; both processors pass ASM7 to their own
   * superclass.
   */
  public HttpServletAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }
  
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The header is forwarded first and the dotted name is kept, because the flag lookup and the
    // string prefixes below use dotted class names.
    cv.visit(version, access, name, signature, superName, interfaces);
    className = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The next visitor's method visitor is obtained first. An unflagged method is returned as it
    // is, and a flagged one writes through its processor into this visitor.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    // The empty string adds nothing. The key is the class, a dot, the method name, then the
    // descriptor with no separator between name and descriptor.
    fqname = className + "." + name + "" + desc;
    methodName = name;
    // These fields must be set before the processor is built, because the processor constructors
    // and their later callbacks read them.
    ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);

    // Service entry is checked first, so a method flagged both ways gets only MethodProcessor.
    if (ndAgentFlags.isServiceEntryPoint) {
      mv = new MethodProcessor(fqname, name, access, desc, mv);
    } else if (ndAgentFlags.isNonServletEntryPoint){
      mv = new NonServletMethodProcessor(fqname, name, access, desc, mv);
    }

    return mv;
  }

  @Override
  public void visitEnd() {
    // Only forwards the call; nothing is added at class level.
    cv.visitEnd();
  }


  /**
   * Rewrites a service entry method. Every instruction of the original body is wrapped in a
   * catch-all handler, and on entry the request's headers, method, query, URI and cookies are
   * passed to NDSys. The handler passes the caught throwable to resetTrxId, which throws it again.
   */
  private class MethodProcessor extends LocalVariablesSorter {

    /**
     * lTryBlockStart opens the protected range. handler both closes that range and starts the
     * handler code, and lCatchBlockEnd is where the fall-through GOTO lands.
     */
    private final Label lTryBlockStart = new Label();
    private final Label lTryBlockEnd = new Label();
    private final Label lCatchBlockStart = new Label();
    private final Label handler = new Label();
    private final Label lCatchBlockEnd = new Label();

    /**
     * Slot that holds the caught throwable while the handler passes it on.
     */
    private int throwableObj;
    private int trxID;

    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      // New slots are taken before any code is visited. LocalVariablesSorter moves the method's
      // own locals out of their way, but the argument slots keep their numbers, and the ALOAD 1 to
      // 4 emitted below depend on that.
      super(Opcodes.ASM7, access, desc, mv);

      // init variables
      throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
      trxID = newLocal(Type.LONG_TYPE);

      // These overwrite the outer fields, so the slot numbers now belong to this method.
      startTime = newLocal(Type.LONG_TYPE);
      reqTimeStamp = newLocal(Type.LONG_TYPE);
 
      // This runs after the field initializer of methRetType, so the value set here is the one
      // used when the default return is emitted.
      setReturnTypeMethod(desc);
    }

    //******** find method return type *********
    private int methRetType = RTYPE_OBJECT;
    /**
     * Return kinds are chosen from the first character after ')' in the descriptor. The bare value
     * 5 marks void and falls to the default branch when the return is emitted.
     */
    private static final int RTYPE_OBJECT = 0;

    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    private void setReturnTypeMethod(String desc) {
      // The kind is reset first, so a descriptor ending right after ')' leaves RTYPE_OBJECT when
      // charAt throws.
      methRetType = RTYPE_OBJECT;
      try {
          // For (Ljava/lang/String;)[B the index points at '[', which gives RTYPE_OBJECT. For
          // (IJ)D it points at 'D', which gives RTYPE_DOUBLE.
          int rTypeStartIdx = desc.indexOf(')') + 1;

          char firstChar = desc.charAt(rTypeStartIdx);

          switch (firstChar) {
          case 'V': // for void
              methRetType = 5;
              break;
          case 'I': // for int
          case 'C': // for char
          case 'B': // for byte
          case 'S': // for short
          case 'Z': // for boolean
              methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
              break;
          case 'L':
          case '[':
              methRetType = RTYPE_OBJECT;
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
              methRetType = 5; // void
          }
      } catch (Exception e) {
          // Failures are swallowed; the stack trace is printed only when logLevel is above 5.
          if (NDHelper.logLevel > 5) // Debug
              e.printStackTrace();
      }
    }

    @Override
    public void visitCode() {
      // visitCode is called once before the first original instruction, so everything emitted here
      // runs on method entry, before the original body.
      super.visitCode();

      // The cookie slots and the BT header name slot are taken here. btHeaderName stays a plain
      // local because only this method's entry code uses it.
      cookieStr = newLocal(Type.getType("Ljava/lang/String;"));
      cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));
      int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
      // This label is visited before the entry code, so a throwable from the injected NDSys or
      // request calls is also caught by the handler appended in visitMaxs.
      mv.visitLabel(lTryBlockStart);
      Label afterStart = new Label();
      mv.visitLabel(afterStart);
        // if this is call from JERSEY then init (request is argument 3).

      if (ndAgentFlags.jerseyCall) {
            // long time = System.currentTimeMillis();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
            // The time is kept in the startTime slot so the same value goes to getQueueTime. In
            // this branch the request is read from slot 3 and the response from slot 4.
            mv.visitVarInsn(Opcodes.LSTORE, startTime);

            // NDSys.getQueueTime(request, time);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.LLOAD, startTime);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getQueueTime", "(Ljava/lang/Object;J)V");
            
            // Pushes the first four arguments of initOnServiceMethodEntry: tracking header value,
            // HTTP method, query string and URI.
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitLdcInsn(headerName);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getMethod", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");

            // The request is pushed before getCorrelationIdHeader, so the returned header name
            // lands on top of it, ready for getHeader.
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");

            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");

            // A second copy of method, query and URI goes to getBTHeader, which returns the name
            // of the header to read.
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getMethod", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
            // Before the store the stack holds tracking, method, query, URI, correlation value and
            // BT name. After the store the first five stay on the stack as the first five call
            // arguments.
            mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
            
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");

            // getCookies returns Cookie[], which array covariance lets through as the Object[]
            // parameter. The request is pushed twice so that one copy is consumed by hashCode.
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getCookies", "()[Ljavax/servlet/http/Cookie;");
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "hashCode", "()I");
            // After the response is pushed, the stack holds ten values, the most any entry
            // sequence pushes at once.
            mv.visitVarInsn(Opcodes.ALOAD, 4);


            // Stack order must match the descriptor: tracking header value, method, query string,
            // URI, correlation header value, BT header value, cookies array, request, request hash
            // code, response.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntry", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V");
        } else if (ndAgentFlags.genericEntry) {
            // Generic entries pass only the method key and touch no argument.
            mv.visitLdcInsn(fqname);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnGenericEntryMethod", "(Ljava/lang/String;)V");
        // weblogic forward method, when error redirection page capture is enabled
        } else if (fqname.startsWith("weblogic.servlet.internal.RequestDispatcherImpl.forward(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V") && NDSys.enableErrorRedirectionPage) {
            // This branch is chosen only if NDSys.enableErrorRedirectionPage is true when the
            // class is rewritten, because the flag is read here in Java, not in the emitted code.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // The cast is added only for the flagged entry kinds; otherwise slot 1 is used as an
            // HttpServletRequest as it is.
            if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut || ndAgentFlags.entryForATGDynamoReq) { 
                mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
            }
            mv.visitLdcInsn(headerName); 
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getMethod", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
            
            // Same sequence as the Jersey branch, with the request in slot 1: the correlation
            // value, then the BT header name built from method, query and URI, then that header's
            // value.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;"); 
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getMethod", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            // Six string arguments: tracking, method, query, URI, correlation value and BT header
            // value. No cookies, hash code or response are passed.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnRedirectionMethodEntry", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        } else {
            // The entry time is taken first, so every queue-time call below receives the same
            // value.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
            mv.visitVarInsn(Opcodes.LSTORE, startTime);

            // Record queue time for Jetty and Spring filter entries.
            if(fqname.startsWith("org.eclipse.jetty.servlet.ServletHandler$CachedChain.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V") || fqname.startsWith("org.springframework.web.filter.OncePerRequestFilter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")) {
              // Only the two listed doFilter methods, matched by key prefix, report queue time
              // with the request and the start time.
              mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitVarInsn(Opcodes.LLOAD, startTime);
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getQueueTime", "(Ljava/lang/Object;J)V");
            }
            
            // Tomcat will record Queue Time. 
            if (fqname.startsWith("org.apache.catalina.core.ApplicationFilterChain.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) {
              // The type test runs in the rewritten code. INSTANCEOF leaves 0 for any other
              // request class, and IFEQ then skips the call.
              Label skipQueueTimeForTomcat = new Label();
              
              mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitTypeInsn(Opcodes.INSTANCEOF, "org/apache/catalina/connector/RequestFacade");
              mv.visitJumpInsn(Opcodes.IFEQ, skipQueueTimeForTomcat);

              mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitVarInsn(Opcodes.LLOAD, startTime);
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getQueueTimeForTomcat", "(Ljava/lang/Object;J)V");
              mv.visitLabel(skipQueueTimeForTomcat);
            }

            // Unlike the redirection flag above, this switch is checked each time the method runs,
            // so it can change without the class being rewritten.
            Label skipNetDelay = new Label();

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
            mv.visitJumpInsn(Opcodes.IFEQ, skipNetDelay);

            // setRequestDelay gets the response from slot 2 and the tracking header value from the
            // request.
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
                mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletResponse");
            }
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(headerName);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setRequestDelay", "(Ljava/lang/Object;Ljava/lang/String;)V");

            mv.visitLabel(skipNetDelay);

            // Same ten-argument sequence as the Jersey branch, using slot 1 for the request and
            // slot 2 for the response.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut || ndAgentFlags.entryForATGDynamoReq) { 
                mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
            }
            mv.visitLdcInsn(headerName);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getMethod", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
            
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;"); 

            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getMethod", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");

            mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
                mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
            }
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getCookies", "()[Ljavax/servlet/http/Cookie;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "hashCode", "()I");
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntry", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V");
        }
    }

    @Override
    public void visitInsn(int opcode) {
      // The reset is placed before every return in the original body. The injected handler's
      // own return and throw are emitted through mv and do not pass through here.
      switch(opcode) {
        // ATHROW is not in this list, so an exit by throw reaches the appended handler instead.
        // resetTrxId takes and returns nothing, so a value already on the stack for IRETURN stays
        // in place.
        case Opcodes.RETURN:
        case Opcodes.ARETURN:
        case Opcodes.IRETURN:
        case Opcodes.FRETURN:
        case Opcodes.LRETURN:
        case Opcodes.DRETURN:
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
          break;
      }
      // The original return is passed on through super, after the inserted call.
      super.visitInsn(opcode);
    }

    @Override
    public void visitEnd() {
        // Goes straight to the next visitor; nothing is appended here because visitMaxs has
        // already added the handler.
        mv.visitEnd();
    }

    /**
     * Appended after the original body. The GOTO skips the handler on fall-through. The handler
     * stores the Throwable, optionally dumps the response and request, reports the throwable with
     * the method id to resetTrxId, which throws it again.
     */
    private void addTryFinallyCode(MethodVisitor mv) {
      // for catch let's go to catch block end.
      mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);

      // catch block start.
      mv.visitLabel(handler);
      // Declares the handler's frame: locals as in the preceding frame, and a stack holding only
      // the Throwable the JVM pushes on entry to a handler.
      mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"});

      // Storing the throwable empties the stack, so the dump calls below start with nothing under
      // them.
      mv.visitVarInsn(Opcodes.ASTORE, throwableObj);

      // The response is dumped from slot 2 for ordinary service entries and from slot 4 for
      // Jersey; JMS and generic entries get no dump.
      if (!ndAgentFlags.genericEntry && ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.jerseyCall && !ndAgentFlags.jmsCall) {
          captureResponseObject(2);
      } else if (ndAgentFlags.jerseyCall && ndAgentFlags.isServiceEntryPoint) {
          captureResponseObject(4);
      }

      // dump the request for the unhandled exception
      if (!ndAgentFlags.jerseyCall && !ndAgentFlags.genericEntry && ndAgentFlags.isServiceEntryPoint && !ndAgentFlags.jmsCall) {
        if(!ndAgentFlags.jmsCall) {
          // The dump arguments are URI, query string, then the request object itself.
          mv.visitVarInsn(Opcodes.ALOAD, 1);
          if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
              mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
          }
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");

          mv.visitVarInsn(Opcodes.ALOAD, 1);
          if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
              mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
          }
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");

          mv.visitVarInsn(Opcodes.ALOAD, 1);
          if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
              mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
          }
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestInUnhandledExcCase", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
        }
      } else if (ndAgentFlags.jerseyCall && ndAgentFlags.isServiceEntryPoint) {
          // Jersey entries always cast slot 3, whatever the other flags are.
          mv.visitVarInsn(Opcodes.ALOAD, 3);
          mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");

          mv.visitVarInsn(Opcodes.ALOAD, 3);
          mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
          mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");

          mv.visitVarInsn(Opcodes.ALOAD, 3);
          mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequestInUnhandledExcCase", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
      }

      Label afterCapture = new Label();
      mv.visitLabel(afterCapture);

      // The method id is computed now, while the class is rewritten, and embedded as an int
      // constant, so the handler makes no lookup at run time.
      mv.visitLdcInsn(NDHelper.getMethodId(fqname));
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");

      // end catch block end.
      mv.visitLabel(lCatchBlockEnd);
      // Only the GOTO reaches this point, with the same locals and an empty stack.
      mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
      Label afterHandler = new Label();
      mv.visitLabel(afterHandler);

      // for finally let's add return statement.
      addReturnStatementInFinally(mv);
  }

  /**
   * Emits the default value for the return kind and the matching return: null, 0, 0L, 0.0f, 0.0d,
   * or a bare RETURN for void (5) and any other value. For descriptor (I)J, RTYPE_LONG gives
   * LCONST_0 then LRETURN. This gives the GOTO target code that leaves the method.
   */
  private void addReturnStatementInFinally(MethodVisitor mv) {
    switch (methRetType) {
        case RTYPE_OBJECT:
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
            break;
        case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: // for int, char, byte, short and boolean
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
     * Label end only marks a position. The method passes the response in the given slot to
     * dumpHttpResponseInUnhandledExcCase, casting it only for the flagged kinds.
     */
    private void captureResponseObject(int parameterIndex) {
        Label end = new Label();
        mv.visitLabel(end);

        mv.visitVarInsn(Opcodes.ALOAD, parameterIndex);
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
            mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletResponse");
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCase", "(Ljava/lang/Object;)V");
    }

    /**
     * Emits a run-time check on the request URI; when checkConditionsForCookieSettingInResponse
     * returns false, IFEQ jumps past everything. Otherwise it builds a Cookie named by
     * getFPHeaderName with the value from getCookieValueForUnHandledException and path "/", adds
     * it to the response in the given slot, and dumps the response. It must run after visitCode of
     * the same method, which allocates cookieStr and cookieObj.
     */
    private void setCookieInResponseObject(int parameterIndex) {
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
            mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletRequest");
        }
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "checkConditionsForCookieSettingInResponse", "(Ljava/lang/String;)Z");
        Label end = new Label();
        mv.visitJumpInsn(Opcodes.IFEQ, end);
        Label soon = new Label();
        mv.visitLabel(soon);

        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueForUnHandledException", "()Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ASTORE, cookieStr);
        Label cookieSet = new Label();
        mv.visitLabel(cookieSet);
        // NEW then DUP leaves one reference for the constructor call and one to store in
        // cookieObj.
        mv.visitTypeInsn(Opcodes.NEW, "javax/servlet/http/Cookie");
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
        mv.visitVarInsn(Opcodes.ALOAD, cookieStr);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "javax/servlet/http/Cookie", "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
        mv.visitVarInsn(Opcodes.ASTORE, cookieObj);
        Label cookieSetInitialized = new Label();
        mv.visitLabel(cookieSetInitialized);

        mv.visitVarInsn(Opcodes.ALOAD, cookieObj);
        mv.visitLdcInsn("/");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "javax/servlet/http/Cookie", "setPath", "(Ljava/lang/String;)V");

        mv.visitVarInsn(Opcodes.ALOAD, parameterIndex);
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
            mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletResponse");
        }
        mv.visitVarInsn(Opcodes.ALOAD, cookieObj);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/http/HttpServletResponse", "addCookie", "(Ljavax/servlet/http/Cookie;)V");

        mv.visitVarInsn(Opcodes.ALOAD, parameterIndex);
        if(ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) { 
            mv.visitTypeInsn(Opcodes.CHECKCAST, "javax/servlet/http/HttpServletResponse");
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInNormalCase", "(Ljava/lang/Object;)V");

        mv.visitLabel(end);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // visitMaxs comes after the last original instruction and before visitEnd, so this is
        // where the handler is appended. The range from lTryBlockStart to handler covers the entry
        // code and the whole body, and a null type catches every throwable. Because this entry is
        // added after the body's own entries, the body's own handlers are matched first.
        if (ndAgentFlags.isServiceEntryPoint) {
            super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
            addTryFinallyCode(mv);
        }
        // The stack gets 16 extra slots for the injected calls; the busiest entry sequence needs
        // ten.
        super.visitMaxs(maxStack + 16 , maxLocals + 4);
      }
    }

    /**
     * Rewrites non-servlet entries. For the Reactor Netty methods listed below, it reads the
     * tracking header, URI and HTTP method from this (slot 0). The catch-all handler reports
     * the throwable through resetTrxId, which throws it again.
     */
    private class NonServletMethodProcessor extends LocalVariablesSorter {

      /**
       * These labels play the same roles as MethodProcessor's: start of the protected range, a
       * handler that also ends it, and the GOTO target.
       */
      private final Label lTryBlockStartt = new Label();
      private final Label lTryBlockEndd = new Label();
      private final Label lCatchBlockStartt = new Label();
      private final Label handlerr = new Label();
      private final Label lCatchBlockEndd = new Label();

      private int throwableObj;
      private int trxID;

      public NonServletMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            // Takes its slots the same way as MethodProcessor and writes the shared startTime and
            // reqTimeStamp fields.
            super(Opcodes.ASM7, access, desc, mv);

      // init variables
        throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
            trxID = newLocal(Type.LONG_TYPE);

            startTime = newLocal(Type.LONG_TYPE);
            reqTimeStamp = newLocal(Type.LONG_TYPE);

            setReturnTypeMethod(desc);
      }

    //******** find method return type *********
      private int methRetType = RTYPE_OBJECT;
      /**
       * These constants are separate from MethodProcessor's copies, and
       * addReturnStatementInFinally below depends on their values.
       */
      private static final int RTYPE_OBJECT = 0;

      private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
      private static final int RTYPE_LONG = 2;
      private static final int RTYPE_FLOAT = 3;
      private static final int RTYPE_DOUBLE = 4;

      /**
       * Same parsing as MethodProcessor; for ()V the index points at 'V' and the kind becomes 5.
       */
      private void setReturnTypeMethod(String desc) {
        methRetType = RTYPE_OBJECT;
        try {
          int rTypeStartIdx = desc.indexOf(')') + 1;

              char firstChar = desc.charAt(rTypeStartIdx);

              switch (firstChar) {
              case 'V': // for void
                methRetType = 5;
                break;
              case 'I': // for int
              case 'C': // for char
              case 'B': // for byte
              case 'S': // for short
              case 'Z': // for boolean
                methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                break;
              case 'L':
              case '[':
                methRetType = RTYPE_OBJECT;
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
                methRetType = 5; // void
              }
          } catch (Exception e) {
            if (NDHelper.logLevel > 5) // Debug
            e.printStackTrace();
          }
        }

        @Override
        public void visitCode() {
          // Only the cookie slots are taken here; no BT header slot is allocated because this path
          // reads a single header.
          super.visitCode();

        cookieStr = newLocal(Type.getType("Ljava/lang/String;"));
          cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));

          // Marks the start of the protected range before any entry code, as in MethodProcessor.
          mv.visitLabel(lTryBlockStartt);
          Label afterStart = new Label();
          mv.visitLabel(afterStart);
        // for async netty/reactor http servers, init from the request headers.

        if (ndAgentFlags.isAsyncHttpService) {
          // Both prefixes name the same server method under two package names. Other async methods
          // get no entry code, only the return resets and the handler.
          if (fqname.startsWith("reactor.ipc.netty.http.server.HttpServerOperations.onHandlerStart()V")) {
            // Slot 0 is this. The arguments are tracking header value, URI, then the HTTP method
            // name, so URI comes before method, unlike in the servlet calls.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/ipc/netty/http/server/HttpServerOperations", "requestHeaders", "()Lio/netty/handler/codec/http/HttpHeaders;");
            mv.visitLdcInsn(headerName);
            // HttpHeaders.get takes a CharSequence, so the String header name is passed directly.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/netty/handler/codec/http/HttpHeaders", "get", "(Ljava/lang/CharSequence;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/ipc/netty/http/server/HttpServerOperations", "uri", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/ipc/netty/http/server/HttpServerOperations", "method", "()Lio/netty/handler/codec/http/HttpMethod;");
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/netty/handler/codec/http/HttpMethod", "name", "()Ljava/lang/String;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForNetty", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
          } else if (fqname.startsWith("reactor.netty.http.server.HttpServerOperations.onInboundNext(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V")) {
            // Same sequence, built against the newer package.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/netty/http/server/HttpServerOperations", "requestHeaders", "()Lio/netty/handler/codec/http/HttpHeaders;");
            mv.visitLdcInsn(headerName);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/netty/handler/codec/http/HttpHeaders", "get", "(Ljava/lang/CharSequence;)Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/netty/http/server/HttpServerOperations", "uri", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "reactor/netty/http/server/HttpServerOperations", "method", "()Lio/netty/handler/codec/http/HttpMethod;");
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/netty/handler/codec/http/HttpMethod", "name", "()Ljava/lang/String;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForNetty", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
          }
        }
      }

      @Override
      public void visitInsn(int opcode) {
        // Same return handling as MethodProcessor.visitInsn.
        switch(opcode) {
          case Opcodes.RETURN:
          case Opcodes.ARETURN:
          case Opcodes.IRETURN:
          case Opcodes.FRETURN:
          case Opcodes.LRETURN:
          case Opcodes.DRETURN:
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
          break;
        }
        super.visitInsn(opcode);
      }

      @Override
      public void visitEnd() {
        // Nothing is appended here; visitMaxs has already added the handler.
        mv.visitEnd();
      }

      /**
       * A shorter handler than MethodProcessor's: there are no request or response dumps, and only
       * the method id and the throwable go to resetTrxId.
       */
      private void addTryFinallyCode(MethodVisitor mv) {
        // for catch let's go to catch block end.
        mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEndd);

        // catch block start.
        mv.visitLabel(handlerr);
        // Same handler frame as in MethodProcessor, with one Throwable on the stack.
        mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"});

        mv.visitVarInsn(Opcodes.ASTORE, throwableObj);

        Label afterStore = new Label();
        mv.visitLabel(afterStore);

        // The method id is fixed at rewrite time, as in MethodProcessor.
        mv.visitLdcInsn(NDHelper.getMethodId(fqname));
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");

      // end catch block end.
        mv.visitLabel(lCatchBlockEndd);
        // Empty stack and unchanged locals, matching the jump from the end of the body.
        mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        Label afterHandler = new Label();
        mv.visitLabel(afterHandler);

      // for finally let's add return statement.
        addReturnStatementInFinally(mv);
      }

      /**
       * Same default values per return kind as MethodProcessor; for ()Ljava/lang/String; it emits
       * ACONST_NULL then ARETURN.
       */
      private void addReturnStatementInFinally(MethodVisitor mv) {
        switch (methRetType) {
          case RTYPE_OBJECT:
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
            break;
          case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: // for int, char, byte, short and boolean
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

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
          // The flag check matches the condition under which visitMethod chose this processor; the
          // handler range again runs from the start label to the handler.
          if (ndAgentFlags.isNonServletEntryPoint) {
          super.visitTryCatchBlock(lTryBlockStartt, handlerr, handlerr, null);
          addTryFinallyCode(mv);
      }
        // Same 16-slot headroom; the Netty entry code holds at most three stack values at once.
        super.visitMaxs(maxStack + 16 , maxLocals + 4);
      }
    }
  }
