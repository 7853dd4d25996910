/*
 * Carries tracing state from a thread handing off work to the thread that runs it. A parent-side
 * save copies context fields into a ThreadCallOutData in threadLocalsMap or, in merge and reactor
 * mode, stores the live context in threadContextLocalsMap, keyed by the task's hash code or a
 * thread id. The child looks up the same key, rebuilds or installs its context, writes a flowpath
 * header and, for pool tasks, a dummy entry record that dumpExitMethod closes. Saves also drive
 * sweeps of stale entries, and the executor settings control retransformation of executor and task
 * classes.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTConfigModel;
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

/**
 * All state is static and shared by every thread. The two maps are the only hand-off channel
 * between a saving thread and the thread that restores, so both sides must use the same key: the
 * task hash code, the job hash code or a thread id.
 */
public class ThreadCallOutHandler
{
	/**
	 * The pool, normal-thread and child-side entry points read this first and return at once when
	 * it is false; the reactor methods and the job save path do not check it.
	 */
	private static boolean isThreadCallOutEnabled = false;
	/**
	 * Start of the current cleanup interval in epoch milliseconds. It is set when either map is
	 * first created and by cleanAndReset, and each save compares it with ndMonitorInterval *
	 * threadCleanUpCount.
	 */
	private static long lastCleanupTime = 0;
	/**
	 * cleanAndReset removes snapshots whose last use is older than this. Both setters take seconds
	 * and multiply by 1000, so a configured 30 becomes 30000.
	 */
	private static long threadIdleTimeout =  10000;  // in ms. default is 10 sec
	/**
	 * Stays -1 until the first pool child resolves dummyMethodName through NDHelper.getMethodId.
	 * After that every entry and exit record reuses the cached id, and a later change of
	 * dummyMethodName does not resolve it again.
	 */
	private static int dummyMethodId = -1;
	private static final String DUMMY_METHOD_NAME = "java.lang.Thread.cav_run()V";
	/**
	 * Method name for the dummy entry and exit records around a pool task. The third token of the
	 * thread call-out parameter replaces it, and every call of setThreadCallOutParameters first
	 * resets it to DUMMY_METHOD_NAME.
	 */
	private static String dummyMethodName = DUMMY_METHOD_NAME;

	/**
	 * setChildThreadLocals stores this as the status code of a child context when it restores a
	 * snapshot.
	 */
	public static final int THREAD_CALL_INDEX = -3;

	/**
	 * Method ids for which the job variants add the JobId custom record. HashSet has no internal
	 * locking, so each add here synchronizes on the set itself.
	 */
	public static HashSet<Integer> autoCaptureCustomData = new HashSet<Integer>();

	/**
	 * One snapshot per key, used in copy mode. It is created lazily with double-checked locking on
	 * the class, and volatile makes the new map visible to other threads that test it for null.
	 * Keys are Long, so int hash codes are widened before put and get.
	 */
	public static volatile ConcurrentHashMap<Long, ThreadCallOutData> threadLocalsMap;

	/**
	 * One live parent context per key, used in merge and reactor mode. The child receives the very
	 * same NDTransactionContext object, not a copy, so both threads then work on one context.
	 * Entries leave through resetReactor, or through cleanAndReset once the context is no longer
	 * valid.
	 */
	private static volatile ConcurrentHashMap<Long, NDTransactionContext> threadContextLocalsMap;
	
	
	/**
	 * True only after an executor setting of exactly 1. While true, pool saves of a Runnable or
	 * Callable also retransform the task's class.
	 */
	private static boolean isExecutorEnable = false;
	/**
	 * Gates most trace output of the Runnable and Callable paths; the other paths use
	 * NDSys.bciTraceLevel instead.
	 */
	private static int executorTraceLevel = 0;

