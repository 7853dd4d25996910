/*
 * Forwards calls from static entry points to same-named methods of a class with this class's name,
 * loaded through a separate class loader taken from NDSys. init must run first: it copies the
 * loader and the log flag from NDSys, loads that class by name, and resolves each target by name
 * and exact parameter types into a static Method field. Each public wrapper then calls
 * Method.invoke on its field with the loaded Class object as receiver and its own arguments passed
 * through, and reports success to NDSys.ndlistener when the copied flag is on. Exceptions from
 * lookup, invocation or logging are printed and swallowed, so a failed call gives its starting
 * default of null, 0 or false.
 */
package com.dorrerio.ndutils;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinTask;

public class NDSysEx {
  /**
   * Copied from NDSys.customclassloader by init and used there for the single loadClass call; it
   * stays null until init runs.
   */
  public static URLClassLoader customclassloader = null;
  
  /**
   * Copied from NDSys by init; while false, the wrappers skip the success report to
   * NDSys.ndlistener and only forward the call.
   */
  static boolean enableclassloaderlogs = false;
  
  /**
   * The class object that init resolves through customclassloader. Every Method below was looked
   * up on it, and every wrapper also passes it as the receiver argument of invoke; Method.invoke
   * ignores that argument when the target method is static.
   */
  static Class clndsysEx;
  
  /**
   * Each Method field is set once by init and read by the wrapper of the same name. A field stays
   * null if init never ran or stopped at an earlier lookup, and the wrapper's invoke then throws
   * NullPointerException, which its own catch prints.
   */
  static Method handleHttpAsyncRequestProducerObject;
  static Method entryOnFailedCall;
  static Method processAsyncTierCalloutStart;
  static Method processAsyncCalloutEndCompleteCase;
  static Method exitOnFailedCall;
  static Method processAsyncCalloutEndFailedCase;
  static Method handleRedisAsyncBackendCallAtDispatch;
  static Method processRedisStart;
  static Method printSocketStackTrace;
  static Method generateRedisAsyncBackendName;
  static Method processRedisComplete;
  static Method processCompleteExceptionally;
  static Method handleTcpBackendName;
  static Method captureValueForMethod;
  static Method handleAdvanceCustomCallout;
  static Method checkCaptureReturnType;
  static Method updateAdvCustomCalloutBackendName;
  static Method saveQueryInMap;
  static Method getQueryFromMap;
  static Method getConnectionObject;
  static Method getHashCode;
  
  static Method retransformJaxwsClientCallback;
  static Method processAsyncCallComplete;
  static Method getCallbackHashCode;
  static Method getAndSetTranxContext;
  static Method getExchangeObject;
  static Method checkIsAsync;
  static Method handleJdkHttpClientBackendCall;
  static Method handleHTTPAsyncKafkaBackendCall;
  static Method processAsyncStart;
  static Method processAsyncComplete;
  static Method getPlay_version;
  static Method playVersionCheck;
  static Method initOnServiceMethodEntryForPlayOptional;
  static Method setTransactionContextWebFlux;
  static Method callInitMethod;
  static Method printLogForDispatcherHandlerhandleResult;
  static Method callExitMethod;
  static Method resetTransactionContext;
  static Method setTransactionContext;
  static Method showContext;
  static Method isCavTransactionContextSet;
  static Method retranformHttpHandlerOrRunnable;
  
  static Method transactionContextDisabled;
  
  static Method handleServiceDepthForUderTow;
  static Method processMongoAsyncStart;

  static Method processNettyAtEntry;
  static Method setStatusCodeForNettyHttp;
  static Method processNettyAtExit;
  static Method processNettyAtExitForWrite;
  static Method removeTransactionContextForNetty;
  static Method getParameters;
  
