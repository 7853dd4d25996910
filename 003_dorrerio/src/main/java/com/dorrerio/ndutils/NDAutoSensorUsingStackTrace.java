package com.dorrerio.ndutils;

import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.hotspots.HotspotQueue;
import com.dorrerio.ndutils.hotspots.IQueueElement;
import com.dorrerio.ndutils.hotspots.MethodHotspotBean;
import com.dorrerio.ndutils.mbean.GCDataReader;
import com.dorrerio.ndutils.mbean.NDMBeanMonitor;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.io.FileOutputStream;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("Duplicates")
public class NDAutoSensorUsingStackTrace implements Runnable {

  // Max report size (256 KB)
  public static final int MAX_REPORT_SIZE = 256 * 1024;
  /**
   * Here all data or record will go as a byte array and send it to NDC
   */
  private NIODataDispatcher nioDataDispatcher = new NIODataDispatcher();
  /**
   * Holds the GC data reader, which the main loop creates on first use while Java GC monitoring is
   * on; getMBeanMonitor exposes it to other code.
   */
  public NDMBeanMonitor mbeanMonitor = new NDMBeanMonitor();
  public NDMonitorManager ndMonitorManager = null;

  /**
   * Returns the dispatcher in use at the moment of the call; run() replaces the instance created
   * by the field initializer with the one held by Server, so calls made before and after run()
   * starts can return different objects.
   */
  public NIODataDispatcher getNioDataDispatcher() {
    return nioDataDispatcher;
  }

  public NDMBeanMonitor getMBeanMonitor() {
    return mbeanMonitor;
  }

  /**
   * Created lazily by the main loop while debug session mode is on. It is set back to null, after
   * its instrumented classes are removed, when the mode turns off or the loop stops.
   */
  private NDAutoInstrumentation autoInstrumentation = null;
  public NDAutoInstrumentation getAutoInstrumentation(){ return this.autoInstrumentation; }

  public static int AS_SUSPEND = 0;

  /**
   * Set together with connectionPort by init() and read by setup() when the dispatcher connects;
   * if init has not run before the thread starts, setup connects with the default null and 0.
   */
  public static String connectionIP;
  public static int connectionPort;
  /**
   * Selects the thread summary layout in sendThreadSummaryReport: true gives the record starting
   * with 53, which uses the hotspot vector prefixes, and false gives the comma-separated record
   * starting with 51. It is set by setMonitorEnabledForID.
   */
  public static boolean isNewMonitorRecordEnabled = false;
  /**
   * Both prefixes stay "NA" until createVectorPrefixForHotSpot fills them from the tier, server
   * and application names and ids; run() calls it before any summary record is built.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefix_ID = "NA";

  public long currSession = 0;

  private Thread stackTraceThread = null;
  /**
   * Holds the ThreadData most recently created by compareStackTraceOfCurrThread; later samples
   * read the map entry, not this field.
   */
  private ThreadData threadDataModel = null;

  /**
   * Threads registered for transaction hotspot sampling, keyed by Thread.
   * getAndProcessTransactionThreads samples only these, removeTranscationThreadForHotpot drops
   * one, and checkAndRemoveTransactionTheads trims the map when it grows past the configured
   * maximum. Being a ConcurrentHashMap, it allows removal by key while its entry set is being
   * iterated.
   */
  public static ConcurrentHashMap<Thread, NDTransactionThreadDetails> alltrancThreadsMap = new ConcurrentHashMap<Thread, NDTransactionThreadDetails>(1000);  //for transaction based hotspot

  /**
   * Per-thread stack state for the all-threads and transaction strategies, keyed by thread id and
   * shared by both. An entry lives while its thread keeps passing the filters; the sweep after
   * each sample removes entries that were not marked during that sample. clear() empties it during
   * setup and on suspension.
   */
  private static HashMap<Long, ThreadData> currentStackTraceCollection = new HashMap<Long, ThreadData>(100);

  /**
   * Per-thread MethodHotspotBean for the method hotspot strategy, keyed by thread id and swept the
   * same way as currentStackTraceCollection after each sample, though clear() does not empty it.
   */
  private static HashMap<Long, MethodHotspotBean> currentMethodHSCollection = new HashMap<Long, MethodHotspotBean>(100);

  /**
   * Report buffer to contain StringBuilder
   */
  StringBuilder reportBuffer = new StringBuilder(MAX_REPORT_SIZE);

  private int debugLevel = 0;

  static FileOutputStream outToFile = null;

  /**
   * Used for statistical calculation of hotspot and thread state data
   */
  public ASGraphData asGraphData = null;

  /**
   * For converting string to byte array
   */
  public byte[] byteArray = new byte[MAX_REPORT_SIZE];
  ThreadMXBean threadMXBeanObj = null;
  /**
   * Object to hold AutoSensor Settings
   */
  public NDASSettings asSettings = null;

  /**
   * Flag to request stop of autosensor thread.
   */
  public volatile boolean toStopThread = false;

  public boolean messageSentNotComplete = false;

