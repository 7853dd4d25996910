package com.dorrerio.ndutils;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

//Do not change name of the methods of this file

public class NDSysEx {

  /***************************** Netty codes added here ***************************************************/

  /**
   * This method is used to get socket URI for netty transaction.
   * 
   * @param obj - netty channel handler context object.
   * @return - returns socket URI
   */
  public static String getSocketUriNetty(Object obj) {

    // Default uri, returned whenever the channel, its remote address or the host string cannot be
    // read.
    String uri = "TCP";
    Object channelObject = null;
    Object socketObject = null;

    if (null == obj) {
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getSocketUriNetty | Channel object is null hence returning default uri value : " + uri);
      return uri;
    }

    try {

      // getting channel object.
      Method method = obj.getClass().getSuperclass().getDeclaredMethod("channel");
      method.setAccessible(true);
      channelObject = method.invoke(obj);

      // Check for the socket object at most 10 times.
      if (null != channelObject) {
        // The loop is capped at 10 tries so that a channel that keeps giving no remote address
        // cannot make it spin forever.
        int count = 0;
        do {
          if (count >= 10)
            break;

          try {

            // Fetch socket object
            Method method1 = channelObject.getClass().getDeclaredMethod("remoteAddress");
            method1.setAccessible(true);
            socketObject = method1.invoke(channelObject);

          } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Error in fetching socket uri.", e);
            // A failed remoteAddress lookup ends the search, and the uri stays "TCP".
            break;
          }

          if (null == socketObject) {
            // In some case like postgres, remoteAddress method is in super class.
            socketObject = socketObject.getClass().getSuperclass();
            count++;
          }

          // if count is 10 then make an log entry of threashold breach.
          if (count == 10 && NDSys.getEnableBCIErrorlog() > 2)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Threashold value breach for checking socket object");

        } while (socketObject == null);
      }

      try {
        if (null != socketObject) {

          // Fetching socket hostnsme.
          Method method2 = socketObject.getClass().getDeclaredMethod("getHostString");
          method2.setAccessible(true);
          // The host string of the remote address replaces "TCP" only if every reflective call
          // succeeds.
          uri = (String) method2.invoke(socketObject);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getSocketUriNetty | Returning uri value : " + uri);
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Error while getting URI. Exception - " + e);

      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getSocketUriNetty", "Error while getting URI. Exception - " + e);
    }

    return uri;
  }

  /**
   * This method is used to get and set transaction context in thread local.
   * 
   * @param pipelineObj - netty pipeline object.
   * @param uri - URI value.
   */
  public static void setTransactionContextNetty(Object pipelineObj, String uri) {
    try {

      if (null == pipelineObj)
        return;

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDSysEx | setTransactionContextNetty |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
      // get the transactionContext object
      Field field = pipelineObj.getClass().getDeclaredField("cavTransactionContext");

      // set the transactionContext object in the threadlocal
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty | Setting transaction context.");

      Object transxContext = field.get(pipelineObj);
      // A context already on the pipeline means this connection has started a transaction, so it
      // is restored on this thread rather than starting a new one.
      if (null != transxContext) {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty | Setting Old Context Current transaction context." + transxContext
              + "   Threadlocal context:  " + NDTransactionManager.getContext());
        NDTransactionManager.setContext((NDTransactionContext) transxContext);
      }

      else {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty |Setting New Context , Current transaction context." + transxContext
              + "    Threadlocal context:    " + NDTransactionManager.getContext());
        // The current thread-local context is stored on the pipeline before the entry hooks run,
        // so later calls on the same pipeline take the branch above and reuse this context.
        field.set(pipelineObj, NDTransactionManager.getContext());

        initOnServiceMethodEntryForNetty(uri);
        callInitMethod();

        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextNetty |AFTER reset, Current transaction context." + transxContext
              + "    Threadlocal context:    " + NDTransactionManager.getContext());
      }

    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setTransactionContextNetty", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
    }
  }

  /**
   * This method is used to initialize for netty.
   */
  public static void initOnServiceMethodEntryForNettyHttp(Object msg, String headerName) {
    if (null == msg && NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Message object is null");

    String parameters = null;
    String uri = null;
    String headerValue = null;
    String methodName = null;
    try {

      String msgClassName = msg.getClass().getName();
      if (msgClassName.contains("io.netty.handler.codec.http.DefaultHttpRequest")) {

        // Fetching URI and parameter if present.
        try {
          Method getUri = msg.getClass().getDeclaredMethod("getUri");
          getUri.setAccessible(true);
          uri = (String) getUri.invoke(msg);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | URI and Parameter : " + uri);

          if (null != uri && uri.length() > 0 && uri.contains("?")) {
            // The split limit of 2 keeps any further '?' inside the parameter part, so "/a?x=1?y"
            // gives uri "/a" and parameters "x=1?y".
            String tempUri[] = uri.split("\\?", 2);
            uri = tempUri[0];
            parameters = tempUri[1];

            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | URI : " + uri + " Parameters : " + parameters);

          }

        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error while getting URI and Parameters. Exception - " + e);
        }

        try {

          Method getMethodName = msg.getClass().getDeclaredMethod("method");
          getMethodName.setAccessible(true);
          Object methodNameObject = getMethodName.invoke(msg);

          Method method = methodNameObject.getClass().getDeclaredMethod("toString");
          method.setAccessible(true);
          methodName = (String) method.invoke(methodNameObject);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Method : " + methodName);

        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error while getting method. Exception - " + e);
        }

        // Get the header value.
        try {

          // fetching header object.
          Method getHeaderObject = msg.getClass().getSuperclass().getDeclaredMethod("headers");
          getHeaderObject.setAccessible(true);
          Object headerObject = getHeaderObject.invoke(msg);

          // fetching header.
          Method headers = headerObject.getClass().getDeclaredMethod("get", String.class);
          headers.setAccessible(true);
          headerValue = (String) headers.invoke(headerObject, headerName);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Header : " + headerValue);
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error while getting " + headerName + " header. Exception - " + e);
        }

        // Method name, parameters and uri may each still be null here if their lookup failed
        // above.
        String btHeader = NDSys.getBTHeader(methodName, parameters, uri);
        // The depth is reset before the service entry call so each request counts nesting from 0.
        NDTransactionManager.getContext().setServiceMethodDepth(0); // reset service method depth

        NDSys.initOnServiceMethodEntryForPlay(headerValue, methodName, parameters, uri, NDSys.getCorrelationIdHeader(), btHeader);
        callInitMethod();
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForNettyHttp", "Error in initOnServiceMethodEntryForNettyHttp." + e);
    }
  }

  /**
   * This method is used to set status code for netty http.
   */
  public static void setStatusCodeForNettyHttp(Object msg) {

    if (null == msg && NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setStatusCodeForNettyHttp | Message object is null");

    try {

      String msgClassName = msg.getClass().getName();
      Method getStatusCode = null;

      // The full-response check comes first because its name also contains "DefaultHttpResponse";
      // with the checks swapped, a full response would look up "status" on its own class rather
      // than the superclass.
      if (msgClassName.contains("io.netty.handler.codec.http.DefaultFullHttpResponse")) {
        getStatusCode = msg.getClass().getSuperclass().getDeclaredMethod("status");
      } else if (msgClassName.contains("io.netty.handler.codec.http.DefaultHttpResponse")) {
        getStatusCode = msg.getClass().getDeclaredMethod("status");
      }

      if (null != getStatusCode) {
        getStatusCode.setAccessible(true);
        Object statusObject = getStatusCode.invoke(msg);

        Method method = statusObject.getClass().getDeclaredMethod("toString");
        method.setAccessible(true);
        String status = (String) method.invoke(statusObject);

        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Status : " + status);

        // Stays 0 when the status text is null, and 0 is what is then passed on as the status
        // code.
        Integer statusCode = 0;
        if (null != status) {

          // The status text begins with the numeric code, so "404 Not Found" yields 404; a
          // non-numeric first token throws and is caught below, and no status code is set.
          String tempStatus[] = status.split(" ");
          if (null != tempStatus && tempStatus.length > 0) {
            statusCode = Integer.parseInt(tempStatus[0]);
          }
        }

        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNettyHttp | Setting Status code : " + statusCode);

        NDFlowpathGenerator.setTloclStatusCode(statusCode);
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setStatusCodeForNettyHttp", "Error in setting status code for netty http." + e);
    }
  }

  /**
   * This method is used to set transaction on netty entry.
   */
  public static void processNettyAtEntry(Object handlerContext, Object msg, String header) {

    // The context is set up before the HTTP entry hook so that the service entry below attaches to
    // the pipeline's transaction.
    if (null != handlerContext) {
      try {

        Object pipeline = getPipelineObjectNetty(handlerContext);
        if (null != pipeline) {
          String socketUri = getSocketUriNetty(handlerContext);

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtEntry | Setting transaction context and calling initOnServiceMethodEntryForNetty");
          setTransactionContextNetty(pipeline, socketUri);
        }

      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtEntry", "Error in setting status code for netty http." + e);
      }
    }

    // The HTTP hook runs only when a message and a non-empty header name are given.
    if (null != msg && header.length() > 0) {
      try {
        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtEntry | Calling initOnServiceMethodEntryForNettyHttp");
        initOnServiceMethodEntryForNettyHttp(msg, header);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtEntry", "Error in setting status code for netty http." + e);
      }
    }
  }

  /**
   * This method is used to dump the record at exit for netty.
   */
  public static void processNettyAtExit(Object pipeline) {
    if (null != pipeline) {
      try {

        getAndSetTranxContext(pipeline);

        // Exit work runs only for a valid context, so an exit with no matching entry dumps nothing
        // and resets nothing.
        if (NDTransactionManager.getContext().isValidContext()) {

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtExit | Dumping record or reseting the thread local and transaction context.");

          // The record is dumped before the transaction id and contexts are reset, because the
          // dump still needs them.
          callExitMethod();

          NDSys.resetTrxId();

          // for netty we will put context as null for every response.
          resetTransactionContext(pipeline);
          NDTransactionManager.reset();

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processNettyAtExit | Record dumped and Reseting done.");
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtExit", "Error while dumping record or reseting the thread local and transaction context." + e);
      }
    }
  }

  /**
   * This method is used to dump the record at exit for netty.
   */
  public static void processNettyAtExitForWrite(Object handlerContext) {
    if (null != handlerContext) {
      try {

        // The pipeline is looked up from the handler context so that write-side exits share the
        // read-side exit logic.
        Object pipeline = getPipelineObjectNetty(handlerContext);
        if (null != pipeline) {
          processNettyAtExit(pipeline);
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtExitForWrite", "Error while dumping record or reseting the thread local and transaction context." + e);
      }
    }
  }

  /**
   * This method is used to remove the transaction context.
   */
  public static void removeTransactionContextForNetty(Object handlerContext) {

    if (null != handlerContext) {
      try {

        Object pipeline = getPipelineObjectNetty(handlerContext);
        if (null != pipeline) {
          // Only the thread-local context is cleared here; the context stored on the pipeline is
          // kept.
          NDTransactionManager.reset();

          if (NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | removeTransactionContextForNetty | Context removed from thread local");
        }
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processNettyAtExitForWrite", "Error while removing the transaction context." + e);
      }
    }
  }

  /******************************* Reactor codes added here ****************************************************/
  /**
   * This method returns if reactor is enable or not from settings file
   */
  public static boolean isReactorEnable() {

    // Only a setting of exactly 1 enables reactor; any other value counts as disabled.
    if (NDSettings.ndBCISettings.getEnableReactor() == 1)
      return true;
    return false;
  }

  public static boolean checkIfContextValid() {
    boolean validContext = NDTransactionManager.getContext().isValidContext();
    return validContext;
  }

  /** Whether reactor support is enabled for external libraries */
  public static boolean enableReactorLibSupport = false;

  /**
   * This setter sets value of reactor support to true or false based user input.
   * 
   * @param value passed by user.
   */
  public static void parseAndSetEnableReactorLibSupport(String value) {
    try {
      // Any value other than "1" disables support; a value that cannot be parsed leaves the flag
      // unchanged and skips retransforming.
      enableReactorLibSupport = Integer.parseInt(value) == 1;
      // Retransform already loaded classes so that the new value takes effect.
      retransformReactorClasses();
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx | parseAndSetEnableReactorLibSupport | Unable to set parseAndSetEnableReactorLibSupport. Passed value by user : " + value);
    }
  }

  /**
   * This method is to retransform the classes that are already loaded.
   */
  public static void retransformReactorClasses() {
    // Get all loaded classes
    Class[] c = NDSys.instrumentation.getAllLoadedClasses();

    for (int i = 0; i < c.length; i++) {
      // If the class is a reactor class and not a lambda, retransform it
      if (isReactorClass(c[i].getName())) {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retransformReactorClasses | transforming class: " + c[i].getName());
        // Lambda classes are logged but not retransformed.
        if (!c[i].getName().contains("$$Lambda")) {
          try {
            if (NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retransformReactorClasses | Retranforming class name : " + c[i].getName());

            NDSys.instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
        }
      }
    }

  }

  /**
   * This method check className is null or contains reactor.core.publisher
   *
   * @param className
   * @return true if className is not null and contains reactor.core.publisher or reactor.core., or starts with rx.
   */
  public static boolean isReactorClass(String className) {
    // rx.* classes are handled as reactor classes too.
    if ((className != null) && (className.contains("reactor.core.publisher") || className.contains("reactor.core.") || className.startsWith("rx.")))
      return true;
    else
      return false;
  }

  /******************************* Response codes added here ****************************************************/
  public static void reactiveRedisForExit(Object command, String fqm) {
    // The command's hashCode is the key, so exit must get the same object that was passed to
    // reactiveRedisForEntry.
    processRedisComplete(command.hashCode(), true, fqm);
  }

  /**
   * This method is used to reset the transaction context to null
   * 
   * @param contextObj - context object.
   */
  public static void resetTransactionContextForResponse(Object contextObj) {
    try {

      // get the transactionContext object
      Field field = contextObj.getClass().getSuperclass().getDeclaredField("cavTransactionContext");

      // reset the transactionContext object
      if (NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext | Setting transaction context to null.");

      // The field is read back after being cleared only so the trace can show its value.
      field.set(contextObj, null);
      Object transxContext = field.get(contextObj);

      if (NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext , VALUE:" + transxContext + "" + " Threadlocal context :  " + NDTransactionManager.getContext());

    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
    }
  }

  public static void setThreadLocalInResponse(Object response) {
    try {
      // The field is declared on the response's direct superclass.
      Field field = response.getClass().getSuperclass().getDeclaredField("cavTransactionContext");
      field.setAccessible(true);

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setThreadLocalInResponse | Setting transaction context in thread local.");

      Object transxContext = field.get(response);
      // A null field leaves the current thread-local context unchanged.
      if (null != transxContext) {

        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setThreadLocalInResponse | Setting Old Context Current transaction context." + transxContext
              + "   Threadlocal context:  " + NDTransactionManager.getContext());
        NDTransactionManager.setContext((NDTransactionContext) transxContext);

      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setAbstractResponse", "Error in setting transaction context." + e);
    }
  }

    public static void reactiveRedisForEntry(Object redisCommand, Object supplier) {

      if (null == redisCommand) {
        if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHashCodeOfRedisCommand | Pipeline object is null hence returning null.");
        return;
      }
  
      try {
        String backendName = "REDIS";
        // "NA" is the protocol used if anything fails before the command type is read.
        byte[] protocol = "NA".getBytes();
        
        Method method = supplier.getClass().getDeclaredMethod("get");
        method.setAccessible(true);
        Object command = method.invoke(supplier);
        
        Method getType = command.getClass().getDeclaredMethod("getType");
        getType.setAccessible(true);
        Object protocolKeyword = getType.invoke(command);
        
        Method name = protocolKeyword.getClass().getDeclaredMethod("getBytes");
        name.setAccessible(true);
        // The protocol name comes from the command type's bytes and is turned back into a string
        // when dispatched.
        protocol = (byte[]) name.invoke(protocolKeyword);

        //Reading the connection field of the command
        Field channelWriter = redisCommand.getClass().getSuperclass().getDeclaredField("connection");
        channelWriter.setAccessible(true);
        // The connection field is read, but its value is not used.
        channelWriter.get(redisCommand);
       
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHashCodeOfRedisCommand | Protocol name : " + protocol + " Backend name : " + backendName);
        // Reached only if every reflective lookup above succeeded; any failure skips the dispatch.
        handleRedisAsyncBackendCallAtDispatch(new String(protocol), backendName);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHashCodeOfRedisCommand", "Error while getting redisCommand object. Exception - " + e);
      }
    }


  public static void reactiveRedisForEntry(Object command, String fqm) {

    if (null == command) {
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | reactiveRedisForEntry | Pipeline object is null hence returning null.");
      return;
    }

    try {
      // The command's hashCode is used as the key that pairs this start with processRedisComplete
      // in reactiveRedisForExit.
      processRedisStart(command.hashCode(), fqm);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHashCodeOfRedisCommand", "Error while getting redisCommand object. Exception - " + e);
    }
  }

  // end Reactor apis
}