  static Method getCorrelationHeader;
  static Method getHeaderForBT;
  static Method setCookieForSpringWebflux;
  static Method getStatusCodeValue;
  static Method setRabbitMQHeaders;
  static Method checkResetTrxidForRun;
  static Method checkResetTrxid;
  static Method checkResetTrxidForTibco;
  static Method checkResetTrxidForThreadPoolExecutor;

  
    /**
     * Must run before any wrapper. Lookups run in the order written, so a failure partway leaves
     * the earlier fields set and every later one null. Calling init again repeats the copy, the
     * load and every lookup, overwriting the fields.
     */
    public static void init(){
    try{
    	// If NDSys has not set its loader yet, this copies null, and the loadClass call below
    	// throws NullPointerException into the catch, leaving every Method field unset.
    	customclassloader = NDSys.customclassloader;
    	enableclassloaderlogs = NDSys.enableclassloaderlogs;
    	
    	// A class's identity is its name plus its defining loader, so the Class returned here can
    	// be a different one from the class running this code, even though the name is the same;
    	// which one it is depends on how the custom loader resolves the name.
    	clndsysEx = customclassloader.loadClass("com.dorrerio.ndutils.NDSysEx");
        // getDeclaredMethod needs the exact erased parameter types and finds only methods declared
        // on that class itself, not inherited ones. Primitive slots must be written as long.class,
        // not Long.class, or the lookup throws NoSuchMethodException.
        handleHttpAsyncRequestProducerObject = clndsysEx.getDeclaredMethod("handleHttpAsyncRequestProducerObject",new Class[]{long.class, long.class, Object.class});
        // With no Class array given, the varargs parameter is empty, so this matches only a
        // zero-parameter method.
        entryOnFailedCall = clndsysEx.getDeclaredMethod("entryOnFailedCall");
        processAsyncTierCalloutStart = clndsysEx.getDeclaredMethod("processAsyncTierCalloutStart",new Class[]{Object.class, String.class});
        // The order int, boolean, Object, String must match the target exactly; the wrapper below
        // passes its arguments in the same order.
        processAsyncCalloutEndCompleteCase = clndsysEx.getDeclaredMethod("processAsyncCalloutEndCompleteCase",new Class[]{int.class, boolean.class, Object.class, String.class});
        exitOnFailedCall = clndsysEx.getDeclaredMethod("exitOnFailedCall",new Class[]{int.class});
        processAsyncCalloutEndFailedCase = clndsysEx.getDeclaredMethod("processAsyncCalloutEndFailedCase",new Class[]{int.class, boolean.class, Throwable.class, String.class});
        handleRedisAsyncBackendCallAtDispatch = clndsysEx.getDeclaredMethod("handleRedisAsyncBackendCallAtDispatch",new Class[]{String.class, String.class});
        processRedisStart = clndsysEx.getDeclaredMethod("processRedisStart",new Class[]{int.class, String.class});
        printSocketStackTrace = clndsysEx.getDeclaredMethod("printSocketStackTrace");
        generateRedisAsyncBackendName = clndsysEx.getDeclaredMethod("generateRedisAsyncBackendName",new Class[]{Object.class, String.class, int.class, String.class});
        processRedisComplete = clndsysEx.getDeclaredMethod("processRedisComplete",new Class[]{int.class, boolean.class, String.class});
        processCompleteExceptionally = clndsysEx.getDeclaredMethod("processCompleteExceptionally",new Class[]{int.class, Throwable.class, String.class});
        // The String comes first here, then the two longs; the matching wrapper keeps that order
        // when it forwards them.
        handleTcpBackendName = clndsysEx.getDeclaredMethod("handleTcpBackendName",new Class[]{String.class, long.class, long.class});
        captureValueForMethod = clndsysEx.getDeclaredMethod("captureValueForMethod",new Class[]{Object.class, String.class});
        handleAdvanceCustomCallout = clndsysEx.getDeclaredMethod("handleAdvanceCustomCallout",new Class[]{long.class});
        checkCaptureReturnType = clndsysEx.getDeclaredMethod("checkCaptureReturnType",new Class[]{String.class});
        // Five parameters; a lookup with a wrong count or type throws NoSuchMethodException, which
        // stops init and leaves every field after this one null.
        updateAdvCustomCalloutBackendName = clndsysEx.getDeclaredMethod("updateAdvCustomCalloutBackendName",new Class[]{String.class, long.class, long.class, String.class, String.class});
        saveQueryInMap = clndsysEx.getDeclaredMethod("saveQueryInMap", new Class[]{Object.class, String.class});
        getQueryFromMap = clndsysEx.getDeclaredMethod("getQueryFromMap", new Class[]{Object.class});
        getConnectionObject = clndsysEx.getDeclaredMethod("getConnectionObject",new Class[]{Object.class});
        getHashCode = clndsysEx.getDeclaredMethod("getHashCode",new Class[]{Object.class});
        
        retransformJaxwsClientCallback = clndsysEx.getDeclaredMethod("retransformJaxwsClientCallback",new Class[]{Object.class});
        processAsyncCallComplete = clndsysEx.getDeclaredMethod("processAsyncCallComplete",new Class[]{int.class, String.class});
        getCallbackHashCode = clndsysEx.getDeclaredMethod("getCallbackHashCode",new Class[]{Object.class});
        getAndSetTranxContext = clndsysEx.getDeclaredMethod("getAndSetTranxContext",new Class[]{Object.class});
        getExchangeObject = clndsysEx.getDeclaredMethod("getExchangeObject");
        checkIsAsync = clndsysEx.getDeclaredMethod("checkIsAsync",new Class[]{Object.class, Object.class});
        handleJdkHttpClientBackendCall = clndsysEx.getDeclaredMethod("handleJdkHttpClientBackendCall",new Class[]{long.class, long.class, Object.class});
        handleHTTPAsyncKafkaBackendCall = clndsysEx.getDeclaredMethod("handleHTTPAsyncKafkaBackendCall",new Class[]{long.class, long.class, String.class,String.class});
        processAsyncStart = clndsysEx.getDeclaredMethod("processAsyncStart", new Class[]{Object.class, String.class});
        processAsyncComplete = clndsysEx.getDeclaredMethod("processAsyncComplete", new Class[]{int.class, String.class});
        getPlay_version = clndsysEx.getDeclaredMethod("getPlay_version");
        playVersionCheck = clndsysEx.getDeclaredMethod("playVersionCheck", new Class[]{Object.class});
        processMongoAsyncStart =  clndsysEx.getDeclaredMethod("processMongoAsyncStart",new Class[]{Object.class, String.class});
        // Generics are erased at run time, so Optional.class stands for each Optional<String>
        // parameter of the wrapper; the three Optional positions and the three String positions
        // must appear in this order.
        initOnServiceMethodEntryForPlayOptional =  clndsysEx.getDeclaredMethod("initOnServiceMethodEntryForPlayOptional",new Class[]{Optional.class, String.class, String.class, String.class, Optional.class, Optional.class});
        setTransactionContextWebFlux =  clndsysEx.getDeclaredMethod("setTransactionContextWebFlux",new Class[]{Object.class});

        // An empty Class array is the same as passing none, so this finds the zero-parameter
        // method.
        callInitMethod =  clndsysEx.getDeclaredMethod("callInitMethod",new Class[]{});
        printLogForDispatcherHandlerhandleResult =  clndsysEx.getDeclaredMethod("printLogForDispatcherHandlerhandleResult",new Class[]{});
        callExitMethod =  clndsysEx.getDeclaredMethod("callExitMethod",new Class[]{});
        resetTransactionContext =  clndsysEx.getDeclaredMethod("resetTransactionContext",new Class[]{Object.class});
        setTransactionContext =  clndsysEx.getDeclaredMethod("setTransactionContext",new Class[]{Object.class});
        showContext =  clndsysEx.getDeclaredMethod("showContext",new Class[]{});
        isCavTransactionContextSet =  clndsysEx.getDeclaredMethod("isCavTransactionContextSet",new Class[]{Object.class});
        retranformHttpHandlerOrRunnable =  clndsysEx.getDeclaredMethod("retranformHttpHandlerOrRunnable",new Class[]{Object.class});
        
        transactionContextDisabled = clndsysEx.getDeclaredMethod("transactionContextDisabled");
        
        handleServiceDepthForUderTow = clndsysEx.getDeclaredMethod("handleServiceDepthForUderTow");
        
        processNettyAtEntry = clndsysEx.getDeclaredMethod("processNettyAtEntry",new Class[]{Object.class, Object.class, String.class});
        setStatusCodeForNettyHttp = clndsysEx.getDeclaredMethod("setStatusCodeForNettyHttp",new Class[]{Object.class});
        processNettyAtExit = clndsysEx.getDeclaredMethod("processNettyAtExit",new Class[]{Object.class});
        processNettyAtExitForWrite = clndsysEx.getDeclaredMethod("processNettyAtExitForWrite",new Class[]{Object.class});
        removeTransactionContextForNetty = clndsysEx.getDeclaredMethod("removeTransactionContextForNetty",new Class[]{Object.class});
        // Raw Map.class matches a parameter declared with any Map type arguments, because of
        // erasure.
        getParameters = clndsysEx.getDeclaredMethod("getParameters",new Class[]{Map.class});
        
        getCorrelationHeader = clndsysEx.getDeclaredMethod("getCorrelationHeader",new Class[]{Object.class});
        getHeaderForBT = clndsysEx.getDeclaredMethod("getHeaderForBT",new Class[]{Object.class,String.class});
        setCookieForSpringWebflux = clndsysEx.getDeclaredMethod("setCookieForSpringWebflux",new Class[]{Object.class,Object.class,String.class,String.class});
        getStatusCodeValue = clndsysEx.getDeclaredMethod("getStatusCodeValue",new Class[]{Object.class});
        setRabbitMQHeaders = clndsysEx.getDeclaredMethod("setRabbitMQHeaders",new Class[]{Object.class});
        checkResetTrxidForRun = clndsysEx.getDeclaredMethod("checkResetTrxidForRun",new Class[]{});
        // Matching is by declared type, so the target must declare ForkJoinTask itself; a target
        // declared with a subtype or with Runnable would not be found here.
        checkResetTrxid = clndsysEx.getDeclaredMethod("checkResetTrxid",new Class[]{ForkJoinTask.class});
        checkResetTrxidForTibco = clndsysEx.getDeclaredMethod("checkResetTrxidForTibco",new Class[]{int.class});
        // Last lookup; if any earlier lookup throws, this field stays null.
        checkResetTrxidForThreadPoolExecutor = clndsysEx.getDeclaredMethod("checkResetTrxidForThreadPoolExecutor",new Class[]{Runnable.class});
    }catch(Exception e){
      // The exception is only printed; init returns normally, and later wrapper calls find out
      // through their own catch when they hit an unset field.
      e.printStackTrace();
    }
  }

