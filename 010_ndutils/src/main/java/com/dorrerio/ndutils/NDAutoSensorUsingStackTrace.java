package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.hotspots.HotspotQueue;
import com.dorrerio.ndutils.hotspots.IQueueElement;
import com.dorrerio.ndutils.hotspots.MethodHotspotBean;

import java.io.FileOutputStream;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Nothing in this class is synchronized: the static maps, reportBuffer and byteArray are read and
 * written by run() and the methods it calls. Calling a report method from another thread while the
 * loop runs would interleave writes into the same buffers.
 */
public class NDAutoSensorUsingStackTrace implements Runnable 
{
  /**
   * 262144 characters (256 × 1024). This sizes both reportBuffer's initial capacity and byteArray,
   * and hotspot and summary records are cut to this length before copying.
   */
  public static final int MAX_REPORT_SIZE = 262144; 

  /**
   * This per-instance default is replaced in run() by Server.getNioDispatcherObj(), before setup()
   * runs, so connection setup and every later send use the shared dispatcher object.
   */
  private NIODataDispatcher nioDataDispatcher = new NIODataDispatcher();
  public NIODataDispatcher getNioDataDispatcher() {
    return nioDataDispatcher;
  }
  
  /**
   * Created lazily in run() while debug session mode is on, and set back to null on any pass where
   * it is off, so a new session starts with a fresh object.
   */
  private NDAutoInstrumentation autoInstrumentation = null; 
  public NDAutoInstrumentation getAutoInstrumentation() {
    return autoInstrumentation;
  }
  
  
  public static int AS_SUSPEND = 0;
  /**
   * Set by init(); setup() passes this host and connectionPort to nioDataDispatcher.init, so init
   * must run before the sensor thread starts.
   */
  public static String connectionIP;
  public static int    connectionPort;
  /**
   * Switched by setMonitorEnabledForID; when true, sendThreadSummaryReport writes the
   * space-separated record that starts with "53," instead of the comma-separated "51," record.
   */
  public static boolean isNewMonitorRecordEnabled = false;
  /**
   * Both prefixes stay "NA" until createVectorPrefixForHotSpot runs, which run() does once at
   * thread start before any record is built.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefix_ID = "NA";
  
  private Thread stackTraceThread = null;
  /**
   * Holds the ThreadData most recently created by compareStackTraceOfCurrThread; the map below is
   * the real owner of each entry.
   */
  private ThreadData threadDataModel = null;
  /**
   * Static, so shared by every instance. Keyed by Thread.getId(). Entries are added in
   * compareStackTraceOfCurrThread, dropped by the sweep in getAndProcessAllThreads, and the whole
   * map is emptied by clear().
   */
  private static HashMap<Long,ThreadData> currentStackTraceCollection = new HashMap<Long,ThreadData>(100);
  /**
   * Method-hotspot counterpart of the map above; filled and swept only by
   * getAndProcessAllMethoHotspots. clear() does not empty it.
   */
  private static HashMap<Long,MethodHotspotBean> currentMethodHSCollection = new HashMap<Long,MethodHotspotBean>(100);
  /**
   * Every record is built here in turn, so each one must be copied into byteArray and sent before
   * the next builder starts reusing the buffer.
   */
  StringBuilder reportBuffer = new StringBuilder(MAX_REPORT_SIZE);
  /**
   * Set to 1 in setup() when NDSys.bciTraceLevel is above 1.
   */
  private int debugLevel = 0;
  
  /**
   * Copied from Server.outToFile at the start of run().
   */
  static FileOutputStream outToFile = null; 

  /**
   * Created by clear() on first use. Collects hotspot durations (via sendHotSpotRecord) and
   * thread-state counts between summaries, and is reset after each summary. In API-only mode
   * setup() returns before clear(), so it stays null.
   */
  public ASGraphData asGraphData = null;
  /**
   * Holds one byte per report character; the (byte) cast keeps only the low 8 bits of each char,
   * so characters above 255 are not carried over intact.
   */
  public byte[] byteArray = new byte[MAX_REPORT_SIZE];
  ThreadMXBean threadMXBeanObj = null;
  /**
   * Null until run() assigns it; almost every method here dereferences it, so they depend on run()
   * having started.
   */
  public NDASSettings asSettings = null;
  /**
   * Volatile so a stop requested from another thread is seen by the sampling loop, which polls it
   * through checkAndStopThread.
   */
  public volatile boolean toStopThread = false; 
  public boolean messageSentNotComplete = false;

  /**
   * Package-private, so instances are created only from within this package.
   */
  NDAutoSensorUsingStackTrace() {
  }
  
  public static HashMap<Long,ThreadData> getCurrentStackTraceCollection()
  {
	  return currentStackTraceCollection;
  }
  
  public static void setCurrentStackTraceCollection(HashMap<Long,ThreadData> currentStackTracCollection)
  {
	  currentStackTraceCollection = currentStackTracCollection;
  }
  
  /**
   * Returns true while the loop should keep going. On a stop request it closes the collector
   * connection, then clears the flag on this object and on the dispatcher so a later restart is
   * not stopped immediately, and returns false. It also returns false, without touching the flag,
   * when the dispatcher has no collector channel.
   */
  public boolean checkAndStopThread()
  {
    if(getToStopThread()) 
    {
      /*close connection with NDC.*/
      nioDataDispatcher.stopNIO(); 
      // Runs after stopNIO so the dispatcher sees the stop flag cleared only once its connection
      // is already closed.
      setToStopThread(false);
      return false;
    }
    
    if(nioDataDispatcher.getNDCollectorChannel() == null)
    {
      if(asSettings.getAutoSensorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " checkAndStopThread -> stopping thread as it was not stopped during stopAutoSensor");

      return false;
    }
    
    return true;
  }
  
  public boolean getToStopThread() {
    return toStopThread;
  }
  
  /**
   * Mirrors the flag into the dispatcher so its own send and reconnect loops honour the same stop
   * request.
   */
  public void setToStopThread(boolean flag) {
    toStopThread = flag;
    nioDataDispatcher.setToStopThread(flag);
  }
  
  /**
   * Static so the target can be set before any sensor instance runs; setup() reads these fields
   * when it initialises the dispatcher.
   */
  public static void init(String IP, int Port){
    connectionIP = IP;
    connectionPort = Port;
  }

  /**
   * Empties the thread map and zeroes the graph counters, so any in-progress thread hotspot
   * tracking starts over. Called from setup() and from suspendAS(), which means after every
   * suspension the next sample becomes a new baseline.
   */
  private void clear()
  {
	currentStackTraceCollection.clear();

	if(asGraphData == null)
	  asGraphData = new ASGraphData();

	 asGraphData.init();
  }

