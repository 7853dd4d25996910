package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Helpers called from instrumented framework code. Every method catches its own failures and logs
 * them or returns a fallback, so the host call always continues.
 */
public class NDSysEx {

      /**
       * Defaults to 28. It is volatile because findPlayVersionAtLoadTime writes it at load time
       * while request threads read it.
       */
      public static volatile int play_version = 28;

  public static void setTransactionContextWebFlux(Object contextObj) {
   try{
       if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " +
                Thread.currentThread().getName() + " object name: " + contextObj.getClass().getName());
       }
         // getDeclaredField looks only at the runtime class, not its superclasses. If the field is
         // missing or cannot be read, the exception is caught and logged, and the thread's context
         // is left unchanged.
         Field field = contextObj.getClass().getDeclaredField("cavTransactionContext");
         if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux | Setting transaction context.");
         }

        Object transxContext = field.get(contextObj);
        
        // If the object already carries a context, it is adopted onto this thread so work resumed
        // on another thread joins the same transaction. Otherwise the thread's current context is
        // stored into the object for later callbacks to restore.
        if(null != transxContext){          
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux | Setting Old Context Current transaction context." + transxContext + "   Threadlocal context:  " + NDTransactionManager.getContext());
            }

            NDTransactionManager.setContext((NDTransactionContext) transxContext);
        }else{
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux |Setting New Context , Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
            field.set(contextObj, NDTransactionManager.getContext());            
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContextWebFlux |AFTER reset, Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
        }
    }catch(Exception ex){
       if(NDSys.getEnableBCIErrorlog() > 0){ 
        NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "setTransactionContextWebFlux", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
       }
    }
  }
  
  /**
   * Same adopt-or-capture rule as the WebFlux variant. In addition, it resets thread locals when
   * capturing and always marks the context as an Undertow service entry.
   */
  public static void setTransactionContext(Object contextObj) {
   try{
         Field field = contextObj.getClass().getDeclaredField("cavTransactionContext");
          if (NDSys.getBCITrace() > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext | Setting transaction context.");
          }
        Object transxContext = field.get(contextObj);
        
        if(null != transxContext){          
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext | Setting Old Context Current transaction context." + transxContext + "   Threadlocal context:  " + NDTransactionManager.getContext());
            }
            NDTransactionManager.setContext((NDTransactionContext) transxContext);
        }else{
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext |Setting New Context , Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
            // The context is stored into the object before the thread locals are reset, so the
            // object keeps the reference that was current on entry.
            field.set(contextObj, NDTransactionManager.getContext());
            // resetting all thread locals
            NDSys.resetAllThreadLocals();
            // resetting all special locals
            NDSys.resetSpecialLocals();
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionContext |AFTER reset, Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
            }
        }
        // This runs on both branches. If the thread has no context, the resulting exception is
        // caught and logged.
        NDTransactionManager.getContext().setUnderTowServiceEntryEnable(true);
    }catch(Exception ex){
       if(NDSys.getEnableBCIErrorlog() > 0){ 
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
       }
    }
  }
  
  public static void transactionContextDisabled(){
    if (NDSys.getBCITrace() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | transactionContextDisabled | NOT set context.");
    }
  }
  
  /**
   * Returns false both when the field is null and when the field is missing or unreadable, so
   * callers cannot tell those cases apart.
   */
  public static boolean isCavTransactionContextSet(Object obj){
       try{
            Field field = obj.getClass().getDeclaredField("cavTransactionContext");
            if (null == field.get(obj)){
             if (NDSys.getBCITrace() > 4) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionContextSet | cavTransactionContext is not set hence returning false.");
             }
              return false;
            }
            if (NDSys.getBCITrace() > 4) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionContextSet | cavTransactionContext is set hence returning true.");
            }
            return true;
       }catch(Exception e){
           if(NDSys.getEnableBCIErrorlog() > 0){
            NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "isCavTransactionContextSet", "Error in checking whether cavTransactionContext is set or not hence returning false."+e);
           }
           return false;
       }
  }
  
  public static void handleServiceDepthForUderTow(){

        // The guard keeps the service method depth from going below zero on unbalanced exits.
        if(NDTransactionManager.getContext().getServiceMethodDepth() > 0)
        {
           NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() - 1);
           if (NDSys.getBCITrace() > 4) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | handleServiceDepthForUderTow | After Decreasing depth. NDTransactionManager.getContext().tlServiceMethodDepth=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
           }
        }
  }
  
  public static void retransformJaxwsClientCallback(Object obj){
    
    if (obj == null)
        return;
    try{
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retransformJaxwsClientCallback |Retransforming JaxwsClientCallback class name : " + obj.getClass());
      }
        // Retransformation can fail with either an Exception or an Error. Both are caught so the
        // instrumented caller keeps running, and both are logged regardless of the error log
        // level.
        NDSys.instrumentation.retransformClasses(obj.getClass());
    }catch(Exception e){
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : "+obj.getClass() + " Exception - " + e);
       
    }catch(Error e){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  "+obj.getClass() + " Error - " + e);
    }        
  }
  
  public static boolean checkIsAsync(Object obj, Object asyncMethod){
    
    if (obj == null)
        return false;
    try{
      Method method = obj.getClass().getDeclaredMethod("isAsync", Method.class);
      method.setAccessible(true);
      // The result is unboxed to a primitive. A null return throws here, is caught, and yields
      // false.
      boolean isAsync = (boolean)method.invoke(obj, asyncMethod);
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | checkIsAsync | isAsync : " + isAsync + " for class Name : " + obj.getClass());
      }
      return isAsync;
    }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkIsAsync", "Error while invoking method isAsync. ClassName : "+obj.getClass() + " Exception - " + e);
       }
    }
    return false;
    
  }
  
  /**
   * Returns -1 for null input or on failure. A real hash code can also be -1, so callers cannot
   * use the value to detect errors.
   */
  public static int getHashCode(Object obj){
    
    if (obj == null)
        return -1;
    try{
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHashCode | HashCode : " + obj.hashCode() + " class name : " + obj.getClass());
      }      
      return obj.hashCode();
    }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHashCode", "Error while invoking method hashCode. ClassName : "+obj.getClass() + " Exception - " + e);
       }
    }
    return -1;
    
  }
  
  public static int getCallbackHashCode(Object obj){
    
    if (obj == null)
        return -1;
    try{
      // The method is looked up only on the runtime class, and setAccessible lets a non-public
      // getHandler be called. The hash code is that of the handler, not of obj itself.
      Method method = obj.getClass().getDeclaredMethod("getHandler");
      method.setAccessible(true);
      Object callbackHashCode = method.invoke(obj);
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getCallbackHashCode | HashCode : " + callbackHashCode.hashCode() + " class name : " + callbackHashCode.getClass());
      }
      return callbackHashCode.hashCode();
    }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getCallbackHashCode", "Error while invoking method getCallbackHashCode. ClassName : "+obj.getClass() + " Exception - " + e);
       }
    }
    return -1;
    
  }
  
  public static void handleHttpPlayAsyncCallout(String url, Object obj)
  {
    try
    {
     // Nothing is recorded when the monitoring conditions fail.
     if (!NDSys.validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericCallout called. Returning as conditions are failed.");
        }
        return;
     }
     if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpPlayAsyncCallout called.");
     }     
     long startTime = System.currentTimeMillis();
     long startTimeInNano = System.nanoTime();
     // The resource ID stays 0 when the URL is null, and 0 is then stored as the tier backend URL.
     long resourceID = 0;
     if(null != url){
                String backendResourceURL = url;

                // The context's shared builder is cleared both before and after use, so neither
                // earlier contents nor this URL leak into its next user.
                StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
                sbb.setLength(0);
                NDSys.escapeHTML(sbb,backendResourceURL);
                String escapeURL = sbb.toString();
                resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
                sbb.setLength(0);
     }
     NDTransactionManager.getContext().setTierBackendURL(resourceID);
     String backendName = NDBackendManager.generateHTTPBackendName(url);
     // The start time comes from currentTimeMillis, so it is nonzero and the zero-start check in
     // handleGenericCallout does not stop recording here.
     handleGenericCallout(backendName, startTime, startTimeInNano);
     
     // The correlation header is added only when a tier call ID exists. getMethod requires
     // addHeader to be public.
     String tierCalltrxID = NDSys.getTierCallTrxId();
     if(tierCalltrxID != null) {
       Method addHeader = obj.getClass().getMethod("addHeader", String.class, String.class);
       addHeader.invoke(obj, NDHelper.headerName, tierCalltrxID);                
     }            
    }
    catch (Exception ex)
    {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpPlayAsyncCallout", "Exception occured while handling Asynchronous backend callout ", ex);
      }
    }
  }
  
  public static void handleHttpAsyncCallout(long startTime, long startTimeInNano, Object requestObj){

    String httpHost = "";
    String url = "";
    int httpPort = 0;
    String tierCalltrxID = null;

    try{
        if(requestObj == null && NDSys.getEnableBCIErrorlog() > 1){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpAsyncCallout", " requestObj receving http assync call null");
        }
        Method getUri = requestObj.getClass().getMethod("getUri");
        Object httpHostObj = getUri.invoke(requestObj);

        if(null != httpHostObj) {
           Method getHostName = httpHostObj.getClass().getMethod("getHost");
           httpHost =(String) getHostName.invoke(httpHostObj);
           Method getPort = httpHostObj.getClass().getMethod("getPort");
           httpPort =(int)getPort.invoke(httpHostObj);
        }
        // The URL is read only when the request has a URI. Otherwise host, port and URL keep their
        // defaults: empty, 0 and empty.
        if(null != httpHostObj){
           Method getUrl = requestObj.getClass().getMethod("getUrl");
           url = (String)getUrl.invoke(requestObj);
         }



        // The backend call is recorded first so that its returned ID can be written into the
        // outgoing request headers.
        tierCalltrxID = handleHTTPAsyncBackendCall(startTime, startTimeInNano, httpHost, httpPort, url, null);
        Method getHeaders = requestObj.getClass().getMethod("getHeaders");
        Object setobj = getHeaders.invoke(requestObj);
        // The header is set through a public set(String, Object) on the headers object. Any lookup
        // failure aborts the rest of the method and lands in the catch.
        Method setHeader = setobj.getClass().getMethod("set", String.class, Object.class);
        setHeader.invoke(setobj, NDHelper.headerName, tierCalltrxID);

        if(NDSys.getEnableBCIErrorlog() > 4){
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpAsyncCallout", " Host Name :"+httpHost+ "Port Name :"+httpPort+"url name"+url );
        }                      
    }catch(Exception e){
        if(NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleHttpAsyncRequestProducerObject", "Exception Occured while getting HOST ,PORT ,URL: ", e);
        }
    }
  }
  
  public static void handleGenericCallout (String backendName, long startTime, long startTimeInNano)
  {
    try
    {
      if (!NDSys.validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericCallout called. Returning as conditions are failed.");
        }
        return;
      }
      // A zero start time means no start was captured. Returning here avoids saving backend info
      // with a meaningless duration.
      if (startTime == 0L)
      {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleGenericCallout called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
        }
        return;
      }
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    }
    catch (Exception ex)
    {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleGenericCallout", "Exception occured while handling Asynchronous backend callout ", ex);
      }
    }
  }
  
  
  /**
   * Both branches write the same value. The old value only changes what is logged, and the entry
   * trace is logged regardless of the trace level.
   */
  public static void setTransactionType(Object contextObj, int value)
  {
         try
         {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType | " + value + " contextObj hashcode " + contextObj.hashCode() + " context " + NDTransactionManager.getContext() + " thread id " + Thread.currentThread().getId());
           if (NDSys.getBCITrace() > 2) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
           }
           Field field = contextObj.getClass().getDeclaredField("cavTransactionType");
           if (NDSys.getBCITrace() > 2) {
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType | Setting transaction context.");
           }
           Object transxContext = field.get(contextObj);
        
           if (null != transxContext)
           {
             if (NDSys.getBCITrace() > 3) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType | Setting Old Context Current cavTransactionType" + transxContext + "   Threadlocal context:  " + NDTransactionManager.getContext());
             }
             field.set(contextObj, value);
           }
           else
           {
             if (NDSys.getBCITrace() > 3) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType |Setting New Context , Current cavTransactionType" + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
             }
             field.set(contextObj, value);          
             if (NDSys.getBCITrace() > 2) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setTransactionType |AFTER reset, Current transaction context." + transxContext + "    Threadlocal context:    " + NDTransactionManager.getContext());
             }
           }
         }
         catch (Exception ex)
         {
           if (NDSys.getEnableBCIErrorlog() > 1) {
             NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setTransactionType", "Unable to set cavTransactionType in Transaction Manager context.", ex);
           }
         }
         
  }
  
  public static boolean isCavTransactionType(Object obj, int value)
  {       
         try{
              Field field = obj.getClass().getDeclaredField("cavTransactionType");
              if (null == field.get(obj))
              {
                if (NDSys.getBCITrace() > 4) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionType | cavTransactionType is not set hence returning false.");
                }
                return false;
              }
              // This is a boxed comparison, so the field must hold an Integer equal to value. A
              // field of another numeric type with the same number does not match.
              if (!Integer.valueOf(value).equals(field.get(obj))) {
                             return false;
               }
               if (NDSys.getBCITrace() > 4) {
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isCavTransactionType | cavTransactionType is set hence returning true.");
               }
               return true;
         }
         catch (Exception e)
         {
           if (NDSys.getEnableBCIErrorlog() > 1) {
             NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isCavTransactionType", "Error in checking whether cavTransactionType is set or not hence returning false." + e);
           }
           return false;
         }       
  }
  
  // Returns the 1-based position of the first ';'-separated argument containing param, or -1
  public static int checkPlayMethodHasRequestParam(String fqm, String param)
  {
    // Matching is by substring, and positions are 1-based. For example, "a;b;c" with param "b"
    // returns 2, while "x;y" with param "b" returns -1.
    int index = 0;
    String[] args = fqm.split(";");
    for (String arg : args)
    {
      if (arg.contains(param))
      {
        index++;
        return index;
      }
      index++;
    }
    return -1;
  }

    /**
     * Returns 28, and pins play_version to 28, when loading play.mvc.Http$Context through the
     * controller's class loader fails. Otherwise it returns -1 and leaves play_version unchanged.
     * Loading uses initialize=false, so no static initializer of that class runs.
     */
    public static int checkPlayVersion28OrAbove(Object controller) {
        int version = -1;
        try {
            Class clasObj = controller.getClass();
            Class object = Class.forName("play.mvc.Http$Context", false, clasObj.getClassLoader());
            if (object == null) {
                version = 28;
                play_version = 28;
            }
        } catch(Exception e) {
            version = 28;
            play_version = 28;
        }
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | checkPlayVersion28OrAbove | version : " + version);
        }
         return version;
    }
    
  public static int playVersionCheck(Object playReqObj)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | playVersionCheck " + play_version);
    // A stored version is returned as is. Probing the request only happens while play_version is
    // -1.
    if (play_version != -1) {
      return play_version;
    }
    try
    {
      // Whether the request class has a public getHeader(String) decides the result: present gives
      // 25, absent gives 26.
      playReqObj.getClass().getMethod("getHeader", new Class[] { String.class });

      play_version = 25;
    }
    catch (Exception e)
    {
      play_version = 26;
    }
    if (NDSys.getBCITrace() > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "playVersionCheck called....");
    }
    return play_version;
  }

  public static int getPlay_version()
  {
    return play_version;
  }
  
  /**
   * Becomes true only after a version string has been parsed successfully at load time.
   */
  public static volatile boolean isPlayVersionSetAtStartup = false;
  
  
  
  public static void findPlayVersionAtLoadTime(ClassLoader playLoader)
  {
  
    try
    {

      // initialize=true runs the class's static initialization in the Play loader, so current()
      // can be invoked statically. The null receiver passed to invoke is ignored for static
      // methods.
      Class<?> playVerCls = Class.forName("play.core.PlayVersion", true, playLoader);
      Method currentm = playVerCls.getDeclaredMethod("current", new Class[0]);
      Object obj = currentm.invoke(playVerCls, new Object[0]);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime obj class " + obj);
      
      // Only the first two dot-separated parts are used. Because v starts as "0", a single-part
      // version such as "3" parses as "03", which is 3, and an empty string parses as "0", which
      // is 0.
      String[] ver = obj.toString().split("[.]");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime version array " + Arrays.toString(ver));
      // Builds the version number from the major and minor parts, e.g. "2.8.x" -> 28
      String v = "0";
      int j = 0;
      for (j = 0; j < ver.length; j++)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime index value " + ver[j]);
        if (j < 2) {
          v = v + ver[j];
        } else {
          break;
        }
      }
      // A non-numeric major or minor part makes parseInt throw. In that case play_version keeps
      // its previous value and isPlayVersionSetAtStartup stays false.
      play_version = Integer.parseInt(v);
      isPlayVersionSetAtStartup = true;
      
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | findPlayVersionAtLoadTime version =" + play_version);
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDSysEx", "findPlayVersionAtLoadTime", "Error in findPlayVersionAtLoadTime " + e);
      }
    }
  }
}
