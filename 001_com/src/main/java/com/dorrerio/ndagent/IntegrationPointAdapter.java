/*
 * Rewrites classes with ASM by forwarding every class event unchanged to the next visitor, and
 * wrapping selected methods in a MethodProcessor. visit must run first, because it records the
 * dotted class name that visitMethod uses. For each method, visitMethod builds a key from the
 * class name, method name and descriptor, and asks NDClassTypeConfig for flags. Methods flagged as
 * inside an entry point get the wrapper, which reserves extra locals and classifies the return
 * type. The fields for name, descriptor and flags are overwritten per method, so they only
 * describe the method visited last.
 */
/*
 * Rewrites the bytecode of chosen JDK and third-party methods with ASM so that each of them
 * reports a backend call when it is entered. The outer visitor holds state for the method being
 * rewritten: fqname (dotted class and method name, often followed by the JVM descriptor), the
 * flags in ndAgentFlags, and the local-variable slots chosen for the entry timestamps. The inner
 * MethodProcessor reads all of this in visitCode. There it stores the wall-clock and nanoTime
 * values, calls the try hook, and emits one snippet chosen by matching fqname. The snippet calls
 * NDSys or NDSysEx helpers and often copies a returned ID into an outgoing header or message
 * property. The catch hook is emitted last.
 */
/*
 * Injects bytecode at every normal return of an instrumented method so the agent can close out an
 * outbound call it is tracking. MethodProcessor.visitInsn spots the return opcodes, picks a branch
 * by matching fqname against known client-library method signatures, and emits static calls into
 * NDSys, NDSysEx or NDThreadBackendCalloutManager before the original return is passed on. Which
 * branches are emitted depends on ndAgentFlags and on NDSys switches read while the class is being
 * rewritten, whereas net-delay capture and return-value capture are tested again at run time by
 * emitted calls. The local slots reserved by MethodProcessor and the outer fields fqname,
 * startTime and startTimeInNano are shared by every branch. Each emitted sequence leaves the
 * operand stack as it found it, so the return still sees its value.
 */
/*
 * Instruments methods with an ASM adapter that wraps each non-constructor method body in a
 * Throwable handler when any callout flag in ndAgentFlags is set. The handler code is appended in
 * visitMaxs, after the method's own instructions. It stores the caught Throwable and, only if
 * NDSys reports try-catch mode enabled, calls two NDSys exception hooks; the second rethrows it
 * (on AWS Lambda it returns, and a zero-like default is returned). With the mode off, the handler
 * rethrows the caught Throwable itself.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;

/*
 * Class adapter for integration points. On method exit it emits the calls that record
 * backend call outcomes for HTTP, messaging, directory and cache client libraries.
 */
/**
 * Its fields form a scratch area shared with MethodProcessor. Most of them are only read while
 * code is generated. startTime, startTimeInNano, cookieObj and cookieStr are overwritten during
 * visitCode, so they describe only the method currently being rewritten, and only until the next
 * visitCode call replaces them.
 */
public class IntegrationPointAdapter extends ClassVisitor implements Opcodes {

	private String class_name;


  /**
   * Copied from NDHelper.headerName once, when the adapter is created. Every LDC of headerName
   * below puts this string into the rewritten class as a constant. A later change to
   * NDHelper.headerName therefore has no effect on methods this instance has already rewritten.
   */
  private String headerName = NDHelper.headerName;
    private String cavRequestNetDelayHeader = NDHelper.cavRequestNetDelayHeader;
    private String cavResponseNetDelayHeader = NDHelper.cavResponseNetDelayHeader;
    private String requestLength = "Content-Length";
  /**
   * Matched against literal patterns with contains, startsWith or equalsIgnoreCase. Many patterns
   * include the full descriptor right after the method name, for example
   * KafkaProducer.send(Lorg/apache/kafka/clients/producer/ProducerRecord;...)Ljava/util/concurrent/Future;.
   * For those patterns to match, fqname must hold the name in exactly that dotted-class,
   * slashed-descriptor form.
   */
  private String fqname = "";   //class.method
  /**
   * Pushed with LDC in the memcached and LDAP branches, so the value held at generation time is
   * what the rewritten method passes to its handler on every call.
   */
  private String methodName = "";
  /**
   * Parsed with Type.getArgumentTypes only in the advanced custom callout branch, where it gives
   * the type of the argument chosen for capture. A null or empty value turns capture off.
   */
  private String fqdesc = "";
    private int startTime, startTimeInNano;
    int cookieObj,cookieStr;
  /**
   * Decides which family of snippets visitCode emits. The flags are tested in plain Java in this
   * order: httpCallOut, advCustomCallOut, customCallOut, FtpCallout, LDAPCallout. Only the first
   * flag that is set counts. entryForWeblogicJSP and hessianCallOut are read separately, and only
   * to add a CHECKCAST in the X-header code.
   */
  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
  /**
   * Assigned just before use and then pushed with LDC as the method name and parameter-type text
   * for NDSys.setOtlHeaders. Every branch that sets headers reuses these two fields, so their
   * values only matter right after they are assigned.
   */
  private String otlMethod = "";
    private String otlMethodSignature = "";

    // Return types - 0 -> Object, 1 -> boolean/char/byte/short/int, 2 -> long, 3 -> float, 4 -> double, 5 -> void or other
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    public IntegrationPointAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        // ASM gives internal names with slashes, so for example "com/x/Foo" becomes "com.x.Foo"
        // before it is used in the lookup key.
        class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The next visitor's method visitor is obtained first, so a wrapper delegates to it and an
        // unflagged method passes through untouched.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

        // For example, class com.x.Foo, method run and descriptor (I)V give "com.x.Foo.run(I)V";
        // the empty string adds nothing.
        fqname = class_name + "." + name + "" + desc;

