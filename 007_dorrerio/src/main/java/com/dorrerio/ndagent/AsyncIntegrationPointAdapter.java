/*
 * Rewrites the bytecode of selected asynchronous HTTP client methods, from Apache HttpAsyncClient,
 * CXF, Play WS, AsyncHttpClient and OkHttp, so that they call monitoring hooks on entry, before
 * each return and when they throw. visit records the class name and visitMethod builds a fully
 * qualified method key; only methods whose key NDClassTypeConfig accepts get a MethodProcessor.
 * visitCode records start times and runs the entry hooks for that key. visitInsn inserts the start
 * or completion hooks before return opcodes. visitMaxs appends a Throwable handler over the whole
 * body of each non-constructor. The processor reads the adapter's fqname, methodName and
 * start-time slot fields, so each method must be visited in full before the next visitMethod call
 * replaces them.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class AsyncIntegrationPointAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted class name, such as org.apache.http.concurrent.BasicFuture; it forms the first part of
   * fqname.
   */
  private String class_name;
  /**
   * Internal name with slashes, as ASM gives it; the OkHttp branch uses it as the owner when it
   * calls request() on the instrumented class itself.
   */
  private String classNameWithSlash;
  /**
   * Read once, when the adapter is built; later changes to NDHelper.headerName do not reach an
   * adapter that already exists.
   */
  private String headerName = NDHelper.headerName;
  private String requestLength = "Content-Length";
  private String fqname = ""; //fully qualified name of the method being visited
  private String methodName = "";
  /**
   * Holds the local-variable slot of the millisecond start time, not the time itself; visitCode
   * sets it for each instrumented method.
   */
  private int startTime;
  /**
   * Local-variable slot of the System.nanoTime value; like startTime, it is replaced for each
   * method that is processed.
   */
  private int startTimeInNano;

  int cookieObj;
  int cookieStr;
  
  /**
   * Method name and parameter-type text passed to NDSys.setOtlHeaders; they are set only when the
   * HttpAsyncClient execute branch is generated.
   */
  private String otlMethod = "";
  private String otlMethodSignature = "";

  /*
   * Following are values for return type of method. These are used to handle return type of finally. 
   */
  private final static int RTYPE_OBJECT = 0;
  private final static int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private final static int RTYPE_LONG = 2;
  private final static int RTYPE_FLOAT = 3;
  private final static int RTYPE_DOUBLE = 4;

  /**
   * Wraps the next visitor in the chain; every event not overridden here passes to it unchanged.
   */
  public AsyncIntegrationPointAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  /**
   * Forwards the class header first, then keeps both name forms for the method keys and owner
   * names built later.
   */
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    classNameWithSlash = name;
    class_name = name.replace('/', '.');
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // The key joins the dotted class, the method name and the raw descriptor, e.g.
    // org.apache.http.concurrent.BasicFuture + failed + (Ljava/lang/Exception;)Z gives
    // org.apache.http.concurrent.BasicFuture.failed(Ljava/lang/Exception;)Z; every branch below
    // matches against this exact text.
    fqname = class_name + "." + name + "" + desc;
    methodName = name;
    
    // Methods that are not configured keep the downstream visitor as it is, so their code passes
    // through untouched.
    if(NDClassTypeConfig.isAsyncCalloutMethodEntry(fqname))
    {
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
    }
    return methodVisitor;
  }

  public void visitEnd()
  {
    cv.visitEnd();
  }

  /**
   * Injects the hooks into one method. LocalVariablesSorter remaps the original locals, so the new
   * locals it allocates cannot collide with the method's own variables or arguments.
   */
  private class MethodProcessor extends LocalVariablesSorter
  {
    /**
     * kTryBlockStart and kTryBlockEnd bound the injected try range; kCatchBlockEnd marks the
     * default return that follows the handler.
     */
    private final Label kTryBlockStart = new Label();
    private final Label kTryBlockEnd = new Label();
    private final Label lCatchBlockStart = new Label();
    private final Label khandler = new Label(); //KHandler Means Exception Handler
    private final Label kCatchBlockEnd = new Label();
    private final Label kFinallyBlockEnd = new Label();
    
    /**
     * Allocated when the processor is built, after the argument slots are known; the handler
     * stores the caught Throwable here.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));   
    /**
     * Holds the header value returned by handleHttpAsyncRequestProducerObject; only the
     * HttpAsyncClient execute branch writes or reads it.
     */
    private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
  
    /**
     * Chooses which zero constant and return opcode addReturnStatementInFinally emits after the
     * handler.
     */
    private int methRetType = RTYPE_OBJECT;
    
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      super(Opcodes.ASM7, access, desc, mv);
      // find return type of method
      setReturnTypeMethod(desc);
    }
    
    /**
     * The return type is the first character after ')' in the descriptor. For
     * (Ljava/lang/Exception;)Z, ')' sits at index 22, so index 23 holds 'Z' and the method is
     * treated as returning an int-sized value.
     */
    private void setReturnTypeMethod(String desc)
    {
      methRetType = RTYPE_OBJECT;
      try
      {
        // If the descriptor has no ')', indexOf gives -1, so the index becomes 0 and reads '(',
        // which falls to the default case.
        int rTypeStartIdx = desc.indexOf(')') + 1;
        // A descriptor that ends at ')' makes charAt throw; the catch below then leaves
        // methRetType at RTYPE_OBJECT.
        char firstChar = desc.charAt(rTypeStartIdx);
        switch(firstChar)
        {
          case 'B' : methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                     break;
          case 'C' : methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                     break;
          case 'D' : methRetType = RTYPE_DOUBLE;
                     break;
          case 'F' : methRetType = RTYPE_FLOAT;
                     break;
          case 'I' : methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                     break;
          case 'J' : methRetType = RTYPE_LONG;
                     break;
          case 'L' : methRetType = RTYPE_OBJECT;
                     break;
          case 'S' : methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                     break;
          case 'Z' : methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                     break;
          case '[' : methRetType = RTYPE_OBJECT;
                     break;
          // 'V', for void, lands here; the value 5 matches no RTYPE constant, so the default case
          // in addReturnStatementInFinally emits a plain RETURN.
          default: methRetType = 5;
                     break;
        }
      }
      catch (Exception exception)
      {
        // Parse failures only print a stack trace above log level 5; instrumentation goes on with
        // the type set so far.
        if (NDHelper.logLevel > 5)
          exception.printStackTrace();
      }
    }
    
    /**
     * Runs once, before the first original instruction. The try label goes first so that the
     * handler added in visitMaxs also covers the timing code and every injected entry hook.
     */
    public void visitCode(){
      super.visitCode();

      // Add try label
      mv.visitLabel(kTryBlockStart);

      Label afterTryStartLabel = new Label();
      mv.visitLabel(afterTryStartLabel);
      
      // A fresh long slot for each method. LSTORE takes the value that currentTimeMillis has just
      // pushed.
      startTime = newLocal(Type.LONG_TYPE);
      Label timingStartLabel=new Label();
      mv.visitLabel(timingStartLabel);
          
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
      mv.visitVarInsn(Opcodes.LSTORE, startTime);
          
      startTimeInNano = newLocal(Type.LONG_TYPE);
          
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(Opcodes.LSTORE, startTimeInNano);
      
      // Apache HttpAsyncClient execute: slot 1 is the HttpAsyncRequestProducer. The hook takes
      // both start times and the producer and returns the header value, or null.
      if(fqname.contains("org.apache.http.impl.nio.client.InternalHttpAsyncClient.execute(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;"))
      {
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
        mv.visitVarInsn(Opcodes.ALOAD, 1);

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHttpAsyncRequestProducerObject", "(JJLjava/lang/Object;)Ljava/lang/String;");
        mv.visitVarInsn(ASTORE, trxID);

        Label skipHeaderLabel = new Label();
        mv.visitVarInsn(ALOAD, trxID);
        // A null header value skips both the transaction header and the telemetry headers, but
        // entryOnBackendCall after the label still runs.
        mv.visitJumpInsn(IFNULL, skipHeaderLabel);
        
        // Set the transaction header on the generated request
        mv.visitVarInsn(ALOAD, 1);

        // The request is fetched from the producer again for each header call. It is cast to
        // HttpMessage because setHeader is declared on that interface.
        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/nio/protocol/HttpAsyncRequestProducer", "generateRequest", "()Lorg/apache/http/HttpRequest;");
        mv.visitTypeInsn(CHECKCAST, "org/apache/http/HttpMessage");
        mv.visitLdcInsn(headerName);
        mv.visitVarInsn(ALOAD, trxID);

        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/HttpMessage", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
        
        otlMethod = "setHeader";
        otlMethodSignature = "String.class,String.class";
        
        // Open telemetry headers
        mv.visitVarInsn(ALOAD, 1);

        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/http/nio/protocol/HttpAsyncRequestProducer", "generateRequest", "()Lorg/apache/http/HttpRequest;");
        mv.visitTypeInsn(CHECKCAST, "org/apache/http/HttpMessage");

        mv.visitLdcInsn(otlMethod);
        mv.visitLdcInsn(otlMethodSignature);
        // Stack at the call holds the request, the method name "setHeader" and its parameter-type
        // text, matching the (Object, String, String) descriptor.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "setOtlHeaders","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
        
        mv.visitLabel(skipHeaderLabel);
        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
      else if(fqname.contains("org.apache.http.concurrent.BasicFuture.failed(Ljava/lang/Exception;)Z"))
      {
        // BasicFuture.failed gets only a failure entry hook; its exit hooks run before the return
        // or in the handler.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "entryOnFailedCall", "()V");
      }
      else if(fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvokeAsync(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;"))
      {
    	  // Stack for handleHTTPBackendCallWithoutHeadersAsync is URI, J, J.
    	  mv.visitVarInsn(Opcodes.ALOAD, 0);
        // Stack order matches the (URI, J, J) descriptor: the current URI of this WebClient, then
        // the millisecond and nanosecond start times.
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/cxf/jaxrs/client/WebClient", "getCurrentURI", "()Ljava/net/URI;");
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallWithoutHeadersAsync", "(Ljava/net/URI;JJ)V");
        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
      else if(fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.get") || fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.post") || fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.execute"))
      {
        // getUrl() and this are passed together. The same code is generated for every method whose
        // key begins with get, post or execute on AhcWSRequest.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "play/libs/ws/ahc/AhcWSRequest", "getUrl", "()Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, 0);
        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHttpPlayAsyncCallout", "(Ljava/lang/String;Ljava/lang/Object;)V");

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
      else if(fqname.startsWith("play.libs.ws.ahc.StandaloneAhcWSRequest.execute()Ljava/util/concurrent/CompletionStage;"))
      {
        // The standalone request class gets the same entry code, but only its no-argument execute
        // that returns a CompletionStage is matched.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "play/libs/ws/ahc/StandaloneAhcWSRequest", "getUrl", "()Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, 0);
        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHttpPlayAsyncCallout", "(Ljava/lang/String;Ljava/lang/Object;)V");

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
      else if(fqname.contains("org.asynchttpclient.DefaultAsyncHttpClient.execute"))
      {
        // The match uses contains with no descriptor, so every execute overload of
        // DefaultAsyncHttpClient gets this code and must take an object in slot 1.
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);
        mv.visitVarInsn(Opcodes.ALOAD, 1); //Request object

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHttpAsyncCallout", "(JJLjava/lang/Object;)V");

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
      
      //If OkHttp async call
      else if (fqname.contains("okhttp3.RealCall.enqueue(Lokhttp3/Callback;)V") || fqname.contains("okhttp3.internal.connection.RealCall.enqueue(Lokhttp3/Callback;)V"))
      {
        // Pass start times, host, port, url and method of this.request() to the backend call handler
        mv.visitVarInsn(Opcodes.LLOAD, startTime);
        // Each of the four request() chains below builds one argument; the stack ends as J, J,
        // host, port, url text, method, the order the hook descriptor needs.
        mv.visitVarInsn(Opcodes.LLOAD, startTimeInNano);

        mv.visitVarInsn(Opcodes.ALOAD, 0); // This Object
        // The owner is the instrumented class itself, so one branch serves both RealCall packages.
        mv.visitMethodInsn(INVOKEVIRTUAL, classNameWithSlash, "request", "()Lokhttp3/Request;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "host", "()Ljava/lang/String;");

        mv.visitVarInsn(Opcodes.ALOAD, 0); // This Object
        mv.visitMethodInsn(INVOKEVIRTUAL, classNameWithSlash, "request", "()Lokhttp3/Request;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "port", "()I");

        mv.visitVarInsn(Opcodes.ALOAD, 0); // This Object
        mv.visitMethodInsn(INVOKEVIRTUAL, classNameWithSlash, "request", "()Lokhttp3/Request;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "url", "()Lokhttp3/HttpUrl;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/HttpUrl", "toString", "()Ljava/lang/String;");

        mv.visitVarInsn(Opcodes.ALOAD, 0); // This Object
        mv.visitMethodInsn(INVOKEVIRTUAL, classNameWithSlash, "request", "()Lokhttp3/Request;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/Request", "method", "()Ljava/lang/String;");

        // The returned String is not used here; the POP below keeps the stack balanced before
        // entryOnBackendCall.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleHTTPAsyncBackendCall", "(JJLjava/lang/String;ILjava/lang/String;Ljava/lang/String;)Ljava/lang/String;");

        mv.visitInsn(POP); // POP the returned cookie

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
      }
    }

    /**
     * Only normal returns, IRETURN through RETURN, are matched here; exits by ATHROW reach the
     * handler that visitMaxs adds.
     */
    public void visitInsn(int opcode){
      // Add record call out just before return statements
      if (opcode >= IRETURN && opcode <= RETURN)
      {   
          if (fqname.contains("org.apache.http.impl.nio.client.InternalHttpAsyncClient.execute(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;"))
          {
              // The return value, a Future, is on the stack; DUP gives the start hook its own
              // copy, so ARETURN still returns the original.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
              
              mv.visitInsn(Opcodes.DUP); //Duplicate the return object and pass this in start method
              mv.visitLdcInsn(fqname);
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncTierCalloutStart", "(Ljava/lang/Object;Ljava/lang/String;)V");
          }
          else if (fqname.contains("okhttp3.RealCall.enqueue(Lokhttp3/Callback;)V") || fqname.contains("okhttp3.internal.connection.RealCall.enqueue(Lokhttp3/Callback;)V"))
          {   
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
              
              // enqueue returns void, so the stack is empty here and the Callback argument is
              // passed instead of a return value.
              mv.visitVarInsn(Opcodes.ALOAD, 1); //callback object
              mv.visitLdcInsn(fqname);
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncTierCallStart", "(Ljava/lang/Object;Ljava/lang/String;)V");
          }
          else if (fqname.contains("org.apache.http.concurrent.BasicFuture.completed(Ljava/lang/Object;)Z"))
          {
              // The boolean return value lies under these pushes. The hash code is swapped under it
              // and the return value is copied above the hash code, so the top four values feed the
              // (I, Z, Object, String) hook with the real result in the Z slot. The original return
              // value stays on the stack.
              mv.visitVarInsn(Opcodes.ALOAD, 0); //retrieve this object
              mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");
              mv.visitInsn(SWAP);
              mv.visitInsn(DUP_X1);
          	  mv.visitVarInsn(Opcodes.ALOAD, 1); //Retrieve result object which is 1st parameter
          	  mv.visitLdcInsn(fqname);
          	  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndCompleteCase", "(IZLjava/lang/Object;Ljava/lang/String;)V");
              
          }
          else if (fqname.contains("org.apache.http.concurrent.BasicFuture.failed(Ljava/lang/Exception;)Z"))
          {
              // First reports the failure exit using this future's hashCode, then builds the same
              // stack pattern as the completed case, with the Exception argument cast to Throwable
              // to fit the hook's descriptor.
              mv.visitVarInsn(Opcodes.ALOAD, 0); //retrieve this object
          	  mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");
          	  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "exitOnFailedCall", "(I)V");              

              mv.visitVarInsn(Opcodes.ALOAD, 0); //retrieve this object
          	  mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");
          	  mv.visitInsn(SWAP);
          	  mv.visitInsn(DUP_X1);
          	  mv.visitVarInsn(Opcodes.ALOAD, 1);
              mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable"); //Retrieve throwable which is 1st parameter and cast it to java/lang/Throwable
          	  mv.visitLdcInsn(fqname);
          	  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndFailedCase", "(IZLjava/lang/Throwable;Ljava/lang/String;)V");
          }
          else if(fqname.contains("org.apache.cxf.endpoint.ClientImpl.doInvoke(Lorg/apache/cxf/endpoint/ClientCallback;Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;"))
          {
            new Label();

            //Retrieve ClientCallback Object which is 1st parameter
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            // Start and completion both pass a callback object to getHashCode: here the
            // ClientCallback argument, later this inside JaxwsClientCallback. Both hooks then get
            // the value returned for the same object.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitLdcInsn(fqname);
            
            //process the start of async call.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processRedisStart", "(ILjava/lang/String;)V"); 

            //Lets retransform the ClientCallback class.
            mv.visitVarInsn(Opcodes.ALOAD, 1); //Retrieve ClientCallback Object
            // After the start hook, the callback object is handed to
            // retransformJaxwsClientCallback.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "retransformJaxwsClientCallback", "(Ljava/lang/Object;)V");
          }
          else if(fqname.contains("org.apache.cxf.jaxws.JaxwsClientCallback.handleResponse(Ljava/util/Map;[Ljava/lang/Object;)V"))
          {
            // The callback methods are void, so nothing is left on the stack; only the hash and
            // the key are passed.
            mv.visitVarInsn(Opcodes.ALOAD, 0); //Retrieve ClientCallback Object
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            
            mv.visitLdcInsn(fqname);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
          }
          else if(fqname.contains("org.apache.cxf.jaxws.JaxwsClientCallback.handleException(Ljava/util/Map;Ljava/lang/Throwable;)V"))
          {
            mv.visitVarInsn(Opcodes.ALOAD, 0); //Retrieve ClientCallback Object
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitLdcInsn(fqname);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
          }
          else if(fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvokeAsync(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;"))
          {
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            
            // Slot 7 is the seventh parameter, the InvocationCallback, since slot 0 is this and
            // each of the seven reference parameters takes one slot.
            mv.visitVarInsn(ALOAD, 7);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitLdcInsn(fqname);
              
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processRedisStart", "(ILjava/lang/String;)V");
          }
          else if(fqname.contains("org.apache.cxf.jaxrs.client.JaxrsClientCallback.handleResponse(Ljava/util/Map;[Ljava/lang/Object;)V"))
          {
            mv.visitVarInsn(Opcodes.ALOAD, 0); //Retrieve ClientCallback Object
            // The JAX-RS callbacks use getCallbackHashCode rather than getHashCode to form their
            // key.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getCallbackHashCode", "(Ljava/lang/Object;)I");
            
            mv.visitLdcInsn(fqname);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
          }
          else if(fqname.contains("org.apache.cxf.jaxrs.client.JaxrsClientCallback.handleException(Ljava/util/Map;Ljava/lang/Throwable;)V"))
          {
            mv.visitVarInsn(Opcodes.ALOAD, 0); //Retrieve ClientCallback Object
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getCallbackHashCode", "(Ljava/lang/Object;)I");
            mv.visitLdcInsn(fqname);

            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
          }
          else if(fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.get") || fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.post") || fqname.startsWith("play.libs.ws.ahc.StandaloneAhcWSRequest.execute()Ljava/util/concurrent/CompletionStage;") || fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.execute"))
          {
            // Every Play method matched here must return a CompletionStage, because the duplicated
            // return value is passed to a hook whose first parameter has that type.
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
            
            // DUP keeps a copy of the returned CompletionStage for ARETURN after the hook consumes
            // the other.
            mv.visitInsn(Opcodes.DUP); //Duplicate the return object and pass this in start method
            
            mv.visitLdcInsn(fqname);
            
            //process start
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processPlayWSHttpCallout", "(Ljava/util/concurrent/CompletionStage;Ljava/lang/String;)V");
         
          }
          else if (fqname.contains("org.asynchttpclient.DefaultAsyncHttpClient.execute"))
          {   
              // After the exit hook, the stack holds the returned value, slot 2 and the key, which
              // feed the three-argument start hook.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
              
              mv.visitInsn(Opcodes.DUP); //Duplicate the return object and pass this in start method
              mv.visitVarInsn(Opcodes.ALOAD, 2); //Request object
              mv.visitLdcInsn(fqname);

              //process the start of async call.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "startAsyncHttpCallout", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V");
          }
          else if(fqname.contains("org.asynchttpclient") && fqname.contains("onCompleted()Ljava/lang/Object;"))
          {
            // The match needs only the package and the onCompleted descriptor, so every
            // org.asynchttpclient class with that method gets this completion hook.
            mv.visitVarInsn(Opcodes.ALOAD, 0); //Retrieve ClientCallback Object
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            
            mv.visitLdcInsn(fqname);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
          }
          else if(fqname.contains("org.asynchttpclient") && fqname.contains("onThrowable(Ljava/lang/Throwable;)V"))
          {
            // Same pattern for onThrowable: the failure is reported only through the hash of this
            // and the key.
            mv.visitVarInsn(Opcodes.ALOAD, 0); //Retrieve ClientCallback Object
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitLdcInsn(fqname);
            
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCallComplete", "(ILjava/lang/String;)V");
          }
      }
      // The original return opcode is emitted last, so each hook runs while the return value is
      // still on the stack.
      super.visitInsn(opcode);
    }
      
    /**
     * Emitted after the original body, so the try range ends before the handler starts and an
     * exception thrown by handler code is not caught by the same entry again.
     */
    private void addTryFinallyCodeCallout(MethodVisitor mv) {

      //Try-Finally block code
      mv.visitLabel(kTryBlockEnd);
      // Falling off the end of the try range jumps past the handler to the default return.
      mv.visitJumpInsn(Opcodes.GOTO, kCatchBlockEnd);

      // Catch block
      mv.visitLabel(khandler);// #catch
      // The JVM enters the handler with only the Throwable on the stack; storing it frees the
      // stack for the hooks.
      mv.visitVarInsn(Opcodes.ASTORE, throwableObj);//store exception object
      
          // For BasicFuture completed and failed, the end of the callout is reported from the
          // handler as well, then the throwable is rethrown below.
          if(fqname.contains("org.apache.http.concurrent.BasicFuture.completed(Ljava/lang/Object;)Z"))
          {
              mv.visitVarInsn(Opcodes.ALOAD, 0); //retrieve this object
          	  mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");
          	  mv.visitInsn(DUP);
          	  mv.visitVarInsn(Opcodes.ALOAD, 1); //Retrieve result object which is 1st parameter
          	  mv.visitLdcInsn(fqname);
          	  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndCompleteCase", "(IZLjava/lang/Object;Ljava/lang/String;)V");
              
          }
          else if (fqname.contains("org.apache.http.concurrent.BasicFuture.failed(Ljava/lang/Exception;)Z"))
          {
              mv.visitVarInsn(Opcodes.ALOAD, 0); //retrieve this object
          	  mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");
          	  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "exitOnFailedCall", "(I)V");              

              mv.visitVarInsn(Opcodes.ALOAD, 0); //retrieve this object
          	  mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/http/concurrent/BasicFuture", "hashCode", "()I");
          	  mv.visitInsn(DUP);
          	  // Unlike the return path, the failure hook gets the Throwable that was caught here,
          	  // not the method's Exception argument.
          	  mv.visitVarInsn(Opcodes.ALOAD, throwableObj); //Retrieve the caught throwable
          	  mv.visitLdcInsn(fqname);
          	  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndFailedCase", "(IZLjava/lang/Throwable;Ljava/lang/String;)V");
              
          }
          else if (fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.get") || fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.post") || fqname.startsWith("play.libs.ws.ahc.StandaloneAhcWSRequest.execute()Ljava/util/concurrent/CompletionStage;")
                   || fqname.startsWith("play.libs.ws.ahc.AhcWSRequest.execute") || fqname.contains("org.asynchttpclient.DefaultAsyncHttpClient.execute")
                   || fqname.contains("okhttp3.RealCall.enqueue(Lokhttp3/Callback;)V") || fqname.contains("okhttp3.internal.connection.RealCall.enqueue(Lokhttp3/Callback;)V")
                   || fqname.contains("org.apache.http.impl.nio.client.InternalHttpAsyncClient.execute(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;")
                   || fqname.contains("org.apache.cxf.jaxrs.client.WebClient.doInvokeAsync(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljava/lang/Class;Ljava/lang/reflect/Type;Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;"))
          {
              // Backend calls that throw are counted as integration point failures, and the
              // throwable is passed on for reporting.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCallExceptionCase", "()V"); // count number of exceptions in Fail Category : Integration Point Monitor
              
              // The caught throwable goes to the integration-point hook after the failure count
              // has been updated.
              mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleIntegrationPointMonitorExceptionCase", "(Ljava/lang/Throwable;)V"); 
              // The hook rethrows the Throwable itself, except on AWS Lambda, where it returns and
              // the method ends with the default return.
              mv.visitJumpInsn(GOTO, kCatchBlockEnd);
          }    
          
      // After the handler, the caught throwable is rethrown. Only the path past the try block
      // and a backend call's exception hook reach the default return emitted next.
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      // Rethrows the same object, so callers see the original exception after the hooks have run.
      mv.visitInsn(Opcodes.ATHROW);
      mv.visitLabel(kCatchBlockEnd);
      
      // The default return gives the JVM a complete exit for the paths that jump to
      // kCatchBlockEnd.
      addReturnStatementInFinally(mv);  
    } 

    /**
     * Pushes the zero value of the method's return kind and returns it: null for references and
     * arrays, 0 for int-sized types, 0L, 0.0f or 0.0d, or nothing for void.
     */
    private void addReturnStatementInFinally(MethodVisitor mv)
    {
     switch (methRetType)
     {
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
         break;
     }
   }    
    /**
     * The handler is added here because visitMaxs comes after the whole original body, so
     * kTryBlockEnd can be placed after its last instruction.
     */
    public void visitMaxs(int maxStack, int maxLocals){
      // Add try catch block
      if(!methodName.startsWith("<init>"))
      {
        // Registered after the method's own try/catch entries, so those appear earlier in the
        // exception table and their handlers are tried first for exceptions inside their ranges.
        super.visitTryCatchBlock(kTryBlockStart, kTryBlockEnd, khandler, "java/lang/Throwable");
        addTryFinallyCodeCallout(mv);
      }
      // Headroom for the values the injected code pushes; the OkHttp hook alone needs eight stack
      // slots for two longs, three strings and an int.
      super.visitMaxs(maxStack + 4 + 16, maxLocals + 5);
    }
  }
}