  /**
   * Method to remove transcation for which data is already processed.
   */
  public void removeTranscationThreadForHotpot(Thread threadObj){
    // Removing a thread that is not in the map changes nothing; a null key makes
    // ConcurrentHashMap.remove throw NullPointerException, which is caught here and logged.
    try{
      alltrancThreadsMap.remove(threadObj);
    }catch (Exception ex){
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "removeTranscationThreadForHotpot", "Exception occured-");
    }
  }


  /**
   * Method to get current stack trace collection
   *
   * @return
   */
  public static HashMap<Long, ThreadData> getCurrentStackTraceCollection() {
    return currentStackTraceCollection;
  }

  /**
   * Method to set current stack trace collection
   *
   * @param currentStackTracCollection
   */
  public static void setCurrentStackTraceCollection(HashMap<Long, ThreadData> currentStackTracCollection) {
    // The field is static, so this replaces the map for every instance; the sampler's sweep and
    // the periodic hotspot report then work on the new map.
    NDAutoSensorUsingStackTrace.currentStackTraceCollection = currentStackTracCollection;
  }

  /**
   * Method to check autosensor thread stop or not
   *
   * @return true, will not stop thread
   * @return false, will stop thread
   */
   public boolean checkAndStopThread() {
    // Returns false in two cases. Either a stop was requested, in which case the dispatcher's
    // channels are closed and the flag is cleared so the next run does not stop at once, or the
    // dispatcher holds no collector channel. Otherwise it returns true, and it also returns true
    // when any exception is thrown during the check, so the loop keeps going.
    try {
      if (getToStopThread()) {
        nioDataDispatcher.stopNIO(); //close all existing channels
        setToStopThread(false); // set again for next iteration
        return false;
      } else if (nioDataDispatcher.getNDCollectorChannel() == null)
      {
        // Reached when no stop was requested but the dispatcher has no collector channel; the
        // caller stops just the same, but here the stop flag is left untouched.
        if (asSettings.getAutoSensorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " checkAndStopThread -> stopping thread as it was not stopped during stopAutoSensor");
        return false;
      } else
        return true;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "checkAndStopThread", "Exception occured in stoping thread", e);
      return true;
    }
  }

  /**
   * Method to get thread stop value
   */
  public boolean getToStopThread() {
    return toStopThread;
  }

  /**
   * Method to set thread booleanStop value
   */
  public void setToStopThread(boolean flag) {
    // The flag is mirrored into the dispatcher so the loop and the dispatcher see the same
    // request; passing false clears it in both.
    toStopThread = flag;
    nioDataDispatcher.setToStopThread(flag);
  }

  /**
   * Method to set the NDC connection address
   *
   * @param IP
   * @param Port
   */
  public static void init(String IP, int Port) {
    connectionIP = IP;
    connectionPort = Port;

  }

  /**
   * Method to clear the stack trace collection and reset graph data
   */
  private void clear() {

    // Called by setup and by suspendAS. It empties the thread-hotspot map so matching starts over,
    // and creates ASGraphData on first use before init() resets its statistics, so asGraphData is
    // non-null after the first call.
    currentStackTraceCollection.clear();

    if(asGraphData == null) asGraphData = new ASGraphData();

    asGraphData.init();
  }

  /**
   * Method to setup the AS thread
   */
  private void setup() {
    // Order matters here. The only-API-call check returns before clear(), so asGraphData is not
    // created in that mode; otherwise clear() runs before the dispatcher connects. A thread report
    // interval of 0 or less skips the connection entirely and only logs an error, leaving the
    // dispatcher unconnected.
    try {
      if (asSettings.getAutoSensorTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setup: method called. ");
      }

      if (NDSys.bciTraceLevel > 1)
        debugLevel = 1;

      if (asSettings.isOnlyAPICall()) {
        return;
      }

      clear(); //clear the older collection

      if(asSettings.getThreadReportInterval() > 0)
      {
        // The start message is built from current settings, so NDSettings.ndBCISettings and
        // Server.TestRunIDValue must be populated before this runs; the address comes from the
        // static init method.
        nioDataDispatcher.init(connectionIP, connectionPort, createAndGetStartMessage(), "NIODataDispatcher", asSettings.nioSettings);
        nioDataDispatcher.startNDCollectorCommunication();
      }
      else
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "setup", "reporting inerval found 0, so not connecting with NDCollector for sending data of 51 and 52 records");
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "setup", "Execption in setup() method", e);
    }
  }

  /**
   * Method to set message to be send to NDC to make connection
   *
   * @return
   */
  private String createAndGetStartMessage() {
    try {
      // Builds one line of semicolon-terminated key=value pairs after a fixed request prefix,
      // ending with a newline, e.g.
      // "auto_sensor_thread_hotspot_data_req:appName=<name>;appID=<id>;...". The buffer is reset
      // first because every report builder shares it.
      reportBuffer.setLength(0);
      reportBuffer.append("auto_sensor_thread_hotspot_data_req:");
      reportBuffer.append("appName=").append(NDSettings.ndBCISettings.getAppName()).append(";");
      reportBuffer.append("appID=").append(NDSettings.ndBCISettings.getAppID()).append(";");
      reportBuffer.append("ndAppServerID=").append(NDSettings.ndBCISettings.getServerID()).append(";");
      reportBuffer.append("ndAppServerHost=").append(NDSettings.ndBCISettings.getAppServerName()).append(";");
      reportBuffer.append("tierName=").append(NDSettings.ndBCISettings.getTierName()).append(";");
      reportBuffer.append("tierID=").append(NDSettings.ndBCISettings.getTierID()).append(";");
      reportBuffer.append("NDCollectorIP=").append(NDSettings.ndBCISettings.getNDCHost()).append(";");
      reportBuffer.append("NDCollectorPort=").append(NDSettings.ndBCISettings.getNDCPort()).append(";");
      reportBuffer.append("testIdx=").append(Server.TestRunIDValue).append(";");
      reportBuffer.append('\n');
      // The message is also copied into byteArray, and each char cast to byte keeps only its low 8
      // bits; setup passes the returned String, not byteArray, to the dispatcher.
      int len = reportBuffer.length();
      for(int i = 0 ; i < len ; i++)
        byteArray[i] = (byte)reportBuffer.charAt(i);

      return reportBuffer.toString();
    }  catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "createAndGetStartMessage", "Exception in createAndGetStartMessage method.", e);
      if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception in createAndGetStartMessage method."+e);
      // On failure an empty string is returned, so setup still initialises the dispatcher, only
      // with an empty start message.
      return "";
    }
  }

  /**
   * Method to collect and process stack traces of all threads
   *
   * @return
   */
  public Map<Thread, StackTraceElement[]> getAndProcessAllThreads(long timeStamp) {
    try {
      if (asSettings.getAutoSensorTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Method called.");
      }

      stackTraceThread = this.stackTraceThread;
      // Takes one snapshot of every live thread's stack; the same map is returned so the caller
      // can reuse it for thread-state counts and the debug session without taking a second
      // snapshot.
      Map<Thread, StackTraceElement[]> mobj = Thread.getAllStackTraces();
      int stackDepth = 0;
      for (Map.Entry<Thread, StackTraceElement[]> e : mobj.entrySet()) {

        Thread threadObject = e.getKey();
        StackTraceElement[] stackTraceElements = e.getValue();
        stackDepth = e.getValue().length;

        // A thread reporting zero frames is skipped without marking its map entry, so the sweep
        // below drops any entry it had from earlier samples.
        if (0 == stackDepth) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Current Thread is not having any depth. ThreadName=" + threadObject.getName());
          }
          continue;
        }

        // Blocked threads bypass the remaining filters
        if (asSettings.isASDoNotFilterBlocked() && threadObject.getState().equals(Thread.State.BLOCKED)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Current Thread is in BLOCKED State, where threadName=" + threadObject.getName());
          }
          compareStackTraceOfCurrThread(threadObject, stackDepth, timeStamp, stackTraceElements);
          continue;
        }

        // Filter order: a thread is dropped if its depth is at or below the filtering depth, e.g.
        // depth 5 with a setting of 5 is skipped; then, when positive filters are on, if its name
        // contains none of the whitelist entries; then, when negative filters are on, if its name
        // contains any blacklist entry. Only threads that pass all three reach the comparison.
        if (stackDepth <= asSettings.getThreadFilteringStackDepth()) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Depth wise Filtered out. Current stackDepth (" + stackDepth+ ") is less than or equal to given depth (" + asSettings.getThreadFilteringStackDepth() + "). threadName=" + threadObject.getName() + " Thread id: " + threadObject.getId() + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadObject.getId()));
          }
          continue;
        } else if (asSettings.isASPositiveThreadFilters() && !checkInsideWhiteFilterMap(threadObject)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Positive Filtered out threadName=" + threadObject.getName());
          }
          continue;
        } else if (asSettings.isASNegativeThreadFilter() && checkInsideBlackFilterMap(threadObject)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Negative Filtered out threadName=" + threadObject.getName());
          }
          continue;
        }

        compareStackTraceOfCurrThread(threadObject, stackDepth, timeStamp, stackTraceElements);
      }

      // Sweep after sampling: an entry left unmarked belongs to a thread not compared in this
      // sample because it ended, was filtered out or had an empty stack. If it was a hotspot with
      // matches not yet reported, those matches are added to the cumulative count and a final
      // record is sent before the entry is removed. Marked entries are unmarked so the next sample
      // has to mark them again.
      Iterator<Map.Entry<Long, ThreadData>> iter = currentStackTraceCollection.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<Long, ThreadData> entry = iter.next();
        ThreadData threadDataObj = entry.getValue();
        if (!threadDataObj.isCompared) {
          // The periodic report zeroes ThreadTraceMatchCount, so a hotspot whose thread disappears
          // right after a report sends no further record here.
          if (threadDataObj.isHotSpot && threadDataObj.ThreadTraceMatchCount > 0) {

            if (asSettings.getAutoSensorTraceLevel() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Method. Sending hotspot report to NDC.");
            }

            threadDataObj.CumMatchCount += threadDataObj.ThreadTraceMatchCount;
            sendHotSpotRecord(threadDataObj, timeStamp);
          }

          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Thread " + threadDataObj.ThreadName + " is no longer exist, removing from map.");
          }
          iter.remove();
        } else {
          // To be compared in next cycle
          threadDataObj.isCompared = false;
        }
      }
      return mobj;
    } catch (Exception e) {
      if (asSettings.getAutoSensorTraceLevel() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "getAndProcessAllThreads", "Exception in getAllStackTraceContents method.", e);
      }
      return null;
    }
  }

  /*
   * Method to remove older transaction threads when the map is full for transaction based hotspot
   */
  public static void checkAndRemoveTransactionTheads(NDASSettings asSettings, ConcurrentHashMap<Thread,NDTransactionThreadDetails> map){
    // Acts only when the map holds at least maxTransactionThreadsforHotspot entries and is not
    // empty. It sorts a snapshot of the shared map's values by their natural ordering, takes the
    // element at index max/2 as a pivot, and removes every thread whose BT start time is earlier
    // than the pivot's; e.g. with a maximum of 1000, the pivot is element 500 of the sorted
    // snapshot.
    NDTransactionThreadDetails ndTransactionDetails = null;
    int size = map.size();
    try {
      if(asSettings.maxTransactionThreadsforHotspot <= size && size != 0){
        Object[] ndTransactionThreadlist = new ArrayList<NDTransactionThreadDetails>(alltrancThreadsMap.values()).toArray();
        Arrays.sort(ndTransactionThreadlist);
        ndTransactionDetails =(NDTransactionThreadDetails)ndTransactionThreadlist[asSettings.maxTransactionThreadsforHotspot/2];
        Iterator<Map.Entry<Thread, NDTransactionThreadDetails>> it = alltrancThreadsMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<Thread, NDTransactionThreadDetails> me = it.next();
          if (ndTransactionDetails.getBtStartTime() > me.getValue().getBtStartTime()) {
            Thread strKey = me.getKey();
            alltrancThreadsMap.remove(strKey);
          }

        } //end of while
      }//end of if

    }catch (Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkAndRemoveTransactionTheads called", "Error in removing threads from the Map." + e);
    }
  }

  /**
   * Method to store all Transaction threads in a HashMap via thread object
   *
   * @return
   */
  public Map<Thread, StackTraceElement[]> getAndProcessTransactionThreads(long timeStamp) {
    try {
      if (asSettings.getAutoSensorTraceLevel() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessTransactionThreads: Method called.");

      // Unlike getAndProcessAllThreads, this builds its own result map and samples each registered
      // thread on its own with Thread.getStackTrace, so the stacks are taken at slightly different
      // moments.
      Map<Thread, StackTraceElement[]> mobj = new HashMap<Thread, StackTraceElement[]>();
      int stackDepth = 0;

      if(alltrancThreadsMap.size() < 0 ){

        if (asSettings.getAutoSensorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : size of alltrancThreadsMap is zero , Hence Returning");
        return null;
      }


      // Trimming starts only once the map is strictly larger than the maximum; entries older than
      // the pivot are removed before this sample iterates the map.
      if(alltrancThreadsMap.size() > asSettings.getMaxTransactionThreadsforHotspot()){

        if (asSettings.getAutoSensorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : size of alltrancThreadsMap has reached to maximum value , Hence Removing half of the entries, based on its Sartime");

        checkAndRemoveTransactionTheads(asSettings,alltrancThreadsMap);

      }

      for (Map.Entry<Thread, NDTransactionThreadDetails> e : alltrancThreadsMap.entrySet()) {
        if (asSettings.getAutoSensorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : getAndProcessTransactionThreads: Map size" + alltrancThreadsMap.size());

        Thread threadObject = e.getKey();
        Long id=e.getKey().getId();
        StackTraceElement[] stackTraceElements=threadObject.getStackTrace();
        stackDepth = stackTraceElements.length;
        // The stack is stored before any filter runs, so the returned map also holds threads with
        // empty stacks or filtered names, and the thread-state counts and debug session see them
        // too.
        mobj.put(threadObject,stackTraceElements);

        if (0 == stackDepth) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : getAndProcessTransactionThreads: Current Thread is not having any depth. ThreadName=" + threadObject.getName());
          }
          continue;
        }

        // Blocked threads bypass the remaining filters
        if (asSettings.isASDoNotFilterBlocked() && threadObject.getState().equals(Thread.State.BLOCKED)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : getAndProcessTransactionThreads: Current Thread is in BLOCKED State, where threadName=" + threadObject.getName());
          }
          compareStackTraceOfCurrThread(threadObject, stackDepth, timeStamp, stackTraceElements);
          continue;
        }

        if (stackDepth <= asSettings.getThreadFilteringStackDepth()) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : getAndProcessTransactionThreads: Depth wise Filtered out. Current stackDepth (" + stackDepth+ ") is less than or equal to given depth (" + asSettings.getThreadFilteringStackDepth() + "). threadName=" + threadObject.getName() + " Thread id: " + threadObject.getId() + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadObject.getId()));
          }
          continue;
        } else if (asSettings.isASPositiveThreadFilters() && !checkInsideWhiteFilterMap(threadObject)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : getAndProcessTransactionThreads: Positive Filtered out threadName=" + threadObject.getName());
          }
          continue;
        } else if (asSettings.isASNegativeThreadFilter() && checkInsideBlackFilterMap(threadObject)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH :getAndProcessTransactionThreads: Negative Filtered out threadName=" + threadObject.getName());
          }
          continue;
        }

        compareStackTraceOfCurrThread(threadObject, stackDepth, timeStamp, stackTraceElements);
      }

      // Same sweep as in getAndProcessAllThreads. The map is shared with that strategy, so an
      // entry created there is removed here if its thread is not registered for transaction
      // sampling.
      Iterator<Map.Entry<Long, ThreadData>> iter = currentStackTraceCollection.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<Long, ThreadData> entry = iter.next();
        ThreadData threadDataObj = entry.getValue();
        if (!threadDataObj.isCompared) {
          if (threadDataObj.isHotSpot && threadDataObj.ThreadTraceMatchCount > 0) {

            if (asSettings.getAutoSensorTraceLevel() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : getAndProcessTransactionThreads: Method. Sending hotspot report to NDC.");
            }

            threadDataObj.CumMatchCount += threadDataObj.ThreadTraceMatchCount;
            sendHotSpotRecord(threadDataObj, timeStamp);
          }

          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH  :getAndProcessTransactionThreads, Thread " + threadDataObj.ThreadName + " is no longer exist, removing from map.");
          }
          iter.remove();
        } else {
          // To be compared in next cycle
          threadDataObj.isCompared = false;
        }
      }
      return mobj;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "TBH : getAndProcessAllThreads", "Exception in getAllStackTraceContents method.", e);
      }
      return null;
    }
  }

  public Map<Thread, StackTraceElement[]> getAndProcessAllMethoHotspots(long timeStamp) {
    try {
      if (asSettings.getAutoSensorTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Method called.");
      }
      // Method hotspot strategy: it takes the same snapshot and applies the same name filters as
      // getAndProcessAllThreads, with no bypass for blocked threads. Each thread that passes is
      // tracked by a MethodHotspotBean, whose HotspotQueue decides whether it is a hotspot.
      Map<Thread, StackTraceElement[]> mobj = Thread.getAllStackTraces();
      int stackDepth = 0;
      for (Map.Entry<Thread, StackTraceElement[]> e : mobj.entrySet()) {

        Thread threadObject = e.getKey();
        StackTraceElement[] stackTraceElements = e.getValue();
        stackDepth = e.getValue().length;
        long threadId = threadObject.getId();
        if (0 == stackDepth) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllThreads: Current Thread is not having any depth. ThreadName=" + threadObject.getName());
          }
          continue;
        }

        if (asSettings.isASPositiveThreadFilters() && !checkInsideWhiteFilterMap(threadObject)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Positive Filtered out threadName=" + threadObject.getName());
          }
          continue;
        } else if (asSettings.isASNegativeThreadFilter() && checkInsideBlackFilterMap(threadObject)) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Negative Filtered out threadName=" + threadObject.getName());
          }
          continue;
        }

        MethodHotspotBean mhBean = currentMethodHSCollection.get(threadId);

        // This depth cut is strictly below the filtering depth, so with a setting of 5 a depth-5
        // thread is tracked here but skipped by the other strategies. A shallow thread's bean
        // first dumps an active hotspot queue, then is emptied and reset; it is not marked, so the
        // sweep below removes it.
        if (stackDepth < asSettings.getThreadFilteringStackDepth()) {

          if (null != mhBean) {
            HotspotQueue mHotspotQueue = mhBean.mHotspotQueue;
            if (mHotspotQueue.isHotspot()) {
              Iterator<IQueueElement> itr = mHotspotQueue.iterator();
              mhBean.dumpHotspotData(itr, timeStamp, false);
            }
            mHotspotQueue.dequeAll();
            mhBean.hotSpotStartTime = 0;
            mHotspotQueue.setHotspot(false);
          }
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Depth wise Filtered out. Current stackDepth (" +
                stackDepth + ") is less than or equal to given depth (" + asSettings.getThreadFilteringStackDepth() + "). threadName=" +
                threadObject.getName() + " Thread id: " + threadObject.getId() + " NDTransactionManager.getContext().trxId: " +
                NDSys.BCIFlowpathInstanceIDMap.get(threadObject.getId()));
          }
          continue;
        }
        // A first sighting creates the bean from this stack, and later sightings let the bean
        // compare the new stack against its queue; either way the bean is marked so the sweep
        // keeps it.
        if (null == mhBean) {
          mhBean = new MethodHotspotBean(threadObject, stackTraceElements, timeStamp, this);
          currentMethodHSCollection.put(threadId, mhBean);
        } else {
          mhBean.compareMethodHotspot(stackTraceElements, timeStamp);
        }
        mhBean.isCompared = true;
      }

      // Beans not marked in this sample are dumped if their queue is a hotspot and the threshold
      // match count is positive, then removed; marked beans are unmarked for the next sample.
      Iterator<Map.Entry<Long, MethodHotspotBean>> iter = currentMethodHSCollection.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<Long, MethodHotspotBean> entry = iter.next();
        MethodHotspotBean mhBean = entry.getValue();
        if (!mhBean.isCompared) {
          if (mhBean.mHotspotQueue.isHotspot() && asSettings.getThresholdMatchCount() > 0) {
            if (asSettings.getAutoSensorTraceLevel() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Method. Sending hotspot report to NDC.");
            }
            Iterator<IQueueElement> itr = mhBean.mHotspotQueue.iterator();
            mhBean.dumpHotspotData(itr, timeStamp, false);
          }
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndProcessAllMethoHotspots: Thread " + mhBean.ThreadName + " is no longer exist, removing from map.");
          }
          iter.remove();
        } else {
          mhBean.isCompared = false;
        }
      }
      return mobj;
    } catch (Exception e) {
      if (asSettings.getAutoSensorTraceLevel() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "getAndProcessAllThreads", "Exception in getAllStackTraceContents method.", e);
      }
      return null;
    }
  }

  /**
   * Method to check if thread name is inside White Filter Map
   * Here, if found then send report for those thread that are added in WhiteCollection criteria
   * if not found then do not send data
   *
   * @param threadObject thread object
   * @return
   */
  private boolean checkInsideWhiteFilterMap(Thread threadObject) {
    // Substring match on the thread name: an entry "http" accepts a thread named "http-exec-1".
    // With an empty whitelist this returns false for every thread.
    for (int i = 0; i < asSettings.getWhiteListThreadCollection().size(); i++) {
      if (threadObject.getName().indexOf(asSettings.getWhiteListThreadCollection().get(i)) != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Method to check with black list map
   * Here, if found then do not send report for those thread that are added in BlackCollection criteria
   * If not found then send data
   *
   * @param threadObject thread object
   * @return
   */
  private boolean checkInsideBlackFilterMap(Thread threadObject) {
    // Same substring rule as the whitelist, but true here means the thread is excluded; an empty
    // blacklist excludes nothing.
    for (int i = 0; i < asSettings.getBlackListThreadCollection().size(); i++) {
      if (threadObject.getName().indexOf(asSettings.getBlackListThreadCollection().get(i)) != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Method to compare stack trace of current thread
   *
   * @param currThreadObj
   * @param stackTraceElements
   */
  private void compareStackTraceOfCurrThread(Thread currThreadObj, int stackDepth, long timeStamp, StackTraceElement[] stackTraceElements) {

    // Drives per-thread hotspot state for the two thread strategies. A thread seen for the first
    // time only stores its stack. A later sighting whose stack matches the stored one raises the
    // match count, and reaching the threshold marks a hotspot. A later sighting that differs ends
    // the run: a pending hotspot is reported and the entry is reset to the new stack.
    long threadKey = currThreadObj.getId();

    if (asSettings.getAutoSensorTraceLevel() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread called for thread id: " + threadKey + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
    }

    ThreadData currThreadDataModel = currentStackTraceCollection.get(threadKey);
    if (null == currThreadDataModel) {
      if (asSettings.getAutoSensorTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currThreadDataModel found null for thread id: " + threadKey + " .Hence creating new object. NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
      }
      threadDataModel = new ThreadData(currThreadObj, stackDepth, stackTraceElements);
      currentStackTraceCollection.put(threadKey, threadDataModel);
    } else {
      // Marks the thread as seen in this cycle. After the scan, the map sweep removes every entry
      // still left unmarked. Entries created on this line's other branch start marked (ThreadData's
      // isCompared is true when built), so they survive the sweep of the cycle that created them.
      currThreadDataModel.isCompared = true;
      if (checkComparisonLogic(stackTraceElements, currThreadDataModel, stackDepth)) {
        currThreadDataModel.ThreadTraceMatchCount++;
        currThreadDataModel.ThreadState = currThreadObj.getState();

        // The start time is back-dated by the matches already counted: threshold 3, a 1000 ms
        // sample interval and a sample at 10000 give a start of 10000 - 1000 * 3 = 7000. The
        // isHotSpot check keeps later matches from moving the start again.
        if (!currThreadDataModel.isHotSpot && currThreadDataModel.ThreadTraceMatchCount >= asSettings.getThresholdMatchCount()) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread: Thread " + currThreadDataModel.ThreadName + " is marked as hotspot. Thread id: " + threadKey + " stackDepth: " + stackDepth + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
          }
          currThreadDataModel.isHotSpot = true;
          currThreadDataModel.hotSpotStartTime = timeStamp - asSettings.getThreadSampleInterval() * currThreadDataModel.ThreadTraceMatchCount;
        }
      } else {
        if (asSettings.getAutoSensorTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread: Stack trace did not match with prev instance of the thread (either depth or stack is different). Thread id: " + threadKey + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
        }

        // Hotspot ended, so send its report
        if (currThreadDataModel.isHotSpot && currThreadDataModel.ThreadTraceMatchCount > 0) {
          if (asSettings.getAutoSensorTraceLevel() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareStackTraceOfCurrThread: Sending hotspot report to NDC. Thread id: " + threadKey + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(threadKey));
          }

          // Pending matches are added to CumMatchCount before sending, so the duration covers both
          // earlier periodic reports and this final stretch.
          currThreadDataModel.CumMatchCount += currThreadDataModel.ThreadTraceMatchCount;
          sendHotSpotRecord(currThreadDataModel, timeStamp);
        }

        // The reset happens whether or not a record was sent, so the new stack becomes the
        // baseline for the next comparison.
        currThreadDataModel.reset(currThreadObj, stackDepth, stackTraceElements);
      }
    }
  }

  /**
   * Method to check comparison Logic to be applied whether two instance of thread
   * should be treated as same or not
   *
   * @param stackTraceElements
   * @param currThreadDataModel
   * @return
   */
  private boolean checkComparisonLogic(StackTraceElement[] stackTraceElements, ThreadData currThreadDataModel, int stackDepth) {
    // Depth is checked first, which also makes both arrays the same length before the element
    // loops index the stored array. With equal depth, compare option 1 compares hash codes and
    // option 2 compares frames with equals; any other value returns false, so no stack ever
    // matches and no hotspot is ever marked.
    boolean returnValue = false;
    if (stackDepth != currThreadDataModel.ThreadStackDepth) {
      if (asSettings.getAutoSensorTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkComparisonLogic: current depth (" + stackDepth + ") is not matching previous depth (" + currThreadDataModel.ThreadStackDepth + "). Returning false. Thread id: " + currThreadDataModel.ThreadID + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));
      }
      returnValue = false;
    }
    else if (1 == asSettings.getThreadStackCompareOption()) {
      returnValue = handleHashCodeComparison(stackTraceElements, currThreadDataModel, stackDepth);
    }
    else if (2 == asSettings.getThreadStackCompareOption()) {
      returnValue = handleElementComparison(stackTraceElements, currThreadDataModel, stackDepth);
    }
    return returnValue;
  }

  /**
   * Method to compare stack elements using equals
   *
   * @param stackTraceElements
   * @param currThreadDataModel
   * @return
   */
  private boolean handleElementComparison(StackTraceElement[] stackTraceElements, ThreadData currThreadDataModel, int stackDepth) {
    // Compares frames from index 0, the top of the stack, up to the compare depth: a compare depth
    // of 10 on two 40-frame stacks checks frames 0 to 9 only, so differences deeper down are
    // ignored. A compare depth of 0 or less checks nothing and returns true.
    boolean returnValue = true;
    for (int i = 0; i < stackTraceElements.length && i < asSettings.getThreadStackCompareDepth(); i++) {
      if (!stackTraceElements[i].equals(currThreadDataModel.stackTraceElements[i])) {
        if (asSettings.getAutoSensorTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleElementComparison: Current stackTraceElements[" + i + "]: " + stackTraceElements[i] + " is not matched with previous stackTraceElements[" + i + "]: " + currThreadDataModel.stackTraceElements[i] + " . Hence returning false. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));
        }
        returnValue = false;
        break;
      }
    }

    if (asSettings.getAutoSensorTraceLevel() > 3 && returnValue) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleElementComparison: Whole stack trace matched. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));
    }

    return returnValue;
  }

  /**
   * Method to compare stack elements using their hash codes
   *
   * @param stackTraceElements
   * @param currThreadDataModel
   * @return
   */
  private boolean handleHashCodeComparison(StackTraceElement[] stackTraceElements, ThreadData currThreadDataModel, int stackDepth) {
    // Same loop as handleElementComparison but on hashCode values, so two different frames with
    // equal hash codes count as matching.
    boolean returnValue = true;
    for (int i = 0; i < stackTraceElements.length && i < asSettings.getThreadStackCompareDepth(); i++) {
      if (stackTraceElements[i].hashCode() != currThreadDataModel.stackTraceElements[i].hashCode()) {
        if (asSettings.getAutoSensorTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHashCodeComparison: Current stackTraceElements[" + i + "]: " + stackTraceElements[i] + " is not matched with previous stackTraceElements[" + i + "]: " + currThreadDataModel.stackTraceElements[i] + " . Hence returning false. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));
        }
        returnValue = false;
        break;
      }
    }

    if (asSettings.getAutoSensorTraceLevel() > 3 && returnValue) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHashCodeComparison: Whole stack trace matched. Thread id: " + currThreadDataModel.ThreadID + " stackDepth: " + stackDepth + " NDTransactionManager.getContext().trxId: " + NDSys.BCIFlowpathInstanceIDMap.get(currThreadDataModel.ThreadID));
    }

    return returnValue;
  }

  /**
   * run thread
   */
  @Override
  public void run() {
    try {
      // Settings and the dispatcher are taken from shared globals here, replacing the
      // field-initialized dispatcher; setup and the whole loop use these. The vector prefixes for
      // every monitor, including the hotspot one, are then built before setup, so they are ready
      // before any record is produced.
      asSettings = NDSettings.ndASSettings;

      nioDataDispatcher = Server.getNioDispatcherObj();

      outToFile = Server.outToFile;

      // To create vector for NDHttpConditionalMonitor
      NDHttpConditionStats.createVectorPrefix();
      // To create vector for NDExceptionMonitor
      NDExceptionMonitor.createVectorPrefix();
      // To create vector for NDMethodMonitor.
      NDMethodMonitor.createVectorPrefix();

      // To generate vector for backend monitoring
      NDBackendMonitor.createVectorPrefix();

      NDThreadMonitor.createVectorPrefix();

      //To generate vector for BT monitoring
      NDBTMonitor.createVectorPrefix();

      NDMBeanMonitor.createVectorPrefix(); //JavaGCMonitor

      /** For Hotspot Monitor variables. */
      createVectorPrefixForHotSpot();

      // Only this object's stop flag is cleared here, so a stop requested before the thread
      // started does not end this run at the first check.
      toStopThread = false;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: thread starts. " + asSettings.toString());

      // Connect to NDC and send the start message
      setup();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: NIODataDispatcher Info - " + nioDataDispatcher.toString());

      if (asSettings.isOnlyAPICall()) {
        // Only API call mode: no data is dumped
        handleOnlyAPICallCase();
      } else {
        try {
          asSettings = NDSettings.ndASSettings;

          long nextStackSamplingTime, nextLoggingBufferTime, nextLoggingMonitorReportTime, nextLoggingMonitorTDigestTime, nextLoggingMonitorTDigestTimeIP;
          // Loop timestamps are System.currentTimeMillis() minus Server.cavEpochDiffTime. All
          // next-due times start at now, so on the first pass every schedule counts as reached and
          // is advanced by one interval.
          long curTimeStamp = (System.currentTimeMillis() - Server.cavEpochDiffTime);

          /*
           * Calculate the time of next time to do the below action
           */
          nextStackSamplingTime = curTimeStamp;
          nextLoggingBufferTime = curTimeStamp;
          nextLoggingMonitorReportTime = curTimeStamp;
          nextLoggingMonitorTDigestTime = curTimeStamp;
          nextLoggingMonitorTDigestTimeIP = curTimeStamp;

          // One sample is taken before the loop so the first sample inside it has a previous stack
          // to compare against. Precedence is method hotspots, then transaction hotspots, then all
          // threads, and every later sample repeats that order.
          Map<Thread, StackTraceElement[]> mobj=null;
          // Initial sampling of threads
          if (asSettings.isMethodHotspotEnabled()) {
            mobj = getAndProcessAllMethoHotspots(curTimeStamp);
          }
          else if(asSettings.isEnableTransactionHotspot()) {
            if (asSettings.getAutoSensorTraceLevel() > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH: 1 calling getAndProcessTransactionThreads, MAP size : " + alltrancThreadsMap.size() + "--- Contents ---" + alltrancThreadsMap.toString());
            mobj = getAndProcessTransactionThreads(curTimeStamp);
          }else {
            mobj = getAndProcessAllThreads(curTimeStamp);
          }
          long count = 0;
          // Caps each sleep: the sample interval plus 100 ms when sampling is on (1000 gives
          // 1100), otherwise the monitor interval plus 100 ms when any monitor is on, otherwise
          // one minute.
          long maxSleepTime = 60 * 1000;// 1 minute by default, this may be changed depending upon features enabled
          if (asSettings.getThreadSampleInterval() > 0)
            maxSleepTime = asSettings.getThreadSampleInterval() + 100;
          else if (NDMethodMonitor.isMethodMonitorEnabled() || NDHttpConditionStats.getHttpMonitorEnabled() ||
              NDExceptionStats.checkIfMonitoringIsEnabled() || NDBackendMonitor.isBackendMonitoringEnable() ||
              NDThreadMonitor.isJVMThreadMonitorEnabled() || NDBTMonitor.isBTMonitorOn() || NDMBeanMonitor.isEnableJavaGCMonitor()
          ) {
            maxSleepTime = NDMethodMonitor.getNDMonitorInterval() + 100;
          }

          /**
           * Taking base timestamps for BT and backend monitors
           */
          NDBTMonitor.baseTime = System.currentTimeMillis();
          // The BT and backend base times use raw System.currentTimeMillis(), whereas curTimeStamp
          // is shifted by cavEpochDiffTime.
          NDBackendMonitor.baseTime = System.currentTimeMillis();

          while (true) {
            try {
              if (asSettings.getAutoSensorTraceLevel() > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", " isStopInstrumentRecievd = " + Server.stopDumpingStackTrace + ", LoopCount = " + ++count);

              // check for the stop event
              if (!checkAndStopThread()) {
                /* The session is stoped, so dump Auto-Instrumentation info if present */
                if (autoInstrumentation != null) {

                  if (NDSys.getBCITrace() > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping Auto-Instrumentation info File due to forceful exit of test run");
                  }

                  // The instrumentation lists are dumped before the instrumented classes are
                  // removed; debug mode is then switched off and the object dropped. The same
                  // steps repeat after the sleep and when suspension fails.
                  autoInstrumentation.dumpInstrumentationLists();
                  autoInstrumentation.removeAutoInstrumentedClasses(asSettings);
                  asSettings.isDebugSessionMode = false;
                  autoInstrumentation = null;
                }
                break;
              }

              // Each schedule moves past now in whole intervals, so missed slots are skipped
              // rather than caught up: a next sample time of 1000 with a 500 ms interval and now
              // at 2200 becomes 1500, 2000, then 2500. The report time moves by the report
              // interval inside the same sampling-on check.
              if (asSettings.getThreadSampleInterval() > 0) {
                while (nextStackSamplingTime <= curTimeStamp) {
                  nextStackSamplingTime += asSettings.getThreadSampleInterval();
                }

                while (nextLoggingBufferTime <= curTimeStamp) {
                  nextLoggingBufferTime += asSettings.getThreadReportInterval();
                }
              }

              /**
               * Monitor reporting schedule, independent of AS.
               */
              if (NDMethodMonitor.isMethodMonitorEnabled() || NDMBeanMonitor.isEnableJavaGCMonitor() ||
                  NDHttpConditionStats.getHttpMonitorEnabled() || NDExceptionStats.checkIfMonitoringIsEnabled() ||
                  NDBackendMonitor.isBackendMonitoringEnable() || NDThreadMonitor.isJVMThreadMonitorEnabled() || NDBTMonitor.isBTMonitorOn()) {
                // All listed monitors share one schedule, advanced by the method monitor interval.
                while (nextLoggingMonitorReportTime <= curTimeStamp) {
                  nextLoggingMonitorReportTime += NDMethodMonitor.getNDMonitorInterval();
                }
              }

              // The BT and IP percentile schedules each advance by their own aggregation interval.
              if (NDTDigestPercentileBean.isEnableBTPercentile()) {
                while (nextLoggingMonitorTDigestTime <= curTimeStamp) {
                  nextLoggingMonitorTDigestTime = nextLoggingMonitorTDigestTime + NDTDigestPercentileBean.getAggIntervalBTPercentile();
                }
              }

              if (NDTDigestPercentileBean.isEnableIPPercentile()) {
                while (nextLoggingMonitorTDigestTimeIP <= curTimeStamp) {
                  nextLoggingMonitorTDigestTimeIP = nextLoggingMonitorTDigestTimeIP + NDTDigestPercentileBean.getAggIntervalIPPercentile();
                }
              }

              /*
               * Calculate the time to sleep decide whether to sleep or send based on reporting interval.
               */
              long sleepTime = 60 * 1000;

              // Sleep is taken from the earliest relevant due time. With sampling on and every
              // monitor off, it is the earlier of next sample and next report: now 2200, sample
              // 2500 and report 5000 give 300 ms. With sampling off and a monitor on, it is the
              // time to the next monitor report; with both on, the earliest of the three. With
              // both off it stays one minute. Percentile schedules never shorten the sleep.
              if (!NDBTMonitor.isBTMonitorOn() && !NDMBeanMonitor.isEnableJavaGCMonitor() && !NDMethodMonitor.isMethodMonitorEnabled() && !NDHttpConditionStats.getHttpMonitorEnabled() && !NDExceptionStats.checkIfMonitoringIsEnabled() && !NDBackendMonitor.isBackendMonitoringEnable() && !NDThreadMonitor.isJVMThreadMonitorEnabled() || asSettings.getThreadSampleInterval() <= 0) {
                //Case 1: AS is ON and all monitors are OFF
                if (asSettings.getThreadSampleInterval() > 0 && !NDBTMonitor.isBTMonitorOn() && !NDMethodMonitor.isMethodMonitorEnabled() && !NDHttpConditionStats.getHttpMonitorEnabled() && !NDExceptionStats.checkIfMonitoringIsEnabled() && !NDBackendMonitor.isBackendMonitoringEnable() && !NDThreadMonitor.isJVMThreadMonitorEnabled() && !NDMBeanMonitor.isEnableJavaGCMonitor()) {
                  if (nextStackSamplingTime <= nextLoggingBufferTime) {
                    sleepTime = (nextStackSamplingTime - curTimeStamp);
                  } else {
                    sleepTime = (nextLoggingBufferTime - curTimeStamp);
                  }
                } else if (NDMethodMonitor.isMethodMonitorEnabled() || NDMBeanMonitor.isEnableJavaGCMonitor() ||  NDBTMonitor.isBTMonitorOn() || NDHttpConditionStats.getHttpMonitorEnabled() || NDExceptionStats.checkIfMonitoringIsEnabled() || NDBackendMonitor.isBackendMonitoringEnable() || NDThreadMonitor.isJVMThreadMonitorEnabled()) { //Case 2 : When AS is OFF and any of the monitors are ON
                  sleepTime = (nextLoggingMonitorReportTime - curTimeStamp);
                }
              } else { // Case 3 : AS is ON and any of the monitors are ON
                if (nextStackSamplingTime <= nextLoggingBufferTime && nextStackSamplingTime <= nextLoggingMonitorReportTime) {
                  sleepTime = (nextStackSamplingTime - curTimeStamp);
                } else if (nextLoggingMonitorReportTime <= nextLoggingBufferTime) {
                  sleepTime = (nextLoggingMonitorReportTime - curTimeStamp);
                } else {
                  sleepTime = (nextLoggingBufferTime - curTimeStamp);
                }
              }

              // A sleep of zero or less means something is already due, so the loop skips the
              // flush and the sleep and goes straight to the work below. Buffered data is flushed
              // before sleeping and again after waking.
              if (sleepTime > 0) {
                nioDataDispatcher.sendDataToNDC();

                if (sleepTime > maxSleepTime) {
                  if (asSettings.getAutoSensorTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: curTimeStamp= " + curTimeStamp + " nextStackSamplingTime= " + nextStackSamplingTime + " SleepTime= " + sleepTime + " nextLoggingBufferTime= " + nextLoggingBufferTime + ", maxSleepTime= " + maxSleepTime);
                  sleepTime = maxSleepTime;
                }

                Thread.sleep(sleepTime);

                // To check and stop/suspend thread
                if (!checkAndStopThread()) {
                  /* The session is stoped, so dump Auto-Instrumentation info if present */
                  if (autoInstrumentation != null) {

                    if (NDSys.getBCITrace() > 0) {
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping Auto-Instrumentation info File due to forceful exit of test run");
                    }

                    autoInstrumentation.dumpInstrumentationLists();
                    autoInstrumentation.removeAutoInstrumentedClasses(asSettings);
                    asSettings.isDebugSessionMode = false;
                    autoInstrumentation = null;
                  }
                  break;
                }

                // Try sending again if data present
                nioDataDispatcher.sendDataToNDC();
              }

              // The clock is read again after the sleep, and every due check below compares
              // against this value, so schedules that fall due together are all handled in this
              // pass.
              curTimeStamp = (System.currentTimeMillis() - Server.cavEpochDiffTime);

              if (asSettings.getAutoSensorTraceLevel() > 5)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: curTimeStamp= " + curTimeStamp + " nextStackSamplingTime= " + nextStackSamplingTime + " SleepTime= " + sleepTime + " nextLoggingBufferTime= " + nextLoggingBufferTime);

              // Sampling, debug session handling and the summary report all sit inside this check,
              // so none of them runs while sampling is off.
              if (asSettings.getThreadSampleInterval() > 0) {
                ///check for stack  data sampling
                if (curTimeStamp >= nextStackSamplingTime) {
                  mobj = null;
                  if (asSettings.isMethodHotspotEnabled()) {
                    mobj = getAndProcessAllMethoHotspots(curTimeStamp);
                  }
                  else if(asSettings.isEnableTransactionHotspot()) {
                    mobj = getAndProcessTransactionThreads(curTimeStamp);
                    if (asSettings.getAutoSensorTraceLevel() > 4) {
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH: 2 ,Calling getAndProcessTransactionThreads, BT MAP size : " + alltrancThreadsMap.size() + " ,  mObj created size is   " + mobj.size() + "   --- Contents ---" + alltrancThreadsMap.toString());
                    }
                  }else {
                    mobj = getAndProcessAllThreads(curTimeStamp);
                  }
                }
                /**
                 * Check for Debug Session Mode
                 */
                if (asSettings.isDebugSessionMode()) {

                  // The debug session receives the snapshot from this pass, or the one kept from
                  // the last sample when no sample was due in this pass.
                  if ( null == autoInstrumentation) {
                    autoInstrumentation = new NDAutoInstrumentation();
                  }

                  autoInstrumentation.handleDebugSession(mobj, asSettings);

                } else if (null != autoInstrumentation) { // instrumentation is enabled earlier but either debugSession or mode is off, so remove all instrumented points
                  // Leaving debug mode removes the instrumented classes through the static method
                  // and drops the object, without dumping the lists as the stop path does.
                  NDAutoInstrumentation.removeAutoInstrumentedClasses(asSettings);
                  autoInstrumentation = null;
                }

                // now lets see if it is time to dump data to NDC
                if (curTimeStamp >= nextLoggingBufferTime) {
                  // The report uses the latest snapshot for thread-state counts; with a 1000 ms
                  // sample interval and a 10000 ms report interval, about every tenth sample is
                  // followed by a report.
                  sendReport(curTimeStamp, mobj);
                }
              }

              //Checking Monitors (ThreadCpuTimeMonitor) irrespective of the AS
              if (NDThreadMonitor.isJVMThreadMonitorEnabled() && curTimeStamp >= nextLoggingMonitorReportTime) {
                // Each monitor below sends when the shared monitor time is reached; their order
                // here only decides the order of their records in the dispatcher.
                sendThreadMonitoringReport();
              }

              //Checking BT Monitors irrespective of the AS
              if (NDBTMonitor.isBTMonitorOn() && curTimeStamp >= nextLoggingMonitorReportTime) {
                sendBTMonitoringReport();
                // The net havoc check runs only on passes that also send a BT monitoring report.
                NDNetHavocMonitor.checkAndSendSucessResponseOnHavocComplete();
              }

              //Checking TracePoint monitor irrespective of the AS, BT Monitor or Backend Monitor
              if (TracePointProcessor.enableTracePointMonitor && curTimeStamp >= nextLoggingMonitorReportTime) {
                sendTracePointMonitoringRecord();
              }

              // Now check for BT Monitoring percentile
              if ((NDTDigestPercentileBean.isEnableBTPercentile() && (curTimeStamp >= nextLoggingMonitorTDigestTime))) {
                sendBTPercentileReport();
              }

              // Now check for IP Monitoring percentile
              if ((NDTDigestPercentileBean.isEnableIPPercentile() && (curTimeStamp >= nextLoggingMonitorTDigestTimeIP))) {
                sendIPPercentileReport();
              }

              /********************** New resource monitor registration: start *******************************/
              if (curTimeStamp >= nextLoggingMonitorReportTime) {
                NDMonitorManager ndMonitorManager = this.ndMonitorManager;
                NDMonitorManager monitorManager = NDMonitorManager.getInstance();
                if (null != monitorManager) {
                  // What an earlier report left in the buffer is not sent again as MBean records.
                  reportBuffer.setLength(0);
                  // Registered MBean monitors append into the shared buffer, and only a non-empty
                  // result is passed to dumpVectors.
                  monitorManager.executeMBeanMonitors(reportBuffer);
                  if (reportBuffer.length() > 0)
                    dumpVectors(reportBuffer);
                }
              }
              /********************** New resource monitor registration: end *******************************/
              GCDataReader gcDataReader = null;
              // The GC data reader is created on first use even on passes where no GC report is
              // due, so it exists before the first report; an exception here is caught so the
              // remaining monitors still run.
              if (NDMBeanMonitor.isEnableJavaGCMonitor ()){
                try {
                  gcDataReader = mbeanMonitor.getGcDataReader ();
                  if(gcDataReader == null){
                    if (NDSys.getBCITrace() > 0)
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "gcReader obj is found null hence going to create");
                    gcDataReader = new GCDataReader();
                    mbeanMonitor.gcDataReader = gcDataReader;
                  }
                  if (curTimeStamp >= nextLoggingMonitorReportTime){
                    if (NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Sending 76 record...curTimeStamp = "+curTimeStamp);
                    sendJavaGCMonitoringReport ();
                  }

                } catch (Exception e){
                  if (NDSys.getBCITrace() > 0)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace ", "Java GC  Monitor ", "Exception occurred in Java GC monitor ", e);
                }
              }

              // And now check for Method Monitoring
              if (NDMethodMonitor.isMethodMonitorEnabled() && curTimeStamp >= nextLoggingMonitorReportTime) {
                sendMethodMonitoringReport();
              }

              // Now check for Condition monitoring
              if (NDHttpConditionStats.getHttpMonitorEnabled() && curTimeStamp >= nextLoggingMonitorReportTime) {
                sendConditionMonitoringReport();
              }

              // Now check for exception monitoring
              if (NDExceptionStats.checkIfMonitoringIsEnabled() && curTimeStamp >= nextLoggingMonitorReportTime) {
                if (NDExceptionMonitor.traceLevel > 4) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Sending 63 record...curTimeStamp = " + curTimeStamp);
                }
                sendExceptionMonitoringReport();
              }

              // Now check for backend monitoring
              if (NDBackendMonitor.isBackendMonitoringEnable() && curTimeStamp >= nextLoggingMonitorReportTime) {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 3) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Sending 75 record...curTimeStamp = "+curTimeStamp);
                }
                sendBackendMonitoringReport();
              }

              // Any state other than active suspends the loop in suspendAS; if that returns false,
              // because a stop was requested or a reconnect failed, the loop ends with the same
              // cleanup as a stop.
              int nioState = nioDataDispatcher.getNIOState();
              // 1 = NIO active
              if (nioState != 1) {
                if (!suspendAS()) {
                  // Suspend thread as required
                  /* The session is stoped, so dump Auto-Instrumentation info if present */
                  if (autoInstrumentation != null) {

                    if (NDSys.getBCITrace() > 0) {
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping Auto-Instrumentation info File due to forceful exit of test run");
                    }

                    autoInstrumentation.dumpInstrumentationLists();
                    autoInstrumentation.removeAutoInstrumentedClasses(asSettings);
                    asSettings.isDebugSessionMode = false;
                    autoInstrumentation = null;
                  }
                  break;
                }

                // After a resume the schedules restart from the current time and a fresh sample is
                // taken, since suspendAS cleared the thread map. The monitor schedule is restarted
                // only when the method, BT, HTTP condition, exception or thread monitor is on, and
                // the IP percentile schedule is not restarted.
                curTimeStamp = (System.currentTimeMillis() - Server.cavEpochDiffTime);
                if (NDMethodMonitor.isMethodMonitorEnabled() || NDBTMonitor.isBTMonitorOn() || NDHttpConditionStats.getHttpMonitorEnabled() || NDExceptionStats.checkIfMonitoringIsEnabled() || NDThreadMonitor.isJVMThreadMonitorEnabled()) {
                  nextLoggingMonitorReportTime = curTimeStamp + NDMethodMonitor.getNDMonitorInterval();
                }

                if (NDTDigestPercentileBean.isEnableBTPercentile()) {
                  nextLoggingMonitorTDigestTime = curTimeStamp + NDTDigestPercentileBean.getAggIntervalBTPercentile();
                }

                if (asSettings.getThreadSampleInterval() > 0) {
                  nextStackSamplingTime = curTimeStamp + asSettings.getThreadSampleInterval();
                  nextLoggingBufferTime = curTimeStamp + asSettings.getThreadReportInterval();
                  mobj = null;
                  if (asSettings.isMethodHotspotEnabled()) {
                    mobj = getAndProcessAllMethoHotspots(curTimeStamp);
                  }
                  else if(asSettings.isEnableTransactionHotspot()) {
                    if (asSettings.getAutoSensorTraceLevel() > 5)
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH: 3 calling getAndProcessTransactionThreads, MAP size : " + alltrancThreadsMap.size() + "--- Contents ---" + alltrancThreadsMap.toString());

                    mobj = getAndProcessTransactionThreads(curTimeStamp);
                  }else {
                    mobj = getAndProcessAllThreads(curTimeStamp);
                  }
                }
              }
            } catch (Exception e) {
              // An exception in one pass is logged and the loop carries on with the next pass, so
              // a failing report does not end the thread.
              if (NDSys.getEnableBCIErrorlog() > 1)
                NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "run", "Exception occured in sending report  in autosensor thread", e);
            }
          }
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "run", "Exception in procession unit of ASandMMProcessor. Exception :", e);
        }
      }

      // Reached when the loop breaks or only-API mode ends; clearing the flag keeps a later run of
      // this instance from stopping at once.
      toStopThread = false;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: thread ends. " + nioDataDispatcher.toString());
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "run", "NDAutoSensor: Exception in run method", e);
    }
  }


  /**
   * Sends a buffer someone else built: its chars are copied into byteArray, sent when the monitor
   * dump mode is 1 or 3, and written to the data file only when that send succeeded, so with mode
   * 2 neither happens. The caller's buffer is left as it is.
   */
  public void dumpVectors(StringBuilder reportBuffer) {

    try {
      int len = reportBuffer.length();
      if (len < 0) {
        return;
      }

      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data present of ...." + reportBuffer.length() + " Data." + reportBuffer);
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }
      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }

      if (send)
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "dumpVectors", "Exception occured", e);
    }
  }

  /**
   * NDBTMonitor appends the tracepoint records into the cleared buffer; an empty buffer still
   * reaches dumpAndSendDataToNDC, with a length of 0.
   */
  private void sendTracePointMonitoringRecord() {

    try {
      reportBuffer.setLength(0);
      NDBTMonitor.dump113RecordForEveryTracePoint(reportBuffer);
      int len = reportBuffer.length();
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }
      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }

      if (send)
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendTracePointMonitoringRecord", "Exception occured in sending tracepoint monitor report", e);
    }
  }

  /**
   * Unlike the other monitor senders, this one grows byteArray to len + 1 when the report is
   * larger than the array, and only logs when the report exceeds reportBufferMaxSize, without
   * cutting it. The larger array stays in place for every later report.
   */
  private void sendBTMonitoringReport() {
    try {
      reportBuffer.setLength(0);
      boolean dataPresent = NDBTMonitor.generateAndDumpBTMonitoringRecord(reportBuffer);
      int len = reportBuffer.length();
      if (dataPresent && len > 0) {
        int maxSize = asSettings.nioSettings.reportBufferMaxSize;
        if (len > maxSize) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: reportBuffer size is exceeded form max size =" + maxSize + " , reportBuffer length " + len);
        }
        try {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor Before increase : reportBuffer max size  = " + maxSize + " , reportBuffer length " + len + " byteArray.length = " + byteArray.length);
          if (len > byteArray.length) {
            byteArray = new byte[len + 1];
            if (NDSys.getEnableBCIErrorlog() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor | sendBTMonitoringReport | After increase : reportBuffer max size =" + maxSize + " , reportBuffer length " + len + " byteArray.length = " + byteArray.length);
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor | sendBTMonitoringReport | minBuffers = " + asSettings.nioSettings.minBuffers + " maxBuffers = " + asSettings.nioSettings.maxBuffers + " dataBufferSize  = " + asSettings.nioSettings.dataBufferSize);
            }
          }
          for (int i = 0; i < len; i++) {
            byteArray[i] = (byte) reportBuffer.charAt(i);
          }
        }
        catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendBTMonitoringReport", "Exception occured due to reintializing byteArray " + byteArray, e);
        }

        boolean send = false;
        if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
          send = dumpAndSendDataToNDC(byteArray, len, true);
        }

        // The buffer is cleared after sending; the data file is written only if the send succeeded
        // and BT monitoring is still on at that moment.
        reportBuffer.setLength(0);
        if (send && NDBTMonitor.isBTMonitorOn())
          Server.writeInASDataFile(byteArray, len);
      } else {
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
        return;
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendBTMonitoringReport", "Exception occured in sending btMonitor report", e);
    }
  }

  /**
   * The percentile generator receives this instance instead of the shared buffer, and its result
   * here only decides whether a trace line is logged.
   */
  private void sendBTPercentileReport() {

    boolean dataPresent = NDBTMonitor.generateBTPercentileRecord(this);
    if (!dataPresent) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning, sendBTPercentileReport");
      return;
    }

  }

  /**
   * reportBuffer is not cleared here; the generator writes into it and returns whether data was
   * produced. Data goes out in monitor dump modes 1 and 3 and is written to the file after a
   * successful send while GC monitoring is still on.
   */
  private void sendJavaGCMonitoringReport () {
    try {
      boolean dataPresent = NDMBeanMonitor.generateJavaGCMonitorReport (reportBuffer);
      if (!dataPresent) {
        if (NDMBeanMonitor.getNdMBeanMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for Java GC monitoring.Hence Returning" + reportBuffer.toString());
        return;
      }

      int len = reportBuffer.length();
      if(NDMBeanMonitor.getNdMBeanMonTraceLevel() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data present of ...." + reportBuffer.length() + " characters.");
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }
      if (send && NDMBeanMonitor.isEnableJavaGCMonitor())
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendJavaGCMonitoringReport", "EXception occured", e);

    }
  }

  /**
   * Any positive value selects the 53 summary layout; zero or a negative value selects the 51
   * layout.
   */
  public static void setMonitorEnabledForID(int isBackendMonitor) {
    if (isBackendMonitor > 0) {
      isNewMonitorRecordEnabled = true;
    } else {
      isNewMonitorRecordEnabled = false;
    }
  }

  /**
   * Method to send Thread Monitoring data report
   */
  public void sendThreadMonitoringReport() {
    try {
      // A report longer than reportBufferMaxSize is cut by sending only its first maxSize bytes,
      // while the buffer itself is left full length. After a report with data, dead-thread cleanup
      // is checked, and it reuses the same buffer.
      boolean dataPresent = NDThreadMonitor.generateThreadCpuTimeMonitorReport(reportBuffer);
      int len = reportBuffer.length();

      if (dataPresent && len > 0) {
        int maxSize = asSettings.nioSettings.reportBufferMaxSize;
        if (len > maxSize) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + maxSize);
          len = maxSize;
        }

        for (int i = 0; i < len; i++) {
          byteArray[i] = (byte) reportBuffer.charAt(i);
        }

        boolean send = false;
        if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
          send = dumpAndSendDataToNDC(byteArray, len, true);
        }
        if (send && NDThreadMonitor.isJVMThreadMonitorEnabled())
          Server.writeInASDataFile(byteArray, len);

        handleCleanUpCaseForNonActiveThreads(); // To check case for dead threads
      } else {
        if (NDSys.getEnableBCIErrorlog() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendThreadMonitoringReport", "EXception occured sending thread monitoring report", e);
    }
  }

  /**
   * Acts only once the thread monitor's report counter reaches threadCleanUpCount. It then has
   * NDThreadMonitor purge dead threads into the buffer, sends any delete records, and resets the
   * counter to 0 whether or not anything was deleted, so counting starts over.
   */
  private void handleCleanUpCaseForNonActiveThreads() {
    // Check if time reached for deleting dead threads from memory and dumping delete vector
    if (NDThreadMonitor.currReportingCount < NDSettings.threadCleanUpCount) {
      if (asSettings.getAutoSensorTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No time reached for cleaning up dead threads or sending delete vector.");
      }
    } else {
      int numOfDeletedVectors = NDThreadMonitor.cleanUpDeadThreadsFromMemory(reportBuffer, asSettings.nioSettings.reportBufferMaxSize);
      if (numOfDeletedVectors > 0) {

        if (NDThreadMonitor.getThreadMonitoringTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Number of deleted threads for this sample is " + numOfDeletedVectors);

        int len = reportBuffer.length();
        int maxSize = asSettings.nioSettings.reportBufferMaxSize;
        if (len > maxSize) {
          if (NDThreadMonitor.getThreadMonitoringTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + maxSize);
          // Cut so the newline still fits: with a maximum of 1000 and 1200 chars, the buffer is
          // cut to 999, the newline brings it to 1000, and len follows.
          len = maxSize - 1;
          reportBuffer.setLength(len);
        }

        reportBuffer.append('\n');
        len += 1;

        for (int i = 0; i < len; i++) {
          byteArray[i] = (byte) reportBuffer.charAt(i);
        }

        boolean send = false;
        if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
          send = dumpAndSendDataToNDC(byteArray, len, true);
        }

        if (send && NDThreadMonitor.isJVMThreadMonitorEnabled()) {
          Server.writeInASDataFile(byteArray, len);
        }
      } else {
        if (NDThreadMonitor.getThreadMonitoringTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No vectors found deleted, so ignoring sending delete vector record.");
      }

      reportBuffer.setLength(0);
      NDThreadMonitor.currReportingCount = 0;
    }
  }

  private void sendConditionMonitoringReport() {
    try {
      // With no data this logs on every call, with no trace-level check, and returns; otherwise it
      // copies, sends in dump modes 1 and 3, and writes the file after a successful send.
      boolean dataPresent = NDHttpConditionStats.generateHttpConditionMonitorReport(reportBuffer);
      if (!dataPresent) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
        return;
      }

      int len = reportBuffer.length();
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }

      if (send && NDHttpConditionStats.getHttpMonitorEnabled())
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendConditionMonitoringReport", "EXception occured in sending condition monitoring report", e);
    }
  }

  private void sendExceptionMonitoringReport() {
    try {
      // The file write also requires exception monitoring to be enabled at the time of writing;
      // the no-data path logs on every call.
      boolean dataPresent = NDExceptionMonitor.generateExceptionMonitorReport(reportBuffer);
      if (!dataPresent) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
        return;
      }

      int len = reportBuffer.length();
      if (NDExceptionMonitor.traceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data present of ...." + reportBuffer.length() + " characters.");
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }
      if (send && NDExceptionStats.checkIfMonitoringIsEnabled())
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendExceptionMonitoringReport", "EXception occured in sending exception monitoring report", e);
    }
  }

  private void sendBackendMonitoringReport() {
    try {
      // Same send path as the other monitors, but the no-data log depends on the backend monitor's
      // own trace level.
      boolean dataPresent = NDBackendMonitor.generateBackendMonitorReport(reportBuffer);
      if (!dataPresent) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
        return;
      }

      int len = reportBuffer.length();

      if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data present of ...." + reportBuffer.length() + " characters.");
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }
      if (send && NDBackendMonitor.isBackendMonitoringEnable())
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendBackendMonitoringReport", "EXception occured in sending backend monitoring report", e);
    }
  }

  /**
   * As with the BT percentile report, the generator receives this instance, and the return value
   * only controls a trace line.
   */
  private void sendIPPercentileReport() {

    boolean dataPresent = NDBackendMonitor.generateBackendIPPercentileMonitorReport(this);
    if (!dataPresent) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning");
      return;
    }

  }

  /**
   * Method to process inside AS processor
   */
  public void handleASProcessingModes() {
    // Picks a processor from two conditions: sampling and method monitoring both on uses
    // ASAndAllMonitorsProcessor, sampling alone uses ASProcessor, and method monitoring alone uses
    // AllMonitorsProcessor; with both off nothing starts. Each gets this instance and the current
    // dispatcher.
    if (asSettings.getThreadSampleInterval() > 0 && NDMethodMonitor.isMethodMonitorEnabled()) {
      //Both ON
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: MODE: Autosensor and Method Monitoring is on.");
      ASAndAllMonitorsProcessor obj = new ASAndAllMonitorsProcessor(this, nioDataDispatcher);
      obj.startProcessingUnitForASAndMM();
    } else if (asSettings.getThreadSampleInterval() > 0 && !NDMethodMonitor.isMethodMonitorEnabled()) {
      // Only AS On
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: MODE: Only Autosensor is on.");
      ASProcessor obj = new ASProcessor(this, nioDataDispatcher);
      obj.startProcessingUnitForAS();
    } else if (NDMethodMonitor.isMethodMonitorEnabled()) {
      // Only Method Monitoring On
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: MODE: Only Method Monitoring is on.");
      AllMonitorsProcessor obj = new AllMonitorsProcessor(this, nioDataDispatcher);
      obj.startProcessingUnitForMonitors();
    }
  }

  /**
   * if data not been send, NDC not connected, either all buffer are full or connection fails
   */
  public boolean suspendAS() {
    // clear() drops all thread-hotspot state first, so matching starts over after the resume.
    // While buffers are full it polls every 100 ms and flushes each time, until the state becomes
    // active or connection failure; a stop request during the wait returns false.
    clear();

    // 2 = all buffers full
    if (nioDataDispatcher.getNIOState() == 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread is suspended due to all buffer are full");

      while (true) {
        // 1 = NIO active
        if (nioDataDispatcher.getNIOState() == 1) {
          break;
        }

        if (!checkAndStopThread()) return false;
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }

        // Flushing is what can move the state out of buffers-full; after each flush the state is
        // checked for a connection failure.
        nioDataDispatcher.sendDataToNDC();

        // 3 = connection failure
        if (nioDataDispatcher.getNIOState() == 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread was earlier in NIO_STATE_BUF_FULL, now due to connection failure with NDC move to NIO_STATE_CON_FAIL.");
          break;
        }
      }
    }

    // this might have changed now
    if (nioDataDispatcher.getNIOState() == 3) {
      // On connection failure the buffered data is discarded before reconnecting, and a failed
      // reconnect returns false, which ends the main loop. Any other state after the wait counts
      // as resumed.
      nioDataDispatcher.freeAllBuffers();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread is suspended due to connection failure with NDC");
      if (!nioDataDispatcher.reconnectToNDCollector()) return false;
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Thread is resumed");
    return true;
  }

  /**
   * Method to handle for API call only. In this case, do not send report to NDC
   */
  private void handleOnlyAPICallCase() {

    try {
      // Loops until a stop is requested, taking a snapshot each interval without processing or
      // sending it. The pause is the sample interval: 0 gives sleep(0), and a negative value makes
      // sleep throw, which ends the loop through the catch.
      while (checkAndStopThread()) {
        stackTraceThread = this.stackTraceThread;
        Map<Thread, StackTraceElement[]> mobj = Thread.getAllStackTraces();
        mobj=null;
        Thread.sleep(asSettings.getThreadSampleInterval());
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "handleOnlyAPICallCase", "Exception occured on handleOnlyAPICase().", e);
    }
  }

  /**
   * Sends the periodic reports in order: thread-state counts from the snapshot when that report is
   * on, then a record for each open hotspot, then the summary, which reads the statistics those
   * hotspot records just added to asGraphData.
   */
  public void sendReport(long timeStamp, Map<Thread, StackTraceElement[]> mobj) {
    // ***** Now sending data to server, NDC, etc. *****
    try {
      if (asSettings.getAutoSensorTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendReport: Method called. Total threads = " + mobj.size());
      }

      if (asSettings.getThreadStateReport() > 0 && null != mobj) {
        asGraphData.findThreadStateCounts(mobj);
      }

      // The transaction and all-threads strategies share currentStackTraceCollection, so both use
      // the same hotspot report; only the method strategy reads its bean map.
      if(asSettings.isMethodHotspotEnabled()) {
        checkAndFillMethodHotSpotReport(timeStamp);
      } else if(asSettings.isEnableTransactionHotspot()) {
        checkAndFillHotSpotReport(timeStamp);
      } else {
        checkAndFillHotSpotReport(timeStamp);
      }
      // Now send thread summary report to NDC
      sendThreadSummaryReport(mobj.size());
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendReport", "Exception coming inside sendReport method.", e);
    }
  }

  /**
   * Method to send Method Monitoring data report
   */
  public void sendMethodMonitoringReport() {
    try {
      // NDMethodMonitor builds the report in the shared buffer; sending and the file write follow
      // the same dump-mode rule as the other monitors.
      boolean dataPresent = NDMethodMonitor.generateMethodMonitorReport(reportBuffer);
      if (!dataPresent) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Data is not present for monitoring.Hence Returning" + reportBuffer.toString());
        return;
      }

      int len = reportBuffer.length();

      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      boolean send = false;
      if (NDSettings.monitorDataDumpMode == 1 || NDSettings.monitorDataDumpMode == 3) {
        send = dumpAndSendDataToNDC(byteArray, len, true);
      }

      if (send && NDMethodMonitor.isMethodMonitorEnabled())
        Server.writeInASDataFile(byteArray, len);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendMethodMonitoringReport", "Exception occured in sending method monitoring report", e);
    }
  }

  /**
   * Method to send overall Thread Summary Report
   */
  private void sendThreadSummaryReport(long totalNumOfThreads) {
    try {
      // Builds one summary line from asGraphData, then calls asGraphData.init() so the next
      // summary starts from zero; the hotspot figures therefore cover records sent since the
      // previous summary or reset.
      if (asSettings.getAutoSensorTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendThreadSummaryReport: method called. ");
      }

      // Clearing buffer & Creating vector
      reportBuffer.setLength(0);
      if (isNewMonitorRecordEnabled) {
        // Layout 53: "53," then the id prefix followed by "1", a colon, the name prefix and '|'.
        // After that come space-separated values: total threads, then count, average, min, max and
        // count again for all hotspots, the same five for new hotspots, then five thread-state
        // counts or five zeros.
        reportBuffer.append("53,");
        reportBuffer.append(vectorPrefix_ID);
        reportBuffer.append("1");
        reportBuffer.append(':');
        reportBuffer.append(vectorPrefix);
        reportBuffer.append('|');
        reportBuffer.append(totalNumOfThreads);
        reportBuffer.append(' ');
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

        if (asSettings.getThreadStateReport() > 0) {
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
        } else
          reportBuffer.append(" 0 0 0 0 0");

        reportBuffer.append('\n');

      } else {
        // Layout 51: comma-separated tier, server and application ids, total threads, count,
        // average, min and max for all hotspots, the same four for new hotspots, then blocked,
        // runnable, timed-waiting, waiting and terminated counts, or five zeros.
        reportBuffer.append("51,");
        reportBuffer.append(NDSys.getTierID());
        reportBuffer.append(",");
        reportBuffer.append(NDSys.getAppServerID());
        reportBuffer.append(",");
        reportBuffer.append(NDSys.getAppID());
        reportBuffer.append(",");
        reportBuffer.append(totalNumOfThreads);
        reportBuffer.append(",");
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

        if (asSettings.getThreadStateReport() > 0) {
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
        } else
          reportBuffer.append(",0,0,0,0,0");

        reportBuffer.append('\n');
      }
      if (asSettings.getAutoSensorTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendThreadSummaryReport: Sending thread summary report: " + reportBuffer);
      }
      // Init for next cycle
      asGraphData.init();

      // Storing the report to memory buffer
      int len = reportBuffer.length();
      // Capped at MAX_REPORT_SIZE, the size byteArray starts with; characters beyond the cap are
      // not copied or sent.
      if (len > MAX_REPORT_SIZE) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: Report size is exceeded form max size, set to maximum size = " + MAX_REPORT_SIZE);
        len = MAX_REPORT_SIZE;
      }
      for (int i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      // Thread report dump mode: 1 sends, 2 writes the data file, and 3 does both; unlike the
      // monitor senders, the file write here does not depend on the send result.
      if ((asSettings.getThreadReportDumpMode() == 1) || (asSettings.getThreadReportDumpMode() == 3)) {
        dumpAndSendDataToNDC(byteArray, len, true);
      }

      if ((asSettings.getThreadReportDumpMode() == 2) || (asSettings.getThreadReportDumpMode() == 3)) {
        Server.writeInASDataFile(byteArray, len);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Method to send data report to NDC by taking byte array of data and its length
   *
   * @param byteArray
   * @param len
   * @param flushData
   * @return
   */
  public boolean dumpAndSendDataToNDC(byte[] byteArray, int len, boolean flushData) {
    // A negative result from dumpData means the bytes were not buffered. The dispatcher is then
    // flushed, and if that flush did not fail, the same bytes are tried once more; false comes
    // back only when the flush or the retry fails. With flushData true, a successful first dump is
    // flushed at once.
    if (asSettings.getAutoSensorTraceLevel() > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Calling NIODataDispatcher to send hotspot report to NDC.");
    }

    int ret = nioDataDispatcher.dumpData(byteArray, len);
    if (ret < 0) {
      // Means sending failed
      int processResult = nioDataDispatcher.sendDataToNDC();
      if (processResult < 0) {
        return false;
      } else {
        ret = nioDataDispatcher.dumpData(byteArray, len);
        if (ret < 0) return false;
      }
    } else if (flushData) {
      nioDataDispatcher.sendDataToNDC();
    }
    return true;
  }

  public static void createVectorPrefixForHotSpot() {
    // Tier id 3 and app id 7 give "3|7|", so the id in the 53 record reads "3|7|1"; the name
    // prefix joins tier, server and application names with the configured separator.
    vectorPrefix_ID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName();
  }

  /**
   * Method to send the hotspot threads report to NDC
   */
  private void sendHotSpotRecord(ThreadData curObj, long timeStamp) {
    // Builds one comma-separated record starting with 52 for a hotspot thread. The caller must add
    // pending matches into CumMatchCount first, because the duration comes from it, and the
    // duration is also fed into asGraphData for the next summary.
    try {
      if (asSettings.getAutoSensorTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Method called.");
      }

      // Calculate time duration for hotspot
      int hotSpotDuration = curObj.CumMatchCount * asSettings.getThreadSampleInterval();

      // Finding largest hotspot duration
      asGraphData.setHotSpotDuration(hotSpotDuration, !curObj.isContinue);

      // Clearing buffer & Creating vector
      reportBuffer.setLength(0);
      // Duration is CumMatchCount times the sample interval, so 5 matches at 1000 ms give 5000.
      // After the three ids come the thread id, the name written through escapeHTMLForAutoSensor,
      // the start time, duration, continue flag, state, priority, depth, two zero fields, the
      // flowpath id, the current time, five zero fields, and every frame joined by '|'.
      reportBuffer.append("52,");
      reportBuffer.append(NDSys.getTierID());
      reportBuffer.append(",");
      reportBuffer.append(NDSys.getAppServerID());
      reportBuffer.append(",");
      reportBuffer.append(NDSys.getAppID());
      reportBuffer.append(",");
      reportBuffer.append(curObj.ThreadID);
      reportBuffer.append(",");
      NDSys.escapeHTMLForAutoSensor(reportBuffer, curObj.ThreadName);
      reportBuffer.append(",");

      // When Server.changeOriginalTime is set, both the start time and the current time are
      // written in whole seconds by integer division, so 7999 becomes 7.
      if (Server.changeOriginalTime)
        reportBuffer.append(curObj.hotSpotStartTime / 1000);
      else
        reportBuffer.append(curObj.hotSpotStartTime);

      reportBuffer.append(",");
      reportBuffer.append(hotSpotDuration);
      reportBuffer.append(",");

      if (curObj.isContinue) // If continue then 1 else 0
        reportBuffer.append("1");
      else
        reportBuffer.append("0");

      reportBuffer.append(",");
      reportBuffer.append(curObj.ThreadState.toString());
      reportBuffer.append(",");
      reportBuffer.append(curObj.ThreadPriority);
      reportBuffer.append(",");
      reportBuffer.append(curObj.ThreadStackDepth);
      reportBuffer.append(",");

      /**
       * Logic put for insertion of groupId and flowpathInstanceID in the report
       */
      reportBuffer.append("0,0,");

      // Flowpath id source: setting 2 looks the id up now in the BCI map by thread id, but only
      // when the summary-report option is on; setting 1 uses the id stored on the ThreadData; any
      // other setting writes 0. Each missing case also writes 0, so the number of fields never
      // changes.
      if (2 == asSettings.getEnableFPInSummaryReport()) {

        if (asSettings.isASEnableFPInSummaryReport()) {

          String flowpathInstanceID = NDSys.BCIFlowpathInstanceIDMap.get(curObj.ThreadID);

          if (null != flowpathInstanceID) {
            reportBuffer.append(flowpathInstanceID).append(",");

            if (asSettings.getAutoSensorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "Pulling FlowpathInstanceID from BCI for hotspot thread. ID: " + curObj.ThreadID
                      + " flowPathInstanceID: " + flowpathInstanceID + " Where Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());
          } else {
            if (asSettings.getAutoSensorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not able to Pull FlowpathInstanceID from BCI because No flowpath is available for current thread. ID : "+curObj.ThreadID+". Where  Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());
            reportBuffer.append("0,");
          }

        } else {
          if (asSettings.getAutoSensorTraceLevel() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Pulling FlowpathInstanceID from BCI because fpInSummaryReport keyword is not enabled. Where  Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());
          reportBuffer.append("0,");
        }

      } else if (1 == asSettings.getEnableFPInSummaryReport()) {

        if (null != curObj.flowPathInstanceID) {

          if (asSettings.getAutoSensorTraceLevel() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Appending FlowpathInstanceID Pushed from BCI earlier for this hotspot. Thread ID : " + curObj.ThreadID+", flowPathInstanceID :" + curObj.flowPathInstanceID);
          }
          reportBuffer.append(curObj.flowPathInstanceID).append(",");
        } else {
          reportBuffer.append("0,");
          if (asSettings.getAutoSensorTraceLevel() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Appending FlowpathInstanceID because of pushing not done from BCI earlier for this hotspot. ThreadID :" + curObj.ThreadID);
          }
        }
      } else {
        // Flowpath instance ID reporting is disabled
        reportBuffer.append("0,");
        if (asSettings.getAutoSensorTraceLevel() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Appending FlowpathInstanceID because of enableFPInHotspot is not enabled for this hotspot. ThreadID :" + curObj.ThreadID);
        }
      }

      if (Server.changeOriginalTime) {
        reportBuffer.append(timeStamp / 1000).append(",");
      } else {
        reportBuffer.append(timeStamp).append(",");
      }

      reportBuffer.append("0,0,0,0,0,");

      // Stack trace elements separated by '|'
      int i;
      // Every frame is written, not just the compared depth, so a deep stack makes a long record,
      // and only its first MAX_REPORT_SIZE chars are copied below.
      for (i = 0; i < curObj.stackTraceElements.length; i++) {
        reportBuffer.append(curObj.stackTraceElements[i]);
        if (i < curObj.stackTraceElements.length - 1)
          reportBuffer.append("|");
      }
      reportBuffer.append('\n');

      if (asSettings.getAutoSensorTraceLevel() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Created hotspot report = " + reportBuffer);
      }

      // Storing the report to memory buffer
      int len = reportBuffer.length();
      if (len > MAX_REPORT_SIZE) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Report size is exceeded form max size, set to maximum size = " + MAX_REPORT_SIZE);
        len = MAX_REPORT_SIZE;
      }

      for (i = 0; i < len; i++) {
        byteArray[i] = (byte) reportBuffer.charAt(i);
      }

      // flushData is false, so hotspot records stay in the dispatcher until the summary send or
      // one of the main loop's flushes.
      if ((asSettings.getThreadReportDumpMode() == 1) || (asSettings.getThreadReportDumpMode() == 3)) {
        dumpAndSendDataToNDC(byteArray, len, false);
      }

      if ((asSettings.getThreadReportDumpMode() == 2) || (asSettings.getThreadReportDumpMode() == 3)) {
        Server.writeInASDataFile(byteArray, len);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendHotSpotRecord", "Exception in sendHotSpotRecord method.", e);
    }
  }

  /**
   * Dumps every bean whose queue is currently a hotspot, without removing or resetting anything,
   * so a long hotspot is reported at every report interval until its thread is swept.
   */
  private void checkAndFillMethodHotSpotReport(long timeStamp) {
    try {
      if (asSettings.getAutoSensorTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndFillHotSpotReport: Method called. Total threads = " + currentStackTraceCollection.size());
      }
      Iterator<Map.Entry<Long, MethodHotspotBean>> iter = currentMethodHSCollection.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<Long, MethodHotspotBean> entry = iter.next();
        MethodHotspotBean mhBean = entry.getValue();
        HotspotQueue mHotspotQueue = mhBean.mHotspotQueue;
        if(mHotspotQueue.isHotspot()) {
          Iterator<IQueueElement> itr = mHotspotQueue.iterator();
          mhBean.dumpHotspotData(itr,timeStamp, false);
        }

      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "checkAndFillHotSpotReport", "Exception occured in filering the threads.", e);
    }
  }

  /**
   * Method to find all hotspot threads and send report to NDC even with continue case
   */
  private void checkAndFillHotSpotReport(long timeStamp) {
    // Sends a continue record for every hotspot still open at report time. Matches move into
    // CumMatchCount and are zeroed, so durations grow across reports: 5 matches at 1000 ms report
    // 5000, and three more before the next report give 8000. The zeroing also means a stack change
    // right after a report sends no extra record.
    try {

      if (asSettings.getAutoSensorTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndFillHotSpotReport: Method called. Total threads = " + currentStackTraceCollection.size());
      }

      Iterator<Map.Entry<Long, ThreadData>> iter = currentStackTraceCollection.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<Long, ThreadData> entry = iter.next();
        ThreadData threadDataObj = entry.getValue();

        if (threadDataObj.isHotSpot) {
          threadDataObj.isContinue = true;
          threadDataObj.CumMatchCount += threadDataObj.ThreadTraceMatchCount;
          threadDataObj.ThreadTraceMatchCount = 0;
          sendHotSpotRecord(threadDataObj, timeStamp);
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "checkAndFillHotSpotReport", "Exception occured in filering the threads.", e);
    }
  }
}
