/*
 * Carries per-thread tracing state from a parent thread to the thread, pooled Runnable,
 * ForkJoinTask or job that continues its work. On the parent side, a save method snapshots the
 * parent's thread locals into one shared ConcurrentHashMap. Normal threads are keyed by the child
 * thread's id, and pooled work by the widened hashCode of the task object. On the child side, a
 * setChild method looks up the same key, copies the snapshot into the child's thread locals,
 * builds the child's flowpath header and then blanks the entry so it is consumed once. Every entry
 * point is gated by the enabled flag that setThreadCallOutParameters sets. Entries idle longer
 * than threadIdleTimeout are pruned from within the save path.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;

/**
 * Holds only static state and static methods, so one configuration and one map are shared by every
 * thread in the process. A save for a key must happen before the matching child restore; a restore
 * with no saved entry logs and returns without changing the child's thread locals.
 */
public class ThreadCallOutHandler
{
	    /*
	     * flag to check that if thread-callout or BT is enabled then we have to enabled the thread-callout
	     * */
		private static boolean isThreadCallOutEnabled = false;
		
		/**
		 * Time in milliseconds of the last prune pass. It is set when the map is created and again
		 * at the start of each cleanAndReset, and the save methods compare it with the current
		 * time to decide when to prune.
		 */
		private static long lastCleanupTime = 0;
		
		/*
		 * Time in milliseconds. Default value is 10 seconds
		 * */
		private static long threadIdleTimeout = 10000; // 10s
		
		/**
		 * Method id of the dummy method written as the entry and exit records of Runnable pool
		 * children. -1 means not yet resolved; setChildThreadLocals resolves it once from
		 * dummyMethodName and then reuses the cached id.
		 */
		private static int dummyMethodId = -1;
		/**
		 * Default dummy method name, restored each time setThreadCallOutParameters runs, before
		 * the third parameter field can override it.
		 */
		private static final String DUMMY_METHOD_NAME = "java.lang.Thread.cav_run()V";
		/**
		 * Name that is resolved into dummyMethodId. It is read only while dummyMethodId is still
		 * -1, so a new name set after an id has been cached is not used for the lookup.
		 */
		private static String dummyMethodName = DUMMY_METHOD_NAME;
		
		/**
		 * Written to NDFlowpathGenerator.tlStatusCode in the child so that its flowpath carries
		 * this value (-3) as its status code.
		 */
		public static final int THREAD_CALL_INDEX = -3;
		// This HashSet contains method Ids for which custom data is captured automatically
		public static HashSet<Integer> autoCaptureCustomData = new  HashSet<Integer>();
		
	    /**
	     * Read by every save and restore entry point; when it returns false, they all return after
	     * an optional trace line.
	     */
	    public static boolean isThreadCallOutEnabled() 
	    {
	    	return isThreadCallOutEnabled;
	    }
	    