  /**
   * Order matters: the trace level and debugLevel are set first, API-only mode returns before
   * clear() so no graph object or connection is made, and otherwise the dispatcher is connected
   * only when the thread report interval is positive. Exceptions are logged and swallowed, so
   * run() carries on even if connecting failed.
   */
  private void setup() 
  {
    try
    {	  
      if(asSettings.getAutoSensorTraceLevel() > 2){
    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setup: method called. ");
      }  
      	 

      if(NDSys.bciTraceLevel > 1) 
    	  debugLevel = 1;
      
      //If only api call is there then return from here. No need to initialize other object. 
      if(asSettings.isOnlyAPICall())
       return;	 
     
      clear();
      
      if(asSettings.getThreadReportInterval() > 0)
      {
	    // createAndGetStartMessage() is evaluated first, as an argument, so the handshake text is
	    // built in reportBuffer before init receives it.
	    nioDataDispatcher.init(connectionIP, connectionPort, createAndGetStartMessage(), "ASDataDispatcher", asSettings.nioSettings);
	    // connect with NDC for sending data
	    nioDataDispatcher.startNDCollectorCommunication();
      } 
      else 
      {
	    // With a report interval of 0 or less, no collector connection is started by this method.
	    NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "setup", "reporting inerval found 0, so not connecting with NDCollector for sending data of 51 and 52 records");
      }
    } 
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "setup", "Execption in setup() method", e);
    }
  }

  //Create start message that need to be sent 
  private String createAndGetStartMessage()
  {
   // Builds a handshake line of the form
   // "auto_sensor_thread_hotspot_data_req:appName=X;appID=Y;...;testIdx=N;" followed by a newline.
   // Values come from NDSettings.ndBCISettings and Server.TestRunIDValue, written as key=value
   // pairs each ended by ';'.
   try
   {
     // Reset the shared buffer, since it may still hold the last record.
     reportBuffer.setLength(0);
     reportBuffer.append("auto_sensor_thread_hotspot_data_req:"); 
     reportBuffer.append("appName="); reportBuffer.append(NDSettings.ndBCISettings.getAppName()); reportBuffer.append(";"); 
     reportBuffer.append("appID="); reportBuffer.append(NDSettings.ndBCISettings.getAppID()); reportBuffer.append(";"); 
     reportBuffer.append("ndAppServerID="); reportBuffer.append(NDSettings.ndBCISettings.getServerID()); reportBuffer.append(";"); // App/Server Id
   
     reportBuffer.append("ndAppServerHost="); reportBuffer.append(NDSettings.ndBCISettings.getAppServerName()); reportBuffer.append(";");
     reportBuffer.append("tierName="); reportBuffer.append(NDSettings.ndBCISettings.getTierName()); reportBuffer.append(";");
     reportBuffer.append("tierID="); reportBuffer.append(NDSettings.ndBCISettings.getTierID()); reportBuffer.append(";");
     reportBuffer.append("NDCollectorIP=");reportBuffer.append(NDSettings.ndBCISettings.getNDCHost());reportBuffer.append(";");
     reportBuffer.append("NDCollectorPort=");reportBuffer.append(NDSettings.ndBCISettings.getNDCPort());reportBuffer.append(";");
     reportBuffer.append("testIdx="); reportBuffer.append(Server.TestRunIDValue); reportBuffer.append(";");
     reportBuffer.append('\n');
    
     // The message is also copied into byteArray; if it were longer than MAX_REPORT_SIZE the copy
     // would throw, and the catch below would log the error and return "".
     int len = reportBuffer.length();
     //Put start message in byte buffer
     for(int i = 0; i < len; i++)  
       byteArray[i] = (byte)reportBuffer.charAt(i); //Converting to byte
     
    return reportBuffer.toString();
    
   } 
   catch(Exception e) 
   {
     NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "createAndGetStartMessage", "Exception in createAndGetStartMessage method.", e);
     if(NDSys.bciTraceLevel > 0) 
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception in createAndGetStartMessage method." + e);
    
     // On any exception an empty handshake string is returned, and setup() still passes it to the
     // dispatcher.
     return "";
   }
  }
  
  //Loop on all threads and compare their current stack trace with old
  public Map<Thread,StackTraceElement[]> getAndProcessAllThreads(long timeStamp)
  {
    // Filters each thread in a fixed order: empty stacks are skipped; blocked threads are compared
    // directly when the do-not-filter-blocked setting is on, bypassing depth and name filters;
    // stacks no deeper than the filtering depth are skipped; with positive filters on, names must
    // contain a whitelist entry; with negative filters on, names containing a blacklist entry are
    // skipped. Survivors go to compareStackTraceOfCurrThread. A sweep then drops entries not seen
    // this pass. The snapshot is returned so callers reuse the same sample, or null if anything
    // threw.
    Iterator iter = null;
    Map<Thread,StackTraceElement[]> mobj = null;
    int stackDepth = 0;
    ThreadData threadDataObj = null;
    Thread threadObject = null;
    StackTraceElement stackTraceElements[] = null;

	try 
    {
	  if(asSettings.getAutoSensorTraceLevel() > 3) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Method called.");

      threadObject = stackTraceThread;
      // One snapshot of all live threads and their stacks; everything below, and the caller's
      // report, works from this same map.
      mobj = Thread.getAllStackTraces();

      //Start looping on all threads
      for(Map.Entry<Thread, StackTraceElement[]> e : mobj.entrySet()) 
      {
        // The thread object returned by this snapshot is the key; its id, not the object, is used
        // for the tracking maps.
        threadObject = e.getKey();
        stackTraceElements = e.getValue();

        stackDepth = e.getValue().length;

        // A thread with no frames, such as one not yet started into Java code, has nothing to
        // compare and gets no map entry, so any existing entry for it is removed by the sweep
        // below.
        if(0 == stackDepth )
        {
         if(asSettings.getAutoSensorTraceLevel() > 3)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Current Thread is not having any depth. ThreadName=" + threadObject.getName());  	  
         
         continue;
        }   
        else if (asSettings.isASDoNotFilterBlocked() && threadObject.getState().equals(Thread.State.BLOCKED))//For blocked case 
        {
         // This branch bypasses the depth filter and both name filters, so a blocked thread with a
         // shallow stack or a blacklisted name is still tracked.
         if(asSettings.getAutoSensorTraceLevel() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Current Thread is in BLOCKED State, where threadName=" + threadObject.getName());  	  
         
         // Compared here and then skipped with continue, so the comparison below does not run a
         // second time for the same thread.
         compareStackTraceOfCurrThread(threadObject,stackDepth, timeStamp,stackTraceElements);
         continue;
        }  
        else if(stackDepth <= asSettings.getThreadFilteringStackDepth())
        {
         	// Example: with a filtering depth of 10, a 10-frame stack is skipped and an 11-frame
         	// stack continues to the name filters.
         	if(asSettings.getAutoSensorTraceLevel() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Depth wise Filtered out. Current stackDepth (" + stackDepth +") is less than or equal to given depth (" + asSettings.getThreadFilteringStackDepth() + "). threadName=" + threadObject.getName() + " Thread id: " + threadObject.getId() + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadObject.getId()));

	        continue;
        } 
        else if(asSettings.isASPositiveThreadFilters()) {
          if (!checkInsideWhiteFilterMap(threadObject)){
        	  if(asSettings.getAutoSensorTraceLevel() > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Positive Filtered out threadName=" + threadObject.getName());  	  
    		
        	  continue;
    	  }
        } 
    	
        //If not filtered out the compare the current thread 
        if(asSettings.isASNegativeThreadFilter()){
           // A name matching both lists is dropped, because the blacklist is checked after the
           // whitelist.
           if(checkInsideBlackFilterMap(threadObject)){
  		     if(asSettings.getAutoSensorTraceLevel() > 3)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Negative Filtered out threadName=" + threadObject.getName());  	  
  		
             continue;
    	   }
         }

         // Reached only for threads that passed every enabled filter.
         compareStackTraceOfCurrThread(threadObject,stackDepth, timeStamp, stackTraceElements);
       }
	
       // Sweep: compareStackTraceOfCurrThread sets isCompared on existing entries it saw this
       // pass. Unmarked entries belong to threads that ended or were filtered out this time, and
       // are removed; marked ones are reset to false for the next pass.
       iter = currentStackTraceCollection.entrySet().iterator();
	
       //Remove Thread which are not in Map now
       while(iter.hasNext()) 
       {
   	    Map.Entry<Long, ThreadData> entry = (Entry<Long, ThreadData>) iter.next();
   		threadDataObj =  entry.getValue();
   		
   		// Before an unmarked entry is removed, any open hotspot is closed out so its samples are
   		// not lost.
   		if(!threadDataObj.isCompared) 
   		{
   		  //Send a hotspot report for threads 
   		  if(threadDataObj.isHotSpot && threadDataObj.ThreadTraceMatchCount > 0)
   		  {
   		    // The run's match count is folded into CumMatchCount first, because sendHotSpotRecord
   		    // computes the reported duration from CumMatchCount.
   		    if(asSettings.getAutoSensorTraceLevel() > 3) 
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Method. Sending hotspot report to NDC.");  	  

             //send a hotspot record if hotspot
   		     threadDataObj.CumMatchCount += threadDataObj.ThreadTraceMatchCount;
             sendHotSpotRecord(threadDataObj, timeStamp);
   		  }
   			 
   		  if(asSettings.getAutoSensorTraceLevel() > 3) 
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Thread " + threadDataObj.ThreadName + " is no longer exist, removing from map.");  

  		  //Remove node from map
   		  iter.remove();
   		}
   		else
   		  threadDataObj.isCompared =false;
      }
      
    } 
	catch (Exception e) 
    {
      if(asSettings.getAutoSensorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "getAndProcessAllThreads", "Exception in getAllStackTraceContents method.", e);
      // Null tells run() that this sample failed; run() stores it as the current snapshot and
      // passes it on to the debug session and sendReport.
      return null;
    } 
	
    return mobj;
  }
  
  
  //Loop on all threads and compare their current stack trace with old for method level hotspots
  public Map<Thread,StackTraceElement[]> getAndProcessAllMethoHotspots(long timeStamp)
  {
    // Same sampling and sweep as getAndProcessAllThreads, but per-thread state is a
    // MethodHotspotBean that does its own comparison. Differences: there is no blocked-thread
    // bypass; name filters run before the depth check; the depth check is strictly-less-than; and
    // a shallow stack flushes and resets an existing bean instead of skipping it. New threads get
    // a bean, known ones call compareMethodHotspot, and every thread reaching the end is marked
    // isCompared.
    Iterator<Entry<Long, MethodHotspotBean>> iter = null;
    Map<Thread,StackTraceElement[]> mobj = null;
    long threadId;
    int stackDepth = 0;
    MethodHotspotBean mhBean = null;
    Thread threadObject = null;
    StackTraceElement stackTraceElements[] = null;

    try 
    {
      if(asSettings.getAutoSensorTraceLevel() > 3) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Method called.");

      mobj = Thread.getAllStackTraces();

      //Start looping on all threads
      for(Map.Entry<Thread, StackTraceElement[]> e : mobj.entrySet()) 
      {
        threadObject = e.getKey();
        stackTraceElements = e.getValue();

        stackDepth = e.getValue().length;
        // The id keys the bean map, so a bean survives across samples as long as the same thread
        // id keeps appearing.
        threadId = threadObject.getId();

        if(0 == stackDepth )
        {
          if(asSettings.getAutoSensorTraceLevel() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Current Thread is not having any depth. ThreadName=" + threadObject.getName());

          continue;
        }
        else if(asSettings.isASPositiveThreadFilters()) 
        {
          if (!checkInsideWhiteFilterMap(threadObject))
          {
            if(asSettings.getAutoSensorTraceLevel() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Positive Filtered out threadName=" + threadObject.getName());

            continue;
          }
        }

        // Unlike the thread path, the blacklist is checked here even when positive filters are
        // off, and before any depth test.
        if(asSettings.isASNegativeThreadFilter()) 
        {
          if(checkInsideBlackFilterMap(threadObject))
          {
            if(asSettings.getAutoSensorTraceLevel() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Negative Filtered out threadName=" + threadObject.getName());

            continue;
          }
        }

        //DO NOT compare the thread if maximum depth is less than the given stack depth to create method level hotspots.
        mhBean = currentMethodHSCollection.get(threadId);

        // Example: with a filtering depth of 10, a 9-frame stack ends any open method hotspot and
        // is skipped, while a 10-frame stack is still compared, which differs from the thread path
        // where 10 frames are skipped.
        if (stackDepth < asSettings.getThreadFilteringStackDepth()) 
        {
          // A stack that became too shallow ends the queued hotspot: it is dumped if flagged, then
          // the queue is emptied and the start time and flag cleared. Because continue skips the
          // isCompared mark, the sweep below then removes this bean; since the hotspot flag is
          // already false, the sweep does not dump it a second time.
          if(null != mhBean)
          {
            HotspotQueue mHotspotQueue = mhBean.mHotspotQueue;

            if(mHotspotQueue.isHotspot())
            {
              Iterator<IQueueElement> itr = mHotspotQueue.iterator();
              mhBean.dumpHotspotData(itr, timeStamp, false);
            }

            mHotspotQueue.dequeAll();
            mhBean.hotSpotStartTime = 0;
            mHotspotQueue.setHotspot(false);            
          }

          if(asSettings.getAutoSensorTraceLevel() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Depth wise Filtered out. Current stackDepth (" + stackDepth +") is less than or equal to given depth (" + asSettings.getThreadFilteringStackDepth() + "). threadName=" + threadObject.getName() + " Thread id: " + threadObject.getId() + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadObject.getId()));

          continue;
        }
        else if(null == mhBean)
        {
          // The first sighting stores the bean with its initial stack as the baseline; no
          // comparison happens until the next sample.
          mhBean = new MethodHotspotBean(threadObject, stackTraceElements, timeStamp, this);
          currentMethodHSCollection.put(threadId, mhBean);
        }
        else 
        {
          // The bean updates its own queue and hotspot flag from the new stack and timestamp.
          mhBean.compareMethodHotspot(stackTraceElements, timeStamp);
        }

        // Marks the bean as seen for the sweep below; the sweep resets it to false afterwards, so
        // each pass must mark it again.
        mhBean.isCompared = true;
      }

      // Beans not marked this pass belong to ended or filtered threads and are removed, after
      // dumping any open hotspot.
      iter = currentMethodHSCollection.entrySet().iterator();

      //Remove Thread which are not in Map now
      while(iter.hasNext()) 
      {
        Map.Entry<Long, MethodHotspotBean> entry = iter.next();
        mhBean =  entry.getValue();

        if(!mhBean.isCompared) 
        {
          //Send a hotspot report for threads 
          if(mhBean.mHotspotQueue.isHotspot() && asSettings.getThresholdMatchCount() > 0)
          {
            if(asSettings.getAutoSensorTraceLevel() > 3) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Method. Sending hotspot report to NDC.");

            Iterator<IQueueElement> itr = mhBean.mHotspotQueue.iterator();

            // The false flag matches every other call site in this file that dumps hotspot data.
            mhBean.dumpHotspotData(itr, timeStamp, false);
          }

          if(asSettings.getAutoSensorTraceLevel() > 3) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Thread " + mhBean.ThreadName + " is no longer exist, removing from map.");  

          //Remove node from map
          iter.remove();
        }
        else
          mhBean.isCompared = false;
      }

    } 
    catch (Exception e) 
    {
      if(asSettings.getAutoSensorTraceLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "getAndProcessAllThreads", "Exception in getAllStackTraceContents method.", e);
      return null;
    } 

    return mobj;
  }
   
  
  
  //Check for white filter map. 
  private boolean checkInsideWhiteFilterMap(Thread threadObject){
		
   // Plain substring match: entry "http" matches "http-nio-8080-exec-1". When the list is empty
   // the method returns false, so with positive filters on every thread is filtered out. The list
   // is fetched from settings again on each iteration.
   for(int i=0; i < asSettings.getWhiteListThreadCollection().size(); i++){
    if(threadObject.getName().indexOf(asSettings.getWhiteListThreadCollection().get(i)) != -1) return true;
   }  

   return false;
	  
  }
  
  //Check for black filter map. 
  private boolean checkInsideBlackFilterMap(Thread threadObject){
	
   // Same substring rule as the whitelist; an empty list returns false, so nothing is blacklisted.
   for(int i=0; i < asSettings.getBlackListThreadCollection().size(); i++){
   if(threadObject.getName().indexOf(asSettings.getBlackListThreadCollection().get(i)) != -1) return true;
   }	
 
   return false;
   
  }
  
  //This method will be calling comparison logic 
  private void compareStackTraceOfCurrThread(Thread currThreadObj,int stackDepth, long timeStamp,StackTraceElement stackTraceElements[]) {
	 
   // The first sighting creates and stores a ThreadData from the current stack. Later samples
   // either match (same depth and same compared frames), which raises the run's match count and
   // may promote it to a hotspot, or differ, which closes any open hotspot and restarts the run
   // from the new stack.
   long threadKey =  currThreadObj.getId();
   
   if(asSettings.getAutoSensorTraceLevel() > 3)
     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread called for thread id: " + threadKey + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));

   // Look up the state kept from earlier samples of the same thread id.
   ThreadData currThreadDataModel = currentStackTraceCollection.get(threadKey);
   
   if(null == currThreadDataModel) {
	   
     if(asSettings.getAutoSensorTraceLevel() > 3)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currThreadDataModel found null for thread id: " + threadKey + " .Hence creating new object." + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
     
     // A new entry only records the baseline; its match count starts counting at the next sample.
     threadDataModel = new ThreadData(currThreadObj,stackDepth,stackTraceElements);
     currentStackTraceCollection.put(threadKey, threadDataModel);
   } 
   else {
	   
     // Marks the entry as seen, so the sweep in getAndProcessAllThreads keeps it.
     currThreadDataModel.isCompared = true;
	
     if(checkComparisonLogic(stackTraceElements,currThreadDataModel,stackDepth)){
    	 
       // Each matching sample counts once, so the count equals the number of consecutive samples
       // since the baseline that had the same stack.
       currThreadDataModel.ThreadTraceMatchCount += 1;
       currThreadDataModel.ThreadState = currThreadObj.getState();
       
       // The !isHotSpot guard makes promotion, and the back-dated start time, happen only once per
       // run of identical stacks.
       if(!currThreadDataModel.isHotSpot && currThreadDataModel.ThreadTraceMatchCount >= asSettings.getThresholdMatchCount()){
          
    	   if(asSettings.getAutoSensorTraceLevel() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread: Thread " + currThreadDataModel.ThreadName + " is marked as hotspot. Thread id: " + threadKey + " stackDepth: " + stackDepth + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
          
    	  //To calculate actual time of Start of HotSpot
          currThreadDataModel.isHotSpot = true;
          // Back-dates the start to the sample that first recorded this stack. Example: interval
          // 1000 ms, threshold 3; baseline at 7000, matches at 8000, 9000 and 10000, so the start
          // is 10000 - 1000 × 3 = 7000.
          currThreadDataModel.hotSpotStartTime = timeStamp - (asSettings.getThreadSampleInterval() * currThreadDataModel.ThreadTraceMatchCount);
       }
     }
     else 
     {
       if(asSettings.getAutoSensorTraceLevel() > 3)
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread: Stack trace did not match with prev instance of the thread (either depth or stack is different). Thread id: " + threadKey + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
       
       //send a hotspot record if match count > 0
       if(currThreadDataModel.isHotSpot && currThreadDataModel.ThreadTraceMatchCount > 0)
       {
         if(asSettings.getAutoSensorTraceLevel() > 3)
    	   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread: Sending hotspot report to NDC. Thread id: " + threadKey + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
         
    	 //When the end of HotSpot occurs, add current match count to cumulative count.   
    	 currThreadDataModel.CumMatchCount += currThreadDataModel.ThreadTraceMatchCount;  
         // The flush happens only when there are matches since the last periodic report; if
         // checkAndFillHotSpotReport just zeroed the count, no closing record is sent. The reset
         // that follows starts a new run whose baseline is the stack that broke the match.
         sendHotSpotRecord(currThreadDataModel, timeStamp);
       }
       
       //reset the value as it should start a new hotspot now
       currThreadDataModel.reset(currThreadObj,stackDepth,stackTraceElements);
     }
   } 
  }
  
  //Call respective methods for comparison
  private boolean checkComparisonLogic(StackTraceElement[] stackTraceElements, ThreadData currThreadDataModel,int stackDepth) 
  {
   // Depth must be equal before any frame is looked at. Option 1 compares frame hash codes and
   // option 2 compares frames with equals; any other option value leaves the result false, so no
   // stack ever matches and no hotspot can form.
   boolean returnValue = false;

   if(stackDepth != currThreadDataModel.ThreadStackDepth)
   {
    if(asSettings.getAutoSensorTraceLevel() > 3)
     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkComparisonLogic: current depth (" + stackDepth + ") is not matching previous depth (" + currThreadDataModel.ThreadStackDepth + "). Returning false. Thread id: " + currThreadDataModel.ThreadID + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID)); 
 
    returnValue = false;
   }
   else if(1 == asSettings.getThreadStackCompareOption())//Go for hash code comparison 
   {
     // Cheaper than equals, but two different frames with the same hash code count as a match
     // here.
     returnValue = handleHashCodeComparison(stackTraceElements, currThreadDataModel, stackDepth);
   }
   else if(2 == asSettings.getThreadStackCompareOption())//Go for  element comparison
   {
     returnValue = handleElementComparison(stackTraceElements, currThreadDataModel, stackDepth);
   }
   
   // A false result leads the caller to close out the run and restart it.
   return returnValue;
  }

 //Compare elements from stack trace if not matched then return false
 private boolean handleElementComparison(StackTraceElement[] stackTraceElements, ThreadData currThreadDataModel, int stackDepth) 
 {
  // Compares frames from index 0, the top of the stack, downward, stopping at the configured
  // compare depth. Example: compare depth 5 on a 40-frame stack checks only the top 5 frames, so a
  // change deeper down still counts as a match. A compare depth of 0 or less runs no iterations
  // and returns true. Indexing the stored array depends on checkComparisonLogic having already
  // required equal depth.
  boolean returnValue = true;

  for(int i=0;(i<stackTraceElements.length) && (i<asSettings.getThreadStackCompareDepth());i++)
  {
   // The first differing frame ends the loop, since a single difference is enough to break the
   // run.
   if (!stackTraceElements[i].equals(currThreadDataModel.stackTraceElements[i])) 
   {
     if(asSettings.getAutoSensorTraceLevel() > 3)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleElementComparison: Current stackTraceElements["+i+"]: " + stackTraceElements[i] + " is not matched with previous stackTraceElements["+i+"]: " + currThreadDataModel.stackTraceElements[i] + " . Hence returning false. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID)); 
     
     returnValue = false;
     break;
   }
  }

   if(asSettings.getAutoSensorTraceLevel() > 3 && returnValue)
     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleElementComparison: Whole stack trace matched. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));  
  
   return returnValue;
 }
  
 //Compare hash codes from stack trace if not matched then return false
 private boolean handleHashCodeComparison(StackTraceElement[] stackTraceElements, ThreadData currThreadDataModel, int stackDepth)
 {
  // Same windowed walk as handleElementComparison, using StackTraceElement.hashCode instead of
  // equals; a compare depth of 0 or less also yields true.
  boolean returnValue = true;

  // asSettings.getThreadStackCompareDepth() for specific depth check
  for(int i=0;(i<stackTraceElements.length) && (i<asSettings.getThreadStackCompareDepth());i++)
  {
   // Equal hashes are taken as equal frames, without an equals check.
   if (stackTraceElements[i].hashCode() != currThreadDataModel.stackTraceElements[i].hashCode()) 
   {
     if(asSettings.getAutoSensorTraceLevel() > 3)
  	 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHashCodeComparison: Current stackTraceElements["+i+"]: " + stackTraceElements[i] + " is not matched with previous stackTraceElements["+i+"]: " + currThreadDataModel.stackTraceElements[i] + " . Hence returning false. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID)); 
      
     returnValue = false;
     break;
   }
  }

  if(asSettings.getAutoSensorTraceLevel() > 3 && returnValue )
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHashCodeComparison: Whole stack trace matched. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));  

  return returnValue;
 }
  
 /**
  * Startup order matters: settings and the shared dispatcher are taken first, every monitor's
  * vector prefix is built before any record, and setup() connects before sampling. API-only mode
  * only idles until stopped. Otherwise a baseline sample is taken, then each pass advances
  * deadlines, sleeps until the nearest one, samples and reports when due, and suspends if the
  * dispatcher cannot write.
  */
 public void run() 
 {
  try
  { 
    asSettings = NDSettings.ndASSettings;
    // The dispatcher must be replaced before setup(), so that init and connect act on the shared
    // object.
    nioDataDispatcher = Server.getNioDispatcherObj(); 
    outToFile = Server.outToFile;
    
    // Prefixes are built once, at thread start, from the NDSys and NDSettings values current at
    // that moment.
    NDHttpConditionStats.createVectorPrefix();
    NDExceptionMonitor.createVectorPrefix();
  	NDMethodMonitor.createVectorPrefix();
  	NDBackendMonitor.createVectorPrefix();
  	NDThreadMonitor.createVectorPrefix();
  	NDBTMonitor.createVectorPrefix();
  	createVectorPrefixForHotSpot();
  	
    // Clears any stop request left over from earlier, so the new run is not ended on its first
    // check.
    toStopThread = false;

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: thread starts. " +  asSettings.toString());
    //setup connection with NDC
    setup();

    // Logs the dispatcher as it is after setup(), for checking the connection state.
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: NIODataDispatcher Info - " + nioDataDispatcher.toString());
        
    // The API-only check is repeated here because setup() returned early in that mode, leaving
    // asGraphData null and no connection made.
    if(asSettings.isOnlyAPICall())
    {
     handleOnlyAPICallCase();
    }
    else
    {	 
	try
	{
       // Settings are re-read in case they changed while setup() ran.
       asSettings = NDSettings.ndASSettings;
    
      //Start getting stack trace once connection established. 
	  long nextStackSamplingTime;
	  
	  long nextLoggingBufferTime;

	  long nextLoggingMonitorReportTime;

	  // Every timestamp and deadline uses this base: the wall clock in milliseconds minus
	  // Server.cavEpochDiffTime.
	  long curTimeStamp = System.currentTimeMillis() - Server.cavEpochDiffTime; 

	  // All three deadlines start at the current time, so the first pass of the loop pushes each
	  // one forward by one interval.
	  nextStackSamplingTime = curTimeStamp;
      nextLoggingBufferTime = curTimeStamp;
      nextLoggingMonitorReportTime = curTimeStamp;
      
      
	  long count = 0;
	  long maxSleepTime = 60000; // maximum sleep time of 60 sec

	  Map<Thread,StackTraceElement[]> mobj = null;

      // The baseline sample gives the first scheduled sample something to compare against.
      if(asSettings.isMethodHotspotEnabled())
        mobj = getAndProcessAllMethoHotspots(curTimeStamp);
      else
        mobj = getAndProcessAllThreads(curTimeStamp);
	  
      // Caps any single sleep. Example: a sample interval of 2000 ms gives a cap of 2100; with
      // sampling off but a monitor on, the cap is the monitor interval plus 100; otherwise it
      // stays 60000.
      if(asSettings.getThreadSampleInterval() > 0) 
         maxSleepTime = asSettings.getThreadSampleInterval() + 100;
      else if(   NDMethodMonitor.isMethodMonitorEnabled()
    	  	  || NDHttpConditionStats.getHttpMonitorEnabled()
    	  	  || NDExceptionStats.checkIfMonitoringIsEnabled()
		      || NDBackendMonitor.isBackendMonitoringEnable()
    	  	  || NDThreadMonitor.isJVMThreadMonitorEnabled()
    	  	  || NDBTMonitor.isBTMonitorOn()
    	  )
    	 maxSleepTime = NDMethodMonitor.getNDMonitorInterval() + 100;  //Taking some extra time
    
      // Each pass: stop check, advance deadlines, pick a sleep, send queued data, sleep and send
      // again, refresh the time, sample and report when due, send monitor reports, and suspend if
      // the dispatcher is not writable.
      while(true)
      {
       if(asSettings.getAutoSensorTraceLevel() > 4) 
     	   NDListener.logBCITrace(Server.TestRunIDValue, "", "", " isStopInstrumentRecievd = " + Server.stopDumpingStackTrace +", LoopCount = " + (++count));

       if(!checkAndStopThread()) 
         break; //come out of the loop and end thread
      
       if(asSettings.getThreadSampleInterval() > 0)
       {
         //Move the next sampling time and buffer time past the current time.
    	 while(nextStackSamplingTime <= curTimeStamp)
    	 {
          // Steps past the current time in whole intervals, so deadlines missed during a long
          // stall collapse into one. Example: next 1000, interval 500, now 2300 gives 1500, 2000,
          // then 2500.
          nextStackSamplingTime += (long)asSettings.getThreadSampleInterval();
       	 }
    	 
		 // The report deadline advances the same way, in steps of the thread report interval.
		 while(nextLoggingBufferTime <= curTimeStamp)
		 {
		   nextLoggingBufferTime += asSettings.getThreadReportInterval();
		 }
       }
       
       //Compute next monitor report time 
       if(   NDMethodMonitor.isMethodMonitorEnabled() || NDHttpConditionStats.getHttpMonitorEnabled()
    		   || NDExceptionStats.checkIfMonitoringIsEnabled()
		      || NDBackendMonitor.isBackendMonitoringEnable()
    		   || NDThreadMonitor.isJVMThreadMonitorEnabled()
    		   || NDBTMonitor.isBTMonitorOn()
    	  )
       {
    	 // The shared monitor deadline advances only while at least one monitor is on, in steps of
    	 // the method monitor interval.
    	 while(nextLoggingMonitorReportTime <= curTimeStamp)
    	 {
    		nextLoggingMonitorReportTime += NDMethodMonitor.getNDMonitorInterval();
    	 }
       }

	   //Compare two values and find min and then find sleep time 
       long sleepTime = 60000; //Sleeping for a min by default

	   // With any monitor on, the sleep is to the earliest of the three deadlines. Example: now
	   // 10000, sample at 10500, buffer at 15000, monitor at 12000 gives a sleep of 500.
	   if (NDBTMonitor.isBTMonitorOn() || NDMethodMonitor.isMethodMonitorEnabled() || NDHttpConditionStats.getHttpMonitorEnabled() 
            || NDExceptionStats.checkIfMonitoringIsEnabled()
            || NDBackendMonitor.isBackendMonitoringEnable()
            || NDThreadMonitor.isJVMThreadMonitorEnabled()
	   )
       { 
    	 // With sampling off, only the monitor deadline counts.
    	 if(asSettings.getThreadSampleInterval() <= 0)
    	 {
    	  sleepTime = nextLoggingMonitorReportTime - curTimeStamp;
    	 } 
    	 else if(nextStackSamplingTime <= nextLoggingBufferTime && nextStackSamplingTime <= nextLoggingMonitorReportTime)
    	 {
           sleepTime = nextStackSamplingTime - curTimeStamp;
         }
         else if(nextLoggingMonitorReportTime <= nextLoggingBufferTime )
         {
           sleepTime = nextLoggingMonitorReportTime - curTimeStamp;
         }	 
         else 
         {
           sleepTime = nextLoggingBufferTime - curTimeStamp;
	     }
       } 
       else if(asSettings.getThreadSampleInterval() <= 0)
       {
         //Do not need to update time here
       } 
       else if(!NDBTMonitor.isBTMonitorOn() && !NDMethodMonitor.isMethodMonitorEnabled() && !NDHttpConditionStats.getHttpMonitorEnabled()
    		   && !NDExceptionStats.checkIfMonitoringIsEnabled()
		      && !NDBackendMonitor.isBackendMonitoringEnable()
    		   && !NDThreadMonitor.isJVMThreadMonitorEnabled()
           ) //If monitoring is off, then stack sampling should be treated as master thread
       {
    	 // Sampling only: sleep to the nearer of the sample and report deadlines.
    	 if(nextStackSamplingTime <= nextLoggingBufferTime)
           sleepTime = nextStackSamplingTime - curTimeStamp;
         else 
           sleepTime = nextLoggingBufferTime - curTimeStamp;
       } 

       //If sleep time is less than 0 then for this iteration no need to sleep 
       if(sleepTime > 0)
       {
    	 // A non-positive sleep means a deadline has already passed, so this block is skipped and
    	 // the pass goes straight to the work. Otherwise queued data is pushed before sleeping and
    	 // again after, so it drains at least twice per waiting pass.
    	 nioDataDispatcher.sendDataToNDC();
       		 
         // Keeps one long computed gap from outliving the cap set before the loop.
         if(sleepTime > maxSleepTime)
         { 
           //Limit sleep time to max sleep time
           if(asSettings.getAutoSensorTraceLevel() > 1)
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: curTimeStamp= " + curTimeStamp + " nextStackSamplingTime= " + nextStackSamplingTime + " SleepTime= " + sleepTime + " nextLoggingBufferTime= " + nextLoggingBufferTime + ", maxSleepTime= " + maxSleepTime);
             
           sleepTime = maxSleepTime;
         }
    	 
         Thread.sleep(sleepTime);
         
         // Re-checked after waking, so a stop requested during the sleep ends the loop before any
         // more sampling.
         if(!checkAndStopThread()) 
           break; //come out of the loop and end thread
    
         nioDataDispatcher.sendDataToNDC();
       }
	   
	   // The time is refreshed after the sleep; every due-check below compares against this value.
	   curTimeStamp = System.currentTimeMillis() - Server.cavEpochDiffTime;
	   
       if(asSettings.getAutoSensorTraceLevel() > 5) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: curTimeStamp= " + curTimeStamp + " nextStackSamplingTime= " + nextStackSamplingTime + " SleepTime= " + sleepTime + " nextLoggingBufferTime= " + nextLoggingBufferTime);

       //Find the threads at every nextStackSamplingTime
       if(asSettings.getThreadSampleInterval() > 0)
       {
     	   // A new sample is taken only when due; otherwise mobj keeps the previous snapshot,
     	   // which the debug session and sendReport reuse.
     	   if(curTimeStamp >= nextStackSamplingTime) 
     	   {
    		mobj = null;
    		
            if(asSettings.isMethodHotspotEnabled())
              mobj = getAndProcessAllMethoHotspots(curTimeStamp);
            else
              mobj = getAndProcessAllThreads(curTimeStamp);
         }

         // The debug session is fed on every pass while sampling is on, not only on passes that
         // took a new sample.
         if(asSettings.isDebugSessionMode()){
           if(null == autoInstrumentation)
             autoInstrumentation = new NDAutoInstrumentation();

           autoInstrumentation.handleDebugSession(mobj,asSettings);
         } else {

            autoInstrumentation = null;
         }
      

   	     //Generate a report at log buffer time
         if(curTimeStamp >= nextLoggingBufferTime) 
         {
    	   // The report uses the latest snapshot; sendReport also sends the summary record that
    	   // closes this reporting interval.
    	   sendReport(curTimeStamp, mobj);
         }
       }
        
    
       //Call record to dump stats data
       if(NDThreadMonitor.isJVMThreadMonitorEnabled() && curTimeStamp >= nextLoggingMonitorReportTime)
         sendThreadMonitoringReport();

       // This and the monitor checks below all share nextLoggingMonitorReportTime, so every
       // enabled monitor reports on the same pass, each overwriting reportBuffer and byteArray in
       // turn.
       if(NDBTMonitor.isBTMonitorOn() && curTimeStamp >= nextLoggingMonitorReportTime)
    	 sendBTMonitoringReport();
       
       if(NDMethodMonitor.isMethodMonitorEnabled() && curTimeStamp >= nextLoggingMonitorReportTime)
         sendMethodMonitoringReport();
     
       if(NDHttpConditionStats.getHttpMonitorEnabled() && curTimeStamp >= nextLoggingMonitorReportTime)
         sendConditionMonitoringReport();
     
       if(NDExceptionStats.checkIfMonitoringIsEnabled() && curTimeStamp >= nextLoggingMonitorReportTime){
        	if(NDExceptionMonitor.traceLevel > 4){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Sending 63 record...curTimeStamp = " + curTimeStamp);}   	       	   	  
         sendExceptionMonitoringReport();
       }
     
       if(NDBackendMonitor.isBackendMonitoringEnable() && curTimeStamp >= nextLoggingMonitorReportTime){   
        	if(NDBackendMonitor.getBackendMonTraceLevel() > 3){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Sending 75 record...curTimeStamp = " + curTimeStamp);}
       sendBackendMonitoringReport();
     }
     
       //If data has not been dispatched suspend else take new time and reset what we have to do in resume 
       if(nioDataDispatcher.getNIOState() != 1) //NIO_STATE_WRITE 
       {
     	 // State 1 is the writable state; any other state suspends. suspendAS clears the thread
     	 // map and returns false when the thread must end.
     	 if(!suspendAS())
           break; //come out of the loop and end thread
     	
         //We suspend AS only when data is not dumped. that means connection fail or buffer full.
         //take new time as we are lossing data 
         curTimeStamp = System.currentTimeMillis() - Server.cavEpochDiffTime;
      
         // Data was dropped while suspended, so deadlines restart one interval from the new time
         // instead of catching up on missed ones.
         if(NDMethodMonitor.isMethodMonitorEnabled () || NDBTMonitor.isBTMonitorOn() || NDHttpConditionStats.getHttpMonitorEnabled() || NDExceptionStats.checkIfMonitoringIsEnabled() || NDThreadMonitor.isJVMThreadMonitorEnabled())
           nextLoggingMonitorReportTime = curTimeStamp + NDMethodMonitor.getNDMonitorInterval();
        
         // Since suspendAS emptied the thread map, a fresh sample here becomes the new baseline
         // for comparisons.
         if(asSettings.getThreadSampleInterval() > 0)
         {
           nextStackSamplingTime = curTimeStamp + asSettings.getThreadSampleInterval();
           nextLoggingBufferTime = curTimeStamp + asSettings.getThreadReportInterval(); 
           
           mobj = null;
 		
           //updated the compare time for the threads 
           if(asSettings.isMethodHotspotEnabled())
              mobj = getAndProcessAllMethoHotspots(curTimeStamp);
            else
              mobj = getAndProcessAllThreads(curTimeStamp);
         }
       }
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "run", "Exception in procession unit of ASandMMProcessor. Exception :", e);  
    }
 }

      // Reached after the loop ends or the API-only wait returns; the flag is cleared so the
      // object can be started again.
      toStopThread = false;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: thread ends. " + nioDataDispatcher.toString());
      
     } catch(Exception e) {

    	 NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "run", "NDAutoSensor: Exception in run method", e);
     }
   } 

   /**
    * The BT monitor fills reportBuffer and reports whether it had data. The record is truncated to
    * nioSettings.reportBufferMaxSize, copied, sent in dump modes 1 and 3, and written to the data
    * file as described below.
    */
   private void sendBTMonitoringReport() {
      boolean dataPresent = NDBTMonitor.generateAndDumpBTMonitoringRecord(reportBuffer);

      int len = reportBuffer.length();
      if ((dataPresent) && (len > 0)) {
          // Reset the buffer size if exceed max size
          int maxSize = asSettings.nioSettings.reportBufferMaxSize;
          // Example: max size 1000 and a 1200-character record sends only the first 1000
          // characters, with no newline added after the cut.
          if (len > maxSize) {
        	  if(NDBTMonitor.getBtMonitorTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + maxSize);}
        	  len = maxSize;
          }

          for (int i = 0; i < len; i++) {
              byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
          }

          boolean send = false;
          // Dump modes 1 and 3 send to the collector; in any other mode send stays false.
          if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3)) {
              send = dumpAndSendDataToNDC(byteArray, len,true);
          }
          // The data file is written only when the send succeeded and BT monitoring is on.
          if (send && NDBTMonitor.isBTMonitorOn()) Server.writeInASDataFile(byteArray, len);
      } else {
    	  if(NDBTMonitor.getBtMonitorTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());}
      }
  }
  
  //Set or reset the new monitor record format.
  public static void setMonitorEnabledForID(int isBackendMonitor){
  	
  	// Any positive value enables the space-separated record format; zero or negative restores the
  	// comma-separated one.
  	if(isBackendMonitor > 0){
  		isNewMonitorRecordEnabled = true;
  	}else{
  		isNewMonitorRecordEnabled = false;
  	}
  }
   
  //Send thread monitoring report here 
  public void sendThreadMonitoringReport() 
  {
    // Same generate, truncate, copy and send steps as the BT report. After that, the dead-thread
    // cleanup check runs whenever data was present, whether or not the send succeeded.
    boolean dataPresent = NDThreadMonitor.generateThreadCpuTimeMonitorReport(reportBuffer);

    int len = reportBuffer.length();
    if ((dataPresent) && (len > 0)) 
    {
      // Reset the buffer size if exceed max size
      int maxSize = asSettings.nioSettings.reportBufferMaxSize;
      if (len > maxSize) 
      {
     	if(NDThreadMonitor.getThreadMonitoringTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + maxSize);}
        len = maxSize;
      }

      for (int i = 0; i < len; i++) 
      {
        byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
      }

      boolean send = false;
      if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3)) 
     	 send = dumpAndSendDataToNDC(byteArray, len,true);
      if (send && NDThreadMonitor.isJVMThreadMonitorEnabled()) Server.writeInASDataFile(byteArray, len);  
      
      // The cleanup reuses reportBuffer, so it must run only after this record has been copied
      // into byteArray.
      handleCleanUpCaseForNonActiveThreads();
    } 
    else 
    {
      if(NDThreadMonitor.getThreadMonitoringTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());}
    }
  }
  
  
  //This method will send the delete vectors record and will call the clean threads in dead state.
  
  private void handleCleanUpCaseForNonActiveThreads()
  {
   // Runs only once NDThreadMonitor.currReportingCount reaches NDSettings.threadCleanUpCount. Then
   // NDThreadMonitor removes dead threads and writes a vector-deletion record into reportBuffer;
   // the record is sent only when something was deleted. Reaching the count always ends with the
   // buffer and the count reset, while returning early leaves both untouched.
   if(NDThreadMonitor.currReportingCount < NDSettings.threadCleanUpCount) 
   {
     //Count has not reached cleanup count, so don't remove now. 
     if(asSettings.getAutoSensorTraceLevel() > 2)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No time reached for cleaning up dead threads or sending delete vector.");

     return;
   }

   // Classify the threds which are dead and need to remove
   // Also send the vector deletion record for those vectors
   int numOfDeletedVectors = NDThreadMonitor.cleanUpDeadThreadsFromMemory(reportBuffer, asSettings.nioSettings.reportBufferMaxSize);

   // A count of zero means no vectors were deleted and nothing is sent, but the reset at the end
   // still runs.
   if(numOfDeletedVectors > 0) 
   {
     if(NDThreadMonitor.getThreadMonitoringTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Number of deleted threads for this sample is " + numOfDeletedVectors);}

     int len = reportBuffer.length();
     // Reset the buffer size if exceed max size
     int maxSize = asSettings.nioSettings.reportBufferMaxSize;
     if (len > maxSize) 
     {
    	 if(NDThreadMonitor.getThreadMonitoringTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + maxSize);}
       
       // Cut to one less than the maximum so the newline appended below fits. Example: max 1000,
       // length 1200 becomes 999 characters plus '\n', so 1000 bytes are sent.
       len = maxSize - 1;
       reportBuffer.setLength(len);
     }

     // The newline is always added here, so len must grow by one to include it in the copy.
     reportBuffer.append('\n');
     len++;

     for (int i = 0; i < len; i++) {
       byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
     }

     boolean send = false;
     if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3))
        send = dumpAndSendDataToNDC(byteArray, len,true);

     if (send && NDThreadMonitor.isJVMThreadMonitorEnabled()) Server.writeInASDataFile(byteArray, len);
   }
   else 
   {
     if(NDThreadMonitor.getThreadMonitoringTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No vectors found deleted, so ignoring sending delete vector record.");}
   }

   //Reset report buffer and reporting count.
   reportBuffer.setLength(0);	
   // Zeroing the count starts the next cleanup cycle, which again waits threadCleanUpCount
   // reports.
   NDThreadMonitor.currReportingCount = 0;
 }
  
  
   /**
    * Same generate, copy and send steps as the method monitoring report, without a max-size cut.
    * The "no data" trace is logged at every trace level.
    */
   private void sendConditionMonitoringReport() {
  
  	boolean dataPresent = NDHttpConditionStats.generateHttpConditionMonitorReport(reportBuffer);

  	if (dataPresent == false) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
      return;
    }

  	// Every character is copied, so the generated record has to fit within byteArray.
  	int len = reportBuffer.length();
  	for (int i = 0; i < len; i++) {
      byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
    }

  	boolean send = false;
  	if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3)) 
  	   send = dumpAndSendDataToNDC(byteArray, len,true);

  	if (send && NDHttpConditionStats.getHttpMonitorEnabled()) {
  		Server.writeInASDataFile(byteArray, len);
    }
    
  }
  
   /**
    * Same steps as the condition report, logging the record length when the exception monitor
    * trace level is above 4.
    */
   private void sendExceptionMonitoringReport() {
  
  	boolean dataPresent = NDExceptionMonitor.generateExceptionMonitorReport(reportBuffer);

  	if (dataPresent == false) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
      return;
    }
  	int len = reportBuffer.length();
  	if(NDExceptionMonitor.traceLevel > 4){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data present of ...." + reportBuffer.length() + " characters.");}
  	for (int i = 0; i < len; i++) {
      byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
    }

  	boolean send = false;
  	if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3)) 
  	   send = dumpAndSendDataToNDC(byteArray, len,true); 

  	if (send && NDExceptionStats.checkIfMonitoringIsEnabled()) {
  		Server.writeInASDataFile(byteArray, len);
    }
    
  }
  
   /**
    * Same steps again; the "no data" and length traces are logged only above backend trace levels
    * 1 and 3.
    */
   private void sendBackendMonitoringReport() {
  
  	boolean dataPresent = NDBackendMonitor.generateBackendMonitorReport(reportBuffer);
  
  	if (dataPresent == false) {
  	  if(NDBackendMonitor.getBackendMonTraceLevel() > 1){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());}
      return;
    }
  	int len = reportBuffer.length();
  	
  	if(NDBackendMonitor.getBackendMonTraceLevel() > 3){NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data present of ...." + reportBuffer.length() + " characters.");}
    
  	for (int i = 0; i < len; i++) {
      byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
    }

  	boolean send = false;
  	  
  	if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3)) 
  	   send = dumpAndSendDataToNDC(byteArray, len,true); 
  	 
  	if (send && NDBackendMonitor.isBackendMonitoringEnable()) {
  		Server.writeInASDataFile(byteArray, len);
    }
  }


  /**
   * Picks a processing unit from two settings: sampling plus method monitoring, sampling only, or
   * method monitoring only. With sampling off and method monitoring off, nothing is started. Each
   * processor gets this sensor and the current dispatcher.
   */
  public void handleASProcessingModes()
  {
    //If threadSampleInterval > 0 and method monitor is enable
    if((asSettings.getThreadSampleInterval() > 0 ) && (NDMethodMonitor.isMethodMonitorEnabled())) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: MODE: Autosensor and Method Monitoring is on.");
      
      ASAndAllMonitorsProcessor obj = new ASAndAllMonitorsProcessor(this, nioDataDispatcher);
      obj.startProcessingUnitForASAndMM();
    }
    else if((asSettings.getThreadSampleInterval() > 0 ) && (!NDMethodMonitor.isMethodMonitorEnabled())) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: MODE: Only Autosensor is on.");
      
      ASProcessor obj = new ASProcessor(this, nioDataDispatcher);
      obj.startProcessingUnitForAS();
    }
    else if(NDMethodMonitor.isMethodMonitorEnabled())
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: MODE: Only Method Monitoring is on.");
      
      AllMonitorsProcessor obj = new AllMonitorsProcessor(this,nioDataDispatcher);
      obj.startProcessingUnitForMonitors();
    }
  }
  
  //Wait until NIO can write again or connection with NDC is reestablished.
  //Returns false if the thread has to stop.
  public boolean suspendAS()
  {
    // Clearing first makes hotspot tracking restart after any suspension. State 2 (buffer full) is
    // polled every 100 ms, pushing data each time, until it turns writable, fails the connection
    // or a stop is requested. State 3 (connection failed) drops queued buffers and reconnects,
    // returning false if that fails. Any other state resumes at once.
    clear();
    
    // State 2 is handled before state 3 so that a buffer-full wait that ends in a connection
    // failure falls through to the reconnect below.
    if(nioDataDispatcher.getNIOState() == 2)//NIO_STATE_BUF_FULL
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread is suspended due to all buffer are full");
      
      while(nioDataDispatcher.getNIOState() != 1)//NIO_STATE_WRITE
      {
       if(!checkAndStopThread()) 
    	 return false; //come out of the loop and end thread
    	 
       // An interrupted sleep is ignored, and the loop keeps polling.
       try
       {
        //wait for the resume event 
        Thread.sleep(100);
       }
       catch(Exception se) 
       {
       }

       //data has to be sent to NDC once sleep is over.
       nioDataDispatcher.sendDataToNDC();
     
       //sendData may change the state to connection failure
       if(nioDataDispatcher.getNIOState() == 3)//NIO_STATE_CON_FAIL
       {
        // Leaving the wait here lets the state-3 branch below reconnect instead of polling
        // forever.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread was earlier in NIO_STATE_BUF_FULL, now due to connection failure with NDC move to NIO_STATE_CON_FAIL."); 
        break;
       }
      }  
    }
    
    // Buffers are freed before reconnecting, so any data queued before the failure is discarded.
    if(nioDataDispatcher.getNIOState() == 3)//NIO_STATE_CON_FAIL
    {
      //Free buffers as connection will be reestablished
      nioDataDispatcher.freeAllBuffers();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread is suspended due to connection failure with NDC");
          
      //If connection fails then wait for connection to be established, else end this thread.
      if(!nioDataDispatcher.reconnectToNDCollector())
        return false; //come out of the loop and end thread
    }
    
    // Reached after either recovery path, or directly when the state was neither 2 nor 3.
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread is resumed");
    
    return true;
  }
  
  /**
   * Keeps the thread alive in API-only mode, taking and discarding a snapshot once per sample
   * interval until a stop is requested. A negative interval makes Thread.sleep throw
   * IllegalArgumentException, which is logged here and ends the wait.
   */
  private void handleOnlyAPICallCase()
  {
   try
   {
    while(checkAndStopThread()) //come out of the loop and end thread
    {
      // getAllStackTraces is static, so this call runs on the Thread class no matter what the
      // field holds.
      Map<Thread,StackTraceElement[]> mobj = stackTraceThread.getAllStackTraces();
      mobj = null; 
	  
	  Thread.sleep(asSettings.getThreadSampleInterval());
    }
   } catch (Exception e)
   {
     NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "handleOnlyAPICallCase", "Exception occured on handleOnlyAPICase().", e);
   }
   
  }
  
  //Send Reports summary and hotspot data to clients
  public void sendReport(long timeStamp, Map<Thread,StackTraceElement[]> mobj) 
  {
    // Order matters: thread-state counts go into asGraphData first, then the hotspot records add
    // their durations to it, then the summary reads those totals and resets them. Any exception,
    // including from a null snapshot, is logged, and the rest of the report is skipped.
    try 
    {
      if(asSettings.getAutoSensorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendReport: Method called. Total threads = " + mobj.size());

      // State counts are taken only when the thread state report setting is positive; otherwise
      // the summary writes zeros.
      if(asSettings.getThreadStateReport() > 0) //indicates states of all threads required 
    	asGraphData.findThreadStateCounts(mobj);
      
      //Find the threads which were having hotspot 
      if(asSettings.isMethodHotspotEnabled())
        checkAndFillMethodHotSpotReport(timeStamp);
      else
        checkAndFillHotSpotReport(timeStamp);
      
      //Send thread summary data to NDC
      sendThreadSummaryReport(mobj.size());
     
    } 
	catch(Exception ex) 
    {
		NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendReport", "Exception coming inside sendReport method.", ex);
    }
  }

  /**
   * Generates the method monitor record into reportBuffer, copies it without a size cut, sends it
   * in dump modes 1 and 3, and writes the data file only if that send succeeded and the monitor is
   * still enabled.
   */
  public void sendMethodMonitoringReport() 
  {
    boolean dataPresent = NDMethodMonitor.generateMethodMonitorReport(reportBuffer);

    if (dataPresent == false) 
    {
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
      return;
    }
    
    int len = reportBuffer.length();
    for (int i = 0; i < len; i++) 
    {
      byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
    }

    boolean send = false;
    if ((NDSettings.monitorDataDumpMode == 1) || (NDSettings.monitorDataDumpMode == 3)) 
     	send = dumpAndSendDataToNDC(byteArray, len,true);

    if (send && NDMethodMonitor.isMethodMonitorEnabled()) 
      Server.writeInASDataFile(byteArray, len);
  }

  //Send the summary of 51 records 
  //Application ID, Server ID, HotSpot instance of threads, total HotSpots, min HotSpots, max HotSpot 
  private void sendThreadSummaryReport(long totalNumOfThreads)
  {
    // Formats the interval's totals in one of two layouts. The comma layout is
    // "51,tier,server,app,threads," then four all-hotspot values (count, avg, min, max), four
    // new-hotspot values, and five state counts, ending in '\n'. The other layout starts "53,",
    // followed by the id prefix, "1:", the name prefix, "|" and space-separated values. Exceptions
    // here are swallowed without logging.
    try 
    {
 	 if(asSettings.getAutoSensorTraceLevel() > 1)
 	   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendThreadSummaryReport: method called. ");

     // 51 Application ID, Server ID, HotSpot instance of threads, total HotSpots, min HotSpots, max HotSpot...
    reportBuffer.setLength(0);
    
    // The flag is read fresh for each summary, so switching it with setMonitorEnabledForID takes
    // effect at the next report.
    if(isNewMonitorRecordEnabled){
    	
    	 //send vector prefix id in record.
	     reportBuffer.append("53,");
	     // vectorPrefix_ID already ends in '|', so the result reads like "3|7|1:" followed by the
	     // name prefix.
	     reportBuffer.append(vectorPrefix_ID);
	     reportBuffer.append("1");
	     reportBuffer.append(':');
	     
	     //vector prefix has tier, server and app name
	     reportBuffer.append(vectorPrefix);
	     reportBuffer.append('|');
	     reportBuffer.append(totalNumOfThreads);
	     reportBuffer.append(' ');
	     
	     // Can have two sets - all threads and new threads
	     reportBuffer.append(asGraphData.getTotalCountAllHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getAvgTimeAllHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getMinTimeAllHotSpotThread());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getMaxTimeAllHotSpotThread());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getTotalCountAllHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getTotalCountNewHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getAvgTimeNewHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getMinTimeNewHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getMaxTimeNewHotSpotThreads());
	     reportBuffer.append(' ');
	     reportBuffer.append(asGraphData.getTotalCountNewHotSpotThreads());
	     reportBuffer.append(' ');
    	}else{
      //0 denotes all hotspot threads in the application 
      reportBuffer.append("51,");
      reportBuffer.append(NDSys.getTierID());
      reportBuffer.append(",");
      reportBuffer.append(NDSys.getAppServerID());
      reportBuffer.append(",");
      reportBuffer.append(NDSys.getAppID());
      reportBuffer.append(",");
      reportBuffer.append(totalNumOfThreads);
      reportBuffer.append(",");

      // Can have two sets - all threads and new threads
      reportBuffer.append(asGraphData.getTotalCountAllHotSpotThreads());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getAvgTimeAllHotSpotThreads());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getMinTimeAllHotSpotThread());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getMaxTimeAllHotSpotThread());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getTotalCountNewHotSpotThreads());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getAvgTimeNewHotSpotThreads());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getMinTimeNewHotSpotThreads());
      reportBuffer.append(",");
      reportBuffer.append(asGraphData.getMaxTimeNewHotSpotThreads());
    	}

      // The state counts are blocked, runnable, timed-waiting, waiting and terminated; when the
      // state report is off, five zeros keep the field count the same.
      if(asSettings.getThreadStateReport() > 0)
      {
    	if(isNewMonitorRecordEnabled){
    		
    		reportBuffer.append(' ');
    		reportBuffer.append(asGraphData.getNumOfBlockedThreads());
            reportBuffer.append(' ');
            reportBuffer.append(asGraphData.getNumOfRunnableThreads());
            reportBuffer.append(' ');
            reportBuffer.append(asGraphData.getNumOfTimedWaitingThreads());
            reportBuffer.append(' ');
            reportBuffer.append(asGraphData.getNumOfWaitingThreads());
            reportBuffer.append(' ');
            reportBuffer.append(asGraphData.getNumOfTerminatedThreads());
    	}else{
    		reportBuffer.append(",");
            reportBuffer.append(asGraphData.getNumOfBlockedThreads());
            reportBuffer.append(",");
            reportBuffer.append(asGraphData.getNumOfRunnableThreads());
            reportBuffer.append(",");
            reportBuffer.append(asGraphData.getNumOfTimedWaitingThreads());
            reportBuffer.append(",");
            reportBuffer.append(asGraphData.getNumOfWaitingThreads());
            reportBuffer.append(",");
            reportBuffer.append(asGraphData.getNumOfTerminatedThreads());
    	}
      }
      else
      {
    	if(isNewMonitorRecordEnabled){
	    	 reportBuffer.append(" 0 0 0 0 0");
	    }else{
	    	 //Fill with blank data if not triggered.
	         reportBuffer.append(",0,0,0,0,0");
	      }
      }

      reportBuffer.append('\n');

      if(asSettings.getAutoSensorTraceLevel() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendThreadSummaryReport: Sending thread summary report: " + reportBuffer);
      
      //Init the object once u send the data to reporters
      asGraphData.init();
      // asGraphData.init() has already run, so the next summary covers only hotspots reported
      // after this one. Over-long records are cut without keeping the trailing newline.
      int len = reportBuffer.length();
      if(len > MAX_REPORT_SIZE){
    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + MAX_REPORT_SIZE);
    	  len = MAX_REPORT_SIZE;
      }
      for (int i = 0; i < len; i++) 
      {
        byteArray[i] = (byte) reportBuffer.charAt(i); //Converting to byte
      }

      // Mode 1 sends, mode 2 writes the data file, mode 3 does both, and any other value does
      // neither.
      if ((asSettings.getThreadReportDumpMode() == 1) || (asSettings.getThreadReportDumpMode() == 3)) 
      {
        dumpAndSendDataToNDC(byteArray, len,true);
      }
      
      if ((asSettings.getThreadReportDumpMode() == 2) || (asSettings.getThreadReportDumpMode() == 3)) 
      {
        Server.writeInASDataFile(byteArray, len);
      }
	} 
	catch(Exception ex)
    {
	}
  }

  //Common method to write and send data to NDC
  public boolean dumpAndSendDataToNDC(byte[] byteArray,int len,boolean flushData)
  {
   // Tries to queue the bytes. A negative result means they could not be queued, so pending data
   // is pushed with sendDataToNDC and the queueing is retried once; either failure returns false.
   // When queueing succeeds, flushData pushes it right away. Hotspot records pass false and wait
   // for the loop's next send.
   if(asSettings.getAutoSensorTraceLevel() > 2)
     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Calling ASDataDispatcher to send hotspot report to NDC.");

   // Only the first len bytes of the array are queued.
   int ret = nioDataDispatcher.dumpData(byteArray, len); 
   
   //In case of buffer overflow or connection fail call processing unit again and change the state 
   if(ret < 0)
   {
    // Pushing pending data may free buffer space or move the dispatcher to a failed state, which
    // the retry below then shows.
    int processResult = nioDataDispatcher.sendDataToNDC();
    if(processResult < 0)
      return false;
    
    //Also dump the data
    ret = nioDataDispatcher.dumpData(byteArray, len);
    if(ret < 0)
      return false;
   }
   else if(flushData)
	 nioDataDispatcher.sendDataToNDC();
  
   // True means the data was queued, not that it reached the collector, because the result of the
   // flush is not checked.
   return true;
  };
  
  public static void createVectorPrefixForHotSpot(){
  	// Example: tier id 3 and app id 7 give "3|7|". The name prefix joins tier, server and app
  	// names with NDSettings.ndVectorSeperator.
  	vectorPrefix_ID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
  	vectorPrefix =  NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName();
  }
  
  /**
   * Builds one "52," hotspot line for a thread: ids, escaped name, start time, duration,
   * continuation flag, state, priority, depth, two zero fields, flowpath id, current time, five
   * zero fields, then the stored stack frames joined by '|'. The line is cut to MAX_REPORT_SIZE
   * and queued without a flush. The duration also goes into asGraphData for the next summary.
   */
  private void sendHotSpotRecord(ThreadData curObj, long timeStamp)
  {
   //52 Application ID, Server ID, Thread ID, Name of thread, Duration in which it was in hotspot, Flow path ID, Stack trace 1|Stack trace 2| .......
	// Renewed: timeStamp, FpInstid, trxInstOfServer, reqtypecount, reqProcessTime, reqstarttime, reqendtime, bytesIn, bytesOut, Last SD state
 try
 {
  if(asSettings.getAutoSensorTraceLevel() > 2)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Method called.");

  // Example: CumMatchCount 6 at a 1000 ms sample interval gives 6000; the value is in the same
  // unit as the sample interval.
  int hotSpotDuration = curObj.CumMatchCount * asSettings.getThreadSampleInterval();
  // A continued hotspot, already reported once, is passed as not new, so the summary's new-hotspot
  // figures count each hotspot only once.
  asGraphData.setHotSpotDuration(hotSpotDuration, !curObj.isContinue);
     
  reportBuffer.setLength(0);
  reportBuffer.append("52,");
  reportBuffer.append(NDSys.getTierID());
  reportBuffer.append(",");
  reportBuffer.append(NDSys.getAppServerID());
  reportBuffer.append(",");
  reportBuffer.append(NDSys.getAppID());
  reportBuffer.append(",");
  reportBuffer.append(curObj.ThreadID);
  reportBuffer.append(",");
  // The name is written through NDSys.escapeHTMLForAutoSensor rather than appended as it is.
  NDSys.escapeHTMLForAutoSensor(reportBuffer, curObj.ThreadName);
  reportBuffer.append(",");
  // With changeOriginalTime set, the start time is divided by 1000, turning milliseconds into
  // seconds; the current time field below is treated the same way.
  if(Server.changeOriginalTime)
    reportBuffer.append(curObj.hotSpotStartTime / 1000);
  else
    reportBuffer.append(curObj.hotSpotStartTime);
  reportBuffer.append(",");
  reportBuffer.append(hotSpotDuration );//Hotspot duration
  reportBuffer.append(",");
  // Continutaion counter
  if(curObj.isContinue)
    reportBuffer.append("1");
  else
    reportBuffer.append("0");
  reportBuffer.append(",");
  reportBuffer.append(curObj.ThreadState.toString());
  reportBuffer.append(",");
  reportBuffer.append(curObj.ThreadPriority);
  reportBuffer.append(",");
  reportBuffer.append(curObj.ThreadStackDepth);
  //appending 0 for txn fields
  reportBuffer.append(","); reportBuffer.append("0"); reportBuffer.append(","); reportBuffer.append("0"); reportBuffer.append(","); 
  
  // Setting 2 pulls the id live from NDSys.BCIFlowpathInstanceIDMap, but only when
  // fpInSummaryReport is also on; setting 1 uses the id stored on the ThreadData; any other value
  // writes 0.
  if(2 == asSettings.getEnableFPInSummaryReport())
  {
    if(asSettings.isASEnableFPInSummaryReport())
    {
      //Pull FlowpathInstanceID from BCI and Append it.
      String s = NDSys.BCIFlowpathInstanceIDMap.get(curObj.ThreadID);
      // A thread with no map entry gets 0, so the field is never empty.
      if( null != s )
      {
        reportBuffer.append(s);
        reportBuffer.append(",");

        if(asSettings.getAutoSensorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pulling FlowpathInstanceID from BCI for hotspot thread. ID: " + curObj.ThreadID + " flowPathInstanceID: " + s +  " Where Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());

      }
      else
      {
        //In case flow path is not available then send 0.
        if(asSettings.getAutoSensorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not able to Pull FlowpathInstanceID from BCI because No flowpath is available for current thread. ID : " + curObj.ThreadID + ". Where  Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());

        reportBuffer.append("0,");
      }
    }
    else
    {
      if(asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Pulling FlowpathInstanceID from BCI because fpInSummaryReport keyword is not enabled. Where  Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());

      //Send 0 in case fpInSummaryReport keyword is not enabled.
      reportBuffer.append("0,");

    }
  }
  else if(1 == asSettings.getEnableFPInSummaryReport())
  {
    // flowPathInstanceID is null unless an id was stored on this ThreadData earlier; null writes
    // 0.
    if(null != curObj.flowPathInstanceID)
    {
      if(asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Appending FlowpathInstanceID Pushed from BCI earlier for this hotspot. Thread ID : " + curObj.ThreadID + ", flowPathInstanceID :" + curObj.flowPathInstanceID);
      //Append FlowpathInstanceID received from BCI 
      reportBuffer.append(curObj.flowPathInstanceID);
      reportBuffer.append(",");
    }
    else
    {
      //FlowpathInstanceID is null because it was not pushed from BCI for this hotspot 
      //So send 0 in this case.
      reportBuffer.append("0,");

      if(asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Appending FlowpathInstanceID because of pushing not done from BCI earlier for this hotspot. ThreadID :" + curObj.ThreadID);
    }
  }
  else
  {
    //Appending 0 as FlowPathInstanceID
    reportBuffer.append("0,");
    if(asSettings.getAutoSensorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Appending FlowpathInstanceID because of enableFPInHotspot is not enabled for this hotspot. ThreadID :" + curObj.ThreadID);

   }
  
  if(Server.changeOriginalTime)
	reportBuffer.append(timeStamp / 1000).append(",");
  else
	reportBuffer.append(timeStamp).append(",");
  
  //sending bytesIn and out, Last SD state, last bloc response time, last connection establish time, requests per blocking call value as 0
  reportBuffer.append("0,0,0,0,0,");

  
  // Frames come from the stored ThreadData, that is, the stack of the run being reported, and have
  // no '|' after the last one.
  for(int i=0;i< curObj.stackTraceElements.length; i++)
  {
    reportBuffer.append(curObj.stackTraceElements[i]);
    if(i<(curObj.stackTraceElements.length-1))
    {
      reportBuffer.append("|");
    }
  }
  
  reportBuffer.append('\n');

  if(asSettings.getAutoSensorTraceLevel() > 3)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Created hotspot report = " + reportBuffer);

  //create bytestream and send NDC
  int len = reportBuffer.length();
  // Reset the buffer size if exceed max report buff size
  if(len > MAX_REPORT_SIZE){
	  // Only the length copied is cut; reportBuffer itself keeps the full text until the next
	  // record resets it.
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Report size is exceeded form max size, set to maximum size = " + MAX_REPORT_SIZE);
	  len = MAX_REPORT_SIZE;
  }
  for(int i=0;i<len;i++)
  { 
    byteArray[i] = (byte)reportBuffer.charAt(i); //Converting to byte
  }

  // Queued without a flush (false); the loop's next sendDataToNDC or a later flushing record
  // pushes it out.
  if((asSettings.getThreadReportDumpMode() == 1)||(asSettings.getThreadReportDumpMode() == 3))
     dumpAndSendDataToNDC(byteArray,len,false);
  
  if((asSettings.getThreadReportDumpMode() == 2)||(asSettings.getThreadReportDumpMode() == 3))
  {
    Server.writeInASDataFile(byteArray,len);
  }
 }
 catch(Exception ex)
 {
   NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendHotSpotRecord", "Exception in sendHotSpotRecord method.", ex);
 }
}

 /**
  * At report time, dumps every method hotspot that is still open. Unlike the thread path, it
  * neither removes beans nor resets their queues.
  */
 private void checkAndFillMethodHotSpotReport(long timeStamp)
 {
   try 
   {
     Iterator<Entry<Long, MethodHotspotBean>> iter;

     if(asSettings.getAutoSensorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndFillHotSpotReport: Method called. Total threads = " + currentStackTraceCollection.size());

     iter = currentMethodHSCollection.entrySet().iterator();
     MethodHotspotBean mhBean = null;

     while(iter.hasNext()) 
     {
       Map.Entry<Long, MethodHotspotBean> entry = iter.next();
       mhBean =  entry.getValue();

       // Only beans whose queue is flagged as a hotspot are dumped; the rest wait for later
       // samples.
       if(mhBean.mHotspotQueue.isHotspot()){
         Iterator<IQueueElement> itr = mhBean.mHotspotQueue.iterator();
         mhBean.dumpHotspotData(itr, timeStamp, false);
       }
     }
   } 
   catch(Exception e) 
   {
     NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "checkAndFillHotSpotReport", "Exception occured in filering the threads.", e);
   }
 }

 /**
  * At report time, sends a record for every open thread hotspot without ending it, so long-running
  * hotspots are reported in each interval and not only when they end.
  */
 private void checkAndFillHotSpotReport(long timeStamp)
 {
   try 
   {
	 Iterator<Entry<Long, ThreadData>>  iter; 
	 Map.Entry<Long, ThreadData> entry;
	 ThreadData threadDataObj;
	
	 if(asSettings.getAutoSensorTraceLevel() > 1)
	   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndFillHotSpotReport: Method called. Total threads = " + currentStackTraceCollection.size());

	  iter = currentStackTraceCollection.entrySet().iterator();
	 
	  while(iter.hasNext()) 
	  {
	   entry = iter.next();
	   threadDataObj =  entry.getValue();
	
	   if(threadDataObj.isHotSpot) {
	    	 // Marking the record as a continuation lets sendHotSpotRecord report it as not new.
	    	 threadDataObj.isContinue = true;
	         
	         // Moving the run count into the cumulative total keeps the reported duration growing.
	         // Example: 5 matches at the first report give Cum 5 and count 0; 3 more matches and
	         // then a mismatch give Cum 8, so the closing record reports 8 intervals.
	         threadDataObj.CumMatchCount += threadDataObj.ThreadTraceMatchCount;//Next time we dont start from zero
	         threadDataObj.ThreadTraceMatchCount = 0;

	         sendHotSpotRecord(threadDataObj, timeStamp);
       }
     }
   } catch(Exception e)
   {
     NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "checkAndFillHotSpotReport", "Exception occured in filering the threads.", e);
   }
 }
}