	/**
	 * Non-null only while deInstrumentClasses runs, and then holds the class names taken out of
	 * ExecutorClassEntryMap for retransformation.
	 */
	public static HashSet<String> currExecutorEntryList = null;	
	
		
	/**
	 * Parses up to two tokens separated by the literal text "%20": the enable flag, then the trace
	 * level. For "1%202", executor handling is switched on and the trace level becomes 2; for "0",
	 * only the flag changes. A null value throws inside the try and is only logged.
	 */
	public static void setExecutorKeywords(String value,boolean isRuntime)
	{
		try
		{
			String[] arrValue = value.split("%20");
			// String.split always returns at least one element, so this holds for any non-null
			// value. An empty string yields one empty token, which setExecutorEnable then fails to
			// parse and logs.
			if(arrValue.length >= 1)
				setExecutorEnable(arrValue[0], isRuntime);
			if(arrValue.length >= 2)
				setExecutorTraceLevel(arrValue[1]);
		}catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 2)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setExecutorKeywords", "Unable to set Executor keyword value. Passed value : " + value);
		}
	}
	
	
	public static boolean isExecutorEnable() {
		return isExecutorEnable;
	}
	
	/**
	 * Applies the enable flag and keeps instrumentation in step with it. A switch made at runtime
	 * retransforms the loaded executor classes, and any call that leaves the flag off removes
	 * executor instrumentation.
	 */
	public static void setExecutorEnable(String val,boolean isRuntime) {
		try
		{
			boolean prevIsExecutorEnable = isExecutorEnable;
			// Only the integer 1 enables; 0, 2 or -1 all disable. A non-numeric value throws
			// before the field is written, so the previous setting stays.
			isExecutorEnable = (Integer.parseInt(val) == 1)? true : false;
			boolean isChanged = isExecutorEnable != prevIsExecutorEnable;	
			
			// During startup configuration (isRuntime false), no retransformation starts here even
			// when the value changes.
			if(isChanged && isRuntime)
				retransformExecutorClasses();
			// in deInstrument classes list of class to retransform is also maintained			
			if (!isExecutorEnable)
				deInstrumentClasses();
			
		}catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 2)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setNewExecutorEnable", "Unable to set Executor Enabling keyword. Passed value : " + val);
		}
	}
	
	public static int getExecutorTraceLevel() {
		return executorTraceLevel;
	}
	
	/**
	 * A value that does not parse leaves the previous trace level in place, and the failure is
	 * logged only when the error log level is above 2.
	 */
	public static void setExecutorTraceLevel(String val) {
		try
		{
			executorTraceLevel = Integer.parseInt(val);
		}catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 2)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setExecutorTraceLevel", "Unable to set Executor trace level keyword. Passed value : " + val);
		}
	}

	
	public static boolean isThreadCallOutEnabled()
	{
		return isThreadCallOutEnabled;
	}
	
	/**
	 * Parses up to three "%20"-separated tokens: the enable value, the idle timeout in seconds,
	 * and the dummy method name. For "1%2030%20X.run()V", call-out is enabled, threadIdleTimeout
	 * becomes 30000 ms and the dummy method name becomes X.run()V.
	 */
	public static void setThreadCallOutParameters (String threadCallOutParam)
	{
		try
		{
			// All three settings go back to their defaults first, so a token left out means the
			// default rather than the previous value. If parsing fails part way, fields already
			// set keep their new values: "1%20abc" leaves call-out enabled and the timeout at
			// 10000.
			isThreadCallOutEnabled = false;
			threadIdleTimeout =  10000;
			dummyMethodName = DUMMY_METHOD_NAME;
			String[] ParamVal = threadCallOutParam.split("%20");
			int threadCallOutValue =Integer.parseInt(ParamVal[0]);
			// Any value of zero or below disables call-out; any positive value enables it.
			if(threadCallOutValue <= 0)
			{
				isThreadCallOutEnabled = false;
			}
			else
			{
				isThreadCallOutEnabled = true;
			}
			
			//THREADIDLETIMEOUT
			if (ParamVal.length > 1)
				threadIdleTimeout = Integer.parseInt(ParamVal[1]) * 1000; //converting sec to millisec
			
			// A third token replaces the dummy method name. It takes effect only while
			// dummyMethodId is still unresolved, because the id is cached after the first pool
			// child uses it.
			if (ParamVal.length > 2)
				dummyMethodName = ParamVal[2];
			
			if (NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setThreadCallOutEnabled called. isThreadCallOutEnabled: " + isThreadCallOutEnabled + " threadIdleTimeout: " + threadIdleTimeout + " dummyMethodName: " + dummyMethodName); 
		}catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setThreadCallOutEnabled", "Exception occured:" , e); 
		}
	}

	/**
	 * Takes seconds. The product is computed in int before widening to long, so inputs above
	 * 2147483 seconds overflow; 15 gives 15000 ms.
	 */
	public static void setThreadIdleTimeOut(int ThreadIdleTimeOut)
	{
		threadIdleTimeout = ThreadIdleTimeOut * 1000;
	}
	
	public static long getThreadIdleTimeout()
	{
		return threadIdleTimeout;
	}
	
	/**
	 * Removes executor instrumentation in three steps: copy every class name from
	 * ExecutorClassEntryMap into currExecutorEntryList, empty the map, then retransform those
	 * classes. The map is already empty when retransformClasses runs.
	 */
	public static  void deInstrumentClasses()
	{
		currExecutorEntryList = new HashSet<String>();
		 //add list of class to  retransform for removal of instrumentation
		Set<String> keys = NDClassTypeConfig.ExecutorClassEntryMap.keySet();
		
		try
		{	
			Iterator<String> itr = keys.iterator();

			while (itr.hasNext()) {

				String key = itr.next();
				currExecutorEntryList.add(key);
			}
			
			//reset map
			NDClassTypeConfig.ExecutorClassEntryMap.clear();
			
			// An empty map means nothing was instrumented, so retransformation is skipped.
			if(!currExecutorEntryList.isEmpty())
			{
				//retransform classes
				NDAutoInstrumentation.retransformClasses(currExecutorEntryList);	
			}
		}	
		
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "deInstrumentClasses", "Exception occured while deInstrumenting classes. ",e); 
		}
		// Runs after both the try and the catch, so the list never outlives the call, even when
		// retransformation throws.
		currExecutorEntryList = null;
	}
	
	
	/**
	 * Scans every loaded class, registers each executor implementation in ExecutorClassEntryMap,
	 * and retransforms it so the transformer sees it again. Does nothing while executor handling
	 * is off.
	 */
	public static void retransformExecutorClasses()
	{
		if (getExecutorTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformExecutorClasses called."); 
		try
		{		
			if(isExecutorEnable())
			{
				Class[] c = NDSys.instrumentation.getAllLoadedClasses();
				for(int i = 0 ; i<c.length ; i++)
				{
				   // Each class is checked and retransformed on its own. A failure on one class is
				   // logged and the loop moves on to the next.
				   if( NDEntryPointsProcessor.isExecutorImplCheckUsingClsObj(c[i], c[i].getName()))
				    {
						NDEntryPointsProcessor.addOrRemoveFromMaps("Executor", 1, c[i].getName(), NDClassTypeConfig.ExecutorClassEntryMap);
						  
						  if(NDSys.getBCITrace()>0)
							  NDListener.logBCITrace(Server.TestRunIDValue,"","","transforming class: " +  c[i].getName()); 
						  
						  // Lambda classes generated at runtime are still registered above but are
						  // never retransformed, because the JVM generally rejects
						  // retransformation of such classes.
						  if(!c[i].getName().contains("$$Lambda"))
						  {  
							  try
							  {
							     // Retransformation can fail with an Error, such as a class format
							     // or verification error, as well as with an exception, so both
							     // are caught for each class.
							     NDSys.instrumentation.retransformClasses(c[i]);
							  }catch(Exception e)
							  {
								  if(NDSys.getEnableBCIErrorlog() > 0)
									  NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformExecutorClasses", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
								 
						
							  }catch(Error er)
							  { 
								  if(NDSys.getEnableBCIErrorlog() > 0)
									  NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformExecutorClasses", "Error in transforming class. Error:" + er.getMessage() + " " + Arrays.toString(er.getStackTrace())); 
								
							  }
						 }
					}
			        
				}				
		    }
		}
		
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformExecutorClasses", "Exception occured in retransforming classes...",e);
		}
	}
	
	
	/**
	 * Parent-side hook for a Runnable handed to a pool. It saves a snapshot keyed by
	 * runnable.hashCode() only when call-out is enabled, the context's target depth is non-zero,
	 * and the context belongs to the current test run; a context stamped for run 4 while run 5 is
	 * current is skipped. For the lookup to match, the child must later pass the same object, or
	 * one with an equal hash code, to setChildThreadLocalsForThreadPool.
	 */
	public static void saveParentThreadLocalsForThreadPool(java.lang.Runnable runnable)
	{
		if(!isThreadCallOutEnabled)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
			return;
		}
		if((NDSys.getThreadLocalTargetDepth() != 0 && NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber()))
		{
			if(null == runnable)
			{
				if(executorTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
				return;
			}
			
			// Marks the parent context as handing work to a pool before the snapshot is taken.
			NDTransactionManager.getContext().setThreadFromPool(true);
			// Two tasks with equal hash codes share one map entry. A later save overwrites the
			// fields of that snapshot, even if the first child has not read it yet.
			int hashCode = runnable.hashCode();
			
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());
			saveParentThreadLocals(hashCode);
			
			// Retransformation runs after the save, so the snapshot exists even if class
			// instrumentation fails.
			if(isExecutorEnable())
				retransformRunnable(runnable);
		}
		else
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
		}
	}
	
	/**
	 * Same guards and steps as the Runnable variant, keyed by callable.hashCode(); the class
	 * retransformed is the Callable's.
	 */
	public static void saveParentThreadLocalsForThreadPool(Callable callable)
	{
		if(!isThreadCallOutEnabled)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
			return;
		}
		if((NDSys.getThreadLocalTargetDepth() != 0 && NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber()))
		{
			if(null == callable)
			{
				if(executorTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as callable object is found null. Parent thread id: " + Thread.currentThread().getId());
				return;
			}
			
			NDTransactionManager.getContext().setThreadFromPool(true);
			int hashCode = callable.hashCode();
			
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());
			saveParentThreadLocals(hashCode);
			
			if(isExecutorEnable())
				retransformRunnable(callable);
		}
		else
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
		}
	}

	/**
	 * Walks up from runnableClass looking for a class that declares run or call, and stops at
	 * java.lang.Object by returning null. When both lookups fail, the class found by the recursive
	 * call is returned.
	 */
	public static Class getRunnableClass(Class runnableClass)
	{
		try
		{
			if(null != runnableClass)
			{	
				Method method = null;
				try
				{
					// The name test ignores case. Reaching Object ends the walk with null, so a
					// class that declares neither run nor call anywhere below Object yields null.
					if(runnableClass.getName().equalsIgnoreCase("java.lang.Object"))
					{
						return null;
					}
					// getDeclaredMethod sees only methods declared on this class, not inherited
					// ones. An inherited run therefore throws NoSuchMethodException, which is
					// logged only at error level above 2.
					method = runnableClass.getDeclaredMethod("run");	
									
				}catch(Exception e)
				{
					if(NDSys.getEnableBCIErrorlog() > 2)
						NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "getRunnableClass", "Error in getting runnable class.", e);
				}
				// With run absent, a missing call throws NoSuchMethodException into the outer
				// catch, which moves on to the superclass. Example: for C extends B, where B
				// declares run and C declares neither, C fails both lookups, the method recurses
				// on B, and B is returned.
				if(null == method)
				{
					method = runnableClass.getDeclaredMethod("call");
					return runnableClass;
				}	
			}		
		}catch(Exception e)
		{
			return getRunnableClass(runnableClass.getSuperclass());
		}
		// Reached when run is declared on this class, which then returns it, and also when
		// runnableClass is null, which returns null.
		return runnableClass;
	}
	
	/**
	 * Instruments the class that actually declares run or call for a submitted task object. It
	 * does this only when ExecutorClassEntryMap reports the runtime class name as a new entry, so
	 * repeated submissions of the same class do nothing here.
	 */
	public static void retransformRunnable(Object runnable)
	{
		try
		{
			if(executorTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformRunnable called for : " + runnable.getClass());
			boolean isNewEntry = NDEntryPointsProcessor.addOrRemoveFromMaps("Runnable", 1,runnable.getClass().getName(), NDClassTypeConfig.ExecutorClassEntryMap);

			Class runnableClass = null;
			if(isNewEntry)
			{
				try
				{
					Method method = null;
					try
					{	
						// If run is declared here, the concrete class is retransformed. If that
						// retransform fails, the failure is logged and method stays set, so
						// neither the call lookup nor the superclass search follows.
						method = runnable.getClass().getDeclaredMethod("run");
						
						NDSys.instrumentation.retransformClasses(runnable.getClass());			
					}catch(Exception e)
					{
						if(NDSys.getEnableBCIErrorlog() > 2)
							NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformRunnable", "Error in transforming runnable class.", e);
					}catch(Error er)
					{	
						if(NDSys.getEnableBCIErrorlog() > 2)
							NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformRunnable", "Error in transforming class. Error:" + er.getMessage() + " " + Arrays.toString(er.getStackTrace()));
					}	
							
					// No declared run, so call is tried on the same class. A missing call throws
					// NoSuchMethodException, caught below, which starts the superclass search.
					if(null == method)
					{
						method = runnable.getClass().getDeclaredMethod("call");
						NDSys.instrumentation.retransformClasses(runnable.getClass());
					}
				}catch(Exception e)
				{
					// The search starts at the superclass because the concrete class has already
					// failed both lookups.
					runnableClass = getRunnableClass(runnable.getClass().getSuperclass());
				}catch(Error er)
				{
					runnableClass = getRunnableClass(runnable.getClass().getSuperclass());
				}
				// The ancestor found is registered under its own name and retransformed as well;
				// when getRunnableClass returns null, nothing more happens. Example: an anonymous
				// subclass of a class that declares run arrives here with that parent class.
				if(null != runnableClass)
				{
					if(executorTraceLevel > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformRunnable called for : " + runnableClass.getName());
					NDEntryPointsProcessor.addOrRemoveFromMaps("Runnable", 1,runnableClass.getName(), NDClassTypeConfig.ExecutorClassEntryMap);
					NDSys.instrumentation.retransformClasses(runnableClass);				
				}
			}
		}catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformRunnable", "Error in transforming runnable object.", e);
		}
		catch(Error er)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "retransformRunnable", "Error in transforming  class, Error:" + er.getMessage() + " " + Arrays.toString(er.getStackTrace()));
		}
	}
	
	
	/**
	 * ForkJoinTask variant of the pool save. It uses the same guards and keys by the task's hash
	 * code, but traces on NDSys.bciTraceLevel and does not retransform the task class.
	 */
	public static void saveParentThreadLocalsForThreadPool(ForkJoinTask runnable)
	{
		if(!isThreadCallOutEnabled)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
			return;
		}
		if((NDSys.getThreadLocalTargetDepth() != 0 && NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber()))
		{
			if(null == runnable)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
				return;
			}
			
			NDTransactionManager.getContext().setThreadFromPool(true);
			int hashCode = runnable.hashCode();
			
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());
			saveParentThreadLocals(hashCode);
		}
		else
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
		}
	}


	/**
	 * Save path for a plainly started thread. The no-argument setChildThreadLocals looks up by the
	 * running thread's own id, so the caller must pass the id of the thread that will run the
	 * work, or the entry is never found.
	 */
	public static void saveParentThreadLocalsForNormalThread(long id)
	{
		if(!isThreadCallOutEnabled)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId() + " current thread map id: " + id);
			return;
		}
		if((NDSys.getThreadLocalTargetDepth() != 0 && NDSys.getCurrentTestRun() == NDSys.getThreadLocalTestRunNumber()))
		{
			saveParentThreadLocals(id);
		}
		else
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForNormalThread called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched. NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id);
		}
	}	

	/**
	 * Common save step used by the pool and normal-thread paths after their guards. In merge mode
	 * it stores the live context and returns. Otherwise it fills a snapshot, appends a call-out
	 * record to the parent's sequence blob, and may start a cleanup sweep.
	 */
	public static void saveParentThreadLocals(long id)
	{
		
		try
		{
			if(executorTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " seqNo: " +NDSys.getThreadLocalSeqNumber()+" prevTierSeq: "+NDSys.getThreadLocalPrevTierSeqNumber()+ " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth());
			
			
			// Merge mode shares the parent's context object instead of copying it; this path has
			// no depth limit, no snapshot fields and no sequence record.
			if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
			{
				if(null == threadContextLocalsMap)
				{
					// Double-checked creation: the inner null test stops a thread that waited on
					// the lock from replacing a map another thread has just made.
					synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
					// lastCleanupTime is set outside the lock, so every thread that saw the map as
					// null resets it, not only the thread that created it.
					lastCleanupTime = System.currentTimeMillis();
					if(NDSys.bciTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
				}
				
				threadContextLocalsMap.put(id, NDTransactionManager.getContext());
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadmergeCallout " + id + " . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
				long currTimeStamp = System.currentTimeMillis();
				// The merge path also starts cleanup sweeps, so contexts whose transaction has
				// ended are pruned from the shared map.
				if((currTimeStamp - lastCleanupTime) > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount))
				{
					cleanAndReset(currTimeStamp);
				}
				return;
			}

			
			if(null == threadLocalsMap)
			{
				synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
				lastCleanupTime = System.currentTimeMillis();
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
			}
			
			
			// A threshold of 0 or below means no limit. With threshold 3, a parent at call-out
			// depth 3 is not saved; one at depth 2 is saved, and its child gets depth 3.
			if(NDSysEx.getThreadCalloutThresholdDepth() > 0 && (NDTransactionManager.getContext().getThreadCalloutDepth()  >= NDSysEx.getThreadCalloutThresholdDepth()))
			{
				
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Returning as  Thread callout hass been exceed. Parent thread id: " + Thread.currentThread().getId() + " threadCalloutDepth" + NDTransactionManager.getContext().getThreadCalloutDepth()  + " defined threshold of depth " +NDSysEx.getThreadCalloutThresholdDepth());
				
				return;
			}
			
			if(NDSys.bciTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " threadCalloutDepth" + NDTransactionManager.getContext().getThreadCalloutDepth()  );
				
			
			
			// An existing entry for this key is reused and its fields are overwritten rather than
			// replaced.
			ThreadCallOutData threadCallOutData = threadLocalsMap.get(id);
			if(threadCallOutData == null)
			{
				threadCallOutData = new ThreadCallOutData();				
				threadLocalsMap.put(id, threadCallOutData);
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadCallOutData is found null inside map for id: " + id + " . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
			}
			
			// The parent's sequence number is advanced by one and written back to its context
			// before the snapshot fields are read. The same seq value goes into the call-out
			// record below.
			long seq= NDSys.getThreadLocalSeqNumber()+1;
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
			// cleanAndReset compares lastUsedTimeStamp with threadIdleTimeout, so a snapshot that
			// no child picks up is dropped once it has been idle longer than that.
			threadCallOutData.setLastUsedTimeStamp(currTimeStamp);
			threadCallOutData.setBtObj(NDTransactionManager.getContext().getBTObj());
			threadCallOutData.setCorrelationIdHdr(NDTransactionManager.getContext().getCorrelationIdHeader());
			
			// The child runs one level deeper than the parent; the threshold test above relies on
			// this chain of depths.
			threadCallOutData.setThreadCalloutDepth(NDTransactionManager.getContext().getThreadCalloutDepth() + 1);
			threadCallOutData.setIsdumpFlowpath(true);
			threadCallOutData.setInstrLevelMethod(NDTransactionManager.getContext().getInstrLevelMethod());
			
			// The main transaction id passes unchanged through nested call-outs: a main
			// transaction supplies its own id, and any child passes on the id it inherited.
			if(NDTransactionManager.getContext().isMainTranx())
			{
				threadCallOutData.setMainFPTranxID(NDSys.getTrxId());
			}
			else
			{
				threadCallOutData.setMainFPTranxID(NDTransactionManager.getContext().getMainFPTranxID());
			}
			
			// An empty first-tier id means this context is the first tier, so the current
			// transaction id becomes the first-tier id for the whole chain.
			String firstFP = NDTransactionManager.getContext().getFirstTierFPIDSys();
			if(firstFP.equals(""))
			{
				NDTransactionManager.getContext().setFirstTierFPIDSys(NDSys.getTrxId());
				firstFP = NDSys.getTrxId();
				if(NDSys.bciTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : " + Thread.currentThread().getId() +" ,Setting first thread fpid: " + firstFP + " for thread: " + id + " Parent thread: " + Thread.currentThread().getId());
			}
			// Exceptions from the forced-chain check are ignored, so that check can never stop the
			// snapshot or the call-out record that follow.
			try
			{
				if (! NDSys.checkFpIsAlreadyForced(firstFP))
				{
					if (NDSys.getBCITrace()>1)
					{
						 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At the time of thread Callout, threadID : " + Thread.currentThread().getId() + " , current flowpath : " + NDSys.getTrxId() + " belongs to firstFP : " + firstFP + " does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");
					}
					NDSys.handleForcedFPChain();
				}
			} catch (Exception e) {
			}
			
			threadCallOutData.setFirstTierFPID(NDTransactionManager.getContext().getFirstTierFPIDSys());
			// currentSeq is the tier prefix plus the sequence number. With no previous tier,
			// prefix "1" and number 4 give "1.4"; with previous tier "2.7", the same number gives
			// "2.7.4".
			if(NDSys.getThreadLocalPrevTierSeqNumber().equals(""))
			{
				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix()  + "." + NDSys.getThreadLocalSeqNumber());
				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
			}
			else
			{
				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber()  + "." + NDSys.getThreadLocalSeqNumber());
				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber()); 
			}
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " +  threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
			
			//Dump Thread Call Request to FP
			StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
			if(NDFlowpathGenerator.isMergeFlowpathForThreadCall())
				sb.append('x');
			else
				sb.append('t');
			sb.append(seq);
			if(NDSys.isDumpOnlyMethodExitInFP)
			{
				 sb.append(':');
				 sb.append(NDTransactionManager.getContext().getCallStackDepth());
			}
			sb.append('_');
			
			NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);
			
			NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);


			//to cleanup unused thread
			long interval = (currTimeStamp -lastCleanupTime);
			if(interval > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount))
			{
				cleanAndReset(currTimeStamp);
			}

		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "saveParentThreadLocals", "Exception occured:" , e); 
		}
	}

	/**
	 * Save path for job dispatching, keyed by the job's int hash code widened to long. Unlike the
	 * other saves, it does not check the call-out flag, target depth or test run. It returns when
	 * the context has no BT object, sets no call-out depth, and records a JobId custom value after
	 * the snapshot.
	 */
	public static void  saveParentThreadLocalsForTibcoJob(int hashCode, long jobId)
	{
		
		// Widening keeps the numeric value, so a hash code of -5 becomes key -5L; the child side
		// looks up the same widened value.
		long id = hashCode;
		try
		{
			if(NDSys.bciTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " seqNo: " +NDSys.getThreadLocalSeqNumber()+" prevTierSeq: "+NDSys.getThreadLocalPrevTierSeqNumber()+ " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth());
			
			if(NDTransactionManager.getContext().getBTObj() == null)
			{
				return;
			}
			
			
			if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
			{
				if(null == threadContextLocalsMap)
				{
					synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
					lastCleanupTime = System.currentTimeMillis();
					if(NDSys.bciTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
				}
				
				threadContextLocalsMap.put(id, NDTransactionManager.getContext());
				// Merge mode returns before the sequence record and before the JobId custom value.
				return;
			}
			
			if(null == threadLocalsMap)
			{
				synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
				lastCleanupTime = System.currentTimeMillis();
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
			}
			ThreadCallOutData threadCallOutData = threadLocalsMap.get(id);
			if(threadCallOutData == null)
			{
				threadCallOutData = new ThreadCallOutData();				
				threadLocalsMap.put(id, threadCallOutData);
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadCallOutData is found null inside map for id: " + id + " . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
			}
			
			long seq= NDSys.getThreadLocalSeqNumber()+1;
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
			threadCallOutData.setInstrLevelMethod(NDTransactionManager.getContext().getInstrLevelMethod());
			
			if(NDTransactionManager.getContext().isMainTranx())
			{
				threadCallOutData.setMainFPTranxID(NDSys.getTrxId());
			}
			else
			{
				threadCallOutData.setMainFPTranxID(NDTransactionManager.getContext().getMainFPTranxID());
			}
			
			
			String firstFP = NDTransactionManager.getContext().getFirstTierFPIDSys();
			if(firstFP.equals(""))
			{
				NDTransactionManager.getContext().setFirstTierFPIDSys(NDSys.getTrxId());
				firstFP = NDSys.getTrxId();
				if(NDSys.bciTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : " + Thread.currentThread().getId() +" ,Setting first thread fpid: " + firstFP + " for thread: " + id + " Parent thread: " + Thread.currentThread().getId());
			}
			try
			{
				if (! NDSys.checkFpIsAlreadyForced(firstFP))
				{
					if (NDSys.getBCITrace()>1)
					{
						 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At the time of thread Callout, threadID : " + Thread.currentThread().getId() + " , current flowpath : " + NDSys.getTrxId() + " belongs to firstFP : " + firstFP + " does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");
					}
					NDSys.handleForcedFPChain();
				}
			} catch (Exception e) {
			}
			
			threadCallOutData.setFirstTierFPID(NDTransactionManager.getContext().getFirstTierFPIDSys());
			if(NDSys.getThreadLocalPrevTierSeqNumber().equals(""))
			{
				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix()  + "." + NDSys.getThreadLocalSeqNumber());
				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
			}
			else
			{
				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber()  + "." + NDSys.getThreadLocalSeqNumber());
				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber()); 
			}
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " + threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
			
			//Dump Thread Call Request to FP
			StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
			if(NDFlowpathGenerator.isMergeFlowpathForThreadCall())
				sb.append('x');
			else
				sb.append('t');
			sb.append(seq);
			if(NDSys.isDumpOnlyMethodExitInFP)
			{
				 sb.append(':');
				 sb.append(NDTransactionManager.getContext().getCallStackDepth());
			}
			
			sb.append('_');
			NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);
			
			NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
			
			//to cleanup unused thread
			long interval = (currTimeStamp -lastCleanupTime);
			if(interval > (NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount))
			{
				cleanAndReset(currTimeStamp);
			}
			
			////dumping intercepted methods
			
			String name = "JobId";
			// For jobId 42 the custom value is "Job-42", recorded against the method id of the
			// scheduling method named below.
			String value = "Job-"+jobId;
			int mid = NDHelper.getMethodId("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V");
			synchronized (autoCaptureCustomData) { autoCaptureCustomData.add(mid); }
			
			// The context's sequence number is bumped at most once while isSeqIncreased stays
			// true, so repeated custom records in one context do not advance it again.
			if (!NDTransactionManager.getContext().isSeqIncreased())
			{
				NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
				NDTransactionManager.getContext().setSeqIncreased(true);
			}
			
			NDHttpCapture.createMetaRecordForHttpSessionAttr(name, value, 0, 1, mid);
			

		}catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
			   NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "saveParentThreadLocals", "Exception occured:" , e); 
		}
	}
	

	/**
	 * Child-side hook for a pool Runnable. It returns when call-out is off, when neither map has
	 * been created yet, or when runnable is null. Otherwise it restores from the entry keyed by
	 * runnable.hashCode() with isFromThreadPool true, which adds the dummy entry record.
	 */
	public static void setChildThreadLocalsForThreadPool(java.lang.Runnable runnable)
	{
		if(!isThreadCallOutEnabled)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled. Current thread id: " + Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
			return;
		}   
		if(null == threadLocalsMap && null == threadContextLocalsMap)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " + Thread.currentThread().getId() );
			return ;
		}
		if(null == runnable)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
			return;
		}
		
		int hashCode = runnable.hashCode();
		
		if(executorTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
		setChildThreadLocals(hashCode, true);
	}
	
	/**
	 * Callable counterpart of the Runnable child hook, with the same guards and the same key rule.
	 */
	public static void setChildThreadLocalsForThreadPool(Callable callable)
	{
		if(!isThreadCallOutEnabled)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled. Current thread id: " + Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
			return;
		}   
		if(null == threadLocalsMap && null == threadContextLocalsMap)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " + Thread.currentThread().getId() );
			return ;
		}
		if(null == callable)
		{
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as callable object is found null. Child thread id: " + Thread.currentThread().getId());
			return;
		}
		
		int hashCode = callable.hashCode();
		
		if(executorTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
		setChildThreadLocals(hashCode, true);
	}
	
	/**
	 * ForkJoinTask child hook. It skips restoring when the running thread's service method depth
	 * is not 0, and it passes isFromThreadPool false, so these tasks get no dummy entry record.
	 */
	public static void setChildThreadLocalsForThreadPool(ForkJoinTask runnable)
	{
		if(!isThreadCallOutEnabled)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled. Current thread id: " + Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
			return;
		}   
		if(null == threadLocalsMap && null == threadContextLocalsMap)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " + Thread.currentThread().getId() );
			return ;
		}
		if(null == runnable)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
			return;
		}
		
		if(NDTransactionManager.getContext().getServiceMethodDepth() != 0)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false as current thread's backend depth is not 0, called for forkandJoinTask. NDTransactionManager.getContext().getBackendCallDepth(): " + NDTransactionManager.getContext().getServiceMethodDepth());
			return;
		}
		
		int hashCode = runnable.hashCode();
		
		if(NDSys.bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
		setChildThreadLocals(hashCode, false);
	}
	
	/**
	 * Child side of the job path. It restores from the entry keyed by the widened hash code, then
	 * adds the JobId custom value only if an entry for that key is still present.
	 */
	public static void setChildThreadLocalsForTibcoJob(int hashCode, long jobId)
	{
		if(!isThreadCallOutEnabled)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child, as thread call out is disabled. Current thread id: " + Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
			return;
		}   
		if(null == threadLocalsMap && null == threadContextLocalsMap)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " + Thread.currentThread().getId() );
			return ;
		}
		
		if(NDSys.bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
		// Restoring leaves the entry in place, because setChildThreadLocals clears fields but
		// never removes the key. The check below therefore still finds it, unless a sweep has
		// removed it.
		setChildThreadLocals(hashCode, false);
		
		// maps are keyed by Long, so look up with the widened hash code
		if(NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
		{
			// The keys were stored as long, so an int key would box to Integer and never match. The
			// map may not exist when only threadLocalsMap was created.
			NDTransactionContext threadTransactionContext = (null == threadContextLocalsMap) ? null : threadContextLocalsMap.get((long) hashCode);
			if(null == threadTransactionContext)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child. No mapping is found for map id: " + hashCode);
				return;
			}
		}
		else
		{
			ThreadCallOutData threadCallOutData = (null == threadLocalsMap) ? null : threadLocalsMap.get((long) hashCode);
			if(null == threadCallOutData)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child. No mapping is found for map id: " + hashCode);
				return;
			}
		}
		
		////dumping intercepted methods
		
		String name = "JobId";
		// The child records the same "Job-<id>" value as the parent, but against the courier
		// method id, so both sides of the hand-off carry the JobId.
		String value = "Job-"+jobId;
		int mid = NDHelper.getMethodId("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z");
		synchronized (autoCaptureCustomData) { autoCaptureCustomData.add(mid); }
		
		if (!NDTransactionManager.getContext().isSeqIncreased())
		{
			NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
			NDTransactionManager.getContext().setSeqIncreased(true);
		}
		
		NDHttpCapture.createMetaRecordForHttpSessionAttr(name, value, 0, 1, mid);

	}
	
	/**
	 * Child-side hook for a plainly started thread; it restores from the entry saved under the
	 * running thread's own id.
	 */
	public static void setChildThreadLocals()
	{
		
		// Threads whose name contains "EventLoop" are skipped before any other check, so they
		// never take on a parent's state.
		if(Thread.currentThread().getName().indexOf("EventLoop") !=  -1)
		{
			if(NDSys.bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread Name is : " + Thread.currentThread().getName() + "Going to be ignored");
			return;
		}
		
		if(!isThreadCallOutEnabled)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as thread call out is disabled. Current thread id: " + Thread.currentThread().getId() + " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
			return;
		}   
		if(null == threadLocalsMap && null == threadContextLocalsMap)
		{
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised. Current thread id: " + Thread.currentThread().getId() );
			return ;
		}
		
		// The flowpath type is set before restoring, even when no entry turns out to exist for
		// this id.
		NDTransactionManager.getContext().setFlowpathType(3);
		
		long id = Thread.currentThread().getId();
		if(NDSys.bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Child thread id: " + id);
		setChildThreadLocals(id,false);
	}
		
	
	/**
	 * Restores a parent's state into the running thread's context. A merge entry takes priority
	 * and its stored context object is installed as is. Otherwise the snapshot fields are copied
	 * in, a flowpath header is written, and pool tasks also get a dummy entry record. The
	 * snapshot's strings are then cleared, so the entry cannot be applied twice.
	 */
	public static void setChildThreadLocals(long id , boolean isFromThreadPool)
	{
		try
		{
			long startTime = System.currentTimeMillis();
			// A merge entry is used only while merge call-outs are still enabled and that context
			// still carries the tow service entry flag; otherwise the snapshot map is tried with
			// the same key.
			if(null != threadContextLocalsMap)
			{
				NDTransactionContext threadTransactionContext = threadContextLocalsMap.get(id);
				if(null != threadTransactionContext && NDSysEx.isEnableMergeThreadCallouts() && threadTransactionContext.isUnderTowServiceEntryEnable())
				{
					NDTransactionManager.setContext(threadTransactionContext);
					return;
				}
			}
			
			if(null == threadLocalsMap)
			{
				if(executorTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child. threadLocalsMap is null ");
				return;
			}
			
			ThreadCallOutData threadCallOutData = threadLocalsMap.get(id);
			if(null == threadCallOutData)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child. No mapping is found for map id: " + id);
				return;
			}
			// Here the task runs on the thread that saved it, for example when the submitter ran
			// it inline. If that thread's context is live, the parent just continues: the snapshot
			// is marked not to dump and is consumed. If the context is not valid, execution falls
			// through and the snapshot is applied.
			if( threadCallOutData.getParentThreadID() == Thread.currentThread().getId())
			{
				 if(NDTransactionManager.getContext().isValidContext())
				 {   
					 threadCallOutData.isdumpFlowpath = false;
					 resetThreadCallOutData(threadCallOutData);
					 return;
				 }
				 
			}
			else
			{    
				// A different thread that already holds a live context still takes the parent's
				// state, which replaces its own; isdumpFlowpath is set so the flowpath gets
				// dumped.
				if(NDTransactionManager.getContext().isValidContext())
				{
					if(NDSys.bciTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. dumping flowpath as child flowpath is different from parent flowpath ");
					threadCallOutData.isdumpFlowpath = true;
				}
			}
			
			// resetThreadCallOutData nulls parentFlowpath, so a second child with the same key, or
			// a repeat lookup after consumption, stops here until the parent saves again.
			String parentFP = threadCallOutData.getParentFlowpath();
			if(null == parentFP)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as parent flowpath is found null. id: " + id);
				return;
			}
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Current thread id: " + Thread.currentThread().getId() + "child map id: " + id + "parent thread id: " + threadCallOutData.getParentThreadID() + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " urlID:  seqNo: " +NDSys.getThreadLocalSeqNumber()+" prevTierSeq: "+NDSys.getThreadLocalPrevTierSeqNumber()+ " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth() + " mapSize: " + threadLocalsMap.size() + " map: " + threadLocalsMap);
			
			 

			// startTime is stored minus Server.cavEpochDiffTime.
			// dumpThreadPoolExecutorDummyExitMethod subtracts the same offset from the current
			// time, so the offset cancels out in the duration.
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
			// The child is flagged as a call-out and never as the main transaction. It keeps the
			// main transaction id the parent saved, so deeper call-outs pass that id on.
			NDTransactionManager.getContext().setThreadCallout(true);
			// setting main child fp flag
			NDTransactionManager.getContext().setMainTranx(false);
			// getting main transaction fpID from the saved parent data
			NDTransactionManager.getContext().setMainFPTranxID(threadCallOutData.getMainFPTranxID());
			
			// get instrumentation level method at child thread using map data;
			NDTransactionManager.getContext().setInstrLevelMethod(threadCallOutData.getInstrLevelMethod());

			
			
			// Per-flowpath CPU, wait and sync baselines are taken when the child flowpath starts,
			// and only when those measurements are configured.
			if(NDSys.isCpuAtFlowpathLevel())
				NDSys.checkAndGetFPCPUTime(false);
			if(NDSys.isMethodBreakDownAtFlowpathLevel())
			{
				NDSys.checkAndGetFPWaitTime(false);
				NDSys.checkAndGetFPSyncTime(false);
			}
			
			NDTransactionManager.getContext().resetSeqNum();
			
			long tID = Thread.currentThread().getId();
			
			String firstTierFPID = threadCallOutData.getFirstTierFPID();
			
			NDTransactionManager.getContext().setFirstTierFPIDSys(firstTierFPID);
			
			// The header sequence is the child id, first-tier id and parent id, each followed by
			// ':', with the main transaction id appended in merge mode. For child C, first tier F,
			// parent P and main M, it is "C:F:P:M" when merged and "C:F:P:" otherwise.
			String fpSequence;
			if(NDFlowpathGenerator.mergeFlowpathForThreadCall)
				fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":" +parentFP+":"+ NDTransactionManager.getContext().getMainFPTranxID();
			else
				fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":" +parentFP+":";
			
			if(NDSys.bciTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Getting firstTierFPID: " + firstTierFPID + " for tID: " + tID + " NDSys.getTrxId(): " + NDSys.getTrxId() + " fpSequence: "+ fpSequence);
			
			NDFlowpathGenerator.setFPHeaderValues(fpSequence, null, null, null);
			
			// Only pool tasks get the dummy entry record. Its id is resolved from dummyMethodName
			// on first use and then cached in dummyMethodId.
			if(isFromThreadPool){
				if(dummyMethodId == -1)
					dummyMethodId = NDHelper.getMethodId(dummyMethodName);
				dumpThreadPoolExecutorDummyInitMethod(dummyMethodId,tID,startTime);
			}

			
			//And then we need to reset...
			
			resetThreadCallOutData(threadCallOutData);
			
			
		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setChildThreadLocals", "Exception occured:" , e); 
		}
	}
	
	/**
	 * Writes the entry record of the dummy method that frames a pool task in the child flowpath.
	 * It does nothing when the context's test run differs from the current one or its target depth
	 * is below 1. Traces for those cases need both a trace level above 1 and
	 * Server.InstrumentationBusy.
	 */
	public static void dumpThreadPoolExecutorDummyInitMethod(int mid,long tid,long startTime)
	{
		try
		{
			if(NDSys.currentTestRun != NDSys.getThreadLocalTestRunNumber())
			{
				if(NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy init method Record . currentTestRun (" + NDSys.currentTestRun + ") is not matched with thread local test run (" + NDSys.getThreadLocalTestRunNumber() + "). LogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
				return;
			}
			
			else if(NDSys.getThreadLocalTargetDepth() < 1)
			{
				if(NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy init method Record . LogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
				return;
			}
			
			if(NDSys.bciTraceLevel > 5)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for thread call out case.");
			// The dummy method becomes the child's service method, and the sequence number
			// advances by one before the record is written.
			NDTransactionManager.getContext().setServiceMethodId(mid);
			NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
			
			// Three record formats are possible: entry-and-exit with the thread id, entry-and-exit
			// without it, or the exit-only format selected by isDumpOnlyMethodExitInFP.
			if (!NDSys.isDumpOnlyMethodExitInFP) 
			{
				if(NDSysEx.dumpThreadIDInSeqBlob)
					NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(NDSys.getTrxId(), 0, mid, startTime, 0L, -1L, -2L, -2L, tid);
				else
					NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(NDSys.getTrxId(), 0, mid, startTime, 0L, -1L, -2L, -2L);
			}
			else
				NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(NDSys.getTrxId(), 0, mid, startTime, 0L, -1L, -2L, -2L);
		}
		catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyInitMethod", "Error in dumping method entry. Method : " + mid, e);
		}
	}
	
	
	/**
	 * Closes a child flowpath: writes the dummy exit record with the cached dummyMethodId, clears
	 * the thread-from-pool flag, and resets the transaction id. Merge-mode contexts are shared
	 * with the parent and never got a dummy entry, so they are left untouched.
	 */
	public static void dumpExitMethod()
	{
		if (NDSysEx.isEnableMergeThreadCallouts() && NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
			return;

		// If no pool child has resolved the dummy method yet, dummyMethodId is still -1 and is
		// passed as is.
		dumpThreadPoolExecutorDummyExitMethod(dummyMethodId,Thread.currentThread().getId());
		NDTransactionManager.getContext().setThreadFromPool(false);
		NDSys.resetTrxId();
	}
	
	
	/**
	 * Exit counterpart of the dummy entry: the same test-run and depth guards, then a record that
	 * carries the task's duration.
	 */
	public static void dumpThreadPoolExecutorDummyExitMethod(int mid,long tid)
	{
		try
		{
			if(NDSys.currentTestRun != NDSys.getThreadLocalTestRunNumber())
			{
				if(NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy exit method Record . currentTestRun (" + NDSys.currentTestRun + ") is not matched with thread local test run (" + NDSys.getThreadLocalTestRunNumber() + "). LogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
				return;
			}
			
			else if(NDSys.getThreadLocalTargetDepth() < 1)
			{
				if(NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy exit method Record . LogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDSys.getThreadLocalTargetDepth());
				return;
			}
			
			// handle exit of coherence calls of the current flowpath before dumping the exit record
			NDThreadBackendCalloutManager.handleExitOfCoherenceCallForCurrFlowpath();
			
			// Duration in milliseconds since the child flowpath began. With the start stored as S
			// - D and now N, the result is N - D - (S - D) = N - S; for S = 1000 and N = 1250 the
			// record carries 250. The cast to int keeps the low 32 bits.
			int duration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
			
			// The sequence number advances once more for the exit record, and the exit-only format
			// also receives the new value.
			NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
			
			if (!NDSys.isDumpOnlyMethodExitInFP) 
			{
				if(NDSysEx.dumpThreadIDInSeqBlob)
					NDFlowpathGenerator.updateFPSeqBlob(NDSys.getTrxId(),duration,mid,0L,1L,-2L,0L,-1L,-2L,-2L,tid);
				else
					NDFlowpathGenerator.updateFPSeqBlob(NDSys.getTrxId(),duration,mid,0L,1L,-2L,0L,-1L,-2L,-2L);
			}
			else
				NDFlowpathGenerator.updateOnlyMethodExitFPSeqBlob(NDSys.getTrxId(), duration, mid, 0L, 1L, -2L, 0L, -1L, -2L, -2L, 0L,NDTransactionManager.getContext().getSeqNum());
		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyInitMethod", "Error in dumping method entry. Method : " + mid, e);
		}
	}
	
	/**
	 * Clears the six string fields a child copies, but keeps the entry in the map along with its
	 * timestamp, ids and depth. A null parentFlowpath marks the entry as consumed, and the
	 * unchanged lastUsedTimeStamp lets cleanAndReset remove it after the idle timeout.
	 */
	private static void resetThreadCallOutData(ThreadCallOutData threadCallOutData)
	{
		if(NDSys.bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetThreadCallOutData called for thread id: " + Thread.currentThread().getId());
		threadCallOutData.setUrlParams(null);
		threadCallOutData.setParentFlowpath(null);
		threadCallOutData.setPrevTierSeqNumber(null);
		threadCallOutData.setSeqPrefix(null);
		threadCallOutData.setCurrentSeq(null);
		threadCallOutData.setCorrelationIdHdr(null);
	}
	
	/**
	 * Drops snapshots whose last use is older than threadIdleTimeout, and the live contexts of
	 * merged callouts whose transaction has ended. lastCleanupTime is set before the scan so a
	 * failure part way through still delays the next pass for a full interval.
	 */
	public static void cleanAndReset(long currTimeStamp)
	{
		if(NDSys.bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset called.");
		//clear junk data stored inside map.
		try
		{
			lastCleanupTime = currTimeStamp;//set time first 
			// A merged callout's entry is the parent's live context. Once that transaction has
			// ended, its context is reset and no longer valid, and no child can take it up.
			if(null != threadContextLocalsMap)
				threadContextLocalsMap.values().removeIf(context -> !context.isValidContext());
			// With no snapshot map there is nothing more to sweep.
			if(null == threadLocalsMap)
				return;
			long threadID;
			ThreadCallOutData threadCallOutData;
			Map.Entry<Long, ThreadCallOutData> keyValue;
			Iterator<Map.Entry<Long, ThreadCallOutData>> iterator = threadLocalsMap.entrySet().iterator();
			// ConcurrentHashMap iterators are weakly consistent, so saves can add entries during
			// the sweep without an exception, and iterator.remove deletes from the live map.
			while(iterator.hasNext())
			{			
				keyValue = iterator.next();

				threadID = keyValue.getKey();
				threadCallOutData = keyValue.getValue();
				// The entry must be strictly older than the timeout. With a timeout of 10000, an
				// entry last used at 1000 is removed by a sweep at 11001 but kept by one at 11000.
				if((currTimeStamp - threadCallOutData.getLastUsedTimeStamp()) > threadIdleTimeout)
				{
					if(NDSys.bciTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing unused Thread data from map. Removed id: " + threadID);
					iterator.remove();
				}
			}
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "cleanAndReset", "Error in cleaning thread data object. ", e); 
		}
	}	
	
	
	
	/**
	 * Reactor save keyed by id. It stores the live context object in threadContextLocalsMap
	 * without checking the call-out flag, merge settings or depth, and it starts no cleanup sweep.
	 */
	public static void saveParentThreadLocalsForReactor(long id)
	{
		try
		{
			if(executorTraceLevel > 2 )
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForReactor called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " URLParams: " + NDTransactionManager.getContext().getURLParameters() + " seqNo: " +NDSys.getThreadLocalSeqNumber()+" prevTierSeq: "+NDSys.getThreadLocalPrevTierSeqNumber()+ " NDTransactionManager.getContext().tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " NDTransactionManager.getContext().getTestRunNumber(): "  + NDSys.getThreadLocalTestRunNumber() + " targetDepth: "  + NDSys.getThreadLocalTargetDepth());
			
			
			if(null == threadContextLocalsMap)
			{
				synchronized (ThreadCallOutHandler.class) { if(null == threadContextLocalsMap) threadContextLocalsMap = new ConcurrentHashMap<Long, NDTransactionContext>(128); }
				lastCleanupTime = System.currentTimeMillis();
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
			}
			
			threadContextLocalsMap.put(id, NDTransactionManager.getContext());
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadmergeCallout " + id + " . Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + "Hence new object is created and put in map.");
			
			return;
			

		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "saveParentThreadLocalsForReactor", "Exception occured:" , e); 
		}
	}
	
	
	/**
	 * Saves under the reactor object's hash code, and only when the current context is valid, so a
	 * thread without an active transaction stores nothing.
	 */
	public static void saveParentThreadLocalsForReactor(Object reactor)
	{
		try
		{
			if(null == reactor)
			{
				if(executorTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForReactor called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
				return;
			}
			
			int hashCode = reactor.hashCode();
			
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForReactor called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());
			
			if(NDTransactionManager.getContext().isValidContext())
			    saveParentThreadLocalsForReactor(hashCode);
			
			
		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "saveParentThreadLocalsForReactor", "Exception occured:" , e); 
		}
	}
	
	
	/**
	 * Child side for a reactor object; it looks up by the object's hash code.
	 */
	public static void setChildThreadLocalsForReactor(Object reactor)
	{
		try
		{
			if(null == reactor)
			{
				if(executorTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForReactor called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
				return;
			}
			
			int hashCode = reactor.hashCode();
			
			if(executorTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForReactor called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
			// The int hash code widens to long here, matching the key the save path stored.
			setChildThreadLocalsForReactor(hashCode);
			
			
		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setChildThreadLocalsForReactor", "Exception occured:" , e); 
		}
	}
	
	/**
	 * Installs the shared context saved for this key; a valid context already on the thread is
	 * replaced and only traced. The entry stays in the map, so every later lookup with the same
	 * key gets the same context until resetReactor or a sweep removes it.
	 */
	public static void setChildThreadLocalsForReactor(long id)
	{
		try
		{
			
			if(null == threadContextLocalsMap)
			{		
				return ;
			}
			
			NDTransactionContext threadTransactionContext = threadContextLocalsMap.get(id);
			if(null == threadTransactionContext)
			{	
				return;
			}
			
			if(NDTransactionManager.getContext().isValidContext() && NDSys.bciTraceLevel > 1)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Already associated with child thread : " + NDTransactionManager.getContext().toString()  + " Current thread name : " + Thread.currentThread().getName() + " Current Thread id : " + Thread.currentThread().getId());
			}
			
			NDTransactionManager.setContext(threadTransactionContext);
			
		    return;		
		}catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "setChildThreadLocals", "Exception occured:" , e); 
			return;
		}
	}
	
	
	/**
	 * Removes the reactor's entry once its work is done. When the map exists but has no such key,
	 * it returns before tracing; when the map is null, it only traces.
	 */
	public static void resetReactor(Object reactor)
	{
		try 
		{
			if(null == reactor)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetReactor called. Returning as runnable object is found null. Child thread id: " + Thread.currentThread().getId());
				return;
			}
		
			int hashCode = reactor.hashCode();
			
			// map is keyed by Long, so look up with the widened hash code
			if(null != threadContextLocalsMap && !threadContextLocalsMap.containsKey((long) hashCode))
			{
				return;
			}
		
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetReactor called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId());
			// Long.valueOf produces the same boxed key as the widened cast in the containsKey test
			// above.
			if(null != threadContextLocalsMap)
					threadContextLocalsMap.remove(Long.valueOf(hashCode));
		
		
		}catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler" , "resetReactor", "Exception occured:" , e); 
		}
	}


	/**
	 * Snapshot of a parent's transaction context that setChildThreadLocals reads in another
	 * thread. Instances are mutable and reused for a key across saves. Ordering compares
	 * lastUsedTimeStamp only, oldest first.
	 */
	public static class ThreadCallOutData implements Comparable<ThreadCallOutData>
	{
		/**
		 * These strings are what a child copies. After use, resetThreadCallOutData nulls six of
		 * them, all except firstTierFPID and url.
		 */
		String urlParams = null;
		String parentFlowpath = null;
		String prevTierSeqNumber = null;
		String seqPrefix = null;
		/**
		 * Tier-qualified sequence such as "2.7.4"; the child uses it as both its previous-tier
		 * sequence and its current thread sequence.
		 */
		String currentSeq = null;
		String firstTierFPID = null;
		String url = null;
		/**
		 * Private unlike the other fields, so it is reached only through its accessors;
		 * resetThreadCallOutData clears it once a child has copied it.
		 */
		private String correlationIdHdr = null;
		
		/**
		 * The parent's sequence number as read at save time; the child sets it on its context
		 * before resetting the sequence.
		 */
		long seqNumber = 0;
		int targetDepth = 0;
		boolean isCompleteFlowPath = false;
		/**
		 * Compared with the restoring thread's id to detect a task that runs on the thread that
		 * saved it.
		 */
		long parentThreadID = 0;
		/**
		 * Epoch milliseconds of the last save. It is the basis of both the idle-timeout sweep and
		 * compareTo.
		 */
		long lastUsedTimeStamp = 0;
		long parentFPStartTime= 0;
		int parentStatusCode;
		long parentCPUTime = 0;
		long parentWaitTime=0;
		long parentSyncTime=0;
		int parentReqHashCode = -1;
		
		byte[] parentFPHeaderRecord = null;
		boolean isParentFPHeaderDumped = false;
		int parentFPHeaderLength = 0;
		
		byte[] parentFPIncomSeqBlobRecord = null;
		int parentFPIncomSeqBlobLength = 0;
		
		String mainFPTranxID = null;
		boolean isParentMainThread = true;
		
		/**
		 * The parent's depth plus one; the child context takes this value, so the threshold test
		 * in the save path sees the whole chain.
		 */
		int threadCalloutDepth = 0;

		/**
		 * Overwritten on every save with the parent context's value.
		 */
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
		 * Public, and also written directly by setChildThreadLocals: false when the saving thread
		 * ran the task itself, true when another thread with a live context took it.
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

		public int getParentStatusCode() {
			return parentStatusCode;
		}

		public void setParentStatusCode(int parentStatusCode) {
			this.parentStatusCode = parentStatusCode;
		}

		public long getParentFPStartTime() {
			return parentFPStartTime;
		}

		public void setParentFPStartTime(long asyncStartTime) {
			this.parentFPStartTime = asyncStartTime;
		}

		/**
		 * BT object copied from the parent context and installed on the child. The job save path
		 * returns early when the context has none.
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

		/**
		 * Used when a trace prints threadLocalsMap, which prints each value. It leaves out the
		 * correlation header, the depths and the parent* fields.
		 */
		@Override
		public String toString() {
			return "ThreadCallOutData [urlParams=" + urlParams + ", parentFlowpath=" + parentFlowpath
					+ ", prevTierSeqNumber=" + prevTierSeqNumber + ", seqPrefix=" + seqPrefix + ", currentSeq="
					+ currentSeq + ", firstTierFPID=" + firstTierFPID + ", url=" + url + ", seqNumber=" + seqNumber
					+ ", targetDepth=" + targetDepth + ", isCompleteFlowPath=" + isCompleteFlowPath
					+ ", parentThreadID=" + parentThreadID + ", lastUsedTimeStamp=" + lastUsedTimeStamp + ", btObj="
					+ btObj + "]";
		}
		public String getCorrelationIdHdr() {
			return correlationIdHdr;
		}
		public void setCorrelationIdHdr(String correlationIdHdr) {
			this.correlationIdHdr = correlationIdHdr;
		}

		/**
		 * Orders by lastUsedTimeStamp: 5000 against 7000 gives -1, and equal stamps give 0. It
		 * compares with < and > rather than subtracting, so no long overflow can occur.
		 */
		@Override
		public int compareTo(ThreadCallOutData threadCallOutData) 
		{
			if(this.lastUsedTimeStamp > threadCallOutData.lastUsedTimeStamp)
				return 1;
			if(this.lastUsedTimeStamp < threadCallOutData.lastUsedTimeStamp)
				return -1;
			return 0;
		}
	}

}
