/*
 * Runs a periodic sampler that, while an auto-instrumentation session is enabled, walks the
 * registered request threads, decides for each whether it takes part in the session, captures the
 * stacks of those that do and feeds them to the session's method collection. A command string
 * turns the session on with a name, or off. Turning it off, a session passing its end time and the
 * sampler being stopped all follow the same order: write the report file, then retransform or keep
 * the session's classes, then send a completion message that resets the static session state.
 * Nothing in this class adds to activeAllThreads; entries leave through
 * removeTranscationThreadForDD, which also gives back the per-BT slot the sampler took. The
 * session flags are static, and the static methods reach the instance maps through
 * NDSys.ndDynamicDiagnostics.
 */
package com.dorrerio.ndutils.dynamicDiagnostics;

import com.dorrerio.ndutils.NDASSettings;
import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel.BTThreashold;
import com.dorrerio.ndutils.bt.NDBTConfigModel.Thresholds;
import com.dorrerio.ndutils.dynamicDiagnostics.NDAutoInstrumentCollection.Counter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runnable so the sampler loop can run on its own thread, while the static members serve the
 * command and completion paths.
 */
public class NDDynamicDiagnostics implements Runnable {
	
	
	/**
	 * Keyed by thread id; each value ties a running thread to its BT and to its per-thread session
	 * flags. The sampler iterates it while other threads add and remove entries, which the
	 * concurrent map allows without locking.
	 */
	public ConcurrentHashMap<Long, DDThreadDetails> activeAllThreads = new ConcurrentHashMap<Long, DDThreadDetails>(1000);
  /**
   * Keyed by BT id; counts how many threads of each BT are currently admitted, so the sampler can
   * cap them at the concurrent threshold. Replaced by an empty map when a completion message is
   * sent.
   */
  private ConcurrentHashMap<Integer, BTDynamicDetails> activeDynamicDiagnostics = new ConcurrentHashMap<>(1000);
  /**
   * Keyed by session name; the sampler creates the entry for the current name on its first pass
   * after enabling and counts its samples there.
   */
  public ConcurrentHashMap<String, NDAutoInstrumentCollection> btAutoInstrMap = new ConcurrentHashMap<>(1000);
  /**
   * Static session switch, set true only by the two-value enable command and cleared by
   * sendDDAckMessageToNDC. While it is false, each sampler pass does nothing after its sleep.
   */
  public static boolean enableDDAI = false;
	/**
	 * "NA" marks that no session is named; the sampler creates no collection under it, and the
	 * report file then takes the tier name.
	 */
	public static String ddAISessionName = "NA";
  /**
   * Zero when no session is running; sent in the completion message and reset to zero there.
   */
  public static int ddAISessionId = 0;	
	/**
	 * volatile because another thread sets it while the sampler loop reads it; a true value ends
	 * the loop at its next check.
	 */
	public volatile boolean toStopThread = false;
	/**
	 * When true, a thread is sampled only if its BT name and its thread name are both in the white
	 * lists.
	 */
	public static boolean isWhiteListEnabled = false;
	
	public static int getDdAISessionId() {
	  return ddAISessionId;
	}

