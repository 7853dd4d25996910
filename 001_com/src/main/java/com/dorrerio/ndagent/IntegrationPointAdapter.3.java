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
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/*
 * Class adapter for integration points. On method exit it emits the calls that record
 * backend call outcomes for HTTP, messaging, directory and cache client libraries.
 */
public class IntegrationPointAdapter extends ClassVisitor implements Opcodes {
 /**
  * The header names are copied from NDHelper when this adapter is constructed and then emitted as
  * LDC constants into each rewritten method, so a later change to the NDHelper fields does not
  * reach methods this instance has already rewritten.
  */
 private String headerName = NDHelper.headerName;
  private String cavRequestNetDelayHeader = NDHelper.cavRequestNetDelayHeader;
  private String cavResponseNetDelayHeader = NDHelper.cavResponseNetDelayHeader;

  /**
   * Signature string that every branch of visitInsn tests. Most tests use contains, a few use
   * startsWith or equalsIgnoreCase, so the exact format of this string decides which branch fires,
   * or whether any does.
   */
  private String fqname = "";
  /**
   * Used as local-variable slot indices, not as times: the emitted code loads long values from
   * these slots with LLOAD and zeroes them with LSTORE after a callout exit. A long fills two
   * slots, so if startTime were 5 the value would occupy slots 5 and 6.
   */
  private int startTime;
  private int startTimeInNano;
  /**
   * Feature switches read while instructions are visited. httpCallOut and advCustomCallOut are
   * exclusive of each other, while customCallOut, FtpCallout and LDAPCallout are tested on their
   * own, so one return can receive several exit sequences.
   */
  private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

  /**
   * Method visitor that rewrites each return instruction. It gets newLocal from
   * TryCatchLocalAdapter and writes every injected instruction to the wrapped visitor mv, so the
   * injected code goes out ahead of the instruction that super.visitInsn emits.
   */
  private class MethodProcessor extends TryCatchLocalAdapter {
    /**
     * Slot for the header value returned by getTierCalloutHeaderValue or
     * handleForceFullyHTTPSpringRestTemplateBackendCall. The value is stored before the null test
     * so the call runs once and its result is loaded again when the header is set.
     */
    private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
    /**
     * Holds the request-delay header between its lookup and the handleRequestResponseDelay call,
     * because the response-delay header has to be fetched in between from a fresh copy of the same
     * object.
     */
    private int requestDelayHeader = newLocal(Type.getType("Ljava/lang/Object;"));
    /**
     * Loaded as the argument-value parameter of updateAdvCustomCalloutBackendName on the advanced
     * custom callout path.
     */
    private int argumentValue = newLocal(Type.getType("Ljava/lang/String;"));
    /**
     * Set to null first and then, only when run-time capture is enabled and the return is a
     * reference, to the captured string. This way updateAdvCustomCalloutBackendName always loads a
     * slot that has been written.
     */
    private int returnValueIndex = newLocal(Type.getType("Ljava/lang/String;"));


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
  }
}