   /**
    * Returns the target's String, or null when the field is unset, the target throws, or the
    * result is not a String.
    */
   public static String handleHttpAsyncRequestProducerObject(long startTime, long startTimeInNano, Object asyncRequestProducerobj){
    String str = null;
    try{
      // The two long arguments are boxed to Long for the varargs array, and invoke unboxes them to
      // fit the long parameters found by init.
      str = (String)handleHttpAsyncRequestProducerObject.invoke(clndsysEx,startTime,startTimeInNano,asyncRequestProducerobj);
      // The success report runs only after invoke has returned, and its call through NDSys is
      // itself reflective; if it throws, the catch still runs, but str already holds the result
      // and is returned.
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleHttpAsyncRequestProducerObject(long startTime, long startTimeInNano, Object asyncRequestProducerobj) invocation successful ");
    }catch(Exception e){
      // Any exception thrown by the target arrives wrapped in InvocationTargetException and is
      // caught here too, so callers never see it.
      e.printStackTrace();
    }
    return str;
  }
  
  /**
   * No arguments to forward; invoke receives only the receiver.
   */
  public static void entryOnFailedCall(){
    try{
      entryOnFailedCall.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","entryOnFailedCall() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Both arguments are passed as received; a null argument goes straight to the target, which
   * decides how to handle it.
   */
  public static void processAsyncTierCalloutStart(Object futureWrapperObj, String fqm){
    try{
      processAsyncTierCalloutStart.invoke(clndsysEx,futureWrapperObj,fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processAsyncTierCalloutStart(Object futureWrapperObj, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
   /**
    * The int and boolean arguments are boxed for invoke and unboxed back to int and boolean when
    * they reach the target.
    */
   public static void processAsyncCalloutEndCompleteCase(int hashCode, boolean isCompleted, Object obj, String fqm){
    try{
      processAsyncCalloutEndCompleteCase.invoke(clndsysEx,hashCode, isCompleted, obj, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processAsyncCalloutEndCompleteCase(int hashCode, boolean isCompleted, Object obj, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Takes only the int; the boxed Integer matches the int.class parameter resolved in init.
    */
   public static void exitOnFailedCall(int hashCode){
    try{
      exitOnFailedCall.invoke(clndsysEx,hashCode);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","exitOnFailedCall(int hashCode) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * The Throwable is passed as an ordinary argument, not thrown, so it does not reach the catch
    * below.
    */
   public static void processAsyncCalloutEndFailedCase(int hashCode, boolean isCompleted, Throwable throwableObj, String fqm){
    try{
      processAsyncCalloutEndFailedCase.invoke(clndsysEx,hashCode, isCompleted, throwableObj, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processAsyncCalloutEndFailedCase(int hashCode, boolean isCompleted, Throwable throwableObj, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * The two Strings go to the target in the same order as the parameters here.
    */
   public static void handleRedisAsyncBackendCallAtDispatch(String cmdName, String backEndName){
    try{
      handleRedisAsyncBackendCallAtDispatch.invoke(clndsysEx,cmdName, backEndName);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleRedisAsyncBackendCallAtDispatch(String cmdName, String backEndName) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Returns nothing; failures are only printed to standard error.
    */
   public static void processRedisStart(int hashCode,String fqm){
    try{
      processRedisStart.invoke(clndsysEx,hashCode,fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processRedisStart(int hashCode,String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * A zero-argument call; it fails only if the field is unset or the target itself throws.
    */
   public static void printSocketStackTrace(){
    try{
      printSocketStackTrace.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","printSocketStackTrace() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * The int port is boxed to Integer for invoke and unboxed again for the target's int parameter.
    */
   public static void  generateRedisAsyncBackendName(Object connobj, String host, int port, String url){
    try{
      generateRedisAsyncBackendName.invoke(clndsysEx,connobj,host, port, url);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","generateRedisAsyncBackendName(Object connobj,String host, int port, String url) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Any failure leaves the caller with no signal apart from the printed stack trace.
    */
   public static void processRedisComplete(int hashCode, boolean isCompleted, String fqm){
    try{
      processRedisComplete.invoke(clndsysEx,hashCode,isCompleted, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processRedisComplete(int hashCode, boolean isCompleted, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * As in processAsyncCalloutEndFailedCase, the Throwable is data handed to the target and is not
    * rethrown here.
    */
   public static void processCompleteExceptionally(int hashCode, Throwable throwableObj, String fqm){
    try{
      processCompleteExceptionally.invoke(clndsysEx, hashCode, throwableObj, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processCompleteExceptionally(int hashCode, Throwable throwableObj, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * The String comes before the two longs, matching the order given in init.
    */
   public static void handleTcpBackendName(String socketAddress, long startTime, long startTimeInNano){
    try{
      handleTcpBackendName.invoke(clndsysEx, socketAddress, startTime, startTimeInNano);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleTcpBackendName(String socketAddress,long startTime, long startTimeInNano) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Returns the target's String, or null if the call fails or the result is not a String.
    */
   public static String captureValueForMethod(Object argument , String fqm){
    String str = null;
    try{
      str = (String)captureValueForMethod.invoke(clndsysEx,argument, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","captureValueForMethod(Object argument , String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }
   
   /**
    * The long is boxed for invoke and unboxed back to long for the target.
    */
   public static void handleAdvanceCustomCallout(long startTime){
    try{
      handleAdvanceCustomCallout.invoke(clndsysEx,startTime);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleAdvanceCustomCallout(long startTime) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Returns the delegate's boolean. The result starts as false, so any failure before the
    * delegate returns gives false to the caller.
    */
   public static boolean checkCaptureReturnType(String fqm){
    Boolean result = false;
    try{
      // A non-Boolean result makes the cast throw ClassCastException, which is caught, so result
      // keeps its starting false.
      result = (Boolean)checkCaptureReturnType.invoke(clndsysEx,fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","checkCaptureReturnType(String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Five arguments forwarded in declaration order; a failed call returns nothing, so the caller
   * cannot tell it apart from success.
   */
  public static void updateAdvCustomCalloutBackendName(String fqm,long startTime, long startTimeInNano, String argumentValue , String retValue){
    try{
      updateAdvCustomCalloutBackendName.invoke(clndsysEx,fqm,startTime,startTimeInNano,argumentValue,retValue);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","updateAdvCustomCalloutBackendName(String fqm ,long startTime, long startTimeInNano, String argumentValue , String retValue ) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * The statement object is typed as Object, so any object is forwarded; the target decides what
   * to do with it and with sql.
   */
  public static void saveQueryInMap(Object ps, String sql){
    try{
      saveQueryInMap.invoke(clndsysEx,ps,sql);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","saveQueryInMap(PreparedStatement ps,String sql) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
    /**
     * Returns the target's String, or null on any failure, so callers should be ready for null.
     */
    public static String getQueryFromMap(Object ps){
    String str = null;
    try{
      str = (String)getQueryFromMap.invoke(clndsysEx,ps);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getQueryFromMap(PreparedStatement ps) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }
    
   /**
    * Returns whatever object the target gives back, uncast; null comes back on failure or when the
    * target itself returns null.
    */
   public static Object getConnectionObject(Object obj){
    Object getcon = null;
    try{
      getcon = getConnectionObject.invoke(clndsysEx, obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getConnectionObject(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return getcon;
  }
   
   /**
    * Starts from 0, so a call that throws reports 0.
    */
   public static int getHashCode(Object obj){
    Integer result= 0;
    try{
      // The boxed Integer from invoke is cast here; a result of another type throws
      // ClassCastException inside the try, leaving result at 0.
      result = (Integer)getHashCode.invoke(clndsysEx, obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getHashCode() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
   
   /**
    * One object argument forwarded as is; failures are only printed.
    */
   public static void retransformJaxwsClientCallback(Object obj){
    try{
      retransformJaxwsClientCallback.invoke(clndsysEx,obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","retransformJaxwsClientCallback(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * The int is boxed for invoke, and the target receives it together with fqm.
    */
   public static void processAsyncCallComplete(int hashCode, String fqm){
    try{
      processAsyncCallComplete.invoke(clndsysEx,hashCode,fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processAsyncCallComplete(int hashCode, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Same pattern as getHashCode: starts at 0 and reports 0 when the call throws.
    */
   public static int getCallbackHashCode(Object obj){
    Integer result= 0;
    try{
      result = (Integer)getCallbackHashCode.invoke(clndsysEx, obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getCallbackHashCode(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
   
   /**
    * Returns nothing; whatever the target changes is done through obj or through its own state.
    */
   public static void getAndSetTranxContext(Object obj){
    try{
      getAndSetTranxContext.invoke(clndsysEx,obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getAndSetTranxContext(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * A zero-argument call that returns the target's object uncast, or null on failure.
    */
   public static Object getExchangeObject(){
    Object getcon = null;
    try{
      getcon = getExchangeObject.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getExchangeObject() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return getcon;
  }
   
   /**
    * Like the int wrappers, the result starts with a default, so any failure returns false.
    */
   public static boolean checkIsAsync(Object obj, Object asyncMethod){
    Boolean result= false;
    try{
      // Both arguments are forwarded unchanged; a non-Boolean result throws ClassCastException
      // inside the try and keeps false.
      result = (Boolean)checkIsAsync.invoke(clndsysEx, obj, asyncMethod);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","checkIsAsync(Object obj, Object asyncMethod) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
   
    /**
     * Same pattern as handleHttpAsyncRequestProducerObject: two boxed longs and an object,
     * returning a String or null.
     */
    public static String handleJdkHttpClientBackendCall(long startTime, long startTimeInNano, Object urlObj){
    String str = null;
    try{
      str = (String)handleJdkHttpClientBackendCall.invoke(clndsysEx,startTime,startTimeInNano,urlObj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleJdkHttpClientBackendCall(long startTime, long startTimeInNano, Object urlObj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }
    
    /**
     * The two longs and two Strings are forwarded in order; the result is the target's String, or
     * null on any failure.
     */
    public static String handleHTTPAsyncKafkaBackendCall(long startTime, long startTimeInNano, String remoteAddress,String topicName){
    String str = null;
    try{
      str = (String)handleHTTPAsyncKafkaBackendCall.invoke(clndsysEx,startTime,startTimeInNano,remoteAddress,topicName);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleHTTPAsyncKafkaBackendCall(long startTime, long startTimeInNano, String remoteAddress, String topicName) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }
    
  /**
   * Forwards obj and fqm; a failure is only printed.
   */
  public static void processAsyncStart(Object obj, String fqm){
    try{
      processAsyncStart.invoke(clndsysEx, obj, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processAsyncStart(Object obj, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  } 
  /**
   * The int is boxed for invoke; there is no result to check, so failure shows only as a printed
   * stack trace.
   */
  public static void processAsyncComplete(int resultHashcode,String fqm){
    try{
      processAsyncComplete.invoke(clndsysEx,resultHashcode,fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processAsyncComplete(int resultHashcode,String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  }
  
  /**
   * Starts from 0, so a failed call reports 0 to the caller.
   */
  public static int getPlay_version(){
    Integer result= 0;
    try{
      result = (Integer)getPlay_version.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getPlay_version() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Returns the target's Integer as int, with 0 left when the call throws.
   */
  public static int playVersionCheck(Object playReqObj){
    Integer result= 0;
    try{
      result = (Integer)playVersionCheck.invoke(clndsysEx, playReqObj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","playVersionCheck(Object playReqObj)) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * The callback object is passed through without inspection, so its type is checked only by the
   * target.
   */
  public static void processMongoAsyncStart(Object callback, String fqm){
    try{
      processMongoAsyncStart.invoke(clndsysEx, callback, fqm);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processMongoAsyncStart(Object callback, String fqm) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
  } 

  /**
   * Three Optional arguments and three Strings are forwarded in the same order as the lookup in
   * init; an Optional parameter can still arrive as null here, since this wrapper does not check
   * it.
   */
  public static void initOnServiceMethodEntryForPlayOptional(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt){

    try{
      initOnServiceMethodEntryForPlayOptional.invoke(clndsysEx,nsFlowpathInstanceIDOpt,httpMethod,parameters,uri,correlationIdHeaderOpt,BTHeaderOpt);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","initOnServiceMethodEntryForPlayOptional(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  /**
   * One object forwarded unchanged; failure leaves no trace apart from the printed stack trace.
   */
  public static void setTransactionContextWebFlux(Object contextObj){
    try{
      setTransactionContextWebFlux.invoke(clndsysEx, contextObj );
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","setTransactionContextWebFlux(Object contextObj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Zero-argument forward; failures are only printed.
   */
  public static void callInitMethod(){
    try{
      callInitMethod.invoke(clndsysEx );
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","callInitMethod() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  /**
   * Zero-argument forward like callInitMethod, with the same catch-and-print handling.
   */
  public static void printLogForDispatcherHandlerhandleResult(){
    try{
      printLogForDispatcherHandlerhandleResult.invoke(clndsysEx );
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","printLogForDispatcherHandlerhandleResult() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  /**
   * Zero-argument forward; a failure here is not reported to the caller.
   */
  public static void callExitMethod(){
    try{
      callExitMethod.invoke(clndsysEx );
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","callExitMethod() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * The context object is forwarded to the target; nothing is returned either way.
   */
  public static void resetTransactionContext(Object contextObj){
    try{
      resetTransactionContext.invoke(clndsysEx,contextObj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","resetTransactionContext(Object contextObj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Forwarded like resetTransactionContext; a missing lookup shows up as a printed
   * NullPointerException.
   */
  public static void setTransactionContext(Object contextObj){
    try{
      setTransactionContext.invoke(clndsysEx,contextObj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","setTransactionContext(Object contextObj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Zero-argument forward with no result.
   */
  public static void showContext(){
    try{
      showContext.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","showContext() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Any failure, including a null Method, leaves the result false, and that is returned to the
   * caller.
   */
  public static boolean isCavTransactionContextSet(Object obj){
    Boolean result= false;
    try{
      // A non-Boolean result throws ClassCastException inside the try, so result keeps its
      // starting false.
      result = (Boolean) isCavTransactionContextSet.invoke(clndsysEx, obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","isCavTransactionContextSet(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
    
  } 
  
    /**
     * Forwards one object; the target alone decides what to do with it.
     */
    public static void retranformHttpHandlerOrRunnable(Object obj){
    try{
      retranformHttpHandlerOrRunnable.invoke(clndsysEx, obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","retranformHttpHandlerOrRunnable(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Zero-argument forward; failures are only printed.
   */
  public static void transactionContextDisabled(){
    try{
      transactionContextDisabled.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","transactionContextDisabled() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Zero-argument forward with the same handling as the other no-argument wrappers.
   */
  public static void handleServiceDepthForUderTow(){
    try{
      handleServiceDepthForUderTow.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","handleServiceDepthForUderTow() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 

  /**
   * Three arguments forwarded in order; the String comes last, matching the lookup in init.
   */
  public static void processNettyAtEntry(Object handlerContext,Object msg,String header){
    try{
      processNettyAtEntry.invoke(clndsysEx,handlerContext,msg,header);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processNettyAtEntry(Object handlerContext,Object msg,String header) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * One object forwarded; failure is only printed.
   */
  public static void processNettyAtExit(Object pipeline){
    try{
      processNettyAtExit.invoke(clndsysEx,pipeline);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processNettyAtExit(Object pipeline) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Forwarded like processNettyAtExit but to its own separately looked-up Method.
   */
  public static void processNettyAtExitForWrite(Object handlerContext){
    try{
      processNettyAtExitForWrite.invoke(clndsysEx,handlerContext);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","processNettyAtExitForWrite(Object handlerContext) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Forwards the context object; nothing is returned, so failure shows only in the stack trace.
   */
  public static void removeTransactionContextForNetty(Object handlerContext){
    try{
      removeTransactionContextForNetty.invoke(clndsysEx,handlerContext);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","removeTransactionContextForNetty(Object handlerContext) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * Forwards msg unchanged; failure is printed and otherwise ignored.
   */
  public static void setStatusCodeForNettyHttp(Object msg){
    try{
      setStatusCodeForNettyHttp.invoke(clndsysEx,msg);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","setStatusCodeForNettyHttp(Object msg) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * The raw Map fits the Map.class lookup; the result is the target's String, or null on failure
   * or a result of another type.
   */
  public static String getParameters(Map params ){
    String str = null;
    try{
      str = (String)getParameters.invoke(clndsysEx,params);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getParameters(Map params) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }
  
  /**
   * Returns the target's String, or null when the call fails or the result is not a String.
   */
  public static String getCorrelationHeader(Object obj){
    String str = null;
    try{
      str = (String)getCorrelationHeader.invoke(clndsysEx,obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getCorrelationHeader(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }
  
  /**
   * Two arguments in order, object then String; the result is a String or null, as in
   * getCorrelationHeader.
   */
  public static String getHeaderForBT(Object obj, String btHeader){
    String str = null;
    try{
      str = (String)getHeaderForBT.invoke(clndsysEx,obj,btHeader);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getHeaderForBT(Object obj, String btHeader) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return str;
  }


  /**
   * Four arguments forwarded in declaration order; no result comes back, so failure is only
   * printed.
   */
  public static void setCookieForSpringWebflux(Object respObj, Object webexchangobj, String cookieName, String cookieValue) {

      try{
      setCookieForSpringWebflux.invoke(clndsysEx,respObj,webexchangobj,cookieName,cookieValue);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","setCookieForSpringWebflux(Object respObj, Object webexchangobj, String cookieName, String cookieValue) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  
  /**
   * One object forwarded unchanged; failures are only printed.
   */
  public static void setRabbitMQHeaders(Object AMQBasicPropObj) {
      try{
      setRabbitMQHeaders.invoke(clndsysEx,AMQBasicPropObj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","setRabbitMQHeaders(Object AMQBasicPropObj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  } 
  

/**
 * Unlike the Integer-based wrappers, this keeps a primitive int, so a result is unboxed inside the
 * try.
 */
public static int getStatusCodeValue(Object obj) {
    int val = 0;
      try{
      // If the target returns null, the unboxing here throws NullPointerException inside the try,
      // and val stays 0.
      val = (Integer)getStatusCodeValue.invoke(clndsysEx,obj);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","getStatusCodeValue(Object obj) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

    return val;
}

  /**
   * Failure leaves the Boolean at false, which is returned to the caller.
   */
  public static boolean checkResetTrxidForRun(){
    Boolean result= false;
    try{
      // A non-Boolean result makes the cast throw inside the try, so result stays false.
      result = (Boolean) checkResetTrxidForRun.invoke(clndsysEx);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","checkResetTrxidForRun() invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Declared with the raw ForkJoinTask type to match the lookup in init. The same false default on
   * failure applies as in checkResetTrxidForRun.
   */
  public static boolean checkResetTrxid(ForkJoinTask runnable){
    Boolean result= false;
    try{
      // The task is forwarded as is; the cast result is returned only when invoke and the cast
      // both succeed.
      result = (Boolean) checkResetTrxid.invoke(clndsysEx, runnable);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","checkResetTrxid(ForkJoinTask runnable) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
  /**
   * The int id is boxed to Integer for invoke, which matches the int.class parameter. The same
   * false default on failure applies.
   */
  public static boolean checkResetTrxidForTibco(int id){
    Boolean result= false;
    try{
      // A non-Boolean result throws ClassCastException inside the try and leaves result false.
      result = (Boolean) checkResetTrxidForTibco.invoke(clndsysEx, id);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","checkResetTrxidForTibco(int id) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return result;
  }
  /**
   * Returns nothing, so like the other reset checks it does not throw on failure; errors are only
   * printed.
   */
  public static void checkResetTrxidForThreadPoolExecutor(Runnable runnable){
    try{
      // The Runnable is forwarded unchanged to the target looked up with Runnable.class.
      checkResetTrxidForThreadPoolExecutor.invoke(clndsysEx, runnable);
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "","","checkResetTrxidForThreadPoolExecutor(Runnable runnable) invocation successful ");
    }catch(Exception e){
      e.printStackTrace();
    }

  }


}
