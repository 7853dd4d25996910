/*
 * Carries a request's tracing state from the thread that submits work to the thread that runs it.
 * Parent-side save methods snapshot the current transaction context into a ThreadCallOutData. That
 * snapshot is either keyed by a task hash code or thread id in threadLocalsMap or handed to a
 * wrapper; in merge mode, and for reactors, the context object itself goes into
 * threadContextLocalsMap. Child-side set methods look the entry up on the running thread, reset
 * its old context, build a child flowpath from the snapshot and record a dummy entry method;
 * dumpExitMethod records the exit. Both maps are created lazily and pruned by cleanAndReset, which
 * the save calls trigger. Static setters parse keyword values into feature flags.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.executor.ExcludeFilter;
import com.dorrerio.ndutils.executor.NDWrapperCallable;
import com.dorrerio.ndutils.executor.NDWrapperRunnable;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;

public class ThreadCallOutHandler {
  /**
   * Master switch checked first by every save and child-side set method. Only
   * setThreadCallOutParameters changes it, and that method clears it before parsing, so a value
   * that fails to parse leaves callouts off.
   */
  private static boolean isThreadCallOutEnabled = false;
  /**
   * Time of the last sweep, or of map creation. Save methods compare the current time against it
   * to decide whether to call cleanAndReset. It is written outside any lock, so two savers racing
   * past the threshold may both sweep.
   */
  private static long lastCleanupTime = 0L;
  /**
   * Age in milliseconds after which cleanAndReset drops a ThreadCallOutData whose last-used stamp
   * has not been refreshed. setThreadCallOutParameters restores this default before reading its
   * optional second token.
   */
  private static long threadIdleTimeout = 10000L; // 10 seconds
  /**
   * Holds -1 until the first thread-pool child take-up resolves dummyMethodName through
   * NDHelper.getMethodId and caches the result. dumpThreadPoolExecutorDummyExitMethod skips any id
   * below 1, so no exit record is written before that first lookup.
   */
  private static int dummyMethodId = -1;
  private static final String DUMMY_METHOD_NAME = "java.lang.Thread.cav_run()V";
  /**
   * Reset to the default on every setThreadCallOutParameters call and replaced by its third token
   * if present. Once dummyMethodId has been cached, a later change of this name does not change
   * the id that is used.
   */
  private static String dummyMethodName = DUMMY_METHOD_NAME;
  /**
   * Status code stamped on every child flowpath context built in setChildThreadLocals, so a child
   * flowpath carries -3 where a request flowpath carries its own status.
   */
  public static final int THREAD_CALL_INDEX = -3;
  /**
   * Method ids that the job save and take-up paths add for automatic custom-data capture. HashSet
   * is not thread-safe, so every add in this class synchronizes on the set itself; readers
   * elsewhere would need the same lock.
   */
  public static HashSet<Integer> autoCaptureCustomData = new HashSet<Integer>();
  /**
   * Snapshots keyed by a long: a task's int hash code widened, a job hash, or a thread id.
   * Volatile with double-checked creation under the class lock, so racing first saves share one
   * map. The map stays null until the first non-merge save, and every child path tests it before
   * use.
   */
  public static volatile ConcurrentHashMap<Long, ThreadCallOutData> threadLocalsMap;
  /**
   * Holds context objects themselves rather than snapshots, for merge-mode callouts and reactors.
   * It is created lazily like threadLocalsMap, and it can exist while threadLocalsMap is null or
   * the other way round, which is why child paths test both.
   */
  private static volatile ConcurrentHashMap<Long, NDTransactionContext> threadContextLocalsMap;
  /**
   * Executor instrumentation switch, on by default. setExecutorEnable retransforms executor
   * classes when the value flips, and it de-instruments them whenever the new value is off. The
   * wrapper executor variants also read it before retransforming task classes.
   */
  private static boolean isExecutorEnable = true;
  /**
   * Verbosity threshold for this class's tracing. Above 1 most decisions are traced, above 2 the
   * detailed snapshot dumps are traced, and above 5 the service-method-id trace is written. The
   * default of 0 traces nothing.
   */
  private static int executorTraceLevel = 0;
  /**
   * Non-null only while deInstrumentClasses runs. It holds the class names copied out of
   * ExecutorClassEntryMap just before that map is cleared.
   */
  public static HashSet<String> currExecutorEntryList = null;
  /**
   * When true, isWrappingNeeded asks the plain wrapper variants to wrap every task, not only
   * lambda tasks. It is set from the first token of setUseWrapping.
   */
  public static boolean useWrapping = false;
  /**
   * Gates entryOnThreadCall, exitOnThreadCall and the depth test in isValidateThreadCondition.
   * While it is false, the depth counter is never touched and every task passes the condition.
   */
  public static boolean enableThreadCalloutDepth = false;
  
  /**
   * Parses a single integer keyword. The trace line logs the value before the change. A
   * non-numeric value throws before the assignment, so the previous setting is kept and an error
   * is logged only when the BCI error log level is above 0.
   */
  public static void parseAndSetThreadCallOutDepth(String value) {
    try {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ThreadCallOutHandler parseAndSetThreadCallOutDepth |  enableThreadCalloutDepth = " + enableThreadCalloutDepth);
      // Only an exact integer 1 turns the feature on. For example "1" gives true, while "2" and
      // "0" both give false.
      enableThreadCalloutDepth = ((Integer.parseInt(value)) == 1 ? true : false);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "parseAndSetThreadCallOutDepth","enableThreadCalloutDepth keyword value. Passed value : " + value);
    }    
  }
    
  public static boolean isUseWrapping() {
    return useWrapping;
  }
  /**
   * Wrapping for the executor variants ignores useWrapping. The task is wrapped only when the
   * custom-executor flag is set or its class name looks like a lambda's, so a named task class
   * with the flag off is keyed by hash code instead.
   */
  public static boolean isWrappingNeededForExecutor (Object object) {
    return isUseWrappingForOnlyCustomExecutor() ||  isLambdaClassExpression(object.getClass().getName());
  }
  /**
   * Takes "wrap%20customOnly", for example "1%200", which gives useWrapping true and custom-only
   * false. There is no try here, so a NumberFormatException reaches the caller. With "1%20x",
   * useWrapping is already true when the second token throws.
   */
  public static void setUseWrapping(String value) {
    // String.split takes a regex, but "%20" has no special characters, so it splits on the literal
    // URL-encoded space. split always returns at least one element, so the length-one check below
    // always passes.
    String[] arrValue = value.split("%20");
    if(arrValue.length >= 1){
      useWrapping = ((Integer.parseInt(arrValue[0]) == 1)? true : false);
    }
    if(arrValue.length >= 2){
      setUseWrappingForOnlyCustomExecutor(((Integer.parseInt(arrValue[1]) == 1)? true : false));
    }
  }
  /**
   * Read through isWrappingNeededForExecutor. It is set from the second token of setUseWrapping.
   */
  public static boolean useWrappingForOnlyCustomExecutor = false;
  
  public static boolean isUseWrappingForOnlyCustomExecutor() {
    return useWrappingForOnlyCustomExecutor;
  }

  public static void setUseWrappingForOnlyCustomExecutor(boolean useWrappingForOnlyCustomExecutor) {
    ThreadCallOutHandler.useWrappingForOnlyCustomExecutor = useWrappingForOnlyCustomExecutor;
  }
 
  /**
   * Takes "enable%20traceLevel", for example "1%202", which enables executor instrumentation and
   * sets the trace level to 2. Enabling runs before the level is set, so the retransform pass it
   * may start still traces at the old level.
   */
  public static void setExecutorKeywords(String value, boolean isRuntime){
    try{
      String[] arrValue = value.split("%20");
      if(arrValue.length >= 1){
        setExecutorEnable(arrValue[0], isRuntime);
      }
      if(arrValue.length >= 2){
       setExecutorTraceLevel(arrValue[1]);
      }
    }catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() >2)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setExecutorKeywords", "Unable to set Executor keyword value. Passed value : " + value);
    }
  }
  
  public static boolean isExecutorEnable(){
    return isExecutorEnable;
  }
  
 /**
  * The new flag is stored before retransformExecutorClasses runs, because that method reads
  * isExecutorEnable() and scans classes only when it is true. Turning the flag off runs
  * retransformExecutorClasses, which does nothing, and then deInstrumentClasses. Turning it on
  * runs only the scan.
  */
 public static void setExecutorEnable(String val, boolean isRuntime){
   try{
     boolean prevIsExecutorEnable = isExecutorEnable;
      // An unparsable value throws here before the assignment, so the flag keeps its previous
      // value and nothing is retransformed.
      isExecutorEnable = (Integer.parseInt(val) == 1? true : false);
      boolean isChanged = (isExecutorEnable != prevIsExecutorEnable);
      if(isChanged) {
        retransformExecutorClasses();
      }
      // This runs on every call with a disabled value, not only on a change. Repeated "0" values
      // therefore clear and retransform whatever is listed in ExecutorClassEntryMap each time.
      if(!isExecutorEnable){
        deInstrumentClasses();
      }
    }catch(Exception e){
      if(NDSys.getEnableBCIErrorlog() >2)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setNewExecutorEnable", "Unable to set Executor Enabling keyword. Passed value : " + val);
    }    
  }
  
  public static int getExecutorTraceLevel(){
    return executorTraceLevel;
  }
  
  /**
   * A value that fails to parse leaves the previous trace level in place, and an error is logged
   * only above error-log level 2.
   */
  public static void setExecutorTraceLevel(String val){
    try{
      executorTraceLevel = Integer.parseInt(val);
    }catch(Exception e){
      if(NDSys.getEnableBCIErrorlog() >2)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setExecutorTraceLevel", "Unable to set Executor trace level keyword. Passed value : " + val);
    }
  }
  
  public static boolean isThreadCallOutEnabled() {
    return isThreadCallOutEnabled;
  }
  
  /**
   * Takes "enabled%20idleSeconds%20dummyMethod", and only the first token is required. Every field
   * is reset to its default before parsing, so values from earlier calls never survive. For
   * example "1%2030" enables callouts with a 30000 ms idle timeout and the default dummy method
   * name.
   */
  public static void setThreadCallOutParameters(String threadCallOutParam) {
    try {
      isThreadCallOutEnabled = false;
      threadIdleTimeout = 10000L; // 10 seconds
      dummyMethodName = DUMMY_METHOD_NAME;

      String[] ParamVal = threadCallOutParam.split("%20");
      // The first token decides the switch: 0 or any negative number disables callouts, any
      // positive number enables them. A missing or non-numeric first token throws into the catch
      // below, and callouts stay off.
      int threadCallOutValue = Integer.parseInt(ParamVal[0]);
      if (threadCallOutValue <= 0)
        isThreadCallOutEnabled = false;
      else
        isThreadCallOutEnabled = true;

      // Seconds are converted to milliseconds in int arithmetic before widening to long. If this
      // token fails to parse, callouts stay enabled with the default 10000 ms timeout.
      if (ParamVal.length > 1)
        threadIdleTimeout = Integer.parseInt(ParamVal[1]) * 1000; // converting to millis

      // The third token replaces the dummy method signature used for thread-pool child entry and
      // exit records. It takes effect only if dummyMethodId has not been resolved yet.
      if (ParamVal.length > 2)
        dummyMethodName = ParamVal[2];

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setThreadCallOutEnabled called. isThreadCallOutEnabled: " + isThreadCallOutEnabled + " threadIdleTimeout: " + threadIdleTimeout + " dummyMethodName: " + dummyMethodName);
    } catch (Exception e) {
      // Unlike the other setters, this logs every failure regardless of error-log level.
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setThreadCallOutEnabled", "Exception occured:", e);
    }
  }
  
  /**
   * Same conversion as the second keyword token: 15 gives 15000 ms. The multiplication is int, so
   * the result wraps for inputs above about 2.1 million seconds.
   */
  public static void setThreadIdleTimeOut(int threadIdleTimeOut) {
    threadIdleTimeout = threadIdleTimeOut * 1000; // converting to millis
  }
  
  public static long getThreadIdleTimeout() {
    return threadIdleTimeout;
  }
  
  /**
   * Removes executor instrumentation. Every class name registered in ExecutorClassEntryMap is
   * copied out, the map is cleared, and then those classes are retransformed. The map is cleared
   * first, so the classes are no longer listed when the retransformation runs.
   */
  public static void deInstrumentClasses(){
    currExecutorEntryList = new HashSet<String>();
    
    // This is a live view of the map's keys, so it must be copied before clear() empties it.
    Set<String> keys =  NDClassTypeConfig.ExecutorClassEntryMap.keySet();
    
    try{
      Iterator<String> itr = keys.iterator();
      while (itr.hasNext()) {
        String key = itr.next();
        currExecutorEntryList.add(key);
      }
      // Clearing happens before retransformation and also when the copy is empty. An exception in
      // the loop skips both the clear and the retransform.
      NDClassTypeConfig.ExecutorClassEntryMap.clear();
      // NDAutoInstrumentation.retransformClasses is called only when at least one class had been
      // registered.
      if (!currExecutorEntryList.isEmpty()) {                          
       NDAutoInstrumentation.retransformClasses(currExecutorEntryList);
      }
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "deInstrumentClasses", "Exception occured while deInstrumenting classes. ", e);
    }
    // Reset to null even after an exception, so the list is visible only during this call.
    currExecutorEntryList = null;
  }
  
  /**
   * Scans every loaded class when executor instrumentation is enabled. Each class that
   * NDEntryPointsProcessor identifies as an executor implementation is registered under "Executor"
   * in ExecutorClassEntryMap and then retransformed through the JVM instrumentation.
   */
  public static void retransformExecutorClasses(){
    if(getExecutorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformExecutorClasses called.");
    try{
      if(isExecutorEnable()){        
        // getAllLoadedClasses returns every class the JVM has loaded, so the cost of this pass
        // grows with the application's size.
        Class[] c = NDSys.instrumentation.getAllLoadedClasses();
        
        for (int i = 0; i < c.length; ++i) {
          if (NDEntryPointsProcessor.isExecutorImplCheckUsingClsObj(c[i], c[i].getName())) {
            // The class is registered before retransformation, so it is listed even if the
            // retransform call below fails.
            NDEntryPointsProcessor.addOrRemoveFromMaps("Executor", 1, c[i].getName(), NDClassTypeConfig.ExecutorClassEntryMap);
            if(NDSys.getBCITrace() > 0){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + c[i].getName());
            }
            // Class names containing "$$Lambda" are registered but not retransformed. This is a
            // simpler test than isLambdaClassExpression, which looks for a slash after the last
            // dot.
            if(!c[i].getName().contains("$$Lambda")){
            // Each class is retransformed separately, and both Exception and Error are caught per
            // class. One class that cannot be retransformed therefore does not stop the loop over
            // the rest.
            try {
              NDSys.instrumentation.retransformClasses(c[i]);
            } catch (Exception e) {
              if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformExecutorClasses", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
            }catch(Error er){
              if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformExecutorClasses", "Error in transforming class. Error:" + er.getMessage() + " " + Arrays.toString(er.getStackTrace()));
             }
            }
          }
        }
      }
    } catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformExecutorClasses", "Exception occured in retransforming classes...", e);
    }
  }
  
  /**
   * Hash-keyed save with no wrapping. The snapshot goes into threadLocalsMap under
   * runnable.hashCode(), where setChildThreadLocalsForThreadPool(Runnable) later finds it by
   * hashing the same object on the worker thread. The object's hash code must not change between
   * submission and run.
   */
  public static void saveParentThreadLocalsForThreadPool(Runnable runnable) {
    if (null == runnable) {
      return;
    }
    String clname = runnable.getClass().getName();
    if (executorTraceLevel > 1)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "runnable class name : " + clname);
    // A missing or invalid context is logged at error level without checking the log level, then
    // nothing is saved.
    if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext())
    {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "runnable class name : " + clname + " Invalid Trnx Context found ");
      return;
    }
    // With callouts disabled, the task runs with no snapshot, so the worker thread does not start
    // a child flowpath for it.
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled."  
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId()
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " +  NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
      }
      return;
    }

    // first check if target depth is not 0 and current test run is not changed
    if ((NDSys.getThreadLocalTargetDepth() != 0) && (NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber())) {

      if (null == runnable) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
        return;
      }

      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      // Two tasks with equal hash codes share one entry, so the later save overwrites the earlier
      // snapshot's fields. Objects with value-based hashCode can collide this way; identity hash
      // codes rarely do.
      int hashCode = runnable.hashCode();

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());

      // The int hash code is widened to long to match the map's Long keys. The child side widens
      // the same way, so negative hash codes still match.
      saveParentThreadLocals(hashCode);
    } else if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                 + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
  }
  
  /**
   * Returns the task to submit in place of the caller's. It is either the same object, with its
   * snapshot keyed by hash code, or a wrapper that carries the snapshot. Every early exit and
   * every exception returns the original runnable, so capturing never blocks a submission.
   */
  public static Runnable saveParentThreadLocalsForThreadPoolWrapper(Runnable runnable) {
    try {
      if (null == runnable) {
        return null;
      }
      // Excluded task types are returned untouched before any context lookup or logging.
      if (ExcludeFilter.exclude(ExcludeFilter.ExcludeType.RUNNABLE, runnable))
        return runnable;
      Runnable wrapper = runnable;
      String clname = runnable.getClass().getName();
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapper", "runnable class name : " + clname);
      if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapper", "runnable class name : " + clname + " Invalid Trnx Context found ");
        return runnable;
      }
      if (!isThreadCallOutEnabled) {
        if (getExecutorTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() 
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        }
        return runnable;
      }
      // first check if target depth is not 0 and current test run is not changed
      if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (getExecutorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolWrapper called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber()
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        return runnable;
      }
      // While enableThreadCalloutDepth and the new thread callout are both on, a nonzero child
      // callout depth makes this false. The task is then submitted without a snapshot.
      if(!isValidateThreadCondition(runnable)) 
        return runnable;
      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      // In merge mode the context itself is stored under the hash code and the original task is
      // returned. The worker thread then adopts that same context object in setChildThreadLocals
      // instead of starting a child flowpath.
      if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        saveParentThreadLocals(wrapper.hashCode());
        return wrapper;
      }
      // This builds a fresh snapshot without storing it. It returns null when the callout depth
      // threshold is reached or an exception occurs, and in both cases the runnable is returned as
      // is.
      ThreadCallOutData threadCallOutData = saveParentThreadLocals();
      if (isWrappingNeeded(wrapper) && null != threadCallOutData) {
       // NDWrapperRunnable.wrap may return something other than an NDWrapperRunnable. In that case
       // the snapshot is keyed by the returned object's hash code so the hash-based child path can
       // still find it. A real NDWrapperRunnable carries the snapshot itself and is not added to
       // the map.
       wrapper = NDWrapperRunnable.wrap(runnable, threadCallOutData);
       if(!(wrapper instanceof NDWrapperRunnable)){
          long hashCode = wrapper.hashCode();
          threadLocalsMap.put(hashCode, threadCallOutData);
       }
      }else if(null != threadCallOutData){
       // With no wrapping, the snapshot is keyed by the task's own hash code. This is the key
       // setChildThreadLocalsForThreadPool(Runnable) computes on the worker thread.
       long hashCode = wrapper.hashCode();
       threadLocalsMap.put(hashCode, threadCallOutData);     
      }
      return wrapper;
    } catch (Exception e) {
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "Some Exception occurred  ", e);
      return runnable;
    }
  }

  /**
   * Follows the same steps as the plain wrapper variant, with two differences. The wrapping
   * decision uses isWrappingNeededForExecutor. When executor instrumentation is enabled, the class
   * of any task keyed by hash code is also passed to retransformRunnable, so its run or call
   * method gets instrumented.
   */
  public static Runnable saveParentThreadLocalsForThreadPoolWrapperExecutor(Runnable runnable) {
    try {
      if (null == runnable) {
        return null;
      }
      if (ExcludeFilter.exclude(ExcludeFilter.ExcludeType.RUNNABLE, runnable))
        return runnable;
      Runnable wrapper = runnable;
      String clname = runnable.getClass().getName();
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "runnable class name : " + clname);
      if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "runnable class name : " + clname + " Invalid Trnx Context found ");
        return runnable;
      }
      if(!isThreadCallOutEnabled()) {
        if (getExecutorTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber()
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        }
        return runnable;
      }
      // first check if target depth is not 0 and current test run is not changed
      if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (getExecutorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolWrapperExecutoro called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber()
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        return runnable;
      }
      if(!isValidateThreadCondition(runnable)) 
        return runnable;
      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      // Merge mode stores the context under the hash code and retransforms the task class. No
      // snapshot or wrapper is built.
      if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        saveParentThreadLocals(wrapper.hashCode());
        if(isExecutorEnable()) {
          retransformRunnable(wrapper);
        }
        return wrapper;
      }
      ThreadCallOutData threadCallOutData = saveParentThreadLocals();
      if (isWrappingNeededForExecutor(wrapper) && null != threadCallOutData) {
        wrapper = NDWrapperRunnable.wrap(runnable, threadCallOutData);
        // A real NDWrapperRunnable carries the snapshot, so only a non-wrapper result is keyed and
        // its class retransformed.
        if(!(wrapper instanceof NDWrapperRunnable)) {
          long hashCode = wrapper.hashCode();
          threadLocalsMap.put(hashCode, threadCallOutData);
          if(isExecutorEnable()) {
            retransformRunnable(wrapper);
          }
        }
      } else if (null != threadCallOutData) {
        long hashCode = wrapper.hashCode();
        threadLocalsMap.put(hashCode, threadCallOutData);
        if(isExecutorEnable()) {
          retransformRunnable(wrapper);
        }
      }
      return wrapper;
    } catch (Exception e) {
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "Some Exception occurred  ", e);
      return runnable;
    }
  }
  
  /**
   * Hash-keyed save like saveParentThreadLocalsForThreadPool(Runnable), plus a retransform of the
   * task class when executor instrumentation is enabled. Returns nothing; the submitted task is
   * not replaced.
   */
  public static void saveParentThreadLocalsForThreadPoolForCustomExecutor(Runnable runnable) {
    if (null == runnable) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolForExecutor called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
      return;
    }
    String clname = runnable.getClass().getName();
    if (executorTraceLevel > 1)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolForExecutor", "runnable class name : " + clname);
    if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext())
    {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolForCustomExecutor", "runnable class name : " + clname + " Invalid Trnx Context found ");
      return;
    }
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled."  
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId()
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " +  NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
      }
      return;
    }

    // first check if target depth is not 0 and current test run is not changed
    if ((NDSys.getThreadLocalTargetDepth() != 0) && (NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber())) {

      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      int hashCode = runnable.hashCode();

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());

      saveParentThreadLocals(hashCode);
      
      // The class is retransformed only after the snapshot is saved, and only on the path where
      // the depth and test-run checks passed.
      if(isExecutorEnable()) {
        retransformRunnable(runnable);
      } 
    } else if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolForExecutor called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                 + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
  }
  
  /**
   * Callable counterpart of the hash-keyed Runnable save.
   * setChildThreadLocalsForThreadPool(Callable) looks the snapshot up on the worker thread by the
   * callable's hash code.
   */
  public static void saveParentThreadLocalsForThreadPool(Callable callable) {
    if (null == callable) {
      return;
    }
    String clname = callable.getClass().getName();
    if (executorTraceLevel > 1)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "callable class name : " + clname);
    if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext())
    {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "callable class name : " + clname + " Invalid Trnx Context found ");
      return;
    }
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled."  
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId()
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " +  NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
      }
      return;
    }

    // first check if target depth is not 0 and current test run is not changed
    if ((NDSys.getThreadLocalTargetDepth() != 0) && (NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber())) {

      if (null == callable) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as callable object is found null. Parent thread id: " + Thread.currentThread().getId());
        return;
      }

      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      int hashCode = callable.hashCode();

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());

      saveParentThreadLocals(hashCode);
    } else if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                 + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
  }
  
  /**
   * Callable counterpart of the Runnable wrapper variant. When wrapping is needed, the snapshot
   * travels only inside the new NDWrapperCallable and is not put in threadLocalsMap. Otherwise it
   * is keyed by the callable's hash code.
   */
  public static Callable saveParentThreadLocalsForThreadPoolWrapper(Callable callable) {
    try {
      if (null == callable) {
        return callable;
      }
      // The Callable is checked against the RUNNABLE exclusion type, so both task kinds share one
      // exclusion list.
      if (ExcludeFilter.exclude(ExcludeFilter.ExcludeType.RUNNABLE, callable))
        return callable;
      Callable wrapper = callable;
      String clname = callable.getClass().getName();
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapper", "callable class name : " + clname);
      if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapper", "callable class name : " + clname + " Invalid Trnx Context found ");
        return callable;
      }
      if (!isThreadCallOutEnabled()) {
        if (getExecutorTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() 
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        }
        return callable;
      }
      // first check if target depth is not 0 and current test run is not changed
      if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (getExecutorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolWrapper called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber()
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        return callable;
      }
      
      if(!isValidateThreadCondition(callable)) 
        return callable;
      
      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      // Merge mode records the context under the callable's hash code and hands the callable back
      // unchanged.
      if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        saveParentThreadLocals(wrapper.hashCode());
        return wrapper;
      }
      ThreadCallOutData threadCallOutData = saveParentThreadLocals();
      if (isWrappingNeeded(callable) && null != threadCallOutData) {
        // The constructor always yields an NDWrapperCallable, so nothing is added to the map on
        // this path.
        wrapper = new NDWrapperCallable<>(callable, threadCallOutData);
      }else if(null != threadCallOutData){
        long hashCode = wrapper.hashCode();
        threadLocalsMap.put(hashCode, threadCallOutData);
      }
      return wrapper;
    } catch (Exception e) {
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapper", "Some Exception occurred  ", e);
      return callable;
    }
  }

  /**
   * Executor counterpart of the Callable wrapper variant. It uses isWrappingNeededForExecutor, and
   * when executor instrumentation is enabled it retransforms the class of any callable that is
   * keyed by hash code.
   */
  public static Callable saveParentThreadLocalsForThreadPoolWrapperExecutor(Callable callable) {
    try {
      if (null == callable) {
        return callable;
      }
      if (ExcludeFilter.exclude(ExcludeFilter.ExcludeType.RUNNABLE, callable))
        return callable;
      Callable wrapper = callable;
      String clname = callable.getClass().getName();
      if (executorTraceLevel > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapper", "callable class name : " + clname);
      if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "callable class name : " + clname + " Invalid Trnx Context found ");
        return callable;
      }
      if (!isThreadCallOutEnabled) {
        if (executorTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber()
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        }
        return callable;
      }
      // first check if target depth is not 0 and current test run is not changed
      if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolWrapper called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: "
              + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber()
              + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
        return callable;
      }
      if(!isValidateThreadCondition(callable)) 
        return callable;
      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        saveParentThreadLocals(wrapper.hashCode());
        if(isExecutorEnable()) {
          retransformRunnable(wrapper);
        }
        return wrapper;
      }
      ThreadCallOutData threadCallOutData = saveParentThreadLocals();
      // When wrapping is needed, a callable that is not already an NDWrapperCallable gets wrapped
      // with the snapshot. One that already is an NDWrapperCallable is keyed by its hash code and
      // its class retransformed.
      if (isWrappingNeededForExecutor(callable) && null != threadCallOutData) {
        if(!(wrapper instanceof NDWrapperCallable)){
        wrapper = new NDWrapperCallable<>(callable, threadCallOutData);
        }else if (null != threadCallOutData) {
          long hashCode = wrapper.hashCode();
          threadLocalsMap.put(hashCode, threadCallOutData);
          if(isExecutorEnable()) {
            retransformRunnable(wrapper);
          }
        }
      }else {
        // The else branch registers the callable under its own hash code, which is what
        // setChildThreadLocalsForThreadPool(Callable) looks up, and then retransforms its class.
        long hashCode = wrapper.hashCode();
        threadLocalsMap.put(hashCode, threadCallOutData);
        if(isExecutorEnable()) {
          retransformRunnable(wrapper);
        }
      }
      return wrapper;
    } catch (Exception e) {
      if (executorTraceLevel > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "Some Exception occurred  ", e);
      return callable;
    }
  }
  
  /**
   * Callable counterpart of the custom-executor save: hash-keyed snapshot, then a class
   * retransform when executor instrumentation is enabled.
   */
  public static void saveParentThreadLocalsForThreadPoolForCustomExecutor(Callable callable) {
    if (null == callable) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolForExecutor called. Returning as callable object is found null. Parent thread id: " + Thread.currentThread().getId());
      return;
    }
    String clname = callable.getClass().getName();
    if (executorTraceLevel > 1)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolForExecutor", "callable class name : " + clname);
    if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext())
    {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolForCustomExecutor", "callable class name : " + clname + " Invalid Trnx Context found ");
      return;
    }
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled."  
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId()
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " +  NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
      }
      return;
    }

    // first check if target depth is not 0 and current test run is not changed
    if ((NDSys.getThreadLocalTargetDepth() != 0) && (NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber())) {
      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      int hashCode = callable.hashCode();

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolForExecutor called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());

      saveParentThreadLocals(hashCode);
      if(isExecutorEnable()) {
        retransformRunnable(callable);
      }
    } else if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPoolForExecutor called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                 + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
  }

  /**
   * Walks up from runnableClass looking for a class that declares run or call, stopping at Object.
   * The class found by the recursive call is what gets returned.
   */
  public static Class getRunnableClass(Class runnableClass){
    // Example: B extends A, A declares run() and B declares neither run() nor call(). For B both
    // lookups throw, the outer catch recurses on A, and A is returned. A null argument reaches the
    // final return and yields null.
    try{
      if(null != runnableClass){
        Method method = null;
        try{
          // The walk stops at Object with null, since Object declares neither run nor call.
          if(runnableClass.getName().equalsIgnoreCase("java.lang.Object")){
            return null;
          }
          // getDeclaredMethod sees only methods declared by this exact class, not inherited ones.
          // A missing run throws NoSuchMethodException, which the inner catch swallows, leaving
          // method null.
          method = runnableClass.getDeclaredMethod("run");
        }catch(Exception e){
          if(NDSys.getEnableBCIErrorlog() >2)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "getRunnableClass", "Error in getting runnable class.", e);
        }
        if(null == method){
          // This throws if call is also absent, which sends control to the outer catch and the
          // superclass recursion.
          method = runnableClass.getDeclaredMethod("call");
          return runnableClass;
        }
      }
      // Reached when run() was found, or when the argument was null.
      return runnableClass;
    }catch(Exception e){
      return getRunnableClass(runnableClass.getSuperclass());
    }    
}
  
  /**
   * Makes sure a submitted task's class is instrumented. Lambda classes are skipped. The class
   * name is registered in ExecutorClassEntryMap, and only on its first registration the class is
   * retransformed if it declares run or call. Otherwise the nearest ancestor found by
   * getRunnableClass is registered and retransformed.
   */
  public static void retransformRunnable(Object runnable){
    try{
      String className = runnable.getClass().getName();
      // Names such as "pkg.Foo$$Lambda$1/123" are never retransformed here; they are only traced.
      if(isLambdaClassExpression(className)){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ThreadCallOutHandler.java | retransformRunnable | not retransforming lambda class : " + className);  
        return;
      }
      if(executorTraceLevel > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformRunnable called for : " + runnable.getClass());
      }
       // addOrRemoveFromMaps reports whether this name was newly added. A repeat submission of the
       // same class therefore skips all reflection and retransformation.
       boolean isNewEntry = NDEntryPointsProcessor.addOrRemoveFromMaps("Runnable", 1, runnable.getClass().getName(), NDClassTypeConfig.ExecutorClassEntryMap);
       Class runnableClass = null;
       if(isNewEntry) {
         try{
           Method method = null;
           try{
            // When run is declared, the class is retransformed at once. A failed retransform is
            // only logged, and since method is already set, the call lookup is skipped.
            method = runnable.getClass().getDeclaredMethod("run");
            NDSys.instrumentation.retransformClasses(runnable.getClass());
           }catch(Exception e){
             if(NDSys.getEnableBCIErrorlog() >2)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformRunnable", "Error in transforming runnable class.", e);
           }catch(Error er){
             if(NDSys.getEnableBCIErrorlog() >2) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformRunnable", "Error in transforming class. Error:" + er.getMessage() + " " + Arrays.toString(er.getStackTrace()));
           }
           // Reached when run is not declared: the class is retransformed if it declares call, and
           // otherwise getDeclaredMethod throws into the catch below.
           if(null == method){
            method = runnable.getClass().getDeclaredMethod("call");
            NDSys.instrumentation.retransformClasses(runnable.getClass());
            }
           
         }catch(Exception e){
           // Neither method is declared here, so the search starts at the superclass. The task's
           // own class stays registered but is not retransformed.
           runnableClass = getRunnableClass(runnable.getClass().getSuperclass());
          }catch(Error er){
           runnableClass = getRunnableClass(runnable.getClass().getSuperclass());
         }    
         // The ancestor is registered under its own name before retransformation, so later tasks
         // of other subclasses find it already listed.
         if(null != runnableClass) {
           if(executorTraceLevel > 2){
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformRunnable called for : " + runnableClass.getName());
           }
           NDEntryPointsProcessor.addOrRemoveFromMaps("Runnable", 1, runnableClass.getName(), NDClassTypeConfig.ExecutorClassEntryMap);
           NDSys.instrumentation.retransformClasses(runnableClass);
         }
      }
    }catch(Exception e){
      if(NDSys.getEnableBCIErrorlog() >0)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformRunnable", "Error in transforming runnable object.", e);
    }catch(Error er){
      if(NDSys.getEnableBCIErrorlog() >0)NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "retransformRunnable", "Error in transforming  class, Error:" + er.getMessage() + " " + Arrays.toString(er.getStackTrace()));
    }
  }
  
  /**
   * True when a slash follows the last dot, as in hidden lambda class names:
   * "pkg.Foo$$Lambda$1/123" gives true and "pkg.Foo" gives false. With no dot at all the search
   * starts at index 0, so "Foo/1" is true but "/x" is false.
   */
  public static boolean isLambdaClassExpression(String className){
    return className.indexOf("/", className.lastIndexOf(".")) > 0;
  }
  
  /**
   * ForkJoinTask counterpart of the hash-keyed Runnable save.
   * setChildThreadLocalsForThreadPool(ForkJoinTask) looks up the same key.
   */
  public static void saveParentThreadLocalsForThreadPool(ForkJoinTask runnable) {
    if (null == runnable) {
      return;
    }
    String clname = runnable.getClass().getName();
    if (executorTraceLevel > 1)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "ForkJoinTask class name : " + clname);
    if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "ForkJoinTask class name : " + clname + " Invalid Trnx Context found ");
      return;
    }

    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                               "Returning without saving parent thread locals, as thread call out is disabled." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId()
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
      }
      return;
    }
    // first check if target depth is not 0 and current test run is not changed
    if ((NDSys.getThreadLocalTargetDepth() != 0) && (NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber())) {

      if (null == runnable) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
        return;
      }

      // Now, check if it is thread pool call
      NDTransactionManager.getContext().setThreadFromPool(true);
      int hashCode = runnable.hashCode();

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());

      saveParentThreadLocals(hashCode);
    } else if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                 + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
  }

 /**
  * Saves a snapshot under an explicit id for a plainly started thread. The no-argument
  * setChildThreadLocals keys its lookup by the running thread's getId(), so the id passed here
  * must be the id the child thread will report.
  */
 public static void saveParentThreadLocalsForNormalThread(long id) {
    if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForNormalThread", " Invalid Trnx Context found ");
      return;
    }

    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                               "Returning without saving parent thread locals, as thread call out is disabled." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId()
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId() + " current thread map id: " + id);
      }
      return;
    }
    // first check if target depth is not 0 and current test run is not changed
    if ((NDSys.getThreadLocalTargetDepth() != 0) && (NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber())) {
      saveParentThreadLocals(id);
    } else if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForNormalThread called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                 + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id);
  }

  /**
   * Core hash-keyed save. It creates or reuses the map entry for id and copies the parent's
   * flowpath ids, sequence numbers, URL, BT object and trace ids into it. It then advances the
   * parent's sequence, appends a callout marker to the parent's sequence blob, and may sweep
   * expired entries.
   */
  public static void saveParentThreadLocals(long id) {
    try {
      if (executorTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber()
                                     + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth());
      
      // Merge mode stores the live context under id and returns early. No snapshot is built, the
      // parent's sequence is not advanced and no callout marker is written, but an expiry sweep
      // can still run.
      if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
          if(null == threadContextLocalsMap){
            synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
            lastCleanupTime = System.currentTimeMillis();
          if (executorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
          }  
          threadContextLocalsMap.put(id, NDTransactionManager.getContext());
      if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadmergeCallout "+ id +" . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
          long currTimeStamp = System.currentTimeMillis();
          // The sweep period is the product of the monitor interval and the cleanup count. For
          // example, an interval of 10000 with a count of 3 sweeps once more than 30000 ms have
          // passed since the last sweep.
          if (currTimeStamp - lastCleanupTime > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount))
            cleanAndReset(currTimeStamp);
          return;
          
      }
     
      // The map is created lazily on first save, under a class lock so that racing first saves
      // share one map.
      if(null == threadLocalsMap){
        synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
        lastCleanupTime = System.currentTimeMillis();
        if (executorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
      }
      
      // Each child's depth is the parent's plus one. With a threshold of 3, a context already at
      // depth 3 saves nothing, which limits nesting to three levels. A threshold of 0 or less
      // turns the limit off.
      if((NDSysEx.getThreadCalloutThresholdDepth() > 0) && NDTransactionManager.getContext().getThreadCalloutDepth() >= NDSysEx.getThreadCalloutThresholdDepth()) {
          if (executorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "saveParentThreadLocals called. Returning as "+ " Thread callout hass been exceed. "+ "Parent thread id: " + Thread.currentThread().getId() + " threadCalloutDepth" + NDTransactionManager.getContext().getThreadCalloutDepth() + " defined threshold of depth " + NDSysEx.getThreadCalloutThresholdDepth());
        return;
      }
      if (executorTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " threadCalloutDepth" + NDTransactionManager.getContext().getThreadCalloutDepth());
      
      // An existing entry for the same id is reused and overwritten field by field. A second save
      // before the child runs therefore replaces the first snapshot.
      ThreadCallOutData threadCallOutData = threadLocalsMap.get(id);
      if (threadCallOutData == null) {
        threadCallOutData = new ThreadCallOutData();
        threadLocalsMap.put(id, threadCallOutData);

        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadCallOutData is found null inside map for id: " + id + " . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
      }

      // The parent's next sequence number is reserved for the callout marker appended below, and
      // the same value is stored on the context.
      long seq = NDSys.getThreadLocalSeqNumber() + 1;
      NDTransactionManager.getContext().setSeqNum(seq);
      long currTimeStamp = System.currentTimeMillis();

      threadCallOutData.setParentThreadID(Thread.currentThread().getId());
      threadCallOutData.setUrlParams(NDTransactionManager.getContext().getURLParameters());
      threadCallOutData.setUrl(NDTransactionManager.getContext().getURL());
      threadCallOutData.setParentFlowpath(NDSys.getTrxId());
      threadCallOutData.setSeqNumber(NDSys.getThreadLocalSeqNumber());
      threadCallOutData.setPrevTierSeqNumber(NDSys.getThreadLocalPrevTierSeqNumber());
      threadCallOutData.setTargetDepth(NDSys.getThreadLocalTargetDepth());
      threadCallOutData.setCompleteFlowPath(NDSys.getThreadLocalLogCompleteFlowPath());
      // Refreshing the stamp on every save keeps a reused entry from being swept by cleanAndReset.
      threadCallOutData.setLastUsedTimeStamp(currTimeStamp);
      threadCallOutData.setBtObj(NDTransactionManager.getContext().getBTObj());
      threadCallOutData.setCorrelationIdHdr(NDTransactionManager.getContext().getCorrelationIdHeader());
      threadCallOutData.setThreadCalloutDepth(NDTransactionManager.getContext().getThreadCalloutDepth() + 1);
      threadCallOutData.setIsdumpFlowpath(true);
      threadCallOutData.setInstrLevelMethod(NDTransactionManager.getContext().getInstrLevelMethod());
      threadCallOutData.setOtelTraceId(NDTransactionManager.getContext().getOtelTraceID());
      threadCallOutData.setOtelParentId(NDTransactionManager.getContext().getOtelSpanId());

      // A main transaction passes its own id as the main flowpath id. A context that is itself a
      // child passes on the id it inherited, so every descendant points at the same root.
      if (NDTransactionManager.getContext().isMainTranx())
        threadCallOutData.setMainFPTranxID(NDSys.getTrxId());
      else
        threadCallOutData.setMainFPTranxID(NDTransactionManager.getContext().getMainFPTranxID());
      
      // The first tier flowpath id is fixed once per context. If it is still empty, this flowpath
      // becomes the first tier, and the child inherits that id below.
      String firstFP = NDTransactionManager.getContext().getFirstTierFPIDSys(); 
      if(firstFP.equals("")){
        NDTransactionManager.getContext().setFirstTierFPIDSys(NDSys.getTrxId());
        firstFP = NDSys.getTrxId();
        if(executorTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : " + Thread.currentThread().getId() + " ,Setting first thread fpid: " + firstFP + " for thread: " + id +" Parent thread: "+  Thread.currentThread().getId());          
        }
      }      
      // Failures while checking or applying the forced flowpath chain are swallowed, so the
      // snapshot is still completed.
      try {
        if (!NDSys.checkFpIsAlreadyForced(firstFP)) {    
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At the time of thread Callout, threadID : " + Thread.currentThread().getId() + " , current flowpath : " + NDSys.getTrxId() + " belongs to firstFP : "+ firstFP +" does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");
          NDSys.handleForcedFPChain();
        }
      } catch (Exception e) {}
      threadCallOutData.setFirstTierFPID(NDTransactionManager.getContext().getFirstTierFPIDSys());      

      // Without a previous-tier sequence, the child's sequence is built from the prefix: prefix
      // "1" and seq 5 give "1.5". With previous tier "2.3" it gives "2.3.5", so the child records
      // where in the parent it branched off.
      if (NDSys.getThreadLocalPrevTierSeqNumber().equals("")) {
        threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix() + "." + NDSys.getThreadLocalSeqNumber());
        threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
      } else {
        threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber() + "." +  NDSys.getThreadLocalSeqNumber());
        threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber());
      }

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " + threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
        
      // Marker written into the parent's sequence blob: 'x' in merged-flowpath mode, otherwise
      // 't', then the reserved seq, then ':' and the call stack depth when only method exits are
      // dumped, then '_'. For example seq 6 gives "t6_", or "t6:3_" at depth 3.
      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
      if(NDFlowpathGenerator.isMergeFlowpathForThreadCall())
        sb.append('x');
      else
        sb.append('t');
      sb.append(seq);  
      if (NDSys.isDumpOnlyMethodExitInFP) {
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getCallStackDepth());
      }
      sb.append('_');
      NDTransactionContext contextObj = NDTransactionManager.getContext();
      contextObj.setCalloutCount(contextObj.getCalloutCount() + 1);  
      NDFlowpathGenerator.checkToDumpFPSeqBlob(sb, NDTransactionManager.getContext().isThreadCallout());

      // Uses the timestamp taken before the snapshot was filled, so the sweep keeps this fresh
      // entry.
      long interval = currTimeStamp - lastCleanupTime;
      if (interval > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount)) 
        cleanAndReset(currTimeStamp);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocals", "Exception occured:", e);
    }
  }

  /**
   * Method to save parent thread info into a new data object and return it.
   */
  public static ThreadCallOutData saveParentThreadLocals() {
    // There is no task key on this path, so id stays 0. It appears in trace lines and is the
    // merge-mode key.
    long id = 0;
    try {
      if (executorTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " 
                                   + NDTransactionManager.getContext().getURLParameters() + " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber()
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth());
      // Merge mode stores the context under key 0 and returns null. Callers treat null as "no
      // snapshot", so they neither wrap nor key the task.
      if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
          if(null == threadContextLocalsMap){
            synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
            lastCleanupTime = System.currentTimeMillis();
          if (executorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
          }  
          threadContextLocalsMap.put(id, NDTransactionManager.getContext());
      if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadmergeCallout "+ id +" . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
          return null;
          
      }
     
      // The map is still created even though this path never stores into it. The ThreadCallOutData
      // variant of setChildThreadLocals refuses to run while threadLocalsMap is null.
      if(null == threadLocalsMap){
        synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
        lastCleanupTime = System.currentTimeMillis();
        if (executorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
      }
      
      if((NDSysEx.getThreadCalloutThresholdDepth() > 0) && NDTransactionManager.getContext().getThreadCalloutDepth() >= NDSysEx.getThreadCalloutThresholdDepth()) {
          if (executorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "saveParentThreadLocals called. Returning as "+ " Thread callout hass been exceed. "+ "Parent thread id: " + Thread.currentThread().getId() + " threadCalloutDepth" + NDTransactionManager.getContext().getThreadCalloutDepth() + " defined threshold of depth " + NDSysEx.getThreadCalloutThresholdDepth());
        return null;
      }
      if (executorTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " threadCalloutDepth" + NDTransactionManager.getContext().getThreadCalloutDepth());
      
      // Fresh, unshared snapshot. The caller decides whether it goes into a wrapper or into the
      // map.
      ThreadCallOutData threadCallOutData = new ThreadCallOutData();

      long seq = NDSys.getThreadLocalSeqNumber() + 1;
      NDTransactionManager.getContext().setSeqNum(seq);
      long currTimeStamp = System.currentTimeMillis();

      threadCallOutData.setParentThreadID(Thread.currentThread().getId());
      threadCallOutData.setUrlParams(NDTransactionManager.getContext().getURLParameters());
      threadCallOutData.setUrl(NDTransactionManager.getContext().getURL());
      threadCallOutData.setParentFlowpath(NDSys.getTrxId());
      threadCallOutData.setSeqNumber(NDSys.getThreadLocalSeqNumber());
      threadCallOutData.setPrevTierSeqNumber(NDSys.getThreadLocalPrevTierSeqNumber());
      threadCallOutData.setTargetDepth(NDSys.getThreadLocalTargetDepth());
      threadCallOutData.setCompleteFlowPath(NDSys.getThreadLocalLogCompleteFlowPath());
      threadCallOutData.setLastUsedTimeStamp(currTimeStamp);
      threadCallOutData.setBtObj(NDTransactionManager.getContext().getBTObj());
      threadCallOutData.setCorrelationIdHdr(NDTransactionManager.getContext().getCorrelationIdHeader());
      threadCallOutData.setThreadCalloutDepth(NDTransactionManager.getContext().getThreadCalloutDepth() + 1);
      threadCallOutData.setIsdumpFlowpath(true);
      threadCallOutData.setInstrLevelMethod(NDTransactionManager.getContext().getInstrLevelMethod());
      threadCallOutData.setOtelTraceId(NDTransactionManager.getContext().getOtelTraceID());
      threadCallOutData.setOtelParentId(NDTransactionManager.getContext().getOtelSpanId());

      if (NDTransactionManager.getContext().isMainTranx())
        threadCallOutData.setMainFPTranxID(NDSys.getTrxId());
      else
        threadCallOutData.setMainFPTranxID(NDTransactionManager.getContext().getMainFPTranxID());
      
      String firstFP = NDTransactionManager.getContext().getFirstTierFPIDSys(); 
      if(firstFP.equals("")){
        NDTransactionManager.getContext().setFirstTierFPIDSys(NDSys.getTrxId());
        firstFP = NDSys.getTrxId();
        if(executorTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : " + Thread.currentThread().getId() + " ,Setting first thread fpid: " + firstFP + " for thread: " + id +" Parent thread: "+  Thread.currentThread().getId());          
        }
      }      
      try {
        if (!NDSys.checkFpIsAlreadyForced(firstFP)) {    
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At the time of thread Callout, threadID : " + Thread.currentThread().getId() + " , current flowpath : " + NDSys.getTrxId() + " belongs to firstFP : "+ firstFP +" does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");
          NDSys.handleForcedFPChain();
        }
      } catch (Exception e) {}
      threadCallOutData.setFirstTierFPID(NDTransactionManager.getContext().getFirstTierFPIDSys());      

      if (NDSys.getThreadLocalPrevTierSeqNumber().equals("")) {
        threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix() + "." + NDSys.getThreadLocalSeqNumber());
        threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
      } else {
        threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber() + "." +  NDSys.getThreadLocalSeqNumber());
        threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber());
      }

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " + threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
      
      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
      if(NDFlowpathGenerator.isMergeFlowpathForThreadCall())
        sb.append('x');
      else
        sb.append('t');
      sb.append(seq);  
      if (NDSys.isDumpOnlyMethodExitInFP) {
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getCallStackDepth());
      }
      sb.append('_');
      NDTransactionContext contextObj = NDTransactionManager.getContext();
      contextObj.setCalloutCount(contextObj.getCalloutCount() + 1);
      NDFlowpathGenerator.checkToDumpFPSeqBlob(sb, NDTransactionManager.getContext().isThreadCallout());

      long interval = currTimeStamp - lastCleanupTime;
      if (interval > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount)) 
        cleanAndReset(currTimeStamp);
      
      // Returned only after the marker is written and the sweep check has run. Any exception
      // before this point yields null.
      return threadCallOutData;
      
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocals", "Exception occured:", e);
    }
    return null;
  }
  
  /**
   * Job variant of the hash-keyed save. It skips contexts without a BT object. It does not set
   * callout depth or the dump flag on the snapshot, and it uses the one-argument blob dump. It
   * finishes by recording the job id as a session-attribute meta record on the parent's flowpath.
   */
  public static void saveParentThreadLocalsForTibcoJob(int hashCode, long jobId) {
    // The int hash code is widened once and used for every map access and trace line.
    long id = hashCode;
    try {
      if (executorTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " 
                                   + NDTransactionManager.getContext().getURLParameters() + " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber()
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth());
      
      // Contexts without a BT object save nothing, so the matching child lookup finds no entry and
      // writes no job record.
      if(NDTransactionManager.getContext().getBTObj() == null){
        return;
      }
      
      // Merge mode stores the context and returns before any job meta record is written on the
      // parent side.
      if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
          if(null == threadContextLocalsMap){
            synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
            lastCleanupTime = System.currentTimeMillis();
          if (executorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
          }  
          threadContextLocalsMap.put(id, NDTransactionManager.getContext());
          return;
          
      }
     
      if(null == threadLocalsMap){
        synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
        lastCleanupTime = System.currentTimeMillis();
        if (executorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
      }
      
      ThreadCallOutData threadCallOutData = threadLocalsMap.get(id);
      if (threadCallOutData == null) {
        threadCallOutData = new ThreadCallOutData();
        threadLocalsMap.put(id, threadCallOutData);

        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadCallOutData is found null inside map for id: " + id + " . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
      }

      long seq = NDSys.getThreadLocalSeqNumber() + 1;
      NDTransactionManager.getContext().setSeqNum(seq);
      long currTimeStamp = System.currentTimeMillis();

      threadCallOutData.setParentThreadID(Thread.currentThread().getId());
      threadCallOutData.setUrlParams(NDTransactionManager.getContext().getURLParameters());
      threadCallOutData.setUrl(NDTransactionManager.getContext().getURL());
      threadCallOutData.setParentFlowpath(NDSys.getTrxId());
      threadCallOutData.setSeqNumber(NDSys.getThreadLocalSeqNumber());
      threadCallOutData.setPrevTierSeqNumber(NDSys.getThreadLocalPrevTierSeqNumber());
      threadCallOutData.setTargetDepth(NDSys.getThreadLocalTargetDepth());
      threadCallOutData.setCompleteFlowPath(NDSys.getThreadLocalLogCompleteFlowPath());
      threadCallOutData.setLastUsedTimeStamp(currTimeStamp);
      threadCallOutData.setBtObj(NDTransactionManager.getContext().getBTObj());
      threadCallOutData.setCorrelationIdHdr(NDTransactionManager.getContext().getCorrelationIdHeader());
      // Unlike the other saves, threadCalloutDepth and isdumpFlowpath are not written here. A
      // reused entry keeps its old values, and a new one starts at depth 0.
      threadCallOutData.setInstrLevelMethod(NDTransactionManager.getContext().getInstrLevelMethod());
      threadCallOutData.setOtelTraceId(NDTransactionManager.getContext().getOtelTraceID());
      threadCallOutData.setOtelParentId(NDTransactionManager.getContext().getOtelSpanId());

      if (NDTransactionManager.getContext().isMainTranx())
        threadCallOutData.setMainFPTranxID(NDSys.getTrxId());
      else
        threadCallOutData.setMainFPTranxID(NDTransactionManager.getContext().getMainFPTranxID());
      
      String firstFP = NDTransactionManager.getContext().getFirstTierFPIDSys(); 
      if(firstFP.equals("")){
        NDTransactionManager.getContext().setFirstTierFPIDSys(NDSys.getTrxId());
        firstFP = NDSys.getTrxId();
        if(executorTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : " + Thread.currentThread().getId() + " ,Setting first thread fpid: " + firstFP + " for thread: " + id +" Parent thread: "+  Thread.currentThread().getId());          
        }
      }      
      try {
        if (!NDSys.checkFpIsAlreadyForced(firstFP)) {    
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At the time of thread Callout, threadID : " + Thread.currentThread().getId() + " , current flowpath : " + NDSys.getTrxId() + " belongs to firstFP : "+ firstFP +" does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");
          NDSys.handleForcedFPChain();
        }
      } catch (Exception e) {}
      threadCallOutData.setFirstTierFPID(NDTransactionManager.getContext().getFirstTierFPIDSys());      

      if (NDSys.getThreadLocalPrevTierSeqNumber().equals("")) {
        threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix() + "." + NDSys.getThreadLocalSeqNumber());
        threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
      } else {
        threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber() + "." +  NDSys.getThreadLocalSeqNumber());
        threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber());
      }

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " + threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
      
      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
      if(NDFlowpathGenerator.isMergeFlowpathForThreadCall())
        sb.append('x');
      else
        sb.append('t');
      sb.append(seq);  
      if (NDSys.isDumpOnlyMethodExitInFP) {
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getCallStackDepth());
      }
      sb.append('_');
      NDTransactionContext contextObj = NDTransactionManager.getContext();
      contextObj.setCalloutCount(contextObj.getCalloutCount() + 1);
      NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);

      long interval = currTimeStamp - lastCleanupTime;
      if (interval > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount)) 
        cleanAndReset(currTimeStamp);
      
      // The meta record is named "JobId" with value "Job-" + jobId; jobId 42 gives "Job-42".
      String name = "JobId";
      String value = "Job-"+jobId;
      int mid = 0;
      mid  = NDHelper.getMethodId("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V");
      // The method id is added under the set's own lock because several threads may record job ids
      // at once.
      synchronized (autoCaptureCustomData) { autoCaptureCustomData.add(mid); }
      // The seqIncreased flag makes the context's sequence advance at most once, however many job
      // records follow.
      if (!NDTransactionManager.getContext().isSeqIncreased()) {
        NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
        NDTransactionManager.getContext().setSeqIncreased(true);
      }
      NDHttpCapture.createMetaRecordForHttpSessionAttr(name, value, 0 , 1, mid);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocals", "Exception occured:", e);
    }
  }
  
  /**
   * Worker-side take-up for a hash-keyed Runnable. It hashes the same task object to find its
   * snapshot and rebuilds the context as a thread-pool child, which also writes the dummy entry
   * record.
   */
  public static void setChildThreadLocalsForThreadPool(Runnable runnable) { 
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled."  
                                   + " Current thread id: " +  Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
      return;
    }
    // If neither map exists, no save has happened yet in this JVM, so there is nothing to look up.
    if (null == threadLocalsMap && null == threadContextLocalsMap) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " +  Thread.currentThread().getId());
      return;
    }

    if (null == runnable) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
      return;
    }

    int hashCode = runnable.hashCode();
    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());

    setChildThreadLocals(hashCode, true);
  }
  
  /**
   * Callable counterpart of the Runnable take-up; it looks up the callable's hash code.
   */
  public static void setChildThreadLocalsForThreadPool(Callable callable) { 
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled."  
                                   + " Current thread id: " +  Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
      return;
    }
    if (null == threadLocalsMap && null == threadContextLocalsMap) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " +  Thread.currentThread().getId());
      return;
    }

    if (null == callable) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as callable object is found null. Child thread id: " + Thread.currentThread().getId());
      return;
    }

    int hashCode = callable.hashCode();
    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());

    setChildThreadLocals(hashCode, true);
  }
  
  /**
   * ForkJoinTask counterpart. It also returns when the current context's service method depth is
   * nonzero, so a task run while a service method is active on this thread leaves that context
   * untouched.
   */
  public static void setChildThreadLocalsForThreadPool(ForkJoinTask runnable) { 
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled."  
                                   + " Current thread id: " +  Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
      return;
    }
    if (null == threadLocalsMap && null == threadContextLocalsMap){
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " +  Thread.currentThread().getId());
      return;
    }

    if (null == runnable) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
      return;
    }
    
    if (NDTransactionManager.getContext().getServiceMethodDepth() != 0) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false as current thread's backend depth is not 0, called for forkandJoinTask." 
                               + " NDTransactionManager.getContext().getBackendCallDepth(): " + NDTransactionManager.getContext().getServiceMethodDepth());
      return;
    }

    int hashCode = runnable.hashCode();
    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());

    setChildThreadLocals(hashCode, true);
  }
  
  /**
   * Worker-side job take-up. It first runs the normal hash-keyed take-up, then confirms an entry
   * exists for the hash code, and writes a "JobId" meta record against a second, fixed dispatcher
   * method id.
   */
  public static void setChildThreadLocalsForTibcoJob(int hashCode, long jobId) {
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child, as thread call out is disabled."  
                                   + " Current thread id: " +  Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
      return;
    }
    
    if (null == threadLocalsMap && null == threadContextLocalsMap) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " +  Thread.currentThread().getId());
      return;
    }

    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
    
    // The take-up runs before the existence check. setChildThreadLocals only clears fields and
    // does not remove the entry, so the lookup below still finds it.
    setChildThreadLocals(hashCode, true);
    ThreadCallOutData threadCallOutData;
    // maps are keyed by Long, so the int hash code is widened before lookup
    if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
      // In merge mode threadContextLocalsMap may not exist when only threadLocalsMap was created.
      NDTransactionContext threadTransactionContext = (null == threadContextLocalsMap) ? null : threadContextLocalsMap.get((long) hashCode);
      // In merge mode the check uses the context map, matching where the merge-mode save stored
      // the entry.
      if (null == threadTransactionContext) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child. No mapping is found for map id: " + hashCode);
        return;
      }
    } else {
      // The map is tested for null because a merge-mode save can create only the context map.
      threadCallOutData = (null == threadLocalsMap) ? null : threadLocalsMap.get((long) hashCode);
      if (null == threadCallOutData) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child. No mapping is found for map id: " + hashCode);
        return;
      }
    }
    // Same record format as the parent side, for example "Job-42", but tied to the worker-side
    // method id.
    String name = "JobId";
    String value = "Job-"+jobId;
    int mid = 0;
    mid  = NDHelper.getMethodId("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z");
    synchronized (autoCaptureCustomData) { autoCaptureCustomData.add(mid); }
    if (!NDTransactionManager.getContext().isSeqIncreased()) {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqIncreased(true);
    }
    NDHttpCapture.createMetaRecordForHttpSessionAttr(name, value, 0 , 1, mid);
    return;
  }

  /**
   * Take-up for a plainly started thread, keyed by this thread's own id. It pairs with
   * saveParentThreadLocalsForNormalThread. Thread-pool tasks use the hash-keyed methods instead.
   */
  public static void setChildThreadLocals() {
    // Threads whose name contains "EventLoop" are skipped entirely and keep whatever context they
    // have.
    if((Thread.currentThread().getName().indexOf("EventLoop") != -1)) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread Name is : " + Thread.currentThread().getName() + "Going to be ignored");
      return;
    }
    if (!isThreadCallOutEnabled) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as thread call out is disabled."  
                                   + " Current thread id: " +  Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
      return;
    }
    
    if (null == threadLocalsMap && null == threadContextLocalsMap) {
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " +  Thread.currentThread().getId());
      return;
    }
    // The flowpath type is set to 3 before the lookup, so it stays set even when no snapshot is
    // found.
    NDTransactionManager.getContext().setFlowpathType(3);
    long id = Thread.currentThread().getId();
    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Child thread id: " + id);
    
    // Passing true makes this thread also write the dummy entry method record.
    setChildThreadLocals(id, true);
  }
  
  /**
   * Rebuilds the running thread's context from the snapshot stored under id. In merge mode it
   * adopts the stored context object instead. When isFromThreadPool is true it writes a dummy
   * entry method record whose exit dumpExitMethod later writes. The snapshot is cleared at the
   * end, so each save seeds one child.
   */
  public static void setChildThreadLocals(long id, boolean isFromThreadPool) {
    try {
      // startTime feeds both the child flowpath timestamp and the dummy entry record, so both
      // share one start.
      long startTime = System.currentTimeMillis();

      ThreadCallOutData threadCallOutData;
      // A merge-mode entry takes precedence: the thread adopts the stored context object and
      // returns without creating a child flowpath.
      if (null != threadContextLocalsMap) {
        NDTransactionContext threadTransactionContext = threadContextLocalsMap.get(id);
        if (null != threadTransactionContext && NDSysEx.isEnableMergeThreadCallouts() && threadTransactionContext.isUnderTowServiceEntryEnable()) {
          NDTransactionManager.setContext(threadTransactionContext);
          return;
        }
      }
      if (null == threadLocalsMap) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child."  
                                     + " threadLocalsMap is null ");
        return;
      }

      // No entry means the save side skipped this task, for example because of the depth threshold
      // or a failed condition, so the thread keeps its current context.
      threadCallOutData = threadLocalsMap.get(id);
      if (threadCallOutData == null) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child."  
                                     + " No mapping is found for map id: " + id);
        return;
      }

      // The task runs on the thread that submitted it. Its valid context is reset so the child
      // flowpath does not mix with the parent's; it is saved first when restore is enabled so
      // restoreTransactionContext can put it back.
      if (threadCallOutData.getParentThreadID() == Thread.currentThread().getId()) {
        if (NDTransactionManager.getContext().isValidContext())
        {  
          if(NDSys.isEnableTrxCtxRestore()){
            threadCallOutData.ndTransactionContext = NDTransactionManager.getContext();
            threadCallOutData.ndTransactionIPContext = NDTransactionManager.getIPContext();
          }
          NDTransactionManager.reset();
        }
      }
      else if (NDTransactionManager.getContext().isValidContext()) {        
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. dumping flowpath as child flowpath is different from parent flowpath ");

        if(NDSys.isEnableTrxCtxRestore()){
          threadCallOutData.ndTransactionContext = NDTransactionManager.getContext();
          threadCallOutData.ndTransactionIPContext = NDTransactionManager.getIPContext();
        }
        NDTransactionManager.reset();      
      }

      // parentFlowpath is null once resetThreadCallOutData has run, so a second take-up of the
      // same entry stops here. The reset above has already happened by then.
      String parentFP = threadCallOutData.getParentFlowpath();
      if(null == parentFP) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as parent flowpath is found null. id: "+ id);
        return;
      }

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Current thread id: " +  Thread.currentThread().getId() + "child map id: " + id +  "parent thread id: " + threadCallOutData.getParentThreadID()  
                                   + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " urlID: "  
                                   + " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber() 
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                   + " NDTransactionManager.getContext().getTestRunNumber(): "
                                   + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " mapSize: " + threadLocalsMap.size() + " map: " + threadLocalsMap);

      // All thread locals are cleared before any copied values are set, so nothing from the
      // thread's earlier work leaks into the child.
      NDSys.resetAllThreadLocals();
      // The stored timestamp is startTime minus Server.cavEpochDiffTime.
      // dumpThreadPoolExecutorDummyExitMethod subtracts the same offset, so the offsets cancel out
      // in the duration.
      NDTransactionManager.getContext().setFlowPathTimeStampInMS(startTime - Server.cavEpochDiffTime);
      NDTransactionManager.getContext().setTestRunNumber(NDSys.currentTestRun);
      NDTransactionManager.getContext().setTestRunNumberNF(NDSys.currentTestRun);
      NDTransactionManager.getContext().setStatusCode(THREAD_CALL_INDEX);

      NDTransactionManager.getContext().setURLParameters(threadCallOutData.getUrlParams());
      NDTransactionManager.getContext().setURL(threadCallOutData.getUrl());
      // Both the previous-tier sequence and the current thread sequence take the parent's branch
      // point, for example "1.5".
      NDTransactionManager.getContext().setPrevTierSeq(threadCallOutData.getCurrentSeq());
      NDTransactionManager.getContext().setSeqNum(threadCallOutData.getSeqNumber());
      NDTransactionManager.getContext().setLogCompleteFlowPath(threadCallOutData.isCompleteFlowPath(), NDSys.BCIPctOption.CHILDFP);
      NDTransactionManager.getContext().setTargetDepth(threadCallOutData.getTargetDepth());
      NDTransactionManager.getContext().setCurrThreadSeq(threadCallOutData.getCurrentSeq());
      // The trx id is reset and a fresh id taken from NDSys, so the child gets its own flowpath
      // id; parentFP keeps the link to the parent.
      NDTransactionManager.getContext().resetTrxId();
      NDTransactionManager.getContext().setTrxId(NDSys.getTrxId());
      NDTransactionManager.getContext().setBTObj(threadCallOutData.getBtObj());
      NDTransactionManager.getContext().setCorrelationIdHeader(threadCallOutData.getCorrelationIdHdr());
      // Carries the depth incremented at save time, which the depth threshold in
      // saveParentThreadLocals compares against when this child submits further work.
      NDTransactionManager.getContext().setThreadCalloutDepth(threadCallOutData.getThreadCalloutDepth());
      NDTransactionManager.getContext().setThreadCallout(true);
      NDTransactionManager.getContext().setMainTranx(false);
      NDTransactionManager.getContext().setMainFPTranxID( threadCallOutData.getMainFPTranxID());
      NDTransactionManager.getContext().setInstrLevelMethod(threadCallOutData.getInstrLevelMethod());
      NDTransactionManager.getContext().setOtelTraceID(threadCallOutData.getOtelTraceId(),1);
      NDTransactionManager.getContext().setOtelParentID(threadCallOutData.getOtelParentId(),1);
      NDTransactionManager.getContext().setOtelSpanId();
      NDTransactionManager.getContext().setThreadId(Thread.currentThread().getId());
      NDTransactionManager.getContext().setThreadName(Thread.currentThread().getName());
      
      // The CPU, wait and sync baselines are taken here so the child's figures start from take-up
      // rather than from thread start.
      if(NDSys.isCpuAtFlowpathLevel())
        NDSys.checkAndGetFPCPUTime(false);
      if(NDSys.isMethodBreakDownAtFlowpathLevel()){
        NDSys.checkAndGetFPWaitTime(false);
        NDSys.checkAndGetFPSyncTime(false);
      }
      // The sequence is reset after seqNumber was copied, so the copied value is not what the
      // child numbers its own records from.
      NDTransactionManager.getContext().resetSeqNum();
      long tID = Thread.currentThread().getId();
      String firstTierFPID = threadCallOutData.getFirstTierFPID();
      NDTransactionManager.getContext().setFirstTierFPIDSys(firstTierFPID);
      String fpSequence;
      // The header is child trx id, first tier id and parent id joined by colons; merged mode
      // appends the main flowpath id. Child "12", first "5" and parent "9" give "12:5:9:".
      if(NDFlowpathGenerator.mergeFlowpathForThreadCall)
        fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":"+ parentFP + ":" + NDTransactionManager.getContext().getMainFPTranxID();
      else
        fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":"+ parentFP + ":";
      if (executorTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Getting firstTierFPID: " + firstTierFPID + " for tID: " + tID + " NDSys.getTrxId(): " + NDSys.getTrxId() + " fpSequence: " + fpSequence);
      NDFlowpathGenerator.setFPHeaderValues(fpSequence, null, null, null);

      // The dummy method id is resolved on the first thread-pool take-up and reused afterwards.
      // The entry record is written only when the checks in dumpThreadPoolExecutorDummyInitMethod
      // pass.
      if(isFromThreadPool){
        if(dummyMethodId == -1)
          dummyMethodId = NDHelper.getMethodId(dummyMethodName);
        dumpThreadPoolExecutorDummyInitMethod(dummyMethodId, tID, startTime);
      }
      
      // An empty builder is passed together with the thread-callout flag.
      NDFlowpathGenerator.checkToDumpFPSeqBlob(new StringBuilder(""), true);
      // Clearing the snapshot's string fields marks it consumed. The entry itself stays in the map
      // until cleanAndReset expires it.
      resetThreadCallOutData(threadCallOutData);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setChildThreadLocals", "Exception occured:", e);
    }
  }

  /**
   * Same rebuild as the id-keyed method, for a snapshot handed over directly by a wrapper. There
   * is no merge-mode branch, and threadLocalsMap must exist even though it is not read for the
   * lookup; any non-merge save creates it.
   */
  public static void setChildThreadLocals(ThreadCallOutData threadCallOutData, boolean isFromThreadPool) {
    try {
      long startTime = System.currentTimeMillis();

      if (null == threadLocalsMap) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child."  
                                     + " threadLocalsMap is null");
        return;
      }

      if (threadCallOutData == null) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child.");
        return;
      }

      // Same-thread and stale-context handling as the id-keyed take-up: save for restore when
      // enabled, then reset.
      if (threadCallOutData.getParentThreadID() == Thread.currentThread().getId()) {
        if (NDTransactionManager.getContext().isValidContext()) {
          if(NDSys.isEnableTrxCtxRestore()){
            threadCallOutData.ndTransactionContext = NDTransactionManager.getContext();
            threadCallOutData.ndTransactionIPContext = NDTransactionManager.getIPContext();
          }
          NDTransactionManager.reset();
        }
      } else if (NDTransactionManager.getContext().isValidContext()) {
        if(NDSys.isEnableTrxCtxRestore()){
          threadCallOutData.ndTransactionContext = NDTransactionManager.getContext();
          threadCallOutData.ndTransactionIPContext = NDTransactionManager.getIPContext();
        }
        NDTransactionManager.reset();
      }

      // A wrapper run a second time finds its snapshot already cleared and stops here without
      // building another child.
      String parentFP = threadCallOutData.getParentFlowpath();
      if (null == parentFP) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child as parent flowpath is null");
        return;
      }

      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Current thread id: " +  Thread.currentThread().getId() + "parent thread id: " + threadCallOutData.getParentThreadID()  
                                   + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " urlID: "  
                                   + " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber() 
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                   + " NDTransactionManager.getContext().getTestRunNumber(): "
                                   + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " mapSize: " + threadLocalsMap.size() + " map: " + threadLocalsMap);

      NDSys.resetAllThreadLocals();
      NDTransactionManager.getContext().setFlowPathTimeStampInMS(startTime - Server.cavEpochDiffTime);
      NDTransactionManager.getContext().setTestRunNumber(NDSys.currentTestRun);
      NDTransactionManager.getContext().setTestRunNumberNF(NDSys.currentTestRun);
      NDTransactionManager.getContext().setStatusCode(THREAD_CALL_INDEX);

      NDTransactionManager.getContext().setURLParameters(threadCallOutData.getUrlParams());
      NDTransactionManager.getContext().setURL(threadCallOutData.getUrl());
      NDTransactionManager.getContext().setPrevTierSeq(threadCallOutData.getCurrentSeq());
      NDTransactionManager.getContext().setSeqNum(threadCallOutData.getSeqNumber());
      NDTransactionManager.getContext().setLogCompleteFlowPath(threadCallOutData.isCompleteFlowPath(), NDSys.BCIPctOption.CHILDFP);
      NDTransactionManager.getContext().setTargetDepth(threadCallOutData.getTargetDepth());
      NDTransactionManager.getContext().setCurrThreadSeq(threadCallOutData.getCurrentSeq());
      NDTransactionManager.getContext().resetTrxId();
      NDTransactionManager.getContext().setTrxId(NDSys.getTrxId());
      NDTransactionManager.getContext().setBTObj(threadCallOutData.getBtObj());
      NDTransactionManager.getContext().setCorrelationIdHeader(threadCallOutData.getCorrelationIdHdr());
      NDTransactionManager.getContext().setThreadCalloutDepth(threadCallOutData.getThreadCalloutDepth());
      NDTransactionManager.getContext().setThreadCallout(true);
      NDTransactionManager.getContext().setMainTranx(false);
      NDTransactionManager.getContext().setMainFPTranxID( threadCallOutData.getMainFPTranxID());
      NDTransactionManager.getContext().setInstrLevelMethod(threadCallOutData.getInstrLevelMethod());
      NDTransactionManager.getContext().setOtelTraceID(threadCallOutData.getOtelTraceId(),1);
      NDTransactionManager.getContext().setOtelParentID(threadCallOutData.getOtelParentId(),1);
      NDTransactionManager.getContext().setOtelSpanId();
      NDTransactionManager.getContext().setThreadId(Thread.currentThread().getId());
      NDTransactionManager.getContext().setThreadName(Thread.currentThread().getName());

      if(NDSys.isCpuAtFlowpathLevel())
        NDSys.checkAndGetFPCPUTime(false);
      if(NDSys.isMethodBreakDownAtFlowpathLevel()){
        NDSys.checkAndGetFPWaitTime(false);
        NDSys.checkAndGetFPSyncTime(false);
      }
      NDTransactionManager.getContext().resetSeqNum();
      long tID = Thread.currentThread().getId();
      String firstTierFPID = threadCallOutData.getFirstTierFPID();
      NDTransactionManager.getContext().setFirstTierFPIDSys(firstTierFPID);
      String fpSequence;
      if(NDFlowpathGenerator.mergeFlowpathForThreadCall)
        fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":"+ parentFP + ":" + NDTransactionManager.getContext().getMainFPTranxID();
      else
        fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":"+ parentFP + ":";
      if (executorTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Getting firstTierFPID: " + firstTierFPID + " for tID: " + tID + " NDSys.getTrxId(): " + NDSys.getTrxId() + " fpSequence: " + fpSequence);
      NDFlowpathGenerator.setFPHeaderValues(fpSequence, null, null, null);

      if(isFromThreadPool){
        if(dummyMethodId == -1)
          dummyMethodId = NDHelper.getMethodId(dummyMethodName);
        dumpThreadPoolExecutorDummyInitMethod(dummyMethodId, tID, startTime);
      }
      
      NDFlowpathGenerator.checkToDumpFPSeqBlob(new StringBuilder(""), true);
      resetThreadCallOutData(threadCallOutData);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setChildThreadLocals", "Exception occured:", e);
    }
  }
  
  /**
   * Method to dump dummy init Method for thread pool executor.
   */
  public static void dumpThreadPoolExecutorDummyInitMethod(int mid, long tid, long startTime) {
    try {
      // No entry record is written when the test run changed since the context was set. Exit
      // records apply the same rule, so entries and exits stay paired.
      if (NDSys.currentTestRun != NDSys.getThreadLocalTestRunNumber()) {
        if (executorTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping Threadpool dummy init method Record . currentTestRun (" + NDSys.currentTestRun
                                     + ") is not matched with thread local test run (" + NDSys.getThreadLocalTestRunNumber() + "). LogCompleteFlowPath= "
                                     + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber()
                                     + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
        return;
      }
      // A target depth below 1 means this flowpath is not recorded, so no dummy entry is written.
      if (NDSys.getThreadLocalTargetDepth() < 1) {
        if (executorTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping Threadpool dummy init method Record . LogCompleteFlowPath= "
                                     + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber()
                                     + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
        return;
      }
      
      if (executorTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for thread call out case.");
      // The dummy method becomes the service method of the child flowpath, with its sequence
      // advanced by one for this record.
      NDTransactionManager.getContext().setServiceMethodId(mid);
      NDTransactionContext contextObj = NDTransactionManager.getContext();
      contextObj.setSeqNum(contextObj.getSeqNum() + 1);

      // Exit-only mode uses the new-format entry. Otherwise the thread id is added to the blob
      // only when dumpThreadIDInSeqBlob is set.
      if (!NDSys.isDumpOnlyMethodExitInFP) {
        if (NDSysEx.dumpThreadIDInSeqBlob) {
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(NDSys.getTrxId(), 0, mid, startTime, 0L, -1L, -2L, -2L, tid);
        } else {
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(NDSys.getTrxId(), 0, mid, startTime, 0L, -1L, -2L, -2L);
        }
      } else {
        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(NDSys.getTrxId(), 0, mid, startTime, 0L, -1L, -2L, -2L);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyInitMethod", "Error in dumping method entry. Method : " + mid, e);
    }
  }

  /**
   * Method to dump dummy exit Method for thread pool executor.
   */
  public static void dumpExitMethod() {
    // Merge-mode contexts are shared with the parent and never got a dummy entry, so no exit is
    // written for them.
    if(NDSysEx.isEnableMergeThreadCallouts()  && NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
      return;
    }
    // isThreadCallout is set only by setChildThreadLocals, so the exit record and trx id reset
    // happen only on threads that took up a snapshot.
    if(NDTransactionManager.getContext().isThreadCallout()) 
    {   
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpExitMethod", "going to reset thread callouts");
      // Uses the id cached at take-up. If it was never resolved, the exit method's guard skips the
      // record.
      dumpThreadPoolExecutorDummyExitMethod(dummyMethodId, Thread.currentThread().getId());
      NDTransactionManager.getContext().setThreadFromPool(false);
      // The trx id is reset after the exit record is written, because the record uses the current
      // id.
      NDSys.resetTrxId();
    }
    else
    {  
      // The stack trace is collected on every call down this branch, even when the error log level
      // is too low to write it.
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      StringBuilder ss = new StringBuilder();
      for (StackTraceElement st : stackTrace) {
        ss.append(st).append("\n");
      }
      if(NDSys.getEnableBCIErrorlog() > 1)
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpExitMethod", "Invalid context not reset trx id. " + NDTransactionManager.getContext() + " \n" + ss);
    }
  }

  /**
   * Writes the exit record for the dummy method. It applies the same test-run and depth checks as
   * the entry record, plus a guard for an unresolved method id.
   */
  public static void dumpThreadPoolExecutorDummyExitMethod(int mid, long tid) {
    try {
      if (NDSys.currentTestRun != NDSys.getThreadLocalTestRunNumber()) {
        if (executorTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping Threadpool dummy exit method Record . currentTestRun (" + NDSys.currentTestRun
                                     + ") is not matched with thread local test run (" + NDSys.getThreadLocalTestRunNumber() + "). LogCompleteFlowPath= "
                                     + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber()
                                     + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
        return;
      }
      if (NDSys.getThreadLocalTargetDepth() < 1) {
        if (executorTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping Threadpool dummy exit method Record . LogCompleteFlowPath= "
                                     + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber()
                                     + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
        return;
      }
      // Catches the unresolved -1 dummy id as well as any other non-positive id.
      if(mid < 1){
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyExitMethod", "Not dumping Threadpool dummy exit method Record . LogCompleteFlowPath= "
                                     + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber()
                                     + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth() + " mid = " + mid + " tid = " + tid);
        return;
      }
      
      // Close any pending coherence call state for the current flowpath
      NDThreadBackendCalloutManager.handleExitOfCoherenceCallForCurrFlowpath();
      
      // Elapsed milliseconds since take-up. With an entry at T0 stored as T0 - D and an exit at
      // T1, (T1 - D) - (T0 - D) gives T1 - T0, cast to int.
      int duration = (int)((System.currentTimeMillis() - Server.cavEpochDiffTime) - NDTransactionManager.getContext().getFlowPathTimeStampInMS());

      NDTransactionContext contextObj = NDTransactionManager.getContext();
      contextObj.setSeqNum(contextObj.getSeqNum() + 1);
      // The record format follows the same exit-only and thread-id options as the entry record.
      if (!NDSys.isDumpOnlyMethodExitInFP) {
        if (NDSysEx.dumpThreadIDInSeqBlob) {
          NDFlowpathGenerator.updateFPSeqBlob(NDSys.getTrxId(), duration, mid, 0L, 1L, -2L, 0L, -1L, -2L, -2L, tid);
        } else {
        NDFlowpathGenerator.updateFPSeqBlob(NDSys.getTrxId(), duration, mid, 0L, 1L, -2L, 0L, -1L, -2L, -2L);
        }
      } else {
        NDFlowpathGenerator.updateOnlyMethodExitFPSeqBlob(NDSys.getTrxId(), duration, mid, 0L, 1L, -2L, 0L, -1L, -2L, -2L, 0L, NDTransactionManager.getContext().getSeqNum());
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyInitMethod", "Error in dumping method entry. Method : " + mid, e);
    }
  }
    
  /**
   * Clears the string fields that identify the parent, with parentFlowpath acting as the consumed
   * marker. The timestamp, BT object, depth and restore contexts stay in place.
   */
  private static void resetThreadCallOutData(ThreadCallOutData threadCallOutData){
    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetThreadCallOutData called for thread id: " + Thread.currentThread().getId());
    threadCallOutData.setUrlParams(null);
    threadCallOutData.setParentFlowpath(null);
    threadCallOutData.setPrevTierSeqNumber(null);
    threadCallOutData.setSeqPrefix(null);
    threadCallOutData.setCurrentSeq(null);
    threadCallOutData.setCorrelationIdHdr(null);
  }
  /**
   * Removes thread callout data that has been idle longer than the thread idle timeout, and the
   * merged callouts' contexts whose transaction has ended.
   */
  public static void cleanAndReset(long currTimeStamp) {
    if (executorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,  "", "", "cleanAndReset called.");

    try {    
      // The sweep time is recorded before the work, so an exception still postpones the next sweep
      // by a full period.
      lastCleanupTime = currTimeStamp;

      // A merged callout's entry is the parent's live context. Once that transaction has ended,
      // its context is reset and no longer valid, and no child can take it up, so it goes here.
      if (null != threadContextLocalsMap)
        threadContextLocalsMap.values().removeIf(context -> !context.isValidContext());
      // With no snapshot map, only merge-mode contexts can be pruned.
      if (null == threadLocalsMap)
        return;

      // The ConcurrentHashMap iterator is weakly consistent and supports remove, so saves can run
      // during the sweep. Entries added mid-sweep have fresh stamps and are kept.
      Iterator<Map.Entry<Long, ThreadCallOutData>> iterator = (threadLocalsMap.entrySet()).iterator();
      while (iterator.hasNext()) {
        Map.Entry<Long, ThreadCallOutData> keyValue = iterator.next();
        long threadID = (keyValue.getKey().longValue());
        ThreadCallOutData threadCallOutData = keyValue.getValue();
        // An entry is removed once it has not been refreshed for longer than threadIdleTimeout.
        // For example, with the 10000 ms default, an entry last used at t=0 goes at the first
        // sweep after t=10000.
        if (currTimeStamp - threadCallOutData.getLastUsedTimeStamp() > threadIdleTimeout) {
          if (executorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "Removing unused Thread data from map. Removed id: " + threadID);
          iterator.remove();
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "cleanAndReset", "Error in cleaning thread data object. ", e);
    }
  }
  
  /**
   * Stores the object returned by getContext() under id with no snapshot, so the reactor's other
   * thread later adopts that same object through setChildThreadLocalsForReactor. Unlike the other
   * saves, it does not check whether callouts are enabled.
   */
  public static void saveParentThreadLocalsForReactor(long id) {
    try {
      if (NDTransactionManager.getContext() == null || !NDTransactionManager.getContext().isValidContext()) {
        return;
      }
      if (executorTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForReactor called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " 
                                   + NDTransactionManager.getContext().getURLParameters() + " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber()
                                   + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() 
                                   + " NDTransactionManager.getContext().getTestRunNumber(): " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth());
     
      
      // Created with the same double-checked pattern as the merge-mode path. It shares one map
      // with merge-mode callouts, so reactor and merge keys can collide.
      if(null == threadContextLocalsMap){
        synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
        lastCleanupTime = System.currentTimeMillis();
      if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id  + " lastCleanupTime: " + lastCleanupTime);
      }  
      threadContextLocalsMap.put(id, NDTransactionManager.getContext());
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadmergeCallout "+ id +" . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
      
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForReactor", "Exception occured:", e);
    }
  }
  
  /**
   * Keys the reactor by its hash code and saves only when the current context is valid. This is
   * checked again inside the long overload.
   */
  public static void saveParentThreadLocalsForReactor(Object reactor) {
    try {
      if (null == reactor) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForReactor called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
        return;
      }
      
      String clname = reactor.getClass().getName();
      if (executorTraceLevel > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForReactor", "reactor class name : " + clname);
      
      int hashCode = reactor.hashCode();
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForReactor called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());
     
      if(NDTransactionManager.getContext().isValidContext())
        saveParentThreadLocalsForReactor(hashCode);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocalsForReactor", "Exception occured:", e);
    }
  }
  
  /**
   * Worker-side counterpart of saveParentThreadLocalsForReactor(Object): it hashes the same
   * reactor object to find the stored context.
   */
  public static void setChildThreadLocalsForReactor(Object reactor) {
    try {
      if (null == reactor) {
        if (executorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForReactor called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
        return;
      }
      int hashCode = reactor.hashCode();
      if (executorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForReactor called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
      
      setChildThreadLocalsForReactor(hashCode);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setChildThreadLocalsForReactor", "Exception occured:", e);
    }
  }
  
  
   /**
    * Installs the stored context on the running thread. An entry missing from the map, or a map
    * that does not exist, leaves the thread unchanged.
    */
   public static void setChildThreadLocalsForReactor(long id) {
     try {
       if (null == threadContextLocalsMap) {
         return;
       }
       
       NDTransactionContext threadTransactionContext = threadContextLocalsMap.get(id);
       if (null == threadTransactionContext) {
         return;
       }
       // An existing valid context is only traced; it is replaced below either way.
       if (NDTransactionManager.getContext().isValidContext()) {
         if (executorTraceLevel > 1)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Already associated with child thread : " + NDTransactionManager.getContext().toString() + " Current thread name : " + Thread.currentThread().getName() + " Current Thread id : "   + Thread.currentThread().getId());
       }
       NDTransactionManager.setContext(threadTransactionContext);
       
     } catch (Exception e) {
       NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setChildThreadLocals", "Exception occured:", e);
     }
   }
   
   /**
    * Drops a reactor's stored context. Returns early when the map exists but has no such key, and
    * does nothing when the map was never created.
    */
   public static void resetReactor(Object reactor) {
     try{
       if (null == reactor) {
         if (executorTraceLevel > 1)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetReactor called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
         return;
       }
       int hashCode = reactor.hashCode();
       // map is keyed by Long, so the int hash code is widened before lookup
       if(null != threadContextLocalsMap && !threadContextLocalsMap.containsKey((long) hashCode)){
         return;
       }
       
       if (executorTraceLevel > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetReactor called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
       
       if(null != threadContextLocalsMap){
         threadContextLocalsMap.remove((long) hashCode);
       }
     }catch(Exception e){
       if(NDSys.getEnableBCIErrorlog() >1) NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "resetReactor", "Exception occured:", e);
     }
   }
   
   /**
    * Puts back the context and IP context that setChildThreadLocals stored on the snapshot when it
    * reset a valid context, using the same hash key. Only the non-null parts are installed.
    */
   public static void restoreTransactionContext(long hashcode) {
    if(!NDSys.isEnableTrxCtxRestore()){
      return;
    }
     // Reads threadLocalsMap without a null check, so it assumes a non-merge save has created the
     // map.
     ThreadCallOutData threadCallOutData = threadLocalsMap.get(hashcode);
     if(threadCallOutData != null){
       if(threadCallOutData.ndTransactionContext != null){
         NDTransactionManager.setContext(threadCallOutData.ndTransactionContext);
       }
       if(threadCallOutData.ndTransactionIPContext != null){
         NDTransactionManager.setIPContext(threadCallOutData.ndTransactionIPContext);
       }
     }
   }
   
   /**
    * Snapshot-based counterpart for wrappers that hold the snapshot directly; a null snapshot is
    * ignored.
    */
   public static void restoreTransactionContext(ThreadCallOutData threadCallOutData) {
     if(!NDSys.isEnableTrxCtxRestore()){
       return;
     }
     if(threadCallOutData != null){
       if(threadCallOutData.ndTransactionContext != null){
         NDTransactionManager.setContext(threadCallOutData.ndTransactionContext);
       }
       if(threadCallOutData.ndTransactionIPContext != null){
         NDTransactionManager.setIPContext(threadCallOutData.ndTransactionIPContext);
       }
     }
   }

  /**
   * Wraps every task when useWrapping is set. Otherwise only lambda-like classes are wrapped;
   * their hash codes are not used for keying and they are not retransformed.
   */
  public static boolean isWrappingNeeded(Runnable runnable) {
    return ThreadCallOutHandler.isUseWrapping() || isLambdaClassExpression(runnable.getClass().getName());
  }

  public static boolean isWrappingNeeded(Callable callable) {
    return ThreadCallOutHandler.isUseWrapping() || isLambdaClassExpression(callable.getClass().getName());
  }

  /**
   * Called on entry to a monitored thread call when enableThreadCalloutDepth is set. A negative
   * counter is clamped to 0 before the increment, so the first entry always yields depth 1.
   */
  public static void entryOnThreadCall(Object obj){
    try{
      if(!ThreadCallOutHandler.enableThreadCalloutDepth){
        return;
      }
      if (NDTransactionManager.getContext().getChildThreadCalloutDepth() < 0) {
        NDTransactionManager.getContext().setChildThreadCalloutDepth(0);
      }
      NDTransactionManager.getContext().setChildThreadCalloutDepth(NDTransactionManager.getContext().getChildThreadCalloutDepth() + 1);
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "NDSys |  entryOnThreadCall called. Incrementing backend depth: "  + NDTransactionManager.getContext().getChildThreadCalloutDepth() + " flowpathID="
                               + NDTransactionManager.getContext().getTrxId() + " Class name = " + obj.getClass().getName() + " Stack trace = " + NDSysEx.printStacktraceforThread());
      // From depth 2 up, a stack trace is traced, showing where the nested call came from.
      if(NDTransactionManager.getContext().getChildThreadCalloutDepth() >= 2 && NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "ThreadCallOutHandler | entryOnThreadCall |   Stack trace = " +  NDSysEx.printStacktraceforThread());
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "entryOnThreadCall", "Exception occurred:", e);
    }
  }
  
  /**
   * Exit counterpart of entryOnThreadCall. The counter is decremented only while positive, so an
   * unmatched exit never drives it below 0.
   */
  public static void exitOnThreadCall(Object obj){
    try{
      if(!ThreadCallOutHandler.enableThreadCalloutDepth){
        return;
      }
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "NDSys | exitOnThreadCall called. After decreasing threadCallout depth. childThreadCalloutDepth ="  + NDTransactionManager.getContext().getChildThreadCalloutDepth() + " flowpathID="
                               + NDTransactionManager.getContext().getTrxId() + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + "class name = " + obj.getClass().getName());
      if (NDTransactionManager.getContext().getChildThreadCalloutDepth() > 0) {
        NDTransactionManager.getContext().setChildThreadCalloutDepth(NDTransactionManager.getContext().getChildThreadCalloutDepth() - 1);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "exitOnThreadCall", "Exception occurred:", e);
    }
  }
  
  /**
   * Decides whether the wrapper variants capture a task. When either enableThreadCalloutDepth or
   * the new thread callout is off, the answer is always true. Otherwise a task is captured only
   * when the child callout depth counter is 0.
   */
  public static boolean isValidateThreadCondition(Object obj){
    if(!ThreadCallOutHandler.enableThreadCalloutDepth){
      return true;
    }
    if ( !NDSys.isEnableNewThreadCallout()){
      return true;
    }
    int childThreadCalloutDepth = NDTransactionManager.getContext().getChildThreadCalloutDepth();
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "NDSys | isValidateThreadCondition | . childThreadCalloutDepth= " + childThreadCalloutDepth + " Class name = " + obj.getClass().getName());
    // For example, a submission made after one entryOnThreadCall has depth 1 and returns false, so
    // the task is submitted unwrapped and without a snapshot.
    if(childThreadCalloutDepth != 0) {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "NDSys | isValidateThreadCondition | . childThreadCalloutDepth= " + childThreadCalloutDepth);
      
      return false;
    }
    return true;
  }
  /**
   * Data bean class for bookkeeping data for cross thread containing parent thread id,
   * parent flowpath id and other FP data.
   *
   */
  public static class ThreadCallOutData implements Comparable<ThreadCallOutData> {

    /**
     * urlParams, parentFlowpath, prevTierSeqNumber, seqPrefix and currentSeq are cleared by
     * resetThreadCallOutData once a child takes the snapshot up.
     */
    String urlParams = null;
    String parentFlowpath = null;
    String prevTierSeqNumber = null;
    String seqPrefix = null;
    String currentSeq = null;
    String firstTierFPID = null;
    String url = null;
    private String correlationIdHdr = null;
    /**
     * Filled in at take-up, not at save, with the child thread's previous context when restore is
     * enabled. The restoreTransactionContext methods read it back.
     */
    NDTransactionContext ndTransactionContext = null;
    NDIPContext ndTransactionIPContext = null;
    long seqNumber = 0;
    int targetDepth = 0;
    /**
     * Copied into the child context with the CHILDFP option by setChildThreadLocals.
     */
    boolean isCompleteFlowPath = false;
    /**
     * Compared with the running thread's id at take-up to detect a task running on its own
     * submitting thread.
     */
    long parentThreadID = 0;
    /**
     * Set at each save. cleanAndReset expires the entry by it, and compareTo orders snapshots by
     * it.
     */
    long lastUsedTimeStamp = 0L;
    public void setParentFPStartTime(long asyncStartTime) {
      this.parentFPStartTime = asyncStartTime;
      
    }
    long parentFPStartTime = 0L;
    int parentStatusCode;
    long parentCPUTime = 0;
    long parentWaitTime = 0;
    long parentSyncTime = 0;
    public long getParentFPStartTime() {
      return parentFPStartTime;
    }

    public int getParentStatusCode() { 
      return parentStatusCode;
    }

    public void setParentStatusCode(int parentStatusCode) { 
      this.parentStatusCode = parentStatusCode;
    }

    /**
     * Starts at -1, and none of the code here changes it.
     */
    int parentReqHashCode = -1;
    byte[] parentFPHeaderRecord = null;
    boolean isParentFPHeaderDumped = false;
    int parentFPHeaderLength = 0;

    byte[] parentFPIncomSeqBlobRecord = null;
    int parentFPIncomSeqBlobLength = 0;

    public int getParentFPHeaderLength() {
      return parentFPHeaderLength;
    }

    public void setParentFPHeaderLength(int parentFPHeaderLength) {
      this.parentFPHeaderLength = parentFPHeaderLength;
    }

    public byte[] getParentFPHeaderRecord() {
      return parentFPHeaderRecord;
    }

    public void setParentFPHeaderRecord(byte[] parentFPHeaderRecord) {
      this.parentFPHeaderRecord = parentFPHeaderRecord;
    }

    public boolean isParentFPHeaderDumped() {
      return isParentFPHeaderDumped;
    }

    public void setParentFPHeaderDumped(boolean isParentFPHeaderDumped) {
      this.isParentFPHeaderDumped = isParentFPHeaderDumped;
    }

   public int getParentReqHashCode() {
      return parentReqHashCode;
    }

    public void setParentReqHashCode(int parentReqHashCode) {
      this.parentReqHashCode = parentReqHashCode;
    }


    public long getParentCPUTime() {
      return parentCPUTime;
    }

    public void setParentCPUTime(long parentCPUTime) {
      this.parentCPUTime = parentCPUTime;
    }

    public long getParentWaitTime() {
      return parentWaitTime;
    }

    public void setParentWaitTime(long parentWaitTime) {
      this.parentWaitTime = parentWaitTime;
    }

    public long getParentSyncTime() {
      return parentSyncTime;
    }

    public void setParentSyncTime(long parentSyncTime) {
      this.parentSyncTime = parentSyncTime;
    }

    String mainFPTranxID = null;

    boolean isParentMainThread = true;
    
    /**
     * One more than the saving context's depth; a new snapshot starts at 0 until a save sets it.
     */
    int threadCalloutDepth = 0;
    byte instrLevelMethod = 16;
    public byte getInstrLevelMethod() {
      return instrLevelMethod;
    }

    public void setInstrLevelMethod(byte instrLevelMethod) {
      this.instrLevelMethod = instrLevelMethod;
    }

    public int getThreadCalloutDepth() {
      return threadCalloutDepth;
    }

    /**
     * Set to true by the main save methods; the job save leaves it at whatever the entry already
     * holds.
     */
    public boolean isdumpFlowpath = true;
    
    public boolean isIsdumpFlowpath() {
      return isdumpFlowpath;
    }

    public void setIsdumpFlowpath(boolean isdumpFlowpath) {
      this.isdumpFlowpath = isdumpFlowpath;
    }

    public void setThreadCalloutDepth(int threadCalloutDepth) {
      this.threadCalloutDepth = threadCalloutDepth;
    }
    
    /**
     * The trace id starts empty and is overwritten with the parent's trace id on save.
     */
    String OtelTraceId = "";
    public String getOtelTraceId() {
      return OtelTraceId;
    }

    public void setOtelTraceId(String otelTraceId) {
      OtelTraceId = otelTraceId;
    }

    public String getOtelParentId() {
      return OtelParentId;
    }

    public void setOtelParentId(String otelParentId) {
      OtelParentId = otelParentId;
    }

    /**
     * Holds the parent's span id, which the child sets as its parent id before creating its own
     * span id.
     */
    String OtelParentId = "";

    public boolean isParentMainThread() {
      return isParentMainThread;
    }

    public void setParentMainThread(boolean isParentMainThread) {
      this.isParentMainThread = isParentMainThread;
    }

    public String getMainFPTranxID() {
      return mainFPTranxID;
    }

    public void setMainFPTranxID(String mainFPTranxID) {
      this.mainFPTranxID = mainFPTranxID;
    }

    public byte[] getParentFPIncomSeqBlobRecord() {
      return parentFPIncomSeqBlobRecord;
    }

    public void setParentFPIncomSeqBlobRecord(byte[] parentFPIncomSeqBlobRecord) {
      this.parentFPIncomSeqBlobRecord = parentFPIncomSeqBlobRecord;
    }

    public int getParentFPIncomSeqBlobLength() {
      return parentFPIncomSeqBlobLength;
    }

    public void setParentFPIncomSeqBlobLength(int parentFPIncomSeqBlobLength) {
      this.parentFPIncomSeqBlobLength = parentFPIncomSeqBlobLength;
    }

    /**
     * The parent's BT threshold object, copied into the child context. The job save path requires
     * it to be non-null.
     */
    NDBTConfigModel.BTThreashold btObj = null;

    public long getLastUsedTimeStamp() {
      return lastUsedTimeStamp;
    }

    public void setLastUsedTimeStamp(long lastUsedTimeStamp) {
      this.lastUsedTimeStamp = lastUsedTimeStamp;
    }
    
    public String getUrlParams() {
      return urlParams;
    }

    public void setUrlParams(String urlParams) {
      this.urlParams = urlParams;
    }

    public String getParentFlowpath() {
      return parentFlowpath;
    }

    public void setParentFlowpath(String flowpathID) {
      this.parentFlowpath = flowpathID;
    }

    public long getSeqNumber() {
      return seqNumber;
    }

    public void setSeqNumber(long seqNumber) {
      this.seqNumber = seqNumber;
    }

    public String getPrevTierSeqNumber() {
      return prevTierSeqNumber;
    }

    public void setPrevTierSeqNumber(String prevTierSeqNumber) {
      this.prevTierSeqNumber = prevTierSeqNumber;
    }

    public int getTargetDepth() {
      return targetDepth;
    }

    public void setTargetDepth(int targetDepth) {
      this.targetDepth = targetDepth;
    }

    public boolean isCompleteFlowPath() {
      return isCompleteFlowPath;
    }

    public void setCompleteFlowPath(boolean isCompleteFlowPath) {
      this.isCompleteFlowPath = isCompleteFlowPath;
    }

    public String getSeqPrefix() {
      return seqPrefix;
    }

    public void setSeqPrefix(String seqPrefix) {
      this.seqPrefix = seqPrefix;
    }

    public String getCurrentSeq() {
      return currentSeq;
    }

    public void setCurrentSeq(String currentSeq) {
      this.currentSeq = currentSeq;
    }
    
    public long getParentThreadID() {
      return parentThreadID;
    }

    public void setParentThreadID(long parentThreadID) {
      this.parentThreadID = parentThreadID;
    }
    
    public String getFirstTierFPID() {
      return firstTierFPID;
    }

    public void setFirstTierFPID(String firstTierFPID) {
      this.firstTierFPID = firstTierFPID;
    }
    
    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public NDBTConfigModel.BTThreashold getBtObj() {
      return btObj;
    }

    public void setBtObj(NDBTConfigModel.BTThreashold btObj) {
      this.btObj = btObj;
    }

    @Override
    public String toString() {
      // Only the core identifying fields are printed. The restore contexts, depth, timings and
      // byte records are left out, which keeps trace lines of the whole map short.
      return "ThreadCallOutData [urlParams=" + urlParams + ", parentFlowpath=" + parentFlowpath + ", prevTierSeqNumber=" + prevTierSeqNumber + ", seqPrefix=" + seqPrefix + ", currentSeq=" + currentSeq + ", firstTierFPID=" + firstTierFPID + ", url="
          + url + ", seqNumber=" + seqNumber + ", targetDepth=" + targetDepth + ", isCompleteFlowPath=" + isCompleteFlowPath + ", parentThreadID=" + parentThreadID + ", lastUsedTimeStamp=" + lastUsedTimeStamp + ", btObj=" + btObj + "]";
    }

    public String getCorrelationIdHdr() {
      return correlationIdHdr;
    }

    public void setCorrelationIdHdr(String correlationIdHdr) {
      this.correlationIdHdr = correlationIdHdr;
    }
    
    /**
     * Orders snapshots by last-used time, oldest first; snapshots with equal stamps compare as 0.
     */
    @Override
    public int compareTo(ThreadCallOutData threadCallOutData){
      if(this.lastUsedTimeStamp > threadCallOutData.lastUsedTimeStamp)
          return 1;
        else if(this.lastUsedTimeStamp < threadCallOutData.lastUsedTimeStamp)
          return -1; 
        else 
          return 0;  
    }
  }
}