        methodName = name;
        fqdesc = desc;

        ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);

        // isMethodInsideEntryPoint this is the flag whether method is entry point
        if (ndAgentFlags.isMethodInsideEntryPoint)
        {
        		methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
        }

        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    /**
     * Per-method rewriter. All instrumentation is placed in visitCode, which runs once before the
     * original body is visited, so the emitted calls come first and run on every entry. Its slots
     * come from newLocal, which TryCatchLocalAdapter supplies.
     */
    /**
     * Method visitor that rewrites each return instruction. It gets newLocal from
     * TryCatchLocalAdapter and writes every injected instruction to the wrapped visitor mv, so the
     * injected code goes out ahead of the instruction that super.visitInsn emits.
     */
    private class MethodProcessor extends TryCatchLocalAdapter {

    /**
     * Placed as the very first position of the body, directly after super.visitCode and before any
     * timing instruction.
     */
    private final Label kTryBlockStart = new Label();
        private final Label kTryBlockEnd = new Label();
        private final Label lCatchBlockStart = new Label();
        private final Label khandler = new Label();
        private final Label kCatchBlockEnd = new Label();
        private final Label kFinallyBlockEnd = new Label();

        /**
         * Field initializers run after the superclass constructor, so these locals are reserved
         * before setReturnTypeMethod runs in the constructor body.
         */
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    /**
     * This slot and the next two are allocated by field initialisers when MethodProcessor is
     * constructed, before visitCode runs. Every rewritten method therefore gets these three
     * locals, even when its branch never uses them. trxID receives the ID a handler returns and is
     * tested with IFNULL before any header is written.
     */
    private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
    /**
     * Holds the GenericUrl in the com.google.api.client HttpRequest.execute snippet. getUrl is
     * called once, and its result is then read twice, for host and port.
     */
    private int bigQueryUrl = newLocal(Type.getType("Ljava/lang/Object;"));
    /**
     * Holds the request-delay header between its lookup and the handleRequestResponseDelay call,
     * because the response-delay header has to be fetched in between from a fresh copy of the same
     * object.
     */
    private int requestDelayHeader = newLocal(Type.getType("Ljava/lang/Object;"));
        private int responseStartTimeHeader = newLocal(Type.getType("Ljava/lang/Object;"));
        private int responseHeaderValue = newLocal(Type.getType("Ljava/lang/Object;"));
    /**
     * Receives the captured argument text in the advanced custom callout branch. That branch first
     * stores null here, so the slot always holds a value before anything can read it.
     */
    private int argumentValue = newLocal(Type.getType("Ljava/lang/String;"));
    /**
     * Set to null first and then, only when run-time capture is enabled and the return is a
     * reference, to the captured string. This way updateAdvCustomCalloutBackendName always loads a
     * slot that has been written.
     */
    private int returnValueIndex = newLocal(Type.getType("Ljava/lang/String;"));

    // unknown/rarely used method types can be processed as return type = Object
    private int methRetType = RTYPE_OBJECT;

        public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, method_name, desc, mv); // ASM7 API level
            setReturnTypeMethod(desc);
        }

        /**
         * The return type is read from the first character after ')'. For example,
         * "(Ljava/lang/String;)J" yields 'J' and so RTYPE_LONG, and "()V" falls to the default and
         * yields 5.
         */
        private void setReturnTypeMethod(String desc) {
            // This is set before parsing so that RTYPE_OBJECT remains if charAt throws.
            methRetType = RTYPE_OBJECT;
            try {
                // If ')' is missing, indexOf gives -1 and the index becomes 0, so '(' is read and
                // the default case applies. If ')' is the last character, charAt throws and the
                // catch keeps RTYPE_OBJECT.
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);
                switch(firstChar) {
                case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL; break;
                case 'J': methRetType = RTYPE_LONG; break;
                case 'F': methRetType = RTYPE_FLOAT; break;
                case 'D': methRetType = RTYPE_DOUBLE; break;
                case 'L': methRetType = RTYPE_OBJECT; break;
                case '[': methRetType = RTYPE_OBJECT; break;
                default:
                    methRetType = 5; // void or not a valid return type
                }
            } catch (Exception ex) {
                // Problem in parsing the method description
                if (NDHelper.logLevel > 5) ex.printStackTrace();
            }
        }

    @Override
    public void visitCode() {
      // The parent visitor must start the method body before any instruction is added, so this
      // call comes before the label and the timing code.
      super.visitCode();
      mv.visitLabel(kTryBlockStart);

      Label paramStartLbl;
      paramStartLbl = new Label();
      //Start Variable for Start time
      mv.visitLabel(paramStartLbl);
      // A new slot is requested for each method, and the outer field is overwritten. LLOAD
      // startTime in the branches below therefore always refers to the method currently being
      // rewritten.
      startTime = newLocal(Type.LONG_TYPE);
      Label paramEndLbl;
      paramEndLbl = new Label();
      //End Variable for Start time
      mv.visitLabel(paramEndLbl);

      //opcode to call system.currentimemillisec
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");

      //opcode to store time
      mv.visitVarInsn(LSTORE, startTime);

      //localVariable to set Start time into nanosecond
      startTimeInNano = newLocal(Type.LONG_TYPE);

      //call System.nanoTime
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");

      //Variable to store value as long
      mv.visitVarInsn(LSTORE, startTimeInNano);

      // Both timestamps are stored before this hook, so they are taken ahead of the try region and
      // ahead of every handler call. The branches push them with LLOAD wherever each handler
      // descriptor wants them: last in (Ljava/net/URL;JJ)Ljava/lang/String;, first in
      // (JJLjava/net/URL;)V.
      this.addTryBlockOnMethodEntry(mv);

      // Check whether the class is entry point for http request then put http related code snippet
      if (ndAgentFlags.httpCallOut) {
        // Slot 0 is the URLConnection whose setRequestMethod is running. For handleHTTPBackendCall
        // the stack is built as URL (from getURL), then the millisecond long, then the nanosecond
        // long, which matches (Ljava/net/URL;JJ). The String it returns is kept in trxID.
        if (fqname.contains("setRequestMethod")) {
          Label noTrxLabel = new Label();

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URLConnection", "getURL", "()Ljava/net/URL;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCall", "(Ljava/net/URL;JJ)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);

          // if (trxID == null) goto noTrxLabel...
          mv.visitVarInsn(ALOAD, trxID);
          // IFNULL consumes the reference just loaded. When no ID came back, the header and the
          // setOtlHeaders call are skipped together.
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          // ...otherwise, set the request header to the trxID.
          mv.visitVarInsn(ALOAD, 0);   // param for setRequestProperty
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // trxID from above
          // setRequestProperty consumes receiver, name and value and returns void, so the stack is
          // empty again before the setOtlHeaders arguments are pushed.
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
          // These strings are set at generation time and copied into the rewritten method by the
          // two LDCs that follow. setOtlHeaders therefore receives the same fixed text on every
          // call.
          otlMethod = "setRequestProperty";
          otlMethodSignature = "String.class,String.class";
          mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(otlMethod);
          mv.visitLdcInsn(otlMethodSignature);
          // Its arguments are the connection from slot 0, the method name setRequestProperty and
          // the parameter text String.class,String.class. Together these tell the helper which
          // method on that object sets headers.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");

          // Both paths meet here, so entryOnBackendCall runs whether or not a header was set.
          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.amazonaws.http.AmazonHttpClient.execute")) {
          // getBCITrace is called while code is generated. The trace line is therefore logged
          // once, when execute is rewritten, not each time execute runs.
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "IntegrationPointAdapter | Inside com.amazonaws.http.AmazonHttpClient.execute");
          }
          // Slot 1 is the first argument of execute, passed as Object to processAmazonHttpClient.
          // No timestamps are handed over in this branch.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAmazonHttpClient", "(Ljava/lang/Object;)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("weblogic.servlet.internal.ServletResponseImpl.writeHeaders()V")) {
          // BIPUSH pushes the int constant 2 as the (I) argument. IFEQ consumes the returned
          // boolean and jumps to the end label when it is false (0), so none of the cookie or
          // X-header code runs.
          mv.visitIntInsn(BIPUSH, 2);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "checkConditionsForCookieSettingInResponse", "(I)Z");
          Label gotocookiemethodendlabel = new Label();
          mv.visitJumpInsn(IFEQ, gotocookiemethodendlabel); // if zero then go to the end
          //Code to set cookie logic
          cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));
          cookieStr = newLocal(Type.getType("Ljava/lang/String;"));

          Label gotoLabel = new Label();

          // Slot 0 is the ServletResponseImpl itself. It is passed as Object to
          // getCookieValueWithSessionId, together with the same constant 2 used in the condition
          // check, and the resulting String becomes the cookie value.
          mv.visitVarInsn(ALOAD, 0);  // this, the current http response
          mv.visitIntInsn(BIPUSH, 2);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueWithSessionId", "(Ljava/lang/Object;I)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, cookieStr); // store in variable
          mv.visitTypeInsn(NEW, "javax/servlet/http/Cookie");

          // NEW leaves an uninitialised reference. DUP keeps a second copy because INVOKESPECIAL
          // <init> consumes one reference plus the name from getFPHeaderName and the value from
          // cookieStr. The remaining initialised copy is then stored in cookieObj.
          mv.visitInsn(DUP);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, cookieStr);
          mv.visitMethodInsn(INVOKESPECIAL, "javax/servlet/http/Cookie", "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitVarInsn(ASTORE, cookieObj);  // store in variable
          Label l17 = new Label();
          mv.visitLabel(l17);

          mv.visitVarInsn(ALOAD, cookieObj);
          /*set Path as "/" */
          mv.visitLdcInsn("/");
          // A path of / makes the browser send the cookie for every path on the host.
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/servlet/http/Cookie", "setPath", "(Ljava/lang/String;)V");

          /*Set the domain only when a cookie domain name is configured */
          Label el = new Label();
          // getCookieDomainName is called twice: the first result is consumed by IFNULL, and the
          // second becomes the setDomain argument. When it returns null, setDomain is skipped and
          // the cookie carries no explicit domain.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieDomainName", "()Ljava/lang/String;");
          mv.visitJumpInsn(IFNULL, el);
          mv.visitVarInsn(ALOAD, cookieObj);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieDomainName", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/servlet/http/Cookie", "setDomain", "(Ljava/lang/String;)V");
          mv.visitLabel(el);
          mv.visitVarInsn(ALOAD, cookieObj);
          // IFNULL tests the stored cookie reference. When it is not null, addCookie is called on
          // the response in slot 0.
          mv.visitJumpInsn(IFNULL, gotoLabel);
          mv.visitVarInsn(ALOAD, 0);  // getting this object
          mv.visitVarInsn(ALOAD, cookieObj); // getting cookie object
          mv.visitMethodInsn(INVOKEVIRTUAL, "weblogic/servlet/internal/ServletResponseImpl", "addCookie", "(Ljavax/servlet/http/Cookie;)V");
          // Control reaches the X-header check here whether or not addCookie ran.
          mv.visitLabel(gotoLabel);

          /*Check whether the X-header needs to be set */
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isXheaderSet", "()Z");
          // Reuses the branch's end label. When isXheaderSet returns false, control jumps straight
          // past the setHeader call.
          mv.visitJumpInsn(IFEQ, gotocookiemethodendlabel);

          // Stack for setHeader: the receiver (this), the name from getXHeaderName, then the value
          // from getXHeaderValue. That value is computed from a second copy of this and the
          // constant 0.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getXHeaderName", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          // This Java if runs at generation time. When either flag is set, a CHECKCAST to
          // HttpServletResponse is applied to the reference that getXHeaderValue receives as its
          // Object argument.
          if (ndAgentFlags.entryForWeblogicJSP || ndAgentFlags.hessianCallOut) {
            mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletResponse");       //explicit cast
          }
          mv.visitIntInsn(BIPUSH, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getXHeaderValue", "(Ljava/lang/Object;I)Ljava/lang/String;");
          /*set the X-header in the response */
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletResponse", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");

          // Target of both the condition check and the X-header check, so either false result
          // skips all remaining code in this branch.
          mv.visitLabel(gotocookiemethodendlabel);

        } else if (fqname.contains("getInputStream")) {
          // The call is recorded without a header. handleHTTPBackendCallWithoutHeaders returns
          // void, so nothing is stored in trxID. Slot 0 must be a URLConnection, because getURL is
          // invoked on it with INVOKEVIRTUAL.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URLConnection", "getURL", "()Ljava/net/URL;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithoutHeaders", "(Ljava/net/URL;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.caucho.hessian.client.HessianProxy.invoke(")) {
          // Here the times come first, matching (JJLjava/net/URL;)V. The URL is read directly from
          // the proxy's _url field with GETFIELD rather than through a getter.
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/caucho/hessian/client/HessianProxy", "_url", "Ljava/net/URL;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHessianBackendCall", "(JJLjava/net/URL;)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.nds.nudetect.NuDetectClient.restCall(Ljava/lang/String;Ljava/lang/String;Lcom/nds/nudetect/ConstantsInternal$RESTRequestFunc;Lcom/nds/nudetect/TransactionParameters;)Lcom/nds/nudetect/RESTClientResponse;")) {
          // Slot numbers in restCall(String, String, RESTRequestFunc, TransactionParameters): 0 is
          // this, 1 and 2 are the strings, 3 is the RESTRequestFunc, and 4 is the
          // TransactionParameters. Its getBaseUrl supplies the String for
          // handleHttpNudataBackendCall.
          mv.visitVarInsn(ALOAD, 4);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/nds/nudetect/TransactionParameters", "getBaseUrl", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHttpNudataBackendCall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.caucho.hessian.client.HessianProxy.addRequestHeaders(Ljava/net/URLConnection;)V")) {
          // Emits no timing call and no entryOnBackendCall. The branch only copies the value of
          // getTierCalloutHeaderValue into the URLConnection passed as argument 1, and only when
          // that value is not null.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 1);  // the URLConnection
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitLabel(noTrxLabel);
        } else if (fqname.contains("org.apache.cxf.jaxws.JaxWsClientProxy.invoke(")) {
          // The stack is built as the endpoint QName text, then slot 2, then the two times,
          // matching (String, Method, J, J). In invoke(Object, Method, Object[]), slot 2 is the
          // Method argument.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/cxf/jaxws/JaxWsClientProxy", "getClient", "()Lorg/apache/cxf/endpoint/Client;");
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/cxf/endpoint/Client", "getEndpoint", "()Lorg/apache/cxf/endpoint/Endpoint;");
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/cxf/endpoint/Endpoint", "getEndpointInfo", "()Lorg/apache/cxf/service/model/EndpointInfo;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/cxf/service/model/EndpointInfo", "getName", "()Ljavax/xml/namespace/QName;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/xml/namespace/QName", "toString", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApacheCxfCallMethodCall", "(Ljava/lang/String;Ljava/lang/reflect/Method;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvoke(")) {
          // getCurrentURI on the WebClient in slot 0 gives the target. The handler returns void,
          // so this branch sets no header.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/cxf/jaxrs/client/WebClient", "getCurrentURI", "()Ljava/net/URI;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithoutHeaders", "(Ljava/net/URI;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("weblogic.wsee.saaj.SOAPConnectionImpl.call(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;")) {
          // In call(SOAPMessage, Object), slot 2 is the Object endpoint, which goes to the
          // handler. Slot 1 is the SOAPMessage whose MIME headers receive the ID.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallForWeblogicSaaj", "(Ljava/lang/Object;JJ)V");
          // This handler returns void, so the ID is fetched afterwards with a separate
          // getTierCallTrxId call and then null-checked like the others.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/xml/soap/SOAPMessage", "getMimeHeaders", "()Ljavax/xml/soap/MimeHeaders;");
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/xml/soap/MimeHeaders", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.cxf.jaxrs.client.ClientProxyImpl.invoke(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;")) {
          // Same recording as the WebClient branch, but the URI comes from
          // ClientProxyImpl.getCurrentURI.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/cxf/jaxrs/client/ClientProxyImpl", "getCurrentURI", "()Ljava/net/URI;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithoutHeaders", "(Ljava/net/URI;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.springframework.http.client.reactive.ReactorClientHttpConnector.connect(Lorg/springframework/http/HttpMethod;Ljava/net/URI;Ljava/util/function/Function;)Lreactor/core/publisher/Mono;")) {
          // In connect(HttpMethod, URI, Function), slot 2 is the URI argument, so it is passed
          // without any getter call.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithoutHeaders", "(Ljava/net/URI;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.commons.httpclient.HttpMethodDirector.executeMethod(Lorg/apache/commons/httpclient/HttpMethod;)V")) {
          // The stack is built in descriptor order (JJ String I Object String): both times, host,
          // port, the URI from the HttpMethod in slot 1, then that method's name.
          // getHostConfiguration is called twice, once for host and once for port.
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/commons/httpclient/HttpMethodDirector", "getHostConfiguration", "()Lorg/apache/commons/httpclient/HostConfiguration;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/commons/httpclient/HostConfiguration", "getHost", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/commons/httpclient/HttpMethodDirector", "getHostConfiguration", "()Lorg/apache/commons/httpclient/HostConfiguration;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/commons/httpclient/HostConfiguration", "getPort", "()I");
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/commons/httpclient/HttpMethod", "getURI", "()Lorg/apache/commons/httpclient/URI;");
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/commons/httpclient/HttpMethod", "getName", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApacheHTTPBackendCall", "(JJLjava/lang/String;ILjava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 1);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          // HttpMethod is an interface, so the header is set with INVOKEINTERFACE. The receiver is
          // again the HttpMethod from slot 1.
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/commons/httpclient/HttpMethod", "setRequestHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
          otlMethod = "setRequestHeader";
          otlMethodSignature = "String.class,String.class";
          mv.visitVarInsn(ALOAD, 1);
          mv.visitLdcInsn(otlMethod);
          mv.visitLdcInsn(otlMethodSignature);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.squareup.okhttp.Request$Builder.build()Lcom/squareup/okhttp/Request")) {
          // This code runs at the start of build. A header added here is on the builder before
          // build creates the Request from it.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          // addHeader returns the builder. That return value stays on the stack underneath the
          // setOtlHeaders arguments until the POP below.
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/Request$Builder", "addHeader", "(Ljava/lang/String;Ljava/lang/String;)Lcom/squareup/okhttp/Request$Builder;");
          otlMethod = "addHeader";
          otlMethodSignature = "String.class,String.class";
          mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(otlMethod);
          mv.visitLdcInsn(otlMethodSignature);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
          // drop the builder returned by addHeader
          mv.visitInsn(POP);
          mv.visitLabel(noTrxLabel);
        } else if (fqname.contains("okhttp3.Request$Builder.build()Lokhttp3/Request")) {
          // Same steps as the com.squareup.okhttp builder branch, but with the okhttp3
          // Request$Builder class names.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request$Builder", "addHeader", "(Ljava/lang/String;Ljava/lang/String;)Lokhttp3/Request$Builder;");
          otlMethod = "addHeader";
          otlMethodSignature = "String.class,String.class";
          mv.visitVarInsn(ALOAD, 0);
          mv.visitLdcInsn(otlMethod);
          mv.visitLdcInsn(otlMethodSignature);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
          // After addHeader, the returned builder is the only item on the stack. setOtlHeaders
          // consumes its own three arguments and returns void, so the builder is still on top and
          // this POP removes it.
          mv.visitInsn(POP);
          mv.visitLabel(noTrxLabel);
        } else if (fqname.contains("com.squareup.okhttp.Call.execute()Lcom/squareup/okhttp/Response")) {
          // The stack is built as both times, host, port, URL and HTTP method, matching (JJ String
          // I Object String). The Call's originalRequest field is read four times, once for each
          // value.
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/squareup/okhttp/Call", "originalRequest", "Lcom/squareup/okhttp/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/Request", "httpUrl", "()Lcom/squareup/okhttp/HttpUrl;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/HttpUrl", "host", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/squareup/okhttp/Call", "originalRequest", "Lcom/squareup/okhttp/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/Request", "httpUrl", "()Lcom/squareup/okhttp/HttpUrl;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/HttpUrl", "port", "()I");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/squareup/okhttp/Call", "originalRequest", "Lcom/squareup/okhttp/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/Request", "url", "()Ljava/net/URL;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/squareup/okhttp/Call", "originalRequest", "Lcom/squareup/okhttp/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/Request", "method", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApacheHTTPBackendCall", "(JJLjava/lang/String;ILjava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
          // No header is added in this branch, so the ID returned by handleApacheHTTPBackendCall
          // is dropped to leave the stack empty.
          mv.visitInsn(POP);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("okhttp3.RealCall.execute()Lokhttp3/Response")) {
          // Same layout as above, but the Request comes from request(), and url() returns okhttp3
          // HttpUrl. That HttpUrl is what fills the Object parameter.
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "host", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "port", "()I");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "method", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApacheHTTPBackendCall", "(JJLjava/lang/String;ILjava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
          // Discards the unused ID, as in the previous branch.
          mv.visitInsn(POP);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("okhttp3.internal.connection.RealCall.execute()Lokhttp3/Response")) {
          // Same snippet for RealCall under okhttp3.internal.connection. Only the owner class of
          // request() changes.
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/internal/connection/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "host", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/internal/connection/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "port", "()I");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/internal/connection/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/internal/connection/RealCall", "request", "()Lokhttp3/Request;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "method", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApacheHTTPBackendCall", "(JJLjava/lang/String;ILjava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
          mv.visitInsn(POP);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.worklight.adapters.http.HTTPConnectionManager.execute(Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")) {
          // The target HttpHost field is read three times, for host name, port and scheme. With
          // the two times after them, this gives (String, I, String, J, J).
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/worklight/adapters/http/HTTPConnectionManager", "target", "Lorg/apache/http/HttpHost;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getHostName", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/worklight/adapters/http/HTTPConnectionManager", "target", "Lorg/apache/http/HttpHost;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getPort", "()I");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/worklight/adapters/http/HTTPConnectionManager", "target", "Lorg/apache/http/HttpHost;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getSchemeName", "()Ljava/lang/String;");

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleIBMHTTPAdapterBackendCall", "(Ljava/lang/String;ILjava/lang/String;JJ)Ljava/lang/String;");

          // The returned ID is kept, and slot 1, the HttpRequest argument, receives it through
          // setHeader when it is not null.
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 1);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.wink.client.internal.handlers.HttpURLConnectionHandler.processRequest(Lorg/apache/wink/client/ClientRequest;Lorg/apache/wink/client/handlers/HandlerContext;)Ljava/net/HttpURLConnection;")) {
          // Slot 1 is the ClientRequest. Its URI is recorded, and the returned ID is later added
          // to its header map.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/wink/client/ClientRequest", "getURI", "()Ljava/net/URI;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithHeaders", "(Ljava/net/URI;JJ)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/wink/client/ClientRequest", "getHeaders", "()Ljavax/ws/rs/core/MultivaluedMap;");
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          // MultivaluedMap.add appends the ID to any values already stored under headerName rather
          // than replacing them.
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/ws/rs/core/MultivaluedMap", "add", "(Ljava/lang/Object;Ljava/lang/Object;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.sun.xml.ws.transport.http.client.HttpTransportPipe.processRequest(Lcom/sun/xml/ws/api/message/Packet;)Lcom/sun/xml/ws/api/pipe/NextAction;")) {
          // The URL is reached through the Packet argument in slot 1: endpointAddress field, then
          // getURL.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitFieldInsn(GETFIELD, "com/sun/xml/ws/api/message/Packet", "endpointAddress", "Lcom/sun/xml/ws/api/EndpointAddress;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/sun/xml/ws/api/EndpointAddress", "getURL", "()Ljava/net/URL;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHttpTransportBackendCall", "(Ljava/net/URL;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.processRequest(Lcom/sun/xml/internal/ws/api/message/Packet;)Lcom/sun/xml/internal/ws/api/pipe/NextAction;")) {
          // Same steps for the JDK-internal copy of HttpTransportPipe, whose Packet and
          // EndpointAddress live under com/sun/xml/internal.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitFieldInsn(GETFIELD, "com/sun/xml/internal/ws/api/message/Packet", "endpointAddress", "Lcom/sun/xml/internal/ws/api/EndpointAddress;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/sun/xml/internal/ws/api/EndpointAddress", "getURL", "()Ljava/net/URL;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHttpTransportBackendCall", "(Ljava/net/URL;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.writeSOAPAction(Ljava/util/Map;Ljava/lang/String;")
                || fqname.contains("com.sun.xml.ws.transport.http.client.HttpTransportPipe.writeSOAPAction(Ljava/util/Map;Ljava/lang/String;")) {
          // Only sets a header; no timing call or entryOnBackendCall is emitted here.
          Label noTrxLabel = new Label();

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 1);  // var 1 is the header Map
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          // The ID is put as a one-element List from Collections.singletonList. Map.put returns
          // the previous value, and the POP after it drops that value.
          mv.visitMethodInsn(INVOKESTATIC, "java/util/Collections", "singletonList", "(Ljava/lang/Object;)Ljava/util/List;");
          mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
          mv.visitInsn(POP);
          mv.visitLabel(noTrxLabel);
        } else if (fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Message;IIJ)V")
                || fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Message;)V")) {
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/ibm/mq/jms/MQMessageProducer", "getDestination", "()Ljavax/jms/Destination;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleJmsCallsInIBM", "(Ljava/lang/Object;JJ)V");

          Label noTrxLabel = new Label();
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          // Set trxID into the message.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                || fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V")) {
          // For the overloads that take a Destination first, slot 1 is that Destination, handed to
          // handleJmsCallsInIBM. Slot 2 is the Message that receives the string property.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleJmsCallsInIBM", "(Ljava/lang/Object;JJ)V");

          Label noTrxLabel = new Label();
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          // Set trxID into the message.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.equalsIgnoreCase("org.apache.activemq.ActiveMQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V")
                || fqname.equalsIgnoreCase("org.apache.activemq.ActiveMQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V")) {
          // The broker URL is reached through the producer's session field, its connection, then
          // the broker info. The stack for handleActiveJmsCalls is URL, destination from slot 1,
          // then both times.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "org/apache/activemq/ActiveMQMessageProducer", "session", "Lorg/apache/activemq/ActiveMQSession;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/ActiveMQSession", "getConnection", "()Lorg/apache/activemq/ActiveMQConnection;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/ActiveMQConnection", "getBrokerInfo", "()Lorg/apache/activemq/command/BrokerInfo;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/BrokerInfo", "getBrokerURL", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 1);//dest
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          // Add Active JMS Request
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleActiveJmsCalls", "(Ljava/lang/String;Ljava/lang/Object;JJ)V");

          Label noTrxLabel = new Label();
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          // Set trxID into the message.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.equalsIgnoreCase("com.rabbitmq.client.impl.AMQChannel.transmit(Lcom/rabbitmq/client/Method;)V")) {
          // This overload reports the numeric address from getHostAddress. The AMQCommand overload
          // below reports getHostName instead. getConnection is called once for the address and
          // once for the port.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQChannel", "getConnection", "()Lcom/rabbitmq/client/impl/AMQConnection;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getAddress", "()Ljava/net/InetAddress;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/InetAddress", "getHostAddress", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQChannel", "getConnection", "()Lcom/rabbitmq/client/impl/AMQConnection;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getPort", "()I");

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRabbitmqCallEntry", "(Ljava/lang/String;IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.equalsIgnoreCase("com.rabbitmq.client.impl.AMQChannel.transmit(Lcom/rabbitmq/client/impl/AMQCommand;)V")) {
          // Same connection lookup as the Method overload, but it also hands the message
          // properties to NDSysEx after the timing call.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQChannel", "getConnection", "()Lcom/rabbitmq/client/impl/AMQConnection;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getAddress", "()Ljava/net/InetAddress;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/InetAddress", "getHostName", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQChannel", "getConnection", "()Lcom/rabbitmq/client/impl/AMQConnection;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQConnection", "getPort", "()I");

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRabbitmqCallEntry", "(Ljava/lang/String;IJJ)V");

          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/rabbitmq/client/impl/AMQCommand", "getContentHeader", "()Lcom/rabbitmq/client/impl/AMQContentHeader;");
          // CHECKCAST lets null through but throws ClassCastException for any content header that
          // is not an AMQBasicProperties.
          mv.visitTypeInsn(CHECKCAST, "com/rabbitmq/client/impl/AMQBasicProperties");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setRabbitMQHeaders", "(Ljava/lang/Object;)V");

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.equalsIgnoreCase("atg.dms.local.TopicPublisherImpl.publish(Ljavax/jms/Topic;Ljavax/jms/Message;)V")) {
          // handleAtgJmsCalls returns the ID itself, so no separate getTierCallTrxId call is made.
          // Slot 1 is the Topic and slot 2 the Message.
          Label noTrxLabel = new Label();

          // Get Destination name
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Topic", "getTopicName", "()Ljava/lang/String;");

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          // Call ATG's handle JMS call entry
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleAtgJmsCalls", "(Ljava/lang/String;JJ)Ljava/lang/String;");

          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          // Set trxID into the message.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.equalsIgnoreCase("com.tibco.tibjms.TibjmsMessageProducer._publish(Ljavax/jms/Destination;Ljavax/jms/Message;ZIIJZLjavax/jms/CompletionListener;)Lcom/tibco/tibjms/TibjmsMessage;")) {
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          // When the boolean argument is set pass the given destination,
          // otherwise the producer's own destination.
          Label producerDestinationLabel = new Label();
          Label JMSNDSysLabel = new Label();
          // The slots follow from the descriptor (Destination, Message, Z, I, I, J, Z,
          // CompletionListener): 0 is this, 1 the Destination, 2 the Message, and 3 the first
          // boolean. That boolean is what ILOAD 3 and IFEQ test.
          mv.visitVarInsn(ILOAD, 3);
          mv.visitJumpInsn(IFEQ, producerDestinationLabel);
          mv.visitVarInsn(ALOAD, 1);
          // Both paths leave exactly one reference above the two longs, so the stack has the shape
          // J, J, Object at JMSNDSysLabel whichever path ran.
          mv.visitJumpInsn(GOTO, JMSNDSysLabel);   //JUMP to ndsys method

          mv.visitLabel(producerDestinationLabel);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "com/tibco/tibjms/TibjmsMessageProducer", "_destination", "Lcom/tibco/tibjms/TibjmsDestination;");

          mv.visitLabel(JMSNDSysLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleJmsCallsInTibco", "(JJLjava/lang/Object;)V");

          Label noTrxLabel = new Label();
          Label noMessageLabel = new Label();
          // A null message skips both the ID lookup and the property. noTrxLabel and
          // noMessageLabel mark the same point, so either skip lands on entryOnBackendCall.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitJumpInsn(IFNULL, noMessageLabel);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          // Set trxID into the message.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");

          mv.visitLabel(noTrxLabel);
          mv.visitLabel(noMessageLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.sun.jersey.client.urlconnection.URLConnectionClientHandler._invoke(Lcom/sun/jersey/api/client/ClientRequest;)Lcom/sun/jersey/api/client/ClientResponse;")) {
          // Slot 1 is the Jersey ClientRequest. Its URI is recorded, and the returned ID is
          // written into its header map.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/sun/jersey/api/client/ClientRequest", "getURI", "()Ljava/net/URI;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithHeaders", "(Ljava/net/URI;JJ)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);

          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/sun/jersey/api/client/ClientRequest", "getHeaders", "()Ljavax/ws/rs/core/MultivaluedMap;");
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          // putSingle replaces every value stored under headerName with the single ID. The Wink
          // and Jersey 2 branches use add instead.
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/ws/rs/core/MultivaluedMap", "putSingle", "(Ljava/lang/Object;Ljava/lang/Object;)V");
          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.endeca.navigation.HttpENEConnection.query(Lcom/endeca/navigation/ENEQuery;)Lcom/endeca/navigation/ENEQueryResults;")) {
          // Host and port come from the HttpENEConnection in slot 0, giving (String, I, J, J).
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/endeca/navigation/HttpENEConnection", "getHostname", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/endeca/navigation/HttpENEConnection", "getPort", "()I");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCall", "(Ljava/lang/String;IJJ)Ljava/lang/String;");

          mv.visitVarInsn(ASTORE, trxID);
          // isHdrSettingEnabledForEndeca is read at generation time. The header code is either
          // built into the method for good or left out entirely, while the ID is always stored in
          // trxID.
          if (NDSys.isHdrSettingEnabledForEndeca()) {
            Label noTrxLabel = new Label();

            // if (trxID == null) goto noTrxLabel...
            mv.visitVarInsn(ALOAD, trxID);
            mv.visitJumpInsn(IFNULL, noTrxLabel);

            // ...otherwise, add the trxID as a request header.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(headerName);   // headerName
            mv.visitVarInsn(ALOAD, trxID);   // variable trxID
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/endeca/navigation/HttpENEConnection", "addHttpHeader", "(Ljava/lang/String;Ljava/lang/String;)V");

            mv.visitLabel(noTrxLabel);
          }
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("java.rmi.Naming.lookup(Ljava/lang/String;")) {
          // Only the two times are loaded. No argument and no this are pushed for this lookup.
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRMIRegStartTime", "(JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("sun.rmi.server.UnicastRef.invoke(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)")) {
          // In invoke(Remote, Method, Object[], J), slot 1 is the Remote and slot 2 the Method.
          // Together with the times they match (Remote, Method, J, J).
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRMIBackendName", "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.sun.xml.messaging.saaj.client.p2p.HttpSOAPConnection.post(Ljavax/xml/soap/SOAPMessage;Ljava/net/URL;)Ljavax/xml/soap/SOAPMessage;")
                || fqname.contains("com.sun.xml.internal.messaging.saaj.client.p2p.HttpSOAPConnection.post(Ljavax/xml/soap/SOAPMessage;Ljava/net/URL;)Ljavax/xml/soap/SOAPMessage;")) {
          // In post(SOAPMessage, URL), slot 2 is the URL, which is recorded. Slot 1 is the
          // SOAPMessage whose MIME headers receive the ID.
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCall", "(Ljava/net/URL;JJ)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/xml/soap/SOAPMessage", "getMimeHeaders", "()Ljavax/xml/soap/MimeHeaders;");
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEVIRTUAL, "javax/xml/soap/MimeHeaders", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.startsWith("com.tangosol.net.cache.CachingMap.get(")) {
          // Each CachingMap operation passes its own int constant as the (I) argument: get 2,
          // getAll 3, put 0, putAll 1, remove 4.
          mv.visitIntInsn(BIPUSH, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCoherenceCallEntry", "(IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.startsWith("com.tangosol.net.cache.CachingMap.getAll(")) {
          mv.visitIntInsn(BIPUSH, 3);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCoherenceCallEntry", "(IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.startsWith("com.tangosol.net.cache.CachingMap.put(")) {
          mv.visitIntInsn(BIPUSH, 0);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCoherenceCallEntry", "(IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.startsWith("com.tangosol.net.cache.CachingMap.putAll(")) {
          mv.visitIntInsn(BIPUSH, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCoherenceCallEntry", "(IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.startsWith("com.tangosol.net.cache.CachingMap.remove(")) {
          mv.visitIntInsn(BIPUSH, 4);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCoherenceCallEntry", "(IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.startsWith("org.glassfish.jersey.client.JerseyInvocation.invoke()Ljavax/ws/rs/core/Response")) {
          // The requestContext field is read once for the URI and again, when an ID exists, to
          // reach its header map.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "org/glassfish/jersey/client/JerseyInvocation", "requestContext", "Lorg/glassfish/jersey/client/ClientRequest;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/glassfish/jersey/client/ClientRequest", "getUri", "()Ljava/net/URI;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithHeaders", "(Ljava/net/URI;JJ)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, "org/glassfish/jersey/client/JerseyInvocation", "requestContext", "Lorg/glassfish/jersey/client/ClientRequest;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/glassfish/jersey/client/ClientRequest", "getHeaders", "()Ljavax/ws/rs/core/MultivaluedMap;");
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/ws/rs/core/MultivaluedMap", "add", "(Ljava/lang/Object;Ljava/lang/Object;)V");
          mv.visitLabel(noTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.get0(Ljava/lang/String;JLnet/rubyeye/xmemcached/command/CommandType;Lnet/rubyeye/xmemcached/transcoders/Transcoder;)Ljava/lang/Object;")
                || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.fetch0(Ljava/lang/String;[BLnet/rubyeye/xmemcached/command/CommandType;JLnet/rubyeye/xmemcached/transcoders/Transcoder;)Ljava/lang/Object;")
                || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.add0(Ljava/lang/String;ILjava/lang/Object;Lnet/rubyeye/xmemcached/transcoders/Transcoder;J)Z")
                || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.getMulti0(Ljava/util/Collection;JLnet/rubyeye/xmemcached/command/CommandType;Lnet/rubyeye/xmemcached/transcoders/Transcoder;)Ljava/util/Map;")
                || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.delete0(Ljava/lang/String;IJZJ)Z")
                || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.replace(Ljava/lang/String;ILjava/lang/Object;Lnet/rubyeye/xmemcached/transcoders/Transcoder;J)Z")) {
          // methodName is copied in as a constant, so all six XMemcachedClient methods report
          // whatever name was set when each one was rewritten.
          mv.visitLdcInsn(methodName);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPMemcachedBackendCall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.lightcouch.CouchDbClientBase.executeRequest(Lorg/apache/http/client/methods/HttpRequestBase;)Lorg/apache/http/HttpResponse;")) {
          // The base URI comes from the client in slot 0 and is followed by the int constant 0,
          // giving (URI, I, J, J).
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/lightcouch/CouchDbClientBase", "getBaseUri", "()Ljava/net/URI;");
          mv.visitIntInsn(BIPUSH, 0);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCloudantCallEntry", "(Ljava/net/URI;IJJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.springframework.data.hadoop.hbase.HbaseTemplate.execute(Ljava/lang/String;Lorg/springframework/data/hadoop/hbase/TableCallback;)")) {
          // Slot 1 is the String first argument of execute(String, TableCallback), passed
          // unchanged to handleHbaseBackendCall.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHbaseBackendCall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.kafka.clients.producer.KafkaProducer.send(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;")) {
          // The Kafka topic is taken from the ProducerRecord in slot 1 and stands for the backend
          // in handleHttpKafkabackendCall.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/kafka/clients/producer/ProducerRecord", "topic", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHttpKafkabackendCall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.hadoop.hbase.client.HTable.get(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;") ||
                fqname.contains("org.apache.hadoop.hbase.client.HTable.get(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;") ||
                fqname.contains("org.apache.hadoop.hbase.client.HTable.batchCallback(Ljava/util/List;[Ljava/lang/Object;Lorg/apache/hadoop/hbase/client/coprocessor/Batch$Callback;)V") ||
                fqname.contains("org.apache.hadoop.hbase.client.HTable.delete(Lorg/apache/hadoop/hbase/client/Delete;)V") ||
                fqname.contains("org.apache.hadoop.hbase.client.HTable.doPut(Lorg/apache/hadoop/hbase/client/Put;)V") ||
                fqname.contains("org.apache.hadoop.hbase.client.HTable.checkAndPut([B[B[B[BLorg/apache/hadoop/hbase/client/Put;)Z") ||
                fqname.contains("org.apache.hadoop.hbase.client.HTable.checkAndDelete([B[B[B[BLorg/apache/hadoop/hbase/client/Delete;)Z")) {
          // Every listed HTable method reports the same table name, taken from
          // getName().getNameAsString(), as the backend.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/hadoop/hbase/client/HTable", "getName", "()Lorg/apache/hadoop/hbase/TableName;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/hadoop/hbase/TableName", "getNameAsString", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHbaseBackendCall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.springframework.web.client.RestTemplate.doExecute(Ljava/net/URI;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/RequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Ljava/lang/Object;") ||
                fqname.contains("org.springframework.web.client.RestTemplate.doExecute(Ljava/net/URI;Ljava/lang/String;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/RequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Ljava/lang/Object;")) {
          // Slot 1 is the URI argument in both doExecute overloads, so it can be passed without
          // any getter call.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithoutHeaders", "(Ljava/net/URI;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.springframework.ws.client.core.WebServiceTemplate.doSendAndReceive(Ljava/lang/String;Ljavax/xml/transform/Transformer;Ljavax/xml/transform/Source;Lorg/springframework/ws/client/core/WebServiceMessageCallback;Lorg/springframework/ws/client/core/SourceExtractor;)Ljava/lang/Object;") ||
                fqname.contains("org.springframework.ws.client.core.WebServiceTemplate.doSendAndReceive(Lorg/springframework/ws/context/MessageContext;Lorg/springframework/ws/transport/WebServiceConnection;Lorg/springframework/ws/client/core/WebServiceMessageCallback;Lorg/springframework/ws/client/core/WebServiceMessageExtractor;)Ljava/lang/Object;")) {
          // Both doSendAndReceive overloads report the template's getDefaultUri, not any of the
          // call's arguments.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/ws/client/core/WebServiceTemplate", "getDefaultUri", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPSpringWSbackendcall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.springframework.ws.client.core.WebServiceTemplate.marshalSendAndReceive(Ljava/lang/String;Ljava/lang/Object;Lorg/springframework/ws/client/core/WebServiceMessageCallback;)Ljava/lang/Object;")) {
          // Slot 1 is the String URI argument of marshalSendAndReceive.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPSpringWSbackendcall", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("jdk.internal.net.http.HttpClientFacade.send(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)")) {
          // Slot 1 is the java.net.http.HttpRequest passed to send. Its uri() goes to
          // handleHTTPClientJdk11.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/http/HttpRequest", "uri", "()Ljava/net/URI;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPClientJdk11", "(Ljava/net/URI;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.springframework.http.client.support.HttpAccessor.createRequest(Ljava/net/URI;Lorg/springframework/http/HttpMethod;)Lorg/springframework/http/client/ClientHttpRequest;")) {
          // Create the request here, set the header on it and return it.
          int clientHttpReqObj = newLocal(Type.getType("Lorg/springframework/http/client/ClientHttpRequest;"));
          Label DoNothingLabel = new Label();

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, DoNothingLabel);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/http/client/support/HttpAccessor", "getRequestFactory", "()Lorg/springframework/http/client/ClientHttpRequestFactory;");
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(ALOAD, 2);
          // The request is created through the accessor's own getRequestFactory, with the URI and
          // HttpMethod from slots 1 and 2.
          mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/client/ClientHttpRequestFactory", "createRequest", "(Ljava/net/URI;Lorg/springframework/http/HttpMethod;)Lorg/springframework/http/client/ClientHttpRequest;");
          mv.visitVarInsn(ASTORE, clientHttpReqObj);
          mv.visitVarInsn(ALOAD, clientHttpReqObj);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/client/ClientHttpRequest", "getHeaders", "()Lorg/springframework/http/HttpHeaders;");
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/http/HttpHeaders", "set", "(Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitVarInsn(ALOAD, clientHttpReqObj);
          // ARETURN leaves the method with the request just built, so the original body of
          // createRequest never runs when an ID exists. The code after this point is reached only
          // by the jump to DoNothingLabel.
          mv.visitInsn(ARETURN);

          mv.visitLabel(DoNothingLabel);
        } else if (fqname.contains("org.apache.http.impl.client.AbstractHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")) {
          // The HttpRequest in slot 2 and the HttpHost in slot 1 are both null-checked. If either
          // is null, the handler and the header are skipped.
          Label nullCheckLabel = new Label();
          mv.visitVarInsn(ALOAD, 2);
          mv.visitJumpInsn(IFNULL, nullCheckLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitJumpInsn(IFNULL, nullCheckLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getHostName", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getPort", "()I");
          mv.visitVarInsn(ALOAD, 2);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "getRequestLine", "()Lorg/apache/http/RequestLine;");
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/RequestLine", "getUri", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "getRequestLine", "()Lorg/apache/http/RequestLine;");
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/RequestLine", "getMethod", "()Ljava/lang/String;");
          // Stack order: host, port, request URI, both times, HTTP method, matching (String, I,
          // String, J, J, String). The returned String becomes trxID.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCallNonEndeca", "(Ljava/lang/String;ILjava/lang/String;JJLjava/lang/String;)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitLabel(noTrxLabel);
          // Both labels mark the same point, so entryOnBackendCall still runs when an argument was
          // null or no ID was returned.
          mv.visitLabel(nullCheckLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.http.impl.client.DefaultRequestDirector.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")
                || fqname.contains("org.apache.http.impl.client.InternalHttpClient.doExecute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;")) {
          // Same recording and header as the AbstractHttpClient branch. It also passes the request
          // and setHeader details to setOtlHeaders when an ID exists.
          Label nullCheckLabel = new Label();
          mv.visitVarInsn(ALOAD, 2);
          mv.visitJumpInsn(IFNULL, nullCheckLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitJumpInsn(IFNULL, nullCheckLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getHostName", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getPort", "()I");
          mv.visitVarInsn(ALOAD, 2);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "getRequestLine", "()Lorg/apache/http/RequestLine;");
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/RequestLine", "getUri", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "getRequestLine", "()Lorg/apache/http/RequestLine;");
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/RequestLine", "getMethod", "()Ljava/lang/String;");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCallNonEndeca", "(Ljava/lang/String;ILjava/lang/String;JJLjava/lang/String;)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          Label noTrxLabel = new Label();
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, noTrxLabel);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);   // headerName
          mv.visitVarInsn(ALOAD, trxID);   // variable trxID
          mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpRequest", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
          otlMethod = "setHeader";
          otlMethodSignature = "String.class,String.class";
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(otlMethod);
          mv.visitLdcInsn(otlMethodSignature);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
          mv.visitLabel(noTrxLabel);
          mv.visitLabel(nullCheckLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.hc.client5.http.impl.classic.InternalHttpClient.doExecute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/http/HttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/core5/http/ClassicHttpResponse;")) {
          // Host (slot 1) and request (slot 2) are passed as plain Objects to the wrapper,
          // together with the times. No header is set by the injected code itself.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApache5BlockingHttpCallWrapper", "(Ljava/lang/Object;Ljava/lang/Object;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/http/HttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/core5/http/HttpResponse;") ||
                   fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;")) {
          // These overloads take no HttpHost, so slot 1 is the ClassicHttpRequest, passed as
          // Object.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApache5BlockingHttpCall", "(Ljava/lang/Object;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")) {
          // HttpClient 4 overloads that take an HttpHost: slot 1 is the host and slot 2 the
          // request, both passed as Objects.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(ALOAD, 2);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApache45BlockingHttpCallWrapper", "(Ljava/lang/Object;Ljava/lang/Object;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;") ||
                   fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;")) {
          // HttpUriRequest overloads: slot 1 is the request, which already carries its target URI.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleApache45BlockingHttpCall", "(Ljava/lang/Object;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("javax.naming.ldap.InitialLdapContext.<init>(Ljava/util/Hashtable;[Ljavax/naming/ldap/Control;)V")) {
          // Only argument slot 1, the Hashtable environment, is loaded, and slot 0 is never used.
          // In a constructor this code is emitted ahead of the original body, including its
          // superclass constructor call.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleLdaplCallout", "(Ljava/lang/Object;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("com.hazelcast.client.spi.ClientProxy.invoke(")) {
          // The Hazelcast proxy in slot 0 supplies its name and service name, giving (String,
          // String, J, J).
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/hazelcast/client/spi/ClientProxy", "getName", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/hazelcast/client/spi/ClientProxy", "getServiceName", "()Ljava/lang/String;");

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHazelCastBackendCall", "(Ljava/lang/String;Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        } else if (fqname.contains("feign.Client$Default.execute(Lfeign/Request;Lfeign/Request$Options;)Lfeign/Response;")) {
          // The URL String of the feign Request in slot 1 is passed to handleFeignClientCallout.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "feign/Request", "url", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleFeignClientCallout", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }

        // A separate if, outside the else-if chain. It is tested for every method in this mode,
        // whatever the chain emitted above.
        if (fqname.startsWith("com.google.api.client.http.HttpRequest.execute()Lcom/google/api/client/http/HttpResponse;")) {
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/api/client/http/HttpRequest", "getUrl", "()Lcom/google/api/client/http/GenericUrl;");
          mv.visitVarInsn(ASTORE, bigQueryUrl);
          mv.visitVarInsn(ALOAD, bigQueryUrl);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/api/client/http/GenericUrl", "getHost", "()Ljava/lang/String;");
          mv.visitVarInsn(ALOAD, bigQueryUrl);
          mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/api/client/http/GenericUrl", "getPort", "()I");
          // Stack order: both times, host, port, which matches (JJ String I). GenericUrl.getPort
          // supplies the int.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHttpBackendCall", "(JJLjava/lang/String;I)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }

        if (fqname.startsWith("java.net.Socket.connect(Ljava/net/SocketAddress;)V")
                || fqname.startsWith("java.net.Socket.connect(Ljava/net/SocketAddress;I)V")) {
          // The toString of the SocketAddress in slot 1 becomes the backend name passed to
          // handleTcpBackendName.
          Label nullAddressLabel = new Label();
          mv.visitVarInsn(ALOAD, 1);
          mv.visitJumpInsn(IFNULL, nullAddressLabel);
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/SocketAddress", "toString", "()Ljava/lang/String;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleTcpBackendName", "(Ljava/lang/String;JJ)V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
          // printSocketStackTrace sits after the label, so it runs even when the address is null.
          // The handler and entryOnBackendCall run only for a non-null address.
          mv.visitLabel(nullAddressLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "printSocketStackTrace", "()V");
        }

        // Another independent if after the chain, tested for every method in this mode.
        if (fqname.contains("org.restlet.engine.connector.HttpUrlConnectionCall.sendRequest(Lorg/restlet/Request;")) {
          Label nullCheckLabel = new Label();
          Label FallThroughLabel = new Label();

          mv.visitVarInsn(ALOAD, 0);
          mv.visitJumpInsn(IFNULL, nullCheckLabel);

          mv.visitVarInsn(ALOAD, 0);

          // getConnection is called once to read the URL and again, when an ID exists, to set the
          // request property.
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/restlet/engine/connector/HttpUrlConnectionCall", "getConnection", "()Ljava/net/HttpURLConnection;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/HttpURLConnection", "getURL", "()Ljava/net/URL;");

          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCall", "(Ljava/net/URL;JJ)Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);

          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, FallThroughLabel);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKEVIRTUAL, "org/restlet/engine/connector/HttpUrlConnectionCall", "getConnection", "()Ljava/net/HttpURLConnection;");
          mv.visitLdcInsn(headerName);   //headerName
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/HttpURLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");

          // Both labels mark the same point, so entryOnBackendCall runs on every path through this
          // snippet.
          mv.visitLabel(nullCheckLabel);
          mv.visitLabel(FallThroughLabel);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }
      } else if (ndAgentFlags.advCustomCallOut) {
        startTime = newLocal(Type.LONG_TYPE);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        mv.visitVarInsn(LSTORE, startTime);

        Label paramStartLblforAdvCustomCallOut = new Label();

        Label paramEndLblforAdvCustomCallOut = new Label();

        Label advLabel = new Label();
        mv.visitLabel(advLabel);

        // Stores null first, so argumentValue holds a value even when no capture code is emitted.
        mv.visitInsn(ACONST_NULL); //push null
        mv.visitVarInsn(ASTORE, argumentValue); //store argument string.
        //Add arguments capture logic
        if (NDSysEx.checkCaptureArgument(fqname)) {
          int argumentIndex = NDEntryPointsProcessor.getadvCustomCalloutMethodArgIndex(fqname);
          // argumentIndex counts from 1. Zero or a negative value, or a missing descriptor, emits
          // no capture.
          if (argumentIndex > 0 && null != fqdesc && !fqdesc.equals("")) {
            Type[] typeList = Type.getArgumentTypes(fqdesc);
            if (argumentIndex <= typeList.length) {
              // For example, argumentIndex 2 on (ILjava/lang/String;)V checks typeList[1], which
              // is String. An index beyond typeList.length is skipped by the check above.
              Type arg = typeList[argumentIndex - 1];
              // only reference arguments are captured
              if (!arg.equals(Type.BOOLEAN_TYPE) && !arg.equals(Type.BYTE_TYPE) && !arg.equals(Type.CHAR_TYPE) && !arg.equals(Type.SHORT_TYPE)
                      && !arg.equals(Type.INT_TYPE) && !arg.equals(Type.LONG_TYPE) && !arg.equals(Type.FLOAT_TYPE) && !arg.equals(Type.DOUBLE_TYPE)) {
                // The slot follows this (for instance methods) and the sizes of the earlier
                // arguments, since long and double take two slots each.
                int argSlot = (methodAccess & ACC_STATIC) == 0 ? 1 : 0;
                for (int i = 0; i < argumentIndex - 1; i++) {
                  argSlot += typeList[i].getSize();
                }
                mv.visitVarInsn(ALOAD, argSlot);
                mv.visitLdcInsn(fqname);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "captureValueForMethod", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
                // captureValueForMethod receives the argument object and the fqname constant, and
                // its String result replaces the null stored earlier.
                mv.visitVarInsn(ASTORE, argumentValue);
              }
            }
          }

        }

        mv.visitVarInsn(LLOAD, startTime);
        // handleAdvanceCustomCallout takes a single long (J) from the slot loaded just before it.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleAdvanceCustomCallout", "(J)V");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      } else if (ndAgentFlags.customCallOut) {
        // fqname is copied in as a constant, so the handler learns which configured method was
        // entered, together with both times.
        mv.visitLdcInsn(fqname);
        mv.visitVarInsn(LLOAD, startTime);
        mv.visitVarInsn(LLOAD, startTimeInNano);

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleCustomCallout", "(Ljava/lang/String;JJ)V");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");

      } else if (ndAgentFlags.FtpCallout) {
        // Skip when the socket has no address, to avoid a NullPointerException
        if (fqname.contains("org.apache.commons.net.ftp.FTP.sendCommand(Ljava/lang/String;Ljava/lang/String;)I")) {
          // All values come from the _socket_ field of the FTP object in slot 0. That field is
          // read four times: once for the null test, then for host address, host name and port.
          String ftpClassName = "org/apache/commons/net/ftp/FTP";
          Label ftpLabel = new Label();
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, ftpClassName, "_socket_", "Ljava/net/Socket;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/Socket", "getInetAddress", "()Ljava/net/InetAddress;");
          mv.visitJumpInsn(IFNULL, ftpLabel);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, ftpClassName, "_socket_", "Ljava/net/Socket;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/Socket", "getInetAddress", "()Ljava/net/InetAddress;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/InetAddress", "getHostAddress", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, ftpClassName, "_socket_", "Ljava/net/Socket;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/Socket", "getInetAddress", "()Ljava/net/InetAddress;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/InetAddress", "getHostName", "()Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, ftpClassName, "_socket_", "Ljava/net/Socket;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/Socket", "getPort", "()I");

          mv.visitVarInsn(ALOAD, 1);
          mv.visitVarInsn(ALOAD, 2);

          // Stack order: host address, host name, port, then the two String arguments of
          // sendCommand from slots 1 and 2. This matches (String, String, I, String, String).
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleFTPBackendCall", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");

          // The null-address jump from the check above lands here, past the handler.
          mv.visitLabel(ftpLabel);
        }
      } else if (ndAgentFlags.LDAPCallout) {
        // this is passed as Object, together with the methodName constant and both times.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(methodName);
        mv.visitVarInsn(LLOAD, startTime);
        mv.visitVarInsn(LLOAD, startTimeInNano);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleLdaplBackendCall", "(Ljava/lang/Object;Ljava/lang/String;JJ)V");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
      // Called after every branch, so each snippet emitted above lies between
      // addTryBlockOnMethodEntry and this hook, and the original body follows.
      super.addCatchBlockOnMethodEntry(mv);
    }


    /**
     * Runs for every zero-operand instruction. Only the six return opcodes trigger injection, and
     * the injected code is always emitted before super.visitInsn, so it runs just ahead of the
     * return. ATHROW is outside the tested range, so a method that ends by throwing gets none of
     * these calls.
     */
    @Override
    public void visitInsn(int opcode) {
      // IRETURN, LRETURN, FRETURN, DRETURN, ARETURN and RETURN are consecutive opcodes, so one
      // range test covers every normal return. For a non-void method the return value sits on top
      // of the operand stack at this point, which is what the DUP-based branches below read.
      if (opcode >= IRETURN && opcode <= RETURN) {
        // The branches in this chain are tried in order and the first match wins. A broad contains
        // pattern placed early can therefore capture a signature that a later, more specific
        // branch was meant to handle.
        if (ndAgentFlags.httpCallOut) {
          // Any signature that contains either method name matches, whatever its class. The exit
          // is recorded without a status code.
          if (fqname.contains("setRequestMethod") || (fqname.contains("getInputStream"))) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if(fqname.contains("com.caucho.hessian.client.HessianProxy.invoke(")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            // isEnableStatusCodeErrorDetection is evaluated while the class is being rewritten,
            // not when the method runs, so flipping that switch later does not change methods that
            // are already instrumented.
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "statusCodeCapture", "()I");
              // The int left by statusCodeCapture is consumed at once by the monitor call, so
              // nothing extra stays on the stack above the return value.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
            } else {
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            }
          } else if (fqname.contains("com.caucho.hessian.client.HessianProxy.sendRequest(Ljava/lang/String;[Ljava/lang/Object;)Lcom/caucho/hessian/client/HessianConnection;")) { 
             // Only saves the status code of the returned connection and records no exit. DUP and
             // IFNULL skip a null connection, and the second DUP gives getStatusCode its receiver,
             // so the original connection is still there for ARETURN.
             Label l3 = new Label();
              if (NDSys.isEnableStatusCodeErrorDetection()) {
               //labels for Error Detection of http backend call
                mv.visitInsn(Opcodes.DUP);
                mv.visitJumpInsn(Opcodes.IFNULL, l3);
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(INVOKEINTERFACE, "com/caucho/hessian/client/HessianConnection", "getStatusCode", "()I");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "savingStatusCode", "(I)V");
                mv.visitLabel(l3);
              }
          } else if (fqname.contains("com.amazonaws.http.AmazonHttpClient.execute")) {
          // The trace line is written during instrumentation, once for each return instruction
          // rewritten, not each time the method runs.
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue,"","","IntegrationPointAdapter | On Exit visitInst method | com.amazonaws.http.AmazonHttpClient.execute entry point");

            // Pattern shared by the status-code branches. With detection on, a non-null return
            // value leads to monitor(I) and a jump over l3 to l4, while a null one jumps to l3 and
            // takes monitor(). With detection off only the code at l3 is emitted, so execution
            // falls straight into monitor().
            Label l3 = new Label();
            Label l4 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              // labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              // Stack trace for a returned response R: DUP gives R,R; IFNULL pops one, leaving R;
              // DUP gives R,R; the two getters turn the top copy into an int, giving R,int;
              // monitor(I) pops the int. The stack is back to R before GOTO l4 and the ARETURN.
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              // The status is reached in two calls on the returned response: getHttpResponse, then
              // getStatusCode on its result.
              mv.visitMethodInsn(INVOKEVIRTUAL, "com/amazonaws/Response", "getHttpResponse", "()Lcom/amazonaws/http/HttpResponse;");
              mv.visitMethodInsn(INVOKEVIRTUAL, "com/amazonaws/http/HttpResponse", "getStatusCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);

            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          }  else if (fqname.contains("org.apache.commons.httpclient.HttpMethodDirector.executeMethod(Lorg/apache/commons/httpclient/HttpMethod;)V")) {
            // executeMethod returns void, so there is no return value on the stack. Local slot 1,
            // the first parameter and so the HttpMethod, supplies both the net-delay headers and
            // the status code instead.
            Label l3 = new Label();

            Label l4 = new Label();
            Label l5 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");

            // Unlike the status-code switch, net-delay capture is tested by an emitted call, so it
            // is decided every time the method returns. IFEQ jumps to l5 when it returns false.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
            mv.visitJumpInsn(IFEQ, l5);

            // A null HttpMethod parameter skips delay capture. The IFNULL consumes the loaded
            // copy, so the stack is empty again at l5 on both paths.
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            mv.visitJumpInsn(IFNULL, l5);

            mv.visitVarInsn(Opcodes.ALOAD, 1);

            mv.visitLdcInsn(cavRequestNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/commons/httpclient/HttpMethod", "getResponseHeader", "(Ljava/lang/String;)Lorg/apache/commons/httpclient/Header;");
            // The request-delay header is fetched first and parked in requestDelayHeader. The
            // response-delay header is fetched next and the parked one is loaded on top, so
            // handleRequestResponseDelay receives the response header as its first argument and
            // the request header as its second.
            mv.visitVarInsn(Opcodes.ASTORE, requestDelayHeader);

            mv.visitVarInsn(Opcodes.ALOAD, 1);

            mv.visitLdcInsn(cavResponseNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/commons/httpclient/HttpMethod", "getResponseHeader", "(Ljava/lang/String;)Lorg/apache/commons/httpclient/Header;");
            mv.visitVarInsn(Opcodes.ALOAD, requestDelayHeader);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRequestResponseDelay", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l5);

            // The status is read from the HttpMethod parameter by NDSys.getStatusCode, given the
            // object and the method name getStatusCode. A null parameter falls through to the
            // no-argument monitor call at l3.
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              // labels for Error Detection of http backend call
              mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitLdcInsn("getStatusCode");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getStatusCode", "(Ljava/lang/Object;Ljava/lang/String;)I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.contains("com.squareup.okhttp.Call.execute()Lcom/squareup/okhttp/Response")) {   
            // Same status pattern as the branches above, with Response.code() of the returned
            // response supplying the int.
            Label l3 = new Label();
            Label l4 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
            //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKEVIRTUAL, "com/squareup/okhttp/Response", "code", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
           }
          else if (fqname.contains("okhttp3.RealCall.execute()Lokhttp3/Response")) {
              // Covers RealCall in its top-level okhttp3 package. The next branch covers the same
              // method in okhttp3.internal.connection, and both read Response.code().
              Label l3 = new Label();
              Label l4 = new Label();
              
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
      
              if (NDSys.isEnableStatusCodeErrorDetection()) {
                // Labels for Error Detection of HTTP backend call
                mv.visitInsn(Opcodes.DUP);
                mv.visitJumpInsn(Opcodes.IFNULL, l3);
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Response", "code", "()I");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
                mv.visitJumpInsn(GOTO, l4);
              }
              mv.visitLabel(l3);
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
              mv.visitLabel(l4);
          }
          else if (fqname.contains("okhttp3.internal.connection.RealCall.execute()Lokhttp3/Response")) {
              Label l3 = new Label();
              Label l4 = new Label();
              
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
      
              if (NDSys.isEnableStatusCodeErrorDetection()) {
                // Labels for Error Detection of HTTP backend call
                mv.visitInsn(Opcodes.DUP);
                mv.visitJumpInsn(Opcodes.IFNULL, l3);
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Response", "code", "()I");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
                mv.visitJumpInsn(GOTO, l4);
              }
              mv.visitLabel(l3);
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
              mv.visitLabel(l4);
          }
           else if (fqname.contains("com.sun.xml.ws.transport.http.client.HttpClientTransport.<init>(")) {
            // Constructor exit that records no exit. It fetches the callout header value and, if
            // it is non-null, puts it into the Map passed as the second constructor argument, slot
            // 2, as headerName mapped to a one-element list.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);
            Label l2 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, l2);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(INVOKESTATIC, "java/util/Collections", "singletonList", "(Ljava/lang/Object;)Ljava/util/List;");
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            // Map.put returns the previous value, and POP discards it so the constructor's stack
            // is empty again at RETURN.
            mv.visitInsn(Opcodes.POP);
            mv.visitLabel(l2);
           } else if (fqname.contains("com.sun.xml.ws.transport.http.client.HttpTransportPipe.processRequest(Lcom/sun/xml/ws/api/message/Packet;)Lcom/sun/xml/ws/api/pipe/NextAction;")) {
            // This processRequest signature and the JDK-internal one in the next branch both get
            // the plain exit and no-argument monitor pair, with no status code.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
           } else if (fqname.contains("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.processRequest(Lcom/sun/xml/internal/ws/api/message/Packet;)Lcom/sun/xml/internal/ws/api/pipe/NextAction;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
           } else if (fqname.contains("com.worklight.adapters.http.HTTPConnectionManager.execute(Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")) {
            // The connection manager's execute records only the exit pair; its HttpResponse return
            // value is not inspected.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.apache.wink.client.internal.handlers.HttpURLConnectionHandler.processRequest(Lorg/apache/wink/client/ClientRequest;Lorg/apache/wink/client/handlers/HandlerContext;)Ljava/net/HttpURLConnection;")) {
            // The returned HttpURLConnection supplies the status through getResponseCode, using
            // the same null-checked pattern as the HTTP client branches.
            Label l3 = new Label();
            Label l4 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              // labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/HttpURLConnection", "getResponseCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.contains("org.springframework.web.client.RestTemplate.doExecute(Ljava/net/URI;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/RequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Ljava/lang/Object;") ||
              fqname.contains("org.springframework.web.client.RestTemplate.doExecute(Ljava/net/URI;Ljava/lang/String;Lorg/springframework/http/HttpMethod;Lorg/springframework/web/client/RequestCallback;Lorg/springframework/web/client/ResponseExtractor;)Ljava/lang/Object;")) {
            // Both doExecute overloads share this handler. With detection on, the code is read
            // back through statusCodeCapture, while the DefaultResponseErrorHandler.hasError
            // branch below is the one that stores a code with savingStatusCode.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "statusCodeCapture", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
            } else {
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            }
          } else if (fqname.contains("org.springframework.ws.client.core.WebServiceTemplate.doSendAndReceive(Ljava/lang/String;Ljavax/xml/transform/Transformer;Ljavax/xml/transform/Source;Lorg/springframework/ws/client/core/WebServiceMessageCallback;Lorg/springframework/ws/client/core/SourceExtractor;)Ljava/lang/Object;") ||
            fqname.contains("org.springframework.ws.client.core.WebServiceTemplate.doSendAndReceive(Lorg/springframework/ws/context/MessageContext;Lorg/springframework/ws/transport/WebServiceConnection;Lorg/springframework/ws/client/core/WebServiceMessageCallback;Lorg/springframework/ws/client/core/WebServiceMessageExtractor;)Ljava/lang/Object;")) {
            // No status code for these web-service template calls, only the exit and the
            // no-argument monitor call. The marshalSendAndReceive branch that follows does the
            // same.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.springframework.ws.client.core.WebServiceTemplate.marshalSendAndReceive(Ljava/lang/String;Ljava/lang/Object;Lorg/springframework/ws/client/core/WebServiceMessageCallback;)Ljava/lang/Object;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("jdk.internal.net.http.HttpClientFacade.send(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)")) {
            // The JDK HttpClient response type is an interface, hence INVOKEINTERFACE for
            // statusCode rather than INVOKEVIRTUAL.
            Label l3 = new Label();
            Label l4 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
            //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKEINTERFACE, "java/net/http/HttpResponse", "statusCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);  
          } else if (fqname.contains("org.springframework.web.client.DefaultResponseErrorHandler.hasError(Lorg/springframework/http/client/ClientHttpResponse;)Z")) {
            // hasError returns a boolean that is left untouched. The status comes from the
            // ClientHttpResponse parameter in slot 1, read through NDSys.getStatusCode with the
            // method name getRawStatusCode, and it is only saved, with no exit recorded. With
            // detection off this branch emits nothing.
            Label l3 = new Label();
			if (NDSys.isEnableStatusCodeErrorDetection()) {
			  mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitVarInsn(Opcodes.ALOAD, 1); 
              mv.visitLdcInsn("getRawStatusCode");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getStatusCode", "(Ljava/lang/Object;Ljava/lang/String;)I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "savingStatusCode", "(I)V");
              mv.visitLabel(l3); 
            }
          } else if (fqname.contains("com.sun.jersey.client.urlconnection.URLConnectionClientHandler._invoke(Lcom/sun/jersey/api/client/ClientRequest;)Lcom/sun/jersey/api/client/ClientResponse;")) {
            // The returned ClientResponse supplies the status through getStatus.
            Label l3 = new Label();
            Label l4 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
            //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKEVIRTUAL, "com/sun/jersey/api/client/ClientResponse", "getStatus", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.contains("com.endeca.navigation.HttpENEConnection.query(Lcom/endeca/navigation/ENEQuery;)Lcom/endeca/navigation/ENEQueryResults;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("com.hazelcast.client.spi.ClientProxy.invoke(")) { //hazelcast backend callout
            // Reuses handleHTTPBackendCallMonitor, as do the RMI, LDAP, messaging, HBase and Kafka
            // branches further down, so that one call records callouts of every protocol.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("com.sun.xml.messaging.saaj.client.p2p.HttpSOAPConnection.post(Ljavax/xml/soap/SOAPMessage;Ljava/net/URL;)Ljavax/xml/soap/SOAPMessage;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("com.sun.xml.internal.messaging.saaj.client.p2p.HttpSOAPConnection.post(Ljavax/xml/soap/SOAPMessage;Ljava/net/URL;)Ljavax/xml/soap/SOAPMessage;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.apache.cxf.jaxws.JaxWsClientProxy.invoke(")) {
            // Reads the status back through statusCodeCapture. The
            // URLConnectionWrappedOutputStream.getResponseCode branch below is one of the places
            // that emit savingStatusCode.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "statusCodeCapture", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
            } else {
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            }
          } else if (fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvoke(")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("weblogic.wsee.saaj.SOAPConnectionImpl.call(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;")) {
            //weblogic client soap call
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            // The exit pair is emitted without looking at the returned SOAPMessage.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.apache.cxf.jaxrs.client.ClientProxyImpl.invoke(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.springframework.http.client.reactive.ReactorClientHttpConnector.connect(Lorg/springframework/http/HttpMethod;Ljava/net/URI;Ljava/util/function/Function;)Lreactor/core/publisher/Mono;")) {
            // connect returns a Mono, so the exit is recorded when the publisher is returned, not
            // when the response arrives.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          }else if (fqname.contains("org.apache.cxf.transport.http.URLConnectionHTTPConduit$URLConnectionWrappedOutputStream.getResponseCode()I")) {
            // getResponseCode returns an int, so DUP copies it and savingStatusCode consumes the
            // copy, leaving the original for IRETURN. No exit is recorded. l3 is placed but
            // nothing jumps to it.
            Label l3 = new Label();
            if(NDSys.isEnableStatusCodeErrorDetection()){
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "savingStatusCode", "(I)V");
              mv.visitLabel(l3);
            }
          } else if (fqname.contains("java.rmi.Naming$ParsedNamingURL.<init>(Ljava/lang/String;ILjava/lang/String;")) {
            // Constructor exit: the first two argument slots are passed to
            // handleRMIRegBackendName, and no exit call follows. The lookup and UnicastRef.invoke
            // branches below record the exit.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRMIRegBackendName", "(Ljava/lang/String;I)V");
          } else if (fqname.contains("java.rmi.Naming.lookup(Ljava/lang/String;")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("sun.rmi.server.UnicastRef.invoke(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)")) {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.startsWith("com.tangosol.net.cache.CachingMap.get(")
              || fqname.startsWith("com.tangosol.net.cache.CachingMap.getAll(")
              || fqname.startsWith("com.tangosol.net.cache.CachingMap.put(")
              || fqname.startsWith("com.tangosol.net.cache.CachingMap.putAll(")
              || fqname.startsWith("com.tangosol.net.cache.CachingMap.remove(")) {
            // startsWith is used here, so fqname must begin with the class and method name. The
            // exit goes to NDThreadBackendCalloutManager.handleCoherenceCallExit instead of the
            // HTTP monitor.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCoherenceCallExit", "()V");
          } else if (fqname.startsWith("org.glassfish.jersey.client.JerseyInvocation.invoke()Ljavax/ws/rs/core/Response") ) {
            // The signature is matched with startsWith, so only fqname values that begin with this
            // exact text reach the exit pair.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("javax.naming.ldap.InitialLdapContext.<init>(Ljava/util/Hashtable;[Ljavax/naming/ldap/Control;)V")) {
            // The exit is recorded when the InitialLdapContext constructor returns. The separate
            // LDAPCallout flag below adds its own pair independently of this match.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          }
          //xmemcached callouts for set, get and other operations
          else if (fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.get0(Ljava/lang/String;JLnet/rubyeye/xmemcached/command/CommandType;Lnet/rubyeye/xmemcached/transcoders/Transcoder;)Ljava/lang/Object;")
              || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.fetch0(Ljava/lang/String;[BLnet/rubyeye/xmemcached/command/CommandType;JLnet/rubyeye/xmemcached/transcoders/Transcoder;)Ljava/lang/Object;")
              || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.add0(Ljava/lang/String;ILjava/lang/Object;Lnet/rubyeye/xmemcached/transcoders/Transcoder;J)Z")
              || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.getMulti0(Ljava/util/Collection;JLnet/rubyeye/xmemcached/command/CommandType;Lnet/rubyeye/xmemcached/transcoders/Transcoder;)Ljava/util/Map;")
              || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.delete0(Ljava/lang/String;IJZJ)Z")
              || fqname.contains("net.rubyeye.xmemcached.XMemcachedClient.replace(Ljava/lang/String;ILjava/lang/Object;Lnet/rubyeye/xmemcached/transcoders/Transcoder;J)Z")) {
            // Any of the six cache client methods ends with handleHTTPMemcachedBackendCallExit
            // rather than the generic monitor call.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPMemcachedBackendCallExit", "()V");
          } else if(fqname.contains("org.lightcouch.CouchDbClientBase.executeRequest(Lorg/apache/http/client/methods/HttpRequestBase;)Lorg/apache/http/HttpResponse;")) { //Cloudant callout
            // The exit is handed to NDThreadBackendCalloutManager.handleCloudantCallExit instead
            // of the HTTP monitor.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDThreadBackendCalloutManager", "handleCloudantCallExit", "()V");
          } else if (fqname.contains("org.springframework.data.hadoop.hbase.HbaseTemplate.execute(Ljava/lang/String;Lorg/springframework/data/hadoop/hbase/TableCallback;)")) { //handle hBase callout
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.apache.kafka.clients.producer.KafkaProducer.send(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;")) { //handle kafka callout
            // send returns a Future, so this exit is recorded when the record is handed to the
            // producer, not when the broker acknowledges it.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          }else if (fqname.contains("com.nds.nudetect.NuDetectClient.restCall(Ljava/lang/String;Ljava/lang/String;Lcom/nds/nudetect/ConstantsInternal$RESTRequestFunc;Lcom/nds/nudetect/TransactionParameters;)Lcom/nds/nudetect/RESTClientResponse;")){   
            Label l3 = new Label();
            Label l4 = new Label();
            // The returned RESTClientResponse supplies the status through getStatusCode.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if(NDSys.isEnableStatusCodeErrorDetection()){
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKEVIRTUAL, "com/nds/nudetect/RESTClientResponse", "getStatusCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.contains("org.apache.hadoop.hbase.client.HTable.get(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;") ||
            fqname.contains("org.apache.hadoop.hbase.client.HTable.get(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;") ||
            fqname.contains("org.apache.hadoop.hbase.client.HTable.batchCallback(Ljava/util/List;[Ljava/lang/Object;Lorg/apache/hadoop/hbase/client/coprocessor/Batch$Callback;)V") ||
            fqname.contains("org.apache.hadoop.hbase.client.HTable.delete(Lorg/apache/hadoop/hbase/client/Delete;)V") ||
            fqname.contains("org.apache.hadoop.hbase.client.HTable.doPut(Lorg/apache/hadoop/hbase/client/Put;)V") ||
            fqname.contains("org.apache.hadoop.hbase.client.HTable.checkAndPut([B[B[B[BLorg/apache/hadoop/hbase/client/Put;)Z") ||
            fqname.contains("org.apache.hadoop.hbase.client.HTable.checkAndDelete([B[B[B[BLorg/apache/hadoop/hbase/client/Delete;)Z")) {
            // Reads and writes on the table alike share the plain exit pair, with no status code.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.springframework.web.client.RestTemplate$HttpEntityRequestCallback.doWithRequest(Lorg/springframework/http/client/ClientHttpRequest;)V")){
            // Add the callout header to the outgoing HTTP request
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleForceFullyHTTPSpringRestTemplateBackendCall", "()Ljava/lang/String;");
            // The value comes from handleForceFullyHTTPSpringRestTemplateBackendCall. When it is
            // non-null it is written into the headers of the ClientHttpRequest parameter, slot 1,
            // with HttpHeaders.set, which replaces any value already there. Because this runs at
            // method exit, the header goes in after the callback has written its own headers.
            mv.visitVarInsn(Opcodes.ASTORE, trxID);
            Label l2 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, l2);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/springframework/http/client/ClientHttpRequest", "getHeaders", "()Lorg/springframework/http/HttpHeaders;");
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/springframework/http/HttpHeaders", "set", "(Ljava/lang/String;Ljava/lang/String;)V");
            mv.visitLabel(l2);
          } else if (fqname.contains("org.apache.cxf.jaxrs.client.WebClient.prepareHeaders(Ljava/lang/Class;Ljava/lang/Object;)Ljavax/ws/rs/core/MultivaluedMap;")) {
            // prepareHeaders returns the header map, so DUP gives putSingle its receiver while the
            // original stays for ARETURN. Only the header value is null-checked here.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);
            Label l2 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, l2);
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(INVOKEINTERFACE, "javax/ws/rs/core/MultivaluedMap", "putSingle", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l2);
          } else if (fqname.contains("org.apache.cxf.jaxrs.client.ClientProxyImpl.handleHeaders(Ljava/lang/reflect/Method;[Ljava/lang/Object;Ljavax/ws/rs/core/MultivaluedMap;Ljava/util/List;Ljavax/ws/rs/core/MultivaluedMap;)V")) {
            // handleHeaders is void. For an instance method with parameters (Method, Object[],
            // MultivaluedMap, List, MultivaluedMap), slot 0 is this, 1 the Method, 2 the array and
            // 3 the first map, which receives the header through putSingle.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);
            Label l2 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, l2);
            mv.visitVarInsn(Opcodes.ALOAD, 3);
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(INVOKEINTERFACE, "javax/ws/rs/core/MultivaluedMap", "putSingle", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l2);
          } else if (fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Message;IIJ)V")
          || fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Message;)V")
          || fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
          || fqname.equalsIgnoreCase("com.ibm.mq.jms.MQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V")
          || fqname.equalsIgnoreCase("org.apache.activemq.ActiveMQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V")
          || fqname.equalsIgnoreCase("org.apache.activemq.ActiveMQMessageProducer.send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V")
          || fqname.equalsIgnoreCase("com.rabbitmq.client.impl.AMQChannel.transmit(Lcom/rabbitmq/client/Method;)V")
          || fqname.equalsIgnoreCase("com.rabbitmq.client.impl.AMQChannel.transmit(Lcom/rabbitmq/client/impl/AMQCommand;)V")
          || fqname.equalsIgnoreCase("com.tibco.tibjms.TibjmsMessageProducer._publish(Ljavax/jms/Destination;Ljavax/jms/Message;ZIIJZLjavax/jms/CompletionListener;)Lcom/tibco/tibjms/TibjmsMessage;")
          || fqname.equalsIgnoreCase("atg.dms.local.TopicPublisherImpl.publish(Ljavax/jms/Topic;Ljavax/jms/Message;)V")){
            // These messaging send methods are matched with equalsIgnoreCase, so fqname must equal
            // the full signature apart from letter case. The same signature in different case
            // still matches, but one carrying any extra text does not.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.apache.http.impl.client.AbstractHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")) {
            // The HttpHost parameter in slot 1 supplies the host name and port. A null host jumps
            // to l1, so handleENHTTPBackendCallAtExit is skipped. The two long values in the
            // startTime and startTimeInNano slots are passed along with host and port.
            Label l1 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitJumpInsn(Opcodes.IFNULL, l1);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getHostName", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getPort", "()I");
            mv.visitVarInsn(Opcodes.LLOAD, startTime);
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCallAtExit", "(Ljava/lang/String;IJJ)V");
            mv.visitLabel(l1);

            // The exit pair runs whether or not the host was reported, and this client gets no
            // status code.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          }else if (fqname.contains("org.apache.http.impl.client.DefaultRequestDirector.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;")) {
            // Combines three sequences: the host report from slot 1, net-delay capture from the
            // returned response, and status detection from that same response. Each is ordered so
            // that only the return value is on the stack at l1, l5 and l4.
            Label l1 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitJumpInsn(Opcodes.IFNULL, l1);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getHostName", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getPort", "()I");
            mv.visitVarInsn(Opcodes.LLOAD, startTime);
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCallAtExit", "(Ljava/lang/String;IJJ)V");
            mv.visitLabel(l1);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");

            Label l3 = new Label();
            Label l4 = new Label();
            Label l5 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
            mv.visitJumpInsn(IFEQ, l5);
            // DUP plus IFNULL skips delay capture for a null response without consuming the return
            // value. Each header lookup then works on its own DUP, cast to HttpMessage, the
            // interface that declares getFirstHeader.
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, l5);

            mv.visitInsn(Opcodes.DUP);
            //Load Request Delay Header
            mv.visitTypeInsn(CHECKCAST, "org/apache/http/HttpMessage");
            mv.visitLdcInsn(cavRequestNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/http/Header;");
            mv.visitVarInsn(Opcodes.ASTORE, requestDelayHeader);

            //Load Response Delay Header
            mv.visitInsn(Opcodes.DUP);
            mv.visitTypeInsn(CHECKCAST, "org/apache/http/HttpMessage");
            mv.visitLdcInsn(cavResponseNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/http/Header;");
            mv.visitVarInsn(Opcodes.ALOAD, requestDelayHeader);
            // Stack trace for a response R: DUP, cast and getFirstHeader leave R,reqHdr; ASTORE
            // gives R; the second lookup gives R,respHdr; ALOAD gives R,respHdr,reqHdr;
            // handleRequestResponseDelay pops both headers, leaving R at l5.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRequestResponseDelay", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l5);

            if(NDSys.isEnableStatusCodeErrorDetection()){
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              // getStatusCodeForApache receives the response and the two method names
              // getStatusCode and getStatusLine, and the int it returns goes straight to the
              // monitor call.
              mv.visitLdcInsn("getStatusCode");
              mv.visitLdcInsn("getStatusLine");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getStatusCodeForApache", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.contains("org.apache.http.impl.client.InternalHttpClient.doExecute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;")) {
            // Same host, net-delay and status sequence as the DefaultRequestDirector branch,
            // applied to the CloseableHttpResponse returned by doExecute.
            Label l1 = new Label();
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitJumpInsn(Opcodes.IFNULL, l1);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getHostName", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/HttpHost", "getPort", "()I");
            mv.visitVarInsn(Opcodes.LLOAD, startTime);
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCallAtExit", "(Ljava/lang/String;IJJ)V");
            mv.visitLabel(l1);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");

            Label l3 = new Label();
            Label l4 = new Label();
            Label l5 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
            mv.visitJumpInsn(IFEQ, l5);
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, l5);

            mv.visitInsn(Opcodes.DUP);
            //Load Request Delay Header
            mv.visitTypeInsn(CHECKCAST, "org/apache/http/HttpMessage");
            mv.visitLdcInsn(cavRequestNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/http/Header;");
            // The request header stays in requestDelayHeader while the response header is fetched,
            // for the same argument order as above: response header first, request header second.
            mv.visitVarInsn(Opcodes.ASTORE, requestDelayHeader);

            //Load Response Delay Header
            mv.visitInsn(Opcodes.DUP);
            mv.visitTypeInsn(CHECKCAST, "org/apache/http/HttpMessage");
            mv.visitLdcInsn(cavResponseNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/http/Header;");
            mv.visitVarInsn(Opcodes.ALOAD, requestDelayHeader);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRequestResponseDelay", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l5);

            if(NDSys.isEnableStatusCodeErrorDetection()){
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitLdcInsn("getStatusCode");
              mv.visitLdcInsn("getStatusLine");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getStatusCodeForApache", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } 
           // Callout support for HTTP Client 5.x (httpclient5)
          else if (fqname.contains("org.apache.hc.client5.http.impl.classic.InternalHttpClient.doExecute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/http/HttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/core5/http/ClassicHttpResponse;")) {
            
            // HttpClient 5 form of the host, net-delay and status sequence. Types come from
            // org.apache.hc.core5, and the status is read directly with HttpResponse.getCode
            // instead of by method name.
            Label l1 = new Label();
            
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitJumpInsn(Opcodes.IFNULL, l1);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/hc/core5/http/HttpHost", "getHostName", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/hc/core5/http/HttpHost", "getPort", "()I");
            mv.visitVarInsn(Opcodes.LLOAD, startTime);
            mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
            // The HttpHost in slot 1 is the first parameter of every signature matched here, so
            // the same load works for all five.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleENHTTPBackendCallAtExit", "(Ljava/lang/String;IJJ)V");
            mv.visitLabel(l1);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");

            Label l3 = new Label();
            Label l4 = new Label();
            Label l5 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
            mv.visitJumpInsn(IFEQ, l5);
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, l5);

            mv.visitInsn(Opcodes.DUP);
            //Load Request Delay Header
            mv.visitTypeInsn(CHECKCAST, "org/apache/hc/core5/http/HttpMessage");
            mv.visitLdcInsn(cavRequestNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/hc/core5/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/hc/core5/http/Header;");
            mv.visitVarInsn(Opcodes.ASTORE, requestDelayHeader);

            //Load Response Delay Header
            mv.visitInsn(Opcodes.DUP);
            mv.visitTypeInsn(CHECKCAST, "org/apache/hc/core5/http/HttpMessage");
            mv.visitLdcInsn(cavResponseNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/hc/core5/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/hc/core5/http/Header;");
            mv.visitVarInsn(Opcodes.ALOAD, requestDelayHeader);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRequestResponseDelay", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l5);

            if(NDSys.isEnableStatusCodeErrorDetection()){
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              // The status is read through the HttpResponse interface method getCode on the
              // returned response and handed to monitor(I).
              mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/hc/core5/http/HttpResponse", "getCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/HttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;)Ljava/lang/Object;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;)Ljava/lang/Object;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;") ||
            fqname.contains("org.apache.http.impl.client.CloseableHttpClient.execute(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;")) {
            // These HttpClient 4.x overloads, including those returning a handler's Object, record
            // only the exit pair, with no host report, delay capture or status.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/http/HttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/core5/http/HttpResponse;")
              || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;")) {                     

            // Request-only overloads of HttpClient 5. With no HttpHost parameter there is no host
            // report, but net delay and status are still read from the returned response, as
            // above.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");

            //Adding Exit Net delay Capture For Apache Client Exit
            
            Label l3 = new Label();
            Label l4 = new Label();
            Label l5 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableCaptureNetDelay", "()Z");
            mv.visitJumpInsn(IFEQ, l5);
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, l5);

            mv.visitInsn(Opcodes.DUP);
            // The returned response is cast to the core5 HttpMessage before each getFirstHeader
            // call, just as the 4.x branches cast to their own HttpMessage.
            mv.visitTypeInsn(CHECKCAST, "org/apache/hc/core5/http/HttpMessage");
            mv.visitLdcInsn(cavRequestNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/hc/core5/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/hc/core5/http/Header;");
            mv.visitVarInsn(Opcodes.ASTORE, requestDelayHeader);

            //Load Response Delay Header
            mv.visitInsn(Opcodes.DUP);
            mv.visitTypeInsn(CHECKCAST, "org/apache/hc/core5/http/HttpMessage");
            mv.visitLdcInsn(cavResponseNetDelayHeader);
            mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/hc/core5/http/HttpMessage", "getFirstHeader", "(Ljava/lang/String;)Lorg/apache/hc/core5/http/Header;");
            mv.visitVarInsn(Opcodes.ALOAD, requestDelayHeader);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleRequestResponseDelay", "(Ljava/lang/Object;Ljava/lang/Object;)V");
            mv.visitLabel(l5);

            if(NDSys.isEnableStatusCodeErrorDetection()){
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/hc/core5/http/HttpResponse", "getCode", "()I");        
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);

        } else if (fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;")
            || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;")
            || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;") 
            || fqname.contains("org.apache.hc.client5.http.impl.classic.CloseableHttpClient.execute(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/http/io/HttpClientResponseHandler;)Ljava/lang/Object;")) {

            // Handler-based overloads return whatever the handler produced, not a response, so no
            // status or headers are read and only the exit pair is emitted.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
                
            } 
            // End of httpclient5 handling
            else if (fqname.contains("feign.Client$Default.execute(Lfeign/Request;Lfeign/Request$Options;)Lfeign/Response;") ){
              // The Feign default client records the exit pair without inspecting the returned
              // Response.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");     
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");     
            }else if (fqname.contains("java.net.URL.openConnection()Ljava/net/URLConnection;")) {
            // The header value is fetched first; then the returned URLConnection and the value are
            // each checked for null, and both checks jump to l2 with only the return value on the
            // stack. setRequestProperty then adds the header to the new connection before the
            // caller gets it.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCalloutHeaderValue", "()Ljava/lang/String;");
            mv.visitVarInsn(Opcodes.ASTORE, trxID);
            Label l2 = new Label();
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, l2);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitJumpInsn(Opcodes.IFNULL, l2);
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(headerName);
            mv.visitVarInsn(Opcodes.ALOAD, trxID);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
            mv.visitLabel(l2);
          } else if (fqname.contains("com.google.api.client.http.HttpRequest.execute()Lcom/google/api/client/http/HttpResponse;")) {
            // The returned HttpResponse supplies the status through getStatusCode, with the usual
            // null check.
            Label l3 = new Label();
            Label l4 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              //labels for Error Detection of http backend call
              mv.visitInsn(Opcodes.DUP);
              mv.visitJumpInsn(Opcodes.IFNULL, l3);
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/api/client/http/HttpResponse", "getStatusCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l4);
            }
            mv.visitLabel(l3);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l4);
          } else if (fqname.startsWith("java.net.Socket.connect(Ljava/net/SocketAddress;)V")
              || fqname.startsWith("java.net.Socket.connect(Ljava/net/SocketAddress;I)V")) {
            // startsWith on the two Socket.connect overloads, which both return void. The exit
            // pair records a raw socket connection.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          } else if (fqname.contains("org.restlet.engine.connector.HttpUrlConnectionCall.sendRequest(Lorg/restlet/Request;")) {
            // The status comes from this, slot 0, through getConnection().getResponseCode(). l4 is
            // placed beside l6, but nothing jumps to it. With detection off only the no-argument
            // monitor call is emitted.
            Label l4 = new Label();
            Label l5 = new Label();
            Label l6 = new Label();
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            if (NDSys.isEnableStatusCodeErrorDetection()) {
              //labels for Error Detection of http backend(restlet) call
              mv.visitVarInsn(Opcodes.ALOAD, 0);
              mv.visitJumpInsn(Opcodes.IFNULL, l6);
              mv.visitVarInsn(Opcodes.ALOAD, 0);
              mv.visitMethodInsn(INVOKEVIRTUAL, "org/restlet/engine/connector/HttpUrlConnectionCall", "getConnection", "()Ljava/net/HttpURLConnection;");
              mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/HttpURLConnection", "getResponseCode", "()I");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "(I)V");
              mv.visitJumpInsn(GOTO, l5);
            }
            mv.visitLabel(l4);
            mv.visitLabel(l6);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
            mv.visitLabel(l5);
          }

          // Runs after whichever branch matched, or when none did, for every return rewritten
          // under httpCallOut. It stores long zero into the slots named by startTime and
          // startTimeInNano.
          mv.visitInsn(Opcodes.LCONST_0);
          mv.visitVarInsn(Opcodes.LSTORE, startTime);
          mv.visitInsn(Opcodes.LCONST_0);
          mv.visitVarInsn(Opcodes.LSTORE, startTimeInNano);
        } else if (ndAgentFlags.advCustomCallOut) {
        // Advanced custom callouts apply only when httpCallOut is off. returnValueIndex is set to
        // null up front so the later load reads a written slot on every path, including void
        // returns and the jump to l4.
        Label l4 = new Label();
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitVarInsn(Opcodes.ASTORE, returnValueIndex);
        // Value capture is tried only for non-void returns. checkCaptureReturnType is called at
        // run time with fqname, and IFEQ skips capture when it returns false.
        if(opcode != RETURN){
        mv.visitLdcInsn(fqname);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkCaptureReturnType", "(Ljava/lang/String;)Z");
        mv.visitJumpInsn(IFEQ, l4);

        // returnOpertionType is consulted during rewriting. Only the Opcodes.ALOAD result emits
        // capture code, which DUPs the returned reference, turns it into a string with
        // captureValueForMethod and stores it. Any other result emits nothing, so primitive
        // returns leave the null stored above.
        int operation = NDSysEx.returnOpertionType(fqname);
        switch(operation){
          case Opcodes.ALOAD : mv.visitInsn(Opcodes.DUP);
          mv.visitLdcInsn(fqname);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "captureValueForMethod", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;");
          mv.visitVarInsn(Opcodes.ASTORE, returnValueIndex);
          // The empty default also ends the ALOAD case, which has no break; nothing follows it in
          // the switch, so no code is emitted past the store.
          default:
        }
        mv.visitLabel(l4);
       }
       // Reports the callout with fqname, the two long slot values, argumentValue and the captured
       // return string. It then records the exit pair and zeroes the long slots, as the HTTP path
       // does.
       mv.visitLdcInsn(fqname);
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
        mv.visitVarInsn(Opcodes.ALOAD, argumentValue);
        mv.visitVarInsn(Opcodes.ALOAD, returnValueIndex);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "updateAdvCustomCalloutBackendName", "(Ljava/lang/String;JJLjava/lang/String;Ljava/lang/String;)V");
        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
        
        mv.visitInsn(Opcodes.LCONST_0);
        mv.visitVarInsn(Opcodes.LSTORE, startTime);
        mv.visitInsn(Opcodes.LCONST_0);
        mv.visitVarInsn(Opcodes.LSTORE, startTimeInNano);
        }

        // Tested apart from the chain above, so a method rewritten with customCallOut and also
        // httpCallOut or advCustomCallOut gets a second exit and monitor pair on the same return.
        if (ndAgentFlags.customCallOut) {
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
          mv.visitInsn(Opcodes.LCONST_0);
          mv.visitVarInsn(Opcodes.LSTORE, startTime);
          mv.visitInsn(Opcodes.LCONST_0);
          mv.visitVarInsn(Opcodes.LSTORE, startTimeInNano);
        }

        // The FTP exit is recorded only for FTP.sendCommand(String,String), which returns an int
        // reply. DUP lets dumpCallOutRecordForFTPExit take a copy while the original is returned.
        if (ndAgentFlags.FtpCallout && fqname.contains("org.apache.commons.net.ftp.FTP.sendCommand(Ljava/lang/String;Ljava/lang/String;)I")) {
          mv.visitInsn(Opcodes.DUP);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpCallOutRecordForFTPExit", "(I)V");
        }
        // LDAPCallout applies to every return of the method, with no signature test, and may add a
        // pair on top of any emitted above.
        if (ndAgentFlags.LDAPCallout) {
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
        }

      }
      // Always runs, for return and non-return opcodes alike, after any injected code, so the
      // original instruction is passed on unchanged and in its original place.
      super.visitInsn(opcode);
    }

    private void addTryFinallyCodeCallout(MethodVisitor mv)
    {
      mv.visitLabel(kTryBlockEnd);
      // Normal flow leaving the try range jumps over the handler straight to the default return.
      mv.visitJumpInsn(GOTO, kCatchBlockEnd); 
      mv.visitLabel(khandler);

      Label tryModeOff = new Label();

      // Pops the exception the JVM pushes on handler entry, leaving an empty stack for the static
      // calls.
      mv.visitVarInsn(ASTORE, throwableObj);

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
      // IFEQ branches when isEnableTrycatchMode returns false, skipping both hooks, to the rethrow
      // of the caught Throwable.
      mv.visitJumpInsn(IFEQ, tryModeOff);

      Label exitLabel = new Label();
      mv.visitLabel(exitLabel);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCallExceptionCase", "()V");

      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleIntegrationPointMonitorExceptionCase", "(Ljava/lang/Throwable;)V");
      // The hook rethrows the Throwable itself, except on AWS Lambda, where it returns and the
      // method ends with the default return.
      mv.visitJumpInsn(GOTO, kCatchBlockEnd);

      mv.visitLabel(tryModeOff);
      mv.visitVarInsn(ALOAD, throwableObj);
      mv.visitInsn(ATHROW);
      mv.visitLabel(kCatchBlockEnd);

      addReturnStatementInFinally(mv);
    }

    private void addReturnStatementInFinally(MethodVisitor mv)
    {
      // based on return type of each method. load const to zero and return
      switch(methRetType)
      {
        case RTYPE_OBJECT: // Object
          mv.visitInsn(ACONST_NULL);
          mv.visitInsn(ARETURN);
          break;

        case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: // int
          mv.visitInsn(ICONST_0);
          mv.visitInsn(IRETURN);
          break;

        case RTYPE_LONG: // long
          mv.visitInsn(LCONST_0);
          mv.visitInsn(LRETURN);
          break;

        case RTYPE_FLOAT: // float
          mv.visitInsn(FCONST_0);
          mv.visitInsn(FRETURN);
          break;

        case RTYPE_DOUBLE: // double
          mv.visitInsn(DCONST_0);
          mv.visitInsn(DRETURN);
          break;

        default: // void
          mv.visitInsn(RETURN);
          break;
      }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      // Constructors are not instrumented
      if ((ndAgentFlags.httpCallOut || ndAgentFlags.customCallOut || ndAgentFlags.FtpCallout || ndAgentFlags.advCustomCallOut ||
                ndAgentFlags.LDAPCallout) && !methodName.startsWith("<init>"))
      {
        super.visitTryCatchBlock(kTryBlockStart, kTryBlockEnd, khandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      // Called last because visitMaxs ends the method's code in ASM, so the appended handler must
      // come before it.
      super.visitMaxs(maxStack, maxLocals);
    }
}; 
}