	    /**
	     * Parses a "%20"-separated setting: enable flag, idle timeout in seconds, dummy method
	     * name. Traced examples: "1%205%20m" gives enabled=true, timeout=5000 ms, name "m"; "0"
	     * gives enabled=false, timeout 10000 and the default name. Fields missing at the end keep
	     * their defaults.
	     */
	    public static void setThreadCallOutParameters(String threadCallOutParam)
	    {
	      try
	      {
        		// The reset comes first so that a parse failure leaves defaults instead of the
        		// previous setting. For example, "x" fails at field one and leaves the feature
        		// disabled. "1%20x" fails at field two after the flag is set, leaving it enabled
        		// with the 10000 ms default timeout.
        		isThreadCallOutEnabled = false; 
        		threadIdleTimeout = 10000; // reinitializing values
        		dummyMethodName = DUMMY_METHOD_NAME;
      
        		// Splits on the literal text "%20", not on a space, because String.split takes a
        		// regex and "%20" has no special characters in it.
        		String[] ParamVal = threadCallOutParam.split("%20");
        	
        		//set isThreadCallOutEnabled
        		int threadCallOutValue = Integer.parseInt(ParamVal[0]);

        		// Any value of 1 or more enables the feature. Zero and negative numbers disable
        		// it.
        		if(threadCallOutValue <= 0)
        			isThreadCallOutEnabled = false;
        		else 
        			isThreadCallOutEnabled = true;
        	  
        		// get Idle timeout 
        		if(ParamVal.length > 1)
        		  threadIdleTimeout = Integer.parseInt(ParamVal[1]) * 1000; // Value is in seconds, converted into MS

        		//get dummy method name
        		if(ParamVal.length > 2)
        		  dummyMethodName = ParamVal[2];
        	  
        		if(NDSys.bciTraceLevel > 1)
        	  		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setThreadCallOutEnabled called. isThreadCallOutEnabled: " + isThreadCallOutEnabled + " threadIdleTimeout: " + 
        							threadIdleTimeout + " dummyMethodName: " + dummyMethodName); 
	      }
	      catch(Exception e)
	       {
		    // Errors are logged and not rethrown. The fields keep whatever values they held at the
		    // moment parsing stopped.
		    NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setThreadCallOutEnabled", "Exception occured:", e);
	       }
	    }
	    
	    /**
	     * Takes seconds and stores milliseconds, so 30 becomes 30000. The product is computed in
	     * int before widening, so inputs must stay below 2147484 seconds to give a positive
	     * timeout.
	     */
	    public static void setThreadIdleTimeOut(int threadIdleTimeOut) 
	    {
	    	threadIdleTimeout = threadIdleTimeOut * 1000;
	    }
	    
	    /**
	     * Returns milliseconds, the same unit cleanAndReset compares against when pruning idle
	     * entries.
	     */
	    public static long getThreadIdleTimeout() 
	    {
	    	return threadIdleTimeout;
	    }
	
	    /*
	     * Maps a child thread id (or a pooled task's hash code) to the data saved from its parent thread
	     */
	    private static volatile ConcurrentHashMap<Long, ThreadCallOutData>  threadLocalsMap;
	
	    
	    /*
	     * Holds the current sequence copied from the parent thread
     	 */
	    public static ThreadLocal<String> currThreadSeq = new ThreadLocal<String>() {
	        @Override
	        protected String initialValue() {
	            // An empty string, rather than null, means no sequence has been copied from a
	            // parent into this thread yet; setChildThreadLocals sets it to the parent's
	            // current sequence.
	            return "";
	        }
	    };
	    
		
		// Marks that the current thread has handed a task to a thread pool
	    public static ThreadLocal<Boolean> tlThreadFromPool = new ThreadLocal<Boolean>() {
	        @Override
	        protected Boolean initialValue() {
	            // The pool save methods set this to true. The next
	            // saveParentThreadLocalsForNormalThread on the same thread sees it, clears it and
	            // skips its own save. dumpExitMethod also clears it.
	            return false;
	        }
	    };

	    /**
	     * Parent-side save for work handed to a pool as a Runnable. It keys the snapshot by
	     * runnable.hashCode(), which setChildThreadLocalsForThreadPool(Runnable) must compute
	     * again on the same object. The worker thread then finds the entry no matter which pool
	     * thread runs it.
	     */
	    public static void saveParentThreadLocalsForThreadPool(Runnable runnable) 
		 {	
			if (!isThreadCallOutEnabled)
			{

				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
				
				return;
			}
			    
			// Skips the save when the parent has no target depth or its thread-local test run
			// differs from the current run. In either case there is no active flowpath to hand on.
			if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
			{
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
				return;
			}

			// The null check comes after the enabled and flowpath checks. A null runnable
			// therefore returns without touching tlThreadFromPool.
			if (null == runnable)
			{
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
				return;
			}

			// Set before the save, so that a normal-thread save triggered on this same thread, for
			// example when the pool starts a worker thread, is skipped once. Without it the same
			// parent state would also be stored under the new thread's id.
			tlThreadFromPool.set(true);

			// The int hash code becomes the map key, widened to long inside
			// saveParentThreadLocals. Equal hash codes from different objects share one entry, and
			// the later save overwrites the earlier one.
			int hashCode =  runnable.hashCode();

			if (NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());

			saveParentThreadLocals(hashCode);
		}
	    
	    /**
	     * Same flow as the Runnable overload, keyed by task.hashCode(). The matching child restore
	     * passes false for isFromThreadPool, so no dummy entry record is written for ForkJoinTask
	     * children.
	     */
	    public static void saveParentThreadLocalsForThreadPool(ForkJoinTask task)
		{
		  
			if (!isThreadCallOutEnabled)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
				
				return;
			}
			// Same gate as the Runnable overload: no target depth, or a test run mismatch, means
			// nothing to hand on.
			if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
			{
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning without saving parent thread locals. Either target depth is 0 or currebt test run is not matched." + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + " parent thread id: " + Thread.currentThread().getId());
				return;
			}
			
			if (null == task)
			{
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. Returning as runnable object is found null. Parent thread id: " + Thread.currentThread().getId());
				return;
			}
			
			// Marks the pool hand-off so that a following normal-thread save on this thread is
			// skipped once.
			tlThreadFromPool.set(true);
			
			int hashCode =  task.hashCode();
			if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForThreadPool called. hashCode: " + hashCode + "Parent thread id: " + Thread.currentThread().getId());
			saveParentThreadLocals(hashCode);	
			
		}
	    
	    /**
	     * Parent-side save for a new thread, keyed by the child's thread id.
	     * setChildThreadLocals() later reads that id back through Thread.currentThread().getId()
	     * inside the child.
	     */
	    public static void saveParentThreadLocalsForNormalThread(long id) 
		{	
			if (!isThreadCallOutEnabled)
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving parent thread locals, as thread call out is disabled." + 
							" tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId() +
							" tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth()
							+ " parent thread id: " + Thread.currentThread().getId() + " current thread map id: " + id);
			
				return; 
			}
			    
			if (NDSys.getThreadLocalTargetDepth() == 0 || NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
			{
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForNormalThread called. Returning without saving parent thread locals."
							+ " Either target depth is 0 or currebt test run is not matched." + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + 
							NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() +
							" parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id);
				return;
			}
			
			// If a pool save already ran on this thread, this save is the follow-on thread start
			// for that pool task. It is skipped, and the flag is cleared so the next normal thread
			// start saves as usual.
			if(tlThreadFromPool.get())
			{
				if(NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocalsForNormalThread called. Returning without proceeding further as the current thread lies in the pool "
							+ "Thread id: " + id);				
				tlThreadFromPool.set(false);
				return;
			}
				
			// The long id is used directly as the map key, with no widening.
			saveParentThreadLocals(id);	
		}
	    
	    /* 
	     * Saves the current thread's flowpath state (URL parameters, sequence number, flowpath id,
	     * target depth, BT object, correlation header) in the map under the given id,
	     * so that the child thread can pick it up.
	     */
	    public static void saveParentThreadLocals(long id)
		{
	    	// Snapshots the parent's state into the map entry for id, creating the entry on first
	    	// use. Every field of the entry is overwritten on each save. The parent's own seqNum
	    	// is advanced by one and recorded in its sequence blob, and an idle-entry prune runs
	    	// when enough time has passed. Any exception is logged, and the parent carries on with
	    	// whatever state was stored up to that point.
	    	try
	    	{	
	    		if(NDSys.bciTraceLevel > 2)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id
	    					+ " URLParams: " + NDFlowpathGenerator.tlURLParameters.get()
	    					+ " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber() + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() 
	    					+ " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth());
	    			
	    		ThreadCallOutData threadCallOutData = null;
	    		
	    		if(null == threadLocalsMap )
	    		{
	    		      // Double-checked creation on the volatile field, so concurrent first savers
	    		      // still create only one map. The capacity of 128 is just an initial size;
	    		      // the map grows as needed.
	    		      synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
	    			  // This runs outside the lock, so each thread that saw a null map resets
	    			  // lastCleanupTime. That only delays the first prune.
	    			  lastCleanupTime = System.currentTimeMillis();
	    			  if(NDSys.bciTraceLevel > 1)
		    					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. " + "Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
	    		}
	    		
	    		// Separate get and put calls, not an atomic put-if-absent. If two savers race on
	    		// the same new key, both may create an object, and the last put wins.
	    		threadCallOutData = threadLocalsMap.get(id);
	    		if(threadCallOutData == null)
	    		{
	    			threadCallOutData = new ThreadCallOutData();
	    			threadLocalsMap.put(id, threadCallOutData);
	    			 if(NDSys.bciTraceLevel > 1)
	    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadCallOutData is found null inside map for id: " + id + " . Parent thread id: " + Thread.currentThread().getId() + 
	    							" child thread map id: " + id + "Hence new object is created and put in map.");
	    		}
	    		
	    		// this is to maintain the relation between parent and child thread in threpool case.
	    			long seq = NDSys.getThreadLocalSeqNumber() + 1;
	    			// The parent's counter moves on by one before the fields below are read. The
	    			// value that goes into the snapshot is whatever getThreadLocalSeqNumber
	    			// returns after this update.
	    			NDSys.seqNum.set(seq); // the thread callout takes its own sequence number
	    			
	    			// One timestamp serves both as the entry's last-used time and as "now" for the
	    			// prune-interval check below, so both use the same instant.
	    			long currTimeStamp = System.currentTimeMillis();
	    			
	    			// Store local urls param
		    		threadCallOutData.setParentThreadID(Thread.currentThread().getId());
	    			threadCallOutData.setUrlParams(NDFlowpathGenerator.tlURLParameters.get());
	    			threadCallOutData.setUrl(NDFlowpathGenerator.tlURL.get());
	    		  
	    			// A restore treats a null parentFlowpath as "nothing to restore". A real
	    			// flowpath id here is what makes the entry usable by setChildThreadLocals.
	    			threadCallOutData.setParentFlowpath(NDSys.getTrxId());
	    			threadCallOutData.setSeqNumber(NDSys.getThreadLocalSeqNumber());
	    			threadCallOutData.setPrevTierSeqNumber(NDSys.getThreadLocalPrevTierSeqNumber());
	    			threadCallOutData.setTargetDepth(NDSys.getThreadLocalTargetDepth());
	    			threadCallOutData.setCompleteFlowPath(NDSys.getThreadLocalLogCompleteFlowPath());
	    			threadCallOutData.setLastUsedTimeStamp(currTimeStamp);
	    			threadCallOutData.setBtObj(NDSys.tlBTObj.get());
	    			threadCallOutData.setCorrelationIdHdr(NDFlowpathGenerator.tlCorrelationIdHeader.get());
	    			
	    			//Storing the first Level FPID which is visited when Flowpath propagates through threads or 2nd Level or 3rd Level.
	    			String firstFP=NDSys.tlFirstTierFPID.get();
	    			
	    			// An empty first-tier id means this thread is the start of the chain. The
	    			// current flowpath id becomes the first-tier id both for this thread and for
	    			// every child it hands off to.
	    			if(firstFP.equals(""))
	    			{		
	    					NDSys.tlFirstTierFPID.set(NDSys.getTrxId());
	    					firstFP=NDSys.getTrxId();
	    					
	    					if(NDSys.bciTraceLevel > 2)
	    						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : "+ Thread.currentThread().getId() +
		    						" ,Setting first thread fpid: " + firstFP + " for thread: " + id + " Parent thread: " + Thread.currentThread().getId());
	    			}
	    			
	    			// Failures in the forced-chain handling are swallowed so that they cannot stop
	    			// the snapshot from being completed.
	    			try
	    			{  
	    				// handle forced FP chain if the first tier flowpath is not forced yet
	    				if (! NDSys.checkFpIsAlreadyForced(firstFP))
	    				{
        
	    					if(NDSys.getBCITrace() > 1)
	    						NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "At the time of thread Callout, threadID : " +Thread.currentThread().getId()+
	    							" , current flowpath : "+ NDSys.getTrxId()+ " belongs to firstFP : "+ firstFP +" does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");

	    					NDSys.handleForcedFPChain();
	    				}
	    			} catch (Exception e) {}
	    			// Read back from the thread local rather than from firstFP, so the stored
	    			// value reflects any change made to it during the forced-chain handling.
	    			threadCallOutData.setFirstTierFPID(NDSys.tlFirstTierFPID.get());
	    			
	    			// The child's currentSeq is built from the parent's prefix when there is no
	    			// previous-tier sequence, and from the previous-tier sequence otherwise. For
	    			// example, prefix "P" with seq 7 gives "P.7", and previous-tier "P.7" with seq
	    			// 3 gives "P.7.3".
	    			if(NDSys.getThreadLocalPrevTierSeqNumber().equals("")) // means from Source or starter method
	    			{
	    				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix() + "." +NDSys.getThreadLocalSeqNumber()); // e.g. src_55.100.120
	    				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
	    			}
	    			else
	    			{
	    				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber() + "." + NDSys.getThreadLocalSeqNumber()); // e.g. src_55.100.120
	    				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber());
	    			}
	    			 if(NDSys.bciTraceLevel > 1)
		    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " + threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
	    			
	    			// Records the hand-off in the parent's sequence blob as 't', the new sequence
	    			// number and '_'. For seq 8 that appends "t8_". checkToDumpFPSeqBlob then
	    			// decides whether the blob is written out.
	    			StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
	    			sb.append('t');
	    			sb.append(seq);
	    			sb.append('_');
	    			NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	    		
	    		// The prune runs from inside a save, on the saving thread, once the millisecond
	    		// gap since the last prune exceeds NDSettings.ndMonitorInterval *
	    		// NDSettings.threadCleanUpCount. For example, a product of 60000 and a gap of
	    		// 70000 triggers it.
	    		long interval = (currTimeStamp - lastCleanupTime);			
	    		if (interval > NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount)
	    		{
	    			 cleanAndReset(currTimeStamp);
	    		}
	      }
		catch(Exception e)
		{
		 NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocals", "Exception occured:", e);		
	    }
    }

	    /**
	     * Same snapshot as saveParentThreadLocals, keyed by the job's hash code widened to long.
	     * In addition, it records a "JobId" custom data value for the job. It checks neither the
	     * enabled flag nor the target depth; its only gate is the BT object below.
	     */
	    public static void saveParentThreadLocalsForTibcoJob(int hashCode, long jobId)
		{
	    	// Widening here makes the key match the (long) hashCode lookup in
	    	// setChildThreadLocalsForTibcoJob.
	    	long id = hashCode;
	    	try
	    	{	
	    		if(NDSys.bciTraceLevel > 2)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveParentThreadLocals called. Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id
	    					+ " URLParams: " + NDFlowpathGenerator.tlURLParameters.get()
	    					+ " seqNo: " + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber() + " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() 
	    					+ " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth());
	    		
	    		
	    		// Without a BT object in the parent, nothing is saved and no JobId value is
	    		// recorded.
	    		if(null == NDSys.tlBTObj.get())
	    			return;
	    			
	    			
	    		ThreadCallOutData threadCallOutData = null;
	    		
	    		if(null == threadLocalsMap )
	    		{
	    		      // Same double-checked map creation as in saveParentThreadLocals.
	    		      synchronized (ThreadCallOutHandler.class) { if(null == threadLocalsMap) threadLocalsMap = new ConcurrentHashMap<Long, ThreadCallOutData>(128); }
	    			  lastCleanupTime = System.currentTimeMillis();
	    			  if(NDSys.bciTraceLevel > 1)
		    					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadLocalsMap is initialised. lastCleanupTime is set. " + "Parent thread id: " + Thread.currentThread().getId() + " child thread map id: " + id + " lastCleanupTime: " + lastCleanupTime);
	    		}
	    		
	    		threadCallOutData = threadLocalsMap.get(id);
	    		if(threadCallOutData == null)
	    		{
	    			threadCallOutData = new ThreadCallOutData();
	    			threadLocalsMap.put(id, threadCallOutData);
	    			 if(NDSys.bciTraceLevel > 1)
	    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "threadCallOutData is found null inside map for id: " + id + " . Parent thread id: " + Thread.currentThread().getId() + 
	    							" child thread map id: " + id + "Hence new object is created and put in map.");
	    		}
	    		
	    		// this is to maintain the relation between parent and child thread in threpool case.
	    			long seq = NDSys.getThreadLocalSeqNumber() + 1;
	    			// Advances the parent's sequence number by one for the hand-off, as in
	    			// saveParentThreadLocals.
	    			NDSys.seqNum.set(seq); // the thread callout takes its own sequence number
	    			
	    			long currTimeStamp = System.currentTimeMillis();
	    			
	    			// Store local urls param
		    		threadCallOutData.setParentThreadID(Thread.currentThread().getId());
	    			threadCallOutData.setUrlParams(NDFlowpathGenerator.tlURLParameters.get());
	    			threadCallOutData.setUrl(NDFlowpathGenerator.tlURL.get());
	    		  
	    			threadCallOutData.setParentFlowpath(NDSys.getTrxId());
	    			threadCallOutData.setSeqNumber(NDSys.getThreadLocalSeqNumber());
	    			threadCallOutData.setPrevTierSeqNumber(NDSys.getThreadLocalPrevTierSeqNumber());
	    			threadCallOutData.setTargetDepth(NDSys.getThreadLocalTargetDepth());
	    			threadCallOutData.setCompleteFlowPath(NDSys.getThreadLocalLogCompleteFlowPath());
	    			threadCallOutData.setLastUsedTimeStamp(currTimeStamp);
	    			threadCallOutData.setBtObj(NDSys.tlBTObj.get());
	    			threadCallOutData.setCorrelationIdHdr(NDFlowpathGenerator.tlCorrelationIdHeader.get());
	    			
	    			//Storing the first Level FPID which is visited when Flowpath propagates through threads or 2nd Level or 3rd Level.
	    			String firstFP=NDSys.tlFirstTierFPID.get();
	    			
	    			if(firstFP.equals(""))
	    			{		
	    					NDSys.tlFirstTierFPID.set(NDSys.getTrxId());
	    					firstFP=NDSys.getTrxId();
	    					
	    					if(NDSys.bciTraceLevel > 2)
	    						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "During Thread callout for thread : "+ Thread.currentThread().getId() +
		    						" ,Setting first thread fpid: " + firstFP + " for thread: " + id + " Parent thread: " + Thread.currentThread().getId());
	    			}
	    			
	    			try
	    			{  
	    				// handle forced FP chain if the first tier flowpath is not forced yet
	    				if (! NDSys.checkFpIsAlreadyForced(firstFP))
	    				{
        
	    					if(NDSys.getBCITrace() > 1)
	    						NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "At the time of thread Callout, threadID : " +Thread.currentThread().getId()+
	    							" , current flowpath : "+ NDSys.getTrxId()+ " belongs to firstFP : "+ firstFP +" does not contain F or f , so moving to check with current FP duration and setting configuration for Forced FP Chain. ");

	    					NDSys.handleForcedFPChain();
	    				}
	    			} catch (Exception e) {}
	    			threadCallOutData.setFirstTierFPID(NDSys.tlFirstTierFPID.get());
	    			
	    			// Same choice of sequence base as in saveParentThreadLocals: prefix when there
	    			// is no previous-tier sequence, otherwise the previous-tier sequence.
	    			if(NDSys.getThreadLocalPrevTierSeqNumber().equals("")) // means from Source or starter method
	    			{
	    				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix() + "." +NDSys.getThreadLocalSeqNumber()); // e.g. src_55.100.120
	    				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
	    			}
	    			else
	    			{
	    				threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber() + "." + NDSys.getThreadLocalSeqNumber()); // e.g. src_55.100.120
	    				threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber());
	    			}
	    			 if(NDSys.bciTraceLevel > 1)
		    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread locals are set inside map for parent id: " + Thread.currentThread().getId() + " child map id: " + id + " Size: " + threadLocalsMap.size() + " threadLocalsMap: " + threadLocalsMap);
	    			
	    			StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
	    			sb.append('t');
	    			sb.append(seq);
	    			sb.append('_');
	    			NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	    		
	    		// Same prune trigger as in saveParentThreadLocals. It runs before the custom data
	    		// step below, so a prune cannot follow the metadata record.
	    		long interval = (currTimeStamp - lastCleanupTime);			
	    		if (interval > NDSettings.ndMonitorInterval * NDSettings.threadCleanUpCount)
	    		{
	    			 cleanAndReset(currTimeStamp);
	    		}
	    		
	    		// Records the job id as a name/value pair; jobId 42 gives name "JobId" and value
	    		// "Job-42".
	    		String name = "JobId";
	    		String value = "Job-" + jobId;
	    		// The custom data is attributed to the method id looked up here. That id is added
	    		// to autoCaptureCustomData, the set of methods whose custom data is captured
	    		// automatically.
	    		int mid = NDHelper.getMethodId("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V");
	    		// HashSet is not thread-safe, so additions from concurrent savers are made under
	    		// the set's own monitor.
	    		synchronized (autoCaptureCustomData) { autoCaptureCustomData.add(mid); }
	    		// Advances seqNum at most once while isSeqIncreased is false, then marks it as
	    		// done. Repeated captures in the same thread do not keep bumping the counter.
	    		if (!NDSys.isSeqIncreased.get()) {
	                NDSys.seqNum.set(NDSys.seqNum.get() + 1);
	                NDSys.isSeqIncreased.set(true);
	            }
	    		NDHttpCapture.createMetaRecordForHttpSessionAttr(name, value, 0, 1, mid);
	      }
		catch(Exception e)
		{
			// In this variant, errors are logged only when BCI error logging is switched on.
			if(NDSys.getEnableBCIErrorlog() > 0) {
		     NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "saveParentThreadLocals", "Exception occured:", e);
			}
	    }
    }
	    
	    /**
	     * Child-side restore for a pool Runnable. It must be called with the same object that was
	     * saved, so that hashCode() gives the same key. It is the only restore that passes
	     * isFromThreadPool=true, which makes it the only one that writes a dummy entry record.
	     */
	    public static void setChildThreadLocalsForThreadPool(Runnable runnable)
	    {
	    	if(!isThreadCallOutEnabled)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled. " + 
	    					"Current thread id: " + Thread.currentThread().getId() 
	    					+ " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
	    		
	    		return;
	    	}	    		
	    	
	    	
	    	// If no save has ever run, the map is still null. This check is required because
	    	// setChildThreadLocals(long, boolean) reads the map without checking it.
	    	if(null == threadLocalsMap)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised." + 
	    					" Current thread id: " + Thread.currentThread().getId());
	    	
				return;
	    	}
	    	
			if(runnable == null)
			{
				if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as runnable object is found null" + 
	    					". Child thread id: " + Thread.currentThread().getId());
				return;
			}
		 	 
			// Must equal the hash computed in saveParentThreadLocalsForThreadPool(Runnable) for
			// the lookup to find the parent's entry.
			int hashCode = runnable.hashCode();
			
			if(NDSys.bciTraceLevel > 1)				
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId()); 
			  
			setChildThreadLocals(hashCode, true);			
	    	
	    }
	    
	    /**
	     * Child-side restore for a ForkJoinTask, keyed by task.hashCode(), with no dummy entry
	     * record.
	     */
	    public static void setChildThreadLocalsForThreadPool(ForkJoinTask task)
	    {
	    	if(!isThreadCallOutEnabled)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as thread call out is disabled. " + 
	    					"Current thread id: " + Thread.currentThread().getId() 
	    					+ " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
	    		
	    		return;
	    	}	    		
	    	
	    	
	    	if(null == threadLocalsMap)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised." + 
	    					" Current thread id: " + Thread.currentThread().getId());
	    	
				return;
	    	}
	    	
			if(task == null)
			{
				if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. Returning as runnable object is found null" + 
	    					". Child thread id: " + Thread.currentThread().getId());
				return;
			}
		 	 
			int hashCode = task.hashCode();
			
			if(NDSys.bciTraceLevel > 1)				
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForThreadPool called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId()); 
			  
			// Passing false skips the dummy entry record, which also leaves dummyMethodId
			// unresolved on this path.
			setChildThreadLocals(hashCode, false);
			
	    	
	    }

		/**
		 * Restores the parent snapshot saved for this job's hash code. After a successful restore,
		 * it records the same "JobId" custom data for the child, attributed to a different method
		 * id.
		 */
		public static void setChildThreadLocalsForTibcoJob(int hashCode, long jobId)		// for tibco business works
	    {
	    	if(!isThreadCallOutEnabled)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child, as thread call out is disabled. " + 
	    					"Current thread id: " + Thread.currentThread().getId() 
	    					+ " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
	    		
	    		return;
	    	}	    		
	    	
	    	
	    	if(null == threadLocalsMap)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised." + 
	    					" Current thread id: " + Thread.currentThread().getId());
	    	
				return;
	    	}
	    	
			if(NDSys.bciTraceLevel > 1)				
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. hashCode: " + hashCode + "Child thread id: " + Thread.currentThread().getId()); 
			  
			// The int key is widened to long inside this call, matching the widened key used by
			// the job save.
			setChildThreadLocals(hashCode, false);
			
			// map keys are Long, so the int hash code is widened before the lookup
			ThreadCallOutData threadCallOutData = threadLocalsMap.get((long) hashCode);
			
			// Reset leaves entries in the map, so this lookup finds one whenever a save was made
			// and has not been pruned. That holds even when the restore above returned early.
			if(null == threadCallOutData)
			{
				if(NDSys.bciTraceLevel > 1)				
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocalsForTibcoJob called. Returning without copying parent thread locals to child." + 
							" No mapping is found for map id: " + hashCode);  
				
				return;
			}
			String name = "JobId";
    		String value = "Job-" + jobId;
    		// Custom data for the child side is attributed to this method id. The value format
    		// ("Job-" plus the id) matches the parent side, so both records carry the same job
    		// value.
    		int mid = NDHelper.getMethodId("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z");
    		synchronized (autoCaptureCustomData) { autoCaptureCustomData.add(mid); }
    		if (!NDSys.isSeqIncreased.get()) {
                NDSys.seqNum.set(NDSys.seqNum.get() + 1);
                NDSys.isSeqIncreased.set(true);
            }
    		NDHttpCapture.createMetaRecordForHttpSessionAttr(name, value, 0, 1, mid);
	    }

	    /*
		 * This method is used to set the thread local variable from the thread callout Map
		 * */
	    public static void setChildThreadLocals() 
	    {
	    	// Child-side restore for a normal thread, keyed by the current thread's id, which the
	    	// parent passed to saveParentThreadLocalsForNormalThread.
	    	if(!isThreadCallOutEnabled)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as thread call out is disabled. " + 
	    					"Current thread id: " + Thread.currentThread().getId() 
	    					+ " tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() + " fpid: " + NDSys.getTrxId());
	    		
	    		return;
	    	}	    		
	    	
	    	
	    	if(null == threadLocalsMap)
	    	{
	    		if(NDSys.bciTraceLevel > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as threadLocalsMap is not initialised." + 
	    					" Current thread id: " + Thread.currentThread().getId());
	    	
				return;
	    	}
	    	// Mark the flowpath type as thread call out
	    	NDSys.tlFlowpathType.set(3);
	    	// Only correct when called on the child thread itself, since the key is read from
	    	// Thread.currentThread().
	    	long id = Thread.currentThread().getId();
	    	
	    	if(NDSys.bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Child thread id: " + id); 
   
	    	// The flowpath type is set to 3 before this call, so it stays set even when no saved
	    	// entry is found.
	    	setChildThreadLocals(id, false);
	    }

	    /**
	     * Copies one saved snapshot into the current thread's locals. Callers must check first
	     * that threadLocalsMap is not null; a null map throws, and the exception is caught and
	     * logged. After a successful copy, the entry is blanked. A second call with the same id
	     * then finds parentFlowpath null and returns, so each save is restored at most once.
	     */
	    public static void setChildThreadLocals(long id, boolean isFromThreadPool) 
	    {
	    	try
	    	{
	    		// The start time is reused as the flowpath's base timestamp and as the dummy
	    		// entry's start time. The exit duration is measured from this value.
	    		long startTime = System.currentTimeMillis();
	    		ThreadCallOutData threadCallOutData = threadLocalsMap.get(id);
	    		
	    		if(threadCallOutData ==null)
	    		{
	        		if(NDSys.bciTraceLevel > 1)
	        			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child." + 
	        					" No mapping is found for map id: " + id);
	        		return;
	    		}
	    		
	    		// A null parent flowpath means either a save never completed or the entry was
	    		// already consumed and reset.
	    		String parentFP = threadCallOutData.getParentFlowpath();
	    		if(null == parentFP)
	    		{
	        		if(NDSys.bciTraceLevel > 1)
	        			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. Returning without copying parent thread locals to child, as parent flowpath is found null. " +
	    					"id: " + id );
	        		return;
	    		}
	    		  
	    		if(NDSys.bciTraceLevel > 1)
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setChildThreadLocals called. " + "Current thread id: " + Thread.currentThread().getId() + "child map id: " + id +
								"parent thread id: " + threadCallOutData.getParentThreadID()
								+ " URLParams: " + NDFlowpathGenerator.tlURLParameters.get()
								+ " urlID: " + 
								" seqNo: "  + NDSys.getThreadLocalSeqNumber() + " prevTierSeq: " + NDSys.getThreadLocalPrevTierSeqNumber() + 
								" tlLogCompleteFlowPath: " + NDSys.getThreadLocalLogCompleteFlowPath() 
								+ " fpid: " + NDSys.getTrxId() + " tlTestRunNumber: " + NDSys.getThreadLocalTestRunNumber() + " targetDepth: " + NDSys.getThreadLocalTargetDepth() + 
								 " mapSize: " + threadLocalsMap.size() +  " map: " + threadLocalsMap);
	  			
	  			// Stored relative to Server.cavEpochDiffTime.
	  			// dumpThreadPoolExecutorDummyExitMethod subtracts the same offset, so a start of
	  			// 1000 and an exit at 1250 give a duration of 250 ms.
	  			NDFlowpathGenerator.tlFlowPathTimeStampInMS.set(startTime - Server.cavEpochDiffTime);
	  			// Binds the child to the run that is current at restore time. That makes the
	  			// test-run guards in the dummy entry and exit methods pass.
	  			NDSys.tlTestRunNumber.set(NDSys.currentTestRun);
	  		  
	  		  
	  			// The child's flowpath is marked as a thread call with status code -3.
	  			NDFlowpathGenerator.tlStatusCode.set(THREAD_CALL_INDEX);
	  			NDFlowpathGenerator.tlURLParameters.set(threadCallOutData.getUrlParams());
	  			NDFlowpathGenerator.tlURL.set(threadCallOutData.getUrl());
	  			
	  			// The parent's current sequence becomes the child's previous-tier sequence. A save
	  			// made in this child then uses it as the base of its currentSeq, extending the
	  			// chain, for example "P.7" becomes "P.7.3".
	  			NDSys.prevTierSeq.set(threadCallOutData.getCurrentSeq());
	  			NDSys.seqNum.set(threadCallOutData.getSeqNumber());
	  			NDSys.tlLogCompleteFlowPath.set(threadCallOutData.isCompleteFlowPath());
	  			NDSys.tlTargetDepth.set(threadCallOutData.getTargetDepth());
	  			
	  			// A copy kept in this class's own thread local, so it can be read without going
	  			// through NDSys.
	  			currThreadSeq.set(threadCallOutData.getCurrentSeq());
	  			
	  			// Cleared first so that getTrxId does not read an id left on this thread, which
	  			// matters for pooled threads reused across tasks. Whatever getTrxId then returns
	  			// is stored as the child's flowpath id.
	  			NDSys.trxId.remove();
	  			NDSys.trxId.set(NDSys.getTrxId());
	  			
	  			NDSys.tlBTObj.set(threadCallOutData.getBtObj());
	  			NDFlowpathGenerator.tlCorrelationIdHeader.set(threadCallOutData.getCorrelationIdHdr());
	  			
	  			// The CPU, wait and sync checks run after the child's flowpath id and timestamp
	  			// are in place, and before seqNum is removed.
	  			if(NDSys.isCpuAtFlowpathLevel())
	  			  NDSys.checkAndGetFPCPUTime(false);
	  			
	  			if(NDSys.isMethodBreakDownAtFlowpathLevel()){
				    /*
					 * Indicates this call is not sync call for setting tlSyncTime with 0
					 * which is the initial status for every FP
					 * */
   				    NDSys.checkAndGetFPWaitTime(false);
				    NDSys.checkAndGetFPSyncTime(false);
				}
	  			// Drops the restored sequence number, so the next seqNum.get() on this thread
	  			// returns the ThreadLocal's initial value.
	  			NDSys.seqNum.remove();
	  			
	  			long tID = Thread.currentThread().getId();
	  			// The first-tier id is inherited unchanged, so every thread in a chain points back
	  			// to the same originating flowpath.
	  			String firstTierFPID = threadCallOutData.getFirstTierFPID();
	  			NDSys.tlFirstTierFPID.set(firstTierFPID);
	  			
	  			// The child flowpath header carries the current, first tier and parent flowpath ids
	  			String fpSequence = NDSys.getTrxId() + ":" + firstTierFPID + ":" + parentFP;
	  			
	  			if(NDSys.bciTraceLevel > 2)					
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Getting firstTierFPID: " + firstTierFPID + " for tID: " + tID + " NDSys.getTrxId(): " + NDSys.getTrxId() + " fpSequence: " + fpSequence);

	  			
	  			// Hands the header to the flowpath generator as current:first-tier:parent, for
	  			// example "fp9:fp1:fp5". The other three arguments are passed as null.
	  			NDFlowpathGenerator.setFPHeaderValues(fpSequence, null, null, null);
	  			
	  			// Only the Runnable pool restore passes true. A pooled task has no thread start of
	  			// its own to mark its beginning, so a dummy method entry record is written for it.
	  			if(isFromThreadPool)
	  			{
	  				// Resolved once and cached in a shared static. Concurrent first callers may
	  				// each look it up, but they store the same value for the same name.
	  				if(dummyMethodId == -1)
		  				dummyMethodId = NDHelper.getMethodId(dummyMethodName);
		  		
	  				dumpThreadPoolExecutorDummyInitMethod(dummyMethodId, tID, startTime);
	  			}
	  			
	  			// Done last, so the snapshot is blanked only after every value has been copied. If
	  			// an exception is thrown earlier, the entry is left untouched.
	  			resetThreadCallOutData(threadCallOutData); // reset the thread map object 	  		
	    	}
	        catch(Exception e)
	        {
		      NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "setChildThreadLocals", "Exception occured:", e);	
	        }
	    }
	    
	    /**
	     * Writes the dummy method's entry record into the child's sequence blob. It uses the same
	     * test-run and target-depth guards as the exit writer, and a child that fails them gets
	     * neither an entry nor an exit record.
	     */
	    private static void dumpThreadPoolExecutorDummyInitMethod(int mid, long tid, long startTime) 
		{
	    	try
	    	{	    		
	    		// Normally equal right after a restore, because setChildThreadLocals sets
	    		// tlTestRunNumber to the current run. A mismatch means the run changed in between.
	    		if (NDSys.currentTestRun != NDSys.getThreadLocalTestRunNumber()) 
	    		{
    				    		
		    		if (NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
		    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy init method Record . currentTestRun (" + NDSys.currentTestRun + ") is not matched with thread local test run ("
		    					+ NDSys.getThreadLocalTestRunNumber() + "). LogCompleteFlowPath= "
		    					+ NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun
		    					+ ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", tlTargetDepth.get() = " + NDSys.getThreadLocalTargetDepth());
	    			return;
	    		}
	    		//dont dump record if target depth is not set for this flowpath
	    		if(NDSys.getThreadLocalTargetDepth() < 1) {
	    			if (NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
		    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy init method Record . LogCompleteFlowPath= "
		    					+ NDSys.getThreadLocalLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun
		    					+ ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", tlTargetDepth.get() = " + NDSys.getThreadLocalTargetDepth());
	    			return;
	    		}
	    		
	    		if (NDSys.bciTraceLevel > 5)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id ("+mid+") in thread local for thread call out case.");
	    	    // Marks the dummy method as this flowpath's service method.
	    	    NDSys.tlServiceMethodId.set(mid);
			    // Each record in the sequence blob takes the next sequence number.
			    NDSys.seqNum.set(NDSys.seqNum.get() + 1);
	  			// The entry record carries startTime and a duration of 0; the matching exit record
	  			// below carries the computed duration.
	  			NDFlowpathGenerator.updateFPSeqBlob(NDSys.getTrxId(), 0, mid, startTime, 0, -1, -2, -2, -2, -2);
			}
			catch(Exception e)
			{
			  	NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyInitMethod", "Error in dumping method entry. Method : " + mid, e);
			}
		}
	    
	    /**
	     * Called when a pooled task finishes. It writes the exit record for the cached dummy
	     * method id, which is still -1 if no Runnable pool restore has resolved it. Clearing the
	     * pool flag and the flowpath id prepares a reused pool thread for its next task.
	     */
	    public static void dumpExitMethod()
	    {
	    	dumpThreadPoolExecutorDummyExitMethod(dummyMethodId, Thread.currentThread().getId()); 
	    	tlThreadFromPool.set(false);
	    	// Resets this thread's flowpath id, so the next restore on this pool thread works from
	    	// a fresh id.
	    	NDSys.resetTrxId();
	    	
	    }
	    
	    /**
	     * Writes the dummy method's exit record, but only when the entry writer's guards also
	     * hold, so entry and exit records stay paired.
	     */
	    public static void dumpThreadPoolExecutorDummyExitMethod(int mid, long tid)
	    {
			try
			{	    		
	    		if (NDSys.currentTestRun != NDSys.getThreadLocalTestRunNumber())
	    		{
				  if (NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy exit method Record . currentTestRun (" + NDSys.currentTestRun + 
	    						") is not matched with thread local test run (" + NDSys.getThreadLocalTestRunNumber() + "). LogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + 
	    						", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + ", tlTargetDepth.get() = " + NDSys.getThreadLocalTargetDepth());
					    		
	    			return;
	    		}
	    	   
	    		if(NDSys.getThreadLocalTargetDepth() < 1)
	    		{
				  	if(NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy)
	    				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Threadpool dummy exit method Record . LogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + 
	    						", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId() + 
	    						", tlTargetDepth.get() = " + NDSys.getThreadLocalTargetDepth());
				  
	    			return;
	    		}
	    		
	            // Any pending backend call for the current flowpath is closed before the exit
	            // record is written.
	            NDThreadBackendCalloutManager.handleExitOfCoherenceCallForCurrFlowpath();	
	            
	    		// Undoes the epoch offset applied in setChildThreadLocals, giving milliseconds
	    		// since the restore started, cast to int.
	    		int duration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
	    		NDSys.seqNum.set(NDSys.seqNum.get() + 1);
	    		// Increments seqNum before the exit record, just as the entry record did, so each
	    		// record gets its own number.
	    		NDFlowpathGenerator.updateFPSeqBlob(NDSys.getTrxId(), duration, mid, 0, 1, -2, 0, -1, -2, -2);

			}
	    	catch(Exception e)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "dumpThreadPoolExecutorDummyInitMethod", "Error in dumping method entry. Method : " + mid, e);
			}
		}

	    
	    /**
	     * Blanks only the fields a restore depends on. The entry itself stays in the map with its
	     * last-used time, so it is removed only by cleanAndReset once it has been idle past the
	     * timeout.
	     */
	    private static void resetThreadCallOutData(ThreadCallOutData threadCallOutData)
	    {
	    	if(NDSys.bciTraceLevel > 1)
	    		 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetThreadCallOutData called for thread id: " + Thread.currentThread().getId());
	    	
	    	// Setting parentFlowpath to null is what makes a second restore of the same entry
	    	// return early.
	    	threadCallOutData.setUrlParams(null);
	    	threadCallOutData.setParentFlowpath(null);
			threadCallOutData.setPrevTierSeqNumber(null);
			threadCallOutData.setSeqPrefix(null);
			threadCallOutData.setCurrentSeq(null);
			threadCallOutData.setCorrelationIdHdr(null);
	    }
	    
	    /*
	     * Removes the map entries which have been idle longer than the thread idle timeout
	     * */
	    public static void cleanAndReset(long currTimeStamp)
	    {
	    	 // Removes entries whose last save was more than threadIdleTimeout milliseconds before
	    	 // currTimeStamp. With the default 10000, an entry last saved 12000 ms ago is removed
	    	 // and one saved 9000 ms ago is kept. Restores do not update the timestamp, so only
	    	 // saves keep an entry alive.
	    	 if(NDSys.bciTraceLevel > 1)
				 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset called.");
	    	 
	    	try
	    	{
	    		// Updated before the scan, so a scan that throws still waits a full interval
	    		// before the next attempt.
	    		lastCleanupTime = currTimeStamp;
	    		// ConcurrentHashMap's iterator is weakly consistent and supports remove. Saves and
	    		// restores on other threads can go on during the scan without a
	    		// ConcurrentModificationException.
	    		Iterator<Map.Entry<Long, ThreadCallOutData>> iterator = threadLocalsMap.entrySet().iterator();
	    		while(iterator.hasNext())
	    		{
	    			Map.Entry <Long, ThreadCallOutData>keyValue = iterator.next();
	    			long threadID = keyValue.getKey();
	    			ThreadCallOutData threadCallOutData = keyValue.getValue();
	    			
	    			//check whether we can  remove this thread id from map or not
	    			if( (currTimeStamp - threadCallOutData.getLastUsedTimeStamp()) > threadIdleTimeout)
	    			{
	    				 if(NDSys.bciTraceLevel > 1)
	    						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing unused Thread data from map. Removed id: " + threadID);

	    				// Removes the entry through the iterator. An entry refreshed by a
	    				// concurrent save after this read can still be removed.
	    				iterator.remove();
	    			}
	    		}
	    	}
	    	catch (Exception e) {
	    		 NDListener.logBCIError(Server.TestRunIDValue, "ThreadCallOutHandler", "cleanAndReset", "Error in cleaning thread data object. ", e);
			}
	    }
	
		/**
		 * One snapshot of a parent's state per map key. Saves write every field and restores read
		 * it back, and reset blanks the six fields that restores depend on. The object is mutated
		 * in place and not synchronised, so a concurrent save and restore on the same key can
		 * interleave field by field.
		 */
		static class ThreadCallOutData
		{
			/**
			 * String fields are null both before the first save and after a reset.
			 */
			String urlParams = null;
			String parentFlowpath = null;
			String prevTierSeqNumber = null;
			String seqPrefix = null;
			String currentSeq = null;
			String firstTierFPID = null;
			String url = null;
			private String correlationIdHdr = null;	// For cross tier
			/**
			 * Parent sequence number, restored into the child's seqNum.
			 */
			long seqNumber = 0;
			int targetDepth = 0;
			boolean isCompleteFlowPath = false;
			long parentThreadID = 0;
			/**
			 * Epoch milliseconds of the last save. It is the only field cleanAndReset reads to
			 * judge idleness.
			 */
			long lastUsedTimeStamp = 0;
			/**
			 * BT object copied from the parent's NDSys.tlBTObj and restored into the child's.
			 */
			NDBTConfigModel.BTThreashold btObj = null;
			
			public long getLastUsedTimeStamp() 
			{
				return lastUsedTimeStamp;
			}
			
			public void setLastUsedTimeStamp(long lastUsedTimeStamp) 
			{
				this.lastUsedTimeStamp = lastUsedTimeStamp;
			}
			
			public String getUrlParams() 
			{
		    	return urlParams;
		    }
			
			public void setUrlParams(String urlParams) 
			{
		    	this.urlParams = urlParams;
		    }
			
			public String getParentFlowpath() 
			{
				return parentFlowpath;
			}
			
			public void setParentFlowpath(String flowpathID) 
			{
				this.parentFlowpath = flowpathID;
			}

			public long getSeqNumber() 
			{
		    	return seqNumber;
		    }
			
			public void setSeqNumber(long seqNumber) 
			{
		    	this.seqNumber = seqNumber;
		    }

			public String getPrevTierSeqNumber() 
			{
		    	return prevTierSeqNumber;
		    }
			
			public void setPrevTierSeqNumber(String prevTierSeqNumber) 
			{
		    	this.prevTierSeqNumber = prevTierSeqNumber;
		    }
			
			public int getTargetDepth() 
			{
		    	return targetDepth;
		    }
			
			public void setTargetDepth(int targetDepth) 
			{
		    	this.targetDepth = targetDepth;
		    }

			public boolean isCompleteFlowPath()
			{
		    	return isCompleteFlowPath;
		    }
			
			public void setCompleteFlowPath(boolean isCompleteFlowPath) 
			{
		    	this.isCompleteFlowPath = isCompleteFlowPath;
		    }
			
			public String getSeqPrefix() 
			{
				return seqPrefix;
			}
			
			public void setSeqPrefix(String seqPrefix) 
			{
				this.seqPrefix = seqPrefix;
			}
			
			public String getCurrentSeq() 
			{
		    	return currentSeq;
		    }
			
			public void setCurrentSeq(String currentSeq) 
			{
		    	this.currentSeq = currentSeq;
		    }
			
			public long getParentThreadID() 
			{
		    	return parentThreadID;
		    }
			
			public void setParentThreadID(long parentThreadID) 
			{
		    	this.parentThreadID = parentThreadID;
		    }
			
			public String getFirstTierFPID() 
			{
				return firstTierFPID;
			}
			
			public void setFirstTierFPID(String firstTierFPID) 
			{
				this.firstTierFPID = firstTierFPID;
			}
			
			public String getUrl() 
			{
				return url;
			}
			
			public void setUrl(String url) 
			{
				this.url = url;
			}
			
			public NDBTConfigModel.BTThreashold getBtObj() 
			{
				return btObj;
			}
			
			public void setBtObj(NDBTConfigModel.BTThreashold btObj) 
			{
				this.btObj = btObj;
			}

			@Override
			public String toString() 
			{
				// Lists every field except correlationIdHdr. It is used when trace lines print the
				// whole map.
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
		}
}