	/**
	 * Parses the id as a decimal int; a non-numeric string throws, the error is logged and the
	 * previous id stays in place.
	 */
	public static void setDdAISessionId(String sessionId) {
	  try {
      ddAISessionId = Integer.parseInt(sessionId);
	    if(NDSys.getBCITrace() > 0){
	      NDListener.logBCITrace(Server.TestRunIDValue,"", "","NDDynamicDiagnostics : run() , The value for ddSessionId set is:" +  ddAISessionId + " value from message : " + sessionId); 
	    }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0){
        NDListener.logBCIError(Server.TestRunIDValue,"","","Exception in setting ddSessionId for DD Session",e);
      }
    }
	}
	
	/**
	 * Parses a command of the form "mode" or "mode%20name" (the space arrives URL-encoded) and
	 * returns two slots: index 0 holds a rejection message, index 1 a notice that a running
	 * session was stopped, and unused slots stay empty. The mode is read with Integer.decode, so
	 * "0x1" also counts as 1.
	 */
	public static String[] setdynamicDiagnosticsMode(String dynamicmode) {
	  String[] ddMsgArray = new String[] {"",""};
	
	  int autoInstrMode;
	 
	  try{ 
	  // Each rejection text starts with "Message" followed directly by the reason.
	  StringBuilder errorMessage = new StringBuilder("Message");
    // This check only logs: a null value then throws at the split and reaches the outer catch,
    // while an empty string splits into one empty element that Integer.decode rejects.
    if(null == dynamicmode || "".equals(dynamicmode)) {
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : Incorrect value given for Keyword enableDDAI :" + dynamicmode);
    }
      
    // For example "1%20checkout" splits into {"1", "checkout"} and takes the named-enable path
    // below, while "0" takes the single-value path.
    String[] allValues = dynamicmode.split("%20");
    if(allValues.length == 1) {
      
      autoInstrMode = Integer.decode(allValues[0]);
    
      // With a single value, a mode above zero never starts a session: it is rejected either as
      // already enabled or as lacking a session name.
      if (autoInstrMode > 0 ) {
        
        if(enableDDAI) {
          errorMessage.append(" AutoInstrumentation is already enabled , hence ignoring this request of again enabling it");
          ddMsgArray[0] = errorMessage.toString();
          return ddMsgArray;
        }
        else{
          if (NDSys.getBCITrace() > 0) { 
            NDListener.logBCITrace(Server.TestRunIDValue,"","","NDDynamicDiagnostics : setdynamicDiagnostics : Enable case without Session Name : Auto-Instrumentation cannot be started without session Name");
          }
          errorMessage.append("Session Name for DD Auto-Instrumentation is not set properly : AutoInstrumentation is not started.");
          enableDDAI = false;
          ddMsgArray[0] = errorMessage.toString();
          return ddMsgArray;
        }
      } 
      else {
        // Mode zero or below stops the session. The report is written before the classes are
        // handled, because removeAutoInstrumentedClasses can replace the method list that the
        // report reads.
        if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : setdynamicDiagnostics : Disable Case!!!!!");
        // Both the dump and the removal read the maps of this shared instance.
        if(NDSys.ndDynamicDiagnostics != null) {
          if (NDSys.getBCITrace() > 0) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : Going to dump Auto-Instr Info files due enableDDAI = 0");
          dumpBTInstrumentationLists(NDSettings.ndDynamicSettings);
          // A removal failure is only logged, so the stop notice is still returned.
          try {
            removeAutoInstrumentedClasses(NDSettings.ndDynamicSettings);
          } catch (Exception e) {
            if ( NDSys.getBCITrace() > 0) 
              NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "setdynamicDiagnostics", "Error in removing Instrumentation while disabling DD Auto_instrumentation at runtime", e);
          } 
          ddMsgArray[1] = "DD Session has been stopped at runtime";
        }  
      }
     
    }
    
    // With two or more values only the first two are read; any further tokens are ignored.
    if(allValues.length > 1) {
      autoInstrMode = Integer.decode(allValues[0]);
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : setdynamicDiagnostics : Enable Case case with Session Name");
      }
      if (autoInstrMode > 0 ) {
        
        if(enableDDAI) {
          errorMessage.append("DD AutoInstrumentation is already enabled , hence ignoring this request of again enabling it");
          ddMsgArray[0] = errorMessage.toString();
          return ddMsgArray;
        }
        
        // "NA" is refused because it is the value that marks no session.
        if (allValues[1].trim().equals("NA") || allValues[1].trim().equals("")) {
          if (NDSys.getBCITrace() > 0) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Invalid Value provided for DDAISessionName :Hence Not starting  DD Auto-Instrumentation ");
          errorMessage.append("Value for Session Name for the DD Auto-Instrumentation cannot be NA or Blank : Please provide some relevant name");
          ddMsgArray[0] = errorMessage.toString();
          return ddMsgArray;
        }
        ddAISessionName = allValues[1].trim();

        // The only place the session is enabled; the sampler sees the new name on its next pass
        // and creates the collection then.
        enableDDAI = true;
      }
      else {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics  : setdynamicDiagnosticsMode : Disable Case");
        // Same stop order as the single-value disable; the name given in the command is not used.
        if(NDSys.ndDynamicDiagnostics != null) {
          if (NDSys.getBCITrace() >  0) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : Going to dump Auto-Instr Info files due enableAutoInstrSession = 0");
          dumpBTInstrumentationLists(NDSettings.ndDynamicSettings);
          
          try {
            removeAutoInstrumentedClasses(NDSettings.ndDynamicSettings);
          }catch(Exception e){
            if ( NDSys.getBCITrace() > 0) 
              NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "setdynamicDiagnostics", "Error in removing Instrumentation while disabling DD Auto_instrumentation at runtime", e);
          }
          
          ddMsgArray[1] = "Error: enableDDAI Keyword disabled at runtime";
        }
      } 
      
    }
    
    if(NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : setdynamicDiagnosticsMode :" + "Values  enableDDAI : " + enableDDAI + " ddAISessionName : " + ddAISessionName);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics : setdynamicDiagnosticsMode : Size of the BlackListFilter for the AutoInstrSession : " + NDClassTypeConfig.blackListAutoInstrMethodList.size());
    }
    return ddMsgArray ;
    
	  } catch(Exception ex) {
	    if (NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "setdynamicDiagnosticsMode",
            "Exception occured while setting setdynamicDiagnosticsMode enabled. Received Value = " + dynamicmode
            + " Exception=" + ex);
    return ddMsgArray;
    
	  }

  }

  /**
   * Read by checkAndStopThread on every loop pass of the sampler.
   */
  public boolean getToStopThread() {
		return toStopThread;
	}

	public void setToStopThread(boolean toStopThread) {
		this.toStopThread = toStopThread;
	}
	
  /**
   * Called when a request thread finishes: drops its entry and, if the sampler had admitted it to
   * the session, returns its BT's slot so another thread of that BT can be admitted. An id of -1
   * is ignored.
   */
  public void removeTranscationThreadForDD(long threadId) {
    try {
      if (threadId == -1) {
        return;
      }
	 
      DDThreadDetails ddThreadDetails = null;
      // remove returns null when the thread was never registered or was already removed, so a
      // second call for the same id only logs.
      ddThreadDetails = activeAllThreads.remove(threadId);
      
      if(NDSettings.ndDynamicSettings.getDdTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","Removed thread from activeAllThreads: ThreadID   " + threadId);
      }

      if(null != ddThreadDetails) {
        int btID = ddThreadDetails.getBtObj().getBtId();
                
        // if BT object in ddObject is marked for AutoInstrumnetation and time for that is current
        if(ddThreadDetails.isAIFlag() && ddThreadDetails.isAIActive()) { 

          // decreaseThreshold stops at zero, so an extra release cannot drive the BT's count
          // negative.
          BTDynamicDetails btDynamicDetails =  NDSys.ndDynamicDiagnostics.activeDynamicDiagnostics.get(btID) ;
          if (null != btDynamicDetails)
            btDynamicDetails.decreaseThreshold();
          else 
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", " remove : btDynamicDetails is else : " + threadId + ", btId:" +  btID +  ", tid:" +  threadId );
              
        }

      if(NDSettings.ndDynamicSettings.ddTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removed thread from activeAllThreads" + threadId);
      }
      }
      else  {
       if(NDSettings.ndDynamicSettings.getDdTraceLevel() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDDynamicDiagnostics : removeTranscationThreadForDD,  ThreadObject is found null "+ threadId );
        } 
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "removeTranscationThreadForDD",
            "Error In removing ThreadID in threadToDDObject : " +  threadId  + ", all thread obj : " + activeAllThreads, e);
        
    }
  }

		/**
		 * Marks a BT as taking part in the session and stores its window. Threads created for this
		 * BT afterwards copy the flag in the DDThreadDetails constructor, and the sampler compares
		 * the current time against the start and end values stored here. A null BT leaves
		 * everything unchanged.
		 */
		public static void storeValuesInBTObjForTriggerAI(BTThreashold btObj, long startTime, long endTime, String sessionName, long sessionduration) {
			if (btObj != null) {
				btObj.setAIFlag(true);
				btObj.setAIStartTime(startTime);
				btObj.setAIEndTime(endTime);
				btObj.setDuration(sessionduration);
				btObj.setaISessionName(sessionName);
				if (NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue,"","","" + " storeValuesInBTObjForTriggerAI  Values:btname :" + btObj.getBtName()
					        + "\nstartTime :" + btObj.getAIStartTime() + "\n aITotalSessionduration :" + btObj.getDuration() + "\n endTime :  " + btObj.getAIEndTime()
					        + "\nSessionName :" + btObj.getaISessionName());
				if (NDSys.getBCITrace() > 0) {
					NDListener.logBCITrace(Server.TestRunIDValue,"","","BT Name configured : " + "BT Name : " + btObj.getBtName() + " having id :" + btObj.getBtId());
					NDListener.logBCITrace(Server.TestRunIDValue,"","","The Size of map1 (activeAllThreads):" + NDSys.ndDynamicDiagnostics.activeAllThreads.size() + "Values in BT "
					        + NDSys.ndDynamicDiagnostics.activeAllThreads.toString());
					NDListener.logBCITrace(Server.TestRunIDValue,"","","The Size of map2 (activedynamicDiagnostics):" + NDSys.ndDynamicDiagnostics.activeDynamicDiagnostics.size() + "Values in BT "
					        + NDSys.ndDynamicDiagnostics.activeDynamicDiagnostics.toString());

				}
			}
		}
  
  
  
  /**
   * Ends the current session's instrumentation in one of two ways, chosen by the settings flag:
   * retransform every class the session touched after emptying its method list, or keep the
   * instrumentation and add those classes to the global list. Only the collection stored under the
   * current session name is handled.
   */
  public static void removeAutoInstrumentedClasses(NDASSettings asSettings) {
    try {
      NDDynamicDiagnostics dynamicDD = NDSys.ndDynamicDiagnostics;
      if(dynamicDD == null) {
        if ( NDSys.getBCITrace() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "removeAutoInstrumentedClasses", "Returning as Obj for Dynamic Diagnostics is Null :");
        return;
      }
      
      NDAutoInstrumentCollection ndInstrumentCollection = dynamicDD.btAutoInstrMap.get(ddAISessionName); 
      if(null != ndInstrumentCollection) {
        if(asSettings.isRemoveAutoInstrMethods()) { 
          asSettings.isRemoveAutoInstrMethods = false;
          if (NDSys.getBCITrace() > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue,"","" ," NDDynamicDiagnostics =  DD AutoInstrumentation Session Finished  : "+ " Total Classes :" + ndInstrumentCollection.autoInstrClassList.size() );
            }
          // The class names are copied into a new set, so the set handed to retransformation is
          // separate from the collection's own list.
          HashSet<String> classesToRetransform =  new HashSet<>() ;
          for(String className : ndInstrumentCollection.autoInstrClassList) {
            classesToRetransform.add(className);
          }
          HashSet<String> autoNewInstrMethodList = new HashSet<>();     // Empty list for removing Instrumentation
          // Must be replaced before retransformClasses runs, so the empty list is already in place
          // when the classes are processed.
          ndInstrumentCollection.autoInstrMethodList = autoNewInstrMethodList;
          NDAutoInstrumentation.retransformClasses(classesToRetransform);
          if (NDSys.getBCITrace() > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue,"","" ," NDDynamicDiagnostics =  DD AutoInstrumentation Session Finished  : Removing Instrumentation, Total Classes retransformed  :"+ classesToRetransform.size() );
            }
        }
        else {
          if(NDSys.getBCITrace() >  2)
            NDListener.logBCITrace(Server.TestRunIDValue, "","" , "Not Removing classes from Autonstrumented List as Keyword isRemoveAutoInstrMethods is not enabled");
 
          // Keeping the instrumentation: the session's classes are merged into the shared global
          // list instead.
          NDSys.autoGlobalInstrClassList.addAll(ndInstrumentCollection.autoInstrClassList); 
          
          if (NDSys.getBCITrace() > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue,"","" ," DD : Global Auto-InstrList is created having size :  " + NDSys.autoGlobalInstrClassList.size() + " where ndcollection class list has size :  " + ndInstrumentCollection.autoInstrClassList.size() );
            }
        }
      } else {
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue,"","" ," NDDynamicDiagnostics : ndAutoInstrumentation Collection for session name is null");
      }
    } 
    catch(Exception e) {
     if (NDSys.getEnableBCIErrorlog() > 0)
       NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "removeAutoInstrumentedClasses" , "Error while removing auto-Instrumentation" , e);
    }
}
  /**
   * Loop condition of the sampler: after a stop request it returns false once and clears the flag,
   * so the same instance can be started again; otherwise it returns true.
   */
  public boolean checkAndStopThread() {
    if (getToStopThread()) {
      setToStopThread(false);
      return false;
    }
    return true;
  }
  
	@Override
	public void run() {
	  try{
		// Cleared at start so that a stop request left over from an earlier run does not end this
		// run at once.
		toStopThread = false;

		BTThreashold btObj;
		long start = 0L,end = 0L;
		while (checkAndStopThread()) {	
			try{
				// The sleep comes first, so the first sample is taken one interval after the
				// thread starts; an interrupt is logged and the pass goes on.
				Thread.sleep((NDSettings.ndDynamicSettings.ddSampleInterval));
				if (!enableDDAI) {
				  if(NDSys.getBCITrace() > 3)
			      NDListener.logBCITrace(Server.TestRunIDValue,"", "","DD AI is not enabled , Hence returing" + NDSettings.ndDynamicSettings.getDdEndAITime());
		      continue;
				}
				start = System.currentTimeMillis();
				end = NDSettings.ndDynamicSettings.getDdEndAITime();
				// An end of zero means no window is set. Example: end 10000 and now 10500 means
				// the session is over, so it is dumped, removed and acknowledged; the
				// acknowledgement clears enableDDAI, so later passes stop at the check above.
				if(start > end && end > 0){
	        if(NDSettings.ndDynamicSettings.ddTraceLevel  > 1){
	          NDListener.logBCITrace(Server.TestRunIDValue, "","","AI Completed when BT Load is not there after loop Current Time stamp : " + start + "Object endTime : " + NDSettings.ndDynamicSettings.getDdEndAITime() + " SampleInterval :" + NDSettings.ndDynamicSettings.ddSampleInterval  + "  activeAllThreads size :" + activeAllThreads.size());
	        }
	        dumpBTInstrumentationLists(NDSettings.ndDynamicSettings);
	        removeAutoInstrumentedClasses(NDSettings.ndDynamicSettings);
          sendDDAckMessageToNDC("Completed but BT load is not there");
        }
			}catch (InterruptedException e) {
			  if(NDSys.getEnableBCIErrorlog() > 1) 
			    NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "run()", "Error in setting sleep time for DD Thread ", e);
      }
			
			// Looked up after the sleep so a session enabled during the sleep is picked up; under
			// "NA" nothing is stored, this stays null and the instrumentation step at the end is
			// skipped.
			NDAutoInstrumentCollection ndAutoInstrumentCollection= btAutoInstrMap.get(ddAISessionName);
			if(!"NA".equals(ddAISessionName) ){
			  if(null == ndAutoInstrumentCollection) {
			    ndAutoInstrumentCollection = new NDAutoInstrumentCollection();
			    btAutoInstrMap.put(ddAISessionName, ndAutoInstrumentCollection);
			  }
			  // Counts passes, not threads, and drives the every-N instrumentation step below.
			  ndAutoInstrumentCollection.sampleCount ++;
			}
			
			for (Entry<Long, DDThreadDetails> entry : activeAllThreads.entrySet()) {
				DDThreadDetails ddThreadObj = entry.getValue();
				if (ddThreadObj == null) {
				  if(NDSettings.ndDynamicSettings.ddTraceLevel > 0) 
				    NDListener.logBCITrace(Server.TestRunIDValue, "","","NDDynamicDiagnostics : run(), ddThreadObject is found null, Hence continuing");
					continue;
				}
				// While more threads are registered than ddMaxmethods, every entry is skipped for
				// this pass, so no stacks are captured until the count drops.
				if(activeAllThreads.size() > NDSettings.ndDynamicSettings.ddMaxmethods) {
				  if(NDSettings.ndDynamicSettings.ddTraceLevel > 0) 
            NDListener.logBCITrace(Server.TestRunIDValue, "","","NDDynamicDiagnostics : run(), Reached Max methods condition for DD AI process , Hence continuing");
				  continue;
				}		
				// Black lists win: a match on either the BT name or the thread name skips the
				// thread.
				if(NDSettings.ndDynamicSettings.blackListBTCollectionForAI.contains(ddThreadObj.getBtName()) || NDSettings.ndDynamicSettings.blackListThreadCollectionForAI.contains(ddThreadObj.getThreadName())){
					if(NDSettings.ndDynamicSettings.ddTraceLevel > 0) 
		             NDListener.logBCITrace(Server.TestRunIDValue, "","","NDDynamicDiagnostics : run(), ddThreadObject is found in BlacklistFilter, Hence continuing");
					continue;
				}		
				else if(isWhiteListEnabled && (!NDSettings.ndDynamicSettings.whiteListBTCollectionForAI.contains(ddThreadObj.getBtName()) || !NDSettings.ndDynamicSettings.whiteListThreadCollectionForAI.contains(ddThreadObj.getThreadName()))){  
					if(NDSettings.ndDynamicSettings.ddTraceLevel > 0) 
		             NDListener.logBCITrace(Server.TestRunIDValue, "" ,"","NDDynamicDiagnostics : run(), whiteListFilter Enabled , ddThreadObject is not found in whiteListFilter, Hence continuing");
		          continue;
				}		
				
				// Only needed when a new per-BT counter is created below.
				String btName = ddThreadObj.getBtName();
				
				// now need to set whatever map method require here for AI method, etc, etc,
				btObj = ddThreadObj.getBtObj();
				if (btObj!= null) {
					// Only threads flagged for the session but not yet admitted are examined here;
					// admitted threads go straight to stack capture.
					if ((ddThreadObj.isAIFlag() && !ddThreadObj.isAIActive)) {
						long currTimeStamp = System.currentTimeMillis();
						// Before the BT's window opens the thread loses its flag; the sampler only
						// clears this flag, so the thread stays unsampled for the rest of its
						// request.
						if (currTimeStamp < btObj.getAIStartTime()) {
					    if(NDSettings.ndDynamicSettings.ddTraceLevel > 0)
								NDListener.logBCITrace(Server.TestRunIDValue,"","","DD-AI has not been started for this BT ");
								ddThreadObj.setAIFlag(false);
						} else if (currTimeStamp > btObj.getAIEndTime()) {
							if (NDSettings.ndDynamicSettings.ddTraceLevel > 0)
								NDListener.logBCITrace(Server.TestRunIDValue,"","","Session Completed for BT" + "Current Time stamp : " + currTimeStamp + "Object endTime : " + btObj.getAIEndTime() + " for BT name :" + btObj.getBtName());
							// After the window closes both the thread and the BT are unflagged, so
							// threads created later for this BT start unflagged too.
							ddThreadObj.setAIFlag(false);
							ddThreadObj.getBtObj().setAIFlag(false);
							// When this holds, the same dump, remove and acknowledge order ends
							// the session as a whole.
							if(currTimeStamp > btObj.getDuration()) {  // DD session is completed after Running for the Total Duration
                if(NDSys.getBCITrace() > 0)
                  NDListener.logBCITrace(Server.TestRunIDValue, "","","Dumping AI Session Tasks Current Time stamp : " + currTimeStamp + "Object endTime : " +btObj.getDuration());
                dumpBTInstrumentationLists(NDSettings.ndDynamicSettings);
                removeAutoInstrumentedClasses(NDSettings.ndDynamicSettings);
                sendDDAckMessageToNDC("successfully completed");
              } 
						} else if (ddThreadObj.isAIActive){
							if(NDSettings.ndDynamicSettings.ddTraceLevel > 2)
								NDListener.logBCITrace(Server.TestRunIDValue,"","","NDDynamicDiagnostics : run(), ddThreadObject is already active, Hence continuing " + ddThreadObj.getThreadId() +"---" +ddThreadObj.isAIActive );
							continue;
						}
						else {
							// Admission step: one counter per BT id, created with the first
							// candidate thread of that BT.
							BTDynamicDetails btdynamicObject = activeDynamicDiagnostics.get(ddThreadObj.getBtObj().getBtId());	
							if(btdynamicObject == null) {
								 btdynamicObject = new BTDynamicDetails(ddThreadObj.getBtObj().getBtId(), ddThreadObj.getThreadId(),btName);
								activeDynamicDiagnostics.put(ddThreadObj.getBtObj().getBtId(), btdynamicObject);
								if(NDSettings.ndDynamicSettings.ddTraceLevel > 2)
								  NDListener.logBCITrace(Server.TestRunIDValue, "","","  Map 2  size : " + activeDynamicDiagnostics.size() + "   CONTENTS : " + activeDynamicDiagnostics.toString()); 
							}
							// Example: with a threshold of 2 and two threads admitted, the counter
							// is 2, which is not below 2, so a third thread loses its flag and is
							// not sampled; when an admitted thread finishes,
							// removeTranscationThreadForDD lowers the counter for the next
							// candidate.
							if(btdynamicObject.getBTThresholdForAI() < NDSettings.ndDynamicSettings.getDdConcurrentThresholdForAI()) {
								btdynamicObject.increaseThreshold();
								ddThreadObj.setAIActive(true);
							}
							else {
							  if(NDSettings.ndDynamicSettings.ddTraceLevel > 2)
									NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting AI Flag false");
								ddThreadObj.setAIFlag(false);
							}
						}
					}
				} 
				else {
				  if(NDSettings.ndDynamicSettings.ddTraceLevel > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "","","NDDynamicDiagnostics: run () " + "BTObject is null for current Thread Object ");
				}
				
				// Threads still flagged after the checks above have their stacks captured on every
				// pass.
				if (ddThreadObj.isAIFlag()) {
          
				  // Integer.MAX_VALUE asks for the full stack depth; a null result means the
				  // thread is no longer alive, so it is skipped.
				  ddThreadObj.tdInfo = NDSys.threadMXBeanObj.getThreadInfo(ddThreadObj.getThreadId(), Integer.MAX_VALUE);
				  if (ddThreadObj.tdInfo == null) {
				    continue;
				  }
					StackTraceElement[] stackElement = ddThreadObj.tdInfo.getStackTrace();
					NDAutoInstrumentation.processStackElements(stackElement, NDSettings.ndDynamicSettings, ndAutoInstrumentCollection, NDClassTypeConfig.blackListAutoInstrMethodList);
					
				}	
			} // for loop completes
			
		    // Example: with an interval of 5, instrumentation is applied after samples 5, 10, 15
		    // and so on, counted per session collection.
		    if(null != NDSettings.ndDynamicSettings && null != ndAutoInstrumentCollection && ndAutoInstrumentCollection.sampleCount %( NDSettings.ndDynamicSettings.getAutoInstrSampleInterval()) ==0) {
		    	if(NDSettings.ndDynamicSettings.ddTraceLevel > 0) {
		    		NDListener.logBCITrace(Server.TestRunIDValue,"","" ," AI Started :" + ndAutoInstrumentCollection.sampleCount 
		    				                                                                             +  "threshold :" + (NDSettings.ndDynamicSettings.getAutoInstrSampleInterval()) );
		    	}
		    	
		    	ndAutoInstrumentCollection.startAutoInstrumentation(NDSettings.ndDynamicSettings); 
		    }
			if(NDSys.getBCITrace() > 0)
			{
			  // Time of the pass measured from the sample timestamp, logged only when above 1 ms.
			  int value = (int)(System.currentTimeMillis() - start);
			  if(value > 1)
			    NDListener.logBCITrace(Server.TestRunIDValue,"","" ," DD processing Time - " + value); 
			}
		} // outer while loop that check for to stop the thread

		// thread was asked to stop: flush and clean up the running session
		if (NDSys.ndDynamicDiagnostics != null) {
		  if (NDSys.getBCITrace() > 0)
		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping Auto-Instrumentation info File due to forceful exit of test run");
		  dumpBTInstrumentationLists(NDSettings.ndDynamicSettings);
		  removeAutoInstrumentedClasses(NDSettings.ndDynamicSettings);
		  // The message is sent only if a session is still enabled at this point.
		  sendDDAckMessageToNDC("error:TestRun stopped forcefully");
		}
	  }catch(Exception e){
	    if(NDSys.getEnableBCIErrorlog() > 0)
	      NDListener.logBCIError(Server.TestRunIDValue,"NDDynamicDiagnostics","run()","Error in outer try of DynamicDiagnostics process ",e);
	  }
	}
	
	/**
	 * Builds a semicolon-separated key=value completion message, resets all static session state
	 * and the shared maps, then sends it. When no session is enabled nothing is sent, so repeated
	 * calls after one completion do nothing. Example: "Message=successfully
	 * completed;Session=checkout;...;retainInstr=1;...;sessionId=7;".
	 */
	public static void sendDDAckMessageToNDC(String message) {
	  try {
        if(NDSettings.ndDynamicSettings.ddTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDDynamicDiagnostics: sendDDAckMessageToNDC called");
        NDDynamicSettings ddSettings = NDSettings.ndDynamicSettings;
        if (enableDDAI) {
          StringBuilder sb = new StringBuilder();
          sb.append("Message=");
          sb.append(message);
          sb.append(";");
          sb.append("Session=");
          sb.append(ddAISessionName);
          sb.append(";");
          sb.append("transaction=");
          sb.append(NDSettings.ndDynamicSettings.getBtName());
          sb.append(";");
          sb.append("retainInstr=");
          boolean value = NDSettings.ndDynamicSettings.isRemoveAutoInstrMethods();
          // retainInstr is the inverse of the removal flag: 1 means the instrumentation was kept.
          if (value) {
            sb.append("0");
          } else {
            sb.append("1");
          }
          sb.append(";");
          sb.append("dumpdata=");
          sb.append(ddSettings.getDdDumpdataMode());
          sb.append(";");
          sb.append("acknowledge_completion_mode=");
          // Four settings joined with '%' in the order completion, apply, option, save-file.
          sb.append(ddSettings.getDdCompletionMode() + "%" + ddSettings.getDdApplyMode() + "%" + ddSettings.getDdOptionForNDC() + "%" + ddSettings.getDdSaveFileOption());
          sb.append(";");
          sb.append("sessionId="); 
          sb.append(ddAISessionId);
          sb.append(";");
          // The reset comes after the session name and id are written into the message, so the
          // message still carries them.
          enableDDAI = false;
          ddAISessionName = "NA";
          // New maps drop the BT counters and every session collection; the threads map is kept.
          NDSys.ndDynamicDiagnostics.activeDynamicDiagnostics = new ConcurrentHashMap<>(1000);
          NDSys.ndDynamicDiagnostics.btAutoInstrMap = new ConcurrentHashMap<>(1000);
          ddAISessionId = 0;
          NDSettings.ndDynamicSettings.setDdEndAITime(0L);
          NDSettings.ndDynamicSettings.setDdStartAITime(0L);
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Disabling enableDDAI: " + enableDDAI);
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendDDAckMessage : ACK Msg :" + sb.toString());
          }
          // The status prefix and the trailing newline frame the message for Server.sendOutput.
          Server.sendOutput("Dynamic_Diagnostics_req:action=ai_status;status=Complete;" + sb.toString() + '\n');

      } else {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "DynamicSettings Object is null, hence not sending DD acknowledgement msg");
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDynamicDiagnostics", "sendDDAckMessageToNDC",
            "Exception while sending DD ack message", e);
    }
  }
	
		/**
		 * Formats a millisecond epoch as HH:mm:ss in GMT; for example 3723000 gives 01:02:03.
		 */
		public static String getEndTime(long endTime) {
		  Date d = new Date(endTime);
		  SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		  df.setTimeZone(TimeZone.getTimeZone("GMT"));
		  return df.format(d);

		}
	
	/*
	 * This class is specific to DD session for storing threaddetails along with BT details
	 */
	public static class DDThreadDetails {
		/**
		 * Last stack snapshot, overwritten by the sampler on each pass while the thread is
		 * flagged.
		 */
		public ThreadInfo tdInfo;
		private long threadId;
		private int btId;
		/**
		 * Set to the time the details object was created.
		 */
		private long fpStartTime;
		private String btName;
		private String threadName;
		/**
		 * Copied from the BT at creation; the sampler clears it when the thread must not be
		 * sampled.
		 */
		private boolean AIFlag;
		private boolean HSFlag;
		/**
		 * True once the sampler has taken one of the BT's concurrency slots for this thread; the
		 * slot is returned on removal only while both flags are still true.
		 */
		private boolean isAIActive;
		private byte btcategory;
		private BTThreashold btObj;

		/**
		 * btObj must not be null; its name, id and session flag are copied here, so a later change
		 * to the BT's flag does not reach threads that already exist.
		 */
		public DDThreadDetails(long threadid, BTThreashold btObj, String threadName) {
			this.threadId = threadid;
			this.threadName = threadName;
			this.fpStartTime = System.currentTimeMillis();
			this.btName = btObj.getBtName();
			this.btId = btObj.getBtId();
			this.btObj = btObj;
			this.isAIActive = false;
			if (btObj.isAIFlag()) {
				this.AIFlag = true;
			}
		}

		public BTThreashold getBtObj() {
			return btObj;
		}

		public void setBtObj(BTThreashold btObj) {
			this.btObj = btObj;
		}

		public boolean isAIActive() {
			return isAIActive;
		}

		public void setAIActive(boolean isAIActive) {
			this.isAIActive = isAIActive;
		}

		public long getThreadId() {
			return threadId;
		}

		public int getBtId() {
			return btId;
		}

		public long getFpStartTime() {
			return fpStartTime;
		}

		public String getBtName() {
			return btName;
		}

		public String getThreadName() {
			return threadName;
		}

		public boolean isAIFlag() {
			return AIFlag;
		}

		public void setAIFlag(boolean aIFlag) {
			AIFlag = aIFlag;
		}

		public boolean isHSFlag() {
			return HSFlag;
		}

		public void setHSFlag(boolean hSFlag) {
			HSFlag = hSFlag;
		}

		public byte getBtcategory() {
			return btcategory;
		}

		public void setBtcategory(byte btcategory) {
			this.btcategory = btcategory;
		}

		@Override
		public String toString() {
			// Short form used when the whole threads map is printed in traces.
			return threadId + ":" + btId + ":" + btName + ":" + isAIActive;
		}
	}

	/*
	 * This class holds details for a BT that is active in DD AI and also
	 * keeps track of the number of its Threads that are active currently
	 */
	public class BTDynamicDetails {

		private int btId;
		private long threadId;
		/**
		 * Number of this BT's threads currently admitted; raised by the sampler, lowered when an
		 * admitted thread finishes.
		 */
		private int BTThresholdForAI;
		private String btname;
		public Thresholds thresholds;

		public BTDynamicDetails(int btId, long threadId, String btString) {
			this.btId = btId;
			this.threadId = threadId;
			this.BTThresholdForAI = 0;
			this.btname = btString;
		}

		public long getBtId() {
			return btId;
		}

		public void setBtId(int btId) {
			this.btId = btId;

		}

		public Thresholds getThresholds() {
			return thresholds;
		}

		public void setThresholds(Thresholds thresholds) {
			this.thresholds = thresholds;
		}

		@Override
		public String toString() {
			return btId + ":" + threadId + ":" + BTThresholdForAI + ":" + btname;
		}

		public int getBTThresholdForAI() {
			return BTThresholdForAI;
		}

		public void setBTThresholdForAI(int bTThresholdForAI) {
			this.BTThresholdForAI = bTThresholdForAI;
		}

		public void increaseThreshold() {
			this.BTThresholdForAI++;
		}

		/**
		 * Ignored at zero, so an unmatched release leaves the count at zero.
		 */
		public void decreaseThreshold() {
			if (this.BTThresholdForAI > 0) {
			  if(NDSettings.ndDynamicSettings.ddTraceLevel  >  1){
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Decreasing threshold Before  : ---" +  getBTThresholdForAI() + " for BT ID :" + btId);
	      }
				this.BTThresholdForAI--;
				if(NDSettings.ndDynamicSettings.ddTraceLevel  >  1){
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Decreasing threshold After : " + getBTThresholdForAI() + " for BT ID :" + btId);
	      }
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test, and adding the separator
	 * keeps a sibling such as logs2 from matching logs. Example: base /nd/logs with file
	 * /nd/logs/../x_AI.txt resolves to /nd/x_AI.txt and fails.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
	  String basePath = base.getCanonicalPath();
	  String filePath = file.getCanonicalPath();
	  return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	//dump files method
	public static void dumpBTInstrumentationLists( NDDynamicSettings ddSettings ) {
	  // Writes one report file named after the session, or after the tier when no session is
	  // named, under the logs folder, replacing any earlier file. Mode 0 turns this off, and modes
	  // above 1 also call the profile export first.
	  try{
	    NDDynamicDiagnostics ndDynamicDiagnostics = NDSys.ndDynamicDiagnostics;
	    
	    if (ddSettings.getDdDumpdataMode() == 0) {
	      
	      if(NDSys.getBCITrace() > 0)
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Datadump mode is disabled for DD Session files , Hence not dumping files");
	      return;
	    }
	     
	    if (null != ndDynamicDiagnostics) {
	      String sessionName = ddAISessionName;
        // Outside a session the tier name is used for the file name.
        if(sessionName.equals("NA")) {
          sessionName = NDSettings.ndBCISettings.getTierName();
        }
	      String currFile = NDSys.getNDHome() + "/logs/" + sessionName + "_AI.txt";
	      
	      // The session name comes from the command string, so the resolved path must lie inside
	      // logs before anything is deleted or written.
	      if (!isInsideFolder(new File(NDSys.getNDHome() + "/logs/"), new File(currFile))) {
	        if(NDSys.getBCITrace() > 0)
	          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Session name does not resolve to a file inside the logs folder, Hence not dumping files : " + sessionName);
	        return;
	      }
	      
	      File f  = new	File(currFile);
	      if(f.exists()) {
	        if(NDSys.getBCITrace() > 0) {
	          NDListener.logBCITrace(Server.TestRunIDValue,"","","File already exits - hence removing" + currFile);
	        }
	        // Deleted first; the writer below creates the file again.
	        f.delete();
	      }
	      f  = new File(currFile);
	     
	      // Each collection opens the same path with a truncating FileWriter, so the file holds
	      // the report of the last entry iterated.
	      for ( Entry<String, NDAutoInstrumentCollection> entry : ndDynamicDiagnostics.btAutoInstrMap.entrySet()) {
	        String aIsessionName = entry.getKey();
	        if(NDSys.getBCITrace() > 0)
	          NDListener.logBCITrace(Server.TestRunIDValue,"","","Session name is :" + aIsessionName);
	        
          NDAutoInstrumentCollection ndAutoInstrumentCollection = entry.getValue();
          if (ndAutoInstrumentCollection != null) {
            if (NDSettings.ndDynamicSettings.getDdTraceLevel() > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Dumping BT related AI Files");
            }
            HashSet<String> autoCurrInstrMethods = ndAutoInstrumentCollection.autoInstrMethodList;
            List<Counter> topAutoInstrMethodList = ndAutoInstrumentCollection.topAutoInstrMethodList;
            List<Counter> nonInstrumentedList = ndAutoInstrumentCollection.nonInstrumentedList;

            Map<String, Counter> instrumentedMethods = ndAutoInstrumentCollection.autoFlowpathInstrMap;
            HashSet<String> autoInstrRemovedMethods = new HashSet<String>();
            for (Counter countObj : nonInstrumentedList) { // collect methods removed from instrumentation
              String fqmRemoved = countObj.getFqm();
              autoInstrRemovedMethods.add(fqmRemoved);
            }

            FileWriter writer = new FileWriter(currFile);
            String elapsed =  NDAutoInstrumentation.getElapsedTime(NDSettings.ndDynamicSettings.getDdStartAITime());
            String duration =  NDAutoInstrumentation.getDurationTime(NDSettings.ndDynamicSettings.getDdStartAITime(), NDSettings.ndDynamicSettings.getDdEndAITime());
            getEndTime(NDSettings.ndDynamicSettings.getDdEndAITime());
            
            
            if(ddSettings.getDdDumpdataMode()> 1){
              NDAutoInstrumentation.getInstrProfileForInstrumentedMethods(autoCurrInstrMethods, instrumentedMethods, sessionName);  
            }

            writer.write("************************************ DD AUTO-INSTRUMENTATION  ****************************************");
            writer.write("\n");
            writer.write("#Start_Time : " + new Date(NDSettings.ndDynamicSettings.getDdStartAITime()));
            writer.write("\n");
            writer.write("#End_Time : "+ new Date(NDSettings.ndDynamicSettings.getDdEndAITime()));
            writer.write("\n");
            writer.write("#Elapsed Time : " +  elapsed);
            writer.write("\n");
            writer.write("#Total Duration : " +  duration);
            writer.write("\n");
            writer.write("\n");
            writer.write("#Total Instrumented Methods without overloading :" + autoCurrInstrMethods.size());
            writer.write("\n");
            writer.write("#Total Considered Methods : " + topAutoInstrMethodList.size());
            writer.write("\n");
            writer.write("#Total removed Methods : " + nonInstrumentedList.size());
            writer.write("\n");
            writer.write(
                "# <FQM>| <I:(instrumented) / C :(consisdered) / R :(remove) >| < Total Count > | < Total Duration > | < Added TimeStamp > | < Remove TimeStamp > ");
            writer.write("\n");
            // Only the instrumented pass returns a count, used in the closing line; rows are
            // tagged I, C and R to match the header.
            int count = NDAutoInstrumentation.writeAutoInstrList(instrumentedMethods, autoCurrInstrMethods, writer, "I");
            NDAutoInstrumentation.writeAutoInstrList(topAutoInstrMethodList, writer, "C");
            NDAutoInstrumentation.writeAutoInstrList(nonInstrumentedList, writer, "R");
            writer.write("#All current AutoInstrumented and executed method counts in flowpath :" + count);
            writer.flush();
            writer.close();
          } else {
            if (NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "In else  case of dumpBTInstrumentationLists, ndAutoInstrumentation collection is null");
          }
        }
	    }
	  }catch (IOException e) {
      // Only I/O failures are handled here; other exceptions leave the method.
      if(NDSys.getBCITrace() > 0){
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "dumpBTInstrumentationLists", "Exception occured, while dumping List : ", e );
      }
	  }  
	}
}
